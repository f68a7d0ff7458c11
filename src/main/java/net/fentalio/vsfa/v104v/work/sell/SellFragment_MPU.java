/*
 * Runs the sell step of a visit as an expandable list with two groups: the sell group
 * m销售清单GroupEntity and the group owned by mQianHuo. onCreateViewEx first runs initData, which
 * fills the sell group from the step's state manager, from history auto-fill, or from a saved
 * MS31/TS09 record in HongChong modify mode. It then runs initView, which builds the widgets and
 * the adapter. Items are added later by the search bar, barcode scans, AI voice, AI OCR, history
 * fill and auto-order suggestions. Every adapter change feeds the debounced refresh各种统计金额, which
 * rebuilds mTotalAmount, mTotalInfo and the discount. onSave writes the groups, scanned SKUs,
 * order type, remark and totals back to the state manager.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSuggestManager;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSuggestWebActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.voice.AiVoiceH5Dialog;
import net.fentalio.vsfa.v129v.jmlmp.MenDianLingManager;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5DiscountInfo;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5JavascriptBridge;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Manager;
import net.fentalio.vsfa.v132v.promotion.h5.PromotionH5Product;

/**
 * The type parameter fixes the state manager that getStateManager() returns to SellManager_MPU.
 * The same state manager is read in initData, written in onSave and in the HongChong restore, and
 * written on every totals refresh.
 */
