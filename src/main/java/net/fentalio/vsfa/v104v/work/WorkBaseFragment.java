/*
 * Base for work fragments that adds a back-navigation hook. It returns true, so back proceeds,
 * unless a subclass overrides onBack to intercept it.
 */
package net.fentalio.vsfa.v104v.work;

import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;

public abstract class WorkBaseFragment <T extends IStateManager> extends WorkSuperBaseFragment<T> {

    /**
     * 用于检测当前界面返回事件
     * @return true:可以返回上一页  false:拦截返回事件，不返回上一页
     */
    @SuppressWarnings("SameReturnValue")
    public boolean onBack() {
        return true;
    }
}
