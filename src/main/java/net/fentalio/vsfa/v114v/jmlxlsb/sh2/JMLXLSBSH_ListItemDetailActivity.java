/*
 * Adapts the shared MS214 detail screen for review. It uses its own layout, puts the org name in
 * the title, shows the put person's name read from the local table, and offers pass and fail
 * buttons. The buttons appear only when the status key in the launch intent is "01". Each one
 * calls the audit web API with the record's TID and a pass flag, and its callback sets RESULT_OK
 * and closes the screen.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v114v.jmlxlsb.list2.JMLXLSB_ListItemDetailActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs.JMLXLSBSH_WebApi;

public class JMLXLSBSH_ListItemDetailActivity extends JMLXLSB_ListItemDetailActivity {
    /** 主表Id对应的状态KEY */
    public static final String INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY = "主表ID对应的状态KEY";

    @NonNull
    protected String getEditMs214StatusKey() {
        // Gives an empty string when the extra is missing, so the "01" checks below then hide both
        // buttons.
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_tcsh), getSelectedOrgName()));

        Button btnRight1 = (Button) findViewById(R.id.BtnRRight1);
        // Only status "01" can be audited here; any other key, or none, hides the button.
        btnRight1.setVisibility("01".equals(getEditMs214StatusKey()) ? View.VISIBLE : View.GONE);
        btnRight1.setText(R.string.label_text_Pass);
        btnRight1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // true marks a pass; mMS214SalePutEntity comes from the parent class.
                JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, mMS214SalePutEntity.getTID(), true, new Runnable()
                {
                    @Override
                    public void run() {
                        // Set before finish so the screen that started this one receives
                        // RESULT_OK.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
        });

        Button btnRight2 = (Button) findViewById(R.id.BtnRRight2);
        btnRight2.setVisibility("01".equals(getEditMs214StatusKey()) ? View.VISIBLE : View.GONE);
        btnRight2.setText(R.string.label_text_NoPass);
        btnRight2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same call with false, for a fail result.
                JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, mMS214SalePutEntity.getTID(), false, new Runnable()
                {
                    @Override
                    public void run(){
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
        });

        // Looked up by the TID from the parent's getEditMs214Id.
        String putPersonName = DBHelper.getStringByArgs("SELECT PutPersonName FROM MS214_SalePut WHERE TID = ?1", getEditMs214Id());
        getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(putPersonName));
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID)
    {
        // The layout argument is ignored in favour of this screen's own layout.
        super.setContentView(R.layout.jml_xlsb_list_item_sh_detail_v191230);
    }
}
