/*
 * Web page whose JavaScript bridge adds three calls. addNewCustomer opens an add-customer activity
 * with the page's params. The other two return JSON strings kept in OtherSysCustomersManager's
 * inner state.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.webkit.JavascriptInterface;

import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v102v.customer.jml.CustomerDynamicAddActivity;

public class OtherSysCustomersWebActivity extends WebActivity {
    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        return new InnerWebJavascriptBridge(this, mWebLayout) {
            @JavascriptInterface
            public void addNewCustomer(String params) {
                // The build flag picks the jml add-customer activity. Otherwise the cpr one is
                // opened, with the same params string.
                if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
                    openPage(CustomerDynamicAddActivity.class.getName(), params);
                }else {
                    openPage(net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity.class.getName(), params);
                }
            }
            // Returns the stored JSON as held in the manager's state, without changes.
            @JavascriptInterface
            public String getComeFromLocationJson() {
                return OtherSysCustomersManager.getInnerState().getComeFromLocationJson();
            }

            @JavascriptInterface
            public String getJmlCustomerRsrcv2ApiListRsrcJson() {
                return OtherSysCustomersManager.getInnerState().getJmlCustomerRsrcv2ApiListRsrcJson();
            }
        };
    }
}
