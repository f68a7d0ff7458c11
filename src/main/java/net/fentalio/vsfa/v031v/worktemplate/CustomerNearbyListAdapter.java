/*
 * Binds nearby-customer rows for a list screen and narrows that list by search options. The
 * constructor loads, once, the ids returned by a visit query run with the current database time.
 * convertView uses that snapshot to force such rows into status 3 before drawing the status label,
 * then fills photo, name, four configurable text fields, address, distance and an action bar. Each
 * row's GPS area carries its CustomerEntity as a tag, which onClick reads back to open a map or
 * show an invalid-coordinates toast. performFiltering takes the whole source list and a
 * CustomerListSearchOption and returns either that list untouched or a new list of the rows that
 * pass every active filter.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemLocationBar;
import net.fentalio.vsfa.v102v.customer.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v102v.customer.CustomerListItemStatus;
import net.fentalio.vsfa.v102v.customer.CustomerListSearchOption;

public class CustomerNearbyListAdapter extends BaseAdapterEx4<CustomerEntity, CustomerListSearchOption> implements View.OnClickListener {
    /**
     * One instance is shared across all rows; each call hands it the row's own TextView.
     */
    private CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
    private final List<String> HadVisitCustomerIds;

    public CustomerNearbyListAdapter(Context context, List<CustomerEntity> adapterList) {
        super(context, R.layout.work_by_customer_list_item, adapterList);
        // Read once per adapter, so customers visited after construction are not marked until a
        // new adapter is built. The query text comes from a string resource and takes the current
        // DB-formatted time as its only argument.
        HadVisitCustomerIds = DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_work_customerIds, new String[]{VSfaInnerClock.getCurrentDateTime4DB()}));
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity itemT) {
        holder.getView(R.id.tv_visitIsCost).setVisibility(itemT.isFee() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.tv_visitIsAsset).setVisibility(itemT.isAsset() ? View.VISIBLE : View.GONE);

        // A blank name or the literal text "null" shows the no-photo icon. A name whose file
        // already exists on storage is loaded from that path. Otherwise a placeholder is shown and
        // a background download starts, so the real photo appears on a later bind once the file
        // exists.
        if("null".equals(itemT.getCustormerImage())||TextUtils.isEmpty(itemT.getCustormerImage())){
            holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_no_photo_customer_selector);
        }else if(VSfaConfig.getImageSDFile(itemT.getCustormerImage()).exists()) {
            ImageUtils.setImageViewBitmap(holder.getImageView(R.id.imgCustomerPhone), VSfaConfig.getImageSDFile(itemT.getCustormerImage()).getAbsolutePath());
        }else{
            holder.getImageView(R.id.imgCustomerPhone).setImageResource(R.drawable.ic_default_photo_selector);
            SyncServiceDwonCustomerImage.startDownloadImage(mContext, itemT.getCustormerImage());
        }
        holder.getTextView(R.id.txvCustomerName).setText(itemT.getCustomerName());
        // convertView_initStatus may rewrite the entity's visit status code, so it changes the
        // data itself, not only the view.
        convertView_initStatus(itemT, holder.getTextView(R.id.tv_status));
        convertView_initStatus2(itemT, holder.getTextView(R.id.txvStatus2));
        // Indices 0 to 3 pick which configured fields fill the four text slots.
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(0, itemT));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(1, itemT));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(2, itemT));
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromRemote(3, itemT));

        // The tag lets the one shared click listener know which customer was tapped; rebinding a
        // recycled view replaces it.
        holder.getView(R.id.layout_gps).setTag(itemT);
        holder.getView(R.id.layout_gps).setOnClickListener(this);
        holder.getTextView(R.id.tv_GPSName).setText(itemT.getAddress());
        holder.getTextView(R.id.tv_distance).setText(CustomerListItemLocationBar.getDistanceDisplayString(itemT.getDistance(), itemT.getDirection()));

        CustomerListItemActionOrInfoBar.convertView(mContext, holder, itemT);
    }

    private void convertView_initStatus(@NonNull CustomerEntity itemT, TextView txvStatus) {
        // A customer whose code is not 1 but who is in the list loaded at construction is raised
        // to 3. Example: code 0 with its TID in HadVisitCustomerIds becomes 3, so the first case
        // below runs.
        if (itemT.getVisitStatusCode() != 1 && HadVisitCustomerIds.contains(itemT.getTID())) {
            itemT.setVisitStatusCodeString(String.valueOf(3));
        }
        switch (itemT.getVisitStatusCode()) {
            case 3:
                mCustomerListItemStatus.initView_Status(txvStatus, "", false, 1);
                break;
            case 1:
                mCustomerListItemStatus.initView_Status(txvStatus, "", true, -1);
                break;
            default:
                mCustomerListItemStatus.initView_Status(txvStatus, itemT.getTID(), false, -1);
                // Missing or unparseable day counts become -1 and never reach the day-count label.
                // Example: "5" shows the label with 5, while "1", "0" or blank fall through to the
                // next check.
                int notVisitDayCount = Utils.obj2int(itemT.getNotVisitDayCount(), -1);
                if (notVisitDayCount > 1) {
                    txvStatus.setText(String.format("%s天未拜访", notVisitDayCount));
                } else if (txvStatus.getText().toString().contains("-1")) {
                    txvStatus.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void convertView_initStatus2(@NonNull CustomerEntity itemT, TextView txvStatus2) {
        // Hidden first so a recycled row never keeps a label from an earlier customer.
        txvStatus2.setVisibility(View.GONE);
        if ("1".equals(itemT.getIsAbleToTakeOver())) {
            // The label depends on a lessee-wide setting: 1 shows one label, 2 another, and any
            // other value leaves it hidden.
            switch (CM01_LesseeCM.getTakeOverOrShareCustomerType()) {
                case 1:
                    txvStatus2.setText("可共享");
                    txvStatus2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    txvStatus2.setText("可抢");
                    txvStatus2.setVisibility(View.VISIBLE);
                    break;
                default:
                    txvStatus2.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        CustomerEntity entity = (CustomerEntity) v.getTag();
        if (v.getId() == R.id.layout_gps) {
            // Coordinates that are missing or unparseable become 0 and, like any value at or below
            // 0, block the map and show a toast instead.
            if (Utils.obj2double(entity.getLNG(), 0) <= 0.0 || Utils.obj2double(entity.getLAT(), 0) <= 0.0) {
                Toast.makeText(mContext, R.string.info_LongitudeOrLatitudeInvalid, Toast.LENGTH_LONG).show();
            } else {
                MapUtils.showOnePointOnMap(mContext, TextUtils.valueOfNoNull(entity.getCustomerName()), TextUtils.valueOfNoNull(entity.getLNG()), TextUtils.valueOfNoNull(entity.getLAT()));
            }
        }
    }

    /**
     * Filters combine with AND: a row is added only after passing every active check, in the order
     * days, type, channel, text, marks.
     */
    @Override
    @Nullable
    protected List<CustomerEntity> performFiltering(@NonNull List<CustomerEntity> sourceList, @NonNull CustomerListSearchOption filter) {
        String queryString = filter.getSearchText();
        String noVisitDay = filter.getNoVisitDay();
        String channelType = filter.getType();
        List<String> marks = filter.getMarks();
        List<String> channels = filter.getChannels();

        // Each of these three flags is true when its option is blank or whitespace only, meaning
        // that filter is off; the loop applies a filter only when its flag is false.
        final boolean hasQueryString = TextUtils.isEmptyOrOnlyWhiteSpace(queryString);
        final boolean hasNoVisitDay = TextUtils.isEmptyOrOnlyWhiteSpace(noVisitDay);

        final boolean hasChannelType = TextUtils.isEmptyOrOnlyWhiteSpace(channelType);

        final boolean noMarkFilter = marks == null || marks.isEmpty();
        final boolean noChannelFilter = channels == null || channels.isEmpty();
        if (hasNoVisitDay &&
                hasChannelType &&
                noMarkFilter &&
                noChannelFilter &&
                hasQueryString) {
            // With every filter off, the caller gets the same list instance back, not a copy.
            return sourceList;
        }

        // Read only when the no-visit-day filter is on; an unparseable value becomes 0, which
        // every row with a non-negative count passes.
        final int noVisitDayInt = Utils.obj2int(noVisitDay, 0);
        // Reused across iterations and cleared before each row, so no new builder is made per
        // customer.
        StringBuilder stringBuilder = new StringBuilder();
        List<CustomerEntity> result = new ArrayList<>();
        for (CustomerEntity source : sourceList) {
            // Drops rows unvisited for fewer days than requested. Example: threshold 7 drops a
            // count of 3 and keeps 7 or 10; a blank count is read as 0.
            if (!hasNoVisitDay && Utils.obj2int(source.getNotVisitDayCount(), 0) < noVisitDayInt) {
                continue;
            }
            // The channel type must match exactly; a row with a blank type key is dropped while
            // this filter is on.
            if (!hasChannelType && (TextUtils.isEmptyOrOnlyWhiteSpace(source.getCustomerTypeKey()) || !source.getCustomerTypeKey().equals(channelType))) {
                continue;
            }
            // The row's channel must be one of the chosen channels; rows with a blank channel are
            // dropped.
            if (!noChannelFilter && (TextUtils.isEmptyOrOnlyWhiteSpace(source.getChannel()) || !channels.contains(source.getChannel()))) {
                continue;
            }
            if (!hasQueryString) {
                // Search text is matched as a case-sensitive substring of name, number, contactor
                // and address joined with no separator, so a match can span two fields: a name
                // ending "ab" and a number starting "12" match "ab12".
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(source.getCustomerName()).
                        append(source.getCustomerNumber()).
                        append(source.getContactor()).
                        append(source.getAddress());
                if (!stringBuilder.toString().contains(queryString)) {
                    continue;
                }
            }
            // The mark filter runs last and, while it is active, is the only step that adds rows
            // to the result.
            if (!noMarkFilter) {
                // F12 holds the row's mark ids as a comma-separated string; the row is kept if any
                // id equals any chosen mark. Example: "a,b" with marks [b] is kept, with marks [c]
                // dropped.
                String customerTags = source.getValue("F12");
                if (!TextUtils.isEmpty(customerTags)) {
                    String[] markIds = customerTags.split(",");
                    boolean hasMarkId = false;
                    for (String markId : markIds) {
                        boolean result1 = false;
                        for (String mark : marks) {
                            if (markId.equals (mark)) {
                                result1 = true;
                                break;
                            }
                        }
                        if(result1){
                            hasMarkId = true;
                            break;
                        }
                    }
                    if (hasMarkId) {
                        result.add(source);
                    }
                } else {
                    // A row with no marks is kept only if the chosen marks include an empty entry.
                    boolean hasMarkId = false;
                    for (String mark : marks) {
                        if (TextUtils.isEmpty (mark)) {
                            hasMarkId = true;
                            break;
                        }
                    }
                    if (hasMarkId) {
                        result.add(source);
                    }
                }
            } else {
                // Without a mark filter, every row that passed the earlier checks is kept.
                result.add(source);
            }
        }
        return result;
    }
}
