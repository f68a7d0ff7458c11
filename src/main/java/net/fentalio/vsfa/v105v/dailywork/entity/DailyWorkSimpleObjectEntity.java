/*
 * Lightweight Parcelable value for a daily-work object, so it can travel inside Intents or
 * Bundles. Two instances are equal when their IDs match, and hashCode is derived from the ID too,
 * which lets instances serve as set or map keys.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class DailyWorkSimpleObjectEntity implements Parcelable
{
    public String ID;
    public String Name;
    public String Type;
    public String MS69_TID;
    public String RS31_TID;

    @Override
    public boolean equals(Object other)
    {
        // TextUtils.equals also treats two null IDs as equal.
        return TextUtils.equals(ID , ((DailyWorkSimpleObjectEntity)other).ID);
    }

    @Override
    public int hashCode()
    {
        return ID.hashCode();
    }

    public static final Creator<DailyWorkSimpleObjectEntity> CREATOR = new Creator<DailyWorkSimpleObjectEntity>()
    {
        public DailyWorkSimpleObjectEntity createFromParcel(Parcel source)
        {
            DailyWorkSimpleObjectEntity info = new DailyWorkSimpleObjectEntity();
            // Fields are read in exactly the order writeToParcel writes them, so adding a field
            // means changing both methods together.
            info.ID = source.readString();
            info.Name = source.readString();
            info.Type = source.readString();
            info.MS69_TID = source.readString();
            info.RS31_TID = source.readString();
            return info;
        }

        public DailyWorkSimpleObjectEntity[] newArray(int size)
        {
            return new DailyWorkSimpleObjectEntity[size];
        }
    };

    @Override
    public int describeContents()
    {
        // The parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1)
    {
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeString(Type);
        dest.writeString(MS69_TID);
        dest.writeString(RS31_TID);
    }
}
