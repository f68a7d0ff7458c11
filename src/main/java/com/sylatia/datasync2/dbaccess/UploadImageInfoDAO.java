/*
 * Access to image upload records in t_sync_image_upload, plus a lookup of whether uploads are
 * limited to Wi-Fi. One shared DAO is held through a soft reference, so a new one is built after
 * the garbage collector clears it.
 */
package com.sylatia.datasync2.dbaccess;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.entity.UploadImageInfo;

import java.lang.ref.SoftReference;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

public class UploadImageInfoDAO extends BaseEntityDao<UploadImageInfo> {
    private static SoftReference<UploadImageInfoDAO> mImageInfoDAOSoftReference;
    private static final String table_name = "t_sync_image_upload";

    public UploadImageInfoDAO(Context context) {
        super(context);
    }

    private final String TAG = "DataSync|UploadImageInfoDAO";

    /**
     * Reuses the cached DAO while the soft reference still holds it; otherwise it builds a new one
     * on the application context and caches that instead.
     */
    public static UploadImageInfoDAO getInstance() {
        UploadImageInfoDAO dao = mImageInfoDAOSoftReference == null ? null : mImageInfoDAOSoftReference.get();
        if (dao == null) {
            dao = new UploadImageInfoDAO(BaseApplication.getInstance());
            mImageInfoDAOSoftReference = new SoftReference<>(dao);
        }
        return dao;
    }

    public static boolean getIsOnlyEnableWifiUpload() {
        // True only when the configuration value is exactly "1". A missing value first becomes a
        // non-null string through valueOfNoNull, so it yields false.
        return "1".equals(TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, "MAIN","C309")));
    }

    @NonNull
    public List<UploadImageInfo> getUploadImageListByTaskID(String taskID) {
        return super.getListByArgs(R.string.sql_get_image_upload_info_by_task_id, taskID);
    }

    public void save(List<UploadImageInfo> data) throws Exception {
        super.save(table_name, data);
    }

    public void saveOrUpdate(UploadImageInfo imageInfo) {
        save(table_name, imageInfo);
    }

}
