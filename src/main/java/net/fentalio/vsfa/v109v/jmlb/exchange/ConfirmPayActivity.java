/*
 * Collects a six-digit payment password on an on-screen keypad, verifies it with a server request,
 * and on success stores a coin application locally and queues it for upload. onCreate reads the
 * application, its picture rows and, when the "TAG" extra is 2, its detail rows from JSON intent
 * extras. Digit presses fill six display slots through setTextContent, and filling the sixth slot
 * builds the password and sends the verification request. onAsyncGetInterfaceCompleted either
 * calls save and moves on to the exchange list, or clears the slots and reports the error. The tag
 * field is the shared cursor of filled slots.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v109v.jmlb.entity.ConfirmPayResponse;
import net.fentalio.vsfa.v109v.jmlb.setting.ChangePayPasswordActivity;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS82_CoinApplyDetailEntity;

public class ConfirmPayActivity extends VSfaBaseActivity implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ConfirmPayResponse> {
    private TextViewEx jmlcoin_confirm_pay1;
    private TextViewEx jmlcoin_confirm_pay2;
    private TextViewEx jmlcoin_confirm_pay3;
    private TextViewEx jmlcoin_confirm_pay4;
    private TextViewEx jmlcoin_confirm_pay5;
    private TextViewEx jmlcoin_confirm_pay6;
    /**
     * Count of digits entered, used as the 1-based slot index. Digit presses keep incrementing it
     * past 6 (for example while a request is running), and the back key pulls any value of 6 or
     * more down to 5.
     */
    private int tag = 0;
    private MS203_CoinApplyEntity mMS203_coinApplyEntity;
    private List<TS81_CoinApplyPicsEntity> mTS81CoinApplyPicsEntities;
    private List<TS82_CoinApplyDetailEntity> mTS82CoinApplyDetailEntities;
    /**
     * Copied from the "TAG" extra. The value 2 makes onCreate read and save also handle the detail
     * list.
     */
    private int FragmentTag=0;
    /**
     * 接口名称
     */
    private static final String url = "JML.Coin.VerifyPassword";

    /**
     * Set only when the sixth slot is filled, from the concatenated slot texts.
     */
    private String password;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay);
        FragmentTag =this.getIntent().getIntExtra("TAG",0);
        // Both extras are JSON strings. The picture list needs a TypeToken because Gson cannot
        // recover a generic List element type from a plain Class.
        mMS203_coinApplyEntity = JsonUtils.fromJson(this.getIntent().getStringExtra("ms203_coinApplyEntity"), MS203_CoinApplyEntity.class);
        mTS81CoinApplyPicsEntities = JsonUtils.fromJson(this.getIntent().getStringExtra("ts81list"), new TypeToken<List<TS81_CoinApplyPicsEntity>>(){}.getType());
        // Stays this empty list unless FragmentTag is 2; save ignores it in that case.
        mTS82CoinApplyDetailEntities=new ArrayList<>();
        if(FragmentTag==2){
            mTS82CoinApplyDetailEntities = JsonUtils.fromJson(this.getIntent().getStringExtra("ts82list"), new TypeToken<List<TS82_CoinApplyDetailEntity>>(){}.getType());
        }
        getImageButton(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_confirmPay_title);
        // Amount comes from the "ExchangeCoin" double extra, defaults to 0, and is formatted by
        // NumberUtils.getPrice.
        getTextView(R.id.jmlcoin_confirm_pay).setText(NumberUtils.getPrice(getIntent().getDoubleExtra("ExchangeCoin",0)));
        jmlcoin_confirm_pay1 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay1);
        jmlcoin_confirm_pay2 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay2);
        jmlcoin_confirm_pay3 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay3);
        jmlcoin_confirm_pay4 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay4);
        jmlcoin_confirm_pay5 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay5);
        jmlcoin_confirm_pay6 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay6);
        // Every keypad button, the back image and the title back button are routed to this
        // activity's onClick.
        getButton(R.id.jmlcoin_confirm_num1).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num2).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num3).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num4).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num5).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num6).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num7).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num8).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num9).setOnClickListener(new OnNoRepeatClickListener(this));
        getButton(R.id.jmlcoin_confirm_num0).setOnClickListener(new OnNoRepeatClickListener(this));
        getImageView(R.id.jmlcoin_confirm_num_back).setOnClickListener(new OnNoRepeatClickListener(this));
        // Paint.setFlags replaces the whole flag set with underline only, so anti-aliasing has to
        // be switched back on in the next line.
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setAntiAlias(true);
        getTextView(R.id.jmlcoin_confirmPay_statement).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.jmlcoin_confirmPay_statement).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // A digit press advances tag first and then writes into slot tag only if it is at most 6.
        // For example, tag 3 then pressing 7 gives tag 4 and slot 4 shows "7"; a seventh press
        // only raises tag to 7.
        int i = v.getId();
        if (i == R.id.jmlcoin_confirm_num1) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "1");
            }
        } else if (i == R.id.jmlcoin_confirm_num2) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "2");
            }
        } else if (i == R.id.jmlcoin_confirm_num3) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "3");
            }
        } else if (i == R.id.jmlcoin_confirm_num4) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "4");
            }
        } else if (i == R.id.jmlcoin_confirm_num5) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "5");
            }
        } else if (i == R.id.jmlcoin_confirm_num6) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "6");
            }
        } else if (i == R.id.jmlcoin_confirm_num7) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "7");
            }
        } else if (i == R.id.jmlcoin_confirm_num8) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "8");
            }
        } else if (i == R.id.jmlcoin_confirm_num9) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "9");
            }
        } else if (i == R.id.jmlcoin_confirm_num0) {
            tag++;
            if (tag <= 6) {
                setTextContent(tag, "0");
            }
        } else if (i == R.id.jmlcoin_confirm_num_back) {
            // Backspace clears the last filled slot. Any tag of 6 or more (e.g. 8 after extra
            // presses) clears slot 6 and resets tag to 5. Otherwise slot tag is cleared and tag
            // drops by one but never below 0; with tag 0 the call matches no slot and nothing
            // changes.
            if (tag >= 6) {
                setTextContent(6, "");
                tag = 5;
            } else {
                setTextContent(tag, "");
                if (tag >= 1) {
                    tag--;
                }
            }
        }else if(i == R.id.jmlcoin_confirmPay_statement){
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Pay/DisclaimerPage.html", ""));
            startActivityForResult(intent, 5000);
        }else if (i == R.id.btnLeft) {
            // Goes through onBackPressed so the result intent is set before finishing.
            onBackPressed();
        }
    }

    /**
     * Writes one digit slot. Indexes 1 to 5 only set text, index 6 also starts verification, and
     * any other index does nothing.
     */
    private void setTextContent(int index, String textContent) {
        switch (index) {
            case 1:
                jmlcoin_confirm_pay1.setText(textContent);
                break;
            case 2:
                jmlcoin_confirm_pay2.setText(textContent);
                break;
            case 3:
                jmlcoin_confirm_pay3.setText(textContent);
                break;
            case 4:
                jmlcoin_confirm_pay4.setText(textContent);
                break;
            case 5:
                jmlcoin_confirm_pay5.setText(textContent);
                break;
            case 6:
                jmlcoin_confirm_pay6.setText(textContent);
                // A backspace on slot 6 passes an empty string, so clearing that slot never sends
                // a request.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(textContent)) {
                    break;
                }
                // Trimmed slot texts are joined in order. If any earlier slot were blank, the
                // length would be under 6 and no request is made.
                password = getTextContent();
                if (password.length() != 6) {
                    break;
                }
                // With no network the slots stay filled and tag stays at 6, so the user has to
                // delete a digit and retype it to retry.
                if (!NetUtils.checkNetworkIsAvailable(this)) {
                    ToastEx.show(R.string.info_NoNetAvailable);
                    break;
                }
                // This activity is the completion listener, so the server reply arrives in
                // onAsyncGetInterfaceCompleted.
                new AsyncGetInterface<>(this, url, this, ConfirmPayResponse.class)
                        .addRequestParams("Password", password)
                        .setDialogMessage("验证中...")
                        .execute();
                break;
        }
    }

    /**
     * Joins slots 1 to 6 in display order, trimming each one; e.g. slots 1,2,3,4,5,6 give
     * "123456".
     */
    private String getTextContent() {
        return jmlcoin_confirm_pay1.getText().toString().trim() +
                jmlcoin_confirm_pay2.getText().toString().trim() +
                jmlcoin_confirm_pay3.getText().toString().trim() +
                jmlcoin_confirm_pay4.getText().toString().trim() +
                jmlcoin_confirm_pay5.getText().toString().trim() +
                jmlcoin_confirm_pay6.getText().toString().trim();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ConfirmPayResponse response) throws Exception {
        if (null == response) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
            return;
        }
        if (!response.isResultHadError()) {
            // save can throw, and the exception propagates from this method before the success
            // toast and navigation run.
            save(response.Data.getSerialNumber());
            ToastEx.show(TextUtils.getString(R.string.p1431));
            Intent intent =new Intent(this,ExchangeListActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ExchangeListActivity in the task forward
            // and closes the activities above it; this one also finishes itself.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        switch (response.ResultCode) {
            case 403:
                // Code 403 shows a fixed message box from resources rather than the server
                // message.
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), TextUtils.getString(R.string.h1191));
                clearTextViews();
                break;
            case 405:
                // Code 405 clears the slots and offers to open ChangePayPasswordActivity with
                // request code 8000; cancelling only closes the dialog.
                clearTextViews();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(TextUtils.getString(R.string.label_message));
                builder.setMessage(TextUtils.getString(R.string.f1061));
                builder.setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(ConfirmPayActivity.this, ChangePayPasswordActivity.class);
                        ConfirmPayActivity.this.startActivityForResult(intent, 8000);
                    }
                });
                builder.setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case 500:
                ToastEx.show(TextUtils.getString(R.string.p1163));
                clearTextViews();
                break;
            default:
                clearTextViews();
                // Any unlisted error code shows the server's own Message text.
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.label_message), response.Message);
                break;
        }
    }

    /**
     * Resetting tag to 0 makes the next digit land in slot 1.
     */
    private void clearTextViews() {
        jmlcoin_confirm_pay1.setText("");
        jmlcoin_confirm_pay2.setText("");
        jmlcoin_confirm_pay3.setText("");
        jmlcoin_confirm_pay4.setText("");
        jmlcoin_confirm_pay5.setText("");
        jmlcoin_confirm_pay6.setText("");
        tag = 0;
    }

    /**
     * Stores the serial number on the application before persisting, so the saved row and its
     * upload record carry it.
     */
    private void save(String serialNumber) throws Exception{
        mMS203_coinApplyEntity.setApplySerialNumber(serialNumber);
        // One random id groups the application, picture and detail upload records. Image uploads
        // get a separate id made by appending "photo" to it.
        String uploadDataId = RandomUtils.getRrandomUUID();
        String uploadImageId = uploadDataId + "photo";
        // Each table is saved locally first and then registered with SyncTaskManager under the
        // shared id.
        new MS203_CoinApplyEntity.MS203_Dao(this).save(mMS203_coinApplyEntity);
        SyncTaskManager.createUploadData(uploadDataId, "MS203_CoinApply", mMS203_coinApplyEntity.getTID());
        new TS81_CoinApplyPicsEntity.DAO(this).save(mTS81CoinApplyPicsEntities);
        SyncTaskManager.createUploadData(uploadDataId, "TS81_CoinApplyPics", "TID", mTS81CoinApplyPicsEntities);
        SyncTaskManager.createUploadImage(uploadImageId, "ApplyPicURL", mTS81CoinApplyPicsEntities);
        // Matches onCreate: detail rows exist only when FragmentTag is 2.
        if(FragmentTag==2){
            new TS82_CoinApplyDetailEntity.DAO(this).save(mTS82CoinApplyDetailEntities);
            SyncTaskManager.createUploadData(this, uploadDataId, "TS82_CoinApplyDetail", "TID", mTS82CoinApplyDetailEntities);
        }
        // The upload services start last, after every record for both ids is registered.
        SyncService.startUploadImageService(this, "CoinApplyPhoto", uploadImageId);
        SyncService.startUploadDataService(this, "CoinApply", uploadDataId);
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.setClass(this,ApplyforExchangeActivity.class);
        setResult(RESULT_OK,intent);
        finish();
        super.onBackPressed();
    }

}
