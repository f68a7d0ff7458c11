/*
 * Carries the photo panel's settings and photos as a Parcelable: watermark flag and entries,
 * camera start options, limits, storage directory, the photo list, an extra Bundle and a GPS
 * location. writeToParcel and CREATOR must handle the fields in exactly the same order, or every
 * later field is read wrongly.
 */
package net.fentalio.vsfa.v004v.camera;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.gps.LocationEx;

public class PhotoPanelArgs implements Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them, so any field added or moved must change
     * both places the same way.
     */
    public static final Creator<PhotoPanelArgs> CREATOR = new Creator<PhotoPanelArgs>() {
        @Override
        public PhotoPanelArgs createFromParcel(Parcel in) {
            PhotoPanelArgs info = new PhotoPanelArgs();
            info.mIsNeedAddWaterMark = in.readInt()==1;
            info.DefaultStartFrontCamera = in.readInt()==1;

            info.DefaultStartDefaultFocusMode= in.readInt()==1;

            info.ID = in.readString();
            info.Name = in.readString();
            info.MaxPhotoTakeCount = in.readInt();
            info.MaxPhotoSize = in.readInt();
            info.PhotoQuantity = in.readInt();
            info.PhotoSdCardDir = in.readString();
            // Fills the final map, which starts empty, rather than replacing it.
            in.readMap(info.mWaterMarkInfo, HashMap.class.getClassLoader());
            // The list must exist before readTypedList, since that call fills a list it is given.
            info.PhotoList = new ArrayList<>();
            in.readTypedList(info.PhotoList, PhotoPanelEntity.CREATOR);
            info.StartMode = in.readInt();
            // Comes back null if it was written null; getOtherArgs then creates it on demand.
            info.OtherArgs = in.readBundle();
            info.GPS = in.readParcelable(LocationEx.class.getClassLoader());
            return info;
        }

        @Override
        public PhotoPanelArgs[] newArray(int size) {
            return new PhotoPanelArgs[size];
        }
    };
    /**
     * Final and returned as is by getWaterMarkInfo, so changes made through the returned map are
     * also parceled.
     */
    protected final HashMap<String, String> mWaterMarkInfo = new HashMap<>();
    public boolean DefaultStartFrontCamera = false;
    /**
     * Defaults: watermark on, back camera, thumbnail mode and no default focus mode.
     */
    public boolean mIsNeedAddWaterMark = true;
    public int StartMode = StartModes.TAKE_PHOTO_WITH_THUMBNAIL;
    public boolean DefaultStartDefaultFocusMode = false;
    public String ID;
    public String Name;
    public int MaxPhotoTakeCount;
    public int MaxPhotoSize;
    public int PhotoQuantity;
    public String PhotoSdCardDir;
    public List<PhotoPanelEntity> PhotoList;
    private Bundle OtherArgs;
    public LocationEx GPS;

    public void addWaterMark(String key, String value){
        mWaterMarkInfo.put(key, value);
    }

    public String getWaterMark(String key){
        return mWaterMarkInfo.get(key);
    }

    @NonNull
    public HashMap<String, String> getWaterMarkInfo() {
        return mWaterMarkInfo;
    }

    @NonNull
    public Bundle getOtherArgs() {
        // Created lazily so callers can add values. A Bundle that was never requested stays null
        // and is written as null.
        if(OtherArgs == null){
            OtherArgs = new Bundle();
        }
        return OtherArgs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsNeedAddWaterMark ? 1 : 0);
        dest.writeInt(DefaultStartFrontCamera ? 1 : 0);
        dest.writeInt(DefaultStartDefaultFocusMode ? 1 : 0);
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeInt(MaxPhotoTakeCount);
        dest.writeInt(MaxPhotoSize);
        dest.writeInt(PhotoQuantity);
        dest.writeString(PhotoSdCardDir);
        dest.writeMap(mWaterMarkInfo);
        dest.writeTypedList(PhotoList);
        dest.writeInt(StartMode);
        dest.writeBundle(OtherArgs);
        // GPS may be null; writeParcelable writes a null marker and readParcelable returns null
        // for it.
        dest.writeParcelable(GPS, flags);
    }

    /**
     * Values for StartMode. 0 is also the start mode passed by the shorter
     * BuiltInCameraStartHelper overloads.
     */
    public static class StartModes{
        public static final int TAKE_PHOTO_WITH_THUMBNAIL = 0;
        public static final int TAKE_PHOTO_ONLY = 1;
    }
}
