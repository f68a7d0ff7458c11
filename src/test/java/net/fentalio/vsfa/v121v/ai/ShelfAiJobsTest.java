package net.fentalio.vsfa.v121v.ai;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.opencamera.TakePhotoHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.CprSetFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** 陈列检查(AI): the photo item with AI on opens the result preview and the AI camera; each photo is checked (sharpness) and sent to the shelf recognition the settings name, whose boxes fill the mapped item; the preview totals them and hands them to the step, which saves the item with the visit. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAiJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        pump(1500);
        return a;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A result as it crosses between screens on a device: written to a parcel and read back (Robolectric hands over the very objects). */
    public static Intent parcelled(Intent result) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(ShelfAiJobsTest.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** A shelf as the recognition stand-in reads it: one box per even band of colour across the middle. */
    static String shelfPhoto(Activity camera, int... colors) throws Exception {
        int width = Math.max(1, 400 / colors.length);
        Bitmap shelf = Bitmap.createBitmap(colors.length * width, 300, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colors.length; i++) {
            int[] band = new int[width * 300];
            java.util.Arrays.fill(band, colors[i]);
            shelf.setPixels(band, 0, width, i * width, 0, width, 300);
        }
        File file = new File(camera.getIntent().getStringExtra(OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH), "IMG_" + colors.length + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shelf.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** From the launcher, with the given lessee settings (CM01 key, value pairs) added (the company's own name the shelf recognition), to 陈列AI拜访's display check, its object row opened to its items; returns the visit screen. */
    static WorkStepManagerActivity openShelfCheck(String... settings) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        // The company's setting BaiduOcrApiUrl4CPR names the shelf recognition: the stand-in itself.
        for (int i = 0; i < settings.length; i += 2)
            DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, LesseeCMKey, LesseeCMValue, Belong, IsDelete, f_server_type) VALUES (?, ?, ?, '1', '0', 'MAIN')", "ai-set-" + i, settings[i], settings[i + 1]);
        WhenFullInitSyncThenAutoClearCache.clear();
        pump(1000);
        // each tap on the drawn tile or row of a phone's screen, the tiles on the Work tab
        main.findViewById(R.id.rbtnWork).performClick();
        AppStartTest.layOut(main, 1920);
        Activity list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyWorkFragment) || f.getView() == null || list != null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if ("陈列AI拜访".equals(((MenuItem) grid.getAdapter().getItem(i)).Name)) {
                    grid.setSelection(i);
                    AppStartTest.layOut(main, 1920);
                    AppStartTest.tapDrawnRow(grid, i);
                    pump(1000);
                    list = next(main);
                }
            }
        }
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow((ListView) list.findViewById(R.id.listView), 0);
        pump(1000);
        WorkStepManagerActivity work = (WorkStepManagerActivity) next(list);
        CprSetFragment cpr = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f instanceof CprSetFragment) cpr = (CprSetFragment) f;
        // The object row opens to its items; the photo item's row holds the photo grid.
        ListView tree = cpr.getView().findViewById(android.R.id.list);
        AppStartTest.layOut(work, 1920);
        AppStartTest.tapDrawnRow(tree, 0);
        pump(500);
        return work;
    }

    /** The display check's item tree. */
    static ListView tree(WorkStepManagerActivity work) {
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f instanceof CprSetFragment) return f.getView().findViewById(android.R.id.list);
        throw new AssertionError("no display check");
    }

    /** As openShelfCheck; the photo item's add slot is tapped; returns the visit screen. */
    static WorkStepManagerActivity tapShelfPhotoSlot(String... settings) throws Exception {
        WorkStepManagerActivity work = openShelfCheck(settings);
        ListView tree = tree(work);
        AppStartTest.layOut(work, 1920);
        GridView photos = null;
        for (int i = 0; photos == null && i < tree.getChildCount(); i++) photos = find(AppStartTest.drawnRow(tree, tree.getFirstVisiblePosition() + i), GridView.class);
        int slot = photos.getAdapter().getCount() - 1;
        AppStartTest.tapDrawnRow(photos, slot);
        pump(500);
        return work;
    }

    @Test
    public void shelfPhotoIsRecognisedPreviewedAndSavedAndABlurredOneRefused() throws Exception {
        WorkStepManagerActivity work = tapShelfPhotoSlot();
        // The result preview opens the AI camera at once.
        Intent previewIntent = shadowOf(work).peekNextStartedActivity();
        Activity preview = next(work);
        Intent cameraIntent = shadowOf(preview).getNextStartedActivity();
        AI_OCR_CameraActivity camera = Robolectric.buildActivity(AI_OCR_CameraActivity.class, cameraIntent).setup().get();
        // The camera saves a shelf of red, green, blue and yellow items and announces it, as it does for every photo.
        TakePhotoHelper.sendBroadcastWhenPhotoTaken(shelfPhoto(camera, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));
        pump(3000);
        // With a sharpness threshold set, a blurred photo (a smooth gradient) is refused and shown for a retake.
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, LesseeCMKey, LesseeCMValue, Belong, IsDelete, f_server_type) VALUES ('ai-sharp', 'TakePhotoCheckerThresholdOfSharpness', '30', '1', '0', 'MAIN')");
        WhenFullInitSyncThenAutoClearCache.clear();
        int[] gradient = new int[400];
        for (int i = 0; i < gradient.length; i++) gradient[i] = Color.rgb(i * 255 / 400, 128, 255 - i * 255 / 400);
        TakePhotoHelper.sendBroadcastWhenPhotoTaken(shelfPhoto(camera, gradient));
        for (int i = 0; i < 60 && shadowOf(camera).peekNextStartedActivity() == null; i++) pump(500);
        assertEquals(net.fentalio.vsfa.v004v.camera.TakePhotoCheckerDetectedResultActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        camera.onBackPressed();
        pump(3000);

        // Red and blue are mapped to the item 本品陈列 (tables_ai.json MS432), green and yellow to nothing.
        AI_OCR_Result result = shadowOf(camera).getResultIntent().getParcelableExtra("AI_OCR_RESULT");
        assertEquals("红罐,蓝罐", result.getString("本品陈列"));
        assertEquals("1", result.getString("P-RED"));
        assertEquals(1, net.fentalio.vsfa.v004v.camera.PhotoPanelActivity.getPhotoPanelArgs(shadowOf(camera).getResultIntent()).PhotoList.size());

        // The preview totals what came back, then hands the result to the display check step, which fills the mapped item and saves it with the visit.
        shadowOf(preview).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), parcelled(shadowOf(camera).getResultIntent()));
        for (int i = 0; i < 100 && !preview.isFinishing(); i++) pump(100);
        // Red and blue are read as two barcodes of 本品陈列 (a barcode item); the preview closes with the result.
        assertEquals("条码:2", ((android.widget.TextView) preview.findViewById(R.id.txvInfo1)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(work).receiveResult(previewIntent, shadowOf(preview).getResultCode(), parcelled(shadowOf(preview).getResultIntent()));
        pump(2000);
        // As in OrderStepJobsTest: the camera's and preview's finish took the host's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        work.findViewById(R.id.btnRight).performClick();
        for (int i = 0; i < 100 && !work.isFinishing(); i++) pump(100);
        assertEquals("红罐,蓝罐", DBHelper.getString("SELECT ItemValue FROM MS141_WorkCPRCollect WHERE CPRItemName = '本品陈列'"));
    }
}
