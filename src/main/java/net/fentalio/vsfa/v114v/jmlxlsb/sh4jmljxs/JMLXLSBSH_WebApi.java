/*
 * Runs the approve or reject flow for one sale-put record, identified by its ID. A confirmation
 * dialog comes first; a rejection then opens a remark dialog. After that an asynchronous audit
 * call goes to the server, and on success the same record is updated locally and the caller's
 * callback runs. The rejection remark keeps an unsaved draft and a list of earlier remarks in an
 * InnerCache, so a dialog closed without finishing reopens with the same text and past reasons can
 * be picked again. Status "02" is sent for approval and "03" for rejection, and the same code is
 * written to the local record.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;

public class JMLXLSBSH_WebApi {
    /**
     * Only shows a dialog and returns, so the real work happens later on the UI thread after the
     * user confirms, and onSuccess runs only when the server accepts the audit.
     */
    public static void invokeApiJinMaiLangSalePutAudit(@NonNull final Context mContext, @NonNull final String ms214SalePutId, final boolean hadPass, @Nullable final Runnable onSuccess) {
        if(hadPass){
            // Approval needs no remark, so confirming goes straight to the request with an empty
            // remark. In both dialogs the action sits on the negative button, while the positive
            // button has no listener and only dismisses, so nothing is sent.
            new AlertDialog.Builder(mContext).setCancelable(true)
                    .setTitle(TextUtils.getString(R.string.j1044)).setMessage(TextUtils.getString(R.string.f1053))
                    .setNegativeButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface arg0, int arg1) {
                            invokeApiJinMaiLangSalePutAuditRequestOnline(mContext,ms214SalePutId,true,"",onSuccess);
                        }
                    }).setPositiveButton(TextUtils.getString(R.string.c1006), null).show();
        }else{
            // Rejection places the remark dialog between the confirmation and the request.
            new AlertDialog.Builder(mContext).setCancelable(true)
                    .setTitle(TextUtils.getString(R.string.j1000)).setMessage(TextUtils.getString(R.string.f1047))
                    .setNegativeButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface arg0, int arg1) {
                            invokeApiJinMaiLangSalePutAuditWhenOnNoPass(mContext, new Runnable1<String>() {
                                @Override
                                public void run(String remark) {
                                    invokeApiJinMaiLangSalePutAuditRequestOnline(mContext,ms214SalePutId,false,remark,onSuccess);
                                }
                            });
                        }
                    }).setPositiveButton(TextUtils.getString(R.string.c1006), null).show();
        }
    }

    /**
     * Sends the audit and, on a clean result, mirrors it into the local table, so the local record
     * shows the new status without a reload.
     */
    private static void invokeApiJinMaiLangSalePutAuditRequestOnline(@NonNull final Context mContext, @NonNull final String ms214SalePutId, final boolean hadPass, String remark, @Nullable final Runnable onSuccess) {
        // A build flag picks which of two interface names is called; both share this listener and
        // the same request parameters.
        AsyncGetInterface<InnerResponseEntity> asyncGetInterface = new AsyncGetInterface<>(mContext, BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? "JML.SalePut.Audit" : "JinMaiLang.SalePut.Audit", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity entity) throws Exception {
                // A null entity is treated as a network failure. No failure branch writes anything
                // locally, so a retry starts from the same state.
                if (entity == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (entity.ResultCode == 500) {
                    LogEx.w("JML.SalePut.Audit", "ResultCode == 500", JsonUtils.toJson(entity));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                } else if (entity.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), entity.Message);
                } else {
                    MS214_SalePutEntity.DAO dao = new MS214_SalePutEntity.DAO(mContext);
                    // The record is read by the same ID that was sent and is expected to be
                    // present in the local table.
                    MS214_SalePutEntity mainEntity = dao.getItemById(ms214SalePutId);
                    // Same mapping as the request parameter: true gives "02", false gives "03".
                    mainEntity.setStatusKey(hadPass?"02":"03");
                    mainEntity.setAuditDate(VSfaInnerClock.getCurrentDateTime4DB());
                    // Auditor account, person ID and name all come from the last login entity, and
                    // the audit time comes from the app's inner clock.
                    mainEntity.setAuditAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                    mainEntity.setAuditPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                    mainEntity.setAuditPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                    mainEntity.setAuditRemark(remark);
                    dao.save(mainEntity);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1271));
                    // onSuccess is optional and runs only after the save.
                    if(onSuccess != null){
                        onSuccess.run();
                    }
                }
            }
        }, InnerResponseEntity.class);

        // The remark is the empty string for approval, so the server always receives all three
        // parameters.
        asyncGetInterface.addRequestParams("SalePut", ms214SalePutId)
                .addRequestParams("Status", hadPass?"02":"03")
                .addRequestParams("Remark", remark);
        // Message shown while the request runs.
        asyncGetInterface.setDialogMessage("执行中...");
        asyncGetInterface.execute();
    }

    /**
     * Builds and shows the remark dialog and hands the typed text to onRemark when Done is
     * pressed; the other button closes it and keeps the draft for next time.
     */
    private static void invokeApiJinMaiLangSalePutAuditWhenOnNoPass(@NonNull final Context context, final Runnable1<String> onRemark) {
        final InnerCache cache = new InnerCache();
        View v_remark = LayoutInflater.from(context).inflate(R.layout.jml_xlsbsh_no_pass_remark, null);
        final EditText txvOnNoPassRemark = (EditText)v_remark.findViewById(android.R.id.input);
        // Restores the draft; the getter defaults to "", so a first use starts empty.
        txvOnNoPassRemark.setText(cache.getLastInputText());
        txvOnNoPassRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the whole text to the cache, so the draft survives the
                // dialog being dismissed.
                cache.setLastInputText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        List<String> inputHistoryList = cache.getLastInputTextHistoryList();
        if(inputHistoryList == null){
            inputHistoryList = new ArrayList<>();
        }
        // Index 0 holds a prompt row rather than a past remark, so history entries sit at
        // positions 1 and up.
        inputHistoryList.add(0,"点击可选择历史输入过的原因");


        Spinner spinner = (Spinner) v_remark.findViewById(R.id.spinner);
        spinner.setAdapter(new BaseAdapterEx3<String>(context, android.R.layout.simple_spinner_dropdown_item, inputHistoryList) {
            @Override
            public void convertView(ViewHolder holder, String item) {
                holder.getTextView( android.R.id.text1).setText(item);
            }
        });
        // Preselects the prompt without animation before the listener is attached.
        spinner.setSelection(0,false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped so the prompt text never enters the remark, including when
                // the spinner reports its initial selection.
                if(position > 0) {
                    // Appends rather than replaces: with "late " typed and "no photo" picked, the
                    // remark becomes "late no photo".
                    txvOnNoPassRemark.getText().append((String)parent.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Not cancelable, so the dialog closes only through its buttons.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(TextUtils.getString(R.string.j1041)).setView(v_remark)
                .setNegativeButton(TextUtils.getString(R.string.label_done), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface arg0, int arg1) {
                        // History is read again from the cache rather than reusing the list given
                        // to the spinner.
                        List<String> inputHistoryList = cache.getLastInputTextHistoryList();
                        if(inputHistoryList == null){
                            inputHistoryList = new ArrayList<>();
                        }
                        // The final text goes to the end of the list with no check for duplicates
                        // or empty text, so pressing Done on an empty box adds an empty entry.
                        inputHistoryList.add(txvOnNoPassRemark.getText().toString());
                        cache.setLastInputTextHistoryList(inputHistoryList);
                        // The draft is cleared only here, so closing without Done leaves it in
                        // place.
                        cache.setLastInputText("");
                        // onRemark receives the text as typed, including an empty string.
                        if(onRemark != null){
                            onRemark.run(txvOnNoPassRemark.getText().toString());
                        }
                    }
                }).setPositiveButton(TextUtils.getString(R.string.c1006), null).show();
    }

    /**
     * Response type for the audit call; the listener reads its ResultCode, Message and error
     * check, inherited from AsyncBaseEntity.
     */
    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    protected static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {
    }

    /**
     * Draft and history storage for the remark dialog, under the name "JMLXLSBSH"; each setter
     * calls commit right after writing.
     */
    private static class InnerCache extends BaseState {
        public InnerCache() {
            super("JMLXLSBSH");
        }

        public String getLastInputText() {
            return getString("LastInputText", "");
        }

        public void setLastInputText(String value) {
            putString("LastInputText", value).commit();
        }

        @Nullable
        public List<String> getLastInputTextHistoryList() {
            // Returns null when no history has been stored yet; callers replace null with a new
            // list.
            return getStringList("LastInputTextHistoryList");
        }

        public void setLastInputTextHistoryList(List<String> value) {
            putStringList("LastInputTextHistoryList", value).commit();
        }
    }
}
