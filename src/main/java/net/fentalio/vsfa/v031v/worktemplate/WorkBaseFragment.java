/*
 * Gives work fragments a shared argument key under which an MS139 work step entity is passed as
 * JSON.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;

public abstract class WorkBaseFragment<T extends IStateManager> extends WorkSuperBaseFragment<T> {
    public static final String ARGUMENTS_EXTRA_KEY_STR_MS139_ENTITY_JSON = "MS139_WorkStepEntity JSON Entity";
}
