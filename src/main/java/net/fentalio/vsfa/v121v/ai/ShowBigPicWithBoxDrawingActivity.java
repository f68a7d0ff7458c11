/*
 * Shows the photos named in a JSON config full screen in a swipeable pager, with a page counter.
 * initData parses the config, turns each relative path into a local file path (downloading when
 * needed) and builds one image view per path. initView then either shows an error box or attaches
 * the pager. onPageSelected loads the selected photo's bitmap and updates the counter. Tapping any
 * photo closes the screen.
 */
package net.fentalio.vsfa.v121v.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**
 * 用于显示多张大图的Activity
 * 左右滑动照片并显示当前页号
 *
 */
public class ShowBigPicWithBoxDrawingActivity extends VSfaBaseActivity2 implements ViewPager.OnPageChangeListener {
    private static final String TAG = "ShowBigPicWithBoxDrawingActivity";
    private static final String EXTRA_KEY_STR_CONFIG_JSON = "JsonConfig";
    /**
     * jsonConfig must parse into ShowBigPicWithBoxDrawingConfig; its PhotoList decides the pages.
     */
    public static void start(Context context,@NonNull String jsonConfig) {
        Intent intent = new Intent(context, ShowBigPicWithBoxDrawingActivity.class);
        intent.putExtra(EXTRA_KEY_STR_CONFIG_JSON,jsonConfig);
        context.startActivity(intent);
    }
    /**
     * Index-aligned with mViews and with the config's PhotoList, since all three are filled in the
     * same order.
     */
    private final List<String> mPhotoAbsoluteList;

    public ShowBigPicWithBoxDrawingActivity(){
        mPhotoAbsoluteList = new ArrayList<>();
    }

    @NonNull
    private List<String> getPhotoAbsolutePathList(){
        return mPhotoAbsoluteList;
    }
    private List<View> mViews;

    /**
     * Any exception is caught and its message kept in mLastErrorInfo for initView's error box. If
     * parsing fails, mConfig stays null.
     */
    @WorkerThread
    @Override
    public void initData()
    {
        try {
            mConfig = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_CONFIG_JSON), new ShowBigPicWithBoxDrawingConfig());
            mViews = new ArrayList<>();
            // Each photo's relative path gives its local file, downloaded from the image host when
            // missing. A photo that cannot be had keeps its page, which shows the error picture.
            if(!mConfig.isEmpty()){
                for (ShowBigPicWithBoxDrawingConfig.PhotoObj photo : mConfig.PhotoList) {
                    getPhotoAbsolutePathList().add(SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(photo.PhotoRelativePath));
                }
            }

            // One view per resolved path keeps the views, the paths and the pager count equal.
            for (int i = 0; i < getPhotoAbsolutePathList().size(); i++) {
                //创建View ，设置布局
                AI_OCR_ImageView imageView = new AI_OCR_ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                mViews.add(imageView);
            }
        }catch (Exception ex){
            mLastErrorInfo = ex.getMessage();
            ToastEx.makeTextAndShowLong(ex.getMessage());
            LogEx.e(TAG,"initData",ex);
        }
    }


    private ShowBigPicWithBoxDrawingConfig mConfig;
    private String mLastErrorInfo;
    @Override
    protected void initView() {
        // A null config means parsing failed and the box shows the saved exception message. An
        // empty config leaves that message null.
        if(null == mConfig || mConfig.isEmpty()){
            MessageUtils.showErrorMessageBox(this,getString(R.string.h1058),mLastErrorInfo,true);
            return;
        }
        setContentView(R.layout.show_big_pic);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyViewAdapter());
        viewPager.addOnPageChangeListener(this);

        mTextView = findViewById(R.id.txv);
        mTextView.setVisibility(mViews.size() > 1 ? View.VISIBLE : View.GONE);

        // The listener gets no selection callback for the item the pager already shows, so that
        // case is handled by a direct call. Any other position goes through setCurrentItem, which
        // triggers the callback.
        int currentItem = viewPager.getCurrentItem();
        if (mCurrentSelectedPosition == currentItem) {
            onPageSelected(mCurrentSelectedPosition);
        } else {
            viewPager.setCurrentItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Bitmaps load only when a page is selected. For example, selecting index 1 of 3 photos sets
     * the counter to "2/3" and loads the second path.
     */
    @Override
    public void onPageSelected(int position)
    {
        mCurrentSelectedPosition = position;
        if(mViews.size() > 1) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, mViews.size()));
        }else{
            mTextView.setVisibility(View.GONE);
        }

        AI_OCR_ImageView imageView = (AI_OCR_ImageView)mViews.get(mCurrentSelectedPosition);
        imageView.setTheSameItemLocationRectList(null);
        imageView.setBoxNameAndRectMap(getBoxNameAndRectMap(mCurrentSelectedPosition));

        String absolutePath = getPhotoAbsolutePathList().get(mCurrentSelectedPosition);

        // When the photo cannot be decoded, for instance because its download failed, the page
        // shows the error drawable instead.
        if(!ImageUtils.setImageViewBitmap(imageView, absolutePath,Integer.MAX_VALUE)){
            LogEx.w(getClass().getSimpleName(), "refreshView", "无法正常显示照片","pos=", mCurrentSelectedPosition,"absolutePath=", absolutePath);
            imageView.setImageResource(R.drawable.pic_error);
        }
    }

    /**
     * Returns null for every position.
     */
    @Nullable
    private Map<String, List<Rect>> getBoxNameAndRectMap(int position) {
        return null;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The pager opens on the first photo.
     */
    private int mCurrentSelectedPosition = 0;
    private TextView mTextView;

    /**
     * Serves the views prebuilt in initData. instantiateItem attaches a view only when it has no
     * parent, and destroyItem detaches it while mViews keeps it for reuse.
     */
    private class MyViewAdapter extends PagerAdapter{

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView(mViews.get(position));
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = mViews.get(position);
            if(view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
