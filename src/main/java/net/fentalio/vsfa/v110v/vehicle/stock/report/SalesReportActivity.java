/*
 * Screen for entering a sales report for one customer. The user picks a customer, adds products by
 * search, scan or a product picker, and splits each product by use type. Each line then gets
 * counts and, where enabled, prices and lot details before the report is sent to the server.
 * mReportStockProducts is the one working list, and the key maps, the lot map and the InnerAdapter
 * tree are kept in step with it through addProduct, deleteProduct and updateSelectedProduct. The
 * adapter shows a two-level tree, and its row listeners write straight into the product objects
 * and recompute the total. Submitting runs checkIsHadError, a confirmation dialog, an optional
 * photo upload and then onSave, which closes the screen on success.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductV1Entity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;

/**
 * Several features are switched by CM01_LesseeCM flags, and each flag is read again wherever it is
 * used: the price columns and total, the sales date, proof photos and lot mode.
 */
public class SalesReportActivity extends VSfaBaseActivity2
{
    /**
     * Extras read in initData; when the customer ID extra is present and not blank, the customer
     * is fixed and cannot be changed on this screen.
     */
    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_ID="CustomerId";
    public static final String INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME="CustomerName";

    /**
     * Working list of report lines, one per SKU, stock status and use type; the adapter holds this
     * same list instance, so changes here show after the adapter refreshes.
     */
    private final ArrayList<ReportStockProduct> mReportStockProducts =new ArrayList<ReportStockProduct>();
    /**
     * Index of the lines by their SKU plus stock status plus use type key, filled by addProduct
     * and cleared by deleteProduct; lot results coming back from ProductLotInputActivity are
     * matched to their line through it.
     */
    private final Map<String,ReportStockProduct> mSKUStockStatusUseTypeKeyAndReportStockProductMap =new HashMap<String, ReportStockProduct>();
    /**
     * Every known product by SKU, loaded once in initData; addProduct looks up the entity here and
     * the search adapter is built from its values.
     */
    private final Map<String,ProductV1Entity> mProductSkuAndProductEntityMap =new HashMap<String, ProductV1Entity>();
    /**
     * Lot entries per line, under the same full key as the line map; in lot mode only lines with
     * entries here are submitted.
     */
    private final Map<String,ArrayList<ProductLotInputResult>> mSKUStockStatusUseTypeKeyAndProductLotListMap =new HashMap<String, ArrayList<ProductLotInputResult>>();

    private String mCustomerId,mCustomerName;
    /**
     * Set only by the date picker; it stays null until a date is picked, which checkIsHadError
     * rejects when the date feature is on.
     */
    private String mSalesDate;

    private InnerAdapter mAdapter;
    private SearchResultAdapter mSearchResultAdapter;

    @Override
    protected void initData()
    {
        // The search adapter in initView_SearchBar is built from this map's values, so the map has
        // to be loaded before that runs.
        mProductSkuAndProductEntityMap.putAll(new ProductV1Entity.Dao(this).getAllSkuAndProductEntityMap());
        mCustomerId =getIntent().getStringExtra(INTENT_EXTRA_KEY_NAME_CUSTOMER_ID);
        mCustomerName =getIntent().getStringExtra(INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME);
    }

