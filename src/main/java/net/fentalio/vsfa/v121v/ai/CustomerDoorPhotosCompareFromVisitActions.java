/*
 * Callbacks the door-photo comparison uses to tell the visit screen the outcome: matched, retake,
 * forced continue, or cancel.
 */
package net.fentalio.vsfa.v121v.ai;

public interface CustomerDoorPhotosCompareFromVisitActions {
    void onCompareDoorPhotoAllIsOk(String selfAlertActionName, String selfAlertActionDesc);

    /**
     * 用户点击重新拍照时被调用
     */
    void reTakeDoorPhoto();

    /**
     * 门头照不匹配，但允许用户继续进店拜访时被调用
     */
    void onCompareDoorPhotoHadErrorAndForceContinue(String selfAlertActionDesc);
    void cancelVisitAndFinish();
}
