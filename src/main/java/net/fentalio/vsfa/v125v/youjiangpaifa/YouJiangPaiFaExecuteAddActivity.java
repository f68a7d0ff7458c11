/*
 * Collects one execution step of a distribution record and submits it. The model's mode picks
 * which panel is shown: 1 and 2 are photo steps, and 3 is the final step with an amount and the
 * audit text. Save runs onSaveClick, which copies the amount and both photo grids into the model,
 * runs its check, asks for confirmation, then calls saveOnline. On success the screen finishes
 * with RESULT_OK. A confirmed back press finishes with RESULT_FIRST_USER. Every handler needs the
 * model to be ready.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.IdRes;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;

public class YouJiangPaiFaExecuteAddActivity extends VSfaBaseActivity3<YouJiangPaiFaExecuteAddModel>
{
    /**
     * Looks up the photo grid fragment hosted in the given container. The cast assumes that id
     * holds a PhotoTakerGridViewFragment, and findFragmentById returns null when nothing is
     * attached there.
     */
    private PhotoTakerGridViewFragment getPhotoTakerGridViewFragment(@IdRes int id){return (PhotoTakerGridViewFragment) getSupportFragmentManager().findFragmentById(id);}

    @Override
    public int getLayoutResId()
    {
        return R.layout.youjiangpaifa_exe;
    }

    @Override
    public void initDefaultView()
    {
        getView(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1030),this.getString(R.string.title_youjiangpaifa)));
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                onSaveClick();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Only Yes has a handler; No passes null, so the dialog just closes. RESULT_FIRST_USER
        // keeps an abandoned exit apart from a saved one (RESULT_OK), and the list screen acts
        // only on RESULT_OK.
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener()
        {
            @Override
            public void onClickEx(DialogInterface dialog, int which)
            {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
    }

    @Override
    public void onModelReady()
    {
        if (getDataModel() == null) { return; }

        // Each case reveals only its own panel. Any mode other than 1, 2 or 3, including a missing
        // extra read as 0, leaves all panels hidden.
        switch (getDataModel().getMode())
        {
            case 3:
                getView(R.id.layoutInfo3).setVisibility(View.VISIBLE);
                getTextView(R.id.txvRemark).setText(getDataModel().getDisplayAuditResult());
                break;
            case 2:
                getView(R.id.layoutInfo2).setVisibility(View.VISIBLE);
                break;
            case 1:
                getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void onSave()
    {
        // Success shows a toast and returns RESULT_OK so the caller can react. Failure keeps the
        // screen open and shows the exception message in an error box.
        getDataModel().saveOnline(mContext, new Runnable()
        {
            @Override
            public void run()
            {
                ToastEx.show(TextUtils.getString(R.string.info_save_success));
                setResult(RESULT_OK);
                finish();
            }
        }, new Runnable1<Exception>()
        {
            @Override
            public void run(Exception exception)
            {
                MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1017), exception.getMessage(), false);
            }
        });
    }

    /**
     * Returns true when the model rejects the input. The view values are copied first so check()
     * sees what is on screen now.
     */
    private boolean onSaveAndCheckIsHadError()
    {
        onSaveAndSaveData2Model();
        String errorText = getDataModel().check();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(errorText))
        {
            ToastEx.showLong(errorText);
            return true;
        }
        return false;
    }

    private void onSaveAndSaveData2Model()
    {
        // Both photo lists are copied whatever the mode. check() and the request body use only the
        // list for the current mode, but the upload step after a successful save loops over both.
        getDataModel().setSendAmount(Utils.obj2int(getEditText(R.id.edtAmount)));
        getDataModel().setTiaoMaJinDianPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto1).getTakedPhotoList());
        getDataModel().setPaiFaHuoDongPhotoList(getPhotoTakerGridViewFragment(R.id.btnTakePhoto2).getTakedPhotoList());
    }

    private void onSaveClick()
    {
        // Ignores taps while the activity is finishing or before the model exists.
        if (isFinishing() || getDataModel() == null) { return;  }
        if (onSaveAndCheckIsHadError()) { return; }

        // The confirmation appears only after validation passes; "no" closes it without saving.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1038))
                .setNegativeButton(R.string.answer_no,null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        onSave();
                    }
                }).create().show();
    }
}
