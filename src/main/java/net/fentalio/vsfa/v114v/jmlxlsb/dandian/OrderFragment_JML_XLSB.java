/*
 * Runs one step of a work flow in which the user builds an order: org managers pick an
 * organization, then products are added by scanning, searching or a product selection screen, and
 * totals are shown on screen. The views are wired to a JMLXLSB_CommonAdapter, which holds the
 * selected SKUs, their counts and the product map. Results from the three child screens come back
 * through onActivityResult and are told apart by request code. On save, the adapter state is
 * cached and checked, and then either an error list or an order with its detail rows goes to an
 * OrderManager_JML_XLSB, stored under the customer ID.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_CommonAdapter;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_SelectOrgActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;

public class OrderFragment_JML_XLSB extends WorkBaseFragment {
    public static final String TAG = "OrderFragment_JML_XLSB";
    /**
     * Created on first use by getManager, so read it only through that method.
     */
    private OrderManager_JML_XLSB mManager;
    /**
     * The three request codes tell the child screens apart in onActivityResult, so they must stay
     * distinct from each other.
     */
    public static final int REQUEST_CODE_ADDPRODUCT = 10000;
    public static final int REQUEST_CODE_BAR_CODE_NUM = 20000;
    public final static int REQUEST_CODE_SELECT_ORG_ID = 30000;
    /**
     * Stays null until onCreateViewEx builds it, which is why the save and cache paths check it
     * first.
     */
    @Nullable
    private JMLXLSB_CommonAdapter mAdapter;

    /**
     * On the first call, parses the work-template JSON stored in the fragment arguments under the
     * key shown and builds the manager from the template's TID. Later calls return the same
     * instance.
     */
    @NonNull
    private OrderManager_JML_XLSB getManager() {
        if(null == mManager) {
            MS137_WorkTemplateEntity workTemplateEntity = JsonUtils.fromJson(getArguments().getString("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON"),
                    MS137_WorkTemplateEntity.class);
            mManager = new OrderManager_JML_XLSB(workTemplateEntity.getTID());
        }
        return mManager;
    }

    /**
     * The product-selection result goes to the adapter, the scan result goes into the search box,
     * and an organization choice reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_ADDPRODUCT:
                if(mAdapter!=null)
                    mAdapter.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_CODE_BAR_CODE_NUM:
                EditText editText = getEditText(R.id.edSearch);
                // Setting the text fires the search box's TextWatcher, so the list is filtered by
                // the scanned code. The cursor is then moved to the end of the text.
                editText.setText(QrScanHelper.onResult(requestCode, resultCode, data));
                editText.setSelection(editText.getText().toString().length());
                break;
            case REQUEST_CODE_SELECT_ORG_ID:
                // A cancelled organization pick keeps the current organization and data.
                if(resultCode != Activity.RESULT_OK) return;
                String selectedOrgID = data.getStringExtra("SelectedOrgID");
                mAdapter.setSelectedOrgId(selectedOrgID);
                // Persisting the ID lets the next creation of this fragment restore the same
                // organization. initData then reloads the list for it.
                VSfaConfig.setUserSelectedOrgIdAtJMLXLSB(selectedOrgID);
                getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
                mAdapter.initData();
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootLayout = inflater.inflate(R.layout.jml_xlsb_add_work_step, container, false);
        // 适配器

        mAdapter = new JMLXLSB_CommonAdapter(getContext()){
            @Override
            protected void onTotalAmountChanged(String totalAmount){
                OrderFragment_JML_XLSB.this.getTextView(R.id.txvTotalAmount).setText(totalAmount);
            }

            @Override
            protected void onFenChengAmountChanged(String fenChengAmount){
                OrderFragment_JML_XLSB.this.getTextView(R.id.txvFenChengAmount).setText(fenChengAmount);
            }
        };

        // 第一步：选择组织
        if (MS03_OrganizationEntity.isOrgManager()) {
            // A blank stored ID leaves the adapter's own default organization in place.
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getUserSelectedOrgIdAtJMLXLSB()))
                mAdapter.setSelectedOrgId(VSfaConfig.getUserSelectedOrgIdAtJMLXLSB());
            getTextView(R.id.txvSelectOrg).setVisibility(View.VISIBLE);
            getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
            getTextView(R.id.txvSelectOrg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mSelectedSKUList.size() > 0) {// 如果选择产品完毕，就不允许再切换组织了
                        MessageUtils.showOkMessageBox(getActivity(),
                                TextUtils.getString(R.string.h1003), TextUtils.getString(R.string.h1184));
                        return;
                    }
                    Intent intent = new Intent(getContext(), JMLXLSB_SelectOrgActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_ORG_ID);
                }
            });
        } else {
            // Non-managers never get a selector. Scanning and adding then depend on the adapter
            // already having an organization.
            getView(R.id.txvSelectOrg).setVisibility(View.GONE);
        }

        // 第二步：扫码选择产品
        // 扫码
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning and adding products both require a non-blank selected organization.
                // Without one, a short toast is shown instead.
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId()))
                    QrScanHelper.startForResult(OrderFragment_JML_XLSB.this.mFragment, REQUEST_CODE_BAR_CODE_NUM);
                else
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1186));
            }
        });

        // 第三步：搜索产品，并选择产品
        // 搜索
        EditText editText = getEditText(R.id.edSearch);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters with the whole current text, not only the changed part.
                if (mAdapter != null)
                    mAdapter.filter(s.toString());
            }
        });

        // 选择产品
        getView(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())) {
                    Intent intent = new Intent(getContext(), OrderSelectProductActivity.class);
                    // The selection screen gets a blank customer ID, the SKUs already chosen and,
                    // as its allowed list, the IDs of every product in the adapter's map.
                    intent.putExtra("CustomerID","");
                    intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);
                    intent.putStringArrayListExtra("\u5ba2\u6237\u53ef\u4ee5\u552e\u5356\u7684\u4ea7\u54c1ID\u5217\u8868", new ArrayList<>(mAdapter.mProductIdAndEntityMap.keySet()));
                    startActivityForResult(intent, REQUEST_CODE_ADDPRODUCT);
                } else
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1186));

            }
        });

        // 列表
        ListViewEx listView = (ListViewEx) getView(R.id.new_lv_order_list);
        listView.setAdapter(mAdapter);
        // Shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(getView(R.id.ll_vehicle_empty));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();// 在滚动的时候，隐藏键盘
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Data is loaded before cached selections are restored. Totals are recomputed only after
        // the restore, so they reflect the restored counts before the list is redrawn.
        mAdapter.initData();
        mAdapter.restoreFromCache();
        mAdapter.refreshTotalAmount();
        mAdapter.refresh();

        return rootLayout;
    }

    /**
     * Switching away from this page saves the step, so data is kept without an explicit save
     * action.
     */
    @Override
    public void onPageUnSelected() {
        onSave();
    }

    @Override
    public void onSave() {
        if (getView() == null || mAdapter == null) return;
        if (getView() != null) {
            getView().clearFocus();
        }

        // The manager is cleared on every save before anything is set. The cache is written even
        // when the check below then fails.
        getManager().clear();
        save2cache();

        List<String> errorList = mAdapter.checkIsOk4Save();
        // With any error, only the error list is stored for this customer and no order is built.
        if (!errorList.isEmpty()) {
            getManager().setErrorList(getCustomerID(), errorList);
            return;
        }

        String SelectOrgID = mAdapter.getSelectedOrgId();
        // The order amount comes from the displayed total text, not from a fresh calculation.
        MS30_Order Order =  MS30_Order.onSave_getOrderEntity(getVisitRecordID(),
                getCustomerID(), getCustomerName(),
                SelectOrgID,
                VSfaConfig.getSerialNumber(),
                getTextView(R.id.txvTotalAmount).getText().toString(), 1);
        //获取SKU对应的订单详情实体
        List<TS08_OrderDetailEntity> OrderDetailList = new ArrayList<>(mAdapter.mSelectedSKUList.size());
        // Each selected SKU can produce a row for itself and a row for its SPU, each only if that
        // ID has a count. For example, SKU A with count 3 whose SPU B has count 1 gives rows A×3
        // and B×1. Each row is priced by getCurrentPrice, and a price that cannot be converted
        // becomes 0.
        for (String SkuId : mAdapter.mSelectedSKUList) {

            if (mAdapter.mSelectedProductIdAndCountMap.containsKey(SkuId)) {
                ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(SkuId);//SKU的实体
                TS08_OrderDetailEntity orderDetail = TS08_OrderDetailEntity.onSave_getOrderDetailEntity(productEntity,
                        mAdapter.mSelectedProductIdAndCountMap.get(SkuId).intValue(),
                        Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0)
                        );
                // Entries for which the factory returns null are skipped, and every row kept is
                // linked to the order's TID.
                if (orderDetail != null) {
                    orderDetail.setOrderID(Order.getTID());
                    OrderDetailList.add(orderDetail);
                }
            }
            //获取SPU对应的订单详情实体
            final String BigProductId = mAdapter.getBigProductIdBySKU(SkuId);
            if (BigProductId != null && mAdapter.mSelectedProductIdAndCountMap.containsKey(BigProductId)) {
                ProductEntity productEntity = mAdapter.mProductIdAndEntityMap.get(BigProductId);//SPU的实体
                TS08_OrderDetailEntity orderDetail = TS08_OrderDetailEntity.onSave_getOrderDetailEntity(productEntity,
                        mAdapter.mSelectedProductIdAndCountMap.get(BigProductId).intValue(),
                        Utils.obj2double(mAdapter.getCurrentPrice(productEntity),0)
                        );
                if (orderDetail != null) {
                    orderDetail.setOrderID(Order.getTID());
                    OrderDetailList.add(orderDetail);
                }
            }

        }
        // The single order is wrapped in a one-element list and stored under the customer ID, next
        // to its detail rows.
        getManager().setOrderEntity(getCustomerID(), Collections.singletonList(Order));
        getManager().setOrderDetailEntityList(getCustomerID(), OrderDetailList);
    }

    /**
     * Caching here keeps the selections across instance-state saves as well as page switches.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        save2cache();
    }

    /**
     * Does nothing before the view and adapter exist.
     */
    private void save2cache() {
        if (mAdapter != null) {
            mAdapter.save2cache();
        }
    }

}
