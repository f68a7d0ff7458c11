package net.fentalio.vsfa.v102v.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sylatia.datasync2.StandInBackend;
import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.config.DataSyncConfigInfo;

import java.time.Duration;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the customer and today-visit job tests share: a login through the stand-in with its full sync, and opening a menu as MenuFirstBaseFragment.openMenuNow does. */
public final class CustomerJobs {
    public static void login(StandInBackend backend, String user) throws Exception {
        VSfaConfig.getServerConfig().setServerHostIP("127.0.0.1");
        VSfaConfig.getServerConfig().setServerHostPort(backend.server.getPort());
        VSfaConfig.getServerConfig().setScheme("http");
        VSfaConfig.getServerConfig().setCompanyCode("DEMO");
        JsonObject entity = backend.login("DEMO", user, "123456");
        SyncRequest request = new SyncRequest();
        request.setDomainID(entity.get("domainID").getAsString());
        request.setPersonID(entity.get("personID").getAsString());
        request.setAccountID(entity.get("accountID").getAsString());
        request.setToken(entity.get("Token").getAsString());
        request.setSchemaVersion("1");
        String syncUrl = entity.get("syncUrl").getAsString();
        DataSyncConfigInfo config = new DataSyncConfigInfo();
        config.setDataSyncUrl(syncUrl);
        config.setToken(request.getToken());
        config.setUploadImageUrl(syncUrl.substring(0, syncUrl.lastIndexOf('/') + 1) + "FileUploadHandler.ashx");
        config.setApiUrl(entity.get("apiUrl").getAsString());
        config.setLocaStorageEnvironmentPath(BaseApplication.getInstance().getFilesDir() + "/photos/");
        SyncTaskManager.init(BaseApplication.getInstance(), request, config);
        VSfaConfig.setLastLoginEntity(JsonUtils.fromJson(entity.toString(), LoginEntity.class));
        new SyncFullWorkThread(VSfaApplication.getInstance(), true, null).run();
    }

    public static <T extends Activity> T openMenu(Class<T> screen, String menuUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(MenuItem.EXTRA_KEY_STR_MENU_URL, menuUrl);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the background requests answer and the main thread handle them. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Builds the activity that the given one started last (null: none). */
    public static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
