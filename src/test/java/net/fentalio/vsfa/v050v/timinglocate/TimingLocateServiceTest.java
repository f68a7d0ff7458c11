package net.fentalio.vsfa.v050v.timinglocate;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The timed location record: the best fix of a collect run becomes a MS41_GPSAutoCollect row that sync uploads. */
@RunWith(RobolectricTestRunner.class)
public class TimingLocateServiceTest {

    @Test
    public void aCollectedFixIsStoredForUploadAndRemembered() throws Exception {
        VSfaConfig.setLastLoginEntity(JsonUtils.fromJson("{\"statusCode\":0,\"domainID\":\"D1\",\"accountID\":\"A1\",\"personID\":\"P1\"}", LoginEntity.class));
        LocationEx fix = new LocationEx(121.47, 31.23);
        fix.setAccuracy(12f);
        fix.setAddress("上海市");
        TimingLocateService service = Robolectric.buildService(TimingLocateService.class).create().get();

        service.save(fix);

        List<Map<String, String>> rows = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(
                "SELECT AccountID, LNG, LAT, Accuracy, Address, IsDelete FROM MS41_GPSAutoCollect"));
        assertEquals(1, rows.size());
        assertEquals("A1", rows.get(0).get("AccountID"));
        assertEquals("121.47", rows.get(0).get("LNG"));
        assertEquals("31.23", rows.get(0).get("LAT"));
        assertEquals("0", rows.get(0).get("IsDelete"));
        assertEquals("上海市", new TimingLocateState(service).getAddress());
    }
}
