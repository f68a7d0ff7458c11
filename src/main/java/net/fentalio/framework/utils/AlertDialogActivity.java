/*
 * Shows a one-button message box from any Context by starting this activity, which builds the
 * dialog in onCreate from the title and message passed as extras. The dialog cannot be cancelled
 * by back or an outside touch, and pressing its button finishes the activity.
 */
package net.fentalio.framework.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;

public class AlertDialogActivity extends BaseActivity
{
    private static final String EXTRA_STR_TITLE = "TITLE";
    private static final String EXTRA_STR_MSG = "MSG";

    public static void showOkMessageBox(Context context, Object title, Object message)
    {
        Intent intent = new Intent(context, AlertDialogActivity.class);
        // An Integer is read as a string resource id, any other non-null object is turned into
        // text, and null stays null.
        intent.putExtra(EXTRA_STR_TITLE,
                title == null? null:
                title instanceof Integer ?
                        context.getString((Integer) title): TextUtils.valueOfNoNull(title));
        intent.putExtra(EXTRA_STR_MSG,
                message == null? null:
                message instanceof Integer?
                        context.getString((Integer) message):TextUtils.valueOfNoNull(message));
        context.startActivity(intent);
    }

    public static void showOkMessageBox(Fragment fragment, Object title, Object message)
    {
        // getActivity() supplies the Context, so the fragment must be attached to an activity.
        showOkMessageBox(fragment.getActivity(), title, message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String title = BundleHelper.getArgs(this).getString(EXTRA_STR_TITLE);
        String msg = BundleHelper.getArgs(this).getString(EXTRA_STR_MSG);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // If the message is blank, the title is shown as the message and the title bar is left
        // empty.
        builder.setTitle(TextUtils.isEmptyOrOnlyWhiteSpace(msg) ? null : title);
        builder.setMessage(!TextUtils.isEmptyOrOnlyWhiteSpace(msg) ? msg : title);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(android.R.string.ok), new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                // Closing the dialog also finishes the host activity, which exists only to show
                // it.
                dialog.dismiss();
                AlertDialogActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
