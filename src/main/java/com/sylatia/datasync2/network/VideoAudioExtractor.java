/*
 * Copies the audio track of a local .mp4 into a sibling _audio.m4a file by remuxing samples with
 * MediaExtractor and MediaMuxer, without decoding. extractAudioFromVideo runs its steps in order:
 * open the source, find the audio track, create and start the muxer, copy the samples, stop. A
 * step label and a shared StringBuilder record where it is and how long each step took. Every
 * failure path goes through fail, which logs the accumulated text and returns an ExtractResult
 * without a path, and output written before a failure is removed through deleteQuietly.
 * deriveAudioPath fixes the output name, and isAudioAlreadyExtracted uses it to look for an
 * earlier result.
 */
package com.sylatia.datasync2.network;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;

/**
 * 视频音频提取工具
 * <p>
 * 从视频文件中提取音频轨，并保存为 m4a 格式。
 * </p>
 * <p>
 * 核心特性:
 * <ul>
 *     <li>使用 MediaExtractor + MediaMuxer 从本地路径读取视频音频轨并生成音频 m4a(无需转码)</li>
 *     <li>全程记录日志(步骤 + 耗时 + 完整异常堆栈), 便于排查</li>
 * </ul>
 */
public class VideoAudioExtractor {

    public static final String TAG = "VideoAudioExtractor";

    /** 视频文件后缀名统一为 .mp4*/
    private static final String VIDEO_FILE_SUFFIX = ".mp4";
    /** 音频文件后缀名统一为 _audio.m4a*/
    public static final String AUDIO_FILE_SUFFIX = "_audio.m4a";
    /** 音频读取缓冲区大小, 256KB*/
    public static final int SAMPLE_BUFFER_SIZE = 256 * 1024;

    /**
     * 是否是支持提取音频的视频文件(当前只处理mp4)
     */
    public static boolean isMp4Video(String videoFilePath) {
        // Case-insensitive through Locale.US lowercasing, so "/x/clip.MP4" qualifies; null gives
        // false.
        return videoFilePath != null && videoFilePath.toLowerCase(Locale.US).endsWith(VIDEO_FILE_SUFFIX);
    }

    /**
     * 校验该视频是否已提取过音频
     */
    public static boolean isAudioAlreadyExtracted(String videoFilePath) {
        // Only checks that the derived _audio.m4a file exists, not its size or content.
        if (videoFilePath == null) {
            return false;
        }
        File audioFile = new File(deriveAudioPath(videoFilePath));
        return audioFile.exists();
    }

    /**
     * 根据视频文件路径推导对应的音频文件路径: xxx.mp4 -> xxx_audio.m4a
     */
    public static String deriveAudioPath(String videoFilePath) {
        if (videoFilePath == null) {
            return null;
        }
        // Example: "/sdcard/v/clip.mp4" becomes "/sdcard/v/clip_audio.m4a"; any extension is
        // replaced, not only .mp4.
        return deriveBaseName(videoFilePath) + AUDIO_FILE_SUFFIX;
    }

