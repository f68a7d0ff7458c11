package net.fentalio.vsfa.v104v.work;

import net.fentalio.vsfa.v113v.fee.lh_v25.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.lh_v25.FeeFragment;
import net.fentalio.vsfa.v113v.fee.lh_v25.FeeViewActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** FeeStepLhJobTest's agreement added in fee mode LHv25 (C461), for the visited seed store of its nature type, in day mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeeStepLhV25JobTest extends FeeStepLhJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        byDays = true;
        startServer("LHv25", FeeFragment.class, FeeAddActivity.class, FeeViewActivity.class);
    }
}
