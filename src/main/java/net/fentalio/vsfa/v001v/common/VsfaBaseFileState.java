/*
 * Stores one string per key as its own Zstd-compressed file in mDir. Each file is named
 * mFileNamePrefix plus the key, with reserved filename characters replaced. putString compresses
 * the UTF-8 bytes and overwrites the key's file, getString reads the file and decompresses it, and
 * remove deletes it; a blank value is treated as a remove. All three run synchronously on the
 * calling thread and log exceptions instead of throwing them. A failure therefore shows up only as
 * a null read or an unchanged file.
 */
package net.fentalio.vsfa.v001v.common;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.github.luben.zstd.Zstd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;

// 以Zstd压缩后的文件形式按key保存字符串数据
public class VsfaBaseFileState {
    protected final File mDir;
    protected final String mFileNamePrefix;

    public VsfaBaseFileState(File dir, String fileNamePrefix) {
        this.mDir = dir;
        this.mFileNamePrefix = fileNamePrefix;
    }

    protected void LogEx_i(String key, Object... args) {
        LogEx.i(this.getClass().getSimpleName(), this.mDir.getName(), this.mFileNamePrefix, key, args);
    }

    protected void LogEx_w(String key, Object... args) {
        LogEx.w(this.getClass().getSimpleName(), this.mDir.getName(), this.mFileNamePrefix, key, args);
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, so the key a/b:c becomes a_b_c.
     * Distinct keys such as a/b and a:b therefore share one file.
     */
    protected String getSafeSuffix(String key) {
        return key.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    @Nullable
    @WorkerThread
    protected String getString(@NonNull String key) {
        try {
            File file = new File(this.mDir, mFileNamePrefix + getSafeSuffix(key));
            if(!file.exists()) {
                return null;
            }
            long startGetFileTime = SystemClock.elapsedRealtime();
            // Reading and decompression are timed separately, and the timings are used only for
            // the log line below.
            byte[] data = StreamUtils.readAllBytes(new FileInputStream(file));
            long readFileTimeSpan = SystemClock.elapsedRealtime() - startGetFileTime;
            long startDecompressTime = SystemClock.elapsedRealtime();

            // The output buffer size comes from the content size recorded in the Zstd frame that
            // Zstd.compress wrote in putString.
            byte[] decompressedData = Zstd.decompress(data, (int) Zstd.decompressedSize(data));


            String stringData = new String(decompressedData, "UTF-8");
            LogEx_i(key, "getString", "s.len=", stringData.length(),
                    "压缩前字节数=", decompressedData.length,
                    "压缩后字节数=", data.length,
                    "解压缩耗时", SystemClock.elapsedRealtime() - startDecompressTime,
                    "读文件耗时=", readFileTimeSpan);
            return stringData;
        } catch (Exception ex){
            LogEx_w(key, "getString", ex);
            return null;
        }
    }

    @WorkerThread
    @NonNull
    protected VsfaBaseFileState putString(@NonNull String key, @Nullable String stringData) {
        try {
            byte[] data;
            byte[] compressedData;
            long compressTimeSpan;
            long startWriteFileTime;
            long writeFileTimeSpan;

            // Null, empty or whitespace-only text deletes the stored file instead of writing, so a
            // later getString returns null. This also guarantees that data.length is above zero
            // for the ratio computed below.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(stringData)){
                remove(key);
                return this;
            }

            // The directory is created on the first write. If creation fails, the value is dropped
            // and only a warning is logged.
            if(!mDir.exists()) {
                if (!mDir.mkdirs()) {
                    LogEx_w(key, "putString", "Failed to create directory: " + mDir);
                    return this;
                }
            }
            data = stringData.getBytes("UTF-8");
            long startCompressTime = SystemClock.elapsedRealtime();
            // Uses the highest compression level, trading compression time for smaller files.
            compressedData = Zstd.compress(data, Zstd.maxCompressionLevel());
            compressTimeSpan = SystemClock.elapsedRealtime() - startCompressTime;
            startWriteFileTime = SystemClock.elapsedRealtime();
            // FileOutputStream truncates an existing file, so a put fully replaces the key's
            // previous value. Try-with-resources flushes and closes the buffered stream.
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(this.mDir, mFileNamePrefix + getSafeSuffix(key))))) {
                outputStream.write(compressedData);
            }
            writeFileTimeSpan = SystemClock.elapsedRealtime() - startWriteFileTime;
            // The ratio is the compressed size over the raw size in percent, truncated: 1000 raw
            // bytes compressed to 250 are logged as 25.
            LogEx_i(key, "putString", "s.len=", stringData.length(),
                    "压缩前字节数=", data.length,
                    "压缩后字节数=", compressedData.length,
                    "压缩率%=", (int)(1.0D * compressedData.length / data.length * 100),
                    "压缩耗时", compressTimeSpan,
                    "写文件耗时=", writeFileTimeSpan);
            return this;
        } catch (Exception ex){
            LogEx_w(key, "putString", ex);
            return this;
        }
    }

    @NonNull
    @WorkerThread
    protected VsfaBaseFileState remove(@NonNull String key) {
        try {
            File file = new File(this.mDir, mFileNamePrefix + getSafeSuffix(key));
            if(!file.exists()) {
                return this;
            }
            boolean deleteResult = file.delete();
            LogEx.i(this.getClass().getSimpleName(), this.mDir.getName(), this.mFileNamePrefix, key, "remove=", deleteResult);
        } catch (Exception ex){
            LogEx.w(this.getClass().getSimpleName()
                    , this.mDir.getName(), this.mFileNamePrefix, key
                    , "remove"
                    ,this.mDir.getName(), this.mFileNamePrefix, key
                    , ex);
        }
        return this;
    }

    /**
     * putString and remove already write immediately, so there is nothing to flush here; returning
     * this keeps chains such as putString(...).commit() working.
     */
    public VsfaBaseFileState commit() {return this;}
}
