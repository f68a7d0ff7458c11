/*
 * Shows account-entry records in a paged list with pull-to-refresh, or a web page in its place
 * when a status button without a tag is checked. The status buttons and the search dialog both
 * pass search options to AccountAddListModel. The model's request methods fill one row list, and
 * the adapter is pointed at that list again after each successful request. Pull-down, onModelReady
 * and a confirmed add all reload page 1 through refreshNow, while pull-up asks the model for the
 * next page. The search box only filters rows that are already loaded and sends no request.
 */
package net.fentalio.vsfa.v122v.account.add;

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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v122v.account.AccountAddRecordListSearchDialog;
import net.fentalio.vsfa.v122v.account.AccountAddRecordListSearchOptions;
import net.fentalio.vsfa.v122v.account.AccountAddRecordStatusName;

/**
 * 类描述：人员维护列表界面<p>
 */
public class AccountAddListActivity extends VSfaBaseActivity3<AccountAddListModel>
{
    /**
     * Created in initDefaultView_ListView. onModelReady and refreshNow use it without a null
     * check, so they rely on initDefaultView having run first.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    /**
     * Holds every loaded row as its original items and shows what performFiltering keeps. The
     * search box and both request callbacks update the list through it.
     */
    private BaseAdapterEx3<AccountAddReviewData> mAdapter;
    /**
     * Web page shown in place of the list. It gets the back key and activity results before the
     * activity handles them.
     */
    private WebLayout mWebLayout;

    @Override
    public int getLayoutResId()
    {
        return R.layout.activity_account_add_list;
    }

