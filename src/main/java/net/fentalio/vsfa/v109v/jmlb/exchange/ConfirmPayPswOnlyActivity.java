/*
 * A six-digit payment password pad that verifies the password with the server. Digit buttons fill
 * six TextViewEx boxes in order, tracked by the shared counter tag, and the back button clears
 * them from the end. When a digit lands in box 6, setTextContent joins the six boxes and sends
 * them as the "Password" parameter of the "JML.Coin.VerifyPassword" call through
 * AsyncGetInterface. onAsyncGetInterfaceCompleted then either returns RESULT_OK and finishes, or
 * shows a message and resets the boxes for another try.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v109v.jmlb.entity.ConfirmPayResponse;
import net.fentalio.vsfa.v109v.jmlb.setting.ChangePayPasswordActivity;

/**
 * 纯密码验证
 */
public class ConfirmPayPswOnlyActivity extends VSfaBaseActivity implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ConfirmPayResponse> {

    /**
     * The six digit boxes, numbered 1 to 6 in entry order; setTextContent and getTextContent both
     * rely on this numbering.
     */
    private TextViewEx jmlcoin_confirm_pay1;
    private TextViewEx jmlcoin_confirm_pay2;
    private TextViewEx jmlcoin_confirm_pay3;
    private TextViewEx jmlcoin_confirm_pay4;
    private TextViewEx jmlcoin_confirm_pay5;
    private TextViewEx jmlcoin_confirm_pay6;

    /**
     * Counts presses rather than filled boxes: a digit press pre-increments it, so it equals the
     * 1-based box just filled, but extra presses after the sixth push it to 7, 8 and beyond
     * without writing anything.
     */
    private int tag = 0;
    private static final String url = "JML.Coin.VerifyPassword";
    /**
     * Holds the last joined six-digit string sent for verification.
     */
    private String password;

    /**
     * Resets entry so the next digit goes to box 1 again; every failure branch of the response
     * callback calls it.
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
     * Each box holds at most one character, so the joined length counts the filled boxes, which is
     * what the length check in setTextContent relies on.
     */
    private String getTextContent() {
        return jmlcoin_confirm_pay1.getText().toString().trim() +
                jmlcoin_confirm_pay2.getText().toString().trim() +
                jmlcoin_confirm_pay3.getText().toString().trim() +
                jmlcoin_confirm_pay4.getText().toString().trim() +
                jmlcoin_confirm_pay5.getText().toString().trim() +
                jmlcoin_confirm_pay6.getText().toString().trim();
    }

