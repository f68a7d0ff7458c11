/*
 * Keeps the draft state of an add-or-edit screen in one preference store named
 * "JMLRXSB_AddOrEditActivity". Each setter commits at once. Lists and maps are stored as JSON
 * text, and storing null or an empty collection removes the key, so getters then return null
 * rather than an empty collection. The static helpers create a fresh instance for each call, and
 * every instance reads and writes the same store.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class JMLRXSB_StateManager extends BaseState {
    /**
     * The key strings name entries already saved on the device, so changing one would leave old
     * drafts unreadable.
     */
    private static final String KEY_ARRAY_PRODUCT_ID_SELECTED_LIST = ".ProductIdSelectedList";
    private static final String KEY_YEAR_PRODUCT_COUNT_MAP = ".ProductIdAndCountMap";
    private static final String KEY_YEAR_PRODUCT_PRICE_MAP = ".ProductIdAndPriceMap";
    private static final String KEY_LAST_EDIT_ID = "LastEditId";
    private static final String KEY_SELECTED_CUSTOMER_ENTITY_JSON = "SelectedCustomerEntityJson";


    public JMLRXSB_StateManager(){
        super("JMLRXSB_AddOrEditActivity");
    }

    /**
     * clear wipes every entry in the store, including org ID, put date and customer JSON.
     */
    public static void cleanCache(){
        new JMLRXSB_StateManager().clear();
    }

    /**
     * A stored last edit ID means an existing record is being edited, so that does not count as a
     * cached draft. Example: with last edit ID "" and list ["p1"] the result is true; with last
     * edit ID "x" it is false whatever the list holds.
     */
    public static boolean isHadCache(){
        JMLRXSB_StateManager stateManager = new JMLRXSB_StateManager();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(stateManager.getLastEditId())) {
            return false;
        }
        List<String> productIdSelectedList = stateManager.getProductIdSelectedList();
        return productIdSelectedList != null && productIdSelectedList.size()>0;
    }

    public String getLastEditId(){
        // Defaults to an empty string when nothing has been stored.
        return getString(KEY_LAST_EDIT_ID, "");
    }
    public void setLastEditId(String value){
        putString(KEY_LAST_EDIT_ID, value).commit();
    }



    @Nullable
    public Map<String, BigDecimal> getProductIdAndCountMap() {
        // Reads with a null default so a missing entry can be told apart from a stored one.
        String mapJsonText = mPreferences.getString(KEY_YEAR_PRODUCT_COUNT_MAP, null);
        if (mapJsonText == null) {
            return null;
        } else {
            // The TypeToken subclass carries the full generic type, so the JSON values come back
            // as BigDecimal rather than as a generic number type.
            return JsonUtils.fromJson(mapJsonText, new TypeToken<HashMap<String, BigDecimal>>() {
            }.getType());
        }
    }

    public void setProductIdAndCountMap(@Nullable Map<String, BigDecimal> map) {
        // Null and empty maps both remove the key, so a later get returns null.
        if (map == null || map.size() == 0) {
            remove(KEY_YEAR_PRODUCT_COUNT_MAP).commit();
        } else {
            putString(KEY_YEAR_PRODUCT_COUNT_MAP, JsonUtils.toJson(map)).commit();
        }
    }



    @Nullable
    public Map<String, BigDecimal> getProductIdAndPriceMap() {
        // Same storage rule as the count map, but under its own key.
        String mapJsonText = mPreferences.getString(KEY_YEAR_PRODUCT_PRICE_MAP, null);
        if (mapJsonText == null) {
            return null;
        } else {
            return JsonUtils.fromJson(mapJsonText, new TypeToken<HashMap<String, BigDecimal>>() {
            }.getType());
        }
    }

    public void setProductIdAndPriceMap(@Nullable Map<String, BigDecimal> map) {
        if (map == null || map.size() == 0) {
            remove(KEY_YEAR_PRODUCT_PRICE_MAP).commit();
        } else {
            putString(KEY_YEAR_PRODUCT_PRICE_MAP, JsonUtils.toJson(map)).commit();
        }
    }



    /**
     * Writes the key that getProductIdSelectedList reads, even though the two method names differ.
     */
    public void setProductIdList(@Nullable List<String> list) {
        if (list == null || list.size() == 0) {
            remove(KEY_ARRAY_PRODUCT_ID_SELECTED_LIST).commit();
        } else {
            putString(KEY_ARRAY_PRODUCT_ID_SELECTED_LIST,JsonUtils.toJson(list)).commit();
        }
    }


    @Nullable
    public List<String> getProductIdSelectedList(){
        String mapJsonText = mPreferences.getString(KEY_ARRAY_PRODUCT_ID_SELECTED_LIST, null);
        if (mapJsonText == null) {
            return null;
        } else {
            return JsonUtils.fromJson(mapJsonText, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
    }

    public String getSelectedCustomerEntityJson() {
        return getString(KEY_SELECTED_CUSTOMER_ENTITY_JSON, "");
    }
    public static boolean isHadSelectedCustomer() {
        // Checks only that the stored JSON text is not blank; it does not parse it.
        return!TextUtils.isEmptyOrOnlyWhiteSpace(new JMLRXSB_StateManager().getSelectedCustomerEntityJson());
    }
    public void setSelectedCustomerEntityJson(String value){
        putString(KEY_SELECTED_CUSTOMER_ENTITY_JSON, value).commit();
    }


    @NonNull
    public String getSelectedOrgId() {
        // The key is an inline literal, so the getter and setter must keep the exact same string.
        return getString("mSelectedOrgId", "");
    }
    public void setSelectedOrgId(String value){
        putString("mSelectedOrgId", value).commit();
    }



    public void setSelectedPutDateFromCalendar(Calendar value) {
        // Formats the Calendar as "yyyy-MM-dd HH:mm:ss SSS" and stores it through the same key as
        // setSelectedPutDateFromDb.
        setSelectedPutDateFromDb(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", value));
    }
    public void setSelectedPutDateFromDb(String value) {
        putString("SelectedPutDate", value).commit();
    }

    public String getSelectedPutDate4db() {
        // While nothing has been stored, the default is the current clock time on every call, so
        // two reads can differ.
        return getString("SelectedPutDate", VSfaInnerClock.getCurrentDateTime4DB());
    }

    public CharSequence getSelectedPutDate4show() {
        // Reformats the stored date-time to "yyyy-MM-dd" for display.
        return VSfaInnerClock.getNewPatternFromDBDateTime(getSelectedPutDate4db(), "yyyy-MM-dd");
    }
}
