/*
 * Models a request for route work award details by RecordID, with account, domain and person IDs
 * beside the parameters object. Gson parses JSON into one request, a list of them, or the
 * parameters alone, matching keys to fields by exact name.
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
 * "Parameters":{
 * "RecordID":"",
 * }
 * }
 */


public class RouteWorkAwardDetailRequest {


    /**
     * AccountID :
     * DomainID :
     * Parameters : {"RecordID":""}
     * PersonID :
     */

    private String AccountID;
    private String DomainID;
    private ParametersBean Parameters;
    private String PersonID;

    /**
     * The TypeToken subclass keeps ArrayList<RouteWorkAwardDetailRequest> as the target type after
     * erasure. A non-array top level or malformed text makes Gson throw.
     */
    public static List<RouteWorkAwardDetailRequest> arrayRouteWorkAwardDetailRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<RouteWorkAwardDetailRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * A fresh Gson is built per call; null or empty input yields null rather than an empty
     * request.
     */
    public static RouteWorkAwardDetailRequest objectFromData(String str) {

        return new Gson().fromJson(str, RouteWorkAwardDetailRequest.class);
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
         * RecordID :
         */

        private String RecordID;

        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        /**
         * A missing RecordID key leaves the field null; extra keys are ignored.
         */
        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }

        public String getRecordID() {
            return RecordID;
        }

        /**
         * Stores the ID as given; no format or emptiness check is made.
         */
        public void setRecordID(String RecordID) {
            this.RecordID = RecordID;
        }
    }
}
