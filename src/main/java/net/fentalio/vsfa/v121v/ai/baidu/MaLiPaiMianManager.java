/*
 * Decides whether an OCR result lacks every recognized item whose name belongs to a MaLi KPI item
 * of the bound step group. getValidMaLiCprItemNameList is gated by a lessee setting read through
 * CM01_LesseeCM. It caches its answer per template, group and item in
 * WhenFullInitSyncThenAutoClearCache. On a cache miss it builds the list from a SQL query over
 * steps and CPR items, followed by KPI item lookups filtered with MaLiUtils.isMaLiKpiItem.
 * isNeedIgnoreFillTheResult applies this only to the step whose name equals a configured name.
 * isNoMaLi then makes the final decision from the name list and the OCR result.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.MaLiUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprKpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;

public class MaLiPaiMianManager {
    private final static String TAG = "条码排面联动功能";
    @Nullable
    public static List<String> getValidMaLiCprItemNameList(String WorkTemplateID, String WorkStepGroupID, @Nullable String CPRItemID){
        boolean enable = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPaiMianBindMaLi", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
        if(!enable) {
            LogEx.d(TAG, "CM01.未启用");
            return null;
        }
        // The IDs are joined with no separator, and a null CPRItemID becomes the text null. For
        // example, template A, group B and no item give getValidMaLiCprItemNameListABnull.
        String cacheKey = "getValidMaLiCprItemNameList"+WorkTemplateID+WorkStepGroupID+CPRItemID;
        List<String> maLiPaiMianCprItemNameList;
        // Presence is tested by key, so the DB work runs only when the key is absent, and a stored
        // entry is reused as it is.
        if(!WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            maLiPaiMianCprItemNameList = WhenFullInitSyncThenAutoClearCache.put(cacheKey, getValidMaLiCprItemNameListFromDB(WorkTemplateID, WorkStepGroupID, CPRItemID));
        }else{
            //noinspection unchecked
            maLiPaiMianCprItemNameList = (List<String>)WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }

        if(maLiPaiMianCprItemNameList == null) {
            LogEx.w(TAG, "CPRItemID.KpiData里要绑定的跨页面填充的步骤 不在 当前工作模版 的步骤里","WorkTemplateID=",WorkTemplateID,"WorkStepGroupID=",WorkStepGroupID,"CPRItemID=",CPRItemID);
        }else {
            LogEx.d(TAG, "有效的条码码力指标项数量=",maLiPaiMianCprItemNameList.size(),"WorkTemplateID=",WorkTemplateID,"WorkStepGroupID=",WorkStepGroupID,"CPRItemID=",CPRItemID);
        }
        return maLiPaiMianCprItemNameList;
    }

    private static List<String> getValidMaLiCprItemNameListFromDB(String WorkTemplateID, String WorkStepGroupID, @Nullable String CPRItemID){
        // Selects distinct step type and step key pairs for steps of type 02 or 03 in group ?1. A
        // pair is kept only when some enabled, captured CPR item of control type 04 has EnableAI
        // true in its ItemData and mentions the step key anywhere in that text. ?2 narrows this to
        // one CPR item unless it is null or empty. Each row's key is the type and its value is the
        // step key.
        List<KeyValueEntity> workGroupStepList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT distinct WS.WorkStepTypeKey\n" +
                "     , WS.WorkStepKey\n" +
                "FROM MS138_WorkStepGroup AS G\n" +
                "         INNER JOIN RS64_WorkStepGroupRelation AS RS64\n" +
                "                    ON RS64.IsDelete = 0\n" +
                "                        AND RS64.WorkStepGroupID = G.TID\n" +
                "         INNER JOIN MS139_WorkStep AS WS\n" +
                "                    ON WS.IsDelete = 0\n" +
                "                        AND WS.TID = RS64.WorkStepID\n" +
                "                        AND WS.WorkStepTypeKey IN ('02', '03')\n" +
                "         INNER JOIN MS50_CPRItem CI\n" +
                "                    ON CI.IsDelete = 0\n" +
                "                        AND CI.IsEnabled = 1\n" +
                "                        AND CI.IsCapture = 1\n" +
                "                        AND CI.ControlTypeKey = '04'\n" +
                "                        AND CI.ItemData like '%\"EnableAI\":true%'\n" +
                "                        AND CI.ItemData like '%' || ws.WorkStepKey || '%'\n" +
                "                        AND (?2 IS NULL OR ?2='' OR CI.TID=?2)\n" +
                "WHERE G.IsDelete = 0\n" +
                "  AND G.TID = ?1\n", new String[]
                {
                        WorkStepGroupID,
                        CPRItemID
                }));
        // No rows gives null rather than an empty list, and isNoMaLi treats null as never
        // blocking.
        if (workGroupStepList.isEmpty()) {
            return null;
        }
        List<String> maLiPaiMianCprItemNameList = new ArrayList<>();
        for (KeyValueEntity keyValueEntity : workGroupStepList) {
            String WorkStepTypeKey = keyValueEntity.getKey();
            String WorkStepKey = keyValueEntity.getValue();
            // A step of type 03 has its key looked up as a CPR set ID, which may yield several
            // groups. Any other type uses the key as a single RS27 ID, wrapped in a one-element
            // list.
            Map<String, List<KpiItemEntity>> temp = new CprKpiItemEntity.DAO(VSfaApplication.getInstance())
                    .getEntityListBatchMode(WorkTemplateID
                            , MS137_WorkTemplateEntity.DAO.getWorkTypeKeyCached(WorkTemplateID)
                            , "03".equals(WorkStepTypeKey)
                                    ? new RS27_CPRObjectGroup_CPRGroupEntity.DAO(VSfaApplication.getInstance()).getByCprSetId(WorkStepKey)
                                    : Collections.singletonList(new RS27_CPRObjectGroup_CPRGroupEntity.DAO(VSfaApplication.getInstance()).getByRs27Id(WorkStepKey))
                    );
            for (Map.Entry<String, List<KpiItemEntity>> mapEntity : temp.entrySet()) {
                List<KpiItemEntity> kpiItemEntityList = mapEntity.getValue();
                if(kpiItemEntityList==null || kpiItemEntityList.isEmpty()) {
                    continue;
                }
                for (KpiItemEntity kpiItemEntity : kpiItemEntityList) {
                    if(MaLiUtils.isMaLiKpiItem(kpiItemEntity)) {
                        // A name is appended for every matching KPI item across all steps, so the
                        // same name can appear more than once.
                        maLiPaiMianCprItemNameList.add(kpiItemEntity.getItemName());
                    }
                }
            }
        }
        return maLiPaiMianCprItemNameList;
    }

    /**
     * Returns true only when bindStepNamePaiMian equals the configured step name and isNoMaLi
     * returns true. bindStepNamePaiMian must not be null, because equals is called on it. The list
     * is fetched with no CPRItemID, so every CPR item of the group counts.
     */
    public static boolean isNeedIgnoreFillTheResult(String WorkTemplateID, String WorkStepGroupID, String bindStepNamePaiMian, AI_OCR_Result result) {
        if(!bindStepNamePaiMian.equals(CM01_LesseeCM.getValueOnlyFromMainServer("条码排面联动功能对应排面评分拜访步骤名称",BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS?"排面评分":null))){
            return false;
        }
        List<String> maLiPaiMianCprItemNameList = getValidMaLiCprItemNameList(WorkTemplateID, WorkStepGroupID, null);
        if(isNoMaLi(maLiPaiMianCprItemNameList, result)){
            LogEx.w(TAG,bindStepNamePaiMian,"!没有识别到任何码力,所以禁用了当前页面的其它指标项的AI填充功能!");
            return true;
        }
        LogEx.d(TAG,bindStepNamePaiMian,"检测到存在码力,所以正常填充当前页面的其它指标项");
        return false;
    }

    /**
     * Checks run in order: an empty result gives false, a null list gives false, and an empty list
     * gives true. In every other case the answer is true unless some result key is in the list
     * with OCR type 6.
     */
    public static boolean isNoMaLi(@Nullable List<String> maLiNameList, AI_OCR_Result result) {
        if(result.size()==0){
            LogEx.d(TAG,"没有识别到任何数据,无所谓了,可以继续计算排面,虽然不会有结果就是了.");
            return false;
        }
        if(maLiNameList==null){
            return false;
        }
        if(maLiNameList.isEmpty()){
            LogEx.w(TAG,"这个绑定的步骤里的没有配置码力控件,所以需要禁止排面计算","maLiNameList.Size=",maLiNameList.size());
            return true;
        }
        for (String key : result.keySet()) {
            int SerialNumberType = result.getResultItemOcrTypeByKey(key,6);
            // Both conditions must hold for the same key. With list [X], a key X of type 6 returns
            // false, while a key X of another type, or a key Y of type 6, lets the loop end and
            // return true.
            if(6 ==SerialNumberType && maLiNameList.contains(key)){
                LogEx.d(TAG,"有该步骤里的条码码力出现,可以正常计算排面","maLiNameList.Size=",maLiNameList.size(),"key=",key);
                return false;
            }
        }
        LogEx.w(TAG,"遍历所有识别的项,都没有该步骤里的条码码力出现,所以需要禁止排面计算","maLiNameList.Size=",maLiNameList.size(),"keys=",result.keySet());
        return true;
    }
}
