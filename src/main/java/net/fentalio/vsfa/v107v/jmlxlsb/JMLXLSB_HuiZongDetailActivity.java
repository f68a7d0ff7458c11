/*
 * Shows one organisation picked on the summary screen and lets the user submit it as a summary to
 * the remote interface "JML.SalePut.Create". The caller serialises the Org to JSON in an intent
 * extra, and initData parses it back into the ID, name, formatted totals and one list row per
 * product. initView binds those fields to the title, list and total views, so initData has to run
 * first. A confirmed submit that comes back with result code zero returns RESULT_OK to the caller
 * and closes the screen.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class JMLXLSB_HuiZongDetailActivity extends VSfaBaseActivity2 {

    /**
     * Intent extra key: startForResult writes the selected Org here as JSON and initData reads it
     * back.
     */
    private static final String EXTRA_KEY_STR_ARG_JSON = "ORG.JSON";
    private String mSelectedOrgId;
    private String mSelectedOrgName;
    /**
     * Both totals are formatted once by NumberUtils.getPrice in initData and shown as plain text
     * by initView.
     */
    private String mTotalAmount;
    private String mTotalFenCheng;

    /**
     * The Org travels as a JSON string, so it only needs to be serialisable by JsonUtils, not
     * Parcelable; requestCode comes back to the caller's onActivityResult.
     */
    public static void startForResult(Activity activity, int requestCode, JMLXLSB_HuiZongActivity.Org selectedOrg) {
        Intent intent = new Intent(activity, JMLXLSB_HuiZongDetailActivity.class);
        intent.putExtra(EXTRA_KEY_STR_ARG_JSON, JsonUtils.toJson(selectedOrg));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Backs the list adapter; it is filled once in initData, and being final, the adapter made in
     * initView keeps this same instance.
     */
    @NonNull
    private final List<OrderDetailActivity_JML_XLSB.InnerItemViewEntity> mOrderDetailItemViewEntityList = new ArrayList<>();

    @NonNull
    private List<OrderDetailActivity_JML_XLSB.InnerItemViewEntity> getOrderDetailItemViewEntityList() {
        return mOrderDetailItemViewEntityList;
    }

    private String getSelectedOrgId() {
        return mSelectedOrgId;
    }
    private String getSelectedOrgName() {
        return mSelectedOrgName;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initData() {

        // No null check follows, so the extra must have been set by startForResult and must
        // include ProList.
        JMLXLSB_HuiZongActivity.Org orgArg = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_ARG_JSON), JMLXLSB_HuiZongActivity.Org.class);

        mSelectedOrgId = orgArg.OrgID;
        mSelectedOrgName = orgArg.OrgName;
        mTotalAmount = NumberUtils.getPrice(orgArg.SaleAmount);
        mTotalFenCheng = NumberUtils.getPrice(orgArg.TCAmount);

        // Each product becomes one row that fills only the small-unit fields and sets isHadSmall,
        // so count, price and unit all go into the small-unit slots.
        for (JMLXLSB_HuiZongActivity.Pro pro : orgArg.ProList){
            OrderDetailActivity_JML_XLSB.InnerItemViewEntity viewEntity = new OrderDetailActivity_JML_XLSB.InnerItemViewEntity();

            viewEntity.SKU = pro.ProductID;
            viewEntity.Name = pro.ProductName;
            viewEntity.isHadSmall = true;
            viewEntity.SmallCount = NumberUtils.getInt(pro.Count);
            viewEntity.SmallPrice = NumberUtils.getPrice(pro.StandardPrice);
            viewEntity.SmallUnit = TextUtils.valueOfNoNull(pro.ProductUnit);

            // Per-product TCAmount, formatted like the org-level TCAmount shown as mTotalFenCheng.
            viewEntity.TiCheng = NumberUtils.getPrice(pro.TCAmount);

            mOrderDetailItemViewEntityList.add(viewEntity);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initView() {
        setContentView(R.layout.jml_xlsb_huizong_detail);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        // The title is the summary label followed by the org name in parentheses, for example
        // "label(OrgName)".
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_xlsb_huizong), getSelectedOrgName()));

        // The padding keeps the title text clear of the left and right buttons. A single line with
        // MARQUEE and a repeat limit of -1 scrolls a long name without end, and the focus flags
        // are set because a marquee only runs on a focused or selected TextView.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(68), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRight = (Button)findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_sure);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation first; only the button labelled 确认 calls invokeWebApi,
                // while the other has a null listener and just closes the dialog.
                new AlertDialog.Builder(JMLXLSB_HuiZongDetailActivity.this)
                        .setCancelable(true)
                        .setTitle(null)
                        .setMessage("确认汇总当前销量?")
                        .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                invokeWebApi(); //提交
                            }
                        })//negativeButton 确定
                        .setPositiveButton("取消", null)
                        .show();
            }
        });

        ListView listView = (ListView) findViewById(android.R.id.list);
        // Reuses the order detail screen's row adapter, built on the base context, over the list
        // filled in initData.
        listView.setAdapter(new OrderDetailActivity_JML_XLSB.InnerAdapter(getBaseContext(), getOrderDetailItemViewEntityList()));

        getTextView(R.id.txvTotalAmount).setText(mTotalAmount);
        getTextView(R.id.txvFenChengAmount).setText(mTotalFenCheng);
    }

    /**
     * Sends a request whose Parameters hold only OrgID, plus domain, account and person IDs taken
     * from the logged-in user, and runs it asynchronously behind a progress dialog.
     */
    private void invokeWebApi() {

        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("OrgID", getSelectedOrgId());

        AsyncGetInterface.RequestParams requestParams = new AsyncGetInterface.RequestParams();
        requestParams.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestParams.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestParams.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requestParams.Parameters = jsonObject;

        AsyncGetInterface<JMLXLSB_ListItemDetailActivity.InnerResponseEntity> agi = new AsyncGetInterface<>(this, "JML.SalePut.Create", requestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLXLSB_ListItemDetailActivity.InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLXLSB_ListItemDetailActivity.InnerResponseEntity result) throws Exception {
                // A null result shows a retry toast and leaves the screen open. A non-zero
                // ResultCode is logged and shown in a message box titled with "#" and the code,
                // for example "#5". Only code 0 sets RESULT_OK and finishes.
                if (result == null) {
                    ToastEx.makeTextAndShowLong("没有获取到相关信息.请稍后重试");
                    return;
                } else if (result.ResultCode >= 100 || result.ResultCode != 0) {//错误提醒
                    LogEx.w("JML.SalePut.List", JsonUtils.toJson(result));
                    MessageUtils.showOkMessageBox(JMLXLSB_HuiZongDetailActivity.this, "#" + result.ResultCode, result.Message);
                } else {//正常
                    ToastEx.makeTextAndShowLong("汇总成功!");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, JMLXLSB_ListItemDetailActivity.InnerResponseEntity.class);
        // Text shown in the progress dialog while the call runs.
        agi.setDialogMessage("汇总中...");
        agi.execute();
    }
}
