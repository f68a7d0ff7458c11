/*
 * A vertical LinearLayout row for one settlement account on the collections screen. It lets the
 * user pick the account from the C208 key list, enter a receive amount and a pay amount, delete
 * the row, and open a payment view. Depending on the account's pay type, that view is an image, an
 * H5 web page fed with an order JSON, or a prompt to configure a receipt QR code. Typed amounts
 * reach the owner through a text watcher that is attached only while a field has focus, so
 * programmatic setters never look like user edits. The H5 flow records the paying sale number in
 * the host fragment's state manager and switches the row to read-only, and that state is restored
 * when the row is rebuilt.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM24_PersonPayTypeEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v030v.main.Setting4ReceiptQrCodeActivity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v130v.jml_woshou.SellManager_TwoModeWithWoShou;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_ProductList;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_Rule;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouNeedSaveData_SkuStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeCollectionsJieSuanViewModel extends LinearLayout {
    public static final String KEY_OF_YIN_LIAN_ZHI_FU = "100";
    /**
     * Host fragment; it supplies the state managers, the bill number and the receivable list used
     * when building the H5 payment URL and order JSON.
     */
    private final MakeCollectionsFragment mFragment;

    private TextView tv结算账户;
    private EditTextEx2 edt付款金额;
    private EditTextEx2 edt收款金额;
    private View btnDelete;
    private TextView btnOpen;
    private View btnShouKuanCleanAll;
    private View btnFuKuanCleanAll;

    /**
     * Pay type configured for the current account key, loaded lazily. A null value hides the open
     * button, and clearing it forces the next getter call to query the DAO again.
     */
    private CM24_PersonPayTypeEntity mCM24_PersonPayTypeEntity;
    private String mCustomerId;
    private String m结算账户Key;
    @Nullable
    private OnDeleteActionTriggeredListener mOnDeleteActionTriggeredListener;
    @Nullable
    private OnPriceChangedListener mOnAmountChangedListener;
    /**
     * Receives (receive amount, pay amount) only for user-driven changes: typing in a focused
     * field or pressing a clear button. The public setters do not fire it.
     */
    private Runnable2<String,String> mOnAmountChangedByUserListen;
    @Nullable
    private OnGetSelectedJieSuanAccountKeyListListener mOnGetSelectedJieSuanAccountKeyListListener;
    /**
     * True while an H5 payment is pending for this row; showDeleteActionView does nothing while it
     * is set.
     */
    private boolean isReadOnlyMode;

    /**
     * Attached to an amount field only while that field has focus, so setText calls made without
     * focus do not reach it. Each edit notifies the user listener first and then the amount
     * listener.
     */
    private final TextWatcher mTextChangedListener = new DebounceHelper.TextWatcherEx() {
        @Override
        public void afterTextChangedEx(Editable s) {
            LogEx.d(MakeCollectionsFragment.class.getSimpleName(), get结算账户Name(),"TextChangedListener=",s, getShouKuan收款金额(), getFuKuan付款金额());
            if(mOnAmountChangedByUserListen!=null){
                mOnAmountChangedByUserListen.run(getShouKuan收款金额(), getFuKuan付款金额());
            }
            if(mOnAmountChangedListener !=null){
                mOnAmountChangedListener.tryInovkeOnAmountChangedEvent();
            }
            clearLastInvokedString();
        }
    };

    /**
     * The key is set before initView, so set结算账户Key finds the views still null and skips UI
     * updates. initView then reads the name and pay type itself.
     */
    public MakeCollectionsJieSuanViewModel(Context context, MakeCollectionsFragment fragment, String k208Key) {
        super(context, null, 0);
        mFragment = fragment;
        set结算账户Key(k208Key);
        initView(context);
    }

    @Nullable
    public static String getJieSuanAccountDefaultKey() {
        return DBHelper.getString(DBHelper.getCursor("SELECT [KEY] FROM SCM04_LesseeKey WHERE CodeCategory = 'C208' AND IsDelete = 0 AND IsEnabled = 1 AND [ORDER] = 0 AND (ShowType IS NULL OR ShowType = 1)"));
    }

    @NonNull
    public static Map<String,String> getJieSuanAccountKeyValueMap() {
        final String Cache_Key = "getJieSuanAccountKeyValueMap";
        Map<String, String> result = (Map<String, String>) WhenFullInitSyncThenAutoClearCache.get(Cache_Key);
        if(result == null) {
            result = SCM04_LesseeKey.getKeyValues("C208");
            WhenFullInitSyncThenAutoClearCache.put(Cache_Key, result);
        }
        return result;
    }

    /**
     * Offers every C208 account except the keys in the exclusion list, in the map's iteration
     * order; a null list shows all of them. No item is preselected, and items count as equal when
     * their keys match.
     */
    public static void showJieSuanAccountSelectView(@NonNull Context context, @Nullable final List<String> jieSuanAccountKeysShouldNotInShow, MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity> listener) {
        List<KeyValueEntity> kvs = new ArrayList<>();
        for (Map.Entry<String, String> itemEntry :  getJieSuanAccountKeyValueMap().entrySet()) {
            if(jieSuanAccountKeysShouldNotInShow!=null ) {
                if (jieSuanAccountKeysShouldNotInShow.contains(itemEntry.getKey())) {
                    continue;
                }
            }
            kvs.add(new KeyValueEntity(itemEntry));
        }
        MessageUtils.showSingleChoiceListDialog(context,
                "结算账户",
                kvs,
                null,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity o1, @NonNull KeyValueEntity o2) {
                        return o1.getKey().equals(o2.getKey());
                    }
                },
                listener);
    }

    /**
     * Lazy lookup by the current key. A null result is not remembered, so every call re-queries
     * until an entity is found.
     */
    public CM24_PersonPayTypeEntity getCM24_PersonPayTypeEntity() {
        if(mCM24_PersonPayTypeEntity ==null) {
            mCM24_PersonPayTypeEntity = new CM24_PersonPayTypeEntity.DAO(VSfaApplication.getInstance()).getItemByC208Key(m结算账户Key);
        }
        return mCM24_PersonPayTypeEntity;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(String customerId) {
        mCustomerId = customerId;
    }

    /**
     * Returns the trimmed field text, which is an empty string when the field is blank.
     */
    public String getFuKuan付款金额() {
        return edt付款金额.getText().toString().trim();
    }

    /**
     * The watcher is removed before setText so this change is not reported as a user edit. It is
     * re-added only if the field has focus, which keeps it consistent with the focus listener that
     * removes it on blur.
     */
    public void setFuKuan付款金额(String fuKuan付款金额) {
        edt付款金额.removeTextChangedListener(mTextChangedListener);
        edt付款金额.setText(fuKuan付款金额);
        if(edt付款金额.isFocused()){
            LogEx.d(MakeCollectionsFragment.class.getSimpleName(), get结算账户Name(),"setFuKuan付款金额","value=",fuKuan付款金额,"setFuKuan付款金额.isFocused Then addTextChangedListener");
            edt付款金额.addTextChangedListener(mTextChangedListener);
        }

        // In collection-input mode the pay row is shown only for a positive amount: "12.50"
        // compares above zero and shows the row, while "0" hides it.
        if(CM01_LesseeCM.isNeedShowCollectionInputView()) {
            if(Utils.obj2BigDecimal(fuKuan付款金额).compareTo(BigDecimal.ZERO) >0) {
                ((View)edt付款金额.getParent()).setVisibility(VISIBLE);
            }else{
                ((View)edt付款金额.getParent()).setVisibility(GONE);
            }
        }

        // Only the amount listener is notified here; the user-change callback is left to callers
        // such as the clear buttons.
        if(mOnAmountChangedListener !=null){
            mOnAmountChangedListener.tryInovkeOnAmountChangedEvent();
        }
    }

    public String getShouKuan收款金额() {
        return edt收款金额.getText().toString().trim();
    }

    /**
     * Same detach, set and conditional re-attach sequence as the pay amount setter, but without
     * any visibility rule.
     */
    public void setShouKuan收款金额(String shouKuan收款金额) {
        edt收款金额.removeTextChangedListener(mTextChangedListener);
        edt收款金额.setText(shouKuan收款金额);
        if(edt收款金额.isFocused()){
            LogEx.d(MakeCollectionsFragment.class.getSimpleName(), get结算账户Name(),"setShouKuan收款金额","value=",shouKuan收款金额,"edt收款金额.isFocused Then addTextChangedListener");
            edt收款金额.addTextChangedListener(mTextChangedListener);
        }

        if(mOnAmountChangedListener !=null){
            mOnAmountChangedListener.tryInovkeOnAmountChangedEvent();
        }
    }

    public String get结算账户Key() {
        return m结算账户Key;
    }

    /**
     * The pay type is always reloaded, even for an unchanged key. The views are updated only once
     * they exist, and the read-only state is not touched.
     */
    public void set结算账户Key(String k208Key) {
        m结算账户Key = k208Key;
        this.mCM24_PersonPayTypeEntity = new CM24_PersonPayTypeEntity.DAO(VSfaApplication.getInstance()).getItemByC208Key(k208Key);
        if(tv结算账户!=null) {
            tv结算账户.setText(get结算账户Name());
        }
        if(btnOpen!=null) {
            btnOpen.setVisibility(mCM24_PersonPayTypeEntity != null ? VISIBLE : GONE);
        }
    }

    /**
     * Looks up the display name in the cached C208 map; the result is null when the key is not in
     * it.
     */
    public String get结算账户Name() {
        return getJieSuanAccountKeyValueMap().get(get结算账户Key());
    }

    /**
     * The layout depends on whether all settlement accounts are displayed by default. In the
     * editor preview it stops right after inflating, because the lookups below need the database.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(
                CM01_LesseeCM.isEnableDefaultDisplayAllJieSuanAccount()?R.layout.work_make_collections_jiesuan_item_all_display:R.layout.work_make_collections_jiesuan_item,
                this,true);
        if(isInEditMode()){
            return;
        }
        tv结算账户 = (TextView) findViewById(R.id.txvAccountName);
        tv结算账户.setText(get结算账户Name());
        tv结算账户.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys returned by the owner's listener, such as accounts already used elsewhere,
                // are excluded from the chooser; a dismissed selection arrives as null and is
                // ignored.
                showJieSuanAccountSelectView(getContext(), mOnGetSelectedJieSuanAccountKeyListListener ==null?null:mOnGetSelectedJieSuanAccountKeyListListener.onGetSelectedJieSuanAccountKeyList(), new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        if(selectedItem == null){
                            return;
                        }
                        set结算账户Key(selectedItem.getKey());
                    }
                });
            }
        });
        edt付款金额 = (EditTextEx2) findViewById(R.id.edtFuKuan);
        // Swaps the watcher before calling super, so on blur the watcher is already detached when
        // super rewrites the text. The reformatting therefore never counts as a user edit.
        edt付款金额.setOnFocusChangeListener(new SetAsEmptyStringWhenIsZeroOnLostFocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogEx.d(MakeCollectionsFragment.class.getSimpleName(), get结算账户Name(),"edt付款金额","onFocusChange() , hasFocus = [" + hasFocus + "]");
                if(hasFocus){
                    edt付款金额.addTextChangedListener(mTextChangedListener);
                }else{
                    edt付款金额.removeTextChangedListener(mTextChangedListener);
                }
                super.onFocusChange(v, hasFocus);
            }
        });
        edt收款金额 = (EditTextEx2) findViewById(R.id.edtShouKuan);
        // Same focus handling as the pay field: the watcher is present only while the field has
        // focus.
        edt收款金额.setOnFocusChangeListener(new SetAsEmptyStringWhenIsZeroOnLostFocusListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogEx.d(MakeCollectionsFragment.class.getSimpleName(), get结算账户Name(),"edt收款金额","onFocusChange() , hasFocus = [" + hasFocus + "]");
                if(hasFocus){
                    edt收款金额.addTextChangedListener(mTextChangedListener);
                }else{
                    edt收款金额.removeTextChangedListener(mTextChangedListener);
                }
                super.onFocusChange(v, hasFocus);
            }
        });
        btnShouKuanCleanAll = findViewById(R.id.btnShouKuanCleanAll);
        btnShouKuanCleanAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing through the setter is silent, so the user-change callback is fired
                // explicitly with the new values.
                setShouKuan收款金额(null);
                if(mOnAmountChangedByUserListen!=null){
                    mOnAmountChangedByUserListen.run(getShouKuan收款金额(), getFuKuan付款金额());
                }
            }
        });
        btnFuKuanCleanAll = findViewById(R.id.btnFuKuanCleanAll);
        btnFuKuanCleanAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pay amount and reports it, mirroring the receive clear button.
                setFuKuan付款金额(null);
                if(mOnAmountChangedByUserListen!=null){
                    mOnAmountChangedByUserListen.run(getShouKuan收款金额(), getFuKuan付款金额());
                }
            }
        });
        // In collection-input mode the pay row starts hidden; setFuKuan付款金额 shows it once a
        // positive amount is set.
        if(CM01_LesseeCM.isNeedShowCollectionInputView()){
            ((View)edt付款金额.getParent()).setVisibility(GONE);
        }
        btnDelete = findViewById(R.id.btnDelete);
        // The delete button is hidden when every account is displayed by default.
        btnDelete.setVisibility(CM01_LesseeCM.isEnableDefaultDisplayAllJieSuanAccount()?GONE:VISIBLE);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick();
            }
        });

        btnOpen = (TextView) findViewById(R.id.btnOpen);
        btnOpen.setVisibility(getCM24_PersonPayTypeEntity() != null ? VISIBLE : GONE);
        btnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClick();
            }
        });

        // Must run after all views are bound, because switching to read-only touches every one of
        // them.
        onPayH5_RestoreViewState();
    }

    /**
     * Returns true after showing a toast when the receive amount is blank or numerically zero.
     * BigDecimal.compareTo ignores scale, so "0.00" is blocked just like "0".
     */
    private boolean initView_checkIsCanNotOpenPayView(){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getShouKuan收款金额())
                || Utils.obj2BigDecimal(getShouKuan收款金额(),0.0).compareTo(BigDecimal.ZERO)==0){

            ToastEx.show(TextUtils.getString(R.string.p1299));
            return true;
        }
        return false;
    }
    private void onDeleteClick(){
        // The row only asks for confirmation; the actual removal is left to the delete listener,
        // and nothing happens if none is set.
        MessageUtils.showQuestionMessageBox(this.getContext(), R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                if (mOnDeleteActionTriggeredListener != null)
                    mOnDeleteActionTriggeredListener.OnDeleteActionTriggered(MakeCollectionsJieSuanViewModel.this);
            }
        });
    }

    private void onPayClick(){
        // Pay types are routed by URLType: 1 shows the URL text as an image, 2 opens the H5 page,
        // and any other value offers the receipt QR settings.
        if(getCM24_PersonPayTypeEntity() == null){return;}
        if(initView_checkIsCanNotOpenPayView()){
            return;
        }
        switch (getCM24_PersonPayTypeEntity().getURLType()){
            case 1:
                ShowBigPicActivity.showImage(getContext(), getCM24_PersonPayTypeEntity().getURLText());
                break;
            case 2:
                onPayH5Click();
                break;
            default:
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.j1025))
                        .setMessage(TextUtils.getString(R.string.f1055))
                        .setNegativeButton(TextUtils.getString(R.string.b1016), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // Dropping the cached entity makes the next getter call reload it,
                                // so a pay type configured in settings is picked up afterwards.
                                mCM24_PersonPayTypeEntity = null;
                                getContext().startActivity(new Intent(getContext(), Setting4ReceiptQrCodeActivity.class));
                            }
                        })
                        .setPositiveButton(TextUtils.getString(R.string.label_cancel), null)
                        .show();
                break;
        }
    }


    private void onPayH5Click() {

        try {
            // The current sale number is stored as the paying one before the row turns read-only.
            // onPayH5_RestoreViewState later relies on this value to restore the read-only state.
            mFragment.getStateManager().setLastPayingSaleNumber(mFragment.getStateManager(SellManager_MPU.class).getSaleNumber());
            this.setAsReadOnlyMode();
            Intent intent =   new Intent(getContext(), MakeCollectionsJieSuanWebActivity.class);
            intent.putExtra("url", onPayH5Click_getH5FinalUrl());
            intent.putExtra("OrderJson", onPayH5Click_getPayTypeH5OrderJson());
            getContext().startActivity(intent);
        } catch (Exception e){
            ToastEx.makeTextAndShowLong("打开出现未知异常:"+e.getMessage());
            LogEx.e("H5类型的结算帐号立即付款出现未知异常", e);
        }
    }

    /**
     * The customer id and the account's URL text form the base URL, and order date, bill number,
     * order total and receive amount are then appended as &-prefixed parameters.
     */
    private String onPayH5Click_getH5FinalUrl(){
        return ServerConfig.getWebServiceUrl(
                getCM24_PersonPayTypeEntity().getURLText(),
                this.getCustomerId())
                +"&OrderDate="  + (VSfaInnerClock.getCurrentDateTime4DB())
                +"&OrderNumber="+ (mFragment.getStateManager().getBillNumber())
                +"&OrderAmount="+ onPayH5Click_getH5FinalUrl_getTotalSellAmount()
                +"&PayAmount="  + (getShouKuan收款金额()) ;
    }

    /**
     * Uses the money of the first receivable whose category key is "01"; without one it logs a
     * warning and returns "0".
     */
    private String onPayH5Click_getH5FinalUrl_getTotalSellAmount(){
        List<MakeCollectionsFragment.MoneyEntity> receivableList = mFragment.getReceivableList();
        for (MakeCollectionsFragment.MoneyEntity moneyEntity : receivableList) {
            if("01".equals(moneyEntity.getCategoryKey())){
                return moneyEntity.getMoney();
            }
        }
        LogEx.w(mFragment.getClass().getSimpleName(), "getPayTypeH5ArgumentList", "getTotalSellAmount没有销售单金额也没有配送单金额");
        return "0";
    }

    /**
     * 生成H5支付页所需的订单JSON: {"SaleNumber": 单号, "TS09s": [产品明细...]}
     */
    @NonNull
    public String onPayH5Click_getPayTypeH5OrderJson() throws JSONException {
        // When work step "04" is enabled, the two-mode manager is fetched and used through its
        // SellManager_MPU type, and the bundle rule data below comes from it.
        SellManager_MPU sellmanager_mpu;
        if(WoShouManager.isWorkStepEnable("04")){
            sellmanager_mpu = (SellManager_MPU) mFragment.getStateManager(SellManager_TwoModeWithWoShou.class);
        }else{
            sellmanager_mpu = mFragment.getStateManager(SellManager_MPU.class);
        }
        // Sale lines come first, followed by the also-data lines; both feed the same TS09s array.
        List<OrderDetailProductEntity_MPU> allMPUList = new ArrayList<>();
        allMPUList.addAll(sellmanager_mpu.getSaleDataAndDetail());
        allMPUList.addAll(sellmanager_mpu.getAlsoDataAndDetail());
        JSONArray ret09List = new JSONArray();
        for (OrderDetailProductEntity_MPU mpu : allMPUList) {
            // Products without sub-items contribute nothing.
            if(mpu.getSubItems()==null||mpu.getSubItems().isEmpty()){
                continue;
            }
            for (OrderUseTypeDetailProduct_MPU subItem : mpu.getSubItems()) {
                for (ProductUnit detail : subItem.getUnits()) {
                    // Each unit with a positive count becomes one TS09 row; zero and negative
                    // counts are skipped.
                    int count = Utils.obj2int(detail.getProductCount());
                    if(count <=0 ){
                        continue;
                    }
                    ret09List.put(onPayH5Click_getPayTypeH5OrderJson_getTs09(mpu, subItem, detail, count));
                }
            }
        }
        //此处增加套组信息
        if(WoShouManager.isWorkStepEnable("04")) {
            ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
            List<WoShouNeedSaveData_Rule> woshou = ((SellManager_TwoModeWithWoShou) sellmanager_mpu).getNeedSavedRuleList();
            // Each positive-count SKU in each product list of each saved rule is added as a row,
            // with its product data looked up by ProductUnitId.
            if(woshou!=null && woshou.size() > 0){
                for (WoShouNeedSaveData_Rule wsR : woshou) {
                    for (WoShouNeedSaveData_ProductList wsPL : wsR.ProductList ){
                        for ( WoShouNeedSaveData_SkuStatus skuS : wsPL.SkuStatusList ){
                            // 查找商品对应的产品信息
                            int count = Utils.obj2int(skuS.Count);
                            if(count <=0 ){
                                continue;
                            }
                            ProductUnitEntity productUnit = productUnitDao.getProductEntityByProductId(skuS.ProductUnitId);
                            // A SKU whose product cannot be found is logged and left out of the
                            // JSON.
                            if( productUnit == null ){
                                LogEx.w("onPayH5Click_getPayTypeH5OrderJson", "找不到产品count=", count, "pid=", skuS.ProductUnitId);
                                continue;
                            }
                            JSONObject ts09 = new JSONObject();
                            ts09.put("UseTypeKey",wsPL.isGiftList?"02":"01"); //若赠送表示为02
                            ts09.put("ProductBarCode", productUnit.getBarCode());    // 条形码
                            ts09.put("ProductBarCodeOfSKU", productUnit.getBarCodeOfSKU()); // 箱规码
                            // The stock status key is derived from the SKU status and then mapped
                            // to its display text through the config map.
                            ts09.put("Status",VSfaConfig.getStockSatusMap().get(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuS.SkuStatus)));
                            ts09.put("ProductName", productUnit.getProductName()); // 产品名称
                            ts09.put("Unit", productUnit.getUnit()); // 单位
                            ts09.put("Spec", productUnit.getSpec()); // 箱规
                            ts09.put("Count", NumberUtils.getInt(count)+productUnit.getUnit()); // 数量+单位
                            ts09.put("Price", NumberUtils.getPrice(skuS.Price)); //价格
                            // The amount is computed from the Price string already stored in ts09
                            // times the count, so it is based on the same formatted price the row
                            // shows.
                            ts09.put("Amount", NumberUtils.getPrice(Utils.obj2double(ts09.getString("Price"),0)*count)); // 金额 数量*价格
                            ret09List.put(ts09);
                        }
                    }
                }
            }
        }
        // The result is a JSON string with SaleNumber and the TS09s array, which may be empty.
        return new JSONObject()
                .put("SaleNumber",sellmanager_mpu.getSaleNumber())
                .put("TS09s",ret09List)
                .toString();
    }

    @NonNull
    private JSONObject onPayH5Click_getPayTypeH5OrderJson_getTs09(OrderDetailProductEntity_MPU mpu, OrderUseTypeDetailProduct_MPU subItem, ProductUnit detail, int count) throws JSONException {
        JSONObject ts09 = new JSONObject();
        ts09.put("UseTypeKey", subItem.getUseTypeKey());
        ts09.put("ProductBarCode", detail.getBarCode());    // 条形码
        ts09.put("ProductBarCodeOfSKU", detail.getBarCodeOfSKU()); // 箱规码
        ts09.put("ProductionDate", mpu.getProductionDate()); // 生产日期字段
        ts09.put("Status",VSfaConfig.getStockSatusMap().get(subItem.getStockStatus()));
        ts09.put("ProductName", detail.getProductName()); // 产品名称
        ts09.put("Unit", detail.getProductUnit()); // 单位
        ts09.put("Spec", detail.getSpec()); // 箱规
        ts09.put("Count", NumberUtils.getInt(count)+detail.getProductUnit()); // 数量+单位
        ts09.put("Price", NumberUtils.getPrice(detail.getProductPrice())); //价格
        ts09.put("Amount", NumberUtils.getPrice(Utils.obj2double(detail.getProductPrice(),0)*count)); // 金额 数量*价格
        return ts09;
    }

    /**
     * Only H5 pay types (URLType 2) are restored. Any such row goes read-only whenever the state
     * manager holds a non-blank paying sale number; no per-row check is made.
     */
    private void onPayH5_RestoreViewState(){
        if(getCM24_PersonPayTypeEntity()== null || getCM24_PersonPayTypeEntity().getURLType()!=2){
            return;
        }
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mFragment.getStateManager().getLastPayingSaleNumber())) {
            setAsReadOnlyMode();
        }
    }

    /**
     * Re-enables editing, shows the clear buttons, applies the same delete-button rule as
     * initView, and turns the open button back into the pay action, visible only with a pay type.
     */
    private void setAsEditMode(){
        isReadOnlyMode = false;
        tv结算账户.setEnabled(true);
        tv结算账户.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_right_indicator,0);
        edt收款金额.setEnabled(true);
        edt付款金额.setEnabled(true);
        btnFuKuanCleanAll.setVisibility(VISIBLE);
        btnShouKuanCleanAll.setVisibility(VISIBLE);
        btnDelete.setVisibility(CM01_LesseeCM.isEnableDefaultDisplayAllJieSuanAccount() ? GONE : VISIBLE);
        btnOpen.setVisibility(getCM24_PersonPayTypeEntity() == null ? GONE : VISIBLE);
        btnOpen.setText(TextUtils.getString(R.string.z2183));
        btnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClick();
            }
        });
    }

    /**
     * Disables the account chooser and both amounts, hides the clear and delete buttons, and turns
     * the open button into a cancel-payment action that is always visible.
     */
    private void setAsReadOnlyMode() {
        isReadOnlyMode = true;
        tv结算账户.setEnabled(false);
        tv结算账户.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        edt收款金额.setEnabled(false);
        edt付款金额.setEnabled(false);
        btnFuKuanCleanAll.setVisibility(GONE);
        btnShouKuanCleanAll.setVisibility(GONE);
        btnDelete.setVisibility(GONE);
        btnOpen.setVisibility(VISIBLE);
        btnOpen.setText(TextUtils.getString(R.string.z2047));
        btnOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showQuestionMessageBox(MakeCollectionsJieSuanViewModel.this.getContext(), R.string.info_ensure_cancel_pay, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        // Cancelling clears the paying sale number, so a rebuilt row no longer
                        // restores read-only, and gives the sale a fresh serial number before
                        // editing is re-enabled.
                        mFragment.getStateManager().setLastPayingSaleNumber(null);
                        mFragment.getStateManager(SellManager_MPU.class).setSaleNumber(VSfaConfig.getSerialNumber());
                        setAsEditMode();
                    }
                });
            }
        });
    }

    public void setOnAmountChangedListener(@Nullable OnPriceChangedListener listener) {
        this.mOnAmountChangedListener = listener;
    }

    public void setOnAmountHadChangedByUser(Runnable2<String,String> listener) {
        this.mOnAmountChangedByUserListen = listener;
    }

    public void setOnDeleteActionTriggeredListener(@Nullable OnDeleteActionTriggeredListener listener) {
        this.mOnDeleteActionTriggeredListener = listener;
    }
    public void setOnGetSelectedJieSuanAccountKeyListListener(@Nullable OnGetSelectedJieSuanAccountKeyListListener listener) {
        this.mOnGetSelectedJieSuanAccountKeyListListener = listener;
    }

    /**
     * Slides the delete button in from its own right edge (x offset 100% to 0) or out the same way
     * over 250 ms; both directions do nothing while read-only.
     */
    public void showDeleteActionView(boolean isShow) {
        if(isShow){
            if(isReadOnlyMode){return;}
            Animation  mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            mHiddenAction.setDuration(250);
            btnDelete.setAnimation(mHiddenAction);
            btnDelete.setVisibility(View.VISIBLE);
        }else{
            if(isReadOnlyMode){return;}
            Animation  mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            mHiddenAction.setDuration(250);
            btnDelete.setAnimation(mHiddenAction);
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Each instance owns a DebounceHelper built with 100 and onAmountChanged. Setters and the text
     * watcher call tryInovkeOnAmountChangedEvent, which goes through the helper instead of calling
     * onAmountChanged directly.
     */
    public static abstract class OnPriceChangedListener {
        private final DebounceHelper mDebounceHelper = new DebounceHelper(100, this::onAmountChanged);
        public void tryInovkeOnAmountChangedEvent() {
            this.mDebounceHelper.invoke();
        }
        protected abstract void onAmountChanged();
    }
    /**
     * Called after the user confirms the delete dialog; the implementation removes the given row.
     */
    public interface OnDeleteActionTriggeredListener {
        void OnDeleteActionTriggered(@NonNull MakeCollectionsJieSuanViewModel viewModel);
    }
    /**
     * Supplies the account keys to leave out of this row's account chooser; returning null shows
     * them all.
     */
    public interface OnGetSelectedJieSuanAccountKeyListListener{
        List<String> onGetSelectedJieSuanAccountKeyList();
    }

    /**
     * On focus loss, a blank field is left alone, text whose value is zero is cleared, and any
     * other value is rewritten through NumberUtils.getPrice. The subclasses in initView call this
     * after detaching their watcher.
     */
    static class SetAsEmptyStringWhenIsZeroOnLostFocusListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){return;}

            TextView textView = (TextView)v;
            String value = textView.getText().toString().trim();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                return;
            }
            // For example, "0.0" evaluates to 0 and the field becomes empty, while "3" is replaced
            // by its NumberUtils.getPrice form.
            if(Utils.obj2double(value,0)==0){
                textView.setText("");
            }else{
                textView.setText(NumberUtils.getPrice(value));
            }
        }
    }
}
