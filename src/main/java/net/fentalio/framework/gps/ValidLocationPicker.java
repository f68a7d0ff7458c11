/*
 * Shows a modal progress dialog that waits for a location fix good enough for the caller, then
 * reports the outcome once through ValidLocationReceivedListener. Each time the window gains focus
 * while no locating is running, it asks for location permissions and checks GPS, possibly sending
 * the user to settings first, then starts a BaiduLocation session whose fixes arrive in
 * onReceivedValidLocation. A Handler that reposts message 0 every second drives both the countdown
 * and the progress text. A fix is accepted when its accuracy meets the threshold and, if a base
 * location was set, its distance from the base is within range. A timeout or a cancel instead
 * reports onLocateFailed with the best fix seen. The listener must be set before show(), and it is
 * cleared after the first report, so later events cannot report again.
 */
package net.fentalio.framework.gps;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

public class ValidLocationPicker extends ProgressDialog implements LocationReceivedListener, Handler.Callback
{
    /**
     * Message 0 is the one-second tick. Whether it is queued also tells onWindowFocusChanged if
     * locating is already running.
     */
    private final Handler mHandler = new Handler(this);
    private LocationEx _BaseLocation;
    /**
     * The most accurate fix seen so far, even if it failed the checks. onLocateFailed receives it,
     * and it is null when no fix arrived.
     */
    private LocationEx mCurrentLocation;
    @Nullable
    private BaiduLocation mBaiduLocation;
    private boolean _IsEnableCancel;
    private String mColectingGpsWaitInfoString;
    private ValidLocationReceivedListener _LocationPickerListener;
    private int _TimeOutInSeconds;
    private float _ValidAccuracy;
    private float _ValidDistance;
    private final StringBuilder strMsg = new StringBuilder();
    /**
     * Selects one of the four dot-animation frames and wraps back to 0 after the last one.
     */
    private int TickerCharCounter = 0;
    /**
     * Seconds left before timeout. beginLocate resets it from _TimeOutInSeconds.
     */
    private int TimerTickerCount;
    /**
     * Smallest accuracy value received. Integer.MAX_VALUE means no fix has arrived yet.
     */
    private float lastMinAccuracy = Integer.MAX_VALUE;
    private boolean _isNeedAddress = true;
    private boolean _isDetailMode = true;
    private boolean _isForceNeedGps = false;
    /**
     * Set after the first trip to settings when GPS is not forced, so the next check starts
     * locating even if GPS is still off.
     */
    private boolean isNoNeed2CheckGps = false;
    private boolean isNeedCheckDistance = false;

    /**
     * Distance from the base for the last fix that passed the accuracy check. Integer.MAX_VALUE
     * means none has been measured.
     */
    private float lastMinDistance = Integer.MAX_VALUE;