    /**
     * Gets the result of the verification request started in setTextContent; a null response is
     * reported as a network error and leaves the boxes filled.
     */
    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ConfirmPayResponse r) throws Exception {
        if (r == null) {
            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
        } else if (!r.isResultHadError()) {
            ToastEx.show(TextUtils.getString(R.string.p1184));
            // Tells the calling activity that the password was accepted before this screen closes.
            this.setResult(Activity.RESULT_OK);
            this.finish();
        } else if (r.ResultCode == 403) {
            MessageUtils.showOkMessageBox(mActivity,
                    TextUtils.getString(R.string.label_message), TextUtils.getString(R.string.h1191));
            clearTextViews();
        } else if (r.ResultCode == 405) {
            // Boxes are cleared before the dialog opens, so cancelling it leaves an empty pad
            // ready for a new attempt.
            clearTextViews();
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(TextUtils.getString(R.string.label_message));
            builder.setMessage(TextUtils.getString(R.string.f1061));
            builder.setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(mActivity, ChangePayPasswordActivity.class);
                    // Started for a result with request code 8000 so this screen stays underneath.
                    startActivityForResult(intent, 8000);
                }
            });
            builder.setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (r.ResultCode == 500) {
            ToastEx.show(TextUtils.getString(R.string.p1163));
            clearTextViews();
        } else {
            clearTextViews();
            MessageUtils.showOkMessageBox(mActivity, TextUtils.getString(R.string.label_message), r.Message);
        }
    }

    /**
     * Each digit branch writes only while the pre-incremented tag is at most 6, e.g. tag 0 plus a
     * press of "1" gives tag 1 and box 1 shows "1"; at tag 6 further presses write nothing, so box
     * 6 is never overwritten.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.jmlcoin_confirm_num1) {
            if (++tag <= 6) {
                setTextContent(tag, "1");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num2) {
            if (++tag <= 6) {
                setTextContent(tag, "2");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num3) {
            if (++tag <= 6) {
                setTextContent(tag, "3");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num4) {
            if (++tag <= 6) {
                setTextContent(tag, "4");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num5) {
            if (++tag <= 6) {
                setTextContent(tag, "5");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num6) {
            if (++tag <= 6) {
                setTextContent(tag, "6");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num7) {
            if (++tag <= 6) {
                setTextContent(tag, "7");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num8) {
            if (++tag <= 6) {
                setTextContent(tag, "8");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num9) {
            if (++tag <= 6) {
                setTextContent(tag, "9");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num0) {
            if (++tag <= 6) {
                setTextContent(tag, "0");
            }
        } else if (v.getId() == R.id.jmlcoin_confirm_num_back) {
            // Because extra presses can leave tag above 6, this branch clears box 6 and sets tag
            // to 5 directly, e.g. tag 8 becomes 5 after one back press instead of 7.
            if (tag >= 6) {
                setTextContent(6, "");
                tag = 5;
            } else {
                // At tag 0 this calls setTextContent(0, ""), which hits the default case and does
                // nothing, and tag stays at 0.
                setTextContent(tag, "");
                if (tag >= 1) {
                    tag--;
                }
            }
        } else if (v.getId() == R.id.jmlcoin_confirmPay_statement) {
            // Opens the disclaimer page in WebActivity, passing the service URL under the "url"
            // extra with request code 5000.
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Pay/DisclaimerPage.html",""));
            startActivityForResult(intent, 5000);
        } else if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        }
    }

    /**
     * Wires every button to onClick through OnNoRepeatClickListener and stores the six box
     * references that the other methods use, so it must run before any click arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay);
        getImageButton(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.jmlcoin_confirmPay_tip));
        // INVISIBLE hides these two views but keeps their space in the layout, unlike GONE.
        getView(R.id.lbl_jmlcoin_confirm_pay).setVisibility(View.INVISIBLE);
        getView(R.id.jmlcoin_confirm_pay).setVisibility(View.INVISIBLE);
        jmlcoin_confirm_pay1 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay1);
        jmlcoin_confirm_pay2 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay2);
        jmlcoin_confirm_pay3 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay3);
        jmlcoin_confirm_pay4 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay4);
        jmlcoin_confirm_pay5 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay5);
        jmlcoin_confirm_pay6 = (TextViewEx) findViewById(R.id.jmlcoin_confirm_pay6);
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
        // setFlags replaces every paint flag, including anti-aliasing, which is why the next line
        // turns anti-aliasing back on.
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setAntiAlias(true);
        getTextView(R.id.jmlcoin_confirmPay_statement).setOnClickListener(new OnNoRepeatClickListener(this));
        // An invisible view gets no touch events, so the click listener set above stays inactive
        // while this stays hidden.
        getTextView(R.id.jmlcoin_confirmPay_statement).setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the string into box i, where i runs from 1 to 6 and other values are ignored; only a
     * non-empty write to box 6 goes on to send the request.
     */
    private void setTextContent(int i, String string) {
        switch (i) {
            case 1:
                jmlcoin_confirm_pay1.setText(string);
                break;
            case 2:
                jmlcoin_confirm_pay2.setText(string);
                break;
            case 3:
                jmlcoin_confirm_pay3.setText(string);
                break;
            case 4:
                jmlcoin_confirm_pay4.setText(string);
                break;
            case 5:
                jmlcoin_confirm_pay5.setText(string);
                break;
            case 6:
                jmlcoin_confirm_pay6.setText(string);
                // A back press clearing box 6 passes "" and stops here, so no request is sent.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(string)) {
                    return;
                }
                password = getTextContent();
                // Stops the request if any earlier box is still empty, since the joined text is
                // then shorter than 6.
                if (password.length() != 6) {
                    return;
                }
                // With no network the method returns without clearing, so all six digits stay and
                // the user must press back before another digit can trigger a retry.
                if (!NetUtils.checkNetworkIsAvailable(this)) {
                    ToastEx.show(R.string.info_NoNetAvailable);
                    return;
                }
                // The activity is the completion listener, so the parsed ConfirmPayResponse comes
                // back through onAsyncGetInterfaceCompleted.
                AsyncGetInterface<ConfirmPayResponse> asyncGetInterface = new AsyncGetInterface<ConfirmPayResponse>(this,
                        url, ConfirmPayPswOnlyActivity.this, ConfirmPayResponse.class);
                asyncGetInterface.addRequestParams("Password", password);
                // Sets the text of the progress dialog shown while the request is running.
                asyncGetInterface.setDialogMessage("验证中...");
                asyncGetInterface.execute();
                break;
            default:
                break;
        }
    }
}
