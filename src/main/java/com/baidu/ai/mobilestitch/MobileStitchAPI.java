/*
 * Runs a multi-photo stitching session on Android and then an object detection and merge pass over
 * the stitched photos. Public calls must come from the thread that created the single instance.
 * They post messages to a background HandlerThread, which runs the native compare, stitch,
 * deletion and merge work against files under workDirPath. Results go back through a handler on
 * the caller's looper to every registered listener. The two threads share workDirPath,
 * mobileStitchParams (the next photo index and the photo positions) and the initialized flag,
 * which only the prepared message sets. So init() and its onAPIPrepared callback must come before
 * compareImages, stitchImage, notifyLatestPhotoDeletion or mergeDetectResults.
 */
package com.baidu.ai.mobilestitch;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.ai.api.AbstractApi;
import com.baidu.ai.easydl.montage.algo.ImageJni;
import com.baidu.ai.easydl.montage.algo.JniParam;
import com.baidu.ai.easydl.montage.algo.StitchException;
import com.baidu.ai.easydl.montage.utils.FileUtil;
import com.baidu.ai.http.base.exception.ApiRequestException;
import com.baidu.ai.http.base.exception.ApiResponseException;
import com.baidu.ai.mobilestitch.model.CompareResult;
import com.baidu.ai.mobilestitch.model.MergeResult;
import com.baidu.ai.mobilestitch.model.MobileStitchResult;
import com.baidu.ai.mobilestitch.request.DetectionRequest;
import com.baidu.ai.mobilestitch.request.UploadLogRequest;
import com.baidu.ai.mobilestitch.response.DetectAPIResponseListener;
import com.baidu.ai.mobilestitch.response.UploadLogResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.fentalio.ai.Logger;
import net.fentalio.ai.TakePhotoHelper;
import net.fentalio.framework.exception.LogEx;

import org.json.JSONObject;

/**
 * A process-wide singleton tied to one thread. A second thread can get an instance only after
 * destroy() has cleared mThreadId.
 */
public class MobileStitchAPI extends AbstractApi {
    private final Logger logger = Logger.getLogger("sdk.MobileStitchAPI");
    /**
     * Names resolved under workDirPath. createDirectoriesAndFiles makes the four directories and
     * position.json, while the stitch and completion-flag files below are only waited for by
     * stitchImagesInternal.
     */
    private static final String DIR_NAME_GUIDE = "yindao_path";
    private static final String DIR_NAME_STITCH = "temp_path";
    private static final String DIR_NAME_JSON = "json_path";
    public static final String DIR_NAME_FULL_IMAGE = "full_image";
    private static final String STITCH_THUMBNAIL_FILENAME = "stitch_thumbnail.jpg";
    private static final String STITCH_FULL_IMG_FILENAME = "stitch_full.jpg";
    private static final String POSITION_INFO_FILENAME = "position.json";
    private static final String STITCH_COMPLETED_FLAG_FILENAME = "stitch_images_return.txt";

    /**
     * Adding 1 << 16 keeps the api-thread codes (65537 to 65540) numerically apart from the
     * caller-side codes 1 to 8, although each set is handled by its own handler.
     */
    private static final int MESSAGE_API_INVOKE_COMPARE = (1 << 16) + 1;
    private static final int MESSAGE_API_INVOKE_STITCH = (1 << 16) + 2;
    private static final int MESSAGE_API_NOTIFY_DELETION = (1 << 16) + 3;
    private static final int MESSAGE_API_MERGE_DETECT_RESULTS = (1 << 16) + 4;
    private static final int MESSAGE_CALLER_API_PREPARED = 1;
    private static final int MESSAGE_CALLER_COMPARE_IMAGE_COMPLETED = 2;
    private static final int MESSAGE_CALLER_STITCH_THUMBNAIL_GENERATED = 3;
    private static final int MESSAGE_CALLER_STITCH_FULL_GENERATED = 4;
    private static final int MESSAGE_CALLER_STITCH_IMAGE_COMPLETED = 5;
    private static final int MESSAGE_CALLER_DEL_CONFIRMED = 6;
    private static final int MESSAGE_CALLER_DETECTED_RESULTS_MERGED = 7;
    /**
     * Public, and detect() hands callerHandler to every DetectAPIResponseListener. The caller
     * handler reads arg1 of this message as the progress value passed to onDetectProgressUpdated.
     */
    public static final int MESSAGE_CALLER_ON_MERGE_PROGRESS_UPDATE = 8;

    /**
     * Compared against CompareResult.getDirection() and the valid-direction list.
     * DIRECTION_UNKNOWN is returned when there is no earlier photo or when the native compare
     * fails.
     */
    public static final int DIRECTION_UNKNOWN = -1;
    public static final int DIRECTION_RIGHT = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;

    /**
     * stitchImagesInternal refuses to run unless a file with this name exists directly in
     * workDirPath.
     */
    public static final String IMAGE_NAME_NOW = "now.jpg";

    /**
     * Appended to the scheme-and-host prefix of apiUrl in initInternal to build uploadLogURL.
     */
    private static final String UPLOAD_LOG_URL_PATH = "/rpc/2.0/ai_custom_retail/v1/tasks/image_stitch/save";

