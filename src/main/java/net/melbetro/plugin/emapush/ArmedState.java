/*
 * Three arming states, from unarmed through armed to about to log out.
 */
package net.melbetro.plugin.emapush;

enum ArmedState {
    Unarmed,
    Armed,
    AboutToLogout
}
