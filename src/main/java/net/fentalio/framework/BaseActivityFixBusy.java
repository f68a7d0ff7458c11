/*
 * Blocks a second activity launch from this activity while an earlier one is still pending, and
 * shows a busy toast instead. Each guarded start method checks the shared isHadStartActivity flag
 * and, through isTheSameActivity, the class name of the last started page. If neither blocks, it
 * sets the flag, which registers an application-wide callback, calls the platform method and
 * records the target class. The flag clears when any activity next resumes; both flag and recorded
 * name clear when this activity resumes, receives a result, or a start throws.
 */
package net.fentalio.framework;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 解决手机卡语言引起的2次启动页面以上的问题.
 */
public abstract class BaseActivityFixBusy extends FragmentActivity {
    private final static String TAG = "BaseActivityFixBusy";

    /**
     * True from a start call that passes the guard until the next activity resume, own resume,
     * result or failed start; while true every guarded start is refused.
     */
    protected boolean isHadStartActivity = false;

    /**
     * Returns true only when a class name was recorded and the intent names that same class
     * through its component; an implicit intent with no component is never treated as a repeat.
     * Example: after launching class X, the resumed X clears the flag but keeps the name, so a
     * second explicit intent for X is still refused until this activity resumes or gets a result.
     */
    public boolean isTheSameActivity(Intent intent){
        if(intent == null || TextUtils.isEmptyOrOnlyWhiteSpace(mLastStartActivityClassName))
            return false;

        ComponentName componentName = intent.getComponent();
        if(componentName == null)
            return false;

        //noinspection UnnecessaryLocalVariable
        boolean result = mLastStartActivityClassName.equals(componentName.getClassName());
        if(result)
            LogEx.w(TAG, "手机正忙,请稍候","检测到2次打开是相同的页面",mLastStartActivityClassName);
        return result;
    }

