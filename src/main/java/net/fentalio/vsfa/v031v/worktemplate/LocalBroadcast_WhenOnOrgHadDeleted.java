/*
 * Sends and receives a local broadcast that carries the ID of a deleted organization. register
 * creates one receiver per owner, keeps it in a static WeakHashMap and registers it for the
 * action. sendBroadcast puts the ID into an Intent, and onReceive passes non-empty IDs to the
 * owner's listener. unregister looks up the owner's receiver, unregisters it and drops the entry;
 * calling register twice for one owner overwrites the map entry, so only the latest receiver can
 * be unregistered this way.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.util.WeakHashMap;

import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;

public class LocalBroadcast_WhenOnOrgHadDeleted extends BroadcastReceiver {

    /**
     * Keys are owners held weakly, so an entry can vanish once its owner is garbage-collected, and
     * unregister then finds nothing for it.
     */
    private static final WeakHashMap<Object, BroadcastReceiver> sWeakReferenceBroadcastReceiver = new WeakHashMap<>();

    private LocalBroadcast_WhenOnOrgHadDeleted(@NonNull OnOrgHadDeletedListener listener) {
        this.mListener = listener;
    }

    /** 组织被删除广播的Action */
    public static final String BROADCAST_INTENT_FILTER_OF_DELETE_ORG_ID = "delete_down_organization_id_filter";
    /** 广播中携带组织ID的Extra键 */
    public static final String INTENT_EXTRA_BROAD_OF_ORG_KEY = "接受到下载的组织IDkey";
    private OnOrgHadDeletedListener mListener;

    public static void register(@NonNull  Object owner,@NonNull OnOrgHadDeletedListener listener) {
        LocalBroadcast_WhenOnOrgHadDeleted brodcastReceiver = new LocalBroadcast_WhenOnOrgHadDeleted(listener);
        sWeakReferenceBroadcastReceiver.put(owner, brodcastReceiver);
        LocalBroadcastUtils.registerReceiver(brodcastReceiver, new IntentFilter(BROADCAST_INTENT_FILTER_OF_DELETE_ORG_ID));
    }

    public static void sendBroadcast(@NonNull String organizationId) {
        Intent intent = new Intent(BROADCAST_INTENT_FILTER_OF_DELETE_ORG_ID);
        intent.putExtra(INTENT_EXTRA_BROAD_OF_ORG_KEY, organizationId);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    public static void unregister(@NonNull  Object owner) {
        // An owner that was never registered, or was already unregistered, is a no-op.
        BroadcastReceiver brodcast = sWeakReferenceBroadcastReceiver.get(owner);
        if(brodcast != null) {
            LocalBroadcastUtils.unregisterReceiver(brodcast);
            sWeakReferenceBroadcastReceiver.remove(owner);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null) { return; }
        String orgID = intent.getStringExtra(INTENT_EXTRA_BROAD_OF_ORG_KEY);
        // A missing or empty organization ID is ignored, so the listener only ever receives a
        // non-empty ID.
        if (TextUtils.isEmpty(orgID)) { return; }
        mListener.onOrgHadDeleted(orgID);
    }

    /** 监听组织被删除 */
    public interface OnOrgHadDeletedListener {
        public void onOrgHadDeleted(@NonNull String orgID);
    }
}
