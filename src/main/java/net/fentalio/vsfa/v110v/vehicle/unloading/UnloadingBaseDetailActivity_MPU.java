/*
 * Builds a detail screen for one unloading plan: optional vehicle, warehouse and delivery-person
 * pickers, a product tree list, a totals bar, and action buttons chosen by a status code passed in
 * the intent. Subclasses supply the plan in mExtraBundleEntity, then call invokeDetail, which
 * fetches the plan's detail rows from the server and hands each JSON row to the subclass parser.
 * mListLoadVehicleBill is shared by the list adapter and by printing, and mTotalInfo feeds both
 * the totals bar and the summary print. Cancel and unapprove each ask for confirmation, call the
 * server, and on success finish with RESULT_OK.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.LoadDeliveryEntity;
import net.fentalio.vsfa.v002v.entity.LoadVehicleEntity;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v002v.entity.VehicleProductDetailEntity_MPU;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper4Detail;
import net.fentalio.vsfa.v007v.print.ApplyForBillDetailPrintTemplate;
import net.fentalio.vsfa.v007v.print.Print2ImageHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.WebApi4UnApproveLoadOrUnload;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadDeliveryPersonAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.LoadVehicleAdapter;
import net.fentalio.vsfa.v110v.vehicle.adapter.SelectWareHouseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses must implement changeName, onRightBtnClick and the per-row JSON parser; the rest of
 * the screen logic lives here.
 */