    /**
     * Defaults that init() restores on every call. The setters accept replacements only within 0
     * to 1.
     */
    private static final float DEF_MIN_IOU_THRESHOLD = 0.3f;
    private static final float DEF_MAX_IOU_THRESHOLD = 0.7f;
    private static final float DEF_NMS_IOU_THRESHOLD = 0.2f;
    private static final int DEF_MAX_DETECT_RETRY_TIMES = 10;
    // SINGLE_INSTANCE
    private static volatile MobileStitchAPI instance = null;
    /**
     * Id of the thread that created the instance, or -1 when there is none. getInstance and
     * checkThread compare the current thread against it, and destroy() resets it.
     */
    private static volatile long mThreadId = -1;

    private String apiUrl;
    /**
     * Stays null when apiUrl is null or has no '/' after position 8.
     */
    private String uploadLogURL;
    private HandlerThread apiThread;
    private Handler apiThreadHandler;
    /**
     * Bound to the looper of the thread that called init(). checkThread makes that the creator
     * thread, so every listener callback runs there.
     */
    private Handler callerHandler;
    private MobileStitchParams mobileStitchParams;
    private float minIouThreshold;
    private float maxIouThreshold;
    private float nmsIouThreshold;
    private int retryTimes;

    /**
     * Read and changed only on the creator thread: register and unregister check the thread, and
     * dispatch happens on callerHandler.
     */
    private volatile List<MobileStitchAPIListener> apiListeners;
    /**
     * Set true only when callerHandler handles the prepared message, and set false by destroy().
     * The api thread's polling loops read it to stop waiting.
     */
    private volatile boolean initialized;
    /**
     * Written on the api thread by the first init() runnable, or directly by
     * initMobileStitchParamsOnly. It is read on both threads.
     */
    private volatile String workDirPath;

    /**
     * Both constructors are reached only through getInstance, and each loads the native library
     * via initInternal.
     */
    private MobileStitchAPI(String ak, String sk, String apiUrl) {
        super(ak, sk, null);
        initInternal(apiUrl);
    }

    private MobileStitchAPI(String ak, String sk, String apiUrl, int connectTimeoutMillis) {
        super(ak, sk, null, connectTimeoutMillis);
        initInternal(apiUrl);
    }

    /**
     * A timeout of -1 selects the constructor that leaves the connect timeout to AbstractApi.
     */
    public static MobileStitchAPI getInstance(String ak, String sk, String apiUrl) {
        return getInstance(ak, sk, apiUrl, -1);
    }

    /**
     * The thread check runs before creation, so a call from a thread other than the creator throws
     * even when an instance exists. Once created, the instance is returned as is, and the
     * arguments of later calls are not used.
     */
    public static MobileStitchAPI getInstance(String ak, String sk,
                                              String apiUrl, int connectTimeoutMillis) {
        LogEx.w("SingleInstanceMobileStitchAPI", "getInstance.mThreadId=",mThreadId,"currentThreadId=",Thread.currentThread().getId());
        if (mThreadId != -1 && mThreadId != Thread.currentThread().getId()){
            throw new RuntimeException("Only one instance of MobileStitchAPI on one thread is allowed, please destroy the old one");
        }
        if (instance == null) {
            synchronized (MobileStitchAPI.class) {
                if (instance == null) {
                    // Recorded inside the lock, together with creation, so the first thread to
                    // create the instance becomes the only one allowed to call it.
                    mThreadId = Thread.currentThread().getId();
                    if(connectTimeoutMillis == -1) {
                        instance = new MobileStitchAPI(ak, sk, apiUrl);
                    }else{
                        instance = new MobileStitchAPI(ak, sk, apiUrl, connectTimeoutMillis);
                    }
                }
            }
        }
        return instance;
    }

    private void checkInitialized() {
        if(!initialized) {
            throw new RuntimeException("Please initialize api first by calling init()");
        }
    }

    /**
     * After destroy() mThreadId is -1, which no thread id matches, so every guarded call throws
     * until getInstance is called again.
     */
    private void checkThread() {
        if (mThreadId != Thread.currentThread().getId()){
            throw new RuntimeException("APIs can only be invoked on the thread that created this instance: "+mThreadId+"|"+Thread.currentThread().getId());
        }
    }

    private void checkThreadAndInitialized() {
        checkThread();
        checkInitialized();
    }

    /**
     * Returns at once; the CompareResult arrives later through onImagesCompared. The Bitmap is
     * handed to the api thread by reference and must stay usable until then. firstFrame travels as
     * arg1, 1 or 0.
     */
    public void compareImages(Bitmap imageBitmap, boolean firstFrame) {
        checkThreadAndInitialized();
        sendMessageToHandler(apiThreadHandler, MESSAGE_API_INVOKE_COMPARE, imageBitmap, firstFrame ? 1 : 0);
    }

