/*
 * Holds one server-side search: a customer name or number, plus begin and end time strings.
 * refreshOnline sends these as request parameters. clone gives the search dialog an independent
 * copy and returns empty options instead of throwing.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import androidx.annotation.NonNull;

public class HongChongListSearchOptions implements Cloneable {
    @NonNull
    @Override
    protected HongChongListSearchOptions clone() {
        try {
            // All fields are Strings, which cannot change, so Object.clone's field-by-field copy
            // never shares anything that could be altered.
            return (HongChongListSearchOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            return new HongChongListSearchOptions();
        }
    }

    private String mBeginTime; //起始时间

    public String getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(String value) {
        this.mBeginTime = value;
    }

    private String mCustomerNameOrNumber; //客户名称/code

    public String getCustomerNameOrNumber() {
        return mCustomerNameOrNumber;
    }

    public void setCustomerNameOrNumber(String value) {
        this.mCustomerNameOrNumber = value;
    }

    private String mEndTime; //终止时间

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String value) {
        this.mEndTime = value;
    }
}
