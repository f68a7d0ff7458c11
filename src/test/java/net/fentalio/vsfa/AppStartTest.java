package net.fentalio.vsfa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.policy.DecorView;

import net.fentalio.framework.AppPrivacyPolicyActivity;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v010v.login.ServerSettingActivity;
import net.fentalio.vsfa.v010v.login.SplashScreenActivity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import vsfa.backend.BackendServer;

/**
 * Starts the app from its launcher against the backend stand-in (company DEMO, zhangsan/123456),
 * accepts the privacy policy, goes through the server setting and the login to the main tabs, and leaves target/screen.txt
 * (the visible views) and target/screen.png. Run alone with -Dtest=AppStartTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    static BackendServer sServer;
    static int sStarts;
    static Application sServicesOf;
    static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    static final Map<Class<?>, Integer> sStartIds = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** The backend stand-in started by startServer(). */
    public static BackendServer server() {
        return sServer;
    }

    /** A row for BackendServer.putRow from column, value pairs. */
    public static Map<String, String> row(String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        return row;
    }

    /** Follows the screens the app opens, answering them as a user would, until the main tabs show. */
    public static Activity runFromLauncherUntil(Class<? extends Activity> target, String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions the login asks for are granted, as a user would.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // The SD card is mounted, as on a device (the full sync keeps its files there).
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A device has been up for hours when the app starts (ThrottleHelper runs a key first once the uptime exceeds its
        // interval). Each start is a day later than the last: the app's statics (the throttles' times) outlive the clock
        // that each test method resets.
        ShadowSystemClock.advanceBy(Duration.ofDays(++sStarts));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        List<Activity> stack = new ArrayList<>();
        stack.add(start(launch));
        Activity loginClicked = null; // a login screen opened anew (the app restarts after a change of user) is answered again
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            pump();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                // A started service runs as on a device (e.g. the full sync after the login).
                startService(service);
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                stack.add(start(next));
                continue;
            }
            Activity top = topAlive(stack);
            if (target.isInstance(top)) return top;
            answerDialog();
            if (top instanceof ServerSettingActivity) {
                setText(top, R.id.edtHostIP, "127.0.0.1");
                setText(top, R.id.edtHostPort, String.valueOf(sServer.getPort()));
                setText(top, R.id.edtCompanyCode, "DEMO");
                top.findViewById(R.id.btnRight).performClick();
                pump();
                Activity caller = stack.get(stack.indexOf(top) - 1);
                shadowOf(caller).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            } else if (top instanceof SplashScreenActivity) {
                leaveSplash(top, stack);
            } else if (top instanceof AppPrivacyPolicyActivity) {
                // The policy is accepted as a user does: a tap on the button that reads Agree.
                layOut(top, 1920);
                TextView agree = top.findViewById(android.R.id.button1);
                assertTrue("the policy's accept reads " + agree.getText(), top.getString(R.string.label_agree).contentEquals(agree.getText()));
                tap(onScreen(agree));
            } else if (top instanceof LoginActivity && top != loginClicked) {
                setText(top, R.id.edtUserName, user);
                setText(top, R.id.edtPSW, password);
                top.findViewById(R.id.btnLogin).performClick();
                loginClicked = top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("did not reach " + target.getSimpleName() + ", stopped at " + topAlive(stack));
    }

    /**
     * Leaves the launch pictures that show after the login as a user does: Skip once it shows (after the pictures were
     * seen once), else a swipe left through the pages (the last page's swipe closes them); the login then goes on.
     */
    static void leaveSplash(Activity splash, List<Activity> stack) throws InterruptedException {
        layOut(splash, 1920);
        for (int i = 0; i < 5 && !splash.isFinishing(); i++) {
            View skip = splash.findViewById(R.id.btn_out);
            if (skip.isShown()) tap(skip);
            else swipeLeft(splash.findViewById(R.id.viewPager));
            layOut(splash, 1920);
        }
        assertTrue("the launch pictures stay open", splash.isFinishing());
        Activity login = null;
        for (Activity a : stack.subList(0, stack.indexOf(splash))) if (a instanceof LoginActivity) login = a;
        // Robolectric drops every context's registration of the app's one finish receiver at the splash's finish; a
        // device keeps the login's own.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(login);
        shadowOf(login).receiveResult(splash.getIntent(), shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
    }

    /**
     * Runs a started service as a device does: a running instance of its class (created, not stopped) gets the intent
     * through onStartCommand, else a new one is created. A stopped one is left undestroyed: its onDestroy would unregister
     * the app's finish receiver, which Robolectric drops for every context sharing it (a device, for that context only).
     * A service asked for by action only (no component, e.g. the scanner) is not the app's: skipped. Each Application
     * (test method) is a new process.
     */
    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) return;
        if (sServicesOf != RuntimeEnvironment.getApplication()) {
            sServices.clear();
            sServicesOf = RuntimeEnvironment.getApplication();
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> running = sServices.get(cls);
        int last = running == null ? 0 : sStartIds.get(cls);
        if (running != null) {
            ShadowService shadow = shadowOf(running.get());
            // stopSelf() stops it; stopSelf(id) / stopSelfResult(id) only when id is the last start's
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0
                    || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last)) running = null;
        }
        if (running == null) {
            sServices.put(cls, running = Robolectric.buildService(cls, intent).create());
            last = 0;
        }
        sStartIds.put(cls, ++last);
        running.withIntent(intent).startCommand(0, last);
    }

    /**
     * Logs out from the main screen as a user would (More > logout > sure); the app restarts from its launcher, so the
     * next runFromLauncherUntil may log in another user (the app asks to switch, clears the data and restarts once more).
     * Within one test method only: each test method gets a new Application while the app's statics keep the old one.
     */
    public static void logOut(Activity main) throws InterruptedException {
        main.findViewById(R.id.btnLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 5; i++) pump();
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Activity topAlive(List<Activity> stack) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).isFinishing() && !stack.get(i).isDestroyed()) return stack.get(i);
        }
        return stack.get(stack.size() - 1);
    }

    public static void pump() throws InterruptedException {
        // Lets background tasks finish and advances the clock, so delayed posts and throttled clicks run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A question box (e.g. the privacy policy) is answered with its positive button. */
    static void answerDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            android.widget.Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick();
        }
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Measures and lays out the activity's window at a phone's width (1080) and the given height, so lists draw their rows. */
    public static View layOut(Activity activity, int height) throws InterruptedException {
        return layOut(activity.getWindow(), height);
    }

    /**
     * Lays out a window (an activity's or a dialog's) at a phone's width (1080) and the given height, and draws its frames
     * as a device does (a scroll or a page that a tab slides to moves as the window draws).
     */
    public static View layOut(Window window, int height) throws InterruptedException {
        View root = window.getDecorView();
        Bitmap frame = Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, height);
            if (i == 2) break;
            root.draw(new Canvas(frame));
            pump();
        }
        return root;
    }

    /** The row that the list draws for an adapter position (lay the screen out first); fails unless a user sees it on the screen. */
    public static View drawnRow(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not drawn", row);
        int[] at = drawnAt(row);
        View root = row.getRootView();
        assertTrue("row " + position + " not shown at " + at[0] + "," + at[1], row.isShown() && row.getBottom() > 0 && row.getTop() < list.getHeight()
                && at[0] >= 0 && at[0] < root.getWidth() && at[1] < root.getHeight() && at[1] + row.getHeight() > 0);
        return row;
    }

    /** The view, failing unless it is shown whole within a phone's screen height (lay the screen out first). */
    public static View onScreen(View v) {
        int[] at = drawnAt(v);
        // no id, or one from View.generateViewId (below any resource id), names the view by its class
        String name = v.getId() < 0x01000000 ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        assertTrue(name + " at " + at[1] + " not on the screen", v.isShown() && v.getHeight() > 0 && at[1] >= 0 && at[1] + v.getHeight() <= 1920);
        return v;
    }

    /**
     * Where a view is drawn in its window (left, top), from its parents' positions and scrolls as the window draws them; a
     * list's row that the list re-attached without its window's attach info gets no place from getLocationInWindow.
     */
    public static int[] drawnAt(View view) {
        float x = 0, y = 0;
        for (View v = view; ; ) {
            x += v.getX();
            y += v.getY();
            if (!(v.getParent() instanceof View)) break;
            v = (View) v.getParent();
            x -= v.getScrollX();
            y -= v.getScrollY();
        }
        return new int[] {Math.round(x), Math.round(y)};
    }

    /** Taps the drawn row of an adapter position at its centre, as a finger does (lay the screen out first). */
    public static void tapDrawnRow(AdapterView<?> list, int position) {
        tap(drawnRow(list, position));
    }

    /**
     * A finger pulls the list down (at its top) and lets go: the spinner shows, and once it is in place the layout calls
     * its refresh listener (called here: the layout hears of the end of its spinner's animation only from drawing, which
     * Robolectric does not do).
     */
    public static void pullDown(SwipeRefreshLayout layout) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 300, 0));
        for (int y = 320; y <= 900; y += 20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 540, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 540, 900, 0));
        assertTrue(layout.isRefreshing());
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Touches the screen at the centre of a drawn view (down, then up), sent to its window's root as a finger's touch is, and
     * lets the looper run what the touch posts (a list's item click, a button's click). Whatever is drawn there takes it.
     */
    public static void tap(View view) {
        assertTrue("the tapped view's window is covered by " + topWindow(), view.getRootView() == topWindow());
        int[] at = drawnAt(view);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        View root = view.getRootView();
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        afterTouch(root);
    }

    /** Leaves the screens through their title bar's back button (laid out at a phone's size), top screen first, as a user does. */
    public static void back(Activity... screens) throws InterruptedException {
        for (Activity screen : screens) {
            layOut(screen, 1920);
            tap(screen.findViewById(R.id.btnLeft));
        }
    }

    /** Drags a finger across a drawn view from its right to its left (a page swipe), sent to its window as tap's touch is. */
    public static void swipeLeft(View view) {
        assertTrue("the swiped view's window is covered by " + topWindow(), view.getRootView() == topWindow());
        int[] at = drawnAt(view);
        float y = at[1] + view.getHeight() / 2f, from = at[0] + view.getWidth() * 0.9f, to = at[0] + view.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        for (int i = 0; i <= 11; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 16 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    from + (to - from) * Math.min(i, 10) / 10, y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        afterTouch(root);
    }

    private static void afterTouch(View root) {
        int w = root.getWidth(), h = root.getHeight();
        // An activity's window is the host screen's 1080 x 1920 (robolectric.properties), the size layOut draws. A dialog's own
        // window pass lays it out at its wrapped size before the tap's click runs; it keeps the size layOut drew it at.
        for (int ms = 0; ms < ViewConfiguration.getPressedStateDuration() + 50; ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (root.getWidth() != w || root.getHeight() != h) {
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
            }
        }
    }

    /**
     * The root of the window drawn on top, which a touch reaches: the last one added that shows. A finishing activity's
     * windows (and the dialogs it leaves) go with it, as on a device; an activity's dialog draws above the activity's own
     * window, also when it was shown as the activity started (added before that window).
     */
    public static View topWindow() {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        View top = null;
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (root.getVisibility() != View.VISIBLE) continue;
            Context owner = root instanceof DecorView ? ((Window) ReflectionHelpers.getField(root, "mWindow")).getContext() : root.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed())) continue;
            if (top == null) top = root;
            else if (type(top) == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && type(root) != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    && token(top) != null && token(root) == token(top)) return root;
        }
        return top;
    }

    private static int type(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type;
    }

    private static Object token(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).token;
    }

    /** Lays out the activity (1080 x height) and draws it into target/&lt;name&gt;.png, as a user would see it. */
    public static void screenshot(Activity activity, int height, String name) throws Exception {
        View root = layOut(activity, height);
        Bitmap bitmap = Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** One line per visible view: depth, class, id name, text and checked state. */
    static String dump(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof Checkable && ((Checkable) view).isChecked()) sb.append(" [checked]");
        sb.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(dump(((ViewGroup) view).getChildAt(i), depth + 1));
        }
        return sb.toString();
    }

    @Test
    public void startsFromLauncherLogsInAndShowsMainTabs() throws Exception {
        Activity main = runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        View root = main.getWindow().getDecorView();
        RadioGroup tabs = main.findViewById(R.id.radioGroup1);
        assertTrue("no tabs", tabs.getChildCount() > 0);

        new File("target").mkdirs();
        String text = dump(root, 0);
        Files.write(Paths.get("target/screen.txt"), text.getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
        screenshot(main, 1920, "screen");
    }
}
