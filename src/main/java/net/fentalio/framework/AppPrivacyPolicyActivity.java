/*
 * Shows the privacy-policy screen. Its three links open URLs read from app meta-data through
 * AppPrivacyPolicyHelper. In the default read-write mode the reject button stores a refusal and
 * closes the whole app, while the accept button stores consent, which also starts analytics init,
 * and then opens the real launcher activity. With the read-only extra set, the action text and
 * both buttons are hidden, leaving only the links.
 */
package net.fentalio.framework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

public class AppPrivacyPolicyActivity extends BaseActivity
{
    /**
     * A true value selects read-only mode; when the extra is absent the screen defaults to
     * read-write.
     */
    public static final String KEY_BOL_READ_ONLY = "ReadOnlyMode";

    private void openUrl(String url)
    {
        // Blank URLs, such as an unset meta-data entry, are ignored instead of launching an empty
        // intent.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(url))
            return;
        try
        {
            // Failures such as no app being able to handle the URL are logged rather than crashing
            // the screen.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e)
        {
            LogEx.w(toString(), "openUrl", url, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_grant_activity);
        findViewById(android.R.id.text1)
                .setOnClickListener(v -> openUrl(AppPrivacyPolicyHelper.getAppServiceTermsUrl(this)));
        findViewById(android.R.id.text2)
                .setOnClickListener(v -> openUrl(AppPrivacyPolicyHelper.getAppPrivacyPolicyUrl(this)));
        findViewById(android.R.id.button3)
                .setOnClickListener(v -> openUrl(AppPrivacyPolicyHelper.getAppPermissionUseDetailUrl(this)));

        final boolean isReadWriteMode = !getIntent().getBooleanExtra(KEY_BOL_READ_ONLY, false);
        if (isReadWriteMode)
        {
            findViewById(android.R.id.closeButton)
                    .setOnClickListener(v ->
                    {
                        // The refusal is saved before the app shuts down, so the stored answer is
                        // false on the next launch.
                        AppPrivacyPolicyHelper.savePolicyGrantedResult(this, false);
                        BaseApplication.finishWholeApp(this);
                        finish();
                    });
            findViewById(android.R.id.button1)
                    .setOnClickListener(v ->
                                        {
                                            // Saving consent first lets savePolicyGrantedResult
                                            // start analytics init before the launcher activity
                                            // opens.
                                            AppPrivacyPolicyHelper.savePolicyGrantedResult(this, true);
                                            SystemLauncherFixerActivity.startTrueLauncherActivity(this);
                                            finish();
                                        });
        }
        else
        {
            // Read-only mode leaves no way to change the stored answer.
            findViewById(R.id.action_text).setVisibility(View.GONE);
            findViewById(android.R.id.closeButton).setVisibility(View.GONE);
            findViewById(android.R.id.button1).setVisibility(View.GONE);
        }
    }
}
