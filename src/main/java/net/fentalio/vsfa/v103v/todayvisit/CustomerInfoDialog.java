/*
 * Builds and immediately shows a popup dialog describing one customer picked from a map list. The
 * constructor stores the activity and customer and calls initView, which inflates the
 * customer_item layout, fills its labels from local lookups, sets the distance text, and wires
 * click handlers for the map, the visit-history web page and the watch toggle. Only after all that
 * does it create and show the Dialog. The watch toggle looks up the customer's row in the watching
 * table by customer ID and is-delete flag, then inserts, restores or soft-deletes that row, queues
 * an upload and closes the dialog.
 */
package net.fentalio.vsfa.v103v.todayvisit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.TextViewEx;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemStatus;
import net.fentalio.vsfa.v102v.customer.storelist.CustomersMapListEntity;
import net.fentalio.vsfa.v104v.work.LastVisitState;
import net.fentalio.vsfa.v105v.report.personal.RS96_CustomerFocusEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

/**
 * 已经废弃
 */
@Deprecated
public class CustomerInfoDialog {
    /**
     * Assigned only at the end of initView, so it stays null while the view is being built;
     * dismiss checks for that.
     */
    private Dialog mDialog;
    /**
     * Read again inside every click handler, so each handler sees the customer's values at the
     * moment it runs.
     */
    private CustomersMapListEntity.CustomersEntity mSelectedCustomer;
    private Activity mContext;

    /**
     * Constructing the object already shows the dialog, because initView ends with show(). An
     * Activity is required because its layout inflater and startActivity are both used.
     */
    public CustomerInfoDialog(@NonNull  Activity context, CustomersMapListEntity.CustomersEntity selectedCustomer) {
        mSelectedCustomer = selectedCustomer;
        mContext = context;
        initView();
    }

