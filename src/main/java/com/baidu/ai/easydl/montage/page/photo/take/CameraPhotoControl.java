/*
 * Drives the back camera through Camera2 for photo capture. The constructor starts a background
 * HandlerThread and posts work to it that builds a PhotoImageAvailableListener and waits for the
 * TextureView surface. setup then picks the camera and preview size, sends the crop size to
 * uiHandler, starts the sensors and opens the camera. The open callback starts a session that
 * streams frames to both the TextureView and a YUV ImageReader. status and isSetup are shared
 * between threads, and release sets status so that pending steps stop early.
 */
package com.baidu.ai.easydl.montage.page.photo.take;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.baidu.ai.easydl.montage.page.photo.IHandlerConst;
import com.baidu.ai.easydl.montage.page.photo.mobilestitch.MobileStitchViewPresenter;
import com.baidu.ai.easydl.montage.utils.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fentalio.ai.AndroidUtilLogEx;
import net.fentalio.framework.exception.LogEx;

/**
 * Implements IHandlerConst for the MESSAGE_DECIDE_PREVIEW_SIZE and MESSAGE_PREVIEW_PREPARED codes
 * it sends to uiHandler.
 */
class CameraPhotoControl implements IHandlerConst {
    private static final String TAG = "CameraPhotoControl";

    /**
     * Background looper thread; camera state callbacks, session callbacks, image callbacks and
     * repeating requests in this class are all delivered through mBackgroundHandler, which is
     * bound to its looper.
     */
    protected HandlerThread mBackgroundThread;
    protected Handler mBackgroundHandler;

    /**
     * TextureView size in pixels, set from the view or the surface callback before setup runs;
     * choosePreviewSize and PhotoCropSize both read it.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected Handler uiHandler;
    protected TextureView mTextureView;
    protected volatile CameraPhotoSensor sensor;
    protected PhotoImageAvailableListener imageAvailableListener;
    //The photo Surface
    protected ImageReader mImageReader;
    //The preview Surface
    private Surface mPreviewSurface;
    /**
     * Moves from INIT to SURFACE_READY when the texture is usable, to SURFACE_OPENED once the
     * camera opens, and to SURFACE_RELEASED after release; volatile because the UI and background
     * threads both read and write it.
     */
    protected volatile int status = STATUS_INIT;
    protected static final int STATUS_INIT = 0;
    protected static final int STATUS_SURFACE_READY = 1;
    protected static final int STATUS_SURFACE_OPENED = 2;
    protected volatile CameraDevice camera;
    protected volatile CameraCaptureSession mPreviewSession;
    /**
     * Set by the first setup call that passes the status check, so the two surface-ready paths
     * cannot open the camera twice; nothing resets it.
     */
    protected AtomicBoolean isSetup = new AtomicBoolean(false);
    /**
     * Preview request builder, published only after the repeating request has started;
     * turnTorchAndStart returns false while it is null.
     */
    protected volatile CaptureRequest.Builder captureBuilder;
    protected CaptureRequest mPreviewRequest;
    protected volatile String mCameraId;
    /**
     * Filled by getCameraAndSize from the chosen camera: sensor rotation in degrees, and below it
     * the chosen preview size.
     */
    protected volatile int sensorOrientation;
    protected volatile Size previewSize;
    protected static final int STATUS_SURFACE_RELEASED = 5;

    /**
     * Leaves every field at its default value and starts no background thread.
     */
    public CameraPhotoControl() {

    }

