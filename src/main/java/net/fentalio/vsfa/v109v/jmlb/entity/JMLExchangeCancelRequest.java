/*
 * Models a cancel request whose parameters carry one ApplyID, next to account, domain and person
 * IDs. Static Gson helpers read JSON into a single request, a list of requests, or the parameters
 * object, keyed by exact field names.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * {
 * "AccountID": "",
 * "DomainID": "",
 * "PersonID": "",
 * "Parameters": {
 * "ApplyID": "",
 * }
 * }
 */

public class JMLExchangeCancelRequest {


    /**
     * AccountID :
     * DomainID :
     * Parameters : {"ApplyID":""}
     * PersonID :
     */

    private String AccountID;
    private String DomainID;
    private ParametersBean Parameters;
    private String PersonID;

    /**
     * Returns a list of JMLExchangeCancelRequest, the element type fixed by the TypeToken. The
     * JSON must be a top-level array, else Gson throws.
     */
    public static List<JMLExchangeCancelRequest> arrayConfirmPayRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<JMLExchangeCancelRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * Null or empty input returns null; missing keys leave fields null.
     */
    public static JMLExchangeCancelRequest objectFromData(String str) {

        return new Gson().fromJson(str, JMLExchangeCancelRequest.class);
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
         * ApplyID :
         */

        private String ApplyID;

        /**
         * Each array element becomes a ParametersBean whose ApplyID is null if that element lacks
         * the key.
         */
        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }

        public String getApplyID() {
            return ApplyID;
        }

        /**
         * Accepts any String, including null or empty, with no check.
         */
        public void setApplyID(String ApplyID) {
            this.ApplyID = ApplyID;
        }
    }
}