    public ValidLocationPicker(Context context)
    {
        super(context);
        // Back and outside touches do nothing by default. Back is handled in onBackPressed, which
        // asks for confirmation first.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void beginLocate()
    {
        // The options are applied to the reused BaiduLocation each time, before it starts.
        getLocation().setIsNeedAddress(_isNeedAddress);
        getLocation().setEnableErrorToast(_isDetailMode);
        getLocation().beginGetLocation(-1, this);

        // Restarts the countdown and sends the first tick at once. From then on handleMessage
        // reschedules itself every second.
        TimerTickerCount = _TimeOutInSeconds;
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void cancel()
    {
        // Location updates and ticks are stopped first so that no late fix or timeout can report
        // after this failure.
        BaiduLocation.closeSilently(mBaiduLocation);
        mHandler.removeMessages(0);

        if (_LocationPickerListener != null)
        {
            ToastEx.makeTextAndShowShort(R.string.info_ColectingGPS_Cancelled);
            _LocationPickerListener.onLocateFailed(mCurrentLocation);
            _LocationPickerListener = null;
        }
        super.cancel();
    }

    private void checkIfOpenGPS()
    {
        if (LocationUtils.checkIfOpenGPS(getContext()))
        {
            beginLocate();
        }
        else
        {
            ToastEx.show(R.string.info_NeedOpenGPS);
            // Three outcomes: GPS is on, so locate; settings were already offered and GPS is not
            // forced, so locate anyway; otherwise open settings.
            if (isNoNeed2CheckGps)
            {
                beginLocate();
            }
            else
            {
                // When GPS is forced the flag stays false, so every return from settings opens
                // them again until GPS is on.
                if (!_isForceNeedGps)
                {
                    isNoNeed2CheckGps = true;
                }

                // If settings cannot be opened, locating starts anyway. Otherwise it waits until
                // focus returns and onWindowFocusChanged runs this check again.
                if (!LocationUtils.openGpsSetting(getContext()))
                {
                    beginLocate();
                }
            }
        }
    }

    @Override
    public void dismiss()
    {
        try
        {
            // Android throws IllegalArgumentException here when the dialog's window is no longer
            // attached. It is logged instead of crashing.
            super.dismiss();
        }
        catch (IllegalArgumentException ex)
        {
            LogEx.w(getClass().getSimpleName(), ex);
        }
    }

    private BaiduLocation getLocation()
    {
        // Created once on first use and reused by every later start and close.
        if (mBaiduLocation == null)
        {
            mBaiduLocation = new BaiduLocation(getContext());
        }
        return mBaiduLocation;
    }

    private String getTickerChar()
    {
        // The post-increment leaves 4 after the last frame, so the counter is reset before the
        // switch. The ideographic spaces keep every frame the same width.
        if (TickerCharCounter > 3)
        {
            TickerCharCounter = 0;
        }
        switch (TickerCharCounter++)
        {
            case 0:
                return "  \u3000\u3000\u3000";
            case 1:
                return "  \u00B7\u3000\u3000";
            case 2:
                return "  \u00B7\u00B7\u3000";
            default:
                return "  \u00B7\u00B7\u00B7";
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Timeout applies only when the timeout is positive. With a timeout of 0 or less the ticks
        // continue until a valid fix arrives or the user cancels.
        if (_TimeOutInSeconds > 0 && TimerTickerCount <= 0)
        {
            BaiduLocation.closeSilently(mBaiduLocation);

            if (_isDetailMode)
            {
                // No fix at all, or no distance measured when one is required, gives the "no GPS"
                // toast. Otherwise fixes came in but failed the distance or accuracy check.
                if (lastMinAccuracy == Integer.MAX_VALUE
                        || (isNeedCheckDistance && lastMinDistance == Integer.MAX_VALUE))
                {
                    ToastEx.makeTextAndShowLong(R.string.info_CollecttedNoGps);
                }
                else
                {

                    if (isNeedCheckDistance)
                    {
                        ToastEx.makeTextAndShowLong(R.string.info_CollecttedNoValidGps);
                    }
                    else
                    {
                        ToastEx.makeTextAndShowLong(R.string.info_CollecttedNoValidAccuracyGps);
                    }
                }
            }
            if (_LocationPickerListener != null)
            {
                _LocationPickerListener.onLocateFailed(mCurrentLocation);
                _LocationPickerListener = null;
            }
            dismiss();
            return true;
        }

        // The counter is decremented before the message is built. With a timeout of 30, the first
        // tick shows 29, the thirtieth shows 0, and the next tick, about 30 s after the first,
        // times out.
        TimerTickerCount--;
        mHandler.sendEmptyMessageDelayed(0, 1000);

        // The shared builder is cleared and rebuilt on every tick.
        strMsg.delete(0, strMsg.length());
        if (_TimeOutInSeconds > 0 && _isDetailMode)
        {
            strMsg.append(TimerTickerCount).append("　").append(mColectingGpsWaitInfoString).append(getTickerChar());
        }
        else
        {
            strMsg.append(mColectingGpsWaitInfoString).append(getTickerChar());
        }
        // 显示收集GPS信息的信息
        if (_isDetailMode)
        {
            // The accuracy line appears only once a fix has arrived and a threshold is set.
            if (_ValidAccuracy > 0 && lastMinAccuracy != Integer.MAX_VALUE)
            {
                strMsg
                        .append(TextUtils.getString(R.string.label_AccuracyDefault, (int) _ValidAccuracy))
                        .append(TextUtils.getString(R.string.label_AccuracyCurrent, (int) lastMinAccuracy));
            }

            if (isNeedCheckDistance && lastMinDistance != Integer.MAX_VALUE)
            {
                strMsg
                        .append(TextUtils.getString(R.string.label_DistanceDefault, (int) _ValidDistance))
                        .append(TextUtils.getString(R.string.label_DistanceCurrent, (int) lastMinDistance));
            }
        }
        setMessage(strMsg.toString());
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing unless cancelling is enabled. Choosing yes in the confirmation runs
        // cancel(), which reports failure.
        if (!_IsEnableCancel)
        {
            return;
        }

        MessageUtils.showQuestionMessageBox(getContext(), R.string.info_IsSure2CancelLocate
                , R.string.label_No, null, R.string.label_Yes, new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                ValidLocationPicker.this.cancel();
            }
        });
    }

    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location)
    {
        // Fixes less accurate than the best one so far are ignored entirely. For fixes of 50, 80
        // and 20, the 80 is skipped and the best becomes 20.
        if (location.getAccuracy() > lastMinAccuracy)
        {
            return;
        }

        lastMinAccuracy = location.getAccuracy();
        mCurrentLocation = location;

        // A threshold of 1 or less disables the accuracy check. With a threshold of 30, a fix of
        // 50 is kept as the best but not accepted.
        if (_ValidAccuracy > 1 && location.getAccuracy() > _ValidAccuracy)
        {
            return;
        }

        if (isNeedCheckDistance)
        {
            // _BaseLocation cannot be null here, because setValidDistance enables the distance
            // check only when a base is set.
            lastMinDistance = _BaseLocation.distanceTo(location);
        }
        if (isNeedCheckDistance && lastMinDistance > _ValidDistance)
        {
            return;
        }

        // A null listener means a result was already reported, so late fixes are ignored.
        if (_LocationPickerListener == null)
        {
            return;
        }

        // Location and ticks are stopped before the callback so that no timeout can follow a
        // success.
        BaiduLocation.closeSilently(mBaiduLocation);
        mHandler.removeMessages(0);
        if (_isDetailMode)
        {
            ToastEx.makeTextAndShowShort(R.string.info_GPSSuccess);
        }
        // An exception thrown by the listener is logged so that the dialog is still dismissed.
        try
        {
            _LocationPickerListener.onLocateSuccess(mCurrentLocation);
        } catch (Exception ex) {
            LogEx.e("ValidLocationPicker", "Listener.onLocateSuccess 执行异常", ex);
        }
        _LocationPickerListener = null;
        dismiss();
    }

