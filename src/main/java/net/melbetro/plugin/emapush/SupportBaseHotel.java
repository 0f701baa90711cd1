/*
 * Declares an empty abstract class in this package, with no members.
 */
package net.melbetro.plugin.emapush;

public abstract class SupportBaseHotel {}
