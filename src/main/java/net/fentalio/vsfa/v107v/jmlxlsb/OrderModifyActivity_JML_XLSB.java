/*
 * Edits an existing order in place of the original. The order header arrives as a parcelable
 * Intent extra. Its detail lines are loaded once from the database by the header's TID and used to
 * seed the adapter's selected SKUs and per-product counts. On save it builds a new header, keeping
 * the old order number, and builds new lines from the adapter state, then soft-deletes the
 * original header. It queues upload records for the old header, the new header and the lines under
 * one sync GUID and starts the upload service.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * 订单修改窗口
 */
public final class OrderModifyActivity_JML_XLSB extends JMLXLSB_AddOrEditActivity {
    public static final String INTENT_EXTRA_KEY_ORDER_ENTITY = "用于Intent传递的订单头";

    private List<TS08_OrderDetailEntity> mOrderDetailEntityList;
    private MS30_Order mOrderEntity;

    /**
     * 添加根据当前请求，发起活动
     *
     * @param context     需要的上下文参数
     * @param orderEntity 需要的参数
     */
    public static void start(Context context, MS30_Order orderEntity) {
        cleanCache();
        Intent intent = new Intent(context, OrderModifyActivity_JML_XLSB.class);
        // FLAG_ACTIVITY_NEW_TASK is required when the context passed in is not an Activity, such
        // as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_EXTRA_KEY_ORDER_ENTITY, orderEntity);
        context.startActivity(intent);
    }

    @Override
    protected String getEditOrgId() {
        // The organisation being edited is taken from the original order's dealer ID, not from any
        // fresh selection.
        return getSelectedOrgId();
    }

    @Override
    protected boolean isInEditMode() {
        return true;
    }

    @NonNull
    private List<TS08_OrderDetailEntity> getOrderDetailEntityList() {
        // The list is lazily loaded once and then reused, so later database changes are not seen
        // by this activity instance.
        if (mOrderDetailEntityList == null) {
            // This depends on getOrderEntity, so the Intent must carry the order extra before the
            // first call.
            mOrderDetailEntityList = new TS08_OrderDetailEntity.OrderDetailEntityDao(this).getListDetailByOrderID(getOrderEntity().getTID());
        }
        return mOrderDetailEntityList;
    }

    @NonNull
    private MS30_Order getOrderEntity() {
        // The header is read from the launching Intent on first use and cached in the field
        // afterwards.
        if (mOrderEntity == null) {
            mOrderEntity = getIntent().getParcelableExtra(INTENT_EXTRA_KEY_ORDER_ENTITY);
        }
        return mOrderEntity;
    }

    @NonNull
    private String getSelectedOrgId() {
        return getOrderEntity().getDealerID();
    }

    @Override
    protected void initData() {
        // Adapter initialisation runs before the loop, which reads mProductIdAndEntityMap. A
        // detail whose product ID is absent from that map yields a null entity.
        mAdapter.initData();
        for (TS08_OrderDetailEntity detailEntity : getOrderDetailEntityList()) {
            //1.获取产品
            String productId = detailEntity.getProductID();
            ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(productId);
            // In both branches the result equals the product's SKU string. For example, product
            // "P2" with SKU "P1" gives "P1", grouping small and big unit lines under one SKU.
            String sku = productEntity.getSKU().equals(productId) ? productId : productEntity.getSKU();
            // The check keeps a SKU listed once when both its small and big unit products appear
            // as detail lines.
            if (!mAdapter.mSelectedSKUList.contains(sku)) {
                mAdapter.mSelectedSKUList.add(sku);
            }
            //2.获取其他数量
            mAdapter.mSelectedProductIdAndCountMap.put(productId, Utils.obj2BigDecimal(detailEntity.getCount(), 0.0));
        }
    }

