package net.fentalio.vsfa.v110v.vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sylatia.datasync2.StandInBackend;
import com.sylatia.datasync2.SyncFullWorkThread;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;

import org.robolectric.Robolectric;

/** What the van-sales job tests share: a login through the stand-in and its full sync, as the login screen does. */
public final class VanSales {
    public static void login(StandInBackend backend) throws Exception {
        VSfaConfig.setLastLoginEntity(JsonUtils.fromJson(backend.loginForSync().toString(), LoginEntity.class));
        new SyncFullWorkThread(VSfaApplication.getInstance(), true, null).run();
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

    public static String vehicleStatus() {
        return DBHelper.getString("SELECT StatusKey FROM MS09_Vehicle");
    }
}
