/*
 * Decides which marker icons a customer row shows and whether a customer counts as valid. In the
 * two build flavours checked below, the three markers come from separate project managers.
 * Otherwise only the valid icon can appear. Validity is taken from the entity's own value first,
 * then a cache, then a web API call whose answer is cached.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.view.View;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v129v.jmlmp.SunProjectManager;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

/**
 * 客户列表Item Marker管理
 */

public class CustomerListItemMarkerManager {

    public static void convertView(BaseAdapterEx3.ViewHolder viewHolder, CustomerListItemMarkerInfo entity){
        // These build flags pick the flavour-specific markers over the valid-customer icon.
        if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JML){
            View imgMarker = viewHolder.getView(R.id.imgMarker);
            imgMarker.setVisibility(SunProjectManager.isJMLMP_Sun(entity) ? View.VISIBLE : View.GONE);

            View imgMarker2 = viewHolder.getView(R.id.imgMarker2);
            imgMarker2.setVisibility(OtherSysCustomersWebActivity4MeiTuan.isMeiTuan(entity) > 0 ? View.VISIBLE : View.GONE);

            View imgSigned = viewHolder.getView(R.id.imgSigned);
            imgSigned.setVisibility(WoShouManager.isCanWoShou(entity) ? View.VISIBLE : View.GONE);
        }else
        {
            if(isValidCustomer(entity)){
                viewHolder.getImageView(R.id.imgMarker).setVisibility(View.VISIBLE);
                viewHolder.getImageView(R.id.imgMarker).setImageResource(R.drawable.ic_valid);
            }else{
                viewHolder.getView(R.id.imgMarker).setVisibility(View.GONE);
            }
            viewHolder.getView(R.id.imgMarker2).setVisibility(View.GONE);
            viewHolder.getView(R.id.imgSigned).setVisibility(View.GONE);
        }
    }

    /**
     * Returns false whenever the lessee switch is off; the list filter also disables validState
     * then.
     */
    public static boolean isValidCustomer(CustomerListItemMarkerInfo entity){
        if(!CM01_LesseeCM.isEnableShowCustomerListItemValidCustomerMarker()){
            return false;
        }
        String pValue = entity.getValue("IsValid");
        // A non-blank IsValid value decides directly, and only "1" counts as valid.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(pValue)){
            return "1".equals(pValue);
        }
        String cusId = entity.getCustomerID();
        String cacheKey = "isValidCustomer."+cusId;
        // The cache is keyed per customer ID, for example "isValidCustomer.C1".
        Boolean isValidCustomer = (Boolean) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        if(isValidCustomer != null){
            return isValidCustomer;
        }
        // May block on the network. A null response counts as invalid, and that false result is
        // cached too.
        WebApi4GetCustomersOtherInfo.ApiResponseDataItem responseDataItem = WebApi4GetCustomersOtherInfo.getOtherInfo(cusId);
        isValidCustomer = responseDataItem != null && responseDataItem.IsValid == 1;
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey,isValidCustomer);
    }
}
