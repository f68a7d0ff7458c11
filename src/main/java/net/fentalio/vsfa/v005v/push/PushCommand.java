/*
 * Holds the fixed set of push command kinds as plain enum constants, with no fields or behaviour.
 */
package net.fentalio.vsfa.v005v.push;

/**
 * 推送指令类型
 */
public enum PushCommand {
    /**
     * Declaration order fixes each constant's ordinal, so reordering or inserting entries changes
     * ordinal() and values() positions.
     */
    UploadDataAndLog,
    UploadFiles,
    UploadLog,
    UploadData,
    UploadAppList,
    RebuildDatabase,
    ReStartApp,
    EnforcementLogout,
    SynchronizationData,
    ExcuteSQL,
    GetFileInfo,
    OpenMenu,
    OpenH5,
    ShowNotification,
    ShowFloatHelper,
    DeleteFile,
    UploadApk;
}
