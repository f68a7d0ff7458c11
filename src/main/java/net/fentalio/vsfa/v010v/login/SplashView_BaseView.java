/*
 * Page contract: build a view from a local file, then react to pager selection changes.
 */
package net.fentalio.vsfa.v010v.login;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

interface SplashView_BaseView {
    View instantiateItem(ViewGroup container, int position, File file);

    void onPageSelected();

    void onPageUnSelected();
}
