/*
 * Declares an empty final class that has no fields or methods.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

public final class CameraPhotoControl$$ExternalSyntheticApiModelOutline1 {}
