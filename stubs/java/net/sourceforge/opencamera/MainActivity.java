// Stand-in for the Open Camera app's main screen (net.sourceforge.opencamera.MainActivity) that the
// app's camera screens extend. No camera is driven: "taking a photo" writes a placeholder JPEG into
// the folder the caller passed and announces it the way the camera does when a photo is saved.
package net.sourceforge.opencamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.opencamera.TakePhotoHelper;

public class MainActivity extends Activity {
    protected final MainUI mainUI = new MainUI();
    protected final Preview preview = new Preview();

    public interface OnShowGuiRefreshVisibilityListener {
        void onShowGuiRefreshVisibility(int visibility);
    }

    public class MainUI {
        private OnShowGuiRefreshVisibilityListener mListener;

        public void setOnShowGuiRefreshVisibilityListener(OnShowGuiRefreshVisibilityListener listener) {
            mListener = listener;
        }

        public void showGUI(boolean show) {
            if (mListener != null) {
                mListener.onShowGuiRefreshVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    public class Preview {
        public void showToast(Object toastBoxer, String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    protected int getContentViewLayoutResID() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewLayoutResID());
        mainUI.showGUI(true);
    }

    /**
     * Saves a placeholder photo (a random pattern, so no two are alike) as
     * &lt;output folder&gt;/IMG_&lt;time&gt;.jpg and broadcasts it as taken.
     */
    public void clickedTakePhoto(View view) {
        String dir = getIntent().getStringExtra(OpenCameraStartHelper.EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH);
        File folder = dir == null ? getExternalFilesDir(null) : new File(dir);
        folder.mkdirs();
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        Random random = new Random();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y += 8) {
            for (int x = 0; x < 64; x += 8) {
                int color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
                for (int i = 0; i < 64; i++) {
                    bitmap.setPixel(x + i % 8, y + i / 8, color);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            preview.showToast(null, e.getMessage());
            return;
        }
        TakePhotoHelper.sendBroadcastWhenPhotoTaken(file.getAbsolutePath());
    }
}
