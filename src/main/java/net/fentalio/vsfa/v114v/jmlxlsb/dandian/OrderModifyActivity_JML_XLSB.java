/*
 * Edits an existing order. It reads the order header passed in the launching Intent and loads that
 * order's detail rows. It then fills the inherited adapter's selected SKUs and per-product counts,
 * so the shared add-or-edit screen opens already filled in. On save it writes a brand new header
 * and new detail rows that keep the old order number, and marks the old header deleted. Both
 * headers and the new details are queued for upload under one sync batch id.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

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
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_StateManager;

/**
 * Edit mode is fixed to true, and the organisation is always the dealer of the order being edited
 * rather than one picked on screen.
 */
public final class OrderModifyActivity_JML_XLSB extends JMLXLSB_AddOrEditActivity {
    /**
     * The same key is used by start() to write the extra and by getOrderEntity() to read it, so
     * the two must stay identical.
     */
    public static final String INTENT_EXTRA_KEY_ORDER_ENTITY = "用于Intent传递的订单头";
    private MS30_Order mOrderEntity;
    private List<TS08_OrderDetailEntity> mOrderDetailEntityList;

    /**
     * Clears the shared state cache before launching so selections left from an earlier add or
     * edit screen do not carry over. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
     * screen.
     */
    public static void start(Context from, MS30_Order orderEntity)
    {
        JMLXLSB_StateManager.cleanCache();
        Intent intent = new Intent(from, OrderModifyActivity_JML_XLSB.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_EXTRA_KEY_ORDER_ENTITY, orderEntity);
        from.startActivity(intent);
    }

    @Override
    protected boolean isInEditMode() {
        return true;
    }

    @Override
    protected String getEditOrgId() {
        return getSelectedOrgId();
    }

    @NonNull
    private List<TS08_OrderDetailEntity> getOrderDetailEntityList() {
        // Loaded from the database once per activity instance, by the original order's TID; later
        // calls reuse the same list.
        if(mOrderDetailEntityList ==null) {
            mOrderDetailEntityList = new TS08_OrderDetailEntity.OrderDetailEntityDao(this).getListDetailByOrderID(getOrderEntity().getTID());
        }
        return mOrderDetailEntityList;
    }

