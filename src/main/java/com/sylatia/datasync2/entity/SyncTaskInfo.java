/*
 * Entity for one sync task row, holding its type, status, module code, upload image channel,
 * timestamps and server response columns as string values through BaseEntity getValue and
 * setValue. Type and status are the string codes declared at the top. getStatusInfo turns a status
 * code into a display label, and the two formatted-time getters parse stored times with
 * PATTERN_YMDHMS before reformatting them. getRequestContent is the only method here that queries
 * the database rather than the entity's own values.
 */
package com.sylatia.datasync2.entity;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.config.IDataSyncDateTimePattern;

import java.text.ParseException;
import java.util.Date;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class SyncTaskInfo extends BaseEntity {
    /** 1:数据上传 */
    public static final String TASK_TYPE_OF_UPLOAD_DATA = "1";
    /** 2:数据下载 */
    public static final String TASK_TYPE_OF_DOWNLOAD_DATA = "2";
    /** 3:图片上传 */
    public static final String TASK_TYPE_OF_UPLOAD_IMAGE = "3";
    /** 4:整个同步 */
    public static final String TASK_TYPE_OF_ALL_SYNC = "4";

    /** 0:未开始*/
    public static final String TASK_STATUS_OF_UNDONE = "0";
    /** 1:处理中*/
    public static final String TASK_STATUS_OF_DOING = "1";
    /** 2:处理成功*/
    public static final String TASK_STATUS_OF_DONESUCCESSFUL = "2";
    /** 3:处理失败*/
    public static final String TASK_STATUS_OF_DONEFAIL = "3";
    /**
     * Has no label of its own in getStatusInfo, so code 4 falls to the default branch and shows
     * the catch-all label.
     */
    public static final String TASK_STATUS_OF_UNKONE = "4";

    /**
     * Turns a status code into its Chinese display label: 0 not started, 1 processing, 2
     * succeeded, 3 failed, and any other number the catch-all label.
     */
    public static String getStatusInfo(String status) {
        // unparsable status counts as "doing"
        switch (Utils.obj2int(status, 1)) {
            case 0:
                return "未开始";
            case 1:
                return "处理中";
            case 2:
                return "处理成功";
            case 3:
                return "处理失败";
            default:
                return "其他情况";
        }
    }
    public String getCreateTime() {
        return getValue("f_create_time");
    }

    public void setCreateTime(String createTime) {
        setValue("f_create_time", createTime);
    }

    /**
     * Parses the stored create time with PATTERN_YMDHMS and renders it in the caller's pattern;
     * for example, PATTERN_HM keeps only hours and minutes. A stored value in any other layout
     * makes it return an empty string.
     */
    public String getCreateTime(String format) {
        Date date;
        try {
            date = DateTimeUtils.parse(IDataSyncDateTimePattern.PATTERN_YMDHMS, getCreateTime());
        } catch (ParseException e) {
            return "";
        }

        return DateTimeUtils.getFormatedDateTime(format,date);
    }

    public String getModuleCode() {
        return getValue("f_module_code");
    }

    public void setModuleCode(String tc) {
        setValue("f_module_code", tc);
    }

    public String getStatus() {
        return getValue("f_status");
    }

    public void setStatus(String status) {
        setValue("f_status", status);
    }

    /**
     * The suffixed status, update time, response code and message columns are read and written
     * separately, and nothing here keeps them in step with the unsuffixed ones.
     */
    public String getStatus1() {
        return getValue("f_status1");
    }

    public void setStatus1(String status1) {
        setValue("f_status1", status1);
    }

    public String getStatus2() {
        return getValue("f_status2");
    }

    public void setStatus2(String status2) {
        setValue("f_status2", status2);
    }

    /**
     * @see #TASK_TYPE_OF_UPLOAD_DATA
     * @see #TASK_TYPE_OF_DOWNLOAD_DATA
     * @see #TASK_TYPE_OF_UPLOAD_IMAGE
     * @see #TASK_TYPE_OF_ALL_SYNC
     */
    public String getSyncType() {
        // Read with getValueNoNull rather than getValue. Compare the result with the TASK_TYPE_OF
        // constants, for example "3" for an image upload task.
        return getValueNoNull("f_sync_type");
    }

    public void setSyncType(String syncType) {
        setValue("f_sync_type", syncType);
    }

    public String getTaskId() {
        return getValue("f_id");
    }

    public void setTaskId(String id) {
        setValue("f_id", id);
    }

    /**
     * 根据该字段明确上传方式
     * @see UploadImageChannel
     */
    @NonNull
    public String getUploadImageChannel() {
        // Holds one of the UploadImageChannel codes and is declared non-null.
        return getValueNoNull("f_upload_image_channel");
    }

    public void setUploadImageChannel(String channel) {
        setValue("f_upload_image_channel", channel);
    }

    public String getf_is_delete() {
        return getValue("f_is_delete");
    }

    public void setf_is_delete(String is_delete) {
        setValue("f_is_delete", is_delete);
    }

    /**
     * Returns the Chinese word for none when the last update time is blank, only whitespace, or
     * not in PATTERN_YMDHMS layout. Otherwise it returns the parsed time in the caller's format.
     */
    public String getf_last_update_show_time(String format) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getf_last_update_time())) {
            return "无";
        }
        Date date;
        try {
            date = DateTimeUtils.parse(IDataSyncDateTimePattern.PATTERN_YMDHMS, getf_last_update_time());
        } catch (ParseException e) {
            return "无";
        }

        return DateTimeUtils.getFormatedDateTime(format,date);
    }
    public String getf_last_update_time() {
        return getValue("f_last_update_time");
    }
    public void setf_last_update_time(String last_update_time) {
        setValue("f_last_update_time", last_update_time);
    }

    public String getf_last_update_time1() {
        return getValue("f_last_update_time1");
    }
    public void setf_last_update_time1(String last_update_time1) {
        setValue("f_last_update_time1", last_update_time1);
    }

    public String getf_last_update_time2() {
        return getValue("f_last_update_time2");
    }
    public void setf_last_update_time2(String last_update_time2) {
        setValue("f_last_update_time2", last_update_time2);
    }


    public String getf_response_code() {
        return getValue("f_response_code");
    }
    public void setf_response_code(String response_code) {
        setValue("f_response_code", response_code);
    }

    public String getf_response_code1() {
        return getValue("f_response_code1");
    }
    public void setf_response_code1(String response_code1) {
        setValue("f_response_code1", response_code1);
    }
    public String getf_response_code2() {
        return getValue("f_response_code2");
    }
    public void setf_response_code2(String response_code2) {
        setValue("f_response_code2", response_code2);
    }

    public String getf_response_message() {
        return getValue("f_response_message");
    }
    public void setf_response_message(String response_message) {
        setValue("f_response_message", response_message);
    }

    public String getf_response_message1() {
        return getValue("f_response_message1");
    }
    public void setf_response_message1(String response_message1) {
        setValue("f_response_message1", response_message1);
    }
    public String getf_response_message2() {
        return getValue("f_response_message2");
    }
    public void setf_response_message2(String response_message2) {
        setValue("f_response_message2", response_message2);
    }


    public String getf_upload_photoes() {
        return getValue("f_upload_photoes");
    }
    public void setf_upload_photoes(String upload_photoes) {
        setValue("f_upload_photoes", upload_photoes);
    }

    /**
     * An upload data task's content: the "table:id" rows queued for it in
     * t_sync_task_record_detail, joined by commas; null when nothing is queued.
     */
    public String getRequestContent() {
        // Runs a fresh query on each call using only the task id, so the id must be set first, and
        // changes to detail rows show up on the next call. SQLite does not guarantee the order in
        // which group_concat joins the pairs.
        return DBHelper.getStringByArgs("select group_concat(f_table_name || ':' || f_table_id) from t_sync_task_record_detail where f_task_id = ?1", getTaskId());
    }
}
