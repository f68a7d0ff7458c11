/*
 * Overrides the required flag of two photo-only KPI items based on the answer given to a third,
 * "has own product" item, when the KpiDynamicRequiredState server setting is on. The three item
 * names are read from server configuration, each with a built-in default. The in-store photo item
 * becomes required when that answer contains 是, and the competitor photo item becomes required
 * when it does not; any other item keeps its own required flag. Title TextViews of the two photo
 * items are recorded as rows bind, so refreshRelativeKpi can redraw their required marks when the
 * answer changes.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v001v.common.HashMVListMap;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

class KpiDynamicRequiredStateManager {
    private static String getIsHadSelfProductKpiItemName() {
        return CM01_LesseeCM.getValueOnlyFromMainServer("WeiNianKpiItemName.IsHadSelfProduct", "是否有本品");
    }
    private static String getKpiItemNameOf店内拍照() {
        return CM01_LesseeCM.getValueOnlyFromMainServer("WeiNianKpiItemName.店内拍照", "店内拍照-AI");
    }
    private static String getKpiItemNameOf竞品拍照() {
        return CM01_LesseeCM.getValueOnlyFromMainServer("WeiNianKpiItemName.竞品拍照", "竞品拍照");
    }

    /**
     * Shared across all lists; it holds the title views bound to each of the two photo item names
     * and is filled by refreshRelativeKpi_bindTitleViewAndKpiItemNameMap.
     */
    private static final HashMVListMap<TextView, String> TitleViewAndKpiItemNameMap = new HashMVListMap<>();
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("KpiDynamicRequiredState", false);
    }

    /**
     * Returns null when no rule applies: the item is not a photo-only capture item, it is neither
     * photo item, or no leaf carries the has-own-product item. The first matching leaf decides the
     * result. For example, values ["是"] make the in-store photo required (true) and the competitor
     * photo optional (false).
     */
    private static Boolean getIsRequired(List<NLevelTreeView.NLevelTreeNode> leaves, KpiItemEntity kpiEntity) {
        if (kpiEntity.getControlType() != KpiItemEntity.CONTROL_TYPE_4_NONE || !kpiEntity.isCapture()) return null;
        boolean is竞品拍照 = getKpiItemNameOf竞品拍照().equals(kpiEntity.getItemName());
        // Checked only when the item is not the competitor photo, so at most one of the two flags
        // is true.
        boolean is店内拍照 = false;
        if (!is竞品拍照) {
            is店内拍照 = getKpiItemNameOf店内拍照().equals(kpiEntity.getItemName());
        }
        if (is店内拍照 || is竞品拍照) {
            String itemName = getIsHadSelfProductKpiItemName();
            for (NLevelTreeView.NLevelTreeNode leafNode : leaves) {
                KpiItemEntity relateKpi = ((NLevelTreeNodeEx) leafNode).getKpiEntity();
                // Plain directory leaves have no KPI entity and are skipped.
                if(relateKpi == null) continue;
                if(!itemName.equals(relateKpi.getItemName())) continue;
                boolean is是 = relateKpi.getHadInputOrChoiceValues().contains("是");
                LogEx.d("是否有本品", "kpiEntity=", kpiEntity.getItemName(),
                        "relateKpi.getHadInputOrChoiceValues=", JsonUtils.toJson(relateKpi.getHadInputOrChoiceValues()),
                        "is竞品拍照=", is竞品拍照,
                        "is店内拍照=", is店内拍照,
                        "是=", is是);
                if (is竞品拍照) return !is是;
                else if (is店内拍照) return is是;
            }
        }
        return null;
    }
    /**
     * Falls back to the entity's own flag when the feature is off or the rule returns null.
     */
    public static boolean isRequired(List<NLevelTreeView.NLevelTreeNode> leaves, KpiItemEntity kpiEntity){
        if(isEnable()){
            Boolean result = getIsRequired(leaves, kpiEntity);
            if(result != null) return result;
        }
        return kpiEntity.isRequired();
    }

    public static boolean isRequiredAndNoValue(List<NLevelTreeView.NLevelTreeNode> leaves, KpiItemEntity kpiEntity){
        if(isEnable()){
            Boolean result = getIsRequired(leaves, kpiEntity);
            // When the rule applies, an item counts as missing only if the rule makes it required
            // and it has no input.
            if(result != null) return result && kpiEntity.isNoInputValue();
        }
        return kpiEntity.isRequiredAndNoValue();
    }

    /**
     * 刷新相关的KPI项(本方法逻辑专用)(即刷新 店内拍照 和 竞品拍照 KPI项的必填(*)显示)
     */
    public static void refreshRelativeKpi(KpiItemEntity kpiEntity){
        if(!isEnable()) return;
        // Only a change to the has-own-product item affects the photo titles.
        if(!kpiEntity.getItemName().equals(getIsHadSelfProductKpiItemName())) return;
        boolean is是 = kpiEntity.getHadInputOrChoiceValues().contains("是");
        LogEx.d("是否有本品", "kpiEntity=", kpiEntity.getItemName(),
                "relateKpi.getHadInputOrChoiceValues=", JsonUtils.toJson(kpiEntity.getHadInputOrChoiceValues()),
                "是=", is是);
        for (TextView textView: TitleViewAndKpiItemNameMap.getViewList(getKpiItemNameOf店内拍照())) {
            // Skips a view whose text no longer contains the name, because a recycled view may now
            // show another item.
            if(!textView.getText().toString().contains(getKpiItemNameOf店内拍照())) continue;
            // Resetting the text to the bare name drops any earlier required mark before a new one
            // is appended.
            textView.setText(getKpiItemNameOf店内拍照());
            if(is是){
                textView.append(CprSetFragmentListAdapter.getRequiredSpanString());
            }
        }
        for (TextView textView: TitleViewAndKpiItemNameMap.getViewList(getKpiItemNameOf竞品拍照())) {
            if(!textView.getText().toString().contains(getKpiItemNameOf竞品拍照())) continue;
            textView.setText(getKpiItemNameOf竞品拍照());
            // The competitor title gets the mark in the opposite case, when 是 is absent.
            if(!is是){
                textView.append(CprSetFragmentListAdapter.getRequiredSpanString());
            }
        }
    }

    /**
     * 绑定TitleView 和 KpiItemName(本方法逻辑专用)(即列表滚动时,在回收复用了TitleView时,需要更新它)
     */
    public static void refreshRelativeKpi_bindTitleViewAndKpiItemNameMap(TextView titleTextView, KpiItemEntity kpiEntity) {
        if(!isEnable()) return;
        String itemName = kpiEntity.getItemName();
        // Only the two photo items are tracked; titles of any other item are never bound.
        if(itemName.equals(getKpiItemNameOf店内拍照()) || itemName.equals(getKpiItemNameOf竞品拍照())){
            TitleViewAndKpiItemNameMap.bindView(titleTextView, itemName);
        }
    }
}
