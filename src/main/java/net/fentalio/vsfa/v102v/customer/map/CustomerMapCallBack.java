/*
 * Connects a map screen with its caller through local broadcasts. A caller subclasses this type
 * and overrides onCustomerClick and onCustomerListNeedRefresh. registerCallBackReceiver wraps that
 * object in one static receiver that listens for a single action, and an int extra tells a click
 * from a refresh request. A click sends the entity as JSON. A refresh asks the caller for a new
 * list, stores it through CustomerMapActivity.setCustomerList and then broadcasts the
 * refresh-complete action that the screen listens for. Each static slot holds at most one
 * receiver, and registering always drops the old one first.
 */
package net.fentalio.vsfa.v102v.customer.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

@SuppressWarnings("WeakerAccess")
public abstract class CustomerMapCallBack {
    /**
     * One action carries both click and refresh requests, and EXTRA_KEY_INT_CALL_BACK_TYPE tells
     * them apart.
     */
    public final static String INTENT_FILTER_ACTION_NAME = "OnCustomerClickListener";
    /**
     * 数据源刷新完成后发出此Action
     */
    public final static String INTENT_FILTER_ACTION_NAME_REFRESH_COMPLETE_EVENT = "数据源刷新事件";
    public final static String EXTRA_KEY_STR_CLICKED_CUSTOMER_ENTITY_JSON = "ClickedCustomerEntityJSON";
    public final static String EXTRA_KEY_INT_CALL_BACK_TYPE = "CALL_BACK_TYPE";
    public final static int CALL_BACK_TYPE_CLICKED = 1;
    public final static int CALL_BACK_TYPE_REFRESH = 2;

    /**
     * 运行内部事件的BroadcastReceiver
     */
    private static BroadcastReceiver sInnerCallBackBroadcastReceiver;
    /**
     * 运行内部事件的BroadcastReceiver
     */
    private static BroadcastReceiver sInnerOnRefreshCompleteBroadcastReceiver;

    /**
     * Unregisters first, so passing null just clears the slot. The anonymous receiver keeps a
     * reference to callBack until it is unregistered.
     */
    public static void registerCallBackReceiver(CustomerMapCallBack callBack) {
        unregisterCallBackReceiver();
        if(callBack == null){return;}
        sInnerCallBackBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing type defaults to -1, matches no case, and the intent is ignored.
                int type = intent.getIntExtra(EXTRA_KEY_INT_CALL_BACK_TYPE, -1);
                switch (type){
                    case CALL_BACK_TYPE_CLICKED:
                        // The entity is rebuilt from the JSON string that
                        // invokeOnCustomerClickEvent put in. A null parse result is dropped.
                        CustomerEntity customerEntity = JsonUtils.fromJson(intent.getStringExtra(EXTRA_KEY_STR_CLICKED_CUSTOMER_ENTITY_JSON), CustomerEntity.class);
                        if(customerEntity == null){return;}
                        callBack.onCustomerClick(customerEntity);
                        break;
                    case CALL_BACK_TYPE_REFRESH:
                        Intent refreshCompleteEventIntent = new Intent(INTENT_FILTER_ACTION_NAME_REFRESH_COMPLETE_EVENT);
                        // The new list is stored before the complete event is sent, so the reload
                        // that event triggers reads fresh data. A null result empties the list.
                        CustomerMapActivity.setCustomerList(callBack.onCustomerListNeedRefresh());
                        LocalBroadcastUtils.sendBroadcast(refreshCompleteEventIntent);
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(CustomerMapCallBack.INTENT_FILTER_ACTION_NAME);
        LocalBroadcastUtils.registerReceiver(sInnerCallBackBroadcastReceiver, intentFilter);
    }

    /**
     * Keeps the receiver in a static field so the matching unregister method can remove it later.
     */
    public static void registerOnRefreshCompleteReceiver(BroadcastReceiver receiver){
        unregisterOnRefreshCompleteBroadcastReceiver();
        if(receiver == null){return;}
        sInnerOnRefreshCompleteBroadcastReceiver = receiver;
        IntentFilter intentFilter = new IntentFilter(CustomerMapCallBack.INTENT_FILTER_ACTION_NAME_REFRESH_COMPLETE_EVENT);
        LocalBroadcastUtils.registerReceiver(sInnerOnRefreshCompleteBroadcastReceiver, intentFilter);
    }

    /**
     * When nothing is registered, this only sets the field to null again.
     */
    public static void unregisterCallBackReceiver() {
        if(sInnerCallBackBroadcastReceiver != null){
            LocalBroadcastUtils.unregisterReceiver(sInnerCallBackBroadcastReceiver);
        }
        sInnerCallBackBroadcastReceiver = null;
    }

    public static void unregisterOnRefreshCompleteBroadcastReceiver() {
        if(sInnerOnRefreshCompleteBroadcastReceiver != null){
            LocalBroadcastUtils.unregisterReceiver(sInnerOnRefreshCompleteBroadcastReceiver);
        }
        sInnerOnRefreshCompleteBroadcastReceiver = null;
    }

    /**
     * The entity travels as a JSON string in the intent and reaches onCustomerClick only while a
     * callback receiver is registered.
     */
    public static void invokeOnCustomerClickEvent(CustomerEntity customerEntity) {
        Intent intent = new Intent(INTENT_FILTER_ACTION_NAME);
        intent.putExtra(EXTRA_KEY_INT_CALL_BACK_TYPE, CALL_BACK_TYPE_CLICKED);
        intent.putExtra(EXTRA_KEY_STR_CLICKED_CUSTOMER_ENTITY_JSON, JsonUtils.toJson(customerEntity));
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    /**
     * Nothing happens unless a callback receiver is registered. In that case the caller's list
     * replaces the activity's data and a refresh-complete event follows.
     */
    public static void invokeRefreshEvent() {
        Intent intent = new Intent(INTENT_FILTER_ACTION_NAME);
        intent.putExtra(EXTRA_KEY_INT_CALL_BACK_TYPE, CALL_BACK_TYPE_REFRESH);
        LocalBroadcastUtils.sendBroadcast(intent);
    }

    /**
     * Gets the entity parsed from the broadcast, never null.
     */
    public abstract void onCustomerClick(@NonNull CustomerEntity customerEntity);
    @Nullable
    public abstract List<CustomerEntity> onCustomerListNeedRefresh();

}
