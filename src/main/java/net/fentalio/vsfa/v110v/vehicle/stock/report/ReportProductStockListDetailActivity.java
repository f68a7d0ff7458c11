/*
 * Shows a single stock report: the customer name, report time, a per-SKU list and a total amount,
 * all taken from the detail model once it is ready. Each SKU row shows its name, its stock status
 * and a count text with one block per lot. A block lists each unit's count and unit name, prefixed
 * by the lot number when lot mode is enabled.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockListDetailActivity extends VSfaBaseActivity3<ReportProductStockListDetailModel> {

    @Override
    public int getLayoutResId() {
        return R.layout.report_product_stock_list_detail;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2041));
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    @Override
    public void onModelReady() {
        getTextView(R.id.txvCustomerName).setText(TextUtils.valueOfNoNull(getDataModel().getCustomerName()));
        getTextView(R.id.txvDate).setText(TextUtils.valueOfNoNull(getDataModel().getDateTime()));
        // The adapter gets the model's list as it is, which is null when the response carried no
        // detail rows.
        getListView(android.R.id.list).setAdapter(new BaseAdapterEx3<ReportProductStockListDetailModel.ProductSKU>(mActivity, R.layout.report_product_stock_list_detail_item, getDataModel().getDataDetails()) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull ReportProductStockListDetailModel.ProductSKU item) {
                viewHolder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(item.SKUName));
                StockStatusEnum.initTextView(viewHolder.getTextView(R.id.txvStatus), item.StockStatusKey);
                StringBuilder content = new StringBuilder();
                // Each lot starts with two newline characters. Lots come from HashMap values, so
                // their order is not fixed.
                for(ReportProductStockListDetailModel.ProductLot lot:item.getLots()){
                    content.append('\n');
                    content.append('\n');
                    if(CM01_LesseeCM.isEnableStockReportLotMode()) {
                        content.append(lot.getLot());
                        content.append("    ");
                    }
                    for (ReportProductStockListDetailModel.ProductUnit unildetail : lot.Units) {
                        // The count string is converted by NumberUtils.getInt, and each unit is
                        // followed by a space.
                        content.append(NumberUtils.getInt(unildetail.Count));
                        content.append(TextUtils.valueOfNoNull(unildetail.UnitName));
                        content.append(' ');
                    }
                }
                // Removing the first two characters drops the newlines before the first lot,
                // leaving lots separated by one blank line. Example: lots showing "3Box " and
                // "2Box " become "3Box \n\n2Box ". With no lots the builder is empty and stays as
                // it is.
                viewHolder.getTextView(R.id.txvCount).setText(item.getLots().size() > 0 ? content.delete(0, 2) : content);
            }
        });
        // The total comes from the model's TOTAL_AMOUNT extra, not from the detail rows.
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(getDataModel().getTotalAmount()));
    }
}
