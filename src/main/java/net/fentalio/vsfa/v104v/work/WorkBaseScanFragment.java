/*
 * Ties barcode scanning to page visibility. Scanning is enabled with this fragment as the listener
 * when its page is selected, and disabled when the page is unselected or the fragment is
 * destroyed. onPause and onResume only delegate and leave scanning as it is.
 */
package net.fentalio.vsfa.v104v.work;

import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v006v.scan.ScanHelper;

public abstract class WorkBaseScanFragment<T extends IStateManager> extends WorkBaseFragment<T> implements ScanHelper.OnBarCodeScannedListener {
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        ScanHelper.disableScan(getContext());
        super.onDestroy();
    }

    @Override
    protected void onPageSelected() {
        ScanHelper.enableScan(getContext(),this);
        super.onPageSelected();
    }

    @Override
    protected void onPageUnSelected() {
        ScanHelper.disableScan(getContext());
        super.onPageUnSelected();
    }
}
