/*
 * Shows a full-screen, swipeable run of splash media whose URLs come from a cached database query,
 * and closes when the user taps skip, swipes left on the last page or scrolls when there is only
 * one page. start decides whether to launch at all, and otherwise answers the caller's callback at
 * once. initData builds one indicator dot per URL. initView wires the pager, starts a download for
 * every URL and re-selects the current page whenever a download broadcast arrives. InnerAdapter
 * picks a SplashView_BaseView per file extension, and onPageSelected drives each page's select and
 * unselect hooks while SplashShowState persists the flag read by the skip button and start.
 */
package net.fentalio.vsfa.v010v.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class SplashScreenActivity extends VSfaBaseActivity2 implements ViewPager.OnPageChangeListener,
                                                              View.OnTouchListener {
    private ViewPager mViewPager;
    private GestureDetector mGestureDetector;
    /**
     * One dot per URL, in the same order as the pager pages.
     */
    private ImageView[] mDotImageView;
    /**
     * Page that was last told it is selected, so onPageSelected can unselect it when the pager
     * moves elsewhere.
     */
    private int mLastSelectedIndex = 0;
    private List<String> mUrlList;
    /**
     * Written by the left-swipe exit in onScroll and read by initView_BtnSkip; start reads the
     * same stored value through its own instance because both use the same directory name.
     */
    private final SplashShowState mSplashShowState =new SplashShowState();
    public static final String EXTRA_BOL_IS_NEED_SHOW_EMPTY_TIP = "IsNeedShowEmptyTip";

    /**
     * Skips start's checks and sets the extra, so that with no URLs initView shows a toast before
     * closing instead of closing silently.
     */
    public static void forceStart(Context context){
        Intent i = new Intent(context, SplashScreenActivity.class);
        i.putExtra(EXTRA_BOL_IS_NEED_SHOW_EMPTY_TIP, true);
        context.startActivity(i);
    }

    /**
     * Returns the list already stored under the cache key; otherwise it runs the roll-picture
     * query with the current date-time, stores the rows under that key and returns what put
     * returns. Being static synchronized, two first-time callers run the check and the query one
     * after the other, not at once.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static synchronized List<String> getUrlListCached(){
        if(WhenFullInitSyncThenAutoClearCache.containsKey("MS162.UrlList")){
            return (List<String>)WhenFullInitSyncThenAutoClearCache.get("MS162.UrlList");
        }
        return WhenFullInitSyncThenAutoClearCache.put("MS162.UrlList", DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_roll_picture_imageurl,VSfaInnerClock.getCurrentDateTime4DB())));
    }
    /**
     * Reports result code 0 with null data, without showing anything, when the cached list is null
     * (logging the cached value), when it is empty, or when any of the three build flags is set
     * and the persisted flag is true. Only otherwise does it launch this activity for a result.
     */
    public static void start(@NonNull BaseActivity activity, @NonNull AvoidOnActivityResultListener callback){
        if(getUrlListCached() == null) {
            LogEx.e("CachedError","MS162.UrlList=", WhenFullInitSyncThenAutoClearCache.get("MS162.UrlList"));
            callback.onActivityResult(0,null);
        }else if(getUrlListCached().isEmpty()){
            callback.onActivityResult(0,null);
        }else if((BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLMF)
                && new SplashShowState().getIsNextShowSplash()) {
            callback.onActivityResult(0, null);
        }else{
            activity.startActivityForResult(new Intent(activity, SplashScreenActivity.class), callback);
        }
    }

    @Override
    protected void initData(){
        mUrlList = getUrlListCached();
        // Each dot is 5 dp square with a 5 dp left margin; for 3 URLs this gives three dots, and
        // only the first starts focused.
        LinearLayout.LayoutParams dotLP = new LinearLayout.LayoutParams(ScreenUtils.dip2px(5), ScreenUtils.dip2px(5));
        dotLP.setMargins(ScreenUtils.dip2px(5),0,0,0);
        //初始化广告图片消息容器
        mDotImageView = new ImageView[mUrlList.size()];
        //初始化各个消息icon
        for(int i =0;i<mDotImageView.length;i++){
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(dotLP);
            mDotImageView[i] = imageView;
            mDotImageView[i].setBackgroundResource(i==0?R.drawable.splash_dot_focused:R.drawable.splash_dot_normal);
        }
    }

    @Override
    protected void initView() {
        // Returns before setContentView, so with no URLs no layout, receiver or download is set
        // up.
        if(mUrlList == null || mUrlList.isEmpty()) {
            if(BundleHelper.getArgs(this).getBoolean(EXTRA_BOL_IS_NEED_SHOW_EMPTY_TIP, false)){
                ToastEx.show(TextUtils.getString(R.string.p1063));
            }
            finish();
            return;
        }
        setContentView(R.layout.activity_splash_screen);

        showWaitingView(R.string.info_downloading);
        initView_BtnSkip();
        initView_Dots();
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new InnerAdapter(this,mUrlList));
        mViewPager.addOnPageChangeListener(this);
        // Only the pages next to the current one stay instantiated, so findViewById in
        // onPageSelected can return null for pages further away.
        mViewPager.setOffscreenPageLimit(1);
        {
            //图片下载完成后刷新当前页
            SyncServiceDwonCustomerImage.registerReceiver(this,new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPageSelected(mViewPager.getCurrentItem());
                }
            });
            for(String currentUrl : mUrlList) {
                SyncServiceDwonCustomerImage.startDownloadImage(this,currentUrl);
            }
        }
        hideWaitingView();
    }
    private void initView_BtnSkip(){
        // The button is made visible only when the persisted flag is true; otherwise it keeps the
        // visibility the layout gives it.
        if(mSplashShowState.getIsNextShowSplash()) {
            getTextView(R.id.btn_out).setVisibility(View.VISIBLE);
        }
        getTextView(R.id.btn_out).setText(TextUtils.getString(R.string.s1653));
        getTextView(R.id.btn_out).setOnClickListener(v-> finish());
    }
    private void initView_Dots(){
        LinearLayout linearView = findViewById(R.id.linearView);
        //添加消息icon到布局中
        for (ImageView imageViewTag : mDotImageView) {
            linearView.addView(imageViewTag);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so they come ahead of any content view, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy(){
        // Pairs with the receiver registered in initView.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPix) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mViewPager == null || mUrlList == null || mUrlList.size() == 0) {return;}
        // With a single page there is nowhere to move, so any change of scroll state ends the
        // activity.
        if(mUrlList.size() == 1){ //只有一张图片时，一滑动即结束
            finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mViewPager == null || mUrlList == null || mUrlList.size() == 0) {return;}
        if(position != mLastSelectedIndex){
            // findViewById(position) finds a page because instantiateItem gives each page view its
            // position as id. Moving from page 0 to page 1 calls onPageUnSelected on page 0, then
            // onPageSelected on page 1, then focuses dot 1 and resets the others.
            SplashView_BaseView lastSelectedView = (SplashView_BaseView) mViewPager.findViewById(mLastSelectedIndex);
            if(lastSelectedView != null){
               lastSelectedView.onPageUnSelected();
            }
        }
        mLastSelectedIndex = position;
        SplashView_BaseView currentSelectedView = (SplashView_BaseView) mViewPager.findViewById(position);
        if(currentSelectedView != null){
            currentSelectedView.onPageSelected();
        }

        for (int i = 0; i < mDotImageView.length; i++) {
            mDotImageView[position].setBackgroundResource(R.drawable.splash_dot_focused);
            if (position != i) {
                mDotImageView[i].setBackgroundResource(R.drawable.splash_dot_normal);
            }
        }
        //最后一页时才监听左滑手势
        mViewPager.setOnTouchListener(position == mUrlList.size() - 1? this:null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Built on first touch and reused for all later events.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(this, new GestureListener());
        }
        return mGestureDetector.onTouchEvent(event);
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(e1 != null && e2 != null) {
                // Finishes when the drag has moved more than 120 px left of where it began; a
                // start at x=500 and a current x=370 gives -130, which qualifies.
                if(e2.getX() - e1.getX() < -120) {
                    // The isFinishing and isDestroyed checks stop a drag that is still in progress
                    // from finishing twice; isDestroyed is only consulted on API 17 and later,
                    // where it exists.
                    if ( !isFinishing() && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())) {
                        // Stored before finishing, so on the next launch the skip button shows
                        // and, in the three flagged builds, start skips this screen.
                        mSplashShowState.setIsNextShowSplash(true);
                        finish();
                        return true;
                    }
                }
                return false;
            }else{
                return false;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Persists splash flags through BaseState, using dirName for both constructor arguments;
     * clearAll deletes that state directory.
     */
    public static class SplashShowState extends BaseState {
        private static final String dirName = "SplashShowState";

        public SplashShowState() {
            super(dirName,dirName);
        }

        //<editor-fold desc="通用部分">
        public static void clearAll(Context context){
            clearStateDir(context, dirName);
        }
        //</editor-fold>

        //<editor-fold desc="业务相关">
        public Boolean getIsNextShowSplash(){
            // Returns false until setIsNextShowSplash has stored a value.
            return mPreferences.getBoolean("IsNextShowSplash", false);
        }
        public void setIsNextShowSplash(boolean isNextShowSplash) {
             mEditor.putBoolean("IsNextShowSplash",isNextShowSplash).commit();
        }
        //</editor-fold>




    }



    /**
     * Pages map one to one onto the URL list; each page's file is the local copy that VSfaConfig
     * maps the URL to.
     */
    private static class InnerAdapter extends PagerAdapter {
        private final Context mContext;
        private final List<String> mUrlList;
        public InnerAdapter(Context context, List<String> urlList) {
            mContext = context;
            this.mUrlList = urlList;
        }

        @Override
        public int getCount() {
            return mUrlList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view==o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is built even when the file is not downloaded yet; the page views show a
            // placeholder and load the file on a later selection.
            File imageFile = VSfaConfig.getImageSDFile(mUrlList.get(position));
            View imageView = instantiateItemSplashView(imageFile).instantiateItem(container, position, imageFile);
            imageView.setId(position);
            container.addView(imageView);
            return imageView;
        }

        private SplashView_BaseView instantiateItemSplashView(File imageFile) {
           // Matching is exact on the extension with its leading dot, so any other extension, or
           // other letter case, gets the error view.
           switch (FileUtils.getExtension(imageFile)){
               case ".jpg":
               case ".png":
                   return new SplashView_ImageView(mContext);
               case ".gif":
                   return new SplashView_GifImageView(mContext);
               case ".mp4":
                    return new SplashView_VideoView(mContext);
               default:
                   return new SplashView_ErrorView(mContext);
           }
        }
    }


}
