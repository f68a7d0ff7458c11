/*
 * Activity base whose waiting view is a Gloading holder, wrapped around the activity on first use.
 * The holder shows loading with a message and switches to success when hidden.
 */
package net.fentalio.vsfa;

import androidx.annotation.NonNull;

import com.billy.android.loading.Gloading;

import net.fentalio.framework.BaseActivity;

public abstract class VSfaBaseActivityWithGloading extends BaseActivity {
    protected Gloading.Holder mGloadingHolder;
    protected Gloading.Holder getGloadingHolder(){
        if(mGloadingHolder==null) {
            mGloadingHolder = Gloading.getDefault().wrap(this);
        }
        return mGloadingHolder;
    }
    protected void hideWaitingView(){
        try {
            // Returns early so a page that never showed loading is not wrapped just to hide it;
            // errors are ignored.
            if(mGloadingHolder==null) return;
            getGloadingHolder().showLoadSuccess();
        }catch (Exception ignored){ }
    }
    @Override
    protected void onDestroy() {
        hideWaitingView();
        super.onDestroy();
    }
    protected void showWaitingView(@NonNull CharSequence text){
        getGloadingHolder().showLoading(text);
    }
    protected void showWaitingView(int resId){
        showWaitingView(getString(resId));
    }
}
