/*
 * Routes speech requests to an engine chosen by one process-wide mode, which defaults to
 * AudioFile. TtsOffline goes to TTSHelper, AudioFile goes to AudioPlayHelper, and for TtsOnline
 * each method returns a fixed answer and does nothing. Any other int falls to the default
 * branches: isNoSupport gives true, isSpeaking gives false, and shutdown and speak do nothing.
 * shutdown reaches only the engine of the mode in force when it is called.
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.content.Context;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SpeechHelper {
    //region 播报模式

    @IntDef({SpeechMode.TtsOffline, SpeechMode.TtsOnline, SpeechMode.AudioFile})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SpeechMode {
        int TtsOffline = 1;//利用手机自带的TTS语音合成能力播报
        int TtsOnline = 2;//利用网络TTS语音合成能力（如微软或百度的服务）
        int AudioFile = 3;//播放预存的mp3文件
    }
    private static int sSpeechMode = SpeechMode.AudioFile;//默认为mp3模式
    public static int getSpeechMode() {
        return sSpeechMode;
    }

    public static void setSpeechMode(@SpeechMode int speechMode) {
        sSpeechMode = speechMode;
    }
    //endregion 播报模式

    public static boolean isNoSupport(){
        switch (getSpeechMode()){
            case SpeechMode.TtsOffline:
                return TTSHelper.isNoSupport();
            case SpeechMode.TtsOnline:
                //TODO:等实现了百度或微软的TTS后再实现此功能
                return true;
            case SpeechMode.AudioFile:
                //TODO:目前此功能并无法返回true
                return false;
            default:
                return true;
        }
    }
    public static boolean isSpeaking(){
        switch (getSpeechMode()){
            case SpeechMode.TtsOffline:
                return TTSHelper.isSpeaking();
            case SpeechMode.TtsOnline:
                //TODO:等实现了百度或微软的TTS后再实现此功能
                return false;
            case SpeechMode.AudioFile:
                return AudioPlayHelper.isPlaying();
            default:
                return false;
        }
    }


    public static void shutdown() {
        switch (getSpeechMode()){
            case SpeechMode.TtsOffline:
                TTSHelper.shutdown();
                return;
            case SpeechMode.TtsOnline:
                //TODO:等实现了百度或微软的TTS后再实现此功能
                return;
            case SpeechMode.AudioFile:
                AudioPlayHelper.shutdown();
                return;
            default:
                return;
        }
    }

    /**
     * tipData must not be null. Offline mode speaks the display text. AudioFile mode plays the
     * file names from the tip's TtsConfig4AudioFiles entry, and a tip without one stays silent.
     */
    public static void speak(Context applicationContext, TipData tipData) {
        switch (getSpeechMode()){
            case SpeechMode.TtsOffline:
                TTSHelper.speak(applicationContext, String.valueOf(tipData.getDisplayText()));
                return;
            case SpeechMode.TtsOnline:
                //TODO:等实现了百度或微软的TTS后再实现此功能
                return;
            case SpeechMode.AudioFile:
                // A new tip first interrupts whatever list is playing. The getInstance below then
                // builds a new helper, because shutdown cleared the old one.
                AudioPlayHelper.shutdown();
                TtsConfig4AudioFiles ttsConfig4AudioFiles = tipData.getSpeechText(TtsConfig4AudioFiles.class);
                if(ttsConfig4AudioFiles == null){
                    return;
                }
                AudioPlayHelper.getInstance().speak(ttsConfig4AudioFiles.getFileNames());
                return;
            default:
        }
    }
}
