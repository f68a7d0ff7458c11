/*
 * Builds the body of an OCR submit request, with fixed project fields, an empty image list for the
 * caller to fill, and a bid for each request.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;

public class LanzOcrRequestParams
{
    public final String project_id = "38";//项目ID
    public final String sign = "YOUR_SIGN";//校验串
    public final String client_id;//客户ID

    public final List<LanzOcrRequestImageData> image_urls = new ArrayList<LanzOcrRequestImageData>();
    public final String bid;//自定义数据ID
    public final int bu_id;

    private static int sGlobalCount = 0;
    public LanzOcrRequestParams(String aiOcrTag, int bu_id)
    {
        // The last part is elapsedRealtime plus a counter that rises on each call; for example,
        // two builds at 5000 ms give 5000 and 5001.
        this.bid = String.format("%s(%s|%s|%s)%s", aiOcrTag, Build.BRAND, Utils.getPhoneModel(), Build.VERSION.SDK_INT, (SystemClock.elapsedRealtime() + (sGlobalCount ++)));
        this.bu_id = bu_id;
        //client_id(使用预设好的数值)
        this.client_id = BuildConfig.IS_DEV_FOR_JMLMP ? "1" : (BuildConfig.IS_DEV_FOR_JML ? "2" : "");
    }
}
