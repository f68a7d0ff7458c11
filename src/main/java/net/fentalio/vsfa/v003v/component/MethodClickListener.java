/*
 * Handles taps on a list of reflected Method items by invoking the tapped method with no arguments
 * on the tester's mActivity. Any failure, including a method that needs arguments, is printed and
 * shown in a long toast after a string-resource prefix.
 */
package net.fentalio.vsfa.v003v.component;

import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;

class MethodClickListener extends OnItemClickListenerEx<Method> {
    final WebViewTester tester;
    MethodClickListener(final WebViewTester tester){
        this.tester = tester;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id, Method item) {
        try {
            item.invoke(tester.mActivity);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            ToastEx.showLong(TextUtils.getString(R.string.p1313)+throwable.getMessage());
        }
    }
}
