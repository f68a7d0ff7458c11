/*
 * Integer codes for sync task failures, grouped by hundreds: 100s for local files and IO, 199 to
 * 201 for server requests, transfer config and network, 300 for data export, 400s for server
 * responses, and 500s for generic and task-level errors.
 */
package com.sylatia.datasync2;

public final class SYNC_TASK_EXCEPTION_CODES {
    public final static int DEFAULT = 500;
    public final static int INVAILD_SYNC_TASK_TYPE = 502;
    public final static int METHOD_NOT_IMPLEMENTION = 501;

    public final static int LOCAL_FILE_NOT_EXISTS = 100;
    public final static int IO_EXCEPTION = 101;

    public final static int SERVER_REQUESTING_ERROR = 199;
    public final static int LACK_FILE_TRANSFER_CONFIG = 200;
    /** 网络错误
     */
    public final static int NETWORK_ERROR = 201;

    public final static int DATA_EXPORT_FAULT = 300;

    /**
     * 服务器返回执行失败
     */
    public final static int SERVER_RETRUN_FAULT = 400;

    public final static int SERVER_RESPONSE_ERROR = 401;
}
