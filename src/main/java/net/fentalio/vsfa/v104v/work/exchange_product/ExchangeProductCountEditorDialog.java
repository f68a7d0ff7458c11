/*
 * Opens a full-screen dialog where the user edits, for one recycled SKU, a recycle entry per
 * selected stock status and the products handed out in exchange for each. The recycle entries are
 * top-level tree nodes tagged with RecycleModel, and their children are tagged with ReturnModel.
 * Every count change is booked twice on the temporary stock-operation instance: as use on the
 * returned SKU and as negative use on the recycled SKU. Deletions are first tried on a further
 * clone and copied back only if every step succeeds. Save hands the models and the temporary
 * instance to OnEditFinishedListener.onOK, and the static helpers carry the per-SKU model lists
 * through Intents as a Bundle.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.ExchangeSwitchButton;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * 调换产品时,编辑调回产品(按库存状态)及其换出产品数量的弹出窗体
 */
public class ExchangeProductCountEditorDialog extends BaseFullScreenDialog implements CompoundButton.OnCheckedChangeListener {
    /**
     * Intent中保存编辑器类名的Key
     */
    private static final String INTENT_KEY_STR_EDITOR_CLASS_NAME = "EDITOR_CLASS_NAME";

    private static final String TAG = "ExchangeProductCountEditorDialog";
    /**
     * Intent extra key under which the Bundle built by
     * SelectedSkuAndRecycleModelListMap_convertMap2Bundle is stored; the read helper looks up the
     * same key.
     */
    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_RECYCLE_MODEL_LIST_MAP = "SelectedSkuAndRecycleModelListMap";
    /**
     * Receives save and delete results, and also supplies the default, minimum and maximum prices
     * used while building rows.
     */
    private final OnEditFinishedListener mListener;
    private final String mRecycleSku;
    /**
     * Looked up once by SKU in the constructor; the header, the row names and the belong-key
     * lookup all read its product name and belong key.
     */
    private final ProductUnitEntity mRecycleSkuUnitEntity;
    /**
     * Units of the recycled SKU; getRecycleUnitByPackageLevel matches a returned unit to one of
     * these by package level, and the price rows show at most the first three.
     */
    private final List<ProductUnitEntity> mRecycleUnitList;
    private final ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Top-level tree nodes, one per recycle stock status, with the node ID set to the status key;
     * this same list instance is passed to InnerAdapter, so adding or removing here changes what
     * the tree shows after refresh.
     */
    @NonNull
    private final List<NLevelTreeNode> mSelectedRecycleNodeList = new ArrayList<NLevelTreeNode>();
    /**
     * All use-count changes made in this dialog go to this instance, and it is what onOK and
     * onDelete receive; the caller's own instance is only used to create it.
     */
    @NonNull
    private final StockOperationPresentation_MPU mTemporaryStockOperationPresentationInstance;
    private InnerAdapter mAdapter;
    /**
     * Height of the empty area above the list, captured once after layout; it is added to the
     * first list height to give the cap for list growth.
     */
    private int mDefaultEmptyHeight;
    /**
     * First content height measured by the layout listener; stays zero until that first
     * measurement.
     */
    private int mDefaultListViewHeight;
    @NonNull
    private final String mCustomerId;
    @NonNull
    private final String mProductCustomerGroupdIdFinal;

    /**
     * @param mpu                         主页面的库存操作实例(会拷贝一份临时使用)
     * @param recycleSku                  调回商品
     * @param defaultStockStatusKey       默认显示的库存状态
     * @param hadSelectedRecycleModelList 已经编辑过的调回商品(会拷贝后使用)
     * @param listener                    编辑完成后的回调
     */
    public ExchangeProductCountEditorDialog(@NonNull Context context, @NonNull String customerId, @NonNull String productCustomerGroupdIdFinal, @NonNull StockOperationPresentation_MPU mpu, @NonNull String recycleSku, @Nullable String defaultStockStatusKey, @Nullable List<RecycleModel> hadSelectedRecycleModelList, @NonNull OnEditFinishedListener listener) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        mListener = listener;
        mRecycleSku = recycleSku;
        mProductUnitEntityDao = new ProductUnitEntity.Dao();
        mRecycleSkuUnitEntity = mProductUnitEntityDao.getSKUInfo(mRecycleSku);
        mRecycleUnitList = mProductUnitEntityDao.getUnitList(mRecycleSku);

        mCustomerId = customerId;
        mProductCustomerGroupdIdFinal = productCustomerGroupdIdFinal;

        // Created before any node is added, because addNewRecycle queries this instance to decide
        // which return children to create.
        mTemporaryStockOperationPresentationInstance = mpu.cloneForTemporaryUse(ExchangeProductCountEditorDialog.class.getSimpleName()+".init");

