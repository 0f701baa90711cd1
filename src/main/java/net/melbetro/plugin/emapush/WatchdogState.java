/*
 * Two ping states: Armed sends WD_ARMED, NotArmed sends WD_NOT_ARMED.
 */
package net.melbetro.plugin.emapush;

enum WatchdogState {
    Armed,
    NotArmed
}
