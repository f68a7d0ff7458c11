package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v104v.work.cpr.MianFenGuaMianAiOcrManager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.baidu.MaLiPaiMianManager;
import net.fentalio.vsfa.v121v.ai.baidu.ZaoDian;

/** 适配器，使ListView和TreeView兼容显示 */
public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter{
    private final CprSetFragment mCprSetFragment;
    private AI_OCR_StateManager.VisitState mAiStateOf7TeChen;
    /** 所有AI采集指标项的领取结果汇总 */
    private final List<NLevelTreeNodeEx> mAiAutoFillKpiItemNodeTotalList;

    /**
     * Merges the last OCR totals of all types and fills every AI-collected item. It can then
     * restore user input and shows summary toasts.
     */
    public void onAiOcrFinalSuccessThenFillTheResult() {
        Map<String, Integer> paiMianCprNameAndCountMap = new HashMap<>();
        AI_OCR_Result result = onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType(paiMianCprNameAndCountMap);
        // The flags are committed before the ignore check below, so they are stored even when
        // filling is then skipped.
        if(MianFenGuaMianAiOcrManager.isEnableLimitGuaMianAndMianFen()){
            onAiOcrFinalSuccessThenFillTheResult_JMLMP_MianFenGuaMian(result);
        }
        if(MaLiPaiMianManager.isNeedIgnoreFillTheResult(mCprSetFragment.getWorkTemplateID(),mCprSetFragment.getWorkStepGroupID(),mCprSetFragment.getWorkStepTitle(), result))
        {
            return;
        }
        //当系统参数(AiOcrFillCprResultUserInputFirstMode)设为1时，填入OCR结果后重新还原用户选择的结果。只要有用户输入结果，就不需要自动填入OCR结果
        boolean userInputFirstMode = CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrFillCprResultUserInputFirstMode");

        StringBuilder paiMianDetailBuilder = new StringBuilder();
        StringBuilder teChenDetailBuilder = new StringBuilder();
        AtomicInteger maLiTotalCount = new AtomicInteger();
        for (NLevelTreeNodeEx node : mAiAutoFillKpiItemNodeTotalList) {
            KpiItemEntity kpiEntity = node.getKpiEntity();
            List<String> userInputFirstModeOf;
            String lastAiOcrText;
            // Snapshot the user's values and the last AI text before any handler overwrites them.
            // This happens only when the mode is on and the item already holds input; otherwise
            // both stay null and no restore happens.
            if(userInputFirstMode && !kpiEntity.isNoInputValue()){
                userInputFirstModeOf = kpiEntity.getHadInputOrChoiceValues();
                lastAiOcrText = kpiEntity.getAiOcrOriginalResult();
            }else{
                userInputFirstModeOf = null;
                lastAiOcrText = null;
            }

            boolean typeInvoked = false;
            // The fill handlers run in a fixed order: rows, then 7-type detail, then type-6 items,
            // then any other name. The first one that returns true wins and the rest are skipped,
            // so moving a check changes which value lands in an item.
            if (paiMianCprNameAndCountMap.size() > 0)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isPaiMain(node, kpiEntity, paiMianCprNameAndCountMap, paiMianDetailBuilder);
            if (!typeInvoked)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isTeChen(kpiEntity, result, teChenDetailBuilder);
            if (!typeInvoked)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isMaLiOrKpiItem(kpiEntity, result, maLiTotalCount);
            if (!typeInvoked)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isOtherType(node, kpiEntity, result);

            if(typeInvoked){
                if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                    AI_OCR_Manager.JMLMP.onAiOcrFinalSuccessThenFillTheResult_JMLMP(kpiEntity);
                }
            }else{
                // No handler matched, so the previous AI text and values are cleared and older OCR
                // output does not stay in the item.
                kpiEntity.setAiOcrOriginalResult(null);
                kpiEntity.setHadInputOrChoiceValues(null);
            }//end if(typeInvoked)

            if(userInputFirstMode){
                //如果原来用户有输入结果，那么自动填入的OCR的结果要和原来的结果进行比较，如果不一致，则取原输入值
                if(userInputFirstModeOf!=null&& onAiOcrFinalSuccessThenFillTheResult_isNeedRestoreUserInput(lastAiOcrText,userInputFirstModeOf))
                {
                    kpiEntity.setHadInputOrChoiceValues(userInputFirstModeOf);
                }
            }//end if(userInputFirstMode)
            convertView_WhenKpiEntityDataChanged(node, "onAiOcr");
        }//end for

        LogEx.d("onAiOcrFinalSuccessThenFillTheResult", "userInputFirstMode=",userInputFirstMode,"paiMianCprNameAndCountMap", JsonUtils.toJson(paiMianCprNameAndCountMap), "maLiTotalCount=", maLiTotalCount, "paiMianDetail=", paiMianDetailBuilder, "teChenDetails=", teChenDetailBuilder, "result.size=", result.size());
        if (maLiTotalCount.get() > 0) {
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1195), maLiTotalCount.get()));
        }

        if (paiMianDetailBuilder.length() > 0 || teChenDetailBuilder.length() > 0) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1197) + paiMianDetailBuilder + teChenDetailBuilder);
        }

        // The list is always refreshed. It is switched to valued-only items only when something
        // was recognised or filled.
        refilter();//刷新列表显示
        if (result.size() > 0 || paiMianDetailBuilder.length() > 0 || teChenDetailBuilder.length() > 0) {
            mCprSetFragment.performListAdapterFilterHadValueOnly();
        }
    }

    private void onAiOcrFinalSuccessThenFillTheResult_JMLMP_MianFenGuaMian(AI_OCR_Result result) {
        boolean bHadMianFen = false;//是否包含面粉
        boolean bHadGuaMian = false;//是否包含挂面
        for(String cprItemName:result.keySet()){
            // Only keys recognised as type 6 count. The loop stops as soon as both kinds have been
            // seen.
            if(result.getResultItemOcrTypeByKey(cprItemName,0)!=6)continue;//只处理OCR类型为6的识别结果
            if(!bHadMianFen&& MianFenGuaMianAiOcrManager.getCprItemNameListOfMianFen().contains(cprItemName)){
                LogEx.i("面粉挂面识别后才能下单", "onAiOcrFinalSuccessThenFillTheResult", "检测到面粉",cprItemName);
                bHadMianFen = true;
            }else
            if(!bHadGuaMian&& MianFenGuaMianAiOcrManager.getCprItemNameListOfGuaMian().contains(cprItemName)){
                LogEx.i("面粉挂面识别后才能下单", "onAiOcrFinalSuccessThenFillTheResult", "检测到挂面",cprItemName);
                bHadGuaMian = true;
            }

            if(bHadGuaMian &&bHadMianFen){
                break;
            }
        }
        LogEx.i("面粉挂面识别后才能下单", "onAiOcrFinalSuccessThenFillTheResult", "检测结果",
                "挂面=",bHadGuaMian,"挂面数量=",MianFenGuaMianAiOcrManager.getCprItemNameListOfGuaMian().size(),
                "面粉=",bHadMianFen,"面粉数量=",MianFenGuaMianAiOcrManager.getCprItemNameListOfMianFen().size(),
                "识别数量=",result.keySet().size());

        MianFenGuaMianAiOcrManager.getInstance(mCprSetFragment.getWorkTemplateID())
                .setIsHadGuaMian(bHadGuaMian).setIsHadMianFen(bHadMianFen).commit();
    }

    /**
     * Adds one OCR type's last totals into the shared result, but only when that type has last
     * photos. The state is returned either way, so types 6 and 14 can still be read by the
     * adjustment step. The type-7 state is also kept in a field.
     */
    private AI_OCR_StateManager.VisitState onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(Map<String, Integer> paiMianCprNameAndCountMap,AI_OCR_Result result, int ocrType) {
        AI_OCR_StateManager.VisitState vistState = AI_OCR_StateManager.newVisitStateInstance(mContext,mCprSetFragment.getVisitRecordID(),ocrType);
        if(ocrType==7)
            mAiStateOf7TeChen = vistState;
        List<PhotoPanelEntity> allPhotos = vistState.getLastOcrPhotos();
        if(allPhotos!=null&&!allPhotos.isEmpty()){
             AI_OCR_Result totalResult = vistState.getLastTotalAiOcrResult();
            AI_OCR_Result.mergeResult2total(ocrType,result,totalResult);
            result.getErrors().putAll(totalResult.getErrors());
            result.addTotalMaLiCount(totalResult.getTotalMaLiCount());
            result.addTotalPaiMianCount(totalResult.getTotalPaiMianCount());
            result.addTotalChangJingCount(totalResult.getTotalChangJingCount());
            AI_OCR_StateManager.VisitState.mergePaiMianCprNameAndCountMap(paiMianCprNameAndCountMap, vistState.getPaiMianCprNameAndCountMap());
            for(Map.Entry<String,Double> entry:totalResult.getValidCprItemIdAndCountMap().entrySet()){
                // Counts for the same item id are summed across OCR types, for example 2.0 from
                // one type plus 3.0 from another gives 5.0.
                BigDecimal exist = Utils.obj2BigDecimal(result.getValidCprItemIdAndCountMap().get(entry.getKey()));
                BigDecimal newValue = Utils.obj2BigDecimal(entry.getValue());
                result.getValidCprItemIdAndCountMap().put(entry.getKey(),newValue.add(exist).doubleValue());
            }
        }
        return vistState;
    }

    private AI_OCR_Result onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType(Map<String, Integer> paiMianCprNameAndCountMap) {
        AI_OCR_Result result = new AI_OCR_Result(0);

        AI_OCR_StateManager.VisitState vistState6 = onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 6);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 61);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 7);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 8);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 9);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 10);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 11);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 12);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 13);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 20);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 21);
        AI_OCR_StateManager.VisitState vistState14 = onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 14);

        // Runs after every type has been merged, so no later merge can overwrite the adjusted
        // type-6 values.
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType_JMLMP(result, vistState6, vistState14);
        return result;
    }

    private void onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType_JMLMP(AI_OCR_Result result, AI_OCR_StateManager.VisitState vistState6, AI_OCR_StateManager.VisitState vistState14) {
        if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            if (ZaoDian.isZaoDianCustomer4JMLMP(mCprSetFragment.getCustomerID())) {
                AI_OCR_Result totalResult6 = vistState6.getLastTotalAiOcrResult();
                AI_OCR_Result totalResult14 = vistState14.getLastTotalAiOcrResult();
                //最终方便面排面=货架照.方便面排面+造店照.方便面排面中拉面范生态-货架照.方便面排面中拉面范生态
                int fangBianMianPaiMian = Utils.obj2int(totalResult14.getString("方便面排面中拉面范生态"))
                        + Utils.obj2int(totalResult6.getString("方便面排面"))
                        - Utils.obj2int(totalResult6.getString("方便面排面中拉面范生态"));
                result.putString(6, "方便面排面", String.valueOf(fangBianMianPaiMian));
                LogEx.d("最终方便面排面=", fangBianMianPaiMian, "造店照：方便面排面中拉面范生态=", totalResult14.getString("方便面排面中拉面范生态"),
                        "货架照：方便面排面=", totalResult6.getString("方便面排面"),
                        "货架照：方便面排面中拉面范生态=", totalResult6.getString("方便面排面中拉面范生态"));


                //最终休闲排面=货架照.休闲排面+造店照.休闲排面中拉面范生态-货架照.休闲排面中拉面范生态
                int xiuXianPaiMian = Utils.obj2int(totalResult14.getString("休闲排面中拉面范生态"))
                        + Utils.obj2int(totalResult6.getString("休闲排面"))
                        - Utils.obj2int(totalResult6.getString("休闲排面中拉面范生态"));
                result.putString(6, "休闲排面", String.valueOf(xiuXianPaiMian));
                LogEx.d("最终休闲排面=", xiuXianPaiMian, "造店照：休闲排面中拉面范生态=", totalResult14.getString("休闲排面中拉面范生态"),
                        "货架照：休闲排面=", totalResult6.getString("休闲排面"),
                        "货架照：休闲排面中拉面范生态=", totalResult6.getString("休闲排面中拉面范生态"));
            }
        }
    }

    private boolean onAiOcrFinalSuccessThenFillTheResult_isMaLiOrKpiItem(KpiItemEntity kpiItem, AI_OCR_Result result, AtomicInteger maLiTotalCount) {
        if (Utils.obj2int(result.getKeyAndOcrTypeMap().get(kpiItem.getItemName())) == 6) {
            String resultString = result.getString(kpiItem.getItemName());
            if (TextUtils.isEmptyOrOnlyWhiteSpace(resultString)) {
                return false;
            } else {
                // When the server parameter is absent, its default depends on the build flags.
                if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPaiMianCountLimit5",BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JML) &&
                        "排面".equals(kpiItem.getItemName())){
                    // Integer division rounds down to a multiple of 5, for example 23 gives 20 and
                    // 4 gives 0. The unrounded text is still kept as the AI original result.
                    int resultInt = Utils.obj2int(resultString)/5*5;//识别结果向下取整为5的倍数后自动填入
                    kpiItem.setAiOcrOriginalResult(resultString);
                    kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(String.valueOf(resultInt))));
                    return true;
                }
                else if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrKuCunCountLimit10",BuildConfig.IS_DEV_FOR_JMLMP)){
                    if(AI_OCR_Manager.JMLMP.isAiOcrItemNameOfStockCount(kpiItem.getItemName())){
                        kpiItem.setAiOcrOriginalResult(resultString);
                        kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(String.valueOf(AI_OCR_Manager.JMLMP.getDisplayStockCount(resultString)))));
                        return true;
                    }
                }
                // A comma-separated result becomes one value per part. For ma-li items the part
                // count is added to the toast total, so "a,b,c" adds 3.
                List<String> valueList = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',', resultString)));
                if (MaLiUtils.isMaLiKpiItem(kpiItem)) {
                    maLiTotalCount.addAndGet(valueList.size());
                }
                kpiItem.setAiOcrOriginalResult(resultString);
                kpiItem.setHadInputOrChoiceValues(valueList);
                return true;
            }
        }

        return false;
    }
    /**
     * Returns true when the user's values should win. A single blank value never wins. Zero or
     * several values go on to the comparison. An empty last AI text always loses to the user.
     * Order is ignored: user [A,B] against "B,A" returns false, and against "A,C" returns true.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isNeedRestoreUserInput(String lastAiOrcResult,List<String> userInputFirstModeOf) {
        boolean fillMode = false;
        if(userInputFirstModeOf.size()==1&& TextUtils.isNotEmptyAndNotOnlyWhiteSpace(userInputFirstModeOf.get(0))){
            fillMode = true;
        }
        if(!fillMode)
            fillMode = userInputFirstModeOf.size()!=1;

        if(!fillMode) return false;

        //只有一个值的时候，要求AiOrc值必须一样，多个值时，要求AiOrc值列表必须一样
        if(TextUtils.isEmptyOrOnlyWhiteSpace(lastAiOrcResult))
            return true;
        List<String> aiOcrList = TextUtils.fastSplitWithNoEmptyItem(',',lastAiOrcResult);
        if(aiOcrList.size()!=userInputFirstModeOf.size())
            return true;
        for(String value:aiOcrList)
        {
            if(!userInputFirstModeOf.contains(value)){
                return true;
            }
        }
        return false;
    }

    private boolean onAiOcrFinalSuccessThenFillTheResult_isOtherType(NLevelTreeNodeEx node, KpiItemEntity kpiItem, AI_OCR_Result result) {
        String resultString = result.getString(kpiItem.getItemName());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(resultString)) {
            // If nothing was found under the item name, the name mapped for this node is tried,
            // and the whole string is filled as one value.
            resultString = result.getString(MS432_AIOCRItemMapEntity.DAO.getAiOcrFillCprName(node, kpiItem));
            if (TextUtils.isEmptyOrOnlyWhiteSpace(resultString)) {
                return false;
            }
        }

        kpiItem.setAiOcrOriginalResult(resultString);
        kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(resultString))));
        return true;
    }

    private boolean onAiOcrFinalSuccessThenFillTheResult_isPaiMain(NLevelTreeNodeEx node, KpiItemEntity kpiItem, Map<String, Integer> paiMianCprNameAndCountMap, StringBuilder paiMianDetailBuilder) {
        String ai_ocr_fill_cpr_name = kpiItem.getItemName();//首先尝试项目指标名称
        // The item's own name is tried first, then the name mapped for this node.
        if (!paiMianCprNameAndCountMap.containsKey(ai_ocr_fill_cpr_name)) {
            ai_ocr_fill_cpr_name = MS432_AIOCRItemMapEntity.DAO.getAiOcrFillCprName(node, kpiItem);//然后尝试MS432中配置的名称
            if (!paiMianCprNameAndCountMap.containsKey(ai_ocr_fill_cpr_name)) {
                return false;
            }
        }

        BigDecimal oldCount = Utils.obj2BigDecimal(paiMianCprNameAndCountMap.get(ai_ocr_fill_cpr_name));
        kpiItem.setAiOcrOriginalResult(TextUtils.valueOfNoNull(oldCount.intValue()));

        if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            BigDecimal newCount = oldCount;
            // Odd counts drop by their remainder, for example 7 gives 6. The original 7 was
            // already stored as the AI result at the line above, and only the filled value is
            // even.
            BigDecimal rem = newCount.divideAndRemainder(BigDecimal.valueOf(2))[1];//是否除的尽，有余数说明是奇数
            if (rem.compareTo(BigDecimal.ZERO) != 0) {
                LogEx.d(this.getClass().getSimpleName(), "应JMLMP王五要求排面不出现奇数 PaiMian=", ai_ocr_fill_cpr_name, "oldCount=", oldCount, "newCount=", newCount.subtract(rem));
                newCount = newCount.subtract(rem);
            }
            oldCount = newCount;
        }

        // intValue drops any fraction before the count is filled as a single value.
        kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(oldCount.intValue()))));

        // Each filled row adds a line of the form "\nname:count" to the long toast.
        paiMianDetailBuilder.append('\n').append(ai_ocr_fill_cpr_name).append(":").append(Utils.obj2int(oldCount));
        return true;
    }
}
