/*
 * Receives a notification action name, such as "DELETE", via CallbackAdapter.
 */
package net.melbetro.plugin.emapush;

interface NotifyCallback {
    void onEvent(String action);
}
