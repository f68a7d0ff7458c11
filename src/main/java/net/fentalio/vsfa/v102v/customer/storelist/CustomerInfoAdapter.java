/*
 * Binds customer entities to the rows of a list and filters them by search text. convertView fills
 * each row's badges, the display-config text, the name and the address. It then passes the photo
 * to convertView_setCustomerImage and the distance text to convertView_setLocationInfo, which gets
 * its value from getDistance. The user's position sits in one field set through
 * setCurrentUserLocatoin and is shared by every row. performFiltering joins each customer's text
 * fields and keeps the customers that match by substring or by pinyin.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.utils.MapUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemActionOrInfoBar;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemDisplayConfig;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v120v.asset.MS184_AssetEntity;

public class CustomerInfoAdapter extends BaseAdapterEx3<CustomersMapListEntity.CustomersEntity> {
    /**
     * Null until setCurrentUserLocatoin is called, and rows bound before then show the
     * unknown-distance text. convertView_setLocationInfo writes this same reference into each item
     * it binds.
     */
    private LocationEx currentUserLocatoin;

    public CustomerInfoAdapter(Context context, List<CustomersMapListEntity.CustomersEntity> data) {
        super(context,
                R.layout.customer_item,
                data);
    }


    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull CustomersMapListEntity.CustomersEntity item) {
        // Each bind sets the badge visibility either way from the fee and asset DAOs, so a
        // recycled row never keeps the previous row's badge.
        holder.getView(R.id.tv_visitIsCost).setVisibility(MS174_FeeAgreementEntity.DAO.isHadValidFee(item.getCustomerID()) ? View.VISIBLE : View.GONE);
        holder.getView(R.id.tv_visitIsAsset).setVisibility(MS184_AssetEntity.DAO.isHadAsset(item.getCustomerID()) ? View.VISIBLE : View.GONE);
        holder.getView(R.id.txvLabelWater).setVisibility(View.GONE);

        CustomerListItemActionOrInfoBar.hideAllView(holder);
        convertView_setCustomerImage(holder.getImageView(R.id.imgCustomerPhone), item);

        // Slots 0 to 3 of CustomerListItemDisplayConfig fill four text views in that order. Which
        // field each slot shows is decided there, per customer ID, not here.
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0, item.getCustomerID()));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1, item.getCustomerID()));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2, item.getCustomerID()));
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3, item.getCustomerID()));

        holder.getTextView(R.id.txvCustomerName).setText(item.getCustomerName());
        holder.getTextView(R.id.tv_adress).setText(TextUtils.valueOfNoNull(item.getAddress()));

        TextView textViewistance = holder.getTextView(R.id.tv_distance);
        convertView_setLocationInfo(textViewistance, item);
        View layout_gps = holder.getView(R.id.layout_gps);
        // A new listener is set on every bind, and setOnClickListener replaces the old one. A
        // recycled row therefore opens the map for its current customer, passing longitude before
        // latitude.
        layout_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapUtils.showOnePointOnMap(mContext, item.getCustomerName(), item.getLNG(), item.getLAT());
            }
        });
    }

    /**
     * CustomerImages holds one or more comma-separated URLs, and only the first is loaded.
     * "a.jpg,b.jpg" loads "a.jpg". An empty or blank value shows the placeholder image and returns
     * early.
     */
    protected void convertView_setCustomerImage(ImageView imgCustormerImage, @NonNull CustomersMapListEntity.CustomersEntity item) {
        String customerImages = item.getCustomerImages();
        List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerImages)) {
            if (customerImages.contains(",")) {
                urls = Arrays.asList(customerImages.split(","));
            } else {
                urls.add(customerImages);
            }
        }
        // The list is also empty when the value is made only of commas, because ",".split(",")
        // yields no elements, so that case also shows the placeholder.
        if (urls.isEmpty()) {
            imgCustormerImage.setImageResource(R.drawable.ic_no_photo_customer_selector);
            return;
        }

        String url = urls.get(0);

        SyncServiceDwonCustomerImage.setImage(mContext, imgCustormerImage, url, R.drawable.ic_no_photo_customer_selector);
    }


    private void convertView_setLocationInfo(@NonNull TextView txvDistance, @NonNull CustomersMapListEntity.CustomersEntity item) {
        item.setCurrentLocation(currentUserLocatoin);
        String direction = "";
        LocationEx loc = LocationUtils.newLocation(item.getLNG(), item.getLAT());
        if (loc != null) {
            direction = LocationUtils.getDirection(currentUserLocatoin, loc);
        }
        double distance = getDistance(currentUserLocatoin, item.getLAT(), item.getLNG());
        // A hidden GPS setting overrides every distance case. INVISIBLE keeps the view's space in
        // the row, unlike GONE.
        if (CM01_LesseeCM.getGPSIsHidden()) {
            txvDistance.setVisibility(View.INVISIBLE);
        } else if (distance == -1) {
            txvDistance.setText(R.string.label_todayvisit_unknown_distance);
        } else if (distance > 1000) {
            txvDistance.setText(direction + " " + NumberUtils.getPrice(distance / 1000) + mContext.getString(R.string.label_text_Km));
        } else {
            txvDistance.setText(direction + " " + NumberUtils.getInt(distance) + mContext.getString(R.string.label_text_Meter));
        }
    }

    /**
     * Returns -1 to mark an unknown distance when there is no user location or when either
     * coordinate parses to 0. Because Utils.obj2double defaults to 0, missing or unparsable text
     * counts the same as a coordinate of exactly 0.
     */
    private double getDistance(LocationEx currentLocation, String LAT, String LNG) {
        if (currentLocation == null
                || Utils.obj2double(LAT, 0) == 0
                || Utils.obj2double(LNG, 0) == 0) {
            return -1;
        }
        LocationEx point = LocationUtils.newLocation(LNG, LAT);
        if (point == null) return -1;
        return currentLocation.distanceTo(point);
    }

    @Override
    protected List<CustomersMapListEntity.CustomersEntity> performFiltering(@NonNull List<CustomersMapListEntity.CustomersEntity> list, CharSequence constraint, Object... appendValues) {
        StringBuilder strb = new StringBuilder();
        List<CustomersMapListEntity.CustomersEntity> filterList = new ArrayList<>();
        for (CustomersMapListEntity.CustomersEntity item : list) {
            // One builder is reused for all items, so it must be cleared first, or the previous
            // customer's text would stay at the front.
            strb.delete(0, strb.length());
            // The six fields are joined with no separator, so a query can match across a boundary:
            // a name "Ab" followed by a channel "cd" matches "bc".
            strb.append(item.getCustomerName())
                    .append(item.getChannel())
                    .append(item.getContactor())
                    .append(item.getAddress())
                    .append(item.getContactorPhone())
                    .append(item.getContactorTel());
            // A plain substring match is tried first, and the pinyin matcher runs on the same
            // joined text only when that fails.
            if (strb.toString().contains(constraint)
                    || HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(strb), constraint.toString(), 7)) {
                filterList.add(item);
            }
        }
        return filterList;
    }

    public void setCurrentUserLocatoin(LocationEx currentUserLocatoin) {
        this.currentUserLocatoin = currentUserLocatoin;
    }
}
