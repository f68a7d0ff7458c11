/*
 * Runs a full-screen editor for one returned product (SKU). The user picks stock statuses, picks
 * return use types under each status, and sets a count and price for each unit, then saves or
 * deletes the item. All state lives in a two-level tree: stock-status parent nodes hold use-type
 * child nodes, and each child's tag is a UseTypeModel that every edit writes into. Each count
 * change or removal is tested against StockOperationPresentation_MPU with a trial changeUseCount
 * call that is reverted straight away, measured against the counts captured at construction.
 * Saving flattens the tree into StockStatusModel lists for OnEditListener, and static helpers
 * carry those lists through Intents as Bundles keyed by SKU.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * 用于编辑单个退货商品的库存状态/使用方式/数量价格与备注的弹窗编辑界面
 * <br/> 注意订单中的各个商品的库存(pid-count)由{@link StockOperationPresentation_MPU}管控
 */
public class ReturnSalesPriceCountEditorDialog
        extends BaseFullScreenDialog
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * 标记选产品结果由哪个编辑器处理的Intent键
     */
    private static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";

    /**
     * Intent extra key under which SelectedSkuAndStockStatusModelListMap_put2Intent stores the
     * per-SKU Bundle and from which SelectedSkuAndStockStatusModelListMap_readFromIntent reads it
     * back.
     */
    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndStockStatusModelListMap";

    /**
     * 可编辑的细节表格为聚合树视图
     */
    private  InnerAdapter                                                mAdapter;
    /**
     * 已选的库存状态节点(子节点为使用方式)
     */
    private final  @NonNull List<NLevelRecyclerTreeView.NLevelTreeNode>      mSelectedStockStatusNodeList          = new ArrayList<>();
    /**
     * 本商品原来的pid-StockStatusKey-UseTypeKey下的数量
     * <br/>Map 的 key = stockStatus+UseTypeKey+pid, value=原来的数量
     */
    private final  HashMap<String, BigDecimal>                             mSelectedStockStatusUseTypePidAndOldUseCountMap = new HashMap<>();
    /**
     * 本商品的SKU
     */
    private final  String                                                    mSku;

    /**
     * Supplies prices and price bounds while rows render and while input is taken, and receives
     * either the saved list from onSaveClick or the confirmed deletion from onDeleteClick.
     */
    private final  OnEditListener                                            mListener;

    /**
     * SKU信息
     */
    private final  ProductUnitEntity                                         mSkuInfo;
    /**
     * 全单位
     */
    private final  List<ProductUnitEntity>                                   mUnitList;
    /**
     * Height of the empty area around the list, read once that view has a size; added to
     * mDefaultListViewHeight to cap how tall the list may grow.
     */
    private int mDefaultEmptyHeight;
    /**
     * First content height the list reported; stays zero until the first height change, which
     * stores it instead of resizing the list.
     */
    private int mDefaultListViewHeight;

    /**
     * Looks up the SKU's info and all of its units, then builds the tree. With no initial list it
     * adds one node for the given key and a default use type. Otherwise it adds one expanded node
     * per model, plus a node for the given key if no model carries it.
     */
    public ReturnSalesPriceCountEditorDialog(@NonNull Context context,
                                             @NonNull String sku,
                                             @Nullable String initSelectedOldStockStatusKey,
                                             @Nullable List<StockStatusModel> initSelectedStockStatusAndUseTypeList,
                                             @NonNull OnEditListener listener) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mSku = sku;
        mListener = listener;

        ProductUnitEntity.Dao skuDB = new ProductUnitEntity.Dao();
        mSkuInfo = skuDB.getSKUInfo(sku);
        // mUnitList drives every per-unit loop below: capturing old counts, stock checks, price
        // and stock text, and the unit slots in each row.
        mUnitList = skuDB.getUnitList(sku);

        if (initSelectedStockStatusAndUseTypeList == null || initSelectedStockStatusAndUseTypeList.isEmpty())
        {
            // With no key given, the node uses "03", the same key the cbExpiring checkbox maps to
            // in onCheckedChanged.
            addNewStockStatus(initSelectedOldStockStatusKey == null ? "03" : initSelectedOldStockStatusKey);
        }
        else
        {
            // Starts true when no key was requested, so no extra node is added; otherwise it turns
            // true once a model with that key is seen. Example: key "02" with models "01" and "04"
            // leaves it false, and a fresh "02" node is appended after the loop.
            boolean isTheSelectedKeyAdded = initSelectedOldStockStatusKey == null;
            for(StockStatusModel stockStatusModel : initSelectedStockStatusAndUseTypeList)
            {
                if(!isTheSelectedKeyAdded)
                    isTheSelectedKeyAdded = stockStatusModel.getStockStatusKey().equals(initSelectedOldStockStatusKey);

                NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                        stockStatusModel.getStockStatusKey(),
                        StockStatusEnum.getStockStatusDisplayName(stockStatusModel.getStockStatusKey())
                );
                stockStatusNode.setIsExpanded(true);
                mSelectedStockStatusNodeList.add(stockStatusNode);
                List<UseTypeModel> useTypeModelList = stockStatusModel.getUseTypeList();
                for(UseTypeModel useType : useTypeModelList)
                {
                    NLevelRecyclerTreeView.NLevelTreeNode planTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                            useType.getUseTypeKey(),
                            ReturnSalesType.getName(useType.getUseTypeKey())
                    );
                    planTypeNode.setIsExpanded(true);
                    // The tag is a clone, so edits in the dialog change copies and not the
                    // caller's models until onOK hands the copies back.
                    planTypeNode.setTag(useType.clone());
                    stockStatusNode.addChild(planTypeNode);
                    for (ProductUnitEntity unit : mUnitList) {
                        BigDecimal count = Utils.obj2BigDecimal(useType.getCount(unit.getProductID()));
                        // The key joins stock status, use-type key and pid with no separator; for
                        // example "02" + "X" + "P1" gives "02XP1". Values are summed with any
                        // earlier value stored under the same key.
                        String key = stockStatusModel.getStockStatusKey() + useType.getUseTypeKey()  + unit.getProductID();
                        mSelectedStockStatusUseTypePidAndOldUseCountMap.put(
                                key,
                                Utils.obj2BigDecimal(mSelectedStockStatusUseTypePidAndOldUseCountMap.get(key)).add(count));
                    }
                }
            }
            // Reached only when a key was requested and no model carried it.
            if(!isTheSelectedKeyAdded)
                addNewStockStatus(initSelectedOldStockStatusKey);
        }
    }

    /**
     * Each Bundle key is a SKU whose value is read as a parcelable list of StockStatusModel. A
     * null or empty Bundle gives an empty map, never null.
     */
    @NonNull
    public static HashMap<String, ArrayList<StockStatusModel>> SelectedSkuAndStockStatusModelListMap_convertBundle2Map(@Nullable Bundle data)
    {
        HashMap<String, ArrayList<StockStatusModel>> result = new HashMap<>();
        if(data != null && data.size() > 0)
        {
            for(String sku : data.keySet())
            {
                result.put(sku, data.getParcelableArrayList(sku));
            }
        }
        return result;
    }
    /**
     * Reverse of convertBundle2Map: each map entry becomes one parcelable-list entry under its SKU
     * key. Null or empty input gives an empty Bundle.
     */
    @NonNull
    public static Bundle SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(@Nullable HashMap<String, ArrayList<StockStatusModel>> value) {
        Bundle result = new Bundle();
        if(value != null && value.size() > 0)
        {
            for(Map.Entry<String, ArrayList<StockStatusModel>> item : value.entrySet())
                result.putParcelableArrayList(item.getKey(), item.getValue());
        }
        return result;
    }
    /**
     * Wraps the whole map in one Bundle so it travels as a single extra; data must not be null.
     */
    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent data, HashMap<String, ArrayList<StockStatusModel>> value) {
        data.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP, SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(value));
    }
    @NonNull
    public static HashMap<String, ArrayList<StockStatusModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(@NonNull Intent data) {
        // If the extra is absent, getBundleExtra yields null and convertBundle2Map returns an
        // empty map.
        return SelectedSkuAndStockStatusModelListMap_convertBundle2Map(data.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP));
    }
    /**
     * 查找匹配的item
     * @param skuAndStockStatusModelListMap
     * @param sku
     * @param stockStatusKey
     * @return
     */
    @Nullable
    public static StockStatusModel getStockStatusModel(HashMap<String, ArrayList<StockStatusModel>> skuAndStockStatusModelListMap, String sku, String stockStatusKey)
    {
        // Returns the first model of the SKU whose key equals stockStatusKey, or null when the
        // map, the SKU's entry or a matching key is missing.
        if(skuAndStockStatusModelListMap == null || skuAndStockStatusModelListMap.isEmpty())
            return null;

        ArrayList<StockStatusModel> skuStockStatusModels = skuAndStockStatusModelListMap.get(sku);
        if(skuStockStatusModels == null)
            return null;

        for(StockStatusModel item : skuStockStatusModels)
        {
            if(item.getStockStatusKey().equals(stockStatusKey))
                return item;
        }
        return null;
    }

    /**
     * 从Intent中判断是否是本编辑器启动的
     * @param data
     * @return
     */
    public static boolean isEnableStart(@Nullable Intent data) {
        if (data == null) return false;
        // Matches on the simple class name that startSelectProductActivity puts in the Intent, so
        // results without that marker return false.
        String editorClassName = data.getStringExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(editorClassName)) return false;
        return ReturnSalesPriceCountEditorDialog.class.getSimpleName().equals(editorClassName);
    }

    /**
     * 启动选择产品界面,并标记选择结果由本编辑器处理
     * @param fragment 发起者的fragment
     * @param pid 初始productid
     * @param showImageViewMode 传给选择产品界面的图片显示方式
     * @param vipGroupId 产品价格客户组id
     * @param skuAndStockStatusModelListMap 已选的各sku的库存状态列表
     * @param currentAlreadyAddProductSkuList 已经添加的sku列表
     * @param requestCode 选择结果的回调
     */
    public static void startSelectProductActivity(ReturnSalesFragment_MPU fragment, @Nullable String pid, String showImageViewMode, String vipGroupId, @Nullable HashMap<String, ArrayList<ReturnSalesPriceCountEditorDialog.StockStatusModel>> skuAndStockStatusModelListMap, ArrayList<String> currentAlreadyAddProductSkuList,
                             AvoidOnActivityResultListener requestCode) {
        // The selection-mode argument is 20 when the lessee setting for multi-select with bad
        // status first is on, and 4 otherwise.
        Intent intent = SelectProductActivity.getStartIntent(
                fragment.getContext(),
                pid,
                null,
                currentAlreadyAddProductSkuList,
                CM01_LesseeCM.isEnableAddSelectProductItemStockStatusMultiSelectWithBadStatusFirst() ? 20 : 4,
                showImageViewMode
        );
        intent.putExtra("产品价格客户组id", vipGroupId);
        // This marker is what isEnableStart looks for when the result comes back.
        intent.putExtra(ReturnSalesPriceCountEditorDialog.INTENT_KEY_STR_EDITOR_CLASS_NAME, ReturnSalesPriceCountEditorDialog.class.getSimpleName());
        ReturnSalesPriceCountEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, skuAndStockStatusModelListMap);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 添加一个新的已选的库存产品组
     *  @param stockStatusKey
     */
    private void addNewStockStatus(String stockStatusKey) {
        // Prefers the lessee's default return mode from the type list and falls back to the first
        // entry. The use-type node's tag is a fresh UseTypeModel with no counts or prices yet.
        KeyValueEntity useType = CM01_LesseeCM.getReturnSalesDefaultMode(ReturnSalesType.getKeyAndNameList());
        if(useType == null)//如果没有默认的,就读取第一个
            useType = ReturnSalesType.getKeyAndNameList().get(0);

        NLevelRecyclerTreeView.NLevelTreeNode planTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                useType.getKey(),
                useType.getValue()
        );
        planTypeNode.setIsExpanded(true);
        planTypeNode.setTag(new UseTypeModel().setUseTypeKey(useType.getKey()).setUseTypeName(useType.getValue()));

        NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(
                stockStatusKey,
                StockStatusEnum.getStockStatusDisplayName(stockStatusKey)
        );
        stockStatusNode.setIsExpanded(true);
        stockStatusNode.addChild(planTypeNode);
        // Nodes are appended, so statuses are shown in the order they were added, not in key
        // order.
        mSelectedStockStatusNodeList.add(stockStatusNode);
    }

    /**
     * 获取指定库存状态下各pid在所有使用方式中的数量和
     * @param stockStatusKey
     * @return 【key=pid, value=所有使用方式的数量和】
     */
    public HashMap<String, BigDecimal> getPidAndTotalUseCountMap(String stockStatusKey){
        // For each node with the given key, sums every use type's count per pid across all units.
        // Zero counts are left out, so a pid with no nonzero count is absent rather than mapped to
        // zero. Example: use types holding P1 counts "3" and "2" give {P1=5}.
        HashMap<String, BigDecimal> pidAndTotalUseCount0Map = new HashMap<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : mSelectedStockStatusNodeList){
            // Node ids are compared through String.valueOf, as in every other lookup in this
            // dialog.
            if(!stockStatusKey.equals(String.valueOf(stockStatusNode.getID())))
                continue;

            for(NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : stockStatusNode.getChilds()){
                UseTypeModel useTypeModel = (UseTypeModel)useTypeNode.getTag();
                for (ProductUnitEntity subUnit : mUnitList) {
                    BigDecimal newSubCount = Utils.obj2BigDecimal(useTypeModel.getCount(subUnit.getProductID()));
                    if(newSubCount.compareTo(BigDecimal.ZERO) != 0)
                    {
                        String pid = subUnit.getProductID();
                        pidAndTotalUseCount0Map.put(pid, Utils.obj2BigDecimal(pidAndTotalUseCount0Map.get(pid)).add(newSubCount));
                    }
                }
            }
        }
        return pidAndTotalUseCount0Map;
    }

    /**
     * 检测是否足够库存
     * @param stockStatusKey
     * @return
     */
    public boolean isHadEnoughTotalCount(String stockStatusKey){
        // Checks the current totals in the tree for this status; onCountChanged calls it after
        // writing the new count into the model.
        return isHadEnoughTotalCount(stockStatusKey, getPidAndTotalUseCountMap(stockStatusKey));
    }

    /**
     * 根据改变的库存状态与其新的总数量来检测是否足够
     *
     * @param stockStatusKey
     * @param pidAndTotalUseCount0Map
     * @return 库存是否足够
     */
    private boolean isHadEnoughTotalCount(String stockStatusKey, HashMap<String, BigDecimal> pidAndTotalUseCount0Map) {
        // Trial run against the stock holder. For each unit it swaps this item's original use of
        // the pid, summed over all use types, for the new total, then undoes every accepted change
        // before returning. Counts are passed negated. Example: original 3+2=5 and new total 7
        // call changeUseCount(sku, status, pid, -5, -7); the undo then calls (-7, -5).
        HashMap<String, BigDecimal> changedPidAndNewTotalUseCountMap = new HashMap<>();
        //检测该修改后的数量
        for (ProductUnitEntity subUnit : mUnitList) {
            // The old total comes from the constructor snapshot, not from the tree, so it reflects
            // what this item held when the dialog opened.
            int oldTotalUseCount = 0;
            for (KeyValueEntity useType: ReturnSalesType.getKeyAndNameList())
                oldTotalUseCount += Utils.obj2int(mSelectedStockStatusUseTypePidAndOldUseCountMap.get(stockStatusKey + useType.getKey() + subUnit.getProductID()));
            // An empty map, as the remove and delete paths pass, tests the case where this status
            // keeps no count at all.
            int newTotalUseCount = Utils.obj2int(pidAndTotalUseCount0Map.get(subUnit.getProductID()));
            // Only a true return continues the check; the pid is recorded so the undo knows which
            // changes to reverse.
            if (StockOperationPresentation_MPU.getInstance().changeUseCount(mSku, stockStatusKey, subUnit.getProductID(), oldTotalUseCount * -1, newTotalUseCount * -1)) {
                changedPidAndNewTotalUseCountMap.put(subUnit.getProductID(), BigDecimal.valueOf(newTotalUseCount));
            } else {//库存不足,还原修改过的,并返回false
                // Reverses only the units accepted so far, because the failing unit recorded no
                // change.
                isHadEnoughTotalCount_resetTempChangedUseCount(changedPidAndNewTotalUseCountMap, stockStatusKey);
                return false;
            }
        }

        //还原数量
        isHadEnoughTotalCount_resetTempChangedUseCount(changedPidAndNewTotalUseCountMap, stockStatusKey);

        return true;
    }

    /**
     * 还原临时修改的数量(注意负数!!)
     *
     * @param changedPidAndNewTotalUseCountMap -修改过的pid和新数量的Map
     * @param stockStatusKey
     */
    private void isHadEnoughTotalCount_resetTempChangedUseCount(HashMap<String, BigDecimal> changedPidAndNewTotalUseCountMap, String stockStatusKey) {
        // Inverse of the trial in isHadEnoughTotalCount: for each recorded pid, it moves the use
        // count from the new total back to the original total summed over all use types, using the
        // same negation. A false return is only logged, and the loop carries on with the remaining
        // pids.
        for (Map.Entry<String, BigDecimal> item : changedPidAndNewTotalUseCountMap.entrySet()) {
            int oldTotalUseCount = 0;
            String pId = item.getKey();
            int newTotalUseCount = item.getValue().intValue();
            for (KeyValueEntity keyValueEntity: ReturnSalesType.getKeyAndNameList())
                oldTotalUseCount += Utils.obj2int(mSelectedStockStatusUseTypePidAndOldUseCountMap.get(stockStatusKey + keyValueEntity.getKey() + pId));
            if (!StockOperationPresentation_MPU.getInstance().changeUseCount(mSku, stockStatusKey, pId, newTotalUseCount * -1, oldTotalUseCount * -1)) {
                // 不应出现: 还原时出错
                LogEx.w("占用库存还原失败!理论上不应该出现!", "pId=", pId, "newTotalUseCount=", newTotalUseCount, "oldTotalUseCount=", oldTotalUseCount, "当前占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(mSku, stockStatusKey, pId));
            }
        }
    }

    /**
     * 判断当前库存是否被选中
     *
     * @param stockStatusKey 当前库存key
     * @return 是否包含有
     */
    public boolean isTheStockStatusChecked(String stockStatusKey) {
        // Linear scan by key; onCreate uses it to set the four checkboxes to match the tree before
        // their listeners are attached.
        for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedStockStatusNodeList) {
            if (stockStatusKey.equals(String.valueOf(node.getID()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 点击了库存勾选框
     *
     * @param buttonView 当前勾选框
     * @param isChecked  是否为选择
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each of the four checkboxes to its stock-status key. Any other view throws, so this
        // listener must only be set on those four.
        String stockStatusKey = null;
        if (buttonView.getId() == R.id.cbNormal) {
            stockStatusKey = "01";
        } else if (buttonView.getId() == R.id.cbBroken) {
            stockStatusKey = "02";
        } else if (buttonView.getId() == R.id.cbExpiring) {
            stockStatusKey = "03";
        } else if (buttonView.getId() == R.id.cbOverdue) {
            stockStatusKey = "04";
        } else {
            throw new UnsupportedOperationException();
        }
        NLevelRecyclerTreeView.NLevelTreeNode currentSelectedStockStatus = null;
        // Finds the existing node for the key, if any; only the first match is used.
        for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedStockStatusNodeList) {
            if (stockStatusKey.equals(String.valueOf(node.getID()))) {
                currentSelectedStockStatus = node;
                break;
            }
        }
        if (isChecked) {
            //添加
            if (currentSelectedStockStatus != null)//当前点击的库存ID已选中,跳过
                return;
            // Adds a node with the default use type and redraws. This relies on mAdapter, which is
            // assigned in onCreate after the initial setChecked calls.
            addNewStockStatus(stockStatusKey);
            mAdapter.refresh();
        } else {
            //删除
            if (currentSelectedStockStatus == null)//当前点击的库存ID未被选中,跳过
                return;
            // Tests whether this status can drop to nothing, using an empty map. If the stock
            // holder refuses, a message is shown and the node is kept.
            if (!isHadEnoughTotalCount(stockStatusKey, new HashMap<String, BigDecimal>())) {//如果库存不足
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_delete), TextUtils.getString(R.string.h1197));
                return;
            }
            // Removing the node drops its use types and counts from what onSaveClick will return.
            mSelectedStockStatusNodeList.remove(currentSelectedStockStatus);
            mAdapter.refresh();
        }
    }

    /**
     * Sets up the header (image, name and normal price), the four status checkboxes, the tree list
     * and the buttons. Touches on the empty area follow a lessee setting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.return_sales_price_count_editor_dialog);

        View emptyView = findViewById(android.R.id.empty);

        //关于如何处理点击表格外空白处的事件
        emptyView.setOnClickListener(view -> {
            // The setting's value picks cancel, save, or nothing; any other value falls through to
            // doing nothing.
            switch (CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside()) {
                case "自动取消":
                    cancel();
                    break;
                case "自动保存":
                    onSaveClick();
                    break;
                case "啥都不做":
                default:
                    break;
            }
        });

        // Captures the empty area's height once it is laid out; the callback reports whether a
        // non-zero height was read.
        ViewUtils.runOnSizeReady(emptyView, ()->{
            mDefaultEmptyHeight = emptyView.getHeight();
            return mDefaultEmptyHeight != 0;
        });

        ProductImageHelper.showProductImage(mSku, (ImageView) getView(R.id.imageView));//显示产品图
        getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(mSku)));//显示标题行图片
        getTextView(R.id.txvProductName).setText(mSkuInfo.getProductName());//显示标题行产品名称
        // Header price text for every unit, taken at the price for stock-status key "01".
        getTextView(R.id.txvPriceInfo).setText(onCreate_getPriceInfo());
        getView(R.id.ivDelete).setOnClickListener(v -> {
            onDeleteClick();
        });

        // Checked states are set before the listeners are attached, so these calls do not reach
        // onCheckedChanged, which needs mAdapter, assigned further down.
        getCheckBox(R.id.cbNormal).setChecked(isTheStockStatusChecked("01"));
        getCheckBox(R.id.cbBroken).setChecked(isTheStockStatusChecked("02"));
        getCheckBox(R.id.cbExpiring).setChecked(isTheStockStatusChecked("03"));
        getCheckBox(R.id.cbOverdue).setChecked(isTheStockStatusChecked("04"));

        getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(this);
        getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(this);
        getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(this);
        getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(this);

        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);

        listView.setOnTreeNodeClickListener((treeNodeView, node) -> true);

        // The adapter shares mSelectedStockStatusNodeList, so nodes added or removed in this
        // dialog show after refresh().
        mAdapter = new InnerAdapter(getContext(), mSelectedStockStatusNodeList);

        listView.setAdapter(mAdapter);

        // Resizes the list as its content grows. The first distinct content height becomes the
        // default, and later heights are capped at that default plus the empty-area height.
        // Example: default 400 and empty area 600 give a cap of 1000; content of 1200 fixes the
        // height at 1000, while 800 uses WRAP_CONTENT.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int currentHeight = listView.computeVerticalScrollRange();
                // Skips notifications whose content height has not changed, including those caused
                // by the layout params set below.
                if(mLastHeight == currentHeight)
                    return;
                mLastHeight = currentHeight;
                if(mDefaultListViewHeight == 0){
                    mDefaultListViewHeight = currentHeight;
                }
                else {
                    int currentBestHeight = mDefaultEmptyHeight + mDefaultListViewHeight;
                    // Posted, so the new params are applied after the current layout callback
                    // returns.
                    listView.postDelayed(()->{
                        if(currentHeight >= currentBestHeight)
                            listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, currentBestHeight));
                        else
                            listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    },0);
                }
            }
        });

        getView(R.id.btnCancel).setOnClickListener(v -> cancel());
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
    }

    /**
     * Builds one entry per unit (price, currency label and unit) joined by the lessee's unit
     * separator. The trailing separator is cut off and the text is parsed as HTML. Example with
     * two units: label, entry A, separator, entry B.
     */
    private CharSequence onCreate_getPriceInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("正常售价:");
        for (ProductUnitEntity unit : mUnitList) {
            builder.append(String.format(mContext.getString(R.string.label_PriceAndUnit), NumberUtils.getPrice(mListener.getFinalPrice(unit, "01")) + mContext.getString(R.string.label_Money_unit), TextUtils.valueOfNoNull(unit.getUnit())));
            builder.append(CM01_LesseeCM.getUnitSpaceChars());
        }
        return Html.fromHtml(builder.substring(0 ,builder.length() - CM01_LesseeCM.getUnitSpaceChars().length()));
    }

    /**
     * 使用者尝试删除当前商品<br/>
     * 先检查各库存状态的库存,通过后弹窗确认再删除
     */
    private void onDeleteClick() {
        // Before asking for confirmation, checks every selected status with an empty map, meaning
        // that status dropping to zero. The first refusal shows a message and stops. The same
        // empty map is reused, since each check undoes its own changes before the next.
        HashMap<String, BigDecimal> changedPidAndNewTotalUseCountMap = new HashMap<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode parentNode : mSelectedStockStatusNodeList)
        {
            if(!isHadEnoughTotalCount(String.valueOf(parentNode.getID()), changedPidAndNewTotalUseCountMap)){//库存不足
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1021), TextUtils.getString(R.string.h1195));
                return;
            }
        }

        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialogInterface, int i) {
                        // Closes the dialog before reporting the deletion to the listener; onOK is
                        // not called on this path.
                        cancel();
                        mListener.onDelete();
                    }
                })
                .create());
    }

    /**
     * 还原删除使用方式时临时修改的占用库存
     *
     * @param changedPidAndNewTotalUseCountMap 修改过的pid和新数量的Map
     * @param stockStatusKey 当前库存状态
     * @param useTypeKey 当前要删除的使用类型
     */
    private void onDeleteUseTypeClick_resetTempChangedUseCount(HashMap<String, BigDecimal> changedPidAndNewTotalUseCountMap, String stockStatusKey, String useTypeKey) {
        // Undo for onDeleteUseTypeClick: moves each recorded pid from its new total back to the
        // original count of that one use type. This differs from
        // isHadEnoughTotalCount_resetTempChangedUseCount, which uses the sum over all use types.
        for (Map.Entry<String, BigDecimal> item : changedPidAndNewTotalUseCountMap.entrySet()) {
            String pId = item.getKey();
            int newTotalUseCount = item.getValue().intValue();
            int oldTotalUseCount = Utils.obj2int(mSelectedStockStatusUseTypePidAndOldUseCountMap.get(stockStatusKey + useTypeKey + pId));
            if (!StockOperationPresentation_MPU.getInstance().changeUseCount(mSku, stockStatusKey, pId, newTotalUseCount * -1, oldTotalUseCount * -1)) {
                // 不应出现: 还原时出错
                LogEx.w("占用库存还原失败!理论上不应该出现!", "pId=", pId, "newTotalUseCount=", newTotalUseCount, "oldTotalUseCount=", oldTotalUseCount, "当前占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(mSku, stockStatusKey, pId));
            }
        }
    }

    /**
     * Builds one StockStatusModel per status node in display order and adds each child's tag, the
     * edited UseTypeModel copy, to its use-type list. It then reports the result and dismisses. A
     * status whose use types were all removed is still included, with an empty list.
     */
    private void onSaveClick() {
        ArrayList<StockStatusModel> stockStatusModelList = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode: mSelectedStockStatusNodeList)
        {
            StockStatusModel stockStatusModel = new StockStatusModel();
            stockStatusModel.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
            for(NLevelRecyclerTreeView.NLevelTreeNode child : stockStatusNode.getChilds()) {
                stockStatusModel.getUseTypeList().add((UseTypeModel) child.getTag());
            }
            stockStatusModelList.add(stockStatusModel);
        }
        mListener.onOK(stockStatusModelList);
        dismiss();
    }

    /**
     * Renders the tree: level-0 nodes are stock-status rows and level-1 nodes are use-type rows.
     * Any other level throws, both here and in getItemViewLayoutResourceId.
     */
    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter
    {
        public InnerAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> adapterDataLits) {
            super(context, adapterDataLits);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode item, int position) {
            switch (item.getLevel())
            {
                case 0: convertView_1_stock_status(viewHolder, item); break;
                case 1: convertView_2_use_type(viewHolder, item); break;
                default:throw new RuntimeException();
            }
        }

        /**
         * 初始化库存状态行
         *
         * @param parentItem
         */
        private void convertView_1_stock_status(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode parentItem) {
            // Status row: the status label, current stock per unit, suggested price per unit, and
            // a use-type button whose popup adds or removes children of this node.
            final String stockStatusKey = String.valueOf(parentItem.getID());
            StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tvStockStatus), stockStatusKey);
            viewHolder.getTextView(R.id.txvStockCount).setText(convertView_1_stock_status_getStockInfo(stockStatusKey));
            viewHolder.getTextView(R.id.txvInfo).setText(convertView_1_stock_status_getPriceInfo(stockStatusKey));
            viewHolder.getView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
                // Lists every return type, marking as checked those whose keys are already present
                // under this status.
                private List<UseTypeEntity> getUseTypeList(Set<String> selectedUseTypeKeySet) {
                    List<UseTypeEntity> planTypeEntityList = new ArrayList<>();
                    List<KeyValueEntity> keyAndNameList = ReturnSalesType.getKeyAndNameList();
                    for (KeyValueEntity planType : keyAndNameList) {
                        UseTypeEntity planTypeEntity = new UseTypeEntity();
                        planTypeEntity.setChecked(selectedUseTypeKeySet.contains(planType.getKey()));
                        planTypeEntity.setUseType(planType.getValue());
                        planTypeEntity.setUseTypeKey(planType.getKey());
                        planTypeEntityList.add(planTypeEntity);
                    }
                    return planTypeEntityList;
                }

                @Override
                public void onClick(View anchorView) {
                    // Built fresh on each click from the current children, then kept in step by
                    // the popup callbacks, so adding the same key twice is ignored.
                    final Set<String> selectedUseTypeKeySet = new HashSet<>();
                    for(NLevelRecyclerTreeView.NLevelTreeNode item:parentItem.getChilds())
                        selectedUseTypeKeySet.add(String.valueOf(item.getID()));

                    VehicleOrderUseTypePopupWindow useTypePopupWindow = new VehicleOrderUseTypePopupWindow(anchorView, ActivityTracker.requireActivity(), getUseTypeList(selectedUseTypeKeySet));
                    useTypePopupWindow.setUseTypeChangeListener((itemButton, isSelected) -> {
                        String useTypeKey = (String) itemButton.getTag();
                        if (isSelected) {//添加
                            if (selectedUseTypeKeySet.contains(useTypeKey))//已存在,不处理
                                return;
                            selectedUseTypeKeySet.add(useTypeKey);
                            String planTypeName = ReturnSalesType.getName(useTypeKey);
                            // The new child gets an empty UseTypeModel; refresh() redraws the list
                            // so its unit rows appear.
                            NLevelRecyclerTreeView.NLevelTreeNode planTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeKey, planTypeName);
                            planTypeNode.setIsExpanded(true);
                            planTypeNode.setTag(new UseTypeModel().setUseTypeKey(useTypeKey).setUseTypeName(planTypeName));

                            parentItem.addChild(planTypeNode);
                            refresh();
                        } else {//删除
                            // Removal goes through the same stock check as tapping the use-type
                            // label. On success the key also leaves selectedUseTypeKeySet.
                            onDeleteUseTypeClick(parentItem, useTypeKey, selectedUseTypeKeySet);
                        }
                    });
                }
            });
        }

        @NonNull
        private CharSequence convertView_1_stock_status_getPriceInfo(String stockStatusKey) {
            // Suggested price per unit at this status, taken from the listener; entries are joined
            // by the lessee's separator and the trailing one is removed.
            StringBuilder priceInfo = new StringBuilder();
            priceInfo.append("建议售价: ");
            for (ProductUnitEntity unit : mUnitList) {
                String finalPrice = mListener.getFinalPrice(unit, stockStatusKey);
                priceInfo.append(NumberUtils.getPrice(finalPrice));
                priceInfo.append("元/");
                priceInfo.append(unit.getUnit());
                priceInfo.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            return priceInfo.subSequence(0, priceInfo.length() - CM01_LesseeCM.getUnitSpaceChars().length());
        }

        @NonNull
        private CharSequence convertView_1_stock_status_getStockInfo(String stockStatusKey) {
            // Stock per unit at this status as reported by StockOperationPresentation_MPU, after a
            // label string, joined the same way as the price text.
            StringBuilder stockInfo = new StringBuilder();
            stockInfo.append(TextUtils.getString(R.string.s1280));
            for (ProductUnitEntity unit : mUnitList) {
                stockInfo.append(StockOperationPresentation_MPU.getInstance().getCount(mSku, stockStatusKey, unit.getProductID()));
                stockInfo.append(unit.getUnit());
                stockInfo.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            return stockInfo.subSequence(0, stockInfo.length() - CM01_LesseeCM.getUnitSpaceChars().length());
        }

        /**
         * Use-type row: a styled label that deletes the use type when tapped, a hidden remark
         * field still bound to the model, and up to three unit slots.
         */
        private void convertView_2_use_type(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode planTypeNode) {
            final UseTypeModel useTypeModel = (UseTypeModel) planTypeNode.getTag();
            final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = planTypeNode.getParentNode();
            final String stockStatusKey = String.valueOf(stockStatusNode.getID());
            final String useTypeKey = String.valueOf(planTypeNode.getID());

            C042.setTextViewStyleByUseTypeKey(mContext, viewHolder.getTextView(R.id.tvUseType), useTypeKey);

            viewHolder.getTextView(R.id.tvUseType).setText(ReturnSalesType.getName(useTypeKey));
            viewHolder.getTextView(R.id.tvUseType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // Passes null because no popup key set needs updating when the deletion starts
                    // from the row itself.
                    onDeleteUseTypeClick(stockStatusNode, useTypeKey,null);
                }
            });//点击删除该使用方式


            viewHolder.getView(R.id.layoutRemark).setVisibility(View.GONE);//用不到的功能给你隐藏了
            ((EditTextEx) viewHolder.getView(R.id.edtRemark)).clearAllTextChangedListener();//取消事件监听
            ((EditTextEx) viewHolder.getView(R.id.edtRemark)).setText(useTypeModel.getRemark());
            ((EditTextEx) viewHolder.getView(R.id.edtRemark)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    useTypeModel.setRemark(s.toString());
                }
            });//再设置文本变更事件


            // The layout has only three unit slots: units after the third get no slot, and unused
            // slots are hidden.
            View[] productUnitList = new View[]{viewHolder.getView(R.id.layoutProductUnit0), viewHolder.getView(R.id.layoutProductUnit1), viewHolder.getView(R.id.layoutProductUnit2)};
            int unitCount = mUnitList.size();
            for (int i = 0; i < productUnitList.length; i++) {
                View unitItem = productUnitList[i];
                if (unitCount > i) {
                    unitItem.setVisibility(View.VISIBLE);
                    // Each slot caches its own ViewHolder in its tag, so the holder is created
                    // once per view.
                    if(unitItem.getTag() == null) {
                        unitItem.setTag(new BaseAdapterEx3.ViewHolder(unitItem, null));
                    }
                    final BaseAdapterEx3.ViewHolder unitItemVH = (BaseAdapterEx3.ViewHolder)unitItem.getTag();
                    final int finalI = i;
                    convertView_InitSubView(useTypeModel, stockStatusKey, useTypeKey, unitItemVH, mUnitList.get(finalI));
                } else {
                    unitItem.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 初始化其中一行
         * @param useTypeModel
         * @param stockStatusKey
         * @param useTypeKey
         * @param unitItemVH
         * @param unit
         */
        protected void convertView_InitSubView(final UseTypeModel useTypeModel, final String stockStatusKey, final String useTypeKey, final BaseAdapterEx3.ViewHolder unitItemVH, final ProductUnitEntity unit) {
            // Binds one unit slot: the unit name, the price (hidden for use types with no price),
            // and the count controls. Every count change goes through onCountChanged.
            unitItemVH.getTextView(R.id.tvUnit).setText(unit.getUnit());

            if (ReturnSalesType.isHadNoPrice(useTypeKey)) {
                unitItemVH.getView(R.id.txvLabelPrice).setVisibility(View.GONE);
                unitItemVH.getTextView(R.id.txvPrice).setVisibility(View.GONE);
            } else {
                unitItemVH.getView(R.id.txvLabelPrice).setVisibility(View.VISIBLE);
                unitItemVH.getTextView(R.id.txvPrice).setVisibility(View.VISIBLE);
                unitItemVH.getTextView(R.id.txvPrice).setEnabled(true);

                // Also writes the default price into the model when none is set, so a saved model
                // carries a price even if the user never edits it.
                final String finalPrice = convertView_InitSubView_getPrice(useTypeModel, stockStatusKey, unit);
                unitItemVH.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(finalPrice));
                unitItemVH.getTextView(R.id.txvPrice).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        // Price keyboard bounded by the listener's min and max for this unit and
                        // status. The formatted text shown, not the raw input, is what gets stored
                        // as the model price.
                        new CountPriceKeyboard(mContext)
                                .setInputType(CountPriceKeyboard.INPUT_TYPE_1_PRICE)
                                .setInputNumber(((TextView) v).getText().toString())
                                .setMinNumber(mListener.getFinalMinPrice(unit, stockStatusKey))
                                .setMaxNumber(mListener.getFinalMaxPrice(unit, stockStatusKey))
                                .setInputCompletedListener(number -> {//当输入价格完成后
                                    unitItemVH.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(number));
                                    useTypeModel.setPrice(unit.getProductID(), unitItemVH.getTextView(R.id.txvPrice).getText().toString());
                                }).showAsDropDown(v);
                    }
                });
            }
            unitItemVH.getTextView(R.id.txvCount).setText(NumberUtils.getInt(useTypeModel.getCount(unit.getProductID())));
            unitItemVH.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // Count keyboard from 0 to one million. The displayed count changes only if
                    // the stock check in onCountChanged accepts the new value.
                    new CountPriceKeyboard(mContext)
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                            .setInputNumber(((TextView) v).getText().toString())
                            .setMinNumber(0)
                            .setMaxNumber(1E06)
                            .setInputCompletedListener(number -> {//当输入个数完成后
                                if (onCountChanged(stockStatusKey, useTypeModel, unit, number)) {//如果变更成功
                                    unitItemVH.getTextView(R.id.txvCount).setText(NumberUtils.getInt(number));
                                }
                            }).showAsDropDown(v);
                }
            });
            //减
            unitItemVH.getView(R.id.ivCounterMinus).setOnClickListener(v -> {
                // Reads the displayed count, not the model. A result below zero is ignored, so the
                // count never goes negative from this button.
                int currentCount = Utils.obj2int(unitItemVH.getTextView(R.id.txvCount)) - 1;
                if (currentCount < 0) return;
                if (onCountChanged(stockStatusKey, useTypeModel, unit, String.valueOf(currentCount))) {//如果变更成功
                    unitItemVH.getTextView(R.id.txvCount).setText(NumberUtils.getInt(currentCount));
                }
            });
            //加
            unitItemVH.getView(R.id.ivCounterPlus).setOnClickListener(v -> {
                // There is no upper bound here; only the stock check can refuse the increase.
                int currentCount = Utils.obj2int(unitItemVH.getTextView(R.id.txvCount)) + 1;
                if (onCountChanged(stockStatusKey, useTypeModel, unit, String.valueOf(currentCount))) //如果变更成功
                    unitItemVH.getTextView(R.id.txvCount).setText(NumberUtils.getInt(currentCount));
            });
        }

        /**
         * A price already in the model wins. If it is empty or whitespace, the listener's final
         * price is used and stored in the model.
         */
        private String convertView_InitSubView_getPrice(UseTypeModel useTypeModel, String stockStatusKey, ProductUnitEntity unit) {
            String finalPrice = useTypeModel.getPrice(unit.getProductID());
            if(TextUtils.isEmptyOrOnlyWhiteSpace(finalPrice)){//如果在useTypeModel尚未指定价格,则取通用的
                finalPrice = mListener.getFinalPrice(unit, stockStatusKey);
                useTypeModel.setPrice(unit.getProductID(), finalPrice);
            }
            return finalPrice;
        }

        /**
         * Must match the levels in convertView: 0 and 1 choose the two row layouts, and any other
         * level throws.
         */
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode itemData) {
            switch (itemData.getLevel())
            {
                case 0:return R.layout.return_sales_editor_dialog_list_item_1_stock_status;
                case 1:return R.layout.return_sales_editor_dialog_list_item_2_use_type;
            }
            throw new RuntimeException();
        }

        /**
         * 当数量改变时,立刻检测库存是否足够,不足则还原为原来的数量
         *
         * @param stockStatusKey
         * @param useTypeModel
         * @param unit
         * @param productCount   新的数量
         * @return true: 说明数量改变有效, false: 库存不足,数量改变无效
         */
        private boolean onCountChanged(String stockStatusKey, UseTypeModel useTypeModel, ProductUnitEntity unit, String productCount) {
            // The new count must be in the model before the check, because isHadEnoughTotalCount
            // sums counts from the tree models. On refusal, the previous value (possibly null) is
            // restored and a toast is shown.
            String oldSubCount = useTypeModel.getCount(unit.getProductID());//先备份原来的数量, 如果挤占报错,就还原
            useTypeModel.setCount(unit.getProductID(), productCount);
            if (ReturnSalesPriceCountEditorDialog.this.isHadEnoughTotalCount(stockStatusKey)) {//库存足够
                return true;
            }
            useTypeModel.setCount(unit.getProductID(), oldSubCount);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1225));
            return false;
        }

        /**
         * 删除库存状态下的某个使用方式
         * @param stockStatusNode 父级库存对象
         * @param useTypeKey 要删除的使用方式
         * @param selectedUseTypeNameKeySet 可为空，如果删除成功则删除这里面的该key
         */
        private void onDeleteUseTypeClick(NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode, String useTypeKey, @Nullable Set<String> selectedUseTypeNameKeySet) {
            // Trial-removes this use type. For each unit it asks the stock holder to move this use
            // type's original count to zero and records the accepted pids with value zero, then
            // undoes them all. The child is removed only if every unit succeeds. Example: an
            // original P1 count of 4 under "02" calls changeUseCount(sku, "02", P1, -4, 0), and
            // the undo calls (0, -4).
            HashMap<String, BigDecimal> changedPidAndNewTotalUseCountMap = new HashMap<>();//记录所有被改变的PID与新用量
            // The use-type key must exist under this status node, since its child's tag is read
            // directly.
            UseTypeModel useTypeModel = (UseTypeModel)stockStatusNode.getChild(useTypeKey).getTag();
            final String stockStatusKey = String.valueOf(stockStatusNode.getID());
            for(ProductUnitEntity unit: mUnitList)
            {
                int oldTotalSubCount = Utils.obj2int(mSelectedStockStatusUseTypePidAndOldUseCountMap.get(stockStatusKey + useTypeModel.getUseTypeKey() + unit.getProductID()));

                if (StockOperationPresentation_MPU.getInstance().changeUseCount(mSku, stockStatusKey, unit.getProductID(), oldTotalSubCount * -1, 0))
                {
                    BigDecimal oldValue = Utils.obj2BigDecimal(changedPidAndNewTotalUseCountMap.get(unit.getProductID()));
                    // The recorded value is always zero, which is the new total the undo moves
                    // back from.
                    changedPidAndNewTotalUseCountMap.put(unit.getProductID(), oldValue.add(BigDecimal.valueOf(0)));
                } else {//库存不足
                    LogEx.w("删除useTypeKey时", "占用库存还原失败!理论上不应该出现!", useTypeKey, "pId=", unit.getProductID(), "newTotalUseCount=", 0, "oldTotalUseCount=", oldTotalSubCount, "当前占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(mSku, stockStatusKey, unit.getProductID()));
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1121), TextUtils.getString(R.string.h1196));
                    //还原原来修改过的使用
                    ReturnSalesPriceCountEditorDialog.this.onDeleteUseTypeClick_resetTempChangedUseCount(changedPidAndNewTotalUseCountMap, stockStatusKey, useTypeModel.getUseTypeKey());
                    return;
                }
            }

            //没任何错误删除该使用方式
            ReturnSalesPriceCountEditorDialog.this.onDeleteUseTypeClick_resetTempChangedUseCount(changedPidAndNewTotalUseCountMap, stockStatusKey, useTypeModel.getUseTypeKey());
            stockStatusNode.removeChild(useTypeKey);
            if(selectedUseTypeNameKeySet != null)
                selectedUseTypeNameKeySet.remove(useTypeKey);
            // Redraws the list; the removed child's counts no longer reach
            // getPidAndTotalUseCountMap or onSaveClick.
            refresh();
        }
    }

    /**
     * Holds one use type's counts and prices per pid as strings, plus its key, name and remark. A
     * pid that was never set returns null from getCount and getPrice. Implements Parcelable so
     * lists of these can travel in Intents.
     */
    public static class UseTypeModel implements Cloneable, Parcelable {
        /**
         * Count text per product id of the SKU's units; the price map below uses the same keys.
         */
        @NonNull
        private final Map<String, String> mPidAndCountMap = new HashMap<>();
        @NonNull
        private final Map<String, String> mPidAndPriceMap = new HashMap<>();
        private String mUseTypeKey;
        private String mUseTypeName;
        private String mRemark;

        public UseTypeModel() {}

        /**
         * Must read the fields in the order writeToParcel writes them: key, name, remark, count
         * map, price map.
         */
        protected UseTypeModel(Parcel in) {
            mUseTypeKey = in.readString();
            mUseTypeName = in.readString();
            mRemark = in.readString();
            // A null map read from the parcel leaves the field's map empty rather than null.
            Map<String, String> countMap = in.readHashMap(null);
            if (countMap != null)
                mPidAndCountMap.putAll(countMap);
            Map<String, String> priceMap = in.readHashMap(null);
            if (priceMap != null)
                mPidAndPriceMap.putAll(priceMap);

        }

        /**
         * Copies every field and puts both maps' entries into the clone's own maps, so changing
         * the clone's counts or prices leaves the source unchanged.
         */
        @Override
        @NonNull
        protected UseTypeModel clone() {
            UseTypeModel result = new UseTypeModel();
            result.mUseTypeKey = mUseTypeKey;
            result.mUseTypeName = mUseTypeName;
            result.mRemark = mRemark;
            result.mPidAndCountMap.putAll(mPidAndCountMap);
            result.mPidAndPriceMap.putAll(mPidAndPriceMap);
            return result;
        }

        public String getCount(String pid) {
            return mPidAndCountMap.get(pid);
        }

        public String getPrice(String pid) {
            return mPidAndPriceMap.get(pid);
        }

        public String getRemark() {
            return mRemark;
        }

        public void setRemark(String remark) {
            mRemark = remark;
        }

        public String getUseTypeKey() {
            return mUseTypeKey;
        }

        public UseTypeModel setUseTypeKey(String useTypeKey) {
            mUseTypeKey = useTypeKey;
            return this;
        }

        public String getUseTypeName() {
            return mUseTypeName;
        }

        public UseTypeModel setUseTypeName(String useTypeName) {
            mUseTypeName = useTypeName;
            return this;
        }

        /**
         * Stores the string exactly as given, including null, which onCountChanged relies on to
         * restore a count that was never set.
         */
        public void setCount(String pid, String count) {
            mPidAndCountMap.put(pid, count);
        }

        public void setPrice(String pid, String price) {
            mPidAndPriceMap.put(pid, price);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order here fixes the read order in the Parcel constructor; change both
         * together.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mUseTypeKey);
            dest.writeString(mUseTypeName);
            dest.writeString(mRemark);
            dest.writeMap(mPidAndCountMap);
            dest.writeMap(mPidAndPriceMap);
        }

        @SuppressWarnings("unused")
        public static final Creator<UseTypeModel> CREATOR = new Creator<UseTypeModel>() {
            @Override
            public UseTypeModel createFromParcel(Parcel in) {
                return new UseTypeModel(in);
            }

            @Override
            public UseTypeModel[] newArray(int size) {
                return new UseTypeModel[size];
            }
        };
    }

    /**
     * One stock-status key with its use types. The list is created on demand, so getUseTypeList
     * never returns null.
     */
    public static class StockStatusModel implements Parcelable {
        private String mStockStatusKey;

        private ArrayList<UseTypeModel> mUseTypeList;

        public StockStatusModel() {}

        /**
         * A null or empty parcel array leaves mUseTypeList null; getUseTypeList then creates an
         * empty list.
         */
        protected StockStatusModel(Parcel in) {
            mStockStatusKey = in.readString();
            // UseTypeModel's class loader lets the array elements be rebuilt through
            // UseTypeModel.CREATOR.
            final Parcelable[] array = in.readParcelableArray(UseTypeModel.class.getClassLoader());
            if(array != null && array.length > 0)
            {
                mUseTypeList = new ArrayList<>();
                for (Parcelable parcelable : array) {
                    mUseTypeList.add((UseTypeModel)parcelable);
                }
            }
        }

        public String getStockStatusKey() {
            return mStockStatusKey;
        }

        public void setStockStatusKey(String stockStatusKey) {
            mStockStatusKey = stockStatusKey;
        }

        /**
         * Returns the live list, creating it if needed, so callers such as onSaveClick add to it
         * directly.
         */
        @NonNull
        public List<UseTypeModel> getUseTypeList() {
            if(mUseTypeList==null)
                mUseTypeList = new ArrayList<>();
            return mUseTypeList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mStockStatusKey);
            // A null list is written as a null array and an empty list as an empty array; both
            // come back as a null list.
            final UseTypeModel[] array = mUseTypeList == null ? null : getUseTypeList().toArray(new UseTypeModel[0]);
            dest.writeParcelableArray(array, flags);
        }

        @SuppressWarnings("unused")
        public static final Creator<StockStatusModel> CREATOR = new Creator<StockStatusModel>() {
            @Override
            public StockStatusModel createFromParcel(Parcel in) {
                return new StockStatusModel(in);
            }

            @Override
            public StockStatusModel[] newArray(int size) {
                return new StockStatusModel[size];
            }
        };
    }

    /**
     * 退货编辑器对外的回应
     */
    public interface OnEditListener {

        /**
         * 用户点击保存后回调编辑结果
         *
         * @param editedSelectedStockStatusAndUseTypeList
         */
        void onOK(ArrayList<StockStatusModel> editedSelectedStockStatusAndUseTypeList);

        /**
         * 用户在此退货编辑器中确认了删除
         */
        void onDelete();

        /**
         * 返回指定单位在指定库存状态下的价格
         * @param productUnitEntity
         * @param stockStatusKey
         * @return 最终售价
         */
        String getFinalPrice(ProductUnitEntity productUnitEntity, String stockStatusKey);
        /**
         * 获取允许输入的最大价格
         * @param productUnitEntity
         * @return
         */
        double getFinalMaxPrice(ProductUnitEntity productUnitEntity, String stockStatusKey);

        /**
         * 获取允许输入的最小价格
         * @param productUnitEntity
         * @return
         */
        double getFinalMinPrice(ProductUnitEntity productUnitEntity, String stockStatusKey);
    }
}
