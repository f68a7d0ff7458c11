/*
 * Collects fixed tuning values for photo capture: a per-slot photo cap, light and orientation
 * sensor limits, image hash comparison settings, and the crop ratio and alpha for a sliding
 * overlay.
 */
package com.baidu.ai.easydl.montage.page.photo;

public interface IPhotoParam {

    public static final int SLOT_MAX_PHOTO_NUM = 60;

    /**
     * Together with the maximum below, this forms the range 60 to 800; the minimum must stay below
     * the maximum for the range to hold any value.
     */
    public static final double SENSOR_LIGHT_LUMEN_MIN = 60;
    public static final double SENSOR_LIGHT_LUMEN_MAX = 800;
    public static final int SENSOR_ORIENTATION_EVENT_DELTA = 20;
    /**
     * Math.PI/4 radians equals 45 degrees.
     */
    public static final double SENSOR_ORIENTATION_SENSOR_Y_DELTA = Math.PI/4;

    public static final String IMAGE_COMPARE_HASH_METHOD = "pHash";
    public static final boolean IMAGE_COMPARE_HASH_DEBUG_SAVE_IMAGES = false;
    public static final float IMAGE_COMPARE_HASH_CONFIDENCE_THRESHOLD = 0.75f;

    public static final float IMAGE_SLIDE_CROP_RATIO = 0.4f;
    public static final float IMAGE_SLIDE_TRANSPARENT_ALPHA = 0.5f;

}
