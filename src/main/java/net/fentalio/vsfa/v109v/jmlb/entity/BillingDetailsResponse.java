/*
 * Defines the reply envelope for billing details. The Data payload is a BillingDetailsDate whose
 * DetailRecords field holds a JSON text, not a parsed list. The nested DetailRecordsBean describes
 * one entry of that text. Both classes have static helpers that hand a JSON string and a target
 * type to JsonUtils, so the records take two decoding steps: first the envelope, then
 * DetailRecords through arrayDetailRecordsBeanFromData.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

public class BillingDetailsResponse extends AsyncBaseEntity<BillingDetailsResponse.BillingDetailsDate> {

    public static class BillingDetailsDate {
        /**
         * Kept as a raw string, so getDetailRecords gives JSON text. Callers must decode it again
         * to get DetailRecordsBean objects.
         */
        private String DetailRecords;

        public static List<BillingDetailsDate> arrayBillingDetailsDateFromData(String str) {
            // The empty anonymous subclass makes Gson's TypeToken keep the ArrayList element type
            // despite erasure. Without it, Gson could not build BillingDetailsDate elements.
            Type listType = new TypeToken<ArrayList<BillingDetailsDate>>() {
            }.getType();
            return JsonUtils.fromJson(str, listType);
        }

        public static BillingDetailsDate objectFromData(String str) {

            return JsonUtils.fromJson(str, BillingDetailsDate.class);
        }

        public String getDetailRecords() {
            return DetailRecords;
        }

        public void setDetailRecords(String DetailRecords) {
            this.DetailRecords = DetailRecords;
        }

        public static class DetailRecordsBean {

            /** 操作序列号
             */
            private String RecordId;

            /**
             * Coin, AfterCoin and TotalCoin are strings, so any arithmetic on them needs parsing
             * first.
             */
            private String Coin;
            private String AfterCoin;
            /** 交易时间
             */
            private String RecordTime;
            private String Remark;
            /**
             * Decoded as an int, so a missing field reads as 0.
             */
            private int HasDetail;
            private String TotalCoin;
            private String TypeName;

            /**
             * Decodes a JSON array text, such as the DetailRecords string, into a typed list. It
             * uses the same TypeToken technique as the outer helper.
             */
            public static List<DetailRecordsBean> arrayDetailRecordsBeanFromData(String str) {
                Type listType = new TypeToken<ArrayList<DetailRecordsBean>>() {
                }.getType();
                return JsonUtils.fromJson(str, listType);
            }

            public static DetailRecordsBean objectFromData(String str) {

                return JsonUtils.fromJson(str, DetailRecordsBean.class);
            }

            public String getAfterCoin() {
                return AfterCoin;
            }

            public void setAfterCoin(String AfterCoin) {
                this.AfterCoin = AfterCoin;
            }

            public String getCoin() {
                return Coin;
            }

            public void setCoin(String Coin) {
                this.Coin = Coin;
            }

            public int getHasDetail() {
                return HasDetail;
            }

            public void setHasDetail(int HasDetail) {
                this.HasDetail = HasDetail;
            }

            public String getRecordId() {
                return RecordId;
            }

            public void setRecordId(String RecordId) {
                this.RecordId = RecordId;
            }

            public String getRecordTime() {
                return RecordTime;
            }

            public void setRecordTime(String RecordTime) {
                this.RecordTime = RecordTime;
            }

            public String getRemark() {
                return Remark;
            }

            public void setRemark(String Remark) {
                this.Remark = Remark;
            }

            public String getTotalCoin() {
                return TotalCoin;
            }

            public void setTotalCoin(String TotalCoin) {
                this.TotalCoin = TotalCoin;
            }

            public String getTypeName() {
                return TypeName;
            }

            public void setTypeName(String TypeName) {
                this.TypeName = TypeName;
            }
        }
    }
}
