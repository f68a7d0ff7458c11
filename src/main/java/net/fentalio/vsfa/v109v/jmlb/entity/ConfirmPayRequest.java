/*
 * Models a pay confirmation request whose parameters object holds only a password, next to
 * account, domain and person IDs. Static helpers parse JSON into one request, a list of requests,
 * or just the parameters, using Gson's by-name field mapping.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 确认支付接口
 * {
 * "AccountID": "",
 * "DomainID": "",
 * "PersonID": "",
 * "Parameters": {
 * "Password": "",
 * }
 * }
 */

public class ConfirmPayRequest {

    private String AccountID;
    private String DomainID;
    /**
     * Stays null until set or parsed, and getParameters then returns null, so callers reading the
     * password must check it first.
     */
    private ParametersBean Parameters;
    private String PersonID;

    /**
     * Expects a JSON array at the top level; the TypeToken carries ArrayList<ConfirmPayRequest>,
     * so each element is built as this class.
     */
    public static List<ConfirmPayRequest> arrayConfirmPayRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<ConfirmPayRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static ConfirmPayRequest objectFromData(String str) {

        return new Gson().fromJson(str, ConfirmPayRequest.class);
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
        private String Password;

        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        /**
         * A missing Password key leaves the field null; unknown keys are ignored.
         */
        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }

        public String getPassword() {
            return Password;
        }

        public void setPassword(String Password) {
            this.Password = Password;
        }
    }
}
