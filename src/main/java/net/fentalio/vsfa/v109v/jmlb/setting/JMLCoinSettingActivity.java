/*
 * A payment-management screen whose rows open the identity-verification list, change-password,
 * forgot-password web page and bank-card screens. Each time onResumeNow runs, it asks for the
 * valid ID card list and whether a bank card is bound, then fills two status labels from the
 * answers.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;

public class JMLCoinSettingActivity extends VSfaBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jmlcoin_manager);
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText("支付管理");
        getView(R.id.layoutIdentityVerification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,IdentityVerificationListActivity.class));
            }
        });
        getView(R.id.layoutChangePayPSW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,ChangePayPasswordActivity.class));
            }
        });
        getView(R.id.layoutForgetPayPSW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,WebActivity.class);
                intent.putExtra("title","忘记支付密码");
                // Resolves the forgot-password H5 page path against the web service base through
                // ServerConfig and shows it in WebActivity.
                intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Pay/ForgetPayPSW.html", ""));
                startActivity(intent);
            }
        });
        getView(R.id.layoutBankCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,BankCardManagerActivity.class));
            }
        });
    }

    @Override
    protected void onResumeNow() {
        // The lookups run in onResumeNow rather than onCreate, so returning from the screens
        // opened here re-runs both and refreshes the labels.
        TS115_IdentityVerificationEntity.DAO.getValidIdCardListAsync(mContext, new Runnable1<List<KeyValueEntity>>() {
            @Override
            public void run(@Nullable List<KeyValueEntity> obj) {
                // A null result (failed request) and an empty list both show the red "unverified"
                // marker. Any valid card clears the text.
                getTextView(R.id.txvIdentityVerificationState).setText((obj == null || obj.isEmpty())?
                        Html.fromHtml("<font color='red'>未验证</font>"):"");
            }
        });

        TS116_IdentityBankCardEntity.DAO.isHadBankCard(mContext, new Runnable1<Boolean>() {
            @Override
            public void run(@Nullable Boolean obj) {
                // Three outcomes: null shows the unknown text, true clears the label, and false
                // shows the red "unbound" marker.
                getTextView(R.id.txvBankCardState).setText((obj == null)?
                        "未知" : (obj?"":
                        Html.fromHtml("<font color='red'>未绑定</font>")));
            }
        });
    }
}
