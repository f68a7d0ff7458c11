/*
 * Compresses and decompresses payloads with the zstd-jni library, using two dictionaries packed
 * inside raw resources. Uploads are compressed with the upload dictionary at maximum level.
 * Downloads are decompressed without a dictionary. Both of these fall back to the input bytes on
 * any error. The login path serializes an object to JSON and compresses it with the login
 * dictionary. It posts the result through NetUtils, then decompresses the response with the same
 * dictionary and parses it into the requested class. Each dictionary is read from its resource and
 * decompressed again on every call; nothing is cached.
 */
package net.fentalio.vsfa;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdDecompressCtx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;

public class ZstdHelper {
    private static final String TAG = "ZSTD";

    @NonNull
    public static byte[] getByteArray4Upload(byte[] src) {
        long timeOfStart = SystemClock.elapsedRealtime();
        try {
            // Dictionary loading uses the context from ActivityTracker and can throw too; any
            // exception lands in the catch below. The logged ratio is compressed over original
            // size, e.g. 1000 bytes down to 250 logs 25.
            byte[] result = Zstd.compressUsingDict(src, getDict4Upload(ActivityTracker.requireContext()), Zstd.maxCompressionLevel());
            LogEx.d(TAG, "getByteArray4Upload"
                    , "压缩前字节数=", src.length, "压缩后字节数=", result.length, "压缩率%=", (int) (result.length * 1.0 / src.length * 100)
                    , "压缩耗时=", SystemClock.elapsedRealtime() - timeOfStart);
            return result;
        } catch (Exception error) {
            LogEx.e(TAG, "getByteArray4Upload","出现未知异常", "压缩前字节数=", src.length, "压缩耗时=", SystemClock.elapsedRealtime() - timeOfStart, error);
            // Falls back to the uncompressed input, so callers get either compressed or raw bytes
            // and the return value alone does not tell which.
            return src;
        }
    }

    @NonNull
    public static InputStream getByteArray4Download(byte[] src) {
        // Null or empty input yields an empty stream, never null.
        if(src == null || src.length ==0){
            LogEx.d(TAG, "getByteArray4Download", "src为空,已忽略后续执行", src);
            return new ByteArrayInputStream(new byte[0]);
        }

        int decompressedSize = 0;
        long timeOfInit = SystemClock.elapsedRealtime();
        long timeOfRead;
        long timeOfUnZip;
        try {
            // The size comes from the frame header. A result of zero or below means the size is
            // unknown or the header is unreadable, and that throws into the catch below.
            decompressedSize = (int) Zstd.decompressedSize(src, 0, src.length, false);
            if(decompressedSize <= 0){
                throw new IOException("the original size is not known="+decompressedSize);
            }

            timeOfRead = SystemClock.elapsedRealtime() - timeOfInit;

            // The output buffer is sized exactly to the header's content size, so the check below
            // treats any shorter output as a failure.
            byte[] dstData = new byte[decompressedSize];

            timeOfInit = SystemClock.elapsedRealtime();
            // No dictionary is used here, so only payloads compressed without a dictionary decode
            // on this path.
            long resultCode = Zstd.decompress(dstData, src);
            timeOfUnZip = SystemClock.elapsedRealtime() - timeOfInit;
            if (Zstd.isError(resultCode)) {
                // The data is corrupted or the output buffer is too small for it.
                String errMsg = "getByteArray4Download"
                        + "|errorCode="+ Zstd.getErrorCode(resultCode)+":"+ Zstd.getErrorName(resultCode)
                        + "|resultCode="+resultCode+"|"
                        +"读取解压长度耗时="+timeOfRead
                        +"|解压耗时="+timeOfUnZip;
                throw new IOException(errMsg);
            } else if(resultCode != decompressedSize){
                String errMsg = "getByteArray4Download resultCode != decompressedSize!"
                        + "|errorCode="+ Zstd.getErrorCode(resultCode)+":"+ Zstd.getErrorName(resultCode)
                        + "|resultCode="+resultCode
                        + "|"+ "decompressedSize="+decompressedSize+"|"
                        +"读取解压长度耗时="+timeOfRead
                        +"|解压耗时="+timeOfUnZip;
                throw new IOException(errMsg);
            }
            // Normal case: Decompression successful
            LogEx.d(TAG, "getByteArray4Download 解压成功"
                    ,"src.length=", src.length
                    ,"decompressedSize=", decompressedSize
                    ,"读取解压长度耗时=", timeOfRead
                    ,"解压耗时=", timeOfUnZip);
            return new ByteArrayInputStream(dstData);
        }catch (Exception error){
            LogEx.e(TAG, "getByteArray4Download 解压出现未知异常"
                    ,"src.length=", src.length, error);
            // Any failure returns the original bytes as a stream, so data the library cannot size
            // or decompress is passed through unchanged rather than raising.
            return new ByteArrayInputStream(src);
        }
    }

