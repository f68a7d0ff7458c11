/*
 * Shows the payment settings screen and links its rows to other screens. Change password and
 * receipt QR code open with startActivityForResult, while identity verification and bank cards
 * open with plain startActivity.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.BankCardManagerActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.ChangePayPasswordActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.IdentityVerificationListActivity;

/**
 * Payment settings
 */
public class Setting4PayActivity extends VSfaBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setting4pay);
        // The top-left button acts like the system back key.
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_pay_setting);

        this.getView(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is shared with the receipt QR code row, so a returned result
                // cannot tell the two screens apart by code.
                Setting4PayActivity.this.startActivityForResult(new Intent(mContext, ChangePayPasswordActivity.class),1);
            }
        });
        this.getView(R.id.btnReceiptQrCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting4PayActivity.this.startActivityForResult(new Intent(mContext, Setting4ReceiptQrCodeActivity.class),1);
            }
        });
        this.getView(R.id.layoutIdentityVerification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without a request code, so this screen gets no result back from it.
                Setting4PayActivity.this.startActivity(new Intent(mContext, IdentityVerificationListActivity.class));
            }
        });
        this.getView(R.id.layoutBankCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting4PayActivity.this.startActivity(new Intent(mContext, BankCardManagerActivity.class));
            }
        });
    }
}
