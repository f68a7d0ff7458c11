/*
 * Reply envelope for coin records. Its payload keeps Records as JSON text rather than a parsed
 * list. RecordsBean describes the shape of one entry in that text. The static helpers decode whole
 * JMLCoinRecordDate objects, not RecordsBean entries.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

public class JMLCoinRecordResponse extends AsyncBaseEntity<JMLCoinRecordResponse.JMLCoinRecordDate> {

    public static class JMLCoinRecordDate {


        /**
         * JSON text. Turning it into RecordsBean objects needs a separate decode step.
         */
        private String Records;

        public static List<JMLCoinRecordDate> arrayJMLCoinRecordDateFromData(String str) {
            Type listType = new TypeToken<ArrayList<JMLCoinRecordDate>>() {
            }.getType();
            return JsonUtils.fromJson(str, listType);
        }

        public static JMLCoinRecordDate objectFromData(String str) {

            return JsonUtils.fromJson(str, JMLCoinRecordDate.class);
        }

        public String getRecords() {
            return Records;
        }

        public void setRecords(String Records) {
            this.Records = Records;
        }

        public static class RecordsBean {

            /**
             * Decoded as an int, so a missing field reads as 0. Income, Payout and Total are
             * strings that need parsing before any arithmetic.
             */
            public int HasRecord;
            public String Income;
            public String Payout;

            public String RecordDate;
            public String Total;

        }
    }
}
