/*
 * Immutable callback value reporting success, an error code stored as a float, the latest photo
 * index, and the thumbnail and full image paths; all fields are set once in the constructor and
 * only read afterwards.
 */
package com.baidu.ai.mobilestitch.model;

/**回调结果
 */
public class MobileStitchResult {
    private final boolean success;
    private final float errCode;
    private final int latestPhotoIndex;
    /**缩略图路径*/
    private final String thumbnailPath;
    /**完整图片路径*/
    private final String fullImgPath;
    
    public MobileStitchResult(boolean success, float errCode, int latestPhotoIndex, String thumbnailPath, String fullImgPath) {
        this.success = success;
        this.errCode = errCode;
        this.latestPhotoIndex = latestPhotoIndex;
        this.thumbnailPath = thumbnailPath;
        this.fullImgPath = fullImgPath;
    }
    public float getErrCode() {
        return errCode;
    }
    public String getFullImgPath() {
        return fullImgPath;
    }
    public int getLatestPhotoIndex() {
        return latestPhotoIndex;
    }
    public String getThumbnailPath() {
        return thumbnailPath;
    }
    public boolean isSuccess() {
        return success;
    }
}
