package net.fentalio.vsfa;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.sylatia.datasync2.StandInBackend;
import com.sylatia.datasync2.SyncTestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Log in against the stand-in backend: zstd request and reply with the login dictionary, status codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestApp.class)
public class ZstdHelperLoginTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void rightPasswordGetsTheSyncAddressOfTheServer() throws Exception {
        JsonObject entity = backend.login("DEMO", "zhangsan", "123456");
        assertEquals(0, entity.get("statusCode").getAsInt());
        assertEquals("http://127.0.0.1:" + backend.server.getPort() + "/API/Sync/DataSync.ashx", entity.get("syncUrl").getAsString());
    }

    @Test
    public void wrongPasswordAndWrongCompanyAreRefused() throws Exception {
        assertEquals(2, backend.login("DEMO", "zhangsan", "bad").get("statusCode").getAsInt());
        assertEquals(1, backend.login("NOPE", "zhangsan", "123456").get("statusCode").getAsInt());
    }
}
