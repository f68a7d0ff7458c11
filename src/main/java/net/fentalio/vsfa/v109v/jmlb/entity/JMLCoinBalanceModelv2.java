/*
 * Second-generation balance holder. It sends "JML.CoinV2.HomeSummary" with a RecordType parameter
 * through the AsyncGetInterface4 builder, caches the Data, and hands it to the callback. Any
 * request failure is shown as an error box built from the exception message, and the cache is left
 * untouched. JMLCoinBalanceData mirrors the older balance fields, and convertFromOldVersion maps
 * an old-style object onto it.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class JMLCoinBalanceModelv2 {

    private static JMLCoinBalanceModelv2 sSingleInstance;

    public static JMLCoinBalanceModelv2 getInstance() {
        if (sSingleInstance == null)
            sSingleInstance = new JMLCoinBalanceModelv2();
        return sSingleInstance;
    }

    private JMLCoinBalanceData mData;

    @NonNull
    public JMLCoinBalanceData getCoinInfo() {
        // Returns a new default object while nothing is cached, so callers never receive null.
        return mData == null ? new JMLCoinBalanceData() : mData;
    }

    /**
     * This code does not check for a null response or an error flag. It relies on the builder to
     * route each outcome to either setOnError or setOnSuccess.
     */
    public void requestOnline(final Context mContext, String sRecordType, final Runnable1<JMLCoinBalanceData> onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<JMLCoinBalanceResponse>()
            .setActionName("JML.CoinV2.HomeSummary")
            .addRequestParams("RecordType", sRecordType)
            .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {

                @Override
                public void onRequestError(@NonNull Exception e) {
                    MessageUtils.showErrorMessageBox(mContext, "",e.getMessage(),false);
                }
            })
            .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<JMLCoinBalanceResponse>() {

                @Override
                public void onRequestSuccess(@NonNull JMLCoinBalanceResponse response) {
                    // Each success overwrites the cache, whatever the RecordType was. The cache
                    // therefore reflects only the most recent call.
                    mData = response.Data;
                    onSuccess.run(response.Data);
                }
            })
            .requestAsync(JMLCoinBalanceResponse.class);
    }

    /**
     * Nested type with the same simple name as the top-level JMLCoinBalanceResponse. That is why
     * convertFromOldVersion names the old class by its full package path.
     */
    public static class JMLCoinBalanceResponse extends AsyncBaseEntity<JMLCoinBalanceData> {}

    public static class JMLCoinBalanceData {
        private String QianKuanCode;
        private String WeiShouCode;
        private double AvailableBalance;
        private double Balance;
        private double LastMonthProfit;
        private double QianKuanCoin;
        private double WeiShouCoin;
        private double YesterdayProfit;

        /**
         * oldData must not be null. The available balance comes through the old getter's formatted
         * text and is parsed back with 0.0 as the fallback. For example, old AvailableBalance 10
         * plus AvailableBalanceNEW 5 formats the sum 15, which is then read back as a double. So
         * the result is the old and new total, not the old field alone.
         */
        public static JMLCoinBalanceData convertFromOldVersion(net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceResponse.JMLCoinBalanceDate oldData) {
            final JMLCoinBalanceData data = new JMLCoinBalanceData();
            data.Balance = oldData.getBalance();
            data.AvailableBalance = Utils.obj2double(oldData.getAvailableBalance(), 0.0);
            data.YesterdayProfit = oldData.getYesterdayProfit();
            data.LastMonthProfit = oldData.getLastMonthProfit();
            data.WeiShouCode = oldData.getWeiShouCode();
            data.WeiShouCoin = oldData.getWeiShouCoin();
            data.QianKuanCode = oldData.getQianKuanCode();
            data.QianKuanCoin = oldData.getQianKuanCoin();
            return data;
        }

        /**
         * Unlike the other getters, this one returns text formatted by NumberUtils.getPrice rather
         * than the raw double.
         */
        public String getAvailableBalance() {
            return NumberUtils.getPrice(AvailableBalance);
        }

        public double getBalance() {
            return Balance;
        }

        public double getLastMonthProfit() {
            return LastMonthProfit;
        }

        public String getQianKuanCode() {
            return QianKuanCode;
        }

        public double getQianKuanCoin() {
            return QianKuanCoin;
        }

        public String getWeiShouCode() {
            return WeiShouCode;
        }

        public double getWeiShouCoin() {
            return WeiShouCoin;
        }

        public double getYesterdayProfit() {
            return YesterdayProfit;
        }
    }

}
