/*
 * Fills the action and info bar shown under each customer row in a list, through static methods
 * that take the row's view holder and the customer. Every entry point ends in the CustomerEntity
 * overload. That overload either hides the whole bar or makes it visible and then runs the section
 * fillers in a fixed order, most of them gated by a CM01_LesseeCM flag. Each section either shows
 * a value read from local tables or entity fields, or wires a click that opens a web page, dialog
 * or activity for that customer. Sections that start as ViewStubs go through
 * convertView_initViewWhenIsViewStub, which stores the inflated view back in the holder so later
 * binds of the recycled row find the real view.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.AutoFlowAdapter;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.QuanMaManager;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS98_VisitSummaryEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v031v.worktemplate.type05.InterfaceDownCustomer4WorkType05;
import net.fentalio.vsfa.v031v.worktemplate.type05.TS99_CustomerCustomTagEntity;
import net.fentalio.vsfa.v102v.customer.CustomerDetailOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v105v.report.personal.RS96_CustomerFocusEntity;
import net.fentalio.vsfa.v110v.vehicle.collectarrear.CollectArrearsAndInventoryActivity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.JML157_AssetEntity;
import net.fentalio.vsfa.v134v.bu.BUManager;
import net.fentalio.vsfa.v134v.bu.BuTagFullListDialog;

/**
 * Stateless helper holding only static methods; the only field is the log tag, so it can be called
 * from any adapter without an instance.
 */
public class CustomerListItemActionOrInfoBar {

    /**
     * Used as the log tag by the BU tag and next-visit sections.
     */
    private static final String TAG = "CustomerListItemOtherKeyInfoBar";

    /**
     * A today-visit row takes two conversions before binding: first to WorkCustomerEntity, then
     * through the overload below to CustomerEntity.
     */
    public static void convertView(@NonNull final Context mContext,
                                   @NonNull final BaseAdapterEx3.ViewHolder holder,
                                   @NonNull final TodayVisitItemEntity entity) {
        convertView(mContext, holder, WorkCustomerEntity.changeCustomer2WorkCustomerEntity(entity));
    }

    /**
     * Converts to CustomerEntity and delegates, so work-template lists and customer lists render
     * the bar through the same code.
     */
    public static void convertView(@NonNull final Context mContext,
                                   @NonNull final BaseAdapterEx3.ViewHolder holder,
                                   @NonNull final WorkCustomerEntity entity) {
        convertView(mContext, holder, entity.changeWorkCustomer2CustomerEntity());
    }

    /**
     * 副服务器的客户在本机没有数据,不显示操作/信息栏
     */
    public static void convertView(@NonNull final Context mContext,
                                   @NonNull final BaseAdapterEx3.ViewHolder holder,
                                   @NonNull final CustomerEntity entity,
                                   boolean isSlaveDomain) {
        // Returning before the three-argument overload means none of the local queries run for
        // this customer, and no section is touched.
        if (isSlaveDomain) {
            hideAllView(holder);
            return;
        }
        convertView(mContext, holder, entity);
    }

