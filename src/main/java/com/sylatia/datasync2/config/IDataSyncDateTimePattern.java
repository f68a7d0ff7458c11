/*
 * Date-time pattern strings for parsing and formatting. SyncTaskInfo parses its stored times with
 * PATTERN_YMDHMS, and PATTERN_DB adds milliseconds after a space.
 */
package com.sylatia.datasync2.config;

public class IDataSyncDateTimePattern {
    public static final String PATTERN_DB = "yyyy-MM-dd HH:mm:ss SSS";

    public static final String PATTERN_YMDHMSS = "yyyyMMddHHmmss";

    public static final String PATTERN_YMDHMS = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_YMD = "yyyy年MM月dd日";
    public static final String PATTERN_YMDHM = "yyyy年MM月dd日 HH:mm";
    public static final String PATTERN_YMD2 = "yyyy-M-d";
    public static final String PATTERN_HM = "HH:mm";
    public static final String PATTERN_YMD3 = "yyyy-MM-dd";
}