    @Override
    public void initDefaultView()
    {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(mContext,R.string.label_account_add_list));
        getTextView(R.id.btnRight).setText(R.string.label_add_new);
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAddClick();
            }
        });

        getRadioGroup(R.id.radioGroup).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // clearCheck in onSearchClick delivers -1 here, so clearing the group starts no
                // request.
                if(checkedId==-1 || getDataModel() == null)
                {
                    return;
                }
                RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
                if(radioButton == null || !radioButton.isChecked())
                {
                    return;
                }
                final String tag = TextUtils.valueOfNoNull(radioButton.getTag());
                // btn1 to btn4 always carry the tags 01 to 04, so only another button in the group
                // that has no tag switches to the web page.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(tag))
                {
                    showPersonList();
                    return;
                }
                hidePersonList();
                // The status is written onto the shared default options. Passing those options
                // makes them current again, which replaces any options chosen in the search
                // dialog, and the model then resets the page to 1.
                getDataModel().getDefaultSearchOptions().setStatus(tag);
                requestWithNewOptionsAsync(getDataModel().getDefaultSearchOptions());
                // Restores the label color that onSearchClick turned to the warning color.
                clearSearchButtonCheckedState();
            }
        });
        // Each tag is a status key that is sent as the Status request parameter. The button text
        // is looked up in AccountAddRecordStatusName with the same key.
        getRadioButton(R.id.btn1).setTag("01");
        getRadioButton(R.id.btn2).setTag("02");
        getRadioButton(R.id.btn3).setTag("03");
        getRadioButton(R.id.btn4).setTag("04");
        getRadioButton(R.id.btn1).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn1).getTag())));
        getRadioButton(R.id.btn2).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn2).getTag())));
        getRadioButton(R.id.btn3).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn3).getTag())));
        getRadioButton(R.id.btn4).setText(AccountAddRecordStatusName.getByKey(String.valueOf(getRadioButton(R.id.btn4).getTag())));

        getView(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog's results appear in the list, so searching always switches from the
                // web page back to the list.
                hidePersonList();
                onSearchClick();
            }
        });
        getEditText(R.id.edtSearch).setHint(TextUtils.getString(R.string.a1013));
        getEditText(R.id.edtSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx()
        {
            @Override
            public void afterTextChangedEx(Editable s)
            {
                // The adapter is only created later in initDefaultView, by
                // initDefaultView_ListView, hence the guard.
                if(mAdapter != null)
                {
                    mAdapter.filter(TextUtils.valueOfNoNull(s));
                }
            }
        });

        getImageView(R.id.imgBtnMap).setVisibility(View.GONE);
        getImageView(R.id.imgBtnFiltrate).setVisibility(View.GONE);
        initDefaultView_ListView();
        initDefaultView_WebView();
    }

    /**
     * Builds the list's adapter, sets the item click that opens a detail screen, and sets the
     * pull-down and pull-up loaders that call the model.
     */
    private void initDefaultView_ListView()
    {
        ((RecyclerListView)getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView)getView(android.R.id.list)).setAdapter(mAdapter = new BaseAdapterEx3<AccountAddReviewData>(mContext,R.layout.activity_account_add_list_item,null)
        {
            // One helper, created once per adapter and shared by all rows, styles the status
            // badge.
            private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull AccountAddReviewData apiResponseDataItem)
            {
                holder.getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(apiResponseDataItem.PersonName));
                // Rows are recycled, so the remark block is hidden first and only the default
                // branch below can show it again. Without this, a row could keep the remark of an
                // earlier row.
                holder.getView(R.id.layoutRemark).setVisibility(View.GONE);
                holder.getTextView(R.id.txvInfo1).setText(apiResponseDataItem.OperationName);
                final TextView txvStatus = holder.getTextView(R.id.txvStatus);
                // Example: key 02 gets the needDelivered style. Key 05, or a null key after
                // conversion, falls to default, gets the hadVisit style, and shows its remark when
                // the remark is not blank.
                switch (TextUtils.valueOfNoNull(apiResponseDataItem.StatusKey))
                {
                    case "00":
                    case "01":
                        mCustomerListItemStatus.initView_Status(txvStatus, "visiting");
                        break;
                    case "02":
                    case "03":
                        mCustomerListItemStatus.initView_Status(txvStatus, "needDelivered");
                        break;
                    default:
                        mCustomerListItemStatus.initView_Status(txvStatus, "hadVisit");
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(apiResponseDataItem.Remark))
                        {
                            holder.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
                            holder.getTextView(R.id.txvRemark).setText(TextUtils.valueOfNoNull(apiResponseDataItem.Remark));
                        }
                        break;
                }
                // The label is looked up with the raw key, while the style above uses the
                // converted, non-null key.
                txvStatus.setText(AccountAddRecordStatusName.getByKey(apiResponseDataItem.StatusKey));
                holder.getTextView(R.id.txvPhone).setText(TextUtils.valueOfNoNull(apiResponseDataItem.Phone));
                holder.getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(apiResponseDataItem.MakerDateTime));
                holder.getTextView(R.id.txvSelectOrg).setText(TextUtils.valueOfNoNull(apiResponseDataItem.DealerName));
                holder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(apiResponseDataItem.DutyName));
            }

            // Matches when the filter text is a case-insensitive substring of the field, or when
            // HanziToPinyinUtils matches it against the field's pinyin. A null field is converted
            // to a string before either check.
            private boolean isMatched(CharSequence filterText,String text)
            {
                text = TextUtils.valueOfNoNull(text);
                String keyName = filterText.toString();
                return (TextUtils.containsIgnoreCase(text, keyName))
                        || HanziToPinyinUtils.matchKeyWord2PinYin(text, keyName, text.length());
            }

            @Override
            protected List<AccountAddReviewData> performFiltering(@NonNull List<AccountAddReviewData> allItems,
                    CharSequence filterText, Object... appendParams)
            {
                // A blank filter returns the full list object itself, not a copy.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(filterText))
                {
                    return allItems;
                }
                final List<AccountAddReviewData> filteredItems = new ArrayList<>();
                for (AccountAddReviewData myItem : allItems)
                {
                    // A row is kept when any of its four fields matches, and rows keep their order
                    // from allItems.
                    if (isMatched(filterText,myItem.PersonName)
                            || isMatched(filterText,myItem.Phone)
                            || isMatched(filterText,myItem.DutyName)
                            || isMatched(filterText,myItem.DealerName))
                    {
                        filteredItems.add(myItem);
                    }
                }
                return filteredItems;
            }
        });
        ((RecyclerListView)getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final AccountAddReviewData data = mAdapter.getItem(position);
                // A null item is ignored, so the detail screen is never opened without a TID.
                if(data == null)
                {
                    return;
                }
                onApiResponseDataItemClick(data);
            }
        });
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false).setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader()
        {
            @Override
            public void onLoadMore(final SmartSwipeRefresh ssr)
            {
                // Load-more goes to the model, which advances the page index and appends the new
                // rows to its shared list.
                getDataModel().requestNextPageAsync(mContext, new AsyncGetInterface4.OnRequestErrorListener()
                {
                    @Override
                    public void onRequestError(@NonNull Exception exception)
                    {
                        ssr.finished(false);
                        ToastEx.showLong(exception.getMessage());
                    }
                }, new AsyncGetInterface4.OnRequestSuccessListener<AccountAddListModel.ApiResponse>()
                {
                    @Override
                    public void onRequestSuccess(@NonNull AccountAddListModel.ApiResponse apiResponse)
                    {
                        ssr.finished(true);
                        // Here any empty page ends paging. A full page leaves paging open even if
                        // it was the last one.
                        ssr.setNoMoreData(apiResponse.Data == null || apiResponse.Data.Rows == null || apiResponse.Data.Rows.isEmpty());
                        // The adapter is pointed at the model's whole, grown list again and then
                        // refreshed.
                        mAdapter.setOriginalItems(getDataModel().getAccountAddReviewDataList());
                        mAdapter.refresh();
                    }
                });
            }

            @Override
            public void onRefresh(SmartSwipeRefresh ssr)
            {
                refreshNow();
            }
        });
        mSmartSwipeRefresh.getSwipeConsumer()
                .as(SlidingConsumer.class)
                .setDrawerExpandable(true);
    }

    private void initDefaultView_WebView()
    {
        mWebLayout = (WebLayout) findViewById(R.id.webLayout);
        new WebLayoutConfig(this, mWebLayout).setLaunchUrl(ServerConfig.getWebServiceUrl("/H5/Module/PersonManage/PersonManage.dist/#/pages/list/list",null)).init();
    }

    @Override
    public void onActivityResultNow(int requestCode, int resultCode, Intent data)
    {
        // Results from activities that the web page started are handed to it; nothing else is done
        // with them here.
        if (mWebLayout != null) {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the web page and hides the native list; hidePersonList does the opposite.
     */
    private void showPersonList()
    {
        getView(R.id.layoutWeb).setVisibility(View.VISIBLE);
        getView(R.id.layoutList).setVisibility(View.GONE);
    }

    private void hidePersonList()
    {
        getView(R.id.layoutWeb).setVisibility(View.GONE);
        getView(R.id.layoutList).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first navigates inside the web page, and the activity closes only when goBack
        // returns false.
        if (mWebLayout != null && mWebLayout.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onModelReady()
    {
        // Starts the first load: startRefresh runs the onRefresh loader, which requests page 1
        // with the current options.
        mSmartSwipeRefresh.startRefresh();
    }

    private void onSearchClick()
    {
        // Unchecks the status buttons. The listener returns early on -1, so this sends no request
        // by itself.
        getRadioGroup(R.id.radioGroup).clearCheck();
        getTextView(R.id.txvLabel).setTextColor(ResourceUtils.getColor(R.color.warning_button_text_color_secondary));
        // The dialog is given the current options. Only on confirm do the options it returns
        // become current, and then page 1 is requested.
        new AccountAddRecordListSearchDialog(mActivity,getDataModel().getCurrentSearchOptions()).setOnEnsureSearchListener(new AccountAddRecordListSearchDialog.OnEnsureSearchListener()
        {
            @Override
            public void onEnsureSearch(AccountAddRecordListSearchOptions options)
            {
                requestWithNewOptionsAsync(options);
            }
        }).show();
    }

    private void clearSearchButtonCheckedState()
    {
        final TextView txvLabel = getTextView(R.id.txvLabel);
        txvLabel.setTextColor(ResourceUtils.getColor(R.color.secondary_text));
    }

    protected void onApiResponseDataItemClick(AccountAddReviewData apiResponseDataItem)
    {
        // The detail screen receives the row's TID under the key TID.
        final Intent intent = new Intent(mContext, AccountAddDetailActivity.class);
        intent.putExtra("TID", apiResponseDataItem.TID);
        startActivity(intent);
    }

    private void onAddClick()
    {
        // The list is reloaded only when the add screen returns RESULT_OK. A cancelled add leaves
        // the list and its page unchanged.
        startActivityForResult(new Intent(mContext, AccountAddActivity.class), new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int resultCodeOur, Intent data)
            {
                if(resultCodeOur == Activity.RESULT_OK && mSmartSwipeRefresh != null)
                {
                    mSmartSwipeRefresh.startRefresh();
                }
            }
        });
    }

    private void refreshNow()
    {
        // Always reloads from page 1 with the current options, and the model replaces its rows on
        // success.
        getDataModel().requestWithNewOptionsAsync(mContext, getDataModel().getCurrentSearchOptions(), new AsyncGetInterface4.OnRequestErrorListener()
        {
            @Override
            public void onRequestError(@NonNull Exception exception)
            {
                mSmartSwipeRefresh.finished(false);
                ToastEx.showLong(exception.getMessage());
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<AccountAddListModel.ApiResponse>()
        {
            @Override
            public void onRequestSuccess(@NonNull AccountAddListModel.ApiResponse apiResponse)
            {
                mSmartSwipeRefresh.finished(true);
                // Paging ends when the server's Total equals the number of rows on this first
                // page. For example, Total 8 with 8 rows ends it, while Total 30 with 10 rows
                // leaves load-more on. Missing Data or Rows also leaves it on.
                mSmartSwipeRefresh.setNoMoreData(apiResponse.Data != null
                        && apiResponse.Data.Rows != null
                        && apiResponse.Data.Total == apiResponse.Data.Rows.size());
                mAdapter.setOriginalItems(getDataModel().getAccountAddReviewDataList());
                mAdapter.refresh();
            }
        });
    }

    private void requestWithNewOptionsAsync(AccountAddRecordListSearchOptions searchOptions)
    {
        // The options are stored first, because refreshNow reads the current options back from the
        // model.
        getDataModel().setCurrentSearchOptions(searchOptions);
        refreshNow();
    }
}
