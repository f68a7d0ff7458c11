/*
 * Hosts two exchange-product child screens, one per exchange mode, and lets the user switch
 * between them with a radio group after a confirmation dialog. The mode string ("DIFF" or "SAME")
 * lives in the shared state manager; initView_showCurrentExchangeMode reads it to decide which
 * child container is visible and which radio button is checked. In Restore4HongChongModify mode,
 * onCreate first rebuilds the saved exchange from the MS236 header and its TS91/TS92 detail rows.
 * It stores the rebuilt data in the state manager and re-applies occupied-stock changes through
 * StockOperationPresentation_MPU. Back, page-selection and save events are forwarded to whichever
 * child is currently shown.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.FragmentFactoryEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Container fragment: button1/fragment1 correspond to mode "DIFF" and button2/fragment2 to mode
 * "SAME" throughout this class.
 */
public class ExchangeProductTwoModeFragment extends WorkBaseFragment<ExchangeProductManager_MPU> {
    /**
     * Implemented by child fragments that hold cached data; a mode switch calls clearCache on both
     * the old and the new child when they implement it.
     */
    public interface IClearCache{
        void clearCache();
    }
    /**
     * Picks the child by the checked radio button: button1 gives fragment1, and any other id,
     * including -1 when nothing is checked, gives fragment2.
     */
    protected Fragment getCurrentFragment(){
        return getChildFragmentManager().findFragmentById(getRadioGroup(R.id.radioGroup1).getCheckedRadioButtonId()==R.id.button1?R.id.fragment1:R.id.fragment2);
    }