    @Override
    public void onCreate_OnOrgIdSelected() {
        super.onCreate_OnOrgIdSelected();
        // The title becomes the work label followed by the customer name in parentheses, e.g.
        // "Label(Customer)".
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_xlsb), getOrderEntity().getCustomerName()));

    }

    /**
     * 将当前订单保存
     */
    @Override
    protected void save() {
        try {
            // The organisation comes from the adapter's current selection, which is what the new
            // header and prices are built against.
            String selectedOrgId = mAdapter.getSelectedOrgId();
            //订单主表
            MS30_Order orderEntity = OrderFragment_JML_XLSB.onSave_getOrderEntity(getOrderEntity().getVisitRecordID(), getOrderEntity().getCustomerID(), getOrderEntity().getCustomerName(), selectedOrgId, VSfaConfig.getSerialNumber(), getTextView(R.id.txvTotalAmount).getText().toString(), 1);
            orderEntity.setOrderNumber(getOrderEntity().getOrderNumber());
            //订单从表
            List<TS08_OrderDetailEntity> orderDetailEntityList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
            // Each SKU can produce up to two lines: first the product whose ID equals the SKU,
            // then the big unit product mapped from it.
            for (String sku : mAdapter.mSelectedSKUList) {
                //先获取装件
                if (mAdapter.mSelectedProductIdAndCountMap.containsKey(sku)) {
                    ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(sku);
                    // The count is truncated by intValue, e.g. 2.7 becomes 2. An unparsable price
                    // becomes 0.
                    TS08_OrderDetailEntity orderDetailEntity = OrderFragment_JML_XLSB.onSave_getOrderDetailEntity(productEntity, mAdapter.mSelectedProductIdAndCountMap.get(sku).intValue(), Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0D));
                    // A null detail from the builder is skipped rather than saved.
                    if (orderDetailEntity != null) {
                        orderDetailEntity.setOrderID(orderEntity.getTID());
                        orderDetailEntityList.add(orderDetailEntity);
                    }
                }
                //再获取大件
                String bigProductId = mAdapter.getBigProductIdBySKU(sku);
                // SKUs with no big unit mapping get only the first line.
                if (bigProductId != null) {
                    if (mAdapter.mSelectedProductIdAndCountMap.containsKey(bigProductId)) {
                        ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(bigProductId);
                        TS08_OrderDetailEntity orderDetailEntity = OrderFragment_JML_XLSB.onSave_getOrderDetailEntity(productEntity, mAdapter.mSelectedProductIdAndCountMap.get(bigProductId).intValue(), Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0D));
                        if (orderDetailEntity != null) {
                            orderDetailEntity.setOrderID(orderEntity.getTID());
                            orderDetailEntityList.add(orderDetailEntity);
                        }
                    }
                }
            }
            //3.订单缓存生成结束，开始保存到数据库
            String SyncGuid = RandomUtils.getRrandomUUID();//本次修改采用同一个Guid来同步
            //3.1先删除原有的数据
            // The new header and lines are saved before the original is soft-deleted; a failure
            // soft-deletes the new header instead, so the original order stays intact.
            new MS30_Order.OrderDao(getApplicationContext()).saveOrder(Collections.singletonList(orderEntity));
            // The original header is soft-deleted only after the new lines are saved successfully.
            try {
                new TS08_OrderDetailEntity.OrderDetailEntityDao(getApplicationContext()).save(orderDetailEntityList);
                DBHelper.execSQLByArgs("UPDATE MS30_Order SET IsDelete = 1 WHERE TID = ?1", new Object[]{getOrderEntity().getTID()});
            } catch (Exception e) {
                DBHelper.execSQLByArgs("UPDATE MS30_Order SET IsDelete = 1 WHERE TID = ?1", new Object[]{orderEntity.getTID()});
                // Rethrowing sends control to the outer catch, so no upload is queued and the
                // activity stays open.
                throw e;
            }
            // The original header is queued too, so its IsDelete flag reaches the server.
            SyncTaskManager.createUploadData(getApplicationContext(),SyncGuid, "MS30_Order",getOrderEntity().getTID());
            //3.2保存订单主表
            SyncTaskManager.createUploadData(getApplicationContext(),SyncGuid, "MS30_Order", orderEntity.getTID());
            //3.3保存订单从表
            SyncTaskManager.createUploadData(getApplicationContext(),SyncGuid, "TS08_OrderDetail", "TID", orderDetailEntityList);

            // Uploading starts only after all three records are queued under the shared GUID.
            SyncService.startUploadDataService(getApplicationContext(),"OrderEdit",SyncGuid);//开启上传任务
            mAdapter.mCache.clear();//清理数据
            ToastEx.makeTextAndShowLong("保存成功!");
            // RESULT_OK tells the caller the order was replaced.
            setResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
            // Failures after the inner try leave the rows already written in place; only the
            // message is shown.
            LogEx.e("JMLXLSB_AddOrEditActivity", "onSave", ex);
            MessageUtils.showErrorMessageBox(this, "保存时出现未知异常", "可到手机异常诊断界面上传诊断日志，方便技术人员排查具体问题\n" + ex.getMessage(), false);
        }
    }
}
