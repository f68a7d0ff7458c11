/*
 * Lightweight public-field holder for a CPR object that can pass between Android components as a
 * Parcelable; its identity is its ID alone.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CprSimpleObjectEntity implements Parcelable {
    public String ID;
    public String Name;
    public String Type;
    public String MS51_TID;
    public String RS26_TID;

    @Override
    public boolean equals(Object obj) {
        // Two objects with the same ID count as equal even if Name, Type or the TIDs differ, which
        // affects list lookups and removal.
        return TextUtils.equals(ID, ((CprSimpleObjectEntity) obj).ID);
    }

    @Override
    public int hashCode() {
        // Hashes only ID, which keeps it consistent with equals.
        return ID.hashCode();
    }

    @Override
    public String toString() {
        // Returns the display name, so anything that shows the object through toString shows Name.
        return Name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field. Adding a
        // field here without the matching read would shift every later value.
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeString(Type);
        dest.writeString(MS51_TID);
        dest.writeString(RS26_TID);
    }

    public static final Creator<CprSimpleObjectEntity> CREATOR = new Creator<CprSimpleObjectEntity>() {
        @Override
        public CprSimpleObjectEntity createFromParcel(Parcel in) {
            CprSimpleObjectEntity object = new CprSimpleObjectEntity();
            object.ID = in.readString();
            object.Name = in.readString();
            object.Type = in.readString();
            object.MS51_TID = in.readString();
            object.RS26_TID = in.readString();
            return object;
        }

        @Override
        public CprSimpleObjectEntity[] newArray(int size) {
            return new CprSimpleObjectEntity[size];
        }
    };
}
