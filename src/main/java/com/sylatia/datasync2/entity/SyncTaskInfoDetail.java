/*
 * Records which table rows belong to a sync task. Each detail row stores a task id, a table name
 * and a table row id in t_sync_task_record_detail, and SyncTaskInfo.getRequestContent joins these
 * back into one string. The nested DAO writes these rows and is shared through a soft reference,
 * rebuilt on the application context once that reference is cleared.
 */
package com.sylatia.datasync2.entity;

import android.content.Context;

import java.lang.ref.SoftReference;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class SyncTaskInfoDetail extends BaseEntity {
    public void setTable_id(String table_id) {
        setValue("f_table_id", table_id);
    }

    public void setTable_name(String table_name) {
        setValue("f_table_name", table_name);
    }

    public void setTask_id(String f_task_id) {
        setValue("f_task_id",f_task_id);
    }
    public void setTid( String tid) {
        setValue("f_id", tid);
    }

    public static class SyncTaskInfoDetailDao extends BaseEntityDao<SyncTaskInfoDetail> {
        private static SoftReference<SyncTaskInfoDetailDao> mImageInfoDAOSoftReference;

        public SyncTaskInfoDetailDao(Context context) {
            super(context);
        }

        public static SyncTaskInfoDetailDao getInstance() {
            SyncTaskInfoDetailDao dao = mImageInfoDAOSoftReference == null ? null : mImageInfoDAOSoftReference.get();
            if (dao == null) {
                dao = new SyncTaskInfoDetailDao(BaseApplication.getInstance());
                mImageInfoDAOSoftReference = new SoftReference<>(dao);
            }
            return dao;
        }


        /**
         * The list form declares Exception and the single form does not; both write into the same
         * detail table.
         */
        public void save(List<SyncTaskInfoDetail> taskInfoDetails) throws Exception {
            save("t_sync_task_record_detail", taskInfoDetails);
        }

        public void save(SyncTaskInfoDetail taskInfoDetails) {
            save("t_sync_task_record_detail", taskInfoDetails);
        }
    }
}
