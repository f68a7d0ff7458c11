/*
 * Review screen for routes whose status is not "01", built on BaseRouteDetailActivity and reached
 * from the route list. It shows the route name read-only and turns the add-customer button into a
 * link to the route change web page. It titles the screen with the route-review label and offers
 * an edit button that opens RouteApplyActivity with this screen's extras. Its customer request
 * loads only the used customers and then reloads mWebLayout. The static read-mode helper is shared
 * with RouteReview4Status01Activity.
 */
package net.fentalio.vsfa.v112v.routemanage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class RouteReview4Status0203Activity extends BaseRouteDetailActivity {
    /**
     * Puts a route detail header into view mode. The name field becomes read-only and loses its
     * background, and the add-customer button is restyled as a secondary button that opens a web
     * page for the route change. The web page address is built on each click from the two ids
     * captured here; a null id is appended as the text "null".
     */
    public static void initView_RouteNameAndActionBar_ReadMode(TextView edtRouteName, Button btnAddCustomer, final String routeChangeID, final String routeID, final BaseActivity context) {
        ViewUtils.makeEditTextReadOnly(edtRouteName);
        edtRouteName.setBackgroundResource(0);
        btnAddCustomer.setText(TextUtils.getString(R.string.z2049));
        btnAddCustomer.setTextColor(ResourceUtils.getColor(R.color.other_button_text_color_selector_secondary));
        btnAddCustomer.setBackgroundResource(R.drawable.other_button_bg_selector_secondary);
        btnAddCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String _putRouteChangeID = routeChangeID;
                String url = ServerConfig.getWebServiceUrl("/H5/Module/RouteChangeList/index.html", null);
                url += "&RouteChangeID=" + _putRouteChangeID;
                String _putRouteID = routeID;
                // The ids are appended as plain text. For example, change id 7 and route id 3 add
                // "&RouteChangeID=7&RouteID=3" to the returned address.
                url += "&RouteID=" + _putRouteID;
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", url);
                // Started with plain startActivity, so returning from the web page triggers no
                // result handling here.
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        // Clears the drag hint text once the base layout is built.
        txvDragTips.setText(null);
    }

    @Override
    protected void initView_RouteNameAndActionBar() {
        super.initView_RouteNameAndActionBar();
        // Called after the base setup, so these settings are the last ones applied to the name
        // field and the button.
        initView_RouteNameAndActionBar_ReadMode(edtRouteName, btnAddCustomer, mRouteChangeID, mRouteID, mContext);
    }

    @Override
    @NonNull
    protected CharSequence initView_TitleBar_getTitle() {
        // Unlike the 01 screen, the title is just the route-review label with the route name, not
        // nested in another format string.
        return getString(R.string.label_text_RouteReview, mRouteIDName);
    }

    @Override
    protected void initView_TitleBar_initButtonRight(Button btnRight) {
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.label_edit);
    }

    @Override
    protected void onSaveClick() {
        Intent intent = new Intent(mContext,RouteApplyActivity.class);
        intent.putExtras(getIntent());
        startActivityForResult(intent,new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Same rule as the 01 screen: only RESULT_OK is passed back, and this screen then
                // finishes so the route list reloads.
                if(resultCode != Activity.RESULT_OK)return;
                setResult(resultCode,data);
                finish();
            }
        });
    }

    @Override
    protected void requestCustomerListOnline() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("RouteID", mRouteID);
        jsonObject.addProperty("RouteChangeID", mRouteChangeID);
        // Sends the same fields as the 01 screen, ReadOnly included.
        jsonObject.addProperty("ReadOnly", "1");

        new AsyncGetInterface<>(this, "Route.Route.GetCustomerList", jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseRouteCustomer>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseRouteCustomer response) {
                        if (response == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        } else if (response.isResultHadError()) {
                            ToastEx.makeTextAndShowLong(response.Message);
                            return;
                        }

                        // Only the used list is refreshed here, and this request does not touch
                        // any original-customer list.
                        mCustomerListUsed.clear();
                        List<RouteCustomerEntity.RouteCustomers> routeCustomerEntitiesUsed = response.Data.getUseCustomers();
                        if(routeCustomerEntitiesUsed != null && !routeCustomerEntitiesUsed.isEmpty()) {
                            mCustomerListUsed.addAll(routeCustomerEntitiesUsed);
                            for (RouteCustomerEntity.RouteCustomers customerBean : mCustomerListUsed) {
                                customerBean.setOnlyShow(true);
                            }
                        }

                        txvCustomerUsedCount.setText(TextUtils.valueOfNoNull(mCustomerListUsed.size()));
                        mAdapter.notifyDataSetChanged();
                        // A fix may have loaded the map page before this list came.
                        mWebLayout.reload();
                    }
                }, AsyncResponseRouteCustomer.class).execute();
    }
    /**
     * Left empty, so this screen adds no drag handling to the customer list.
     */
    @Override
    protected void initView_ViewPager_getPageList_getCustomerListView_EnableDrag(final RecyclerView mRouteStoreList) {}

}
