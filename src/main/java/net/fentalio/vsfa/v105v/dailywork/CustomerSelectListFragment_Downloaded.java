/*
 * Feeds the customer picker only downloaded customers by overriding the parent fragment's
 * getListEntity, so both the first load and each reload on resume use this list. Each customer
 * whose channel code is a key in the channel map gets its display channel name filled in;
 * customers with other codes keep their existing name.
 */
package net.fentalio.vsfa.v105v.dailywork;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * 日常工作功能里用于选择客户的列表界面（已下载的客户）
 */
@Deprecated
public class CustomerSelectListFragment_Downloaded extends CustomerSelectListFragment_All
{

    @Override
    protected List<CustomerEntity> getListEntity(){

        Map<String,String> channelMap = CustomerEntity.CustomerDao.getChannel();
        List<CustomerEntity> tCustormers;
        tCustormers =  InterfaceDownCustomer.getInstance().getDownloadedCustomers();
        String tChannelName;
        for(CustomerEntity entity : tCustormers){
            if(channelMap.containsKey(entity.getChannel())) {
                tChannelName = channelMap.get(entity.getChannel());
                entity.setCustomerChannelName(tChannelName);
            }
        }
        return tCustormers;
    }


}
