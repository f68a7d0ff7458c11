/*
 * Declares an empty final class in this package, with no fields, methods or behavior.
 */
package net.fentalio.framework.utils;

public final class NetUtils$$ExternalSyntheticApiModelOutline1 {}
