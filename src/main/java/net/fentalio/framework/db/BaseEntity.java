/*
 * Holds one row of column values as strings keyed by column name in a single ContentValues map.
 * DAOs fill it through setValues and read it back through getValues, and the parcel methods write
 * and reread that same map.
 */
package net.fentalio.framework.db;

import android.content.ContentValues;
import android.os.Parcel;

import net.fentalio.framework.utils.TextUtils;

/**
 * 基实体类，所有数据库实体对象都需继承于它
 */
public class BaseEntity {
    private final ContentValues mValues = new ContentValues();

    public String getValue(String key) {
        return mValues.getAsString(key);
    }

    public String getValueNoNull(String key) {
        String result = mValues.getAsString(key);
        return TextUtils.valueOfNoNull(result);
    }

    public ContentValues getValues() {
        return mValues;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseEntity> T setValues(ContentValues values) {
        return setValues(values,true);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseEntity> T setValues(ContentValues values,boolean isClearOld) {
        // When isClearOld is false, incoming keys overwrite matching ones and the other existing
        // keys stay. The one-argument overload always clears first.
        if(isClearOld)
            mValues.clear();
        mValues.putAll(values);
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    protected <T extends BaseEntity> T setValues(Parcel source) {
        // Reads back the map written by writeToParcel and replaces every current value with it.
        return setValues(source.<ContentValues>readParcelable(BaseEntity.class.getClassLoader()));
    }

    @Override
    public String toString() {
        return mValues.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mValues,0);
    }
}
