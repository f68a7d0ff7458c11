/*
 * A visit being temporarily cached is announced inside the app. sendBroadcast puts a work template
 * ID, plus a customer ID when one is given, into an intent. Each registered receiver forwards
 * these values to its listener. A page registers with a tag object and later unregisters with the
 * same tag, and the static map links each tag to its receiver. The static methods and onReceive
 * catch and log exceptions instead of throwing them.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.WeakHashMap;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;

@SuppressWarnings({"Convert2Diamond", "WeakerAccess"})
public class LocalBroadcast_WhenOnVisitHadTempCached extends BroadcastReceiver {
    private static final String BROADCAST_INTENT_FILTER = "LocalBroadcast_WhenOnVisitHadTempCache";
    private static final String INTENT_EXTRA_VISIT_CUSTOMER_ID = "临时保存的拜访中的客户ID";
    private static final String INTENT_EXTRA_VISIT_WORK_TEMPLATE_ID = "临时保存的工作模版ID";
    // Tags are weak keys. unregister only finds a receiver while the same tag, equal under equals,
    // is still referenced somewhere.
    private static final WeakHashMap<Object, BroadcastReceiver> sWeakReferenceBroadcastReceiver = new WeakHashMap<>();

    private OnVisitHadTempCachedListener mListener;
    private LocalBroadcast_WhenOnVisitHadTempCached(@NonNull OnVisitHadTempCachedListener listener) {
        mListener = listener;
    }

    // Each call creates and registers a new receiver. A second call with the same tag replaces the
    // map entry, so unregister then reaches only the latest receiver.
    public static void register(@NonNull Object pageTag, @NonNull OnVisitHadTempCachedListener listener){
        try {
            BroadcastReceiver receiver = new LocalBroadcast_WhenOnVisitHadTempCached(listener);
            sWeakReferenceBroadcastReceiver.put(pageTag, receiver);
            LocalBroadcastUtils.registerReceiver(receiver, new IntentFilter(BROADCAST_INTENT_FILTER));
        }catch (Exception ex){
            LogEx.e(BROADCAST_INTENT_FILTER, "register Exception", ex);
        }
    }

    /**
     * @param workTemplateId 工作模版ID
     * @param customerId 客户ID
     */
    public static void sendBroadcast(@NonNull String workTemplateId, @Nullable String customerId){
        try {
            Intent intent = new Intent(BROADCAST_INTENT_FILTER);
            intent.putExtra(INTENT_EXTRA_VISIT_WORK_TEMPLATE_ID, workTemplateId);
            // A blank customer ID is left out. onReceive turns a missing one into "", so listeners
            // never get null for it.
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
                intent.putExtra(INTENT_EXTRA_VISIT_CUSTOMER_ID, customerId);
            }
            LocalBroadcastUtils.sendBroadcast(intent);
        }catch (Exception ex){
            LogEx.e(BROADCAST_INTENT_FILTER, "sendBroadcast Exception", ex);
        }
    }

    public static void unregister(@NonNull Object pageTag){
        try {
            BroadcastReceiver receiver = sWeakReferenceBroadcastReceiver.get(pageTag);
            if (receiver == null) {
                return;
            }
            LocalBroadcastUtils.unregisterReceiver(receiver);
            // The map entry is dropped only after the receiver has been unregistered.
            sWeakReferenceBroadcastReceiver.remove(pageTag);
        }catch (Exception ex){
            LogEx.e(BROADCAST_INTENT_FILTER, "unregister Exception", ex);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(mListener==null){
            return;
        }
        try {
            String workTemplateId = intent.getStringExtra(INTENT_EXTRA_VISIT_WORK_TEMPLATE_ID);
            String customerId = intent.getStringExtra(INTENT_EXTRA_VISIT_CUSTOMER_ID);
            mListener.onVisitHadTempCached(workTemplateId, customerId == null ? "" : customerId);
        }catch (Exception ex){
            LogEx.e(BROADCAST_INTENT_FILTER, "onReceive Exception", ex);
        }
    }

    // customerId is never null but may be empty. workTemplateId is whatever the sender passed.
    public interface OnVisitHadTempCachedListener {
        void onVisitHadTempCached(String workTemplateId, @NonNull String customerId);
    }
}
