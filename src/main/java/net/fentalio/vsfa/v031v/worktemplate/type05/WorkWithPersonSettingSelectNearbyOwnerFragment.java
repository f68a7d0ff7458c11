/*
 * Reuses the nearby person picker unchanged, except that it loads the NearbyOwner.html page
 * instead of Nearby.html.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import net.fentalio.vsfa.v001v.common.ServerConfig;

/**
 * 跟访人员设置页功能
 * 指定跟访人员(附近)
 */
public class WorkWithPersonSettingSelectNearbyOwnerFragment extends WorkWithPersonSettingSelectNearbyFragment {
    @Override
    protected String getLaunchUrl(){
        return ServerConfig.getWebServiceUrl("/H5/Module/Visit/SuiFang_v8745/NearbyOwner.html", null);
    }
}
