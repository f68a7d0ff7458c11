/*
 * Shows one contact's name, English name, group, position, phone and email, loaded by the TID
 * passed in the intent, and dials the phone number when it is tapped.
 */
package net.fentalio.vsfa.v060v.contacts;

import android.os.Bundle;
import android.view.View;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;

public class ContactsDetailsActivity extends VSfaBaseActivity {
    /**
     * The list screen puts the contact's TID under this key.
     */
    public static final String EXTRA_KEY_STR_TID = "TID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_details);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Demo01_MailListEntity.Dao dao = new Demo01_MailListEntity.Dao(this);
        // An unknown TID gives an empty query result, which getMailInfo turns into null.
        Demo01_MailListEntity info = dao.getMailInfo(getIntent().getStringExtra(EXTRA_KEY_STR_TID));
        // A contact removed since the list was shown has no row; the screen closes.
        if (info == null) {
            finish();
            return;
        }
        getTextView(R.id.txvTitle).setText(info.getName());
        getTextView(R.id.tv_enname).setText(info.getNameEn());
        getTextView(R.id.tv_department).setText(info.getGroupName());
        getTextView(R.id.txvInfo).setText(info.getPositionName());
        getTextView(R.id.tv_tel).setText(info.getTel());
        getTextView(R.id.tv_email).setText(info.getEmail());
        getTextView(R.id.tv_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the text shown in the field, trimmed, rather than re-reading the entity.
                Utils.makeDial(getTextView(R.id.tv_tel).getText().toString().trim());
            }
        });
    }
}
