/*
 * Shows an existing schedule read-only, reusing the add screen, and offers an edit button that
 * opens ScheduleV2EditActivity with the same extras. setDataModel wraps the model it receives in a
 * ScheduleV2DetailModel, which loads the schedule synchronously from the intent arguments before
 * the parent gets it. When the model is ready, the views are made read-only. The approval status,
 * approval info and remark rows are then filled or hidden. A successful result from the editor
 * also closes this screen with RESULT_OK.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.TraversalViewAndSetToReadOnlyHelper;

public class ScheduleV2DetailActivity extends ScheduleV2AddActivity
{
    public static final String EXTRA_KEY_STR_ID = "ID";
    private ScheduleV2DetailModel mScheduleV2DetailModel;

    /**
     * The week-day views and the title and approval buttons keep their behaviour; for the views
     * the helper visits, ImageViews tagged "Mark" are hidden.
     */
    public static void traversalView(ViewGroup root)
    {
        List<Integer> exceptIdList = new ArrayList<>();
        exceptIdList.addAll(Arrays.asList(ScheduleV2AddActivity.WeekDateViewIds));
        exceptIdList.addAll(Arrays.asList(R.id.btnLeft, R.id.btnRight, R.id.btnPass, R.id.btnNoPass));
        TraversalViewAndSetToReadOnlyHelper.invoke(root, exceptIdList, new Runnable1<View>()
        {
            @Override
            public void run(View view)
            {
                if(view instanceof ImageView && "Mark".equals(view.getTag())) view.setVisibility(View.GONE);
            }
        });
    }

    @NonNull
    public ScheduleV2DetailModel getDetailDataModel()
    {
        return mScheduleV2DetailModel;
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.schedule_detail;
    }

    @Override
    protected void initViewTitleBar()
    {
        super.initViewTitleBar();
        getTextView(R.id.btnRight).setText(R.string.label_edit);
        // Edit forwards all of this screen's extras, including the ID, so the editor loads the
        // same schedule.
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(mContext, ScheduleV2EditActivity.class);
                i.putExtras(getIntent());
                mContext.startActivityForResult(i, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit closes this screen and passes RESULT_OK back instead of reloading the
        // detail here.
        if(resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back just finishes this screen and skips the parent's back handling.
        finish();
    }

    @Override
    public void onModelReady()
    {
        // The read-only pass runs before the parent fills the views, and again after the post
        // below.
        traversalView((ViewGroup) getWindow().getDecorView());
        super.onModelReady();
        getTextView(R.id.btnRight).setVisibility(getDetailDataModel().isCanEdit()?View.VISIBLE:View.GONE);
        getTextView(R.id.txvApprovalStatus).setText(getDetailDataModel().getApprovalStatusName());
        // This is a substring test against "0,3", so statuses "0" and "3" hide the approval info
        // row.
        if("0,3".contains(getDetailDataModel().getApprovalStatus()))
        {
            ((View) getView(R.id.txvApprovalInfo).getParent()).setVisibility(View.GONE);
        }
        else
        {
            getTextView(R.id.txvApprovalInfo).setText(getDetailDataModel().getApprovalInfo());
        }
        if(getDetailDataModel().isHadRemark())
        {
            getTextView(R.id.txvApprovalRemark).setText(getDetailDataModel().getApprovalRemark());
        }else
        {
            getView(R.id.line_remark).setVisibility(View.GONE);
            ((View) getView(R.id.txvApprovalRemark).getParent()).setVisibility(View.GONE);
        }
        // A zero-delay post runs the read-only pass again after the current message, covering
        // views changed while the screen was being filled.
        getWindow().getDecorView().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                traversalView((ViewGroup) getWindow().getDecorView());
            }
        },0);
    }

    @Override
    public void setDataModel(@NonNull ScheduleV2AddModel dataModel)
    {
        try
        {
            // The detail model is built and its blocking detail request runs here; any failure is
            // rethrown unchecked.
            mScheduleV2DetailModel = new ScheduleV2DetailModel(dataModel);
            mScheduleV2DetailModel.initModelAsync(BundleHelper.getArgs(mContext));
            super.setDataModel(mScheduleV2DetailModel);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
