/*
 * The same nearby-person selection and save behaviour as its parent, but it loads the NearbyOwner
 * page instead of the Nearby page.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import net.fentalio.vsfa.v001v.common.ServerConfig;

public class WorkWithPersonSettingSelectNearbyOwnerFragment extends WorkWithPersonSettingSelectNearbyFragment {
    @Override
    protected String getLaunchUrl() {
        return ServerConfig.getWebServiceUrl_V1("/H5/Module/Visit/SuiFang_v8745/NearbyOwner.html");
    }
}