    @Override
    protected void initView()
    {
        setContentView(R.layout.report_product_activity);

        initView_TitleBar();

        initView_SearchBar();

        // With a customer passed in, the name is shown and the indicator arrow hidden; otherwise
        // the name view becomes a picker and is clicked at once, so the customer list opens as
        // soon as the screen does.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mCustomerId))
        {
            getTextView(R.id.txvCustomerName).setText(mCustomerName);
            getView(R.id.ic_right_indicator).setVisibility(View.GONE);
        }
        else
        {
            getTextView(R.id.txvCustomerName).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(mContext, SelectReportCustomerListActivity.class);
                    // The JXS-only flag is forwarded unchanged, defaulting to false when the
                    // caller did not set it.
                    intent.putExtra("EXTRA_KEY_BOL_IS_JXS_ONLY", getIntent().getBooleanExtra("EXTRA_KEY_BOL_IS_JXS_ONLY",false));
                    startActivityForResult(intent, INTENT_SELECT_CUSTOMER);
                }
            });
            getTextView(R.id.txvCustomerName).performClick();
        }

        NLevelRecyclerTreeView recyclerTreeView = (NLevelRecyclerTreeView) findViewById(R.id.rvReportProductList);
        recyclerTreeView.setEmptyView(getView(android.R.id.empty));
        recyclerTreeView.setAdapter(mAdapter=new InnerAdapter(this, mReportStockProducts));
        // Every node tap returns true and does nothing else; editing happens through the row
        // views' own listeners.
        recyclerTreeView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView nLevelRecyclerTreeView, NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
                return true;
            }
        });

        // The price row and the total line are shown only when prices are enabled;
        // refreshTotalAmount skips its work under the same flag.
        getView(R.id.bottomLine).setVisibility(CM01_LesseeCM.isEnableSalesReportPrice()?View.VISIBLE:View.GONE);
        getView(R.id.linearLayoutTongJi).setVisibility(CM01_LesseeCM.isEnableSalesReportPrice()?View.VISIBLE:View.GONE);

        if(CM01_LesseeCM.isEnableSalesReportReportSalesDate())
        {
            getTextView(R.id.txvDate).setText(mSalesDate);
            getView(R.id.lineDate).setVisibility(View.VISIBLE);
            getView(R.id.layoutDate).setVisibility(View.VISIBLE);
            // The picker starts from the date shown and writes back in yyyy-MM-dd form; a date
            // later than the app clock's current time is refused with a toast and the earlier
            // value is kept.
            getView(R.id.layoutDate).setOnClickListener(v -> {
                DateTimePicker2 dateTimePicker2 = new DateTimePicker2(this, (calendar, calendarStringPattern) -> {
                    if(calendar.after(VSfaInnerClock.getCurrentCalendar()))
                    {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1048));
                        return;
                    }
                    mSalesDate = calendarStringPattern;
                    getTextView(R.id.txvDate).setText(calendarStringPattern);
                })
                        .setCalendarStringPattern("yyyy-MM-dd")
                        .setCalendarStringValue(getTextView(R.id.txvDate).getText())
                        .setPickerType(DateTimePicker2.DateTimePickerType.Date);
                dateTimePicker2.show();
            });
        }

        // When proof photos are enabled, checkIsHadError requires at least one photo and
        // submitting uploads them before the report is sent.
        if(CM01_LesseeCM.isEnableTakePhoto4SalesReport()){
            getTextView(R.id.txvPhotoCount).setHint(TextUtils.getString(R.string.a1008));
            findViewById(R.id.linePhoto).setVisibility(View.VISIBLE);
            getView(R.id.photo_taker).setVisibility(View.VISIBLE);
            getView(R.id.photo_taker).setOnClickListener((v) -> onPhotoTakerClick());
        }
    }

    private void initView_SearchBar()
    {
        findViewById(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the scanner opens; the scanned code returns
                // through onActivityResult and is put into the search box, which runs the search.
                hideSoftKeyboardAndClearFocus();
                QrScanHelper.startForResult(mActivity, INTENT_BAR_CODE_NUM);
            }
        });

        // The adapter gets its own copy of the product values, taken once here, so it covers the
        // products known at this moment.
        mSearchResultAdapter = new SearchResultAdapter(this, new ArrayList<ProductV1Entity>(mProductSkuAndProductEntityMap.values()));
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable editable) {
                // Blank text hides the result panel; otherwise the adapter is first told which SKU
                // plus status keys are already in the report, then filters on the trimmed text.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(editable.toString())) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedProductSkuAndStatusList());
                    mSearchResultAdapter.filter(editable.toString().trim());
                    return;
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        ListView listView = (ListView) findViewById(R.id.lvSearchResult);
        listView.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        listView.setAdapter(mSearchResultAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                hideSoftKeyboardAndClearFocus();
                // The status dialog gets the chosen product and the current key list, and reports
                // back a full new key list, which updateSelectedProduct then syncs into the
                // report.
                new SelectStockSatusDialog(mActivity, mSearchResultAdapter.getItem(position)
                        , getSelectedProductSkuAndStatusList(), new SelectStockSatusDialog.UseTypeChangeListener() {
                    @Override
                    public void changeSelectedProduct(ArrayList<String> productGUIDList) {
                        updateSelectedProduct(productGUIDList);
                    }
                });
            }
        });
        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboardAndClearFocus();
                // The product picker gets the customer and the keys already chosen; its answer
                // arrives in onActivityResult under INTENT_ADD_PRODUCT as the full selected key
                // list.
                Intent intent = SelectProductActivity.getStartIntent(mContext, mCustomerId, null
                        , getSelectedProductSkuAndStatusList(), 4, "");
                startActivityForResult(intent, SelectProductActivity.INTENT_ADD_PRODUCT);
                return;
            }
        });
    }

    private void initView_TitleBar()
    {
        // The back arrow goes through onBackPressed so unsaved lines or photos still bring up the
        // exit question.
        findViewById(R.id.btnLeft).setOnClickListener(v->onBackPressed());
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.label_SalesReport);
        Button btnRight=(Button)findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.label_commit));
        // Commit starts the validate, confirm and save chain in reportProduct.
        btnRight.setOnClickListener(v->{
            hideSoftKeyboardAndClearFocus();
            reportProduct();
        });
    }

    /**
     * Returns each SKU plus stock status key once, in first-seen order. Lines of one product in
     * several use types share a key, so without the contains check the key would repeat. For
     * example, two lines for SKU A in two use types plus one line for SKU B give two keys.
     */
    private ArrayList<String> getSelectedProductSkuAndStatusList() {
        ArrayList<String> selectedProductGUIDList = new ArrayList();
        for (ReportStockProduct product : mReportStockProducts) {
            String SkuAndStatusKey = product.getSKUAndStockStatusKey();
            if (!selectedProductGUIDList.contains(SkuAndStatusKey)) {
                selectedProductGUIDList.add(SkuAndStatusKey);
            }
        }
        return selectedProductGUIDList;
    }

    /**
     * Request codes for the scanner and the customer picker; the product picker uses its own code
     * from SelectProductActivity.
     */
    private static final int INTENT_BAR_CODE_NUM = 20000;
    private static final int INTENT_SELECT_CUSTOMER = 30000;
    /**
     * Photos taken so far; this same list object is handed to the photo panel as its starting list
     * and is refilled in place when the panel returns photos.
     */
    private final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored, so a cancelled customer pick
        // leaves the previous customer in place.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case SelectProductActivity.INTENT_ADD_PRODUCT:
                    // A null list from the picker is treated as empty by updateSelectedProduct,
                    // which then removes every line.
                    updateSelectedProduct(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                    return;
                case INTENT_BAR_CODE_NUM:
                    String code = QrScanHelper.onResult(requestCode, resultCode, data);
                    // Setting the text fires the search watcher, and the cursor is then moved to
                    // the end of the code.
                    getEditText(R.id.edSearch).setText(code);
                    getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
                    return;
                case INTENT_SELECT_CUSTOMER:
                    // The customer picker replies under keys that differ from the extras this
                    // screen reads at start.
                    mCustomerId = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_ID");
                    mCustomerName = data.getStringExtra("INTENT_EXTRA_KEY_NAME_CUSTOMER_NAME");
                    getTextView(R.id.txvCustomerName).setText(mCustomerName);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when no line and no photo exist; otherwise it asks first, and only the
        // yes answer finishes the screen.
        if (mReportStockProducts.isEmpty() && mTakedPhotoList.isEmpty()) {
            super.onBackPressed();
        } else {
            MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, R.string.answer_no, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    SalesReportActivity.this.finish();
                }
            });
        }
    }

    /**
     * Opens lot entry for one line, passing its small product SKU, its name, its full key and its
     * current lot list, which is null on first use. The full key comes back with the result, so
     * the reply is matched to its line through the key map rather than the captured object. If the
     * line was deleted meanwhile, the result is logged and dropped.
     */
    private void onLotDetailClick(final ReportStockProduct reportStockProduct) {
        hideSoftKeyboardAndClearFocus();
        Intent intent =new Intent(mContext, ProductLotInputActivity.class);
        intent.putExtra("ProductSKU", reportStockProduct.getProductIDSmall());
        intent.putExtra("ProductName", reportStockProduct.getProductNameSmall());
        intent.putExtra("KEY", reportStockProduct.getSKUStockStatusAndUseTypeKey());
        intent.putExtra("LotDetailList", mSKUStockStatusUseTypeKeyAndProductLotListMap.get(reportStockProduct.getSKUStockStatusAndUseTypeKey()));
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String key = data.getStringExtra("KEY");
                    ReportStockProduct reportStockProduct = mSKUStockStatusUseTypeKeyAndReportStockProductMap.get(key);
                    if (reportStockProduct == null) {
                        LogEx.w(mContext.getClass().getSimpleName(), "onLotDetailClick", "理论上mSKUStockStatusUseTypeKeyAndReportStockProductMap应该有值结果居然获取不到"
                                , "getSKUStockStatusAndUseTypeKey=", key
                                , "mSKUStockStatusUseTypeKeyAndReportStockProductMap.size=", mSKUStockStatusUseTypeKeyAndReportStockProductMap.size()
                                , "data=", data);
                        return;
                    }
                    // The returned list replaces the old one, and the line's counts are rebuilt as
                    // sums over the lots, per small and per big product ID. Example: lots with
                    // small counts 2 and 3 and big counts 1 and 0 set the line to small 5 and big
                    // 1; an empty or missing list sets both to 0.
                    ArrayList<ProductLotInputResult> lotList = data.getParcelableArrayListExtra("LotDetailList");
                    mSKUStockStatusUseTypeKeyAndProductLotListMap.put(key, lotList);
                    int small = 0;
                    int big = 0;
                    if (lotList != null && !lotList.isEmpty()) {
                        for (ProductLotInputResult item : lotList) {
                            ProductLotInputResult newItem = new ProductLotInputResult();
                            newItem.setLotNumber(item.getLotNumber());
                            small += item.getCount(reportStockProduct.getProductIDSmall());
                            big += item.getCount(reportStockProduct.getProductIDBig());
                        }
                    }
                    reportStockProduct.setProductCountBig(NumberUtils.getInt(big));
                    reportStockProduct.setProductCountSmall(NumberUtils.getInt(small));
                    // refresh rebuilds the tree from the list so the counters show the summed
                    // values.
                    if (mAdapter != null) {
                        mAdapter.refresh();
                    }
                }
            }
        });
    }

    /**
     * Opens the photo panel with size, quality and count limits from VSfaConfig and a watermark
     * carrying the customer name; photos are stored in the parent folder of the user's photo path.
     */
    private void onPhotoTakerClick()
    {
        PhotoPanelArgs photoPanelArgs =new PhotoPanelArgs();
        photoPanelArgs.Name ="举证照片";
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount();
        photoPanelArgs.StartMode = 0;
        photoPanelArgs.PhotoList = mTakedPhotoList;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = true;
        photoPanelArgs.addWaterMark("03",mCustomerName);
        PhotoPanelActivity.openPhotoPanel(SalesReportActivity.this,photoPanelArgs,new AvoidOnActivityResultListener(){
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A result with an empty or missing photo list is ignored and the earlier
                        // photos are kept; otherwise the list is replaced and the count label
                        // updated.
                        if(resultCode != RESULT_OK || data==null)
                            return;
                        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                        if(photoPanelArgs.PhotoList ==null || photoPanelArgs.PhotoList.isEmpty())
                            return;
                        mTakedPhotoList.clear();
                        mTakedPhotoList.addAll(photoPanelArgs.PhotoList);
                        getTextView(R.id.txvPhotoCount).setText(String.format(TextUtils.getString(R.string.z1002),mTakedPhotoList.size()));
                    }
                }
        );
    }

    /**
     * Sends the report to Sales.ReportSalesVolume.CreateSalesVolume. A reply without error shows
     * the server message, sets RESULT_OK and closes the screen. An error reply only shows the
     * message and leaves the screen open for another try, and a null reply does nothing.
     */
    private void onSave(){
        try{
            final AsyncGetInterface agi = new AsyncGetInterface(SalesReportActivity.this, "Sales.ReportSalesVolume.CreateSalesVolume", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResultResponse>() {
                @Override
                public void onAsyncGetInterfaceCompleted(ResultResponse rspData) {
                    if(rspData==null)return;
                    if(!rspData.isResultHadError())
                    {
                        ToastEx.makeTextAndShowLong(rspData.Message);
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        ToastEx.makeTextAndShowLong(rspData.Message);
                    }
                }
            }, ResultResponse.class);
            agi.addRequestParams("Version","200512");
            agi.addRequestParams("CustomerId", mCustomerId);
            agi.addRequestParams("CustomerName", mCustomerName);
            agi.addRequestParams("PersonName", VSfaConfig.getLastLoginEntity().getPersonName());
            // Details come from onSave_getSavableroductDetails, so in lot mode they hold one entry
            // per lot rather than per line; the sales date is sent only when its flag is on.
            agi.addRequestParams("ProductDetails", JsonUtils.toJson(onSave_getSavableroductDetails()));
            if(CM01_LesseeCM.isEnableSalesReportReportSalesDate())
                agi.addRequestParams("SalesDate", mSalesDate);

            if(CM01_LesseeCM.isEnableTakePhoto4SalesReport())
            {
                // Each photo is sent as an object with PhotoUrl set to its saved path; when this
                // flag is on, the save only runs after onSavePhotoThenSaveData has reported a
                // successful upload.
                JsonArray jsonArray = new JsonArray();
                for (PhotoPanelEntity item : mTakedPhotoList) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("PhotoUrl", item.getOriginalPath4save());
                    jsonArray.add(jsonObject);
                }
                agi.addRequestParams("OrderPics",jsonArray);
            }
            agi.setDialogMessage("请稍后...");
            agi.execute();
        }catch (Exception ex) {
            LogEx.e(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Uploads all taken photos and calls onSave only from the success callback; a cancelled upload
     * does nothing, so the screen stays open for another try.
     */
    private void onSavePhotoThenSaveData() {
        SyncImageUploader.startUpload(SalesReportActivity.this, "SalesReport", mTakedPhotoList, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(SalesReportActivity.this) {
            @Override
            public String getRelativeImagePath(PhotoPanelEntity data) {
                return data.getOriginalPath4save();
            }

            @Override
            protected String getUploadImageChannel() {
                return CM01_LesseeCM.getImageUploadChannel();
            }

            @Override
            protected void onUploadSuccess() {
                onSave();
            }

            @Override
            public String getModuleCode() {
                return "Proof_photo";
            }

            @Override
            protected void onUploadCancel() {
            }
        });
    }

    /**
     * In lot mode each line becomes one clone per lot entry, carrying the lot number and that
     * lot's big and small counts, and lines without lot entries are left out. Example: a line with
     * lots L1 (small 2) and L2 (small 3) yields two entries with small counts 2 and 3. Without lot
     * mode the working list itself is returned.
     */
    @NonNull
    private ArrayList<ReportStockProduct> onSave_getSavableroductDetails() {
        if (CM01_LesseeCM.isEnableSalesReportLotMode()) {
            ArrayList<ReportStockProduct> list = new ArrayList<ReportStockProduct>();
            for (ReportStockProduct RP : mReportStockProducts) {
                ArrayList<ProductLotInputResult> LotList = mSKUStockStatusUseTypeKeyAndProductLotListMap.get(RP.getSKUStockStatusAndUseTypeKey());
                if (LotList != null && !LotList.isEmpty()) {
                    for (ProductLotInputResult result : LotList) {
                        ReportStockProduct ReportProduct = RP.clone();
                        ReportProduct.setLotNumber(result.getLotNumber());
                        ReportProduct.setProductCountBig(NumberUtils.getInt(result.getCount(RP.getProductIDBig())));
                        ReportProduct.setProductCountSmall(NumberUtils.getInt(result.getCount(RP.getProductIDSmall())));
                        list.add(ReportProduct);
                    }
                }
            }
            return list;
        }
        return mReportStockProducts;
    }

    /**
     * Builds and shows the tree over the activity's working list. Root nodes at level 0 group
     * lines by SKU plus stock status and carry the status key in a tag, and child nodes at level 1
     * hold one ReportStockProduct each. Row edits change the product objects directly and call
     * back into the activity for totals, adding and deleting.
     */
    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter
    {
        /**
         * Tag slots on tree nodes: the stock status key on roots, the line object on children.
         */
        private static final int TREE_NODE_TAG_KEY_STOCK_STATUS_KEY=0;
        private static final int TREE_NODE_TAG_KEY_ReportStockProduct =1;
        /**
         * Roots are handed to the base adapter once in the constructor;
         * convertReportStockProduct2TreeNode clears and refills this same list, so the base
         * adapter keeps seeing the current roots.
         */
        private final List<NLevelRecyclerTreeView.NLevelTreeNode> mRootTreeNodeList =new ArrayList<NLevelRecyclerTreeView.NLevelTreeNode>();
        private final List<ReportStockProduct> mReportStockProducts;

        public InnerAdapter(Context ctx, List<ReportStockProduct> productStockList)
        {
            super(ctx);
            super.setOriginalItems(mRootTreeNodeList);
            this.mReportStockProducts=productStockList;
            convertReportStockProduct2TreeNode();
        }

        /**
         * Groups lines under one root per SKU plus status key, with roots in the order their first
         * line appears and children in list order. Example: lines A/01, B/01 and A/02 (SKU/use
         * type, same status) give roots A and B, with A holding two children. All nodes are
         * created anew on each call and start expanded.
         */
        private void convertReportStockProduct2TreeNode()
        {
            mRootTreeNodeList.clear();
            Map<String,NLevelRecyclerTreeView.NLevelTreeNode> skuKeyAndRootTreeNodeMap = new HashMap<String,NLevelRecyclerTreeView.NLevelTreeNode>();
            for (ReportStockProduct productStock:mReportStockProducts)
            {
                String sku = productStock.getSKU();
                String stockStateKey = productStock.getProductStatusKey();
                // This concatenation is the root ID; addUseType later passes it to addProduct,
                // which splits it back by taking the last two characters as the status key.
                String skuKey = sku + stockStateKey;
                NLevelRecyclerTreeView.NLevelTreeNode rootTreeNode = skuKeyAndRootTreeNodeMap.get(skuKey);
                if(rootTreeNode==null)
                {
                    rootTreeNode=new NLevelRecyclerTreeView.NLevelTreeNode();
                    rootTreeNode.setLevel(0);
                    rootTreeNode.setIsExpanded(true);
                    rootTreeNode.setID(skuKey);
                    rootTreeNode.setName(productStock.getProductNameSmall());
                    rootTreeNode.putTag(TREE_NODE_TAG_KEY_STOCK_STATUS_KEY,stockStateKey);
                    mRootTreeNodeList.add(rootTreeNode);
                    skuKeyAndRootTreeNodeMap.put(skuKey, rootTreeNode);
                }
                rootTreeNode.addChild(getChildTreeNode(skuKey, productStock));
            }
        }

        /**
         * Chooses the binder by the layout ID that getItemViewLayoutResourceId returned for the
         * node, received here as currentDataIndex; both use-type layouts share one binder.
         */
        @Override
        public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode treeNode, int currentDataIndex)
        {
            if (currentDataIndex == R.layout.report_product_info_item) {
                convertViewProductInfo(viewHolder, treeNode);
            } else if (currentDataIndex == R.layout.report_product_usetype_item || currentDataIndex == R.layout.report_product_usetype_item_had_price) {
                convertViewUseType(viewHolder, treeNode);
            }
        }

        /**
         * Binds a root row: status badge, product name, the use-type editor and the delete button.
         */
        public void convertViewProductInfo(@NonNull final BaseAdapterEx3.ViewHolder viewHolder, @NonNull final NLevelRecyclerTreeView.NLevelTreeNode rootTreeNode){
            StockStatusEnum.initTextView((TextView) viewHolder.getView(R.id.tvProductStatus), (String) rootTreeNode.getTag(TREE_NODE_TAG_KEY_STOCK_STATUS_KEY));
            viewHolder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(rootTreeNode.getName()));
            convertViewProductInfo_UseType(viewHolder, rootTreeNode);

            viewHolder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After confirmation the root and every line under it are removed from the
                    // activity's data; super.refresh redraws the tree as edited, without
                    // rebuilding it from the list.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    mRootTreeNodeList.remove(rootTreeNode);
                                    for (NLevelRecyclerTreeView.NLevelTreeNode ChildTreeNode : rootTreeNode.getChilds()) {
                                        ReportStockProduct ReportProduct = (ReportStockProduct) ChildTreeNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct);
                                        ((SalesReportActivity) mContext).deleteProduct(ReportProduct);
                                    }
                                    InnerAdapter.super.refresh();
                                }
                            })
                            .show();
                }
            });
        }
        /**
         * The edit icon opens a popup listing the use types allowed for sales reports, with those
         * already under this root ticked; ticking adds a line and unticking removes one.
         */
        private void convertViewProductInfo_UseType(BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode rootTreeNode){
            ImageView ivModify = (ImageView) viewHolder.getView(R.id.ivModify);
            ivModify.setOnClickListener(new View.OnClickListener() {
                // Creates the line through the activity so the list and key map get it, then adds
                // its child node to this root in place and redraws.
                private void addUseType(NLevelRecyclerTreeView.NLevelTreeNode rootTreeNode, String UseTypeKey) {
                    String skuKey = rootTreeNode.getID();
                    ReportStockProduct productStock = ((SalesReportActivity) mContext).addProduct(skuKey, UseTypeKey);
                    rootTreeNode.addChild(getChildTreeNode(skuKey, productStock));
                    InnerAdapter.super.refresh();
                }

                // Use type keys in the order CM01_LesseeCM gives them, each with its long name;
                // LinkedHashMap keeps that order for the popup.
                private Map<String, String> getUseTypeKeyAndNameMap() {
                    Map<String, String> useTypeKeyAndNameMap = new LinkedHashMap();
                    if (useTypeKeyAndNameMap.isEmpty()) {
                        for (String UseTypeKey : CM01_LesseeCM.getUseTypeKeyList4SalesReport()) {
                            useTypeKeyAndNameMap.put(UseTypeKey, C042.getUseTypeLongName(UseTypeKey));
                        }
                    }
                    return useTypeKeyAndNameMap;
                }

                // A use type is marked checked when any current child of the root already has that
                // key.
                private List<UseTypeEntity> getUseTypeList(NLevelRecyclerTreeView.NLevelTreeNode rootTreeNode) {
                    List<NLevelRecyclerTreeView.NLevelTreeNode> childs = rootTreeNode.getChilds();
                    List<String> oldOrderProductUseTypeKeyList = new ArrayList(childs.size());
                    for (NLevelRecyclerTreeView.NLevelTreeNode childItem : childs) {
                        ReportStockProduct orderProduct = (ReportStockProduct) childItem.getTag(TREE_NODE_TAG_KEY_ReportStockProduct);
                        oldOrderProductUseTypeKeyList.add(orderProduct.getUseTypeKey());
                    }
                    List<UseTypeEntity> useTypeList = new ArrayList();
                    for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet())
                    {
                        UseTypeEntity useType = new UseTypeEntity();
                        useType.setChecked(oldOrderProductUseTypeKeyList.contains(entry.getKey()));
                        useType.setUseType(entry.getValue());
                        useType.setUseTypeKey(entry.getKey());
                        useTypeList.add(useType);
                    }
                    return useTypeList;
                }

                public void onClick(View v) {
                    new VehicleOrderUseTypePopupWindow(v, (Activity) mContext, getUseTypeList(rootTreeNode))
                            .setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener() {
                                public void useTypeChange(CompoundButton buttonView, boolean isChecked)
                                {
                                    // The checkbox tag holds the use type key.
                                    String UseTypeKey = (String) buttonView.getTag();
                                    if (isChecked) {
                                        addUseType(rootTreeNode, UseTypeKey);
                                    } else {
                                        deleteUseType(rootTreeNode, UseTypeKey);
                                    }
                                }
                            });
                }
            });
        }

        /**
         * Binds a child row: separator lines, the use type label, and a price editor and counter
         * for each of the small and the big unit. Listeners write into the captured line and ask
         * the activity to recompute the total.
         */
        private void convertViewUseType(BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode){
            final ReportStockProduct reportProduct = (ReportStockProduct) nLevelTreeNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct);
            // Separator lines depend on the row's position among the children of its root.
            List<NLevelRecyclerTreeView.NLevelTreeNode> brotherTreeNodeList = nLevelTreeNode.getParentNode().getChilds();
            int brotherTreeNodeSize = brotherTreeNodeList.size();
            int thisNodePosition2Parent = brotherTreeNodeList.indexOf(nLevelTreeNode);
            viewHolder.getView(R.id.topLine).setVisibility(thisNodePosition2Parent <= brotherTreeNodeSize - 1 ? View.VISIBLE : View.GONE);
            viewHolder.getView(R.id.bottomLine).setVisibility(thisNodePosition2Parent == brotherTreeNodeSize - 1 ? View.VISIBLE : View.GONE);

            C042.setTextViewStyleByUseTypeKey(mContext, (TextView) viewHolder.getView(R.id.tvUseType), reportProduct.getUseTypeKey());
            viewHolder.getView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.label_warning_infomation)
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // The use type key is taken from the tapped label's tag.
                                    String UseTypeKey = String.valueOf(v.getTag());
                                    deleteUseType(nLevelTreeNode.getParentNode(), UseTypeKey);
                                }
                            })
                            .show();
                }
            });

            //小标准包装
            viewHolder.getTextView(R.id.tvSmallUnit).setText(reportProduct.getProductUnitNameSmall());
            // Prices are editable only for use types C042 reports as priced and not gift; the
            // editor then takes the product's limits, with a missing limit read as 0. Other lines
            // show 0 and cannot be edited, while their stored price is left unchanged.
            if(C042.isHadValidPriceAndNotGiftType(reportProduct.getUseTypeKey(),reportProduct.getProductTypeKey())){
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setEnabled(true);
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setEnablePriceLimit(reportProduct.ProductEntity.isEnableSmallPriceLimits());
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setProductName(reportProduct.getProductNameSmall());
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setMinPrice(Utils.obj2double(reportProduct.ProductEntity.getMinPrice(), 0d));
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setMaxPrice(Utils.obj2double(reportProduct.ProductEntity.getMaxPrice(), 0d));
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setPriceTextNoNotify(NumberUtils.getPrice(reportProduct.getProductPriceSmall()));
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                    @Override
                    public double getLastPrice() {
                        return Utils.obj2double(reportProduct.getProductPriceSmall());
                    }

                    @Override
                    public void onPriceChanged(double newPrice) {
                        // The price is stored as a string formatted by NumberUtils.getPrice, and
                        // the total is recomputed at once.
                        reportProduct.setProductPriceSmall(NumberUtils.getPrice(newPrice));
                        ((SalesReportActivity)mContext).refreshTotalAmount();
                    }
                });
            }else {
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setEnabled(false);
                ((PriceEditView) viewHolder.getView(R.id.edtSmallPrice)).setPriceTextNoNotify("0");
            }

            CounterView cvSmallCount = (CounterView) viewHolder.getView(R.id.cvSmallCount);
            // The old listener is removed before the count is set, so setting the value on a
            // reused row cannot reach the line the row showed before.
            cvSmallCount.setOnCountChangeListener(null);
            cvSmallCount.setCountNoNotify(Utils.obj2int(reportProduct.getProductCountSmall(), 0));
            cvSmallCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                @Override
                public void onCountChanged(int oldCount, int newCount) {
                    reportProduct.setProductCountSmall(String.valueOf(newCount));
                    ((SalesReportActivity)mContext).refreshTotalAmount();
                }
            });
            // In lot mode the counter is put in button mode and its click opens lot entry for this
            // line; the lot sums returned then overwrite both counts.
            if (CM01_LesseeCM.isEnableSalesReportLotMode()) {
                cvSmallCount.setButtonMode(true);
                cvSmallCount.setButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SalesReportActivity) mContext).onLotDetailClick(reportProduct);
                    }
                });
            } else {
                cvSmallCount.setButtonMode(false);
                cvSmallCount.setButtonOnClickListener(null);
            }


            View lyBigCount = viewHolder.getView(R.id.layoutBigCount);
            // Products with no big-unit ID hide the big row: GONE in the price layout, INVISIBLE
            // otherwise so the row keeps its space.
            int lyBigCountVisibility = TextUtils.isEmptyOrOnlyWhiteSpace(reportProduct.getProductIDBig()) ?
                    (CM01_LesseeCM.isEnableSalesReportPrice() ? View.GONE : View.INVISIBLE) : View.VISIBLE;

            lyBigCount.setVisibility(lyBigCountVisibility);
            //标准大包装
            viewHolder.getTextView(R.id.tvBigUnit).setText(reportProduct.getProductUnitNameBig());
            if(C042.isHadValidPriceAndNotGiftType(reportProduct.getUseTypeKey(),reportProduct.getProductTypeKey())){
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setEnabled(true);
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setEnablePriceLimit(reportProduct.ProductEntity.isEnableBigPriceLimits());
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setProductName(reportProduct.getProductNameBig());
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setMinPrice(Utils.obj2double(reportProduct.ProductEntity.getBigMinPrice(), 0d));
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setMaxPrice(Utils.obj2double(reportProduct.ProductEntity.getBigMaxPrice(), 0d));
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setPriceTextNoNotify(NumberUtils.getPrice(reportProduct.getProductPriceBig()));
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                    @Override
                    public double getLastPrice() {
                        return Utils.obj2double(reportProduct.getProductPriceBig());
                    }

                    @Override
                    public void onPriceChanged(double newPrice) {
                        reportProduct.setProductPriceBig(NumberUtils.getPrice(newPrice));
                        ((SalesReportActivity)mContext).refreshTotalAmount();
                    }
                });
            }else {
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setEnabled(false);
                ((PriceEditView) viewHolder.getView(R.id.edtBigPrice)).setPriceTextNoNotify("0");
            }
            // Same detach, set and attach order as the small counter, for the same reason.
            CounterView cvBigCount = (CounterView) viewHolder.getView(R.id.cvBigCount);
            cvBigCount.setOnCountChangeListener(null);
            cvBigCount.setCountNoNotify(Utils.obj2int(reportProduct.getProductCountBig(), 0));
            cvBigCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
                @Override
                public void onCountChanged(int oldCount, int newCount) {
                    reportProduct.setProductCountBig(String.valueOf(newCount));
                    ((SalesReportActivity)mContext).refreshTotalAmount();
                }
            });
            if (CM01_LesseeCM.isEnableSalesReportLotMode()) {
                cvBigCount.setButtonMode(true);
                cvBigCount.setButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SalesReportActivity) mContext).onLotDetailClick(reportProduct);
                    }
                });
            } else {
                cvBigCount.setButtonMode(false);
                cvBigCount.setButtonOnClickListener(null);
            }
        }

        /**
         * Removes the first child whose line has the given use type, from both the activity's data
         * and the tree, then redraws and recomputes the total. It returns right after the removal,
         * so the loop does not go on over the child list it just changed; nothing happens when no
         * child matches.
         */
        private void deleteUseType(NLevelRecyclerTreeView.NLevelTreeNode rootTreeNode, String UseTypeKey)
        {
            for (NLevelRecyclerTreeView.NLevelTreeNode childTreeNode : rootTreeNode.getChilds())
            {
                ReportStockProduct productStock = (ReportStockProduct) childTreeNode.getTag(TREE_NODE_TAG_KEY_ReportStockProduct);
                if (UseTypeKey.equals(productStock.getUseTypeKey()))
                {
                    ((SalesReportActivity) mContext).deleteProduct(productStock);
                    rootTreeNode.getChilds().remove(childTreeNode);
                    super.refresh();
                    ((SalesReportActivity)mContext).refreshTotalAmount();
                    return;
                }
            }
        }

        /**
         * The child ID is the parent's SKU plus status key followed by the use type key; the line
         * object rides in the tag that the child-row binders read.
         */
        private NLevelRecyclerTreeView.NLevelTreeNode getChildTreeNode(String parentId, ReportStockProduct productStock){
            NLevelRecyclerTreeView.NLevelTreeNode childTreeNode=new NLevelRecyclerTreeView.NLevelTreeNode();
            childTreeNode.setLevel(1);
            childTreeNode.setIsExpanded(true);
            childTreeNode.setID(parentId+productStock.getUseTypeKey());
            childTreeNode.putTag(TREE_NODE_TAG_KEY_ReportStockProduct,productStock);
            return childTreeNode;
        }

        /**
         * Roots use the product layout; children use the priced or plain use-type layout by the
         * price flag; any other level gets 0.
         */
        @Override
        @LayoutRes
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode)
        {
            switch (nLevelTreeNode.getLevel()){
                case 0:
                    return R.layout.report_product_info_item;
                case 1:
                    return CM01_LesseeCM.isEnableSalesReportPrice()?R.layout.report_product_usetype_item_had_price:R.layout.report_product_usetype_item;
                default:
                    return 0;
            }
        }

        @Override
        public void refresh() {
            // Rebuilds every root from the working list before redrawing; updateSelectedProduct
            // and lot results call this, while in-row edits use super.refresh on the tree as
            // edited.
            convertReportStockProduct2TreeNode();
            super.refresh();
        }
    }

    /**
     * Called for each line of a deleted root, for a removed use type, and for keys dropped in
     * updateSelectedProduct.
     */
    private void deleteProduct(ReportStockProduct reportStockProduct){
        // Removes the product from the list, the key map and the lot map. The tree node must be
        // removed separately by the caller.
        mReportStockProducts.remove(reportStockProduct);
        mSKUStockStatusUseTypeKeyAndReportStockProductMap.remove(reportStockProduct.getSKUStockStatusAndUseTypeKey());
        mSKUStockStatusUseTypeKeyAndProductLotListMap.remove(reportStockProduct.getSKUStockStatusAndUseTypeKey());
    }

    /**
     * Creates a line for a SKU plus status key, taking the last two characters as the status key
     * and the rest as the SKU; for example, SKU12302 gives SKU SKU123 and status 02. Without a use
     * type, gift products get 02 and others 01.
     */
    private ReportStockProduct addProduct(String skuAndStockStatusKey, String defaultUsetypeKey){
        String sku =skuAndStockStatusKey.substring(0, skuAndStockStatusKey.length() - 2);
        String StatusKey = skuAndStockStatusKey.substring(skuAndStockStatusKey.length() - 2);
        ReportStockProduct newProduct = ReportStockProduct.newInstance(mProductSkuAndProductEntityMap.get(sku),StatusKey);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(defaultUsetypeKey)) {
            newProduct.setUseTypeKey(newProduct.isGiftProductType() ? "02" : "01");
        } else {
            newProduct.setUseTypeKey(defaultUsetypeKey);
        }

        // For SMRY-made logins prices start empty, so checkIsHadError then asks for a price on
        // every counted, priced line.
        if (VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()) {
            newProduct.setProductPriceBig(null);
            newProduct.setProductPriceSmall(null);
        }
        // The line is indexed by its full key and appended to the working list; the caller adds
        // its tree node or refreshes the adapter.
        mSKUStockStatusUseTypeKeyAndReportStockProductMap.put(newProduct.getSKUStockStatusAndUseTypeKey(), newProduct);
        mReportStockProducts.add(newProduct);
        return newProduct;
    }

    /**
     * Checks in order and stops at the first problem, showing its message and returning true: the
     * sales date when required, at least one photo when required, customer ID and name, a
     * non-empty list, then per line a positive big or small count and, for SMRY-made logins on
     * priced non-gift lines, a positive price for each unit counted.
     */
    private boolean checkIsHadError(){
        if(CM01_LesseeCM.isEnableSalesReportReportSalesDate() && TextUtils.isEmptyOrOnlyWhiteSpace(mSalesDate)){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1631));
            return true;
        }
        if(CM01_LesseeCM.isEnableTakePhoto4SalesReport() && mTakedPhotoList.isEmpty()){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1054));
            return true;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerId) || TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerName)) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1297));
            return true;
        }
        if (mReportStockProducts.isEmpty()) {
            ToastEx.show(R.string.label_order_empty_warning);
            return true;
        }

        for (ReportStockProduct IP : mReportStockProducts) {
            // Missing counts are read as 0, so a line with both counts empty or zero fails here.
            if(Utils.obj2int(IP.getProductCountBig(),0)<=0 && Utils.obj2int(IP.getProductCountSmall(),0)<=0)
            {
                // Argument positions put status first, then use type, unit and name, so the
                // message reads as [status-use type] (unit) product name.
                MessageUtils.showOkMessageBox(mContext, getString(R.string.info_need_input_count),
                        String.format("[%4$s-%2$s] (%3$s) %1$s",
                                IP.getProductNameSmall(),
                                C042.getUseTypeLongName(IP.getUseTypeKey()),
                                IP.getProductUnitNameSmall(),
                                StockStatusEnum.getStockStatusDisplayName(IP.getProductStatusKey())));
                return true;
            }
            if(VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY()
                    && C042.isHadValidPriceAndNotGiftType(IP.getUseTypeKey(),IP.getProductTypeKey())){
                if(Utils.obj2int(IP.getProductCountBig(),0)>0 && Utils.obj2double(IP.getProductPriceBig(),0d)<=0d){
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.info_need_input_price),
                            String.format("[%4$s-%2$s] (%3$s) %1$s",
                                    IP.getProductNameSmall(),
                                    C042.getUseTypeLongName(IP.getUseTypeKey()),
                                    IP.getProductUnitNameBig(),
                                    StockStatusEnum.getStockStatusDisplayName(IP.getProductStatusKey())));
                    return true;
                }
                if(Utils.obj2int(IP.getProductCountSmall(),0)>0 && Utils.obj2double(IP.getProductPriceSmall(),0d)<=0d){
                    MessageUtils.showOkMessageBox(mContext, getString(R.string.info_need_input_price),
                            String.format("[%4$s-%2$s] (%3$s) %1$s",
                                    IP.getProductNameSmall(),
                                    C042.getUseTypeLongName(IP.getUseTypeKey()),
                                    IP.getProductUnitNameSmall(),
                                    StockStatusEnum.getStockStatusDisplayName(IP.getProductStatusKey())));
                    return true;
                }
            }
        }
        return false;
    }

    private void reportProduct() {
        // Does nothing while finishing or when validation fails; otherwise it asks for
        // confirmation, then saves, uploading photos first when photos are enabled.
        if (isFinishing() || checkIsHadError()) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if (CM01_LesseeCM.isEnableTakePhoto4SalesReport())
                            onSavePhotoThenSaveData();
                        else
                            onSave();
                    }
                })
                .create().show();
    }

    /**
     * Makes the working list match a full list of SKU plus status keys: lines whose key is missing
     * are deleted, all use types of that key included, and keys not present yet get one new line
     * with the default use type. Example: lines for A and B and a new list [B, C] remove A, keep
     * B's lines unchanged and add C. The tree is then rebuilt and the search cleared and hidden.
     */
    private void updateSelectedProduct(ArrayList<String> productGUIDList) {
        if(productGUIDList==null)
            productGUIDList =new ArrayList<String>();
        // Deletion goes through a separate list, since removing from mReportStockProducts while
        // iterating it would throw ConcurrentModificationException.
        List<ReportStockProduct> removeList = new ArrayList();
        for (ReportStockProduct nd : mReportStockProducts) {
            if (!productGUIDList.contains(nd.getSKUAndStockStatusKey()))
                removeList.add(nd);
        }
        for(ReportStockProduct nd : removeList)
            deleteProduct(nd);


        // Taken after the deletions, so it only holds keys that remain.
        List<String> selectedList = getSelectedProductSkuAndStatusList();
        for (String skuAndSatus : productGUIDList) {
            if (!selectedList.contains(skuAndSatus))
                addProduct(skuAndSatus, null);
        }
        // The adapter rebuilds its tree from the changed list.
        mAdapter.refresh();
        getEditText(R.id.edSearch).clearFocus();
        getEditText(R.id.edSearch).setText(null);
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
    }

    /**
     * Sums count times price for the small and the big unit over all lines with BigDecimal,
     * reading missing values as 0. Example: small 3 at 2.50 and big 1 at 30 give 37.50. Nothing is
     * computed when prices are off.
     */
    private void refreshTotalAmount() {
        if(!CM01_LesseeCM.isEnableSalesReportPrice())
            return;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (ReportStockProduct reportProduct : mReportStockProducts) {
            sumAmount = sumAmount.add(Utils.obj2BigDecimal(reportProduct.getProductCountSmall(), 0d).multiply(Utils.obj2BigDecimal(reportProduct.getProductPriceSmall(), 0d)));
            sumAmount = sumAmount.add(Utils.obj2BigDecimal(reportProduct.getProductCountBig(), 0d).multiply(Utils.obj2BigDecimal(reportProduct.getProductPriceBig(), 0d)));
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(sumAmount));
    }

    /**
     * Response type for the save call; the parameter class has no fields, so only the base
     * entity's members, the message and the error state, are read.
     */
    @SuppressWarnings("unused")
    private static class ResultResponse extends AsyncBaseEntity<ResultResponseParams>{
    }
    @SuppressWarnings("unused")
    private static class ResultResponseParams{
    }
}
