/*
 * Fills the action and info bar under a customer list row, for either a work-plan customer or a
 * plain customer record. Each public convertView reads the customer ID and chooses one of two
 * panel sets from a build flag. One set shows next visit, visit count, best score and target
 * score. The other shows the arrears button and visit history. Both sets end with the detail and
 * QR panels. Every panel is made visible and gets its own click listener (or null) on each bind,
 * because the ViewHolder may still carry settings from an earlier row.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkCustomerEntity;
import net.fentalio.vsfa.v104v.work.entity.TS98_VisitSummaryEntity;
import net.fentalio.vsfa.v110v.vehicle.collectarrear.CollectArrearsAndInventoryActivity;

/**
 * Stateless helper: all members are static and act only on the holder passed in, so it can be
 * called from any adapter's bind step.
 */
public class CustomerListItemActionOrInfoBar {
    private static final String TAG = "CustomerListItemOtherKeyInfoBar";
    /**
     * Binds from a work-plan entity, which has no database visit count, so null is passed and the
     * visit-count panel always shows the ten-day count.
     */
    public static void convertView(@NonNull Context context, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull WorkCustomerEntity workCustomerEntity) {
        String customerID = workCustomerEntity.getCustomerID();
        if(BuildConfig.IS_DEV_FOR_JMLM) {
            convertView_ShowNextVisit(context, holder, customerID);

            final String tenDayVisitCount = workCustomerEntity.getTenDayVisitCount();
            convertView_ShowVisitCount(context, holder, null, tenDayVisitCount);

            final String maxScore = workCustomerEntity.getMaxScore();
            convertView_ShowHistoryMaxScore(context, holder, maxScore);

            final String targetScore = workCustomerEntity.getTargetScore();
            convertView_ShowTargetScore(context, holder, targetScore);

            convertView_ShowCustomerDetail(context, holder, customerID);
        }else {
            convertView_ShowYuEYuHuo(context, holder, customerID, workCustomerEntity.getCustomerName());
            convertView_ShowHistory(context, holder, customerID);
            convertView_ShowCustomerDetail(context, holder, customerID);
        }
    }

    /**
     * Binds from a customer record; when the build flag is on it also looks up a visit count in
     * the database.
     */
    public static void convertView(@NonNull Context context, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity customerEntity) {
        String customerID = customerEntity.getTID();
        if(BuildConfig.IS_DEV_FOR_JMLM) {
            convertView_ShowNextVisit(context, holder, customerID);
            // The query result is keyed by customer ID; when this customer has no entry, get
            // returns null and the panel falls back to the ten-day count.
            Map<String, String> allVisitCountMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_customer_tswkvisitcount));
            String visitCountFromDb = allVisitCountMap.get(customerID);
            final String tenDayVisitCount = customerEntity.getTenDayVisitCount();
            convertView_ShowVisitCount(context, holder, visitCountFromDb, tenDayVisitCount);

            final String maxScore = customerEntity.getMaxScore();
            convertView_ShowHistoryMaxScore(context, holder, maxScore);

            final String targetScore = customerEntity.getTargetScore();
            convertView_ShowTargetScore(context, holder, targetScore);