    @NonNull
    private MS30_Order getOrderEntity() {
        // Read from the Intent on first use and kept afterwards, so every caller sees the same
        // original header.
        if(mOrderEntity ==null) {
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
        // The adapter's data must be loaded first, because the loop below looks each detail's
        // product up in mProductIdAndEntityMap.
        mAdapter.initData();
        //加载订单信息
        for(TS08_OrderDetailEntity orderDetailEntity:getOrderDetailEntityList())
        {
            String productId = orderDetailEntity.getProductID();
            ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(productId);
            // The selection list is keyed by SKU, so a small-unit row and a big-unit row of the
            // same item land under one entry, while the count map keeps each product id's count
            // separately.
            String sku = productEntity.getSKU().equals(productId)?productId: productEntity.getSKU();//productId可能是小单位也可能是大单位
            // Keeps each SKU once when both of its units appear among the details.
            if(!mAdapter.mSelectedSKUList.contains(sku)){
                mAdapter.mSelectedSKUList.add(sku);
            }
            // Count is stored as a string and parsed to BigDecimal, with 0.0 used when it cannot
            // be read.
            mAdapter.mSelectedProductIdAndCountMap.put(productId, Utils.obj2BigDecimal(orderDetailEntity.getCount(),0.0));
        }
    }

    @Override
    public void onCreate_OnOrgIdSelected() {
        super.onCreate_OnOrgIdSelected();
        // The title is the work label followed by the customer name in parentheses, for example
        // "Label(Customer)".
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)",
                getString(R.string.label_work_jml_xlsb),
                getOrderEntity().getCustomerName()));
    }

    @Override
    protected void save() {
        try {
            String dealerID = mAdapter.getSelectedOrgId();

            // The header is built fresh, so it gets its own TID. Only the visit and customer
            // fields come from the original, and the total is read from the on-screen amount text.
            MS30_Order orderEntity = MS30_Order.onSave_getOrderEntity(
                    getOrderEntity().getVisitRecordID(),
                    getOrderEntity().getCustomerID(),
                    getOrderEntity().getCustomerName(),
                    dealerID,
                    VSfaConfig.getSerialNumber(),
                    getTextView(R.id.txvTotalAmount).getText().toString(),
                    1);
            // Reusing the original order number makes the new header stand for the same order.
            orderEntity.setOrderNumber(getOrderEntity().getOrderNumber());//修改订单

            List<TS08_OrderDetailEntity> orderDetailEntityList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
            // Each SKU yields up to two rows: one for its own product id and one for its big-unit
            // product, each only when it has a count. For example, 6 small plus 1 big gives two
            // rows.
            for(String sku: mAdapter.mSelectedSKUList){
                if(mAdapter.mSelectedProductIdAndCountMap.containsKey(sku)){
                    ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(sku);
                    // intValue() drops any fraction of the BigDecimal count, so 2.7 is saved as 2.
                    TS08_OrderDetailEntity orderDetailEntity = TS08_OrderDetailEntity.onSave_getOrderDetailEntity(
                            productEntity,
                            mAdapter.mSelectedProductIdAndCountMap.get(sku).intValue(),
                            Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0.0));
                    if(orderDetailEntity!=null) {
                        // Detail rows point at the new header's TID, not the original one.
                        orderDetailEntity.setOrderID(orderEntity.getTID());
                        orderDetailEntityList.add(orderDetailEntity);
                    }
                }
                // Null when the SKU has no big unit, in which case only the small-unit row above
                // can be added.
                String bigProductID = mAdapter.getBigProductIdBySKU(sku);
                if(bigProductID != null){
                    if(mAdapter.mSelectedProductIdAndCountMap.containsKey(bigProductID)) {
                        ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(bigProductID);
                        TS08_OrderDetailEntity orderDetailEntity = TS08_OrderDetailEntity.onSave_getOrderDetailEntity(
                                productEntity,
                                mAdapter.mSelectedProductIdAndCountMap.get(bigProductID).intValue(),
                                Utils.obj2double(mAdapter.getCurrentPrice(productEntity), 0.0));
                        if (orderDetailEntity != null) {
                            orderDetailEntity.setOrderID(orderEntity.getTID());
                            orderDetailEntityList.add(orderDetailEntity);
                        }
                    }
                }
            }

            // One batch id is shared by all three upload entries and passed to the upload service.
            String tid_syncCache = RandomUtils.getRrandomUUID();
            // The header is saved first. If the detail save then fails, the catch below marks this
            // new header deleted and rethrows, so the original order stays active.
            new MS30_Order.OrderDao(getApplicationContext()).saveOrder(Collections.singletonList(orderEntity));
            try {
                new TS08_OrderDetailEntity.OrderDetailEntityDao(getApplicationContext()).save(orderDetailEntityList);
                // The original header is marked deleted only after the details are saved, so the
                // new order replaces it only on full success.
                DBHelper.execSQLByArgs("UPDATE MS30_Order SET IsDelete = 1 WHERE TID = ?1", new Object[]{getOrderEntity().getTID()});
            } catch (Exception e) {
                DBHelper.execSQLByArgs("UPDATE MS30_Order SET IsDelete = 1 WHERE TID = ?1", new Object[]{orderEntity.getTID()});
                throw e;
            }
            // The original header's TID is queued so its deleted state is uploaded, then the new
            // header, then the new details keyed by their TID column.
            SyncTaskManager.createUploadData(getApplicationContext(), tid_syncCache,
                    "MS30_Order", getOrderEntity().getTID());//先删除原来的

            SyncTaskManager.createUploadData(getApplicationContext(),tid_syncCache,
                    "MS30_Order",orderEntity.getTID());

            SyncTaskManager.createUploadData(getApplicationContext(),tid_syncCache,
                    TS08_OrderDetailEntity.TABLE_NAME,"TID",orderDetailEntityList);

            SyncService.startUploadDataService(getApplicationContext(),"OrderEdit", tid_syncCache);
            // The adapter cache is cleared only after a successful save, before the screen closes
            // with RESULT_OK.
            mAdapter.mCache.clear();
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            LogEx.e("JMLXLSB_AddOrEditActivity", "onSave", e);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + e.getMessage(), false);
        }
    }

}
