/*
 * Lets the user create an order for one customer, keeping the chosen customer in a cache so a
 * later start can resume the draft. start() reopens this screen when the cache already holds a
 * customer JSON. Otherwise it clears the cache and sends the user to customer selection, which is
 * told to open this class next. onCreate fixes mCustomerEntityJson from the cache or the incoming
 * Intent before the base activity starts. save() turns the adapter's selected products into an
 * order header plus detail rows, stores them, queues both for upload under one sync group and
 * starts the upload service.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.WorkBySelectCustomerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkCustomerEntity;

/**
 * 添加订单的界面
 */
public final class OrderAddActivity_JML_XLSB extends JMLXLSB_AddOrEditActivity
{
    /**
     * Customer JSON from the cache or the launching Intent. getCustomerEntity parses it lazily
     * into mCustomerEntity.
     */
    private String mCustomerEntityJson;
    private WorkCustomerEntity mCustomerEntity;

    /**
     * A draft counts as present when the shared cache holds a non-blank customer JSON.
     */
    private static boolean isHadSelectedCustomer()
    {
        JMLXLSB_ListAdapter.InnerCache innerCache = new JMLXLSB_ListAdapter.InnerCache("JMLXLSB_AddOrEditActivity");
        return !TextUtils.isEmptyOrOnlyWhiteSpace(innerCache.getSelectedCustomerEntityJson());
    }

    public static void start(Context context)
    {
        if(isHadSelectedCustomer()){
            // The resume path opens this screen directly, with no customer extra.
            ToastEx.showLong("已恢复临时保存信息");
            context.startActivity(new Intent(context, OrderAddActivity_JML_XLSB.class));
        }else {
            // A fresh order first clears leftover cache contents, then asks for a customer.
            cleanCache();
            Intent intent = new Intent(context, WorkBySelectCustomerActivity.class);
            // These extras tell the selection screen which activity to launch after a pick, and to
            // close itself afterwards.
            intent.putExtra("选择一个客户之后需要跳转到下一个Activity的Class.getName()",
                    OrderAddActivity_JML_XLSB.class.getName());
            intent.putExtra("选择好客户后是否自动Finish掉界面.", true);
            context.startActivity(intent);
        }
    }

    @NonNull
    private String getCustomerID()
    {
        return getCustomerEntity().getCustomerID();
    }

    @NonNull
    private java.lang.String getCustomerName()
    {
        return getCustomerEntity().getCustomerName();
    }

    @NonNull
    private String getCustomerEntityJson()
    {
        return mCustomerEntityJson;
    }

    @NonNull
    private WorkCustomerEntity getCustomerEntity()
    {
        // Parsed once, on first use. Later changes to mCustomerEntityJson do not update the cached
        // entity.
        if(mCustomerEntity == null)
        {
            mCustomerEntity = JsonUtils.fromJson(getCustomerEntityJson(), WorkCustomerEntity.class);
        }
        return mCustomerEntity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        JMLXLSB_ListAdapter.InnerCache innerCache = new JMLXLSB_ListAdapter.InnerCache("JMLXLSB_AddOrEditActivity");
        // On a first launch, the customer from the Intent is written to the cache so a later
        // start() can resume. When the cache already has one, it wins over the Intent.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(innerCache.getSelectedCustomerEntityJson())) {
            innerCache.setSelectedCustomerEntityJson(mCustomerEntityJson = getIntent().getStringExtra("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)"));
        }else {
            mCustomerEntityJson = innerCache.getSelectedCustomerEntityJson();
        }
        // The customer JSON is set before super.onCreate, so setup run by the base class already
        // has a customer to read.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isInEditMode()
    {
        // Marks this subclass as the add mode of the shared add/edit screen.
        return false;
    }

