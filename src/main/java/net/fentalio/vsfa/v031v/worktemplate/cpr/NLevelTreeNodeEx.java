/*
 * Tree node for an NLevelTreeView that carries the data behind one row: a CPR object, a KPI item,
 * an object type key and a group-link entity. The setters return the node itself, so they can be
 * chained after construction. Any field left unset reads back as null.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class NLevelTreeNodeEx extends NLevelTreeView.NLevelTreeNode{
    private CprObjectsEntity mCprObjectsEntity;
    private KpiItemEntity mKpiEntity;
    private String mObjectTypeKey;
    private RS27_CPRObjectGroup_CPRGroupEntity mRS27_CPRObjectGroup_CPRGroupEntity;
    /**
     * Builds a KPI item key by appending the node's guid directly to rs27Guid with no separator,
     * so "G1" and "N7" give "G1N7".
     */
    public static String getKpiItemGuid(String rs27Guid, NLevelTreeView.NLevelTreeNode nodeItem){
        return rs27Guid + nodeItem.getNodeGuid();
    }

    public NLevelTreeNodeEx(CharSequence name) {
        super(name);
    }

    public CprObjectsEntity getCprObjectsEntity() {
        return mCprObjectsEntity;
    }

    public NLevelTreeNodeEx setCprObjectsEntity(CprObjectsEntity cprObjectsEntity) {
        mCprObjectsEntity = cprObjectsEntity;
        return this;
    }

    public KpiItemEntity getKpiEntity() {
        return mKpiEntity;
    }

    public NLevelTreeNodeEx setKpiEntity(KpiItemEntity kpiEntity) {
        mKpiEntity = kpiEntity;
        return this;
    }

    public String getObjectTypeKey() {
        return mObjectTypeKey;
    }

    public NLevelTreeNodeEx setObjectTypeKey(String objectTypeKey) {
        mObjectTypeKey = objectTypeKey;
        return this;
    }

    public RS27_CPRObjectGroup_CPRGroupEntity getRS27_CPRObjectGroup_CPRGroupEntity() {
        return mRS27_CPRObjectGroup_CPRGroupEntity;
    }

    public NLevelTreeNodeEx setRS27_CPRObjectGroup_CPRGroupEntity(RS27_CPRObjectGroup_CPRGroupEntity RS27_CPRObjectGroup_CPRGroupEntity) {
        mRS27_CPRObjectGroup_CPRGroupEntity = RS27_CPRObjectGroup_CPRGroupEntity;
        return this;
    }

}
