/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package net.fentalio.framework.widget;

public final class MediaControllerEx$$ExternalSyntheticApiModelOutline0 {
}