    @Override
    public void onCreate_OnOrgIdSelected()
    {
        super.onCreate_OnOrgIdSelected();
        // The title becomes the work label followed by the customer name in parentheses.
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_xlsb),getCustomerName()));
    }

    @Override
    protected void save()
    {
        try {
            String selectedOrgId = mAdapter.getSelectedOrgId();
            // The header is built from the customer, the selected organisation, the device serial
            // number and the total amount as currently displayed.
            MS30_Order ms30_orderEntity = OrderFragment_JML_XLSB.onSave_getOrderEntity(
                    null,
                    getCustomerID(),
                    getCustomerName(),
                    selectedOrgId,
                    VSfaConfig.getSerialNumber(),
                    getTextView(R.id.txvTotalAmount).getText().toString(),
                    1
            );

            // Sized to the SKU count, but it can hold up to two rows per SKU: the SKU itself and
            // its big-unit product.
            List<TS08_OrderDetailEntity> detailEntityList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
            ProductEntity productEntity;
            TS08_OrderDetailEntity detailEntity;
            for(String productId : mAdapter.mSelectedSKUList){
                // 保存所选SKU本身
                if (mAdapter.mSelectedProductIdAndCountMap.containsKey(productId)) {
                    productEntity = mAdapter.mProductIdAndEntityMap.get(productId);

                    detailEntity = OrderFragment_JML_XLSB.onSave_getOrderDetailEntity(
                            productEntity,
                            mAdapter.mSelectedProductIdAndCountMap.get(productId).intValue(),
                            Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0)
                    );
                    // A null detail is skipped. Each kept row is linked to the header through its
                    // TID.
                    if(detailEntity != null) {
                        detailEntity.setOrderID(ms30_orderEntity.getTID());
                        detailEntityList.add(detailEntity);
                    }
                }

                // 保存该SKU对应的大单位商品
                String bigProductIdBySKU = mAdapter.getBigProductIdBySKU(productId);
                // A big-unit product is saved only when the SKU maps to one and that product also
                // has a selected count.
                if(bigProductIdBySKU != null && mAdapter.mSelectedProductIdAndCountMap.containsKey(bigProductIdBySKU)) {
                    productEntity = mAdapter.mProductIdAndEntityMap.get(bigProductIdBySKU);

                    detailEntity = OrderFragment_JML_XLSB.onSave_getOrderDetailEntity(
                            productEntity,
                            mAdapter.mSelectedProductIdAndCountMap.get(bigProductIdBySKU).intValue(),
                            Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0)
                    );
                    if(detailEntity != null) {
                        detailEntity.setOrderID(ms30_orderEntity.getTID());
                        detailEntityList.add(detailEntity);
                    }
                }
            }
            // One group ID ties the header upload and the detail uploads to a single upload run.
            final String syncGroupID = RandomUtils.getRrandomUUID();

            // The header is stored and queued by its TID before the details are stored and queued
            // by their TID column.
            new MS30_Order.OrderDao(getApplicationContext()).saveOrder(Collections.singletonList(ms30_orderEntity));
            SyncTaskManager.createUploadData(getApplicationContext(), syncGroupID, MS30_Order.TABLE_NAME,ms30_orderEntity.getTID());

            new TS08_OrderDetailEntity.OrderDetailEntityDao(getApplicationContext()).save(detailEntityList);
            SyncTaskManager.createUploadData(getApplicationContext(), syncGroupID, "TS08_OrderDetail", "TID", detailEntityList);

            // Uploading starts only after both tables are stored and queued under syncGroupID.
            SyncService.startUploadDataService(getApplicationContext(), "OrderAdd", syncGroupID);
            // Clears the adapter's cache once the order and its details are stored.
            mAdapter.mCache.clear();

            ToastEx.makeTextAndShowLong("保存成功!");
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            LogEx.e("JMLXLSB_AddOrEditActivity", "onSave", e);
            MessageUtils.showErrorMessageBox(this, "保存时出现未知异常", "可到手机异常诊断界面上传诊断日志，方便技术人员排查具体问题\n"+e.getMessage(),false);
        }
    }
}
