/*
 * Declares an empty final class in the utils package with no fields or methods.
 */
package net.fentalio.vsfa.v008v.utils;

public final class AntiFraudHelper$$ExternalSyntheticApiModelOutline2 {
}
