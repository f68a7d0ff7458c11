/*
 * Callback that receives the result code and data of an activity started for a result.
 */
package net.fentalio.framework;

import android.content.Intent;

public interface AvoidOnActivityResultListener {
    void onActivityResult(int resultCode, Intent data);
}
