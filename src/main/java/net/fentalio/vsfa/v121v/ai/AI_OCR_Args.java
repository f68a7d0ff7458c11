/*
 * Carries the inputs of one AI image recognition run between Android components as a Parcelable.
 * The inputs are visit, customer, work template, recognition type, CPR item, foreign key, photos
 * and step group. Setters return this so calls can be chained. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, because a Parcel holds values by
 * position only. getHuaweiSceneType maps the recognition type to the scene codes one provider
 * expects, and it throws for any type it does not cover.
 */
package net.fentalio.vsfa.v121v.ai;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

public class AI_OCR_Args implements Parcelable {
    /**
     * Key under which callers can put these args as an Intent extra.
     */
    public static final String EXTRA_KEY_ARGS = "AI_OCR_Args";
    /**
     * Recognition type code, and getHuaweiSceneType decides which of its values map to a scene.
     */
    private int mAiOcrType;
    private String mVisitId;
    private String mCustomerID;
    private String mWorkTemplateID;
    private boolean mIsZhanShouMode;
    private String mCPRItemID;
    private String mFkId;
    private String mFkTableKey;
    private List<PhotoPanelEntity> mPhotoList;
    /**
     * 允许为空
     */
    @Nullable
    private String mWorkStepGroupID;
    /**
     * 当前正要填充的CPR数据条目名称
     */
    private String mNeedFillCPRItemName;

    /**
     * Required by Parcelable so the platform can rebuild instances with the Parcel constructor.
     */
    public static final Parcelable.Creator<AI_OCR_Args> CREATOR = new Parcelable.Creator<AI_OCR_Args>() {
        @Override
        public AI_OCR_Args createFromParcel(Parcel source) {
            return new AI_OCR_Args(source);
        }

        @Override
        public AI_OCR_Args[] newArray(int size) {
            return new AI_OCR_Args[size];
        }
    };

    /**
     * Leaves every field at its default, so the type is 0 and the flag is false until the setters
     * run.
     */
    public AI_OCR_Args() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field has to be added
     * at the same position in both methods.
     */
    protected AI_OCR_Args(Parcel in) {
        mVisitId = in.readString();
        mCustomerID = in.readString();
        mWorkTemplateID = in.readString();
        mAiOcrType = in.readInt();
        // The boolean travels as an int, and any non-zero value reads back as true, matching the 1
        // or 0 that is written.
        mIsZhanShouMode = in.readInt() != 0;
        mCPRItemID = in.readString();
        mFkId = in.readString();
        mFkTableKey = in.readString();
        mNeedFillCPRItemName = in.readString();
        // Rebuilds the photo list with PhotoPanelEntity.CREATOR, and a null list written by
        // writeTypedList comes back as null.
        mPhotoList = in.createTypedArrayList(PhotoPanelEntity.CREATOR);
        mWorkStepGroupID = in.readString();
    }

    public int getAiOcrType() {
        return mAiOcrType;
    }

    public AI_OCR_Args setAiOcrType(int aiOcrType) {
        mAiOcrType = aiOcrType;
        return this;
    }

    @Nullable
    public String getCPRItemID() {
        return mCPRItemID;
    }

    public AI_OCR_Args setCPRItemID(String CPRItemID) {
        mCPRItemID = CPRItemID;
        return this;
    }

    public String getCustomerID() {
        return mCustomerID;
    }

    public AI_OCR_Args setCustomerID(String customerID) {
        mCustomerID = customerID;
        return this;
    }

    public String getFkId() {
        return mFkId;
    }

    public AI_OCR_Args setFkId(String fkId) {
        mFkId = fkId;
        return this;
    }

    public String getFkTableKey() {
        return mFkTableKey;
    }

    public AI_OCR_Args setFkTableKey(String fkTableKey) {
        mFkTableKey = fkTableKey;
        return this;
    }

