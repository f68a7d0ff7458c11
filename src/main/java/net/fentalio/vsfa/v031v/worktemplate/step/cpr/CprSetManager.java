/*
 * Persists KPI screen state in the preference file named at construction, using the get/put
 * helpers inherited from CprManager. The state covers AI OCR input flags, add-button visibility,
 * selected tree node ids, and each KPI leaf's entered values, photos and brand AI result.
 * kpiState_StoreAndNoCommit writes a leaf's values and leaves the commit to the caller.
 * kpiState_Restore reads them back into the node's KpiItemEntity and picks between stored photos
 * and the latest AI OCR photos by save time. The setters for the OCR flag and the selected ids
 * commit at once.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;

public class CprSetManager extends CprManager {

    public CprSetManager(String prefFileName) {
        super(prefFileName);
    }

    /**
     * The flag is kept per OCR type, so type 3 uses key AiOcrCanUserInput3; it defaults to false
     * when nothing was saved.
     */
    public boolean getAiOcrCanUserInput(int aiOcrType) {
        return getBoolean("AiOcrCanUserInput" + aiOcrType, false);
    }
    /**
     * Returns the "VISIBLE" or "GONE" string saved by setNeedShowBtnAddAndNoCommit, or null when
     * none was saved.
     */
    public String getNeedShowBtnAdd(String treeNodeKey) {
        return getString(treeNodeKey + ".isNeedShowBtnAdd", null);
    }

    @Nullable
    public List<String> getSelectedNodeIdList(String additem) {
        return getStringList(additem + ".SelectedNodeIdList");
    }

    //region 恢复和存储KPI子项的选择结果
    public void kpiState_Restore(String taskVisitId, String stepId, NLevelTreeView.NLevelTreeNode node) {
        // The key below combines stepId with the node, and every suffix read in this method is
        // appended to it.
        KpiItemEntity kpiItemEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        if (kpiItemEntity == null) return;// 属于普通目录
        String kpiItemKey = NLevelTreeNodeEx.getKpiItemGuid(stepId, node);
        // Callers store under the step's unique id, so the key is built from stepId. The key
        // suffixes read here must stay in step with those written in
        // kpiState_StoreAndNoCommit.
        kpiItemEntity.setHadInputOrChoiceValues(getStringList(kpiItemKey + ".Data"));
        //拍照,AI视觉
        long aiOcrPhotosSaveTimestamp = -1;
        // This stays null, with the timestamp at -1, unless the item is a photo-only capture item
        // and AI auto-scoring is enabled both globally and for the item; in that case it holds the
        // last OCR photos for this visit and OCR type, and is never null.
        List<PhotoPanelEntity> aiOcrPhotos = null;
        if (kpiItemEntity.isCapture()
                && (kpiItemEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE)
                && AI_OCR_Manager.isEnableAiOcr4AutoScore()
                && kpiItemEntity.getTakePhotoOnlyOptions().isEnableAI()/*判断是否开启了拍照AI智能识别*/) {//拍照
            AI_OCR_StateManager.VisitState stateManager = AI_OCR_StateManager.newVisitStateInstance(mContext, taskVisitId, kpiItemEntity.getTakePhotoOnlyOptions().getAiOcrType());
            aiOcrPhotosSaveTimestamp = stateManager.getLastOcrPhotosSaveTimestamp();
            aiOcrPhotos = stateManager.getLastOcrPhotos();
            if(aiOcrPhotos == null) aiOcrPhotos = new ArrayList<>();
        }
        long TimeTimestamp = Utils.obj2long(getString(kpiItemKey + ".Photos.SaveTime", ""));
        // Stored photos win when their save time is at least the OCR save time. Without the OCR
        // branch that time is -1, so stored photos win for any non-negative save time. Example:
        // stored at 1000 and OCR at 2000 means the OCR photos are used.
        List<PhotoPanelEntity> savedOrAiOcrPhotos = TimeTimestamp >= aiOcrPhotosSaveTimestamp ? getEntityListFromJson(kpiItemKey + ".Photos", PhotoPanelEntity.class) : aiOcrPhotos;
        kpiItemEntity.setHadTakedPhotos(savedOrAiOcrPhotos);

        //品牌AI识别
        String originalBrandAi = getString(kpiItemKey + ".AiOcrOriginalResult", null);
        // Null when no brand AI result was saved.
        kpiItemEntity.setAiOcrOriginalResult(originalBrandAi);
    }

    /**
     * Writes photos, their save time, entered or chosen values and the brand AI result under a key
     * built from taskVisitId and the node; nothing is committed here.
     */
    public void kpiState_StoreAndNoCommit(String taskVisitId, NLevelTreeView.NLevelTreeNode node) {
        KpiItemEntity kpiItemEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        if (kpiItemEntity == null) return;// 属于普通目录
        String kpiItemKey = NLevelTreeNodeEx.getKpiItemGuid(taskVisitId, node);
        //拍照
        putEntityListAsJson(kpiItemKey + ".Photos", kpiItemEntity.getHadTakedPhotos());
        // The wall-clock value is compared against the AI OCR save time on restore.
        putString(kpiItemKey + ".Photos.SaveTime", String.valueOf(System.currentTimeMillis()));
        //填写和选择
        putStringList(kpiItemKey + ".Data", kpiItemEntity.getHadInputOrChoiceValues());
        //品牌AI识别
        putString(kpiItemKey + ".AiOcrOriginalResult",
                kpiItemEntity.getAiOcrOriginalResult() == null
                ? null
                : TextUtils.valueOfNoNull(kpiItemEntity.getAiOcrOriginalResult()));
    }

    /**
     * Commits immediately, unlike the NoCommit setters.
     */
    public void setAiOcrCanUserInput(int aiOcrType, boolean isCanUserInput) {
        putBoolean("AiOcrCanUserInput" + aiOcrType, isCanUserInput).commit();
    }

    /**
     * Only VISIBLE is saved as such; INVISIBLE and GONE are both saved as "GONE", and nothing is
     * committed.
     */
    public void setNeedShowBtnAddAndNoCommit(String treeNodeKey, View view) {
        String temp = view.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE";
        putString(treeNodeKey +".isNeedShowBtnAdd", temp);
    }

    /**
     * Commits immediately.
     */
    public void setSelectedNodeIdList(String additem, @Nullable List<String> selectedIdList) {
        putStringList(additem + ".SelectedNodeIdList", selectedIdList).commit();
    }

    //endregion
}