    private CompareResult compareImagesInternal(Bitmap imageBitmap, boolean firstFrame) {
        int indexOfNow = mobileStitchParams.getIndexOfNow();
        // indexOfNow is the index the next photo will get, so 1 or less means no photo is stored
        // yet. The result is then DIRECTION_UNKNOWN but marked valid, so nothing is corrected
        // later.
        if (indexOfNow <= 1) {
            CompareResult compareResult = new CompareResult(DIRECTION_UNKNOWN, CompareResult.OVERLAP_CORRECT, false);
            compareResult.setDirectionValid(true);
            return compareResult;
        }

        // Compares against the latest stored photo. For example, indexOfNow 4 gives "3.bmp" in
        // workDirPath.
        String lastTakenImageName = (indexOfNow - 1) + ".bmp";
        try {
            JniParam jniParam = new JniParam();
            jniParam.put("isFirst", firstFrame);
            jniParam.put("minIOUThreshold", minIouThreshold); // min IOU threshold, default is 0.3
            jniParam.put("maxIOUThreshold", maxIouThreshold); // max IOU threshold, default is 0.7
            jniParam.put("lastTakeImgName", lastTakenImageName);

            CompareResult compareResult = ImageJni.compareImages(workDirPath, imageBitmap, jniParam);

            if (mobileStitchParams == null) {
                logger.warning("compareImagesInternal mobileStitchParams == null");
                return new CompareResult(DIRECTION_UNKNOWN, CompareResult.OVERLAP_TOO_FAR, false);
            }

            // Valid only when the native direction appears in the configured list. An invalid
            // direction is replaced later by correctDirection during stitching.
            List<Integer> validDirections = mobileStitchParams.getValidDirection();
            if (validDirections.contains(compareResult.getDirection())) {
                compareResult.setDirectionValid(true);
            } else {
                compareResult.setDirectionValid(false);
            }

            // A first frame turns direction checking off regardless of validity.
            if (firstFrame) {
                compareResult.setCheckDirection(false);
            }
            logger.info("Compared with " + lastTakenImageName + ", firstFrame=" + firstFrame + ", direction=" + compareResult.getDirection()
                    + ", validDirection=" + compareResult.isDirectionValid() + ", checkDirection=" + compareResult.needCheckDirection()
                    + ", overlap=" + compareResult.getOverlapStatus());

            return compareResult;
        } catch (StitchException e) {
            logger.severe("Compare images failed: " + e.getMessage());
        }

        return new CompareResult(DIRECTION_UNKNOWN, CompareResult.OVERLAP_TOO_FAR, false);
    }

    /**
     * Missing keys read as -1, which every setter ignores, so those thresholds keep their current
     * values. A null or empty bundle changes nothing; its setter calls with -1 are no-ops, not
     * resets. Because init() restores defaults, values set before init() are overwritten. A
     * wrong-thread RuntimeException from the setters is caught and logged. Example: a bundle
     * holding only MaxIouThreshold 0.8 sets max to 0.8 and leaves min and NMS alone.
     */
    public void configIt(final Bundle it) {
        try {
            //noinspection ConstantConditions
            if (it == null || it.size() == 0) {
                setMinIouThreshold(-1);
                setMaxIouThreshold(-1);
                setNmsIouThreshold(-1);
                return;
            }
            final float minIouThreshold = it.getFloat("MinIouThreshold", -1);
            final float maxIouThreshold = it.getFloat("MaxIouThreshold", -1);
            final float nmsIouThreshold = it.getFloat("NmsIouThreshold", -1);
            LogEx.i("MobileStitchAPI", "configIt", "min-max=", minIouThreshold, maxIouThreshold, "NmsIouThreshold=", nmsIouThreshold);
            setMinIouThreshold(minIouThreshold);
            setMaxIouThreshold(maxIouThreshold);
            setNmsIouThreshold(nmsIouThreshold);
        }catch (Exception e){
            LogEx.w("MobileStitchAPI", "configIt", e);
        }
    }

    /**
     * Relies on the valid-direction list having at least one entry. An invalid direction becomes
     * the first allowed one, and checkDirection is set so callers can tell it was forced. This
     * mutates the CompareResult object passed to stitchImage.
     */
    private void correctDirection(CompareResult compareResult) {
        if (compareResult.isDirectionValid()) {
            return;
        }

        List<Integer> validDirections = mobileStitchParams.getValidDirection();
        logger.info("Direction corrected: " + compareResult.getDirection() + "->" + validDirections.get(0));
        compareResult.setDirection(validDirections.get(0));
        compareResult.setCheckDirection(true);
        compareResult.setDirectionValid(true);
    }

    /**
     * Runs on the api thread during the first init(). A failure to create position.json is
     * rethrown as a RuntimeException out of the posted Runnable.
     */
    private void createDirectoriesAndFiles() {
        if(TextUtils.isEmpty(workDirPath)) {
            logger.warning("Create dirs and files skipped");
            return;
        }

        FileUtil.makeDir(workDirPath);
        FileUtil.makeDir(workDirPath + "/" + DIR_NAME_GUIDE);
        FileUtil.makeDir(workDirPath + "/" + DIR_NAME_STITCH);
        FileUtil.makeDir(workDirPath + "/" + DIR_NAME_JSON);
        FileUtil.makeDir(workDirPath + "/" + DIR_NAME_FULL_IMAGE);
        try {
            FileUtil.createFile(workDirPath + "/" + POSITION_INFO_FILENAME);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Create position.json failed: " + e.getMessage());
        }
        logger.info("Create dirs and files succeed");
    }

    /**
     * Can be called from any thread. Pending messages are dropped, the handlers are nulled so
     * later sendMessageToHandler calls are silently ignored, and the singleton is reset so
     * getInstance can start afresh. A stitch that is still polling sees initialized false and
     * returns a failed result, which is then discarded.
     */
    public synchronized void destroy() {
        LogEx.d("MobileStitchAPI", "destroy", "start", "apiThread.isAlive=", apiThread != null && apiThread.isAlive());
        if (apiThreadHandler != null) {
            // A null token removes every pending message and posted Runnable on the api thread, so
            // queued compares, stitches or merges never run.
            apiThreadHandler.removeCallbacksAndMessages(null);
            apiThreadHandler = null;
        }

        if (callerHandler != null) {
            callerHandler.removeCallbacksAndMessages(null);
            callerHandler = null;
        }

        if (apiThread != null) {
            boolean success;
            int quitMayBeLockedCount = 0;
            // Up to three quitSafely attempts while the thread is alive; each returns false when
            // no looper can be obtained. quit() is the last resort, and a second false is only
            // logged.
            do {
                quitMayBeLockedCount++;
                success = apiThread.quitSafely();
            } while (quitMayBeLockedCount < 3 && apiThread.isAlive() && !success);
            if (!success) {
                success = apiThread.quit();
                if (!success) {
                    logger.severe("apiThread does not successfully finished");
                }
            }
            apiThread = null;
        }

        if (apiListeners != null) {
            apiListeners.clear();
            apiListeners = null;
        }

        initialized = false;
        mobileStitchParams = null;
        instance = null;
        mThreadId = -1;
        LogEx.d("MobileStitchAPI", "destroy", "end");
    }

