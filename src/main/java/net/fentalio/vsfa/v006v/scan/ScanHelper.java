/*
 * Bridges the app's barcode scanning service and its UI: enableScan registers one broadcast
 * receiver for the scan-success, ready and stopped actions, then sends the service an enable
 * request, while disableScan and stopScanService unregister it and tell the service to stop
 * scanning or to stop entirely. The receiver, and the context it was registered with, are static
 * and swapped under RECEIVER_LOCK, so only the listener from the most recent enableScan receives
 * barcodes. Ready and stopped broadcasts, and enableScan itself, repaint every scan button that
 * initScanButton recorded in a weak map with a Bluetooth status icon.
 * onBarCodeScannedAndChooseOnlyOne turns a scanned code into one chosen product, and
 * showAndVibrateAndSpeakTip gives toast, speech and vibration feedback.
 */
package net.fentalio.vsfa.v006v.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fentalio.framework.Callable1;
import net.fentalio.framework.Callable2;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v009v.float_helper.TTSHelper;

public class ScanHelper {
    private static final String TAG = "ScanHelper";
    private static final Integer RECEIVER_LOCK=66779;
    /**
     * Holds the scan buttons set up in Bluetooth mode; only the keys matter and every value is
     * null. Because the keys are weak, an ImageView drops out once it is garbage-collected, so
     * this map never keeps a closed screen's views alive.
     */
    private static final WeakHashMap<ImageView,Object> sLastbtnScanCodeWeakList = new WeakHashMap<>();

    /**
     * Guarded by the RECEIVER_LOCK lock; enable, disable and stop all swap it under that lock.
     */
    private static BroadcastReceiver mIntentReceiver = null;
    /** Context that mIntentReceiver was registered with; same lock as mIntentReceiver. */
    private static WeakReference<Context> sReceiverContext = null;
    public interface OnBarCodeScannedListener{
        void onBarCodeScanned(@NonNull String barCode);
    }
    public static abstract class OnBarCodeScannedWeakListener<T extends Context>//表示对T是若引用,当T被回收的时候不再收到回调
            implements OnBarCodeScannedListener {
        private final WeakReference<T> mContext;
        public OnBarCodeScannedWeakListener(@NonNull T context){
            mContext = new WeakReference<>(context);
        }
        public abstract void onBarCodeScanned(@NonNull T context, @NonNull String barCode);
        @Override
        public void onBarCodeScanned(@NonNull String barCode) {
            // Once the context has been collected, the barcode is dropped silently; otherwise it
            // is passed with the context to the two-argument overload.
            if(mContext.get()==null){
                return;
            }
            onBarCodeScanned(mContext.get(),barCode);
        }
    }

