/*
 * Asset work-step fragment whose save hook, onSave, does nothing when called.
 */
package net.fentalio.vsfa.v031v.worktemplate.asset;

import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class AssetFragment extends WorkBaseFragment{
    @Override
    public void onSave() {

    }
}
