package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Server/company setup: what the save button keeps and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingActivityTest {

    static ServerSettingActivity fillAndSave(String host, String port, String companyCode) {
        ServerSettingActivity activity = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtHostIP)).setText(host);
        ((TextView) activity.findViewById(R.id.edtHostPort)).setText(port);
        ((TextView) activity.findViewById(R.id.edtCompanyCode)).setText(companyCode);
        activity.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void savingStoresHostPortAndCompanyCode() {
        ServerSettingActivity activity = fillAndSave("127.0.0.1", "8090", "DEMO");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("127.0.0.1", VSfaConfig.getServerConfig().getServerHostIP());
        assertEquals(8090, VSfaConfig.getServerConfig().getServerHostPort());
        assertEquals("DEMO", VSfaConfig.getServerConfig().getCompanyCode());
    }

    @Test
    public void badFieldsAreRefusedWithTheirReason() {
        ServerSettingActivity activity = fillAndSave("127.0.0.1", "70000", "DEMO");
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.info_ServicesErrorPort), ShadowToast.getTextOfLatestToast());
        fillAndSave("127.0.0.1", "8090", " ");
        assertEquals(activity.getString(R.string.info_ServicesCode), ShadowToast.getTextOfLatestToast());
        fillAndSave("", "8090", "DEMO");
        assertEquals(activity.getString(R.string.info_ServicesConfigIsEmpty), ShadowToast.getTextOfLatestToast());
    }
}
