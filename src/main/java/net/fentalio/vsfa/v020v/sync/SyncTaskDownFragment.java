/*
 * Builds the download tab's list and lets the user start a download sync for one module. The list
 * holds one task per module code that can be downloaded. Each task is the newest stored download
 * record for that module (f_sync_type = 2), or a new unsaved entity if the module has none.
 * getListTask also reads the newest record with sync type 4 and status 2. Any task whose
 * last-update time is earlier than that record's time is raised to it. The adapter shows each
 * task, and its execute button starts the module's sync through SyncTableGroupManager. When the
 * sync ends, the callback calls refresh, which rebuilds every row from getListTask.
 */
package net.fentalio.vsfa.v020v.sync;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class SyncTaskDownFragment extends AbsSyncTaskFragment {
    public TaskAdapter mAdapter;
    /**
     * When table groups are enabled, the valid group list is used as the module codes. Otherwise
     * the distinct module codes of the SQL template table are used, sorted by code. The order of
     * this list sets the row order in getListTask.
     */
    public static List<String> getCouldDownloadModelList(){
        if(SyncTableGroupManager.isEnabled()) {
            return SyncTableGroupManager.getValidGroupList();
        }
        return DBHelper.getStringList(DBHelper.getCursorByArgs(
                "select distinct f_module_code\n" +
                        "from t_sync_object_sql_template\n" +
                        "order by f_module_code"));

    }

    /**
     * Runs in three steps: read the reference time, index the stored download records by module
     * code, then build one row per downloadable module. Both the adapter constructor and refresh
     * call it, so every visible list comes from here.
     */
    public List<SyncTaskInfo> getListTask() {
        //查询最后的列表升更新时间
        final String LastDowndTaskUpdateTime = DBHelper.getStringByArgs("select f_last_update_time\n" +
                "from t_sync_task_record\n" +
                "where f_sync_type = 4\n" +
                "  AND (f_is_delete = 0 or f_is_delete ISNULL)\n" +
                "  AND f_status = 2\n" +
                "order by f_last_update_time desc\n" +
                "limit 1;");
        Date lastDowndTaskUpdateTime;
        // A blank or whitespace-only string leaves the reference date null. A null reference date
        // turns off both the placeholder time and the catch-up pass below.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(LastDowndTaskUpdateTime)){
            try {
                lastDowndTaskUpdateTime=DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", LastDowndTaskUpdateTime);
            } catch (ParseException e){
                lastDowndTaskUpdateTime=null;
                LogEx.w(this.getClass().getSimpleName(), LastDowndTaskUpdateTime, e);
            }
        } else {
            lastDowndTaskUpdateTime = null;
        }

        Map<String, SyncTaskInfo> existsTaskMap = new HashMap<>();
        // Records come in ascending create time, so later puts overwrite earlier ones for the same
        // module. Records whose module code is not in the download list are ignored by the loop
        // below.
        for (SyncTaskInfo taskInfo : new SyncTaskInfoDAO(requireContext()).
                getTaskList("select *\n" +
                        "from t_sync_task_record\n" +
                        "where f_sync_type = 2\n" +
                        "  AND (f_is_delete = 0 or f_is_delete ISNULL)\n" +
                        "order by f_create_time;")){
            existsTaskMap.put(taskInfo.getModuleCode(), taskInfo);//如果存在重复，只保留创建时间最晚的一个
        }

        List<SyncTaskInfo> allTaskList = new ArrayList<>();
        for(String moduleCode : getCouldDownloadModelList()){
            SyncTaskInfo task = existsTaskMap.get(moduleCode);
            if(task == null){
                // A module with no stored record gets a fresh entity with a random id and type
                // "2", so every downloadable module still gets a row.
                task = SyncTaskManager.newSyncTaskInfoEntity(RandomUtils.getRrandomUUID(), moduleCode, "2");
                if(lastDowndTaskUpdateTime !=null) {
                    task.setf_last_update_time(LastDowndTaskUpdateTime);
                }
            }
            allTaskList.add(task);
        }
        // Catch-up pass. Suppose the reference is 10:00 on some day. A task at 09:30 that same day
        // is set to the reference string, and a task at 11:00 keeps its own time.
        if(lastDowndTaskUpdateTime!=null) {
            //早于最后一次全面同步时间的任务，其时间同步为该时间
            for (SyncTaskInfo task : allTaskList) {
                // A task whose string already equals the reference is skipped without parsing,
                // which covers the placeholders set above.
                if (LastDowndTaskUpdateTime.equals(task.getf_last_update_time())) {
                    continue;
                }
                try {
                    if (lastDowndTaskUpdateTime.after(DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss", task.getf_last_update_time()))) {
                        task.setf_last_update_time(LastDowndTaskUpdateTime);
                    }
                } catch (ParseException e) {
                    // A task time that cannot be parsed is logged, and that task keeps its time
                    // while the loop goes on.
                    LogEx.w(this.getClass().getSimpleName(), task.getTaskId(), task.getf_last_update_time(), e);
                }
            }
        }

        return allTaskList;
    }

    @Override
    public void refresh() {
        // Replaces the adapter's items with a freshly built list before redrawing, so statuses and
        // times written by a finished sync show up.
        mAdapter.setOriginalItems(getListTask());
        mAdapter.refresh();
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sync_task_list_fragment, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.task_list);

        mAdapter = new TaskAdapter(getActivity());
        listView.setAdapter(mAdapter);
        return listView;
    }

    /**
     * Row adapter for download tasks. Its constructor calls getListTask, which uses
     * requireContext, so it can only be built while the fragment is attached, as it is in
     * onCreateViewEx.
     */
    class TaskAdapter extends BaseAdapterEx2<SyncTaskInfo> {

        public TaskAdapter(Context context) {
            super(context, R.layout.sync_task_list_item_2, getListTask());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, SyncTaskInfo item) {
            ((TextView) convertView.findViewById(R.id.txvSequence)).setText(String.valueOf(position + 1));
            ((TextView) convertView.findViewById(R.id.txvModelName)).setText(SyncTableGroupManager.getModuleCodeAndNameMap().get(item.getModuleCode()));
            // Download rows are partly placeholders, so the create time is hidden.
            convertView.findViewById(R.id.txvCreateTime).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.txvLastUpdateTime)).setText(String.format(TextUtils.getString(R.string.z1121),item.getf_last_update_show_time("MM-dd HH:mm:ss")));
            final TextView txvStatus = ((TextView) convertView.findViewById(R.id.txvStatus));
            refreshStatus(txvStatus, item.getStatus());

            final View btnOperation=convertView.findViewById(R.id.btnExecute);
            // The button is disabled while the task's status is "1", so a running sync cannot be
            // started a second time from this row.
            btnOperation.setEnabled(!"1".equals(item.getStatus()));
            btnOperation.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    // Disabling the button and showing status "1" right away gives feedback before
                    // the sync dialog appears. The completion callback ignores isSyncCompleted and
                    // always calls refresh, which restores the real stored status.
                    btnOperation.setEnabled(false);
                    refreshStatus(txvStatus, "1");
                    SyncTableGroupManager.startSyncWithDialog(requireContext(),
                            item.getModuleCode(),
                            (isSyncCompleted) -> refresh());
                }
            });
            return convertView;
        }

        /**
         * Sets the status text and picks a color for "1", "2" and "3", and a neutral color for any
         * other value. newStatus must not be null, because a switch on a null String throws
         * NullPointerException.
         */
        private void refreshStatus(TextView txvStatus, String newStatus) {
            txvStatus.setText(SyncTaskInfo.getStatusInfo(newStatus));
            switch (newStatus) {
                case "1"://执行中
                    txvStatus.setTextColor(mContext.getResources().getColor(R.color.primary_button_text_color_secondary));
                    break;
                case "2":
                    txvStatus.setTextColor(mContext.getResources().getColor(R.color.other_button_text_color_secondary));
                    break;
                case "3":
                    txvStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
                    break;
                default:
                    txvStatus.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
                    break;
            }
        }
    }
}
