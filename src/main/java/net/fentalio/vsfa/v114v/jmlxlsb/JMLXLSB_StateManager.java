/*
 * Keeps the draft state of the sale-put add/edit screen in a BaseState store named
 * "JMLXLSB_AddOrEditActivity". The draft holds the last edited ID, selected product IDs,
 * per-product counts and prices, the selected customer as JSON, selected fee items and the
 * selected org ID. Collections are stored as JSON through JsonUtils and read back with Gson
 * TypeTokens. Collection setters remove their key when given null or an empty collection instead
 * of storing empty JSON. Every setter commits at once. The static helpers build a fresh instance
 * with the same store name for each call.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v114v.jmlxlsb.add.JMLXLSB_OtherFeeItem;

public class JMLXLSB_StateManager extends BaseState {
    public JMLXLSB_StateManager() {
        super("JMLXLSB_AddOrEditActivity");
    }

    /**
     * Wipes every key of the draft, including the edit ID, customer and org selection.
     */
    public static void cleanCache() {
        new JMLXLSB_StateManager().clear();
    }

    /**
     * True only for a new draft: when LastEditId is blank and the saved product ID list has at
     * least one entry. While an existing record is being edited, the product list is not read and
     * the result is false.
     */
    public static boolean isHadCache() {
        JMLXLSB_StateManager jmlxlsb_stateManager = new JMLXLSB_StateManager();
        List<String> ms274ProductIdSelectedList = TextUtils.isEmptyOrOnlyWhiteSpace(jmlxlsb_stateManager.getLastEditId()) ? jmlxlsb_stateManager.getProductIdSelectedList() : null;
        return ms274ProductIdSelectedList != null && ms274ProductIdSelectedList.size() > 0;
    }


    /**
     * True when a non-blank customer JSON string has been saved.
     */
    public static boolean isHadSelectedCustomer() {
        JMLXLSB_StateManager jmlxlsb_stateManager = new JMLXLSB_StateManager();
        return !TextUtils.isEmptyOrOnlyWhiteSpace(jmlxlsb_stateManager.getSelectedCustomerEntityJson());
    }

    public String getLastEditId() {
        return getString("LastEditId", "");
    }

    public void setLastEditId(String value) {
        putString("LastEditId", value).commit();
    }

    /**
     * Returns whatever JsonUtils.fromJson gives when the key is absent, hence Nullable; values are
     * keyed by product ID.
     */
    @Nullable
    public Map<String, BigDecimal> getProductIdAndCountMap(){
        String json = getString(".ProductIdAndCountMap", null);
        return JsonUtils.fromJson(json, new TypeToken<HashMap<String, BigDecimal>>() {}.getType());
    }

    /**
     * Null or empty removes the key, so an empty map and "never set" read back the same way.
     */
    public void setProductIdAndCountMap(@Nullable Map<String, BigDecimal> value) {
        if(value == null || value.size() == 0){
            remove(".ProductIdAndCountMap").commit();
        }else{
            putString(".ProductIdAndCountMap", JsonUtils.toJson(value)).commit();
        }
    }

    @Nullable
    public Map<String, BigDecimal> getProductIdAndPriceMap(){
        String json = getString(".ProductIdAndPriceMap", null);
        return JsonUtils.fromJson(json, new TypeToken<HashMap<String, BigDecimal>>() {}.getType());
    }

    public void setProductIdAndPriceMap(@Nullable Map<String, BigDecimal> value) {
        if(value == null || value.size() == 0){
            remove(".ProductIdAndPriceMap").commit();
        }else{
            putString(".ProductIdAndPriceMap", JsonUtils.toJson(value)).commit();
        }
    }

    /**
     * Written by setProductIdList; both use the ".ProductIdSelectedList" key.
     */
    @Nullable
    public  List<String> getProductIdSelectedList(){
        String json =  getString(".ProductIdSelectedList", null);
        return  JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public String getSelectedCustomerEntityJson() {
        return getString("SelectedCustomerEntityJson", "");
    }

    public void setSelectedCustomerEntityJson(String value) {
        putString("SelectedCustomerEntityJson", value).commit();
    }

    @Nullable
    public List<JMLXLSB_OtherFeeItem> getSelectedFeeItemList() {
        String json = getString(".SelectedFeeItemList",null);
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<JMLXLSB_OtherFeeItem>>() {}.getType());
    }

    public void setSelectedFeeItemList(@Nullable List<JMLXLSB_OtherFeeItem> value) {
        if(value == null || value.size() == 0){
            remove(".SelectedFeeItemList").commit();
        }else{
            putString(".SelectedFeeItemList", JsonUtils.toJson(value)).commit();
        }
    }

    /**
     * Defaults to an empty string, never null, when no org has been chosen.
     */
    @NonNull
    public String getSelectedOrgId() {
       return getString("mSelectedOrgId","");
    }

    public void setSelectedOrgId(String value) {
        putString("mSelectedOrgId",value).commit();
    }

    /**
     * Stores the selected product IDs read by getProductIdSelectedList and isHadCache; null or
     * empty removes the key, which makes isHadCache return false.
     */
    public void setProductIdList(@Nullable List<String> value){
        if(value == null || value.size() == 0){
            remove(".ProductIdSelectedList").commit();
        }else{
            putString(".ProductIdSelectedList",JsonUtils.toJson(value)).commit();
        }
    }

}
