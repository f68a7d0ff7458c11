/*
 * Prints a customer's remaining-stock sheet. It starts with a title, the operation time, the
 * customer name, and the maker's name and phone. If there are products, it adds a table of
 * product, quantity and status, then the customer's arrears. Data arrives through setters, and
 * some labels come through VSfaI18N instead of the context.
 */
package net.fentalio.vsfa.v007v.print;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class CustomerInventoryPrintTemplate extends VSfaBasePrintTemplateInner {
    private Context mContext;
    private String mCompanyName;
    private List<Product> mCustomerInventoryProductList;
    private String mCustomerName;
    private String mOptPersonPhone;
    private String mCustomerArrears;

    public CustomerInventoryPrintTemplate(Context ctx) {
        mContext = ctx;
    }

    @Override
    protected String getPrintId() {
        // No print id is supplied; this always returns null.
        return null;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public List<Product> getCustomerInventoryProductList() {
        return mCustomerInventoryProductList;
    }

    public void setCustomerInventoryProductList(List<Product> customerInventoryProductList) {
        mCustomerInventoryProductList = customerInventoryProductList;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public String getOptPersonPhone() {
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String optPersonPhone) {
        mOptPersonPhone = optPersonPhone;
    }

    public String get客户欠款() {
        return mCustomerArrears;
    }

    public void set客户欠款(String customerArrears) {
        mCustomerArrears = customerArrears;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printHeadInfo(printer, VSfaI18N.getGlobalReplacedString(R.string.label_CustomerInventory));
        printer.printText(mContext.getString(R.string.text_OptDateTime) + getOptDateTime());
        printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomeName) + getCustomerName());
        printer.printText(mContext.getString(R.string.text_MakerPersonName) + getMakerPersonName());
        printer.printText(mContext.getString(R.string.text_MakerPhoneNumber) + getOptPersonPhone());

        List<Product> productList = getCustomerInventoryProductList();
        // Returning here also skips the bold line and the arrears line, so a sheet with no
        // products shows no arrears.
        if (productList == null || productList.isEmpty()) {
            return;
        }
        printHeaderLine(printer, "客户余货");
        PrintTable table = new PrintTable(this);
        table.addRow("产品", "数量", "状态");
        int serial = 0;
        for (Product p : productList) {
            // serial advances once per list entry, so both rows of a paired entry share one
            // number.
            ++serial;
            // With a bigProduct, its name, count+unit and status form the first row. The entry's
            // own count, unit and status follow on an unnamed row, and the entry's own Name is not
            // printed. For example, a bigProduct of "2box" plus an entry of "5can" prints "1.Name
            // 2box" and then " 5can".
            if (p.bigProduct != null) {
                table.addRow(p.bigProduct.getDisplayName(serial), p.bigProduct.Count + p.bigProduct.Unit, p.bigProduct.Satus);
                table.addRow("", p.Count + p.Unit, p.Satus);
            } else {
                table.addRow(p.getDisplayName(serial), p.Count + p.Unit, p.Satus);
            }
        }
        table.print(printer);
        printBoldLine(printer);
        // The empty left text sets the arrears label and value against the right side.
        printer.printText(padLeftAndRight("",VSfaI18N.getGlobalReplacedString(R.string.label_CustomerArrears) + get客户欠款()));

    }

    /**
     * One table entry. bigProduct optionally nests a second Product of the same type, which is
     * printed above this one.
     */
    public static class Product {
        public Product bigProduct;
        public String Name;
        public String Count;
        public String Satus;
        public String Unit;

        /**
         * When isPrintListItemIndex is on, the serial is joined to the name with a dot. For
         * example, 2 and "Milk" gives "2.Milk".
         */
        public String getDisplayName(int index) {
            if(CM01_LesseeCM.isPrintListItemIndex()){
                return index + "." + Name;
            }
            return Name;
        }
    }
}