@SuppressLint("Registered")
public abstract class UnloadingBaseDetailActivity_MPU extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Read in onCreate to pick which buttons show; only the values "01", "02" and "03" change
     * anything.
     */
    public static final String EXTRA_INTENT_OF_BILL_STATU_KEY = "还货单状态key";
    public static final String EXTRA_INTENT_IS_APPLY_RETURN_KEY = "是否申请还货操作key";
    public static final String EXTRA_INTENT_ON_VHEICLE_UNINSTALL_JSON = "接受外界传递的卸货json对象";
    public static final String EXTRA_INTENT_IS_ONLY_SHOW = "还货单是否只能查看";
    public TextView txvTitle;
    public Button btnRight;
    public AutoCompleteTextView edtVehicleNumber;
    public AutoCompleteTextView edtPickWareHouse;
    public AutoCompleteTextView edtDelivery;
    public NLevelRecyclerTreeView mListView;
    /**
     * Built over mListLoadVehicleBill, so rows added to that list appear only after refresh() is
     * called.
     */
    protected UnloadingDetailAdapter_MPU mInnerAdapter;
    protected LinearLayout layoutShowApplyFor;
    protected Button btnApplyCancel;

    /**
     * Server response envelope whose Data holds the detail rows as a JSON text, not as parsed
     * objects.
     */
    public static class AsyncResponseGiveBackChildDetail extends AsyncBaseEntity<ResponseGiveBackDetail> {
    }

    public static class ResponseGiveBackDetail {
        /**
         * JSON array text; each element is passed to the subclass parser in
         * invokeDetail_onAsyncGetInterfaceCompleted.
         */
        public String UnloadVehiclePlanDetails;
    }
    public List<LoadVehicleEntity> mLoadVehicles = new ArrayList<>();
    public List<LoadDeliveryEntity> mDeliveryPersons = new ArrayList<>();
    public LoadVehicleAdapter mVehicleAdapter;
    public LoadDeliveryPersonAdapter mDeliveryPersonAdapter;
    public SelectWareHouseAdapter mWareHouseAdapter;
    public List<WareHouseEntity> mWareHouseEntities;
    public LoadDeliveryEntity mSelectDeliveryPerson;
    public LoadVehicleEntity mSelectVehicle;
    protected WareHouseEntity mSelectWareHouse;
    protected final ProductTotalInfoHelper4Detail mTotalInfo = new ProductTotalInfoHelper4Detail();
    protected VehicleGiveBackEntity mExtraBundleEntity;
    protected Map<String, VehicleProductDetailEntity_MPU> mPidStatusUseTypeKeyAndEntityMap = new LinkedHashMap<>();
    /**
     * The single list behind both mInnerAdapter and startPrintWithDetail; swapping in a new list
     * object would leave the adapter showing the old one.
     */
    protected List<VehicleProductDetailEntity_MPU> mListLoadVehicleBill = new ArrayList<>();

    protected boolean is_with_out_bill_operate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vehicle_loading_detail);
        this.findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        this.txvTitle = (TextView) this.findViewById(R.id.txvTitle);
        this.btnRight = (Button) this.findViewById(R.id.btnRight);
        this.btnRight.setOnClickListener(new OnNoRepeatClickListener(this));

        // The vehicle row is hidden, but its field is still given an adapter and listeners, so a
        // selection would still set mSelectVehicle through onItemClick.
        final View layVehicle = this.findViewById(R.id.layVehicle);
        layVehicle.setVisibility(View.GONE);
        ((TextView)this.findViewById(R.id.txvVehicle)).setText(TextUtils.getString(R.string.z2087));
        this.edtVehicleNumber = (AutoCompleteTextView) this.findViewById(R.id.edtVehicleNumber);
        // Not focusable, so a tap does not open the keyboard; it reaches onClick, which opens the
        // list with showDropDown instead of relying on typed text.
        this.edtVehicleNumber.setFocusable(false);
        this.edtVehicleNumber.setFocusableInTouchMode(false);
        this.edtVehicleNumber.setOnClickListener(new OnNoRepeatClickListener(this));
        this.edtVehicleNumber.setThreshold(1);
        this.mVehicleAdapter = new LoadVehicleAdapter(this, this.mLoadVehicles);
        this.edtVehicleNumber.setAdapter(this.mVehicleAdapter);
        this.edtVehicleNumber.setOnItemClickListener(this);

        ((TextView)this.findViewById(R.id.txvWarehouseName)).setText(R.string.label_HuanProdutStock);
        this.edtPickWareHouse = (AutoCompleteTextView) this.findViewById(R.id.edtPickWareHouse);
        this.edtPickWareHouse.setThreshold(1);
        this.edtPickWareHouse.setFocusable(false);
        this.edtPickWareHouse.setFocusableInTouchMode(false);
        this.edtPickWareHouse.setOnClickListener(new OnNoRepeatClickListener(this));
        // The warehouse choices are loaded from the local DAO once, when the screen is created,
        // and are not reloaded later.
        this.mWareHouseEntities = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();
        this.mWareHouseAdapter = new SelectWareHouseAdapter(this, mWareHouseEntities);
        this.edtPickWareHouse.setAdapter(mWareHouseAdapter);
        this.edtPickWareHouse.setOnItemClickListener(this);

        // The delivery-person row is hidden too; onClick has no branch for this field's id, so a
        // tap on it does nothing.
        final View laySenfPerson = this.findViewById(R.id.laySenfPerson);
        laySenfPerson.setVisibility(View.GONE);
        this.edtDelivery = (AutoCompleteTextView) this.findViewById(R.id.edtSendPerson);
        this.edtDelivery.setThreshold(1);
        this.edtDelivery.setFocusable(false);
        this.edtDelivery.setFocusableInTouchMode(false);
        this.edtDelivery.setOnClickListener(new OnNoRepeatClickListener(this));
        this.mDeliveryPersonAdapter = new LoadDeliveryPersonAdapter(this, mDeliveryPersons);
        this.edtDelivery.setAdapter(mDeliveryPersonAdapter);
        this.edtDelivery.setOnItemClickListener(this);

        this.mListView = (NLevelRecyclerTreeView) this.findViewById(R.id.listView);

        initView_TongJiBar();
        this.layoutShowApplyFor = findViewById(R.id.layoutShowApplyFor);
        // Visible by default; only status "03" hides it again below.
        this.layoutShowApplyFor.setVisibility(View.VISIBLE);

        final TextView printButton = findViewById(R.id.btnPrint);
        Print2ImageHelper.autoSetPrintButtonText(printButton);
        printButton.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // The print menu calls startPrint with either null for a full product detail or a
                // ProductTotalInfoHelper4Detail for a summary print.
                mTotalInfo.showPrintMenu(mContext, UnloadingBaseDetailActivity_MPU.this::startPrint);
            }
        });

        btnApplyCancel = findViewById(R.id.btnApplyCancel);

        // valueOfNoNull is needed because a switch on a null String throws NullPointerException; a
        // missing extra then matches no case and leaves the buttons as the layout defines them.
        String extraUnloadBillStatus = TextUtils.valueOfNoNull(getIntent().getStringExtra(EXTRA_INTENT_OF_BILL_STATU_KEY));
        //按还货单状态设置按钮
        switch (extraUnloadBillStatus) {
            // Status "01": the right button stays, and the apply button becomes a cancel that asks
            // for confirmation first.
            case "01": {
                btnApplyCancel.setVisibility(View.VISIBLE);
                btnApplyCancel.setText(TextUtils.getString(R.string.label_vehicle_load_apply_cancel));
                btnApplyCancel.setOnClickListener(view -> onCancelClick());
                break;
            }
            case "02": {
                btnRight.setVisibility(View.GONE);
                // Unapprove is offered only if the unapprove web API is enabled and the current
                // role has the Approval permission on menu "XC01"; otherwise the apply button is
                // hidden.
                final boolean isApprovalEnable = WebApi4UnApproveLoadOrUnload.isEnable()
                        && MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("XC01", EOperationPermissions.Approval);
                if (isApprovalEnable) {
                    btnApplyCancel.setVisibility(View.VISIBLE);
                    btnApplyCancel.setText(TextUtils.getString(R.string.j1008));
                    btnApplyCancel.setOnClickListener(view -> onUnapproveClick());
                } else {
                    btnApplyCancel.setVisibility(View.GONE);
                }
                break;
            }
            // Status "03" hides both the right button and the whole apply area, which leaves the
            // screen view-only.
            case "03": {
                btnRight.setVisibility(View.GONE);
                layoutShowApplyFor.setVisibility(View.GONE);
                break;
            }
        }

        // Runs after the status switch, so any changes the subclass makes to titles or views take
        // effect over the defaults set above.
        changeName();

        // The list starts empty; rows come only from invokeDetail.
        this.mInnerAdapter = new UnloadingDetailAdapter_MPU(this, mListLoadVehicleBill);
        this.mListView.setAdapter(mInnerAdapter);
        // The listener returns true for every node click.
        this.mListView.setOnTreeNodeClickListener((itemView, node) -> true);
    }

    /**
     * Posts the plan ID; if mExtraBundleEntity is null, an empty body is sent. A null result means
     * a network failure (toast), a result flagged as an error shows the server Message, and
     * success sets RESULT_OK and closes the screen.
     */
    private void cancelBill() {
        JsonObject jsonObjectPost = new JsonObject();
        if (mExtraBundleEntity != null) {
            jsonObjectPost.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        }
        new AsyncGetInterface<>(this, "VehicleCall.UnloadVehiclePlan.Cancel", jsonObjectPost, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncEmptyEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncEmptyEntity entity) {
                if (entity == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (entity.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.label_Erro_Msg), entity.Message);
                } else {
                    ToastEx.makeTextAndShowLong(getString(R.string.label_SubmitSucMsg));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, AsyncEmptyEntity.class).execute();
    }

    /**
     * Shows the totals bar; a tap on the total count opens or closes its detail popup.
     */
    protected void initView_TongJiBar() {
        this.getView(R.id.bottomLine).setVisibility(View.VISIBLE);
        this.getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        OnNoRepeatClickListener.OnClickListener clickListener = new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        this.getView(R.id.txvTotalCount).setOnClickListener(clickListener);
    }

    /**
     * The view's tag holds the open state: the marker string means the popup is showing, and null
     * means it is closed. The popup's dismiss listener calls this method again, so an outside tap
     * clears the tag and resets the arrow through the else branch.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if (!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(mActivity, getView(R.id.bottomLine), getView(R.id.topLine), new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    initView_TongJiBar_toggleTotalCountDetail();
                }
            });
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    /**
     * Each view id gets its own branch, and any other id, such as the delivery field, is ignored.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.edtPickWareHouse) {
            edtPickWareHouse.showDropDown();
        } else if (viewId == R.id.edtVehicleNumber) {
            edtVehicleNumber.showDropDown();
        } else if (viewId == R.id.btnRight) {
            onRightBtnClick();
        } else if (viewId == R.id.btnLeft) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Finds the source by the adapter's exact class name. A subclass of one of these adapters
        // would not match and would be treated as the warehouse list.
        if (parent.getAdapter().getClass().getName().equals(LoadDeliveryPersonAdapter.class.getName())) {
            mSelectDeliveryPerson = (LoadDeliveryEntity) parent.getAdapter().getItem(position);
            edtDelivery.setText(mSelectDeliveryPerson.getPersonName());
            edtDelivery.setSelection(edtDelivery.length());
            edtDelivery.dismissDropDown();
            // Focus is turned on only after a pick is made; before that the field accepts taps
            // alone.
            this.edtDelivery.setFocusable(true);

        } else if (parent.getAdapter().getClass().getName().equals(LoadVehicleAdapter.class.getName())) {
            mSelectVehicle = (LoadVehicleEntity) parent.getAdapter().getItem(position);
            edtVehicleNumber.setText(mSelectVehicle.getVehicleNumber());
            edtVehicleNumber.setSelection(edtVehicleNumber.length());
            edtVehicleNumber.dismissDropDown();
            edtVehicleNumber.setFocusable(true);
        } else {
            // Any adapter other than the two above is assumed to be the warehouse adapter, and the
            // cast fails if it is not.
            mSelectWareHouse = (WareHouseEntity) parent.getAdapter().getItem(position);
            edtPickWareHouse.setText(mSelectWareHouse.getWarehouseName());
            edtPickWareHouse.setSelection(edtPickWareHouse.length());
            edtPickWareHouse.dismissDropDown();
            edtPickWareHouse.setFocusable(true);
        }
    }

    protected abstract void changeName();

    protected abstract void onRightBtnClick();

    /**
     * 请求接口获取数据
     */
    protected void invokeDetail() {
        // Does nothing if the subclass has not set mExtraBundleEntity first.
        if (mExtraBundleEntity == null) return;
        JsonObject jsonObjectPost = new JsonObject();
        jsonObjectPost.addProperty("UnloadVehiclePlanID", mExtraBundleEntity.getUnloadVehiclePlanID());
        new AsyncGetInterface<>(this, "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail",
                jsonObjectPost, this::invokeDetail_onAsyncGetInterfaceCompleted, AsyncResponseGiveBackChildDetail.class).execute();
    }

    /**
     * A null result means the network failed. The do/while(false) block lets an error result break
     * out to the message box below. When Data is missing the code falls through to the same box.
     * When Data is present every path returns inside the block: an empty string or an empty array
     * gives a toast, otherwise each element is parsed before the list and the totals text are
     * refreshed.
     */
    public void invokeDetail_onAsyncGetInterfaceCompleted(AsyncResponseGiveBackChildDetail resultEntity) {
        if (resultEntity == null) {
            ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
            return;
        }
        do {
            if (resultEntity.isResultHadError()) break;
            if (resultEntity.Data != null) {
                try {
                    if (TextUtils.isEmpty(resultEntity.Data.UnloadVehiclePlanDetails)) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetDataMsg));
                        return;
                    }
                    JSONArray jsonArray = new JSONArray(resultEntity.Data.UnloadVehiclePlanDetails);
                    if (jsonArray.length() == 0) {
                        ToastEx.makeTextAndShowLong(getString(R.string.label_NotGetOrderDetail));
                        return;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        invokeDetail_onAsyncGetInterfaceCompleted_parseProductDetail(jsonArray.getJSONObject(i));
                    }

                    mInnerAdapter.refresh();
                    getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
                } catch (Exception e) {
                    LogEx.e("获取提货单异常", e);
                    ToastEx.makeTextAndShowLong(getString(R.string.inf_error_json));
                }
                return;
            }
        } while (false);
        MessageUtils.showOkMessageBox(this, getString(R.string.label_Erro_Msg), resultEntity.Message);
    }

    /**
     * Called once per array element, in order. Throwing aborts the rest and shows the JSON error
     * toast.
     */
    protected abstract void invokeDetail_onAsyncGetInterfaceCompleted_parseProductDetail(JSONObject json) throws Exception;

    private void onCancelClick() {
        // Answering No only dismisses the dialog; Yes runs cancelBill.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_cancel,
                R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
                , R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        cancelBill();
                    }
                });
    }

    private void onUnapproveClick() {
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_unapprove, R.string.answer_no, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                // Sends the plan ID, or null if there is no plan entity. The callback sets
                // RESULT_OK and closes the screen.
                WebApi4UnApproveLoadOrUnload.requestOnline4Unload(getContext(), mExtraBundleEntity != null ? mExtraBundleEntity.getUnloadVehiclePlanID() : null, new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }


    /**
     * The header comes from mExtraBundleEntity, plus the logged-in person and the app's inner
     * clock as the operator and time. A null totalInfo prints every product line through
     * startPrintWithDetail. Otherwise only the summary is set and the product list is left empty.
     * Either way, the user then picks print or share.
     */
    public final void startPrint(@Nullable ProductTotalInfoHelper4Detail totalInfo) {

        final ApplyForBillDetailPrintTemplate applyForBillDetailPrintTemplate = new ApplyForBillDetailPrintTemplate(this, false);
        applyForBillDetailPrintTemplate.setInvoiceNumber(mExtraBundleEntity.getUnloadVehiclePlanNumber());
        applyForBillDetailPrintTemplate.setVehicleNumber(mExtraBundleEntity.getVehicleNumber());
        applyForBillDetailPrintTemplate.setWarehouseName(mExtraBundleEntity.getWarehouseName());
        applyForBillDetailPrintTemplate.setMakerPersonName(mExtraBundleEntity.getPersonName());

        applyForBillDetailPrintTemplate.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        applyForBillDetailPrintTemplate.setOptDateTime(VSfaInnerClock.getCurrentDate());

        if (totalInfo == null) {
            startPrintWithDetail(applyForBillDetailPrintTemplate);
        } else {
            applyForBillDetailPrintTemplate.setTotalInfo(totalInfo.getPrintInfo());
        }

        applyForBillDetailPrintTemplate.printNowAfterShowSelectPrintOrShareDialog(this);
    }

    /**
     * Builds the product lines and the totals from mListLoadVehicleBill; counts are cut to whole
     * numbers with intValue before they are compared and summed.
     */
    private void startPrintWithDetail(ApplyForBillDetailPrintTemplate applyForBillDetailPrintTemplate) {
        BigDecimal totalPrice = BigDecimal.ZERO;
        BigDecimal totalActualPrice = BigDecimal.ZERO;
        int totalCount = 0;
        int actualCount = 0;
        final List<ApplyForBillDetailPrintTemplate.Product> products = new ArrayList<>(mListLoadVehicleBill.size());

        for (final VehicleProductDetailEntity_MPU vehicleProductDetailEntity : mListLoadVehicleBill) {

            BigDecimal bigDecimalActualCount = Utils.obj2BigDecimal(vehicleProductDetailEntity.getActualCount());
            BigDecimal bigDecimalCount = Utils.obj2BigDecimal(vehicleProductDetailEntity.getCount());

            // A row is skipped only when both whole counts are zero or less; for example, count
            // 0.5 and actual 0 both become 0, so the row is dropped and adds nothing to the
            // totals.
            if (bigDecimalCount.intValue() <= 0 && bigDecimalActualCount.intValue() <= 0) {
                continue;
            }
            actualCount += bigDecimalActualCount.intValue();
            totalCount += bigDecimalCount.intValue();

            ApplyForBillDetailPrintTemplate.Product product = new ApplyForBillDetailPrintTemplate.Product();
            products.add(product);
            // The status label is looked up in the stock status map, so an unknown status key
            // gives a null label.
            product.Status = VSfaConfig.getStockSatusMap().get(vehicleProductDetailEntity.getStockSatus());
            product.Name = vehicleProductDetailEntity.getProductName();

            // When the lessee setting is on, the name is prefixed with the use type, as "[long
            // name]product name".
            if (CM01_LesseeCM.is装车申请是否需要显示UseType()) {
                product.Name = String.format("[%s]%s",
                        C042.getUseTypeLongName(vehicleProductDetailEntity.getUseTypeKey()),
                        product.Name);
            }
            product.ActualCount = NumberUtils.getInt(bigDecimalActualCount);
            product.Count = NumberUtils.getInt(bigDecimalCount);
            product.Unit = vehicleProductDetailEntity.getProductUnit();

            // Price fields are filled only when the lessee setting asks for prices; otherwise
            // Price, Amount and ActualAmount are left unset on the product.
            if (CM01_LesseeCM.isPrintProductPrice4Loading()) {
                if (vehicleProductDetailEntity.isHadValidPriceAndNotGiftType()) {
                    BigDecimal bigDecimalPrice = Utils.obj2BigDecimal(vehicleProductDetailEntity.getLoadUnloadVehiclePrice());
                    //计算总额
                    BigDecimal price = bigDecimalPrice.multiply(bigDecimalCount);
                    BigDecimal actualPrice = bigDecimalPrice.multiply(bigDecimalActualCount);

                    totalPrice = totalPrice.add(price);
                    totalActualPrice = totalActualPrice.add(actualPrice);

                    product.Price = NumberUtils.getPrice(bigDecimalPrice);
                    product.Amount = NumberUtils.getPrice(price);
                    product.ActualAmount = NumberUtils.getPrice(actualPrice);
                } else {
                    product.Price = "0.00";
                    product.Amount = "0.00";
                    product.ActualAmount = "0.00";
                }
            }
        }

        // If no printed row had an actual count, the planned count and amount are printed and
        // flagged as having no actual figures; otherwise the actual totals are used. For example,
        // actual counts of 0 and 3 give an actual total of 3.
        if (actualCount == 0) {
            applyForBillDetailPrintTemplate.setHadActualCount(false);
            applyForBillDetailPrintTemplate.setProductTotalCount(totalCount);
            applyForBillDetailPrintTemplate.setProductTotalAmount(totalPrice);
        } else {
            applyForBillDetailPrintTemplate.setHadActualCount(true);
            applyForBillDetailPrintTemplate.setProductTotalCount(actualCount);
            applyForBillDetailPrintTemplate.setProductTotalAmount(totalActualPrice);
        }
        applyForBillDetailPrintTemplate.setProductList(products);
    }
}
