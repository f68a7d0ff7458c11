/*
 * Starts the zbar CaptureActivity scanner from an activity, from either fragment type, or from an
 * AvoidOnActivityResultStarter, and turns its result Intent back into a barcode string. The
 * scanned text is read from the "result" extra, logged, and passed through
 * CM01_LesseeCM.fixErrorBarcode. A result that is not RESULT_OK, a null Intent or missing extras
 * all give null.
 */
package net.fentalio.vsfa.v004v.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zbar.lib.CaptureActivity;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class QrScanHelper
{
    private static int DEBUG_ONLY_TEST_ITEM_INDEX = 0;
    /**
     * A request code that callers can pass to the requestCode overloads.
     */
    public static final int INTENT_REQUEST_CODE = 77977;

    /**
     * requestCode plays no part in the result, so callers must check that the result belongs to
     * the scan before calling this.
     */
    public static String onResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK&&data!=null)
        {
            Bundle bundle = data.getExtras();
            if (bundle == null)
                return null;
            String resultString = bundle.getString("result");
            LogEx.i("QrScanHelper", "条码=", resultString);
            return CM01_LesseeCM.fixErrorBarcode(resultString);
        }
        return null;
    }

    /**
     * The 0 passed on has no effect, since requestCode is never examined.
     */
    public static String onResult(int resultCode, Intent data)
    {
        return onResult(0, resultCode, data);
    }

    public static void startForResult(AvoidOnActivityResultStarter startedActivity, AvoidOnActivityResultListener listener)
    {
        // The result goes to the listener instead of the host's onActivityResult.
        startedActivity.startActivityForResult(new Intent(startedActivity.getContext(), CaptureActivity.class), listener);
    }

    public static void startForResult(Activity startedActivity, int requestCode)
    {
        startedActivity.startActivityForResult(new Intent(startedActivity, CaptureActivity.class), requestCode);
    }

    public static void startForResult(Fragment startedFragment, int requestCode)
    {
        // For androidx fragments; the result arrives in the fragment's own onActivityResult.
        startedFragment.startActivityForResult(new Intent(startedFragment.getActivity(), CaptureActivity.class), requestCode);
    }

    public static void startForResult(android.app.Fragment startedFragment, int requestCode)
    {
        // Same as the androidx overload, for the framework android.app.Fragment.
        startedFragment.startActivityForResult(new Intent(startedFragment.getActivity(), CaptureActivity.class), requestCode);
    }
}