    /**
     * Sends one DetectionRequest per image, with 1-based indices matching the file numbering, and
     * blocks the api thread on a shared latch. await returns once each DetectAPIResponseListener
     * has counted it down. For example, 3 paths give a latch of 3 and indices 1 to 3. An interrupt
     * is logged and the listeners are returned as they stand.
     */
    private List<DetectAPIResponseListener> detect(List<String> imagePaths) throws IOException, ApiResponseException, ApiRequestException {
        // The access token goes in the query string, so each call of detect fetches it from
        // tokenHolder.
        String requestUrl = apiUrl + "?access_token=" + tokenHolder.getToken() + "&flag=1";
        CountDownLatch latch = new CountDownLatch(imagePaths.size());
        List<DetectAPIResponseListener> listeners = new ArrayList<>();

        for (int i = 0; i < imagePaths.size(); i++) {
            DetectionRequest request = new DetectionRequest(i + 1);
            request.setImgFilepath(imagePaths.get(i));
            request.setRequestUrl(requestUrl);
            DetectAPIResponseListener listener = new DetectAPIResponseListener(request, latch, callerHandler, this,
                    workDirPath + "/" + DIR_NAME_JSON, retryTimes);
            listeners.add(listener);
            post(request, listener);
        }
        logger.info("Sent requests");

        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.severe(e.getMessage());
        }

