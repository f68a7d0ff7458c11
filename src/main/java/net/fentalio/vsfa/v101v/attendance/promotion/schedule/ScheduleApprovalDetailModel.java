/*
 * An approval variant of the schedule detail model. After the base class parses the detail
 * response, every date in the date map is made to list all customers from the id-to-name map,
 * replacing whatever the base parsing left there.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v102v.customer.CustomerEntity;

class ScheduleApprovalDetailModel extends ScheduleV2DetailModel {

    public ScheduleApprovalDetailModel(ScheduleV2AddModel superModel) {
        super(superModel);
    }

    @Override
    protected void initModelAsync_ParseDetailResponse(ScheduleV2EditModel.DetailResponse respBody) {
        super.initModelAsync_ParseDetailResponse(respBody);

        // 每个日期都显示全部客户
        List<CustomerEntity> customerEntityList = new ArrayList<>(mSuperModel.getCustomerIdAndNameMap().size());
        for (Map.Entry<String, String> entry : mSuperModel.getCustomerIdAndNameMap().entrySet()) {
            CustomerEntity entity = new CustomerEntity();
            entity.setTID(entry.getKey());
            entity.setCustomerName(entry.getValue());
            customerEntityList.add(entity);
        }
        // Each date's list is cleared and refilled in place, so all dates hold the same
        // CustomerEntity instances, and a change to one entity shows under every date.
        for (Map.Entry<Integer, List<CustomerEntity>> entry : mSuperModel.getDateListMap().entrySet()) {
            entry.getValue().clear();
            entry.getValue().addAll(customerEntityList);
        }

    }
}
