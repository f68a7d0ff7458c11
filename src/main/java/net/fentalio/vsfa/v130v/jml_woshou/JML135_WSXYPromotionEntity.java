/*
 * Row of the JML135_WSXYPromotion table, read and written as named string values through
 * BaseEntity. A WoShouConfig is parsed from the RuleJosn JSON on first use. Three sets of object
 * IDs are built lazily from that config: one from the sales objects, one from the gift objects,
 * and their union. Each cache is filled once and never reset, so changing RuleJosn after a getter
 * has run leaves the cached config and sets stale. The nested DAO reads only rows whose IsDelete
 * is 0.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;

public class JML135_WSXYPromotionEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML135_WSXYPromotion";

    public String getAddDate() {
        return getValueNoNull("AddDate");
    }

    public void setAddDate(String value) {
        setValue("AddDate", value);
    }

    public String getAddPersonID() {
        return getValueNoNull("AddPersonID");
    }

    public void setAddPersonID(String value) {
        setValue("AddPersonID", value);
    }

    private Set<String> mConfigedProductBelongKeyList;
    @NonNull
    public Set<String> getConfigedProductBelongKeyList(){
        // Builds the union of the sales and gift sets once; for example, sales {A,B} and gift
        // {B,C} give {A,B,C}, because the set removes duplicates.
        if(mConfigedProductBelongKeyList == null){
            mConfigedProductBelongKeyList = new HashSet<>();
            mConfigedProductBelongKeyList.addAll(getConfigedProductBelongKeyListOfSales());
            mConfigedProductBelongKeyList.addAll(getConfigedProductBelongKeyListOfGift());
        }
        return mConfigedProductBelongKeyList;
    }

    private Set<String> mConfigedProductBelongKeyListOfSales;
    @NonNull
    public Set<String> getConfigedProductBelongKeyListOfSales(){
        if(mConfigedProductBelongKeyListOfSales == null){
            mConfigedProductBelongKeyListOfSales = new HashSet<>();
            // The config, SalesObj and its ObjList are dereferenced without a null check, so they
            // must be present in the rule JSON. Only objects whose ObjType is "02" contribute
            // their ObjID.
            for (WoShouConfig.Obj obj :getWoShouConfig().SalesObj.ObjList){
                if("02".equals(obj.ObjType)){
                    mConfigedProductBelongKeyListOfSales.add(obj.ObjID);
                }
            }
        }
        return mConfigedProductBelongKeyListOfSales;
    }

    private Set<String> mConfigedProductBelongKeyListOfGift;
    @NonNull
    public Set<String> getConfigedProductBelongKeyListOfGift(){
        if(mConfigedProductBelongKeyListOfGift == null){
            mConfigedProductBelongKeyListOfGift = new HashSet<>();
            // Uses the same filter as the sales set, but over GiftsObj.
            for (WoShouConfig.Obj obj :getWoShouConfig().GiftsObj.ObjList){
                if("02".equals(obj.ObjType)){
                    mConfigedProductBelongKeyListOfGift.add(obj.ObjID);
                }
            }
        }
        return mConfigedProductBelongKeyListOfGift;
    }

    public String getEndDate() {
        return getValueNoNull("EndDate");
    }

    public void setEndDate(String value) {
        setValue("EndDate", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsEffective() {
        return getValueNoNull("IsEffective");
    }

    public void setIsEffective(String value) {
        setValue("IsEffective", value);
    }

    public String getRuleExplanation() {
        return getValueNoNull("RuleExplanation");
    }

    public void setRuleExplanation(String value) {
        setValue("RuleExplanation", value);
    }

    public String getRuleJosn() {
        return getValueNoNull("RuleJosn");
    }

    public void setRuleJosn(String value) {
        setValue("RuleJosn", value);
    }

    public String getRuleName() {
        return getValueNoNull("RuleName");
    }

    public void setRuleName(String value) {
        setValue("RuleName", value);
    }

    public String getStartDate() {
        return getValueNoNull("StartDate");
    }

    public void setStartDate(String value) {
        setValue("StartDate", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public WoShouConfig getWoShouConfig() {
        if(mWoShouConfig == null){
            // The parsed result is cached. If fromJson yields null, the field stays null and
            // parsing runs again on the next call.
            mWoShouConfig = JsonUtils.fromJson(getRuleJosn(), WoShouConfig.class);
        }
        return mWoShouConfig;
    }
    private WoShouConfig mWoShouConfig;

    /**
     * Plain public counters kept beside the column values; nothing in this class assigns them.
     */
    public int TotalCountOfSales;
    public int TotalCountOfGift;

    public static class DAO extends BaseEntityDao<JML135_WSXYPromotionEntity> {

        public DAO(Context context) {
            super(context);
        }

        public List<JML135_WSXYPromotionEntity> getAll(){
            // Filters out rows marked deleted. Rows whose IsDelete is any value other than 0 are
            // excluded.
            return super.getListByArgs("SELECT * FROM JML135_WSXYPromotion WHERE IsDelete=0");
        }
    }
}
