/*
 * Holds one shared copy of the coin balance. requestOnline fetches it through the
 * "JML.Coin.QueryBalance" action, stores it, then passes it to the caller. A null response shows a
 * network-error toast. A response flagged as an error shows its Message in a dialog. In both
 * failure cases the callback is skipped and the cached value is left as it was.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceResponse.JMLCoinBalanceDate;

public class JMLCoinBalanceModel {

    private static JMLCoinBalanceModel sSingleInstance;

    public static JMLCoinBalanceModel getInstance() {
        if (sSingleInstance == null)
            sSingleInstance = new JMLCoinBalanceModel();
        return sSingleInstance;
    }

    private JMLCoinBalanceDate mData;

    @NonNull
    public JMLCoinBalanceDate getCoinInfo() {
        // Until a request succeeds, each call returns a new all-default object with zeros and
        // nulls. Changes made to that object are therefore not kept.
        return mData == null ? new JMLCoinBalanceDate() : mData;
    }

    public void requestOnline(final Context mContext, final Runnable1<JMLCoinBalanceDate> onSuccess) {
        new AsyncGetInterface<>(mContext, "JML.Coin.QueryBalance", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLCoinBalanceResponse>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLCoinBalanceResponse response) {
                if (response == null) {
                    ToastEx.makeTextAndShowLong(R.string.label_Net_error_info_message);
                } else if (response.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), response.Message);
                } else {
                    // Caching before the callback means code inside onSuccess already sees the new
                    // value through getCoinInfo.
                    mData = response.Data;
                    onSuccess.run(response.Data);
                }
            }
        }, JMLCoinBalanceResponse.class).execute();
    }
}
