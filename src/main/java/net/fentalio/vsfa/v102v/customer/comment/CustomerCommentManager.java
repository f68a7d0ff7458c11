/*
 * Keeps, per visit record, the set of customer comments the user has ticked, and turns that set
 * into database changes. getVisitState hands out one cached State per visit record ID. Each State
 * stores its ticks, as comment TID mapped to the status seen when ticked, as JSON through
 * BaseState under that ID, so a State built again after clearVisitState reloads them. save2db then
 * writes one TS105 log row per tick, sets the comment's Status to 03 and queues both rows for
 * upload. Static helpers read a customer's open comments, turn status codes into text and colors,
 * and list open comments in a message box.
 */
package net.fentalio.vsfa.v102v.customer.comment;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class CustomerCommentManager {
    /**
     * These status codes are stored in MS258_CusComment.Status and in the log's BeforeStatus and
     * AfterStatus; getListByCustomerId treats 01 and 02 as open, and save2db moves ticked comments
     * to 03.
     */
    public final static String CUSTOMER_COMMENT_STATUS_01_待处理 = "01";
    public final static String CUSTOMER_COMMENT_STATUS_02_驳回待处理 = "02";
    public final static String CUSTOMER_COMMENT_STATUS_03_已处理 = "03";
    public final static String CUSTOMER_COMMENT_STATUS_04_已完成 = "04";
    public final static String CUSTOMER_COMMENT_STATUS_05_已取消 = "05";

    /**
     * Holds one State per visit record ID; getVisitState fills it lazily and only clearVisitState
     * empties it. It is a plain HashMap with no locking.
     */
    private static final Map<String, State> sVisitRecordIdAndStateMap = new HashMap<>();
    public static class State extends BaseState
    {
        private final String mVisitRecordId;
        /**
         * The key is the comment TID and the value is the comment's status when it was ticked,
         * which save2db later writes as BeforeStatus.
         */
        private final Map<String, String> mHadCheckedIdAndStatusMap = new HashMap<>();
        public State(String visitRecordId)
        {
            super(VSfaApplication.getInstance(), "CustomerCommentManager");
            mVisitRecordId = visitRecordId;
            mHadCheckedIdAndStatusMap.putAll(JsonUtils.fromJson(getString(visitRecordId, null), new TypeToken<HashMap<String, String>>(){}.getType(), new HashMap<String, String>()));
        }

        public boolean isChecked(MS258_CusCommentEntity commentEntity){
            return mHadCheckedIdAndStatusMap.containsKey(commentEntity.getTID());
        }

        public void setChecked(MS258_CusCommentEntity commentEntity, boolean isChecked){
            if(isChecked) {
                // Ticking the same TID again overwrites the stored status with the comment's
                // current one.
                mHadCheckedIdAndStatusMap.put(commentEntity.getTID(), commentEntity.getStatus());
            } else {
                mHadCheckedIdAndStatusMap.remove(commentEntity.getTID());
            }
            // The whole map is written back after every tick or untick, so the stored JSON always
            // matches what is in memory.
            putObjectAsJson(mVisitRecordId, mHadCheckedIdAndStatusMap).commit();
        }

        public void save2db() throws Exception {
            // In the mode reported by VSfaConfig.isTheCheXiaoMode nothing is written, and the
            // ticks stay in place.
            if(VSfaConfig.isTheCheXiaoMode())return;
            if(mHadCheckedIdAndStatusMap.isEmpty())return;
            TS105_CusCommentLogEntity.DAO dao = new TS105_CusCommentLogEntity.DAO(VSfaApplication.getInstance());
            int index = 0;
            for (Map.Entry<String, String> entry : mHadCheckedIdAndStatusMap.entrySet()) {
                String commentId = entry.getKey();
                String currentStatus = entry.getValue();
                TS105_CusCommentLogEntity entity = new TS105_CusCommentLogEntity();
                // Log TIDs come from the visit record ID plus a running index that starts at 0, so
                // three ticks use indexes 0, 1 and 2.
                entity.setTID(RandomUtils.getFixedUUID(mVisitRecordId, index++));
                entity.setIsDelete("0");
                entity.setOptAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                entity.setOptPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                entity.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());

                entity.setCusCommentID(commentId);
                // This is the status captured at tick time, not one re-read from the table.
                entity.setBeforeStatus(currentStatus);
                entity.setAfterStatus(CUSTOMER_COMMENT_STATUS_03_已处理);

                dao.save(entity);
                SyncTaskManager.createUploadData(mVisitRecordId, TS105_CusCommentLogEntity.TABLE_NAME, entity.getTID());

                // ?1 binds commentId and ?2 binds 03, whatever their order in the SQL; rows that
                // are already deleted are left unchanged.
                DBHelper.execSQLByArgs("UPDATE MS258_CusComment SET Status = ?2 WHERE TID = ?1 AND IsDelete = 0;", commentId, CUSTOMER_COMMENT_STATUS_03_已处理);
                SyncTaskManager.createUploadData(mVisitRecordId, MS258_CusCommentEntity.TABLE_NAME, commentId);
            }
        }
    }

    public static State getVisitState(String visitRecordId) {
        State state = sVisitRecordIdAndStateMap.get(visitRecordId);
        if(state == null){
            state = new State(visitRecordId);
            sVisitRecordIdAndStateMap.put(visitRecordId, state);
        }
        return state;
    }

    /**
     * Drops only the cached State; the JSON stored under the ID is not touched here, so the next
     * getVisitState reloads it.
     */
    public static void clearVisitState(String visitRecordId) {
        sVisitRecordIdAndStateMap.remove(visitRecordId);
    }

    @NonNull
    public static List<MS258_CusCommentEntity> getCommentList(String customerId)
    {
        return new MS258_CusCommentEntity.DAO(VSfaApplication.getInstance()).getListByCustomerId(customerId);
    }

    @NonNull
    public static CharSequence getStatusDisplayName(@NonNull String status) {
        switch (status){
            case CUSTOMER_COMMENT_STATUS_01_待处理: return "待处理";
            case CUSTOMER_COMMENT_STATUS_02_驳回待处理: return "被驳回";
            case CUSTOMER_COMMENT_STATUS_03_已处理: return "已处理";
            case CUSTOMER_COMMENT_STATUS_04_已完成: return"已完成";
            case CUSTOMER_COMMENT_STATUS_05_已取消: return "已取消";
            default:
                // Codes not listed above fall through to a fixed prefix followed by the raw code,
                // so "07" gives 未知07.
                return "未知" + status;
        }
    }


    public static void setTextViewStyle(TextView textView, String currentStatus){
        textView.setText(CustomerCommentManager.getStatusDisplayName(TextUtils.valueOfNoNull(currentStatus)));
        // valueOfNoNull is applied before the switch because switching on a null String throws. 03
        // gets light blue, 01 gets normal, and 02 or any other code gets the overdue color.
        switch (TextUtils.valueOfNoNull(currentStatus)){
            case CUSTOMER_COMMENT_STATUS_03_已处理: textView.setTextColor(ResourceUtils.getColor(R.color.status_color_light_blue)); break;
            case CUSTOMER_COMMENT_STATUS_01_待处理: textView.setTextColor(ResourceUtils.getColor(R.color.status_color_light_normal)); break;
            case CUSTOMER_COMMENT_STATUS_02_驳回待处理: default: textView.setTextColor(ResourceUtils.getColor(R.color.status_color_light_overdue)); break;
        }
    }

    public static void showReminder(Context context, String customerId) {
        List<MS258_CusCommentEntity> commentEntityList = CustomerCommentManager.getCommentList(customerId);
        // When there are no open comments, no box is shown. Otherwise the lines read "1. content",
        // "2. content", and so on, each ending in a newline.
        if(commentEntityList.isEmpty())return;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < commentEntityList.size(); i++) {
                MS258_CusCommentEntity entity = commentEntityList.get(i);
                sb.append(i + 1).append(". ").append(entity.getCommentContent()).append('\n');
            }
            MessageUtils.showOkMessageBox(context, TextUtils.getString(R.string.h1050), sb);
        }

}
