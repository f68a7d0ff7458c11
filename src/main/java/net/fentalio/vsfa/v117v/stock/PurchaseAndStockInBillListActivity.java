/*
 * Shows the list of purchase and stock-in notes held by the data model, with a status radio group,
 * a search dialog, a local text filter and pull-to-refresh paging. Changing the status or
 * confirming a search stores new options in the model and calls refreshNow, which reloads the list
 * and hands the model's notes to the adapter; load-more asks the model for the next page the same
 * way. The text box only filters rows already loaded, on number, warehouse and supplier. Tapping a
 * row opens either the add screen in edit mode or the detail screen, and the add buttons open the
 * add screen with a note type. An OK result from the add screen starts a new refresh.
 */
package net.fentalio.vsfa.v117v.stock;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddActivity;

public class PurchaseAndStockInBillListActivity extends VSfaBaseActivity3<PurchaseAndStockInBillListModel> {
    /**
     * Created in initDefaultView_ListView; onModelReady and the add-screen callbacks start
     * refreshes through it, and its onRefresh is what runs refreshNow.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    private BaseAdapterEx3<PurchaseAndStockInBillListModel.PurchaseNote> mAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(mContext, R.string.label_purchase_stock_in_list));

        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck in onSearchClick reports -1 here; ignoring it keeps clearing the
                // radio group from starting a request.
                if (checkedId == -1) return;

                RadioButton radioButton = group.findViewById(checkedId);
                // The button's tag is the status value; it is written into the default options,
                // which then become the current options and are reloaded, and the search label
                // goes back to its normal color.
                if (radioButton != null && radioButton.isChecked()) {
                    String status = TextUtils.valueOfNoNull(radioButton.getTag());
                    getDataModel().getDefaultSearchOptions().setStatus(status);
                    requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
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
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx(){
            @Override
            public void afterTextChangedEx(Editable s) {
                // The watcher is attached before initDefaultView_ListView creates the adapter, so
                // early text changes find it null and are ignored.
                BaseAdapterEx3<PurchaseAndStockInBillListModel.PurchaseNote> adapter = PurchaseAndStockInBillListActivity.this.mAdapter;
                if (adapter != null) {
                    adapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        initDefaultView_ListView();

        // With Add permission on CGRK01, btnOpen opens the add screen with type "02" and btnAdd
        // with type "01"; otherwise btnOpen's parent and the view ViewUtils.getSiblingView returns
        // for it at offset -1 are hidden.
        if (MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Add)) {
            getTextView(R.id.btnOpen).setOnClickListener((v)-> {
                onAddClick("02");
            });
            getTextView(R.id.btnAdd).setOnClickListener((v)-> {
                onAddClick("01");
            });
        } else {
            View viewSplit = (View) getView(R.id.btnOpen).getParent();
            if (viewSplit != null) {
                viewSplit.setVisibility(View.GONE);
                View viewBtnAdd = ViewUtils.getSiblingView(viewSplit, -1);
                if (viewBtnAdd != null) {
                    viewBtnAdd.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Resets the search label's color after a status tab is chosen; onSearchClick sets the
     * highlighted color.
     */
    private void clearSearchButtonCheckedState(){
        TextView textView = getTextView(R.id.txvLabel);
        textView.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    private void initDefaultView_ListView() {
        ((RecyclerListView)getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView)getView(android.R.id.list)).setAdapter(
            mAdapter = new BaseAdapterEx3<PurchaseAndStockInBillListModel.PurchaseNote>(mContext, R.layout.activity_purchase_stock_list_item, null){
                // One helper is shared by all rows; it styles the status view before the row sets
                // its text.
                private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();

                @Override
                public void convertView(@NonNull ViewHolder viewHolder, @NonNull PurchaseAndStockInBillListModel.PurchaseNote item) {
                    viewHolder.getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(item.PurchaseNumber));
                    TextView txvStatus = viewHolder.getTextView(R.id.txvStatus);
                    // Status only picks the style: "1" uses needDelivered, "4" uses visiting, and
                    // any other value, null included, uses hadVisit; the shown text is always
                    // LastStautsName.
                    switch (TextUtils.valueOfNoNull(item.LastStauts)) {
                        case "1":
                            mCustomerListItemStatus.initView_Status(txvStatus, "needDelivered");
                            break;
                        case "4":
                            mCustomerListItemStatus.initView_Status(txvStatus, "visiting");
                            break;
                        default:
                            mCustomerListItemStatus.initView_Status(txvStatus, "hadVisit");
                            break;
                    }
                    txvStatus.setText(TextUtils.valueOfNoNull(item.LastStautsName));
                    viewHolder.getTextView(R.id.txvType).setText(TextUtils.valueOfNoNull(item.PurchaseNoteTypeName));
                    // Type key "01", compared ignoring case, gets the primary color and the
                    // shop-in icon above the text; any other key, null included, gets the warning
                    // color and the return icon.
                    viewHolder.getTextView(R.id.txvType).setTextColor(ResourceUtils.getColor("01".equalsIgnoreCase(TextUtils.valueOfNoNull(item.PurchaseNoteTypeKey)) ? R.color.primary_text :R.color.warning_button_text_color_secondary));
                    viewHolder.getTextView(R.id.txvType).setCompoundDrawablesWithIntrinsicBounds(0,
                            "01".equalsIgnoreCase(TextUtils.valueOfNoNull(item.PurchaseNoteTypeKey)) ? R.drawable.ic_shop_in : R.drawable.ic_return,
                            0, 0);
                    viewHolder.getTextView(R.id.txvWarehouseName).setText(TextUtils.valueOfNoNull(item.WarehouseName));
                    viewHolder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(item.PurchaseDateTime));
                    viewHolder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(item.SupplierName));
                }

