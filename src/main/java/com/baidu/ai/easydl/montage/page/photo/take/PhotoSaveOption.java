/*
 * Holds where a slot's photos go and names the photo that the next one must overlap. Files live at
 * savePath/slotIndex/N.jpg. With start index 0 in a later slot, the previous photo is the first
 * file of the slot before, for example savePath/1/0.jpg for slot 2.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import java.io.Serializable;

public class PhotoSaveOption implements Serializable {
    public String getCurrentPath() {
        return savePath +"/" + slotIndex;
    }

    private String savePath;
    private int imageStartIndex;
    private int slotIndex;
    private boolean isDebugCompare = false;

    public PhotoSaveOption(String path , int slotIndex, int startIndex) {
        this.savePath = path;
        this.imageStartIndex = startIndex;
        this.slotIndex = slotIndex;
    }

    public int getImageStartIndex() {
        return imageStartIndex;
    }

    public void setImageStartIndex(int index) {
        this.imageStartIndex= index;
    }

    /**
     * Returns null for slot 0 with start index 0, when there is no earlier photo.
     */
    public String getPreviousSaveImageFilename () {
        if(this.imageStartIndex>0) {
            return getCurrentPath() + "/" + (imageStartIndex - 1) + ".jpg";
        }else if(this.slotIndex>0) {
            return savePath + "/" + (slotIndex - 1) + "/" + imageStartIndex + ".jpg";
        }else {
            return null;
        }
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public boolean isDebugCompare() {
        return isDebugCompare;
    }

    /**
     * True exactly when getPreviousSaveImageFilename points into the previous slot.
     */
    public boolean isPreviousImageUpSide() {
        return slotIndex>0 && imageStartIndex == 0;
    }
}
