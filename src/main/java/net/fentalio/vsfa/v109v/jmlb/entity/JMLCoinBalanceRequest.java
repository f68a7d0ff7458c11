/*
 * Models a balance request made of account, domain and person IDs and a parameters object that
 * carries no fields. Gson parses JSON into one instance or an array of them, mapping keys to
 * fields by their exact names.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JML币余额
 * {
 * "AccountID": "",
 * "DomainID": "",
 * "PersonID": "",
 * "Parameters": {
 * }
 * }
 */

public class JMLCoinBalanceRequest {


    /**
     * AccountID :
     * DomainID :
     * Parameters : {}
     * PersonID :
     */

    private String AccountID;
    private String DomainID;
    /**
     * Parsed from {} into an empty ParametersBean; it stays null when the key is absent from the
     * JSON.
     */
    private ParametersBean Parameters;
    private String PersonID;

    public static List<JMLCoinBalanceRequest> arrayJMLCoinBalanceRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<JMLCoinBalanceRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static JMLCoinBalanceRequest objectFromData(String str) {

        return new Gson().fromJson(str, JMLCoinBalanceRequest.class);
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

    /**
     * Has no fields, so Gson reads any JSON object into an empty instance and skips all its keys;
     * a default Gson writes it back as {}.
     */
    public static class ParametersBean {

        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            // Needs a JSON array; each element, whatever its keys, yields an empty ParametersBean.
            return new Gson().fromJson(str, listType);
        }

        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }
    }
}
