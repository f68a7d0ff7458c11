/*
 * Creates a route for a cycle: the user names it, picks customers, and commits it to the server.
 * Route.Route.GetCustomerList fills two lists, the candidate list held here and the used list from
 * the base class. Pressing add-customer writes both lists into RouteCustomerState and opens
 * RouteAllCustomerActivity with request code 201, and the customers it returns are appended to the
 * used list. Saving checks that there are customers and a name that is not blank. When the lessee
 * sets a route-name regex, it also checks that the whole name matches that regex, and only then
 * sends Route.Route.SaveRoute.
 */
package net.fentalio.vsfa.v112v.routemanage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class RouteApplyActivity extends BaseRouteDetailActivity {
    /**
     * Intent extra key for the cycle ID, which is sent as CycleID in both server calls.
     */
    public static final String EXTRA_KEY_STR_CYCLE_ID = "CycleID";
    /**
     * Replaced only when the server returns a non-empty customer list; otherwise the earlier
     * contents stay.
     */
    private final List<RouteCustomerEntity.RouteCustomers> mCustomerListTotal = new ArrayList<>(); //可选的全部的客户列表
    private String mCycleID;

    @Override
    protected void initData() {
        super.initData();

        // Clears the shared RouteCustomer state on entry, so lists stored by an earlier use do not
        // reach the picker.
        new RouteCustomerState().clear();

        Intent intent = getIntent();
        if (intent != null) {
            mCycleID = intent.getStringExtra(EXTRA_KEY_STR_CYCLE_ID);
        }
    }

    @Override
    protected void initView_RouteNameAndActionBar() {
        super.initView_RouteNameAndActionBar();
        // The name field shows the rule tip as its hint only when the tip is not blank.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CM01_LesseeCM.getRouteNameRuleTip())) {
            edtRouteName.setHint(CM01_LesseeCM.getRouteNameRuleTip());
        }
        findViewById(R.id.btnAddCustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteCustomerState routeCustomerState = new RouteCustomerState();
                // The picker reads both lists from RouteCustomerState rather than from the Intent,
                // so they must be written before startActivityForResult.
                routeCustomerState.setCustomerListTotal(mCustomerListTotal);
                routeCustomerState.setCustomerListUsed(mCustomerListUsed);
                Intent intent = new Intent(mContext, RouteAllCustomerActivity.class);
                startActivityForResult(intent, 201);
            }
        });
    }

    @Override
    protected CharSequence initView_TitleBar_getTitle() {
        return getString(R.string.label_text_RouteApply);
    }

    @Override
    protected void initView_TitleBar_initButtonRight(Button btnRight) {
        btnRight.setText(R.string.label_commit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 is the request code used when starting RouteAllCustomerActivity.
        if (requestCode == 201 && resultCode == RESULT_OK) {
            if (data != null) {
                List<RouteCustomerEntity.RouteCustomers> addCustomerList = data.getParcelableArrayListExtra("selectCustomer");

                // A missing or empty result leaves the used list, the map and the count unchanged.
                if (addCustomerList == null || addCustomerList.isEmpty()) {
                    return;
                }
                // Picks are appended with no duplicate check here; the picker already left out IDs
                // in the used list. For example, 3 used plus 2 picked makes the count show 5.
                mCustomerListUsed.addAll(addCustomerList);
                mAdapter.notifyDataSetChanged();
                mWebLayout.reload();
                txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(mCustomerListUsed.size()));
            }
        }
    }


    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.label_warning_infomation);
        alertDialog.setMessage(R.string.info_route_exit_infomation);
        alertDialog.setNegativeButton(R.string.answer_no, null);
        alertDialog.setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                RouteApplyActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so a bad rule is reported as soon as the screen opens.
        onCreate_CheckIsValidRouteRuleConfig();
    }

    private void onCreate_CheckIsValidRouteRuleConfig() {
        // A blank regex means no name rule, so there is nothing to check.
        String regex = CM01_LesseeCM.getRouteNameRuleRegex();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(regex)) {
            //不需要检查合法性
            return;
        }
        String tip = CM01_LesseeCM.getRouteNameRuleTip();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tip)) {
            LogEx.w("路线名称规则的提示语为空", "routeNameRuleTip=", tip);
            // A regex with a blank tip is reported before the regex is even compiled, because the
            // tip is the only message a rejected name would get.
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1149),
                    TextUtils.getString(R.string.h1167),
                    true);
            return;
        }
        try {
            // Compiled only to test its syntax; the pattern is compiled again when saving.
            Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            LogEx.w("无效的线路名称规则", "routeNameRuleRegex=", regex, e);
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1061),
                    TextUtils.getString(R.string.h1166) + CM01_LesseeCM.getRouteNameRuleRegex(),
                    false);
        }
    }

    @Override
    protected void onSaveClick() {
        // Checks run in order (customers present, name not blank, name rule), and the first
        // failure shows its message and stops the save.
        if (mCustomerListUsed.isEmpty()) {
            ToastEx.show(getString(R.string.label_text_SelectCustomerZero));
            return;
        }
        String routeName = edtRouteName.getText().toString();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(routeName)) {
            ToastEx.show(getString(R.string.label_text_RouteNameNull));
            return;
        }

        if (onSave_isInvalidRouteName(routeName)) {
            return;
        }

        save2server(routeName);
    }

    private boolean onSave_isInvalidRouteName(String routeName) {
        String regex = CM01_LesseeCM.getRouteNameRuleRegex();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(regex)) {
            //不需要检查合法性
            return false;
        }
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(routeName);
            // matches() needs the whole name to fit. For example, the rule [A-Z]{2}[0-9]+ accepts
            // "AB12" but rejects "xAB12".
            boolean matches = matcher.matches();
            if (matches) {
                return false;
            } else {
                // On a rejected name, the lessee's tip is shown as the reason.
                ToastEx.show(CM01_LesseeCM.getRouteNameRuleTip());
                return true;
            }
        } catch (PatternSyntaxException e) {
            LogEx.w("无效的线路名称规则", "routeNameRuleRegex=", regex, e);
            MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1061),
                    TextUtils.getString(R.string.h1166) + CM01_LesseeCM.getRouteNameRuleRegex(), false);
            // An invalid regex blocks saving as well as showing the error box.
            return true;
        }
    }

    @Override
    protected void requestCustomerListOnline() {
        JsonObject rpcParamater = new JsonObject();
        rpcParamater.addProperty("CycleID", mCycleID);
        rpcParamater.addProperty("RouteID", mRouteID);
        rpcParamater.addProperty("RouteChangeID", mRouteChangeID);
        AsyncGetInterface<AsyncResponseRouteCustomer> asyncGet = new AsyncGetInterface<>(this, "Route.Route.GetCustomerList", rpcParamater, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseRouteCustomer>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseRouteCustomer response) {
                // A null response is treated as a network failure, and neither list changes.
                if (response == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (response.isResultHadError()) {
                    ToastEx.makeTextAndShowLong(response.Message);
                } else {
                    // The used list is replaced, not merged, so any customers added locally before
                    // this reply are dropped.
                    mCustomerListUsed.clear();
                    List<RouteCustomerEntity.RouteCustomers> mOldCustomerListUsed = response.Data.getUseCustomers();
                    if (mOldCustomerListUsed != null && !mOldCustomerListUsed.isEmpty()) {
                        mCustomerListUsed.addAll(mOldCustomerListUsed);
                    }

                    List<RouteCustomerEntity.RouteCustomers> customers = response.Data.getCustomers();
                    // An empty or missing customer list from the server keeps the earlier
                    // candidates.
                    if (customers != null && !customers.isEmpty()) {
                        mCustomerListTotal.clear();
                        mCustomerListTotal.addAll(customers);
                    }
                    txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(mCustomerListUsed.size()));
                    mAdapter.notifyDataSetChanged();
                    // A fix may have loaded the map page before this list came.
                    mWebLayout.reload();
                }
            }
        }, AsyncResponseRouteCustomer.class);
        asyncGet.execute();
    }

    private void save2server(String routeName) {

        // IDs are sent in the same order as the used list.
        List<String> customerIDs = new LinkedList<>();

        //选中的列表
        for (RouteCustomerEntity.RouteCustomers customers : mCustomerListUsed) {
            customerIDs.add(customers.getCustomerID());
        }

        JsonObject rpcParamater = new JsonObject();
        rpcParamater.addProperty("CycleID", mCycleID);
        rpcParamater.addProperty("RouteID", mRouteID);
        rpcParamater.addProperty("RouteChangeID", mRouteChangeID);
        rpcParamater.addProperty("RouteName", routeName);
        // Sent as a JSON array of ID strings.
        rpcParamater.add("CustomerIDs", JsonUtils.getGson().toJsonTree(customerIDs));
        AsyncGetInterface<AsyncBaseEntity> asyncGet = new AsyncGetInterface<>(this, "Route.Route.SaveRoute", rpcParamater, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncBaseEntity>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncBaseEntity response) {
                if (response == null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                } else if (response.isResultHadError()) {
                    MessageUtils.showErrorMessageBox(mContext, getString(R.string.label_warning_infomation), response.Message, false);
                } else if (!response.isResultHadError()) {
                    // Only a reply without an error closes the screen with RESULT_OK; on an error
                    // the dialog shows and the user stays on the screen.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, AsyncBaseEntity.class);
        asyncGet.execute();
    }
}
