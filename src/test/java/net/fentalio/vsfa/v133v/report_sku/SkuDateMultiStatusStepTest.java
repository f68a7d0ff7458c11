package net.fentalio.vsfa.v133v.report_sku;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SKU date step counting by scan under several stock statuses (its own class: the harness logs in once per class). */
@RunWith(RobolectricTestRunner.class)
public class SkuDateMultiStatusStepTest extends StepJobs {
    /** A product already counted as normal stock and scanned under another status gets its own status row. */
    @Test
    public void aListedProductScannedUnderAnotherStatusGetsItsOwnRow() throws Exception {
        WorkStepManagerActivity work = openPickCustomerVisit();
        ReportSkuDateFragment step = showStep(work, ReportSkuDateFragment.class);
        String sku = "2575af19-5f05-56bf-9e45-ffb65ffe4e13";
        ProductUnitEntity unit = new ProductUnitEntity.Dao().getSKUInfo(sku);
        ProductSKUEntity product = new ProductSKUEntity.Dao(work).getEntity(sku);
        step.onBarCodeScanned_CountIt(sku, product, unit, "01");
        pump(500);
        step.onBarCodeScanned_CountIt(sku, product, unit, "03");
        pump(500);
        assertEquals("01", step.mSelectedSkuAndSkuNodeMap.get(sku).getChilds().get(0).getID());
        assertEquals("03", step.mSelectedSkuAndSkuNodeMap.get(sku).getChilds().get(1).getID());
    }
}