    @Override
    protected void onStop()
    {
        // Ticks and location updates stop whenever the dialog stops. No failure is reported here.
        mHandler.removeMessages(0);
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // show() does not start locating itself; the first focus gain after show() is what starts
        // it.
        if (hasFocus && !mHandler.hasMessages(0))
        {
            // Runs on every focus gain while no locating is ticking, so returning from the
            // settings screen checks permission and GPS again.
            PermissionUtils.showResonTipsThenRequestPermissions(getContext(),this::checkIfOpenGPS,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        super.onWindowFocusChanged(hasFocus);
    }
    public void setIsDetailMode(boolean isDetailMode)
    {
        _isDetailMode = isDetailMode;
    }

    public void setIsEnableCancel(boolean isEnableCancel)
    {
        _IsEnableCancel = isEnableCancel;
    }

    public void setIsForceNeedGps(boolean isForceNeedGps)
    {
        _isForceNeedGps = isForceNeedGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress)
    {
        _isNeedAddress = isNeedAddress;
    }

    public void setLocationPickerListener(@NonNull ValidLocationReceivedListener LocationPickerListener)
    {
        // A null listener is rejected with NullPointerException. show() also refuses to run
        // without one.
        _LocationPickerListener = LocationPickerListener;
        if (LocationPickerListener == null)
        {
            throw new NullPointerException("setLocationPickerListener 不能设置为 null");
        }
    }

    public void setTimeOutInSeconds(int TimeOutInSeconds)
    {
        // A value of 0 or less means no timeout, and show() then forces cancelling to be enabled.
        _TimeOutInSeconds = TimeOutInSeconds;
    }

    public void setValidAccuracy(float ValidAccuracy)
    {
        // Accuracy uses the same units as LocationEx.getAccuracy. A value of 1 or less accepts any
        // accuracy.
        _ValidAccuracy = ValidAccuracy;
    }

    public void setValidDistance(LocationEx BaseLocation, float ValidDistance)
    {
        _BaseLocation = BaseLocation;
        _ValidDistance = ValidDistance;

        // The distance check stays off without a base location or with a distance below 1.
        if (_BaseLocation == null || _ValidDistance < 1)
        {
            isNeedCheckDistance = false;
            return;
        }

        double mBaseLatitude = Utils.obj2double(_BaseLocation.getLatitude(), -1);
        double mBaseLongitude = Utils.obj2double(_BaseLocation.getLongitude(), -1);

        // Both base coordinates must be above 0. For example, a base at latitude 39.9, longitude
        // 116.4 with distance 500 turns the check on.
        if (mBaseLatitude <= 0 || mBaseLongitude <= 0)
        {
            isNeedCheckDistance = false;
            return;
        }

        isNeedCheckDistance = true;
    }

    @Override
    public void show()
    {
        if (_LocationPickerListener == null)
        {
            throw new NullPointerException("必须调用 setLocationPickerListener！");
        }

        // Without a timeout the user would have no way out, so cancelling is forced on.
        _IsEnableCancel = _TimeOutInSeconds < 1 ? true : _IsEnableCancel;

        if (_isDetailMode)
        {
            mColectingGpsWaitInfoString = getContext().getString(R.string.info_ColectingGPS_PleaseWait);
        }
        else
        {
            mColectingGpsWaitInfoString = getContext().getString(R.string.info_ColectingGPS_PleaseWaitSimple);
        }

        if (_IsEnableCancel && _isDetailMode)
        {
            ToastEx.makeTextAndShowShort(R.string.info_EnableCancelLocate);
        }
        super.show();
    }
}
