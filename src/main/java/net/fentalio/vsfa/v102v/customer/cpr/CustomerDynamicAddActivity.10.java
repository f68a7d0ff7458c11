package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import java.util.List;
import java.util.Map;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;

public class CustomerDynamicAddActivity extends VSfaBaseActivity
        implements LocationReceivedListener,
        Handler.Callback,
        CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener{

    /*
        11-经销商控件
     */
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_05_组织架构;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    public static class CheckCustomerResponse{
        public String Code;
        public String ResultMsg;
        public String Customers;
        public String NewCustomerNumber;
    }
    public static class CheckRepeatChild extends AsyncBaseEntity<CheckCustomerResponse>{
    }
    /**
     * Returns false only when the form has no dealer control. An empty dealer list still returns
     * true.
     */
    private boolean whenHadDownloadedDealerListThenSetDefaultValueOf_11_JXS(){
        if(mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 == null){
            return false;
        }
        // The list is cleared and refilled in place and never passed back, so the dealer options
        // change only through the list object this call returns.
        List<KeyValueEntity> newList = mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.convertCategoryListString2KeyValue();
        newList.clear();
        // Stays 0 outside add mode, so neither default selection below fires when editing.
        int defaultSelectType = 0;
        Map<String,String> dealerMap = null;
        if(getCouldSelectDealerTypeList().contains("03")) {//能直接选择经销商时
            dealerMap = CustomerEntity.CustomerDao.getAllDealerAsMap();
            for (Map.Entry<String, String> item : dealerMap.entrySet()) {
                newList.add(new KeyValueEntity(item.getKey(), item.getValue()));
            }
        }
        if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            defaultSelectType = CM01_LesseeCM.getCustomerAddDefaultDealerSelectType();
            // Type 1 picks the first locally stored dealer, and only when dealers may be chosen
            // directly ("03"). At this point the list holds only local dealers.
            if (newList.size() > 0 && defaultSelectType == 1) {
                mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.setSingleChoiceKeyValueEntity(newList.get(0));
                if (mCprEntityOf_CONTROL_TYPE_05_组织架构 != null) {
                    //选择了dealer后还应自动选中对应的org
                    mCprEntityOf_CONTROL_TYPE_05_组织架构.setSingleChoiceKeyValueEntity(MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(newList.get(0).getKey()));
                }
            }
        }
        for (int i=0;i<getDownloadedDealerList().size();i++){
            DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo item = getDownloadedDealerList().get(i);
            KeyValueEntity newItem = new KeyValueEntity(item.DealerID,item.DealerName);
            if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                // Type 2 picks the first downloaded nearby dealer instead.
                if (i == 0 && defaultSelectType == 2) {
                    mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.setSingleChoiceKeyValueEntity(newItem);
                    if (mCprEntityOf_CONTROL_TYPE_05_组织架构 != null) {
                        // The org comes from the downloaded record itself, not from a database
                        // lookup by dealer id.
                        mCprEntityOf_CONTROL_TYPE_05_组织架构.setSingleChoiceKeyValueEntity(new KeyValueEntity(item.OrgID, item.OrgName));
                    }
                }
            }
            if(getCouldSelectDealerTypeList().contains("03")) {//能直接选择经销商时
                // Downloaded dealers missing from the local map go to the front under type 2, so
                // the one picked as default is listed first. Each insert at index 0 reverses their
                // order: downloaded A, B and local X give B, A, X.
                if (dealerMap != null && !dealerMap.containsKey(newItem.getKey())) {
                    if (defaultSelectType == 2) {
                        newList.add(0, newItem);
                    }else{
                        newList.add(newItem);
                    }
                } else {
                    newList.add(newItem);
                }
            }else{
                newList.add(newItem);
            }
        }

        return true;
    }
    public class GridViewPicListAdapter extends BaseAdapterEx2<TS25_CustomerPicEntity> {
        public GridViewPicListAdapter(Context context, List<TS25_CustomerPicEntity> data){
            super(context,R.layout.item_view_image_with_error_info, data);
        }
        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull TS25_CustomerPicEntity item) {
            convertView.setTag(item);
            ImageView imageView = convertView.findViewById(R.id.imageView);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getPhotoURL())){
                // An empty URL marks an add slot, and the first slot uses its own placeholder.
                imageView.setImageResource(position==0?R.drawable.ic_add_image_mtz:R.drawable.ic_add_image);
            }else {
                SyncServiceDwonCustomerImage.setImage(mContext, imageView, item.getPhotoURL());
            }
            TextView txvTag = convertView.findViewById(R.id.txvTag);
            // The field holds a photo path followed by a remark, so a prefix match finds the
            // flagged photo. An empty URL would prefix any string, which is why it is excluded.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInvalidCompareDoorPhotoPathAndRemark)
                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getPhotoURL())
                    && mInvalidCompareDoorPhotoPathAndRemark.startsWith(item.getPhotoURL())){
                ViewUtils.setMarginLeft(txvTag,0);
                ViewUtils.setMarginTop(txvTag,0);
                txvTag.setVisibility(View.VISIBLE);
                txvTag.setText(TextUtils.getString(R.string.z2124));
                txvTag.setBackgroundColor(Color.RED);
                txvTag.setTextColor(Color.WHITE);
            }else {
                txvTag.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    private String mInvalidCompareDoorPhotoPathAndRemark;
}
