package net.fentalio.vsfa.v007v.print;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class GiveReturnDetailPrintTemplate extends VSfaBasePrintTemplateInner {
    private List<Product> mProductList;
    private Context mContext;

    public GiveReturnDetailPrintTemplate(Context context) {
        mContext = context;
    }


    @Override
    protected String getPrintId() {
        return getInvoiceNumber();
    }

    public List<Product> getProductList() {
        return mProductList;
    }

    public void setProductList(List<Product> productList) {
        mProductList = productList;
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printHeadInfo(printer, TextUtils.getString(R.string.label_UnloadBill));
        printer.printText(padRight(mContext.getString(R.string.text_InvoiceNumber) + getInvoiceNumber(), 48));
        printer.printText(padRight(mContext.getString(R.string.text_OptPersonName) + getOptPersonName(), 48));
        printer.printText(padRight(mContext.getString(R.string.text_OptDateTime) + getOptDateTime(), 48));
        if(getProductList() != null && !getProductList().isEmpty()){
            printBoldLine(printer);
            printer.printText(mContext.getString(R.string.text_ApplyForBillDetailPrintTemplate));
            for (Product product : getProductList()){
                if(getPrintCount(product.Name)>22) {
                    printer.printText(padRight("　　" + product.Name, 48));
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.BigCount))
                        printer.printText(String.format("　　%s　%s　%s　　　　",
                                padRight("", 22), padLeft(product.Good, 4), padLeft(product.BigCount + product.BigUnit, 6)));
                    printer.printText(String.format("　　%s　%s　%s　　　　",
                            padRight("", 22), padLeft(product.Good, 4), padLeft(product.Count + product.Unit, 6)));
                } else {
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(product.BigCount)) {
                        printer.printText(String.format("　　%s　%s　%s　　　　",
                                padRight(product.Name, 22), padLeft(product.Good, 4), padLeft(product.BigCount + product.BigUnit, 6)));
                        printer.printText(String.format("　　%s　%s　%s　　　　",
                                padRight("", 22), padLeft(product.Good, 4), padLeft(product.Count + product.Unit, 6)));
                    } else {
                        printer.printText(String.format("　　%s　%s　%s　　　　",
                                padRight(product.Name, 22), padLeft(product.Good, 4), padLeft(product.Count + product.Unit, 6)));
                    }
                }
            }
        }
        printBoldLine(printer);
        printer.printText(padRight(mContext.getString(R.string.text_signatory), 48));
    }

    public static class Product {
        public String Name;
        public String Type;
        public String Count;
        public String Unit;
        public String Good;
        public String BigCount;
        public String BigUnit;
    }
}
