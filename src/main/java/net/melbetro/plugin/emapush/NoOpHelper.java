/*
 * Provides a static method that does nothing when called.
 */
package net.melbetro.plugin.emapush;

public abstract class NoOpHelper {
    public static void noop() {}
}
