/*
 * Static entry points that first validate a point, then either share it as text with a web map
 * link or open the map chooser built by MapActicityListAdapter. Also formats the web map URLs used
 * by the share text and by the adapter's web entries.
 */
package net.fentalio.framework.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;

public class MapUtils {
    public static boolean isInValidLocation(Context context, Object Longitude, Object Latitude) {
        // Returns true after a long toast when either coordinate, as read by Utils.obj2double with
        // 0 as its second argument, is at or below 0. For example, longitude -73.9 or latitude 0
        // is refused, and callers then simply return.
        if ((Utils.obj2double(Longitude, 0) <= 0 || Utils.obj2double(Latitude, 0)<= 0)) {
            Toast.makeText(context, R.string.info_LongitudeOrLatitudeInvalid, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    public static void shareOnePoint(Context context, String title, Object Longitude, Object Latitude) {
        if (isInValidLocation(context, Longitude, Latitude)) return;
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The link is the Baidu web marker URL from this class, sent as plain text, not as a
            // launchable intent.
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("这是“%1$s”的具体位置\n点击以下网址可查看详情:\n%2$s", title, getWebBaiduShowOnMapIntent(context, title, Longitude, Latitude)));
            shareIntent.setType("text/plain");
            //设置分享列表的标题，并且每次都显示分享列表
            shareIntent.putExtra(Intent.EXTRA_TITLE, String.format("分享“%s”所在位置", title));
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Any failure here, including having no app to share with, is only logged; the null
            // chooser title leaves the default.
            context.startActivity(Intent.createChooser(shareIntent, null));
        } catch (Exception e) {
            LogEx.w(MapUtils.class.getSimpleName(), "shareOnePoint", "title=",title, e);
        }
    }

    public static void showOnePointOnMap(Context context, String title,  Object Longitude, Object Latitude) {
        if (isInValidLocation(context, Longitude, Latitude)) return;
        MapActicityListAdapter adapter = new MapActicityListAdapter(context, title, Longitude, Latitude, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_text_UseType);
        // The adapter is both the row source and the click listener, so a clicked index maps to
        // the same row; false selects show-on-map intents.
        builder.setAdapter(adapter, adapter);
        builder.show();
    }

    public static String getWebGaodeShowOnMapIntent(Context context, String title, Object longitude, Object latitude) {
        // Positional arguments put longitude first: latitude 31.2 and longitude 121.5 give
        // position=121.5,31.2.
        return String.format("http://uri.amap.com/marker?position=%3$s,%2$s&name=%4$s&src=%1$s&coordinate=gaode&callnative=1", context.getPackageName(), latitude, longitude, Uri.encode(title));
    }

    public static String getWebBaiduShowOnMapIntent(Context context, String title, Object longitude, Object latitude) {
        // Here latitude comes first (location=31.2,121.5 for the same point), and the encoded
        // title fills both title and content.
        return String.format("http://api.map.baidu.com/marker?&output=html&coord_type=gcj02&referer=%1$s&location=%2$s,%3$s&title=%4$s&content=%4$s", context.getPackageName(), latitude, longitude, Uri.encode(title));
    }

    @Deprecated
    public static void navigateOnMap(Context context, String title, Object Longitude, Object Latitude) {
        if (isInValidLocation(context, Longitude, Latitude)) return;
        // Same dialog as showOnePointOnMap, but true makes the builders that have a navigation
        // form use it.
        MapActicityListAdapter adapter = new MapActicityListAdapter(context, title, Longitude, Latitude, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_text_UseType);
        builder.setAdapter(adapter, adapter);
        builder.show();
    }
}
