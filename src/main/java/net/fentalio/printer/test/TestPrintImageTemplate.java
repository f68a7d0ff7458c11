/*
 * A print template that keeps a Context, plus a static helper that decodes a bitmap from an asset
 * file by name. Its print method sends nothing.
 */
package net.fentalio.printer.test;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.utils.StreamUtils;

public class TestPrintImageTemplate extends BaseTemplate {

    private final Context mContext;

    public TestPrintImageTemplate(Context context) {
        mContext = context;
    }

    //获取Assets图片
    public static Bitmap getBitmapFromAsset(Context context, String fileName) {
        AssetManager mAssetManager = context.getAssets();
        InputStream mInputStream = null;
        Bitmap mBitmap = null;
        // Returns null when the asset cannot be opened, which is logged, or when decoding fails;
        // the stream is closed in either case.
        try {
            mInputStream = mAssetManager.open(fileName);
            mBitmap = BitmapFactory.decodeStream(mInputStream);
        } catch (IOException e) {
            LogEx.e("TestPrintImageTemplate", "Failed to load asset", fileName, e);
        } finally {
            // This runs even when open threw, so mInputStream may still be null here.
            StreamUtils.closeQuietly(mInputStream);
        }
        return mBitmap;
    }

    @Override
    public void print(IPrinter printer) throws Exception {
    }
}
