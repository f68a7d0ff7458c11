/*
 * Shows a list of records that can be filtered by status and by search text, backed by
 * YouJiangPaiFaListModel. onModelReady puts status 01 on the default search options and starts a
 * pull refresh. The refresh calls refreshNow, which asks the model for page 1 with the current
 * options and then hands the model's item list to the adapter. Loading more asks the model for the
 * next page, which the model appends to the same list. Choosing a status radio button writes that
 * status into the default options, makes them current and refreshes. Typing in the search box
 * filters the loaded rows locally without a request. Returning with RESULT_OK from the add or
 * detail screen starts a new refresh.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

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

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v101v.attendance.promotion.schedule.ScheduleApprovalSearchOptions;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

@SuppressWarnings("rawtypes")
public class YouJiangPaiFaListActivity extends VSfaBaseActivity3<YouJiangPaiFaListModel>
{
    /**
     * Created in initDefaultView_ListView; onActivityResult and refreshNow check it for null
     * before use.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    /**
     * Assigned inline where the list view is set up; it receives the model's item list as its
     * original items after every successful load.
     */
    protected BaseAdapterEx3<YouJiangPaiFaListModel.ResponseListItem> mAdapter;

    @Override
    public int getLayoutResId()
    {
        return R.layout.youjiangpaifa_list;
    }

    @Override
    public void initDefaultView()
    {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The title comes from MenuItem.getMenuNameFromArgs, which is given this activity and the
        // title string resource.
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this,R.string.title_youjiangpaifa));

        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.z2121));
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                // Request code 1; onActivityResult does not look at the code and refreshes on any
                // RESULT_OK.
                startActivityForResult(new Intent(mContext, YouJiangPaiFaAddActivity.class), 1);
            }
        });
        // The status tags must be on the buttons before any check change is handled, because the
        // listener reads the status from the checked button's tag.
        initDefaultView_Status();
        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // A checked id of -1 arrives when the group is cleared, as onSearchClick does, so
                // clearing the selection sends no request.
                if(checkedId == -1)
                {
                    return;
                }
                RadioButton radioButton = group.findViewById(checkedId);
                if(radioButton!= null && radioButton.isChecked())
                {
                    if(getDataModel() == null)
                    {
                        return;
                    }
                    // The tag holds the code set in initDefaultView_Status. For example, checking
                    // btn1 yields "02", which becomes the status parameter of the next request.
                    String status = TextUtils.valueOfNoNull(radioButton.getTag());
                    // The status is written into the default options object and that same object
                    // is then made current, so the default and current options are one instance
                    // afterwards; the model resets the page index to 1 for this request.
                    getDataModel().getDefaultSearchOptions().setStatus(status);
                    requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
                    // Puts the search label back to its normal colour, undoing the highlight from
                    // onSearchClick.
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
        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1001));
        // Debounced watcher; it only filters the rows the adapter already holds and never sends a
        // request.
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if(mAdapter!=null)
                {
                    mAdapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });
        // The map and filter buttons in this layout are hidden.
        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        initDefaultView_ListView();
    }

    private void initDefaultView_ListView()
    {
        ((RecyclerListView) getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView) getView(android.R.id.list)).setAdapter(mAdapter = new BaseAdapterEx3<YouJiangPaiFaListModel.ResponseListItem>(mContext, R.layout.youjiangpaifa_list_item, null)
        {
            // One status styler is shared by every row the adapter binds.
            private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull YouJiangPaiFaListModel.ResponseListItem data)
            {
                holder.getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(data.CustomerName));
                TextView textView = holder.getTextView(R.id.txvStatus);
                // A null Status becomes an empty string before the switch. Code 01 gets the
                // "visiting" style, 02 gets "needDelivered", and every other code, including the
                // empty string, gets "hadVisit".
                switch (TextUtils.valueOfNoNull(data.Status))
                {
                    case YouJiangPaiFaStatus.Status_01_已申请 :
                        mCustomerListItemStatus.initView_Status(textView,"visiting");
                        break;
                    case YouJiangPaiFaStatus.Status_02_已审核 :
                        mCustomerListItemStatus.initView_Status(textView,"needDelivered");
                        break;
                    default:
                        mCustomerListItemStatus.initView_Status(textView,"hadVisit");
                        break;
                }
                // The server's StatusText is set after the style call, so whatever text that call
                // sets is replaced.
                textView.setText(data.StatusText);
                holder.getTextView(R.id.tvCustomerNum).setText(TextUtils.valueOfNoNull(data.CustomerNumber));
                holder.getTextView(R.id.txvBillNumber).setText(TextUtils.valueOfNoNull(data.RewardNumber));
                // Removes a four-digit year with its hyphen and a ":seconds milliseconds" tail.
                // For example, a value shaped "yyyy-MM-dd HH:mm:ss SSS" shows as "MM-dd HH:mm";
                // text without that tail keeps its seconds.
                holder.getTextView(R.id.txvInfo1).setText(TextUtils.valueOfNoNull(data.ApplyDateTime).replaceAll("\\d{4}-|:\\d\\d \\d{3}",""));
                // The test is whether Status occurs within the Status_01 code, which is true for
                // exactly "01". Matching rows hide the second label and value; all others show
                // ApprovalDateTime trimmed the same way.
                if(data.Status != null && YouJiangPaiFaStatus.Status_01_已申请.contains(data.Status))
                {
                    holder.getView(R.id.txvLabel2).setVisibility(View.GONE);
                    holder.getView(R.id.txvInfo2).setVisibility(View.GONE);
                }
                else
                {
                    // Both branches set visibility because row holders are reused, so a row hidden
                    // for one item would otherwise stay hidden for the next.
                    holder.getView(R.id.txvLabel2).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.txvInfo2).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.txvInfo2).setText(TextUtils.valueOfNoNull(data.ApprovalDateTime).replaceAll("\\d{4}-|:\\d\\d \\d{3}",""));
                }
            }

            // A match is either a case-insensitive substring match or a pinyin keyword match
            // against the field text, with a null field treated as empty text.
            private boolean isMatched(CharSequence constraint,String text)
            {
                final String name = TextUtils.valueOfNoNull(text);
                String filterStr = constraint.toString();
                return TextUtils.containsIgnoreCase(name, filterStr)
                        || HanziToPinyinUtils.matchKeyWord2PinYin(name, filterStr, name.length());
            }
            @Override
            protected List<YouJiangPaiFaListModel.ResponseListItem> performFiltering(@NonNull List<YouJiangPaiFaListModel.ResponseListItem> originalItems, CharSequence constraint, Object... filterArgs)
            {
                // Blank or whitespace-only text returns the original list itself, so clearing the
                // search box shows every loaded row.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint))
                {
                    return originalItems;
                }
                List<YouJiangPaiFaListModel.ResponseListItem> filtedItems = new ArrayList<>();
                for (YouJiangPaiFaListModel.ResponseListItem item : originalItems)
                {
                    // An item is kept when any one of these five fields matches; the checks stop
                    // at the first field that matches.
                    if(isMatched(constraint, item.CustomerName)
                            || isMatched(constraint, item.CustomerNumber)
                            || isMatched(constraint, item.ApplyDateTime)
                            || isMatched(constraint, item.RewardNumber)
                            || isMatched(constraint, item.ApprovalDateTime)
                    )
                    {
                        filtedItems.add(item);
                    }
                }
                return filtedItems;
            }
        });
        ((RecyclerListView) getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item is looked up by position in the adapter, and a null item is ignored
                // rather than opening the detail screen.
                YouJiangPaiFaListModel.ResponseListItem item = mAdapter.getItem(position);
                if(item == null)
                {
                    return;
                }
                Intent intent = new Intent(mContext, YouJiangPaiFaDetailActivity.class);
                // The detail screen receives the row's TID under the key "ID".
                intent.putExtra("ID", item.TID);
                // Request code 0; a RESULT_OK coming back from the detail screen also triggers a
                // refresh.
                mContext.startActivityForResult(intent, 0);
            }
        });
        (mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list),false))
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader() {
                    @Override
                    public void onLoadMore(SmartSwipeRefresh swipeRefresh) {
                        // With no model yet, the load-more gesture is left unfinished because
                        // finished is never called.
                        if(getDataModel()==null ) return;
                        getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                            @Override
                            public void onRequestError(@NonNull Exception ex)
                            {
                                swipeRefresh.finished(false);
                                ToastEx.showLong(ex.getMessage());
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<YouJiangPaiFaListModel.ApiResponse>() {
                            @Override
                            public void onRequestSuccess(@NonNull YouJiangPaiFaListModel.ApiResponse response)
                            {
                                // No more data is flagged only when a page comes back with no
                                // records. A short page that is not empty still allows one more
                                // load, and that load then returns empty and sets the flag.
                                swipeRefresh.finished(true);
                                swipeRefresh.setNoMoreData(response.Data==null
                                        ||response.Data.getResponseListItemList() == null
                                        ||response.Data.getResponseListItemList().isEmpty()
                                );
                                // The adapter is given the model's list, which now includes the
                                // appended page, and is then refreshed.
                                mAdapter.setOriginalItems(getDataModel().getItemList());
                                mAdapter.refresh();
                            }
                        });
                    }

                    @Override
                    public void onRefresh(SmartSwipeRefresh refresh) {
                        // A pull refresh always reloads from page 1 through refreshNow, replacing
                        // what was loaded before.
                        refreshNow();
                    }
                });
        mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    protected void initDefaultView_Status()
    {
        // Maps each radio button to a status code: btn0 to 01, btn1 to 02 and btn2 to 03. The
        // codes 04 to 06 have no button.
        getView(R.id.btn0).setTag(YouJiangPaiFaStatus.Status_01_已申请);
        getView(R.id.btn1).setTag(YouJiangPaiFaStatus.Status_02_已审核);
        getView(R.id.btn2).setTag(YouJiangPaiFaStatus.Status_03_已执行);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK starts a refresh; startRefresh leads to onRefresh and from there to
        // refreshNow.
        if(resultCode == Activity.RESULT_OK && mSmartSwipeRefresh!=null)
        {
            mSmartSwipeRefresh.startRefresh();
        }
    }

    @Override
    public void onModelReady() {
        // Sets status 01 on the default options before the first load. Until another set of
        // options is made current, the model's current options fall back to this same object, so
        // the first request filters on 01.
        getDataModel().getDefaultSearchOptions().setStatus(YouJiangPaiFaStatus.Status_01_已申请);

        // Depends on initDefaultView having already created mSmartSwipeRefresh, because it is used
        // here without a null check.
        mSmartSwipeRefresh.startRefresh();
    }
    private void clearSearchButtonCheckedState()
    {
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    /**
     * Clearing the group delivers a checked id of -1, which the radio listener ignores, so a
     * search tap only unchecks the buttons and highlights the label and sends no request.
     */
    private void onSearchClick()
    {
        getRadioGroup(R.id.radioGroup).clearCheck();
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
    }

    private void refreshNow() {
        if(getDataModel()==null || mSmartSwipeRefresh==null) return;
        // Passes the model's current options; the model sets their page index to 1 and their page
        // size from the defaults before sending.
        getDataModel().requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(@NonNull Exception ex) {
                mSmartSwipeRefresh.finished(false);
                ToastEx.showLong(ex.getMessage());
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<YouJiangPaiFaListModel.ApiResponse>() {
            @Override
            public void onRequestSuccess(@NonNull YouJiangPaiFaListModel.ApiResponse response)
            {
                mSmartSwipeRefresh.finished(true);
                // Uses the same rule as load-more: an empty or missing record list means there is
                // no more data.
                mSmartSwipeRefresh.setNoMoreData(response.Data==null
                        ||response.Data.getResponseListItemList() == null
                        ||response.Data.getResponseListItemList().isEmpty());
                mAdapter.setOriginalItems(getDataModel().getItemList());
                mAdapter.refresh();
            }});
    }

    /**
     * The given options become the model's current options before the reload, so later load-more
     * calls page through the same options.
     */
    private void requestWithNewOptionsAsync(ScheduleApprovalSearchOptions scheduleApprovalSearchOptions)
    {
        getDataModel().setCurrentSearchOptions(scheduleApprovalSearchOptions);
        refreshNow();
    }
}