    /**
     * Extras put on the service intent: enableScan sets both to true, and disableScan sets only
     * enable_scan, to false.
     */
    public static final String INTENT_EXTRA_KEY_NAME_ENABLE_BEEP = "android.intent.extra.enable_beep";
    public static final String INTENT_EXTRA_KEY_NAME_ENABLE_SCAN = "android.intent.extra.enable_scan";
    /** 条码扫描成功*/
    public static final String INTENT_ACTION_FOR_SCAN_SUCCESS = "android.intent.action.ON_SCAN_SUCCESS";
    /**
     * Of these two success-broadcast extras, the receiver below reads only scan_result; the
     * raw-result key is not read in this class.
     */
    public static final String INTENT_EXTRA_KEY_NAME_SCAN_RESULT = "android.intent.extra.scan_result";
    public static final String INTENT_EXTRA_KEY_NAME_SCAN_RAW_RESULT = "android.intent.extra.scan_raw_result";
    /** 扫描服务已经就绪*/
    public static final String INTENT_ACTION_FOR_SCAN_READY = "android.intent.action.ON_SCAN_READY";
    /** 扫描服务已经停止*/
    public static final String INTENT_ACTION_FOR_SCAN_STOPED = "android.intent.action.ON_SCAN_STOPED";
    /**
     * getIntentActionForScanService picks one of these two actions from BluetoothScannerConfig on
     * each call, so start, enable, disable and stop all address the Bluetooth service when it is
     * enabled and the plain scan service otherwise.
     */
    public static final String INTENT_ACTION_FOR_SCAN_SERVICE = "android.intent.action.QR_SCANER";
    public static final String INTENT_ACTION_FOR_SCAN_SERVICE_BY_BLUETOOTH = "android.intent.action.QR_SCANER_BY_BLUETOOTH";
    /**
     * Starts the service without enabling scanning, using an intent limited to this app's package.
     * An IllegalArgumentException is swallowed without logging, and any other failure is logged.
     */
    public static void startScanService(@NonNull final Context context) {
        if(context==null){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(getIntentActionForScanService());
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }catch (IllegalArgumentException ex){
        }catch (Exception ex){
            LogEx.e(TAG,"startScanService", ex);
        }
    }
    /**
     * Unregisters the receiver under the lock before the stop request, so no later scan broadcast
     * reaches the old listener. Android's IllegalArgumentException for an already-unregistered
     * receiver is ignored. A null context fails at getPackageName, and that exception is caught
     * and logged.
     */
    public static void stopScanService(@NonNull final Context context) {
        try {
            synchronized (RECEIVER_LOCK) {
                if (mIntentReceiver != null) {
                    try {
                        unregisterScanReceiver(context);
                    }catch (IllegalArgumentException ex){
                    }
                    mIntentReceiver = null;
                }
            }
            Intent intent = new Intent();
            intent.setAction(getIntentActionForScanService());
            intent.setPackage(context.getPackageName());
            context.stopService(intent);
        }catch (Exception ex){
            LogEx.e(TAG,"stopScanService", ex);
        }
    }
    /**
     * Replaces any earlier receiver rather than adding another, then registers the new one, sets
     * the button icons and sends an enable request with beep on. If the listener is rejected by
     * the receiver constructor, the exception is caught and logged below, and nothing new is
     * registered or sent.
     */
    public static void enableScan(@Nullable final Context context, @NonNull final OnBarCodeScannedListener listener) {
        if(context==null){
            return;
        }
        try {
            synchronized (RECEIVER_LOCK) {
                if (mIntentReceiver != null) {
                    try {
                        unregisterScanReceiver(context);
                    } catch (IllegalArgumentException ex) {//Already unregistered.

                    }
                }
                mIntentReceiver = new ScanResultBroadcastReceiver(listener);
                // Stored so that unregisterScanReceiver can go through the same context even when
                // a later call passes a different one. It is held weakly so it does not keep an
                // activity alive.
                sReceiverContext = new WeakReference<>(context);
                {
                    // Three registrations of one receiver, each with a single action. Android's
                    // unregisterReceiver removes all filters of a receiver at once, so one
                    // unregister call undoes all three.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(INTENT_ACTION_FOR_SCAN_SUCCESS);
                    registerScanReceiver(context, mIntentReceiver, filter);
                }
                {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(INTENT_ACTION_FOR_SCAN_READY);
                    registerScanReceiver(context, mIntentReceiver, filter);
                }
                {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(INTENT_ACTION_FOR_SCAN_STOPED);
                    registerScanReceiver(context, mIntentReceiver, filter);
                }
            }
            // Buttons show the connecting animation until the service broadcasts ready, which
            // repaints them as connected.
            if(BluetoothScannerScanService.isServiceRunning(context)){
                showBluetoothButtonConnectOk();
            }else{
                showBluetoothButtonConnecting();
            }
            Intent intent = new Intent();
            intent.setAction(getIntentActionForScanService());
            intent.putExtra(INTENT_EXTRA_KEY_NAME_ENABLE_SCAN, true);
            intent.putExtra(INTENT_EXTRA_KEY_NAME_ENABLE_BEEP, true);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }catch (IllegalArgumentException ex){
        }catch (Exception ex){
            LogEx.e(TAG,"enableScan", ex);
        }
    }
    /**
     * Does nothing when no receiver is registered, so the service gets no disable request in that
     * case. Otherwise it unregisters the receiver and asks the service to stop scanning, leaving
     * the beep extra unset.
     */
    public static void disableScan(@Nullable final Context context) {
        if(context==null){
            return;
        }
        try {
            synchronized (RECEIVER_LOCK) {
                if (mIntentReceiver == null) {
                    return;
                }
                try {
                    unregisterScanReceiver(context);
                } catch (IllegalArgumentException ex) {//Already unregistered.

                }
                mIntentReceiver = null;
            }
            final String intentAction = getIntentActionForScanService();
            // startService would start a stopped Bluetooth service, so when that service is not
            // running the disable request is skipped.
            if(intentAction.equals(INTENT_ACTION_FOR_SCAN_SERVICE_BY_BLUETOOTH)
                    && !BluetoothScannerScanService.isServiceRunning(context)){
                LogEx.d(TAG,"disableScan","检测到服务已经不运行了,忽略本次调用");
                return;
            }
            Intent intent = new Intent();
            intent.setAction(intentAction);
            intent.putExtra(INTENT_EXTRA_KEY_NAME_ENABLE_SCAN, false);
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }catch (IllegalArgumentException ex){
        }catch (Exception ex){
            LogEx.e(TAG,"disableScan", ex);
        }
    }

