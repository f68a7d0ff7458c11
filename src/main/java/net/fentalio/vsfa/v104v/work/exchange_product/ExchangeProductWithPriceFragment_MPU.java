/*
 * Shows and edits the product rows of an exchange work step in two lists, recycle and return,
 * switched by a radio group. Each row key is a SKU id followed by a two-character stock status id.
 * Rows come from the add-product screen, from the search list and its status dialog, or from
 * barcode scans, and end in selectedList_Update or onBarCodeScanned_CountIt. Counts, prices and
 * both key lists live in one ExchangeProductWithPriceNeedSaveData_MPU, read through
 * requireNeedSaveData and handed to the state manager in onSave. Stock-checked count changes go
 * through StockOperationPresentation_MPU.changeUseCount, with counts negated in recycle mode and
 * positive in return mode; a refused change leaves the stored count as it was.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment3;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * Implements IClearCache so the enclosing two-mode exchange screen can drop this step's entered
 * data.
 */
public class ExchangeProductWithPriceFragment_MPU extends WorkBaseScanFragment3<
        ExchangeProductWithPriceModel,
        ExchangeProductManager_MPU>
        implements ExchangeProductTwoModeFragment.IClearCache
{
    /**
     * Empties the state manager and the saved rows, counts and prices, then redraws the list. The
     * redraw runs only when a data model exists, because getCurrentListAdapter may build an
     * adapter, and the adapter constructor calls requireDataModel.
     */
    @Override
    public void clearCache()
    {
        getStateManager().clear();
        requireNeedSaveData().clear();
        if(getDataModel() != null) {
            getCurrentListAdapter().refresh();
        }

    }

    //region 界面

    protected Adapter4Recycle mAdapter4Recycle;
    /**
     * Together with mAdapter4Recycle, holds one adapter per list mode. Each is created on first
     * use by getCurrentListAdapter and then kept, so switching back to a mode reuses its earlier
     * adapter.
     */
    protected Adapter4Return mAdapter4Return;

    /**
     * Picks the adapter for the mode stored in the saved data. It builds the adapter lazily over
     * that mode's key list, taken from the same saved data object.
     */
    @NonNull
    protected BaseAdapterEx<?> getCurrentListAdapter(){
        if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE){
            if(mAdapter4Recycle == null){
                mAdapter4Recycle = new Adapter4Recycle(this, requireNeedSaveData().mSelecedRecycleIdStatusList);
            }
            return mAdapter4Recycle;
        }else{
            if(mAdapter4Return == null){
                mAdapter4Return = new Adapter4Return(this, requireNeedSaveData().mSelecedReturnIdStatusList);
            }
            return mAdapter4Return;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.exchange_product_with_price_fragment;
    }


    /**
     * Binds each recycle row: a numbered line with status and SKU name, a delete icon, and up to
     * three unit blocks, each with a price editor and a counter. Every item is a SKU id followed
     * by a two-character status id, split with substring at length minus two, so keys need at
     * least two characters. For example, a made-up key "A1001" gives SKU "A10" and status "01".
     * Adapter4Return reuses all of this and overrides only the price label and the count-change
     * step.
     */
    static class Adapter4Recycle extends net.fentalio.framework.BaseAdapterEx3<String>{
        protected final ExchangeProductWithPriceFragment_MPU mFragment;
        protected final ExchangeProductWithPriceModel mDataModel;
        protected final ExchangeProductWithPriceNeedSaveData_MPU mNeedSaveData;
        /**
         * Row key plus unit product id of the counter being typed into. refresh() rebinds every
         * row, so the stock-info binding uses this to give focus back to the same counter; null
         * means no counter regains focus.
         */
        protected String mLastFocusViewUId;
        /**
         * Status ids in the order the status-key query returns them. They are loaded on the first
         * StockStatus comparison and reused for the adapter's life.
         */
        protected List<String> mStatusKeyList;

        public Adapter4Recycle(ExchangeProductWithPriceFragment_MPU fragment, List<String> items) {
            super(fragment.requireContext(), R.layout.exchange_product_with_price_fragment_product_item, items);
            mFragment = fragment;
            mDataModel = fragment.requireDataModel();
            mNeedSaveData = fragment.requireNeedSaveData();
        }

        /**
         * Re-sorts the item list in place before the base refresh, so rows that selectedList_Add
         * put at index 0 move to their sorted place. With an unknown sort key every comparison is
         * 0, and since Collections.sort is stable, those rows stay on top.
         */
        @Override
        public void refresh() {
            if (getOriginaItems() != null) {
                sort(getOriginaItems());
            }
            super.refresh();
        }

        protected void sort(@NonNull List<String> originaItems)
        {
            Collections.sort(originaItems, (o1, o2) ->{
                String recycleStatusId1 = o1.substring(o1.length() - 2);
                String productSkuId1 = o1.substring(0, o1.length() - 2);
                String recycleStatusId2 = o2.substring(o2.length() - 2);
                String productSkuId2 = o2.substring(0, o2.length() - 2);

                ProductSKUEntity skuEntity1 = mDataModel.getProductSkuAndProductEntityMap().get(productSkuId1);
                ProductSKUEntity skuEntity2 = mDataModel.getProductSkuAndProductEntityMap().get(productSkuId2);
                // A SKU missing from the model's map sorts after all known SKUs.
                if(skuEntity1 == null || skuEntity2 == null)
                {
                    // Two missing SKUs compare equal. Otherwise the missing one returns 1 and goes
                    // after the known one.
                    if(skuEntity1 == skuEntity2) {
                        return 0;
                    }
                    return skuEntity1 == null ? 1 : -1;
                }
                // The sort key is read from VSfaConfig on every comparison, so onSortClick only
                // has to store the new key and call refresh.
                switch (VSfaConfig.getSortTypeKey4ExchangeProduct())
                {
                    case "ProductBelongKey":
                    {
                        // Groups rows by product belong name, case-insensitive, and orders SKU
                        // names inside each group.
                        int compare = String.CASE_INSENSITIVE_ORDER.compare(skuEntity1.getProductBelongName(), skuEntity2.getProductBelongName());
                        if(compare == 0) {
                            return String.CASE_INSENSITIVE_ORDER.compare(skuEntity1.getSKUName(), skuEntity2.getSKUName());
                        }else {
                            return compare;
                        }

                    }
                    case "StockStatus":
                    {
                        if(mStatusKeyList == null)
                        {
                            mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                        }
                        // A status id missing from the query result gets index -1 and so sorts
                        // before every listed status. Equal statuses fall back to SKU name.
                        int compare = Integer.compare(mStatusKeyList.indexOf(recycleStatusId1), mStatusKeyList.indexOf(recycleStatusId2));
                        if(compare == 0) {
                            return String.CASE_INSENSITIVE_ORDER.compare(skuEntity1.getSKUName(), skuEntity2.getSKUName());
                        }else {
                            return compare;
                        }

                    }
                    case "Name":
                    {
                        return String.CASE_INSENSITIVE_ORDER.compare(skuEntity1.getSKUName(), skuEntity2.getSKUName());
                    }
                    // Any other key leaves every pair equal, so the current order is kept.
                    default:
                    {
                        return 0;
                    }
                }
            });
        }

        /**
         * Fills one row: serial number from position plus one, the status label, and the SKU name,
         * or the raw SKU id when the model's map lacks it. A unit block is shown only when the
         * model returns a unit at its index. Blocks past the unit count are set GONE, and units
         * past the third are not shown.
         */
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull String item) {
            final String recycleStatusId = item.substring(item.length() - 2);
            final String productSkuId = item.substring(0, item.length() - 2);

            final ProductSKUEntity skuEntity = mDataModel.getProductSkuAndProductEntityMap().get(productSkuId);

            holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
            StockStatusEnum.initTextView(holder.getTextView(R.id.txvStatus), recycleStatusId);
            holder.getTextView(R.id.txvName).setText(skuEntity == null ? productSkuId : skuEntity.getSKUName());
            // A recycled row view already carries a tag, so the click listener is attached only on
            // the first bind. The tag set below tells that listener which row the view now shows.
            if(holder.getView(R.id.imgDelete).getTag() == null){
                holder.getView(R.id.imgDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        final String clickedItem = String.valueOf(v.getTag());
                        final String clickedSkuId = clickedItem.substring(0, clickedItem.length() - 2);
                        final ProductSKUEntity clickedSku = mDataModel.getProductSkuAndProductEntityMap().get(clickedSkuId);
                        new AlertDialog.Builder(mContext)
                                .setTitle(clickedSku == null ? clickedSkuId : clickedSku.getSKUName())
                                .setMessage(R.string.label_info_DeleteEnsure)
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(R.string.label_ok, (dialog, which) -> {
                                    // The item is read from the view tag when the icon is tapped,
                                    // not captured at bind time. That way a recycled view deletes
                                    // the row it showed when tapped, as named in the title.
                                    String item = clickedItem;
                                    // selectedList_CheckIsHadError shows its own message and
                                    // returns true when some unit's held stock cannot be released;
                                    // in that case the row stays.
                                    if (mFragment.selectedList_CheckIsHadError(item)) {
                                        return;
                                    }
                                    mFragment.selectedList_Delete(item);
                                })
                                .show();
                    }
                });
            }
            holder.getView(R.id.imgDelete).setTag(item);



            final View[] layoutProductUnitList = new View[]{
                    holder.getView(R.id.layoutProductUnit0),
                    holder.getView(R.id.layoutProductUnit1),
                    holder.getView(R.id.layoutProductUnit2)
            };
            List<ProductUnit> units = mDataModel.getUnits(productSkuId, recycleStatusId);
            for(int i = 0; i < layoutProductUnitList.length; i++){
                final View view = layoutProductUnitList[i];
                if(units.size() > i){
                    view.setVisibility(View.VISIBLE);
                    convertView_ProductItem_Unit(item, view, i, units.get(i), layoutProductUnitList);
                }else {
                    view.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hook called after a unit's price changes, with the block index and all three blocks so
         * an override can update sibling units. Here it does nothing.
         */
        protected void refreshOtherUnitPrice(String recycleIdStatus, ProductUnit unit, String priceStr, int viewIndex, @Nullable View[] layoutProductUnitList)
        {
            //Nothing
        }

        /**
         * Sets up one unit block: unit name, then the price editor, then either the counter with
         * stock info or the plain counter. Price limits are parsed with Utils.obj2double with 0
         * passed as the default. Each accepted price is stored through setProductPrice before
         * refreshOtherUnitPrice runs.
         */
        protected void convertView_ProductItem_Unit(String recycleIdStatus, View view, int viewIndex, ProductUnit unit, View[] layoutProductUnitList) {
                TextView txvUnit = (TextView) view.findViewById(R.id.txvUnit);
                txvUnit.setText(TextUtils.valueOfNoNull(unit.getProductUnit()));

                ((TextView) view.findViewById(R.id.txvLabel1)).setText(TextUtils.getString(R.string.s1639));

                final PriceEditView edtPrice = (PriceEditView) view.findViewById(R.id.edtPrice);
                edtPrice.setEnablePriceLimit(unit.isEnablePriceLimits());
                edtPrice.setMaxPrice(Utils.obj2double(getMaxPrice(recycleIdStatus, unit), 0));
                edtPrice.setMinPrice(Utils.obj2double(getMinPrice(recycleIdStatus, unit), 0));
                edtPrice.setProductName(unit.getProductName());
                edtPrice.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener() {
                    @Override
                    public void onPriceChanged(double newPrice) {
                        setProductPrice(recycleIdStatus, unit, NumberUtils.getPrice(newPrice));
                        refreshOtherUnitPrice(recycleIdStatus, unit, NumberUtils.getPrice(newPrice), viewIndex, layoutProductUnitList);
                    }

                    @Override
                    public double getLastPrice() {
                        // The editor's last price is the stored one. Because getProductPrice seeds
                        // an empty store, this call can also write the unit's default price.
                        return Utils.obj2double(getProductPrice(recycleIdStatus, unit));
                    }
                });
                edtPrice.setEnabled(true);
                // Setting the text without notifying keeps binding from firing onPriceChanged and
                // storing the price again.
                edtPrice.setPriceTextNoNotify(NumberUtils.getPrice(getProductPrice(recycleIdStatus, unit)));

            // Stock info and stock-checked counting are used only when stock simulation is off.
            // Otherwise counts are stored without touching stock.
            if (convertView_ProductItem_Unit_isEnableShowStockInfo(unit)) {
                convertView_ProductItem_Unit_StockInfoAndCount(recycleIdStatus, unit, view);
            } else {
                convertView_ProductItem_Unit_OnlyCount(recycleIdStatus, unit, view);
            }
        }

        /**
         * Counts are stored per row key and unit product id, so the same unit under two statuses
         * keeps two separate counts.
         */
        protected int getProductCount(String recycleIdStatus, ProductUnit unit) {
            return mNeedSaveData.getProductCount(recycleIdStatus, unit.getProductID());
        }

        /**
         * Returns the stored price formatted by NumberUtils.getPrice. When nothing, or only
         * whitespace, is stored, it first writes the unit's own price into the saved data, so the
         * first bind of a row fixes its price there.
         */
        protected String getProductPrice(String recycleIdStatus, ProductUnit unit)
        {
            String priceStr = mNeedSaveData.getProductPrice(recycleIdStatus, unit.getProductID());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(priceStr)){
                return NumberUtils.getPrice(priceStr);
            }

            setProductPrice(recycleIdStatus, unit, unit.getProductPrice());
            return NumberUtils.getPrice(unit.getProductPrice());
        }

        /**
         * Stores the unit's suggestion price together with the entered price.
         */
        protected void setProductPrice(String recycleIdStatus, ProductUnit unit, String priceStr){
            mNeedSaveData.setProductPrice(recycleIdStatus, unit.getProductID(), priceStr, unit.getSuggestionPrice());
        }

        /**
         * Price limit hooks. This adapter takes the limits straight from the unit.
         */
        protected String getMaxPrice(String recycleIdStatus, ProductUnit unit)
        {
            return unit.getMaxPrice();
        }
        protected String getMinPrice(String recycleIdStatus, ProductUnit unit)
        {
            return unit.getMinPrice();
        }
        /**
         * Only-count path: stores the new count directly, with no stock check. The counter's old
         * value is not used.
         */
        protected void setProductCount(String recycleIdStatus, ProductUnit unit, int countOldValue, int countNewValue){
            mNeedSaveData.setProductCount(recycleIdStatus, unit.getProductID(), countNewValue);
        }

        /**
         * True when stock simulation is off; Adapter4Return inherits this.
         */
        protected boolean convertView_ProductItem_Unit_isEnableShowStockInfo(ProductUnit unit){
            return !CM01_LesseeCM.isEnableStockSimulate();
        }
        /**
         * Stock on hand for the SKU, status and unit product id, shown next to the counter.
         */
        protected int convertView_ProductItem_Unit_StockInfoAndCount_getStockCount(ProductUnit unit, String recycleStatusId, String productSkuId){
            return StockOperationPresentation_MPU.getInstance().getCount(productSkuId, recycleStatusId, unit.getProductID());
        }
        /**
         * Shows the stock count and binds a counter that has no upper limit and shows zero as
         * empty. Counter changes go to the five-argument setProductCount, which asks the stock
         * layer before storing.
         */
        protected void convertView_ProductItem_Unit_StockInfoAndCount(final String recycleIdStatus, final ProductUnit unit, final View view) {
            view.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txvLabel2).setVisibility(View.VISIBLE);

            String recycleStatusId = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            String recycleSkuId = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
            final TextView txvStockCount = (TextView) view.findViewById(R.id.txvStockCount);
            txvStockCount.setVisibility(View.VISIBLE);
            txvStockCount.setText(NumberUtils.getInt(convertView_ProductItem_Unit_StockInfoAndCount_getStockCount( unit, recycleStatusId, recycleSkuId)));

            final CounterView edtCount = (CounterView) view.findViewById(R.id.edtCount);
            edtCount.setEnableMaxValue(false);
            edtCount.setEnableZero2Empty(true);
            edtCount.setCountNoNotify(getProductCount(recycleIdStatus, unit));
            edtCount.setOnCountChangeListener((countOldValue, countNewValue)->{
                // While the counter has focus, typing is in progress, so its key is kept to
                // restore focus after the rebind that setProductCount triggers. A change without
                // focus clears the key and hides the keyboard.
                if(edtCount.hasFocusEx()){
                    mLastFocusViewUId = recycleIdStatus + unit.getProductID();
                }else{
                    mLastFocusViewUId = null;
                    SoftKeyboardUtils.hide(mContext, edtCount);
                }

                setProductCount(edtCount, recycleIdStatus, unit, countOldValue, countNewValue);
            });

            // After a rebind, only the counter whose row key and product id match the remembered
            // key asks for focus again.
            if(mLastFocusViewUId != null && (recycleIdStatus + unit.getProductID()).equals(mLastFocusViewUId)){
                edtCount.requestFocusEx();
            }
        }

        /**
         * Recycle rows hold stock with negative counts, so both the stored old count and the new
         * count are negated before changeUseCount. For example, stored 2 and typed 5 give
         * changeUseCount(sku, status, unit, -2, -5). The old value comes from the saved data, not
         * from the counter. On success the count is stored and the rows redrawn. On refusal a
         * toast is shown and the counter goes back to countOldValue without notifying.
         */
        protected void setProductCount(CounterView edtCount, String recycleIdStatus, ProductUnit unit, int countOldValue, int countNewValue) {
            String recycleStatusId = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            String recycleSkuId = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);

            int countOldValue2 = getProductCount(recycleIdStatus, unit) * (-1);
            int countNewValue2 =  countNewValue * (-1);

            boolean isSuccess = StockOperationPresentation_MPU.getInstance().changeUseCount(recycleSkuId, recycleStatusId, unit.getProductID(), countOldValue2, countNewValue2);

            if(isSuccess){
                mNeedSaveData.setProductCount(recycleIdStatus, unit.getProductID(), countNewValue);
                refresh();
            }else {
                ToastEx.show(TextUtils.getString(R.string.p1227));
                edtCount.setCountNoNotify(countOldValue);
            }
        }

        /**
         * Hides the stock views and binds a counter whose changes go to the four-argument
         * setProductCount, which stores them without a stock check.
         */
        protected void convertView_ProductItem_Unit_OnlyCount(final String recycleIdStatus, final ProductUnit unit, final View view) {
            view.findViewById(R.id.spacer).setVisibility(View.GONE);
            view.findViewById(R.id.txvLabel2).setVisibility(View.GONE);
            view.findViewById(R.id.txvStockCount).setVisibility(View.GONE);

            final CounterView edtCount = (CounterView) view.findViewById(R.id.edtCount);
            edtCount.setEnableMaxValue(false);
            edtCount.setCountNoNotify(getProductCount(recycleIdStatus, unit));
            edtCount.setOnCountChangeListener((countOldValue, countNewValue)->{
                setProductCount(recycleIdStatus, unit, countOldValue, countNewValue);
            });
        }
    }

    /**
     * Return list adapter: same rows, a different label above the price, and positive counts when
     * holding stock.
     */
    static class Adapter4Return extends Adapter4Recycle{
        public Adapter4Return(ExchangeProductWithPriceFragment_MPU fragment, List<String> items) {
            super(fragment, items);
        }

        @Override
        protected void convertView_ProductItem_Unit(String recycleIdStatus, View view, int viewIndex, ProductUnit unit, View[] layoutProductUnitList) {
            super.convertView_ProductItem_Unit(recycleIdStatus, view, viewIndex, unit, layoutProductUnitList);
            ((TextView)view.findViewById(R.id.txvLabel1)).setText(TextUtils.getString(R.string.z2104));
        }

        /**
         * Same flow as the recycle version, but with unsigned counts: stored 2 and typed 5 give
         * changeUseCount(sku, status, unit, 2, 5). The call goes through
         * isHadStockCountThenChangeUseCount, so a subclass can replace the stock step.
         */
        @Override
        protected void setProductCount(CounterView edtCount, String recycleIdStatus, ProductUnit unit, int countOldValue, int countNewValue) {
            String recycleStatusId = recycleIdStatus.substring(recycleIdStatus.length() - 2);
            String recycleSkuId = recycleIdStatus.substring(0, recycleIdStatus.length() - 2);
            int countOldValue2 = getProductCount(recycleIdStatus, unit);
            int countNewValue2 =  countNewValue;

            boolean isSuccess = isHadStockCountThenChangeUseCount(unit, countNewValue2, recycleStatusId, recycleSkuId, countOldValue2);
            if(isSuccess){
                mNeedSaveData.setProductCount(recycleIdStatus, unit.getProductID(), countNewValue);
                refresh();
            }else {
                ToastEx.show(TextUtils.getString(R.string.p1227));
                edtCount.setCountNoNotify(countOldValue);
            }
        }

        /**
         * Hook around changeUseCount; true means the stock layer accepted the change.
         */
        protected boolean isHadStockCountThenChangeUseCount(ProductUnit unit, int countNewValue, String recycleStatusId, String recycleSkuId, int countOldValue) {
            return StockOperationPresentation_MPU.getInstance().changeUseCount(recycleSkuId, recycleStatusId, unit.getProductID(), countOldValue, countNewValue);
        }
    }

    /**
     * Last scanned SKU id (key) and the status chosen for it (value). A repeat scan of that SKU
     * reuses the status and skips the dialog. The radio listener calls getValues().clear() on it
     * when the list mode changes.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();

    //endregion

    private ExchangeProductWithPriceNeedSaveData_MPU mNeedSaveData;

    /**
     * Checks the radio button for the stored mode before the listener is set, so restoring the
     * mode does not run the switch logic. A switch stores the new mode, reapplies the search
     * filter for it, swaps the list adapter and recomputes totals.
     */
    @Override
    public void initDefaultView() {
        getRadioGroup(R.id.radioGroup).check(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE ? R.id.btn1 : R.id.btn2);
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener((group, checkedId) -> {
            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValues().clear();
            requireNeedSaveData().mCurrentListMode = checkedId == R.id.btn1 ? ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE : ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RETURN;
            initSearchResultAdapter(null);
            mListView.setAdapter(getCurrentListAdapter());
            refreshTotalInfo();
        });

        initDefaultView_SearchBar();
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4ExchangeProduct()));
        getView(R.id.btnSort).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                onSortClick();
            }
        });
        initDefaultView_List();
        initDefaultView_TotalInfo();
    }

    private RecyclerListView mListView;
    private void initDefaultView_List() {
        mListView = (RecyclerListView)getView(android.R.id.list);
        mListView.setEmptyView(getView(R.id.ll_vehicle_empty));
    }

    //region 选择界面
    private EditText edSearch;
    /**
     * Watcher that runs onSearch. onSearch and resetInputArea detach it while they write the
     * search box, so their own writes do not start another search.
     */
    private DebounceHelper.TextWatcherEx mSearchTextWatcher;
    private View rlSearchResult;
    protected SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    /**
     * Wires the ways to pick products. The scan button opens the QR scanner and hands its result
     * to onBarCodeScanned, which ignores a blank code. Typing filters the search list. Tapping a
     * result opens the status dialog. The add button opens SelectProductActivity.
     */
    private void initDefaultView_SearchBar() {
        ScanHelper.initScanButton(requireContext(), (ImageView) getView(R.id.btnScanCode), this, (view)->{
            resetInputArea();
            QrScanHelper.startForResult(mFragment, (resultCode, data) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, resultCode, data))));
        });

        edSearch = (EditText) getView(R.id.edSearch);
        mSearchTextWatcher = new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                onSearch(s.toString());
            }
        };
        edSearch.addTextChangedListener(mSearchTextWatcher);

        // Focusing the box reapplies the mode's stock filter to the search list.
        edSearch.setOnFocusChangeListener((v, hasFocus)->{
            if(hasFocus)
            {
                initSearchResultAdapter(null);
            }
        });


        rlSearchResult = getView(R.id.rlSearchResult);
        ListView lvSearchResult = (ListView) getView(R.id.lvSearchResult);
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        mSearchResultAdapter = new SearchResultAdapter_MPU<>(requireContext(), new ArrayList<>());
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, ProductSKUEntity selectedItem) {
                resetInputArea();
                StockSatusSelectDialog_Show(selectedItem);
            }
        });

        getView(R.id.btnAddProduct).setOnClickListener(v -> {
            initDefaultView_SearchBar_onAddProductClick();
        });
    }

    /**
     * Opens the product picker with the current rows preselected. On RESULT_OK with data, it makes
     * the list match the returned keys through selectedList_Update. The mode number is 4 for
     * recycle; for return it is 18 when stock simulation is off, and 4 otherwise.
     */
    protected void initDefaultView_SearchBar_onAddProductClick() {
        resetInputArea();
        int mode = requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE
                ? 4 : (!CM01_LesseeCM.isEnableStockSimulate() ? 18 : 4);
        mFragment.startActivityForResult(SelectProductActivity.getStartIntent(mFragment.getContext(),
                getCustomerID(),
                null,
                requireNeedSaveData().getCurrentList(),
                mode,
                getProductCustomerGroupIdDownloaded()), new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    selectedList_Update(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                }
            }
        });
    }


    /**
     * Blank text closes the search area. Otherwise the result list is shown, the text is written
     * back with the watcher detached and the cursor moved to the end, and the trimmed text is
     * applied as the filter.
     */
    protected void onSearch(String searchText) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(searchText)) {
            resetInputArea();
        }else {
            rlSearchResult.setVisibility(View.VISIBLE);

            mSearchTextWatcher.clearLastInvokedString();
            edSearch.removeTextChangedListener(mSearchTextWatcher);
            edSearch.setText(searchText);
            edSearch.setSelection(edSearch.getText().toString().length());
            edSearch.addTextChangedListener(mSearchTextWatcher);

            initSearchResultAdapter(() ->mSearchResultAdapter.filter(searchText.trim()));
        }
    }

    /**
     * In return mode the list shows only products that have stock. The callback runs after
     * refilter and is skipped when the adapter does not exist yet.
     */
    protected void initSearchResultAdapter(Runnable success) {
        if(mSearchResultAdapter != null) {
            mSearchResultAdapter.setNeedShowOnlyHadStock(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RETURN);
            mSearchResultAdapter.refilter();

            if(success != null) {
                success.run();
            }
        }
    }

    // Clears the search box without triggering a new search and hides the result list
    protected final void resetInputArea() {
        hideSoftKeyboard();
        mSearchTextWatcher.clearLastInvokedString();
        // The watcher is detached while the text is cleared, so clearing does not call onSearch;
        // it is reattached afterwards.
        edSearch.removeTextChangedListener(mSearchTextWatcher);
        edSearch.setText(null);
        edSearch.clearFocus();
        edSearch.addTextChangedListener(mSearchTextWatcher);
        rlSearchResult.setVisibility(View.GONE);
    }


    //endregion



    private void onSortClick()
    {
        // Offers the three sort types with the stored key preselected, matching options by key. A
        // cancelled dialog passes null and changes nothing. A choice updates the button label,
        // stores the key in VSfaConfig and re-sorts the current list.
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(requireContext(), "", Arrays.asList(
                SortTypeHelper.SORT_BY_NAME,
                SortTypeHelper.SORT_BY_STOCK_STATUS,
                SortTypeHelper.SORT_BY_PRODUCT_BELONG
        ), new KeyValueEntity(VSfaConfig.getSortTypeKey4ExchangeProduct(), null), (i, j) -> i.getKey().equals(j.getKey()), (selectedItem) -> {
            if(selectedItem == null)
            {
                return;
            }
            getTextView(R.id.btnSort).setText(selectedItem.getValue());
            VSfaConfig.setSortTypeKey4ExchangeProduct(selectedItem.getKey());
            getCurrentListAdapter().refresh();
        });
    }

    /**
     * Returns true only when the search box is empty and the result list is hidden. Otherwise it
     * clears the search area and returns false.
     */
    @Override
    public boolean onBack() {
        if (!TextUtils.isNotEmptyAndNotOnlyWhiteSpace(edSearch) && rlSearchResult.getVisibility() == View.GONE) {
            return true;
        }else {
            resetInputArea();
            return false;
        }
    }

    //region

    @Override
    public void onModelReady() {
        // The adapters read the data model when built, so the list gets its adapter only once the
        // model is ready.
        mListView.setAdapter(getCurrentListAdapter());
    }

    /**
     * Hands the saved data object to the state manager, which is where requireNeedSaveData looks
     * first.
     */
    @Override
    public void onSave()
    {
        getStateManager().setNeedSaveDataWithPrice(requireNeedSaveData());
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region ListView
    private DebounceHelper mRefreshDebounceHelper;
    /**
     * Redraws go through one DebounceHelper, created on first use with 200 and this runnable. The
     * runnable clears the search area, refreshes the list adapter when a model exists, and
     * recomputes totals.
     */
    protected void refreshList() {
        if (mRefreshDebounceHelper == null) {
            mRefreshDebounceHelper = new DebounceHelper(200, new Runnable() {
                @Override
                public void run() {
                    resetInputArea();
                    if (getDataModel() != null) {
                        getCurrentListAdapter().refresh();
                    }
                    refreshTotalInfo();
                }
            });
        }
        mRefreshDebounceHelper.invoke();
    }

    /**
     * Prefers the object kept by the state manager, and otherwise makes an empty one. A new object
     * is cached in the field but reaches the state manager only in onSave.
     */
    @NonNull
    protected ExchangeProductWithPriceNeedSaveData_MPU requireNeedSaveData(){
        if(mNeedSaveData == null){
            mNeedSaveData = getStateManager().getNeedSaveDataWithPrice();
        }
        if(mNeedSaveData == null){
            mNeedSaveData = new ExchangeProductWithPriceNeedSaveData_MPU();
        }
        return mNeedSaveData;
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Selecting the page always redraws the rows and totals through refreshList.
        refreshList();
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Leaving the page in the "DIFF" exchange mode tells the collections step that this step's
        // data may have changed, passing this step's title.
        if("DIFF".equals(getStateManager().getExchangeMode()))
        {
            getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
        }
    }
    //endregion

    //region Bottom bar
    private void initDefaultView_TotalInfo() {
        // Totals are recomputed whenever the saved data reports a price or count change. Tapping
        // the totals bar toggles the count detail view.
        requireNeedSaveData().setOnPriceOrCountChangedListener(this::refreshTotalInfo);
        getView(R.id.linearLayoutTongJi).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        });
    }

    /**
     * The count text's tag marks whether the detail view is open. Opening sets the tag and a down
     * arrow, then shows the view with the bottom line and radio group passed in. This method is
     * passed as the close callback, so closing from inside resets the tag and arrow. Closing
     * clears the tag, shows an up arrow and hides the view.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail()
    {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())) {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_expand_down,0);

            requireNeedSaveData().getTotalInfo().showTotalCountDetailView(requireActivity(),
                    getView(R.id.bottomLine),
                    getView(R.id.radioGroup),
                    this::initView_TongJiBar_toggleTotalCountDetail);
        }else
        {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_expand_up,0);
            requireNeedSaveData().getTotalInfo().hideTotalCountDetailView();
        }
    }

    /**
     * Recomputes totals in the saved data, then shows amount, count and difference. The difference
     * is drawn in the primary color only when it is above zero; zero or below is red.
     */
    private void refreshTotalInfo()
    {
        requireNeedSaveData().refreshTotalInfo();
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(requireNeedSaveData().getTotalAmount()));
        getTextView(R.id.txvTotalCount).setText(requireNeedSaveData().getTotalCount());

        getTextView(R.id.txvDiff).setTextColor(ResourceUtils.getColor(requireNeedSaveData().getTotalDiffAmount().compareTo(BigDecimal.ZERO) > 0 ? R.color.primary_text :R.color.text_color_red));
        getTextView(R.id.txvDiff).setText(NumberUtils.getPrice(requireNeedSaveData().getTotalDiffAmount()));
    }

    //endregion






    @Override
    public void onBarCodeScanned(@NonNull String barCode)
    {
        // Clears the search box and closes any open status dialog before handling the code; blank
        // codes stop here. In recycle mode any SKU in the model's map is accepted. Return mode
        // accepts only SKUs with stock under status "01" or "03" and shows a different not-found
        // text.
        resetInputArea();
        StockSatusSelectDialog_Dismiss();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(barCode)) return;
        if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
        {
            ScanHelper.onBarCodeScannedAndChooseOnlyOne(requireContext(), barCode,
                    getString(R.string.info_not_found_product),
                    (barCode1, options) -> {
                        return requireDataModel().getProductSkuAndProductEntityMap().get(barCode1);
                    }, ProductSKUEntity::getSKUName,
                    (skuIdAndUnitIdForScan, selectedItem) -> {
                        onBarCodeScannedAndSelectStockStatus(skuIdAndUnitIdForScan, selectedItem);
                    }
            );
        }else {
            ScanHelper.onBarCodeScannedAndChooseOnlyOne(requireContext(), barCode, getString(R.string.h1044),
                    (code, options) -> {
                        if((StockOperationPresentation_MPU.getInstance().isHadStock(code, "01") || StockOperationPresentation_MPU.getInstance().isHadStock(code, "03"))){
                            return requireDataModel().getProductSkuAndProductEntityMap().get(code);
                        }else{
                            return null;
                        }},
                    ProductSKUEntity::getSKUName,
                    (skuIdAndUnitIdForScan, selectedItem) -> {
                        onBarCodeScannedAndSelectStockStatus(skuIdAndUnitIdForScan, selectedItem);
                    }
            );
        }
    }

    /**
     * The scan result's key is the unit id and its value is the SKU id; if no unit is found for
     * that SKU, a ScanHelper tip is shown. Recycle mode asks for one of four statuses unless this
     * SKU was the last one scanned. Return mode asks only when the SKU has stock under both "01"
     * and "03". If only one of them has stock, that status is used; if neither has, nothing
     * happens.
     */
    protected void onBarCodeScannedAndSelectStockStatus(final KeyValueEntity skuIdAndUnitIdForScan, ProductSKUEntity selectedItem){
        final String productSkuID = skuIdAndUnitIdForScan.getValue();
        final String unitID = skuIdAndUnitIdForScan.getKey();
        ProductUnitEntity scanProductUnit = new ProductUnitEntity.Dao().getUnitIdAndUnitMap(productSkuID).get(unitID);
        if(scanProductUnit == null){
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.info_not_found_product));
            return;
        }

        if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE){
            if(mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(productSkuID)){
                onBarCodeScanned_CountIt(productSkuID, selectedItem, scanProductUnit, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
                return;
            }
            MessageUtils.showSelectDialog(requireContext(),
                    getString(R.string.info_select_sku_state),
                    Arrays.asList(new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                            new KeyValueEntity("02", StockStatusEnum.getStockStatusDisplayName("02")),
                            new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03")),
                            new KeyValueEntity("04", StockStatusEnum.getStockStatusDisplayName("04"))),
                    (selectedItem2)->{
                        if(selectedItem2 == null) return;
                        // The choice is remembered so the next scan of this SKU counts straight
                        // away.
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(productSkuID);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedItem2.getKey());
                        onBarCodeScanned_CountIt(productSkuID, selectedItem, scanProductUnit, selectedItem2.getKey());
                    });
        }else {
            boolean hasStore = StockOperationPresentation_MPU.getInstance().isHadStock(productSkuID, "01");
            boolean hasWork = StockOperationPresentation_MPU.getInstance().isHadStock(productSkuID, "03");
            if(hasStore && hasWork)
            {
                if(mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(productSkuID)){
                    onBarCodeScanned_CountIt(productSkuID, selectedItem, scanProductUnit, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
                    return;
                }
                MessageUtils.showSelectDialog(requireContext(),
                        getString(R.string.info_select_sku_state),
                        Arrays.asList(new KeyValueEntity("01", StockStatusEnum.getStockStatusDisplayName("01")),
                                new KeyValueEntity("03", StockStatusEnum.getStockStatusDisplayName("03"))),
                        (selectedItem2)->{
                            if(selectedItem2 == null) return;
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(productSkuID);
                            mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedItem2.getKey());
                            onBarCodeScanned_CountIt(productSkuID, selectedItem, scanProductUnit, selectedItem2.getKey());
                        });
            }else if(hasStore)
            {
                onBarCodeScanned_CountIt(productSkuID, selectedItem, scanProductUnit, "01");
            }else if(hasWork)
            {
                onBarCodeScanned_CountIt(productSkuID, selectedItem, scanProductUnit, "03");
            }
        }
    }

    /**
     * Adds one of the scanned unit to the row for SKU plus status, creating the row when it is not
     * yet in the list.
     */
    protected void onBarCodeScanned_CountIt(String productSkuID, ProductSKUEntity selectedItem, ProductUnitEntity scanProductUnit, String recycleIdStatus){
        // The row key is the SKU id plus the status passed in. The count is read only when that
        // row exists, raised by one and signed for the mode as in the adapters. For example, a
        // stored 3 gives changeUseCount(-3, -4) in recycle mode and (3, 4) in return mode.
        String recycleIdStatus_ProductSkuId = productSkuID + recycleIdStatus;
        int count = 0;
        if( requireNeedSaveData().getCurrentList().contains(recycleIdStatus_ProductSkuId))
        {
            count = requireNeedSaveData().getProductCount(recycleIdStatus_ProductSkuId, scanProductUnit.getProductID());
        }
        int countOldValue = count;
        int countNewValue = countOldValue + 1;

        int  countOldValue2, countNewValue2; //回收模式时key是负数，退货模式时是正数
        if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
        {
            countOldValue2 = countOldValue * (-1);
            countNewValue2 = countNewValue * (-1);
        }else{
            countOldValue2 = countOldValue;
            countNewValue2 = countNewValue;
        }

        boolean isSuccess = StockOperationPresentation_MPU.getInstance().changeUseCount(productSkuID, recycleIdStatus, scanProductUnit.getProductID(), countOldValue2, countNewValue2);

        // If the stock layer refuses, nothing is stored and no row is added.
        if(!isSuccess){
            ScanHelper.showAndVibrateAndSpeakTip(requireContext(), TextUtils.getString(R.string.h1044));
            return;
        }

        requireNeedSaveData().setProductCount(recycleIdStatus_ProductSkuId, scanProductUnit.getProductID(), countNewValue);
        // A row is added only when its key is not in the list yet, so a key is never inserted twice.
        if(!requireNeedSaveData().getCurrentList().contains(recycleIdStatus_ProductSkuId)){
            selectedList_Add(recycleIdStatus_ProductSkuId);
        }
        refreshList();
        // The observer fires on the adapter's next data change, such as the debounced refresh
        // above. It scrolls to the scanned row and unregisters itself, so it runs once.
        getCurrentListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                getCurrentListAdapter().unregisterDataSetObserver(this);
                if(getCurrentListAdapter().getItems() != null){
                    int index = getCurrentListAdapter().getItems().indexOf(recycleIdStatus_ProductSkuId);
                    mListView.smoothScrollToPosition(index);
                }
            }

            @Override
            public void onInvalidated() {
                super.onChanged();
            }
        });

        if(countNewValue > 0){
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020), selectedItem.getSKUName(), scanProductUnit.getUnit(), countNewValue));
        }
    }


    //#region 选择产品 StockSatusSelectDialog_XXXX
    private SelectStockSatusDialog_MPU mSelectStockSatusDialog;
    private void StockSatusSelectDialog_Dismiss(){
        if(mSelectStockSatusDialog != null)
        {
            mSelectStockSatusDialog.dismiss();
        }
    }
    /**
     * The dialog is created once and reports the picked keys to selectedList_Update. Each showing
     * sets the return-mode stock filter and passes the current rows.
     */
    private void StockSatusSelectDialog_Show(ProductSKUEntity productSKU){
        if(mSelectStockSatusDialog == null)
        {
            mSelectStockSatusDialog = new SelectStockSatusDialog_MPU(getActivity(), this::selectedList_Update, false);
        }
        mSelectStockSatusDialog.setNeedShowOnlyHadStock(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RETURN);
        mSelectStockSatusDialog.show(productSKU, requireNeedSaveData().getCurrentList());
    }
    //#endregion

    //region 选择相关

    // Checks the current list using the recycle mode's count sign
    public boolean isCanDeleteAll()
    {
        // Sets the mode field to recycle while checking, so getCurrentList and
        // selectedList_CheckIsHadError both act as in recycle mode; the old mode is restored in
        // finally. The check stops at the first row that cannot be released, which also shows that
        // check's message. Any exception is logged and counts as not deletable.
        int currentListMode = requireNeedSaveData().mCurrentListMode;
        try {
            requireNeedSaveData().mCurrentListMode = ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE;
            for (String productSkuId_stockStatus : requireNeedSaveData().getCurrentList()) {
                if (selectedList_CheckIsHadError(productSkuId_stockStatus)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LogEx.e("isCanDeleteAll", e);
            return false;
        } finally {
            requireNeedSaveData().mCurrentListMode = currentListMode;
        }
    }

    /**
     * Inserts the key at index 0 and schedules a redraw; callers check for duplicates first.
     */
    private void selectedList_Add(String productSkuId_stockStatus)
    {
        requireNeedSaveData().getCurrentList().add(0, productSkuId_stockStatus);
        refreshList();
    }

    //return true - 不能删除
    protected boolean selectedList_CheckIsHadError(String productSkuId_stockStatus)
    {
        // For each unit of the SKU with a nonzero stored count, asks the stock layer whether the
        // held count can go to zero, using the same sign rule as the adapters. The first unit that
        // cannot be released is logged and gets a message box naming its status and product, and
        // true is returned. A SKU with no units, or with only zero counts, returns false.
        String stockStatus = productSkuId_stockStatus.substring(productSkuId_stockStatus.length() - 2);
        String productSkuId = productSkuId_stockStatus.substring(0, productSkuId_stockStatus.length() - 2);
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> productUnitEntityList = productUnitDao.getUnitList(productSkuId);
        for (ProductUnitEntity productUnitEntity : productUnitEntityList) {
            int countOldValue = requireNeedSaveData().getProductCount(productSkuId_stockStatus, productUnitEntity.getProductID());
            if (countOldValue == 0) continue;

            int  countOldValue2, countNewValue2; //回收模式时key是负数，退货模式时是正数
            if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
            {
                countOldValue2 = countOldValue * (-1);
                countNewValue2 = 0;
            }else{
                countOldValue2 = countOldValue;
                countNewValue2 =  0;
            }

            boolean isSuccess =  StockOperationPresentation_MPU.getInstance().isHadEnoughCount(productSkuId, stockStatus, productUnitEntity.getProductID(), countOldValue2, countNewValue2);
            if (!isSuccess) {
                LogEx.w("删除产品", "恢复 占用库存 库存不足!", productSkuId, stockStatus, productUnitEntity.getProductID(), productUnitEntity.getProductName()
                        , "oldStockCount=", countOldValue2
                        , "占用库存=", StockOperationPresentation_MPU.getInstance().getUseCount(productSkuId, stockStatus, productUnitEntity.getProductID()));
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1044),
                        String.format(TextUtils.getString(R.string.z1046),
                                StockStatusEnum.getStockStatusDisplayName(stockStatus),
                                productUnitEntity.getProductName()));
                return true;
            }
        }
        return false;
    }

    /**
     * Releases each unit's held count through changeUseCount and sets each unit that succeeds to
     * zero. The row key is removed only when every unit succeeded. After any failure a toast is
     * shown, and the row stays, with its released units already at zero.
     */
    private void selectedList_Delete(String productSkuId_stockStatus)
    {
        String stockStatus = productSkuId_stockStatus.substring(productSkuId_stockStatus.length() - 2);
        String productSkuId = productSkuId_stockStatus.substring(0, productSkuId_stockStatus.length() - 2);
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        List<ProductUnitEntity> productUnitEntityList = productUnitDao.getUnitList(productSkuId);
        boolean isFail = false;
        for(ProductUnitEntity productUnitEntity : productUnitEntityList)
        {
            int countOldValue = requireNeedSaveData().getProductCount(productSkuId_stockStatus, productUnitEntity.getProductID());
            if(countOldValue == 0) continue;
            int  countOldValue2, countNewValue2; //回收模式时key是负数，退货模式时是正数
            if(requireNeedSaveData().mCurrentListMode == ExchangeProductWithPriceNeedSaveData_MPU.LIST_MODE_RECYCLE)
            {
                countOldValue2 = countOldValue * (-1);
                countNewValue2 = 0;
            }else{
                countOldValue2 = countOldValue;
                countNewValue2 =  0;
            }
            boolean isSuccess = StockOperationPresentation_MPU.getInstance().changeUseCount(productSkuId, stockStatus, productUnitEntity.getProductID(), countOldValue2, countNewValue2);
            if(!isSuccess) {
                isFail = true;
            }else{
                requireNeedSaveData().setProductCount(productSkuId_stockStatus, productUnitEntity.getProductID(), 0);
            }
        }
        if(isFail){
            ToastEx.show(TextUtils.getString(R.string.p1227));
        }else {
            requireNeedSaveData().getCurrentList().remove(productSkuId_stockStatus);
        }
        refreshList();
    }

    /**
     * Makes the current rows match newSelectedList; null counts as an empty selection, so every
     * row becomes a delete candidate. Deletions are collected first because selectedList_Delete
     * removes from the list being walked. A row whose stock cannot be released stays. Each new key
     * is then added at index 0, so later keys end up above earlier ones until sorting. For
     * example, rows [A01, B02] with new [B02, C03] delete A01 if allowed and add C03.
     */
    protected void selectedList_Update(List<String> newSelectedList)
    {
        if(newSelectedList == null){
            newSelectedList = new ArrayList<>();
        }

        List<String> deleteItemList = new ArrayList<>();
        for(String oldProductSkuIdAndStockStatus : requireNeedSaveData().getCurrentList())
        {
            if( !newSelectedList.contains(oldProductSkuIdAndStockStatus) ) {
                deleteItemList.add(oldProductSkuIdAndStockStatus);
            }
        }
        for(String deleteItem : deleteItemList) {
            if(!selectedList_CheckIsHadError(deleteItem))
            {
                selectedList_Delete(deleteItem);
            }
        }

        for(String newProductSkuIdAndStockStatus : newSelectedList)
        {
            if( !requireNeedSaveData().getCurrentList().contains(newProductSkuIdAndStockStatus) ) {
                selectedList_Add(newProductSkuIdAndStockStatus);
            }
        }

        refreshList();
    }
    //endregion

}
