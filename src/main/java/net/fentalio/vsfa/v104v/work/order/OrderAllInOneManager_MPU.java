/*
 * Keeps the in-progress all-in-one order for a visit as JSON in the state store inherited from
 * WorkBaseStateManager, checks it, and turns it into delivery order records. The sale list, the
 * list from getAlsoDataAndDetail, remark, order number, order type, totals and scanned SKUs are
 * read and written through paired getters and setters, and several setters remove their key when
 * given an empty value. check validates the stored sale lines. checkIsOkOnline can compare
 * requested quantities against main-warehouse stock before it lets the caller go on. save builds
 * one MS92 header and TS34 detail rows from both lists, stores them and queues their upload, and
 * in CheXiao mode it also writes MS93 and MS94 status records tied to the same header id.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C051;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.InputCountChecker;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;
import net.fentalio.vsfa.v104v.work.sell.AutoOrderManager4Sell;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetMainWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS93_DeliveryOrderStatusEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS94_DeliveryOrderStatusDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;

public class OrderAllInOneManager_MPU extends WorkBaseStateManager implements AutoOrderManager4Sell.IStateManager
{
    private static final String TAG = "OrderAllInOne";
    /**
     * Keys under which each value is stored in the state store; renaming one means values saved
     * earlier under the old key are no longer read back.
     */
    private static final String SP_KEY_SELL_DATA_DETAIL = "销售商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL = "还货商品数据";
    private static final String SP_KEY_AlSO_DATA_DETAIL_WITH_GROUP = "同组还货商品数据";
    private static final String SP_KEY_TOTAL = "今日销售总金额";
    private static final String SP_KEY_REMARK = "Remark";
    private static final String SP_KEY_ERROR_LIST = "错误信息";

    /**
     * Passes both the state key and TAG to the base manager; the no-argument constructor below
     * passes only TAG.
     */
    public OrderAllInOneManager_MPU(String stateKey)
    {
        super(stateKey, TAG);
    }

    public OrderAllInOneManager_MPU()
    {
        super(TAG);
    }

    /**
     * 检查是否未输入完毕
     *
     * @param context 上下文
     * @param args 其它参数
     * @return 提示信息,如果为null或长度为0则表示通过检查
     */
    @Override
    public List<String> check(Context context, Bundle args)
    {
        // Starts from errors stored earlier through setErrorList, so those are returned together
        // with the ones found here; getErrorList gives null rather than an empty list, hence the
        // fallback.
        List<String> errorList = getErrorList();
        if(errorList == null)
        {
            errorList = new ArrayList<>();
        }
        boolean hasInput = false;
        // Only the sale list is validated here; entries from getAlsoDataAndDetail are not checked,
        // and parents without sub items are skipped.
        for(OrderDetailProductEntity_MPU parent:getSaleDataAndDetail())
        {
            List<OrderUseTypeDetailProduct_MPU> childList = parent.getSubItems();
            if(childList == null || childList.isEmpty()){continue;}
            for(OrderUseTypeDetailProduct_MPU it:childList)
            {
                boolean countInputed = false;
                // Gift lines, or lines without a valid price, may carry a zero or missing price
                // without producing an error.
                boolean isForGift = !it.isHadValidPriceAndNotGiftType();
                for(ProductUnit unit:it.getUnits())
                {
                    // An unparseable count becomes -1, so it is treated like zero and the unit
                    // does not count as input.
                    int count = Utils.obj2int(unit.getProductCount(),-1);
                    if(count <= 0){continue;}
                    countInputed = true;
                    hasInput = true;
                    // A missing or unparseable price also becomes -1, and only a positive price
                    // passes; for example count 2 with price 0 on a non-gift line adds one error
                    // naming the use type and product.
                    double price = Utils.obj2double(unit.getProductPrice(),-1);
                    if(price > 0)
                    {
                        continue;
                    }
                    if(!isForGift)
                    {
                        errorList.add(String.format(TextUtils.getString(R.string.z1152), it.getUseTypeName(), unit.getProductName()));
                    }
                }

                // A use-type line on which no unit has a count above zero is reported, shown as
                // the common prefix, the stock status name, the use type and the SKU name.
                if(!countInputed)
                {
                    errorList.add(String.format("%s:\n　　[%s](%s)%s", InputCountChecker.getErrorTipPrefix(), StockStatusEnum.getStockStatusDisplayName(parent.getStockStatus()), it.getUseTypeName(), it.getSKUName()));
                }
            }
        }
        // An empty order fails only on the add-or-modify screen: when nothing was entered and no
        // other error exists, a single no-data message is added so the caller gets a non-empty
        // list.
        if((context instanceof OrderAllInOneAddOrModifyActivity_MPU) && errorList.size()==0 && !hasInput){
            errorList.add("没有要保存的数据!");
        }
        return errorList;
    }

    public void checkIsOkOnline(Context context, final Runnable onOk)
    {
        // The lessee setting decides whether the online stock check runs, and its fallback is true
        // only for the two dev build flags; when it is off, onOk runs at once on the calling
        // thread and no task or dialog is created.
        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderAllInOneIsNeedCheckStockOnline", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS))
        {
            onOk.run();
            return;
        }
        new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1307))
        {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception
            {
                // Cancellation is checked before each step that could hand onOk on, because the
                // cancel paths in onPreExecute already run onOk themselves and going on would run
                // it a second time.
                if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 113);return null;}
                if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 133);return null;}
                // Builds detail rows from the currently stored lists with no scanned holder, a
                // throwaway UUID and a scratch MS92, so nothing is persisted; the scratch header
                // only receives the computed total.
                List<TS34_DeliveryOrderDetailEntity> ts34List = save_getTS34List(null, RandomUtils.getRrandomUUID(), new MS92_DeliveryOrderEntity());
                // With no rows there is nothing to compare, so the check is skipped and onOk is
                // handed to publishProgress.
                if(ts34List.isEmpty())
                {
                    LogEx.w(TAG, this.mActionName, "ts34为空,已忽略检查");
                    if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 144);return null;}
                    publishProgress(onOk);
                    return null;
                }
                // productIds collects the ids to query; both maps are keyed by product id joined
                // with stock status, one summing the requested counts and one holding the text for
                // the warning.
                Set<String> productIds = new HashSet<>();
                HashMap<String, Integer> mPidStatusAndCountMap = new HashMap<>();
                HashMap<String, String> mPidStatusDisplayMap = new HashMap<>();
                for(TS34_DeliveryOrderDetailEntity saleItem:ts34List)
                {
                    // Rows of use type "10" are skipped because save_getTS34List stores their
                    // count negated, so they request no stock.
                    if("10".equals(saleItem.getUseTypeKey())){continue;}
                    productIds.add(saleItem.getProductID());
                    String stockStatus = saleItem.getStockSatus();
                    String pidStatus =  saleItem.getProductID() + stockStatus;
                    // Counts add up across every row with the same product and status, whatever
                    // the unit; for example rows of 3 and 2 give 5, and the display text is
                    // rebuilt on each row so its last version shows 5.
                    int count = Utils.obj2int(mPidStatusAndCountMap.get(pidStatus));
                    count = count + Utils.obj2int(saleItem.getCount());
                    mPidStatusAndCountMap.put(pidStatus, count);
                    mPidStatusDisplayMap.put(pidStatus, String.format(TextUtils.getString(R.string.z1045),
                            StockStatusEnum.getStockStatusDisplayName(saleItem.getStockSatus()),saleItem.getProductName(),count,saleItem.getProductUnit()));
                }
                if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 176);return null;}
                try
                {
                    // One synchronous call covers all product ids, and the returned map is read
                    // with the same product-plus-status keys built above.
                    Map<String, String> mResultMap = InterfaceGetMainWarehouseStock.getInstance().executeSync(productIds);
                    if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 187);return null;}
                    StringBuilder errorList = new StringBuilder();
                    for(Map.Entry<String, Integer> entry : mPidStatusAndCountMap.entrySet())
                    {
                        if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 196);return null;}
                        String pidStatus = entry.getKey();
                        int countInput = entry.getValue();
                        int countRemote = Utils.obj2int(mResultMap.get(pidStatus));
                        // Only a requested total above the remote figure is reported: 5 requested
                        // against 3 adds one line ending with 3, while equal counts pass.
                        if(countInput > countRemote)
                        {
                            errorList.append(mPidStatusDisplayMap.get(pidStatus)).append("\t主仓库存只有:").append(countRemote).append('\n');
                        }
                    }
                    if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 211);return null;}
                    // No shortfall means the save may go on.
                    if(errorList.length() == 0)
                    {
                        LogEx.d(TAG, this.mActionName, "数量充足", "ts34List.Size=", ts34List.size(), "mPidStatusAndCountMap.size=", mPidStatusAndCountMap.size());
                        publishProgress(onOk);
                    }
                    else
                    {
                        // On a shortfall a question dialog lets the user go back to edit counts,
                        // which does nothing further, or continue saving, which runs onOk.
                        StringBuilder errorMessage = errorList;
                        publishProgress(new Runnable(){
                            @Override
                            public void run()
                            {
                                // The user may have cancelled between publishing and running this,
                                // in which case onOk has already run through the cancel path.
                                if(isCancelled()){LogEx.d(TAG, mActionName, "isCancelled=", 225);return;}
                                LogEx.w(TAG, mActionName, "主仓库存可能不足.ts34List.Size=", ts34List.size(), "mPidStatusAndCountMap.size=", mPidStatusAndCountMap.size(), errorMessage);
                                MessageUtils.showQuestionMessageBox(mContext, "主仓库存可能不足", errorMessage.toString(),
                                        "去修改数量", new OnNoRepeatDialogClickListener() { @Override protected void onClickEx(DialogInterface dialog, int which)
                                        {
                                            LogEx.d(TAG, mActionName, "用户选择了", "去修改数量");
                                            //不需要额外操作
                                        }}
                                        , "继续保存", new OnNoRepeatDialogClickListener() { @Override protected void onClickEx(DialogInterface dialog, int which)
                                        {
                                            LogEx.d(TAG, mActionName, "用户选择了", "继续保存");
                                            onOk.run();
                                        }});
                            }
                        });
                    }
                    return null;
                }
                catch (Exception ex)
                {
                    // A failed stock lookup does not block saving: it is logged, shown as a short
                    // toast, and onOk is still handed on.
                    LogEx.w(TAG, "主仓库存获取异常", ex);
                    if(isCancelled()){LogEx.d(TAG, this.mActionName, "isCancelled=", 256);return null;}
                    ToastEx.makeTextAndShowShort("主仓库存获取异常" + ex.getMessage());
                    publishProgress(onOk);
                }
                return null;
            }

            @Override
            protected void onPreExecute()
            {
                // When the lessee setting allows it (default true), a cancelable progress dialog
                // replaces the base one; cancelling it or pressing its negative button cancels the
                // task without interrupting and runs onOk, so the check is skipped and saving
                // continues.
                if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderAllInOneIsNeedCheckStockOnlineCancelable", true))
                {
                    mWaitingDialog = new ProgressDialog(mContext);
                    mWaitingDialog.setTitle(mActionName);
                    mWaitingDialog.setMessage(TextUtils.getString(R.string.f1058));
                    mWaitingDialog.setCancelable(true);
                    mWaitingDialog.setOnCancelListener((t) -> {
                        LogEx.w(TAG, mActionName, "用户取消了", "OnCancelListener");
                        this.cancel(false);
                        onOk.run();
                    });
                    mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消检查,继续保存", new OnNoRepeatDialogClickListener() { @Override protected void onClickEx(DialogInterface dialog, int which)
                    {
                        LogEx.w(TAG, mActionName, "用户取消了", "取消检查,继续保存");
                        cancel(false);
                        onOk.run();
                    }});
                    MessageUtils.showDialogSafely(mWaitingDialog);
                }
                else
                {
                    // Otherwise the base class shows its own dialog and the user cannot skip the
                    // check.
                    super.onPreExecute();
                }
            }
        }.execute();
    }

    @NonNull
    public List<OrderDetailProductEntity_MPU> getAlsoDataAndDetail()
    {
        // Stored as a JSON array; when nothing is stored, the empty LinkedList passed as fallback
        // is returned, in keeping with the @NonNull promise.
        return JsonUtils.fromJson(getString(SP_KEY_AlSO_DATA_DETAIL,null),new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}.getType(),new LinkedList<OrderDetailProductEntity_MPU>());
    }

    public void setAlsoDataAndDetail(List<OrderDetailProductEntity_MPU> productInfos)
    {
        // A null or empty list removes the key instead of storing an empty array, and the getter
        // then returns its empty fallback.
        if(productInfos == null || productInfos.isEmpty())
        {
            remove(SP_KEY_AlSO_DATA_DETAIL);
        }
        else
        {
            putString(SP_KEY_AlSO_DATA_DETAIL, JsonUtils.toJson(productInfos));
        }
        commit();
    }

    @NonNull
    public List<String> getBelongGroupFirstItemSkuStatusList(){
        // Stored as a string list under its own literal key, with an empty ArrayList as the
        // fallback.
        return getStringList("BelongGroupFirstItemSkuStatusList",new ArrayList<String>());
    }

    public void setBelongGroupFirstItemSkuStatusList( List<String> skuStatusList){
        putStringList("BelongGroupFirstItemSkuStatusList",skuStatusList).commit();
    }

    @Nullable
    public List<String> getErrorList()
    {
        String jsonList = getString(SP_KEY_ERROR_LIST,null);
        // Blank text, a value that parses to null, or an empty array all come back as null, never
        // as an empty list; check relies on this and creates its own list.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonList)){return null;}
        List<String> errorList = JsonUtils.fromJson(jsonList,new TypeToken<ArrayList<String>>(){}.getType());
        if(errorList == null || errorList.isEmpty()){return null;}
        return errorList;
    }

    public void setErrorList(List<String> errorList)
    {
        // Null or empty removes the key, so getErrorList then returns null.
        if(errorList == null || errorList.size() == 0)
        {
            remove(SP_KEY_ERROR_LIST).commit();
        }else {
            putString(SP_KEY_ERROR_LIST, JsonUtils.toJson(errorList)).commit();
        }
    }

    @Override
    public String getLastAutoFillTime()
    {
        return getString("LastAutoFillTime",null);
    }

    @Override
    public void setLastAutoFillTime(String date)
    {
        putString("LastAutoFillTime",date).apply();
    }

    public String getOrderNumber()
    {
        // When no number is stored, VSfaConfig.getSerialNumber() is called again on every read;
        // only after setOrderNumber stores one do save and later reads see a fixed value.
        return getString("OrderNumber", VSfaConfig.getSerialNumber());
    }

    public void setOrderNumber(String orderNumber)
    {
        putString("OrderNumber",orderNumber).apply();
    }
    @NonNull
    public String getOrderType()
    {
        // Defaults to "01" when unset; setOrderType removes the key for blank input, which brings
        // this default back.
        return getString("OrderType", "01");
    }

    public void setOrderType(@Nullable String orderType)
    {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(orderType))
        {
            remove("OrderType");
        } else
        {
            putString("OrderType", orderType);
        }
        commit();
    }

    public String getRemark()
    {
        // Returns an empty string rather than null when unset, and save_getMS92 copies this value
        // into the header.
        return getString(SP_KEY_REMARK, "");
    }

    public void setRemark(String remark) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(remark))
        {
            remove(SP_KEY_REMARK);
        } else
        {
            putString(SP_KEY_REMARK, remark);
        }
        commit();
    }

    @NonNull
    public List<OrderDetailProductEntity_MPU> getSaleDataAndDetail()
    {
        // Same JSON form and empty LinkedList fallback as getAlsoDataAndDetail; this is the list
        // check validates and save_getTS34List reads first.
        return JsonUtils.fromJson(getString(SP_KEY_SELL_DATA_DETAIL,null),new TypeToken<ArrayList<OrderDetailProductEntity_MPU>>(){}.getType(),new LinkedList<OrderDetailProductEntity_MPU>());
    }

    public void setSaleDataAndDetail(List<OrderDetailProductEntity_MPU> productInfos)
    {
        if(productInfos == null || productInfos.isEmpty())
        {
            remove(SP_KEY_SELL_DATA_DETAIL);
        }
        else
        {
            putString(SP_KEY_SELL_DATA_DETAIL, JsonUtils.toJson(productInfos));
        }
        commit();
    }

    @Nullable
    public ScannedSkuHolder getScannedSkuHolder()
    {
        // Null when none is stored, and then save marks every detail row as not scanned.
        return getObjectFromJson("ScannedSkuHolder",ScannedSkuHolder.class);
    }

    public void setScannedSkuHolder(@Nullable ScannedSkuHolder holder)
    {
        putObjectAsJson("ScannedSkuHolder",holder).commit();
    }

    public String getTotalAmount()
    {
        // The amount is normalized with NumberUtils.getPrice on read as well as on write.
        return NumberUtils.getPrice(getString(SP_KEY_TOTAL,null));
    }

    public void setTotalAmount( String totalAmount)
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(totalAmount))
        {
            remove(SP_KEY_TOTAL);
        }
        else
        {
            putString(SP_KEY_TOTAL,NumberUtils.getPrice(totalAmount));
        }
        commit();
    }

    /**
     * Cache of the stored total info, loaded on the first read; setTotalInfo updates cache and
     * store together so they stay in step, and a stored null is looked up again on each read.
     */
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo;
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfo()
    {
        if(mTotalInfo == null)
        {
            mTotalInfo = getObjectFromJson("TotalInfo",ProductTotalInfoHelper.TotalInfo4All.class);
        }
        return mTotalInfo;
    }

    public void setTotalInfo(@Nullable ProductTotalInfoHelper.TotalInfo4All totalInfo)
    {
        mTotalInfo = totalInfo;
        putObjectAsJson("TotalInfo",totalInfo).commit();
    }

    @Override
    public Boolean save(Context context, Bundle args) throws Exception
    {
        ScannedSkuHolder scannedSkuHolder = getScannedSkuHolder();
        // The header id comes from the visit record id and a seed of the work step id's hash plus
        // 92; the TS34, MS93 and MS94 ids are all derived from it.
        String ms92Id = RandomUtils.getFixedUUID(getVisitRecordID(args),getWorkStepId(args).hashCode() + 92);
        MS92_DeliveryOrderEntity ms92 = save_getMS92(args, ms92Id);
        // Must run before save_Ms92AndTs34_saveAndUpload, because it writes the order total into
        // ms92.
        List<TS34_DeliveryOrderDetailEntity> ts34List = save_getTS34List(scannedSkuHolder, ms92Id,  ms92);
        // With no row of positive count nothing is written or queued and save returns false.
        if(ts34List.isEmpty())
        {
            return false;
        }
        save_Ms92AndTs34_saveAndUpload(context, getVisitRecordID(args), ms92, ts34List);
        // In CheXiao mode a status record and its detail are also stored and queued for upload
        // under the same visit record id, with MS94 copying the status key of MS93.
        if(VSfaConfig.isTheCheXiaoMode())
        {
            MS93_DeliveryOrderStatusEntity ms93 = save_getMS93(ms92Id);
            new MS93_DeliveryOrderStatusEntity.Dao(mContext).save(ms93);
            SyncTaskManager.createUploadData(getVisitRecordID(args), "MS93_DeliveryOrderStatus", ms93.getTID());
            MS94_DeliveryOrderStatusDetailEntity ms94 = save_getMS94(ms93);
            new MS94_DeliveryOrderStatusDetailEntity.Dao(mContext).save(ms94);
            SyncTaskManager.createUploadData(getVisitRecordID(args), "MS94_DeliveryOrderStatusDetail", ms94.getTID());
        }
        return true;
    }

    protected void save_Ms92AndTs34_saveAndUpload(Context context, String visitRecordID, MS92_DeliveryOrderEntity ms92, List<TS34_DeliveryOrderDetailEntity> ts34List) throws Exception
    {
        // Each record is saved locally before its upload task is created; the detail rows go
        // through sortSave and are queued as one batch keyed by TID.
        new MS92_DeliveryOrderEntity.DAO(mContext).save(ms92);
        SyncTaskManager.createUploadData(visitRecordID,"MS92_DeliveryOrder","TID", Collections.singletonList(ms92));
        new TS34_DeliveryOrderDetailEntity.DAO(mContext).sortSave(ts34List);
        SyncTaskManager.createUploadData(visitRecordID,"TS34_DeliveryOrderDetail","TID", ts34List);
    }

    @NonNull
    private MS92_DeliveryOrderEntity save_getMS92(Bundle args, String ms92Id)
    {
        // Account, person and maker fields all come from the last login, and the maker, order and
        // delivery times each read the inner clock separately; the total sum is left for
        // save_getTS34List to fill.
        MS92_DeliveryOrderEntity ms92 = new MS92_DeliveryOrderEntity();
        ms92.setTID(ms92Id);
        ms92.setIsDelete("0");
        ms92.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms92.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms92.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms92.setMakerAccountID(ms92.getAccountID());
        ms92.setMakerPersonName(ms92.getPersonName());
        ms92.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setCustomerID(getCustomerId(args));
        ms92.setCustomerName(getCustomerName(args));
        ms92.setVisitID(getVisitRecordID(args));
        ms92.setOrderSource("01");
        ms92.setOrderNumber(getOrderNumber());
        ms92.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setDeliveryOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms92.setRemark(getRemark());
        ms92.setOrderType(getOrderType());
        ms92.setREQDeliverDate(null);
        return ms92;
    }

    @NonNull
    private MS93_DeliveryOrderStatusEntity save_getMS93(String ms92Id)
    {
        MS93_DeliveryOrderStatusEntity ms93 = new MS93_DeliveryOrderStatusEntity();
        // Its id is seeded with ms92Id and 93, and the status key comes from the lessee default
        // for all-in-one orders.
        ms93.setTID(RandomUtils.getFixedUUID(ms92Id,93));
        ms93.setIsDelete("0");
        ms93.setDeliveryOrderID(ms92Id);
        ms93.setOrderStatusKey(CM01_LesseeCM.getDefaultStatus4Ms93AllInOne());
        ms93.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        return ms93;
    }

    @NonNull
    private MS94_DeliveryOrderStatusDetailEntity save_getMS94(MS93_DeliveryOrderStatusEntity ms93)
    {
        MS94_DeliveryOrderStatusDetailEntity ms94 = new MS94_DeliveryOrderStatusDetailEntity();
        // Seeded with the order id and 94, parallel to MS93; the status value is looked up from
        // the status key MS93 carries.
        ms94.setTID(RandomUtils.getFixedUUID(ms93.getDeliveryOrderID(),94));
        ms94.setIsDelete("0");
        ms94.setDeliveryOrderID(ms93.getDeliveryOrderID());
        ms94.setOrderStatusKey(ms93.getOrderStatusKey());
        ms94.setOrderStatusValue(C051.getOrderStatusValue(ms93.getOrderStatusKey()));
        ms94.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms94.setOperatePersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms94.setRemark("");
        ms94.setFailedTypeKey(null);
        ms94.setFailedTypeReason(null);
        return ms94;
    }

    @NonNull
    protected List<TS34_DeliveryOrderDetailEntity> save_getTS34List(ScannedSkuHolder scannedSkuHolder, String ms92Id, MS92_DeliveryOrderEntity ms92)
    {
        List<TS34_DeliveryOrderDetailEntity> ts34List = new ArrayList<>();
        // Sale rows come first and then the other list, and index runs across both so every row
        // gets a distinct seed under the same ms92Id.
        List<OrderDetailProductEntity_MPU> saleList = new LinkedList<>();
        saleList.addAll(getSaleDataAndDetail());
        saleList.addAll(getAlsoDataAndDetail());
        if(saleList.isEmpty())
        {
            return ts34List;
        }
        int index = 0;
        BigDecimal totalSum = BigDecimal.ZERO;
        for(OrderDetailProductEntity_MPU productUse:saleList)
        {
            List<OrderUseTypeDetailProduct_MPU> childList = productUse.getSubItems();
            if(childList == null || childList.isEmpty()){continue;}
            for(OrderUseTypeDetailProduct_MPU parent:childList)
            {
                for(ProductUnit productInfo:parent.getUnits())
                {
                    // Units with a zero, negative or unparseable count produce no row.
                    if(Utils.obj2int(productInfo.getProductCount(),-1) <= 0)
                    {
                        continue;
                    }
                    TS34_DeliveryOrderDetailEntity ts34 = new TS34_DeliveryOrderDetailEntity();
                    ts34List.add(ts34);
                    ts34.setTID(RandomUtils.getFixedUUID(ms92Id, index++));
                    ts34.setIsDelete("0");
                    ts34.setOrderID(ms92Id);
                    ts34.setRemark(parent.getRemark());
                    ts34.setUseTypeKey(parent.getUseTypeKey());
                    ts34.setStockSatus(parent.getStockStatus());
                    ts34.setSpec(productInfo.getSpec());
                    ts34.setProductID(productInfo.getProductID());
                    ts34.setProductUnit(productInfo.getProductUnit());
                    ts34.setProductName(productInfo.getProductName());
                    if("10".equals(parent.getUseTypeKey()))
                    {//类型为10,则保存的数量设置为负
                        // Use type "10" stores the count negated and truncated to an int: "3"
                        // becomes "-3" and "2.5" becomes "-2".
                        ts34.setCount(String.valueOf(Utils.obj2BigDecimal(productInfo.getProductCount()).multiply(BigDecimal.valueOf(-1)).intValue()));
                    }else
                    {
                        ts34.setCount(productInfo.getProductCount());
                    }
                    ts34.setPrice(productInfo.getProductPrice());
                    // The sum uses the stored, possibly negated count, so a type "10" row of 3 at
                    // price 4 gives -12 before NumberUtils.getPrice and lowers the order total;
                    // gift or unpriced rows get a null sum.
                    ts34.setSum(parent.isHadValidPriceAndNotGiftType() ? //有单价且非赠送 就按照单价计算
                            NumberUtils.getPrice(Utils.obj2BigDecimal(ts34.getCount()).multiply(Utils.obj2BigDecimal(productInfo.getProductPrice()))) :
                            null//否则置空
                    );
                    totalSum = totalSum.add(Utils.obj2BigDecimal(ts34.getSum()));
                    // Source type "1" marks a SKU found in the scanned holder; a null holder, as
                    // in the online check, gives "0" on every row.
                    ts34.setSourceType(scannedSkuHolder != null && scannedSkuHolder.contains(productInfo.getSKU()) ? "1" : "0");
                }
            }
        }
        // The running total of the row sums, normalized with NumberUtils.getPrice, becomes the
        // header total.
        ms92.setTotalSum(NumberUtils.getPrice(totalSum));
        return ts34List;
    }

}
