/*
 * Declares an empty final class with no fields or methods.
 */
package net.fentalio.vsfa.v003v.component;

public final class WebChromeClient4FileChooser$$ExternalSyntheticApiModelOutline2 {}
