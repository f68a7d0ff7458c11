/*
 * Shows a list of images full-screen in a swipeable pager and can let the user delete some of
 * them, reporting the deletions back to the caller. Each static showImage or showImageWithResult
 * entry point runs getIntent inside a background task with a progress dialog. getIntent resolves
 * each caller object to a path through OnImagePathGetListener, downloads it, and packs the local
 * paths, the matching original paths, the start position and a delete flag into the Intent, which
 * is then passed to publishProgress to start the activity. Inside the activity, mPhotoList,
 * mOriginalPhotoList and mViews share one index per image. A confirmed delete records the original
 * path and sets RESULT_OK with all deletions so far, which OnDeletedListener hands to its
 * subclass.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.PinchImageView;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class ShowBigPicActivity extends VSfaBaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Intent extra keys shared by getIntent, onCreate and OnDeletedListener, so the sender and the
     * readers must use these same constants.
     */
    private static final String EXTRA_KEY_LST_PIC_PATH_LIST = "picUrlList";
    private static final String EXTRA_KEY_LST_PIC_PATH_ORIGINAL_LIST = "picUrlOriginalList";
    private static final String EXTRA_KEY_LST_PIC_PATH_DELETED_LIST = "picUrlDeletedList";
    private static final String EXTRA_KEY_INT_POSITION = "picPosition";
    private static final String EXTRA_KEY_BOL_IS_CAN_DELETE = "isCanDelete";
    /**
     * One prebuilt page view per entry of getPhotoList(), at the same index, and kept aligned when
     * an image is deleted.
     */
    private List<View> mViews;

    /**
     * Local absolute file paths, filled lazily from the Intent by getPhotoList().
     */
    private List<String> mPhotoList;
    /**
     * Paths as the caller supplied them before download, at the same index as mPhotoList; these
     * are the values reported back as deleted.
     */
    private List<String> mOriginalPhotoList;
    /**
     * Grows by one original path per confirmed delete and is sent back as a whole every time, so
     * the result always lists every deletion made in this session.
     */
    private final ArrayList<String> mDeletedList=new ArrayList<>();
    /**
     * Index of the page on screen, set from the Intent, then by onPageSelected and by the delete
     * handler.
     */
    private int mCurrentSelectedPosition=0;
    private TextView mTextView;

    /**
     * Plain path variant: the identity listener passes each string straight to the download.
     */
    public static void showImage(final Context context, final List<String> photoPaths, int position)
    {
        showImage(context, photoPaths, position, new OnImagePathGetListener<String>()
        {
            @Override
            public String getImagePath(String src)
            {
                return src;
            }
        });
    }

    /**
     * When getIntent returns null it has already shown its own toast, so the task only returns
     * false and no activity starts.
     */
    public static <T> void showImage(final Context context, final List<T> imgObjList, final int position, final OnImagePathGetListener<T> mOnImagePathGetListener)
    {
        new ParallelAsyncTask4CpuWithDialog(context, TextUtils.getString(R.string.h1301))
        {
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception
            {
                final Intent intent = ShowBigPicActivity.getIntent(context, imgObjList, position, false, mOnImagePathGetListener);
                if (intent == null) return false;
                publishProgress(() -> context.startActivity(intent));
                return null;
            }
        }.execute();
    }

    /**
     * Must run off the main thread because every path is downloaded synchronously. Entries with an
     * empty path, a blank local path or a missing file are skipped. The position is shifted back
     * by the skipped entries before it, so it still points at the chosen image or the next kept one.
     */
    @WorkerThread
    public static <T> Intent getIntent(final Context context, final List<T> imgObjList, final int position
            , final boolean isCanDelete, final OnImagePathGetListener<T> mOnImagePathGetListener)
    {
        final ArrayList<String> lstPath = new ArrayList<>();
        final ArrayList<String> lstOriginalPath = new ArrayList<>();
        int adjustedPosition = 0;
        int index = 0;
        for (T imgObj : imgObjList)
        {
            // The index counts every input entry, skipped ones included, because it advances
            // before any continue. For [a, "", c] with position 2, only a counts as before the
            // position, so adjustedPosition is 1, which is c's index in [a, c].
            final boolean beforePosition = index++ < position;
            final String imagePath = mOnImagePathGetListener.getImagePath(imgObj);
            // An empty path is dropped before any download is tried.
            if (TextUtils.isEmpty(imagePath)) continue;
            String localPath = SyncServiceDwonCustomerImage.downloadImageSyncFromUrlAndGetLocalAbsolutePath(imagePath);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(localPath) || !FileUtils.exists(localPath))
            {
                continue;
            }
            lstPath.add(localPath);
            lstOriginalPath.add(imagePath);
            // Each kept entry before the requested position moves the start index one step, so
            // skipped entries do not shift the chosen image.
            if (beforePosition) adjustedPosition++;
        }
        if (lstPath.isEmpty())
        {
            ToastEx.show(TextUtils.getString(R.string.p1378));
            return null;
        }
        final Intent intent = new Intent(context, ShowBigPicActivity.class);
        intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_LIST, lstPath);
        intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_ORIGINAL_LIST, lstOriginalPath);
        // The clamp covers a position past the last kept entry. For [a, b] with position 1 and b's
        // file missing, adjustedPosition is 1 but only one path is kept, so the viewer opens at 0.
        intent.putExtra(EXTRA_KEY_INT_POSITION, Math.min(adjustedPosition, lstPath.size() - 1));
        intent.putExtra(EXTRA_KEY_BOL_IS_CAN_DELETE, isCanDelete);
        return intent;
    }


    /**
     * Maps a caller's object to the path or URL that getIntent downloads; an empty result skips
     * that object.
     */
    public static interface OnImagePathGetListener<T>
    {
        public String getImagePath(T src);
    }

    /**
     * Opens a single image at position 0, without the delete button.
     */
    public static void showImage(Context context, String photoPath)
    {
        showImage(context, Collections.singletonList(photoPath), 0);
    }

    public static void showImageWithResult(final AvoidOnActivityResultStarter starter, final List<String> photoPaths, final int position, final boolean isCanDelete, final OnDeletedListener listener)
    {
        showImageWithResult(starter, photoPaths, position, isCanDelete, new OnImagePathGetListener<String>()
        {
            @Override
            public String getImagePath(String src)
            {
                return src;
            }
        }, listener);
    }

    /**
     * Goes through the starter's startActivityForResult so the listener receives this activity's
     * result and the deleted list.
     */
    public static <T> void showImageWithResult(final AvoidOnActivityResultStarter starter, final List<T> imgObjList, final int position, final boolean isCanDelete, final OnImagePathGetListener<T> mOnImagePathGetListener, final OnDeletedListener onActivityResultListener)
    {
        new ParallelAsyncTask4CpuWithDialog(starter.getContext(), TextUtils.getString(R.string.h1301))
        {
            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                final Intent intent = ShowBigPicActivity.getIntent(starter.getContext(), imgObjList, position, isCanDelete, mOnImagePathGetListener);
                if (intent == null) return false;
                publishProgress(() -> starter.startActivityForResult(intent, onActivityResultListener));
                return null;
            }
        }.execute();
    }

    /**
     * Any result other than RESULT_OK, such as closing before any delete, never reaches onDeleted;
     * a missing extra becomes an empty list.
     */
    public abstract static class OnDeletedListener implements AvoidOnActivityResultListener
    {
        @Override
        public void onActivityResult(int resultCode, Intent data)
        {
            if (!(resultCode == RESULT_OK))
            {
                return;
            }
            ArrayList<String> deletedList = data.getStringArrayListExtra(ShowBigPicActivity.EXTRA_KEY_LST_PIC_PATH_DELETED_LIST);
            onDeleted(deletedList == null ? new ArrayList<String>() : deletedList);
        }

        protected abstract void onDeleted(@NonNull List<String> deletedPhotoPathList);
    }

    /**
     * Copies the extra into a list created here, so the removals made by the delete handler change
     * only this list.
     */
    @NonNull
    private List<String> getOriginalPhotoList()
    {
        if (mOriginalPhotoList == null)
        {
            mOriginalPhotoList = new ArrayList<>();
            ArrayList<String> extra = getIntent().getStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_ORIGINAL_LIST);
            if (extra != null) mOriginalPhotoList.addAll(extra);
        }
        return mOriginalPhotoList;
    }

    @NonNull
    private List<String> getPhotoList()
    {
        if (mPhotoList == null)
        {
            mPhotoList = new ArrayList<>();
            ArrayList<String> extra = getIntent().getStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_LIST);
            if (extra != null) mPhotoList.addAll(extra);
        }
        return mPhotoList;
    }

    /**
     * Builds every page up front and loads each bitmap at once. A config value of exactly "1"
     * selects a plain ImageView, and any other value selects PinchImageView. Tapping any page
     * closes the viewer.
     */
    private void initData()
    {
        mViews = new ArrayList<>();
        boolean isNeedUseDefaultImageView = "1".equals(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("isNeedUseDefaultImageView"));
        for (int i = 0; i < getPhotoList().size(); i++)
        {
            View view;
            if (isNeedUseDefaultImageView)
            {
                view = new ImageView(this);
            } else
            {
                view = new PinchImageView(this);
            }
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageUtils.setImageViewBitmap(view, getPhotoList().get(i));
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            mViews.add(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_big_pic);
        initData();
        Intent intent = getIntent();
        // The position is read after initData, so mViews already holds one page per path when the
        // pager is set to it.
        mCurrentSelectedPosition = intent.getIntExtra(EXTRA_KEY_INT_POSITION, 0);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        {
            viewPager.setAdapter(new MyViewAdapter());
            viewPager.setCurrentItem(mCurrentSelectedPosition);
            viewPager.addOnPageChangeListener(this);
        }

        mTextView = (TextView) findViewById(R.id.txv);
        // The counter is 1-based, e.g. "2/5" for index 1 of five, and is hidden when there is only
        // one image.
        mTextView.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentSelectedPosition + 1, mViews.size()));
        mTextView.setVisibility(mViews.size() > 1 ? View.VISIBLE : View.GONE);


        boolean isCanDelete = BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_IS_CAN_DELETE, false);
        View btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setVisibility(isCanDelete ? View.VISIBLE : View.GONE);
        btnDelete.setOnClickListener(isCanDelete ? new View.OnClickListener()
        {
            // Time of the first tap; it is 0 until then, and is reset to 0 after a delete so the
            // next delete again needs two taps.
            private long firstTime;
            @Override
            public void onClick(View v)
            {
                // Taps that arrive while the activity is already finishing are logged and ignored.
                if(isFinishing()) {
                    LogEx.w(this.getClass().getSimpleName(),"删除照片","检测到正在isFinishing=True","用户手机卡顿了,导致无法立即结束当前页面","mCurrentSelectedPosition=",mCurrentSelectedPosition);
                    ToastEx.show(TextUtils.getString(R.string.p1268));
                    return;
                }
                LogEx.w(this.getClass().getSimpleName(),"删除照片","mCurrentSelectedPosition=",mCurrentSelectedPosition);
                // 两次点击间隔小于2秒才真正删除
                if ((System.currentTimeMillis() - firstTime) < 2000L)
                {
                    firstTime=0;
                    // Guards the index before removing anything; out-of-range indexes fall through
                    // to the reset branch.
                    if (mCurrentSelectedPosition >= 0 && mCurrentSelectedPosition < getPhotoList().size())
                    {
                        LogEx.w(this.getClass().getSimpleName(),"删除完毕",getOriginalPhotoList().get(mCurrentSelectedPosition));
                        // The original path is recorded before removal, and the same index is then
                        // removed from both lists so they stay parallel.
                        mDeletedList.add(getOriginalPhotoList().get(mCurrentSelectedPosition));
                        getPhotoList().remove(mCurrentSelectedPosition);
                        getOriginalPhotoList().remove(mCurrentSelectedPosition);
                        ToastEx.show(TextUtils.getString(R.string.p1116));
                        final Intent intent = new Intent();
                        intent.putStringArrayListExtra(EXTRA_KEY_LST_PIC_PATH_DELETED_LIST, mDeletedList);
                        // The result is set after each delete rather than on close, so leaving by
                        // back or by tapping the image still reports the deletions.
                        setResult(RESULT_OK, intent);

                        // Deleting the last remaining image closes the viewer.
                        if (getPhotoList().isEmpty())
                        {
                            finish();
                        } else
                        {
                            // Detaching the adapter first lets the pager destroy its pages while
                            // mViews still matches the old positions; removing the view earlier
                            // would make destroyItem look up shifted indexes.
                            viewPager.setAdapter(null);
                            mViews.remove(mCurrentSelectedPosition);
                            // Keeps the index valid when the last page was deleted: removing index
                            // 2 of 3 pages leaves 2 pages and selects index 1.
                            mCurrentSelectedPosition = Math.min(mCurrentSelectedPosition, mViews.size() - 1);
                            viewPager.setAdapter(new MyViewAdapter());
                            viewPager.setCurrentItem(mCurrentSelectedPosition,true);
                            mTextView.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentSelectedPosition + 1, mViews.size()));
                        }
                    } else
                    {
                        LogEx.w(this.getClass().getSimpleName(),"删除照片","getPhotoList().size()=",getPhotoList().size(),"mCurrentSelectedPosition=",mCurrentSelectedPosition);
                        ToastEx.show(TextUtils.getString(R.string.p1067));
                        // An invalid index resets to the first page so the next delete works on a
                        // real image.
                        mCurrentSelectedPosition=0;
                        viewPager.setCurrentItem(0,true);
                    }
                } else
                {
                    // A first tap only arms the delete and shows which 1-based image would go.
                    firstTime = System.currentTimeMillis();
                    ToastEx.show(TextUtils.getString(R.string.p1109)+(mCurrentSelectedPosition+1));
                }
            }
        }:null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Keeps the selected index that the delete handler acts on in step with the pager, and
        // refreshes the counter.
        mCurrentSelectedPosition = position;
        mTextView.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentSelectedPosition + 1, mViews.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Serves the prebuilt views in mViews instead of creating pages, so the object for each
     * position is the view itself.
     */
    private class MyViewAdapter extends PagerAdapter
    {
        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object)
        {

            container.removeView(mViews.get(position));
        }

        @Override
        public int getCount()
        {
            return mViews.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            View view = mViews.get(position);
            // A page that is still attached is not added again, since a View can have only one
            // parent.
            if (view.getParent() == null)
            {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1)
        {
            // Identity comparison works because instantiateItem returns the page view as its key
            // object.
            return arg0 == arg1;
        }
    }
}
