/*
 * Holds a request body made of account, domain and person IDs plus a nested parameters object
 * carrying an operate date. Gson turns JSON text back into one such object, a list of them, or the
 * parameters alone. Gson matches JSON keys to fields by field name, so the capitalised names must
 * stay spelled exactly as the keys are.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * "AccountID": "",
 "DomainID": "",
 "PersonID": "",
 "Parameters": {
 "OperateDate":"",
 }
 */

public class BillingDetailsRequest {
    private String AccountID;
    private String DomainID;
    private ParametersBean Parameters;
    private String PersonID;

    /**
     * The anonymous TypeToken subclass keeps the element type ArrayList<BillingDetailsRequest> at
     * run time, which ArrayList.class alone would lose to erasure. Null or empty input gives null,
     * and malformed JSON throws JsonSyntaxException.
     */
    public static List<BillingDetailsRequest> arrayBillingDetailsRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<BillingDetailsRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * Keys absent from the JSON leave their fields null, and unknown keys are skipped.
     */
    public static BillingDetailsRequest objectFromData(String str) {

        return new Gson().fromJson(str, BillingDetailsRequest.class);
    }

    public String getAccountID() {
        return AccountID;
    }

    public void setAccountID(String AccountID) {
        this.AccountID = AccountID;
    }

    public String getDomainID() {
        return DomainID;
    }

    public void setDomainID(String DomainID) {
        this.DomainID = DomainID;
    }

    public ParametersBean getParameters() {
        return Parameters;
    }

    public void setParameters(ParametersBean Parameters) {
        this.Parameters = Parameters;
    }

    public String getPersonID() {
        return PersonID;
    }

    public void setPersonID(String PersonID) {
        this.PersonID = PersonID;
    }

    public static class ParametersBean {
        private String OperateDate;

        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }

        public String getOperateDate() {
            return OperateDate;
        }

        public void setOperateDate(String OperateDate) {
            this.OperateDate = OperateDate;
        }
    }
}