    /**
     * Rebuilds exchange data for Restore4HongChongModify from the MS236 row found for the current
     * visit and its TS91/TS92 details, sets the exchange mode, then delegates to the DIFF or SAME
     * builder. Any exception is caught and logged, so onCreate carries on with whatever state was
     * reached.
     */
    @SuppressWarnings("unchecked")
    public void initData_Restore4HongChongModify() {
        try {
            MS236_ReplaceEntity ms236Entity = new MS236_ReplaceEntity.DAO(requireContext()).getItemByVisitId4HongChong(getVisitRecordID());
            // No header row for this visit: nothing to restore, state manager is left untouched.
            if (ms236Entity == null) {
                LogEx.d(getWorkStepTitle(), "Restore4HongChong", "没有获取到ms236数据,已忽略执行");
                return;
            }
            List<TS91_ReplaceInDetailEntity> ts91Entities = new TS91_ReplaceInDetailEntity.DAO(requireContext()).getListByMs236Id(ms236Entity.getTID());
            List<TS92_ReplaceOutDetailEntity> ts92Entities = new TS92_ReplaceOutDetailEntity.DAO(requireContext()).getListByMs236Id(ms236Entity.getTID());
            // A header with no detail rows at all is logged and skipped; the mode is not set in
            // that case.
            if (ts91Entities.isEmpty() && ts92Entities.isEmpty()) {
                LogEx.w(getWorkStepTitle(), "Restore4HongChong", "有主表MS236数据,子表TS91和TS92却为空", "ms236Id=", ms236Entity.getTID());
                return;
            }
            // Only the first TS92 row is inspected. If it links to a TS91 row the exchange is SAME
            // mode; an empty TS92 list or a blank link means DIFF mode.
            if (!ts92Entities.isEmpty() && !TextUtils.isEmptyOrOnlyWhiteSpace(ts92Entities.get(0).getReplaceInDetailID())) {//根据TS92的ReplaceInDetailID是否为空判定同货/异货模式
                getStateManager().setExchangeMode("SAME");
                initData_Restore4HongChongModify_SameMode(ms236Entity, ts91Entities, ts92Entities);
            } else {
                getStateManager().setExchangeMode("DIFF");
                initData_Restore4HongChongModify_DiffMode(ms236Entity, ts91Entities, ts92Entities);
            }
            LogEx.i(getWorkStepTitle(), "Restore4HongChong", "恢复完毕", "ms236Id=", ms236Entity.getTID(), "ts91s=", ts91Entities.size(), "ts92s=", ts92Entities.size());
        } catch (Exception ex) {
            LogEx.e(getWorkStepTitle(), "Restore4HongChong", ex);
        }
    }
    /**
     * Builds the DIFF-mode save data in two passes: TS92 (replaced-out) rows under
     * LIST_MODE_RETURN, then TS91 (replaced-in) rows under LIST_MODE_RECYCLE. Each row is keyed by
     * SKU id concatenated with its stock status, e.g. SKU "S1" with status "2" gives "S12".
     */
    private void initData_Restore4HongChongModify_DiffMode(MS236_ReplaceEntity ms236Entity, List<TS91_ReplaceInDetailEntity> ts91Entities, List<TS92_ReplaceOutDetailEntity> ts92Entities) {
        ExchangeProductWithPriceNeedSaveData_MPU quickData = new ExchangeProductWithPriceNeedSaveData_MPU();
        quickData.ReplaceNumber = ms236Entity.getReplaceNumber();

        // The list mode is set before each pass because the setProductCount/setProductPrice calls
        // that follow run under whichever mode is current.
        quickData.mCurrentListMode = ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RETURN;
        //先处理换出（换货）的商品
        if (ts92Entities != null && ts92Entities.size() > 0) {
            for (TS92_ReplaceOutDetailEntity ts92Entity : ts92Entities) {
                String skuID = ProductSKUEntity.Dao.getSkuByTid(ts92Entity.getProductID());
                String skuID_ProductStatus = skuID + ts92Entity.getStockSatus();
                // Rows sharing a SKU and status add the key only once, while count and price are
                // still set per product id.
                if(!quickData.mSelecedReturnIdStatusList.contains(skuID_ProductStatus)) {
                    quickData.mSelecedReturnIdStatusList.add(skuID_ProductStatus);
                }
                quickData.setProductCount(skuID_ProductStatus, ts92Entity.getProductID(), Utils.obj2int(ts92Entity.getCount()));
                quickData.setProductPrice(skuID_ProductStatus, ts92Entity.getProductID(), ts92Entity.getPrice(), ts92Entity.getLogicPrice());

                //增加换出产品的占用库存
                if(!StockOperationPresentation_MPU.getInstance()
                        .changeUseCount(skuID, ts92Entity.getStockSatus(), ts92Entity.getProductID(), 0,Utils.obj2int(ts92Entity.getCount()))){
                    LogEx.w(getWorkStepTitle(), "Restore4HongChongModify_DiffMode",
                            "增加换出产品的占用库存,居然出现库存不足?明明红冲前已经还原占用库存了才对?!",
                            "returnOutSku=", skuID, "ts92.StockSatus=", ts92Entity.getStockSatus(), "ts92.ProductID=", ts92Entity.getProductID(), "ts92.Count=", ts92Entity.getCount());
                }
            }
        }
        // Totals are refreshed while still in RETURN mode, before switching to RECYCLE for the
        // TS91 pass.
        quickData.refreshTotalInfo();
        quickData.mCurrentListMode = ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE;
        if (ts91Entities != null && ts91Entities.size() > 0) {
            for (TS91_ReplaceInDetailEntity ts91Entity : ts91Entities) {
                String skuID = ProductSKUEntity.Dao.getSkuByTid(ts91Entity.getProductID());
                String skuID_ProductStatus = skuID + ts91Entity.getStockSatus();
                if(!quickData.mSelecedRecycleIdStatusList.contains(skuID_ProductStatus)) {
                    quickData.mSelecedRecycleIdStatusList.add(skuID_ProductStatus);
                }
                quickData.setProductCount(skuID_ProductStatus, ts91Entity.getProductID(), Utils.obj2int(ts91Entity.getCount()));
                quickData.setProductPrice(skuID_ProductStatus, ts91Entity.getProductID(), ts91Entity.getPrice(), ts91Entity.getLogicPrice());

                //减少调回产品的占用库存
                if(!StockOperationPresentation_MPU.getInstance()
                        .changeUseCount(skuID, ts91Entity.getStockSatus(), ts91Entity.getProductID(), 0,Utils.obj2int(ts91Entity.getCount())*-1)){
                    LogEx.w(getWorkStepTitle(), "Restore4HongChongModify_DiffMode",
                            "减少调回产品的占用库存,居然出现库存不足?明明红冲前已经还原占用库存了才对?!",
                            "ts91Sku=", skuID, "ts91.StockSatus=", ts91Entity.getStockSatus(), "ts91.ProductID=", ts91Entity.getProductID(), "ts92.Count=", ts91Entity.getCount());
                }
            }
        }
        quickData.refreshTotalInfo();
        // The DIFF builder stores its result with setNeedSaveDataWithPrice, whereas the SAME
        // builder uses setNeedSaveData.
        getStateManager().setNeedSaveDataWithPrice(quickData);
    }
    /**
     * Builds SAME-mode save data by grouping TS92 rows under the TS91 row they point to. For each
     * TS91 row it records its price, whether every linked TS92 row is the same product, and the
     * return keys and counts. It also re-applies both stock changes for each linked TS92 row.
     */
    private void initData_Restore4HongChongModify_SameMode(MS236_ReplaceEntity ms236Entity, List<TS91_ReplaceInDetailEntity> ts91Entities, List<TS92_ReplaceOutDetailEntity> ts92Entities) {
        ExchangeProductNeedSaveData_MPU quickData = new ExchangeProductNeedSaveData_MPU();
        quickData.ReplaceNumber = ms236Entity.getReplaceNumber();
        // Keyed by TS92.ReplaceInDetailID, which matches TS91.TID; TS92 rows whose id matches no
        // TS91 row are never read afterwards.
        Map<String/*ts91.Tid*/, List<TS92_ReplaceOutDetailEntity>> ts91MapToTs92EntityList = new HashMap<>();
        if (ts92Entities != null && ts92Entities.size() > 0) {
            for (TS92_ReplaceOutDetailEntity ts92Entity : ts92Entities) {
                List<TS92_ReplaceOutDetailEntity> ts92EntityList = ts91MapToTs92EntityList.get(ts92Entity.getReplaceInDetailID());
                if(ts92EntityList == null){
                    ts91MapToTs92EntityList.put(ts92Entity.getReplaceInDetailID(),ts92EntityList = new ArrayList<>());
                }
                ts92EntityList.add(ts92Entity);
            }
        } else {
            LogEx.w(getWorkStepTitle(), "Restore4HongChongSameMode", "TS92换出商品明细居然一个都没有!", "ms236=",ms236Entity.getTID(),ms236Entity.getReplaceNumber(),"VisitID=",ms236Entity.getVisitID());
        }

        if (ts91Entities != null && ts91Entities.size() > 0) {
            for (TS91_ReplaceInDetailEntity ts91Entity : ts91Entities) {
                List<TS92_ReplaceOutDetailEntity> ts92EntityList = ts91MapToTs92EntityList.get(ts91Entity.getTID());
                // A TS91 row with no linked TS92 rows is skipped entirely: no price, key or stock
                // change is recorded for it.
                if(ts92EntityList == null || ts92EntityList.isEmpty()){
                    LogEx.w(getWorkStepTitle(), "Restore4HongChongSameMode", "居然拿不到对应的换出商品明细!",
                            "调回ts91.ID=", ts91Entity.getTID(), "ms236=",ms236Entity.getTID(),"VisitID=",ms236Entity.getVisitID());
                    continue;
                }
                String skuID = ProductSKUEntity.Dao.getSkuByTid(ts91Entity.getProductID());
                String sku_status = skuID + ts91Entity.getStockSatus();

                if(!quickData.mSelecedRecycleIdStatusList.contains(sku_status)) {
                    quickData.mSelecedRecycleIdStatusList.add(sku_status);
                }
                quickData.putProductPrice(sku_status, ts91Entity.getProductID(),ts91Entity.getPrice(),ts91Entity.getLogicPrice());

                // The flag is computed per SKU+status key. It is recomputed while unset or true,
                // but once any TS91 row with this key links to a different product it stays false
                // for later rows with the same key.
                Boolean isExchangeSelf = quickData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.get(sku_status);
                if(isExchangeSelf==null || isExchangeSelf){
                    isExchangeSelf = true;
                    for (TS92_ReplaceOutDetailEntity ts92Entity : ts92EntityList) {
                        if(!ts92Entity.getProductID().equals(ts91Entity.getProductID())){
                            isExchangeSelf = false;
                            break;
                        }
                    }
                    quickData.mSelecedRecycleIdStatusAndIsExchangeSelfMap.put(sku_status,isExchangeSelf);
                }
                for (TS92_ReplaceOutDetailEntity ts92Entity : ts92EntityList) {
                    String returnSkuID;
                    String returnSku_status;
                    int returnCount =  Utils.obj2int(ts92Entity.getCount());
                    // In the self-exchange case the return SKU is the TS91 SKU and the map entry
                    // is replaced by a one-element list on each iteration, so only the last TS92
                    // row's status remains.
                    if (isExchangeSelf) {
                        returnSkuID = skuID;
                        returnSku_status = skuID + ts92Entity.getStockSatus();
                        quickData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.put(sku_status,new ArrayList<>(Collections.singletonList(returnSku_status)));
                    } else {
                        // Otherwise the return SKU comes from the TS92 product, and distinct
                        // return keys accumulate in the list kept for this recycle key.
                        returnSkuID = ProductSKUEntity.Dao.getSkuByTid(ts92Entity.getProductID());
                        returnSku_status = returnSkuID + ts92Entity.getStockSatus();
                        List<String> returnSkuStatusList = quickData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.get(sku_status);
                        if(returnSkuStatusList == null){
                            quickData.mSelecedRecycleIdStatusAndReturnIdStatusListMap.put(sku_status, returnSkuStatusList = new ArrayList<>());
                        }
                        if(!returnSkuStatusList.contains(returnSku_status)){
                            returnSkuStatusList.add(returnSku_status);
                        }
                    }
                    // Key is recycle key + return key + TS92 product id. For example "S11" + "S12"
                    // + "P9" gives "S11S12P9" with count 2; a later row with the same key
                    // overwrites the count.
                    quickData.mSelecedRecycleSkuStatus_ReturnSkuStatus_ReturnPidAndCountMap.put(sku_status+returnSku_status+ts92Entity.getProductID(),returnCount);

                    //换出产品增加占用库存，调回产品减少占用库存
                    if(!StockOperationPresentation_MPU.getInstance()
                            .changeUseCount(returnSkuID, ts92Entity.getStockSatus(), ts92Entity.getProductID(), 0,returnCount)){
                        LogEx.w(getWorkStepTitle(), "Restore4HongChongSameMode",
                                "增加换出产品的占用库存,居然出现库存不足?明明红冲前已经还原占用库存了才对?!",
                                "returnOutSku=", returnSkuID, "ts92.StockSatus=", ts92Entity.getStockSatus(), "ts92.ProductID=", ts92Entity.getProductID(), "ts92.Count=", ts92Entity.getCount());
                    }
                    // The TS91 product is reduced by the TS92 row's count, not the TS91 count, so
                    // the two changes stay equal and opposite per row.
                    if(!StockOperationPresentation_MPU.getInstance()
                            .changeUseCount(skuID, ts91Entity.getStockSatus(), ts91Entity.getProductID(), 0,returnCount*-1)){
                        LogEx.w(getWorkStepTitle(), "Restore4HongChongSameMode",
                                "减少调回产品的占用库存,居然出现库存不足?明明红冲前已经还原占用库存了才对?!",
                                "ts91Sku=", skuID, "ts91.StockSatus=", ts91Entity.getStockSatus(), "ts91.ProductID=", ts91Entity.getProductID(), "ts92.Count=", ts92Entity.getCount());
                    }

                }
            }
        } else {
            LogEx.w(getWorkStepTitle(), "Restore4HongChongSameMode", "TS91调回商品明细居然一个都没有!", "ms236=",ms236Entity.getTID(),"VisitID=",ms236Entity.getVisitID());
        }
        getStateManager().setNeedSaveData(quickData);
    }
    /**
     * Wires the mode radio group and the hide/show buttons. The persisted VSfaConfig visibility is
     * applied first; when the lessee setting disables switching, the group, btnShow and topLine
     * are all hidden regardless of that setting.
     */
    private void initView() {
        getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(this::initView_onCheckedChanged);
        // The SAME-mode button label depends on the build flags: either flag selects one string,
        // otherwise the other string is used.
        getTextView(R.id.button2).setText(TextUtils.getString(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS? R.string.z6104 : R.string.s1539));
        initView_showCurrentExchangeMode();

        // Hiding or showing the switch row is saved with VSfaConfig, so the next screen built
        // starts with the same visibility.
        getView(R.id.btnClose).setOnClickListener(v->{
            getView(R.id.radioGroup1).setVisibility(View.GONE);
            getView(R.id.btnShow).setVisibility(View.VISIBLE);
            VSfaConfig.setExchangeProductSwitchModeLayoutVisibility(false);
        });
        getView(R.id.btnShow).setOnClickListener(v->{
            getView(R.id.btnShow).setVisibility(View.GONE);
            getView(R.id.radioGroup1).setVisibility(View.VISIBLE);
            VSfaConfig.setExchangeProductSwitchModeLayoutVisibility(true);
        });
        if(!VSfaConfig.getExchangeProductSwitchModeLayoutVisibility()){
            getView(R.id.radioGroup1).setVisibility(View.GONE);
            getView(R.id.btnShow).setVisibility(View.VISIBLE);
        }
        if(!CM01_LesseeCM.isNeedExchangeProductSwitch()){
            getView(R.id.radioGroup1).setVisibility(View.GONE);
            getView(R.id.btnShow).setVisibility(View.GONE);
            getView(R.id.topLine).setVisibility(View.GONE);
        }
    }
    /**
     * Asks for confirmation before switching modes; the dialog is not cancelable, so one of the
     * two buttons must be chosen.
     */
    private void initView_onCheckedChanged(RadioGroup group,@IdRes int checkedId){
        MessageUtils.showDialogSafely(new AlertDialog.Builder(requireContext()).setTitle(TextUtils.getString(R.string.j1021)).setMessage(TextUtils.getString(R.string.f1005))
                .setCancelable(false)
                .setNegativeButton(net.fentalio.framework.R.string.label_No, (dialog, w) -> {
                    // Declining re-checks the other button, which is the one that was checked
                    // before. The listener is detached during check() so that this programmatic
                    // change does not open the dialog again.
                    getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(null);
                    getRadioGroup(R.id.radioGroup1).check(checkedId==R.id.button1?R.id.button2:R.id.button1);
                    getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(this::initView_onCheckedChanged);
                })
                .setPositiveButton(net.fentalio.framework.R.string.label_Yes, (dialog, w) -> {
                    int newFragmentId;
                    int oldFragmentId;
                    // button1 makes fragment1 the new child, and the other button makes fragment2
                    // the new child; the one not chosen is the old child.
                    if(checkedId==R.id.button1){
                        newFragmentId = R.id.fragment1;
                        oldFragmentId = R.id.fragment2;
                    }else{
                        newFragmentId = R.id.fragment2;
                        oldFragmentId = R.id.fragment1;
                    }
                    Fragment fragment = getChildFragmentManager().findFragmentById(oldFragmentId);
                    //旧页面的数据不能全部删除时，不允许切换
                    if (fragment instanceof ExchangeProductFragment_MPU) {
                        if (!((ExchangeProductFragment_MPU) fragment).isCanDeleteAll()) {
                            initView_showCurrentExchangeMode();
                            return;
                        }
                    }
                    else if (fragment instanceof ExchangeProductWithPriceFragment_MPU) {
                        if (!((ExchangeProductWithPriceFragment_MPU) fragment).isCanDeleteAll()) {
                            initView_showCurrentExchangeMode();
                            return;
                        }
                    }
                    // The old child is unselected and cleared before the new one is selected and
                    // cleared, so both children start from empty caches after the switch.
                    if(fragment instanceof VSfaBaseFragment){
                        ((VSfaBaseFragment) fragment).performPageUnSelected();
                    }
                    if(fragment instanceof IClearCache){
                        ((IClearCache) fragment).clearCache();
                    }
                    fragment = getChildFragmentManager().findFragmentById(newFragmentId);
                    if(fragment instanceof VSfaBaseFragment){
                        ((VSfaBaseFragment) fragment).performPageSelected();
                    }
                    if(fragment instanceof IClearCache){
                        ((IClearCache) fragment).clearCache();
                    }
                    //清除内存数据
                    getStateManager().clear();
                    getStateManager().setExchangeMode(checkedId==R.id.button1?"DIFF":"SAME");
                    initView_showCurrentExchangeMode();
                }).show());
    }
    /**
     * Sets the background colour, shows one child container and hides the other, and checks the
     * matching button. Any mode other than "DIFF", including null, is drawn as SAME mode.
     */
    private void initView_showCurrentExchangeMode(){
        if("DIFF".equals(getStateManager().getExchangeMode())){
            getRadioGroup(R.id.radioGroup1).setBackgroundResource(R.color.items_bg_color);
            getView(R.id.btnShow).setBackgroundResource(R.color.items_bg_color);
            getView(R.id.fragment2).setVisibility(View.GONE);
            getView(R.id.fragment1).setVisibility(View.VISIBLE);
            // The listener is removed around check() so that syncing the radio group with the
            // state does not trigger the confirmation dialog.
            getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(null);
            getRadioGroup(R.id.radioGroup1).check(R.id.button1);
            getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(this::initView_onCheckedChanged);
        }
        else{
            getRadioGroup(R.id.radioGroup1).setBackgroundResource(R.color.groups_bg_color);
            getView(R.id.btnShow).setBackgroundResource(R.color.groups_bg_color);
            getView(R.id.fragment1).setVisibility(View.GONE);
            getView(R.id.fragment2).setVisibility(View.VISIBLE);
            getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(null);
            getRadioGroup(R.id.radioGroup1).check(R.id.button2);
            getRadioGroup(R.id.radioGroup1).setOnCheckedChangeListener(this::initView_onCheckedChanged);
        }
    }

