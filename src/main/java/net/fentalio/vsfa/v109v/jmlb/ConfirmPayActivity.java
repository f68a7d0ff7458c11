/*
 * Shows a six-digit PIN pad that checks a pay password with the server and, once it is accepted,
 * stores a coin exchange application locally and queues it for upload. onCreate reads the
 * application header, its photo list and, only when the "TAG" extra is 2, its detail list from
 * JSON intent extras, then routes every key press to onClick. Each digit fills the next of six
 * boxes, counted by tag. Filling the sixth box makes setTextContent join the boxes into password
 * and send the verification request. onAsyncGetInterfaceCompleted handles the result: on success
 * it calls save with the returned serial number and opens ExchangeListActivity; on errors it
 * clears the pad.
 */
package net.fentalio.vsfa.v109v.jmlb;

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

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v109v.jmlb.entity.ConfirmPayRequest;
import net.fentalio.vsfa.v109v.jmlb.entity.ConfirmPayResponse;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS81_CoinApplyPicsEntity;
import net.fentalio.vsfa.v109v.jmlb.table.TS82_CoinApplyDetailEntity;

public class ConfirmPayActivity extends VSfaBaseActivity implements View.OnClickListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ConfirmPayResponse> {
    private final static String url = "JML.Coin.VerifyPassword";
    /**
     * Appended to the configured server host and port to build the statement page URL.
     */
    private final static String h5url = "/DisclaimerPage.html";
    private TextViewEx jmlcoin_confirm_pay1;
    private TextViewEx jmlcoin_confirm_pay2;
    private TextViewEx jmlcoin_confirm_pay3;
    private TextViewEx jmlcoin_confirm_pay4;
    private TextViewEx jmlcoin_confirm_pay5;
    private TextViewEx jmlcoin_confirm_pay6;
    /**
     * Number of digits entered. Digit keys raise it before checking the bound, so extra presses
     * after the sixth can push it above 6 without changing any box.
     */
    private int tag = 0;
    /**
     * Built from the six boxes when the sixth digit is entered, and read by getRequestBody.
     */
    private String password;
    private MS203_CoinApplyEntity mMS203_coinApplyEntity;
    private List<TS81_CoinApplyPicsEntity> mTS81_coinApplyPicsEntities;
    private List<TS82_CoinApplyDetailEntity> mTS82_coinApplyDetailEntities;
    /**
     * Taken from the "TAG" extra. Only the value 2 makes onCreate load the detail list and save
     * store and upload it.
     */
    private int FragmentTag = 0;


    /**
     * Resetting tag to 0 makes the next digit land in the first box again.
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

    private ConfirmPayRequest getRequestBody() {
        ConfirmPayRequest request = new ConfirmPayRequest();
        request.setAccountID(VSfaApplication.getInstance().getLoginEntity().getAccountID());
        request.setDomainID(VSfaApplication.getInstance().getLoginEntity().getDomainID());
        request.setPersonID(VSfaApplication.getInstance().getLoginEntity().getPersonID());

        ConfirmPayRequest.ParametersBean bean = new ConfirmPayRequest.ParametersBean();
        bean.setPassword(password);
        request.setParameters(bean);
        return request;
    }

    /**
     * Joins the six boxes in order, so boxes holding 1, 2, 3, 4, 5 and 6 give "123456". An empty
     * box adds nothing.
     */
    private String getTextContent() {
        String content1 = jmlcoin_confirm_pay1.getText().toString().trim();
        String content2 = jmlcoin_confirm_pay2.getText().toString().trim();
        String content3 = jmlcoin_confirm_pay3.getText().toString().trim();
        String content4 = jmlcoin_confirm_pay4.getText().toString().trim();
        String content5 = jmlcoin_confirm_pay5.getText().toString().trim();
        String content6 = jmlcoin_confirm_pay6.getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        sb.append(content1).append(content2).append(content3).append(content4).append(content5).append(content6);
        return sb.toString();
    }

