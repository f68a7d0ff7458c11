/*
 * Shows a pageable list of stock-check bills that can also be filtered on the device, and opens
 * the screens that add a bill or show one. The rows live in the TakeStockV5ListModel returned by
 * getDataModel(). A pull-down refresh, the status radio group and the search dialog all set that
 * model's current options and reload page 1 through refreshNow. A pull-up load appends the next
 * page. After each success the adapter is given the model's whole list and redrawn. The first load
 * starts in onModelReady, and a child screen that returns RESULT_OK triggers a new one.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockV5ListModel.ApiResponseOfGetList;
import net.fentalio.vsfa.v110v.vehicle.stock.TakeStockV5ListModel.TakeStockBill;

public class TakeStockV5ListActivity extends VSfaBaseActivity3<TakeStockV5ListModel> {
    /**
     * Stays null until initDefaultView_ListView creates it. onModelReady and the refreshNow
     * callbacks use it without a null check; only onActivityResultNow checks for null.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    /**
     * Its original items are the model's loaded bills; the rows on screen are the subset that
     * performFiltering keeps for the current search text.
     */
    private BaseAdapterEx3<TakeStockBill> mAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_take_stock_v5_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(mContext,TextUtils.getString(R.string.z2172)));
        getTextView(R.id.btnRight).setText(R.string.label_add_new);
        // The Add button is shown only when the current role has the Add permission for the menu
        // URL carried in this screen's arguments.
        getTextView(R.id.btnRight).setVisibility(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions(MenuItem.getMenuUrlFromArgs(TakeStockV5ListActivity.this),EOperationPermissions.Add)?View.VISIBLE:View.GONE);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });

        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clearing the group, as onSearchClick does, reports -1; returning here means
                // clearing the selection never triggers a reload.
                if (checkedId == -1) {
                    return;
                }
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if(radioButton!=null && radioButton.isChecked()) {
                    // The checked button's tag is the status code. It is written into the default
                    // options, and those defaults then become the current options, so filters
                    // chosen in the search dialog are replaced by the defaults plus this status.
                    String status = TextUtils.valueOfNoNull(radioButton.getTag());
                    getDataModel().getDefaultSearchOptions().setStatus(status);
                    requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
                    // Puts back the label colour that onSearchClick highlighted, because the
                    // dialog's filters no longer apply.
                    clearSearchButtonCheckedState();
                }
            }
        });

        getView(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });
        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1011));
        // Filtering runs after debounced text changes and only narrows rows that are already
        // loaded; no request is sent.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s){
                if(mAdapter!=null){
                    mAdapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);

        initDefaultView_ListView();
    }

    private void clearSearchButtonCheckedState(){
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    private void initDefaultView_ListView() {
        ((RecyclerListView)getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView)getView(android.R.id.list)).setAdapter(mAdapter = new BaseAdapterEx3<TakeStockBill>(mContext,
                R.layout.activity_take_stock_v5_list_item, null) {

            @Override
            public void convertView(@NonNull ViewHolder itemViewHolder, @NonNull TakeStockBill order) {
                // CheckResult drives the text, colour and icon together. True shows the warning
                // string in the warning colour with a warning icon above it; false shows the other
                // string in the primary colour with a check icon.
                itemViewHolder.getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(order.CheckNumber));
                itemViewHolder.getTextView(R.id.txvType).setText(TextUtils.getString(order.CheckResult?R.string.z6110:R.string.z6072));
                itemViewHolder.getTextView(R.id.txvType).setTextColor(ResourceUtils.getColor(order.CheckResult?R.color.warning_button_text_color_secondary:R.color.primary_text));
                itemViewHolder.getTextView(R.id.txvType).setCompoundDrawablesWithIntrinsicBounds(0, order.CheckResult?R.drawable.ic_warning:R.drawable.ic_checked, 0, 0);
                itemViewHolder.getTextView(R.id.txvWarehouseName).setText(TextUtils.valueOfNoNull(order.WarehouseName));
                itemViewHolder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(order.CheckDateTime));
                itemViewHolder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(order.PersonName));
            }

            // A field matches when it contains the keyword, ignoring case, or when the keyword
            // matches the field's pinyin. A null field goes through valueOfNoNull before either
            // test.
            private boolean isMatched(CharSequence constraint,String text){
                text = TextUtils.valueOfNoNull(text);
                String keyword = constraint.toString();
                return TextUtils.containsIgnoreCase(text, keyword) || HanziToPinyinUtils.matchKeyWord2PinYin(text, keyword, text.length());
            }

            @Override
            protected List<TakeStockBill> performFiltering(@NonNull List<TakeStockBill> originalItems, CharSequence constraint, Object... args) {
                // Blank or whitespace-only input returns the original list itself, so every loaded
                // bill is shown.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint)){
                    return originalItems;
                }

                ArrayList<TakeStockBill> result = new ArrayList<>();
                for (TakeStockBill takeStockBill : originalItems) {
                    // A bill is kept if any one of its three fields matches. For example, typing
                    // "wh" keeps a bill whose warehouse name contains "WH", whatever its number
                    // and person are.
                    if (isMatched(constraint, takeStockBill.CheckNumber)
                            || isMatched(constraint, takeStockBill.WarehouseName)
                            || isMatched(constraint, takeStockBill.PersonName)){
                        result.add(takeStockBill);
                    }
                }
                return result;
            }
        });
        ((RecyclerListView)getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item at the clicked position is ignored.
                TakeStockBill selectItem = mAdapter.getItem(position);
                if(selectItem == null){
                    return;
                }
                TakeStockV5ListActivity.this.onItemClick(selectItem);
            }
        });

        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
                    @Override
                    public void onLoadMore(final SmartSwipeRefresh ssr) {
                        // The model appends the next page to its list. The adapter is then reset
                        // to that whole list and redrawn.
                        getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception e) {
                                ssr.finished(false);
                                ToastEx.showLong(e.getMessage());
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<TakeStockV5ListModel.ApiResponseOfGetList>() {
                            @Override
                            public void onRequestSuccess(@NonNull ApiResponseOfGetList response) {
                                ssr.finished(true);
                                // 本页没有数据时视为已全部加载
                                boolean noMoreData = (response.Data == null || response.Data.getItems().isEmpty());
                                // refreshNow decides this differently: it compares the server
                                // total with the size of the first page.
                                ssr.setNoMoreData(noMoreData);
                                mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                                mAdapter.refresh();
                            }
                        });
                    }

                    @Override
                    public void onRefresh(SmartSwipeRefresh ssr) {
                        refreshNow();
                    }
                });
        mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data){
        // Any child that returns RESULT_OK reloads from page 1, whether it came from the add flow
        // (request code 1) or the detail screen (request code 0), because the request code is not
        // checked.
        if(resultCode == Activity.RESULT_OK && mSmartSwipeRefresh!=null){
            mSmartSwipeRefresh.startRefresh();
        }
    }

    private void onAddClick() {
        // Reuses this screen's own intent, so its existing extras go along, and sends it to
        // warehouse selection with an extra naming TakeStockV5Activity as the screen to open next.
        Intent intent = getIntent();
        intent.setClass(mContext, SelectWareHouseActivity2.class);
        intent.putExtra("\u8df3\u8f6c\u5230\u4e0b\u4e00\u4e2a\u7c7b\u7684key", TakeStockV5Activity.class.getName());
        startActivityForResult(intent, 1);
    }

    protected void onItemClick(TakeStockBill bill) {
        // Passes the bill's TID and the fields already shown in the row to the detail screen; its
        // result comes back with request code 0.
        Intent intent = getIntent();
        intent.setClass(mContext, TakeStockV5DetailActivity.class);
        intent.putExtra("TID", bill.TID);
        intent.putExtra("Time", bill.CheckDateTime);
        intent.putExtra("WarehouseName", bill.WarehouseName);
        intent.putExtra("CheckResult", bill.CheckResult);
        intent.putExtra("PersonName", bill.PersonName);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onModelReady(){
        // The first load goes through the swipe control, so its refresh indicator is shown; the
        // loader's onRefresh then calls refreshNow.
        mSmartSwipeRefresh.startRefresh();
    }

    private void onSearchClick(){
        // Clearing the group fires the listener with -1, which returns early, so no reload by
        // status happens here. The highlighted label shows that the dialog's filters are now in
        // charge.
        getRadioGroup(R.id.radioGroup).clearCheck();
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));

        // The dialog starts from the current options. The boolean read from this screen's
        // arguments is passed through unchanged. Confirming the dialog applies the returned
        // options and reloads page 1.
        new TakeStockV5ListSearchDialog(mActivity,getDataModel().getCurrentSearchOptions(),BundleHelper.getArgs(this).getBoolean("\u662f\u5426\u5305\u542b\u8f66\u8f86\u4ed3\u5e93key"))
                .setOnEnsureSearchListener(new TakeStockV5ListSearchDialog.OnEnsureSearchListener() {
                    @Override
                    public void onEnsureSearch(TakeStockV5ListSearchOptions options) {
                        requestWithNewOptionsAsync(options);
                    }
                }).show();
    }

    /**
     * Reloads page 1 with whatever options are current; on success the model has already replaced
     * its list before this callback updates the adapter.
     */
    private void refreshNow(){
        getDataModel().requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception e) {
                mSmartSwipeRefresh.finished(false);
                ToastEx.showLong(e.getMessage());
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<TakeStockV5ListModel.ApiResponseOfGetList>() {
            @Override
            public void onRequestSuccess(@NonNull ApiResponseOfGetList response) {
                mSmartSwipeRefresh.finished(true);
                // Load-more is switched off only when Data is present and the first page already
                // holds the whole total. For example, a total of 12 with 12 items stops paging,
                // while a total of 30 with 20 items allows it; a null Data leaves paging on.
                boolean noMoreData = (response.Data !=null &&
                        response.Data.getTotal() == response.Data.getItems().size());
                mSmartSwipeRefresh.setNoMoreData(noMoreData);
                mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                mAdapter.refresh();
            }
        });
    }

    private void requestWithNewOptionsAsync(TakeStockV5ListSearchOptions options) {
        // The options must be stored first, because refreshNow reads them back through
        // getCurrentSearchOptions.
        getDataModel().setCurrentSearchOptions(options);
        refreshNow();
    }
}
