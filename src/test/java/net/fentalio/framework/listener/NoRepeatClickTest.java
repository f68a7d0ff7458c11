package net.fentalio.framework.listener;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import net.fentalio.framework.widget.ButtonEx;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoRepeatClickTest {
    private int clicks;

    /** 保存、提交等按钮:1秒内的连点只算一次,过后再点照常;间隔0(数量加减键)每次都算 */
    @Test
    public void repeatedClicksWithinIntervalAreDropped() {
        ButtonEx button = new ButtonEx(RuntimeEnvironment.getApplication());
        button.setOnClickListener(v -> clicks++);
        button.performClick();
        button.performClick();
        assertEquals(1, clicks);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        button.performClick();
        assertEquals(2, clicks);

        View plus = new View(RuntimeEnvironment.getApplication());
        plus.setOnClickListener(new OnNoRepeatClickListener(0, v -> clicks++));
        plus.performClick();
        plus.performClick();
        assertEquals(4, clicks);
    }

    @Test
    public void dialogButtonClickedTwiceRunsOnce() {
        OnNoRepeatDialogClickListener listener = new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                clicks++;
            }
        };
        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, clicks);
    }
}
