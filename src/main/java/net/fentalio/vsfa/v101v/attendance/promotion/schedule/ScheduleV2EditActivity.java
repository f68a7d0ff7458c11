package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import androidx.annotation.NonNull;

import net.fentalio.framework.utils.BundleHelper;

public class ScheduleV2EditActivity extends ScheduleV2AddActivity
{
    /**
     * Must stay equal to ScheduleV2DetailActivity's key. The detail screen forwards its extras
     * here, and ScheduleV2EditModel reads this key.
     */
    public static final String EXTRA_KEY_STR_ID = "ID";

    @Override
    public void setDataModel(@NonNull ScheduleV2AddModel dataModel)
    {
        try
        {
            // The add model is wrapped, so the edit screen shares its selection maps. Checked
            // exceptions from the synchronous load are rethrown unchecked.
            ScheduleV2EditModel editDataModel = new ScheduleV2EditModel(dataModel);
            editDataModel.initModelAsync(BundleHelper.getArgs(mContext));
            super.setDataModel(editDataModel);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
