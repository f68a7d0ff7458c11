/*
 * Stores header names mapped to lists of values in a HashMap, so lookups are case-sensitive. add
 * appends a value unless it is already there, set replaces all values with one, and get reads the
 * first value. toYeArrays flattens each name into a name/value pair for Call.
 */
package belveto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;

public class Headers
{
    /**
     * Holds either the caller's map, used as given, or a new HashMap.
     */
    private final Map<String, List<String>> mHeaderNameAndValueMap;

    public Headers(Map<String, List<String>> headerNameAndValueMap)
    {
        mHeaderNameAndValueMap = headerNameAndValueMap;
    }

    public Headers()
    {
        mHeaderNameAndValueMap = new HashMap<>();
    }

    public void add(String name, String value)
    {
        List<String> valueList = mHeaderNameAndValueMap.get(name);
        if(valueList == null) {
            valueList = new ArrayList<>(2);
            mHeaderNameAndValueMap.put(name, valueList);
        }
        // Duplicate values are skipped, so adding "gzip" twice leaves one entry.
        if(!valueList.contains(value)) {
            valueList.add(value);
        }
    }

    @Nullable
    public String get(String name)
    {
        List<String> valueList = mHeaderNameAndValueMap.get(name);
        // A missing name or an empty list gives null; otherwise the first value goes through
        // TextUtils with null as the fallback.
        String value = valueList == null || valueList.isEmpty() ? null : valueList.get(0);
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(TextUtils.valueOfNoNull(value), null);
    }

    public void set(String name, String value)
    {
        List<String> valueList = mHeaderNameAndValueMap.get(name);
        if(valueList == null) {
            valueList = new ArrayList<>(2);
            mHeaderNameAndValueMap.put(name, valueList);
        }
        valueList.clear();
        valueList.add(value);
    }

    public Map<String, List<String>> toMultimap()
    {
        // Returns the backing map itself, so changes made through it alter these headers.
        return mHeaderNameAndValueMap;
    }

    @NonNull
    @Override
    public String toString()
    {
        if(mHeaderNameAndValueMap == null) {
            return "null";
        }
        return mHeaderNameAndValueMap.toString();
    }

    public String[][] toYeArrays()
    {
        List<String[]> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : mHeaderNameAndValueMap.entrySet()) {
            List<String> valueList = entry.getValue();
            // Names with empty value lists are left out. The list ["a","b"] under "Accept" becomes
            // {"Accept", "a; b"}.
            if(valueList !=null && !valueList.isEmpty()) {
                result.add(new String[]{
                        entry.getKey(),
                        android.text.TextUtils.join("; ", valueList.toArray())
                });
            }
        }
        return result.toArray(new String[0][0]);
    }
}
