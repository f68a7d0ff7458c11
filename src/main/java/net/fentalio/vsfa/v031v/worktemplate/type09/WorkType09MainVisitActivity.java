/*
 * Shows a searchable list of work tasks for one work template, which arrives as JSON in the
 * launching intent. onCreate sets up the title bar, then the search box, then the list. It then
 * syncs the "Route" table group behind a dialog and, when that finishes, reloads every task from
 * the task DAO into the adapter; onResumeNow repeats the same reload. Typed text goes through a
 * DebounceHelper watcher into the adapter's filter as InnerSearchOptions, and a data-set observer
 * rewrites the title with the template name and the adapter's row count. Tapping a row opens
 * WorkType09DetailActivity with the task's TID and status key.
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;

/**
 * 拜访模块中的 列表视图-主Activity
 */
public class WorkType09MainVisitActivity extends VSfaBaseActivity {
    /**
     * Created lazily on first use, so always read it through getMS257_WorkTaskEntityDAO() and not
     * through this field.
     */
    private MS257_WorkTaskEntity.DAO mMS257_WorkTaskEntityDAO;
    /**
     * Stays null until initView_List runs, which is why the search watcher and both reload paths
     * check it before use.
     */
    private BaseAdapterEx4<MS257_WorkTaskEntity,WorkType09MainVisitActivity.InnerSearchOptions> mAdapter;

    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;
    /**
     * Parses the intent extra only on the first call and caches the result, so later calls from
     * the title bar and the row-count observer reuse the same object.
     */
    public @NonNull MS137_WorkTemplateEntity getMS137_WorkTemplateEntity(){
        if(mMS137_WorkTemplateEntity == null){
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(getIntent().getStringExtra("当前工作模版Entity对应的JSON"),MS137_WorkTemplateEntity.class);
        }
        // Runs on every call but can only fail when the JSON parse returned null, so callers never
        // get null back; a missing or unparsable extra ends the screen with this exception.
        if(mMS137_WorkTemplateEntity == null)throw new RuntimeException("理论上此模块必须从多入口配置打开,可是现在却拿不到MS137WorkTemplate表配置");
        return mMS137_WorkTemplateEntity;
    }

    private MS257_WorkTaskEntity.DAO getMS257_WorkTaskEntityDAO() {
        return mMS257_WorkTaskEntityDAO != null?mMS257_WorkTaskEntityDAO:(mMS257_WorkTaskEntityDAO = new MS257_WorkTaskEntity.DAO(mContext));
    }

