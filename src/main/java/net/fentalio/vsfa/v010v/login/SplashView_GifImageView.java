/*
 * Animated GIF page that reads the whole file into memory the first time the file exists, either
 * when built or when selected. Until then it shows a default photo. Selection starts the animation
 * only once bytes have been loaded, and unselection stops it.
 */
package net.fentalio.vsfa.v010v.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.felipecsl.gifimageview.library.GifImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.vsfa.R;

class SplashView_GifImageView extends GifImageView implements SplashView_BaseView {
    private File mFile;
    private boolean isHadShow =false;
    public SplashView_GifImageView(Context context) {
        super(context);
    }

    /**
     * 有文件的情况下才进行初始化，如果已经初始化则不会再初始化。每次有触发当前图片被选中page时都会执行此方法。
     * @return true文件存在，当前文件是第一次展示；false:文件不存在，或者当前文件不是首次显示;
     */
    private boolean initView(){
        // isHadShow is set before the read, so after an IOException the error drawable stays and
        // later selections do not retry; true is still returned.
        if(!isHadShow && mFile.exists()){
            isHadShow=true;
            try {
                setBytes(StreamUtils.readAllBytes(new FileInputStream(mFile), true));
            } catch (IOException e) {
                e.printStackTrace();
                setImageResource(R.drawable.pic_error);
            }
            return true;
        }
        return false;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position, File file) {
        mFile = file;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        //初始化View
        if(!initView()){
            setImageResource(R.drawable.ic_default_photo);
        }
        return this;
    }

    @Override
    public void onPageSelected(){
        initView();//1.首次选中时会调用; 2.图片没下载完成，但是触发了ViewPager的滑动，然后当选中未下载完的图片时，初始化文件将会被触发。
                   //关键：如果文件下载未完成，则不会在此显示图片，但当文件下载完成从而会触发初始化文件的方法。
        if(isHadShow) {
            startAnimation();
        }
    }
    @Override
    public void onPageUnSelected(){
        stopAnimation();
    }
}
