/*
 * Enumerates two notification actions, CLICK and DELETE, for this package.
 */
package net.melbetro.plugin.emapush;

enum NotificationAction {
    CLICK,
    DELETE,
}
