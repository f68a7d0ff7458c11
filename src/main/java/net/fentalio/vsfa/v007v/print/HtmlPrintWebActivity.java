/*
 * Offers a static Print entry point that deserialises a JSON list of Version entries and compares
 * the running app's version code with each entry's required version code.
 */
package net.fentalio.vsfa.v007v.print;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v003v.component.WebActivity;

@SuppressLint("Registered")
public class HtmlPrintWebActivity extends WebActivity {

    public static void Print(Context context, String htmlTemplate, String postData) {
        List<Version> versions = JsonUtils.fromJson("", new TypeToken<ArrayList<Version>>() {
        }.getType());
        if (versions != null && !versions.isEmpty()) {
            int nowVersionCode = Utils.getVersionCode(context);
            for (Version version : versions) {
                if (nowVersionCode < version.RequiredAppVersionCode) {
                }
            }
        }


    }

    /**
     * One deserialised JSON entry; Gson maps keys to these field names exactly by default.
     */
    class Version {
        double VersionCode;
        String Remark;
        int RequiredAppVersionCode;
    }
}