        logger.info("Responses returned");
        return listeners;
    }

    /**
     * Walks numbered entries 1, 2, 3 and so on directly in workDirPath. For each it prefers
     * full_image/i.jpg and falls back to i.bmp, stopping at the first number lacking the entry or
     * both images. Example: entries 1 to 3 exist, 2 has only 2.bmp and 3 has neither, which yields
     * [1.jpg path, 2.bmp path].
     */
    private List<String> getImagePaths() {
        String npySavePath = workDirPath + "/";
        String fullImgPath = workDirPath + "/" + DIR_NAME_FULL_IMAGE + "/";
        List<String> allImagePaths = new ArrayList<>();

        int i = 1;
        while (new File(npySavePath + i).exists()) {
            File fullImg = new File(fullImgPath + i + ".jpg");
            if (!fullImg.exists()) {
                fullImg = new File(npySavePath + i + ".bmp");
            }

            if (!fullImg.exists()) {
                break;
            }
            allImagePaths.add(fullImg.getAbsolutePath());
            i++;
        }

        return allImagePaths;
    }

    /**
     * Must be called on the creator thread, on a thread with a Looper, since callerHandler binds
     * to it. Thresholds and the retry count go back to their defaults on every call. The branch
     * depends on initialized, which becomes true only when the prepared message is handled on the
     * caller thread. A later init() therefore keeps the original workDirPath and only re-sends the
     * prepared callback.
     */
    public void init(final String workDirPath) {
        checkThread();
        if (TextUtils.isEmpty(workDirPath)) {
            throw new IllegalArgumentException("workDirPath mustn't be null");
        }
        retryTimes = DEF_MAX_DETECT_RETRY_TIMES;
        minIouThreshold = DEF_MIN_IOU_THRESHOLD;
        maxIouThreshold = DEF_MAX_IOU_THRESHOLD;
        nmsIouThreshold = DEF_NMS_IOU_THRESHOLD;

        initCallerHandler();
        initAPIThreadHandler();

        if (!initialized) {// first init
            logger.info("First initialization");
            apiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Assigned first on the api thread, so the directory creation and every later
                    // api-thread task see the path.
                    MobileStitchAPI.this.workDirPath = workDirPath;
                    createDirectoriesAndFiles();
                    mobileStitchParams = new MobileStitchParams(workDirPath, workDirPath + "/" + POSITION_INFO_FILENAME);
                    // arg1 is the latest stored index, one less than indexOfNow. For example,
                    // indexOfNow 4 reports 3 photos.
                    sendMessageToHandler(callerHandler, MESSAGE_CALLER_API_PREPARED, mobileStitchParams.getLatestPhotoPosition(), mobileStitchParams.getIndexOfNow() - 1);
                }
            });
        } else {
            logger.info("Not first initialization");
            apiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendMessageToHandler(
                            callerHandler,
                            MESSAGE_CALLER_API_PREPARED,
                            mobileStitchParams.getLatestPhotoPosition(),
                            mobileStitchParams.getIndexOfNow() - 1);
                }
            });
        }
    }

    /**
     * Creates the api thread only once. Every internal operation runs on this single looper in the
     * order posted, so a merge that blocks in detect() delays any compare or stitch queued behind
     * it.
     */
    private void initAPIThreadHandler() {
        if (apiThreadHandler != null) {
            return;
        }
        apiThread = new HandlerThread("MobileStitchAPI");
        apiThread.start();
        apiThreadHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_API_INVOKE_COMPARE:
                        Bitmap imageBitmap = (Bitmap) msg.obj;
                        boolean firstFrame = msg.arg1 == 1;
                        CompareResult compareResult = compareImagesInternal(imageBitmap, firstFrame);
                        sendMessageToHandler(callerHandler, MESSAGE_CALLER_COMPARE_IMAGE_COMPLETED, compareResult);
                        break;
                    case MESSAGE_API_INVOKE_STITCH:
                        CompareResult compareResultStitch = (CompareResult) msg.obj;
                        MobileStitchResult result;
                        try {
                            result = stitchImagesInternal(compareResultStitch);
                        } catch (StitchException e) {
                            result = new MobileStitchResult(
                                    false,
                                    -1,
                                    mobileStitchParams.getIndexOfNow() - 1,
                                    workDirPath + "/" + STITCH_THUMBNAIL_FILENAME,
                                    null);
                            logger.severe("Stitch images failed: " + e.getMessage());
                        }
                        sendMessageToHandler(callerHandler, MESSAGE_CALLER_STITCH_IMAGE_COMPLETED, result);
                        break;
                    case MESSAGE_API_NOTIFY_DELETION:
                        // arg1 carries the value removeLatestPhotoInfo returned, and the position
                        // is read after the removal.
                        int latestIndex = notifyLatestPhotoDeletionInternal();
                        int[] latestPhotoPosition = mobileStitchParams.getLatestPhotoPosition();
                        sendMessageToHandler(callerHandler, MESSAGE_CALLER_DEL_CONFIRMED, latestPhotoPosition, latestIndex);
                        break;
                    case MESSAGE_API_MERGE_DETECT_RESULTS:
                        MergeResult mergeResult = mergeDetectResultsInternal();
                        sendMessageToHandler(callerHandler, MESSAGE_CALLER_DETECTED_RESULTS_MERGED, mergeResult);
                        break;
                    // Unknown codes return false so the Handler falls back to its own
                    // handleMessage.
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    private void initCallerHandler() {
        if (callerHandler != null) {
            return;
        }
        // Each loop re-checks apiListeners on every step because a listener callback may call
        // destroy(), which nulls the list, or may register or unregister, which changes its size.
        callerHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_CALLER_API_PREPARED:
                        if (apiListeners != null) {
                            int[] snapshot = (int[]) msg.obj;
                            int latestIndex = msg.arg1;
                            for (int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onAPIPrepared(latestIndex, snapshot);
                            }
                        }
                        // Set only after all listeners have run, so compareImages or stitchImage
                        // called from inside onAPIPrepared still fails checkInitialized.
                        initialized = true;
                        break;
                    case MESSAGE_CALLER_COMPARE_IMAGE_COMPLETED:
                        if (apiListeners != null) {
                            CompareResult compareResult = (CompareResult) msg.obj;
                            for (int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onImagesCompared(compareResult);
                            }
                        }
                        break;
                    case MESSAGE_CALLER_STITCH_THUMBNAIL_GENERATED:
                        if (apiListeners != null) {
                            for (int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                // Listeners receive only the file name; the file itself is
                                // workDirPath plus "/" plus this name. The full-image case below
                                // works the same way.
                                apiListeners.get(i).onStitchThumbnailGenerated(STITCH_THUMBNAIL_FILENAME);
                            }
                        }
                        break;
                    case MESSAGE_CALLER_STITCH_FULL_GENERATED:
                        if (apiListeners != null) {
                            for (int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onStitchFullImageGenerated(STITCH_FULL_IMG_FILENAME);
                            }
                        }
                        break;
                    case MESSAGE_CALLER_STITCH_IMAGE_COMPLETED:
                        if (apiListeners != null) {
                            MobileStitchResult stitchResult = (MobileStitchResult) msg.obj;
                            for (int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onStitchCompleted(stitchResult);
                            }
                        }
                        break;
                    case MESSAGE_CALLER_DEL_CONFIRMED:
                        if(apiListeners != null) {
                            int[] latestPhotoPosition = (int[]) msg.obj;
                            int latestIndex = msg.arg1;
                            for(int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onDeletionConfirmed(latestIndex, latestPhotoPosition);
                            }
                        }
                        break;
                    case MESSAGE_CALLER_DETECTED_RESULTS_MERGED:
                        if (apiListeners != null) {
                            MergeResult mergeResult = (MergeResult) msg.obj;
                            for(int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onDetectedResultsMerged(mergeResult);
                            }
                        }
                        break;
                    case MESSAGE_CALLER_ON_MERGE_PROGRESS_UPDATE:
                        if (apiListeners != null) {
                            int progress = msg.arg1;
                            for(int i = 0; apiListeners != null && i < apiListeners.size(); i++) {
                                apiListeners.get(i).onDetectProgressUpdated(progress);
                            }
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    private void initInternal(String apiUrl) {
        initialized = false;
        this.apiUrl = apiUrl;
        ImageJni.load();
        if (apiUrl != null) {
            int index = apiUrl.indexOf('/', 8);
            if (index > -1) {
                uploadLogURL = apiUrl.substring(0, index) + UPLOAD_LOG_URL_PATH;
            }
        }
    }

    /**
     * Sets only the path and the params on the calling thread, with no thread check, handlers,
     * directories or initialized flag. The async methods still throw, but mergeDetectResultsJson
     * needs only these two fields.
     */
    public void initMobileStitchParamsOnly(String workDirPath){
        this.workDirPath = workDirPath;
        mobileStitchParams = new MobileStitchParams(workDirPath, workDirPath + "/" + POSITION_INFO_FILENAME);
    }

    /**
     * The result arrives through onDetectedResultsMerged.
     */
    public void mergeDetectResults() {
        checkThreadAndInitialized();
        sendMessageToHandler(apiThreadHandler, MESSAGE_API_MERGE_DETECT_RESULTS, null);
    }

    /**
     * Codes: 1 means no images, 2 means detect() threw, 3 means a request failed (the last failure
     * wins), 4 means the native merge failed with no earlier error. After a detect error it still
     * merges the responses it has, uploads the log and attaches the corrected JSON to the error
     * result.
     */
    private MergeResult mergeDetectResultsInternal() {
        Map<String, JSONObject> detectResults = new HashMap<>();
        List<String> imagePaths = getImagePaths();

        logger.info("Detecting " + imagePaths.size() + " images");
        if (imagePaths.size() == 0) {
            return new MergeResult(1, "No images to detect");
        }

        // Returned as is when non-empty. Stitching and deletion both delete this cache, so it is
        // reused only while the set of photos is unchanged.
        File correctSkuFile = new File(workDirPath + "/" + DIR_NAME_JSON + "/corrected_sku.json");
        String savedCorrectedSkuJsonString = null;
        if (correctSkuFile.exists()) {
            try {
                savedCorrectedSkuJsonString = FileUtil.readJsonFile(correctSkuFile.getAbsolutePath());
                logger.info("Reused corrected sku info");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(savedCorrectedSkuJsonString)) {
            return new MergeResult(savedCorrectedSkuJsonString);
        }

        MergeResult mergeResult = null;

        try {
            List<DetectAPIResponseListener> allDetectListeners = detect(imagePaths);
            // Failed requests are left out of detectResults, which is keyed by the 1-based index
            // as a string. For example, with 3 images where 2 fails, the keys are "1" and "3" and
            // the code is 3.
            for (int i = 0; i < allDetectListeners.size(); i++) {
                DetectAPIResponseListener detectAPIResponseListener = allDetectListeners.get(i);
                if (detectAPIResponseListener.getException() != null) {
                    mergeResult = new MergeResult(3,
                            "Call detect API failed: " + detectAPIResponseListener.getException().getMessage());
                } else {
                    detectResults.put(String.valueOf(detectAPIResponseListener.getRequest().getIndex()), detectAPIResponseListener.getResponse());
                }
            }
        } catch (IOException | ApiResponseException | ApiRequestException e) {
            mergeResult = new MergeResult(2,
                    "Call detect API failed: " + e.getClass() + "|" + e.getMessage());
        }
        logger.info("Detected " + detectResults.size() + " images");

        JniParam mergeParam = mobileStitchParams.generateJniParamForMerge();
        mergeParam.put("nmsIouThreshold", nmsIouThreshold);
        String mergeInputStr = new JSONObject(detectResults).toString();
        try {
            // Write failures of the merge input are only logged and do not stop the merge.
            writeToJsonDir("det_info.json", mergeInputStr);
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }

        // If the native merge throws, this keeps its earlier value, which is what the result
        // carries.
        String correctedSkuJsonStr = savedCorrectedSkuJsonString;
        try {
            correctedSkuJsonStr = ImageJni.mergeResults(workDirPath, mergeInputStr, mergeParam);
            writeToJsonDir("corrected_sku.json", correctedSkuJsonStr);
        } catch (StitchException e) {
            if (mergeResult == null) {
                mergeResult = new MergeResult(4,
                        "Merge failed: " + e.getMessage());
            }
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }

        logger.info("SKU corrected");

        // uploadLog logs failures of post itself; only exceptions raised before posting reach this
        // catch.
        try {
            uploadLog(correctedSkuJsonStr, detectResults);
            logger.info("Log uploaded");
        } catch (IOException | ApiResponseException e) {
            logger.severe(e.getClass().getSimpleName() + "|" + e.getMessage());
        }

        if (mergeResult == null) {
            mergeResult = new MergeResult(correctedSkuJsonStr);
        } else {
            mergeResult.setCorrectedSKUJson(correctedSkuJsonStr);
        }

        return mergeResult;
    }

    /**
     * Synchronous on the calling thread, with no thread or init check. It needs mobileStitchParams
     * and workDirPath set, through init() or initMobileStitchParamsOnly. The caller supplies
     * responses keyed by image index. A native merge failure or a failed write of
     * corrected_sku.json is rethrown as an Exception, while a failed write of det_info.json is
     * only logged.
     */
    public String mergeDetectResultsJson(Map<String, JSONObject> detectResults) throws Exception{
        logger.info("Detected " + detectResults.size() + " images");

        JniParam mergeParam = mobileStitchParams.generateJniParamForMerge();
        mergeParam.put("nmsIouThreshold", nmsIouThreshold);
        String mergeInputStr = new JSONObject(detectResults).toString();
        try {
            writeToJsonDir("det_info.json", mergeInputStr);
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }

        String correctedSkuJsonStr = "";
        try {
            correctedSkuJsonStr = ImageJni.mergeResults(workDirPath, mergeInputStr, mergeParam);
            writeToJsonDir("corrected_sku.json", correctedSkuJsonStr);
        } catch (StitchException e) {
            throw new Exception("Merge failed: " + e.getMessage());
        } catch (IOException e) {
            logger.severe(e.getMessage());
            throw new Exception("Merge failed: " + e.getMessage());
        }

        logger.info("SKU corrected");

        return correctedSkuJsonStr;
    }

    /**
     * The result arrives through onDeletionConfirmed.
     */
    public void notifyLatestPhotoDeletion() {
        checkThreadAndInitialized();
        sendMessageToHandler(apiThreadHandler, MESSAGE_API_NOTIFY_DELETION, null);
    }

    /**
     * Deletes the latest photo. For example, indexOfNow 4 removes full_image/3.jpg and 3.bmp. The
     * broadcast is sent before the file is deleted, and the position entry is removed before the
     * files go. The cached corrected_sku.json is dropped so the next merge recomputes. With both
     * images gone, getImagePaths stops at this index even if the numbered entry remains.
     */
    private int notifyLatestPhotoDeletionInternal() {
        int latestIndex = mobileStitchParams.getIndexOfNow() - 1;
        String targetPath = workDirPath + "/" + DIR_NAME_FULL_IMAGE + "/" + latestIndex + ".jpg";
        TakePhotoHelper.sendBroadcastWhenPhotoDeleted(targetPath);

        int newIndexOfNow = mobileStitchParams.removeLatestPhotoInfo();

        // delete sku result file
        FileUtil.deleteFile(workDirPath + "/" + DIR_NAME_JSON + "/corrected_sku.json");

        logger.info("File deleted: " + targetPath + " | Result=" + FileUtil.deleteFile(targetPath));

        // delete bmp file
        String bmpPath = workDirPath + "/" + latestIndex + ".bmp";
        logger.info("File deleted: " + bmpPath + " | Result=" + FileUtil.deleteFile(bmpPath));
        return newIndexOfNow;
    }

    /**
     * Creator thread only. Duplicates, matched with equals, are skipped, and the list is created
     * on first use.
     */
    public void registerListener(MobileStitchAPIListener listener) {
        checkThread();
        if (listener == null) {
            logger.warning("Register listener skipped: listener=null");
            return;
        }

        if (apiListeners == null) {
            apiListeners = new ArrayList<>();
        } else if (apiListeners.contains(listener)) {
            logger.warning("Register listener skipped: the listener has already registered, listener=" + listener);
            return;
        }

        apiListeners.add(listener);
        logger.info("Registered listener");
    }

    /**
     * A null handler, as after destroy(), drops the message silently. Messages come from the
     * Handler's pool via obtainMessage.
     */
    private void sendMessageToHandler(Handler handler, int what, Object obj) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        message.obj = obj;
        handler.sendMessage(message);
    }

    private void sendMessageToHandler(Handler handler, int what, Object obj, int arg1) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        message.obj = obj;
        message.arg1 = arg1;
        handler.sendMessage(message);
    }

    /**
     * Values outside 0 to 1 inclusive are ignored, which is how configIt's -1 leaves a threshold
     * unchanged. The same rule applies to the other IoU setters.
     */
    public void setMaxIouThreshold(float maxIouThreshold) {
        checkThread();
        if (0 <= maxIouThreshold && maxIouThreshold <= 1) {
            this.maxIouThreshold = maxIouThreshold;
        }
    }

    /**
     * Zero or negative values are ignored. The count is given to each DetectAPIResponseListener in
     * detect().
     */
    public void setMaxRetryTimes(int retryTimes) {
        checkThread();
        if (retryTimes > 0) {
            this.retryTimes = retryTimes;
        }
    }

    public void setMinIouThreshold(float minIouThreshold) {
        checkThread();
        if (0 <= minIouThreshold && minIouThreshold <= 1) {
            this.minIouThreshold = minIouThreshold;
        }
    }

    public void setNmsIouThreshold(float nmsIouThreshold) {
        checkThread();
        if (0 <= nmsIouThreshold && nmsIouThreshold <= 1) {
            this.nmsIouThreshold = nmsIouThreshold;
        }
    }

    /**
     * Returns at once. Listeners then get onStitchThumbnailGenerated, onStitchFullImageGenerated
     * and onStitchCompleted in that order, or only onStitchCompleted on failure.
     */
    public void stitchImage(CompareResult compareResult) {
        checkThreadAndInitialized();
        sendMessageToHandler(apiThreadHandler, MESSAGE_API_INVOKE_STITCH, compareResult);
    }

    /**
     * Stitches now.jpg in as photo number indexOfNow. It checks the preconditions, forces a valid
     * direction, builds direction-specific native params, clears the SKU cache, runs the native
     * stitch, then waits on files before recording the photo's position. Success means
     * appendPhotoInfo returned the index that was stitched: newIndex 4 and an append result of 4
     * give true.
     */
    private MobileStitchResult stitchImagesInternal(CompareResult compareResult) throws StitchException {
        String imageNowPath = workDirPath + "/" + IMAGE_NAME_NOW;
        if (!new File(imageNowPath).exists()) {
            throw new StitchException("Invoke failed: now.jpg doesn't exist");
        }

        if (compareResult == null) {
            throw new StitchException("Invoke failed: compareResult is null");
        }

        correctDirection(compareResult);

        JniParam jniParam = mobileStitchParams.generateJniParamForStitch(compareResult.getDirection());

        if (jniParam == null) {
            throw new StitchException("Invoke failed: stitchImage");
        }

        // delete sku result file
        FileUtil.deleteFile(workDirPath + "/" + DIR_NAME_JSON + "/corrected_sku.json");

        int newIndex = mobileStitchParams.getIndexOfNow();
        float score = ImageJni.stitchImages(workDirPath, newIndex, jniParam);
        // Sent as soon as the native call returns, for the numbered full-size image of the new
        // photo.
        TakePhotoHelper.sendBroadcastWhenPhotoTaken(workDirPath + "/" + DIR_NAME_FULL_IMAGE + "/" + newIndex + ".jpg");
        String stitchCompletedFlagFilePath = workDirPath + "/" + STITCH_COMPLETED_FLAG_FILENAME;
        File stitchCompletedFlagFile = new File(stitchCompletedFlagFilePath);
        // The native call writes the thumbnail and this flag file, and the api thread polls for
        // the flag every 100 ms with no timeout. An interrupt or destroy ends the polling with a
        // failed result.
        while (!stitchCompletedFlagFile.exists()) {
            if (!initialized) {
                // The photo has not been appended yet, so the latest index reported is still
                // newIndex - 1.
                return new MobileStitchResult(false, -1, newIndex - 1, workDirPath + "/" + STITCH_THUMBNAIL_FILENAME, null);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new MobileStitchResult(false, -1, newIndex - 1, workDirPath + "/" + STITCH_THUMBNAIL_FILENAME, null);
            }
        }
        logger.info("Thumbnail generated");

        // The position is recorded only after the completion flag appears, so an abandoned stitch
        // leaves no position entry. The coordinates are read from jniParam's positionNowX and
        // positionNowY keys.
        int indexOfNow = mobileStitchParams.appendPhotoInfo(new int[]{jniParam.getInt("positionNowX"), jniParam.getInt("positionNowY")});

        sendMessageToHandler(callerHandler, MESSAGE_CALLER_STITCH_THUMBNAIL_GENERATED, null);

        String stitchFullImgPath = workDirPath + "/" + STITCH_FULL_IMG_FILENAME;
        File stitchFullImg = new File(stitchFullImgPath);
        // Same 100 ms poll, this time for the full stitched image. The thumbnail
        // callback above has already gone out by now, so listeners may see the thumbnail well
        // before the completion result.
        while (!stitchFullImg.exists()) {
            if (!initialized) {
                // The position is already appended by now, so the failure reports the new
                // indexOfNow and the native score.
                return new MobileStitchResult(false, score, indexOfNow, workDirPath + "/" + STITCH_THUMBNAIL_FILENAME, null);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new MobileStitchResult(false, score, indexOfNow, workDirPath + "/" + STITCH_THUMBNAIL_FILENAME, null);
            }
        }

        logger.info("Full stitched image generated");
        sendMessageToHandler(callerHandler, MESSAGE_CALLER_STITCH_FULL_GENERATED, null);
        MobileStitchResult result = new MobileStitchResult(
                indexOfNow == newIndex,
                score,
                indexOfNow,
                workDirPath + "/" + STITCH_THUMBNAIL_FILENAME,
                workDirPath + "/" + STITCH_FULL_IMG_FILENAME
        );

        return result;
    }

    /**
     * Creator thread only. Removal uses equals, and a listener that was never registered is a
     * no-op.
     */
    public void unRegisterListener(MobileStitchAPIListener listener) {
        checkThread();
        if (listener == null) {
            logger.warning("Unregister listener skipped: listener=null");
            return;
        }

        if (apiListeners == null) {
            return;
        }

        apiListeners.remove(listener);
        logger.info("Unregistered listener");
    }

    /**
     * The log carries the corrected SKU JSON, the raw detection responses, the photo position map
     * and the thumbnail path. The URL is rebuilt with a fresh token each time.
     */
    private void uploadLog(String correctedSkuJsonStr, Map<String, JSONObject> detectResponses) throws IOException, ApiResponseException {
        UploadLogRequest uploadLogRequest = new UploadLogRequest(
                correctedSkuJsonStr,
                detectResponses,
                workDirPath,
                mobileStitchParams.getPhotoPositionMap(),
                workDirPath + "/" + STITCH_THUMBNAIL_FILENAME,
                apiUrl);

        // Whole seconds. For example, 12345678 ms gives 12345.
        uploadLogRequest.setStitchedTime(System.currentTimeMillis() / 1000);
        uploadLogRequest.setRequestUrl(uploadLogURL + "?access_token=" + tokenHolder.getToken());

        UploadLogResponse uploadLogResponse = new UploadLogResponse(uploadLogRequest);
        try {
            post(uploadLogRequest, uploadLogResponse);
            logger.info("Uploaded log");
        } catch (ApiRequestException | IOException | ApiResponseException e) {
            logger.severe(e.getClass().getSimpleName() + "|" + e.getMessage());
        }
    }

    /**
     * Writes to json_path/fileName under workDirPath. The IOException is left to the caller, which
     * decides whether it is fatal.
     */
    private void writeToJsonDir(String fileName, String content) throws IOException {
        String path = workDirPath + "/" + DIR_NAME_JSON + "/" + fileName;
        logger.info("Write to: " + path);
        FileUtil.writeFileContent(path, content);
    }

    /**
     * Every callback runs on the looper of the thread that called init(). Path parameters receive
     * bare file names, and onDetectProgressUpdated receives the progress message's arg1.
     */
    public interface MobileStitchAPIListener {
        void onAPIPrepared(int latestIndex, int[] latestPhotoPosition);

        void onDeletionConfirmed(int latestIndex, int[] latestPhotoPosition);

        void onDetectProgressUpdated(int imageCount);

        void onDetectedResultsMerged(MergeResult mergeResult);

        void onImagesCompared(CompareResult compareResult);

        void onStitchCompleted(MobileStitchResult result);

        void onStitchFullImageGenerated(String stitchFullImgFilePath);

        void onStitchThumbnailGenerated(String stitchThumbnailFilePath);
    }
}
