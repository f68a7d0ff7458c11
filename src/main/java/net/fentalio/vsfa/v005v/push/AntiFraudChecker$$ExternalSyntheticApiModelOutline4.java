/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package net.fentalio.vsfa.v005v.push;

public final class AntiFraudChecker$$ExternalSyntheticApiModelOutline4 {}
