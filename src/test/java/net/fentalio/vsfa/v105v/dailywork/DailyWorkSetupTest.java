package net.fentalio.vsfa.v105v.dailywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sylatia.datasync2.SyncTestApp;

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkKpiItemEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS55_DailyWorkCategoryEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS59_DailyWorkObjectGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS60_DailyWorkCollectEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.TS16_DailyWorkCollectDetailEntity;
import net.fentalio.vsfa.v105v.dailywork.review.DailyWorkEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Daily work as WorkManagerActivity/CprFragment read it: a category's tabs, their objects and KPI
 * items come from the downloaded setup; a saved collect is found again by the review screens and
 * restored as the tab's last collect for the customer, keyed by the object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestApp.class)
public class DailyWorkSetupTest {
    private Context c;

    @Before
    public void setUp() {
        c = RuntimeEnvironment.getApplication();
        for (String sql : Arrays.asList(
                "INSERT OR REPLACE INTO MS55_DailyWorkCategory VALUES ('c1', 'patrol', '1', 1, 1, 0)",
                "INSERT OR REPLACE INTO MS57_DailyWorkItem VALUES ('i1', 'g1', 'facings', '1', '', 1, 0, '', '1', 1, 1, 0)",
                "INSERT OR REPLACE INTO MS57_DailyWorkItem VALUES ('i2', 'g1', 'off', '1', '', 1, 0, '', '0', 2, 0, 0)",
                "INSERT OR REPLACE INTO MS69_DailyWorkObject VALUES ('o1', 'A1', 'east', '01', 'B1', 'city', '02', 1, 0)",
                "INSERT OR REPLACE INTO RS31_DailyWorkObjectGroup_Object VALUES ('r31', 'og1', 'o1', 1, 0)",
                "INSERT OR REPLACE INTO RS32_DailyWorkObjectGroup_ItemGroup VALUES ('r32', 'og1', 'g1', 'display', 1, 1, 0)",
                "INSERT OR REPLACE INTO RS33_DailyWorkCategory_Group VALUES ('r33', 'c1', 'r32', '02', 1, 0)")) {
            DBHelper.execSQL(sql);
        }
    }

    @Test
    public void aCategoryGivesItsTabsObjectsAndItems() {
        List<MS55_DailyWorkCategoryEntity> categories = new MS55_DailyWorkCategoryEntity.DAO(c).getEntityList("acc");
        assertEquals("patrol", categories.get(0).getName());
        DailyWorkObjectGroupAndKpiGroupEntity tab = new DailyWorkObjectGroupAndKpiGroupEntity.DAO(c).getEntityList(categories.get(0).getID()).get(0);
        assertEquals("r33", tab.getRS33_TID());
        assertEquals("02", tab.getModeKey());
        MS59_DailyWorkObjectGroupEntity object = new MS59_DailyWorkObjectGroupEntity.DAO(c).getEntityList(tab.getObjectItemGroupID_MS59()).get(0);
        assertEquals("o1", object.getMS69_TID());
        assertEquals("r31", object.getRS31_TID());
        List<KpiItemEntity> items = new DailyWorkKpiItemEntity.DAO(c).getEntityList(tab.getKpiItemGroupID_MS56());
        assertEquals(1, items.size());
        assertTrue(items.get(0).isReview());
        assertEquals(Arrays.asList("g1"), DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dailywork_required_groupsId)));
    }

    @Test
    public void aSavedCollectIsReviewedAndRestoredAsTheLastOne() {
        MS60_DailyWorkCollectEntity collect = new MS60_DailyWorkCollectEntity();
        collect.setTID("m1");
        collect.setDailyWorkID("dw1");
        collect.setCollectDate("2024-06-01 10:00:00");
        collect.setCustomerID("cu1");
        collect.setObject1ID("A1");
        collect.setRS31TID("r31");
        collect.setRS32ID("r32");
        collect.setRS33ID("r33");
        TS16_DailyWorkCollectDetailEntity detail = new TS16_DailyWorkCollectDetailEntity();
        detail.setTID("d1");
        detail.setDailyWorkCollectID("m1");
        detail.setDailyWorkItemID("i1");
        detail.setItemValue("3");
        new MS60_DailyWorkCollectEntity.DAO(c).save(Arrays.asList(collect));
        new MS60_DailyWorkCollectEntity.DAO(c).save(Arrays.asList(collect), "dw0");
        new TS16_DailyWorkCollectDetailEntity.DAO(c).saveLastCollect(Arrays.asList(detail));

        DailyWorkEntity.DailyWorkEntityDao review = new DailyWorkEntity.DailyWorkEntityDao(c);
        assertEquals("r32", review.getTabList("dw1").get(0).getRS32_TID());
        assertTrue(review.getHaveObj1("dw1", "r32"));
        assertFalse(review.getHaveObj2("dw1", "r32"));

        TS16_DailyWorkCollectDetailEntity last = new TS16_DailyWorkCollectDetailEntity.DAO(c).getLastCollects("r33", "r32", "cu1").get(0);
        assertEquals("o1", last.getDailyWorkObjectID());
        assertEquals("dw1", last.getDailyWorkID());
        assertEquals(1, last.getControlType());
    }
}