        // No prior edits: start with a single recycle entry for the default status, or "03" when
        // none is given.
        if(hadSelectedRecycleModelList == null || hadSelectedRecycleModelList.isEmpty()){
            addNewRecycle(defaultStockStatusKey == null ? "03" : defaultStockStatusKey);
        }else{
            // Starting true when no default key is given means no extra entry is added after the
            // loop; otherwise it turns true only if some restored model already has the default
            // status.
            boolean hadDefaultStockStatusKey = defaultStockStatusKey == null;
            for (RecycleModel hadItem : hadSelectedRecycleModelList) {
                // Each restored model is cloned together with its return models, so edits made
                // here do not reach the caller's list until onOK hands back the clones.
                RecycleModel hadClonedModel = hadItem.clone();
                if(!hadDefaultStockStatusKey && hadClonedModel.getStockStatusKey().equals(defaultStockStatusKey)){
                    hadDefaultStockStatusKey = true;
                }
                NLevelTreeNode recycleNode = new NLevelTreeNode(hadClonedModel.getStockStatusKey(), StockStatusEnum.getStockStatusDisplayName(hadClonedModel.getStockStatusKey()));
                recycleNode.setIsExpanded(true);
                recycleNode.setTag(hadClonedModel);
                mSelectedRecycleNodeList.add(recycleNode);
                for (ReturnModel reItem : hadClonedModel.getReturnList()) {
                    NLevelTreeNode returnNode = new NLevelTreeNode(reItem.getStockStatusKey(), StockStatusEnum.getStockStatusDisplayName(reItem.getStockStatusKey()));
                    returnNode.setIsExpanded(true);
                    returnNode.setTag(reItem);
                    recycleNode.addChild(returnNode);
                }
            }
            // Example: restored keys "01" and "02" with default "03" give no match, so a fresh
            // "03" entry is appended after the restored ones.
            if(!hadDefaultStockStatusKey){
                addNewRecycle(defaultStockStatusKey);
            }
        }
    }

    /**
     * Each Bundle key is a SKU and its value is that SKU's parcelable list of RecycleModel; a null
     * or empty Bundle yields an empty, never null, map.
     */
    @NonNull
    public static HashMap<String, ArrayList<RecycleModel>> SelectedSkuAndRecycleModelListMap_convertBundle2Map(@Nullable Bundle bundle) {
        HashMap<String, ArrayList<RecycleModel>> map = new HashMap<>();
        if(bundle != null && bundle.size() >0){
            Set<String> keySet = bundle.keySet();
            for (String key : keySet) {
                map.put(key,bundle.getParcelableArrayList(key));
            }
        }
        return map;
    }

    /**
     * Reverse of the Bundle-to-map conversion: each SKU entry is stored as a parcelable array list
     * under its own key; a null or empty map gives an empty Bundle.
     */
    @NonNull
    public static Bundle SelectedSkuAndRecycleModelListMap_convertMap2Bundle(@Nullable HashMap<String, ArrayList<RecycleModel>> selectedSkuAndRecycleModelListMap) {
        Bundle bundle = new Bundle();
        if(selectedSkuAndRecycleModelListMap != null && selectedSkuAndRecycleModelListMap.size() >0){
            for (Map.Entry<String, ArrayList<RecycleModel>> entry : selectedSkuAndRecycleModelListMap.entrySet()) {
                bundle.putParcelableArrayList(entry.getKey(),entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * Stores the map under EXTRA_KEY_MAP_SELECTED_SKU_AND_RECYCLE_MODEL_LIST_MAP; a null map still
     * puts an empty Bundle.
     */
    public static void SelectedSkuAndRecycleModelListMap_put2Intent(Intent intent, HashMap<String, ArrayList<RecycleModel>> selectedSkuAndRecycleModelListMap) {
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_RECYCLE_MODEL_LIST_MAP, SelectedSkuAndRecycleModelListMap_convertMap2Bundle(selectedSkuAndRecycleModelListMap));
    }

    /**
     * When the extra is absent the Bundle is null, and the conversion then returns an empty map.
     */
    @NonNull
    public static HashMap<String, ArrayList<RecycleModel>> SelectedSkuAndRecycleModelListMap_readFromIntent(@NonNull Intent intent) {
        return SelectedSkuAndRecycleModelListMap_convertBundle2Map(intent.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_RECYCLE_MODEL_LIST_MAP));
    }

    /**
     * Looks up the list for the SKU key, then returns the first model whose stock status equals
     * subKey; returns null for a null or empty map, an unknown key or no matching status.
     */
    @Nullable
    public static RecycleModel getRecycleModel(HashMap<String, ArrayList<RecycleModel>> map, String key, String subKey) {
        if(map == null || map.isEmpty()) {
            return null;
        }
        ArrayList<RecycleModel> recycleModelList = map.get(key);
        if(recycleModelList != null){
            for (RecycleModel item : recycleModelList) {
                if(item.getStockStatusKey().equals(subKey)){
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 检查Intent是否指定由本编辑窗体处理
     */
    public static boolean isEnableStart(@Nullable Intent intent) {
        if(intent == null) {
            return false;
        }

        String className =  intent.getStringExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(className)) {
            return false;
        }

        // Only an Intent built by startSelectProductActivity carries this marker, so matching on
        // the simple class name tells the result handler that this editor should process it.
        return ExchangeProductCountEditorDialog.class.getSimpleName().equals(className);
    }

    /**
     * Builds the product-selection Intent, adds the price customer-group id, the editor marker
     * read by isEnableStart and the current per-SKU edits, then starts it for a result delivered
     * to the given listener.
     */
    public static void startSelectProductActivity(ExchangeProductFragment_MPU mpu, String customerId, String selectProductParam, String productCustomerGroupdIdFinal, @Nullable HashMap<String, ArrayList<RecycleModel>> selectedSkuAndRecycleModelListMap, List<String> stockableSkuList, AvoidOnActivityResultListener listener) {
        Intent intent = SelectProductActivity.getStartIntent(mpu.getContext(),
                customerId,
                null,
                stockableSkuList,
                CM01_LesseeCM.isEnableAddSelectProductItemStockStatusMultiSelectWithBadStatusFirst() ? 20 : 4,
                selectProductParam);
        intent.putExtra("产品价格客户组id", productCustomerGroupdIdFinal);
        intent.putExtra(INTENT_KEY_STR_EDITOR_CLASS_NAME, ExchangeProductCountEditorDialog.class.getSimpleName());
        SelectedSkuAndRecycleModelListMap_put2Intent(intent, selectedSkuAndRecycleModelListMap);
        mpu.startActivityForResult(intent, listener);
    }

    /**
     * 新增一个指定库存状态的调回项
     * @param stockStatusKey    调回项的库存状态Key
     */
    private void addNewRecycle(String stockStatusKey) {
        // The node ID is the stock status key, which onCheckedChanged and
        // refreshTheStockStatusCheckedState later compare in string form.
        NLevelTreeNode recycleNode = new NLevelTreeNode(stockStatusKey, StockStatusEnum.getStockStatusDisplayName(stockStatusKey));
        recycleNode.setIsExpanded(true);
        recycleNode.setTag(new RecycleModel().setStockStatusKey(stockStatusKey));
        mSelectedRecycleNodeList.add(recycleNode);

        // The recycled SKU itself is the default exchange product, matching mExchangeSelf being
        // true on a new RecycleModel.
        addNewSelfReturnProducts(mRecycleSku, stockStatusKey, recycleNode);
    }

    /**
     * Adds return children for returnSku in the fixed order "01" then "03", skipping the status
     * equal to the recycle status and any status with no stock or use count on the temporary
     * instance. Example: recycle status "02" can get both children, "03" only "01", and "01" only
     * "03"; with no stock in either status the node stays childless.
     */
    private void addNewSelfReturnProducts(String returnSku, String recycleStockStatusKey, NLevelTreeNode recycleNode){
        RecycleModel recycleModel = (RecycleModel) recycleNode.getTag();
        if(!"01".equals(recycleStockStatusKey)
            && getTemporaryStockOperationPresentationInstance().isHadStockCountOrUseCount(returnSku, "01")) {//先增加"正常"的
            ReturnModel returnModel = new ReturnModel().setReturnSku(returnSku).setRecycleStockStatusKey(recycleStockStatusKey).setStockStatusKey("01");
            recycleModel.getReturnList().add(returnModel);
            NLevelTreeNode returnNode = new NLevelTreeNode("01", StockStatusEnum.getStockStatusDisplayName("01"));
            returnNode.setIsExpanded(true);
            returnNode.setTag(returnModel);
            recycleNode.addChild(returnNode);
        }
        if(!"03".equals(recycleStockStatusKey)
            && getTemporaryStockOperationPresentationInstance().isHadStockCountOrUseCount(returnSku, "03")) {//再增加"临期"的
            ReturnModel returnModel = new ReturnModel().setReturnSku(returnSku).setRecycleStockStatusKey(recycleStockStatusKey).setStockStatusKey("03");
            recycleModel.getReturnList().add(returnModel);
            NLevelTreeNode returnNode = new NLevelTreeNode("03", StockStatusEnum.getStockStatusDisplayName("03"));
            returnNode.setIsExpanded(true);
            returnNode.setTag(returnModel);
            recycleNode.addChild(returnNode);
        }
    }

    @NonNull
    public StockOperationPresentation_MPU getTemporaryStockOperationPresentationInstance() {
        return mTemporaryStockOperationPresentationInstance;
    }

    /**
     * Maps the four status checkboxes to keys "01" to "04"; any other view id throws, so this
     * listener must only be attached to those four boxes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String stockStatusKey;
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

        // Finds the recycle node whose ID matches the key; the list holds at most one node per
        // status because adding is skipped when one already exists.
        NLevelTreeNode existOneRecycleNode = null;
        for (NLevelTreeNode existRecycleNodeItem : mSelectedRecycleNodeList) {
            if(stockStatusKey.equals(String.valueOf(existRecycleNodeItem.getID()))){
                existOneRecycleNode = existRecycleNodeItem;
                break;
            }
        }

        // Checking a status that already has a node does nothing; otherwise a fresh node with its
        // default return children is added and the tree refreshed.
        if(isChecked){
            if(existOneRecycleNode != null){
                return;
            }
            addNewRecycle(stockStatusKey);
            mAdapter.refresh();
        }else{
            if(existOneRecycleNode == null){
                return;
            }
            //取消勾选前先恢复勾选,待确认删除后再刷新勾选状态
            buttonView.setOnCheckedChangeListener(null);
            // Re-checking with the listener removed avoids a recursive call here; the box turns
            // unchecked only when a confirmed delete calls refreshTheStockStatusCheckedState, so
            // cancelling the dialog leaves it checked.
            buttonView.setChecked(true);//强制选中它
            buttonView.setOnCheckedChangeListener(this);

            onDeleteRecycleClick(existOneRecycleNode);//显示一个确认窗口
        }
    }

    /**
     * 退货品相对于调回商品的使用的数量增加/减少时的处理
     */
    private boolean onCountChanged(ReturnModel returnProduct, ProductUnitEntity returnProductUnit, final int newCount) {
        // Returned and recycled units are paired by package level; with no recycled unit at that
        // level nothing is booked and false is returned.
        ProductUnitEntity recycleProductUnit = getRecycleUnitByPackageLevel(returnProductUnit.getPackageLevelAsInt());
        if(recycleProductUnit == null){
            LogEx.w(TAG, "onCountChanged,调换的产品包装等级不一致!无法正常操作!无法正常调回!",
                    "调回的SKU=", mRecycleSku,
                    "换出的SKU=", returnProduct.getReturnSku(),
                    "换出的包装等级=", returnProductUnit.getPackageLevelAsInt());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.h1233));
            return false;
        }

        // The previous count for this unit, read from the model's string count; a missing entry is
        // treated through Utils.obj2int.
        int oldCount = Utils.obj2int(returnProduct.getCount(returnProductUnit.getProductID()));

        boolean allIsOK = false;
        // Books the change twice: the returned SKU's use moves from old to new, and the recycled
        // SKU's use moves from minus old to minus new. Example: old 1, new 3 books 1 to 3 on the
        // returned SKU and -1 to -3 on the recycled SKU.
        if(getTemporaryStockOperationPresentationInstance().changeUseCount(returnProduct.getReturnSku(), returnProduct.getStockStatusKey(), returnProductUnit.getProductID(), oldCount, newCount)) {
            if(getTemporaryStockOperationPresentationInstance().changeUseCount(mRecycleSku, returnProduct.getRecycleStockStatusKey(), recycleProductUnit.getProductID(), oldCount*-1, newCount*-1)) {
                allIsOK = true;
            }else{
                // When the recycled-side booking fails, the returned-side booking is reversed from
                // new back to old, so the temporary instance keeps both sides consistent.
                getTemporaryStockOperationPresentationInstance().changeUseCount(returnProduct.getReturnSku(), returnProduct.getStockStatusKey(), returnProductUnit.getProductID(), newCount, oldCount);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1597));
            }
        }else{
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1294));
        }


        // The model's count is written only after both bookings succeed; on false the caller
        // leaves the counter unchanged.
        if(allIsOK) {
            returnProduct.setCount(returnProductUnit.getProductID(), String.valueOf(newCount));
            return true;
        }
        return false;
    }

    /**
     * Wires the header, status checkboxes, tree list with its height behaviour, and the save and
     * cancel buttons; mAdapter is created here, so onCheckedChanged and the delete handlers rely
     * on onCreate having run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exchange_product_count_editor_dialog);

        View emptyView = findViewById(android.R.id.empty);
        // A tap on the empty area acts according to a lessee setting: cancel, save through
        // onSaveClick, or nothing; unknown values do nothing.
        emptyView.setOnClickListener(v -> {
            String mSelectProductAndEditNow_GetActionOnTouchOutside = CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside();
            switch (mSelectProductAndEditNow_GetActionOnTouchOutside) {
                case "自动取消":
                    cancel();
                    break;
                case "自动保存":
                    onSaveClick();
                    break;
                case "啥都不做":
                    break;
                default:
                    break;
            }
        });
        // Captures the empty area's height for the list-height cap; the callback reports whether a
        // non-zero height was obtained.
        ViewUtils.runOnSizeReady(emptyView, ()->{
            mDefaultEmptyHeight = emptyView.getHeight();
            return mDefaultEmptyHeight != 0;
        });

        ProductImageHelper.showProductImage(mRecycleSku, (ImageView) getView(R.id.imageView));
        getView(R.id.imageView).setOnClickListener(v -> {
            ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(mRecycleSku));
        });
        getTextView(R.id.txvProductName).setText(mRecycleSkuUnitEntity.getProductName());
        getTextView(R.id.txvPriceInfo).setText(onCreate_getPriceInfo());

        getView(R.id.ivDelete).setOnClickListener(v -> {
            onDeleteAllRecycleClick();
        });
        refreshTheStockStatusCheckedState();

        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listView.setOnTreeNodeClickListener((v,n)->{
            return true;
        });
        listView.setAdapter(mAdapter = new InnerAdapter(getContext(), mSelectedRecycleNodeList));
        // Lets the list grow with its content until it reaches the first measured list height plus
        // the empty-area height, then fixes it at that height; mLastHeight skips callbacks where
        // the content height has not changed.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                //计算视图内容的高度
                final int computeHeight = listView.computeVerticalScrollRange();
                if(mLastHeight == computeHeight){
                    return;
                }
                mLastHeight = computeHeight;
                // The first measured content height only becomes the baseline and leaves the
                // layout params alone.
                if(mDefaultListViewHeight == 0){
                    mDefaultListViewHeight = computeHeight;
                    return;
                }
                final int minHeight = mDefaultEmptyHeight + mDefaultListViewHeight;

                // 内容高度超过初始可用高度时固定为该高度,否则为 wrap_content
                listView.postDelayed(() -> {
                    // Posted so the layout params change after the current layout pass rather than
                    // inside this callback. Example: empty 600 and baseline 300 give a cap of 900;
                    // content 1000 fixes the list at 900, content 500 sets wrap_content.
                    if (computeHeight >= minHeight) {
                        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, minHeight));
                    }else{
                        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }, 0);
            }
        });

        getView(R.id.btnCancel).setOnClickListener(v -> {
            cancel();
        });
        getView(R.id.btnSave).setOnClickListener(v -> {
            onSaveClick();
        });

    }

    /**
     * Builds the header price text from the listener's "01" price for every recycled unit, with
     * the lessee unit separator after each entry.
     */
    private CharSequence onCreate_getPriceInfo() {
        StringBuilder tempInfo_SalePriceNote = new StringBuilder();
        tempInfo_SalePriceNote.append("正常售价:");
        for (ProductUnitEntity unit : mRecycleUnitList) {
            tempInfo_SalePriceNote.append(String.format(mContext.getString(R.string.label_PriceAndUnit), NumberUtils.getPrice(mListener.getFinalPrice(unit, "01")) + mContext.getString(R.string.label_Money_unit), TextUtils.valueOfNoNull(unit.getUnit())));
            tempInfo_SalePriceNote.append(CM01_LesseeCM.getUnitSpaceChars());
        }
        // Removes the trailing separator appended after the last unit before the text is parsed as
        // HTML.
        return Html.fromHtml(tempInfo_SalePriceNote.substring(0, tempInfo_SalePriceNote.length() - CM01_LesseeCM.getUnitSpaceChars().length()));
    }

    /**
     * After confirmation, clears the return children of every recycle node in order and stops at
     * the first failure; nodes already cleared before that stay cleared. Only when all succeed is
     * the dialog cancelled and onDelete handed the temporary instance.
     */
    private void onDeleteAllRecycleClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder((getContext())).setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1040))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Each clear is tried on its own fresh clone and copied back on success,
                        // so a failure on a later node leaves the bookings of earlier nodes
                        // already released.
                        for (NLevelTreeNode recycleNode : mSelectedRecycleNodeList) {
                            if(!onDeleteRecycleClick_DeleteNow(recycleNode)){
                                return;
                            }
                        }
                        cancel();
                        mListener.onDelete(getTemporaryStockOperationPresentationInstance());
                    }
                }).create());
    }

    /**
     * Removes a single recycle node after confirmation; if releasing its bookings fails the node
     * stays, and on success the tree and the status checkboxes are refreshed.
     */
    private void onDeleteRecycleClick(NLevelTreeNode recycleNode) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder((getContext())).setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if(!onDeleteRecycleClick_DeleteNow(recycleNode)){
                            return;
                        }
                        mSelectedRecycleNodeList.remove(recycleNode);
                        mAdapter.refresh();
                        refreshTheStockStatusCheckedState();
                    }
                }).create());
    }

    /**
     * Releases every booking held by this recycle node's return children, working on a clone so
     * that a failure anywhere leaves the temporary instance untouched. Returns false after showing
     * an error when either booking cannot be released or the package levels do not pair.
     */
    private boolean onDeleteRecycleClick_DeleteNow(NLevelTreeNode recycleNode) {
        //在拷贝上修改,全部成功后才同步回临时实例
        StockOperationPresentation_MPU oldTemporaryStockOperationPresentationInstance = getTemporaryStockOperationPresentationInstance();
        StockOperationPresentation_MPU temporaryStockOperationPresentationInstanceClone
                = oldTemporaryStockOperationPresentationInstance.cloneForTemporaryUse(ExchangeProductCountEditorDialog.class.getSimpleName()+".Delete");

        List<NLevelTreeNode> childs = recycleNode.getChilds();
        // Only units with a positive count were booked, so units with zero or missing counts are
        // skipped.
        for (NLevelTreeNode item : childs) {
            ReturnModel returnModel = (ReturnModel) item.getTag();
            List<ProductUnitEntity> unitList = mProductUnitEntityDao
                    .getUnitList(returnModel.getReturnSku());
            for (ProductUnitEntity unitItem: unitList) {
                int count = Utils.obj2int(returnModel.getCount(unitItem.getProductID()));
                if(count <= 0){
                    continue;
                }

                // Releases the returned SKU's use for this unit. Example: count 2 moves the use
                // from 2 to 0.
                if(!temporaryStockOperationPresentationInstanceClone.changeUseCount(returnModel.getReturnSku(), returnModel.getStockStatusKey(), unitItem.getProductID(), count, 0)) {
                    LogEx.w(TAG, "删除整个调回的产品时,因为换出的产品库存不足导致无法删除", mRecycleSku, mRecycleSkuUnitEntity.getProductName(), "换出的产品=",unitItem.getProductName(), unitItem.getUnit(), unitItem.getProductName(), "换出的数量=", count);
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1068)
                            , String.format(TextUtils.getString(R.string.z1108), unitItem.getProductName(), unitItem.getUnit())
                            , false);
                    return false;
                }

                // Pairs the unit with the recycled unit of the same package level, as
                // onCountChanged did when the booking was made.
                ProductUnitEntity recycleProductUnit = getRecycleUnitByPackageLevel(unitItem.getPackageLevelAsInt());
                if(recycleProductUnit == null){
                    LogEx.w(TAG, "删除整个调回的产品时,调换的产品包装等级不一致!无法正常操作!",
                            "调回的SKU=", mRecycleSku,
                            "换出的SKU=", returnModel.getReturnSku(),
                            "换出的包装等级=", unitItem.getPackageLevelAsInt());
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1068)
                            , TextUtils.getString(R.string.h1233)
                            , false);
                    return false;
                }

                // Releases the matching negative use on the recycled SKU, for example -2 to 0 for
                // a count of 2.
                if(!temporaryStockOperationPresentationInstanceClone.changeUseCount(mRecycleSku, returnModel.getRecycleStockStatusKey(), recycleProductUnit.getProductID(), count*-1, 0)) {
                    LogEx.w(TAG, "删除整个调回的产品时,因为调回的产品库存不足导致无法删除", mRecycleSku, mRecycleSkuUnitEntity.getProductName(), "调回的产品=",recycleProductUnit.getProductName(), recycleProductUnit.getUnit(), recycleProductUnit.getProductName(), "调回的数量=", count);
                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1068)
                            , String.format(TextUtils.getString(R.string.z1159), recycleProductUnit.getProductName(), recycleProductUnit.getUnit())
                            , false);
                    return false;
                }
            }
        }

        // The node and its RecycleModel are emptied together so the tree and the saved model
        // agree; the node itself stays in mSelectedRecycleNodeList.
        recycleNode.clearChilds();
        ((RecycleModel) recycleNode.getTag()).getReturnList().clear();
        // Copies the clone's use counts into the live temporary instance only now that every
        // release has succeeded.
        getTemporaryStockOperationPresentationInstance().setAllUseCountFrom(temporaryStockOperationPresentationInstanceClone);
        return true;
    }

    /**
     * Collects every node's RecycleModel in tree order, including entries with no return children,
     * and hands them with the temporary instance to onOK; dismiss is used, not cancel.
     */
    private void onSaveClick() {
        ArrayList<RecycleModel> list = new ArrayList<RecycleModel>();
        for (NLevelTreeNode item : mSelectedRecycleNodeList) {
            list.add((RecycleModel) item.getTag());
        }
        mListener.onOK(list, getTemporaryStockOperationPresentationInstance());
        dismiss();
    }

    /**
     * Resyncs the four status checkboxes from the current nodes. Listeners are removed first
     * because setChecked would otherwise call onCheckedChanged, which adds nodes or opens the
     * delete confirmation.
     */
    private void refreshTheStockStatusCheckedState(){
        getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(null);
        getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(null);
        getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(null);
        getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(null);

        getCheckBox(R.id.cbNormal).setChecked(false);
        getCheckBox(R.id.cbBroken).setChecked(false);
        getCheckBox(R.id.cbExpiring).setChecked(false);
        getCheckBox(R.id.cbOverdue).setChecked(false);

        // Checks only boxes whose key has a node; keys outside "01" to "04" match no box and leave
        // all boxes as set above.
        for (NLevelTreeNode item : mSelectedRecycleNodeList) {
            switch (String.valueOf(item.getID())){
                case "01":
                    getCheckBox(R.id.cbNormal).setChecked(true);
                    break;
                case "02":
                    getCheckBox(R.id.cbBroken).setChecked(true);
                    break;
                case "03":
                    getCheckBox(R.id.cbExpiring).setChecked(true);
                    break;
                case "04":
                    getCheckBox(R.id.cbOverdue).setChecked(true);
                    break;
            }
        }

        // Listeners are attached again only after every box reflects the node list.
        getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(ExchangeProductCountEditorDialog.this);
        getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(ExchangeProductCountEditorDialog.this);
        getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(ExchangeProductCountEditorDialog.this);
        getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(ExchangeProductCountEditorDialog.this);
    }

    /**
     * Returns the first recycled unit with the given package level, or null when none has it;
     * callers treat null as a pairing failure and abort.
     */
    @Nullable
    private ProductUnitEntity getRecycleUnitByPackageLevel(int packageLevelAsInt) {
        for (ProductUnitEntity item: mRecycleUnitList) {
            if(packageLevelAsInt == item.getPackageLevelAsInt()){
                return item;
            }
        }

        return null;
    }

    /**
     * 某一库存状态的调回产品,及其换出产品列表
     */
    public static class RecycleModel implements Parcelable {

        private boolean mExchangeSelf;//true=换出本品,false=换出同系列其它产品
        private String mStockStatusKey;
        private ArrayList<ReturnModel> mReturnList;
        /**
         * Prices keyed by product ID, as last set by the price keyboard or filled with the
         * listener's default when first shown.
         */
        private final Map<String, String> mPidAndPriceMap = new HashMap<String, String>();
        /**
         * Holds the listener's default price for each product ID; it is set only when a default is
         * filled in, so keyboard edits change the other map but not this one.
         */
        private final Map<String, String> mPidAndLogicPriceMap = new HashMap<String, String>();

        public RecycleModel() {
            mExchangeSelf = true;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: status key, return array,
         * price map, logic price map, exchange flag.
         */
        protected RecycleModel(Parcel in) {
            mExchangeSelf = true;

            mStockStatusKey = in.readString();
            // An empty return list is written as a null array, so reading it back leaves
            // mReturnList null until getReturnList creates one.
            Parcelable[] arr = in.readParcelableArray(ReturnModel.class.getClassLoader());
            if (arr != null && arr.length > 0) {
                mReturnList = new ArrayList<ReturnModel>();
                for (Parcelable item : arr) {
                    mReturnList.add((ReturnModel) item);
                }
            }
            // A null class loader is passed; the maps hold String keys and values.
            HashMap<String, String> map = in.readHashMap(null);
            if(map != null){
                mPidAndPriceMap.putAll(map);
            }
            map = in.readHashMap(null);
            if(map != null){
                mPidAndLogicPriceMap.putAll(map);
            }
            // Overrides the default set at the top of this constructor with the value written as 1
            // or 0.
            mExchangeSelf = (in.readInt() == 1);
        }

        public static final Creator<RecycleModel> CREATOR = new Creator<RecycleModel>() {
            @Override
            public RecycleModel createFromParcel(Parcel in) {
                return new RecycleModel(in);
            }

            @Override
            public RecycleModel[] newArray(int size) {
                return new RecycleModel[size];
            }
        };

        public String getLogicPrice(String productID) {
            return mPidAndLogicPriceMap.get(productID);
        }
        @NonNull
        public Map<String, String> getPidAndPriceMap() {
            return mPidAndPriceMap;
        }
        public String getPrice(String productID) {
            return mPidAndPriceMap.get(productID);
        }
        /**
         * Creates the list on first access, so callers get a non-null, mutable list that they may
         * add to directly.
         */
        @NonNull
        public List<ReturnModel> getReturnList() {
            if(mReturnList==null){
                mReturnList = new ArrayList<ReturnModel>();
            }
            return mReturnList;
        }
        public String getStockStatusKey() {
            return mStockStatusKey;
        }

        public RecycleModel setStockStatusKey(String stockStatusKey) {
            mStockStatusKey = stockStatusKey;
            return this;
        }

        public boolean isExchangeSelf() {
            return mExchangeSelf;
        }

        public void setExchangeSelf(boolean mExchangeSelf) {
            this.mExchangeSelf = mExchangeSelf;
        }

        public void setLogicPrice(String productID,String price) {
            this.mPidAndLogicPriceMap.put(productID,price);
        }
        public void setPrice(String productID,String price) {
            this.mPidAndPriceMap.put(productID,price);
        }


        /**
         * Copies the flag, the status key and both price maps, and clones each ReturnModel so
         * count edits on the copy do not reach the source; an empty or null return list stays null
         * on the copy.
         */
        @NonNull
        @Override
        protected RecycleModel clone(){
            RecycleModel toModel = new RecycleModel();
            toModel.mExchangeSelf = mExchangeSelf;

            toModel.mStockStatusKey = mStockStatusKey;
            toModel.mPidAndPriceMap.putAll(mPidAndPriceMap);
            toModel.mPidAndLogicPriceMap.putAll(mPidAndLogicPriceMap);

            if(mReturnList != null && mReturnList.size() > 0){
                toModel.mReturnList = new ArrayList<ReturnModel>();
                for (ReturnModel item : mReturnList) {
                    toModel.mReturnList.add(item.clone());
                }
            }

            return toModel;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mStockStatusKey);
            // Null stands for an empty list here, matching the read side, which only builds a list
            // for a non-empty array.
            dest.writeParcelableArray(mReturnList == null || mReturnList.isEmpty()?null:mReturnList.toArray(new ReturnModel[0]),flags);
            dest.writeMap(mPidAndPriceMap);
            dest.writeMap(mPidAndLogicPriceMap);
            dest.writeInt(mExchangeSelf ? 1:0);
        }
    }

    /**
     * 换出的产品,按产品ID(单位)记录数量
     */
    public static class ReturnModel implements Cloneable, Parcelable {
        /**
         * Count per product ID, where each ID is one unit of the returned SKU; values are decimal
         * strings read back through Utils.obj2int.
         */
        private final Map<String, String> mPidAndCountMap = new HashMap<String, String>();
        private String mReturnSku;
        private String mStockStatusKey;
        private String mRecycleStockStatusKey;
        private String mRemark;

        public ReturnModel(){
        }
        
        /**
         * Reads the four strings and then the count map, in the same order writeToParcel writes
         * them.
         */
        protected ReturnModel(Parcel in) {

            mReturnSku = in.readString();
            mStockStatusKey = in.readString();
            mRecycleStockStatusKey = in.readString();
            mRemark = in.readString();

            HashMap<String, String> map = in.readHashMap(null);
            if(map != null){
                mPidAndCountMap.putAll(map);
            }
        }

        public static final Creator<ReturnModel> CREATOR = new Creator<ReturnModel>() {
            @Override
            public ReturnModel createFromParcel(Parcel in) {
                return new ReturnModel(in);
            }

            @Override
            public ReturnModel[] newArray(int size) {
                return new ReturnModel[size];
            }
        };

        public String getCount(String productID) {
            return mPidAndCountMap.get(productID);
        }
        public Map<String, String> getPidAndCountMap() {
            return mPidAndCountMap;
        }

        public String getRecycleStockStatusKey() {
            return mRecycleStockStatusKey;
        }

        public ReturnModel setRecycleStockStatusKey(String recycleStockStatusKey) {
            mRecycleStockStatusKey = recycleStockStatusKey;
            return this;
        }

        public String getRemark() {
            return mRemark;
        }

        public void setRemark(String remark) {
            mRemark = remark;
        }

        public String getReturnSku() {
            return mReturnSku;
        }

        public ReturnModel setReturnSku(String returnSku) {
            mReturnSku = returnSku;
            return this;
        }

        public String getStockStatusKey() {
            return mStockStatusKey;
        }

        public ReturnModel setStockStatusKey(String stockStatusKey) {
            mStockStatusKey = stockStatusKey;
            return this;
        }

        /**
         * Only onCountChanged writes this, and only after both stock bookings succeed, so the
         * stored count matches what the temporary instance has booked.
         */
        public void setCount(String productID,String count) {
            this.mPidAndCountMap.put(productID,count);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mReturnSku);
            dest.writeString(mStockStatusKey);
            dest.writeString(mRecycleStockStatusKey);
            dest.writeString(mRemark);
            dest.writeMap(mPidAndCountMap);
        }

        /**
         * Copies the scalar fields and the count map into a new model, so later count changes on
         * one do not show on the other.
         */
        @NonNull
        @Override
        protected ReturnModel clone(){
            ReturnModel toModel = new ReturnModel();

            toModel.mReturnSku = mReturnSku;
            toModel.mStockStatusKey = mStockStatusKey;
            toModel.mRecycleStockStatusKey = mRecycleStockStatusKey;
            toModel.mRemark = mRemark;

            toModel.mPidAndCountMap.putAll(mPidAndCountMap);

            return toModel;
        }
    }

    /**
     * Binds the two-level tree: level 0 nodes are recycle entries and level 1 nodes their return
     * products; any deeper level throws both here and in getItemViewLayoutResourceId.
     */
    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
        public InnerAdapter(Context context, List<NLevelTreeNode> items) {
            super(context, items);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode node, int item) {
            switch (node.getLevel()){
                case 0:
                    convertView_1_recycle(holder, node);
                    break;
                case 1:
                    convertView_2_return(holder, node);
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Binds a recycle row: separator line hidden on the first row, a one-based serial number,
         * the status, the exchange-method switch, delete, and either the total count or per-unit
         * price rows.
         */
        private void convertView_1_recycle(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode recycleNode) {
            RecycleModel recycleModel = (RecycleModel) recycleNode.getTag();
            String recycleStockStatusKey = String.valueOf(recycleNode.getID());

            holder.getView(R.id.viewTopLine).setVisibility(holder.position == 0?View.GONE:View.VISIBLE);
            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));

            StockStatusEnum.initTextView(((TextView)holder.getView(R.id.tvStockStatus)), recycleStockStatusKey);

            holder.getTextView(R.id.tvProductName).setText(mRecycleSkuUnitEntity.getProductName());

            ((ExchangeSwitchButton)holder.getView(R.id.tbExchangeThis)).setOnCheckedChangeListener(null);
            // The listener was removed just above, so setting the switch from the model while
            // rebinding does not trigger an exchange-method change.
            holder.getCheckableView(R.id.tbExchangeThis).setChecked(recycleModel.isExchangeSelf());
            ((ExchangeSwitchButton)holder.getView(R.id.tbExchangeThis)).setOnCheckedChangeListener((buttonView, isChecked) -> {
                // On success the flag is flipped only after the children were rebuilt; a toast
                // follows when the rebuild produced no return children, for example when no stock
                // exists in the candidate statuses.
                if(convertView_1_recycle_onExchangeMethodClick(recycleNode, recycleModel, recycleStockStatusKey)){
                    recycleModel.setExchangeSelf(!recycleModel.isExchangeSelf());
                    refresh();
                    if(recycleNode.getChilds().isEmpty()) {
                        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1373));
                    }

                }else{
                    // On failure the switch is set back to the model's unchanged flag.
                    holder.getCheckableView(R.id.tbExchangeThis).setChecked(recycleModel.isExchangeSelf());
                }
            });

            holder.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    onDeleteRecycleClick(recycleNode);
                }
            });

            // The lessee setting picks the layout: when prices can be changed, per-unit price rows
            // are shown and the total-count text is not set; otherwise only the total count is
            // shown.
            final boolean isExchangeProductNeedChangePrice = CM01_LesseeCM.isExchangeProductNeedChangePrice();
            if(!isExchangeProductNeedChangePrice) {
                holder.getTextView(R.id.txvCount).setText(convertView_1_recycle_getTotalCount(recycleNode));
            }

            holder.getView(R.id.layoutProduct).setVisibility(isExchangeProductNeedChangePrice?View.VISIBLE:View.GONE);
            holder.getView(R.id.layoutInfo1).setVisibility(isExchangeProductNeedChangePrice?View.GONE:View.VISIBLE);

            if(isExchangeProductNeedChangePrice) {
                convertView_1_recycle_ProductItem(holder, recycleStockStatusKey, recycleNode);
            }
        }

        /**
         * Three fixed slots are bound to the first three recycled units; unused slots are hidden
         * and units beyond the third are not shown.
         */
        private void convertView_1_recycle_ProductItem(BaseAdapterEx3.ViewHolder holder, String recycleStockStatusKey, NLevelTreeNode recycleNode) {
            View[] layoutProductItemArr = new View[]{holder.getView(R.id.layoutProductUnit0)
                    , holder.getView(R.id.layoutProductUnit1)
                    , holder.getView(R.id.layoutProductUnit2)};
            for (int i = 0; i < layoutProductItemArr.length; i++) {
                View productItemView = layoutProductItemArr[i];
                if (mRecycleUnitList.size() > i) {
                    ProductUnitEntity unit = mRecycleUnitList.get(i);
                    convertView_1_recycle_ProductItem_Unit(recycleStockStatusKey, productItemView, unit, recycleNode);

                    productItemView.setVisibility(View.VISIBLE);
                } else {
                    productItemView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Binds one price slot: unit label, current price (defaulted from the listener if unset)
         * and the number of that unit's package level returned across all children.
         */
        private void convertView_1_recycle_ProductItem_Unit(String recycleStockStatusKey, View productItemView, ProductUnitEntity productUnitEntity, NLevelTreeNode recycleNode) {
            RecycleModel recycleModel = (RecycleModel) recycleNode.getTag();
            TextView txvUnitView = productItemView.findViewById(R.id.txvUnit);

            txvUnitView.setText(String.format("%s:", TextUtils.valueOfNoNull(productUnitEntity.getUnit())));

            PriceEditView edtPriceView = productItemView.findViewById(R.id.edtPrice);
            // The price limit is switched off on the view; the range is enforced through the
            // keyboard's min and max instead.
            edtPriceView.setEnablePriceLimit(false);
            // Sets the text without notifying listeners, so binding does not count as a user edit.
            edtPriceView.setPriceTextNoNotify(convertView_1_recycle_ProductItem_Unit_getPrice(recycleStockStatusKey, productUnitEntity, recycleModel));
            //不可直接编辑,点击时弹出价格键盘
            edtPriceView.setFocusable(false);
            edtPriceView.setFocusableInTouchMode(false);
            // The keyboard limits input to the listener's minimum and maximum for this unit and
            // recycle status; the chosen number is formatted, shown, and stored in the model's
            // price map.
            edtPriceView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    new CountPriceKeyboard(mContext)
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_1_PRICE)
                            .setInputNumber(((TextView)v).getText().toString())
                            .setMinNumber(mListener.getFinalMinPrice(productUnitEntity, recycleStockStatusKey))
                            .setMaxNumber(mListener.getFinalMaxPrice(productUnitEntity, recycleStockStatusKey))
                            .setInputCompletedListener(number -> {
                                String price = NumberUtils.getPrice(number);
                                edtPriceView.setText(price);
                                recycleModel.setPrice(productUnitEntity.getProductID(), price);
                            })
                            .showAsDropDown(v);
                }
            });

            TextView txvInfo3ForSumReturnCount = productItemView.findViewById(R.id.txvInfo3);
            txvInfo3ForSumReturnCount.setText(convertView_1_recycle_ProductItem_Unit_getTotalReturnCountByPackageLevel(productUnitEntity.getPackageLevelAsInt(), recycleNode));
        }

        /**
         * Sums positive counts of every child unit at the given package level. Example: two
         * children with 3 and 5 at that level give "8"; no children, or no positive counts at that
         * level, give "0".
         */
        private CharSequence convertView_1_recycle_ProductItem_Unit_getTotalReturnCountByPackageLevel(int packageLevel, NLevelTreeNode recycleNode) {
            List<NLevelTreeNode> childs = recycleNode.getChilds();
            if(childs.isEmpty()){
                return "0";
            }

            // Only one level is ever summed, so the array holds at most one key; a missing key
            // reads as 0.
            SparseIntArray sumMap = new SparseIntArray();

            for (NLevelTreeNode childItem : childs) {
                ReturnModel returnModel = (ReturnModel) childItem.getTag();
                for (ProductUnitEntity packageUnitItem : mProductUnitEntityDao.getUnitList(returnModel.getReturnSku())) {
                    if(packageLevel != packageUnitItem.getPackageLevelAsInt()){
                        continue;
                    }
                    int __sumCount = Utils.obj2int(returnModel.getCount(packageUnitItem.getProductID()));
                    if(__sumCount <= 0){
                        continue;
                    }

                    int oldSum = sumMap.get(packageUnitItem.getPackageLevelAsInt());
                    sumMap.put(packageUnitItem.getPackageLevelAsInt(), oldSum + __sumCount);
                }
            }
            return String.valueOf(sumMap.get(packageLevel));
        }

        /**
         * Chooses the row layout by node level and must stay in step with the switch in
         * convertView.
         */
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node) {
            switch (node.getLevel()){
                case 0:
                    return R.layout.exchange_recycle_product_item_mpu;
                case 1:
                    return R.layout.exchange_return_product_item_mpu;
                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Binds a return row: product name, stock status and up to three unit slots; units beyond
         * the third get no slot.
         */
        private void convertView_2_return(BaseAdapterEx3.ViewHolder holder, NLevelTreeNode item) {
            ReturnModel returnProduct = (ReturnModel) item.getTag();
            ProductUnitEntity returnUnitEntity = mProductUnitEntityDao.getSKUInfo(returnProduct.getReturnSku());
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(returnUnitEntity.getProductName()));
            StockStatusEnum.initTextView((TextView)holder.getView(R.id.tvStockStatus), returnProduct.getStockStatusKey());

            View[] layoutProductItemArr = new View[]{holder.getView(R.id.layoutProductUnit0)
                    , holder.getView(R.id.layoutProductUnit1)
                    , holder.getView(R.id.layoutProductUnit2)};
            // Slot i shows unit i of the returned SKU; slots past the unit count are hidden.
            List<ProductUnitEntity> productUnitList = mProductUnitEntityDao.getUnitList(returnProduct.getReturnSku());
            for (int i = 0; i < layoutProductItemArr.length; i++) {
                View productItemView = layoutProductItemArr[i];
                if(productUnitList.size() > i){
                    ProductUnitEntity productUnit = productUnitList.get(i);

                    convertView_2_return_Unit(productItemView,returnProduct,productUnit);

                    productItemView.setVisibility(View.VISIBLE);
                }else{
                    productItemView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows the temporary instance's count for this SKU, status and unit, and wires the
         * counter whose changes go through onCountChanged.
         */
        private void convertView_2_return_Unit(View productItemView, final ReturnModel returnModel, final ProductUnitEntity productUnit) {
            ((TextView) productItemView.findViewById(R.id.txvStockCount)).setText(NumberUtils.getInt(getTemporaryStockOperationPresentationInstance().getCount(productUnit.getSKU(), returnModel.getStockStatusKey(), productUnit.getProductID())));
            ((TextView) productItemView.findViewById(R.id.txvUnit)).setText(TextUtils.valueOfNoNull(productUnit.getUnit()));

            CounterView edtCountView = productItemView.findViewById(R.id.edtCount);
            // Shows the stored count without notifying, so rebinding does not trigger a count
            // change.
            edtCountView.setCountNoNotify(Utils.obj2int(returnModel.getCount(productUnit.getProductID())));
            edtCountView.setButtonMode(true);
            edtCountView.setButtonOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // Keyboard entry is limited to 0 through 1000000; the final check against
                    // stock is left to onCountChanged.
                    new CountPriceKeyboard(mContext)
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                            .setInputNumber(((TextView)v).getText().toString())
                            .setMinNumber(0d)
                            .setMaxNumber(1000000d)
                            .setInputCompletedListener(number -> {
                                int count = Utils.obj2int(number);
                                convertView_2_return_Unit_onCountChanged(count, returnModel, productUnit, edtCountView);
                            })
                            .showAsDropDown(v);
                }
            });
            // Decrement stops at zero; below that nothing is booked.
            edtCountView.findViewById(R.id.ivCounterMinus).setOnClickListener(v -> {
                int count = edtCountView.getCount() - 1;
                if(count < 0){
                    return;
                }
                convertView_2_return_Unit_onCountChanged(count, returnModel, productUnit, edtCountView);
            });
            // Increment has no upper check here; onCountChanged refuses it when the stock booking
            // fails.
            edtCountView.findViewById(R.id.ivCounterPlus).setOnClickListener(v -> {
                int count = edtCountView.getCount() + 1;
                convertView_2_return_Unit_onCountChanged(count, returnModel, productUnit, edtCountView);
            });
        }

        /**
         * The counter shows the new value only when both bookings succeed; refresh then updates
         * the recycle row totals that depend on these counts.
         */
        private void convertView_2_return_Unit_onCountChanged(int count, ReturnModel returnModel, ProductUnitEntity productUnit, CounterView edtCountView) {
            if(ExchangeProductCountEditorDialog.this.onCountChanged(returnModel, productUnit, count)){
                edtCountView.setCountNoNotify(count);
                refresh();
            }
        }

        /**
         * When no price is stored yet, fills in the listener's price for this status as both price
         * and logic price, so binding a row also sets the model's defaults.
         */
        private String convertView_1_recycle_ProductItem_Unit_getPrice(String stockStatusKey, ProductUnitEntity productUnitEntity, RecycleModel recycleModel) {
            String price = recycleModel.getPrice(productUnitEntity.getProductID());
            if(TextUtils.isEmptyOrOnlyWhiteSpace(price)){
                price = mListener.getFinalPrice(productUnitEntity, stockStatusKey);
                recycleModel.setPrice(productUnitEntity.getProductID(), price);
                recycleModel.setLogicPrice(productUnitEntity.getProductID(), price);
            }
            return price;
        }

        /**
         * Builds the non-price summary: positive counts of all children totalled per unit name, or
         * "无" when the node has no children.
         */
        private CharSequence convertView_1_recycle_getTotalCount(NLevelTreeNode recycleNode) {
            List<NLevelTreeNode> childs = recycleNode.getChilds();
            if(childs.isEmpty()){
                return "无";
            }

            // Insertion order keeps units in the order they are first met across children.
            // Example: child A with 2 of one unit and child B with 3 of the same unit name give a
            // total of 5 under that name.
            Map<String,Integer> sumMap = new LinkedHashMap<String,Integer>();

            for (NLevelTreeNode childItem : childs) {
                ReturnModel returnModel = (ReturnModel) childItem.getTag();
                for (ProductUnitEntity packageUnitItem : mProductUnitEntityDao.getUnitList(returnModel.getReturnSku())) {
                    int __sumCount = Utils.obj2int(returnModel.getCount(packageUnitItem.getProductID()));
                    if(__sumCount <= 0){
                        continue;
                    }

                    Integer temp = sumMap.get(packageUnitItem.getUnit());
                    if(temp == null){
                        temp = 0;
                    }
                    sumMap.put(packageUnitItem.getUnit(), temp + __sumCount);
                }
            }
            return  ProductUnit.getTotalUnitAndCountDisplayText(sumMap);
        }


        /**
         * Rebuilds the return children for the opposite exchange method and returns whether that
         * worked; the caller flips mExchangeSelf only on true.
         */
        @SuppressWarnings("unchecked")
        private boolean convertView_1_recycle_onExchangeMethodClick(NLevelTreeNode recycleNode, RecycleModel recycleModel, String recycleStockStatusKey) {
            // Switching back to the recycled SKU itself: release all current bookings, then add
            // the default self children.
            if(!recycleModel.isExchangeSelf()) {//切换为换出本品
                if(!onDeleteRecycleClick_DeleteNow(recycleNode)) {//先移除已有的换出产品,再新增
                    return false;
                }
                addNewSelfReturnProducts(mRecycleSku,recycleStockStatusKey,recycleNode);
                return true;
            }

            // Exchanging for other products needs a belong key on the recycled SKU; without one
            // nothing is changed.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mRecycleSkuUnitEntity.getProductBelongKey())){
                LogEx.w(TAG, "换取 同系列 其它产品时", "没有配置所属系列(BelongKey)", "ProductBelongKey=", mRecycleSkuUnitEntity.getProductBelongKey(), "SKU=", mRecycleSkuUnitEntity.getSKU(), mRecycleSkuUnitEntity.getProductName());
                ToastEx.showLong(mRecycleSkuUnitEntity.getProductName() + TextUtils.getString(R.string.p1013));
                return false;
            }

            // Loads the SKU lists for this customer and price group, keyed by belong key; the
            // unchecked cast assumes each value is a List of SKU strings.
            Map<?, ?> productBelongKeyAndSkuListMap = new ProductSKUEntity.Dao(getContext()).getProductBelongKeyAndSkuListMap(mCustomerId, mProductCustomerGroupdIdFinal);
            List<String> sameKeyCostomerFristSellSKUList = (List<String>) productBelongKeyAndSkuListMap.get(mRecycleSkuUnitEntity.getProductBelongKey());
            if (sameKeyCostomerFristSellSKUList == null || sameKeyCostomerFristSellSKUList.isEmpty()) {
                LogEx.w(TAG, "换取 同系列 其它产品时", "所属系列(BelongKey)没有其它产品", "ProductBelongKey=", mRecycleSkuUnitEntity.getProductBelongKey(), "SKU=", mRecycleSkuUnitEntity.getSKU(), mRecycleSkuUnitEntity.getProductName());
                ToastEx.showLong(mRecycleSkuUnitEntity.getProductName() + TextUtils.getString(R.string.p1012));
                return false;
            }

            // The existing children are released only after the candidate list is known to be
            // non-empty, so a failed lookup leaves them in place.
            if(!onDeleteRecycleClick_DeleteNow(recycleNode)) {//先移除已有的换出产品,再新增
                return false;
            }

            // Adds default children for every SKU in the same belong key except the recycled one;
            // each SKU gets children only for the statuses that addNewSelfReturnProducts allows.
            for (String returnSku:sameKeyCostomerFristSellSKUList) {
                if(mRecycleSku.equals(returnSku)){
                    continue;
                }
                addNewSelfReturnProducts(returnSku, recycleStockStatusKey,recycleNode);
            }
            return true;
        }
    }

    /** 编辑完成/删除后的回调接口 */
    public interface OnEditFinishedListener {
        /**
         * Called on save with the models in tree order and the temporary instance holding all
         * bookings made in the dialog.
         */
        void onOK(ArrayList<RecycleModel> recycleModelList, StockOperationPresentation_MPU temporaryStockOperationPresentationInstance);
        /**
         * Called only after every recycle node's bookings were released, with the instance that
         * holds those releases.
         */
        void onDelete(StockOperationPresentation_MPU temporaryStockOperationPresentationInstance);
        /**
         * Supplies the price shown in the header with status "01", and the default per-unit price
         * filled in for a recycle status.
         */
        String getFinalPrice(ProductUnitEntity unit, String stockStatusKey);
        /**
         * The minimum and maximum for a unit and recycle status become the price keyboard's
         * allowed range.
         */
        double getFinalMinPrice(ProductUnitEntity unit, String stockStatusKey);
        double getFinalMaxPrice(ProductUnitEntity unit, String stockStatusKey);
    }
    
}
