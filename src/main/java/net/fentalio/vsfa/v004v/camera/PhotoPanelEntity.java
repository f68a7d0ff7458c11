/*
 * Wraps one captured photo as a keyed-value record on top of BaseEntity, storing original path,
 * photo date, tag text, error text and GPS data under string keys. GPS data is kept as JSON under
 * one key and cached as an object in a transient field, and a second transient field caches the
 * path with the image folder path removed. Parcel restore goes through the base class's setValues,
 * and a static helper filters a list down to entries that have a usable path.
 */
package net.fentalio.vsfa.v004v.camera;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class PhotoPanelEntity extends BaseEntity implements Parcelable {
    private transient String mOriginalPath4save;//去除ROOT : Pictures/1234.jpg

    public PhotoPanelEntity() {

    }

    public PhotoPanelEntity(String originalPath, String photoDate) {
        setOriginalPath(originalPath);
        setPhotoDate(photoDate);
    }

    public PhotoPanelEntity(String originalPath) {
        setOriginalPath(originalPath);
    }

    @Nullable
    public static List<PhotoPanelEntity> getCleanPhotoPanelEntityList(@Nullable List<PhotoPanelEntity> photoPanelEntityList) {
        // Returns null instead of an empty list, both for empty input and when all entries are
        // filtered out; for example, paths "" and " " both fail the whitespace check, so the
        // result is null.
        if (photoPanelEntityList == null || photoPanelEntityList.isEmpty()) return null;
        List<PhotoPanelEntity> cleanedList = new ArrayList<>();
        for (PhotoPanelEntity photo : photoPanelEntityList) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(photo.getOriginalPath())) {
                cleanedList.add(photo);
            }
        }
        return cleanedList.isEmpty() ? null : cleanedList;
    }

    public CharSequence getErrorInfo() {
        return getValue("ErrorInfo");
    }

    public void setErrorInfo(String value) {
        setValue("ErrorInfo", value);
    }

    private transient LocationEx mGpsInfo;

    /**
     * <p>需要使用JsonUtils来进行序列号和反序列</p>
     */
    @Nullable
    public LocationEx getGpsInfo() {
        // Parsed from the stored JSON on first read and then kept in the transient field;
        // setGpsInfo updates the field and the JSON together.
        if (mGpsInfo == null) {
            mGpsInfo = JsonUtils.fromJson(getValue("GpsInfoJson"), LocationEx.class);
        }
        return mGpsInfo;
    }

    /**
     * <p>需要使用JsonUtils来进行序列号和反序列</p>
     */
    public void setGpsInfo(@Nullable LocationEx value) {
        mGpsInfo = value;
        // Null clears the stored JSON as well as the cached object.
        setValue("GpsInfoJson", mGpsInfo == null ? null : JsonUtils.toJson(mGpsInfo));
    }

    public String getOriginalFileNameWithoutExtension() {
        return FileUtils.getFileNameWithoutExtension(getOriginalPath());
    }

    @NonNull
    public String getOriginalPath() {
        return getValueNoNull("OriginalPath");
    }

    public void setOriginalPath(String value) {
        setValue("OriginalPath", value);
    }

    @NonNull
    public String getOriginalPath4save() {
        // Computed on first call and then kept, so a later change of OriginalPath does not change
        // it; replace removes every occurrence of the folder path, e.g. folder "/sd/root/" and
        // path "/sd/root/Pictures/1.jpg" give "Pictures/1.jpg".
        if(mOriginalPath4save == null)
            mOriginalPath4save = getOriginalPath().replace(VSfaConfig.getImageSDFolderPath(),"");
        return mOriginalPath4save;
    }

    public String getPhotoDate() {
        return getValue("PhotoDate");
    }

    public void setPhotoDate(String value) {
        setValue("PhotoDate", value);
    }

    public String getTagInfo() {
        return getValue("TagInfo");
    }

    public void setTagInfo(String value) {
        setValue("TagInfo", value);
    }

    public static final Parcelable.Creator<PhotoPanelEntity> CREATOR = new Parcelable.Creator<PhotoPanelEntity>() {
        @Override
        public PhotoPanelEntity createFromParcel(Parcel source) {
            // Values come back through BaseEntity's setValues; the transient caches start empty,
            // so GPS data and the trimmed path are rebuilt on first use.
            return (PhotoPanelEntity) new PhotoPanelEntity().setValues(source);
        }

        @Override
        public PhotoPanelEntity[] newArray(int size) {
            return new PhotoPanelEntity[size];
        }
    };
}