    @CallSuper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A returning result means the launched page finished its round trip, so both the pending
        // flag and the recorded class are cleared before normal result dispatch.
        setHadStartActivityWhenAIsOk();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // Coming back to the foreground ends any pending launch and forgets the last target, so
        // the same page may be opened again.
        setHadStartActivityWhenAIsOk();
        super.onResume();
    }

    /**
     * Held only while the flag is true, so that the same instance can be unregistered when the
     * flag drops; null otherwise.
     */
    private Application.ActivityLifecycleCallbacks mNewActivityOnResumeLifecycleCallbacks;
    private void setHadStartActivity(boolean isHadStartActivity){
        this.isHadStartActivity = isHadStartActivity;
        // Setting true registers a callback on the Application, so any activity resuming
        // afterwards, normally the one just launched, clears the flag; callers set true only while
        // the flag is false, which keeps at most one callback registered.
        if(isHadStartActivity){
            getApplication().registerActivityLifecycleCallbacks(mNewActivityOnResumeLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {

                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    // Clears only the flag, not the recorded class, and unregisters this callback,
                    // so it fires at most once.
                    setHadStartActivityWhenBIsOk();
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {

                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {

                }
            });
        }else{
            if(mNewActivityOnResumeLifecycleCallbacks!=null){
                getApplication().unregisterActivityLifecycleCallbacks(mNewActivityOnResumeLifecycleCallbacks);
                mNewActivityOnResumeLifecycleCallbacks = null;
            }
        }
    }
    private void setHadStartActivityWhenAIsOk(){
        setHadStartActivity(false);
        //当2页面完成了,清除启动记录
        mLastStartActivityClassName = null;
    }
    /**
     * Partial reset: another page is showing or the start returned false, so further launches are
     * allowed but a repeat of the recorded class is still refused.
     */
    private void setHadStartActivityWhenBIsOk() {
        setHadStartActivity(false);
    }

    private String mLastStartActivityClassName;
    /**
     * 记录最后一次启动的页面类名,用于判断2次启动是否是同一个页面
     */
    public void setLastStartActivityClassName(Intent intent) {
        // Null intents and implicit intents leave the previously recorded name unchanged.
        if(intent == null)
            return;

        ComponentName componentName = intent.getComponent();
        if(componentName == null)
            return;

        mLastStartActivityClassName = componentName.getClassName();
    }

    /**
     * Passes through with no guard of its own.
     */
    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        super.startActivity(intent, options);
    }

    @Override
    public void startActivities(Intent[] intents, @Nullable Bundle options) {
        // The repeat check applies only to a single-intent batch; larger batches are blocked only
        // by the pending flag, and only a single intent's class is recorded.
        if(isHadStartActivity || (intents!=null && intents.length==1 && isTheSameActivity(intents[0]))){
            whenIsHadStartActivity("startActivities", intents, options);

        }else{
            setHadStartActivity(true);
            try {
                super.startActivities(intents, options);

                if(intents!=null && intents.length == 1)
                    setLastStartActivityClassName(intents[0]);
            }catch (Throwable e){
                // Rethrow after a full reset so a failed launch does not leave this activity
                // refusing every later start.
                setHadStartActivityWhenAIsOk();
                throw e;
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (isHadStartActivity || isTheSameActivity(intent)) {
            whenIsHadStartActivity("startActivityForResult", intent, requestCode, options);
        } else {
            try {
                // Flag and callback are set before the platform call so the callback is in place
                // when the new page resumes; the class is recorded only after the call returns
                // without throwing.
                setHadStartActivity(true);
                super.startActivityForResult(intent, requestCode, options);

                setLastStartActivityClassName(intent);
            }catch (Throwable e){
                setHadStartActivityWhenAIsOk();
                throw e;
            }
        }
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode, @Nullable Bundle options) {
        if (isHadStartActivity || isTheSameActivity(intent)) {
            whenIsHadStartActivity("startActivityFromChild", child, intent, requestCode, options);
        } else {
            try {
                setHadStartActivity(true);

                super.startActivityFromChild(child, intent, requestCode, options);

                setLastStartActivityClassName(intent);
            }catch (Throwable e){
                setHadStartActivityWhenAIsOk();
                throw e;
            }
        }
    }

    @Deprecated
    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    /**
     * Fragment-originated starts pass straight through without the busy guard.
     */
    @Override
    public void startActivityFromFragment(@NonNull androidx.fragment.app.Fragment fragment, Intent intent, int requestCode, @Nullable Bundle options) {
        //暂未添加修改的内容
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(@NonNull androidx.fragment.app.Fragment fragment, Intent intent, int requestCode) {
        //暂未修改的内容
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @SuppressWarnings("JavadocReference")
    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode, @Nullable Bundle options) {
        if(isHadStartActivity || isTheSameActivity(intent)){
            whenIsHadStartActivity("startActivityIfNeeded", intent, requestCode, options);
            return false;
        }else {
            try {
                setHadStartActivity(true);
                @SuppressWarnings("JavadocReference") boolean result = super.startActivityIfNeeded(intent, requestCode, options);

                // A false result means no new activity was started, so only the flag is dropped
                // and the previously recorded class is kept.
                if(result)
                    setLastStartActivityClassName(intent);
                else
                    setHadStartActivityWhenBIsOk();
                return result;
            }catch (Throwable e){
                setHadStartActivityWhenAIsOk();
                throw e;
            }
        }
    }

    @SuppressWarnings("JavadocReference")
    @Override
    public void startIntentSenderFromFragment(@NonNull androidx.fragment.app.Fragment fragment, IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, @Nullable Bundle options) throws IntentSender.SendIntentException {
        // With null, isTheSameActivity always returns false, so only the pending flag can block an
        // intent-sender start, and the recorded class is left unchanged.
        if(isHadStartActivity || isTheSameActivity(null)){
            //noinspection ConstantConditions
            whenIsHadStartActivity("startIntentSenderFromFragment", fragment.getClass().getSimpleName(), intent, requestCode, options);
        }else{
            try {
                setHadStartActivity(true);

                super.startIntentSenderFromFragment(fragment, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);

                setLastStartActivityClassName(null);
            }catch (Throwable e){
                setHadStartActivityWhenAIsOk();
                throw e;
            }
        }
    }

    @SuppressWarnings("JavadocReference")
    @Override
    public boolean startNextMatchingActivity(@NonNull Intent intent, @Nullable Bundle options) {
        if(isHadStartActivity || isTheSameActivity(intent)){
            whenIsHadStartActivity("startNextMatchingActivity", intent, options);
            return false;
        }else {
            try {
                setHadStartActivity(true);
                @SuppressWarnings("JavadocReference") boolean result = super.startNextMatchingActivity(intent, options);

                if(result)
                    setLastStartActivityClassName(intent);
                else
                    setHadStartActivityWhenBIsOk();
                return result;
            }catch (Throwable e){
                setHadStartActivityWhenAIsOk();
                throw e;
            }
        }
    }

    /**
     * Refused starts end here with a short busy toast and two warning logs; any error from these
     * is caught and logged so the refused call still returns normally.
     */
    private void whenIsHadStartActivity(String message,Object... argsForLog) {
        try {
            ToastEx.makeTextAndShowShort("手机正忙,请稍候");
            LogEx.w(TAG, "手机正忙,请稍候", message);
            LogEx.w(TAG, "手机正忙,请稍候", argsForLog);
        }catch (Throwable e){
            LogEx.w(TAG, "手机正忙,请稍候", message, "出现未知异常", e);
            e.printStackTrace();
        }
    }

}