    /**
     * 从视频文件提取音频轨并保存为 m4a 文件
     * <p>
     * 本方法<b>同步阻塞</b>执行, 推荐在IO线程中调用。
     * 提取失败时会删除不完整的音频文件。
     * </p>
     *
     * @param videoFilePath 视频文件绝对路径(.mp4)
     * @return 提取结果, 包含生成的 m4a 文件路径、是否成功以及提取过程日志
     */
    public static ExtractResult extractAudioFromVideo(String videoFilePath) {
        final long extractStartTime = System.currentTimeMillis();
        StringBuilder logBuilder = new StringBuilder(1024);
        logLine(logBuilder, "VideoAudioExtract START, videoPath=" + videoFilePath);

        // Checked before any media object exists, so this failure path needs no release or file
        // cleanup.
        if (videoFilePath == null || !new File(videoFilePath).exists()) {
            logLine(logBuilder, "FAILED: 视频文件不存在: " + videoFilePath);
            return fail(logBuilder, extractStartTime);
        }

        File videoFile = new File(videoFilePath);
        logLine(logBuilder, "视频文件存在, size=" + videoFile.length()
                + " bytes, lastModified=" + new Date(videoFile.lastModified()));

        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        String audioOutputPath = null;
        // 失败时应删除的音频输出文件(成功后置空)
        String pendingAudioPath = null;
        // 当前所处的步骤描述, 用于捕获异常时知道问题出在哪一步
        String step = "创建 MediaExtractor";

        try {
            extractor = new MediaExtractor();
            step = "setDataSource(" + videoFilePath + ")";
            long setDataSourceStart = System.currentTimeMillis();
            extractor.setDataSource(videoFilePath);
            logLine(logBuilder, "setDataSource OK, trackCount=" + extractor.getTrackCount()
                    + ", 耗时=" + (System.currentTimeMillis() - setDataSourceStart) + "ms");

            // 查找音频轨
            int audioTrackIndex = -1;
            MediaFormat audioFormat = null;
            // The loop does not stop at the first match: with several audio tracks the last one
            // wins, and every track is still logged.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                    logLine(logBuilder, "track#" + i + " 是音频轨: mime=" + mime + ", format=" + format);
                } else {
                    logLine(logBuilder, "track#" + i + " 不是音频轨: mime=" + mime);
                }
            }

            if (audioTrackIndex < 0 || audioFormat == null) {
                // 视频可能是没有配录音或录音时用户没有授予权限
                logLine(logBuilder, "FAILED: 视频中没有音频轨(可能录制时未开启录音/无录音权限/设备未录上音)");
                return fail(logBuilder, extractStartTime);
            }

            step = "selectTrack(" + audioTrackIndex + ")";
            // After selection, readSampleData and advance below return samples of this track only.
            extractor.selectTrack(audioTrackIndex);

            // 生成音频输出路径
            audioOutputPath = deriveAudioPath(videoFilePath);
            // Marked for deletion before the muxer creates the file, so an exception in any later
            // step leads the catch block to remove the partial output.
            pendingAudioPath = audioOutputPath;
            logLine(logBuilder, "输出音频文件: " + audioOutputPath);

            step = "创建 MediaMuxer 并 addTrack";
            long muxerStart = System.currentTimeMillis();
            muxer = new MediaMuxer(audioOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The extractor's track format is passed through unchanged, so the samples are copied
            // as they are, without transcoding.
            int outputAudioTrackIndex = muxer.addTrack(audioFormat);
            logLine(logBuilder, "MediaMuxer 创建+addTrack 耗时=" + (System.currentTimeMillis() - muxerStart)
                    + "ms, outTrackIndex=" + outputAudioTrackIndex);

            step = "muxer.start()";
            long muxerStartTime = System.currentTimeMillis();
            muxer.start();
            logLine(logBuilder, "muxer.start() 耗时=" + (System.currentTimeMillis() - muxerStartTime) + "ms");

            // 逐样本复制
            step = "逐样本复制音轨数据";
            long copyStart = System.currentTimeMillis();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // One heap buffer is reused for every sample; each readSampleData call writes its
            // sample from offset 0.
            ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
            long sampleCount = 0;
            long lastSampleTimeUs = 0;
            while (true) {
                int sampleSize = extractor.readSampleData(buffer, 0);
                // A negative size means the selected track has no more samples, which ends the
                // copy.
                if (sampleSize < 0) {
                    break;
                }
                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                muxer.writeSampleData(outputAudioTrackIndex, buffer, bufferInfo);
                lastSampleTimeUs = bufferInfo.presentationTimeUs;
                sampleCount++;
                extractor.advance();
            }
            final long copyCostTimeMs = System.currentTimeMillis() - copyStart;
            logLine(logBuilder, "已复制样本数=" + sampleCount
                    + ", 耗时=" + copyCostTimeMs + "ms"
                    + (sampleCount > 0 ? ", 平均=" + (copyCostTimeMs / sampleCount) + "ms/样本" : "")
                    + ", 最后一个样本时间戳 lastPtsUs=" + lastSampleTimeUs + " (" + (lastSampleTimeUs / 1000) + "ms)");

            // muxer.stop() is not called on this path; the finally block releases the muxer.
            if (sampleCount <= 0) {
                logLine(logBuilder, "FAILED: 音频样本数为0(音轨存在但无数据, 视频可能刚录制完尚未写完整)");
                deleteQuietly(logBuilder, audioOutputPath);
                return fail(logBuilder, extractStartTime);
            }

            step = "muxer.stop()";
            long muxerStopStart = System.currentTimeMillis();
            muxer.stop();
            logLine(logBuilder, "muxer.stop() 耗时=" + (System.currentTimeMillis() - muxerStopStart)
                    + "ms, 音频文件大小=" + new File(audioOutputPath).length() + " bytes");

            // The muxer is released here and nulled so the finally block does not release it
            // again. Clearing pendingAudioPath keeps the finished file from being deleted.
            muxer.release();
            muxer = null;
            pendingAudioPath = null;
            logLine(logBuilder, "SUCCESS, audioPath=" + audioOutputPath
                    + ", 总耗时=" + (System.currentTimeMillis() - extractStartTime) + "ms");
            return ExtractResult.success(audioOutputPath, logBuilder.toString());

        } catch (Throwable t) {
            logLine(logBuilder, "FAILED, 失败步骤=[" + step + "], 异常=" + t.getClass().getName()
                    + ": " + t.getMessage());
            logLine(logBuilder, stackTraceToString(t));
            deleteQuietly(logBuilder, pendingAudioPath);
            return fail(logBuilder, extractStartTime);
        } finally {
            // Release failures are swallowed, so they cannot replace the result already returned
            // from try or catch.
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Throwable ignored) {
                }
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // =================================================================
    // 内部工具
    // =================================================================

