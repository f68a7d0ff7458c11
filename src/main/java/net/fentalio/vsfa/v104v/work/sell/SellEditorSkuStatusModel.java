/*
 * Parcelable holder for the use-type models of one SKU in one status, carried in Intent bundles
 * and passed to onOK. Its list stays null until first read or until a non-empty parcel fills it.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SellEditorSkuStatusModel implements Parcelable {
    private ArrayList<SellEditorUseTypeModel> mUseTypeList;

    public SellEditorSkuStatusModel() {
    }

    public static final Creator<SellEditorSkuStatusModel> CREATOR = new Creator<SellEditorSkuStatusModel>() {
        @Override
        public SellEditorSkuStatusModel createFromParcel(Parcel in) {
            return new SellEditorSkuStatusModel(in);
        }

        @Override
        public SellEditorSkuStatusModel[] newArray(int size) {
            return new SellEditorSkuStatusModel[size];
        }
    };

    protected SellEditorSkuStatusModel(Parcel in) {
        // A null or empty array leaves the list null, and the getter then returns an empty list,
        // so both cases read back the same.
        final Parcelable[] array = in.readParcelableArray(SellEditorUseTypeModel.class.getClassLoader());
        if (array != null && array.length > 0) {
            mUseTypeList = new ArrayList<>();
            for (Parcelable parcelable : array) {
                mUseTypeList.add((SellEditorUseTypeModel) parcelable);
            }
        }
    }

    @NonNull
    public List<SellEditorUseTypeModel> getUseTypeList() {
        if (mUseTypeList == null) {
            mUseTypeList = new ArrayList<>();
        }
        return mUseTypeList;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes null when the list was never created, otherwise an array copy of it.
        dest.writeParcelableArray(mUseTypeList == null ? null : getUseTypeList().toArray(new SellEditorUseTypeModel[0]), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
