/*
 * Fills each row of the leave approval list from one LeaveApprovalEntity: applicant name, apply
 * time, status text colored by status code, leave type, start and end times, and remark. Tapping
 * the name opens that person's details in a web dialog through the starter passed in; both list
 * activities pass themselves as that starter.
 */
package net.fentalio.vsfa.v101v.attendance.approval;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebDialogActivity;

class LeaveApprovalListAdapter extends BaseAdapterEx2<LeaveApprovalEntity> {
            /**
             * Starter handed to WebDialogActivity when a name is tapped; its context also builds
             * the adapter.
             */
            AvoidOnActivityResultStarter mStarter;

            LeaveApprovalListAdapter(AvoidOnActivityResultStarter pStarter,List<LeaveApprovalEntity> list) {
                super(pStarter.getContext(), R.layout.approval_leave_item, list);
                this.mStarter = pStarter;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent, final LeaveApprovalEntity item) {
                TextView tvProsenName = (TextView) convertView.findViewById(R.id.tvProsenName);
                tvProsenName.setText(item.getPersonName() + mContext.getString(R.string.label_leave_approval));
                tvProsenName.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View v) {
                        // Nothing opens when the person ID is empty or only white space. Otherwise
                        // the web page address gets TID and SelectedPersonID appended as query
                        // values.
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getPersonID())) {

                            WebDialogActivity.start(mStarter, String.format("%s&TID=%s&SelectedPersonID=%s", ServerConfig.getWebServiceUrl("/H5/Module/PersonInfo/PersonInfo.dist/#/", null), item.getTID(), item.getPersonID()));
                        }
                    }
                });
                ((TextView) convertView.findViewById(R.id.tvApplyTime)).setText(item.getApplyDateTime());
                TextView tvApprovalStatus = convertView.findViewById(R.id.tvApprovalStatus);
                tvApprovalStatus.setText(item.getApprovalStatusName());
                // The status goes through valueOfNoNull before the switch. Codes "0", "1" and "2"
                // each get their own color resource, and any other code sets no color.
                switch (TextUtils.valueOfNoNull(item.getApprovalStatus())){
                    case "0":
                        tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_deliverd));
                        break;
                    case "1":
                        tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_had_visited));
                        break;
                    case "2":
                        tvApprovalStatus.setTextColor(mContext.getResources().getColor(R.color.label_unfinish_visited));
                        break;
                }

                ((TextView) convertView.findViewById(R.id.tvVacationType)).setText(item.getVacationType());
                ((TextView) convertView.findViewById(R.id.tvStartDateTime)).setText(item.getStartDateTime());
                ((TextView) convertView.findViewById(R.id.tvEndDateTime)).setText(item.getEndDateTime());
                ((TextView) convertView.findViewById(R.id.tvRemark)).setText(item.getRemark());
                return convertView;
            }
        }
