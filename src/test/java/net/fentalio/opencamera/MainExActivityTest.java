package net.fentalio.opencamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import net.fentalio.vsfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainExActivityTest {

    @Test
    public void returnsEveryPhotoTakenOnceTheLimitIsReached() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainExActivity.class)
                .putExtra(OpenCameraStartHelper.EXTRA_KEY_INT_MAX_PHOTO_COUNT, 2)
                .putExtra(OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH, dir.getAbsolutePath());
        MainExActivity activity = Robolectric.buildActivity(MainExActivity.class, intent).setup().get();

        activity.findViewById(R.id.take_photo).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getPhotoCountHadTaked());
        activity.findViewById(R.id.take_photo).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        List<String> paths = OpenCameraStartHelper.getTakedPhotoFilePathList(Shadows.shadowOf(activity).getResultIntent());
        assertEquals(2, paths.size());
        assertTrue(new File(paths.get(1)).isFile());
    }
}
