/*
 * Server alert states; only AVAILABLE is counted for notifications, and COMPLETED removes alerts.
 */
package net.melbetro.plugin.emapush;

enum AlertState {
    AVAILABLE,
    RESERVED,
    STARTED,
    COMPLETED
}
