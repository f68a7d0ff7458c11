/*
 * Lets the user split one product's quantity into lots, each with a month-based lot number and a
 * count per unit of that product, then hands the edited list back to the caller. Lots passed in
 * the launch arguments seed one shared list. The adapter edits the ProductLotInputResult objects
 * in that list in place. Each count change or deletion recomputes the per-unit total, which also
 * checks per-unit limits from the arguments and hides the save button when one is exceeded. Saving
 * checks the lot numbers, then returns the list with RESULT_OK.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialog;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;

/*
* 商品批次数量录入页面
* */
public class ProductLotInputActivity extends VSfaBaseActivity
{
    private InnerAdapter mAdapter;

    public static final String EXTRA_KEY_LST_PRODUCT_LOT = "LotDetailList";
    public static final String EXTRA_KEY_STR_KEY = "KEY";
    public static final String EXTRA_KEY_STR_PRODUCT_NAME = "ProductName";
    public static final String EXTRA_KEY_STR_PRODUCT_SKU = "ProductSKU";
    /**
     * Prefix only: refreshLastMaxCount appends a unit name to it to look up that unit's limit in
     * the launch arguments.
     */
    public static final String EXTRA_KEY_INT_LAST_MAX_COUNT_WITH_UNIT_NAME = "LastMaxCountWithUnitName";
    /**
     * Used to parse an existing lot number back into a calendar when the picker opens.
     */
    public static final String PATTERN_MONTH_PICKER = "yyyy\u5e74MM\u6708";

    /**
     * The adapter is built over this same list, so row edits, additions and deletions all land
     * here, and it is what gets returned on save.
     */
    private final ArrayList<ProductLotInputResult> mProductLotList = new ArrayList<>();
    @NonNull
    public ArrayList<ProductLotInputResult> getProductLotList() { return mProductLotList;}

    public CharSequence getProductName(){return getIntent().getStringExtra(EXTRA_KEY_STR_PRODUCT_NAME);}
    public String getProductSKU(){return getIntent().getStringExtra(EXTRA_KEY_STR_PRODUCT_SKU);}

    private List<ProductUnitEntity> mProductUnitList;

    /**
     * Loaded by SKU on first use and then cached for the activity's lifetime. The adapter calls
     * this for every row it binds, so the cache avoids repeating the query.
     */
    @NonNull
    public List<ProductUnitEntity> getProductUnitList(){
        if(mProductUnitList == null){
            mProductUnitList = new ProductUnitEntity.Dao().getUnitList(getProductSKU());
        }
        return mProductUnitList;
    }

    /**
     * Sums each lot's counts by unit name, then formats them. Units that share a name merge into
     * one entry, and the LinkedHashMap keeps the order in which units were first met. Example: lot
     * A has 2 in unit "box" and 3 in unit "pc", and lot B has 1 "box", giving {box=3, pc=3} and
     * the text "3box 3pc ". As a side effect it runs refreshLastMaxCount, so the save button's
     * visibility follows every total refresh.
     */
    private CharSequence getTotalProductUnitCountDisplayText(){
        List<ProductLotInputResult> items = getProductLotList();
        if(items.isEmpty()){
            // With no lots there is nothing to check against limits, but passing null still makes
            // the save button visible again.
            refreshLastMaxCount(null);
            return "0";
        }
        Map<String,Integer> unitCountMap = new LinkedHashMap<>();
        for(ProductLotInputResult item : items){
            // Lots that hold no nonzero count add nothing to the totals.
            if (item.isCountEmpty()){
                continue;
            }
            for(ProductUnitEntity productUnit:getProductUnitList()){
                int count = item.getCount(productUnit.getProductID());
                if(count<=0){
                    continue;
                }
                Integer OldCount = unitCountMap.get(TextUtils.valueOfNoNull(productUnit.getUnit()));
                if(OldCount == null){
                    OldCount = 0;
                }
                Integer NewCount = (OldCount+count);
                unitCountMap.put(TextUtils.valueOfNoNull(productUnit.getUnit()),NewCount);
            }
        }
        refreshLastMaxCount(unitCountMap);
        return  getTotalProductUnitCountDisplayText2(unitCountMap);
    }



