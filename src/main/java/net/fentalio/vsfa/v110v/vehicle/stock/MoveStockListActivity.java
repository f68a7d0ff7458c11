/*
 * Shows a paged, searchable list of stock-move bills and opens the add, edit or detail screen for
 * them. MoveStockListModel owns the data: pull-down, status buttons and the search dialog all end
 * in refreshNow, which reloads page 1 with the current options, while pulling up asks the model
 * for the next page. Both success paths hand the model's accumulated list to the adapter and set
 * the swipe control's no-more-data flag. The search text box filters only the loaded rows, with no
 * server request. onModelReady starts the first load, so the swipe control built in
 * initDefaultView must exist by then.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

/**
 * Purpose：移库单列表
 */
public class MoveStockListActivity extends VSfaBaseActivity3<MoveStockListModel> {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_move_stock_list;
    }

    /**
     * Wires the header buttons, the status radio group, the search button and the text filter,
     * hides the map and filter buttons, and then builds the list, the adapter and the swipe
     * control.
     */
    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(mContext, TextUtils.getString(R.string.z2180)));

        getTextView(R.id.btnRight)/*+按钮*/.setOnClickListener(v -> onAddClick());
        getRadioGroup(R.id.radioGroup)/*各种状态按钮*/.setOnCheckedChangeListener((group, checkedId) -> {
            // RadioGroup.clearCheck, called from onSearchClick, reports -1 here, and returning
            // avoids a reload with no status chosen.
            if(checkedId == -1)
            {
                return;
            }
            RadioButton radioButton = group.findViewById(checkedId);
            if(radioButton != null && radioButton.isChecked()) {
                // The status value comes from the button's tag. It is written into the default
                // options, which then become current, so the list leaves search mode and the row
                // status labels hide.
                String status = TextUtils.valueOfNoNull(radioButton.getTag());
                getDataModel().getDefaultSearchOptions().setStatus(status);
                requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
                // Undoes the highlight that onSearchClick puts on the query label.
                clearSearchButtonCheckedState();
            }
        });
        getView(R.id.btnSearch)/*搜索按钮*/.setOnClickListener(v -> onSearchClick());

        getEditText(R.id.edtSearch)/*编辑控件*/.setHint(TextUtils.getString(R.string.a1019));
        getEditText(R.id.edtSearch)/*编辑控件*/.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // mAdapter is assigned only in initDefaultView_ListView, which runs after this
                // listener is registered, so the null check covers any early text change.
                if(mAdapter != null) {
                    mAdapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });
        //无地图模式
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        //不支持拜访筛选
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        initDefaultView_ListView();
    }

    /**
     * The adapter is shared by the text filter, the item click handler and both load callbacks,
     * which replace its items with the model's list.
     */
    private BaseAdapterEx3<MoveStockListModel.Bill> mAdapter;
    private void initDefaultView_ListView() {
        ((RecyclerListView) getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView) getView(android.R.id.list)).setAdapter(mAdapter=new BaseAdapterEx3<MoveStockListModel.Bill>(mContext, R.layout.activity_move_stock_list_item, null) {
            // A single status styler is reused for every row.
            final CustomerListItemStatus mStatus = new CustomerListItemStatus();
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull MoveStockListModel.Bill aT) {
                holder.getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(aT.MoveStockNumber)); //单号
                holder.getTextView(R.id.txvWarehouseName).setText(TextUtils.valueOfNoNull(aT.TargetWarehouseName)); //入库仓
                holder.getTextView(R.id.txvWareHouse).setText(TextUtils.valueOfNoNull(aT.OutWarehouseName)); //出库仓
                holder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(aT.PersonName)); //制单人
                holder.getTextView(R.id.txvMakerDateTime).setText(TextUtils.valueOfNoNull(aT.CreateDateTime)); //制单时间
                //0待审核 1待提交 2审核未通过 3审核通过
                if(1 == aT.ApproveStatus){
                    holder.getView(R.id.layoutApproval).setVisibility(View.GONE);
                }else {
                    holder.getView(R.id.layoutApproval).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.txvAuditName).setText(TextUtils.valueOfNoNull(aT.AuditPersonName)); //审核人
                    holder.getTextView(R.id.txvAuditTime).setText(TextUtils.valueOfNoNull(aT.AuditDateTime)); //审核时间
                }
                // Only the first 10 characters of OptDate are shown, which is the date part of a
                // date-time string.
                holder.getTextView(R.id.txvDate).setText(aT.OptDate.substring(0,10)); //日期

                TextView txvStatus = holder.getTextView(R.id.txvStatus);
                // The status label appears only in search mode, meaning the search dialog's
                // options are current. A status chosen with the radio buttons leaves the default
                // options current, so the label stays hidden.
                if(requireDataModel().isSearchMode()){
                    txvStatus.setVisibility(View.VISIBLE);
                    //0待审核 1待提交 2审核未通过 3审核通过
                    switch (aT.ApproveStatus){
                        case 1:
                            mStatus.initView_Status(txvStatus, "visiting");
                            txvStatus.setText(TextUtils.getString(R.string.label_to_audit));//待审核
                            break;
                        case 2:
                            mStatus.initView_Status(txvStatus, "needDelivered");
                            txvStatus.setText(TextUtils.getString(R.string.s1272));//审核未通过
                            break;
                        case 3:
                            mStatus.initView_Status(txvStatus, "hadVisit");
                            txvStatus.setText(TextUtils.getString(R.string.d1000));//审核通过
                            break;
                        default:
                            mStatus.initView_Status(txvStatus, "hadVisit");
                            // Any other status shows the unknown label followed by the raw number,
                            // so a status of 0 reads as the label followed by "0".
                            txvStatus.setText(TextUtils.getString(R.string.label_todayvisit_unknown_distance) + aT.ApproveStatus); //未知
                    }
                }
                else{
                    txvStatus.setVisibility(View.GONE);
                }
            }

            // A value matches if it contains the keyword ignoring case, or if the pinyin matcher
            // accepts the keyword against the whole value length. A null value is first turned
            // into a string.
            private boolean isMatched(CharSequence keyword, String utf8Value) {
                utf8Value = TextUtils.valueOfNoNull(utf8Value);
                String keywordStr = keyword.toString();
                return TextUtils.containsIgnoreCase(utf8Value, keywordStr)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(utf8Value, keywordStr, utf8Value.length());
            }

            @Override
            protected List<MoveStockListModel.Bill> performFiltering(@NonNull List<MoveStockListModel.Bill> originalItems, CharSequence keyword, Object... filterExtraArgs) {
                // A blank or whitespace-only keyword returns the original list itself, so every
                // loaded bill is shown.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(keyword)) {
                    return originalItems;
                }
                List<MoveStockListModel.Bill> filteredList = new ArrayList<>();
                for (MoveStockListModel.Bill aT : originalItems) {
                    // A bill is kept if any one of five fields matches, and bills keep their
                    // original order.
                    if (isMatched(keyword, aT.MoveStockNumber) //单号
                            || isMatched(keyword, aT.TargetWarehouseName) //入库仓
                            || isMatched(keyword, aT.OutWarehouseName) //出库仓
                            || isMatched(keyword, aT.AuditPersonName) //审核人
                            || isMatched(keyword, aT.PersonName) //制单人
                            ) {
                        filteredList.add(aT);
                    }
                }
                return filteredList;
            }
        });
        ((RecyclerListView) getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem can return null for the position, so the click is dropped in that case.
                MoveStockListModel.Bill item = mAdapter.getItem(position);
                if (item == null) return;
                MoveStockListActivity.this.onItemClick(item);
            }
        });
        (mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader(){
                    @Override
                    public void onLoadMore(SmartSwipeRefresh ssr) {
                        // The next page is requested with whichever options are current, so paging
                        // continues the active status or search filter.
                        getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception e) {
                                ssr.finished(false);
                                ToastEx.showLong(e.getMessage());
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<MoveStockListModel.ApiResponseOfGetList>() {
                            @Override
                            public void onRequestSuccess(@NonNull MoveStockListModel.ApiResponseOfGetList apiResponse) {
                                ssr.finished(true);
                                // When loading more, the end is reached only when the response has
                                // no data or an empty page. A refresh instead compares the total
                                // with the count.
                                ssr.setNoMoreData(apiResponse.Data == null || apiResponse.Data.getItems().isEmpty());
                                // The adapter receives the model's full accumulated list, not only
                                // the new page.
                                mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                                mAdapter.refresh();
                            }
                        });
                    }
                    @Override
                    public void onRefresh(SmartSwipeRefresh ssr) {
                        refreshNow();
                    }
                })).getSwipeConsumer().as(SlidingConsumer.class)
                .setDrawerExpandable(true);
    }

    /**
     * This field is set in initDefaultView_ListView. onModelReady and refreshNow use it without a
     * null check.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // The request code is ignored, so a child screen started from the add button (code 1) or
        // from an item tap (code 0) triggers a reload when it returns RESULT_OK.
        if(resultCode == Activity.RESULT_OK){
            if(mSmartSwipeRefresh != null) {
                mSmartSwipeRefresh.startRefresh();
            }
        }
    }

    private void onAddClick() {
        Intent intent = new Intent(mContext, MoveStockAddActivity.class);
        startActivityForResult(intent,1);
    }

    /**
     * Purpose：列表的某项被选中的事件
     */
    protected void onItemClick(MoveStockListModel.Bill aT) {
        Intent intent;
        if(aT.ApproveStatus == 1){ //待提交 进入编辑页
            intent = new Intent(mContext, MoveStockAddActivity.class);
            intent.putExtra("TID", aT.TID);
            intent.putExtra("ItemJson", JsonUtils.toJson(aT));
        }else{ //进入详情页
            intent = new Intent(mContext, MoveStockDetailActivity.class);
            intent.putExtra("TID", aT.TID);
            intent.putExtra("ItemJson", JsonUtils.toJson(aT));
        }
        startActivityForResult(intent, 0);
    }

    @Override
    public void onModelReady() {
        // Triggers the swipe control's refresh, whose loader calls refreshNow for the first load.
        mSmartSwipeRefresh.startRefresh();
    }

    /**
     * 清空【查询】按钮原来的状态
     */
    private void clearSearchButtonCheckedState() {
        getTextView(R.id.txvLabel)/*查询*/.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    private void onSearchClick() {
        // Clearing the group fires the status listener with -1, which it ignores, so no reload
        // happens here.
        getRadioGroup(R.id.radioGroup).clearCheck();

        final TextView txvLabel = getTextView(R.id.txvLabel);
        txvLabel.setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
        //点击【查询】，弹出搜索条件对话框
        new MoveStockListSearchDialog(mActivity, getDataModel().getCurrentSearchOptions(),
                BundleHelper.getArgs(this).getBoolean("是否包含车辆仓库key"))
                .setOnEnsureSearchListener(new MoveStockListSearchDialog.OnEnsureSearchListener() {
                    @Override
                    public void onEnsureSearch(MoveStockListSearchOptions searchOptions) {
                        requestWithNewOptionsAsync(searchOptions);
                    }
                }).show();
    }

    /**
     * Reloads page 1 with the current options. On failure it ends the refresh animation and shows
     * the error message in a toast.
     */
    private void refreshNow(){
        getDataModel().requestWithNewOptionsAsync(mContext,
                getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception e) {
                        mSmartSwipeRefresh.finished(false);
                        ToastEx.showLong(e.getMessage());
                    }
                }, new AsyncGetInterface4.OnRequestSuccessListener<MoveStockListModel.ApiResponseOfGetList>() {
                    @Override
                    public void onRequestSuccess(@NonNull MoveStockListModel.ApiResponseOfGetList apiResponse) {
                        mSmartSwipeRefresh.finished(true);
                        //检查是否加载到最后一页了
                        mSmartSwipeRefresh.setNoMoreData(apiResponse.Data != null && apiResponse.Data.getTotal() == apiResponse.Data.getItems().size());
                        mAdapter.setOriginalItems(getDataModel().getPurchaseNoteList());
                        mAdapter.refresh();
                    }
                });
    }

    /**
     * Makes the given options current before reloading; refreshNow passes them back to the model,
     * which sets them again.
     */
    private void requestWithNewOptionsAsync(MoveStockListSearchOptions searchOptions) {
        getDataModel().setCurrentSearchOptions(searchOptions);
        refreshNow();
    }
}
