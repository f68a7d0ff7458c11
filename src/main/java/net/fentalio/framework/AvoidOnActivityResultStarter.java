/*
 * Contract for starting an activity whose result goes either to a listener or to a request code,
 * plus access to a context and optional arguments.
 */
package net.fentalio.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public interface AvoidOnActivityResultStarter {
    Context getContext();

    void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener);
    void startActivityForResult(Intent intent, int requestCode);

    @Nullable
    Bundle getArguments();
}