    /**
     * 华为AI底侧的场景类型如下：
     * 1 柜台
     * 2 冰柜
     * 3 价格签
     * 4 皂柜
     * 5 限制性场景-洗衣液
     * 6 山姆
     * 7 生鲜区
     */
    public int getHuaweiSceneType() {
        // For example, type 8 returns scene 2 and type 13 returns scene 7, while type 7 falls into
        // the unsupported group and throws.
        switch (getAiOcrType()) {
            case 6:
                return 1;
            case 8:
                return 2;
            case 9:
                return 3;
            case 10:
                return 4;
            case 11:
                return 5;
            case 12:
                return 6;
            case 13:
                return 7;
            case 1:
            case 2:
            case 7:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // These known types have no scene code, so callers have to avoid them or catch the
                // exception.
                throw new RuntimeException("华为AI暂不支持的AI_OCR_TYPE=" + getAiOcrType());
            default:
                // Any code not listed above ends here, such as 0 from a fresh instance or 3, 4 and
                // 5.
                throw new RuntimeException("未知的AI_OCR_TYPE=" + getAiOcrType());
        }
    }

    public boolean getIsZhanShouMode() {
        return mIsZhanShouMode;
    }

    public AI_OCR_Args setIsZhanShouMode(boolean isZhanShouMode) {
        mIsZhanShouMode = isZhanShouMode;
        return this;
    }

    public String getNeedFillCPRItemName() {
        return mNeedFillCPRItemName;
    }

    public AI_OCR_Args setNeedFillCPRItemName(String needFillCPRItemName) {
        mNeedFillCPRItemName = needFillCPRItemName;
        return this;
    }

    @NonNull
    public List<PhotoPanelEntity> getPhotoList() {
        // When no list was set, an empty list is created and kept, so callers can add to the
        // returned list directly.
        if (null == mPhotoList) {
            mPhotoList = new ArrayList<>();
        }
        return mPhotoList;
    }

    public AI_OCR_Args setPhotoList(List<PhotoPanelEntity> photoList) {
        mPhotoList = photoList;
        return this;
    }

    public String getVisitId() {
        return mVisitId;
    }

    public AI_OCR_Args setVisitId(String visitId) {
        mVisitId = visitId;
        return this;
    }

    public String getWorkStepGroupID() {
        return mWorkStepGroupID;
    }

    public AI_OCR_Args setWorkStepGroupID(String workStepGroupID) {
        mWorkStepGroupID = workStepGroupID;
        return this;
    }

    public String getWorkTemplateID() {
        return mWorkTemplateID;
    }

    public AI_OCR_Args setWorkTemplateID(String workTemplateID) {
        mWorkTemplateID = workTemplateID;
        return this;
    }

    public String getWorkTypeKey() {
        // Looks up the work type for the current template ID through the cached DAO helper, so the
        // template ID has to be set first.
        return MS137_WorkTemplateEntity.DAO.getWorkTypeKeyCached(getWorkTemplateID());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes only the type, CPR item name, step group, mode flag and CPR item ID, and leaves
        // out the IDs and photos.
        return "AI_OCR_Args{" +
                "mAiOcrType=" + mAiOcrType +
                ", mNeedFillCPRItemName='" + mNeedFillCPRItemName + '\'' +
                ", mWorkStepGroupID='" + mWorkStepGroupID + '\'' +
                ", mIsZhanShouMode=" + mIsZhanShouMode +
                ", mCPRItemID='" + mCPRItemID + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the read order in the Parcel constructor field for field.
        dest.writeString(this.mVisitId);
        dest.writeString(this.mCustomerID);
        dest.writeString(this.mWorkTemplateID);
        dest.writeInt(this.mAiOcrType);
        dest.writeInt(this.mIsZhanShouMode ? 1 : 0);
        dest.writeString(this.mCPRItemID);
        dest.writeString(this.mFkId);
        dest.writeString(this.mFkTableKey);
        dest.writeString(this.mNeedFillCPRItemName);
        // Writes the photo list after the CPR item name and before the step group, the same
        // position the constructor reads it from.
        dest.writeTypedList(this.mPhotoList);
        dest.writeString(this.mWorkStepGroupID);
    }
}
