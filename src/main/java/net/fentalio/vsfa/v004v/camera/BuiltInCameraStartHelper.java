/*
 * Launches the camera through OpenCameraStartHelper and reads back what it returns, turning the
 * photo timestamps from SystemClock.elapsedRealtime values into wall-clock milliseconds. The
 * shorter takePhotoWithOpenCamera overloads fill in defaults and forward to the fullest one. File
 * paths in the result Intent pass through unchanged. Each timestamp list is shifted by the gap
 * between InnerClock.getCurrentTimeMillis and SystemClock.elapsedRealtime, measured at the moment
 * of conversion. Results are therefore only right if that gap has not changed since capture;
 * elapsedRealtime restarts at zero after a reboot.
 */
package net.fentalio.vsfa.v004v.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.Utils;
import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class BuiltInCameraStartHelper {
    public static boolean isCanUseOpenCamera() {
        return OpenCameraStartHelper.isCanUseOpenCamera();
    }

    public static boolean isCanUseOpenCameraAndSupportsCamera2(Context context) {
        return OpenCameraStartHelper.isCanUseOpenCameraAndSupportsCamera2(context);
    }

    public static void takePhotoWithOpenCamera(Activity activity, File photoSdCardDirectory, int maxSize, int maxCount){
        // Watermarking defaults to off here.
        takePhotoWithOpenCamera(activity, photoSdCardDirectory, maxSize, maxCount, false);
    }

    public static void takePhotoWithOpenCamera(Activity activity, File photoSdCardDirectory, int maxSize, int maxCount, boolean isNeedAddWaterMark){
        // Defaults to the back camera and start mode 0, which equals
        // PhotoPanelArgs.StartModes.TAKE_PHOTO_WITH_THUMBNAIL.
        takePhotoWithOpenCamera(activity, photoSdCardDirectory, maxSize, maxCount, isNeedAddWaterMark, false, 0);
    }

    public static void takePhotoWithOpenCamera(Activity activity, File photoSdCardDirectory, int maxSize, int maxCount, boolean isNeedAddWaterMark, boolean defaultStartFrontCamera, int startMode){
        OpenCameraStartHelper.takePhotoWithOpenCamera(activity, photoSdCardDirectory, maxSize, maxCount, isNeedAddWaterMark, defaultStartFrontCamera, startMode);
    }

    public static void takePhotoWithTypeList(Activity activity, File photoSdCardDirectory, int maxSize, int maxCount,
                                             @NonNull List<Integer> typeList, boolean isNeedAddWaterMark, int startMode, @NonNull List<String> originalFilePathList) {
        OpenCameraStartHelper.takePhotoWithTypeList(activity, photoSdCardDirectory, maxSize, maxCount,
                typeList, isNeedAddWaterMark, startMode, originalFilePathList);
    }
    @NonNull
    public static Calendar convertElapsedRealtime2DateTimeInMilliseconds(String systemClockElapsedRealtime) {
        // The string is expected to hold an elapsedRealtime value, such as one made by
        // convertDateTimeInMilliseconds2ElapsedRealtime.
        return convertElapsedRealtime2DateTimeInMilliseconds(Utils.obj2long(systemClockElapsedRealtime));
    }

    /**
     * Example: wall clock now 5,000,000 and elapsed now 100,000 give an offset of 4,900,000. A
     * photo stamped at elapsed 40,000 then maps to 4,940,000, which is 60 s before now.
     */
    public static Calendar convertElapsedRealtime2DateTimeInMilliseconds(long systemClockElapsedRealtime) {
        long currentInnerTimeMillis = SystemClock.elapsedRealtime();
        long currentTimeMillis = InnerClock.getCurrentTimeMillis();
        long diff = currentTimeMillis - currentInnerTimeMillis;
        // The Calendar comes from VSfaInnerClock so that it keeps that clock's calendar settings.
        // Only its time is overwritten.
        Calendar instance = VSfaInnerClock.getCurrentCalendar();
        instance.setTimeInMillis(systemClockElapsedRealtime + diff);
        return instance;
    }

    /**
     * This is the inverse of the conversion above. Example: a calendar 60 s in the past with
     * elapsed now at 100,000 yields "40000". Times from before boot give a negative value.
     */
    public static String convertDateTimeInMilliseconds2ElapsedRealtime(Calendar calendar) {
        long dateTimeInMilliseconds = calendar.getTimeInMillis();
        long diff = InnerClock.getCurrentTimeMillis() - dateTimeInMilliseconds;
        return String.valueOf(SystemClock.elapsedRealtime() - diff);
    }

    @NonNull
    public static ArrayList<String> convertElapsedRealtime2DateTimeInMillisecondsList(List<String> systemClockElapsedRealtimeList) {
        if (systemClockElapsedRealtimeList == null) {
            // Returns an empty list rather than null, so getTakedPhotoDateTimeInMillisecondsList
            // never passes on a null.
            return new ArrayList<>();
        }

        ArrayList<String> dateTimeInMillisecondsList = new ArrayList<>(systemClockElapsedRealtimeList.size());
        // The offset is sampled once, so every item in the list is shifted by the same amount.
        long currentInnerTimeMillis = SystemClock.elapsedRealtime();
        long currentTimeMillis = InnerClock.getCurrentTimeMillis();
        long diff = currentTimeMillis - currentInnerTimeMillis;
        for (String item : systemClockElapsedRealtimeList) {
            // Long.parseLong throws NumberFormatException on a null or non-numeric item, which
            // aborts the whole list.
            dateTimeInMillisecondsList.add(Long.toString(Long.parseLong(item) + diff));
        }
        return dateTimeInMillisecondsList;
    }

    public static List<String> getTakedPhotoDateTimeInMillisecondsList(Intent intent) {
        return convertElapsedRealtime2DateTimeInMillisecondsList(OpenCameraStartHelper.getTakedPhotoSystemClockElapsedRealtimeList(intent));
    }

    public static List<String> getTakedPhotoFilePathList(Intent intent) {
        return OpenCameraStartHelper.getTakedPhotoFilePathList(intent);
    }

    @Nullable
    public static SparseArray<ArrayList<String>> getIndexAndTakedPhotoFilePathListMap(Intent intent){
        return OpenCameraStartHelper.getIndexAndTakedPhotoFilePathListMap(intent);
    }

    @Nullable
    public static SparseArray<ArrayList<String>> getIndexAndTakedPhotoDateTimeListMap(Intent intent){
        // Keys (photo indexes) are kept as they are; only each value list is converted. A null map
        // from the helper stays null.
        SparseArray<ArrayList<String>> indexAndTakedPhotoSystemClockElapsedRealtimeListMap = OpenCameraStartHelper.getIndexAndTakedPhotoSystemClockElapsedRealtimeListMap(intent);
        if(indexAndTakedPhotoSystemClockElapsedRealtimeListMap==null){
            return null;
        }
        int size = indexAndTakedPhotoSystemClockElapsedRealtimeListMap.size();
        SparseArray<ArrayList<String>> indexAndTakedPhotoDateTimeListMap = new SparseArray<>(size);
        for (int i = 0; i < size; i++) {
            int key = indexAndTakedPhotoSystemClockElapsedRealtimeListMap.keyAt(i);
            // A null value list for a key becomes an empty list here, through the list converter's
            // null check.
            indexAndTakedPhotoDateTimeListMap.put(key,
                    convertElapsedRealtime2DateTimeInMillisecondsList(indexAndTakedPhotoSystemClockElapsedRealtimeListMap.get(key)));
        }
        return indexAndTakedPhotoDateTimeListMap;
    }
}
