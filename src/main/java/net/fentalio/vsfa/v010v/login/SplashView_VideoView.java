/*
 * Video page that sets its video path once, when the file first exists at build or selection time.
 * Leaving the page hides the media controller and pauses playback.
 */
package net.fentalio.vsfa.v010v.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import net.fentalio.framework.widget.VideoViewEx;

class SplashView_VideoView extends VideoViewEx implements SplashView_BaseView  {
    private File mFile;
    private boolean isHadShow =false;

    public SplashView_VideoView(Context context) {
        super(context);
    }


    /**
     * 有文件的情况下才进行初始化，如果已经初始化则不会再初始化。每次有触发当前图片被选中page时都会执行此方法。
     * @return true文件存在，当前文件是第一次展示；false:文件不存在，或者当前文件不是首次显示;
     */
    private boolean initView(){
        if(!isHadShow && mFile.exists()){
            isHadShow=true;
            // Guarded by isHadShow, so the path is set at most once per page.
            setVideoPath(mFile.getAbsolutePath());
            return true;
        }
        return false;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position, File file) {
        mFile = file;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //初始化View
        initView();
        //即使文件没下载下来，也要返回一个View
        return this;
    }

    @Override
    public void onPageSelected(){
        initView();//1.首次选中时会调用; 2.图片没下载完成，但是触发了ViewPager的滑动，然后当选中未下载完的图片时，初始化文件将会被触发。
                   //关键：如果文件下载未完成，则不会在此显示图片，但当文件下载完成从而会触发初始化文件的方法。
    }
    @Override
    public void onPageUnSelected(){
        // Before a path is set there is nothing to hide or pause, so this is skipped.
        if(isHadShow) {
            mMediaController.hide();
            if(isPlaying()){
                pause();
            }
        }
    }
}
