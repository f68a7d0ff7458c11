/*
 * Shows the current cycle's routes in a list and sends the user on to the screens that add or
 * review them. getRouteList fills mRouteInfoEntityList from Route.Route.GetRouteList and keeps the
 * cycle id that comes with it. The add button and each row pass that id on. The add screen and the
 * review screens all start with request code 211, and a RESULT_OK that comes back under that code
 * reloads the list. A failed request opens a shared dialog that either retries the load or closes
 * the screen.
 */
package net.fentalio.vsfa.v112v.routemanage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.ButtonEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v112v.routemanage.adapter.RouteInfoAdapter;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteInfoEntity;

//Route.Route.GetRouteList
public class RouteListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * One final list, cleared and refilled in place by getRouteList rather than replaced, after
     * which the adapter is asked to refresh.
     */
    private final List<RouteInfoEntity.Routes> mRouteInfoEntityList = new ArrayList<>();
    private RouteInfoAdapter mAdapter;
    /**
     * Cycle id from the last successful load. It stays null until a load succeeds, and it is sent
     * as the CycleID extra to the add screen and the review screens.
     */
    private String mCycleID;
    /**
     * Built on the first network failure and reused after that, so later failures show the same
     * dialog instead of creating new ones.
     */
    private AlertDialog mNetErrorDialog;

    /**
     * Loads the routes for the list. A null response opens the retry dialog, and a server error
     * only shows its message. A null or empty route list clears the rows already shown, and the
     * cycle id is still updated.
     */
    private void getRouteList() {
        new AsyncGetInterface<>(this, "Route.Route.GetRouteList",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseRouteInfo>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseRouteInfo response) {
                        if (response == null) {
                            showNetErrorDialog();
                            return;
                        } else if (response.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(response.Message);
                            return;
                        }

                        List<RouteInfoEntity.Routes> routesList = response.Data.getRoutes();
                        mRouteInfoEntityList.clear();
                        if(routesList != null){
                            mRouteInfoEntityList.addAll(routesList);
                        }
                        mAdapter.refresh();

                        mCycleID = response.Data.getCycleID();
                    }
                }, AsyncResponseRouteInfo.class).execute();
    }

    /**
     * Binds the generic response wrapper to RouteInfoEntity, so AsyncGetInterface gets a concrete
     * class to build the response from.
     */
    private static class AsyncResponseRouteInfo extends AsyncBaseEntity<RouteInfoEntity> {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 211 is the request code for both the add screen and the review screens, so a successful
        // return from any of them reloads the routes. A cancelled return leaves the list as it is.
        if(requestCode == 211 && resultCode == Activity.RESULT_OK){
            getRouteList();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRight) {
            // Passes the current cycle id, which is still null if no load has succeeded yet.
            Intent i = new Intent(mContext, RouteApplyActivity.class);
            i.putExtra("CycleID", mCycleID);
            startActivityForResult(i, 211);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);

        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(R.string.text_label_RouteManage);

        ImageButtonEx btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));

        ButtonEx btnRight = (ButtonEx) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight.setText(R.string.text_label_AddRoute);

        LinearLayout ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        ListViewEx listView = (ListViewEx) findViewById(R.id.lvRoute);
        // The empty-state layout is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(ll_empty);

        getRouteList();

        mAdapter = new RouteInfoAdapter(this,mRouteInfoEntityList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the clicked route from the adapter by position and forwards its ids and name under
        // the extra keys the review screens read.
        RouteInfoEntity.Routes routes = mAdapter.getItem(i);
        String routeID = routes.getRouteID();
        String ChangeID = routes.getRouteChangeID();
        String routeIDName = routes.getRouteName();
        Intent intent = new Intent();
        intent.putExtra("CycleID", mCycleID);
        intent.putExtra("RouteID", routeID);
        intent.putExtra("RouteChangeID", ChangeID);
        intent.putExtra("RouteIDName",routeIDName);
        // Status "01" opens the first review screen, and every other value, null included, opens
        // the 0203 screen. Calling equals on the literal means a null status does not throw.
        if("01".equals(routes.getStatus())){
            intent.setClass(mContext,RouteReview4Status01Activity.class);
        }else intent.setClass(mContext,RouteReview4Status0203Activity.class);

        // Uses the same request code as the add button, so a review screen that ends with
        // RESULT_OK triggers a reload.
        startActivityForResult(intent, 211);
    }

    private void showNetErrorDialog() {
        if (mNetErrorDialog == null) {
            // Not cancelable, so the back key cannot dismiss it and the user must pick either
            // retry or cancel.
            mNetErrorDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(R.string.label_Net_error_info_message)
                    .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Retries the same load, and another failure shows this dialog again.
                            getRouteList();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Cancel closes the whole screen, not just the dialog.
                            finish();
                        }
                    })
                    .create();
        }
        mNetErrorDialog.show();
    }

}
