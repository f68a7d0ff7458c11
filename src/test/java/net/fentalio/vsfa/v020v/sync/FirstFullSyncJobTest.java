package net.fentalio.vsfa.v020v.sync;

import static org.junit.Assert.assertEquals;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login's first full sync, from the launcher: the stand-in's tables arrive in the local database. */
@RunWith(RobolectricTestRunner.class)
public class FirstFullSyncJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theFirstLoginFillsTheLocalTables() throws Exception {
        AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        assertEquals("2", DBHelper.getString("select f_status from t_sync_task_record where f_sync_type = '4' order by f_create_time desc limit 1"));
        assertEquals("1", DBHelper.getString("select count(0) from MS07_Customer where CustomerNumber = 'C002'"));
        assertEquals("客户", DBHelper.getString("select MenuName from SMS07_SystemMenu where MenuUrl = 'MD01'"));
    }
}
