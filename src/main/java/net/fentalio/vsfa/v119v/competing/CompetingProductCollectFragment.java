/*
 * Builds the item list for a competitor product collection step in the simple CPR list. When the
 * customer already has a valid MS302_CompetingProductCusEntity record, it shows a single notice
 * item instead of a form. Otherwise it shows three items: a multi-choice list of brands, a stock
 * count with step values, and a required photo item. Each item is a KpiItemEntity wrapped in an
 * NLevelTreeNodeEx with empty placeholder group and object entities. The item IDs are the
 * constants that CompetingProductCollectManager compares collected answers against when saving.
 */
package net.fentalio.vsfa.v119v.competing;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprWidgetType;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.NLevelTreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CprObjectsEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.RS27_CPRObjectGroup_CPRGroupEntity;

public class CompetingProductCollectFragment extends CprListSimpleFragment{
    public CompetingProductCollectFragment() {
        super();
    }

    @NonNull
    @Override
    protected List<NLevelTreeView.NLevelTreeNode> getListViewItemList(){
        List<NLevelTreeView.NLevelTreeNode> list = new ArrayList<>();
        // Looked up by customer ID; the order of the three adds is the display order.
        if(MS302_CompetingProductCusEntity.DAO.isHadValidRecord(getCustomerID())){
            list.add(getHadOneTipInfo());
        }else{
            list.add(get竞品品牌());
            list.add(get库存数量());
            list.add(get举证照片());
        }
        return list;
    }

    /**
     * The notice item has an empty ItemID and is neither required nor a capture item, so it
     * contributes no answer for the manager to pick up.
     */
    private NLevelTreeView.NLevelTreeNode getHadOneTipInfo() {
        KpiItemEntity kpiItemEntity = new KpiItemEntity();
        kpiItemEntity.setValue("ItemID", "");
        kpiItemEntity.setValue("RS24_TID", "");
        kpiItemEntity.setValue("ItemName", "检测到已提报,无需再提报");
        // The control type is stored as the enum ordinal in text form, so reordering CprWidgetType
        // changes what this value means.
        kpiItemEntity.setValue("ControlType", String.valueOf(CprWidgetType.CONTROL_TYPE_4_NONE.ordinal()));
        kpiItemEntity.setValue("IsRequired","0");
        kpiItemEntity.setValue("IsCapture","0");
        kpiItemEntity.setValue("ItemData","");
        kpiItemEntity.setValue("PhotoTypeKey","");

        return getNLevelTreeNode(kpiItemEntity);
    }

    /**
     * Node ID comes from ItemID and the label from ItemName; the object type is left null.
     */
    private NLevelTreeView.NLevelTreeNode getNLevelTreeNode(KpiItemEntity kpiItemEntity) {
        return new NLevelTreeNodeEx(requireContext(), kpiItemEntity.getItemID())
                    .setRS27_CPRObjectGroup_CPRGroupEntity(getFakeRs27())
                    .setCprObjectsEntity(getFakeCprObjectsEntity())
                    .setKpiEntity(kpiItemEntity)
                    .setObjectTypeKey(null)
                    .setName(kpiItemEntity.getItemName());
    }

    //空的占位实体
    private CprObjectsEntity getFakeCprObjectsEntity() {
        return new CprObjectsEntity();
    }

    //空的占位实体
    private RS27_CPRObjectGroup_CPRGroupEntity getFakeRs27() {
        return new RS27_CPRObjectGroup_CPRGroupEntity();
    }

    /**
     * The same constant fills ItemID, RS24_TID and ItemName; IsCapture "1" with no control type
     * makes this a required photo entry.
     */
    private NLevelTreeView.NLevelTreeNode get举证照片() {
        KpiItemEntity kpiItemEntity = new KpiItemEntity();
        kpiItemEntity.setValue("ItemID", CompetingProductCollectManager.KPI_ITEM_JZZP);
        kpiItemEntity.setValue("RS24_TID", CompetingProductCollectManager.KPI_ITEM_JZZP);
        kpiItemEntity.setValue("ItemName", CompetingProductCollectManager.KPI_ITEM_JZZP);
        kpiItemEntity.setValue("ControlType", String.valueOf(CprWidgetType.CONTROL_TYPE_4_NONE.ordinal()));
        kpiItemEntity.setValue("IsRequired","1");
        kpiItemEntity.setValue("IsCapture","1");
        kpiItemEntity.setValue("ItemData","");
        kpiItemEntity.setValue("PhotoTypeKey","");

        return getNLevelTreeNode(kpiItemEntity);
    }

    /**
     * Uses KPI_ITEM_KCSL, the constant the manager matches to fill StockCount.
     */
    private NLevelTreeView.NLevelTreeNode get库存数量() {
        KpiItemEntity kpiItemEntity = new KpiItemEntity();
        kpiItemEntity.setValue("ItemID", CompetingProductCollectManager.KPI_ITEM_KCSL);
        kpiItemEntity.setValue("RS24_TID", CompetingProductCollectManager.KPI_ITEM_KCSL);
        kpiItemEntity.setValue("ItemName", "店内库存数量");
        kpiItemEntity.setValue("ControlType", String.valueOf(CprWidgetType.CONTROL_TYPE_15_CIRCLE_INT.ordinal()));
        kpiItemEntity.setValue("IsRequired","1");
        kpiItemEntity.setValue("IsCapture","0");
        // ItemData is the newline-joined step list, giving "-100\n+100\n+200\n+500".
        kpiItemEntity.setValue("ItemData",TextUtils.join("\n", Arrays.asList("-100","+100","+200","+500")));
        kpiItemEntity.setValue("PhotoTypeKey","");

        return getNLevelTreeNode(kpiItemEntity);
    }

    private NLevelTreeView.NLevelTreeNode get竞品品牌() {
        KpiItemEntity kpiItemEntity = new KpiItemEntity();
        kpiItemEntity.setValue("ItemID", CompetingProductCollectManager.KPI_ITEM_JPPP);
        kpiItemEntity.setValue("RS24_TID", CompetingProductCollectManager.KPI_ITEM_JPPP);
        kpiItemEntity.setValue("ItemName", "选择以下竞品的品牌");
        kpiItemEntity.setValue("ControlType", String.valueOf(CprWidgetType.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST.ordinal()));
        kpiItemEntity.setValue("IsRequired","1");
        kpiItemEntity.setValue("IsCapture","0");
        // Options are the newline-joined values of the "C269" key map, in the map's iteration
        // order.
        kpiItemEntity.setValue("ItemData", TextUtils.join("\n", SCM04_LesseeKey.getKeyValues("C269").values()));
        kpiItemEntity.setValue("PhotoTypeKey","");

        return getNLevelTreeNode(kpiItemEntity);
    }

    @NonNull
    @Override
    protected CprListSimpleManager newStateManagerInstance() {
        // The manager gets the work template ID, which it passes to its base class.
        return new CompetingProductCollectManager(getWorkTemplateID());
    }
}
