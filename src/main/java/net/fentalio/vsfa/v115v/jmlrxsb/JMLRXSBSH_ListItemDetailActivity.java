/*
 * Review detail screen for one sale-put record; it reuses the parent detail activity and turns its
 * two right-hand buttons into approve and reject actions. Approve asks for confirmation and then
 * calls the server. Reject asks for confirmation, opens a remark dialog whose draft and history
 * are kept in an InnerCache, and sends that remark. On a successful audit the screen returns
 * RESULT_OK and closes.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;

public class JMLRXSBSH_ListItemDetailActivity extends JMLRXSB_ListItemDetailActivity {

    /**
     * Sends the audit for mMainEntity as a JSON body with SalePut, Status and Remark, where Status
     * is "02" for approval and "03" for rejection.
     */
    private void invokeWebApi(boolean hadPass, String remark) {
        JsonObject data = new JsonObject();
        data.addProperty("SalePut", mMainEntity.getTID());
        data.addProperty("Status", hadPass ? "02" : "03");
        data.addProperty("Remark", remark);

        // The JSON body is passed to the constructor instead of being added as request parameters,
        // and the interface name is fixed.
        AsyncGetInterface<InnerResponseEntity> asyncGetInterface = new AsyncGetInterface<>(this, "JML.DayCoin.Audit", data, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity entity) throws Exception {
                // A network failure only shows a toast and keeps the screen open, so the user can
                // try again.
                if (entity == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (entity.ResultCode == 500) {
                    LogEx.w("JML.DayCoin.Audit", "ResultCode == 500", JsonUtils.toJson(entity));
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_ServerError));
                    finish();
                } else if (entity.isResultHadError()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), entity.Message);
                } else {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1271));
                    // RESULT_OK is set before finish so the list that started this screen with
                    // code 7791 receives it.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, InnerResponseEntity.class);
        asyncGetInterface.setDialogMessage("执行中...");
        asyncGetInterface.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BtnRRight1 becomes the approve button; approval always sends an empty remark.
        Button button = (Button) findViewById(R.id.BtnRRight1);
        button.setText("通过");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action sits on the negative button; the positive button has no listener and
                // only dismisses.
                new AlertDialog.Builder(mContext).setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.j1044)).setMessage(TextUtils.getString(R.string.f1052))
                        .setNegativeButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface arg0, int arg1) {
                                invokeWebApi(true, "");
                            }
                        }).setPositiveButton(TextUtils.getString(R.string.c1006), null).show();
            }
        });

        // BtnRRight2 becomes the reject button. The remark dialog is built inside the confirmation
        // handler, so it is created fresh on each rejection.
        Button button2 = (Button) findViewById(R.id.BtnRRight2);
        button2.setText("不通过");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext).setCancelable(true)
                        .setTitle(TextUtils.getString(R.string.j1000)).setMessage(TextUtils.getString(R.string.f1046))
                        .setNegativeButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface arg0, int arg1) {
                                // A new InnerCache per dialog reads the stored draft and history.
                                final InnerCache cache = new InnerCache();
                                View v_remark = LayoutInflater.from(mContext).inflate(R.layout.jml_rxsb_sh_no_pass_remark, null);
                                final EditText txvOnNoPassRemark = (EditText) v_remark.findViewById(android.R.id.input);
                                // Restores the unsaved draft, or "" when there is none.
                                txvOnNoPassRemark.setText(cache.getLastInputText());
                                txvOnNoPassRemark.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // Saves each change, so closing without Done keeps the
                                        // draft for the next rejection.
                                        cache.setLastInputText(s.toString());
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });

                                List<String> inputHistoryList = cache.getLastInputTextHistoryList();
                                if (inputHistoryList == null) {
                                    inputHistoryList = new ArrayList<>();
                                }
                                // Prompt row at index 0; real history starts at index 1.
                                inputHistoryList.add(0, "点击可选择历史输入过的原因");


                                Spinner spinner = (Spinner) v_remark.findViewById(R.id.spinner);
                                spinner.setAdapter(new BaseAdapterEx3<String>(mContext, android.R.layout.simple_spinner_dropdown_item, inputHistoryList) {
                                    @Override
                                    public void convertView(ViewHolder holder, String item) {
                                        holder.getTextView(android.R.id.text1).setText(item);
                                    }
                                });
                                // Selects the prompt without animation before the listener is
                                // attached.
                                spinner.setSelection(0, false);
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Position 0 never appends, so the prompt text stays out
                                        // of the remark.
                                        if (position > 0) {
                                            // Appends the picked remark to what is typed: "broken
                                            // " plus "wrong count" gives "broken wrong count".
                                            txvOnNoPassRemark.getText().append((String) parent.getItemAtPosition(position));
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                                // Not cancelable, so the dialog closes only through Done or the
                                // dismiss-only positive button.
                                new AlertDialog.Builder(mContext).setCancelable(false)
                                        .setTitle(TextUtils.getString(R.string.j1041)).setView(v_remark)
                                        .setNegativeButton(TextUtils.getString(R.string.label_done), new OnNoRepeatDialogClickListener() {
                                            @Override
                                            public void onClickEx(DialogInterface arg0, int arg1) {
                                                // History is read again from the cache, then the
                                                // final remark is added at the end with no check for
                                                // duplicates or empty text.
                                                List<String> inputHistoryList = cache.getLastInputTextHistoryList();
                                                if (inputHistoryList == null) {
                                                    inputHistoryList = new ArrayList<>();
                                                }
                                                inputHistoryList.add(txvOnNoPassRemark.getText().toString());
                                                cache.setLastInputTextHistoryList(inputHistoryList);
                                                // The draft is cleared before sending, so the next
                                                // rejection starts empty even if this request fails.
                                                cache.setLastInputText("");
                                                // The remark is sent as typed, including empty text.
                                                invokeWebApi(false, txvOnNoPassRemark.getText().toString());
                                            }
                                        }).setPositiveButton(TextUtils.getString(R.string.c1006), null).show();
                            }
                        }).setPositiveButton(TextUtils.getString(R.string.c1006), null).show();
            }
        });
    }
    /**
     * Draft and history store under the name "JMLRXSBSH"; setters commit at once, and the history
     * getter returns null until a list has been stored.
     */
    private class InnerCache extends BaseState {
        public InnerCache() {
            super("JMLRXSBSH");
        }

        public String getLastInputText() {
            return getString("LastInputText", "");
        }

        public void setLastInputText(String value) {
            putString("LastInputText", value).commit();
        }

        @Nullable
        public List<String> getLastInputTextHistoryList() {
            return getStringList("LastInputTextHistoryList");
        }

        public void setLastInputTextHistoryList(List<String> value) {
            putStringList("LastInputTextHistoryList", value).commit();
        }
    }
}