    private static byte[] getDict4Upload(@NonNull Context context) throws IOException {
        // Expected dictionary size is 20 * 5632 = 112640 bytes.
        return getDictById(context, R.raw.u1x1, 20*5632);
    }

    private static byte[] getDict4Login(@NonNull Context context) throws IOException {
        // Expected dictionary size is 6166 bytes; both login compression and login decompression
        // depend on this exact dictionary.
        return getDictById(context, R.raw._1x1, 6166);
    }

    /**
     * Reads the whole raw resource and takes two single bytes as offsets. It decompresses the
     * region starting at the computed position into a buffer of the caller's expected size. Any
     * size mismatch throws, so callers never get a partially filled dictionary.
     */
    private static byte[] getDictById(@NonNull Context context, @RawRes int resId, int decompressedSize) throws IOException {
        long timeOfStart = SystemClock.elapsedRealtime();
        byte[] src = StreamUtils.readAllBytes(context.getResources().openRawResource(resId));
        //解压情况就在14位
        int dictHeaderLength = src[14];
        //解压情况就在倒数第4位
        byte decompressedSizeStartPos = src[src.length - 4];

        // Simplifies to 2*h - p - 162, where h is the byte read from index 14 and p is the byte
        // read from the fourth-from-last position; for example, h = 100 and p = 30 give 100 - (30
        // - 100 + 162) = 8.
        int dictStartPos = dictHeaderLength - (decompressedSizeStartPos - dictHeaderLength + 162);

        byte[] dict = new byte[decompressedSize];
        // try-with-resources releases the decompression context even when the size check throws.
        try(ZstdDecompressCtx dictCtx = new ZstdDecompressCtx()){
            // The compressed length passed is src.length minus the header byte value, starting at
            // dictStartPos, and the return value is the number of bytes written.
            int size = dictCtx.decompressByteArray(dict, 0, decompressedSize, src, dictStartPos, src.length-dictHeaderLength);
            if(decompressedSize != size){
                throw new IOException(decompressedSize+" vs size="+size);
            }
        }
        LogEx.d(TAG, "getDict"
                , "src.length=", src.length, "decompressedSize=", decompressedSize
                , "压缩率%=", (int) ((src.length-dictHeaderLength) * 1.0 / decompressedSize * 100)
                , "耗时=", SystemClock.elapsedRealtime() - timeOfStart);
        return dict;
    }


    @NonNull
    public static byte[] getLoginCompressedJsonData(@NonNull Context context, @Nullable Object obj) throws IOException {
        // A null object or blank JSON returns an empty array without compressing, so the login
        // post then sends an empty body.
        if(obj == null){
            return new byte[0];
        }
        String json = JsonUtils.toJson(obj);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
            return new byte[0];
        }

        long timeOfStart = SystemClock.elapsedRealtime();

        // Uses the platform default charset (UTF-8 on Android); the decompress methods decode with
        // the same default.
        byte[] src = json.getBytes();
        byte[] dict = ZstdHelper.getDict4Login(context);
        // Unlike the upload path, dictionary or compression errors propagate to the caller here
        // instead of falling back.
        byte[] result = Zstd.compressUsingDict(src, dict, Zstd.maxCompressionLevel());

