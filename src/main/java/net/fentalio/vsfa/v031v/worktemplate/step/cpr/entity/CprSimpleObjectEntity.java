/*
 * A lightweight CPR object that can be passed between Android components as a Parcelable and is
 * identified only by ID. equals and hashCode both use ID, so two instances with the same ID but
 * different names count as one in sets and maps. toString yields Name for display.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CprSimpleObjectEntity implements Parcelable
{
    public String ID;
    public String Name;
    public String Type;
    public String MS51_TID;
    public String RS26_TID;

    @Override
    public boolean equals(Object obj)
    {
        return TextUtils.equals(ID, ((CprSimpleObjectEntity)obj).ID);
    }

    @Override
    public int hashCode()
    {
        return ID.hashCode();
    }

    @Override
    public String toString()
    {
        return Name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in createFromParcel (ID, Name, Type, MS51_TID,
        // RS26_TID). A new field must go at the same position in both.
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeString(Type);
        dest.writeString(MS51_TID);
        dest.writeString(RS26_TID);
    }

    public static final Creator<CprSimpleObjectEntity> CREATOR = new Creator<CprSimpleObjectEntity>()
    {
        @Override
        public CprSimpleObjectEntity createFromParcel(Parcel in)
        {
            CprSimpleObjectEntity e = new CprSimpleObjectEntity();
            e.ID = in.readString();
            e.Name = in.readString();
            e.Type = in.readString();
            e.MS51_TID = in.readString();
            e.RS26_TID = in.readString();
            return e;
        }

        @Override
        public CprSimpleObjectEntity[] newArray(int size)
        {
            return new CprSimpleObjectEntity[size];
        }
    };
}
