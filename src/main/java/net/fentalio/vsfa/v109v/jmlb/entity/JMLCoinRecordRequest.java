/*
 * Models a paged record request: account, domain and person IDs plus parameters holding a page
 * number and a row count as ints. Gson turns JSON into one request, a list of them, or the
 * parameters alone, matching keys to fields by name.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JML币记录请求
 * {
 * "AccountID": "",
 * "DomainID": "",
 * "PersonID": "",
 * "Parameters": {
 * "Page": 0,
 * "Row": 0
 * }
 * }
 */
public class JMLCoinRecordRequest {


    /**
     * AccountID :
     * DomainID :
     * Parameters : {"Page":0,"Row":0}
     * PersonID :
     */

    private String AccountID;
    private String DomainID;
    private ParametersBean Parameters;
    private String PersonID;

    /**
     * The TypeToken captures ArrayList<JMLCoinRecordRequest> at run time; a top-level JSON object
     * instead of an array makes Gson throw.
     */
    public static List<JMLCoinRecordRequest> arrayJMLCoinRecordRequestFromData(String str) {

        Type listType = new TypeToken<ArrayList<JMLCoinRecordRequest>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static JMLCoinRecordRequest objectFromData(String str) {

        return new Gson().fromJson(str, JMLCoinRecordRequest.class);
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
     * Page and Row are primitive ints, so a missing key reads as 0 rather than null, and a default
     * Gson always writes both. A non-numeric value such as "a" makes parsing throw.
     */
    public static class ParametersBean {
        /**
         * Page : 0
         * Row : 0
         */

        private int Page;
        private int Row;

        public static List<ParametersBean> arrayParametersBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ParametersBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        public static ParametersBean objectFromData(String str) {

            return new Gson().fromJson(str, ParametersBean.class);
        }

        public int getPage() {
            return Page;
        }

        /**
         * Stores the value unchecked; zero or negative page numbers pass through as given.
         */
        public void setPage(int Page) {
            this.Page = Page;
        }

        public int getRow() {
            return Row;
        }

        public void setRow(int Row) {
            this.Row = Row;
        }
    }
}
