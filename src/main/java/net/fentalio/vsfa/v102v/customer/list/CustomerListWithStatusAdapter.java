/*
 * Binds each CustomerEntity into a customer_item row: label badges, ad marker, photo, name, visit
 * status, four configurable info fields, a location bar and an action or info bar. Visit status is
 * decided at bind time from the constructor's last-worked customer id and its list of
 * already-worked ids, and the entity's status code is overwritten in place, so later binds read
 * the result. getExtraData scans the unfiltered items and returns three de-duplicated lists of
 * type, level and channel names. Subclasses can override the protected hooks for fee-check state,
 * the info fields and the action bar.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v131v.ad.AdManager;

public class CustomerListWithStatusAdapter extends CustomerListBaseAdapter {
    /**
     * One status renderer is shared by every row this adapter binds.
     */
    private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();
    private final List<String> mHadWorkCustomerIdList;
    private final String mLastWorkCustomerId;
    public CustomerListWithStatusAdapter(Context context, List<CustomerEntity> originalObjects, List<String> hadWorkCustomerIdList,String lastWorkCustomerId) {
        super(context, R.layout.customer_item, originalObjects);
        // A null list becomes an empty one so contains() in convertView_initStatus needs no null
        // check; a given list is kept by reference.
        mHadWorkCustomerIdList = hadWorkCustomerIdList == null ? new ArrayList<String>() : hadWorkCustomerIdList;
        // May be null; the entity id's equals() is called with it, so null simply never matches.
        mLastWorkCustomerId = lastWorkCustomerId;
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CustomerEntity entity) {
        // Each badge is set to VISIBLE or GONE on every bind, so a recycled row never keeps the
        // previous customer's badges.
        holder.getView(R.id.tv_visitIsCost).setVisibility(entity.isFee()?View.VISIBLE:View.GONE);
        holder.getView(R.id.tv_visitIsAsset).setVisibility(entity.isAsset()?View.VISIBLE:View.GONE);
        holder.getView(R.id.txvLabelWater).setVisibility(entity.isJMLYPShuiZhiFa()?View.VISIBLE:View.GONE);
        holder.getView(R.id.txvBind).setVisibility(entity.isBindQuanMa()?View.VISIBLE:View.GONE);
        holder.getView(R.id.imgRight).setVisibility(AdManager.isAd(entity)?View.VISIBLE:View.GONE);//广告位
        CustomerListItemMarkerManager.convertView(holder, entity);
        // Runs on every bind but does nothing in this class; subclasses supply the fee-check
        // display.
        convertView_FeeCheckStatus(holder, entity);
        SyncServiceDwonCustomerImage.setImage(mContext,holder.getImageView(R.id.imgCustomerPhone), entity.getCustormerImage(), R.drawable.ic_no_photo_customer_selector);
        holder.getTextView(R.id.txvCustomerName).setText(entity.getCustomerName());
        // The status step may rewrite the entity's visit code before drawing it.
        convertView_initStatus(entity, holder.getTextView(R.id.txvStatus));
        convertView_CustomerListItemDisplayConfig(holder, entity);
        CustomerListItemLocationBar.convertView(mContext,holder,entity);
        convertView_CustomerListItemActionOrInfoBar(holder, entity);
    }
    protected void convertView_CustomerListItemActionOrInfoBar(BaseAdapterEx3.ViewHolder holder, CustomerEntity entity) {
        CustomerListItemActionOrInfoBar.convertView(mContext,holder,entity);
    }

    protected void convertView_CustomerListItemDisplayConfig(BaseAdapterEx3.ViewHolder holder, CustomerEntity entity) {
        // Slots 0 to 3 of the local display config, looked up by the customer's TID, fill the
        // number, owner, shop-owner and phone fields in that order.
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0,entity.getTID()));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1,entity.getTID()));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2,entity.getTID()));
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3,entity.getTID()));
    }
    protected void convertView_FeeCheckStatus(BaseAdapterEx3.ViewHolder holder, CustomerEntity entity) {
    }

    private void convertView_initStatus(@NonNull CustomerEntity entity,TextView x) {
        //初始化状态
        if(entity.getVisitStatusCode() != 1) {
            if(entity.getTID().equals(mLastWorkCustomerId)){
                // Written back to the entity as a string, so the switch below and any later rebind
                // read the new code.
                entity.setVisitStatusCodeString(String.valueOf(1));
            }else if(mHadWorkCustomerIdList.contains(entity.getTID())){
                entity.setVisitStatusCodeString(String.valueOf(3));
            }
        }
        //绘制状态
        switch (entity.getVisitStatusCode()){
            case 1://正在拜访
                mCustomerListItemStatus.initView_Status(x, entity.getTID(), "visiting");
                break;
            case 3://已拜访
                mCustomerListItemStatus.initView_Status(x, entity.getTID(), "hadVisit");
                break;
            // Any other code draws the unvisited variant, which receives the whole entity rather
            // than just its id.
            default://未访
                mCustomerListItemStatus.initView_StatusOfUnVisitCountByCustomerEntity(x, entity);
                break;
        }
    }

    @Nullable
    @Override
    public Object getExtraData() {
        // Index 0 collects type names, 1 level names and 2 channel names, each in first-seen order
        // with blank names skipped.
        List<String> DataList1 = new LinkedList<>();
        List<String> DataList2 = new LinkedList<>();
        List<String> DataList3 = new LinkedList<>();

        try{
            // The original items are scanned, so the current filter does not change the lists.
            if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                for (CustomerEntity entity : getOriginaItems()) {
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTypeName())) {
                        // Duplicates are skipped by exact string match, so names that differ only
                        // in case or spacing are kept separately.
                        if(!DataList1.contains(entity.getTypeName())){
                            DataList1.add(entity.getTypeName());
                        }
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getLevelName())){
                        if(!DataList2.contains(entity.getLevelName())){
                            DataList2.add(entity.getLevelName());
                        }
                    }
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getCustomerChannelName())){
                        if(!DataList3.contains(entity.getCustomerChannelName())){
                            DataList3.add(entity.getCustomerChannelName());
                        }
                    }
                }
            }
        }catch (Exception ex){
            // On an exception the lists are still returned with whatever was collected before it.
            LogEx.e("getExtraData",ex);
        }

        return new Object[]{DataList1,DataList2,DataList3};
    }
}
