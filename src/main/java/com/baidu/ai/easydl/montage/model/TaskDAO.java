/*
 * Stores Task objects as JSON in preferences keyed by task id, using the BaseState helpers. Each
 * update first purges tasks whose id, read as a millisecond timestamp, is older than the
 * expiration window, and deletes their pack directories. It then writes and commits the given
 * task.
 */
package com.baidu.ai.easydl.montage.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;

public class TaskDAO extends BaseState {

    /**
     * Static, so a change through setExpirationDays applies to every instance. The default is 7
     * days.
     */
    private static int sExpirationDays = 7;

    public TaskDAO(Context context) {
        super(context,
                "AiBaidu",
                "MobileStitch");
    }

    public static void setExpirationDays(int expirationDays) {
        sExpirationDays = expirationDays;
    }

    /**
     * Removes tasks whose id (a timestamp) is older than the expiration period, and deletes their pack directories.
     */
    private void deleteExpiredDataAndNoCommit() {
        Map<String, ?> allValue = mPreferences.getAll();
        // When nothing is stored there is nothing to expire.
        if (allValue == null || allValue.isEmpty()) return;

        // With 7 days, the cutoff is now minus 604,800,000 ms. The long cast comes before the
        // multiplication so that large day counts do not overflow int.
        long beforeDelTime = (System.currentTimeMillis() - ((long) sExpirationDays) * 24 * 60 * 60 * 1000);
        List<String> keyList = new ArrayList<>();
        for (Map.Entry<String, ?> entry : allValue.entrySet()) {
            // Every key must parse as a long, and a non-numeric key throws NumberFormatException.
            if (Long.parseLong(entry.getKey()) < beforeDelTime) {
                keyList.add(entry.getKey());
            }
        }

        // Keys are collected first and removed afterwards, which keeps removal out of the
        // iteration over the map.
        for (String key : keyList) {
            Task task = getById(key);
            if (task == null) continue;
            // No commit happens in this method; update commits after writing the task.
            remove(key);
            try {
                FileUtils.forceDelete(new File(task.getPackPath()));
            } catch (IOException e) {
                // A failed directory delete is only logged, and the entry stays removed.
                LogEx.w("清理百度拼接相机临时缓存目录失败", task.getPackPath(), e);
            }
        }
    }

    public Task getById(long id) {
        return getObjectFromJson(String.valueOf(id), Task.class);
    }

    public Task getById(String id) {
        return getObjectFromJson(id, Task.class);
    }

    public void update(Task task) {
        deleteExpiredDataAndNoCommit();
        // The key is the id as a decimal string, matching what getById(long) looks up.
        putObjectAsJson(String.valueOf(task.getId()), task).commit();
    }
}
