package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;

import org.robolectric.RuntimeEnvironment;

import net.fentalio.vsfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExchangeSwitchButtonTest {

    @Test
    public void readsCheckedFromItsStyledAttributeAndShowsTheMatchingBackground() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.checked, "true").build();

        ExchangeSwitchButton checked = new ExchangeSwitchButton(context, attrs);
        ExchangeSwitchButton plain = new ExchangeSwitchButton(context);

        assertTrue(checked.isChecked());
        assertFalse(plain.isChecked());
        ShadowDrawable background = Shadows.shadowOf(checked.getBackground());
        assertEquals(R.drawable.ic_swich_exchange_this, background.getCreatedFromResId());
        assertEquals(R.drawable.ic_swich_exchange_other, Shadows.shadowOf(plain.getBackground()).getCreatedFromResId());
    }
}
