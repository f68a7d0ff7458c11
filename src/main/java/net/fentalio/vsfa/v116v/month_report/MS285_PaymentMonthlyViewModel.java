/*
 * Plain holder for one row of the month-report list: the record TID, a display name, a formatted
 * amount and whether the record awaits confirmation. JMLXLSB_MonthReportListActivity fills it from
 * MS285 entities, and it holds no logic beyond getters and setters.
 */
package net.fentalio.vsfa.v116v.month_report;

public class MS285_PaymentMonthlyViewModel {
    private CharSequence Amount;

    public CharSequence getAmount() {
        return Amount;
    }

    public void setAmount(CharSequence amount) {
        Amount = amount;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public CharSequence getName() {
        return Name;
    }

    public void setName(CharSequence name) {
        Name = name;
    }

    public boolean isNeedConfirm() {
        return isNeedConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        isNeedConfirm = needConfirm;
    }

    private String ID;
    private CharSequence Name;
    private boolean isNeedConfirm;
}
