/*
 * Loads, downsizes, rotates, encodes and saves bitmaps for the framework. File-based loading first
 * reads only the image bounds. It then picks a sample size with getSmartSampleSize, rounded by
 * getSystemInSampleSize to 1, 2, 4 or a multiple of 8, decodes, and scales the result down to the
 * requested longest side. Decoded results go into a shared static 10 MiB LRU cache keyed by path
 * plus size, which the ImageView helpers reuse. Failures in the decoding and saving paths are
 * logged and turned into null, an empty string or an empty array.
 */
package net.fentalio.framework.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import net.fentalio.framework.LruCacheEx;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;

public final class ImageUtils
{
    private static final String TAG = "ImageUtils";
    /**
     * Returns the raw resource's bytes as Base64 with no line breaks (NO_WRAP) and no data:
     * prefix; a read failure is logged as a warning and yields an empty string.
     */
    public static String getBase64CssDataImageString(Context context, int androidCssDrawableResId) {
        try {
            return Base64.encodeToString(StreamUtils.readAllBytes(context.getResources().openRawResource(androidCssDrawableResId)), Base64.NO_WRAP);
        } catch (Exception ex) {
            LogEx.w(TAG, ex);
            return "";
        }
    }
    /**
     * Decodes the full image at its native size with no sampling; returns null when the path does
     * not exist, when decoding throws, or when BitmapFactory cannot decode the file.
     */
    public static Bitmap getBitmap(String imagePath) {
        Bitmap bm = null;

        if (FileUtils.exists(imagePath) == false) {
            return bm;
        }
        try {
            bm = BitmapFactory.decodeFile(imagePath);
        } catch (Exception ex) {
            LogEx.e(TAG, "getBitmap", ex);
        }
        return bm;
    }
    public static Drawable getBitmapDrawable(String imagePath)
    {
        return Drawable.createFromPath(imagePath);
    }
    //获取原图的信息
    //options.outWidth; options.outHeight;
    public static @Nullable BitmapFactory.Options getBitmapFactoryOptions(String imagePath)
    {
        final File surceFile = new File(imagePath);
        if (surceFile.exists() == false) {
            return null;
        }
        return getBitmapFactoryOptions(surceFile);
    }
    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills the bounds
     * fields; a missing file or any throwable during that read returns null.
     */
    public static @Nullable BitmapFactory.Options getBitmapFactoryOptions(File surceFile)
    {
        if(surceFile.exists()==false){
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(surceFile.getAbsolutePath(), options);
            return options;
        }catch (Throwable ex){
            return null;
        }
    }
    /**
     * Scales so the longer side equals maxSize, keeping the aspect ratio with truncation; e.g.
     * 1000x2000 with maxSize 500 gives 250x500. When isDefExpand is false and the longer side
     * already fits, the same instance comes back unscaled; when true, smaller images are enlarged
     * to maxSize. Square images take the width branch. Returns null on null input or an exception.
     */
    public static Bitmap getResizedImage(Bitmap bitmap, int maxSize, boolean isDefExpand) {
        if (bitmap == null) {
            return null;
        }
        Bitmap obm = null;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int nw = w;
            int nh = h;
            if (h > w) {
                if (!isDefExpand) {
                    if (maxSize >= h) {
                        return bitmap;
                    }
                }
                nw = (int) (w * (maxSize / (double) h));
                nh = maxSize;
            } else {
                if (!isDefExpand) {
                    if (maxSize >= w) {
                        return bitmap;
                    }
                }
                nh = (int) (h * (maxSize / (double) w));
                nw = maxSize;
            }
            obm = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
            if(obm == null){
                return null;
            }
            if (obm != bitmap) {
                //压缩失败的话就返回原图,以避免原图被回收造成的逻辑混乱问题
                ImageUtils.recycleQuietly(bitmap);
            }
        } catch (Exception e) {
            LogEx.e(TAG, "getResizedImage(bitmap,  maxSize, enableEnlarge)", e);
            return null;
        }
        return obm;
    }
    /**
     * Precondition: options already holds the bounds from an inJustDecodeBounds pass, and this
     * method turns it into a real decode. A non-positive maxSize becomes a quarter of the shorter
     * side, e.g. 4000x3000 gives 750.
     */
    private static Bitmap getResizedImage(@NonNull BitmapFactory.Options options, String imagePath, int maxSize){
        Bitmap bitmap = null;
        // Collects the inputs so each log below carries the path, sizes and sample size; it is
        // closed in finally.
        DebugInfoBuilder infoBuilder = new DebugInfoBuilder();
        try {
            final int srcMaxSize = Math.max(options.outWidth, options.outHeight);
            infoBuilder.append("imagePath:", imagePath, "|");
            infoBuilder.append("maxSize:", maxSize, "|");
            infoBuilder.append("options.outWidth:", options.outWidth, "|");
            infoBuilder.append("options.outHeight:", options.outHeight, "|");
            if (maxSize <= 0) {
                maxSize = Math.min(options.outWidth, options.outHeight) / 4;
            }
            infoBuilder.append("maxSize:", maxSize, "|");
            options.inSampleSize = getSmartSampleSize(options.outWidth, options.outHeight, maxSize, true);
            infoBuilder.append("inSampleSize:", options.inSampleSize, "|");
            // Expected longest side after sampling, used only to check the decoder's result; e.g.
            // 4000 / 8 = 500.
            final int computedOutputMaxSize = srcMaxSize / options.inSampleSize;

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            if (bitmap == null) {//没有读取到Bitmap文件
                LogEx.w(TAG, "decodeFile=null", infoBuilder);
                return null;
            }
            final int outputMaxSize = Math.max(options.outWidth, options.outHeight);
            // A gap of more than one pixel means the decoder applied a different sample size from
            // the one getSmartSampleSize predicted; this is logged but decoding continues.
            if(computedOutputMaxSize!=outputMaxSize && Math.abs(computedOutputMaxSize-outputMaxSize)>1){
                LogEx.e(TAG, "getSmartSampleSize算法和系统不一致", String.format("原图:%s; inSampleSize:%s; computedOuputMaxSize:%s; 终图:%s;", srcMaxSize, options.inSampleSize, computedOutputMaxSize, outputMaxSize ), infoBuilder);
            }
            // Sampling only gets near maxSize. This exact scale shrinks any remainder but never
            // enlarges, so an image sampled below maxSize is returned at its sampled size.
            return getResizedImage(bitmap, maxSize, false);
        } catch (OutOfMemoryError ex) {
            LogEx.e(TAG, "getResizedImage", "OutOfMemoryError", infoBuilder);
        } catch (Exception ex) {
            LogEx.e(TAG, "getResizedImage", infoBuilder, ex);
        }finally {
            infoBuilder.close();
        }
        return null;
    }
    /**
     * Returns a bitmap whose longer side is at most maxSize, served from sImageCache when a live
     * entry exists. A cached but recycled entry is logged and then replaced by a fresh decode.
     * Returns null for a missing file or a failed decode.
     */
    public static Bitmap getResizedImage(String imagePath, int maxSize) {
        if(sImageCache!=null) {
            // The key is the path with maxSize appended as text, so the same file at different
            // sizes is cached separately.
            Bitmap bitmap = sImageCache.get(imagePath+maxSize);
            if (bitmap != null) {
                if (bitmap.isRecycled() == false) {
                    return bitmap;
                }else {
                    LogEx.i(TAG, "ImageCacheRecycled", imagePath, maxSize);
                }
            }
        }
        if (FileUtils.exists(imagePath) == false) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            //只是读取头信息,并不真正的去读取内容
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            Bitmap obm = getResizedImage(options, imagePath, maxSize);
            try {
                if(sImageCache!=null) {
                    if (obm != null) {
                        sImageCache.put(imagePath + maxSize, obm);
                    }
                    // Cache statistics are logged whenever putCount() is a multiple of 42,
                    // including on calls that stored nothing.
                    if (sImageCache.putCount() % 42 == 0) {
                        LogEx.i(TAG, "ImageCacheInfo", sImageCache.toString());
                    }
                }
            }catch (Exception ex){//放入缓存出错后不再使用缓存
                LogEx.e(TAG, "ImageCachePutException", sImageCache.toString(), ex);
                // sImageCache is never reassigned after this, so caching stays off for every later
                // call in the process; the decoded bitmap is still returned.
                sImageCache = null;
            }
            return obm;
        } catch (OutOfMemoryError e) {
            LogEx.e(TAG, "getResizedImage", "OutOfMemoryError");//这层catch避免漏掉Error
        } catch (Exception e) {
            LogEx.e(TAG, "getResizedImage", e);
        }
        return null;
    }
    //大小以字节为单位
    private static LruCacheEx<String, Bitmap> sImageCache = new LruCacheEx<String, Bitmap>(10 * 1024 * 1024) {
        @Override
        protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Chooses the sample size that brings the longer side closest to maxSize. The raw ratio is
     * rounded down by getSystemInSampleSize, then compared with the next size up (doubled below 8,
     * plus 8 from 8 on). Example: 4000 with maxSize 700 gives ratio 5, rounded to 4 (1000, off by
     * 300); the next size is 8 (500, off by 200), so 8 wins. A ratio of 0 or 1 returns 1, and a
     * non-positive maxSize returns 4.
     */
    public static int getSmartSampleSize(int srcWidth, int srcHeight, int maxSize/*目标图片宽高中较大的一个*/, boolean useSystemSampleSize) {
        if (maxSize <= 0) {
            return 4;
        }
        int originSize = Math.max(srcWidth, srcHeight);
        int intInSampleSt = originSize / maxSize;
        if (intInSampleSt == 0 || intInSampleSt == 1) {
            return 1;
        }
        // Without system rounding the plain integer ratio is returned, e.g. 5 for 4000/700.
        if(!useSystemSampleSize) {
            return intInSampleSt;
        }
        else{
            intInSampleSt = getSystemInSampleSize(intInSampleSt);
            final int stDiffer = Math.abs(maxSize - originSize / intInSampleSt);
            if(stDiffer == 0){//完全匹配
                return intInSampleSt;
            }else{
                final int intInSampleNd = getSystemInSampleSize(intInSampleSt < 8 ? intInSampleSt * 2 : intInSampleSt + 8);
                final int ndDiffer = Math.abs(maxSize - originSize / intInSampleNd);
                if(ndDiffer == 0){
                    return intInSampleNd;
                }
                if(ndDiffer < stDiffer ){
                    return intInSampleNd;
                }else if(ndDiffer>stDiffer){
                    return intInSampleSt;
                }else if (MemoryUtils.isInLowMemory()) {//同样分辨率时,更低的 InSampleSize 会比更高的图片清晰,所以再低内存下就取差值相同时更大的 InSampleSizeS来降低图片质量
                    return intInSampleNd;
                }else {//同样分辨率时,更低的 InSampleSize 会比更高的图片清晰,一般来说图片质量越高,占用内存也越大,所以系统用的也是较低的 InSampleSize
                    return intInSampleSt;
                }
            }
        }
    }
    /**
     * Rounds down to 1, 2, 4 or a multiple of 8: 5 becomes 4, 13 becomes 8, 20 becomes 16, and
     * anything under 2, including 0 or negatives, becomes 1.
     */
    private static int getSystemInSampleSize(int inSampleSize) {
        // If sampleSize is not a power of 2 or if it is not 8 <= sampleSize <= 0, round
        // it down to the nearest power of two.
        if (inSampleSize >= 8) {
            // For 8 <= inSampleSize, round down to the neareset multiple of 8
            inSampleSize = (inSampleSize / 8) * 8;
        } else if (inSampleSize >= 4) {
            // For 8 > inSampleSize >= 4, round down to 4
            inSampleSize = 4;
        } else if (inSampleSize >= 2) {
            // For 4 > inSampleSize >= 2, round down to 2
            inSampleSize = 2;
        } else {
            // If inSampleSize is less than 2, do not change it
            inSampleSize = 1;
        }
        return inSampleSize;
    }
    /**
     * Never returns null. When the file's longer side already fits resizeMaxSize, it returns the
     * untouched original bytes in the file's own format. Otherwise it downsamples the image and
     * re-encodes it as JPEG at resizeQuality (0 to 100). A missing file, failed decode or error
     * gives an empty array.
     */
    @WorkerThread
    public static @NonNull
    byte[] readAllBytes(String fromFileAbsolutePath,int resizeMaxSize,int resizeQuality){
        //大图片在解析成 bitmap 时是要占用大量内存的，这就容易导致内存溢出问题。因此在解析图片时我们应该尽可能地将其进行缩放，按所需的缩放比例，将图片合适地缩放到最小程度，这样才可以尽量将内存的消耗降到最低。
        Bitmap bitmap = null;
        try {
            if (FileUtils.exists(fromFileAbsolutePath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fromFileAbsolutePath, options);
                // BitmapFactory reports -1 bounds for a file it cannot read, so such a file also
                // takes this branch and is returned raw.
                if (Math.max(options.outWidth, options.outHeight) <= resizeMaxSize) {
                    return StreamUtils.readAllBytes(new FileInputStream(fromFileAbsolutePath));
                }
                bitmap = getResizedImage(options, fromFileAbsolutePath, resizeMaxSize);
                if(bitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, resizeQuality, baos);
                    return baos.toByteArray();
                }else{
                    return new byte[0];//避免被调用者处理时抛空指针异常
                }
            }else{
                return new byte[0];//避免被调用者处理时抛空指针异常
            }
        } catch (OutOfMemoryError ex) {
            LogEx.e(TAG, "readAllBytes", "OutOfMemoryError", fromFileAbsolutePath, resizeMaxSize, resizeQuality, ex);
        }catch (Exception ex) {
            LogEx.e(TAG, "readAllBytes", fromFileAbsolutePath, resizeMaxSize, resizeQuality, ex);
        }finally {
            // recycleQuietly does nothing, so the decoded bitmap is simply left for the garbage
            // collector.
            recycleQuietly(bitmap);
        }
        return new byte[0];//避免被调用者处理时抛空指针异常
    }

    /**
     * 读取照片旋转角度
     *
     * @param path 照片路径
     * @return 角度
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
    /**
     * Does nothing, so bitmaps passed here by getResizedImage, readAllBytes and rotaingImageView
     * stay usable, including ones still held in sImageCache.
     */
    public static void recycleQuietly(Bitmap bitmap) {
        //空实现,不主动回收
    }
    /**
     * Only a BitmapDrawable carries a bitmap to forward; other drawables and null are ignored.
     */
    public static void recycleQuietly(Drawable drawable) {
        if(drawable instanceof BitmapDrawable){
            recycleQuietly(((BitmapDrawable) drawable).getBitmap());
        }
    }
    /**
     * 对图片进行旋转
     *
     * @param angle  被旋转角度
     * @param bitmap 图片对象
     * @return 旋转后的图片
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap, boolean reverse_rl_instead_of_tb) {
        if(angle == 0){
            return bitmap;
        }
        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if(reverse_rl_instead_of_tb) {
            // 左右镜像翻转
            matrix.postScale(-1, 1);
        }
        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ImageUtils.recycleQuietly(bitmap);//回收原图
        return resizedBitmap;
    }
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        return rotaingImageView(angle, bitmap, false);
    }
    //保存方法
    public static String saveBitmapToSd(Bitmap bit, int quality, String fileFullPath) {
        File file = null;
        if (bit == null || bit.isRecycled() || TextUtils.isEmptyOrOnlyWhiteSpace(fileFullPath)) {
            return "";
        }
        if (!Utils.checkIsHasSdcard()) {
            ToastEx.makeTextAndShowLong(R.string.info_sdcard_unmouonted);
            LogEx.w(TAG, "saveBitmapToSd", "No SDcard", "Environment.getExternalStorageState()=", Environment.getExternalStorageState());
            return "";
        }
        File sdcard = Environment.getExternalStorageDirectory();
        String path_dst = null;
        if (fileFullPath.contains(sdcard.getPath())) {
            path_dst = fileFullPath;
        } else {
            path_dst = new File(sdcard, fileFullPath).getPath();
        }
        file = new File(path_dst);
        if (!file.getParentFile().exists()) {
            if (file.getParentFile().mkdirs() == false) {
                ToastEx.makeTextAndShowLong(R.string.info_sdcard_folder_create_fail);
                return "";
            }
        }
        FileOutputStream fOut = null;
        try {
            file.createNewFile();
            fOut = new FileOutputStream(file);
            Bitmap.CompressFormat formatter = null;
            // Quality 0 selects PNG, which is lossless and ignores the quality value; any other
            // value becomes the JPEG quality.
            if (quality == 0) {
                formatter = Bitmap.CompressFormat.PNG;
            } else {
                formatter = Bitmap.CompressFormat.JPEG;
            }
            bit.compress(formatter, quality, fOut);
            fOut.flush();
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // Permission failures are recognised only by their message text and are shown to the
            // user instead of logged.
            if (msg != null && msg.toLowerCase().contains("permission") && msg.toLowerCase().contains("denied")) {
                ToastEx.makeTextAndShowLong(R.string.info_sdcard_permission_denied);
            } else {
                LogEx.e(TAG, "saveBmpToSd", ex);
            }
            return "";
        } finally {
            QuietlyCloseUtils.close(fOut);
        }
        return file.getAbsolutePath();
    }
    @SuppressWarnings("deprecation")
    public static boolean setImageViewBitmap(final View imageView, final String imagePath) {
        int imageViewWidth = Math.max(imageView.getHeight(), imageView.getWidth());
        if (imageViewWidth > 0) {
            return setImageViewBitmap(imageView, imagePath, imageViewWidth);
        } else {
            //当 imageView 的宽或高其中之一为0时，放入ui线程队列等待重新计算imageView的宽高
            if(!setImageViewBitmap(imageView, imagePath, Math.min(ScreenUtils.getHeightPixels(), ScreenUtils.getWidthPixels()) / 3)){
                return false;
            }
            // Captured after the provisional image is set, so the deferred step can tell whether
            // something else replaced it meanwhile.
            final Drawable drawableOld = ((ImageView)imageView).getDrawable();
            ViewUtils.runOnSizeReady(imageView, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    if(((ImageView)imageView).getDrawable() != drawableOld){//已经被设置了其他图片，那么就不再替换了
                        return true;//不是执行成功，而是执行已不需要了
                    }
                    int imageViewWidth = Math.max(imageView.getHeight(), imageView.getWidth());
                    if(imageViewWidth > 0){
                        setImageViewBitmap(imageView, imagePath, imageViewWidth);
                        return true;
                    }else{//todo，如果多次尝试失败，则不再尝试了
                        return false;
                    }
                }
            });
            return true;
        }
    }
    /**
     * Goes through getResizedImage(String, int), so repeated calls for the same path and width
     * reuse the cached bitmap. When decoding fails it leaves the view unchanged and returns false.
     */
    public static boolean setImageViewBitmap(View imageView, String imagePath, int bitmapWidth) {
        final Bitmap bitmap = getResizedImage(imagePath, bitmapWidth);
        if (bitmap == null) {
            return false;
        }
        ((ImageView) imageView).setImageBitmap(bitmap);
        return true;
    }
    public static void showImageBySystemDefaultApp(Context context, String imagePath)
    {
        try {
            Uri uri = UriUtils.fromFile(context, imagePath);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            UriUtils.grantPermission(context, intent, uri);
            context.startActivity(intent);
        }catch (ActivityNotFoundException ex){
            ToastEx.makeTextAndShowLong("系统找不到合适的APP打开此图片！");
        } catch (Exception e) {
            LogEx.e(TAG, e);
        }
    }
}