    /**
     * Fills the distance label with a direction prefix plus the distance. A distance of -1 stands
     * for "no current location or no stored customer coordinate".
     */
    private void convertView_setLocationInfo(TextView tv_location) {
        double distance;
        String location;
        LocationEx currentLocation = mSelectedCustomer.getCurrentLocation();
        double latitude = Utils.obj2double(mSelectedCustomer.getLAT(), 0d);
        double longitude = Utils.obj2double(mSelectedCustomer.getLNG(), 0d);
        // A coordinate equal to 0, including the 0d default that obj2double returns for values it
        // cannot convert, counts as no coordinate.
        boolean noCoord = latitude == 0 || longitude == 0;
        // The arguments are passed with longitude first and latitude second.
        LocationEx tempCoord = new LocationEx(longitude, latitude);
        location = (currentLocation==null||noCoord)?
                "":LocationUtils.getDirection(currentLocation,tempCoord);
        // -1 is the marker that the branch below turns into the unknown-distance text.
        distance = (currentLocation==null||noCoord) ? -1
                : tempCoord.distanceTo(currentLocation);
        tv_location.setVisibility(View.VISIBLE);
        // The GPS-hidden setting takes priority over everything else. INVISIBLE keeps the label's
        // space in the layout while hiding its text.
        if (CM01_LesseeCM.getGPSIsHidden()) {
            tv_location.setVisibility(View.INVISIBLE);
        } else if (distance == -1) {
            tv_location.setText(R.string.label_todayvisit_unknown_distance);
        } else {
            // Above 1000 the value is shown in kilometres to two decimals, so 2345.6 becomes 2.35.
            // Anything up to 1000 is truncated to whole metres, so 999.9 becomes 999.
            if(distance>1000) {
                tv_location.setText(location + MathUtils.round(distance / 1000d,2) + " " + mContext.getString(R.string.label_text_Km));
            }
            else{
                tv_location.setText(location +
                        ((int) distance) + " " + mContext.getString(R.string.label_text_Meter));
            }
        }
    }
    /**
     * Does nothing when initView has not yet created the dialog or the dialog is already hidden.
     */
    public void dismiss(){
        if(mDialog!=null&&mDialog.isShowing()){
            mDialog.dismiss();
        }
    }
    protected void initView() {
        // The view is inflated with no parent, so its size comes from the WRAP_CONTENT params
        // applied when it is set as the dialog content.
        final View convertView = mContext.getLayoutInflater().inflate(R.layout.customer_item, null);
        ((TextView) convertView.findViewById(R.id.tv_visitIsCost)).setVisibility(
                MS174_FeeAgreementEntity.DAO.isHadValidFee(mSelectedCustomer.getCustomerID()) ? View.VISIBLE : View.GONE
        );
        ((TextView) convertView.findViewById(R.id.tv_visitIsAsset)).setVisibility(
                MS184_AssetEntity.DAO.isHadAsset(mSelectedCustomer.getCustomerID()) ? View.VISIBLE : View.GONE
        );
        ((TextView) convertView.findViewById(R.id.txvLabelWater)).setVisibility(View.GONE);

        // The photo is loaded through the customer-image sync helper. The next four labels take
        // slots 0 to 3 of the local list display configuration for this customer.
        SyncServiceDwonCustomerImage.setImage(mContext,
                (ImageView) convertView.findViewById(R.id.imgCustomerPhone),
                mSelectedCustomer.getCustormerImage());

        ((TextView) convertView.findViewById(R.id.txvNumber)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0,mSelectedCustomer.getCustomerID()));
        ((TextView) convertView.findViewById(R.id.txvOwner)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1,mSelectedCustomer.getCustomerID()));
        ((TextView) convertView.findViewById(R.id.txvShopOwner)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2,mSelectedCustomer.getCustomerID()));
        ((TextView) convertView.findViewById(R.id.txvPhone)).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3,mSelectedCustomer.getCustomerID()));
        ((TextView) convertView.findViewById(R.id.txvCustomerName)).setText(mSelectedCustomer.getCustomerName());
        ((TextViewEx) convertView.findViewById(R.id.tv_adress)).setText(TextUtils.valueOfNoNull(mSelectedCustomer.getAddress()));
        convertView_setLocationInfo((TextView)convertView.findViewById(R.id.tv_distance));
        // Passes the stored LNG and LAT exactly as held, including when the distance label reports
        // them as missing.
        convertView.findViewById(R.id.layout_gps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapUtils.showOnePointOnMap(mContext, mSelectedCustomer.getCustomerName(), mSelectedCustomer.getLNG(), mSelectedCustomer.getLAT());
            }
        });

        // The badge reads "visiting" only when this customer is the last visited one and its
        // outline flag equals the stored one; otherwise it reads "needVisit".
        LastVisitState lastVisitState = new LastVisitState();
        String lastCustomerId = lastVisitState.getLastVisitCustomerID();
        boolean isOutLine = lastVisitState.getLastVisitCustomerIsOutLine();
        CustomerListItemStatus customerListItemStatus = new CustomerListItemStatus();
        customerListItemStatus.initView_Status(
                (TextView) convertView.findViewById(R.id.txvStatus),
                mSelectedCustomer.CustomerID,
                mSelectedCustomer.getCustomerID().equals(lastCustomerId) && mSelectedCustomer.isOutLine() == isOutLine ? "visiting" : "needVisit"
        );

        convertView.findViewById(R.id.layoutHistory).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.layoutHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The H5 page URL is built with the customer ID and handed to WebActivity together
                // with a fixed title.
                String url = ServerConfig.getWebServiceUrl("/H5/Module/Mengniu/view.visit.comment.ng.html", mSelectedCustomer.getCustomerID());
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "拜访信息");
                mContext.startActivity(intent);
            }
        });

        initView_AddOrRemoveWatch(convertView);

        // The content uses WRAP_CONTENT in both directions, and a tap outside the dialog cancels
        // it.
        mDialog = new Dialog(mContext,R.style.return_sales_stocksatus_dialog_Style);
        mDialog.setContentView(convertView, new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * A customer counts as watched when the lookup query, given the customer ID and delete flag
     * "0", returns a non-blank TID.
     */
    private void initView_AddOrRemoveWatch(View convertView) {
        convertView.findViewById(R.id.btnWatchIt).setVisibility(View.VISIBLE);

        String remote_watching_customers_tid = DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid,new String[]{mSelectedCustomer.getCustomerID(),"0"});
        boolean isWatchingIt =!TextUtils.isEmptyOrOnlyWhiteSpace(remote_watching_customers_tid);
        ((ImageView) convertView.findViewById(R.id.imgWatchIt)).setImageResource(isWatchingIt? R.drawable.ic_action_btn_remove: R.drawable.ic_action_btn_add);
        TextViewEx txvWatchIt = (TextViewEx) convertView.findViewById(R.id.txvWatchIt);
        // The icon and this text are set once, from the state found when the dialog was built.
        txvWatchIt.setText(TextUtils.getString(isWatchingIt?R.string.s1168:R.string.s1127));
        txvWatchIt.setVisibility(View.VISIBLE);
        txvWatchIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again at click time so the confirmation message matches the
                // database rather than the state captured when the dialog opened.
                boolean isWatchingIt =!TextUtils.isEmptyOrOnlyWhiteSpace(DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid,new String[]{mSelectedCustomer.getCustomerID(),"0"}));
                // The confirmation cannot be dismissed by tapping outside or pressing Back, and
                // "No" simply closes it.
                new AlertDialog.Builder(mContext).setCancelable(false)
                        .setMessage(String.format(TextUtils.getString(isWatchingIt?R.string.info_cancel_watch:R.string.info_ensure_watch), mSelectedCustomer.getCustomerName()))
                        .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                        .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                try {
                                    // Read once more inside the confirm handler, so the chosen
                                    // branch reflects the table at the moment "Yes" is pressed.
                                    String remote_watching_customers_tid = DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid,new String[]{mSelectedCustomer.getCustomerID(),"0"});
                                    if (TextUtils.isEmptyOrOnlyWhiteSpace(remote_watching_customers_tid)) {//添加关注
                                        // Looks for a row previously soft-deleted with flag "1",
                                        // so watching again reuses that TID instead of inserting a
                                        // second row for the customer.
                                        remote_watching_customers_tid = DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid,new String[]{mSelectedCustomer.getCustomerID(),"1"});//查询被删除过的关注数据
                                        if (TextUtils.isEmptyOrOnlyWhiteSpace(remote_watching_customers_tid)) {//数据库表中没有该关注数据，则自动添加
                                            // No row exists at all, so a new one is saved with a
                                            // random UUID as its TID and is-delete set to "0".
                                            RS96_CustomerFocusEntity entity = new RS96_CustomerFocusEntity();
                                            remote_watching_customers_tid = RandomUtils.getRrandomUUID();
                                            entity.setTID(remote_watching_customers_tid);
                                            entity.setIsDelete("0");
                                            entity.setCustomerID(mSelectedCustomer.getCustomerID());
                                            new RS96_CustomerFocusEntity.DAO(mContext).save(entity);
                                        } else {//取出被删除过的关注信息
                                            DBHelper.execSQLByArgs(R.string.sql_update_remote_watching_customer_by_tid, new Object[]{remote_watching_customers_tid, "0"});
                                        }
                                    } else {//取消关注
                                        // Unwatching is a soft delete: the row is kept with flag
                                        // "1", which lets the lookup on the next watch find it
                                        // again.
                                        DBHelper.execSQLByArgs(R.string.sql_update_remote_watching_customer_by_tid, new Object[]{remote_watching_customers_tid, "1"});
                                    }
                                    // In every branch the TID variable now names the affected row.
                                    // An upload record under a fresh row ID is created pointing at
                                    // that TID in RS96_CustomerFocus, and the upload service is
                                    // started for that row ID.
                                    String rowID = RandomUtils.getRrandomUUID();
                                    SyncTaskManager.createUploadData(mContext, rowID, "RS96_CustomerFocus", remote_watching_customers_tid);
                                    SyncService.startUploadDataService(mContext, "WatchingInfo", rowID);
                                } catch (Exception ex) {
                                    // A failure is logged and shown in an error box, and the
                                    // dialog below still closes.
                                    LogEx.e("CustomerListFragment_Planned", "取消添加关注时发生未知异常", ex);
                                    MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1030), String.format(TextUtils.getString(R.string.z1155), ex.toString()), false);
                                }
                                // Closes the info dialog after success or failure; the label is
                                // not refreshed, so the new state appears only in a newly built
                                // dialog.
                                mDialog.dismiss();
                            }
                        }).create().show();
            }
        });
    }
}
