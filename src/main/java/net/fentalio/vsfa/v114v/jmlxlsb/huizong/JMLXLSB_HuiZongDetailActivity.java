/*
 * Shows one organisation's products and totals, and submits that organisation's sales summary.
 * startForResult passes the Org as JSON in an extra. initData parses it into the org id, name,
 * formatted totals and one row entity per product. initView binds these to the title, the totals
 * and a list adapter. The sure button asks for confirmation before invokeWebApi sends the org id
 * to "JML.SalePut.Create". On success the screen returns RESULT_OK, which the list screen uses to
 * remove the org or to close.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.huizong;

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
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v114v.jmlxlsb.dandian.OrderDetailActivity_JML_XLSB;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListItemDetailActivity;

public class JMLXLSB_HuiZongDetailActivity extends VSfaBaseActivity2 {
    /**
     * The extra key under which startForResult stores the Org JSON and initData reads it back.
     */
    private static final String EXTRA_KEY_STR_ARG_JSON = "ORG.JSON";

    public static void startForResult(Activity activity, int requestCode, JMLXLSB_HuiZongActivity.Org org) {
        Intent intent = new Intent(activity,  JMLXLSB_HuiZongDetailActivity.class);
        intent.putExtra(EXTRA_KEY_STR_ARG_JSON, JsonUtils.toJson(org));
        activity.startActivityForResult(intent, requestCode);
    }
    /**
     * Filled in initData, and this same list object is what initView passes to the adapter.
     */
    private final List<OrderDetailActivity_JML_XLSB.InnerItemViewEntity> mOrderDetailItemViewEntityList = new ArrayList<>();
    private @NonNull List<OrderDetailActivity_JML_XLSB.InnerItemViewEntity> getOrderDetailItemViewEntityList() {
        return mOrderDetailItemViewEntityList;
    }

    private String mSelectedOrgId;
    private String mSelectedOrgName;
    /**
     * Formatted total sales amount and total commission, set in initData and shown in initView.
     */
    private String mTotalAmount;
    private String mTotalFenCheng;
    private String getSelectedOrgId() {
        return mSelectedOrgId;
    }
    private String getSelectedOrgName() {
        return mSelectedOrgName;
    }
    @Override
    protected void initData() {
        // Expects the extra written by startForResult, whose field names match Org.
        JMLXLSB_HuiZongActivity.Org org = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_KEY_STR_ARG_JSON),JMLXLSB_HuiZongActivity.Org.class);
        mSelectedOrgId = org.OrgID;
        mSelectedOrgName = org.OrgName;
        mTotalAmount = NumberFormatUtils.getPrice(org.SaleAmount);
        mTotalFenCheng = NumberFormatUtils.getPrice(org.TCAmount);

        // Each product becomes one row that uses only the small-unit fields. ProList must be
        // present in the JSON for the loop to run.
        for (JMLXLSB_HuiZongActivity.Pro productEntity : org.ProList) {
            OrderDetailActivity_JML_XLSB.InnerItemViewEntity innerItemViewEntity = new OrderDetailActivity_JML_XLSB.InnerItemViewEntity();
            innerItemViewEntity.SKU = productEntity.ProductID;
            innerItemViewEntity.Name = productEntity.ProductName;
            innerItemViewEntity.isHadSmall = true;
            // Count is read as an int and StandardPrice becomes the unit price shown for the row.
            innerItemViewEntity.SmallCount = NumberFormatUtils.getInt(productEntity.Count);
            innerItemViewEntity.SmallPrice = NumberFormatUtils.getPrice(productEntity.StandardPrice);
            innerItemViewEntity.SmallUnit = TextUtils.valueOfNoNull(productEntity.ProductUnit);
            innerItemViewEntity.TiCheng = NumberFormatUtils.getPrice(productEntity.TCAmount);
            mOrderDetailItemViewEntityList.add(innerItemViewEntity);
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.jml_xlsb_huizong_detail);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The title reads like "Summary(OrgName)": the summary label followed by the org name in
        // brackets.
        getTextView(R.id.txvTitle).setText(String.format("%s(%s)", getString(R.string.label_work_jml_xlsb_huizong), getSelectedOrgName()));
        // The left padding is 48 dip and the right padding 68 dip.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48), 0, ScreenUtils.dip2px(68), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        // A marquee scrolls only while the TextView is focused, so the title is made focusable as
        // well. A repeat limit of -1 makes it scroll indefinitely.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.label_sure);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button labelled ok, which is set as the negative button, calls
                // invokeWebApi. The cancel button has no listener and just dismisses the dialog.
                new AlertDialog.Builder(JMLXLSB_HuiZongDetailActivity.this)
                        .setCancelable(true)
                        .setTitle(null)
                        .setMessage(TextUtils.getString(R.string.f1048))
                        .setNegativeButton(TextUtils.getString(R.string.label_ok), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                invokeWebApi();
                            }
                        })
                        .setPositiveButton(TextUtils.getString(R.string.label_cancel),null).show();
            }
        });

        ListView lstList = (ListView) findViewById(android.R.id.list);
        // The adapter receives the list built in initData.
        lstList.setAdapter(new OrderDetailActivity_JML_XLSB.InnerAdapter(getBaseContext(), getOrderDetailItemViewEntityList()));

        // Totals come from the org-level amounts passed in the extra; they are not summed from the
        // product rows.
        getTextView(R.id.txvTotalAmount).setText(mTotalAmount);
        getTextView(R.id.txvFenChengAmount).setText(mTotalFenCheng);
    }

    /**
     * The request carries only the selected OrgID, and the reply is parsed with the response type
     * of the list item detail screen.
     */
    private void invokeWebApi() {
        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("OrgID", getSelectedOrgId());
        AsyncGetInterface<JMLXLSB_ListItemDetailActivity.InnerResponseEntity> asyncGetInterface = new AsyncGetInterface<>(JMLXLSB_HuiZongDetailActivity.this, "JML.SalePut.Create", requestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<JMLXLSB_ListItemDetailActivity.InnerResponseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable JMLXLSB_ListItemDetailActivity.InnerResponseEntity entity) throws Exception {
                // A null reply shows the network error toast, and the screen stays open so the
                // user can confirm again.
                if (entity == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    return;
                }
                if (entity.isResultHadError()) {
                    LogEx.w("JML.SalePut.Create", JsonUtils.toJson(entity));
                    MessageUtils.showOkMessageBox(JMLXLSB_HuiZongDetailActivity.this, "#" + entity.ResultCode, entity.Message);
                    return;
                }
                // On success the screen closes with RESULT_OK, so JMLXLSB_HuiZongActivity removes
                // this org or finishes.
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1370));
                setResult(RESULT_OK);
                finish();
            }
        }, JMLXLSB_ListItemDetailActivity.InnerResponseEntity.class);
        // Unlike the org list request, this request shows a progress dialog, with this message.
        asyncGetInterface.setDialogMessage("汇总中...");
        asyncGetInterface.execute();
    }
}
