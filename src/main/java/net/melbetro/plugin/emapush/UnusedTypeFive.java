/*
 * Declares an abstract class without any members or behaviour.
 */
package net.melbetro.plugin.emapush;

public abstract class UnusedTypeFive {}
