/*
 * Shows schedule applications as a paged list with pull-to-refresh and load-more, backed by
 * ScheduleV2ListModel. The swipe loader calls the model's request methods. On success it copies
 * the model's shared item list into the adapter and refreshes it, so the adapter never fetches by
 * itself. onModelReady starts the first refresh, which needs initDefaultView to have created
 * mSmartSwipeRefresh first. The add and detail screens are opened for a result, and any RESULT_OK
 * return triggers another refresh; the add button is blocked when the loaded items already hold a
 * record for the default week.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

public class ScheduleV2ListActivity extends VSfaBaseActivity3<ScheduleV2ListModel>
{

    /**
     * Fed by setOriginalItems with the model's item list after each successful request, and read
     * by position in the item click handler.
     */
    protected BaseAdapterEx3<ScheduleV2ListModel.ResponseListItem> mAdapter;
    /**
     * Created in initDefaultView_ListView; onModelReady uses it without a null check, while
     * onActivityResult checks for null first.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;

    @Override
    public int getLayoutResId() {
        return R.layout.schedule_list;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) getView(R.id.txvTitle)).setText(MenuItem.getMenuNameFromArgs(this, R.string.title_work_schedule));

        ((TextView) getView(R.id.BtnRRight1)).setText(R.string.label_add);
        ((TextView) getView(R.id.BtnRRight1)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks only the items loaded so far, so a record for the default week on a page
                // not yet fetched does not block adding.
                if(getDataModel().isDefaultSelectedWeekHadRecord())
                {
                    MessageUtils.showOkMessageBox(mContext
                            , getString(R.string.label_add)
                            , TextUtils.getString(R.string.h1214));//这里需要提示本周已存在至少一条记录
                    return;
                }
                Intent intent = new Intent(mContext , ScheduleV2AddActivity.class);
                // Request code 0 is shared with the detail screen; onActivityResult ignores the
                // code and refreshes on any RESULT_OK.
                mContext.startActivityForResult(intent , 0);
            }
        });

        ((TextView) getView(R.id.BtnRRight2)).setText(TextUtils.getString(R.string.z2126));
        ((TextView) getView(R.id.BtnRRight2)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mContext.startActivity(new Intent(mContext , ScheduleV2CalendarActivity.class));
            }
        });

        initDefaultView_ListView();
    }

    private void initDefaultView_ListView()
    {
        ((RecyclerListView)getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView)getView(android.R.id.list)).setAdapter(mAdapter = new BaseAdapterEx3<ScheduleV2ListModel.ResponseListItem>(mContext , R.layout.schedule_list_item , null) {
            // One status helper per adapter, reused for every row to style the status label.
            private CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull ScheduleV2ListModel.ResponseListItem itemBind) {
                // The date cell shows the formatted plan range from getDisplayDate, or empty text
                // when either plan date is blank.
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(itemBind.getDisplayDate()));
                TextView txvStatus = holder.getTextView(R.id.txvStatus);
                // Maps the approval status code to one of three styles: 0 and 3 get the visiting
                // style, 1 the needDelivered style, and 2, 4, empty or any other code the hadVisit
                // style.
                switch (TextUtils.valueOfNoNull(itemBind.ApprovalStatus)) {
                    case "0":
                        mCustomerListItemStatus.initView_Status(txvStatus,"visiting");
                        break;
                    case "1":
                        mCustomerListItemStatus.initView_Status(txvStatus,"needDelivered");
                        break;
                    case "2":
                        mCustomerListItemStatus.initView_Status(txvStatus,"hadVisit");
                        break;
                    case "3":
                        mCustomerListItemStatus.initView_Status(txvStatus,"visiting");
                        break;
                    case "4":
                        mCustomerListItemStatus.initView_Status(txvStatus,"hadVisit");
                        break;
                    case "":
                    default: //未定义
                        mCustomerListItemStatus.initView_Status(txvStatus,"hadVisit");
                        break;
                }
                // The label text comes from ScheduleApprovalStatus and is set after the style
                // above has been applied.
                holder.getTextView(R.id.txvStatus).setText(ScheduleApprovalStatus.getStatusDisplayName(itemBind.ApprovalStatus));
                // Strips every run of four digits followed by a hyphen, so a value shaped
                // yyyy-MM-dd HH:mm shows as MM-dd HH:mm.
                holder.getTextView(R.id.txvInfo1).setText(TextUtils.valueOfNoNull(itemBind.ApplyDateTime).replaceAll("\\d{4}-",""));
                // Statuses 0 and 3 hide the approval time row. Because contains matches
                // substrings, an empty status also hides it, since every string contains the empty
                // string.
                if ("0,3".contains(TextUtils.valueOfNoNull(itemBind.ApprovalStatus))) {
                    holder.getView(R.id.txvLabel2).setVisibility(View.GONE);
                    holder.getView(R.id.txvInfo2).setVisibility(View.GONE);
                } else {
                    holder.getView(R.id.txvLabel2).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.txvInfo2).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.txvInfo2).setText(TextUtils.valueOfNoNull(itemBind.ApprovalDateTime).replaceAll("\\d{4}-",""));
                }
            }
        });
        ((RecyclerListView)getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScheduleV2ListModel.ResponseListItem responseListItem = mAdapter.getItem(position);
                // A null item ends the click without opening anything.
                if (responseListItem == null) {
                    return;
                }
                Intent intent = new Intent(mContext , ScheduleV2DetailActivity.class);
                // The detail screen receives the row's ms301Tid under the key ID.
                intent.putExtra("ID" , responseListItem.ms301Tid);
                mContext.startActivityForResult(intent , 0);
            }
        });

        // Wraps the list view itself, so a pull-down runs onRefresh and a pull-up at the end runs
        // onLoadMore.
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list) , false);
        mSmartSwipeRefresh.setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
            @Override
            public void onLoadMore(final SmartSwipeRefresh ssr) {
                // Asks the model for the page after the last one loaded. The model appends it to
                // its item list before this success callback runs, so the adapter receives the
                // whole accumulated list.
                getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        // A failed load ends the swipe unsuccessfully and shows the exception
                        // message. The model keeps its page index, so the same page is asked for
                        // on the next pull.
                        ssr.finished(false);
                        ToastEx.showLong(ex.getMessage());
                    }
                } , new AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2ListModel.ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ScheduleV2ListModel.ApiResponse responseData) {
                        ssr.finished(true);
                        //本次查询没有返回数据，则表示已经是末页了
                        boolean isNoMoreData = responseData.Data == null
                                || responseData.Data.getResponseListItemList()==null
                                || responseData.Data.getResponseListItemList().isEmpty();
                        ssr.setNoMoreData(isNoMoreData);
                        mAdapter.setOriginalItems(getDataModel().getItemList());
                        mAdapter.refresh();
                    }
                });
            }

            @Override
            public void onRefresh(final SmartSwipeRefresh ssr) {
                // Reloads page 1 with the current options. The model clears and refills its list
                // only on success, so a failed refresh leaves the old rows on screen.
                getDataModel().requestWithNewOptionsAsync(mContext
                        , getDataModel().getCurrentSearchOptions()
                        , new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        ssr.finished(false);
                        ToastEx.showLong(ex.getMessage());
                    }
                } , new AsyncGetInterface4.OnRequestSuccessListener<ScheduleV2ListModel.ApiResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull ScheduleV2ListModel.ApiResponse responseData) {
                        ssr.finished(true);
                        //总数与本次返回的条数一致，则表示已经没有更多数据了
                        boolean isNoMoreData = responseData.Data != null
                                && responseData.Data.getResponseListItemList() != null
                                && responseData.Data.Total == responseData.Data.getResponseListItemList().size();
                        ssr.setNoMoreData(isNoMoreData);
                        mAdapter.setOriginalItems(getDataModel().getItemList());
                        mAdapter.refresh();
                    }
                });
            }
        }).getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //返回成功后刷新列表
        if(resultCode == RESULT_OK && mSmartSwipeRefresh != null) {
            mSmartSwipeRefresh.startRefresh();
        }
    }

    @Override
    public void onModelReady() {
        // Starting the refresh in code runs the same onRefresh loader as a pull, which performs
        // the first load.
        mSmartSwipeRefresh.startRefresh();
    }
}
