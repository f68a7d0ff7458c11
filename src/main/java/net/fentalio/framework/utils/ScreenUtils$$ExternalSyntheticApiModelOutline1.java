/*
 * Empty final class; it declares no fields, constructors or methods.
 */
package net.fentalio.framework.utils;

public final class ScreenUtils$$ExternalSyntheticApiModelOutline1 {}
