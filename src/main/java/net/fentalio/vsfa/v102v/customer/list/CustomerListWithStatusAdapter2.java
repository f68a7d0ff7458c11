/*
 * Filterable adapter for WorkCustomerEntity rows that draws the same customer view ids as the
 * CustomerEntity adapter but reads the visit status from each entity without changing it.
 * Filtering is delegated to CustomerListBaseAdapter.commonPerformFiltering with
 * CustomerListSearchOptionsV2, and a listener set in the constructor shows a toast after each
 * filter run. The layout id is a constructor argument so a subclass can supply its own row layout
 * carrying the same view ids. getExtraData returns three de-duplicated lists of type, level and
 * channel names taken from the unfiltered items.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseAdapterEx4;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v131v.ad.AdManager;

public class CustomerListWithStatusAdapter2 extends BaseAdapterEx4<WorkCustomerEntity, CustomerListSearchOptionsV2> {
    /**
     * One status renderer is reused for every row.
     */
    private final CustomerListItemStatus mCustomerListItemStatus = new CustomerListItemStatus();

    public CustomerListWithStatusAdapter2(Context context, @LayoutRes int customLayoutId, @Nullable List<WorkCustomerEntity> originalObjects) {
        super(context, customLayoutId, originalObjects);
        setFilterListener(new Filter.FilterListener() {
            // Lives in the anonymous listener for the adapter's lifetime and is set once the first
            // filter completes.
            boolean isHadFilterOnce = false;
            @Override
            public void onFilterComplete(int count) {
                // The count toast shows on the first filter and whenever the result size differs
                // from the original list size; a later filter that returns every item shows p1203
                // instead. Example: 20 items, first filter returns 20 gives the count toast, a
                // second filter returning 20 gives p1203, one returning 7 gives the count toast
                // with 7.
                if(!isHadFilterOnce || (getOriginaItems() != null && count != getOriginaItems().size())) {
                    isHadFilterOnce = true;
                    ToastEx.show(String.format(TextUtils.getString(R.string.p1208),count));
                }else{
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1203));
                }
            }
        });
    }

    public CustomerListWithStatusAdapter2(Context context, List<WorkCustomerEntity> originalObjects) {
        // Uses the standard customer_item row layout.
        this(context, R.layout.customer_item, originalObjects);
    }

    /**
     * Same row binding as the CustomerEntity adapter without the fee-check hook; the action bar
     * and location bar are not overridable hooks here.
     */
    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull WorkCustomerEntity entity) {
        holder.getView(R.id.tv_visitIsCost).setVisibility(entity.isFee()?View.VISIBLE:View.GONE);
        holder.getView(R.id.tv_visitIsAsset).setVisibility(entity.isAsset()?View.VISIBLE:View.GONE);
        holder.getView(R.id.txvLabelWater).setVisibility(entity.isJMLYPShuiZhiFa()?View.VISIBLE:View.GONE);
        holder.getView(R.id.txvBind).setVisibility(entity.isBindQuanMa()?View.VISIBLE:View.GONE);
        holder.getView(R.id.imgRight).setVisibility(AdManager.isAd(entity)?View.VISIBLE:View.GONE);//广告位
        CustomerListItemMarkerManager.convertView(holder, entity);
        SyncServiceDwonCustomerImage.setImage(mContext,holder.getImageView(R.id.imgCustomerPhone), entity.getCustormerImage(), R.drawable.ic_no_photo_customer_selector);
        holder.getTextView(R.id.txvCustomerName).setText(entity.getCustomerName());
        convertView_initStatus(entity, holder.getTextView(R.id.txvStatus));
        convertView_4Info(holder, entity);
        CustomerListItemLocationBar.convertView(mContext,holder,entity);
        CustomerListItemActionOrInfoBar.convertView(mContext,holder,entity);
    }

    /**
     * Protected so a subclass can change the four info fields; slots 0 to 3 map to number, owner,
     * shop owner and phone, keyed by getCustomerID.
     */
    protected void convertView_4Info(BaseAdapterEx3.ViewHolder holder, WorkCustomerEntity entity){
        holder.getTextView(R.id.txvNumber).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(0,entity.getCustomerID()));
        holder.getTextView(R.id.txvOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(1,entity.getCustomerID()));
        holder.getTextView(R.id.txvShopOwner).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(2,entity.getCustomerID()));
        holder.getTextView(R.id.txvPhone).setText(CustomerListItemDisplayConfig.getDisplayStringFromLocal(3,entity.getCustomerID()));
    }

    private void convertView_initStatus(@NonNull WorkCustomerEntity entity, TextView x) {
        //绘制状态
        switch (entity.getVisitStatusCode()){
            case 1://正在拜访
                mCustomerListItemStatus.initView_Status(x, entity.getCustomerID(), "visiting");
                break;
            case 3://已拜访
                // This overload takes no customer id; the label text is then replaced by the
                // z1025-style formatted visit time only when a time is present.
                mCustomerListItemStatus.initView_Status(x, "hadVisit");
                // A blank time leaves the text that initView_Status set.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getLastVisitTimeOnlyHHmm())){
                    x.setText(String.format(TextUtils.getString(R.string.z1024),entity.getLastVisitTimeOnlyHHmm()));
                }
                break;
            case 4://待配送
                mCustomerListItemStatus.initView_Status(x, entity.getCustomerID(), "needDelivered");
                break;
            // Drawn in the same had-visit style as code 3, but the time is formatted with z1025
            // instead of z1024.
            case 5:
                mCustomerListItemStatus.initView_Status(x, "hadVisit");
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getLastVisitTimeOnlyHHmm())){
                    x.setText(String.format(TextUtils.getString(R.string.z1025),entity.getLastVisitTimeOnlyHHmm()));
                }
                break;
            // Every code other than 1, 3, 4 and 5 lands here.
            default:
                //其它状态都视为未访
                mCustomerListItemStatus.initView_Status(x, entity.getCustomerID(), "needVisit");
                break;
        }
    }

    @Nullable
    @Override
    public Object getExtraData() {
        // Index 0 type names, 1 level names, 2 channel names, first-seen order, blank names
        // skipped, exact-match de-duplication.
        List<String> DataList1 = new LinkedList<>();
        List<String> DataList2 = new LinkedList<>();
        List<String> DataList3 = new LinkedList<>();

        try{
            if (getOriginaItems() != null && getOriginaItems().size() > 0) {
                for (WorkCustomerEntity entity : getOriginaItems()) {
                    if(!TextUtils.isEmptyOrOnlyWhiteSpace(entity.getTypeName())) {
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
            // A failure mid-scan still returns the partly filled lists.
            LogEx.e("getExtraData",ex);
        }

        return new Object[]{DataList1,DataList2,DataList3};
    }

    @Override
    @Nullable
    protected List<WorkCustomerEntity> performFiltering(@NonNull List<WorkCustomerEntity> originalObjects, @NonNull CustomerListSearchOptionsV2 searchOptions)
    {
        // Delegates to the static filter in CustomerListBaseAdapter; the result may be null per
        // the annotation.
        return CustomerListBaseAdapter.commonPerformFiltering(originalObjects, searchOptions);
    }
}
