/*
 * Tree node that carries a CPR object entity, a KPI item entity, a CPR group entity and an object
 * type key alongside its display text. Its ID and score key are built from the IDs of its parent
 * and grandparent. Setters return the node so they can be chained while the tree is built.
 * reportScore hands the KPI item's score to the hosting activity.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.content.Context;

import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class NLevelTreeNodeEx extends NLevelTreeView.NLevelTreeNode {
    private final Context mContext;
    private CprObjectsEntity mCprObjectsEntity;
    private KpiItemEntity mKpiEntity;
    private RS27_CPRObjectGroup_CPRGroupEntity mRS27_CPRObjectGroup_CPRGroupEntity;
    private String mObjectTypeKey;

    public NLevelTreeNodeEx(Context context, CharSequence text) {
        super(text);
        mContext = context;
    }

    /**
     * Joins the group ID and the node guid with no separator, e.g. "G1" and "N5" give "G1N5".
     */
    public static String getKpiItemGuid(String cprObjectGroupID, NLevelTreeView.NLevelTreeNode node) {
        return cprObjectGroupID + node.getNodeGuid();
    }

    public CprObjectsEntity getCprObjectsEntity() {
        return mCprObjectsEntity;
    }

    public NLevelTreeNodeEx setCprObjectsEntity(CprObjectsEntity entity) {
        this.mCprObjectsEntity = entity;
        return this;
    }

    /**
     * Looks only two ancestors up. With no parent the result is "". With a parent that has no
     * parent, it is the parent's ID. Otherwise it is the grandparent's ID followed by the parent's
     * ID, e.g. grandparent "A" and parent "B" give "AB".
     */
    public String getGroupId() {
        return (getParentNode() == null) ? ""
                : ((getParentNode().getParentNode() == null)
                ? getParentNode().getID()
                : (getParentNode().getParentNode().getID().toString() + getParentNode().getID()));
    }

    public KpiItemEntity getKpiEntity() {
        return mKpiEntity;
    }

    public NLevelTreeNodeEx setKpiEntity(KpiItemEntity kpiEntity) {
        this.mKpiEntity = kpiEntity;
        return this;
    }

    public String getObjectTypeKey() {
        return mObjectTypeKey;
    }

    public NLevelTreeNodeEx setObjectTypeKey(String objectTypeKey) {
        this.mObjectTypeKey = objectTypeKey;
        return this;
    }

    /**
     * Translates the object type key into a product type key: "01"->"01", "10"->"02", "11"->"05",
     * "12"->"06", anything else gives null. The key must be set first, because a switch on a null
     * String throws NullPointerException.
     */
    public String getProductTypeKey() {
        switch(mObjectTypeKey) {
            case "01":
                return "01";
            case "10":
                return "02";
            case "11":
                return "05";
            case "12":
                return "06";
            default:
                return null;
        }
    }

    public RS27_CPRObjectGroup_CPRGroupEntity getRS27_CPRObjectGroup_CPRGroupEntity() {
        return mRS27_CPRObjectGroup_CPRGroupEntity;
    }

    public NLevelTreeNodeEx setRS27_CPRObjectGroup_CPRGroupEntity(RS27_CPRObjectGroup_CPRGroupEntity entity) {
        this.mRS27_CPRObjectGroup_CPRGroupEntity = entity;
        return this;
    }

    /**
     * Does nothing unless the context is a WorkStepManagerActivity. setKpiEntity must have been
     * called first, since the KPI entity is dereferenced three times. The report key is
     * getGroupId() plus the KPI item ID. The label is "cprset." followed by parentName and the
     * item name.
     */
    public void reportScore(String parentName) {
        if (mContext instanceof WorkStepManagerActivity) {
            ((WorkStepManagerActivity) mContext).reportScore(getGroupId() + getKpiEntity().getItemID(),
                    getKpiEntity().getItemSelfScore(), "cprset." + parentName + getKpiEntity().getItemName());
        }
    }

}
