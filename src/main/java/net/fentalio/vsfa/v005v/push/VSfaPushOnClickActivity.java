/*
 * Activity without UI. On creation it hands itself to VSfaPushManager.whenOnReceiveCommand and
 * then finishes immediately.
 */
package net.fentalio.vsfa.v005v.push;

import android.os.Bundle;

import net.fentalio.framework.BaseActivity;

public class VSfaPushOnClickActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VSfaPushManager.whenOnReceiveCommand(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