    /**
     * Back is handled by the visible child when it is a WorkBaseFragment; otherwise the superclass
     * decides.
     */
    @Override
    public boolean onBack() {
        Fragment fragment = getCurrentFragment();
        return fragment instanceof WorkBaseFragment?((WorkBaseFragment)fragment).onBack():super.onBack();
    }

    /**
     * Restoring runs before super.onCreate. The fragment factory is also installed before
     * super.onCreate, because Fragment.onCreate can restore child fragments through the child
     * FragmentManager, which then uses this factory.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if(isHongChongModifyMode()) {
            initData_Restore4HongChongModify();
        }
        getChildFragmentManager().setFragmentFactory(new FragmentFactoryEx() {
            @NonNull
            @Override
            public Fragment instantiateEx(@NonNull ClassLoader classLoader, @NonNull String className) {
                Fragment fragment;
                // Only ExchangeProductWithPriceFragment_MPU is matched by name; any other class
                // name produces an ExchangeProductFragment_MPU.
                if (className.equals(ExchangeProductWithPriceFragment_MPU.class.getName())) {
                    fragment = new ExchangeProductWithPriceFragment_MPU();
                } else {
                    fragment = new ExchangeProductFragment_MPU();
                }
                // Each child receives this fragment's own arguments bundle, so both children see
                // the same visit parameters.
                fragment.setArguments(getArguments());
                return fragment;
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * initView runs right after inflating, before the view is returned, and draws the mode already
     * held in the state manager.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exchange_product_two_mode_fragment, container, false);
        initView();
        return view;
    }

    /**
     * Page selection is passed only to the visible child; the hidden child gets no callback.
     */
    @Override
    public void onPageSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) fragment).performPageSelected();
        }
    }

    @Override
    public void onPageUnSelected() {
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof VSfaBaseFragment){
            ((VSfaBaseFragment) fragment).performPageUnSelected();
        }
    }

    /**
     * Only the visible child saves, and it is passed the "TwoMode" tag; a child that is not a
     * WorkSuperBaseFragment is not saved.
     */
    @Override
    public void onSave(){
        Fragment fragment = getCurrentFragment();
        if(fragment instanceof WorkSuperBaseFragment){
            ((WorkSuperBaseFragment) fragment).onSave("TwoMode");
        }
    }

    /**
     * Overridden with an empty body and without calling super, so nothing from this class or its
     * superclasses' onSaveInstanceState is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
