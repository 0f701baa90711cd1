/*
 * Enumerates three presence states: Online, NoPush and Offline.
 */
package net.melbetro.plugin.emapush;

enum PresenceState {
    Online,
    NoPush,
    Offline
}
