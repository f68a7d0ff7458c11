package net.fentalio.vsfa.v004v.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.Callable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 照片中是否有人脸(本地检测,不联网)
 */
public class FaceHelper {
    private static final String TAG = "FaceHelper";
    /** 检测前把照片缩小到的最大边长 */
    private static final int MAX_DETECT_SIZE = 1024;

    /**
     * 在后台检测照片,有人脸时在主线程执行 onHadFace,否则执行 onNoFace
     *
     * @param photoPathGetter 取照片路径(相对于照片目录,或绝对路径)
     */
    public static <T> void checkIsHadAnyFaceAsync(@Nullable Runnable onHadFace, @Nullable Runnable onNoFace,
                                                  @NonNull Callable1<T, String> photoPathGetter, @Nullable T photo) {
        checkIsHadAnyFaceAsync(onHadFace, onNoFace, photoPathGetter, photo == null ? Collections.<T>emptyList() : Collections.singletonList(photo));
    }

    /**
     * 任意一张照片有人脸即为有人脸
     */
    public static <T> void checkIsHadAnyFaceAsync(@Nullable Runnable onHadFace, @Nullable Runnable onNoFace,
                                                  @NonNull Callable1<T, String> photoPathGetter, @Nullable List<T> photos) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean isHadFace = false;
            if (photos != null) {
                for (T photo : photos) {
                    if (isHadAnyFace(getAbsolutePath(photoPathGetter.call(photo)))) {
                        isHadFace = true;
                        break;
                    }
                }
            }
            Runnable result = isHadFace ? onHadFace : onNoFace;
            if (result != null) {
                handler.post(result);
            }
        }, TAG).start();
    }

    @Nullable
    private static String getAbsolutePath(@Nullable String path) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(path)) return null;
        File file = new File(path);
        return file.isFile() ? file.getAbsolutePath() : VSfaConfig.getImageSDFile(path).getAbsolutePath();
    }

    static boolean isHadAnyFace(@Nullable String absolutePath) {
        if (absolutePath == null || !new File(absolutePath).isFile()) return false;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(absolutePath, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DETECT_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;//FaceDetector 只支持 RGB_565
            Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
            if (bitmap == null) return false;
            if (bitmap.getWidth() % 2 != 0) {//FaceDetector 要求宽度为偶数
                Bitmap even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
                bitmap.recycle();
                bitmap = even;
            }
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int count = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length).findFaces(bitmap, faces);
            bitmap.recycle();
            return count > 0;
        } catch (Exception ex) {
            LogEx.w(TAG, "isHadAnyFace", absolutePath, ex);
            return false;
        }
    }
}
