package net.fentalio.vsfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v020v.sync.StandInBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in against the stand-in backend: zstd body with the login dictionary, status codes. */
@RunWith(RobolectricTestRunner.class)
public class ZstdHelperLoginTest {
    @Rule
    public final StandInBackend backend = new StandInBackend();

    @Test
    public void rightPasswordGetsTheSyncAddressesOfTheServer() throws Exception {
        LoginEntity entity = backend.login("zhangsan", "123456");
        assertEquals(0, entity.getStatusCode());
        assertEquals("http://127.0.0.1:" + backend.server.getPort() + "/API/Sync/DataSync.ashx", entity.getSyncURL());
        assertFalse(entity.getToken().isEmpty());
    }

    @Test
    public void wrongPasswordAndWrongCompanyAreRefused() throws Exception {
        assertEquals(2, backend.login("zhangsan", "bad").getStatusCode());
        net.fentalio.vsfa.v001v.common.VSfaConfig.getServerConfig().setCompanyCode("NOPE");
        assertEquals(1, backend.login("zhangsan", "123456").getStatusCode());
    }
}