    //启动后台线程,并在其中准备拍照监听和预览Surface
    public CameraPhotoControl(@NonNull TextureView textureView, @NonNull Handler uiHandler, PhotoSaveOption photoSaveOption) {
        // Must run first, because mBackgroundHandler, used just below, only exists once the
        // background looper has started.
        startBackgroundThread();

        this.uiHandler = uiHandler;
        this.mTextureView = textureView;
        AndroidUtilLogEx.Log.i(TAG, "CameraPhotoControl construct");

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                AndroidUtilLogEx.Log.i(TAG, "mBackgroundHandler");
                // release may already have run before this queued task starts; in that case
                // nothing is created.
                if (status == STATUS_SURFACE_RELEASED) {
                    return;
                }
                FileUtil.makeDir(photoSaveOption.getCurrentPath());
                // The listener is built before the surface listener is installed, so setup,
                // reached from either path below, always finds it set.
                imageAvailableListener = new PhotoImageAvailableListener(mBackgroundHandler, uiHandler, photoSaveOption, textureView.getContext());
                AndroidUtilLogEx.Log.i(TAG, "Camera init Step 2 Prepare OnImageAvailableListener Listener");
                setSurfaceTextureLister();

                // A TextureView that is already available will not report
                // onSurfaceTextureAvailable again, so its current size is read and setup is called
                // directly here.
                if (textureView.isAvailable()) {
                    AndroidUtilLogEx.Log.i(TAG, "Camera init Step 4.1 TextureSurface is already avaiable");
                    surfaceWidth = textureView.getWidth();
                    surfaceHeight = textureView.getHeight();
                    status = STATUS_SURFACE_READY;
                    setup();
                } else {
                    AndroidUtilLogEx.Log.i(TAG, "Camera init Step 4.2 mTextureView is not available, wait to be avilable");
                }
            }
        });
    }

    /**
     * Keeps sizes whose height exceeds 800 and whose width exceeds minWidth, keyed by area, and
     * logs the smallest-area match, or sizes[0] if none qualify; the size returned comes from
     * choosePreviewSizeByYe. Example: a 1080x1920 surface gives minWidth = 800*1920/1080 = 1422,
     * so 1920x1080 qualifies but 1280x960 does not. sizes must be non-empty.
     */
    protected Size choosePreviewSize(Size[] sizes) {
        int minSize = 800;
        int minWidth = minSize * surfaceHeight / surfaceWidth;
        AndroidUtilLogEx.Log.i(TAG, "choosePreviewSize from minSize: " + minSize + "*" + minWidth + " origin:" + surfaceWidth + "*" + surfaceHeight);
        TreeMap<Integer, Size> largestSizeByDPI = new TreeMap<>();
        for (Size s : sizes) {
            int height = s.getHeight();
            int width = s.getWidth();

            if (height > minSize && width > minWidth) {
                largestSizeByDPI.put(height * width, s);
            }
        }

        Size suitableSize = null;
        if (largestSizeByDPI.size() > 0) {
            // TreeMap orders keys ascending, so firstKey is the smallest qualifying area; for
            // equal areas the size put last wins.
            suitableSize = largestSizeByDPI.get(largestSizeByDPI.firstKey());
        } else {
            suitableSize = sizes[0];
            AndroidUtilLogEx.Log.i(TAG, "choosePreviewSize no bigger than min: sizes.size=" + sizes.length + ", first=" + suitableSize.getHeight() + "*" + suitableSize.getWidth());
        }

        AndroidUtilLogEx.Log.i(TAG, "choosePreviewSize finish: " + suitableSize.getHeight() + "*" + suitableSize.getWidth());
        suitableSize = choosePreviewSizeByYe(sizes);
        return suitableSize;
    }

    /**
     * Walks sizes from smallest to largest area. It takes the first size whose long side reaches
     * MobileStitchViewPresenter.MAX_PHOTO_SIZE and whose short/long ratio is above 0.5, then keeps
     * replacing it with later matches that have the same long side. It stops at the first match
     * with a different long side. Example, if 1920 meets the limit: 1920x1080 (ratio 0.5625) is
     * taken, 1920x1440 replaces it, and 2560x1440 ends the search. Sizes that fail either test are
     * skipped without ending it.
     */
    private Size choosePreviewSizeByYe(Size[] sizes) {
        Size resultSize = null;
        List<Size> sizeList = new ArrayList<>(Arrays.asList(sizes));
        // Collections.sort is stable, so sizes of equal area keep their input order.
        Collections.sort(sizeList,(o1, o2) ->Integer.compare(o1.getHeight()*o1.getWidth()  , o2.getHeight()*o2.getWidth()  ));
        LogEx.i(TAG, "choosePreviewSizeByYe","从面积小到大排序=",sizeList);
        for (Size size : sizeList) {
            // 如果最长边不小于限制的最长边
            if (Math.max(size.getHeight() , size.getWidth()) >= MobileStitchViewPresenter.MAX_PHOTO_SIZE) {
                double shortSide = Math.min(size.getHeight() , size.getWidth());
                double longSideH = Math.max(size.getHeight() , size.getWidth()) ;
                double rate = shortSide *1.0/longSideH ;
                // 如果宽高比例大于0.5
                if(rate > 0.5){
                    if(resultSize == null){
                        LogEx.d(TAG, "choosePreviewSizeByYe", "首次命中合适的尺寸", size, rate, MobileStitchViewPresenter.MAX_PHOTO_SIZE);
                        resultSize = size;
                    }else {
                        // Because the list is sorted by area, a later size with the same long side
                        // has at least the same area, so it replaces the current pick.
                        if(Math.max(size.getHeight() , size.getWidth()) ==Math.max(resultSize.getHeight() , resultSize.getWidth())){
                            LogEx.d(TAG, "choosePreviewSizeByYe", "继续找同高度面积最大的", size, rate, MobileStitchViewPresenter.MAX_PHOTO_SIZE);
                            resultSize = size;
                        }else{
                            // 终于找到同高度里面积最大的了
                            LogEx.d(TAG, "choosePreviewSizeByYe", "终于找到同高度里面积最大的了=", resultSize, "下一个Size=", size, rate, MobileStitchViewPresenter.MAX_PHOTO_SIZE);
                            break;
                        }
                    }
                }else{
                    LogEx.d(TAG, "choosePreviewSizeByYe", "虽然符合最长边要求,但是宽高比不理想,所以先忽略",  rate, 0.5, MobileStitchViewPresenter.MAX_PHOTO_SIZE,size);
                }
            }
        }
        // When no size met both tests, the code falls back to the last element, which has the
        // largest area.
        if(resultSize == null) {
            resultSize = sizeList.get(sizeList.size() - 1);
            LogEx.w(TAG, "choosePreviewSizeByYe", "一个都不满足,只好将就着取最大的了!!" + "choosePreviewSize finish: " + resultSize.getHeight() + "*" + resultSize.getWidth());
        }else {
            LogEx.i(TAG, "choosePreviewSizeByYe", "choosePreviewSize finish: " + resultSize.getHeight() + "*" + resultSize.getWidth() + ",sizes.size=" + sizes.length);
        }
        return resultSize;
    }

    /**
     * Picks the first camera whose lens faces back and records its id, its preview size for
     * SurfaceTexture output and its sensor orientation, then returns true. Returns false if no
     * back camera exists or on CameraAccessException. It also returns false if that camera has no
     * stream configuration map; other cameras are not tried then, though mCameraId is already set.
     */
    protected boolean getCameraAndSize() {
        final CameraManager manager = (CameraManager) mTextureView.getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);

                AndroidUtilLogEx.Log.i(TAG, "camera=" + cameraId + ", hardware_level=" + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                //不使用前置摄像头
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    this.mCameraId = cameraId;
                    StreamConfigurationMap map =
                            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        return false;
                    }

                    // choosePreviewSize reads surfaceWidth and surfaceHeight, so both must be set
                    // before this runs.
                    previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class));
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    AndroidUtilLogEx.Log.i(TAG, "Camera init Step 5.1 cameraId choosen :" + mCameraId + " orientation:" + sensorOrientation);
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            AndroidUtilLogEx.Log.e(TAG, "CameraCharacteristics failed", e);
            return false;
        }
        AndroidUtilLogEx.Log.e(TAG, "CameraCharacteristics LENS_FACING_BACK failed");
        return false;
    }

    /**
     * Creates and starts a CameraPhotoSensor whose light and orientation results go straight into
     * imageAvailableListener, so that listener must already exist; release stops the sensor.
     */
    protected void initSensors() {
        sensor = new CameraPhotoSensor(mTextureView.getContext(), new PhotoSensorAdapter() {
            @Override
            public void onLightSensorResult(int result) {
                imageAvailableListener.setLightSensorStatus(result);
            }

            @Override
            public void onOrientationSensorResult(boolean result) {
                imageAvailableListener.setOrientationSensorCorrect(result);
            }
        });
        sensor.start();
    }

    /**
     * Opens mCameraId asynchronously with callbacks on the background handler; a missing CAMERA
     * permission throws a RuntimeException that is not caught here, while CameraAccessException is
     * only logged. On success the work continues in onOpened.
     */
    protected void openCamera() {
        final CameraManager manager = (CameraManager) mTextureView.getContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            if (ContextCompat.checkSelfPermission(mTextureView.getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Camera Permission check failed");
            }

            CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {
                @Override
                public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                    AndroidUtilLogEx.Log.i(TAG, "Camera onDisconnected");
                    cameraDevice.close();
                    camera = null;
                }

                @Override
                public void onError(@NonNull CameraDevice cameraDevice, int i) {
                    AndroidUtilLogEx.Log.i(TAG, "Camera onError : " + i);
                    cameraDevice.close();
                    camera = null;
                }

                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    AndroidUtilLogEx.Log.i(TAG, "Camera init Step 6.1 opencamera begin");
                    // camera is set before startPreview because startPreview builds its request
                    // and session from it.
                    camera = cameraDevice;
                    status = STATUS_SURFACE_OPENED;

                    startPreview();
                }
            };
            AndroidUtilLogEx.Log.i(TAG, "Camera init Step 6 opencamera begin");
            manager.openCamera(mCameraId, callback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            AndroidUtilLogEx.Log.e(TAG, "OpenCamera Error", e);
        }
    }

    /**
     * Shuts down in order. status is set first so queued setup work and surface callbacks return
     * early. Then the sensor, image capture and camera device are stopped, and last the background
     * thread.
     */
    public void release() {
        AndroidUtilLogEx.Log.i(TAG, "CameraPhotoControl release");
        status = STATUS_SURFACE_RELEASED;
        if (sensor != null) {
            sensor.stop();
        }
        if (imageAvailableListener != null) {
            imageAvailableListener.setSkippingCapture(true);
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        // The reader and preview surface are closed on the background thread, where the image
        // callbacks also run; quitSafely below still runs messages already due, so this posted
        // task runs before the looper stops.
        mBackgroundHandler.post(() -> {
            if (mImageReader != null) {
                mImageReader.close();
            }
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
            }
        });

        boolean quitOK = false;
        // quitSafely returns false once the looper is already quitting; up to three attempts are
        // made, then quit() is tried, which drops pending messages.
        for (int retry = 0; retry < 3; retry++) {
            if (quitOK = mBackgroundThread.quitSafely()) {
                break;
            }
        }
        if (!quitOK) {
            if (!mBackgroundThread.quit()) {
                AndroidUtilLogEx.Log.e(TAG, "mBackgroundThread does not successfully finished");
            }
        }
        mBackgroundThread = null;

        AndroidUtilLogEx.Log.i(TAG, "CameraPhotoControl finshed");
    }

    /**
     * Installs the listener that calls setup once the TextureView's surface becomes available;
     * setup's guard means nothing happens twice if the view was already available.
     */
    protected void setSurfaceTextureLister() {
        AndroidUtilLogEx.Log.i(TAG, "Camera init Step 3 set OnImageAvailableListener and wait onSurfaceTextureAvailable ");
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                AndroidUtilLogEx.Log.i(TAG, "Camera init Step 4.3  onSurfaceTextureAvailable");
                // After release the surface event is ignored so that no camera is opened.
                if (status == STATUS_SURFACE_RELEASED) {
                    return;
                }
                surfaceWidth = width;
                surfaceHeight = height;
                status = STATUS_SURFACE_READY;
                setup();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false means the view does not release the SurfaceTexture itself when
                // it is destroyed.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    //选择相机和预览尺寸,计算裁剪尺寸后打开相机
    protected void setup() {
        // Continues only when the surface is ready and no earlier call got this far. getAndSet
        // flips the flag atomically, so if both the background task and the surface callback reach
        // this point, only one goes on. If getCameraAndSize fails, the flag stays set and setup is
        // not retried.
        if (status == STATUS_SURFACE_READY && !isSetup.getAndSet(true)) {
            AndroidUtilLogEx.Log.i(TAG, "Camera init Step 5 setup begin");
            if (getCameraAndSize()) {
                AndroidUtilLogEx.Log.i(TAG, "Camera init Step 5.2 setup begin");
                if (previewSize == null) {
                    AndroidUtilLogEx.Log.e(TAG, "previewSize is null");
                    return;
                } else {
                    AndroidUtilLogEx.Log.i(TAG, "previewSize choosen:" + previewSize.getHeight() + "*" + previewSize.getWidth() + ";surface size:" + surfaceWidth + "*" + surfaceHeight);
                }
                // The preview size is passed with width and height swapped, so 1920x1080 becomes
                // 1080x1920. The same crop size goes to the image listener and, as
                // MESSAGE_DECIDE_PREVIEW_SIZE, to the UI thread.
                final PhotoCropSize cropSize = new PhotoCropSize(new Size(previewSize.getHeight(), previewSize.getWidth()), new Size(surfaceWidth, surfaceHeight), sensorOrientation);
                imageAvailableListener.setCropSize(cropSize);
                Message msg = uiHandler.obtainMessage();
                msg.what = MESSAGE_DECIDE_PREVIEW_SIZE;
                msg.obj = cropSize;
                uiHandler.sendMessage(msg);

                // Sensors start before the camera opens; openCamera returns at once and the rest
                // happens in its callback.
                initSensors();
                openCamera();
            }
        }
    }

    //准备后台线程和它的Handler
    protected void startBackgroundThread() {
        // The thread must be started before getLooper is called, and the handler is bound to that
        // looper; every later post in this class depends on it.
        mBackgroundThread = new HandlerThread("CameraPhotoBackground");
        mBackgroundThread.start();
        AndroidUtilLogEx.Log.i(TAG, "Camera init Step 1 start new Background Thread");
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    //开启预览,预览帧同时输出到TextureView和ImageReader
    protected void startPreview() {
        // Runs on the background thread from onOpened. The reader holds up to 5 YUV_420_888 images
        // at once and hands them to imageAvailableListener. The TextureView buffer is set to the
        // preview size so that it matches the frames sent to the reader.
        AndroidUtilLogEx.Log.i(TAG, "Camera init Step 7 startPreview and take photo");

        mImageReader = ImageReader.newInstance(
                previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 5
        );
        mImageReader.setOnImageAvailableListener(imageAvailableListener, mBackgroundHandler);

        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(texture);
        mPreviewSurface = surface;
        try {
            final CaptureRequest.Builder mPreviewRequestBuilder =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Both surfaces are targets of the same request and both are listed as session
            // outputs; a request target must be among the configured outputs.
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            AndroidUtilLogEx.Log.i(TAG, "Camera init Step 7.1 startPreview createCaptureSession 2 surfaces, wait onConfigured");

            camera.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            AndroidUtilLogEx.Log.e(TAG, "CaptureSession onConfigureFailed");
                        }

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            AndroidUtilLogEx.Log.i(TAG, "Camera init Step 7.2 createCaptureSession onConfigured");
                            // release may have closed the camera while the session was being
                            // configured; in that case the session is left unused.
                            if (camera == null) {
                                return;
                            }

                            mPreviewSession = cameraCaptureSession;
                            try {
                                // Continuous-picture autofocus is set before build so that the
                                // repeating request keeps focusing.
                                mPreviewRequestBuilder.set(
                                        CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                mPreviewRequest = mPreviewRequestBuilder.build();
                                mPreviewSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
                                //通知界面相机已启动
                                uiHandler.sendEmptyMessage(MESSAGE_PREVIEW_PREPARED);
                                // captureBuilder is published only after the repeating request
                                // starts, which is why turnTorchAndStart returns false before
                                // then.
                                captureBuilder = mPreviewRequestBuilder;
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                            AndroidUtilLogEx.Log.i(TAG, "Camera init Step 7.3 createCaptureSession onConfigured finished");
                        }
                    }, mBackgroundHandler
            );
        } catch (CameraAccessException e) {
            AndroidUtilLogEx.Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Delegates to imageAvailableListener, which exists only after the constructor's background
     * task has run.
     */
    public void takePhoto() {
        imageAvailableListener.takePhoto();
    }

    /**
     * Sets auto-exposure ON and either torch or flash-off on the shared preview builder, then
     * restarts the repeating request with it. Returns true only if that succeeds. The builder is
     * changed in place, so later requests keep the torch setting. AE is pinned to ON because
     * FLASH_MODE only takes effect when AE mode is ON or OFF.
     */
    public boolean turnTorchAndStart(boolean isOn) {
        if (captureBuilder == null) {
            return false;
        }
        captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        //打开或关闭闪光灯常亮
        captureBuilder.set(CaptureRequest.FLASH_MODE, isOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            mPreviewSession.setRepeatingRequest(captureBuilder.build(), null, mBackgroundHandler);
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
