package net.fentalio.vsfa.v113v.fee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RadioButton;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTilesTest {
    @BeforeClass
    public static void startServer() throws Exception { AppStartTest.startServer(); }
    @AfterClass
    public static void stopServer() { AppStartTest.stopServer(); }

    @Test
    public void explore() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        ((RadioButton) main.findViewById(R.id.rbtnWork)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView grid = main.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MenuItem m = (MenuItem) grid.getAdapter().getItem(i);
            String cls = m.ClassType == null ? "null" : m.ClassType.getName();
            if (!cls.matches(".*v1(07|09|13|14|15|16|18|22|23|24|25)v.*")) continue;
            System.out.println("TILE " + m.getMenuKey4Push() + " " + cls);
            try {
                grid.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Intent next = shadowOf(main).getNextStartedActivity();
                System.out.println("  started " + next);
                if (next == null) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity a = Robolectric.buildActivity(c, next).setup().get();
                for (int k = 0; k < 20; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
                System.out.println("  OK " + a.getClass().getSimpleName() + "\n" + dump(a.getWindow().getDecorView(), 0));
            } catch (Throwable t) {
                System.out.println("  FAIL " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    static String dump(android.view.View view, int depth) {
        if (view.getVisibility() != android.view.View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(view.getClass().getSimpleName());
        if (view.getId() != android.view.View.NO_ID) { try { sb.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (Exception ignored) { } }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) sb.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView) view).getAdapter() != null) sb.append(" items=").append(((android.widget.AdapterView) view).getAdapter().getCount());
        sb.append('\n');
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) sb.append(dump(((android.view.ViewGroup) view).getChildAt(i), depth + 1));
        return sb.toString();
    }
}
