/*
 * Fills a customer list item's status TextView with a label, text color and generated background
 * shape, chosen either from a visit-state string or from visit counts. initView_Status switches on
 * the state: delivery and visiting states get fixed labels, while "hadVisit" and unknown states
 * use visit counts when a customer id is given. In the ten-day mode enabled by the lessee setting,
 * a "done of required" count from the customer dimension table or the entity is compared with the
 * channel and level target. Otherwise the number of days without a visit is shown. All colors come
 * from the one VisitStateColorConfig held by each instance.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ColorUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS140_WorkRecordEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS218_CustomerVisitDateTimeEntity;
import net.fentalio.vsfa.v102v.customer.CM37_CusChannelConfigEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitStateColorConfig;

public class CustomerListItemStatus
{
    /**
     * Shared by every method here so state strings and day counts map to colors in one place.
     */
    private final VisitStateColorConfig mVisitStateColorConfig = new VisitStateColorConfig();

    /**
     * Hides the view when the count is negative, which marks "no data", or when the customer has
     * no level, since the required total is looked up by level. Otherwise it shows count/required
     * and colors it. For example, 0 of 3 is needVisit, 3 of 3 is hadVisit and 2 of 3 is
     * needDelivered.
     */
    private void ByTenMode_initView_StatusByUnVisitCount(TextView statusView,String customerTID,String customerChannel,String customerLevel,int newTenDayVisitCount,boolean isLoadToDBOrFromDB)
    {
        if(newTenDayVisitCount < 0 || TextUtils.isEmptyOrOnlyWhiteSpace(customerLevel)){
            statusView.setVisibility(View.GONE);
            return;
        }
        statusView.setVisibility(View.VISIBLE);
        // This adjustment runs only after the negative check, so a -1 count never becomes 0.
        newTenDayVisitCount = ByTenMode_initView_StatusByUnVisitCount_getNewTenDayVisitCount(customerTID,newTenDayVisitCount,isLoadToDBOrFromDB);
        int requiredTenDayTotalVisitCount = ByTenMode_initView_StatusByUnVisitCount_getTotalVisitCount(customerChannel,customerLevel);
        //如果总拜访次数为0  自然走  newTenDayVisitCount!=requiredTenDayTotalVisitCount 分支
        statusView.setText(String.format(TextUtils.getString(R.string.z1107), newTenDayVisitCount,requiredTenDayTotalVisitCount));
        // The zero test comes before the equality test, so 0 of a required 0 still shows as
        // needVisit rather than hadVisit.
        if(newTenDayVisitCount == 0){
            statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("needVisit"));
            statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("needVisit")));
        }else {
            if (newTenDayVisitCount == requiredTenDayTotalVisitCount) {
                statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadVisit"));
                statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadVisit")));
            } else {
                statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("needDelivered"));
                statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("needDelivered")));
            }
        }
    }

    /**
     * When the count came from the database it is returned unchanged. Otherwise a visit recorded
     * today is added, so an entity count of 2 plus a visit today gives 3.
     */
    private int ByTenMode_initView_StatusByUnVisitCount_getNewTenDayVisitCount(String customerTID,int tenDayVisitCount,boolean isLoadToDBOrFromDB)
    {
        if(isLoadToDBOrFromDB){
            return tenDayVisitCount;
        }
        //次数不是取自数据库时，今天已拜访则次数+1
        return tenDayVisitCount + (MS140_WorkRecordEntity.DAO.isHadVisitedToday(customerTID)?1:0);
    }

    /**
     * When ten-day mode is off the target is 0, so any non-zero count takes the needDelivered
     * colors.
     */
    private int ByTenMode_initView_StatusByUnVisitCount_getTotalVisitCount(String customerChannel,String customerLevel)
    {
        if(CM01_LesseeCM.isEnableCustomerUnVisitCountByTenMode()){
            return CM37_CusChannelConfigEntity.DAO.getTotalVisitCount(customerChannel,customerLevel);
        }else{
            return 0;
        }
    }

    /**
     * Merges two sources that use -1 for "absent": the dimension table and the entity's own
     * ten-day count. If both are absent the view is hidden. If both are present the larger one is
     * used, and it counts as "from DB" when the table value is at least as large. So DB 3 and
     * entity 3 gives 3 with no increment for today, while DB 2 and entity 3 gives 3 plus any visit
     * today.
     */
    private void ByTenMode_initView_StatusOfUnVisitCountByCustomerEntity(TextView statusView,CustomerEntity customerEntity)
    {
        int tenDayVisitCountFromDB = MS170_CustomerDimEntity.DAO.getTenDayVisitCountFromDB(customerEntity.getTID());
        int tenDayVisitCountFromCustomerEntity = Utils.obj2int(customerEntity.getTenDayVisitCount(),-1);
        if(tenDayVisitCountFromDB == -1 && tenDayVisitCountFromCustomerEntity == -1)
        {
            statusView.setVisibility(View.GONE);
        }
        else {
            statusView.setVisibility(View.VISIBLE);
            if(tenDayVisitCountFromDB != -1 && tenDayVisitCountFromCustomerEntity != -1){
                // Math.max lets an entity value that is newer than the table win without lowering
                // the count.
                int newDayVisitCount = Math.max(tenDayVisitCountFromDB , tenDayVisitCountFromCustomerEntity);
                ByTenMode_initView_StatusByUnVisitCount(statusView,customerEntity.getTID(),customerEntity.getChannel(),customerEntity.getCustomerLevelKey(),newDayVisitCount,tenDayVisitCountFromDB >= newDayVisitCount);
            }else if(tenDayVisitCountFromDB != -1){
                ByTenMode_initView_StatusByUnVisitCount(statusView,customerEntity.getTID(),customerEntity.getChannel(),customerEntity.getCustomerLevelKey(),tenDayVisitCountFromDB,true);
            }else if(tenDayVisitCountFromCustomerEntity != -1){
                ByTenMode_initView_StatusByUnVisitCount(statusView,customerEntity.getTID(),customerEntity.getChannel(),customerEntity.getCustomerLevelKey(),tenDayVisitCountFromCustomerEntity,false);
            }
        }
    }

    /**
     * Reads only the dimension table count and looks up the channel and level by customer id. It
     * passes true, so today's visit is never added on this path.
     */
    private void ByTenMode_initView_Status_CustomerUnVisitCount(TextView statusView,String customerTID)
    {
        int tenDayVisitCountFromDB = MS170_CustomerDimEntity.DAO.getTenDayVisitCountFromDB(customerTID);
        if(tenDayVisitCountFromDB == -1)
        {
            statusView.setVisibility(View.GONE);
        }else {
            statusView.setVisibility(View.VISIBLE);
            ByTenMode_initView_StatusByUnVisitCount(statusView,customerTID,CustomerEntity.CustomerDao.getChannelKeyByCustomerId(customerTID),CustomerEntity.CustomerDao.getCustomerLevelKey(customerTID),tenDayVisitCountFromDB,true);
        }
    }

    /**
     * visitState is used as a String switch key, so it must not be null. Each case sets
     * visibility, text, color and background together, because a recycled list view may carry
     * values from another row.
     */
    public void initView_Status(@NonNull TextView statusView, @Nullable String customerTID, String visitState)
    {
        statusView.setVisibility(View.VISIBLE);
        switch (visitState) {
            case "hadDelivered":
                statusView.setText(R.string.label_had_deliverd);
                statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadDelivered"));
                statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadDelivered")));
                break;
            case "needDelivered":
                statusView.setText(R.string.label_need_delivery);
                statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("needDelivered"));
                statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("needDelivered")));
                break;
            case "visiting":
                statusView.setText(R.string.label_unfinish_visited);
                statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("visiting"));
                statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("visiting")));
                break;
            case "hadVisit":
                // A visited customer shows a progress count only when an id is present and ten-day
                // mode is on. Otherwise it shows the plain visited label.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerTID) && CM01_LesseeCM.isEnableCustomerUnVisitCountByTenMode())
                {
                    ByTenMode_initView_Status_CustomerUnVisitCount(statusView,customerTID);
                }else{
                    statusView.setText(R.string.label_had_visited);
                    statusView.setTextColor(mVisitStateColorConfig.getByVisitState_TextColor("hadVisit"));
                    statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByVisitState_BorderColor("hadVisit")));
                }
                break;
            default:
                // Unknown states, including the "needVisit" color key, are shown as a count rather
                // than a fixed label.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(customerTID))
                {
                    if(CM01_LesseeCM.isEnableCustomerUnVisitCountByTenMode()) {
                        ByTenMode_initView_Status_CustomerUnVisitCount(statusView,customerTID);
                    }else{
                        // 默认使用 天数 方式，所以这里只要求不是 十天拜访次数模式,都确保兼容满足 天数 方式
                        initView_StatusByUnVisitCount(statusView, MS218_CustomerVisitDateTimeEntity.DAO.getUnVisitCount(customerTID));
                    }
                }else {
                    // Without a customer id there is nothing to look up, so 0 unvisited days is
                    // displayed.
                    initView_StatusByUnVisitCount(statusView, 0);
                }
                break;
        }
    }


    /**
     * Passes a null id, so "hadVisit" always shows the fixed label and any unknown state shows 0
     * unvisited days.
     */
    public void initView_Status(@NonNull TextView statusView, String visitState)
    {
        initView_Status(statusView,null,visitState);
    }

    /**
     * Formats the day count into the z1023 label and takes both colors from the count-based lookup
     * instead of a state key. It forces the view visible because a caller may have hidden it
     * earlier.
     */
    private void initView_StatusByUnVisitCount(@NonNull TextView statusView,int unVisitCount)
    {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(String.format(TextUtils.getString(R.string.z1023), unVisitCount));
        statusView.setTextColor(mVisitStateColorConfig.getByUnVisitDayCount_TextColor(unVisitCount));
        statusView.setBackgroundDrawable(ColorUtils.generateShape(mVisitStateColorConfig.getByUnVisitDayCount_BorderColor(unVisitCount)));
    }

    /**
     * Picks the display from the entity alone. In ten-day mode it delegates to the merged count
     * logic. Otherwise it reads the entity's not-visited day count.
     */
    public void initView_StatusOfUnVisitCountByCustomerEntity(@NonNull TextView statusView, CustomerEntity customerEntity)
    {
        if(CM01_LesseeCM.isEnableCustomerUnVisitCountByTenMode())
        {
            ByTenMode_initView_StatusOfUnVisitCountByCustomerEntity(statusView,customerEntity);
        }else {
            // 默认使用 天数 方式，所以这里只要求不是 十天拜访次数模式,都确保兼容满足 天数 方式
            int customerNoVisitDays = Utils.obj2int(customerEntity.getNotVisitDayCount(), -1);
            // -1 is the fallback handed to obj2int, so a day count that converts to -1 hides the
            // view instead of showing a negative number.
            if (customerNoVisitDays == -1) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
                initView_StatusByUnVisitCount(statusView, customerNoVisitDays);
            }
        }
    }
}
