/*
 * Describes the payload of a route work award detail reply: the outer class binds AsyncBaseEntity
 * to the nested RouteWorkAwardDetailDate type, which holds three string fields. Each nested class
 * pairs plain getters and setters with two static parse helpers that hand JSON text to JsonUtils,
 * one for a single object and one for a list. The three inner bean classes are not fields of
 * RouteWorkAwardDetailDate; each is built from its own JSON text through its own helpers. None of
 * the classes keeps shared state.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

public class RouteWorkAwardDetailResponse extends AsyncBaseEntity<RouteWorkAwardDetailResponse.RouteWorkAwardDetailDate> {

    /**
     * Summary, Total and WorkScores are held as raw strings rather than as the typed beans below,
     * so any structure inside them is left to the caller to read.
     */
    public static class RouteWorkAwardDetailDate {

        private String Summary;
        private String Total;
        private String WorkScores;

        public static List<RouteWorkAwardDetailDate> arrayRouteWorkAwardDetailDateFromData(String str) {

            // The anonymous TypeToken subclass keeps the full ArrayList<RouteWorkAwardDetailDate>
            // type at runtime; a plain class literal loses the element type to erasure, so the
            // parser could not tell what to build for each element.
            Type listType = new TypeToken<ArrayList<RouteWorkAwardDetailDate>>() {
            }.getType();

            // No check is made here, so what empty, null or malformed text yields is decided by
            // JsonUtils alone.
            return JsonUtils.fromJson(str, listType);
        }

        public static RouteWorkAwardDetailDate objectFromData(String str) {

            // Single-object form of the same parse, with the same reliance on JsonUtils for bad
            // input.
            return JsonUtils.fromJson(str, RouteWorkAwardDetailDate.class);
        }

        public String getSummary() {
            return Summary;
        }

        public void setSummary(String Summary) {
            this.Summary = Summary;
        }

        public String getTotal() {
            return Total;
        }

        public void setTotal(String Total) {
            this.Total = Total;
        }

        public String getWorkScores() {
            return WorkScores;
        }

        public void setWorkScores(String WorkScores) {
            this.WorkScores = WorkScores;
        }

        /**
         * Person-level summary values; unlike the string-typed classes around it, Coin is numeric.
         */
        public static class SummaryBean {


            /**
             * Being a primitive double, Coin cannot be null; an instance whose Coin was never set
             * reads 0.0, so a zero amount and an unset one look the same.
             */
            private double Coin;
            private String PersonName;
            private String Phone;

            public static List<SummaryBean> arraySummaryBeanFromData(String str) {

                Type listType = new TypeToken<ArrayList<SummaryBean>>() {
                }.getType();

                return JsonUtils.fromJson(str, listType);
            }

            public static SummaryBean objectFromData(String str) {

                return JsonUtils.fromJson(str, SummaryBean.class);
            }

            public double getCoin() {
                return Coin;
            }

            public void setCoin(double Coin) {
                this.Coin = Coin;
            }

            public String getPersonName() {
                return PersonName;
            }

            public void setPersonName(String PersonName) {
                this.PersonName = PersonName;
            }

            public String getPhone() {
                return Phone;
            }

            public void setPhone(String Phone) {
                this.Phone = Phone;
            }
        }

        /**
         * Total scores kept as strings; any arithmetic on them needs parsing by the caller, and a
         * non-numeric value would only fail at that point.
         */
        public static class TotalBean {

            private String CoinScore;
            private String QCScore;
            private String SelfScore;

            public static List<TotalBean> arrayTotalBeanFromData(String str) {

                Type listType = new TypeToken<ArrayList<TotalBean>>() {
                }.getType();

                return JsonUtils.fromJson(str, listType);
            }

            public static TotalBean objectFromData(String str) {

                return JsonUtils.fromJson(str, TotalBean.class);
            }

            public String getCoinScore() {
                return CoinScore;
            }

            public void setCoinScore(String CoinScore) {
                this.CoinScore = CoinScore;
            }

            public String getQCScore() {
                return QCScore;
            }

            public void setQCScore(String QCScore) {
                this.QCScore = QCScore;
            }

            public String getSelfScore() {
                return SelfScore;
            }

            public void setSelfScore(String SelfScore) {
                this.SelfScore = SelfScore;
            }
        }

        /**
         * One entry per work record, carrying its WorkID together with the customer's ID and
         * number; StartTime is a plain string, so no date format is checked here.
         */
        public static class WorkScoresBean {

            private String CoinScore;
            private String CustomerID;
            private String CustomerNumber;
            private String QCScore;
            private String SelfScore;
            private String StartTime;
            private String WorkID;

            public static List<WorkScoresBean> arrayWorkScoresBeanFromData(String str) {

                // Same TypeToken pattern as the outer class, so list elements come back as
                // WorkScoresBean instances.
                Type listType = new TypeToken<ArrayList<WorkScoresBean>>() {
                }.getType();

                return JsonUtils.fromJson(str, listType);
            }

            public static WorkScoresBean objectFromData(String str) {

                return JsonUtils.fromJson(str, WorkScoresBean.class);
            }

            public String getCoinScore() {
                return CoinScore;
            }

            public void setCoinScore(String CoinScore) {
                this.CoinScore = CoinScore;
            }

            public String getCustomerID() {
                return CustomerID;
            }

            public void setCustomerID(String CustomerID) {
                this.CustomerID = CustomerID;
            }

            public String getCustomerNumber() {
                return CustomerNumber;
            }

            public void setCustomerNumber(String CustomerNumber) {
                this.CustomerNumber = CustomerNumber;
            }

            public String getQCScore() {
                return QCScore;
            }

            public void setQCScore(String QCScore) {
                this.QCScore = QCScore;
            }

            public String getSelfScore() {
                return SelfScore;
            }

            public void setSelfScore(String SelfScore) {
                this.SelfScore = SelfScore;
            }

            public String getStartTime() {
                return StartTime;
            }

            public void setStartTime(String StartTime) {
                this.StartTime = StartTime;
            }

            public String getWorkID() {
                return WorkID;
            }

            public void setWorkID(String WorkID) {
                this.WorkID = WorkID;
            }
        }
    }
}
