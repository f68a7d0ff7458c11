/*
 * Reveals the hidden manual host and port inputs on the server settings screen once the listener's
 * view has been long-clicked twice. Each call increments a per-listener counter that is never
 * reset, so every long click from the second onward makes the activity's host field and port field
 * visible again. For each field, the views at sibling offsets -4 to -1 are also made visible, and
 * any offset with no view is skipped. The click is always consumed.
 */
package net.fentalio.vsfa.v010v.login;

import android.view.View;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ViewUtils;

class HiddenSettingsLongClickListener implements View.OnLongClickListener{
    final ServerSettingActivity activity;
    /**
     * Counts long clicks for this listener instance only; a new listener starts again at zero.
     */
    int ClickedCount = 0;

    HiddenSettingsLongClickListener(ServerSettingActivity servierSettingActivity){
        activity=servierSettingActivity;
    }

    @Override
    public boolean onLongClick(View view) {
        ClickedCount++;
        if(ClickedCount>=2){
            //此处借用日志标记
            LogEx.i(ServerSettingActivity.TAG,"用户打开了支持手动设置IP,端口的页面");

            View prevPrevPrevPrevIP = ViewUtils.getSiblingView(activity.edtHostIP, -4);
            if(prevPrevPrevPrevIP!=null)prevPrevPrevPrevIP.setVisibility(View.VISIBLE);
            View prevPrevPrevIP = ViewUtils.getSiblingView(activity.edtHostIP, -3);
            if(prevPrevPrevIP!=null)prevPrevPrevIP.setVisibility(View.VISIBLE);
            View prevPrevIP = ViewUtils.getSiblingView(activity.edtHostIP, -2);
            if(prevPrevIP!=null)prevPrevIP.setVisibility(View.VISIBLE);
            View prevIP = ViewUtils.getSiblingView(activity.edtHostIP, -1);
            if(prevIP!=null)prevIP.setVisibility(View.VISIBLE);
            activity.edtHostIP.setVisibility(View.VISIBLE);

            View prevPrevPrevPrevPort = ViewUtils.getSiblingView(activity.edtHostPort, -4);
            if(prevPrevPrevPrevPort!=null)prevPrevPrevPrevPort.setVisibility(View.VISIBLE);
            View prevPrevPrevPort = ViewUtils.getSiblingView(activity.edtHostPort, -3);
            if(prevPrevPrevPort!=null)prevPrevPrevPort.setVisibility(View.VISIBLE);
            View prevPrevPort = ViewUtils.getSiblingView(activity.edtHostPort, -2);
            if(prevPrevPort!=null)prevPrevPort.setVisibility(View.VISIBLE);
            View prevPort = ViewUtils.getSiblingView(activity.edtHostPort, -1);
            if(prevPort!=null)prevPort.setVisibility(View.VISIBLE);
            activity.edtHostPort.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
