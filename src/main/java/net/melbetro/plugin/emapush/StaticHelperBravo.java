/*
 * Declares an abstract holder whose only member is an empty static method.
 */
package net.melbetro.plugin.emapush;

public abstract class StaticHelperBravo {
    public static void noop() {}
}