    private void initView_List(){
        getListView(R.id.listView).setAdapter(mAdapter = new BaseAdapterEx4<MS257_WorkTaskEntity, InnerSearchOptions>(mContext, R.layout.work_type09_item, null){
            private CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();

            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, final @NonNull MS257_WorkTaskEntity item) {
                // Queries status counts once for each row as it is bound; CurrentCount and
                // TotalCount fill the two placeholders of whichever format string the status key
                // selects.
                final MS257_WorkTaskEntity.TaskStatus taskStatus = getMS257_WorkTaskEntityDAO().getTaskStatus(item.getTID());
                final TextView txvStatus = holder.getTextView(R.id.txvStatus);
                // Keys other than "01" to "05" clear the text of txvStatus.
                switch (item.getTaskStatusKey()) {
                    // Each key picks a style for CustomerListItemStatus and a string resource;
                    // keys "02", "04" and "05" share the "hadVisit" style but show different
                    // texts.
                    case "01":
                        mCustomerListItemStatus.initView_Status(txvStatus,"needDelivered");
                        txvStatus.setText(String.format(TextUtils.getString(R.string.z1101), taskStatus.CurrentCount, taskStatus.TotalCount));
                        break;
                    case "02":
                        mCustomerListItemStatus.initView_Status(txvStatus,"hadVisit");
                        txvStatus.setText(String.format(TextUtils.getString(R.string.z1085), taskStatus.CurrentCount, taskStatus.TotalCount));
                        break;
                    case "03":
                        mCustomerListItemStatus.initView_Status(txvStatus,"visiting");
                        txvStatus.setText(String.format(TextUtils.getString(R.string.z1105), taskStatus.CurrentCount, taskStatus.TotalCount));
                        break;
                    case "04":
                        mCustomerListItemStatus.initView_Status(txvStatus,"hadVisit");
                        txvStatus.setText(String.format(TextUtils.getString(R.string.z1086), taskStatus.CurrentCount, taskStatus.TotalCount));
                        break;
                    case "05":
                        mCustomerListItemStatus.initView_Status(txvStatus,"hadVisit");
                        txvStatus.setText(String.format(TextUtils.getString(R.string.z1090), taskStatus.CurrentCount, taskStatus.TotalCount));
                        break;
                    default:
                        txvStatus.setText("");
                        break;
                }
                holder.getTextView(R.id.txvName).setText(item.getTaskName());
                holder.getTextView(R.id.txvNumber).setText(item.getTaskNumber());
                // Stored DB date-times are reformatted to the year-month-day pattern for display
                // only; filtering below still matches the raw stored values.
                holder.getTextView(R.id.txvStartDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getStartDate(), "yyyy年MM月dd日"));
                holder.getTextView(R.id.txvEndDateTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getEndDate(), "yyyy年MM月dd日"));
                holder.getTextView(R.id.txvRemark).setText(item.getRemark());
                // The listener is set again on every bind, so a recycled row always shows the
                // remark of the item it now holds.
                holder.getView(R.id.layoutRemark).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageUtils.showOkMessageBox(mContext, item.getTaskName(),item.getRemark());
                    }
                });
            }

            @Override
            protected @NonNull List<MS257_WorkTaskEntity> performFiltering(@NonNull List<MS257_WorkTaskEntity> originalItems, @NonNull WorkType09MainVisitActivity.InnerSearchOptions innerSearchOptions) {
                // A blank or whitespace-only search returns the original list object itself,
                // unfiltered.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(innerSearchOptions.SearchText)){
                    return originalItems;
                }
                List<MS257_WorkTaskEntity> tFilteredList = new ArrayList<MS257_WorkTaskEntity>();
                // Fields are tested in order and the loop moves on at the first match, so a task
                // is added at most once; a search such as "ab" that hits both the name and the
                // remark still yields one entry.
                for (MS257_WorkTaskEntity item : originalItems) {
                    if(TextUtils.containsIgnoreCase(item.getTaskName(),innerSearchOptions.SearchText)){
                        tFilteredList.add(item);
                        continue;
                    }
                    if(TextUtils.containsIgnoreCase(item.getTaskNumber(),innerSearchOptions.SearchText)){
                        tFilteredList.add(item);
                        continue;
                    }
                    if(TextUtils.containsIgnoreCase(item.getRemark(),innerSearchOptions.SearchText)){
                        tFilteredList.add(item);
                        continue;
                    }
                    // Start and end dates are compared in their stored DB form, so text copied
                    // from the displayed year-month-day format may not match.
                    if(TextUtils.containsIgnoreCase(item.getStartDate(),innerSearchOptions.SearchText)){
                        tFilteredList.add(item);
                        continue;
                    }
                    if(TextUtils.containsIgnoreCase(item.getEndDate(),innerSearchOptions.SearchText)){
                        tFilteredList.add(item);
                        continue;
                    }
                }
                return tFilteredList;
            }
        });
        getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<MS257_WorkTaskEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS257_WorkTaskEntity item) {
                // The detail screen receives this activity's own arguments plus the tapped task's
                // TID and status key.
                Intent intent = new Intent(mContext, WorkType09DetailActivity.class);
                intent.putExtras(BundleHelper.getArgs(mActivity));
                intent.putExtra("TID",item.getTID());
                intent.putExtra("Status",item.getTaskStatusKey());
                startActivity(intent);
            }
        });
        //初始化列表数量
        mAdapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged() {
                // Replaces the plain title set in initView_TitleBar with the name plus the count,
                // for example "Name(12)" when the adapter reports 12 rows.
                getTextView(R.id.txvTitle).setText(String.format("%s(%s)",getMS137_WorkTemplateEntity().getWorkTemplateName(),mAdapter.getCount()));
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled exactly like a change, so the count in the title is
                // refreshed in both cases.
                onChanged();
            }
        });
    }

    /**
     * Carries the search text from the watcher to performFiltering.
     */
    public static class InnerSearchOptions {
        public String SearchText;
        public InnerSearchOptions(String searchText) {
            SearchText = searchText;
        }
    }
    /**初始化搜索框*/
    private void initView_SearchBar() {
        EditText edtSearch = (EditText) super.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                // The watcher is attached before initView_List creates the adapter, so an early
                // text change is ignored rather than causing a null dereference.
                if (mAdapter == null) return;
                // Trimmed text is used, so "  abc " filters as "abc", and an all-space entry turns
                // into an empty search that shows the full list.
                String searchText = s.toString().trim();
                mAdapter.filter(new InnerSearchOptions(searchText));
            }
        });
        super.findViewById(R.id.imgBtnMap).setVisibility(View.GONE);
        super.findViewById(R.id.imgBtnFiltrate).setVisibility(View.GONE);
    }

    /**标题栏*/
    private void initView_TitleBar() {
        View btnLeft = super.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Sets the name without a count; the list observer adds the count once the adapter reports
        // a change.
        getTextView(R.id.txvTitle).setText(getMS137_WorkTemplateEntity().getWorkTemplateName());
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_type09);
        // Order matters: the title needs the template entity first, and the list must exist before
        // the sync callback and onResumeNow reload it.
        initView_TitleBar();
        initView_SearchBar();
        initView_List();
        // 同步拜访任务表 (the task tables MS257/TS102-TS104 download with the "Route" module; in group mode it maps to the same visit group)
        SyncTableGroupManager.startSyncWithDialog(mContext,"Route",
                new Runnable() {
                    @Override
                    public void run() {
                        if(mAdapter != null){
                            mAdapter.setOriginalItems(getMS257_WorkTaskEntityDAO().getList());
                            mAdapter.refresh();
                        }
                    }
                },null);
    }

    @Override
    protected void onResumeNow() {
        // Reloads the full list every time the screen resumes, so changes made on the detail
        // screen appear on return.
        if(mAdapter != null){
            mAdapter.setOriginalItems(getMS257_WorkTaskEntityDAO().getList());
            mAdapter.refresh();
        }
    }
}
