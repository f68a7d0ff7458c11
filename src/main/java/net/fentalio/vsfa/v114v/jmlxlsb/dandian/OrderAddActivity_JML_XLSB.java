/*
 * Creates a new order for one customer. start either opens this screen directly when
 * JMLXLSB_StateManager already holds a selected customer, or first sends the user through the
 * customer picker, which is told to open this class next. onCreate resolves the customer JSON from
 * that shared state or from the launching intent before the base screen is built, and the title
 * then shows the customer's name. save turns the adapter's selected SKUs and counts into an order
 * header plus detail lines, stores both locally, queues them under one upload batch ID and starts
 * the upload service.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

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
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type03.WorkBySelectCustomerActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_StateManager;

/**
 * Add-mode screen: product data, selection maps and prices come from the inherited mAdapter, while
 * this class supplies the customer and the saving logic.
 */
public final class OrderAddActivity_JML_XLSB extends JMLXLSB_AddOrEditActivity
        {
    /**
     * Raw customer JSON, set in onCreate before super.onCreate runs; mCustomerEntity is parsed
     * from it on first use and then reused.
     */
    private String mCustomerEntityJson;
    private WorkCustomerEntity mCustomerEntity;

    /**
     * With a customer already in state, a long toast is shown and this screen opens at once.
     * Otherwise the state cache is cleared and the picker is opened with two extras: the class to
     * open after a pick, and true so the picker closes itself.
     */
    public static void start(Context context)
    {
        if(JMLXLSB_StateManager.isHadSelectedCustomer())
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1199));
            context.startActivity(new Intent(context, OrderAddActivity_JML_XLSB.class));
        }
        else
        {
            JMLXLSB_StateManager.cleanCache();
            Intent intent = new Intent(context, WorkBySelectCustomerActivity.class);
            intent.putExtra("选择一个客户之后需要跳转到下一个Activity的Class.getName()", OrderAddActivity_JML_XLSB.class.getName());
            intent.putExtra("选择好客户后是否自动Finish掉界面.", true);
            context.startActivity(intent);
        }
    }

            @NonNull
            private WorkCustomerEntity getCustomerEntity() {
                if(mCustomerEntity == null)
                {
                    mCustomerEntity = JsonUtils.fromJson(getCustomerEntityJson(),WorkCustomerEntity.class);
                }
                return mCustomerEntity;
            }

            @NonNull
            private String getCustomerEntityJson() {
                return mCustomerEntityJson;
            }

    @NonNull private String getCustomerID()
    {
        return getCustomerEntity().getCustomerID();
    }

    @NonNull private String getCustomerName()
    {
        return getCustomerEntity().getCustomerName();
    }

    @Override
    protected boolean isInEditMode(){
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
            {
                // The stored customer takes priority over the intent extra; only when the state
                // has none is the extra read and written back into the state.
                JMLXLSB_StateManager stateManager = new JMLXLSB_StateManager();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(stateManager.getSelectedCustomerEntityJson()))
                {
                    mCustomerEntityJson = getIntent().getStringExtra("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)");
                    stateManager.setSelectedCustomerEntityJson(mCustomerEntityJson);
                }
                else
                {
                    mCustomerEntityJson = stateManager.getSelectedCustomerEntityJson();
                }
                // Called last so the customer JSON is already set if base setup reaches hooks such
                // as onCreate_OnOrgIdSelected, which read the customer name.
                super.onCreate(savedInstanceState);
            }

    @Override
    public void onCreate_OnOrgIdSelected()
            {
        super.onCreate_OnOrgIdSelected();
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)",getString(R.string.label_work_jml_xlsb),getCustomerName()));
            }

    @Override
    protected void save()
            {
                try
                {
                    // The header takes the selected org, the device serial number and the total
                    // exactly as shown in txvTotalAmount.
                    String selectedOrgId = mAdapter.getSelectedOrgId();
                    final String customerID = getCustomerID();
                    final String customerName = getCustomerName();
                    MS30_Order orderEntity = MS30_Order.onSave_getOrderEntity(null, customerID, customerName, selectedOrgId,
                                       VSfaConfig.getSerialNumber(), getTextView(R.id.txvTotalAmount).getText().toString(),
                                       1);

                    // Sized for one line per SKU, but each SKU can yield two lines, small unit and
                    // big unit, so the list may grow past this.
                    List<TS08_OrderDetailEntity> orderDetailEntityList = new ArrayList<TS08_OrderDetailEntity>(mAdapter.mSelectedSKUList.size());
                    for (String selectedSkuProductId : mAdapter.mSelectedSKUList)
                    {
                        // A SKU gets a line only if it has a count; a missing or unparsable price
                        // becomes 0 through obj2double.
                        if (mAdapter.mSelectedProductIdAndCountMap.containsKey(selectedSkuProductId))
                        {
                            ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(selectedSkuProductId);
                            TS08_OrderDetailEntity orderDetailEntity = TS08_OrderDetailEntity.onSave_getOrderDetailEntity(productEntity,
                                    mAdapter.mSelectedProductIdAndCountMap.get(selectedSkuProductId).intValue(),
                                    Utils.obj2double(mAdapter.getCurrentPrice(productEntity), 0)
                            );
                            // Null results from the factory are dropped; kept lines are tied to
                            // the header through its TID.
                            if (orderDetailEntity != null)
                            {
                                orderDetailEntity.setOrderID(orderEntity.getTID());
                                orderDetailEntityList.add(orderDetailEntity);
                            }
                        }


                        // The big unit is checked independently: SKU S with count 3 and its big
                        // product B with count 2 gives two lines, while only B counted gives just
                        // B's line.
                        String bigProductID = mAdapter.getBigProductIdBySKU(selectedSkuProductId);
                        if (bigProductID != null && mAdapter.mSelectedProductIdAndCountMap.containsKey(bigProductID))
                        {
                            ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(bigProductID);
                            TS08_OrderDetailEntity orderDetailEntity = TS08_OrderDetailEntity.onSave_getOrderDetailEntity(productEntity,
                                    mAdapter.mSelectedProductIdAndCountMap.get(bigProductID).intValue(),
                                    Utils.obj2double(mAdapter.getCurrentPrice(productEntity), 0)
                            );
                            if (orderDetailEntity != null)
                            {
                                orderDetailEntity.setOrderID(orderEntity.getTID());
                                orderDetailEntityList.add(orderDetailEntity);
                            }
                        }
                    }

                    // One GUID groups the header upload task, the detail upload task and the
                    // service start into one batch; the header is saved and queued before its
                    // details.
                    String guid = RandomUtils.getRrandomUUID();
                    new MS30_Order.OrderDao(getApplicationContext()).saveOrder(Collections.singletonList(orderEntity));
                    SyncTaskManager.createUploadData(getApplicationContext(), guid, "MS30_Order", orderEntity.getTID());
                    new TS08_OrderDetailEntity.OrderDetailEntityDao(getApplicationContext())
                            .save(orderDetailEntityList);
                    SyncTaskManager.createUploadData(getApplicationContext(), guid, "TS08_OrderDetail", "TID", orderDetailEntityList);
                    SyncService.startUploadDataService(getApplicationContext(), "OrderAdd", guid);
                    mAdapter.mCache.clear();
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                    setResult(RESULT_OK);
                    finish();
                }
                catch (Exception ex)
                {
                    // Any exception from building, saving or queuing lands here; the screen stays
                    // open, sets no result and shows the exception message appended to the error
                    // text.
                    LogEx.e("JMLXLSB_AddOrEditActivity", "onSave", ex);
                    MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
                }
            }

        }