                @Override
                protected List<PurchaseAndStockInBillListModel.PurchaseNote> performFiltering(@NonNull List<PurchaseAndStockInBillListModel.PurchaseNote> list, CharSequence charSequence, Object... args) {
                    // A blank or whitespace-only key returns the full loaded list unchanged.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(charSequence)) return list;
                    List<PurchaseAndStockInBillListModel.PurchaseNote> newList = new ArrayList<>();
                    for(PurchaseAndStockInBillListModel.PurchaseNote item : list){
                        // A row stays when any of number, warehouse or supplier matches; for
                        // example key "ab" keeps a row whose supplier is "ABC" through the
                        // case-insensitive contains check.
                        if(isMatched(charSequence, item.PurchaseNumber)
                         ||isMatched(charSequence, item.WarehouseName)
                         ||isMatched(charSequence, item.SupplierName)
                        ){
                            newList.add(item);
                        }
                    }
                    return newList;
                }
                private boolean isMatched(CharSequence filterKey, String text){
                    String sourceText = TextUtils.valueOfNoNull(text);
                    String keyText = filterKey.toString();
                    // Null text counts as empty; when the case-insensitive substring test fails,
                    // HanziToPinyinUtils.matchKeyWord2PinYin is tried with the whole text length.
                    return TextUtils.containsIgnoreCase(sourceText, keyText)
                            || HanziToPinyinUtils.matchKeyWord2PinYin(sourceText, keyText, sourceText.length());
                }
            }
        );
        ((RecyclerListView)getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PurchaseAndStockInBillListModel.PurchaseNote item = PurchaseAndStockInBillListActivity.this.mAdapter.getItem(position);
                // A null item is ignored, so onPurchaseNoteItemClick only ever receives a real
                // row.
                if(item == null) return;
                PurchaseAndStockInBillListActivity.this.onPurchaseNoteItemClick(item);
            }
        });
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {

                    @Override
                    public void onLoadMore(final SmartSwipeRefresh ssr) {
                        // Loading more asks the model for the next page; on error the loader stops
                        // as failed and the message is shown as a toast.
                        getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception error) {
                                ssr.finished(false);
                                ToastEx.showLong(error.getMessage());
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<PurchaseAndStockInBillListModel.ApiResponse>() {
                            @Override
                            public void onRequestSuccess(@NonNull PurchaseAndStockInBillListModel.ApiResponse json) {
                                ssr.finished(true);
                                // Paging stops only when the returned page is missing or empty;
                                // the adapter is then given the model's list and redrawn.
                                boolean isNoMoreData = json.Data == null
                                            || json.Data.PurchaseNoteList == null
                                            || json.Data.PurchaseNoteList.isEmpty();
                                ssr.setNoMoreData(isNoMoreData);
                                PurchaseAndStockInBillListActivity.this.mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                                PurchaseAndStockInBillListActivity.this.mAdapter.refresh();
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

    /**
     * Opens the add screen for a new note of the given type key; on RESULT_OK a refresh is
     * started, which reloads the list through onRefresh and refreshNow.
     */
    private void onAddClick(String purchaseNoteType) {
        Intent intent = new Intent(mContext, PurchaseAndStockInAddActivity.class);
        intent.putExtra("PurchaseNoteTypeKey", purchaseNoteType);
        startActivityForResult(intent, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK) {
                    if (mSmartSwipeRefresh != null) {
                        mSmartSwipeRefresh.startRefresh();
                    }
                }
            }
        });
    }

    /**
     * Starts the first load once the model is ready; mSmartSwipeRefresh is used without a null
     * check, so initDefaultView_ListView must have run before this.
     */
    @Override
    public void onModelReady() {
        mSmartSwipeRefresh.startRefresh();
    }

    /**
     * With Edit permission on CGRK01, a note in status "4" opens in the add screen by
     * PurchaseNoteID for editing, and an OK result reloads the list; other statuses, and every tap
     * without Edit permission, open the detail screen with "TID" and request code 0 and no
     * callback.
     */
    protected void onPurchaseNoteItemClick(PurchaseAndStockInBillListModel.PurchaseNote item) {
        if (MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Edit)) {
            switch (TextUtils.valueOfNoNull(item.LastStauts)) {
                case "4":
                    Intent intent = new Intent(mContext, PurchaseAndStockInAddActivity.class);
                    intent.putExtra("PurchaseNoteID", item.TID);
                    startActivityForResult(intent, new AvoidOnActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                if (mSmartSwipeRefresh != null) {
                                    mSmartSwipeRefresh.startRefresh();
                                }
                            }
                        }
                    });
                    break;
                default:
                    intent = new Intent(mContext, PurchaseAndStockInBillDetailActivity.class);
                    intent.putExtra("TID", item.TID);
                    startActivityForResult(intent, 0);
                    break;
            }
        } else {
            final Intent intent = new Intent(mContext, PurchaseAndStockInBillDetailActivity.class);
            intent.putExtra("TID", item.TID);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * The dialog starts from the model's current options; confirming passes the chosen options to
     * requestWithNewOptionsAsync.
     */
    private void onSearchClick() {
        getRadioGroup(R.id.radioGroup).clearCheck();
        TextView textView = getTextView(R.id.txvLabel);
        textView.setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
        new PurchaseAndStockInBillListSearchDialog(mActivity, getDataModel().getCurrentSearchOptions())
                .setOnEnsureSearchListener(new PurchaseAndStockInBillListSearchDialog.OnEnsureSearchListener() {
                    @Override
                    public void onEnsureSearch(PurchaseAndStockInBillListSearchOptions searchOptions) {
                        requestWithNewOptionsAsync(searchOptions);
                    }
                })
                .show();
    }

    /**
     * Reloads with the model's current options; on error the refresh ends as failed and the
     * message is shown as a toast.
     */
    private void refreshNow() {
        getDataModel().requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception error) {
                PurchaseAndStockInBillListActivity.this.mSmartSwipeRefresh.finished(false);
                ToastEx.showLong(error.getMessage());
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<PurchaseAndStockInBillListModel.ApiResponse>() {
            @Override
            public void onRequestSuccess(@NonNull PurchaseAndStockInBillListModel.ApiResponse json) {
                PurchaseAndStockInBillListActivity.this.mSmartSwipeRefresh.finished(true);
                // Paging stops when the list holds the whole total, e.g. TotalCount 20 with 20
                // rows; with TotalCount 45 and 20 rows load-more stays on, and a missing data
                // block or list also leaves paging enabled.
                boolean isNoMoreData = json.Data != null
                        && json.Data.PurchaseNoteList != null
                        && json.Data.TotalCount == json.Data.PurchaseNoteList.size();
                PurchaseAndStockInBillListActivity.this.mSmartSwipeRefresh.setNoMoreData(isNoMoreData);
                PurchaseAndStockInBillListActivity.this.mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                PurchaseAndStockInBillListActivity.this.mAdapter.refresh();
            }
        });
    }

    /**
     * Stores the options as current first, so refreshNow and every later pull-to-refresh reuse
     * them.
     */
    private void requestWithNewOptionsAsync(PurchaseAndStockInBillListSearchOptions saleOrderSearchOptions) {
        getDataModel().setCurrentSearchOptions(saleOrderSearchOptions);
        refreshNow();
    }
}
