/*
 * Holds the drawable ID used as the small icon of autologout notifications.
 */
package net.melbetro.plugin.emapush;

public abstract class PluginResources {
    public static int notificationIconRes = R.drawable.notification;
}
