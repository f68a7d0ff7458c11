/*
 * Reads the service-terms, privacy-policy and permission-use URLs from app meta-data and manages
 * the stored consent flag. The flag lives under "PolicyGranted" in a BaseState named
 * "AppPrivacyState" and is cached in a static Boolean. savePolicyGrantedResult updates the cache
 * and storage, reports the answer to Umeng and, only on a grant, starts AppAnalyticsHelper's final
 * init. The deprecated dialog path wraps the same steps around an AlertDialog built from the
 * activity's layout.
 */
package net.fentalio.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.umeng.commonsdk.UMConfigure;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class AppPrivacyPolicyHelper
{
    public static String getAppServiceTermsUrl(Context context)
    {
        return TextUtils.valueOfNoNull(Utils.getAppMetaData(context, "APP_SERVICE_TERMS_URL"));
    }

    public static String getAppPermissionUseDetailUrl(Context context)
    {
        return TextUtils.valueOfNoNull(Utils.getAppMetaData(context, "APP_PERMISSION_USE_DETAIL_URL"));
    }

    public static String getAppPrivacyPolicyUrl(Context context)
    {
        return TextUtils.valueOfNoNull(Utils.getAppMetaData(context, "APP_PRIVACY_POLICY_URL"));
    }

    /**
     * Null means not loaded yet; after the first read or save this value answers every later
     * query.
     */
    private static Boolean isPolicyGranted;
    private static class InnerState extends BaseState
    {
        public InnerState(Context context)
        {
            super(context, "AppPrivacyState");
        }
    }

    public static boolean isPolicyGranted(@NonNull Context context)
    {
        // Only the first call reads storage, with a default of false; later calls return the cache
        // even if storage changes by other means.
        if(isPolicyGranted == null)
            return isPolicyGranted = new InnerState(context).getBoolean("PolicyGranted", false);
        return isPolicyGranted.booleanValue();
    }

    public static void savePolicyGrantedResult(@NonNull Context context, boolean granted)
    {
        // The cache is set before writing, so readers see the new answer at once.
        isPolicyGranted = granted;
        new InnerState(context).putBoolean("PolicyGranted", granted).commit();
        UMConfigure.submitPolicyGrantResult(context, granted);
        // Only a grant starts the full analytics init that preInitUM skipped while consent was
        // missing.
        if (isPolicyGranted.booleanValue())
            AppAnalyticsHelper.finalInitAsync();
    }

    public static void showPolicyGrantActivity(@NonNull Context context)
    {
        final Intent intent = new Intent(context, AppPrivacyPolicyActivity.class);
        // NEW_TASK lets this start from a non-activity context such as the Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Deprecated
    private static void showPolicyGrantActivityIfNeed(@NonNull Context context, @NonNull Runnable onAccept)
    {
        // With stored consent the dialog is skipped and onAccept runs right away.
        if (isPolicyGranted(context))
        {
            onAccept.run();
        }
        else
        {
            showPolicyGrantDialog(context, () ->
            {
                savePolicyGrantedResult(context, true);
                UMConfigure.submitPolicyGrantResult(context, true);
                AppAnalyticsHelper.finalInitAsync();
                onAccept.run();
            }, () ->
            {
                UMConfigure.submitPolicyGrantResult(context, false);
                BaseApplication.finishWholeApp(context);
            });
        }
    }

    @Deprecated
    private static void showPolicyGrantDialog(@NonNull Context context, @NonNull Runnable onAccept, @NonNull Runnable onReject)
    {
        try
        {
            final View dialogView = LayoutInflater.from(context).inflate(R.layout.policy_grant_activity, null, false);
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setView(dialogView)
                    .create();
            // In this dialog button1 rejects and button2 accepts.
            dialogView.findViewById(android.R.id.button1).setOnClickListener(v ->
                                                                             {
                                                                                 alertDialog.dismiss();
                                                                                 onReject.run();
                                                                             });
            dialogView.findViewById(android.R.id.button2).setOnClickListener(v ->
                                                                             {
                                                                                 alertDialog.dismiss();
                                                                                 onAccept.run();
                                                                             });
            MessageUtils.showDialogSafely(alertDialog);
            try
            {
                // Clears the dialog frame's background so only the custom layout shows; a failure
                // here is only printed and the dialog stays up.
                alertDialog.findViewById(android.R.id.custom).setBackgroundResource(android.R.color.transparent);
                ((View) alertDialog.findViewById(android.R.id.custom).getParent()).setBackgroundResource(android.R.color.transparent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            // If building or showing the dialog fails, a plain alert shows the exception text
            // instead; a second failure is only logged.
            LogEx.e("showPolicyGrantDialog1", e);
            try
            {
                MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                                                      .setTitle(android.R.string.dialog_alert_title)
                                                      .setMessage(LogHelper.any2String(e))
                                                      .setNegativeButton(android.R.string.ok, null)
                                                      .create());
            }
            catch (Exception ex)
            {
                LogEx.e("showPolicyGrantDialog2", ex);
            }
        }
    }
}