    /**
     * Main binder. The all-hidden check runs first, so a customer it matches costs no further
     * queries. Otherwise the container is made visible and the sections are filled in order. BU
     * tags, feedback, web and scan are called unconditionally here, but each decides its own
     * visibility inside.
     */
    public static void convertView(@NonNull final Context mContext,
                                   @NonNull final BaseAdapterEx3.ViewHolder holder,
                                   @NonNull final CustomerEntity entity) {
        final String CustomerID = entity.getTID();
        if (CM01_LesseeCM.isCustomerInfoBarNoNeedAll(CustomerID)) {
            hideAllView(holder);
            return;
        }
        // Needed because a recycled holder may have been hidden by hideAllView on an earlier bind.
        // Without this, every section below would be filled but stay invisible.
        convertView_Init(holder);

        convertView_ShowBuTags(mContext, holder, CustomerID);
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowNewTagsInfo()) {
            convertView_ShowTags(mContext, holder, CustomerID);
        }
        if (CM01_LesseeCM.isNeedShowNextVisitAndType()) {
            convertView_ShowNextVisit(mContext, holder, CustomerID);
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowHistory()) {
            convertView_ShowHistory(mContext, holder, CustomerID);
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowVisitCount()) {
            convertView_ShowVisitCount(mContext, holder, CustomerID,entity.getTenDayVisitCount());
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowHistoryMaxScore()) {
            convertView_ShowHistoryMaxScore(mContext, holder, entity.getMaxScore());
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowTargetScore()){
            convertView_ShowTargetScore(mContext, holder, CustomerID,entity.getTargetScore());
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowMaxMaLi()) {
            convertView_ShowMaxMaLi(mContext, holder, entity.getMaxCodeCount());
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowYuEYuHuo()) {
            convertView_ShowYuEYuHuo(mContext, holder, CustomerID,entity.getCustomerName());
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowAddOrRemoveWatch()) {
            convertView_AddOrRemoveWatch(mContext, holder, entity);
        }
        if (CM01_LesseeCM.isCustomerInfoBarNeedShowCustomerDetail()) {
            convertView_ShowCustomerDetail(mContext, holder, CustomerID);
        }
        // These three go through the ViewStub helper, so when their condition is false they also
        // hide a section that was inflated for an earlier customer on the same holder.
        convertView_Feedback(mContext, holder, CustomerID);
        convertView_Web(mContext, holder, CustomerID);
        convertView_RichScan(mContext, holder, CustomerID);
    }

    /**
     * Only turns on the container; the sections inside keep whatever visibility earlier binds gave
     * them until their own filler runs.
     */
    private static void convertView_Init(@NonNull final BaseAdapterEx3.ViewHolder holder) {
        holder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the tag names of the customer's first BU from BUManager's customer-to-tags map, one
     * per child TextView of layoutList. Clicking the section opens BuTagFullListDialog with the
     * whole entry. Any exception is logged and swallowed, leaving the section as it was.
     */
    private static void convertView_ShowBuTags(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final String CustomerID) {
        try {
            // Returns before the stub helper runs, so with the feature off the section is neither
            // inflated nor hidden.
            if(!BUManager.isEnableSearchAndShowBuTag()){
                return;
            }
            BUManager.BuTagOfCustomer buTagOfCustomer = BUManager.getCustomerIdAndBuTagListMap().get(CustomerID);
            // The section is shown only when the customer has at least one BU. Otherwise it is
            // hidden if it was already inflated, and the method stops here.
            if (!convertView_initViewWhenIsViewStub(buTagOfCustomer != null && !buTagOfCustomer.getBuList().isEmpty(), holder, R.id.layoutBuTags)) {
                return;
            }
            ViewGroup layoutBuTags = (ViewGroup) holder.getView(R.id.layoutBuTags);
            ViewGroup layoutList = layoutBuTags.findViewById(R.id.layoutList);
            View btnShowAll = layoutBuTags.findViewById(R.id.btnShowAll);
            // Guards against an inflated layout that lacks either child; the section then stays
            // visible with its old contents.
            if(layoutList==null || btnShowAll==null){
                return;
            }
            int bgColor = Color.parseColor("#caead3");
            int textColor = ResourceUtils.getColor(R.color.secondary_text);
            int marginLeft = (int)ResourceUtils.getDimension(R.dimen.base_unit_size_quarter);
            Drawable bg = ColorUtils.generateShape(bgColor);
            BUManager.BuTagOfCustomer_BU buTagOfCustomer_bu = (buTagOfCustomer != null && !buTagOfCustomer.getBuList().isEmpty())
                    ?buTagOfCustomer.getBuList().get(0):null;
            // The number of slots is fixed by the layout's children, not by the tag count. With
            // three children and two tags, children 0 and 1 show names and child 2 is set GONE.
            // With five tags, only three show and the rest are reachable through the dialog.
            for(int index=0;index<layoutList.getChildCount();index++){
                View child = layoutList.getChildAt(index);
                if(buTagOfCustomer_bu != null
                        && !buTagOfCustomer_bu.getTags().isEmpty()
                        && index<buTagOfCustomer_bu.getTags().size()){
                    TextView textView = (TextView) child;
                    ViewUtils.setMarginLeft(textView,marginLeft);
                    textView.setSingleLine(true);
                    textView.setText(TextUtils.valueOfNoNull(buTagOfCustomer_bu.getTags().get(index).getTagName()));
                    textView.setTextColor(textColor);
                    // One drawable instance is shared as the background of every visible child.
                    textView.setBackgroundDrawable(bg);
                    textView.setVisibility(View.VISIBLE);
                }else{
                    child.setVisibility(View.GONE);
                }
            }
            // The listener is replaced on every bind so it captures this customer's entry rather
            // than one from a previous row.
            layoutBuTags.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    MessageUtils.showDialogSafely(new BuTagFullListDialog(mContext, buTagOfCustomer));
                }
            });
        }catch (Exception ex){
            LogEx.e(TAG, "convertView_ShowBuTags",ex);
        }
    }

    /**
     * The watch button is handled only when the context is a BaseActivity. For any other context
     * the method returns without changing the button's visibility or listener.
     */
    private static void convertView_AddOrRemoveWatch(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final CustomerEntity item) {
        if (!(mContext instanceof BaseActivity)) return;
        final BaseActivity mActivity = ((BaseActivity) mContext);
        Intent mIntent = mActivity.getIntent();
        // The button appears only when the launching intent carries this boolean extra set to
        // true; otherwise it is hidden.
        if (mIntent != null && mIntent.getBooleanExtra("判断是否为给蒙牛定制的主管检核的功能", false)) {
            // The customer counts as watched when the query returns a non-blank id for the
            // customer with "0" as the second argument. That is the same value a new RS96 record
            // is saved with as its IsDelete.
            boolean isAlreadyAdded = !TextUtils.isEmptyOrOnlyWhiteSpace(DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid, new String[]{item.getTID(), "0"}));
            ((ImageView) holder.getView(R.id.imgWatchIt)).setImageResource(isAlreadyAdded ? R.drawable.ic_action_btn_remove : R.drawable.ic_action_btn_add);
            ((TextView) holder.getView(R.id.txvWatchIt)).setText(TextUtils.getString(isAlreadyAdded
                    ? R.string.s1168
                    : R.string.s1127)
            );

            holder.getView(R.id.btnWatchIt).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnWatchIt).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    // Re-queried at click time because the row is not rebound after a toggle, so
                    // the state captured at bind time may be stale.
                    final boolean isAlreadyAdded = !TextUtils.isEmptyOrOnlyWhiteSpace(DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid, new String[]{item.getTID(), "0"}));
                    new AlertDialog.Builder(mActivity).setCancelable(false)
                            .setMessage(String.format(TextUtils.getString(isAlreadyAdded ? R.string.info_cancel_watch : R.string.info_ensure_watch), item.getCustomerName()))
                            .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                            .setPositiveButton(net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Three-way toggle. An active record is updated with "1".
                                    // Otherwise a record found under "1" is updated back to "0".
                                    // Otherwise a new record is inserted. In every branch TID ends
                                    // up holding the id of the record just written, which is then
                                    // queued for upload.
                                    try {
                                        String TID = DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid, new String[]{item.getTID(), "0"});
                                        if (!TextUtils.isEmptyOrOnlyWhiteSpace(TID)) {
                                            DBHelper.execSQLByArgs(R.string.sql_update_remote_watching_customer_by_tid, new Object[]{TID, "1"});
                                        } else {
                                            TID = DBHelper.getStringByArgs(R.string.sql_get_delete_remote_watching_customer_tid, new String[]{item.getTID(), "1"});
                                            if (!TextUtils.isEmptyOrOnlyWhiteSpace(TID)) {
                                                DBHelper.execSQLByArgs(R.string.sql_update_remote_watching_customer_by_tid, new Object[]{TID, "0"});
                                            } else {
                                                RS96_CustomerFocusEntity rs96Entity = new RS96_CustomerFocusEntity();
                                                // Assigning inside the setter call is what gives TID
                                                // the new id for the upload below.
                                                rs96Entity.setTID(TID = RandomUtils.getRrandomUUID());
                                                rs96Entity.setIsDelete("0");
                                                rs96Entity.setCustomerID(item.getTID());
                                                new RS96_CustomerFocusEntity.DAO(mContext).save(rs96Entity);
                                            }
                                        }
                                        // The upload id is separate from the record id.
                                        // createUploadData registers the RS96 record under that
                                        // upload id, and the sync service is then started for the
                                        // same id.
                                        String upLoadID = RandomUtils.getRrandomUUID();
                                        SyncTaskManager.createUploadData(mContext, upLoadID, "RS96_CustomerFocus", TID);
                                        SyncService.startUploadDataService(mContext, "WatchingInfo", upLoadID);
                                    } catch (Exception ex) {
                                        // A failure here is reported in a message box. If it
                                        // happens at the upload step, the local table change above
                                        // has already been made.
                                        LogEx.e("CustomerListFragment_Planned", "取消添加关注时发生未知异常", ex);
                                        MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1030),
                                                String.format(TextUtils.getString(R.string.z1155), ex.toString()),
                                                false);
                                    }
                                }
                            })
                            .create().show();
                }
            });
        } else {
            // Hidden explicitly so a recycled row from an activity without the extra does not keep
            // a visible button.
            holder.getView(R.id.btnWatchIt).setVisibility(View.GONE);
        }
    }

    /**
     * When the feedback flag is on, the section is inflated or shown and its click opens
     * WebActivity on the feedback list page. ServerConfig builds that page URL from the path and
     * the customer id.
     */
    private static void convertView_Feedback(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final String CustomerID) {
        if (convertView_initViewWhenIsViewStub(CM01_LesseeCM.isCustomerInfoBarNeedShowFeedback(), holder, R.id.layoutFeedback)) {
            holder.getView(R.id.layoutFeedback).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/Feedback/FeedbackList/FeedbackList.html", CustomerID));
                    intent.putExtra("title", "反馈");
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Same pattern as feedback. Before opening the scan page, QuanMaManager is told to force a
     * refresh on its next run.
     */
    private static void convertView_RichScan(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final String CustomerID) {
        if (convertView_initViewWhenIsViewStub(CM01_LesseeCM.isCustomerInfoBarNeedShowRichScan(), holder, R.id.layoutScan)) {
            holder.getView(R.id.layoutScan).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    QuanMaManager.setForceRefreshModeNextTime();
                    Intent intent = new Intent(mContext, WebActivity.class);
                    intent.putExtra("url", ServerConfig.getWebServiceUrl("/H5/Module/AppRichScan/AppRichScan.dist/#/", CustomerID));
                    intent.putExtra("title", "扫一扫");
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows two buttons together: one opens the customer detail through CustomerDetailOpenHelper,
     * the other opens the customer's QR code URL in WebActivity.
     */
    private static void convertView_ShowCustomerDetail(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final String CustomerID) {
        holder.getView(R.id.layoutCustomerDetail).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutCustomerDetail).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                CustomerDetailOpenHelper.start(mContext,CustomerID);
            }
        });
        holder.getView(R.id.layoutQr).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutQr).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4Customer(CustomerID));
                intent.putExtra("title", "");
                // These three extras are passed as false so the QR page opens with a title bar,
                // not full screen and not in landscape.
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * The URL path is read from CM01_LesseeCM at click time, not at bind time, and is combined
     * with the customer id by ServerConfig.
     */
    private static void convertView_ShowHistory(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final String CustomerID) {
        holder.getView(R.id.layoutHistory).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutHistory).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                String historyURL = ServerConfig.getWebServiceUrl(CM01_LesseeCM.isCustomerInfoBarNeedShowHistory_getNeedJointUrl(), CustomerID);

                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", historyURL);
                intent.putExtra("title", "拜访历史");
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * The listener is cleared so a recycled row carries no click action on this section. An empty
     * score shows the s1387 placeholder; otherwise the value is formatted by NumberUtils.getPrice.
     */
    private static void convertView_ShowHistoryMaxScore(Context mContext,BaseAdapterEx3.ViewHolder holder, String maxScore) {
        holder.getView(R.id.layoutHistoryMaxScore).setOnClickListener(null);
        holder.getView(R.id.layoutHistoryMaxScore).setVisibility(View.VISIBLE);
        holder.getTextView(R.id.txvHistoryMaxScore).setText(
                TextUtils.isEmpty(maxScore)
                        ? TextUtils.getString(R.string.s1387)
                        : NumberUtils.getPrice(maxScore));
    }

    /**
     * Shows the target score with the same placeholder rule as the max score. A click opens the
     * target score page with a title bar, not full screen and not in landscape.
     */
    private static void convertView_ShowTargetScore(Context mContext,BaseAdapterEx3.ViewHolder holder, final String CustomerID, String targetScore){
        holder.getView(R.id.layoutTargetScore).setOnClickListener(null);
        holder.getView(R.id.layoutTargetScore).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutTargetScore).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                String targetScoreURL =ServerConfig.getWebServiceUrl( "/H5/Module/TargetScore/v11633/#/pages/index",CustomerID);

                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", targetScoreURL);
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                mContext.startActivity(intent);
            }
        });
        holder.getTextView(R.id.txvTargetScore).setText(
                TextUtils.isEmpty(targetScore)
                        ? TextUtils.getString(R.string.s1387)
                        : NumberUtils.getPrice(targetScore));
    }

    /**
     * Same display rule as the max score: an empty value shows s1387, otherwise
     * NumberUtils.getPrice formats the code count.
     */
    private static void convertView_ShowMaxMaLi(Context mContext, BaseAdapterEx3.ViewHolder holder, String maxMaLi) {
        holder.getView(R.id.layoutMaxLi).setOnClickListener(null);
        holder.getView(R.id.layoutMaxLi).setVisibility(View.VISIBLE);
        holder.getTextView(R.id.txvMaxMaLi).setText(
                TextUtils.isEmpty(maxMaLi)
                ? TextUtils.getString(R.string.s1387)
                : NumberUtils.getPrice(maxMaLi));
        // The label is taken as the view one position away from the value in the same parent. It
        // is null-checked in case the layout has no such sibling. Its text comes from VSfaI18N,
        // with s1411 as the fallback.
        TextView txvLabelMaxLi = (TextView) ViewUtils.getSiblingView(holder.getView(R.id.txvMaxMaLi), 1);
        if (txvLabelMaxLi != null) {
            txvLabelMaxLi.setText(VSfaI18N.getResText("AppStrCusListItemInfoLabelMaxMaLi", R.string.s1411));
        }
    }

    /**
     * Reads the first row of the next-visit query, whose key is the date and whose value is the
     * visit task. With no rows, both fields show placeholder strings.
     */
    private static void convertView_ShowNextVisit(Context mContext,BaseAdapterEx3.ViewHolder holder, final String CustomerID) {
        holder.getView(R.id.layoutNextVisit).setOnClickListener(null);
        holder.getView(R.id.layoutNextVisit).setVisibility(View.VISIBLE);
        try {
            List<KeyValueEntity> list = TS98_VisitSummaryEntity.DAO.getNextVisitDateAndNextVisitTask(CustomerID);
            if (list.isEmpty()) {
                holder.getTextView(R.id.txvNextVisitDate).setText(TextUtils.getString(R.string.s1387));
                holder.getTextView(R.id.txvNextVisitType).setText(TextUtils.getString(R.string.z2006));
            } else {
                KeyValueEntity keyValueEntity = list.get(0);
                String nextVisitDate = keyValueEntity.getKey();
                // Only the first 10 characters of the date are shown, so a 19-character timestamp
                // keeps its date part. Anything shorter than 10 characters shows the placeholder
                // instead. A null key throws here and is handled by the catch below.
                if (nextVisitDate.length() < 10) {
                    holder.getTextView(R.id.txvNextVisitDate).setText(TextUtils.getString(R.string.s1387));
                } else {
                    holder.getTextView(R.id.txvNextVisitDate).setText( nextVisitDate.substring(0, 10));
                }
                holder.getTextView(R.id.txvNextVisitType).setText(
                        String.format(TextUtils.getString(R.string.z1060)
                                , keyValueEntity.getValue()));
            }
        } catch (Exception ex) {
            // Any failure in the query or formatting is logged with the customer id and shows a
            // fixed error text in place of the date.
            LogEx.w(TAG, "convertView_ShowNextVisit",CustomerID,ex);
            holder.getTextView(R.id.txvNextVisitDate).setText("异常");
            holder.getTextView(R.id.txvNextVisitType).setText(TextUtils.getString(R.string.z2006));
        }
    }

    /**
     * Collects tags from several local sources in a fixed order and renders them in the
     * AutoFlowLayout. It also wires the add-tag button, which edits the customer's custom tags,
     * saves and uploads them, then rebuilds this section on the same holder.
     */
    private static void convertView_ShowTags(@NonNull final Context mContext,
                                             @NonNull final BaseAdapterEx3.ViewHolder holder,
                                             @NonNull final String CustomerID) {

        final AutoFlowLayout autoFlowLayout = (AutoFlowLayout) holder.getView(R.id.layout_tags);
        autoFlowLayout.setVerticalSpace(ScreenUtils.dip2px(4));
        List<KeyValueEntity> tagList = new ArrayList<>();

        // Unlike the sources below, this one appends into the list instead of returning a list.
        JML157_AssetEntity.DAO.addListItemTag(tagList,CustomerID);
        tagList.addAll(MS170_CustomerDimEntity.DAO.getCustomerGradeIdAndNameList(CustomerID));
        tagList.addAll(MS174_FeeAgreementEntity.DAO.getShortInfo(CustomerID));
        // The two downloaded fee-tag sources are fallbacks. The first is used only when the asset,
        // grade and fee agreement sources gave nothing, and the second only when the first also
        // gave nothing. So fallback tags never mix with the local fee agreement tags.
        if(tagList.isEmpty()){
            tagList.addAll(InterfaceDownCustomer.getInstance().getFeeTagList(CustomerID));
        }
        if(tagList.isEmpty()){
            tagList.addAll(InterfaceDownCustomer4WorkType05.getInstance().getFeeTagList(CustomerID));
        }
        // Custom tags are added after the fallback checks, so a customer with only custom tags
        // still gets the fallback fee tags.
        tagList.addAll(TS99_CustomerCustomTagEntity.DAO.getKeyValueEntityList(CustomerID));

        // The flow layout hides when there are no tags, but the add-tag button below is still
        // shown so the first tag can be added.
        autoFlowLayout.setVisibility(tagList.isEmpty() ? View.GONE : View.VISIBLE);
        autoFlowLayout.setAdapter(new AutoFlowAdapter<KeyValueEntity>(tagList) {
            @Override
            public View getView(int position) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.work_by_customer_list_item_tags_type1, autoFlowLayout, false);
                TextView textView = (TextView) view;
                KeyValueEntity tagInfo = getItem(position);
                // A space followed by a decimal number is cut to one decimal place: " 12.345"
                // becomes " 12.3". Numbers without a leading space or without a decimal point are
                // left as they are.
                textView.setText(tagInfo.getValue().replaceAll("( \\d+\\.\\d)\\d*","$1"));
                // Only keys that are blank or start with "#" get a colored round background. The
                // color comes from ColorUtils.getTextColor with the key and a default, and the
                // text color is derived from it. Other keys keep the style of the inflated layout.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(tagInfo.getKey())
                        || tagInfo.getKey().startsWith("#")) {
                    int bgColor = ColorUtils.getTextColor(tagInfo.getKey(),Color.parseColor("#c7ede5"));
                    textView.setBackgroundDrawable(ColorUtils.generateRoundDrawable(bgColor));
                    textView.setTextColor(ColorUtils.getReverseForegroundColor(bgColor));
                }
                return view;
            }
        });
        holder.getView(R.id.layout_addtag).setVisibility(View.VISIBLE);
        holder.getView(R.id.layout_addtag).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                // The options are lessee key C259 entries, and the current custom tags are passed
                // in as the preselected items.
                MessageUtils.showMultiChoiceListDialog(
                        mContext
                        , "请勾选"
                        , SCM04_LesseeKey.getKeyValueEntityList("C259")
                        , TS99_CustomerCustomTagEntity.DAO.getKeyValueEntityList(CustomerID)
                        , new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                                // Options and current tags match by key alone, so a renamed option
                                // still shows as checked.
                                return item1.getKey().equals(item2.getKey());
                            }
                        }
                        , new MessageUtils.OnMultiItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<KeyValueEntity> selectedList) {
                                try {
                                    // selectedList may be null, as its annotation allows, and is
                                    // passed on as it is. After a successful save the section is
                                    // rebuilt so the new tags appear without rebinding the whole
                                    // list.
                                    new TS99_CustomerCustomTagEntity.DAO().saveSelectedListAndUpload(CustomerID,selectedList);
                                    ToastEx.show(TextUtils.getString(R.string.info_save_success));
                                    convertView_ShowTags(mContext, holder, CustomerID);
                                }catch (Exception ex){
                                    MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(R.string.h1013),ex.getMessage(),false);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Returns vBoolean unchanged so callers can use the call as their condition. When true, a
     * ViewStub is inflated and the real view is stored in the holder under the same id, so later
     * binds get the inflated view and never inflate the stub twice. An already real view is only
     * made visible. When false, a real view is hidden and a stub is left alone.
     */
    private static boolean convertView_initViewWhenIsViewStub(final boolean vBoolean, final BaseAdapterEx3.ViewHolder holder, final int viewId) {
        final View view = holder.getView(viewId);
        if (vBoolean) {
            final View realView = (view instanceof ViewStub) ? ((ViewStub) view).inflate() : view;
            holder.putView(viewId, realView);
            realView.setVisibility(View.VISIBLE);
        } else {
            if (!(view instanceof ViewStub)) {
                view.setVisibility(View.GONE);
            }
        }
        return vBoolean;
    }

    /**
     * Runs a query for the whole customer-to-count map on every call and then picks this customer.
     * A non-blank count from that map wins; otherwise the entity's ten-day visit count is shown.
     */
    private static void convertView_ShowVisitCount(Context mContext,BaseAdapterEx3.ViewHolder holder, String CustomerID, String visitCount) {
        Map<String,String> customerid2TSWKVisitCountMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_customer_tswkvisitcount));
        String TSWKVisitCount = customerid2TSWKVisitCountMap.get(CustomerID);
        holder.getView(R.id.layoutVisitCount).setOnClickListener(null);
        holder.getView(R.id.layoutVisitCount).setVisibility(View.VISIBLE);
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(TSWKVisitCount)) {
            holder.getTextView(R.id.txvVisitCount).setText(NumberUtils.getInt(TSWKVisitCount));
        }else {
            holder.getTextView(R.id.txvVisitCount).setText(NumberUtils.getInt(visitCount));
        }
    }

    /**
     * Hides only the container; the sections inside keep their state for the next bind.
     */
    public static void hideAllView(BaseAdapterEx3.ViewHolder holder) {
        holder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(View.GONE);
    }

    /**
     * Permission is checked at click time. A customer under the current user opens
     * CollectArrearsAndInventoryActivity with its id and name; any other customer gets a denial
     * toast.
     */
    private static void convertView_ShowYuEYuHuo(final Context mContext, final BaseAdapterEx3.ViewHolder holder, final String CustomerID, final String CustomerName) {
        holder.getView(R.id.btnYuEYuHuo).setVisibility(View.VISIBLE);
        holder.getView(R.id.btnYuEYuHuo).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                if (CustomerEntity.CustomerDao.isBelowCurrentUser(CustomerID)) {
                    Intent intent = new Intent(mContext, CollectArrearsAndInventoryActivity.class);
                    intent.putExtra("CustomerID", CustomerID);
                    intent.putExtra("CustomerName", CustomerName);
                    mContext.startActivity(intent);
                } else {
                    ToastEx.show(R.string.text_label_denied_customerInfo);
                }
            }
        });
    }

    /**
     * Shows a role-specific menu entry when MenuPermissionConfig returns one for the current role;
     * with none, the stub helper hides the section.
     */
    private static void convertView_Web(Context mContext,BaseAdapterEx3.ViewHolder holder, final String CustomerID){
        final MenuItem menuItem = MenuPermissionConfig.getCustomerListItemH5MenuItemForCurrentRole();
        if (convertView_initViewWhenIsViewStub(menuItem != null,holder,R.id.layoutWeb) && menuItem != null) {
            // The default icon is set first and then handed to SyncServiceDwonCustomerImage with
            // the item's image URL. This keeps a recycled row from showing the previous row's icon
            // in the meantime.
            holder.getImageView(R.id.imgWeb).setImageResource(R.drawable.ic_action_btn_web);
            SyncServiceDwonCustomerImage.setImage(mContext, holder.getImageView(R.id.imgWeb), menuItem.ImageResUrl);
            holder.getTextView(R.id.txvLabelWeb).setText(menuItem.getDisplayName());
            holder.getView(R.id.layoutWeb).setVisibility(View.VISIBLE);
            holder.getView(R.id.layoutWeb).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    // The activity class and base extras come from the menu item, and its display
                    // name is added under the menu name key.
                    Intent intent = new Intent(mContext, menuItem.ClassType);
                    intent.putExtras(menuItem.Args);

                    intent.putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, menuItem.getDisplayName());

                    Bundle args = menuItem.Args;
                    // Put after putExtras, so this URL replaces any "url" already in the item's
                    // args. It is built from the args' content_url path and the customer id.
                    intent.putExtra("url", ServerConfig.getWebServiceUrl(args.getString("content_url"),CustomerID));
                    mContext.startActivity(intent);
                }
            });
        }
    }
}
