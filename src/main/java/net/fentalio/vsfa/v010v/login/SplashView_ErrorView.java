/*
 * Fallback page for extensions no other page handles: it shows a formatted resource string filled
 * with the file name minus its extension, and ignores selection changes.
 */
package net.fentalio.vsfa.v010v.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

class SplashView_ErrorView extends TextView implements SplashView_BaseView {

    public SplashView_ErrorView(Context context) {
        super(context);
    }

    @Override
    public View instantiateItem(ViewGroup container, int position, File file) {
        setText(String.format(TextUtils.getString(R.string.z1061),FileUtils.getFileNameWithoutExtension(file)));
        return this;
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onPageUnSelected() {

    }
}