        LogEx.d(TAG, "getCompressedJsonData"
                , "json.length=", json.length()
                , "压缩前字节数=", src.length
                , "压缩后字节数=", result.length
                , "压缩率%=", (int) (result.length * 1.0 / src.length * 100)
                , "压缩耗时=", SystemClock.elapsedRealtime() - timeOfStart);
        return result;

    }


    @Nullable
    public static <T> T getLoginDecompressedJsonObject(@NonNull Context context, @NonNull File zstdFile, @NonNull Class<T> classOfT) throws IOException {
        if (context == null || classOfT == null){
            return null;
        }
        if(!zstdFile.exists()){
            LogEx.d(TAG, "getLoginDecompressedJsonObject", "文件不存在,已忽略执行", zstdFile.getName());
            return null;
        }

        long timeOfStart = SystemClock.elapsedRealtime();
        // Reads the whole file into memory before any header check.
        byte[] src = StreamUtils.readAllBytes(new FileInputStream(zstdFile));
        if(src==null || src.length == 0){
            LogEx.d(TAG, "getLoginDecompressedJsonObject", "文件为空,已忽略后续执行", zstdFile.getName());
            return null;
        }
        long timeOfRead = SystemClock.elapsedRealtime() - timeOfStart;
        timeOfStart = SystemClock.elapsedRealtime();

        int decompressedSize = (int) Zstd.decompressedSize(src, 0, src.length, false);
        if(decompressedSize <= 0){
            throw new IOException("the original size is not known="+decompressedSize+"|"+zstdFile.getName()+"|"+classOfT.getSimpleName());
        }

        long timeOfInit = SystemClock.elapsedRealtime() - timeOfStart;


        // The dictionary is loaded only after the header gives a positive size, so a bad file
        // fails before the resource is decompressed.
        byte[] dictBytes = getDict4Login(context);
        byte[] dstData = new byte[decompressedSize];
        timeOfStart = SystemClock.elapsedRealtime();
        // Must use the same login dictionary that getLoginCompressedJsonData compresses with, or
        // decompression reports an error.
        long resultCode = Zstd.decompressUsingDict(dstData, 0, src, 0, src.length, dictBytes);
        long timeOfUnZip = SystemClock.elapsedRealtime() - timeOfStart;
        if (Zstd.isError(resultCode)) {
            // The data is corrupted or the output buffer is too small for it.
            String errMsg = "decompressUsingDict"+"|errorCode="+ Zstd.getErrorCode(resultCode)+":"+ Zstd.getErrorName(resultCode)+"|resultCode="+resultCode+"|"
                    +"读取耗时="+timeOfRead
                    +"|读取解压长度耗时="+timeOfInit
                    +"|解压耗时="+timeOfUnZip
                    + "|"+zstdFile.getName()+"|"+classOfT.getSimpleName();
            throw new IOException(errMsg);
        } else if(resultCode != decompressedSize){
            String errMsg = "decompressUsingDict resultCode != decompressedSize!|errorCode="+ Zstd.getErrorCode(resultCode)+":"+ Zstd.getErrorName(resultCode)+"|resultCode="+resultCode+"|"
                    +"decompressedSize="+decompressedSize+"|"
                    +"读取耗时="+timeOfRead
                    +"|读取解压长度耗时="+timeOfInit
                    +"|解压耗时="+timeOfUnZip
                    + "|"+zstdFile.getName()+"|"+classOfT.getSimpleName();
            throw new IOException(errMsg);
        }
        // Normal case: Decompression successful
        String json = new String(dstData);
        LogEx.d(TAG, "getLoginDecompressedJsonObject解压成功"
                ,"src.length=", src.length
                ,"decompressedSize=", decompressedSize
                ,"读取耗时=", timeOfRead
                ,"读取解压长度耗时=", timeOfInit
                ,"解压耗时=", timeOfUnZip
                ,"File=", zstdFile.getName()
                ,"Obj=", classOfT.getSimpleName()
                , NetUtils.getDebugMode()?json:"");
        return JsonUtils.fromJson(json, classOfT);
    }

    @Nullable
    public static <T> T getLoginDecompressedJsonObject(@NonNull Context context, @NonNull byte[] zstdBytes, @NonNull Class<T> classOfT) throws IOException {
        if (context == null || classOfT == null){
            return null;
        }
        // A null or empty response body returns null, which postWithObjByJson4Login then returns
        // to its caller.
        if(zstdBytes==null || zstdBytes.length == 0){
            LogEx.d(TAG, "getLoginDecompressedJsonObject", "文件为空,已忽略后续执行", zstdBytes==null?null:zstdBytes.length);
            return null;
        }

        long timeOfStart = SystemClock.elapsedRealtime();
        byte[] src = zstdBytes;

        int decompressedSize = (int) Zstd.decompressedSize(src, 0, src.length, false);
        if(decompressedSize <= 0){
            throw new IOException("the original size is not known="+decompressedSize+"|"+classOfT.getSimpleName());
        }

        long timeOfInit = SystemClock.elapsedRealtime() - timeOfStart;


        byte[] dictBytes = getDict4Login(context);
        byte[] dstData = new byte[decompressedSize];
        timeOfStart = SystemClock.elapsedRealtime();
        long resultCode = Zstd.decompressUsingDict(dstData, 0, src, 0, src.length, dictBytes);
        long timeOfUnZip = SystemClock.elapsedRealtime() - timeOfStart;
        if (Zstd.isError(resultCode)) {
            // The data is corrupted or the output buffer is too small for it.
            String errMsg = "decompressUsingDict"+"|errorCode="+ Zstd.getErrorCode(resultCode)+":"+ Zstd.getErrorName(resultCode)+"|resultCode="+resultCode+"|"
                    +"读取解压长度耗时="+timeOfInit
                    +"|解压耗时="+timeOfUnZip
                    + "|"+classOfT.getSimpleName();
            throw new IOException(errMsg);
        } else if(resultCode != decompressedSize){
            String errMsg = "decompressUsingDict resultCode != decompressedSize!|errorCode="+ Zstd.getErrorCode(resultCode)+":"+ Zstd.getErrorName(resultCode)+"|resultCode="+resultCode+"|"
                    +"decompressedSize="+decompressedSize+"|"
                    +"读取解压长度耗时="+timeOfInit
                    +"|解压耗时="+timeOfUnZip
                    + "|"+classOfT.getSimpleName();
            throw new IOException(errMsg);
        }
        // Normal case: Decompression successful
        String json = new String(dstData);
        LogEx.d(TAG, "getLoginDecompressedJsonObject解压成功"
                ,"src.length=", src.length
                ,"decompressedSize=", decompressedSize
                ,"读取解压长度耗时=", timeOfInit
                ,"解压耗时=", timeOfUnZip
                ,"Obj=", classOfT.getSimpleName()
                , NetUtils.getDebugMode()?json:"");
        return JsonUtils.fromJson(json, classOfT);
    }

    /**
     * Compresses the request object with the login dictionary and posts the bytes through
     * NetUtils.post, passing the flag and extra headers through unchanged. It then decompresses
     * and parses the response into retClass. It returns null when the response is null or empty,
     * and throws on decompression failure.
     */
    public static <T> T postWithObjByJson4Login(String webUrl, Object objectForBodyContent, Class<T> retClass, boolean needResponseNoError, String[]... additionalHttpHeaderKeyValue) throws Exception {
        byte[] bytes = ZstdHelper.getLoginCompressedJsonData(ActivityTracker.requireContext(), objectForBodyContent);
        if(NetUtils.getDebugMode()){
            // In debug mode only, request and response bytes are logged as URL-safe Base64 without
            // padding or line wraps.
            LogEx.i("NetUtils", TAG, "req=", Base64.encodeToString(bytes, Base64.NO_PADDING |Base64.NO_WRAP |Base64.URL_SAFE));
        }
        byte[] responseBytes = NetUtils.post(webUrl, bytes, needResponseNoError, additionalHttpHeaderKeyValue);

        if(NetUtils.getDebugMode()){
            LogEx.i("NetUtils", TAG, "res=", responseBytes == null ? null : Base64.encodeToString(responseBytes, Base64.NO_PADDING |Base64.NO_WRAP |Base64.URL_SAFE));
        }
        return ZstdHelper.getLoginDecompressedJsonObject(ActivityTracker.requireContext(), responseBytes, retClass);
    }
}
