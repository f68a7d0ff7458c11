/*
 * Abstract base that adds nothing to WorkBaseScanFragment; it only fixes the state manager type
 * bound.
 */
package net.fentalio.vsfa.v132v.promotion;

import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;

public abstract class PromotionBaseFragment<T extends IStateManager> extends WorkBaseScanFragment<T>
{
}
