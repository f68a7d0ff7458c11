/*
 * Applies an image to an ImageView once the view has a size. When run, it does nothing if the
 * view's drawable differs from the one captured at construction. Otherwise it decodes the path at
 * the view's larger dimension through ImageUtils.setImageViewBitmap, and only logs when the size
 * is still zero.
 */
package net.fentalio.framework.utils;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

class SetImageViewBitmapRunnable implements Runnable {
    final View imageView;
    final Drawable drawableOld;
    final String imagePath;
    SetImageViewBitmapRunnable(View imageView, Drawable drawableOld, String imagePath) {
        this.imageView = imageView;
        this.drawableOld = drawableOld;
        this.imagePath = imagePath;
    }
    @Override
    public void run() {
        if(((ImageView)imageView).getDrawable() != drawableOld){//已经被设置了其他图片，那么就不再替换了
            return;
        }
        int imageViewWidth = Math.max(imageView.getHeight(), imageView.getWidth());
        if(imageViewWidth > 0){
            ImageUtils.setImageViewBitmap(imageView, imagePath, imageViewWidth);
        }else{//todo，如果多次尝试失败，则不再尝试了
            Log.d("setImageViewBitmap", "postDelayed 被调用后还是拿不到宽高的情况一般是在 Adapter 的预创建控件的机制捣的鬼,所以不用记录文件日志.");
        }
    }
}
