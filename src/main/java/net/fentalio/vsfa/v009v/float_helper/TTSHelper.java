/*
 * Wraps one static Android TextToSpeech engine. Initialization is asynchronous: isOk stays null
 * until the init callback runs, and it becomes true only if Locale.CHINA is available. speak
 * stores its text as the pending words and tries to say them. If the engine is not ready yet, the
 * init callback says them later, so only the newest request made before readiness is kept.
 * shutdown frees the engine and resets all state, so the next speak starts initialization again.
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.annotation.StringRes;

import java.util.Locale;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

/**TextToSpeech是安卓自带的语音合成器*/
public class TTSHelper {
    private static final String TAG = "TTSHelper";
    private static TextToSpeech mTextToSpeech;
    /**
     * Three states: null while starting or after shutdown, true when ready, false when init or the
     * language failed.
     */
    private static Boolean isOk;
    private static void initTTS(Context context) {
        if (mTextToSpeech != null) {
            return;
        }
        // The application context is passed so the engine does not hold on to the caller's
        // activity.
        mTextToSpeech = new TextToSpeech(context.getApplicationContext(), (status) -> {
            //TextToSpeech初始化
            if (status == TextToSpeech.SUCCESS) {
                //设置语言
                int resultOfSetLanguage = mTextToSpeech.setLanguage(Locale.CHINA);
                // Only these two results count as support. Any other result, including
                // LANG_COUNTRY_VAR_AVAILABLE, marks the engine unsupported.
                if (resultOfSetLanguage == TextToSpeech.LANG_COUNTRY_AVAILABLE || resultOfSetLanguage == TextToSpeech.LANG_AVAILABLE) {
                    //支持中文
                    isOk = true;
                    trySpeakLastNeedSpeakWords();
                } else {
                    //部分手机不支持中文
                    isOk = false;
                    LogEx.w(TAG, "TextToSpeech.不支持中文", resultOfSetLanguage);
                }
            } else {
                isOk = false;
                //initStatus失败
                LogEx.w(TAG, "TextToSpeech.Init.ERROR", status);
            }
        });
    }

    /**
     * False while isOk is still null, so an engine that is still starting is not reported as
     * unsupported.
     */
    public static boolean isNoSupport() {
        return isOk != null && !isOk;
    }

    public static boolean isSpeaking() {
        // The null check on the engine comes first, which keeps isSpeaking from being called after
        // shutdown.
        return mTextToSpeech != null && !isNoSupport() && mTextToSpeech.isSpeaking();
    }

    public static void shutdown() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
            isOk = null;
        }
    }

    public static void speak(Context context, @StringRes int textId) {
        speak(context, context.getString(textId));
    }
    public static void speak(Context context, String text) {
        initTTS(context);
        // This overwrites any text still pending, so a later request replaces an earlier one that
        // was never spoken.
        sLastNeedSpeakWords = text;
        trySpeakLastNeedSpeakWords();
    }
    private static String sLastNeedSpeakWords;
    private static void trySpeakLastNeedSpeakWords() {
        // Returns while init is pending or has failed, leaving the words pending for the init
        // callback.
        if(isOk == null || !isOk || TextUtils.isEmptyOrOnlyWhiteSpace(sLastNeedSpeakWords)) return;
        // Stopping first means the new text cuts off the current utterance instead of waiting
        // behind it in the QUEUE_ADD queue.
        if (mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
        }
        mTextToSpeech.speak(sLastNeedSpeakWords,TextToSpeech.QUEUE_ADD, null);
        // Cleared so that a later init callback does not repeat text already spoken.
        sLastNeedSpeakWords = null;
    }
}