            convertView_ShowCustomerDetail(context, holder, customerID);
        }else {
            convertView_ShowYuEYuHuo(context, holder, customerID, customerEntity.getCustomerName());
            convertView_ShowHistory(context, holder, customerID);
            convertView_ShowCustomerDetail(context, holder, customerID);
        }
    }


    /**
     * The two listeners capture customerId, so tapping a recycled row opens the customer bound
     * most recently, not an earlier one.
     */
    private static void convertView_ShowCustomerDetail(Context mContext, BaseAdapterEx3.ViewHolder holder, final String customerId){
        holder.getView(R.id.layoutCustomerDetail).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutCustomerDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerDetailOpenHelper.start(mContext, customerId);
            }
        });

        holder.getView(R.id.layoutQr).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR page opens in the shared web screen, with an empty title and the three
                // display flags set to false.
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", QRCode.getURL4Customer(customerId));
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Opens the visit history web page, built from the server's service base URL, a fixed page
     * path and this customer's ID.
     */
    private static void convertView_ShowHistory(Context mContext, BaseAdapterEx3.ViewHolder holder, final String customerId){
        holder.getView(R.id.layoutHistory).setVisibility(View.VISIBLE);
        holder.getView(R.id.layoutHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ServerConfig.getWebServiceUrl_V2("/H5/Module/Mengniu/view.visit.comment.ng.html",customerId);
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "拜访历史");
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Clearing the listener keeps a handler set on this panel by an earlier bind from firing.
     */
    private static void convertView_ShowHistoryMaxScore(Context context, BaseAdapterEx3.ViewHolder holder, String maxScore) {
        holder.getView(R.id.layoutHistoryMaxScore).setOnClickListener(null);
        holder.getView(R.id.layoutHistoryMaxScore).setVisibility(View.VISIBLE);

        // A null or empty score shows the placeholder 无; any other value is formatted through
        // NumberUtils.getPrice.
        String price = TextUtils.isEmpty(maxScore)?"无":NumberUtils.getPrice(maxScore);
        holder.getTextView(R.id.txvHistoryMaxScore).setText(price);
    }

    /**
     * The next-visit lookup runs on every bind, so each visible row costs one DAO query.
     */
    private static void convertView_ShowNextVisit(Context context, BaseAdapterEx3.ViewHolder holder, String customerId) {
        holder.getView(R.id.layoutNextVisit).setOnClickListener(null);
        holder.getView(R.id.layoutNextVisit).setVisibility(View.VISIBLE);
        try {
            List<KeyValueEntity> nextVisitDateAndNextVisitTaskList = TS98_VisitSummaryEntity.DAO.getNextVisitDateAndNextVisitTask(customerId);
            // With no planned visit, the date shows 无 and the type falls back to the generic
            // label.
            if(nextVisitDateAndNextVisitTaskList.isEmpty()) {
                holder.getTextView(R.id.txvNextVisitDate).setText("无");
                holder.getTextView(R.id.txvNextVisitType).setText("下次拜访");
            }else {
                // Only the first entry is used; its value names the task and is inserted into the
                // label pattern, so a value X becomes 下次X.
                KeyValueEntity nextVisitInfo = nextVisitDateAndNextVisitTaskList.get(0);
                // key holds the date; only its first 10 characters (yyyy-MM-dd) are shown
                if(nextVisitInfo.getKey().length() < 10) {
                    // A key of, for example, eight characters is too short to cut, and
                    // substring(0, 10) would throw, so 无 is shown instead.
                    holder.getTextView(R.id.txvNextVisitDate).setText("无");
                }else {
                    holder.getTextView(R.id.txvNextVisitDate).setText(nextVisitInfo.getKey().substring(0, 10));
                }
                holder.getTextView(R.id.txvNextVisitType).setText(String.format("下次%s", nextVisitInfo.getValue()));
            }
        }catch (Exception ex) {
            // Any failure, including a null key or a failing query, is logged with the customer
            // ID, and the row shows 异常 in place of the date.
            LogEx.w(TAG, "convertView_ShowNextVisit", customerId, ex);
            holder.getTextView(R.id.txvNextVisitDate).setText("异常");
            holder.getTextView(R.id.txvNextVisitType).setText("下次拜访");
        }
    }

    /**
     * Works the same way as the best-score panel: the listener is cleared, and an empty value
     * shows 无 while any other is formatted as a price.
     */
    private static void convertView_ShowTargetScore(Context context, BaseAdapterEx3.ViewHolder holder, String targetScore) {
        holder.getView(R.id.layoutTargetScore).setOnClickListener(null);
        holder.getView(R.id.layoutTargetScore).setVisibility(View.VISIBLE);
        String price = TextUtils.isEmpty(targetScore)?"无":NumberUtils.getPrice(targetScore);
        holder.getTextView(R.id.txvTargetScore).setText(price);
    }



    /**
     * A database value that is null, empty or only whitespace counts as missing.
     */
    private static void convertView_ShowVisitCount(Context context, BaseAdapterEx3.ViewHolder holder, String visitCountFromDb, String tenDayVisitCount) {
        holder.getView(R.id.layoutVisitCount).setOnClickListener(null);
        holder.getView(R.id.layoutVisitCount).setVisibility(View.VISIBLE);
        // prefer the count from the database, fall back to the ten-day count
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(visitCountFromDb)){
            holder.getTextView(R.id.txvVisitCount).setText(NumberUtils.getInt(visitCountFromDb));
        }else {
            holder.getTextView(R.id.txvVisitCount).setText(NumberUtils.getInt(tenDayVisitCount));
        }
    }




    /**
     * The customer name travels with the ID so the arrears screen can show it.
     */
    private static void convertView_ShowYuEYuHuo(Context mContext, BaseAdapterEx3.ViewHolder holder, final String customerId, final String customerName) {
        holder.getView(R.id.btnYuEYuHuo).setVisibility(View.VISIBLE);
        holder.getView(R.id.btnYuEYuHuo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only customers that CustomerDetailOpenHelper reports as local can open the
                // arrears and stock screen; any other tap only shows a denial toast.
                if(CustomerDetailOpenHelper.isLocalCustomer(customerId)) {
                    Intent intent = new Intent(mContext, CollectArrearsAndInventoryActivity.class);
                    intent.putExtra("CustomerID", customerId);
                    intent.putExtra("CustomerName", customerName);
                    mContext.startActivity(intent);
                }else {
                    ToastEx.show(R.string.text_label_denied_customerInfo);
                }
            }
        });
    }


    /**
     * Hides the whole bar container; the panels inside keep whatever visibility the last bind gave
     * them.
     */
    public static void hideAllView(BaseAdapterEx3.ViewHolder holder) {
        holder.getView(R.id.layoutOtherKeyInfoBar).setVisibility(View.GONE);
    }
}