    /** 构建失败结果, 输出耗时与完整日志 */
    public static ExtractResult fail(StringBuilder logBuilder, long extractStartTime) {
        // Appends the total time, then sends the whole accumulated log to logcat once at error
        // level, on top of the per-line debug output.
        logLine(logBuilder, "FAILED 总耗时=" + (System.currentTimeMillis() - extractStartTime) + "ms");
        String log = logBuilder.toString();
        Log.e(TAG, "extractAudioFromVideo FAILED:\n" + log);
        return ExtractResult.failure(log);
    }

    /**
     * Null paths and missing files are skipped, and any Throwable is ignored, so cleanup cannot
     * mask the failure being reported.
     */
    public static void deleteQuietly(StringBuilder logBuilder, String filePath) {
        try {
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                    logLine(logBuilder, "已删除不完整的音频文件: " + filePath);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 同时输出到 logcat 和内存日志 StringBuilder */
    public static void logLine(StringBuilder logBuilder, String line) {
        // Every line goes to both sinks; the builder's text becomes ExtractResult.log.
        logBuilder.append(line).append('\n');
        Log.d(TAG, line);
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String deriveBaseName(String path) {
        // A dot counts as an extension only if it comes after the last '/' or '\'. In "/a.b/clip"
        // the dot sits in a directory, so the path is returned unchanged and becomes
        // "/a.b/clip_audio.m4a".
        int dotIndex = path.lastIndexOf('.');
        int slashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (dotIndex > slashIndex) {
            return path.substring(0, dotIndex);
        }
        return path;
    }

    // =================================================================
    // 结果封装
    // =================================================================

    /** 视频音频提取的结果(包含成功/失败, 以及生成的 m4a 路径和过程日志)*/
    public static class ExtractResult {
        /** 是否成功 */
        public final boolean success;
        /** 生成的音频文件 .m4a 绝对路径, 失败时为 null */
        public final String audioPath;
        /** 提取过程完整日志(步骤+耗时+异常), 失败时用于排查问题 */
        public final String log;

        /**
         * audioPath is non-null only when built through success(); failure() always passes null.
         */
        public ExtractResult(boolean success, String audioPath, String log) {
            this.success = success;
            this.audioPath = audioPath;
            this.log = log;
        }

        public static ExtractResult success(String audioPath, String log) {
            return new ExtractResult(true, audioPath, log);
        }

        public static ExtractResult failure(String log) {
            return new ExtractResult(false, null, log);
        }

        @Override
        public String toString() {
            // Leaves out log, which can hold a full stack trace.
            return "ExtractResult{success=" + success + ", audioPath=" + audioPath + "}";
        }
    }
}
