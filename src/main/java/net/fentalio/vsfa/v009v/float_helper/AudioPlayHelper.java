/*
 * Plays a list of mp3 assets from the "speech" folder one after another with a single MediaPlayer
 * on a background thread. speak queues start on a cached thread pool. start holds the instance
 * lock for the whole run, so lists from separate speak calls play one at a time. The prepared
 * listener starts each clip. The completion listener resets the player and loads the next word,
 * and after the last word it releases the player and opens the latch the worker waits on. The
 * static sIsPlaying flag is shared with isPlaying, and shutdown interrupts the pool and drops the
 * singleton so the next getInstance builds a fresh one.
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.VSfaApplication;

public class AudioPlayHelper {
    private static final String TAG = "AudioPlayHelper";

    private final ExecutorService mExecutorService;
    private static AudioPlayHelper sInstance;
    /**
     * Set true once the first word is under way and cleared when the last word finishes or on
     * shutdown.
     */
    private static boolean sIsPlaying;
    private AudioPlayHelper() {
        mExecutorService = Executors.newCachedThreadPool();
    }
    /**
     * Synchronized so that concurrent first calls still create only one instance and one pool.
     */
    public static synchronized AudioPlayHelper getInstance() {
        if(sInstance == null){
            sInstance = new AudioPlayHelper();
        }
        return sInstance;
    }

    /**
     * Reports false after shutdown, because sInstance is null then even if the flag was left set.
     */
    public static boolean isPlaying(){
        if(sInstance == null) return false;
        return sIsPlaying;
    }


    /**
     * shutdownNow interrupts a worker blocked in latch.await, which then stops and releases its
     * player in start's catch block. Clearing sInstance makes the next getInstance create a new
     * executor, since the old one accepts no more tasks.
     */
    public static void shutdown() {
        if(sInstance == null) return;
        sIsPlaying = false;
        sInstance.mExecutorService.shutdownNow();
        sInstance = null;
    }

    /**
     * Names of the files in assets/speech. They are listed once and kept for the life of the
     * process, and shutdown does not clear them.
     */
    private static List<String> sFileList;
    /**
     * Only sets the data source and begins preparing. Playback itself starts in the prepared
     * listener set in start(). A word without its mp3 is handed to onCompletion at once, as if it
     * had played, so the next word follows.
     */
    private static void startPlayAsync(MediaPlayer mediaPlayer, String word, MediaPlayer.OnCompletionListener onCompletion) throws IOException {
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            //扫描目录，获取到支持的指定文件列表
            AssetManager assets = VSfaApplication.getInstance().getAssets();
            if(sFileList == null){//按需加载
                String[] files = assets.list("speech");
                sFileList = (files == null) ? new ArrayList<>() : Arrays.asList(files);
            }

            String fileName = word + ".mp3";
            // Checking the cached listing first sends a missing word down the skip path below, so
            // openFd is never asked for a file that is not there.
            if(sFileList.contains(fileName)) {
                assetFileDescriptor = assets.openFd(String.format("speech/%s", fileName));
            }

            if (assetFileDescriptor == null) {
                LogEx.w(TAG, "在Asset.speech目录找不到指定mp3文件", word);
                onCompletion.onCompletion(mediaPlayer);
                return;
            }
            // An asset descriptor can point into the packaged archive, so the offset and length
            // are what select this one entry within it.
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mediaPlayer.prepareAsync();
        }catch (IllegalStateException exIllegalState){
            LogEx.w(TAG, "startPlayAsync", word, exIllegalState);
        } finally {
            // The descriptor is closed on every path, including the missing-file and exception
            // paths, once setDataSource has been given it.
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException exIO) {
                    exIO.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at once, and playback happens on a pool thread. A null or empty list plays nothing.
     */
    public void speak(List<String> wordList) {
        if(wordList == null){
            return;
        }
        if(wordList.isEmpty()){
            return;
        }
        ExecutorService executorService = mExecutorService;
        if(executorService == null){
            return;
        }
        // Each call queues its own task. A second list waits at the lock in start until the first
        // list has finished or been interrupted.
        executorService.execute(() -> AudioPlayHelper.this.start(wordList));
    }

    private void start(@Nullable List<String> wordList) {
        if(wordList == null){
            return;
        }
        if(wordList.isEmpty()){
            return;
        }
        synchronized (AudioPlayHelper.this) {
            try {
                // Counted down exactly once: when the last word completes or when a completion
                // step throws.
                CountDownLatch latch = new CountDownLatch(1);
                // A one-element array lets the completion lambda advance the index, and another
                // lets it hand itself on for the next word.
                final int[] wordIndex = {0};
                final MediaPlayer.OnCompletionListener[] onCompletion = new MediaPlayer.OnCompletionListener[1];
                final MediaPlayer mediaPlayer = new MediaPlayer();

                // Every prepareAsync, for the first word and for each later one, begins playback
                // as soon as it is ready.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);//prepare好后马上播放
                // For the words [a, b]: a finishes, the index becomes 1 (below 2), and b is
                // loaded. When b finishes, the index becomes 2, which is not below 2, so the
                // player is released and the latch opens.
                mediaPlayer.setOnCompletionListener(onCompletion[0] = mediaPlayer1 -> {
                    try {
                        if(++wordIndex[0] < wordList.size()){
                            // setDataSource only works on an idle player, and reset returns the
                            // player to that state after a clip.
                            mediaPlayer1.reset();
                            AudioPlayHelper.startPlayAsync(mediaPlayer1, wordList.get(wordIndex[0]), onCompletion[0]);
                        }else {
                            sIsPlaying = false;
                            if(mediaPlayer1.isPlaying()) {
                                mediaPlayer1.stop();
                            }
                            mediaPlayer1.reset();
                            mediaPlayer1.release();
                            latch.countDown();
                        }
                    }catch (Exception exComp){
                        LogEx.e(TAG, "play next", exComp);
                        latch.countDown();
                    }
                });

                // If the first word has no file, its completion runs synchronously here and may
                // step through further words before this call returns.
                startPlayAsync(mediaPlayer, wordList.get(wordIndex[0]), onCompletion[0]);
                // A list whose words all lack their mp3 has already finished here.
                sIsPlaying = latch.getCount() > 0;
                try {
                    latch.await();
                    notifyAll();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    if(mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            }catch (Exception exFirst){
                LogEx.e(TAG, "first play", exFirst);
            }
        }
    }
}
