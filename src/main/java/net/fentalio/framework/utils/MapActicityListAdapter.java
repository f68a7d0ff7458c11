/*
 * Builds a chooser list of installed map apps plus web map entries for one titled point, and
 * launches whichever one the user picks. The constructor asks the package manager which activities
 * can view a geo: URI, then appends static placeholder ResolveInfo objects for the web maps.
 * getView draws each row, and onClick gets the same position as the row. onClick picks an intent
 * builder either by identity with a placeholder or by substrings of the app's package name. The
 * private builders format the point into app-specific or web URIs, and in a TW locale several of
 * them first convert the coordinates from GCJ02 to WGS84.
 */
package net.fentalio.framework.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.List;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;

/**
 * Serves as both the adapter and the click listener of one AlertDialog, so a row position and a
 * click index refer to the same list entry.
 */
public class MapActicityListAdapter implements ListAdapter, DialogInterface.OnClickListener {
    /**
     * Coordinates are kept as Object and inserted with %s, so their toString form goes into each
     * URI unless a TW conversion replaces them with doubles.
     */
    private final Object mLongitude;
    private final Object mLatitude;
    private final String mTitle;
    private final Context mContext;
    /**
     * Holds the installed handlers first and the web placeholders after them; a position indexes
     * this list directly.
     */
    private final List<ResolveInfo> lst;
    private final PackageManager pm;
    private final LayoutInflater layoutInflater;
    private final boolean mEnableNavigate;

    /**
     * Placeholders are told apart only by reference (==). As fresh ResolveInfo objects their
     * activityInfo is null, which is why real-app fields are read only in the else branches.
     */
    private static final ResolveInfo WEB_MAP_BAIDU = new ResolveInfo();
    private static final ResolveInfo WEB_MAP_GAODE = new ResolveInfo();
    private static final ResolveInfo WEB_MAP_GOOGLE = new ResolveInfo();

    public MapActicityListAdapter(Context context, String title, Object longitude, Object latitude, Boolean enableNavigate) {
        mContext = context;
        mTitle = title;
        mLongitude = longitude;
        mLatitude = latitude;
        pm = context.getPackageManager();
        layoutInflater = LayoutInflater.from(mContext);
        // This geo URI only serves to find which installed activities can show a location; the
        // title goes in unencoded.
        Uri mapUri = Uri.parse(String.format("geo:%s,%s?q=%s", mLatitude, mLongitude, title));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which an
        // implicit startActivity needs.
        lst = pm.queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
        lst.add(WEB_MAP_BAIDU);
        lst.add(WEB_MAP_GAODE);
        // Example: a zh_CN locale leaves the Google web entry out, while zh_TW or en_US add it,
        // giving three web rows.
        if(isNeedAddGoogleWebMap())
        {
            lst.add(WEB_MAP_GOOGLE);
        }
        // Unboxed from the Boolean argument; for the builders that have both forms, onClick uses
        // it to choose a navigation intent over a show-on-map one.
        mEnableNavigate = enableNavigate;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return lst.size();
    }