    /**
     * Delivers barcodes to one listener and turns ready and stopped broadcasts into button icon
     * changes.
     */
    private static class ScanResultBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<OnBarCodeScannedListener> mListener;
        @Nullable private final OnBarCodeScannedListener mListenerRetainer;//仅对OnBarCodeScannedWeakListener保持强引用,避免其被回收
        /**
         * Rejects any listener whose class extends Object directly, such as a lambda or an
         * anonymous class implementing OnBarCodeScannedListener, since only the weak reference
         * would hold it. Subclasses of OnBarCodeScannedWeakListener are also held strongly by
         * mListenerRetainer, while their context stays weak.
         */
        public ScanResultBroadcastReceiver(@NonNull OnBarCodeScannedListener listener) {
                mListener = new WeakReference<>(listener);
            if(listener instanceof OnBarCodeScannedWeakListener){
                mListenerRetainer=listener;
            }else{
                mListenerRetainer=null;
                if(listener.getClass().getSuperclass().equals(Object.class)){
                    throw new RuntimeException("调用方法有误,不能直接使用接口形式的匿名回调,需要使用OnBarCodeScannedWeakListener代替.");
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any action other than the three registered ones reaches default, and its
                // IllegalStateException is caught and logged below.
                switch (TextUtils.valueOfNoNull(intent.getAction())) {
                    case INTENT_ACTION_FOR_SCAN_SUCCESS:
                        String scanResult = TextUtils.valueOfNoNull(intent.getStringExtra(INTENT_EXTRA_KEY_NAME_SCAN_RESULT));
                        LogEx.i(TAG, "条码=", scanResult);

                        // Uses the weakly held listener when it is still reachable and returns at
                        // once; mListenerRetainer is consulted only when the weak reference is
                        // empty.
                        if (mListener.get() != null) {
                            mListener.get().onBarCodeScanned(scanResult);
                            return;
                        } else {
                            if (mListenerRetainer != null) {
                                mListenerRetainer.onBarCodeScanned(scanResult);
                            }
                        }
                        break;
                    case INTENT_ACTION_FOR_SCAN_READY:
                        showBluetoothButtonConnectOk();
                        break;
                    case INTENT_ACTION_FOR_SCAN_STOPED:
                        showBluetoothButtonConnectError();
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + TextUtils.valueOfNoNull(intent.getAction()));
                }
            }catch (Exception ex){
                LogEx.e(TAG,"ScanResultBroadcastReceiver", ex);
            }
        }
    }

    /**
     * Unregisters through the context recorded at registration, or through the caller's context
     * when none was recorded or it was collected. Android throws IllegalArgumentException if the
     * receiver is not registered on that context, and every caller catches it. All callers hold
     * RECEIVER_LOCK, since this reads both shared fields.
     */
    private static void unregisterScanReceiver(@NonNull Context fallback) {
        Context registered = sReceiverContext != null ? sReceiverContext.get() : null;
        (registered != null ? registered : fallback).unregisterReceiver(mIntentReceiver);
    }

    /**
     * From API 33 (Tiramisu) the receiver is registered as not exported, so only this app's and
     * the system's broadcasts reach it. Older releases take no flag, hence the lint suppression.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private static void registerScanReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static String getIntentActionForScanService(){
        return BluetoothScannerConfig.isEnableBluetoothScanner()?INTENT_ACTION_FOR_SCAN_SERVICE_BY_BLUETOOTH:INTENT_ACTION_FOR_SCAN_SERVICE;
    }

    /**
     * Uses the same text for speech and for the toast.
     */
    @SuppressLint("MissingPermission")
    public static void showAndVibrateAndSpeakTip(final Context context,final String tipForSpeak){
        showAndVibrateAndSpeakTip(context,tipForSpeak,tipForSpeak);
    }

    /**
     * Always shows a long toast. It then speaks tipForSpeak unless the lessee setting
     * ScanTipWithTTS turns speech off (the default is true), then vibrates for 500 ms. Speech and
     * vibration sit in separate try blocks, so a failure in one, including a missing vibrator
     * service, still lets the other run.
     */
    @SuppressLint("MissingPermission")
    public static void showAndVibrateAndSpeakTip(final Context context, final String tipForSpeak,final String tipForToast) {
        ToastEx.showLong(tipForToast);
        try{
            if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ScanTipWithTTS",true)){
                TTSHelper.speak(context,tipForSpeak);
            }
        }catch (Exception ex){
            LogEx.e(TAG,"TTSHelper", ex);
        }
        try {
            Vibrator vibrator = (Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE));
            vibrator.vibrate(500);
        }catch (Exception ex){
            LogEx.e(TAG,"vibrate", ex);
        }
    }

    public static <ProductInfoType> void onBarCodeScannedAndChooseOnlyOne(@Nullable Context context,
                                                                          @Nullable String barCode,
                                                                          @Nullable String noProductCodeFoundTip,
                                                                          @Nullable Callable2<String,String,ProductInfoType> callableGetProductInfoFromProductTIDAndSku,
                                                                          @NonNull Callable1<ProductInfoType,CharSequence> productNameExtractor,
                                                                          @NonNull Runnable2<KeyValueEntity,ProductInfoType> onProductChosenListener) {
        // Picks the first match when all matches belong to one product.
        onBarCodeScannedAndChooseOnlyOne(context,barCode,noProductCodeFoundTip,true,callableGetProductInfoFromProductTIDAndSku,productNameExtractor,onProductChosenListener);
    }
    public static <ProductInfoType> void onBarCodeScannedAndChooseOnlyOne(@Nullable Context context,
                                                                          @Nullable String barCode,
                                                                          @Nullable String noProductCodeFoundTip,
                                                                          boolean pickFirstIfAllTheSameBarCode,
                                                                          @Nullable Callable2<String,String,ProductInfoType> callableGetProductInfoFromProductTIDAndSku,
                                                                          @NonNull Callable1<ProductInfoType,CharSequence> productNameExtractor,
                                                                          @NonNull Runnable2<KeyValueEntity,ProductInfoType> onProductChosenListener) {
        // Corrects the code, looks up its (SKU, TID) pairs and keeps only the pairs for which the
        // callback returns product info. It then gives a tip, takes the single match, picks one
        // automatically when all kept pairs share a TID, or asks the user. All exceptions are
        // logged, not rethrown.
        try {
            if(context==null||TextUtils.isEmptyOrOnlyWhiteSpace(barCode)){
                return;
            }
            barCode = CM01_LesseeCM.fixErrorBarcode(barCode);
            List<KeyValueEntity> matchedProductTIDAndSkuList = ProductSKUEntity.Dao.getMatchedProductTidAndSkuListByBarCode(barCode);
            // When no pair is stored for the code, this always warns with the code shown in the
            // toast, whatever noProductCodeFoundTip says.
            if(matchedProductTIDAndSkuList.isEmpty()){
                LogEx.w(TAG,"没有找到该条码=",barCode);
                showAndVibrateAndSpeakTip(context,"没有找到该条码","没有找到该条码" + barCode);
                return;
            }
            // The LinkedHashMap keeps the DAO's order, which decides "first" and "last" below and
            // the order of the dialog. Pairs whose lookup returns null are left out, and so are
            // all pairs when the callback is null.
            Map<KeyValueEntity,ProductInfoType> productInfoMap = new LinkedHashMap<>();
            String firstProductTID=null;
            boolean allTheSameProduct=true;
            for(KeyValueEntity item:matchedProductTIDAndSkuList){
                // In these entries the key holds the SKU and the value holds the product TID.
                String tid = item.getValue();
                String sku = item.getKey();
                if(callableGetProductInfoFromProductTIDAndSku!=null) {
                    ProductInfoType productInfo = callableGetProductInfoFromProductTIDAndSku.call(tid,sku);
                    if(productInfo!=null) {
                        // Each kept TID is compared with the first kept one. For example, kept
                        // TIDs A, A leave allTheSameProduct true, while A, B sets it to false.
                        if(firstProductTID==null){
                            firstProductTID=tid;
                        }else{
                            if(!android.text.TextUtils.equals(firstProductTID,tid)){
                                allTheSameProduct=false;
                            }
                        }
                        productInfoMap.put(item, productInfo);
                    }
                }
            }

            // Pairs exist but none yielded product info. The tip is optional, and a blank tip
            // means a silent return.
            if(productInfoMap.isEmpty()){
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(noProductCodeFoundTip)) {
                    showAndVibrateAndSpeakTip(context,noProductCodeFoundTip);
                }
                return;
            }
            if(productInfoMap.size()==1){
                Map.Entry<KeyValueEntity, ProductInfoType> item = productInfoMap.entrySet().iterator().next();
                onProductChosenListener.run(item.getKey(),item.getValue());
                return;
            }
            // Several SKUs of one product: for pairs (s1,A) and (s2,A), s1 is chosen when
            // pickFirstIfAllTheSameBarCode is true and s2 when it is false, with no dialog.
            if(allTheSameProduct){
                if(pickFirstIfAllTheSameBarCode){
                    Map.Entry<KeyValueEntity, ProductInfoType> item = productInfoMap.entrySet().iterator().next();
                    onProductChosenListener.run(item.getKey(),item.getValue());
                }else{
                    Map.Entry<KeyValueEntity, ProductInfoType> lastItem=null;
                    for(Map.Entry<KeyValueEntity, ProductInfoType> entry : productInfoMap.entrySet()){
                        lastItem=entry;
                    }
                    if(lastItem!=null){
                        onProductChosenListener.run(lastItem.getKey(),lastItem.getValue());
                    }
                }
                return;
            }
            // Different products share the code. Feedback comes first, then a dialog lists each
            // kept pair, labelled by productNameExtractor, and the listener runs with the pair the
            // user taps.
            showAndVibrateAndSpeakTip(context,TextUtils.getString(R.string.info_same_barcode_need_choose_sku));
            MessageUtils.showSelectDialog(context,TextUtils.getString(R.string.info_same_barcode_need_choose_sku),
                    new ArrayList<KeyValueEntity>(productInfoMap.keySet()),
                    item -> {
                        ProductInfoType productInfo = productInfoMap.get(item);
                        assert productInfo!=null;
                        return productNameExtractor.call(productInfo);
                    },
                    item -> {
                        assert item!=null;
                        onProductChosenListener.run(item,productInfoMap.get(item));
                    });
        }catch (Exception ex){
            LogEx.e(TAG,"onBarCodeScannedAndGetProductInfo",ex);
        }
    }

    /**
     * In Bluetooth mode, records the button so later status broadcasts repaint it. A click starts
     * scanning with the given listener, unless the Bluetooth service is already running, in which
     * case only a toast is shown; a long click opens the Bluetooth scanner settings. Otherwise the
     * button shows the plain scan icon, uses defaultOnClickListener and is not recorded.
     */
    public static void initScanButton(@NonNull final Context context, ImageView btnScanCode,
                                      final OnBarCodeScannedListener onBarCodeScannedListener,
                                      View.OnClickListener defaultOnClickListener) {
        if(null==btnScanCode){
            return;
        }
        if(BluetoothScannerConfig.isEnableBluetoothScanner()){
            if(!sLastbtnScanCodeWeakList.containsKey(btnScanCode)){
                sLastbtnScanCodeWeakList.put(btnScanCode,null);
            }
            btnScanCode.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    if(BluetoothScannerScanService.isServiceRunning(context)){
                        ToastEx.show(TextUtils.getString(R.string.p1275));
                        return;
                    }
                    ToastEx.show(TextUtils.getString(R.string.p1616));
                    ScanHelper.enableScan(context,onBarCodeScannedListener);
                }});
            btnScanCode.setOnLongClickListener(v -> {
                context.startActivity(new Intent(context,BluetoothScannerConfigActivity.class));
                return true;
            });
        }else{
            btnScanCode.setImageResource(R.drawable.ic_scan);
            btnScanCode.setOnClickListener(defaultOnClickListener);
        }
    }

    /**
     * Stops a running connecting animation before swapping in the OK icon.
     */
    private static void showBluetoothButtonConnectOk() {
        for(ImageView btnScanCode:sLastbtnScanCodeWeakList.keySet()){
            if(btnScanCode==null){
                return;
            }
            Drawable imgDrawable = btnScanCode.getDrawable();
            if(imgDrawable instanceof AnimationDrawable ){
                if(((AnimationDrawable)imgDrawable).isRunning()){
                    ((AnimationDrawable)imgDrawable).stop();
                }
            }
            btnScanCode.setImageResource(R.drawable.ic_bluetooth_ok);
        }
    }
    /**
     * Sets the connecting drawable first, then starts it if it is an AnimationDrawable. The OK and
     * error painters stop that animation before they change the image.
     */
    public static void showBluetoothButtonConnecting() {
        for(ImageView btnScanCode:sLastbtnScanCodeWeakList.keySet()){
            if(btnScanCode==null){
                return;
            }
            btnScanCode.setImageResource(R.drawable.ic_bluetooth_connecting);
            Drawable imgDrawable = btnScanCode.getDrawable();
            if(imgDrawable instanceof AnimationDrawable ){
                ((AnimationDrawable)imgDrawable).start();
        }
        }
    }
    /**
     * Reached when the service broadcasts that it has stopped.
     */
    private static void showBluetoothButtonConnectError() {
        for(ImageView btnScanCode:sLastbtnScanCodeWeakList.keySet()){
            if(btnScanCode==null){
                return;
            }
            Drawable imgDrawable = btnScanCode.getDrawable();
            if(imgDrawable instanceof AnimationDrawable ){
                if(((AnimationDrawable)imgDrawable).isRunning()){
                    ((AnimationDrawable)imgDrawable).stop();
                }
            }
            btnScanCode.setImageResource(R.drawable.ic_bluetooth_error);
        }
    }

}
