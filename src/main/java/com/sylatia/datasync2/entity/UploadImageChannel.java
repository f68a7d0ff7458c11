/*
 * Upload channel codes stored in a task's f_upload_image_channel column. Source retention keeps
 * the annotation out of compiled classes.
 */
package com.sylatia.datasync2.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UploadImageChannel {
    /**   1的话用OSS*/
    String TYPE_UPLOAD_IMAGE_CHANNEL_1_OSS = "1";
    String TYPE_UPLOAD_IMAGE_CHANNEL_2_OBS = "2";
    String TYPE_UPLOAD_IMAGE_CHANNEL_3_BOS = "3";
    String TYPE_UPLOAD_IMAGE_CHANNEL_4_COS = "4";
}