    /**
     * Returns "0" when the map is empty or every count is below 1. Otherwise each positive count
     * is followed by its unit name and a space, which leaves a trailing space.
     */
    private String getTotalProductUnitCountDisplayText2(Map<String,Integer> unitCountMap){
        String Result = "0";
        if(unitCountMap == null || unitCountMap.size() ==0) {
            return Result;
        }
        StringBuilder resultBuilder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : unitCountMap.entrySet()) {
            String unit = entry.getKey();
            Integer count = entry.getValue();
            if(count == null || count<1) {
                continue;
            }
            resultBuilder.append(count);
            resultBuilder.append(unit);
            resultBuilder.append(" ");
        }
        if(resultBuilder.length() != 0){
            Result = String.valueOf(resultBuilder);
        }
        return Result;
    }

    /**
     * Copies lots from the launch arguments into the shared list. It must run before initView, so
     * the adapter is built over the restored lots.
     */
    private void initData()
    {
        Bundle bundle = BundleHelper.getArgs(this);
        ArrayList<ProductLotInputResult> lastProductLotList = bundle.getParcelableArrayList(EXTRA_KEY_LST_PRODUCT_LOT);
        if (lastProductLotList != null && !lastProductLotList.isEmpty())
        {
            mProductLotList.addAll(lastProductLotList);
        }
    }

    protected void initView()
    {
        setContentView(R.layout.product_lot_input);
        initView_TitleBar();
        initView_ListView();
        getView(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });
    }

    protected void initView_ListView()
    {
        ListView listView = getListView(R.id.listView);
        listView.setAdapter(mAdapter = new InnerAdapter(mContext,getProductLotList()));
    }

    protected void initView_TitleBar()
    {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The title is the z1004 format string filled with the product name from the launch
        // intent.
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1004),getProductName()));

        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    private void onAddClick()
    {
        mProductLotList.add(new ProductLotInputResult());
        if (mAdapter != null)
        {
            mAdapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only if some lot holds a nonzero count, and the loop returns after
        // showing the dialog for the first such lot. Empty lots, or no lots at all, let the back
        // press go through at once. Confirming finishes without setting a result.
        if (getProductLotList().size()>0) {
            for (ProductLotInputResult item :getProductLotList()) {
                if(item.isCountEmpty()) {
                    continue;
                }
                new AlertDialog.Builder(ProductLotInputActivity.this)
                    .setTitle(R.string.label_warning_infomation)
                    .setMessage(R.string.label_info_ExitWarningMsg)
                    .setNegativeButton(R.string.answer_no, null)
                    .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                .show();
            return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();

        // A screen opened with no lots starts with one blank row to fill in.
        if (mProductLotList.isEmpty() ) {
            onAddClick();
        }
        // Computes the first total and applies the per-unit limits to the save button.
        refreshTotalInfo();
    }

    private void onSaveClick()
    {
        // Does nothing while the activity is finishing, or when a lot number is blank or repeated;
        // the check shows its own toast.
        if (isFinishing() || onSaveClick_checkIsHadError()) { return; }

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                        // Copies the launch intent so its extras go back too. The edited list is
                        // stored under the same key that was used to pass lots in.
                        Intent intent = new Intent(getIntent());
                        intent.putExtra(EXTRA_KEY_LST_PRODUCT_LOT,getProductLotList());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Returns true at the first lot whose number is blank or equals an earlier lot's number, after
     * showing a matching toast. The comparison is exact string equality, so "a" and "a " count as
     * different. An empty list passes.
     */
    private boolean onSaveClick_checkIsHadError()
    {
        List<String> foundedProductSKUList = new ArrayList<>();
        //检查批号是否为空或重复
        for (ProductLotInputResult lotItem :getProductLotList()){

            if (TextUtils.isEmptyOrOnlyWhiteSpace(lotItem.getLotNumber())){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1429));
                return true;
            }
            if(foundedProductSKUList.contains(lotItem.getLotNumber())){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1047));
                return true;
            }
            foundedProductSKUList.add(lotItem.getLotNumber());
        }
        return false;
    }

    /**
     * Makes the save button visible, then hides it again and shows a toast for the first unit
     * whose total exceeds its limit. The limit is read from the arguments under the prefix plus
     * the unit name. A missing key yields -1, and a limit of 0 or less means no limit. Example:
     * with a limit of 10 for "box", a total of 12 hides save and a total of 10 keeps it.
     */
    private void refreshLastMaxCount(Map<String,Integer> unitCountMap){
        getView(R.id.btnRight).setVisibility(View.VISIBLE);
        if(unitCountMap == null || unitCountMap.size() ==0) {
            return;
        }
        for (Map.Entry<String, Integer> entry : unitCountMap.entrySet()) {
            String unit = entry.getKey();
            Integer count = entry.getValue();
            if(count == null || count<1) {
                continue;
            }

            Bundle bundle = BundleHelper.getArgs(this);
            int lastMaxCount = bundle.getInt(EXTRA_KEY_INT_LAST_MAX_COUNT_WITH_UNIT_NAME + unit,-1);
            if(lastMaxCount>0 && count > lastMaxCount)
            {
                getView(R.id.btnRight).setVisibility(View.GONE);
                ToastEx.show(String.format(TextUtils.getString(R.string.p1011),unit,lastMaxCount));
                return;
            }
        }
    }

    /*刷新总计信息*/
    private void refreshTotalInfo()
    {
        getTextView(R.id.txvTotalCount).setText(getTotalProductUnitCountDisplayText());
    }

    /**
     * 内部类：适配器
     */
    private class InnerAdapter extends BaseAdapterEx3<ProductLotInputResult> {
        public InnerAdapter(Context context, @Nullable List<ProductLotInputResult> originaItems) {
            super(context, R.layout.product_lot_input_item, originaItems);
        }

        /**
         * Binds one lot row: a delete button, a lot field that opens the month picker, and up to
         * three unit counters. Units past the third get no counter, and unused slots are hidden.
         */
        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull final ProductLotInputResult item) {
            holder.getView(R.id.btnDelete).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new AlertDialog.Builder(mContext)
                     .setTitle(item.getLotNumber())
                     .setMessage(R.string.label_info_DeleteEnsure)
                     .setNegativeButton(R.string.label_cancel, null)
                     .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                       @Override
                       public void onClickEx(DialogInterface dialog, int which) {
                           // Removes the lot from the adapter's items, then refreshes both the
                           // rows and the total, so the total drops the deleted lot's counts.
                           if(getOriginaItems()!=null){
                               getOriginaItems().remove(item);
                               InnerAdapter.this.refresh();
                               refreshTotalInfo();
                           }
                       }
                    })
                    .show();
                }
            });
            holder.getTextView(R.id.edtLot).setText(item.getLotNumber());

            holder.getView(R.id.edtLot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimePicker(v,item);
                    }
                });
            View[] subViewArray = new View[]{
                    holder.getView(R.id.layoutProductUnit0),
                    holder.getView(R.id.layoutProductUnit1),
                    holder.getView(R.id.layoutProductUnit2),
            };

            List<ProductUnitEntity> productUnitList = getProductUnitList();

            for (int i = 0; i < subViewArray.length; i++){
                View subView = subViewArray[i];
                if (productUnitList.size() > i){
                    subView.setVisibility(View.VISIBLE);
                    convertView_InitSubView(subView,item, productUnitList.get(i));
                }else{
                    subView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Each unit slot keeps its own ViewHolder in the view tag, so a recycled row reuses it
         * instead of creating a new holder.
         */
        private void convertView_InitSubView(View subView, final ProductLotInputResult item, final ProductUnitEntity subItem){
            ViewHolder holder;
            if(subView.getTag() == null)
            {
                holder = new ViewHolder(subView, null);
                subView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) subView.getTag();
            }

            // The count is set before the listener is replaced, so in a recycled row the listener
            // still attached belongs to the lot bound before; the no-notify setter is used for
            // this step.
            holder.getTextView(R.id.txvUnit).setText(subItem.getUnit());
            ((CounterView)holder.getView(R.id.edtCount)).setCountNoNotify(item.getCount(subItem.getProductID()));
            ((CounterView)holder.getView(R.id.edtCount)).setOnCountChangeListener(new CounterView.onCountChangeListener() {
                @Override
                public void onCountChanged(int countBefore, int countAfter) {
                    // Writing 0 removes the unit from the lot. A lot whose counters all go back to
                    // 0 is count-empty again and no longer triggers the exit warning.
                    item.setCount(subItem.getProductID(), countAfter);
                    refreshTotalInfo();
                }
            });
        }

        /**
         * Opens at the month in the field when its text parses with PATTERN_MONTH_PICKER, and
         * otherwise at the current month from VSfaInnerClock. A parse failure is only logged.
         */
        private void showDateTimePicker(View v,ProductLotInputResult currentItem) {
            final TextView textView = (TextView) v;
            /*初始时间*/
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(textView)) {
                try{
                    calendar = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER,textView.getText());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Passes the zero-based Calendar.MONTH. onDateSet adds 1 to the month it gets back
            // before formatting, so month index 2 is written as 3.
            MonthYearPickerDialogFragment dialog = MonthYearPickerDialogFragment
                    .getInstance(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

            dialog.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int monthOfYear) {
                    String lotNumber=String.format(TextUtils.getString(R.string.label_year_and_mouth_d),year,monthOfYear+1);
                    textView.setText(lotNumber);
                    currentItem.setLotNumber(lotNumber);
                    // Re-runs the lot-number check only for its toast, warning at once about a
                    // blank or repeated number. The result is ignored and nothing is blocked.
                    onSaveClick_checkIsHadError();
                    }
            });

            dialog.show(getSupportFragmentManager(), null);
        }
    }
}
