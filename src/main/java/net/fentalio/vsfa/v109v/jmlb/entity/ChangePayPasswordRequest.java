/*
 * Models a pay-password change request: account, domain and person IDs around a parameters object
 * with the old and new password. Each can be read from JSON through Gson as one object or an
 * array. Field names double as JSON keys, so renaming a field changes or breaks the mapping.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 修改支付密码
 * {
 * "AccountID": "",
 * "DomainID": "",
 * "PersonID": "",
 * "Parameters": {
 * "OldPassword": "",
 * "Password": "",
 * }
 * }
 */


public class ChangePayPasswordRequest {

    private String AccountID;
    private String DomainID;
    private ParametersBean Parameters;
    private String PersonID;

    /**
     * Uses a TypeToken subclass so Gson knows the list's element type despite erasure. A JSON
     * object where an array is expected, or malformed text, makes Gson throw.
     */
    public static List<ChangePayPasswordRequest> arrayChangePayPasswordRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<ChangePayPasswordRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static ChangePayPasswordRequest objectFromData(String str) {

        return new Gson().fromJson(str, ChangePayPasswordRequest.class);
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
        /**
         * Old and new passwords are held as plain Strings; each stays null when its key is missing
         * from the parsed JSON.
         */
        private String OldPassword;
        private String Password;

        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        /**
         * Builds a fresh Gson on each call; empty or null input returns null rather than an
         * object.
         */
        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }

        public String getOldPassword() {
            return OldPassword;
        }

        public void setOldPassword(String OldPassword) {
            this.OldPassword = OldPassword;
        }

        public String getPassword() {
            return Password;
        }

        public void setPassword(String Password) {
            this.Password = Password;
        }
    }
}
