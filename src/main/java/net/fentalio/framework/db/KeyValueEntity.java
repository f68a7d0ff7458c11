/*
 * Represents a key/value pair stored in the KEY and VALUE columns of a BaseEntity, with equality
 * and hashing that ignore the case of the key. A nested DAO exposes the base query helpers
 * publicly for these pairs.
 */
package net.fentalio.framework.db;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

public class KeyValueEntity extends BaseEntity{
    public KeyValueEntity() {
    }
    public KeyValueEntity(String key, String value) {
        this.setKey(key);
        this.setValue(value);
    }
    public KeyValueEntity(Map.Entry<String,String> entry) {
        this.setKey(entry.getKey());
        this.setValue(entry.getValue());
    }

    public Map.Entry<String,String> convert2MapEntry(){
        return new AbstractMap.SimpleEntry<>(getKey(), getValue());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(!(obj instanceof KeyValueEntity)){
            return false;
        }

        if(obj == this)return true;

        if(obj == null)return false;

        // Only keys are compared, ignoring case. Values play no part, so pairs with the same key
        // and different values are equal.
        return (getKey().equalsIgnoreCase(((KeyValueEntity)obj).getKey()));
    }

    @NonNull
    public String getKey(){
        return getValueNoNull("KEY");
    }
    public void setKey(String value){
        setValue("KEY",value);
    }

    @NonNull
    public String getValue(){
        return getValueNoNull("VALUE");
    }
    public void setValue(String value){
        setValue("VALUE",value);
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Each character is folded through upper then lower case so that keys equal ignoring case
        // hash alike: "Ab" and "aB" both give 31*97+98 = 3105.
        for (char c : getKey().toCharArray()) h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
        return h;
    }

    @Override
    public String toString() {
        // Returns only the value, not the key.
        return getValue();
    }

    /**
     * Public wrappers over the protected getItem and getList, so code outside the DAO hierarchy
     * can read pairs from cursors or SQL resources.
     */
    public static class Dao extends BaseEntityDao<KeyValueEntity> {
        public Dao(Context context) {
            super(context);
        }

        @Nullable
        public KeyValueEntity getEntity(@NonNull Cursor cursor){
            return super.getItem(cursor);
        }
        @NonNull
        public List<KeyValueEntity> getEntitys(@NonNull Cursor cursor) {
            return super.getList(cursor);
        }

        @NonNull
        public List<KeyValueEntity> getEntitys(int resourceID, Object... args) {
            return super.getList(resourceID, args);
        }
    }
}
