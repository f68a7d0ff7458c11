/*
 * Shows a list of sale-put records that the user can filter, refresh by pulling down, open in a
 * detail screen, and pass or reject while a record's status key is "01". Every path that can
 * change the data ends in updateNewOrderInfo. It runs the "OnlyDownOrder" sync with a dialog, and
 * on success reloads the adapter from the DAO using the current filter options. Filter options
 * live in mFilterOptions and travel to and from the filter screen as JSON under one shared extra
 * key.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutStatus;

public class JMLXLSBSH_ListActivity extends VSfaBaseActivity {
    protected static final int REQUEST_CODE_EDIT = 7791;
    private static final int REQUEST_CODE_FILTER = 7792;
    protected BaseAdapterEx3<MS214_SalePutEntity> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private JMLXLSBSH_ListFilterOptions mFilterOptions;
    private final MS214_SalePutEntity.DAO mDAO = new MS214_SalePutEntity.DAO(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves both the list and the filter untouched; the list is
        // reloaded only on RESULT_OK.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }
        if(requestCode==REQUEST_CODE_FILTER){
            // If this leaves mFilterOptions null, getFilterOptions later falls back to a new
            // default instance.
            mFilterOptions = JsonUtils.fromJson(data.getStringExtra("EXTRA_KEY_STR_OBJ_JSON"), JMLXLSBSH_ListFilterOptions.class);
        }
        // Any OK result reloads the list, including one for REQUEST_CODE_EDIT from the detail
        // screen, because the request codes are not told apart here.
        updateNewOrderInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsbsh_list);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb_sh);
        getView(R.id.layoutSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JMLXLSBSH_ListFilterActivity.class);
                // The current options are sent so the filter screen starts from them, and the
                // result comes back under the same key.
                intent.putExtra("EXTRA_KEY_STR_OBJ_JSON", JsonUtils.toJson(getFilterOptions()));
                startActivityForResult(intent, REQUEST_CODE_FILTER);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        //如下代码监听SwiperRefreshLayout的下拉刷新事件，下拉刷新时，调用同步操作，同步完成后隐藏
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                updateNewOrderInfo();
            }
        });

        ListView listView = (ListView) findViewById(android.R.id.list);
        // The adapter is assigned before the first updateNewOrderInfo at the end of onCreate, so
        // the success callback's null check passes and the list gets filled.
        listView.setAdapter(mAdapter = new InnerAdapter(this));
        listView.setEmptyView(getView(android.R.id.empty));
        listView.setOnItemClickListener(new OnItemClickListenerEx<MS214_SalePutEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MS214_SalePutEntity item) {
                Intent intent = new Intent(getApplicationContext(), JMLXLSBSH_ListItemDetailActivity.class);
                // The detail screen receives the record ID and its status key under these literal
                // keys, so the receiving side must read the same strings.
                intent.putExtra("主表ID", item.getTID());
                intent.putExtra("主表ID对应的状态KEY", item.getStatusKey());
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        });

        WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listView, mSwipeRefreshLayout);
        // The first load goes through the same sync. If that sync fails, nothing is read from the
        // DAO and the empty view stays.
        updateNewOrderInfo();
    }


    /**
     * Lazily creates default options, so callers always get a non-null object, even after a filter
     * result that deserialized to null.
     */
    public JMLXLSBSH_ListFilterOptions getFilterOptions(){
        if(mFilterOptions == null){
            mFilterOptions = JMLXLSBSH_ListFilterOptions.newInstance();
        }
        return mFilterOptions;
    }

    protected void updateNewOrderInfo() {
        if(mSwipeRefreshLayout != null){
            // The spinner stays on for the whole sync, and each of the two callbacks turns it off
            // again.
            mSwipeRefreshLayout.setRefreshing(true);
        }
        SyncTableGroupManager.startSyncWithDialog(mContext, "OnlyDownOrder", new Runnable() {
            @Override
            public void run() {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1339));
                if(mAdapter != null){
                    // On success the adapter's items are replaced by a fresh DAO query with the
                    // current filter, and refresh redraws the rows.
                    mAdapter.setOriginalItems(mDAO.getList(getFilterOptions()));
                    mAdapter.refresh();
                }
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On failure only a message is shown and the spinner stops; rows already on screen
                // stay as they were.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1338));
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private final class InnerAdapter extends BaseAdapterEx3<MS214_SalePutEntity> {

        public InnerAdapter(Context context) {
            super(context, R.layout.jml_xlsbsh_list_item);
        }

        @Override
        public void convertView(ViewHolder holder, final MS214_SalePutEntity item) {
            holder.getTextView(R.id.txvName).setText(item.getPutPersonName());
            holder.getTextView(R.id.txvType).setText(item.getStatusDisplayName());
            holder.getTextView(R.id.txvType).setTextColor(MS214_SalePutStatus.getStatusDisplayTextColor(item.getStatusKey()));
            // Converts the stored date-time to a year-month-day display pattern.
            holder.getTextView(R.id.txvDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(item.getPutDate(), "yyyy年MM月dd日"));//转换为带年月日的中文日期格式
            holder.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(item.getSumCoin()));

            holder.getView(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing false sends a rejection. When the call completes, its callback
                    // re-runs the sync and reload so the row shows the new status.
                    JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, item.getTID(), false, new Runnable() {
                        @Override
                        public void run() {
                            updateNewOrderInfo();
                        }
                    });
                }
            });
            holder.getView(R.id.btnPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing true sends an approval, followed by the same sync and reload as the
                    // reject button.
                    JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, item.getTID(), true, new Runnable() {
                        @Override
                        public void run() {
                            updateNewOrderInfo();
                        }
                    });
                }
            });
            ((View)holder.getView(R.id.btnPass).getParent()).setVisibility("01".equals(item.getStatusKey())?View.VISIBLE:View.GONE);
            // This divider and the buttons' parent above share one condition, so the pass and
            // reject controls appear only for rows whose status key is "01".
            holder.getView(R.id.line).setVisibility("01".equals(item.getStatusKey())?View.VISIBLE:View.GONE);
        }
    }
}
