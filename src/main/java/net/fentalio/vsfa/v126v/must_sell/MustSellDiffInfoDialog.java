/*
 * Shows a must-sell comparison for one channel and lets the user go back or save anyway. In
 * onCreate the dialog shows the model's channel name and difference text, plus a table built from
 * the model's row list: a heading row, one row per standard item, then a totals row. The confirm
 * button dismisses the dialog and runs the callback set through setOnContinueSaveClick, which must
 * be set before the user confirms. The cancel button only dismisses.
 */
package net.fentalio.vsfa.v126v.must_sell;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;

public class MustSellDiffInfoDialog extends BaseDialog{
    /**
     * Source of all displayed values. The name and difference text are read once, in onCreate.
     */
    private final MustSellDiffInfoModel mInfo;
    /**
     * Stays null until setOnContinueSaveClick is called; while it is null, confirm only closes the
     * dialog.
     */
    private Runnable mOnContinueSaveClick;

    public MustSellDiffInfoDialog(@NonNull Context context ,
                                  @NonNull MustSellDiffInfoModel info
                                  ) {
        super(context);
        mInfo = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.must_sell_diff_dialog);
        ((TextView)findViewById(R.id.txvName)).setText(mInfo.getChannelName());
        ((TextView)findViewById(R.id.txvInfo)).setText(mInfo.getDiffMaLiItemListDisplayText());
        ((ListView)findViewById(android.R.id.list)).setAdapter(new BaseAdapterEx3<MustSellItemStandard4TableRowVM>(mContext,R.layout.must_sell_table_row,mInfo.getMustSellItemStandard4TableRowVMList()){
            // Resolved once per adapter: the secondary color is for the heading row and the
            // primary color is for every other row.
            private final int secondary_text = ResourceUtils.getColor(R.color.secondary_text);
            private final int primary_text = ResourceUtils.getColor(R.color.primary_text);
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull MustSellItemStandard4TableRowVM data) {
                // Each branch sets all six columns because list rows are recycled. The totals row
                // writes empty strings into the three count columns so that text from a reused
                // item row does not remain.
                if(data.isTheHeadLine()) {
                    holder.getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2235));
                    holder.getTextView(R.id.txvPlanCount).setText(TextUtils.getString(R.string.z2144));
                    holder.getTextView(R.id.txvTotalCount).setText(TextUtils.getString(R.string.z2140));
                    holder.getTextView(R.id.txvFailCount).setText(TextUtils.getString(R.string.z2072));
                    holder.getTextView(R.id.txvScore).setText(TextUtils.getString(R.string.z2139));
                    holder.getTextView(R.id.txvDiff).setText(TextUtils.getString(R.string.z2071));
                }else if(data.isTheFootLine()){
                    // The totals row shows only the score and score-difference values carried by
                    // its view model.
                    holder.getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.s1180));
                    holder.getTextView(R.id.txvPlanCount).setText("");
                    holder.getTextView(R.id.txvTotalCount).setText("");
                    holder.getTextView(R.id.txvFailCount).setText("");
                    holder.getTextView(R.id.txvScore).setText(data.get本次得分());
                    holder.getTextView(R.id.txvDiff).setText(data.get差异得分());
                }else {
                    holder.getTextView(R.id.txvTitle).setText(data.get项目名称());
                    holder.getTextView(R.id.txvPlanCount).setText(data.get标准数量());
                    holder.getTextView(R.id.txvTotalCount).setText(data.get本次数量());
                    holder.getTextView(R.id.txvFailCount).setText(data.get差异数量());
                    holder.getTextView(R.id.txvScore).setText(data.get本次得分());
                    holder.getTextView(R.id.txvDiff).setText(data.get差异得分());
                }

                // Color is also set on every bind because of recycling, so a view reused from the
                // heading row switches back to the primary color.
                holder.getTextView(R.id.txvTitle).setTextColor(data.isTheHeadLine()?secondary_text:primary_text);
                holder.getTextView(R.id.txvPlanCount).setTextColor(data.isTheHeadLine()?secondary_text:primary_text);
                holder.getTextView(R.id.txvTotalCount).setTextColor(data.isTheHeadLine()?secondary_text:primary_text);
                holder.getTextView(R.id.txvFailCount).setTextColor(data.isTheHeadLine()?secondary_text:primary_text);
                holder.getTextView(R.id.txvScore).setTextColor(data.isTheHeadLine()?secondary_text:primary_text);
                holder.getTextView(R.id.txvDiff).setTextColor(data.isTheHeadLine()?secondary_text:primary_text);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            LogEx.i("MustSellDiffInfoDialog","用户选择了:继续补码");
            dismiss();
        });
        // Logs the choice and closes the dialog, then continues the save only if a callback was
        // supplied.
        findViewById(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                LogEx.i("MustSellDiffInfoDialog","用户选择了:仍然保存");
                dismiss();
                if(mOnContinueSaveClick!=null){
                    mOnContinueSaveClick.run();
                }
            }
        });
    }

    /**
     * Returns this so the call can be chained after the constructor. Passing null stores null,
     * logs a warning and shows a short toast saying the save cannot continue; the dialog still
     * opens, and confirm then only closes it.
     */
    public MustSellDiffInfoDialog setOnContinueSaveClick(Runnable onClickListener){
        mOnContinueSaveClick = onClickListener;
        if(onClickListener==null){
            LogEx.w(this.getClass().getSimpleName(), "setOnContinueSaveClick参数有误", "onClickListener=null");
            ToastEx.makeTextAndShowShort("无法正常继续保存");
        }
        return this;
    }
}
