/*
 * Declares the contract for a sync screen fragment that can be told to refresh.
 */
package net.fentalio.vsfa.v020v.sync;

import net.fentalio.vsfa.VSfaBaseFragment;

public abstract class AbsSyncTaskFragment extends VSfaBaseFragment {
    public abstract void refresh();
}
