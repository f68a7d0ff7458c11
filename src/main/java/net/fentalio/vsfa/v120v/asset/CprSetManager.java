/*
 * Adds per-KPI state for a single tree node on top of CprManager. kpiState_StoreAndNoCommit writes
 * the node's photos and input values under the KPI item key, and kpiState_Restore reads them back
 * into the node's KpiItemEntity.
 */
package net.fentalio.vsfa.v120v.asset;

import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

/**
 * 设置父类缓存的子类,用于扩展.由于区分了是否组合提交,因此在此类中对于kpi级别的缓存及状态把控类进行拓展提供
 */
public class CprSetManager extends CprManager {

    public CprSetManager(String guiid) {
        super(guiid);
    }

    /**
     * 恢复kpi数据状态,用于写入外部
     */
    public void kpiState_Restore(String guiid, NLevelTreeView.NLevelTreeNode node) {
        // The node must be an NLevelTreeNodeEx, otherwise the cast throws. Nodes without a KPI
        // entity are skipped.
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        if (kpiEntity == null) {
            return;
        }
        // Both methods derive the same key from guiid and node, so restore reads exactly what
        // store wrote.
        String kpiItemGuid = NLevelTreeNodeEx.getKpiItemGuid(guiid, node);
        kpiEntity.setHadTakedPhotos(getEntityListFromJson(kpiItemGuid + ".Photos", PhotoPanelEntity.class));
        kpiEntity.setHadInputOrChoiceValues(getStringList(kpiItemGuid + ".Data"));
    }

    /**
     * 存储并不提交kpi数据状态,并不进行恢复
     */
    public void kpiState_StoreAndNoCommit(String guiid, NLevelTreeView.NLevelTreeNode node) {
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        if (kpiEntity == null) {
            return;
        }
        String kpiItemGuid = NLevelTreeNodeEx.getKpiItemGuid(guiid, node);
        // No commit() follows these puts, unlike the setters in CprManager.
        putEntityListAsJson(kpiItemGuid + ".Photos", kpiEntity.getHadTakedPhotos());
        putStringList(kpiItemGuid + ".Data", kpiEntity.getHadInputOrChoiceValues());
    }
}
