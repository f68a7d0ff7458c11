/*
 * Caches per-coin-type balances fetched through "JML.CoinV2.ExchangeBalance" and looks them up by
 * type code. requestOnline sends the requested types as one comma-joined parameter, then replaces
 * the whole cache with the reply. The by-type getters scan that cached list, and the display
 * variants format the found value with NumberUtils.getPrice.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class JMLCoinExchangeBalanceModel {

    private static JMLCoinExchangeBalanceModel sSingleInstance;

    public static JMLCoinExchangeBalanceModel getInstance() {
        if (sSingleInstance == null)
            sSingleInstance = new JMLCoinExchangeBalanceModel();
        return sSingleInstance;
    }

    private JMLCoinExchangeBalanceList mData;

    /**
     * Linear scan that returns the first record whose CoinType equals sCoinType, with a null
     * CoinType compared through valueOfNoNull. It returns 0 when nothing is cached or no type
     * matches, which looks the same as a real zero balance.
     */
    public double getAvailableBalanceByType(String sCoinType){
        // getRecords never returns null, so isEmpty is safe once mData exists.
        if(mData == null || mData.getRecords().isEmpty()){
            return 0;
        }
        for (JMLCoinExchangeBalanceData record : mData.getRecords()) {
            if(TextUtils.valueOfNoNull(record.CoinType).equals(sCoinType)){
                return record.AvailableBalance;
            }
        }
        return 0;
    }

    public CharSequence getAvailableBalanceDisplayTextByType(String sCoinType){
        return NumberUtils.getPrice(getAvailableBalanceByType(sCoinType));
    }

    /**
     * Same lookup as getAvailableBalanceByType, but it returns the Balance field.
     */
    public double getBalanceByType(String sCoinType) {
        if(mData == null || mData.getRecords().isEmpty()){
            return 0;
        }
        for (JMLCoinExchangeBalanceData record : mData.getRecords()) {
            if(TextUtils.valueOfNoNull(record.CoinType).equals(sCoinType)){
                return record.Balance;
            }
        }
        return 0;
    }

    public CharSequence getBalanceDisplayTextByType(String sCoinType) {
        return NumberUtils.getPrice(getBalanceByType(sCoinType));
    }


    /**
     * For example, ["03","04"] is sent as "03,04". After the reply, types not in this request are
     * no longer in the cache and read as 0.
     */
    public void requestOnline(final Context mContext, @NonNull List<String> sCoinTypes, final Runnable1<JMLCoinExchangeBalanceList> onSuccess) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<JMLCoinBalanceResponse>()
            .setActionName("JML.CoinV2.ExchangeBalance")
            .addRequestParams("CoinType", android.text.TextUtils.join(",",sCoinTypes))
            .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {

                @Override
                public void onRequestError(@NonNull Exception e) {
                    MessageUtils.showErrorMessageBox(mContext, "",e.getMessage(),false);
                }
            })
            .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<JMLCoinBalanceResponse>() {

                @Override
                public void onRequestSuccess(@NonNull JMLCoinBalanceResponse response) {
                    // Replaces rather than merges, so lookups see only the latest reply's records.
                    mData = response.Data;
                    onSuccess.run(response.Data);
                }
            })
            .requestAsync(JMLCoinBalanceResponse.class);
    }

    /**
     * Nested response type bound to the list payload. It is distinct from the top-level
     * JMLCoinBalanceResponse despite the shared simple name.
     */
    public static class JMLCoinBalanceResponse extends AsyncBaseEntity<JMLCoinExchangeBalanceList> {}

    public static class JMLCoinExchangeBalanceList {
        List<JMLCoinExchangeBalanceData> Records;

        public List<JMLCoinExchangeBalanceData> getRecords() {
            // Gson leaves a missing array as null. Creating an empty list here lets callers loop
            // without a null check.
            if(Records == null){
                Records = new ArrayList<>();
            }
            return Records;
        }
    }

    public static class JMLCoinExchangeBalanceData{
        public String CoinType;
        public double AvailableBalance;
        public double Balance;
    }
}
