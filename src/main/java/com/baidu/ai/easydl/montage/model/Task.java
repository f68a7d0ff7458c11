/*
 * Holds a mutable stitch-task record: id, creation time, type and pack directory path. TaskDAO
 * stores it as JSON under its id.
 */
package com.baidu.ai.easydl.montage.model;

public class Task {
    private long mId;
    private long mCreateTime;
    private int mTaskType;
    private String mPackPath;

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public long getId() {
        return mId;
    }

    /**
     * TaskDAO parses the stored id as a millisecond timestamp when expiring tasks.
     */
    public void setId(long id) {
        mId = id;
    }

    public String getPackPath() {
        return mPackPath;
    }

    public void setPackPath(String packPath) {
        mPackPath = packPath;
    }

    public int getTaskType() {
        return mTaskType;
    }

    public void setTaskType(int taskType) {
        mTaskType = taskType;
    }
}