    @Override
    public void onAsyncGetInterfaceCompleted(@Nullable ConfirmPayResponse response) throws Exception {
        if (response == null) {
            ToastEx.makeTextAndShowLong("网络异常没有获取到相关信息请稍后重试");
            return;
        }
        if (response.ResultCode == 0) {
            ToastEx.show("申请兑换成功");
            // The local records are saved before leaving the screen, using the serial number from
            // the response data as the application's serial number.
            save(response.Data.getSerialNumber());
            Intent intent = new Intent(ConfirmPayActivity.this, ExchangeListActivity.class);
            // If ExchangeListActivity is already in the back stack, the activities above it are
            // removed, so the user lands on the existing list.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (response.ResultCode == 403) {
            MessageUtils.showOkMessageBox(this, "信息", "密码错误，请重新输入");
            clearTextViews();
        } else if (response.ResultCode == 405) {       //初始密码，不能直接兑换
            // The pad is cleared first, so the user re-enters the PIN after changing the password.
            // The positive button opens ChangePayPasswordActivity with request code 8000.
            clearTextViews();
            AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmPayActivity.this);
            builder.setTitle("信息");
            builder.setMessage("输入的密码为初始密码，请修改支付密码后再试");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(ConfirmPayActivity.this, ChangePayPasswordActivity.class);
                    ConfirmPayActivity.this.startActivityForResult(intent, 8000);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (response.ResultCode == 500) {
            ToastEx.show("处理失败");
            clearTextViews();
        } else if (response.ResultCode >= 100) {
            // Any other code of 100 or above shows the server's message and clears the pad; codes
            // from 1 to 99 and negative codes leave the pad as it is.
            MessageUtils.showOkMessageBox(this, "信息", response.Message);
            clearTextViews();
        }

    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK with an intent whose target class is
        // ApplyforExchangeActivity.
        Intent intent = new Intent();
        intent.setClass(ConfirmPayActivity.this, ApplyforExchangeActivity.class);
        this.setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.jmlcoin_confirmPay_statement:
                ServerConfig config = new ServerConfig(this);
                String str = config.getServerHostIP() + ":" + config.getServerHostPort();
                String serverid = "http://" + str + h5url;
                Intent intent = new Intent(this, JMLCoinStatementActivity.class);
                intent.putExtra("URL", serverid);
                startActivityForResult(intent, 5000);
                break;
            case R.id.jmlcoin_confirm_num0:
                // Every digit key follows the same pattern: raise tag, then fill box number tag
                // only while it is 6 or less. Reaching 6 submits through setTextContent.
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "0");
                }
                break;
            case R.id.jmlcoin_confirm_num1:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "1");
                }
                break;
            case R.id.jmlcoin_confirm_num2:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "2");
                }
                break;
            case R.id.jmlcoin_confirm_num3:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "3");
                }
                break;
            case R.id.jmlcoin_confirm_num4:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "4");
                }
                break;
            case R.id.jmlcoin_confirm_num5:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "5");
                }
                break;
            case R.id.jmlcoin_confirm_num6:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "6");
                }
                break;
            case R.id.jmlcoin_confirm_num7:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "7");
                }
                break;
            case R.id.jmlcoin_confirm_num8:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "8");
                }
                break;
            case R.id.jmlcoin_confirm_num9:
                tag = tag + 1;
                if (tag <= 6) {
                    setTextContent(tag, "9");
                }
                break;
            case R.id.jmlcoin_confirm_num_back:
                // At 6 or above, including counts inflated by extra presses, box six is cleared
                // and tag drops to 5. Otherwise box number tag is cleared and tag drops by one, so
                // tag 3 clears box three and becomes 2. At tag 0, setTextContent matches no box
                // and tag stays 0.
                if (tag >= 6) {
                    jmlcoin_confirm_pay6.setText("");
                    tag = 5;
                } else {
                    setTextContent(tag, "");
                    if (tag >= 1) {
                        tag = tag - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pay);
        // Intent extras are read before the views are bound. A missing "TAG" extra gives 0, so no
        // detail list is loaded.
        FragmentTag = getIntent().getIntExtra("TAG", 0);
        String ms203 = getIntent().getStringExtra("ms203_coinApplyEntity");
        mMS203_coinApplyEntity = JsonUtils.fromJson(ms203, MS203_CoinApplyEntity.class);    //获取兑换基本信息

        mTS81_coinApplyPicsEntities = JsonUtils.fromJson(getIntent().getStringExtra("ts81list"), new TypeToken<List<TS81_CoinApplyPicsEntity>>() {
        }.getType());

        // Starts as an empty list so the field is never left unset when FragmentTag is not 2.
        mTS82_coinApplyDetailEntities = new ArrayList<>();
        if (FragmentTag == 2) {
            mTS82_coinApplyDetailEntities = JsonUtils.fromJson(getIntent().getStringExtra("ts82list"), new TypeToken<List<TS82_CoinApplyDetailEntity>>() {
            }.getType());
        }

        getImageButton(R.id.btnLeft).setOnClickListener(this);
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_confirmPay_title);
        // Shows the exchange amount from the "ExchangeCoin" extra, formatted by
        // NumberUtils.getPrice; it defaults to 0.0.
        getTextView(R.id.jmlcoin_confirm_pay).setText(NumberUtils.getPrice(getIntent().getDoubleExtra("ExchangeCoin", 0.0)));
        jmlcoin_confirm_pay1 = findViewById(R.id.jmlcoin_confirm_pay1);
        jmlcoin_confirm_pay2 = findViewById(R.id.jmlcoin_confirm_pay2);
        jmlcoin_confirm_pay3 = findViewById(R.id.jmlcoin_confirm_pay3);
        jmlcoin_confirm_pay4 = findViewById(R.id.jmlcoin_confirm_pay4);
        jmlcoin_confirm_pay5 = findViewById(R.id.jmlcoin_confirm_pay5);
        jmlcoin_confirm_pay6 = findViewById(R.id.jmlcoin_confirm_pay6);

        getButton(R.id.jmlcoin_confirm_num1).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num2).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num3).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num4).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num5).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num6).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num7).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num8).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num9).setOnClickListener(this);
        getButton(R.id.jmlcoin_confirm_num0).setOnClickListener(this);
        getImageView(R.id.jmlcoin_confirm_num_back).setOnClickListener(this);

        // Underlines the statement text so it reads as a link; clicking it is handled in onClick.
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        getTextView(R.id.jmlcoin_confirmPay_statement).getPaint().setAntiAlias(true);
        getTextView(R.id.jmlcoin_confirmPay_statement).setOnClickListener(this);
    }

    /**
     * The header, photo and detail records are queued for upload under one random group id. Photo
     * uploads use the key formed by that id plus "photo" and the type "CoinApplyPhoto". The two
     * services start only after every record is queued.
     */
    private void save(String serialNumber) {
        mMS203_coinApplyEntity.setApplySerialNumber(serialNumber);
        final String reqPicGroupId = RandomUtils.getRrandomUUID();
        final String reqPicType = "CoinApplyPhoto";
        final String reqPicKey = reqPicGroupId + "photo";
        //MS203
        new MS203_CoinApplyEntity.MS203_Dao(ConfirmPayActivity.this).save(mMS203_coinApplyEntity);         //保存基本信息
        SyncTaskManager.createUploadData(reqPicGroupId, "MS203_CoinApply", mMS203_coinApplyEntity.getTID());  //同步基本信息

        //TS81
        new TS81_CoinApplyPicsEntity.DAO(this).save(mTS81_coinApplyPicsEntities);        //保存兑换审批照片信息
        SyncTaskManager.createUploadData(reqPicGroupId, "TS81_CoinApplyPics", "TID", mTS81_coinApplyPicsEntities);
        //同步照片
        SyncTaskManager.createUploadImage(reqPicKey, "ApplyPicURL", mTS81_coinApplyPicsEntities);

        //TS82
        if (FragmentTag == 2) {
            new TS82_CoinApplyDetailEntity.DAO(this).save(mTS82_coinApplyDetailEntities);      //保存申请兑换商品明细
            // Detail rows are saved and queued only when FragmentTag is 2, matching the only case
            // in which onCreate loaded them.
            SyncTaskManager.createUploadData(ConfirmPayActivity.this, reqPicGroupId, "TS82_CoinApplyDetail", "TID", mTS82_coinApplyDetailEntities);

        }
        // Both services are started with the same type, key and group id that were used to queue
        // the records above.
        SyncService.startUploadImageService(ConfirmPayActivity.this, reqPicType, reqPicKey);
        SyncService.startUploadDataService(ConfirmPayActivity.this, "CoinApply", reqPicGroupId);
    }


    /**
     * Writes content into box number digit; values outside 1 to 6 match no case and change
     * nothing. Case 6 also submits the PIN.
     */
    private void setTextContent(int digit, String content) {
        switch (digit) {
            case 1:
                jmlcoin_confirm_pay1.setText(content);
                break;
            case 2:
                jmlcoin_confirm_pay2.setText(content);
                break;
            case 3:
                jmlcoin_confirm_pay3.setText(content);
                break;
            case 4:
                jmlcoin_confirm_pay4.setText(content);
                break;
            case 5:
                jmlcoin_confirm_pay5.setText(content);
                break;
            case 6:
                jmlcoin_confirm_pay6.setText(content);
                password = getTextContent();
                // With no network, the sixth digit stays in place and tag stays 6, so a backspace
                // clears box six and the next digit submits again.
                if (!NetUtils.checkNetworkIsAvailable(this)) {
                    ToastEx.show(R.string.info_NoNetAvailable);
                    return;
                }

                AsyncGetInterface<ConfirmPayResponse> agi = new AsyncGetInterface<>(this, url, getRequestBody(), this, ConfirmPayResponse.class);
                agi.setDialogMessage("验证中...");
                agi.execute();
                break;
        }
    }

}
