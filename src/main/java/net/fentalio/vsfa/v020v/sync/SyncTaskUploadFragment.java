/*
 * Lists the sync task records returned by the query in the sql_get_upload_data string resource.
 * The user can rerun any task whose status is neither "1" nor "2". A rerun starts a
 * SyncTaskProcessThread whose callback stores each task's processed and total counts in two
 * synchronized maps. The callback also counts errors for sync type "1" and posts a refresh to the
 * UI thread. getView reads those maps to show a "processed/total" label on rows of sync type "3".
 */
package net.fentalio.vsfa.v020v.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskProcessThread;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class SyncTaskUploadFragment extends AbsSyncTaskFragment{
    public List<SyncTaskInfo> getListTask() {
        // The SQL comes from a string resource rather than code, and refresh runs it again each
        // time.
        return new SyncTaskInfoDAO(requireContext()).getTaskList(R.string.sql_get_upload_data);
    }

    private TaskAdapter mAdapter;
    /**
     * Written from the task thread's callback and read in getView, hence synchronized. Keyed by
     * task id, and entries are only ever put, so the last counts stay after a task leaves status
     * "1".
     */
    private final Map<String, Integer> mTaskIdAndProcessMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> mTaskIdAndTotalSizeMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Counts type "1" tasks that report status "3" across all manual runs in this fragment
     * instance. The running total is passed to CM01_LesseeCM.try2AutoUploadLog.
     */
    private int mErrorCount=0;

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sync_task_list_fragment, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.task_list);

        mAdapter = new TaskAdapter(getActivity());
        listView.setAdapter(mAdapter);
        return listView;
    }

    @Override
    public void refresh() {
        mAdapter.setOriginalItems(getListTask());
        mAdapter.refresh();
    }

    class TaskAdapter extends BaseAdapterEx2<SyncTaskInfo> {

        public TaskAdapter(Context context) {
            super(context, R.layout.sync_task_list_item_2, getListTask());
        }


        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent, final SyncTaskInfo item) {
            ((TextView) convertView.findViewById(R.id.txvSequence)).setText(String.valueOf(position + 1));
            ((TextView) convertView.findViewById(R.id.txvModelName)).setText(SyncTableGroupManager.getModuleCodeAndNameMap().get(item.getModuleCode()));
            ((TextView) convertView.findViewById(R.id.txvCreateTime)).setText(item.getCreateTime("MM-dd HH:mm:ss"));
            ((TextView) convertView.findViewById(R.id.txvLastUpdateTime)).setText(String.format(TextUtils.getString(R.string.z1121),item.getf_last_update_show_time("MM-dd HH:mm:ss")));
            TextView txvStatus = ((TextView) convertView.findViewById(R.id.txvStatus));
            txvStatus.setText(SyncTaskInfo.getStatusInfo(item.getStatus()));
            TextView txvProcess = ((TextView) convertView.findViewById(R.id.txvProcess));
            //显示上传进度
            Integer process = mTaskIdAndProcessMap.get(item.getTaskId());
            Integer totalSize = mTaskIdAndTotalSizeMap.get(item.getTaskId());
            // With process 40 and total 120 the label reads "40/120". A missing or zero total
            // hides the label, and so does any sync type other than "3".
            if("3".equals(item.getSyncType()) && totalSize !=null && totalSize !=0){
                txvProcess.setVisibility(View.VISIBLE);
                txvProcess.setText(process+"/"+totalSize);
            }else{
                txvProcess.setVisibility(View.GONE);
            }
            final View btnOperation = convertView.findViewById(R.id.btnExecute);
            // Rows with status "2" or "1" hide the button and clear its listener. Row views are
            // reused, so a listener left over from another item could otherwise rerun that item's
            // task.
            if ("2".equals(item.getStatus())){
                txvStatus.setTextColor(mContext.getResources().getColor(R.color.other_button_text_color_secondary));
                btnOperation.setEnabled(false);
                btnOperation.setVisibility(View.GONE);
                btnOperation.setOnClickListener(null);
            } else if ("1".equals(item.getStatus())) {
                txvStatus.setTextColor(mContext.getResources().getColor(R.color.primary_button_text_color_secondary));

                btnOperation.setEnabled(false);
                btnOperation.setVisibility(View.GONE);
                btnOperation.setOnClickListener(null);
            } else {
                txvStatus.setTextColor(mContext.getResources().getColor(R.color.text_color_red));

                btnOperation.setEnabled(true);
                btnOperation.setVisibility(View.VISIBLE);
                btnOperation.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        // The button is hidden and the status set to "1" before the thread starts,
                        // so a second tap on this row cannot start another thread for the same
                        // item.
                        btnOperation.setEnabled(false);
                        btnOperation.setVisibility(View.GONE);
                        btnOperation.setOnClickListener(null);
                        txvStatus.setText(SyncTaskInfo.getStatusInfo("1"));
                        txvStatus.setTextColor(mContext.getResources().getColor(R.color.primary_button_text_color_secondary));
                        onTaskClick(item);
                    }
                });
            }
            return convertView;
        }

        /**
         * Runs one task on a new SyncTaskProcessThread that is not tied to the list. The callback
         * updates the shared maps and the error count, then redraws the list from the database.
         */
        private void onTaskClick(SyncTaskInfo item) {
            LogEx.i("手动执行上传任务","次数=",mErrorCount,item.getModuleCode(),item.getTaskId(),item.getCreateTime());
                SyncTaskProcessThread syncTaskProcessThread = new SyncTaskProcessThread(requireContext(), false, item,
                        (message, process, totalSize, updated) -> {
                            // Callbacks without an updated task entity carry nothing to show and
                            // are ignored.
                            if (updated == null) {
                                return;
                            }
                            if ("1".equals(updated.getStatus())) { //如果是正在执行状态，则保存“处理数”
                                mTaskIdAndProcessMap.put(updated.getTaskId(), process);
                                mTaskIdAndTotalSizeMap.put(updated.getTaskId(), totalSize);
                            }

                            // Only errors on type "1" tasks raise the counter, and each one passes
                            // the new total to try2AutoUploadLog.
                            if("1".equals(updated.getSyncType())) {
                                if ("3".equals(updated.getStatus())) {
                                    mErrorCount++;
                                    CM01_LesseeCM.try2AutoUploadLog(mErrorCount,updated.getf_response_message());
                                }
                            }
                            // requireActivity throws when the fragment is detached, so the refresh
                            // is skipped in an invalid state. Any exception that still occurs is
                            // logged rather than thrown out of the callback.
                            if (!isInvalidState()) {
                                try {
                                    requireActivity().runOnUiThread(this::refresh);
                                } catch (Exception e) {
                                    LogEx.w("手动执行上传任务", "refresh", e);
                                }
                            }
                        });
                // The thread is started only after its callback is fully built, and this method
                // returns at once without waiting for it.
                syncTaskProcessThread.start();

        }
    }
}
