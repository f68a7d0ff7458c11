/*
 * Lightweight object record (ID, name, type and two parent IDs) that can be passed between Android
 * components as a Parcelable. Two records count as equal when their IDs match.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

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
    public boolean equals(Object o) {
        // Only ID is compared; name, type and the other IDs are ignored, and TextUtils.equals
        // treats two null IDs as equal.
        return TextUtils.equals(ID, ((CprSimpleObjectEntity)o).ID);
    }

    @Override
    public int hashCode() {
        // Hashes the same ID field that equals compares, so equal records share a hash code.
        return ID.hashCode();
    }

    //---------------------------------------------------------------------------------
    //实现接口
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in createFromParcel field for field, or values
        // land in the wrong fields.
        parcel.writeString(ID);
        parcel.writeString(Name);
        parcel.writeString(Type);
        parcel.writeString(MS51_TID);
        parcel.writeString(RS26_TID);
    }

    public static final Creator<CprSimpleObjectEntity> CREATOR = new Creator<CprSimpleObjectEntity>() {
        @Override
        public CprSimpleObjectEntity createFromParcel(Parcel parcel) {
            // Reads the five strings back in the order writeToParcel wrote them.
            CprSimpleObjectEntity entity = new CprSimpleObjectEntity();
            entity.ID = parcel.readString();
            entity.Name = parcel.readString();
            entity.Type = parcel.readString();
            entity.MS51_TID = parcel.readString();
            entity.RS26_TID = parcel.readString();
            return entity;
        }

        @Override
        public CprSimpleObjectEntity[] newArray(int i) {
            return new CprSimpleObjectEntity[i];
        }
    };
}
