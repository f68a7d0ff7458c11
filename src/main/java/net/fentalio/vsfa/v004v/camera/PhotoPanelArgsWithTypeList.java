/*
 * Holds one selected photo type plus the list of all types offered to the camera, and carries both
 * between screens as a Parcelable. The selected entry is written first and the list second as an
 * array, and the creator reads them back in that same order, so the two methods must change
 * together. Reading the selected type also forces its start mode to take-photo-only.
 */
package net.fentalio.vsfa.v004v.camera;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PhotoPanelArgsWithTypeList implements Parcelable {
    //region Properties
    @Nullable
    private PhotoPanelArgs SelectedType;
    @NonNull
    private final List<PhotoPanelArgs> TypeItemList = new ArrayList<>();
    @Nullable
    public PhotoPanelArgs getSelectedType() {
        // Reading the selection changes it: any other start mode is overwritten on the held
        // object, so a list entry that is the same instance changes too.
        if (SelectedType != null && SelectedType.StartMode != PhotoPanelArgs.StartModes.TAKE_PHOTO_ONLY) {
            SelectedType.StartMode = PhotoPanelArgs.StartModes.TAKE_PHOTO_ONLY;
        }
        return SelectedType;
    }

    public void setSelectedType(@Nullable PhotoPanelArgs selectedType) {
        SelectedType = selectedType;
    }

    @NonNull
    public List<PhotoPanelArgs> getTypeItemList() {
        return TypeItemList;
    }

    public void setTypeItemList(@Nullable List<PhotoPanelArgs> typeItemList) {
        // The list field is final, so replacing it means clearing and refilling it; null or empty
        // input leaves an empty list, which keeps the getter's non-null contract.
        this.TypeItemList.clear();
        if(typeItemList != null && !typeItemList.isEmpty()) {
            this.TypeItemList.addAll(typeItemList);
        }
    }
    //endregion


    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(SelectedType, flags);
        // Written as an array in second place, matching the readParcelableArray call in the
        // creator.
        dest.writeParcelableArray(TypeItemList.toArray(new PhotoPanelArgs[0]), flags);
    }

    public static final Parcelable.Creator<PhotoPanelArgsWithTypeList> CREATOR = new Parcelable.Creator<PhotoPanelArgsWithTypeList>() {
        @Override
        public PhotoPanelArgsWithTypeList createFromParcel(Parcel source) {
            PhotoPanelArgsWithTypeList photoPanelArgsWithTypeList = new PhotoPanelArgsWithTypeList();
            photoPanelArgsWithTypeList.setSelectedType((PhotoPanelArgs) source.readParcelable(PhotoPanelArgs.class.getClassLoader()));
            Parcelable[] parcelables = source.readParcelableArray(PhotoPanelArgs.class.getClassLoader());
            // A null or empty array leaves the new object's list empty.
            if(parcelables != null && parcelables.length > 0){
                for (Parcelable parcelable : parcelables) {
                    photoPanelArgsWithTypeList.getTypeItemList().add((PhotoPanelArgs) parcelable);
                }
            }
            return photoPanelArgsWithTypeList;
        }

        @Override
        public PhotoPanelArgsWithTypeList[] newArray(int size) {
            return new PhotoPanelArgsWithTypeList[size];
        }
    };
    //endregion
}
