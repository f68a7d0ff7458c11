/*
 * Prints the delivery product list for one vehicle. It starts with a title, the person in charge,
 * the print time, and the car number sharing a line with the order count. If there are products,
 * it adds a table of product, quantity and amount, then a total. All values are caller-set strings
 * and entities. The table converts counts to ints only to decide which rows to print.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.DeliveryTaskVerifyProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class DeliveryTaskDetailPrintTemplate extends VSfaBasePrintTemplateInner {
    private Context mContext;
    private String mOrderNum;
    private String mTotalMoney;
    private String mPrintTime;
    private String  mProductNum;
    private String mVehicleNumber;
    private String mPersonName;
    private List<DeliveryTaskVerifyProductEntity> mCustomerInventoryProductList;

    public DeliveryTaskDetailPrintTemplate(Context ctx) {
        mContext = ctx;
    }

    @Override
    protected String getPrintId() {
        // The vehicle number serves as this print's id.
        return getVehicleNumber();
    }

    public List<DeliveryTaskVerifyProductEntity> getCustomerInventoryProductList() {
        return mCustomerInventoryProductList;
    }

    public void setCustomerInventoryProductList(List<DeliveryTaskVerifyProductEntity> customerInventoryProductList) {
        mCustomerInventoryProductList = customerInventoryProductList;
    }

    public String getOrderNum() {
        return mOrderNum;
    }

    public void setOrderNum(String orderNum) {
        mOrderNum = orderNum;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public void setPersonName(String personName) {
        mPersonName = personName;
    }

    public String getPrintTime() {
        return mPrintTime;
    }

    public void setPrintTime(String printTime) {
        mPrintTime = printTime;
    }

    public String getProductNum() {
        return mProductNum;
    }

    public void setProductNum(String productNum) {
        mProductNum = productNum;
    }

    public String getTotalMoney() {
        return mTotalMoney;
    }

    public void setTotalMoney(String totalMoney) {
        mTotalMoney = totalMoney;
    }

    public String getVehicleNumber() {
        return mVehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        mVehicleNumber = vehicleNumber;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printHeadInfo(printer, TextUtils.getString(R.string.text_Distribution_product_list));
        printer.printText(mContext.getString(R.string.text_Person_charge) + TextUtils.valueOfNoNull(getPersonName()));
        printer.printText(mContext.getString(R.string.text_OptDateTime) + TextUtils.valueOfNoNull(getPrintTime()));
        // padLeftAndRight keeps the car number on the left and the order count on the right of the
        // same line.
        printer.printText(padLeftAndRight(mContext.getString(R.string.text_car_number) + getVehicleNumber(),"订单数：" + getOrderNum()));
        List<DeliveryTaskVerifyProductEntity> productList = getCustomerInventoryProductList();
        // Returning here skips the table, the bold line and the total amount.
        if (productList == null || productList.isEmpty()) {
            return;
        }
        printHeaderLine(printer, "配送商品");
        PrintTable table = new PrintTable(this);
        table.addRow("产品", "数量", "金额");
        int serial = 0;
        for (DeliveryTaskVerifyProductEntity p : productList) {
            // serial counts entities, not printed rows, and is handed to getProductName.
            ++serial;
            String stockSatus = p.getStockSatus();
            String DisplayName;
            // A blank stock status leaves the name as is. Otherwise the status is looked up in
            // VSfaConfig.getStockSatusMap() and the mapped text is put in brackets before the
            // name, e.g. "(label)name".
            if(TextUtils.isEmptyOrOnlyWhiteSpace(stockSatus)){
                DisplayName = TextUtils.valueOfNoNull(p.getProductName(serial));
            }else{
                DisplayName = "(" + VSfaConfig.getStockSatusMap().get(TextUtils.valueOfNoNull(stockSatus)) + ")" + TextUtils.valueOfNoNull(p.getProductName(serial));
            }
            // Counts are read through Utils.obj2int with 0 as the fallback. Big 2 and small 0
            // gives one named row. Big 0 and small 5 gives one named row. Big 2 and small 5 gives
            // a named big row and then an unnamed small row. Both at 0 prints nothing for the
            // entity, though serial has still advanced.
            if(Utils.obj2int(p.getBigCount(),0) > 0) {
                table.addRow(DisplayName, NumberUtils.getInt(p.getBigCount()) + TextUtils.valueOfNoNull(p.getBigUnit()), NumberUtils.getPrice(p.getBigTotalSum()));
            }
            if(Utils.obj2int(p.getSmallCount(),0) > 0) {
                // The name goes on the small row only when no big row was printed for this entity,
                // so each entity's name appears once.
                if(Utils.obj2int(p.getBigCount(),0) > 0) {
                    table.addRow("", NumberUtils.getInt(p.getSmallCount()) + TextUtils.valueOfNoNull(p.getSmallUnit()), NumberUtils.getPrice(p.getSmallTotalSum()));
                }else{
                    table.addRow(DisplayName, NumberUtils.getInt(p.getSmallCount()) + TextUtils.valueOfNoNull(p.getSmallUnit()), NumberUtils.getPrice(p.getSmallTotalSum()));
                }
            }
        }
        table.print(printer);
        printBoldLine(printer);
        // The total is the caller-set mTotalMoney, not a sum of the row amounts.
        printer.printText(padLeftAndRight("",mContext.getString(R.string.text_Total_amount) + NumberUtils.getPrice(getTotalMoney())));
    }

}
