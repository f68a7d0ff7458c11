/*
 * Fragment base that tracks whether the page is selected and adds account and keyboard helpers.
 * Callers use performPageSelected or performPageUnSelected. These run the hooks only while the
 * fragment is added and has a view, and otherwise they log and return false. Selecting a page also
 * starts a SyncService upload attempt.
 */
package net.fentalio.vsfa;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncService;

public abstract class VSfaBaseFragment extends VSfaBaseFragmentWithGloading {

    protected boolean mIsPageSelected = false;

    protected String getAccountID(){
        // Account of the last login entity kept in VSfaConfig.
        return VSfaConfig.getLastLoginEntity().getAccountID();
    }

    protected void hideSoftKeyboard() {
        SoftKeyboardUtils.hide(this, getView());
    }

    /**
     * 判断此页面是否被选中
     * @return true表示本页面被选中
     */
    protected boolean isPageSelected(){
        return mIsPageSelected;
    }

    /**
     * 子类可重写此方法 表示页面未选中的状态
     */
    protected void onPageUnSelected() {
        mIsPageSelected = false;
    }
    /**
     * 子类可重写此方法 表示页面正在被选中的状态
     */
    protected void onPageSelected() {
        // 页面被选中时顺便触发一次同步上传
        SyncService.tryUpload(requireContext());
        // The flag is set only after the upload call, so an override that skips super leaves
        // isPageSelected false.
        mIsPageSelected = true;
    }
    /**
     * 页面已添加且视图存在时触发onPageSelected
     * 可根据实际情况选择是否重写
     * @return 此方法是否合法地触发了onPageSelected
     */
    public boolean performPageSelected(){
        // This guard keeps the hook from running before the view exists or after it is destroyed,
        // when getView is null.
        if(isAdded() && getView() != null) {
            LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),getClass().getSimpleName(),"performPageSelected" , "onPageSelected", "正常触发");
            onPageSelected();
            return true;
        }else{
            LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),getClass().getSimpleName(),"performPageSelected" , "onPageSelected", "触发异常", "isAdded()=", isAdded(), "getView()=", getView());
            return false;
        }
    }
    /**
     * 页面已添加且视图存在时触发onPageUnSelected
     * 可根据实际情况选择是否重写
     * @return 此方法是否合法地触发了onPageUnSelected
     */
    public boolean performPageUnSelected(){
        if(isAdded() && getView() != null) {
            LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),getClass().getSimpleName(),"performPageUnSelected", "onPageUnSelected", "正常触发");
            onPageUnSelected();
            return true;
        }else{
            LogEx.d("页面生命周期监测","id=",Integer.toHexString(hashCode()),getClass().getSimpleName(),"performPageUnSelected", "onPageUnSelected", "触发异常", "isAdded()=", isAdded(), "getView()=", getView());
            return false;
        }
    }
}
