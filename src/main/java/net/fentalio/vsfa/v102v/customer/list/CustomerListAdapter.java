/*
 * Binds each customer row: sets the fee, asset, water, bind and ad markers from the entity's
 * flags, loads the customer photo and fills four configurable text lines. The marker, location and
 * action bars are handed to helper classes. getExtraData scans the original, unfiltered items and
 * collects the distinct non-blank type, level and channel names in first-seen order. It returns
 * them as a three-element array.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v131v.ad.AdManager;

public class CustomerListAdapter extends CustomerListBaseAdapter {
    public CustomerListAdapter(Context context) {
        super(context, R.layout.customer_item, null);
    }

    public CustomerListAdapter(Context context, @Nullable List<CustomerEntity> originaItems) {
        super(context, R.layout.customer_item, originaItems);
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity item) {
        // Each marker is set both ways, VISIBLE or GONE, so a false flag hides the marker and
        // frees its space.
        holder.getView(R.id.tv_visitIsCost).setVisibility(item.isFee()?View.VISIBLE:View.GONE);
        holder.getView(R.id.tv_visitIsAsset).setVisibility(item.isAsset()?View.VISIBLE:View.GONE);
        holder.getView(R.id.txvLabelWater).setVisibility(item.isJMLYPShuiZhiFa()?View.VISIBLE:View.GONE);
        holder.getView(R.id.txvBind).setVisibility(item.isBindQuanMa()?View.VISIBLE:View.GONE);
        holder.getView(R.id.imgRight).setVisibility(AdManager.isAd(item) ? View.VISIBLE : View.GONE);
        CustomerListItemMarkerManager.convertView(holder,item);
        SyncServiceDwonCustomerImage.setImage(
                mContext
                , holder.getImageView(R.id.imgCustomerPhone)
                , item.getCustormerImage()
                , R.drawable.ic_no_photo_customer_selector);
        holder.getTextView(R.id.txvCustomerName).setText(item.getCustomerName());
        // The first argument, 0 to 3, selects which configured display line is built for this
        // customer's TID; each line goes into its own text view.
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0,item.getTID()));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1,item.getTID()));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2,item.getTID()));
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3,item.getTID()));
        CustomerListItemLocationBar.convertView(mContext, holder, item);
        CustomerListItemActionOrInfoBar.convertView(mContext, holder, item);
    }

    @Override
    public Object getExtraData() {
        // LinkedList plus contains checks keeps first-seen order with no duplicates. Each contains
        // is a linear scan, so the cost grows with customers times distinct names.
        List<String> typeList = new LinkedList<>();
        List<String> levelList = new LinkedList<>();
        List<String> channelList = new LinkedList<>();
        try{
            // With null or empty original items the loop is skipped, and three empty lists are
            // still returned.
            if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                for (CustomerEntity entity : getOriginaItems()) {
                    // Blank or whitespace-only names are skipped, so they never enter the lists.
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTypeName())) {
                        if (!typeList.contains(entity.getTypeName())) {
                            typeList.add(entity.getTypeName());
                        }
                    }

                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getLevelName())){
                        if(!levelList.contains(entity.getLevelName())){
                            levelList.add(entity.getLevelName());
                        }
                    }

                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerChannelName())){
                        if(!channelList.contains(entity.getCustomerChannelName())){
                            channelList.add(entity.getCustomerChannelName());
                        }
                    }
                }
            }
        }catch (Exception e){
            // An exception mid-scan is logged, and the lists built up to that point are still
            // returned.
            LogEx.e("getExtraData",e);
        }
        // Fixed order: index 0 types, 1 levels, 2 channels. Example: customers with types A, B, A
        // and one blank type give typeList [A, B].
        return new Object[]{typeList,levelList,channelList};
    }
}
