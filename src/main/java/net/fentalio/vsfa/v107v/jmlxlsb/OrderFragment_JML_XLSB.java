/*
 * Order-entry work step: it shows the products picked for the visited customer and lets a
 * dealer-organization manager choose a dealer. Users can scan a code into the search box, add
 * products from a picker screen, and turn the selection into one order with its detail rows when
 * saving. onCreateViewEx builds the list adapter, wires each control, then loads the data and
 * restores cached state. Results from other screens are routed by request code in
 * onActivityResult. onSave, which also runs when the page is left, clears the manager, caches the
 * adapter, validates, and then hands the built order and details to the manager under the customer
 * ID.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class OrderFragment_JML_XLSB extends WorkBaseFragment {
    public static final String TAG = "OrderFragment_JML_XLSB";
    //region InnerState
    public static final String INNER_STATE_MODEL_NAME = "OrderFragment_JML_XLSB";
    /**
     * Clears the adapter's inner cache under the same model name that onCreateViewEx passes to the
     * adapter, so a later restoreFromCache finds nothing from a previous visit.
     */
    public static void cleanCache(){
        new JMLXLSB_ListAdapter.InnerCache(INNER_STATE_MODEL_NAME).clear();
    }
    //endregion InnerState

    private OrderManager_JML_XLSB mManager;
    /**
     * Builds one detail row with a fresh UUID and no order ID; onSave attaches the order TID
     * afterwards. The sum is count times price passed through NumberUtils.getPrice, e.g. count 3
     * at 2.5 gives a sum built from 7.5.
     */
    public static TS08_OrderDetailEntity onSave_getOrderDetailEntity(ProductEntity entity,int count,double currentPrice) {
        TS08_OrderDetailEntity orderDetailEntity = new TS08_OrderDetailEntity();
        orderDetailEntity.setTID(RandomUtils.getRrandomUUID());
        orderDetailEntity.setIsDelete("0");
        orderDetailEntity.setOrderID(null);
        orderDetailEntity.setProductID(entity.getTID());
        orderDetailEntity.setProductName(entity.getProductName());
        orderDetailEntity.setProductUnit(entity.getProductUnit());
        orderDetailEntity.setSpec(entity.getSpec());
        orderDetailEntity.setCount(NumberUtils.getInt(count));
        orderDetailEntity.setPrice(NumberUtils.getPrice(currentPrice));
        orderDetailEntity.setSum(NumberUtils.getPrice(count * currentPrice));

        orderDetailEntity.setUseTypeKey("01");
        return orderDetailEntity;
    }

    /**
     * The order number is the serial number plus the index padded to two digits below 10. For
     * example, serial "S" with index 1 gives "S01" and index 12 gives "S12". Account and person
     * IDs come from the login entity, so a user must be logged in.
     */
    public static MS30_Order onSave_getOrderEntity(
            String visitRecordID,
            String customerID,
            String customerName,
            String dealerID,
            String serialNumber,
            String totalAmount,
            int index
    ) {

        String indexWithFormat = index < 10 ? ("0" + index) : ("" + index);
        MS30_Order orderEntity = new MS30_Order();
        orderEntity.setTID(RandomUtils.getRrandomUUID());
        orderEntity.setIsDelete("0");
        orderEntity.setVisitRecordID(visitRecordID);
        orderEntity.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        orderEntity.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());
        orderEntity.setCustomerID(customerID);
        orderEntity.setCustomerName(customerName);
        orderEntity.setOrderNumber(serialNumber + indexWithFormat);
        orderEntity.setOrderDate(VSfaInnerClock.getCurrentDateTime4DB());
        orderEntity.setOrderSource("1");
        orderEntity.setOrderStatusKey("01");
        orderEntity.setDealerID(dealerID);
        orderEntity.setTotalSum(totalAmount);
        orderEntity.setREQDeliverDate(null);
        orderEntity.setRemark(null);
        return orderEntity;
    }

    @Nullable
    private JMLXLSB_ListAdapter mAdapter;
    /**
     * Created lazily from the work-template JSON in the fragment arguments, and only its TID is
     * used. The arguments must carry that key, since the parsed entity is dereferenced directly.
     */
    private OrderManager_JML_XLSB getManager() {
        if (mManager == null) {
            MS137_WorkTemplateEntity dataEntity = JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
            mManager = new OrderManager_JML_XLSB(dataEntity.getTID());
        }
        return mManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000 is the product picker started by the add button, 20000 is the QR scanner, and
        // 30000 is the dealer picker.
        switch (requestCode){
            case 10000:
                if(mAdapter!=null) mAdapter.onActivityResult(requestCode,resultCode,data);
                break;
            case 20000:
                EditText editText = getEditText(R.id.edSearch);
                // Setting the text fires the search box's TextWatcher, so the scanned code
                // immediately filters the list; the cursor is then moved to the end of the text.
                editText.setText(QrScanHelper.onResult(requestCode, resultCode, data));
                editText.setSelection(editText.getText().toString().length());
                break;
            case 30000:
                // A cancelled dealer pick leaves the current dealer and data untouched.
                if(resultCode != Activity.RESULT_OK) return;
                String userSelectedOrgID=data.getStringExtra("SelectedOrgID");
                mAdapter.setSelectedOrgId(userSelectedOrgID);
                // The choice is persisted so that onCreateViewEx restores it the next time the
                // view is built; initData then reloads the list for the new dealer.
                VSfaConfig.setUserSelectedOrgIdAtJMLXLSB(userSelectedOrgID);
                getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
                mAdapter.initData();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.jml_xlsb_add_work_step, parent, false);

        //**region mAdapter的创建和初始化
        mAdapter = new JMLXLSB_ListAdapter(getContext(),INNER_STATE_MODEL_NAME) {
            @Override
            protected void setTotalAmount(String text) {
                OrderFragment_JML_XLSB.this.getTextView(R.id.txvTotalAmount).setText(text);
            }
            @Override
            protected void setFenChengAmount(String text) {
                OrderFragment_JML_XLSB.this.getTextView(R.id.txvFenChengAmount).setText(text);
            }
        };
        if(JMLXLSB_ListAdapter.isOrgManager()){//判断当前是不是经销商管理员,如果是,则显示经销商选择
            // A blank stored ID is ignored, leaving whatever dealer the adapter starts with.
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getUserSelectedOrgIdAtJMLXLSB())){
                mAdapter.setSelectedOrgId(VSfaConfig.getUserSelectedOrgIdAtJMLXLSB());
            }
            getTextView(R.id.txvSelectOrg).setVisibility(View.VISIBLE);
            getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
            getTextView(R.id.txvSelectOrg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //产品清单不为空时,提示并不允许重新选择经销商
                    if(mAdapter.mSelectedSKUList.size()>0){
                        MessageUtils.showOkMessageBox(getActivity(), "不能选择经销商", "因为产品清单不为空.");
                        return;
                    }
                    Intent intent=new Intent(getContext(), JMLXLSB_SelectOrgActivity.class);
                    startActivityForResult(intent,30000);
                }
            });
        }else {
            // Non-managers get no selector, yet scanning and adding still require getSelectedOrgId
            // to be non-blank, so the adapter must supply it for them.
            getView(R.id.txvSelectOrg).setVisibility(View.GONE);
        }
        //endregion mAdapter的创建和初始化

        //region扫码
        getView(R.id.btn_scan_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning is refused until a dealer is chosen.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())) {
                    ToastEx.makeTextAndShowShort("尚未选择经销商");
                    return;
                }
                QrScanHelper.startForResult(OrderFragment_JML_XLSB.this, 20000);
            }
        });
        // region 搜索框
        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore  
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore  
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every change, whether typed or set by a scan result.
                if (mAdapter != null) {
                    mAdapter.filter(s.toString());
                }
            }
        });
        //endregion 搜索框
        // R.id.btn_add_product 添加产品
        getView(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())) {
                    ToastEx.makeTextAndShowShort("尚未选择经销商");
                    return;
                }
                // Passes the CustomerID extra as an empty string, the current selection, and the
                // IDs the adapter's product map holds as sellable; the picker's result comes back
                // under request code 10000.
                Intent intent = new Intent(getContext(), OrderSelectProductActivity_JMLXLSB.class);
                intent.putExtra("CustomerID", "");
                intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);
                intent.putStringArrayListExtra("客户可以售卖的产品ID列表",new ArrayList<String>(mAdapter.mProductIdAndEntityMap.keySet()));
                startActivityForResult(intent, 10000);
            }
        });
        // endregion 添加产品

        //region  mAdapter的绑定和首次加载
        ListViewEx listView = (ListViewEx) getView(R.id.new_lv_order_list);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(getView(R.id.ll_vehicle_empty));
        // Any scroll-state change hides the soft keyboard, so an open quantity editor does not
        // cover the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // ignore
            }
        });
        // restoreFromCache runs after initData so cached selections are applied to the freshly
        // loaded data; totals are then recomputed before the list is redrawn.
        mAdapter.initData();
        mAdapter.restoreFromCache();
        mAdapter.refreshTotalAmount();
        mAdapter.refresh();
        //endregion mAdapter的绑定和首次加载
        return rootView;
    }

    @Override
    public void onPageUnSelected() {
        // Leaving the page saves it, so switching steps never drops entered quantities.
        onSave();
    }

    @Override
    public void onSave() {
        // Before the view exists there is nothing to save.
        if (getView() == null || mAdapter == null) return;
        if (getView() != null) {
            // Clearing focus commits the value still being typed into an input box before it is
            // read.
            getView().clearFocus();//让正在编辑的输入框失去焦点,以完成最后的编辑
        }
        // Clearing first means that a failed validation leaves only the error list in the manager
        // and no order from an earlier save.
        getManager().clear();
        // The cache is written before validation, so input that is still invalid survives the next
        // restore.
        save2cache();
        List<String> errors = mAdapter.checkIsOk4Save();
        if (!errors.isEmpty()) {
            getManager().setErrorList(getCustomerID(), errors);
            return;
        }
        String selectedOrgId=mAdapter.getSelectedOrgId();
        //Step 1. 保存订单数据.
        MS30_Order order = onSave_getOrderEntity(getVisitRecordID(), getCustomerID(), getCustomerName(),
                selectedOrgId,//经销商机构ID
                VSfaConfig.getSerialNumber(),//流水号
                getTextView(R.id.txvTotalAmount).getText().toString(),//总的付款额
                1);//第几个订单

        //Step 2. 保存订单详情数据.
        List<TS08_OrderDetailEntity> orderDetailArr = new ArrayList<>(mAdapter.mSelectedSKUList.size());
        for (String skuID : mAdapter.mSelectedSKUList) {
            if (mAdapter.mSelectedProductIdAndCountMap.containsKey(skuID)) {
                ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(skuID);
                TS08_OrderDetailEntity orderDetailEntity = onSave_getOrderDetailEntity(productEntity,mAdapter.mSelectedProductIdAndCountMap.get(skuID).intValue(), Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0));
                if (orderDetailEntity != null) {
                    orderDetailEntity.setOrderID(order.getTID());
                    orderDetailArr.add(orderDetailEntity);
                }
            }
            String bigSkuID=mAdapter.getBigProductIdBySKU(skuID);//获取大箱的SKU
            if(bigSkuID!=null &&mAdapter.mSelectedProductIdAndCountMap.containsKey(bigSkuID)){
                ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(bigSkuID);
                TS08_OrderDetailEntity orderDetailEntity = onSave_getOrderDetailEntity(productEntity,mAdapter.mSelectedProductIdAndCountMap.get(bigSkuID).intValue(), Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0));
                if (orderDetailEntity != null) {
                    orderDetailEntity.setOrderID(order.getTID());
                    orderDetailArr.add(orderDetailEntity);
                }
            }
        }
        // Both lists are keyed by customer ID, and the order is wrapped as a single-element list.
        getManager().setOrderEntity(getCustomerID(), Collections.singletonList(order));
        getManager().setOrderDetailEntityList(getCustomerID(), orderDetailArr);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also caches the adapter when the system saves instance state, so selections outlive
        // recreation of the fragment.
        save2cache();
    }

    private void save2cache() {
        if (mAdapter != null) mAdapter.save2cache();
    }

}
