/*
 * Edit screen for an existing special fee record, identified by the id passed under "MS_FEE_ID".
 * It reuses the add screen but names FeeSpecialEditModel as its data model, and builds a
 * common-info step followed by one step per fee item, each shown with the edit fragment.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.vsfa.IBaseModel4GrandchildrenOverride;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;

public final class FeeSpecialEditActivity extends FeeSpecialAddActivity implements IBaseModel4GrandchildrenOverride<FeeSpecialEditModel> {
    public static void startActivityForResult(AvoidOnActivityResultStarter starter, String ms355_id) {
        Intent intent = new Intent(starter.getContext(), FeeSpecialEditActivity.class);
        intent.putExtra("MS_FEE_ID", ms355_id);
        starter.startActivityForResult(intent, null);
    }

    @Override
    public Class<FeeSpecialEditModel> getOverrideDataModelClass() {
        return FeeSpecialEditModel.class;
    }

    @Override
    protected List<WorkStep> initWorkStepConfigList() {
        List<WorkStep> workStepConfigList = new ArrayList<>();
        WorkStep workStep;

        workStep = new WorkStep(this, null);
        // The common step uses a fixed ID, while each fee item step uses the item's TID as its ID.
        workStep.ID = "01";
        workStep.Title = "公共信息";
        workStep.ClassType = FeeSpecialAddCommonFragment.class;
        workStepConfigList.add(workStep);

        FeeSpecialAddModel model = requireDataModel();
        // Item steps follow the order of the model's fee item list, which is read from the data
        // model when the steps are built.
        for (MS175_FeeItemEntity feeItemEntity : model.getFeeItemEntityList()) {
            workStep = new WorkStep(this, null);
            workStep.ID = feeItemEntity.getTID();
            workStep.Title = feeItemEntity.getFeeItemName();
            workStep.ClassType = FeeSpecialEditFeeItemFragment.class;
            workStepConfigList.add(workStep);
        }

        return workStepConfigList;
    }

    @Override
    public void onModelReady() {
        super.onModelReady();
        // The title shows the customer name, which falls back to the customer id when no name is
        // found.
        getTextView(R.id.txvTitle).setText(String.format("编辑专属费用协议(%s)",requireDataModel().getCustomerName()));
    }

    @Override
    @NonNull
    public FeeSpecialEditModel requireOverrideDataModel() {
        // The cast relies on the data model being the class named by getOverrideDataModelClass.
        return (FeeSpecialEditModel) requireDataModel();
    }
}
