package net.fentalio.printer.test;

import android.content.Context;

import net.fentalio.framework.BaseApplication;

/**
 * All behaviour comes from BaseApplication; its two start hooks have nothing to add here.
 */
public class TestApplication extends BaseApplication {
    @Override
    protected void attachBaseContextNow(Context base) {
    }

    @Override
    protected void onCreateNowOnlyInAppMainProcess(long start) {
    }
}
