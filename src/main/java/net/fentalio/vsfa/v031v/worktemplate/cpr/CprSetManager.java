/*
 * Saves and restores the photos and entered values of one KPI leaf in the inherited CprManager
 * storage. The keys are built from the work step key and the node's KPI item GUID, with the
 * suffixes .Photos and .Data.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;

public class CprSetManager extends CprManager {
    public CprSetManager(String mainKey) {
        super(mainKey);
    }

    /**
     * Nodes with children carry no KPI and are skipped. Restore replaces both lists on the entity.
     */
    public void kpiState_Restore(String workstepKey,NLevelTreeView.NLevelTreeNode node){
        if(node.getChilds().size() > 0){return;}
        KpiItemEntity kpiItemEntity = ((NLevelTreeNodeEx)node).getKpiEntity();
        final String baseKey = NLevelTreeNodeEx.getKpiItemGuid(workstepKey,node);
        kpiItemEntity.setHadTakedPhotos(getEntityListFromJson(baseKey + ".Photos", PhotoPanelEntity.class));
        kpiItemEntity.setHadInputOrChoiceValues(getStringList(baseKey + ".Data"));
    }

    /**
     * Writes both lists under the same keys that kpiState_Restore reads; no commit is made here.
     */
    public void kpiState_StoreAndNoCommit(String workstepKey,NLevelTreeView.NLevelTreeNode node){
        if(node.getChilds().size() > 0){return;}
        KpiItemEntity kpiItemEntity = ((NLevelTreeNodeEx)node).getKpiEntity();
        final String baseKey =  NLevelTreeNodeEx.getKpiItemGuid(workstepKey,node);
        putEntityListAsJson(baseKey + ".Photos", kpiItemEntity.getHadTakedPhotos());
        putStringList(baseKey + ".Data", kpiItemEntity.getHadInputOrChoiceValues());
    }
}
