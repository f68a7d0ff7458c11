package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.android.controller.ActivityController;

/** Favourite products (More tab, van-sales mode): products picked on the add screen are saved to MS221, uploaded and listed. */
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
    public void pickedProductsBecomeFavoritesAndAreUploaded() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        Intent open = MainTabsTest.clickMoreItem(main, R.string.title_product_favorite);
        ActivityController<ProductFavoriteActivity> screen = Robolectric.buildActivity(ProductFavoriteActivity.class, open).setup();
        ProductFavoriteActivity favorites = screen.get();
        AppStartTest.layOut(favorites, 1920);
        AppStartTest.tap(favorites.findViewById(R.id.btnAdd));
        ProductFavoriteSettingsActivity add = Robolectric.buildActivity(ProductFavoriteSettingsActivity.class, shadowOf(favorites).getNextStartedActivity()).setup().get();
        CustomerJobs.pump(1000);
        ListView products = add.findViewById(R.id.lv_product);
        // The user ticks the first two products' rows and adds them.
        AppStartTest.tap(AppStartTest.onScreen(CustomerJobs.drawnRow(add.getWindow(), products, 0).findViewById(R.id.ll_product_select)));
        AppStartTest.tap(AppStartTest.onScreen(CustomerJobs.drawnRow(add.getWindow(), products, 1).findViewById(R.id.ll_product_select)));
        AppStartTest.tap(add.findViewById(R.id.btnSave));

        String account = VSfaConfig.getLastLoginEntity().getAccountID();
        assertEquals("2", DBHelper.getStringByArgs("SELECT COUNT(*) FROM MS221_AccountOftenProduct WHERE AccountID = ?1", account));
        CustomerJobs.runServices(3000);
        assertEquals(account, AppStartTest.server().getUploadedRows("MS221_AccountOftenProduct").get(0).get("AccountID"));
        // Back on the favourites screen, both are drawn as rows.
        screen.pause().resume();
        AppStartTest.layOut(favorites, 1920);
        RecyclerView list = favorites.findViewById(R.id.lvProductFavorite);
        assertEquals(2, list.getChildCount());
        assertTrue(AppStartTest.onScreen(list.getChildAt(1)).findViewById(R.id.tv_product_name).isShown());
    }
}
