/*
 * Shows the promotion lines picked for the current sale as a three-level tree and keeps the
 * promotion total in the shared state manager. The tree has a rule node, then stock-status nodes,
 * then product-unit nodes. The selection is a map from rule ID to PromotionNeedSaveDataModel, read
 * through PromotionManager for this fragment. Deleting or editing a rule changes that map and then
 * calls refreshList, which rebuilds the tree and schedules a debounced total. onSave cancels any
 * pending total, computes it at once, and stores the map back through PromotionManager.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class SellFragment_Promotion extends PromotionBaseFragment<SellManager_TwoModeWithPromotion> {


    /**
     * Collapses bursts of total refreshes into one refreshTotalInfo call, made 500 ms after the
     * last request. Requests come from refreshList and from the unit nodes that receive this
     * helper.
     */
    protected final DebounceHelper mDebounceHelper4RefreshTotalInfo = new DebounceHelper(500, new Runnable() {
        @Override
        public void run() {
            refreshTotalInfo();
        }
    });

    public SellFragment_Promotion() {
    }
    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        //Do nothing.
    }

    private PromotionSelectedListAdapter mAdapter;
    /**
     * Created lazily on first use, so the fragment must already be attached when this is first
     * called, because requireContext throws otherwise.
     */
    public PromotionSelectedListAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new PromotionSelectedListAdapter(requireContext());
        }
        return mAdapter;
    }

    @NonNull
    private HashMap<String, PromotionNeedSaveDataModel> getMs531IdAndSaveDataModelMap() {
        return PromotionManager.getMs531IdAndSaveDataModelMap(SellFragment_Promotion.this);
    }

    @Nullable
    private List<NLevelTreeNode> getSelectedNodeList() {
        if (getMs531IdAndSaveDataModelMap().isEmpty()) {
            return null;
        }
        // All rule entities are loaded once per rebuild and then looked up per selected rule ID.
        final Map<String, MS531_SalesPromotionEntity> ms531AndEntityMap = new MS531_SalesPromotionEntity.DAO(requireContext()).getMs531AndEntityMap();
        final ArrayList<NLevelTreeNode> root0NodeList = new ArrayList<>();
        for (Map.Entry<String, PromotionNeedSaveDataModel> ms531IdAndSaveDataModelEntry : getMs531IdAndSaveDataModelMap().entrySet()) {
            final String ms531Id = ms531IdAndSaveDataModelEntry.getKey();
            final PromotionNeedSaveDataModel ms531SaveDataModel = ms531IdAndSaveDataModelEntry.getValue();
            final MS531_SalesPromotionEntity ms531Entity = ms531AndEntityMap.get(ms531Id);
            if (ms531Entity == null) {
                LogEx.w(getWorkStepTitle(), "getSelectedNodeList", "通过ID居然拿不到对应的实体!", "ms531Id=", ms531Id);
                continue;
            }
            // Product detail rows are keyed by product ID. The DAO caches them per rule ID.
            final Map<String, TS328_SalesPromotion_ProductDetailEntity> pidAndTs328EntityListMap = new TS328_SalesPromotion_ProductDetailEntity.DAO(requireContext()).getPidAndEntityListMap(ms531Id);
            if (pidAndTs328EntityListMap == null || pidAndTs328EntityListMap.isEmpty()) {
                LogEx.w(getWorkStepTitle(), "getSelectedNodeList", "通过ID居然拿不到配置的促销产品列表TS328_SalesPromotion_ProductDetail!", "ms531Id=", ms531Id);
                continue;
            }
            // Only type "03" produces nodes. Types "01" and "02" are skipped without a log entry,
            // and any other type is logged and skipped.
            switch (ms531Entity.getPromotionType()) {
                case "01":
                case "02":
                    continue;
                case "03":
                {
                    getSelectedNodeList_03_限时特价(ms531Id, ms531Entity, root0NodeList, ms531SaveDataModel, pidAndTs328EntityListMap);
                }
                break;
                default:
                    LogEx.w(getWorkStepTitle(), "getSelectedNodeList", "不支持的促销类型!", "ms531Id=", ms531Id, "type=", ms531Entity.getPromotionType());
                    break;
            }
        }
        return root0NodeList;

    }

    /**
     * Adds one rule root whose editor action opens onEditorClick for this rule. It adds one status
     * child per stock-status key in the save model, and one unit grandchild per product ID that
     * has a detail row. Each unit node gets the status's pid-to-count map and the shared debounce
     * helper.
     */
    private void getSelectedNodeList_03_限时特价(String ms531Id, MS531_SalesPromotionEntity ms531Entity, List<NLevelTreeNode> root0NodeList, PromotionNeedSaveDataModel ms531SaveDataModel, Map<String, TS328_SalesPromotion_ProductDetailEntity> pidAndTs328EntityListMap) {
        final PromotionViewNode_0_Rule root0Node = new PromotionViewNode_0_Rule(ms531Id, ms531Entity, () -> onEditorClick(ms531Entity));
        root0NodeList.add(root0Node);
        for (Map.Entry<String, Map<String, Integer>> pidCountMapEntryInSkuStatus : ms531SaveDataModel.getSkuStatusAndPidCountMap().entrySet()) {
            final String skuStatus = pidCountMapEntryInSkuStatus.getKey();

            final PromotionViewNode_2_SkuStatus root1Node;
            // The status node is added before its products are resolved. If none of its product
            // IDs match a detail row, it stays in the tree with no children.
            root0Node.addChild(root1Node = new PromotionViewNode_2_SkuStatus(ms531Id, skuStatus, StockOperationPresentation_MPU.getInstance()));

            final Map<String/*pid*/, Integer/*count*/> pidCountMap = pidCountMapEntryInSkuStatus.getValue();
            for (Map.Entry<String, Integer> pidCountMapEntry : pidCountMap.entrySet()) {
                final String pid = pidCountMapEntry.getKey();
                final TS328_SalesPromotion_ProductDetailEntity productEntity = pidAndTs328EntityListMap.get(pid);
                if (productEntity == null) {
                    LogEx.w(getWorkStepTitle(), "getSelectedNodeList_03_限时特价", "通过PID找不到对应的TS328信息!", "ms531Id=", ms531Id, "type=", ms531Entity.getPromotionType(), "skuStatus=", skuStatus, "pId=", pid, "pidAndTs328EntityListMap.size=", pidAndTs328EntityListMap.size());
                    continue;
                }

                // This runs for each resolved product, so the status node ends up named after the
                // last product reached in the count map's iteration order.
                root1Node.setName(productEntity.getSKUName());

                final PromotionViewNode_3_Unit productNode;
                root1Node.addChild(productNode = new PromotionViewNode_3_Unit(ms531Id,skuStatus,pid, productEntity, pidCountMap, StockOperationPresentation_MPU.getInstance(), mDebounceHelper4RefreshTotalInfo));
            }
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is returned, and the list and empty views are found through getView by
        // their platform IDs.
        final View rootView = inflater.inflate(R.layout.promotion_sell, container, false);

        final NLevelRecyclerTreeView listView = getView(android.R.id.list);
        listView.setEmptyView(getView(android.R.id.empty));
        listView.setAdapter(getAdapter());
        //消费掉所有节点的点击事件
        listView.setOnTreeNodeClickListener((clickedView, node) -> true);


        return rootView;
    }

    /**
     * Asks for confirmation first. On the positive button the rule's selection is removed by TID
     * and the tree and total are rebuilt; cancel leaves the selection untouched.
     */
    protected void onDeleteClick(final MS531_SalesPromotionEntity ms531Entity) {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        getMs531IdAndSaveDataModelMap().remove(ms531Entity.getTID());
                        refreshList();
                    }
                }).create();
        MessageUtils.showDialogSafely(dialog);
    }

    protected void onEditorClick(final MS531_SalesPromotionEntity entity) {
        // The dialog gets the rule, its current save model (null if it has none yet) and a
        // temporary clone of the shared stock presentation. When it returns a null model, the rule
        // is removed; otherwise its model is replaced. The shared stock instance takes the clone's
        // use counts only when a non-null savedSOP comes back.
        MessageUtils.showDialogSafely(new PromotionTypeDialog_0301_TeJia(requireContext(), entity, getMs531IdAndSaveDataModelMap().get(entity.getTID()), (saveDataModel, savedSOP) -> {
            if (saveDataModel == null) {
                getMs531IdAndSaveDataModelMap().remove(entity.getTID());
            } else {
                getMs531IdAndSaveDataModelMap().put(entity.getTID(), saveDataModel);
            }

            refreshList();
            if (savedSOP != null) {
                StockOperationPresentation_MPU.getInstance().setAllUseCountFrom(savedSOP);
            }
        }, StockOperationPresentation_MPU.getInstance().cloneForTemporaryUse(SellFragment_Promotion.class.getSimpleName())));
    }

    @Override
    protected void onPageSelected() {
        // The tree is rebuilt each time this page becomes visible.
        super.onPageSelected();
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the tree is rebuilt only when this page is the selected one.
        if (isPageSelected()) {
            refreshList();
        }
    }

    @Override
    public void onSave() {
        super.onSave();
        // Cancels any pending debounced refresh so the total is computed synchronously before the
        // map is stored.
        mDebounceHelper4RefreshTotalInfo.stop();
        refreshTotalInfo();
        PromotionManager.setMs531IdAndSaveDataModelMap(SellFragment_Promotion.this, getMs531IdAndSaveDataModelMap());
    }

    private void refreshList() {
        // The items are set and the adapter refreshed before the total is scheduled, because
        // refreshTotalInfo reads the adapter's original items.
        getAdapter().setOriginalItems(getSelectedNodeList());
        getAdapter().refresh();
        mDebounceHelper4RefreshTotalInfo.invoke();
    }

   private void refreshTotalInfo() {
        // With no rule nodes the stored promotion total is set to zero.
        if (mAdapter != null) {
            // Nothing is written when the adapter was never created. The cast below holds because
            // getSelectedNodeList only adds PromotionViewNode_0_Rule roots.
            BigDecimal totalAmountOfPromotion = BigDecimal.ZERO;
            for (final NLevelTreeNode root0Node : mAdapter.getOriginaItems() == null ? new ArrayList<NLevelTreeNode>() : mAdapter.getOriginaItems()) {
                switch (((PromotionViewNode_0_Rule)root0Node).getMs531Entity().getPromotionType()) {
                    case "01":
                    case "02":
                        break;
                    case "03":
                    {
                        totalAmountOfPromotion = refreshTotalInfo_03_限时特价(root0Node,totalAmountOfPromotion);
                    }
                    break;
                }
            }
            // The sum is formatted with NumberUtils.getPrice and committed to the state manager. A
            // local broadcast carrying this work step's ID then follows.
            getStateManager().setTotalAmountOfPromotion(NumberUtils.getPrice(totalAmountOfPromotion)).commit();
            PromotionManager.RefreshTotalInfoLocalBroadcast_sendBroadcast(getWorkStepId());
        }
    }
    /**
     * For each unit node with a non-zero count, the promotion price is multiplied by the count.
     * Each line is rounded with NumberUtils.getPrice before it is added, so the total is a sum of
     * rounded lines. For example, a price of 2.50 with a count of 4 adds 10.00.
     */
    private BigDecimal refreshTotalInfo_03_限时特价(final NLevelTreeNode root0Node,BigDecimal totalAmountOfPromotion) {
        for (final NLevelTreeNode root1Node : root0Node.getChilds()) {
            for (final NLevelTreeNode root3Node : root1Node.getChilds()) {
                PromotionViewNode_3_Unit unitTreeNode = (PromotionViewNode_3_Unit) root3Node;
                int count = unitTreeNode.getCount();
                if (count == 0) {
                    continue;
                }
                BigDecimal price = Utils.obj2BigDecimal(unitTreeNode.getUnitEntity().getPromotionPrice());
                BigDecimal amount = price.multiply(Utils.obj2BigDecimal(count));
                BigDecimal amountRound = Utils.obj2BigDecimal(NumberUtils.getPrice(amount));
                totalAmountOfPromotion = totalAmountOfPromotion.add(amountRound);
            }
        }
        return totalAmountOfPromotion;
    }

}
