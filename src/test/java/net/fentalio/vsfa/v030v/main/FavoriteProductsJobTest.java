package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Favourite products (More tab, van-sales mode): a product picked on the add screen is saved to MS221 and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteProductsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aPickedProductBecomesAFavoriteAndIsUploaded() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        Intent open = MainTabsTest.clickMoreItem(main, R.string.title_product_favorite);
        ProductFavoriteActivity favorites = Robolectric.buildActivity(ProductFavoriteActivity.class, open).setup().get();
        favorites.findViewById(R.id.btnAdd).performClick();
        ProductFavoriteSettingsActivity add = Robolectric.buildActivity(ProductFavoriteSettingsActivity.class, shadowOf(favorites).getNextStartedActivity()).setup().get();
        CustomerJobs.pump(1000);
        ListView products = add.findViewById(R.id.lv_product);
        // The user ticks the first product's row.
        android.view.View tick = CustomerJobs.drawnRow(add.getWindow(), products, 0).findViewById(R.id.ll_product_select);
        AppStartTest.tap(AppStartTest.onScreen(tick));
        add.findViewById(R.id.btnSave).performClick();

        String account = VSfaConfig.getLastLoginEntity().getAccountID();
        assertEquals("1", DBHelper.getStringByArgs("SELECT COUNT(*) FROM MS221_AccountOftenProduct WHERE AccountID = ?1", account));
        CustomerJobs.runServices(3000);
        assertEquals(account, AppStartTest.server().getUploadedRows("MS221_AccountOftenProduct").get(0).get("AccountID"));
    }
}