    @Override
    public ResolveInfo getItem(int position) {
        // A position at or past the end gives null rather than throwing.
        if(position<lst.size()) {
            return lst.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.map_app_list_item, parent, false);
        }
        Drawable d;
        TextView tv = (TextView) convertView.findViewById(R.id.textView1);
        // Placeholders are matched by identity first, because their activityInfo is null and the
        // else branch reads it.
        ResolveInfo item = getItem(position);
        if( item== WEB_MAP_BAIDU)
        {
            tv.setText(R.string.label_text_BaiduWebMap);
            d = mContext.getResources().getDrawable(R.drawable.baidu_map);
        }
        else if( item== WEB_MAP_GAODE)
        {
            tv.setText(R.string.label_text_GaodeWebMap);
            d = mContext.getResources().getDrawable(R.drawable.gaode_map);
        }
        else if( item== WEB_MAP_GOOGLE)
        {
            tv.setText(R.string.label_text_WebMap);
            d = mContext.getResources().getDrawable(R.drawable.google_map);
        }
        else {
            // A real app shows the label and icon of its application, not those of the resolved
            // activity.
            tv.setText(item.activityInfo.applicationInfo.loadLabel(pm));
            d = item.activityInfo.applicationInfo.loadIcon(pm);
        }
        // The icon is squared to 24 dp converted to pixels; setCompoundDrawables draws by the
        // drawable's bounds, so without these bounds nothing would show.
        d.setBounds(0, 0, ScreenUtils.dip2px(24), ScreenUtils.dip2px(24));
        tv.setCompoundDrawables(d, null, null, null);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is closed before the launch, so it is gone even when the launch fails and a
        // toast appears.
        dialog.dismiss();
        Intent webMapIntent = null;
        // Display name for logs and toasts: a fixed label for a web entry, or the activity class
        // name for an app. It is set before any builder can throw, so the catch blocks can use it.
        String packageName = null;
        try {
            ResolveInfo itemApp = getItem(which);
            if( itemApp== WEB_MAP_BAIDU)
            {
                // Only the Baidu web entry honours mEnableNavigate; the Gaode and Google web
                // entries always just show the point.
                webMapIntent = mEnableNavigate ? getWebBaiduNavigateIntent() : getWebBaiduShowOnMapIntent();
                packageName = "百度Web浏览器";
            }
            else if( itemApp== WEB_MAP_GAODE)
            {
                webMapIntent = getWebGaodeShowOnMapIntent();
                packageName =   "高德Web浏览器";
            }
            else if( itemApp== WEB_MAP_GOOGLE)
            {
                webMapIntent = getWebGoogleShowOnMapIntent();
                packageName = "谷歌Web浏览器";
            }
            else {
                packageName = itemApp.activityInfo.name;
                String appPackageName = itemApp.activityInfo.packageName;
                // Substring tests run in order and the first match wins, so a package containing
                // both "baidu" and "minimap" is treated as Baidu. The tencent.map branch ignores
                // mEnableNavigate, and the sogou branch and the fallback build the same
                // package-restricted geo intent.
                if (appPackageName.contains("baidu")) {
                    webMapIntent = mEnableNavigate ? getBaiduNavigateIntent() : getBaiduShowOnMapIntent(appPackageName);
                } else if (appPackageName.contains("minimap")) {
                    webMapIntent = mEnableNavigate ? getGaodeNavigateIntent() : getGaodeShowOnMapIntent();
                } else if (appPackageName.contains("tencent.map")) {
                    webMapIntent = getTengxunIntent();
                } else if (appPackageName.contains("com.google")) {
                    webMapIntent = mEnableNavigate ? getGoogleIntent() : getCommonShowOnMapIntent(appPackageName);
                } else if (appPackageName.contains("sogou")) {
                    webMapIntent = getCommonShowOnMapIntent(appPackageName);
                } else {
                    webMapIntent = getCommonShowOnMapIntent(appPackageName);
                }

                // With no intent there is nothing to start, so the package is logged and the click
                // ends without a launch.
                if (webMapIntent == null) {
                    LogEx.w("未知导航App", appPackageName);
                    return;
                }
            }
            // activityInfo is null for the web placeholders, hence the guard in the log call.
            LogEx.i(getClass().getName(),
                    "onClick", "转换前=", mLongitude, mLatitude, packageName, itemApp.activityInfo != null ? itemApp.activityInfo.packageName : null);
            mContext.startActivity(webMapIntent);
        } catch (URISyntaxException e) {
            LogEx.e(packageName, e);
            ToastEx.makeTextAndShowLong(String.format(mContext.getString(R.string.label_info_WebMapError), packageName));
        } catch (ActivityNotFoundException e) {
            LogEx.e(packageName, e);
            if (packageName != null && packageName.contains("浏览器")) {
                ToastEx.makeTextAndShowLong(mContext.getString(R.string.label_text_NeedWebBrower));
            } else {
                ToastEx.makeTextAndShowLong(String.format(mContext.getString(R.string.label_info_NeedMapApp), packageName));
            }
        }
    }

    private Intent getWebGoogleShowOnMapIntent() {
        if(isTw())
        {
            //谷歌台湾使用WGS84偏移坐标系
            double[] pt = MapCoordtransform.GCJ02toWGS84(Utils.obj2double(mLongitude), Utils.obj2double(mLatitude));
            LogEx.i(getClass().getName(), "getWebGoogleShowOnMapIntent", "转换前=", mLongitude, mLatitude, "转换后=", pt[1], pt[0]);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Latitude comes first in q: pt[1] is read as the latitude and pt[0] as the longitude,
            // matching the (longitude, latitude) argument order of the conversion.
            intent.setData(Uri.parse(String.format("http://maps.google.com/maps?q=%s,%s&dirflg=d", pt[1], pt[0])));
            return intent;
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("http://maps.google.com/maps?q=%s,%s&dirflg=d", mLatitude, mLongitude)));
            return intent;
        }
    }

    private boolean isTw() {
        // Only the country part of the configuration locale is compared, so zh_TW and en_TW both
        // count.
        String country = mContext.getResources().getConfiguration().locale.getCountry();
        return "TW".equals(country);
    }

    private Intent getWebGaodeShowOnMapIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL text comes from MapUtils.getWebGaodeShowOnMapIntent, which puts longitude before
        // latitude.
        intent.setData(Uri.parse(MapUtils.getWebGaodeShowOnMapIntent(mContext, mTitle, mLongitude, mLatitude)));
        return intent;
    }

    private Intent getWebBaiduShowOnMapIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MapUtils.getWebBaiduShowOnMapIntent(mContext, mTitle, mLongitude, mLatitude)));
        return intent;
    }

    private Intent getWebBaiduNavigateIntent() throws URISyntaxException {
        // Builds an http URL in driving mode rather than an app URI. Only the title is encoded;
        // the fixed origin and region text is inserted as is, and src is a fixed package name, not
        // the caller's.
        return Intent.parseUri(String.format("http://api.map.baidu.com/direction?&output=html&destination=latlng:%s,%s|name:%s&" +
                "origin=当前位置&src=%s&coord_type=gcj02&region=中国&mode=driving", mLatitude, mLongitude, Uri.encode(mTitle), "net.fentalio.vsfa"), 0);
    }

    private Intent getGoogleIntent() {
        if(isTw())
        {
            //谷歌台湾使用WGS84偏移坐标系
            double[] pt = MapCoordtransform.GCJ02toWGS84(Utils.obj2double(mLongitude), Utils.obj2double(mLatitude));
            LogEx.i(getClass().getName(), "google.navigation", "转换前=", mLongitude, mLatitude, "转换后=", pt[1], pt[0]);
            Intent googleMapsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            googleMapsIntent.setData(Uri.parse(String.format("google.navigation:q=%s,%s&mod=w", pt[1], pt[0])));
            // setPackage confines resolution to that package, so if it is absent startActivity
            // throws ActivityNotFoundException, which onClick reports.
            googleMapsIntent.setPackage("com.google.android.apps.maps");
            return googleMapsIntent;
        }
        else
        {
            Intent googleMapsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            googleMapsIntent.setData(Uri.parse(String.format("google.navigation:q=%s,%s&mod=w", mLatitude, mLongitude)));
            googleMapsIntent.setPackage("com.google.android.apps.maps");
            return googleMapsIntent;
        }
    }

    /**
     * Used for any installed app without a dedicated builder, and for a com.google match when not
     * navigating; setPackage keeps the launch on the app the user picked.
     */
    private Intent getCommonShowOnMapIntent(String packageName) {
        if(isTw())
        {
            //谷歌台湾使用WGS84偏移坐标系
            double[] pt = MapCoordtransform.GCJ02toWGS84(Utils.obj2double(mLongitude), Utils.obj2double(mLatitude));
            LogEx.i(getClass().getName(),  "getCommonShowOnMapIntent", "转换前=", mLongitude, mLatitude, "转换后=", pt[1], pt[0]);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            // In this geo:0,0?q=lat,lng(label) form, the map marks the q point with the label in
            // parentheses; for example, title "A B" becomes (A%20B).
            intent.setData(Uri.parse(String.format("geo:0,0?q=%s,%s(%s)", pt[1], pt[0], Uri.encode(mTitle))));
            return intent;
        }
        else {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            intent.setData(Uri.parse(String.format("geo:0,0?q=%s,%s(%s)", mLatitude, mLongitude, Uri.encode(mTitle))));
            return intent;
        }
    }

    private Intent getTengxunIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The referer is this app's own package name, and no package is set, so whichever app
        // handles qqmap: is launched.
        intent.setData(Uri.parse(String.format("qqmap://map/marker?marker=coord:%s,%s;title:%s;&referer=%s", mLatitude, mLongitude, Uri.encode(mTitle), mContext.getPackageName())));
        return intent;
    }

    private Intent getGaodeShowOnMapIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format("androidamap://viewMap?sourceApplication=%s&poiname=%s&lat=%s&lon=%s&dev=0", mContext.getPackageName(), Uri.encode(mTitle), mLatitude, mLongitude)));
        // Show-on-map is pinned to this package, while getGaodeNavigateIntent below relies on the
        // androidamap scheme alone.
        intent.setPackage("com.autonavi.minimap");
        return intent;
    }

    private Intent getGaodeNavigateIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // poiid and style are fixed values; only the coordinates and the source package vary.
        intent.setData(Uri.parse(String.format("androidamap://navi?sourceApplication=%s&poiid=BGVIS&lat=%s&lon=%s&dev=0&style=2", mContext.getPackageName(), mLatitude, mLongitude)));
        return intent;
    }

    private Intent getBaiduShowOnMapIntent(String packageName) throws URISyntaxException {
        return Intent.parseUri(String.format("intent://map/marker?%s#Intent;scheme=bdapp;package=%s;end",
                String.format("location=%s,%s&coord_type=gcj02&title=%s", mLatitude, mLongitude, Uri.encode(mTitle)),
                packageName), 0);
    }

    /**
     * Uses walking mode, unlike the driving mode of the web Baidu navigation URL.
     */
    private Intent getBaiduNavigateIntent() throws URISyntaxException {
        //出发点(origin)和目的地(destination)都只能是"纬度,经度"这种形式，如果写成"市名,地址"形式是不行的
        return Intent.parseUri(String.format("bdapp://map/direction?mode=walking" +
                        "&destination=latlng:%s,%s|name:%s"
                , mLatitude, mLongitude, Uri.encode(mTitle)), 0);
    }

    private boolean isNeedAddGoogleWebMap() {
        // The whole locale string is compared, so only exactly zh_CN drops the entry, while zh or
        // zh_TW keep it.
        return !"zh_CN".equals(mContext.getResources().getConfiguration().locale.toString()) ;
    }
}