public class SellFragment_MPU extends WorkBaseScanFragment<SellManager_MPU>
{
    private static final String TAG = "SellFragment_MPU";
    /**
     * Per-unit count and amount totals. Each refresh clears it and refills it from both groups and
     * from the promotion products. Its print info is stored in the state manager on save and after
     * a HongChong restore.
     */
    protected final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * SKUs added by scanning. It is restored from the state manager in initData and emptied by
     * delete-all. The HongChong restore adds a SKU for each TS09 row whose source type is "1". It
     * is written back on save.
     */
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    /**
     * Maps a product ID to the AI OCR count string. initData copies it from the state manager, and
     * onAiOcrFinished rebuilds it. The JMLMP same-number path can move an entry to another product
     * ID.
     */
    private final Map<String, String> mPidAndAiCountMap = new HashMap<>();
    /**
     * Holds keys made of the SKU followed by the stock status; for example SKU "A100" with status
     * "01" gives "A10001". Being a list, it keeps duplicates. The delete callback removes one
     * occurrence per deleted item. Its size plus the promotion set's size is shown as the item
     * count.
     */
    protected final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Rebuilt on each totals refresh while PromotionH5 is enabled. It holds each promotion
     * product's SKU with the fixed status "01". Because it is a set, a SKU appears once however
     * many promotion lines share it.
     */
    protected final Set<String> mSelectedProductSkuAndStatusSetOfPromotion = new HashSet<>();
    /**
     * Final because the search bar gets this instance at construction. Code must refill it with
     * setSubItems and must never replace the object, or the search bar and the adapter would hold
     * different groups.
     */
    protected final SellGroupEntity_MPU m销售清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_SELL);
    /**
     * Field initialisers run in textual order, so the sell group and the selected list declared
     * above already exist when createSearchBar passes them in. Moving this line above them would
     * hand the search bar nulls.
     */
    private final SellFragment_SearchBar_MPU mSearchBar = createSearchBar();
    protected final SellFragment_QianHuo_MPU mQianHuo = new SellFragment_QianHuo_MPU(this);
    private RecyclerView mListView;
    private SellAdapter_MPU mListAdapter;
    /**
     * Running sum of the sell amount. refresh各种统計金額Now_DataOnly resets it to zero before summing,
     * so it never carries values across refreshes.
     */
    protected BigDecimal mTotalAmount = BigDecimal.ZERO;
    /**
     * Sum of the PromotionH5 discount amounts. It is subtracted from mTotalAmount. A value above
     * zero switches the amount label to the red "had discount" form.
     */
    private BigDecimal mDiscountAmount = BigDecimal.ZERO;
    /**
     * Lazily filled by getStatusKeyList. The order of its keys is the rank used by the StockStatus
     * sort.
     */
    private ArrayList<String> mStatusKeyList = null;
    private View mOrderRemarkLayoutView = null;
    private EditText edtOrderMark = null;

    /**
     * Inflates the remark footer on first use only, and wires the delete-all button at the same
     * moment, so that button setup also happens just once. The view is not attached to mListView
     * here; the adapter observer in initView_List adds and removes it as a footer.
     */
    private View getOrderRemarkLayoutView()
    {
        if(mOrderRemarkLayoutView == null)
        {
            mOrderRemarkLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, mListView, false);
            getOrderRemarkLayoutView_initViewOfDeleteAll();
        }
        return mOrderRemarkLayoutView;
    }

    /**
     * The delete-all button appears only when the main-server flag is true; when the flag is not
     * set, the default is true only for the JMLMP dev builds. The sell group is emptied only after
     * the user confirms with "yes". The scanned SKUs are then cleared too, and totals are
     * refreshed, so no stale scanned marks or amounts remain.
     */
    private void getOrderRemarkLayoutView_initViewOfDeleteAll()
    {
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableDeleteAllButtonOfSell",
                BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS))
        {
            final View view = mOrderRemarkLayoutView.findViewById(R.id.btnDeleteAll);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
            {
                @Override
                protected void onClickEx(View v)
                {
                    MessageUtils.showQuestionMessageBox(getActivity(), R.string.info_ensure_click_and_delete_all, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which)
                        {
                            mListAdapter.convertProductDetail_onDeleteClick_DeleteItAll(m销售清单GroupEntity);
                            mScannedSkuHolder.clear();
                            mListAdapter.notifyDataSetChanged();
                            refresh各种统计金额("del");
                        }
                    });
                }
            });
        }
    }

    /**
     * The EditText comes from the lazily inflated footer. Calling this before the footer is in the
     * list still works, which is how initView_List restores the saved remark text before the list
     * exists.
     */
    private EditText getOrderRemarkView()
    {
        if(edtOrderMark == null)
        {
            edtOrderMark = (EditText) getOrderRemarkLayoutView().findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }

    /**
     * Before initView_ShiFen has run, or when the box is unchecked, the order type is "01". Only a
     * present, checked ShiFen box gives "02".
     */
    @NonNull
    public String getOrderType()
    {
        return ckbShiFen != null && ckbShiFen.isChecked() ? "02" : "01";
    }

    /**
     * initData must come first. The adapter, the search bar and the fill buttons built in initView
     * read the sell group and the selected list that initData fills.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initData();
        return initView(inflater, container);
    }

    public Map<String, String> getPidAndAiCountMap()
    {
        return mPidAndAiCountMap;
    }

    public Map<String, ProductSKUEntity> getProductSkuAndProductEntityMap()
    {
        return mProductSkuAndProductEntityMap;
    }

    public ScannedSkuHolder getScannedSkuHolder()
    {
        return mScannedSkuHolder;
    }

    public SellFragment_SearchBar_MPU getSearchBar()
    {
        return mSearchBar;
    }

    /**
     * Lazily reads the stock status keys once with a SQL query and keeps the key order. In the
     * StockStatus sort, indexOf returns -1 for a status missing from this list, so such items rank
     * before all known statuses.
     */
    public ArrayList<String> getStatusKeyList()
    {
        if(mStatusKeyList == null)
        {
            mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
        }
        return mStatusKeyList;
    }


    /**
     * Restores in-memory state from the state manager. mPidAndAiCountMap is cleared before
     * copying, because the fragment instance can outlive its view, and a second call would
     * otherwise keep entries from an older AI result.
     */
    private void initData()
    {
        mPidAndAiCountMap.clear();
        final Map<String, String> pidAndAiCount = getStateManager().getPidAndAiCount();
        if(pidAndAiCount != null)
        {
            mPidAndAiCountMap.putAll(pidAndAiCount);
        }
        isAiResultHadBigProduct = getStateManager().isAiResultHadBigProduct();
        // Loads every SKU the customer may buy, then passes the map through a lessee filter that
        // may drop some entries. Every later lookup by SKU uses this filtered map, so a filtered
        // SKU behaves like an unknown product.
        mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(),getProductCustomerGroupIdDownloaded());
        mProductSkuAndProductEntityMap = CM01_LesseeCM.isEnableJmlMpSellYp_removeYpProductList(mProductSkuAndProductEntityMap);
        // Saved details win. Auto-fill from history runs only when nothing was saved and the
        // config is in auto-fill mode; otherwise the sell group keeps whatever it held. The code
        // calls size() on the result directly, so the state manager must return a list, not null.
        final List<OrderDetailProductEntity_MPU> m销售清单GroupEntitySubItems = getStateManager().getSaleDataAndDetail();
        if(m销售清单GroupEntitySubItems.size()>0)
        {
            m销售清单GroupEntity.setSubItems(m销售清单GroupEntitySubItems);
            LogEx.i(TAG, "m销售清单GroupEntity.setSubItems=",m销售清单GroupEntitySubItems.size());
        }
        else if(CM01_LesseeCM.getDefaultFillConfig4Sell().isAutoFillMode())
        {
            final List<OrderDetailProductEntity_MPU> list = initData_getHistorySaleDataAndDetail();
            m销售清单GroupEntity.setSubItems(list);
            LogEx.i(TAG, "m销售清单GroupEntity.setSubItems.isAutoFillMode=",m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size());
        }
        // Rebuilds the SKU+status keys from the sell group so the search bar and the item count
        // see the same products. The list is not cleared first, so repeated calls on one instance
        // append the keys again.
        if(m销售清单GroupEntity.getSubItems()!=null)
        {
            for (OrderDetailProductEntity_MPU orderDetailProductEntity_mpu : m销售清单GroupEntity.getSubItems())
            {
                mSelectedProductSkuAndStatusList.add(orderDetailProductEntity_mpu.getSKU() + orderDetailProductEntity_mpu.getStockStatus());
            }
        }
        // The QianHuo group and the scanned SKUs are restored after the sell group. In HongChong
        // modify mode the saved record is then layered on top, adding its counts to whatever was
        // restored.
        mQianHuo.initData(getStateManager());
        mScannedSkuHolder.restoreAllFromOther(getStateManager().getScannedSkuHolder());
        if(isHongChongModifyMode()) {
            initData_Restore4HongChongModify();
        }
    }

    private Map<String, ProductSKUEntity> mProductSkuAndProductEntityMap;
    private final ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
    @Nullable
    private CheckBox ckbShiFen;
    private boolean isAiResultHadBigProduct = false;
    /**
     * Rebuilds the sell list from the MS31 header of this visit (with "01") and its TS09 rows.
     * Rows are grouped per SKU+status and per use type (plus the lot when lot selling is on). Each
     * row's count is added to the unit's count and reserved through changeUseCount. Rows that
     * cannot be placed are listed in a numbered tip. At the end, the group, QianHuo, scanned SKUs,
     * sale number, order type, remark and totals are written back to the state manager. When there
     * is no header or no rows, nothing changes.
     */
    public void initData_Restore4HongChongModify()
    {
        final MS31_SaleNoteEntity.DAO ms31DAO = new MS31_SaleNoteEntity.DAO(getContext());
        final MS31_SaleNoteEntity orderMaster = ms31DAO.getItemByVisitId4HongChong("01", getVisitRecordID());
        if(orderMaster == null)
        {
            LogEx.d(TAG, "Restore4HongChong","没有获取到MS31数据,已忽略执行");
            return;
        }
        final List<TS09_SaleNoteDetailEntity> orderDetails = new TS09_SaleNoteDetailEntity.DAO(getContext()).getListByMs31Id(orderMaster.getTID());
        if(orderDetails.isEmpty())
        {
            LogEx.w(TAG, "Restore4HongChong","有主表MS31数据,子表TS09却为空", "Ms31Id=", orderMaster.getTID());
            return;
        }
        // Local caches keyed by SKU+status and by the use-type key. They let several TS09 rows of
        // one product share one detail entity and one use-type entity, instead of each row adding
        // a duplicate line to the list.
        Map<String, OrderDetailProductEntity_MPU> pidStatusAndDetailMap = new HashMap<>();
        Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap = new HashMap<>();
        StringBuilder sbErrorTip = new StringBuilder();
        List<PromotionH5Product> promotionProductList = new ArrayList<>();
        int errorTipIndex = 0;
        for (TS09_SaleNoteDetailEntity orderDetail : orderDetails)
        {
            final String productTid = orderDetail.getProductID();
            final String stockStatus = orderDetail.getStockSatus();
            final String useTypeKey = orderDetail.getUseTypeKey();
            final int count = Utils.obj2int(orderDetail.getCount());

            final String productSku = ProductSKUEntity.Dao.getSkuByTid(productTid);
            // The same SKU+status key format as mSelectedProductSkuAndStatusList, so the detail
            // found here lines up with the keys the search bar checks.
            final String sku4Detail = productSku + stockStatus;
            final ProductSKUEntity productSKUEntity = getProductSkuAndProductEntityMap().get(productSku);
            if(productSKUEntity == null)
            {
                LogEx.w(TAG, "Restore4HongChong","无法通过SKU找到对应产品信息", "productTid=", productTid, "stockStatus=", stockStatus,
                        "useTypeKey=", useTypeKey, "count=", count,
                        "ms31.Id=", orderMaster.getTID(),
                        "ts09.Id=", orderDetail.getTID(),
                        "BarCode=", orderDetail.getBarCode());
                // The pre-increment numbers the tips from 1. Numbering is shared with the stock
                // tips below, so an unknown product and a stock failure in one restore become
                // items 1 and 2 of a single message.
                sbErrorTip.append(++errorTipIndex).append(".条码:").append(orderDetail.getBarCode())
                        .append(" 数量:").append(count)
                        .append(" 的产品无法找到对应的产品信息!").append('\n');
                continue;
            }

            // With PromotionH5 enabled, a row that carries a promotion ID does not go into the
            // list. It is collected for restoreAndSave2StateManager, and its amount later comes
            // from the promotion product list during the totals refresh.
            if(PromotionH5Manager.isEnable() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orderDetail.getSalesPromotionID()))
            {
                PromotionH5Product promotionH5Product = new PromotionH5Product();
                promotionH5Product.ProductID = productTid;
                promotionH5Product.Count = String.valueOf(count);
                promotionH5Product.UseTypeKey = useTypeKey;
                promotionH5Product.Price = orderDetail.getLogicPrice();
                promotionH5Product.PromotionPrice = orderDetail.getPrice();
                promotionH5Product.SalesPromotionID = orderDetail.getSalesPromotionID();
                promotionH5Product.SKU = productSku;
                promotionH5Product.ProductUnit = orderDetail.getUnit();
                promotionH5Product.ProductName = orderDetail.getProduct();
                promotionH5Product.Spec = orderDetail.getSpec();
                promotionH5Product.CostPrice = orderDetail.getCostPrice();
                promotionH5Product.BarCode = orderDetail.getBarCode();
                promotionH5Product.Remark = orderDetail.getRemark();
                promotionProductList.add(promotionH5Product);
                continue;
            }

            OrderDetailProductEntity_MPU productEntity = initData_Restore4HongChongModify_getDetail(sku4Detail, productSKUEntity, stockStatus, pidStatusAndDetailMap);

            final OrderUseTypeDetailProduct_MPU useTypeProduct;
            // A lot becomes part of the cache key only when lot selling is enabled and the row has
            // a non-blank manufacture value. Otherwise all rows of one use type merge into a
            // single entity.
            if(CM01_LesseeCM.isEnableSellWithLot() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orderDetail.getManufacture())) {
                useTypeProduct = initData_Restore4HongChongModify_getUseTypeOfLot(productEntity, useTypeKey, orderDetail.getManufacture(), pidStatusUseTypeAndDetailMap);
            } else {
                useTypeProduct = initData_Restore4HongChongModify_getUseType(productEntity, useTypeKey, pidStatusUseTypeAndDetailMap);
            }

            useTypeProduct.setRemark(orderDetail.getRemark());

            // The unit is looked up by the TS09 product ID. A use type whose units do not include
            // that ID skips the row: it is only logged and does not appear in the user tip.
            final ProductUnit productUnit = useTypeProduct.getUnit(orderDetail.getProductID());
            if(productUnit == null)
            {
                LogEx.w(TAG, "Restore4HongChong","通过TS09产品ID去拿Unit信息时居然拿不到!",
                        "sku=", productSku, "ts09.TID=",orderDetail.getTID(),
                        "productID=", orderDetail.getProductID(),
                        "stockStatus=", stockStatus, "count=", count,
                        "useType.Units=", useTypeProduct.getUnits().size(),
                        "mProductSkuAndProductEntityMap.Size=", mProductSkuAndProductEntityMap.size(),
                        "mPidStatusUseTypeAndDetailMap.Size=", pidStatusUseTypeAndDetailMap.size()
                        );
                continue;
            }
            // The saved price is applied even when the stock reservation below fails. The line
            // then shows the old price with its previous count.
            productUnit.setProductPrice(orderDetail.getPrice());
            final int originalCount = productUnit.getProductCountAsInt();
            // Worked example: two rows of one product ID with counts 3 and 2 give 0+3=3 on the
            // first row and 3+2=5 on the second. The second row reserves stock from 3 to 5.
            int sellCount = originalCount + count;//在原数量的基础上加上本次恢复的数量
            // changeUseCount moves this product's stock usage from originalCount to sellCount.
            // When it returns false, the unit keeps originalCount and the shortage is added to the
            // tip.
            if(StockOperationPresentation_MPU.getInstance().changeUseCount(productSku, stockStatus, orderDetail.getProductID(), originalCount, sellCount))
            {
                productUnit.setProductCount(sellCount);
            }
            else
            {
                LogEx.w(TAG, "Restore4HongChong", "库存不足,则以数量0的方式恢复到界面", "productTid=", productTid, "stockStatus=", stockStatus,
                        "useTypeKey=", useTypeKey, "oldCount=", originalCount, "newCount=", sellCount,
                        "ms31.Id=", orderMaster.getTID(),
                        "ts09.Id=", orderDetail.getTID(),
                        "SKUName=", productSKUEntity.getSKUName());
                sbErrorTip.append(++errorTipIndex).append(".").append(productSKUEntity.getSKUName())
                        .append(" 的产品库存不足,无法恢复上次数量")
                        .append(count).append(productUnit.getProductUnit()).append('\n');
            }

            if("1".equals(orderDetail.getSourceType()))
            {
                mScannedSkuHolder.add(productSku);
            }
        }
        // The promotion rows gathered above are saved under the "Sell" module with the MS31 ID, so
        // the promotion page and the totals refresh can read them back.
        if(PromotionH5Manager.isEnable())
        {
            PromotionH5Manager.restoreAndSave2StateManager(getStateManager(), "Sell", promotionProductList, orderMaster.getTID());
        }
        // Totals are computed from data only, because this runs from initData, before any view
        // exists to display them.
        refresh各种统计金额Now_DataOnly();
        // The original sale date time is kept. initView_PromotionH5_getOrderDate reads it back in
        // modify mode to build the promotion page's order date.
        getStateManager().setSaleDateTime(orderMaster.getSaleDateTime());//维护原始时间
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        mQianHuo.onSave(getStateManager());
        getStateManager().setScannedSkuHolder(mScannedSkuHolder);
        getStateManager().setSaleNumber(orderMaster.getSaleNumber());
        getStateManager().setOrderType(orderMaster.getOrderType());
        if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
            getStateManager().setRemark(TextUtils.valueOfNoNull(orderMaster.getRemark()));
        }
        getStateManager().setTotalAmount(NumberFormatUtils.getPrice(mTotalAmount));
        getStateManager().setTotalInfo(mTotalInfo.getPrintInfo());

        LogEx.i(TAG, "Restore4HongChong","恢复完毕","Ms31Id=", orderMaster.getTID(),
                "子表TS09数量=",orderDetails.size(), "mTotalAmount=", mTotalAmount,
                "销售.size=", m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size(),
                "还货.size=", mQianHuo.getGroupEntity().getSubItems()==null?-1: mQianHuo.getGroupEntity().getSubItems().size());

        if(sbErrorTip.length()>0){
            LogEx.w(TAG, "Restore4HongChong","销售单部分数据无法恢复", sbErrorTip);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1160), sbErrorTip);
        }
    }

    /**
     * Shared by the HongChong restore and auto-order fill. It registers the SKU+status key once,
     * and creates and appends a detail entity only when the caller's local map has none for that
     * key. Entities already in the sell group before the call are not looked up, because the map
     * starts empty for each caller.
     */
    private OrderDetailProductEntity_MPU initData_Restore4HongChongModify_getDetail(String sku4Detail, ProductSKUEntity productSKUEntity, String stockStatus, Map<String, OrderDetailProductEntity_MPU> pidStatusAndDetailMap)
    {
        if(!mSelectedProductSkuAndStatusList.contains(sku4Detail)) {
            mSelectedProductSkuAndStatusList.add(sku4Detail);
        }

        OrderDetailProductEntity_MPU productEntity = pidStatusAndDetailMap.get(sku4Detail);
        if (productEntity == null)
        {
            productEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, stockStatus, getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            m销售清单GroupEntity.addSubItem(productEntity);
            pidStatusAndDetailMap.put(sku4Detail, productEntity);
        }
        return productEntity;
    }

    /**
     * Returns the use-type entity for this detail and use type, creating it and attaching it to
     * the detail on first request, so repeated rows accumulate on one entity.
     */
    private OrderUseTypeDetailProduct_MPU initData_Restore4HongChongModify_getUseType(OrderDetailProductEntity_MPU productEntity, String useTypeKey, Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap)
    {
        String key = productEntity.getPidStatusUseTypeAsKey(useTypeKey);
        OrderUseTypeDetailProduct_MPU useTypeProduct = pidStatusUseTypeAndDetailMap.get(key);
        if(useTypeProduct == null)
        {
            useTypeProduct = OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey, productEntity, getProductPriceCustomerGroupdIdFinal());
            productEntity.addSubItem(useTypeProduct);
            pidStatusUseTypeAndDetailMap.put(key, useTypeProduct);
        }
        return useTypeProduct;
    }

    /**
     * The map key is the base key followed by the full lot string, while the stored lot goes
     * through substringSafely with 10. Two lots that share their first characters therefore still
     * get separate entities.
     */
    private OrderUseTypeDetailProduct_MPU initData_Restore4HongChongModify_getUseTypeOfLot(OrderDetailProductEntity_MPU productEntity, String useTypeKey, String lot, Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap)
    {
        String key = productEntity.getPidStatusUseTypeAsKey(useTypeKey) + lot;
        OrderUseTypeDetailProduct_MPU useTypeProduct = pidStatusUseTypeAndDetailMap.get(key);
        if(useTypeProduct == null)
        {
            useTypeProduct = OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey, productEntity, getProductPriceCustomerGroupdIdFinal());
            useTypeProduct.setLot(TextUtils.substringSafely(lot, 10));
            productEntity.addSubItem(useTypeProduct);
            pidStatusUseTypeAndDetailMap.put(key, useTypeProduct);
        }
        return useTypeProduct;
    }

    /**
     * Builds unsaved detail entities for the customer's default-fill SKUs with status "01".
     * Gift-type products get use type "02" and the rest get "01". No counts are set, so the lines
     * start empty. SKUs missing from the product map are logged and skipped.
     */
    @NonNull
    private List<OrderDetailProductEntity_MPU> initData_getHistorySaleDataAndDetail()
    {
        final List<OrderDetailProductEntity_MPU> list = new ArrayList<>();
        for (String sku : MS31_SaleNoteEntity.DAO.getDefaultFillProductSkuList(getCustomerID()))
        {
            final ProductSKUEntity productSKUEntity = mProductSkuAndProductEntityMap.get(sku);
            if(productSKUEntity == null) {
                LogEx.w(getClass().getSimpleName(), "initData_getHistorySaleDataAndDetail", "没有可售卖的库存,已忽略", "sku=",sku);
                continue;
            }
            final OrderDetailProductEntity_MPU productEntity = OrderDetailProductEntity_MPU.newInstance(productSKUEntity, "01", getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            String useTypeKey = "01";
            if(productEntity.isGiftProductType())
            {
                useTypeKey = "02";
            }
            OrderUseTypeDetailProduct_MPU useTypeProduct = OrderUseTypeDetailProduct_MPU.newInstance(useTypeKey, productEntity, getProductPriceCustomerGroupdIdFinal());
            productEntity.addSubItem(useTypeProduct);
            list.add(productEntity);
        }
        return list;
    }

    /**
     * The AI button, the status bar and the fill buttons expect the list to exist, so
     * initView_List runs before them. The refresh from initView_StatusBar returns early, because
     * Fragment.getView() is still null while the view is being created.
     */
    private View initView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.new_work_sell, container, false);
        if(requireArguments().getBoolean("WoShouOrderMode"))
        {
            view.findViewById(R.id.vLine).setVisibility(View.GONE);//隐藏上方的灰线
        }
        initView_PhotoList(view);
        mSearchBar.initView_SearchBar(view);
        initView_List(view);
        initView_PromotionH5(view);
        initView_Sort(view);
        initView_AI(view);
        initView_StatusBar(view);
        initView_TongJiBar(view);
        initView_ShiFen(view);
        initView_FillLastSalesButton(view);
        // Consuming every touch lets the mask, when visible, block the list below.
        // onPageSelected_refreshReadOnlyTips shows it while a payment is pending.
        getView(R.id.layoutMask).setOnTouchListener((v, event) -> true);
        return view;
    }

    private void initView_AI(View view)
    {
        if(CM01_LesseeCM.isEnableAiVoice())
        {
            final View btnAiVoice = view.findViewById(R.id.btnAiVoice);
            btnAiVoice.setVisibility(View.VISIBLE);
            btnAiVoice.setOnClickListener(v -> initView_AI_onAIClick());
        }
    }

    /**
     * The voice dialog reports a SKU as in stock when the search bar's scan check returns
     * non-null, and passes chosen products to the search bar for adding. Any exception while
     * building or showing the dialog is logged and the click is dropped.
     */
    private void initView_AI_onAIClick()
    {
        try
        {
            MessageUtils.showDialogSafely(new AiVoiceH5Dialog(this, getCustomerID(),new AiVoiceH5Dialog.OnProductSelectedListener() {
                @Override
                public boolean isTheSkuHadStock(String sku)
                {
                    return mSearchBar.onBarCodeScannedAndIsTheSkuHadStock(sku)!=null;
                }

                @Override
                public void onProductSelected(List<AiVoiceH5Dialog.SkuInfo> selectedProductList)
                {
                    mSearchBar.onAiSelectedProducts(selectedProductList);
                }
            }));
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "initView_AI_onAIClick",ex);
        }
    }

    /**
     * In manual fill mode the btnLast button refills the list from history after a confirmation.
     * Otherwise the second fill config maps "01" to 2, "02" to 0, "03" to 1 and any other value to
     * -1. Only 0 and 1 set up btnMore as the reorder button, which opens the sale history web
     * page. The suggestion it returns is fed to onPageSelected_onGetAutoOrderInfo.
     */
    private void initView_FillLastSalesButton(View view)
    {
        if(CM01_LesseeCM.getDefaultFillConfig4Sell().isManualFillMode())
        {
            final TextView btnLast = (TextView) view.findViewById(R.id.btnLast);
            btnLast.setText(TextUtils.getString(R.string.s1160));
            btnLast.setVisibility(View.VISIBLE);
            btnLast.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MessageUtils.showMessageBox(getContext(), -1, null, "是否填充历史销售的产品?", R.string.label_cancel, null, R.string.label_ok, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which)
                        {
                            initView_FillLastSalesButton_onClick();
                        }
                    });


                }
            }));
        }
        else
        {
            int manualFillMode;
            String defaultFillConfig4Sell2 = CM01_LesseeCM.getDefaultFillConfig4Sell2();
            switch (defaultFillConfig4Sell2){
                case "01":
                    manualFillMode = 2;
                    break;
                case "02":
                    manualFillMode = 0;
                    break;
                case "03":
                    manualFillMode = 1;
                    break;

                default:
                     manualFillMode =-1;
                    break;
            }
            if(manualFillMode==0||manualFillMode==1) {
                btnReOrder=(TextView) view.findViewById(R.id.btnMore);
                btnReOrder.setText(TextUtils.getString(R.string.s1136));
                btnReOrder.setOnClickListener(new OnNoRepeatClickListener(view2 -> {
                    Intent intent = new Intent(requireContext(), VehicleOrderSuggestWebActivity.class);
                    // The customer name is URI-encoded because it is appended as a raw query
                    // value. The reordermode parameter passes the raw config value, not the mapped
                    // number.
                    String url = ServerConfig.getWebServiceUrl("/H5/Module/SaleNoteHistory/SaleNoteHistory.dist/#/pages/index/index",getCustomerID()) + "&CustomerName=" + Uri.encode(this.getCustomerName())
                            +"&"+"reordermode="+CM01_LesseeCM.getDefaultFillConfig4Sell2();
                    intent.putExtra("url", url);
                    startActivityForResult(intent, initView_FillLastSalesButton_onGetResultListener());
                }));
                // The reorder button starts visible only on an empty sell list. The adapter
                // observer keeps this in step later through
                // initView_FillLastSalesButton_refreshButtonState.
                if(is销售清单Empty())
                {
                    LogEx.i(TAG, "已显示再来一单");
                    btnReOrder.setVisibility(View.VISIBLE);
                }
                else
                {
                    LogEx.i(TAG, "再来一单","销售清单不为空,无需再显示");
                    btnReOrder.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refuses to fill when the sell list already has items, so history is never mixed with current
     * entries. After filling, it registers the keys, shows a toast with the count and re-sorts;
     * the sort's notify triggers the totals refresh.
     */
    private void initView_FillLastSalesButton_onClick()
    {
        if(!is销售清单Empty())
        {
            MessageUtils.showOkMessageBox(getActivity(), TextUtils.getString(R.string.h1161), TextUtils.getString(R.string.h1207));
            return;
        }
        final List<OrderDetailProductEntity_MPU> m销售清单GroupEntitySubItems = initData_getHistorySaleDataAndDetail();
        m销售清单GroupEntity.setSubItems(m销售清单GroupEntitySubItems);
        for (OrderDetailProductEntity_MPU orderDetailProductEntity_mpu : m销售清单GroupEntitySubItems)
        {
            mSelectedProductSkuAndStatusList.add(orderDetailProductEntity_mpu.getSKU() + orderDetailProductEntity_mpu.getStockStatus());
        }
        LogEx.i(TAG, "FillLastSalesButton.m销售清单GroupEntity.setSubItems=",m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size());
        ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1421), m销售清单GroupEntity.getSubItems().size()));
        initView_Sort_onSortClick_sortSync(null);
    }

    private AvoidOnActivityResultListener initView_FillLastSalesButton_onGetResultListener()
    {
        return new VehicleOrderSuggestManager.OnVehicleOrderSuggestListener()
        {
            @Override
            protected void onVehicleOrderSuggest(AutoOrderBaseManager.SuggestedInfo suggestedInfo)
            {
                onPageSelected_onGetAutoOrderInfo(suggestedInfo);
            }
        };
    }
    private TextView btnReOrder;//按钮再来一单

    /**
     * Only "02" and "03" manage the button, the same two values that create btnReOrder in
     * initView_FillLastSalesButton. The null check covers the case where the layout never set it
     * up.
     */
    private void initView_FillLastSalesButton_refreshButtonState(boolean sellListIsEmpty)
    {
        String defaultFillConfig4Sell2 = CM01_LesseeCM.getDefaultFillConfig4Sell2();
        switch (defaultFillConfig4Sell2){
            case "02":
            case "03":
                if (btnReOrder != null) {
                    btnReOrder.setVisibility(sellListIsEmpty ? View.VISIBLE : View.GONE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The search bar of this page; created while the fields are initialised, after the sell group
     * and the selected list it works on.
     */
    public SellFragment_SearchBar_MPU createSearchBar()
    {
        return new SellFragment_SearchBar_MPU(this, m销售清单GroupEntity, mSelectedProductSkuAndStatusList);
    }

    /**
     * The list adapter that initView_List sets up; mListAdapter is assigned from its result.
     */
    public SellAdapter_MPU newListAdapter()
    {
        // Expanding either group collapses the other, so at most one group is open at a time
        // through this callback. A deleted detail removes its SKU+status key from the selected
        // list, so the item count and the duplicate checks follow the list.
        return new SellAdapter_MPU(this, mQianHuo){
            @Override
            protected void onGroupExpanded(SellGroupEntity_MPU groupEntity)
            {
                if(groupEntity.getSubTitle().equals(SellGroupEntity_MPU.GROUP_TAG_SELL))
                {
                    mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
                }
                else
                {
                    mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
                }
            }

            @Override
            protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU orderDetailProductEntity_mpu)
            {
                mSelectedProductSkuAndStatusList.remove(orderDetailProductEntity_mpu.getSKU() + orderDetailProductEntity_mpu.getStockStatus());
            }
        };
    }

    /**
     * The saved remark is set on the footer's EditText before the list exists. The first observer
     * then adds the footer only when either group has items.
     */
    protected void initView_List(View view)
    {
        this.mListAdapter = newListAdapter();
        if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
            getOrderRemarkView().setText(getStateManager().getRemark());
        }
        // Keeps the remark footer, the empty tip, the big AI button and the reorder button in step
        // with whether both groups are empty. The observer unregisters itself around addFooterView
        // and removeFooterView, so the notification those calls raise does not re-enter it.
        this.mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
        {
            @Override
            public void onAnythingChanged()
            {
                if(mListAdapter == null) return;
                final boolean sellListIsEmpty = is销售清单Empty();
                final boolean qianhuoListIsEmpty = mQianHuo.isEmpty();
                if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
                    final boolean hadRemarkView = mListAdapter.getFooterLayoutCount() > 0 && mListAdapter.getFooterLayout().indexOfChild(getOrderRemarkLayoutView()) > -1;
                    final boolean remarkViewNeedExists = !(sellListIsEmpty && qianhuoListIsEmpty);
                    if(remarkViewNeedExists){
                        if(!hadRemarkView) {
                            mListAdapter.unregisterAdapterDataObserver(this);
                            mListAdapter.addFooterView(getOrderRemarkLayoutView());
                            mListAdapter.registerAdapterDataObserver(this);
                        }
                    }else{
                        if(hadRemarkView) {
                            mListAdapter.unregisterAdapterDataObserver(this);
                            mListAdapter.removeFooterView(getOrderRemarkLayoutView());
                            mListAdapter.registerAdapterDataObserver(this);
                        }
                    }
                }
                final boolean showEmptyTip = sellListIsEmpty && qianhuoListIsEmpty;
                view.findViewById(R.id.ll_vehicle_empty).setVisibility(showEmptyTip?View.VISIBLE:View.GONE);
                final boolean showAiButton = sellListIsEmpty && qianhuoListIsEmpty;
                mSearchBar.setAiButtonBigVisibility(showAiButton?View.VISIBLE:View.GONE);
                initView_FillLastSalesButton_refreshButtonState(sellListIsEmpty);
            }
        });
        // The data is added straight to the adapter's list without a notify. The QianHuo group is
        // added only when non-empty. The sell group is expanded before the RecyclerView receives
        // the adapter.
        this.mListAdapter.getData().add(m销售清单GroupEntity);
        if(!this.mQianHuo.isEmpty()) {
            this.mListAdapter.getData().add(mQianHuo.getGroupEntity());
        }
        this.mListAdapter.expandAll(this.mListAdapter.getParentPosition(m销售清单GroupEntity), false, false);
        // A second observer turns each adapter change into a debounced totals refresh, so count
        // edits, deletions and sorts all update the amounts.
        this.mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
        {
            @Override
            public void onAnythingChanged()
            {
                refresh各种统计金额("onAnythingChanged");
            }
        });
        mListView = (RecyclerView) view.findViewById(R.id.rv_work_list);
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Stays null unless the photo list is enabled. Every photo method checks for null first.
     */
    protected PhotoTakerNoScrollGridView mPhotoTaker;

    /**
     * The photo strip shows only when the flag, read from the second server first and then the
     * main server, is true. Its default is true only for JMLMP dev builds whose dealer check
     * passes. Inflating the stub calls initView_PhotoListNow.
     */
    private void initView_PhotoList(View view)
    {
        if((!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableShowSellPhotoList",(BuildConfig.IS_DEV_FOR_JMLMP ||BuildConfig.IS_DEV_FOR_JMLMP_JXS) && MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP())))
        {
            return;
        }
        view.findViewById(R.id.vLine).setVisibility(View.GONE);
        ViewStub layoutPhotoViewStub = (ViewStub) view.findViewById(R.id.layoutPhoto);
        layoutPhotoViewStub.setOnInflateListener((viewStub, inflated) -> {
            initView_PhotoListNow(inflated);
        });
        layoutPhotoViewStub.setVisibility(View.VISIBLE);
    }

    /**
     * Both the take-photo action and a tap on an existing photo start AI OCR instead of the normal
     * photo flow; returning true marks the event as handled. The two count labels exist only
     * inside this inflated layout, so they stay null without it.
     */
    protected void initView_PhotoListNow(View inflated)
    {
        mPhotoTaker = inflated.findViewById(R.id.photo_taker);
        mPhotoTaker.setAvoidOnActivityResultStarter(this.mFragment);
        mPhotoTaker.setOnNeedTakePhotoListener(() -> {
            onAiOcrClick();
            return true;
        });
        mPhotoTaker.setOnPhotoItemClick((adapter, photoView, position) -> {
            onAiOcrClick();
            return true;
        });
        initView_PhotoList_refreshImageListFromAi();
        txvTotalBigCountOfAi = (TextView)inflated.findViewById(R.id.txvAiCount);
        txvTotalBigCountOfSell = (TextView)inflated.findViewById(R.id.txvProductCount);
    }

    protected TextView txvTotalBigCountOfAi;
    protected TextView txvTotalBigCountOfSell;
    /**
     * Shows the AI total count and the sell big-unit count with the unit "箱". Each label is
     * skipped while it is null.
     */
    protected void initView_PhotoList_refresh2Count()
    {
        if(txvTotalBigCountOfAi != null) {
            txvTotalBigCountOfAi.setText(String.format("%d 箱", getStateManager().getAiOcrTotalCount()));
        }
        if(txvTotalBigCountOfSell != null) {
            txvTotalBigCountOfSell.setText(String.format("%d 箱", SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_get(getStateManager())));
        }
    }

    /**
     * Reloads the last OCR photos of this visit from the AI OCR state manager created with 2, then
     * resizes the grid to match the new count.
     */
    private void initView_PhotoList_refreshImageListFromAi()
    {
        if(mPhotoTaker == null) return;
        mPhotoTaker.setTakedPhotoList(AI_OCR_StateManager.newVisitStateInstance(requireContext(), getVisitRecordID(), 2).getLastOcrPhotos());
        initView_PhotoList_refreshImageSize();
    }

    /**
     * Once the photos fill one row (and the column count is not -1), thumbnails shrink to 48dp.
     * The parent ScrollView scrolls to the bottom 100ms later, but only on the first shrink.
     * Otherwise the columns are set to screen width over 68dp at 60dp each. For example, 1080px
     * with 68dp equal to 204px gives 5 columns.
     */
    protected void initView_PhotoList_refreshImageSize()
    {
        if(mPhotoTaker == null) return;
        if(mPhotoTaker.getNumColumns()!=-1&&mPhotoTaker.getTakedPhotoList().size() >= mPhotoTaker.getNumColumns())
        {
            if(mPhotoTaker.getImageSizeOfDp()!=48)
            {
                mPhotoTaker.postDelayed(()-> {((ScrollView)mPhotoTaker.getParent()).smoothScrollTo(0, Integer.MAX_VALUE);}, 100);
            }
            mPhotoTaker.setImageSizeOfDp(48);
        }
        else
        {
            mPhotoTaker.setNumColumns(ScreenUtils.getWidthPixels()/ScreenUtils.dip2px(68));
            mPhotoTaker.setImageSizeOfDp(60);
        }
    }

    /**
     * Tab btn1 shows the sell list. Any other tab hides the list, the sort button and the empty
     * tip. The web layout is inflated from its stub the first time and only reloaded after that.
     * Setup errors are logged and leave the tabs hidden or partly wired.
     */
    private void initView_PromotionH5(View view){
        try
        {
            if(!PromotionH5Manager.isEnable()){
                return;
            }
            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
            radioGroup.setVisibility(View.VISIBLE);
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                if(checkedId==R.id.btn1){
                    getView(R.id.btnSort).setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.VISIBLE);
                    mListAdapter.notifyDataSetChangedSafety();
                    if(mWebLayout!=null)mWebLayout.setVisibility(View.GONE);
                }else{
                    getView(R.id.btnSort).setVisibility(View.GONE);
                    getView(R.id.ll_vehicle_empty).setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    if(mWebLayout==null)
                    {
                        ViewStub layoutWebViewStub = (ViewStub) view.findViewById(R.id.layoutWeb);
                        layoutWebViewStub.setOnInflateListener((viewStub, inflated) -> {
                            initView_PromotionH5_initWebLayout(inflated);
                        });
                        layoutWebViewStub.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mWebLayout.setVisibility(View.VISIBLE);
                        mWebLayout.reload();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "initView_PromotionH5",ex);
        }
    }
    @Nullable
    private WebLayout mWebLayout;

    /**
     * In modify mode, the saved sale date time is converted from "yyyy-MM-dd HH:mm:ss SSS" to
     * "yyyy-MM-dd", and a parse failure is rethrown unchecked. Otherwise today's date comes from
     * the inner clock.
     */
    public String initView_PromotionH5_getOrderDate()
    {
        if(isHongChongModifyMode())
        {
            try
            {
                return DateTimeUtils.convertOldPattern2NewPattern("yyyy-MM-dd HH:mm:ss SSS", getStateManager().getSaleDateTime(), "yyyy-MM-dd");
            }
            catch (ParseException e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            return VSfaInnerClock.getCurrentYMD3();
        }
    }
    /**
     * Loads the shop page with FromModule=Sell and the order date. The bridge stores page data in
     * the state manager under bizCode followed by instanceKey. Each save requests a debounced
     * totals refresh so promotion lines reach the amounts.
     */
    private void initView_PromotionH5_initWebLayout(View inflated)
    {
        try
        {
            mWebLayout = (WebLayout)inflated.findViewById(R.id.webLayout);
            new WebLayoutConfig(SellFragment_MPU.this, mWebLayout)
                    .setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/EShop/EShopV2.dist/#/pages/app/list",getCustomerID())+"&FromModule=Sell"+"&OrderDate="+initView_PromotionH5_getOrderDate())
                    .setDefaultWebJavascriptBridge(new PromotionH5JavascriptBridge(SellFragment_MPU.this, mWebLayout){

                        @Override
                        @JavascriptInterface
                        @WorkerThread
                        public String getNeedSaveDataJson(String bizCode, String instanceKey) {
                            return getStateManager().getPromotionH5SavedDataJson(bizCode + instanceKey);
                        }

                        @Override
                        public String getWorkTemplateId() {
                            return SellFragment_MPU.this.getWorkTemplateID();
                        }

                        @Override
                        @JavascriptInterface
                        @WorkerThread
                        public void setNeedSaveDataJson(String bizCode, String instanceKey, String json) {
                            getStateManager().setPromotionH5SavedDataJson(bizCode + instanceKey, json);
                            refresh各种统计金额("PromotionH5");
                        }
                    }).init();
            mWebLayout.loadDefaultUrlOnce();
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "initView_PromotionH5_initWebLayout",ex);
        }
    }

    /**
     * An OK result switches to the promotion tab and reloads it. Any other result returns to the
     * list tab. onBarCodeScanned and onAddSellProductCompleted call this with 0 and null, so
     * whenever isActivityResultOk rejects those values, the list tab btn1 is checked.
     */
    private void initView_PromotionH5_onActivityResult(int resultCode, Intent data){
        if(PromotionH5Manager.isEnable()) {
            if (PromotionH5Manager.isActivityResultOk(resultCode, data)) {
                getRadioButton(R.id.btn2).setChecked(true);
                if (mWebLayout != null) {
                    mWebLayout.reload();
                }
            } else {
                getRadioButton(R.id.btn1).setChecked(true);
            }
        }
    }

    /**
     * Visibility follows the lessee config, but the checked state is restored from the saved order
     * type whether or not the box is shown, and getOrderType reads that state either way.
     */
    private void initView_ShiFen(View view)
    {
        ckbShiFen = (CheckBox) view.findViewById(R.id.ckbShiFen);
        ckbShiFen.setVisibility(CM01_LesseeCM.isNeedShowShiFen()?View.VISIBLE:View.GONE);
        ckbShiFen.setChecked("02".equals(getStateManager().getOrderType()));
    }

    private void initView_Sort(View view)
    {
        View btnSort = view.findViewById(R.id.btnSort);
        btnSort.setVisibility(View.VISIBLE);
        btnSort.setOnClickListener(v -> {initView_Sort_onSortClick();});
    }

    /**
     * Offers time, name and stock status. The saved key is preselected by comparing keys.
     * Dismissing without a choice passes null and changes nothing. A choice is saved to config and
     * the list is re-sorted at once.
     */
    private void initView_Sort_onSortClick()
    {
        MessageUtils.showSingleChoiceListDialog(requireContext(),
                                                getString(R.string.info_select_sort_type),
                                                Arrays.asList(SortTypeHelper.SORT_BY_TIME, SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_STOCK_STATUS),
                                                new KeyValueEntity(VSfaConfig.getSortTypeKey4Sell(), ""),
                                                (sortType1,sortType2)-> sortType1.getKey().equals(sortType2.getKey()),
                                                sortType -> {
                                                    if(sortType==null)
                                                    {
                                                        return;
                                                    }
                                                    VSfaConfig.setSortTypeKey4Sell(sortType.getKey());
                                                    initView_Sort_onSortClick_sortSync(null);
                                                });
    }

    /**
     * Before the adapter and list exist, it returns without running the callback, so callers'
     * follow-up work is skipped. With no items it runs only the callback. Otherwise it sorts both
     * groups, collapses both and re-expands the sell group if it was open, else the QianHuo group,
     * then notifies.
     */
    private void initView_Sort_onSortClick_sortSync(@Nullable Runnable callback)
    {
        if(this.mListAdapter == null || this.mListView == null)
        {
            return;
        }
        if(this.mListAdapter.getItemCount()==0||!(this.m销售清单GroupEntity.hasSubItem()||mQianHuo.getGroupEntity().hasSubItem()))
        {
            if(callback != null)
            {
                callback.run();
            }
            return;
        }
        this.m销售清单GroupEntity.setSubItems(sortItems(this.m销售清单GroupEntity.getSubItems()));
        LogEx.i(TAG, "m销售清单GroupEntity.sortItems=",m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size());
        mQianHuo.getGroupEntity().setSubItems(sortItems(mQianHuo.getGroupEntity().getSubItems()));
        LogEx.i(TAG, "mQianHuo.sortItems=",mQianHuo.getGroupEntity().getSubItems()==null?-1:mQianHuo.getGroupEntity().getSubItems().size());
        final boolean expanded = m销售清单GroupEntity.isExpanded();
        this.mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
        this.mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
        this.mListAdapter.expandAll(this.mListAdapter.getParentPosition(expanded? m销售清单GroupEntity :mQianHuo.getGroupEntity()), false, false);
        this.mListAdapter.notifyDataSetChanged();
        if(callback != null)
        {
            callback.run();
        }
    }

    @Override
    public boolean onBack()
    {
        return mSearchBar.onBack();
    }


    /**
     * Each handler filters on its own request code. Code 10000 with OK goes to PromotionManager,
     * and code 3115 with OK adds the returned photos to the strip and resizes it. An empty photo
     * list changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        initView_PromotionH5_onActivityResult(resultCode, data);
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) net.fentalio.vsfa.v132v.promotion.PromotionManager.onActivityIntent(this, data);
        mSearchBar.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 3115 && mPhotoTaker!=null && resultCode == Activity.RESULT_OK && data != null)
        {
            PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
            if(photoPanelArgs.PhotoList!=null && !photoPanelArgs.PhotoList.isEmpty())
            {
                mPhotoTaker.getTakedPhotoList().addAll(photoPanelArgs.PhotoList);
                initView_PhotoList_refreshImageSize();
                mPhotoTaker.refreshPhotoList();
            }
        }
    }

    /**
     * Sorts first, so the scroll target's position is already final when scrolling to the added
     * item. The tab switch and the totals refresh run in the same callback.
     */
    public void onAddSellProductCompleted(@Nullable MultiItemEntity addedProductObj)
    {
        initView_Sort_onSortClick_sortSync(()-> {
            initView_PromotionH5_onActivityResult(0, null);
            mListAdapter.scrollToPositionWithOffsetSafety(addedProductObj);
            refresh各种统计金额("AddProduct");

            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
            }
        });

    }


    /**
     * Scans are dropped while the collections step holds a paying sale number, the same condition
     * that shows the read-only mask.
     */
    @Override
    public void onBarCodeScanned(@NonNull String barCode)
    {
        initView_PromotionH5_onActivityResult(0, null);
        if(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null)
        {
            return;
        }
        mSearchBar.onBarCodeScanned(barCode, mScannedSkuHolder);
    }

    /**
     * The keyboard is hidden before the OCR screen opens. The result is tied to this visit's MS31
     * sale note TID.
     */
    public void onAiOcrClick()
    {
        SoftKeyboardUtils.hide(this, getView());
        AI_OCR_Manager.startAutoOrder(this, getVisitRecordID(),
                getWorkTemplateID(), getWorkStepGroupID(),
                MS31_SaleNoteEntity.newEntity4Sell_getTID(getVisitRecordID()), "MS31_SaleNote", new OnAiOcrFinishedListener()
                {
                    final ProductUnitEntity.Dao mDAO = new ProductUnitEntity.Dao();

                    // Any OCR activity result resets the saved AI total and the product-ID map in
                    // the state manager before super handles it. A later onAiOcrFinished sets both
                    // again.
                    @Override
                    public void onActivityResult(int requestCode, Intent data)
                    {
                        initView_PhotoList_refreshImageListFromAi();
                        getStateManager().setAiOcrTotalCount(0);
                        getStateManager().setPidAndAiCount(null);
                        LogEx.i(TAG, "onAiOcrClick.onActivityResult", requestCode);
                        super.onActivityResult(requestCode, data);
                    }

                    // Empties the sell group, then walks the OCR result keyed by product number.
                    // Each number is resolved to a unit, its SKU and an entry in the product map.
                    // A SKU+"01" not yet selected is queued for adding; a number with no unit, no
                    // SKU or no map entry becomes an HTML error line. Errors are shown together,
                    // and queued items reach the search bar only after the user confirms the
                    // per-category summary.
                    @Override
                    public void onAiOcrFinished(@NonNull AI_OCR_Result result)
                    {
                        final int oldSubCount = m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size();
                        mListAdapter.convertProductDetail_onDeleteClick_DeleteItAll(m销售清单GroupEntity);
                        LogEx.i(TAG, "m销售清单GroupEntity.DeleteItAll=","oldSize=",oldSubCount, "newSize=",m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size());
                        List<String> aiInfoErrorProductList = new ArrayList<>();
                        isAiResultHadBigProduct = false;
                        mPidAndAiCountMap.clear();
                        Map<String, Integer> map = new LinkedHashMap<>();
                        List<ProductSKUStockEntity> newItemList = new ArrayList<>(result.size());
                        final Map<String, List<String>> productNumberAndSameNumbersMap = BuildConfig.IS_DEV_FOR_JMLMP ?
                                                                                         ProductUnitEntity.Dao.getProductNumberAndSameNumbersMap() :
                                                                                         new HashMap<>();
                        int totalCountOfBig = 0;
                        // Stays true only while no big unit has been seen and every category key
                        // is in the GuaMian or MianFen white list. A first big unit or an unlisted
                        // category sets it false for the rest of the loop.
                        boolean isOnlyMianFenGuaMianXiaoBao = true;//检测是否仅识别到面粉挂面小包装
                        for (String productNumber : result.keySet())
                        {
                            final String sequenceNo = productNumber;
                            String aiCount = result.getString(productNumber);
                            int aiCount2int= Utils.obj2int(aiCount);
                            ProductUnitEntity productUnitEntity = mDAO.getProductEntityByProductNumber(productNumber);
                            if (productUnitEntity != null)
                            {
                                String productSKU = productUnitEntity.getSKU();
                                if(!TextUtils.isEmptyOrOnlyWhiteSpace(productSKU))
                                {
                                    ProductSKUEntity sku = mProductSkuAndProductEntityMap.get(productSKU);
                                    if (sku != null)
                                    {
                                        mPidAndAiCountMap.put(productUnitEntity.getProductID(), aiCount);
                                        if(BuildConfig.IS_DEV_FOR_JMLMP)
                                        {
                                            if(!productUnitEntity.isSku())
                                            {
                                                // Only non-SKU units, which this code treats as big
                                                // units, add their AI count to the big total saved
                                                // as the AI OCR total.
                                                totalCountOfBig += aiCount2int;
                                            }
                                            if(!isAiResultHadBigProduct && !productUnitEntity.isSku())
                                            {
                                                isAiResultHadBigProduct = true;
                                            }
                                            if(isOnlyMianFenGuaMianXiaoBao)
                                            {
                                                 if(isAiResultHadBigProduct){
                                                    LogEx.i(TAG, "检测是否仅识别到面粉挂面小包装", "有识别到大包装不满足条件", productUnitEntity.getProductName(),productUnitEntity.getProductID());
                                                    isOnlyMianFenGuaMianXiaoBao = false;//一旦识别到大包装，则不再检测
                                                }
                                                else if(!CM01_LesseeCM.getProductCategoryKeyWhiteListOfGuaMian().contains(productUnitEntity.getProductCategoryKey()))
                                                {
                                                    if(!CM01_LesseeCM.getProductCategoryKeyWhiteListOfMianFen().contains(productUnitEntity.getProductCategoryKey()))
                                                    {
                                                        LogEx.i(TAG, "检测是否仅识别到面粉挂面小包装", "有识别到非面粉挂面产品不满足条件", productUnitEntity.getProductName(),productUnitEntity.getProductID());
                                                        isOnlyMianFenGuaMianXiaoBao = false;
                                                    }
                                                }
                                            }
                                        }
                                        // SKUs already selected with status "01" are counted in
                                        // the map and totals but are not queued again. This avoids
                                        // a second line for the same product.
                                        if (!mSelectedProductSkuAndStatusList.contains(productSKU + "01"))
                                        {
                                            if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableSellAiCountSwitchSameProductV2",BuildConfig.IS_DEV_FOR_JMLMP))
                                            {
                                                onAiOcrFinished_add2SelectedList_JMLMP(aiInfoErrorProductList, map, newItemList, sequenceNo, aiCount, aiCount2int, productSKU, productUnitEntity, productNumberAndSameNumbersMap);
                                            }
                                            else
                                            {
                                                onAiOcrFinished_add2SelectedList(aiInfoErrorProductList, map, newItemList, sequenceNo, aiCount, aiCount2int, productSKU, productUnitEntity, sku);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        addErrorOf没有SKU信息(aiInfoErrorProductList, sequenceNo, aiCount);
                                    }
                                    // Reached only when the SKU is non-blank. A missing unit
                                    // entity or a blank SKU falls through to the "product not
                                    // found" error instead.
                                    continue;
                                }
                            }
                            addErrorOf找不到产品(aiInfoErrorProductList, sequenceNo, aiCount);
                        }
                        getStateManager().setAiOcrTotalCount(totalCountOfBig);
                        getStateManager().setPidAndAiCount(mPidAndAiCountMap);
                        // When only white-listed small packs were seen, the big-product flag is
                        // forced true, which lifts the same restriction a real big unit would
                        // lift. The flag and the counts are saved only on JMLMP builds.
                        if(BuildConfig.IS_DEV_FOR_JMLMP)
                        {
                            if(isOnlyMianFenGuaMianXiaoBao)
                            {
                                LogEx.i(TAG, "检测是否仅识别到面粉挂面小包装", "利用已经识别大包装的机制来放开限制,允许录入大包装");
                                isAiResultHadBigProduct = true;
                            }
                            getStateManager().setIsAiResultHadBigProduct(isAiResultHadBigProduct);
                            initView_PhotoList_refresh2Count();
                        }
                        LogEx.i(TAG, "onAiOcrClick", "PidAndAiCountMap=",mPidAndAiCountMap.size(),"isAiResultHadBigProduct=",isAiResultHadBigProduct,  "newItems=", newItemList.size(), "ai_ocr_result.size=",result.size());
                        if (aiInfoErrorProductList.size() > 0)
                        {
                            Spanned error = Html.fromHtml(android.text.TextUtils.join("", aiInfoErrorProductList));
                            LogEx.w(mFragment.getClass().getSimpleName(), "onAiOcrSuccess", "以下产品无法正常销售", error);
                            MessageUtils.showOkMessageBox(mFragment, String.format(TextUtils.getString(R.string.z1067), aiInfoErrorProductList.size()), error);
                        }

                        if(newItemList.isEmpty())
                        {
                            ToastEx.show(TextUtils.getString(R.string.info_ai_ocr_no_result));
                        }
                        else
                        {
                            MessageUtils.showOkMessageBox(getContext(), TextUtils.getString(R.string.h1111), ProductTotalInfoHelper.getTotalInfoDisplayString(map), new OnNoRepeatDialogClickListener()
                            {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which)
                                {
                                    mSearchBar.add(newItemList);
                                }
                            });
                        }
                    }

                    // With no stock for status "01", an error is logged and nothing is queued.
                    // When stock is short, a warning is added and the default is capped at this
                    // unit's stock, clamped to at least 0; for example AI 10 with stock 4 queues
                    // 4. The AI and default counts are stored under keys ending with the
                    // upper-cased product number, and the category summary adds the default count.
                    private void onAiOcrFinished_add2SelectedList(List<String> aiInfoErrorProductList, Map<String, Integer> map, List<ProductSKUStockEntity> newItemList, String sequenceNo, String aiCount, int aiCount2int, String productSKU, ProductUnitEntity productUnitEntity, ProductSKUEntity sku)
                    {
                        if (!StockOperationPresentation_MPU.getInstance().isHadStock(productSKU, "01"))
                        {
                            addErrorOf没有库存(aiInfoErrorProductList, sequenceNo, aiCount, productUnitEntity);
                            return;
                        }
                        int defaultValue = aiCount2int;
                        if (!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(productSKU, "01", productUnitEntity.getProductID(), 0, defaultValue))
                        {
                            addErrorOf库存不够(aiInfoErrorProductList, sequenceNo, aiCount, productSKU, productUnitEntity);
                            defaultValue = Math.max(StockOperationPresentation_MPU.getInstance().getCount(productSKU, "01", productUnitEntity.getProductID()),0);
                        }
                        final ProductSKUStockEntity productEntity = new ProductSKUStockEntity(sku, "01");
                        productEntity.setValue("AI_OCR_COUNT" + sequenceNo.toUpperCase(), NumberFormatUtils.getInt(aiCount2int));
                        productEntity.setValue("DefaultInputCount" + sequenceNo.toUpperCase(), NumberFormatUtils.getInt(defaultValue));
                        newItemList.add(productEntity);

                        String productBelongName = mPinLeiDAO.getBelongNameByBelongKey(productEntity.getProductBelongKey());
                        Integer integer = map.get(productBelongName);
                        if (integer == null)
                        {
                            integer = 0;
                        }
                        map.put(productBelongName, integer + defaultValue);
                    }

                    // Pools stock from this SKU and every SKU with the same product number, keeps
                    // this SKU first, and converts each pool to this unit by integer division. The
                    // capped count is then spread across the SKUs in map order. Example with ratio
                    // 12: own stock 30 gives 2, another SKU with 50 gives 4, so AI 5 adds 2 here
                    // and 3 there.
                    private void onAiOcrFinished_add2SelectedList_JMLMP(List<String> aiInfoErrorProductList, Map<String, Integer> map, List<ProductSKUStockEntity> newItemList, String sequenceNo, String aiCount, final int aiCount2int, String productSKU, ProductUnitEntity productUnitEntity, Map<String, List<String>> productNumberAndSameNumbersMap)
                    {
                        int totalStockCountOfThisProduct = StockOperationPresentation_MPU.getInstance().getTotalCountOfSku(productSKU, "01");
                        Map<String, Integer> productSkuAndTotalStockCountMap = new LinkedHashMap<>();
                        productSkuAndTotalStockCountMap.put(productSKU, totalStockCountOfThisProduct);
                        final List<String> sameNumbers = productNumberAndSameNumbersMap.get(sequenceNo);
                        if(sameNumbers != null && sameNumbers.size()>0)
                        {
                            for (String sameNumber : sameNumbers)
                            {
                                if(TextUtils.isEmptyOrOnlyWhiteSpace(sameNumber))
                                {
                                    continue;
                                }
                                final ProductUnitEntity productUnitOfSameProduct = mDAO.getProductEntityByProductNumber(sameNumber);
                                if(productUnitOfSameProduct == null){
                                    LogEx.w(TAG,"SameNumber", "没有找到相同编码对应的产品信息", "该单位的SKU=", productSKU, "该单位的编码=", sequenceNo, "该单位的TID=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "AiCount=", aiCount, "sameNumber=", sameNumber);
                                }else{
                                    final int totalStockCountOfSameProduct = StockOperationPresentation_MPU.getInstance().getTotalCountOfSku(productUnitOfSameProduct.getSKU(), "01");
                                    productSkuAndTotalStockCountMap.put(productUnitOfSameProduct.getSKU(), totalStockCountOfSameProduct);
                                    totalStockCountOfThisProduct+=totalStockCountOfSameProduct;
                                }
                            }
                        }
                        // The check uses summed minimum-unit stock, so stock smaller than one big
                        // unit still passes here. It is caught later as a shortage when converted
                        // totals are compared.
                        if(totalStockCountOfThisProduct<=0)
                        {
                            LogEx.i(TAG,"SameNumber", "一点库存都没有","等级=",productUnitEntity.getPackageLevel(), "该单位的SKU=", productSKU, "该单位的编码=", sequenceNo, "该单位的TID=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "该单位相同的编码列表=",JsonUtils.toJson(sameNumbers),"AiCount=", aiCount,"Ratio=",productUnitEntity.getConvertRatioAsInt(), "skuAndTotalStockCountMap=",JsonUtils.toJson(productSkuAndTotalStockCountMap));
                            addErrorOf没有库存(aiInfoErrorProductList, sequenceNo, aiCount, productUnitEntity);
                            return;
                        }
                        int defaultValue = aiCount2int;
                        final int totalCountOfBigUnit = getUnitCountFromSkuAndTotalStockCountMap(productUnitEntity.getConvertRatioAsInt(), productSkuAndTotalStockCountMap);
                        if (totalCountOfBigUnit < defaultValue)
                        {
                            addErrorOf库存不够(aiInfoErrorProductList, sequenceNo, aiCount, productSKU, productUnitEntity);
                            defaultValue = Math.max(totalCountOfBigUnit,0);
                            LogEx.w(TAG,"SameNumber", "库存不够按库存的来", "该单位的SKU=", productSKU, "该单位的编码=", sequenceNo, "该单位的TID=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "该单位的Ratio=", productUnitEntity.getConvertRatioAsInt(), "AiCount=", aiCount, "该单位相同的编码列表=",sameNumbers, "该单位及其相同产品对应单位的总库存数量=", totalCountOfBigUnit,"skuAndTotalStockCountMap=",JsonUtils.toJson(productSkuAndTotalStockCountMap));
                        }
                        int added = 0;
                        boolean isFirstSkuAndTotalStockCount = true;
                        for (Map.Entry<String, Integer> entry : productSkuAndTotalStockCountMap.entrySet())
                        {
                            String sequenceNo2 = entry.getKey();
                            final ProductSKUEntity sku4ThisSequenceNo = mProductSkuAndProductEntityMap.get(sequenceNo2);
                            if(sku4ThisSequenceNo == null)
                            {
                                LogEx.w(TAG,"SameNumber", "没有找到相同编码对应的SKU信息", "该单位的SKU=", productSKU, "该单位的编码=", sequenceNo, "该单位的TID=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "该单位的Ratio=", productUnitEntity.getConvertRatioAsInt(), "AiCount=", aiCount, "mProductSkuAndProductEntityMap.size=",mProductSkuAndProductEntityMap.size(),"该产品或相同产品的SKU=",sequenceNo2, "该单位及其相同产品对应单位的总库存数量=", totalCountOfBigUnit,"skuAndTotalStockCountMap=",JsonUtils.toJson(productSkuAndTotalStockCountMap));
                                continue;
                            }

                            // Each SKU contributes through its unit of the same package level as
                            // the recognised unit. A SKU without such a unit is logged and
                            // skipped, and its share is not moved to the others.
                            final List<ProductUnitEntity> units = mDAO.getUnitList(sequenceNo2);
                            ProductUnitEntity productUnitOfSameLvlProduct = null;
                            for (ProductUnitEntity unit : units)
                            {
                                if(unit.getPackageLevel().equals(productUnitEntity.getPackageLevel()))
                                {
                                    productUnitOfSameLvlProduct = unit;
                                    break;
                                }
                            }
                            if(productUnitOfSameLvlProduct == null)
                            {
                                LogEx.w(TAG,"SameNumber", "没有找到相同编码对应的相同包装等级的产品信息", "该单位的SKU=", productSKU, "该单位的编码=", sequenceNo, "该单位的TID=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "该单位的Ratio=", productUnitEntity.getConvertRatioAsInt(), "该单位的等级=", productUnitEntity.getPackageLevel(), "该产品或相同产品的SKU=", sequenceNo2,  "unitListSame=",units.size(),"该单位相同的编码列表=",sameNumbers,"AiCount=", aiCount, "该单位及其相同产品对应单位的总库存数量=", totalCountOfBigUnit,"skuAndTotalStockCountMap=",JsonUtils.toJson(productSkuAndTotalStockCountMap));
                                continue;
                            }
                            int totalStockCountOfOtherProduct = Utils.obj2int(entry.getValue());
                            int totalCountOfOtherProductBig = totalStockCountOfOtherProduct / productUnitEntity.getConvertRatioAsInt();
                            int willAddCountOfOtherProductBig = Math.min(totalCountOfOtherProductBig, defaultValue - added);
                            LogEx.i(TAG, "SameNumber", "等级=",productUnitEntity.getPackageLevel(), "该单位的SKU=", productSKU, "该单位的编码=", sequenceNo, "该单位的TID=", productUnitEntity.getProductID(), productUnitEntity.getProductName(), "该单位的Ratio=", productUnitEntity.getConvertRatioAsInt(), "该单位的等级=",productUnitEntity.getPackageLevel(), "该单位相同的编码列表=",sameNumbers,"该单位总共要新增的数量=",defaultValue,"该单位已经新增到界面的数量=",added,
                                    "unitListSame=",units.size(), "该产品或相同产品的SKU=", sequenceNo2, "该单位或相同产品对应单位的TID=", productUnitOfSameLvlProduct.getProductID(), productUnitOfSameLvlProduct.getProductName(),
                                    "该产品或相同产品的总最小单位库存数量=", totalStockCountOfOtherProduct,
                                    "该产品或相同产品的实时库存=", StockOperationPresentation_MPU.getInstance().getTotalCount4Display(sequenceNo2, "01",""),
                                    "该产品或相同产品换算为该单位的库存数量=",totalCountOfOtherProductBig,
                                    "该产品或相同产品的对应单位准备新增的数量=",willAddCountOfOtherProductBig,
                                    "该单位及其相同产品对应单位的总库存数量=", totalCountOfBigUnit,"AiCount=", aiCount,"skuAndTotalStockCountMap=",JsonUtils.toJson(productSkuAndTotalStockCountMap));

                            // A non-positive amount skips this entry, so later entries in the
                            // map are still tried.
                            if(willAddCountOfOtherProductBig<=0)
                            {
                                continue;
                            }
                            // The first entity actually queued carries the AI count and later ones
                            // carry 0, so the AI count is shown once. Skipped entries leave the
                            // flag set, so a later SKU can become the first.
                            onAiOcrFinished_add2SelectedList_JMLMP_add2List(map, newItemList, productUnitOfSameLvlProduct.getProductNumber(), isFirstSkuAndTotalStockCount ? aiCount2int : 0, sku4ThisSequenceNo, willAddCountOfOtherProductBig);
                            if(isFirstSkuAndTotalStockCount)
                            {
                                isFirstSkuAndTotalStockCount = false;
                                // If the first queued unit differs from the recognised one, the AI
                                // count mapping moves to the queued product ID so later AI checks
                                // find it on the line actually added.
                                if(!productUnitEntity.getProductID().equals(productUnitOfSameLvlProduct.getProductID()))
                                {
                                    String removedAiCount = mPidAndAiCountMap.remove(productUnitEntity.getProductID());
                                    mPidAndAiCountMap.put(productUnitOfSameLvlProduct.getProductID(), aiCount);
                                    LogEx.i(TAG, "SameNumber", "Ai数量绑定变化了","变前=",productUnitEntity.getProductID(), productUnitEntity.getProductName(),
                                            "变后=",productUnitOfSameLvlProduct.getProductID(), productUnitOfSameLvlProduct.getProductName(),"变前Ai数量=",removedAiCount,"变后Ai数量=",aiCount);
                                }
                            }
                            // Stops once the AI count, or its stock-capped value, has been spread,
                            // so later SKUs in the map get nothing.
                            added+=willAddCountOfOtherProductBig;
                            if(added>=defaultValue)
                            {
                                break;
                            }
                        }

                    }

                    // Same entity set-up and category summing as the non-JMLMP path, but with the
                    // AI and default counts passed in separately, so secondary SKUs can get an AI
                    // count of 0.
                    private void onAiOcrFinished_add2SelectedList_JMLMP_add2List(Map<String, Integer> map, List<ProductSKUStockEntity> newItemList, String productNumber, int defaultValueAiOcrCount, ProductSKUEntity sku, int willAddCountOfThisProduct)
                    {
                        final ProductSKUStockEntity productEntity = new ProductSKUStockEntity(sku, "01");
                        productEntity.setValue("AI_OCR_COUNT" + productNumber.toUpperCase(), NumberFormatUtils.getInt(defaultValueAiOcrCount));
                        productEntity.setValue("DefaultInputCount" + productNumber.toUpperCase(), NumberFormatUtils.getInt(willAddCountOfThisProduct));
                        newItemList.add(productEntity);

                        String productBelongName = mPinLeiDAO.getBelongNameByBelongKey(productEntity.getProductBelongKey());
                        Integer integer = map.get(productBelongName);
                        if (integer == null)
                        {
                            integer = 0;
                        }
                        map.put(productBelongName, integer + willAddCountOfThisProduct);
                    }


                    // Each error is an HTML block numbered by the list's current size plus one, so
                    // blocks are numbered 1, 2, 3 in the order found.
                    private void addErrorOf没有SKU信息(List<String> aiInfoErrorProductList, String sequenceNo, String aiCount)
                    {
                        aiInfoErrorProductList.add(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>识别数量：<font color='#787878'><b>%s</b></font><br/>错误信息：<font color='red'>%s</font><br/><br/>",
                                aiInfoErrorProductList.size() + 1,
                                sequenceNo,
                                aiCount,
                                "找不到对应的SKU信息"));
                    }

                    private void addErrorOf找不到产品(List<String> aiInfoErrorProductList, String sequenceNo, String aiCount)
                    {
                        aiInfoErrorProductList.add(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>识别数量：<font color='#787878'><b>%s</b></font><br/>错误信息：<font color='red'>%s</font><br/><br/>",
                                aiInfoErrorProductList.size() + 1,
                                sequenceNo,
                                aiCount,
                                sequenceNo + "找不到对应的产品信息"
                        ));
                    }

                    private void addErrorOf没有库存(List<String> aiInfoErrorProductList, String sequenceNo, String aiCount, ProductUnitEntity productUnitEntity)
                    {
                        aiInfoErrorProductList.add(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>产品名称：%s<br/>识别数量：<font color='#787878'><b>%s</b></font> %s<br/>错误信息：<font color='red'>%s</font><br/><br/>",
                                aiInfoErrorProductList.size() + 1,
                                sequenceNo,
                                String.format("<font color='#323232'><b>%s</b></font>", productUnitEntity.getProductName()),
                                aiCount,
                                productUnitEntity.getUnit(),
                                "没有可用库存"));
                    }

                    // Shows the current display stock for status "01" beside the recognised count;
                    // it is labelled a warning rather than an error because the item is still
                    // queued with the capped count.
                    private void addErrorOf库存不够(List<String> aiInfoErrorProductList, String sequenceNo, String aiCount, String productSKU, ProductUnitEntity productUnitEntity)
                    {
                        aiInfoErrorProductList.add(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>产品名称：%s<br/>识别数量：<font color='#787878'><b>%s</b></font> %s<br/>库存数量：<font color='#787878'><b>%s</b></font> %s<br/>警告信息：<font color='blue'>%s</font><br/><br/>",
                                aiInfoErrorProductList.size() + 1,
                                sequenceNo,
                                String.format("<font color='#323232'><b>%s</b></font>", productUnitEntity.getProductName()),
                                aiCount,
                                productUnitEntity.getUnit(),
                                StockOperationPresentation_MPU.getInstance().getTotalCount4Display(productSKU, "01", null),
                                productUnitEntity.getUnit(),
                                "有库存但不充足"
                        ));
                    }

                    // Divides each SKU's stock by the ratio before summing, so leftovers never
                    // combine: 11 and 13 with ratio 12 give 0+1=1, not 24/12=2.
                    private int getUnitCountFromSkuAndTotalStockCountMap(final int ratio, Map<String, Integer> productSkuAndTotalStockCountMap)
                    {
                        int totalCount = 0;
                        for (Integer totalStockCount : productSkuAndTotalStockCountMap.values())
                        {
                            totalCount += Utils.obj2int(totalStockCount) / ratio;
                        }
                        return totalCount;
                    }
                });
    }

    /**
     * Clears stale errors and lets QianHuo react first. Totals, auto-fill and the read-only mask
     * then run inside the sort callback, which does not run before the list exists.
     */
    @Override
    public void onPageSelected()
    {
        super.onPageSelected();
        getStateManager().setErrorList(null);//清除错误信息
        mQianHuo.onPageSelected(mListAdapter, is销售清单Empty());
        initView_Sort_onSortClick_sortSync(() -> {
            refresh各种统计金额("Sort");
            onPageSelected_tryAutoFillOrder();
            onPageSelected_refreshReadOnlyTips();
        });
    }

    /**
     * A pending payment shows the mask with its text and hides btnOpen, which blocks list edits.
     * Every other branch hides the mask.
     */
    private void onPageSelected_refreshReadOnlyTips()
    {
        if(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber()!=null)
        {
            LogEx.w(TAG,"refreshReadOnlyTips 请先取消付款后才能再次进行修改.SHOW_TIPS");
            getTextView(R.id.txvReadOnlyTips).setText(TextUtils.getString(R.string.z2209));
            getView(R.id.layoutMask).setVisibility(View.VISIBLE);
            getView(R.id.btnOpen).setVisibility(View.GONE);
        }
        else if(BuildConfig.IS_DEV_FOR_JMLMP|| BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
            getView(R.id.layoutMask).setVisibility(View.GONE);
        }
        else
        {
            getView(R.id.layoutMask).setVisibility(View.GONE);
        }
    }

    private void onPageSelected_tryAutoFillOrder()
    {
        if(BuildConfig.IS_DEV_FOR_JMLMP|| BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
        }
        AutoOrderManager4Sell.tryAutoFill(this, getCustomerID(), this::onPageSelected_onGetAutoOrderInfo);
    }

    /**
     * A null or empty suggestion only logs or shows a toast. Each key is a SKU with a
     * two-character status at the end; for example "A10001" splits into "A100" and "01". Gift SKUs
     * use type "02". Suggested counts are added to the current counts and reserved, and
     * reservation failures are listed in one message box.
     */
    private void onPageSelected_onGetAutoOrderInfo(AutoOrderBaseManager.SuggestedInfo suggestedInfo)
    {
        if(suggestedInfo==null)
        {
            LogEx.w(TAG, "Restore4AutoOrder","异常情况suggestedInfo居然=null,已忽略执行");
            return;
        }
        if(suggestedInfo.mSkuStatusAndPidListMap.isEmpty())
        {
            LogEx.d(TAG, "Restore4AutoOrder","获取到建议产品数量为空,已忽略执行",
                    "mSkuStatusAndPidListMap.size=",suggestedInfo.mSkuStatusAndPidListMap.size(),
                    "mPidStatusAndCountMap.size=",suggestedInfo.mPidStatusAndCountMap.size());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1479));
            return;
        }
        Map<String, OrderDetailProductEntity_MPU> pidStatusAndDetailMap = new HashMap<>();
        Map<String, OrderUseTypeDetailProduct_MPU> pidStatusUseTypeAndDetailMap = new HashMap<>();
        StringBuilder sbErrorTip = new StringBuilder();
        int errorTipIndex = 0;
        for (Map.Entry<String, List<String>> stringListEntry : suggestedInfo.mSkuStatusAndPidListMap.entrySet())
        {
            List<String> productTidList = stringListEntry.getValue();
            if(productTidList==null || productTidList.isEmpty()) {
                continue;
            }
            String sku4Detail = stringListEntry.getKey();
            final String productSku = sku4Detail.substring(0, sku4Detail.length() - 2);//取SKU
            final String stockStatus = sku4Detail.substring(productSku.length());//获取StockStatus
            final ProductSKUEntity productSKUEntity = getProductSkuAndProductEntityMap().get(productSku);
            if(productSKUEntity == null)
            {
                LogEx.w(TAG, "Restore4AutoOrder","无法通过SKU找到对应产品信息", "sku=", productSku, "stockStatus=", stockStatus);
                continue;
            }
            String useTypeKey = productSKUEntity.isGiftProductType()?"02":"01";

            OrderDetailProductEntity_MPU productEntity = initData_Restore4HongChongModify_getDetail(sku4Detail, productSKUEntity, stockStatus, pidStatusAndDetailMap);
            final OrderUseTypeDetailProduct_MPU useType = initData_Restore4HongChongModify_getUseType(productEntity, useTypeKey, pidStatusUseTypeAndDetailMap);

            for (String productTid : productTidList)
            {
                final ProductUnit unit = useType.getUnit(productTid);
                if(unit == null)
                {
                    LogEx.w(TAG, "Restore4AutoOrder","通过TS09产品ID去拿Unit信息时居然拿不到!",
                            "sku=", productSku, "productID=", productTid,
                            "stockStatus=", stockStatus,
                            "useType.Units=", useType.getUnits().size(),
                            "mProductSkuAndProductEntityMap.Size=", mProductSkuAndProductEntityMap.size(),
                            "mPidStatusUseTypeAndDetailMap.Size=", pidStatusUseTypeAndDetailMap.size()
                    );
                    continue;
                }
                final int suggestCount = Utils.obj2int(suggestedInfo.mPidStatusAndCountMap.get(productTid + stockStatus));//为空的时候按0处理
                final int originalCount = unit.getProductCountAsInt();
                final int sellCount = originalCount + suggestCount;
                if (StockOperationPresentation_MPU.getInstance().changeUseCount(productSku, stockStatus, productTid, originalCount, sellCount))
                {
                    unit.setProductCount(sellCount);
                }
                else
                {
                    LogEx.w(TAG,"Restore4AutoOrder", "库存不足,则以数量0的方式恢复到界面", "productTid=", productTid, "stockStatus=", stockStatus,
                            "useTypeKey=", useTypeKey, "oldCount=",originalCount,"newCount=",sellCount, "SKUName=",productSKUEntity.getSKUName());
                    sbErrorTip.append(++errorTipIndex).append(".").append(productSKUEntity.getSKUName())
                            .append(" 的产品库存不足,无法填充建议数量")
                            .append(suggestCount).append(unit.getProductUnit()).append('\n');
                }
            }
        }
        // okCount is the whole sell group's size, compared with the number of suggested keys. Five
        // suggestions with one unknown SKU give 4 and the partial toast; items already in the list
        // before the fill also count.
        final int okCount = m销售清单GroupEntity.getSubItems() == null ? -1 : m销售清单GroupEntity.getSubItems().size();
        if(okCount!=suggestedInfo.mSkuStatusAndPidListMap.size())
        {
            LogEx.w(TAG,"无法完全填充所有建议订单","okCount=",okCount, "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size());
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1196),okCount));
        }
        else
        {
            LogEx.i(TAG, "Restore4AutoOrder","建议销售单填充成功","okCount=", okCount);
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1258),okCount));
        }
        if(sbErrorTip.length()>0)
        {
            LogEx.w(TAG, "Restore4AutoOrder","填充建议销售单时出现了问题", sbErrorTip);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1158), sbErrorTip);
        }
        //重新刷新列表，刷新库存等数据信息。
        initView_Sort_onSortClick_sortSync(()-> {
            refresh各种统计金额("AutoOrder");
        });
    }

    @Override
    public void onPageUnSelected()
    {
        // Tells the collections step that this step's data may have changed when the user leaves
        // the page.
        super.onPageUnSelected();
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave()
    {
        // "Save" bypasses the debounce and recomputes at once, so the totals written below are
        // current rather than up to 250ms stale.
        refresh各种统计金额("Save");
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        LogEx.i(TAG, "m销售清单GroupEntity.onSave=",m销售清单GroupEntity.getSubItems()==null?-1:m销售清单GroupEntity.getSubItems().size());
        mQianHuo.onSave(getStateManager());
        getStateManager().setScannedSkuHolder(mScannedSkuHolder);
        // An existing sale number is kept; a blank one is replaced by a new serial number, so
        // repeated saves keep one number.
        getStateManager().setSaleNumber(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getStateManager().getSaleNumber(), VSfaConfig.getSerialNumber()));
        getStateManager().setOrderType(getOrderType());
        if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
            getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        }
        getStateManager().setTotalAmount(NumberFormatUtils.getPrice(mTotalAmount));
        getStateManager().setTotalInfo(mTotalInfo.getPrintInfo());
    }

    protected void initView_TongJiBar(View view)
    {
        OnNoRepeatClickListener.OnClickListener listener = new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        view.findViewById(R.id.txvCountLabel).setOnClickListener(listener);
        view.findViewById(R.id.txvTotalCount).setOnClickListener(listener);
    }

    /**
     * The view tag "显示中" records whether the detail popup is open. The popup's dismiss listener
     * calls this method again, so the arrow and the tag return to the closed state when the popup
     * closes on its own.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail()
    {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag()))
        {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(getActivity(), getView(R.id.bottomLine), getView(R.id.producttitle_up_line), new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    initView_TongJiBar_toggleTotalCountDetail();
                }
            });
        }
        else
        {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    //region 计算金额
    private void initView_StatusBar(View view)
    {
        refresh各种统计金额("StatusBar");
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<SellFragment_MPU>(this)
        {
            @Override
            public void run(@NonNull final SellFragment_MPU weakThis)
            {
                if(weakThis.getView() != null)
                {
                    weakThis.getView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            weakThis.refresh各种统计金额("SoftKeyBoard");
                        }
                    }, 200);
                }
            }
        });

    }

    private DebounceHelper mDebounceHelperOf_refresh各种统计金额;

    /**
     * Skips work when the fragment is detached or has no view. Other sources are debounced by
     * 250ms, so a burst of adapter changes refreshes once; "Save" cancels any pending run and
     * refreshes immediately.
     */
    private void refresh各种统计金额(String source)
    {
        LogEx.i(TAG, "refresh各种统计金额", source);
        if(!isAdded() || getView() == null || getActivity() == null)
        {
            return;
        }
        if(mDebounceHelperOf_refresh各种统计金额 == null)
        {
            mDebounceHelperOf_refresh各种统计金额 = new DebounceHelper(250);
        }
        if("Save".equals(source))
        {
            mDebounceHelperOf_refresh各种统计金额.stop();
            refresh各种统计金额Now(source);
        }
        else
        {
            mDebounceHelperOf_refresh各种统计金额.invoke(new Runnable()
            {
                @Override
                public void run()
                {
                    refresh各种统计金额Now(source);
                }
            });
        }
    }

    private void refresh各种统计金额Now(final String source)
    {
        if(!isAdded() || getView() == null || getActivity() == null)
        {
            LogEx.i(TAG, "refresh各种统计金额Now.NoRun", source, isAdded(), getView() == null, getActivity() == null);
            return;
        }
        LogEx.i(TAG, "refresh各种统计金额Now.start", source);
        // Data is rebuilt before any label is updated. The item count shown is the selected list
        // size plus the promotion SKU set size, so the same SKU in both is counted twice.
        refresh各种统计金额Now_DataOnly();
        if(mDiscountAmount.doubleValue() > 0)
        {
            String html = String.format("%s<font color=\"red\">(%s%s)</font>", NumberUtils.getPrice(mTotalAmount), this.getString(R.string.label_HadDiscount), NumberUtils.getPrice(mDiscountAmount));
            getTextView(R.id.txvTotalAmount).setText(Html.fromHtml(html));
        }
        else
        {
            getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(mTotalAmount));
        }
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
        if(CM01_LesseeCM.isEnableShowTotalPXCount()){//显示品项数
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.CENTER);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setText(TextUtils.valueOfNoNull(mSelectedProductSkuAndStatusList.size()+mSelectedProductSkuAndStatusSetOfPromotion.size()));
        }else {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.RIGHT);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.GONE);
            getTextView(R.id.txvPXCount).setVisibility(View.GONE);
        }
        if(BuildConfig.IS_DEV_FOR_JMLMP)
        {
            initView_PhotoList_refresh2Count();
        }
        LogEx.i(TAG, "refresh各种统计金额Now.END");
    }

    /**
     * Clears the totals and the MenDianLing and JMLMP counters, sums both groups, then saves the
     * counters. Promotion products add price times count, for example 2.50 × 4 = 10.00. Discounts
     * of 1.00 and 0.50 then subtract 1.50. The amount reaches the state manager on every refresh.
     */
    private void refresh各种统计金额Now_DataOnly()
    {
        mTotalInfo.clear();
        if(MenDianLingManager.isEnable())
        {
            MenDianLingManager.resetBigCount();
        }
        if(BuildConfig.IS_DEV_FOR_JMLMP)
        {
            SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_reset();
        }
        // The inner assignment resets mTotalAmount to zero before it is passed in, so the sell
        // group sum always starts from zero.
        mTotalAmount = refresh各种统计金额_ByGroupEntity(mTotalAmount = BigDecimal.ZERO, m销售清单GroupEntity);
        mTotalAmount = refresh各种统计金额_ByGroupEntity(mTotalAmount, mQianHuo.getGroupEntity());
        if(MenDianLingManager.isEnable())
        {
            MenDianLingManager.saveBigCount(getStateManager());
        }
        if(BuildConfig.IS_DEV_FOR_JMLMP)
        {
            SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_save(getStateManager());
        }
        mDiscountAmount = BigDecimal.ZERO;
        if(PromotionH5Manager.isEnable())
        {
            mSelectedProductSkuAndStatusSetOfPromotion.clear();
            List<PromotionH5Product> promotionH5ProductList = PromotionH5Manager.getProductList(getStateManager(), "Sell");
            if(promotionH5ProductList != null)
            {
                for (PromotionH5Product promotionH5Product : promotionH5ProductList)
                {
                    mTotalAmount = mTotalAmount.add(Utils.obj2BigDecimal(promotionH5Product.PromotionPrice).multiply(Utils.obj2BigDecimal(promotionH5Product.Count)));
                    mTotalInfo.addCountByUseTypeProductBelongKeyAndUnitName(promotionH5Product.UseTypeKey, promotionH5Product.getProductBelongKey(), promotionH5Product.ProductUnit, Utils.obj2int(promotionH5Product.Count), Utils.obj2BigDecimal(promotionH5Product.PromotionPrice), Utils.obj2BigDecimal(promotionH5Product.Count).multiply(Utils.obj2BigDecimal(promotionH5Product.PromotionPrice)));
                    mSelectedProductSkuAndStatusSetOfPromotion.add(promotionH5Product.SKU + "01");
                }
            }
            List<PromotionH5DiscountInfo> promotionH5DiscountInfos = PromotionH5Manager.getDiscountInfoList(getStateManager(), "Sell");
            if(promotionH5DiscountInfos != null)
            {
                for (PromotionH5DiscountInfo promotionH5DiscountInfo : promotionH5DiscountInfos)
                {
                    mDiscountAmount = mDiscountAmount.add(Utils.obj2BigDecimal(promotionH5DiscountInfo.DiscountAmount));
                }
                mTotalAmount = mTotalAmount.subtract(mDiscountAmount);
            }
        }
        getStateManager().setTotalAmount(NumberFormatUtils.getPrice(mTotalAmount));
    }

    /**
     * Units add to the amount only when their use type has a valid, non-gift price and a positive
     * count; for example 3 × 4.20 adds 12.60. Every unit's count still goes into mTotalInfo, with
     * zero price and amount when not priced. MenDianLing counts only units with no bigger package.
     */
    private BigDecimal refresh各种统计金额_ByGroupEntity(BigDecimal totalAmount, SellGroupEntity_MPU groupEntity)
    {
        if(groupEntity == null)
        {
            return totalAmount;
        }
        List<OrderDetailProductEntity_MPU> orderDetailProductEntities = groupEntity.getSubItems();
        if(orderDetailProductEntities != null && !orderDetailProductEntities.isEmpty())
        {
            for (OrderDetailProductEntity_MPU orderDetailProductEntity : orderDetailProductEntities)
            {
                if(orderDetailProductEntity == null)
                {
                    continue;
                }
                List<OrderUseTypeDetailProduct_MPU> orderUseTypeDetailProductEntities = orderDetailProductEntity.getSubItems();
                if(orderUseTypeDetailProductEntities != null && !orderUseTypeDetailProductEntities.isEmpty())
                {
                    for (OrderUseTypeDetailProduct_MPU orderUseTypeDetailProductEntity : orderUseTypeDetailProductEntities)
                    {
                        if(orderUseTypeDetailProductEntity.getUnits().isEmpty())
                        {
                            continue;
                        }
                        final boolean isHadValidPriceAndNotGiftType = orderUseTypeDetailProductEntity.isHadValidPriceAndNotGiftType();
                        for (ProductUnit unit : orderUseTypeDetailProductEntity.getUnits())
                        {
                            BigDecimal itemTotalAmount = BigDecimal.ZERO;
                            BigDecimal productCount = Utils.obj2BigDecimal(unit.getProductCount(), 0.0);
                            BigDecimal productPrice = BigDecimal.ZERO;
                            if(isHadValidPriceAndNotGiftType && productCount.intValue() > 0)
                            {
                                productPrice = Utils.obj2BigDecimal(unit.getProductPrice(), 0.0);
                                itemTotalAmount = productCount.multiply(productPrice);
                                totalAmount = totalAmount.add(itemTotalAmount);
                            }
                            mTotalInfo.addCountByUseTypeProductBelongKeyAndUnitName(orderUseTypeDetailProductEntity.getUseTypeKey(), unit.getProductBelongKey(), unit.getProductUnit(), Utils.obj2int(productCount), productPrice, itemTotalAmount);
                            if(MenDianLingManager.isEnable() && !unit.isHaveBiggerPackage())//没有更大的包装
                            {
                                MenDianLingManager.addBigCount(productCount.intValue());
                            }
                            if(BuildConfig.IS_DEV_FOR_JMLMP)
                            {
                                SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_add(unit, productCount.intValue());
                            }
                        }
                    }
                }
            }
        }
        return totalAmount;
    }
    //endregion

    private List<OrderDetailProductEntity_MPU> sortItems(final List<OrderDetailProductEntity_MPU> list)
    {
        if(list == null || list.isEmpty())
        {
            return list;
        }
        ArrayList<OrderDetailProductEntity_MPU> sortedList = new ArrayList<>(list);
        Collections.sort(sortedList, (obj1, obj2) ->
        {
            switch (VSfaConfig.getSortTypeKey4Sell())
            {
                case "Time":
                    return obj2.getTimestamp() < obj1.getTimestamp() ? -1 : obj2.getTimestamp() == obj1.getTimestamp() ? 0 : 1;
                case "Name":
                    return String.CASE_INSENSITIVE_ORDER.compare(obj1.getSKUName(), obj2.getSKUName());
                case "StockStatus":
                    int compare = Integer.compare(getStatusKeyList().indexOf(obj1.getStockStatus()), getStatusKeyList().indexOf(obj2.getStockStatus()));
                    if(compare != 0) return compare;
                    return String.CASE_INSENSITIVE_ORDER.compare(obj1.getSKUName(), obj2.getSKUName());
                default:
                    return 0;
            }
        });
        return sortedList;
    }

    public boolean isAiResultHadBigProduct()
    {
        return isAiResultHadBigProduct;
    }

    /** false: this page sells against the main domain; the slave domain's page says true. */
    public boolean isSlaveDomain()
    {
        return false;
    }

    /**
     * A null sub-item list counts as empty, matching groups that were never filled.
     */
    protected boolean is销售清单Empty()
    {
        return m销售清单GroupEntity.getSubItems()==null||m销售清单GroupEntity.getSubItems().isEmpty();
    }
}
