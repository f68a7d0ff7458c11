/*
 * Gates product ordering on AI recognition results for two product groups. When the feature flag
 * resolves true, products whose category key is in the GuaMian or MianFen whitelist can only be
 * added once the matching IsHadGuaMian or IsHadMianFen flag is set on the per-template instance.
 * The chained setters write the two flags, and both isEnableLimitGuaMianAndMianFenAndHadNoMatch
 * overloads read them back through getInstance with the same work template ID. The static
 * item-name methods read distinct enabled, undeleted CPRItemName values from MS50_CPRItem and keep
 * them in a shared cache.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

public class MianFenGuaMianAiOcrManager extends WorkBaseStateManager{
    public static final String TAG = "面粉挂面识别后才能下单";
    /**
     * Single shared instance held statically. getInstance replaces it whenever a different work
     * template ID is requested, so only one template's instance is reachable from here at a time.
     */
    @SuppressLint("StaticFieldLeak")
    private static MianFenGuaMianAiOcrManager sInstance;

    /**获取挂面得分项*/
    public static List<String> getCprItemNameListOfGuaMian(){
        // The cache key is the method name. The first call runs the query below and caches the
        // list; later calls return the cached list while the key is present.
        if(WhenFullInitSyncThenAutoClearCache.containsKey("getCprItemNameListOfGuaMian")){
            return WhenFullInitSyncThenAutoClearCache.get("getCprItemNameListOfGuaMian");
        }else {
            // Keeps rows whose Remark contains the literal in the like pattern, with IsDelete 0
            // and IsEnabled 1. distinct collapses repeated item names into one entry.
            return WhenFullInitSyncThenAutoClearCache.put("getCprItemNameListOfGuaMian", DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "select distinct CPRItemName\n" +
                    "from MS50_CPRItem\n" +
                    "where IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and Remark like '%挂面%';"
            )));
        }
    }

    /**获取面粉得分项*/
    public static List<String> getCprItemNameListOfMianFen(){
        // Same caching as the GuaMian list but under its own key, so the two lists never overwrite
        // each other.
        if(WhenFullInitSyncThenAutoClearCache.containsKey("getCprItemNameListOfMianFen")){
            return WhenFullInitSyncThenAutoClearCache.get("getCprItemNameListOfMianFen");
        }else {
            // The query is identical to the GuaMian one except for the Remark pattern.
            return WhenFullInitSyncThenAutoClearCache.put("getCprItemNameListOfMianFen", DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "select distinct CPRItemName\n" +
                    "from MS50_CPRItem\n" +
                    "where IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and Remark like '%面粉%';"
            )));
        }
    }

    public static MianFenGuaMianAiOcrManager getInstance(String workTemplateId){
        // A new instance is built when none exists or when the stored template ID differs. For
        // example, calling with "A" and then "B" returns two different objects, and calling with
        // "B" again returns the second one.
        if (sInstance == null || !sInstance.getWorkTemplateId().equals(workTemplateId)){
            sInstance = new MianFenGuaMianAiOcrManager(workTemplateId);
        }
        return sInstance;
    }

    /**
     * Builds an instance with only the manager name and no work template ID; getInstance never
     * uses this constructor.
     */
    public MianFenGuaMianAiOcrManager(){
        super("MianFenGuaMianAiOcrManager");
    }

    /**
     * Passes the work template ID plus a fixed name to the base state manager, whose getBoolean
     * and putBoolean back the two flags.
     */
    public MianFenGuaMianAiOcrManager(String workTemplateId){
        super(workTemplateId, "MianFenGuaMianAiOcrManager");
    }

    public static boolean isEnableLimitGuaMianAndMianFen(){
        // The limit is off outright unless is新四合一OfCurrentDealer4JMLMP holds; only then is the
        // lessee setting consulted.
        if(!MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP()){
            return false;
        }
        // Reads the EnableLimitGuaMianAndMianFenWithCprAiOcr setting. The second argument is true
        // only when IS_DEV_FOR_JMLMP_JXS is set, or when IS_DEV_FOR_JMLMP is set and the last
        // login entity exists with dual server mode enabled.
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableLimitGuaMianAndMianFenWithCprAiOcr", BuildConfig.IS_DEV_FOR_JMLMP_JXS || (BuildConfig.IS_DEV_FOR_JMLMP && VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()));
    }

    public boolean isHadGuaMian(){
        // Both flags default to false, so a template with nothing recorded blocks both product
        // groups while the limit is enabled.
        return getBoolean("IsHadGuaMian", false);
    }

    public boolean isHadMianFen(){
        return getBoolean("IsHadMianFen", false);
    }

    public MianFenGuaMianAiOcrManager setIsHadGuaMian(boolean b){
        // Returns this so both flags can be set in one chain.
        putBoolean("IsHadGuaMian", b);
        return this;
    }

    public MianFenGuaMianAiOcrManager setIsHadMianFen(boolean b){
        putBoolean("IsHadMianFen", b);
        return this;
    }

    public static List<ProductSKUStockEntity> isEnableLimitGuaMianAndMianFenAndHadNoMatch(String workTemplateId, List<ProductSKUStockEntity> productList) {
        if (!isEnableLimitGuaMianAndMianFen()) {
            // With the limit disabled, the caller's own list object is returned rather than a
            // copy.
            return productList;
        }
        boolean isHadGuaMian = MianFenGuaMianAiOcrManager.getInstance(workTemplateId).isHadGuaMian();
        boolean isHadMianFen = MianFenGuaMianAiOcrManager.getInstance(workTemplateId).isHadMianFen();
        // When both groups are recognised nothing can be blocked, so the scan is skipped.
        if(isHadGuaMian && isHadMianFen){
            return productList;
        }else {
            List<ProductSKUStockEntity> result = new ArrayList<>();
            List<String> guaMianNameList = new ArrayList<>();
            List<String> mianFenNameList = new ArrayList<>();
            for (ProductSKUStockEntity p : productList) {
                String categoryKey = p.getProductCategoryKey();
                // Each product lands in exactly one bucket, and the GuaMian test runs first.
                // Example: with isHadGuaMian false and isHadMianFen true, take products A (GuaMian
                // key), B (MianFen key) and C (other key). A is blocked and named in the message,
                // while B and C go to result.
                if(CM01_LesseeCM.getProductCategoryKeyWhiteListOfGuaMian().contains(categoryKey) && !isHadGuaMian){
                    guaMianNameList.add(p.getSKUName());
                }else if(CM01_LesseeCM.getProductCategoryKeyWhiteListOfMianFen().contains(categoryKey) && !isHadMianFen){
                    mianFenNameList.add(p.getSKUName());
                }else {
                    result.add(p);
                }
            }
            if(guaMianNameList.size() > 0) {
                // The header goes in at index 0 only when the section has names, so an empty
                // section adds no header.
                guaMianNameList.add(0, "AI识别未体现挂面类产品得分项目,无法添加以下产品:");
            }
            if(mianFenNameList.size() > 0) {
                mianFenNameList.add(0, "AI识别未体现面粉类产品得分项目,无法添加以下产品:");
            }
            if(!guaMianNameList.isEmpty() || !mianFenNameList.isEmpty()) {
                // The extra newline element plus the join separator leave a blank line between the
                // sections. The MianFen names are merged into the GuaMian list before joining.
                guaMianNameList.add("\n");
                guaMianNameList.addAll(mianFenNameList);
                String msg = TextUtils.join("\n", guaMianNameList);
                // The dialog needs an activity from ActivityTracker.requireActivity. The same text
                // is then logged as a warning, and the filtered list is returned.
                MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), net.fentalio.framework.utils.TextUtils.getString(R.string.h1083), msg);
                LogEx.w("面粉挂面识别后才能下单", "无法添加以下产品", msg);
                return result;
            }
            // Reached when no product fell into a blocked bucket; the original list is returned
            // unchanged.
            return productList;
        }
    }


    public static boolean isEnableLimitGuaMianAndMianFenAndHadNoMatch(String workTemplateId, String productCategoryKey) {
        if (!isEnableLimitGuaMianAndMianFen()) {
            return false;
        }
        // GuaMian is tested first. h1164 is formatted with the group label, so one string resource
        // serves both messages.
        if(CM01_LesseeCM.getProductCategoryKeyWhiteListOfGuaMian().contains(productCategoryKey) && !MianFenGuaMianAiOcrManager.getInstance(workTemplateId).isHadGuaMian()) {
            MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), net.fentalio.framework.utils.TextUtils.getString(R.string.h1082), net.fentalio.framework.utils.TextUtils.getString(R.string.h1164,"挂面类"));
            return true;
        }else if(CM01_LesseeCM.getProductCategoryKeyWhiteListOfMianFen().contains(productCategoryKey) && !MianFenGuaMianAiOcrManager.getInstance(workTemplateId).isHadMianFen()) {
            MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), net.fentalio.framework.utils.TextUtils.getString(R.string.h1082), net.fentalio.framework.utils.TextUtils.getString(R.string.h1164,"面粉类"));
            return true;
        }else {
            // False means the category may be added: it is in neither whitelist, or its group's
            // flag is already set.
            return false;
        }
    }
}
