/*
 * Hosts the meeting web page and adds a JavaScript bridge method that lets the page open the
 * morning meeting recording screen for two given ids.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;

public class MeetingLauncher3Activity extends WebActivity {
    @Override
    protected WebJavascriptBridge initWebLayoutConfig_getDefaultWebJavascriptBridge() {
        // This bridge subclass adds startRecording, and the annotation makes it callable from the
        // page's script, which passes both ids as strings.
        return new WebActivity.InnerWebJavascriptBridge(this, mWebLayout){
            @JavascriptInterface
            public void startRecording(String ms419Id, String ts217Id) {
                LogEx.i("startRecording", "ms419Id=", ms419Id, "ts217Id=", ts217Id);
                Intent intent = new Intent(mContext, MorningMeetingAddActivity.class);
                intent.putExtra("Ms419Id", ms419Id);
                intent.putExtra("Ts217Id", ts217Id);
                mContext.startActivity(intent);
            }
        };
    }

    @Override
    protected String initWebLayoutConfig_getLaunchUrl() {
        // Reads the page path from a main-server lessee setting, falls back to the built-in
        // meeting path, and resolves it against the web service base.
        return ServerConfig.getWebServiceUrl(CM01_LesseeCM.getValueOnlyFromMainServer("MeetingLauncher3_H5URL",
                "/H5/Module/Meeting/Meeting.dist/#/pages/meeting/index"), null);
    }
}
