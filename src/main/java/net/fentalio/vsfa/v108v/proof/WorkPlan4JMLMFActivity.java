/*
 * A weekly work plan screen that swaps in its own row adapter. Each row shows a weekday name, a
 * morning and an afternoon address picker, and a morning plan content box. The pickers open a
 * region tree popup cached on the row's entity and write the chosen leaf's full path back into
 * that entity. The content box writes through a TextWatcher, which also records in
 * havePlanContentMap, keyed by plan date, whether the day has content. It then calls
 * setWeekUnfinishMark. The adapter and the watcher edit the entities from getWorkPlanEntitys
 * directly.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV1;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

/**
 * 每周工作计划界面
 */
public class WorkPlan4JMLMFActivity extends WorkPlanActivity {

    @Override
    protected BaseAdapterEx<MS136_WorkRecordScoreEntity> getWorkListAdapter(){
        // The adapter works on the list returned by getWorkPlanEntitys, so edits made in rows land
        // in those entities.
        return new WeekContentAdapter(this, getWorkPlanEntitys());
    }

    class WeekContentAdapter extends BaseAdapterEx3<MS136_WorkRecordScoreEntity> {

        public WeekContentAdapter(Context context, List<MS136_WorkRecordScoreEntity> originalItems) {
            super(context, R.layout.proof_work_plan_list_item_jmlmf, originalItems);
        }

        @Override
        public void convertView(ViewHolder holder, MS136_WorkRecordScoreEntity entity) {
            holder.getTextView(R.id.txvAMWeek).setText(entity.weekName);

            // "01" selects the morning address, and any other value selects the afternoon one.
            setWorkAddressTreeAdapter(entity, (TextView) holder.getView(R.id.autoCompleteTextView_AM), "01");
            setWorkAddressTreeAdapter(entity, (TextView) holder.getView(R.id.autoCompleteTextView_PM), "02");

            // Only the morning plan content field is bound for each row.
            setEditWorkContent(entity, holder.getEditText(R.id.edtAMContent));
        }

        /**
         * Builds the path from the root down by recursion, joined with spaces. A leaf "C" under
         * "B" under root "A" gives "A B C".
         */
        public String getParentName(StateRegionTreeEntityV1 entity)
        {
            StateRegionTreeEntityV1 parentEntity = entity.getParent();
            if (parentEntity == null)
                return entity.getName().toString();
            else
                return getParentName(parentEntity) + " " +  entity.getName().toString();
        }

        private void setEditWorkContent(MS136_WorkRecordScoreEntity entity, EditText editText) {

            // 每个EditText只注册一个监听事件对象，复用时只更新其绑定的Entity
            WorkContentEditWatch contentWatcher = (WorkContentEditWatch) editText.getTag();
            if (contentWatcher == null) {
                contentWatcher = new WorkContentEditWatch();
                contentWatcher.setCurrentEntity(entity); // 绑定上当前的Entity
                editText.setTag(contentWatcher);
                editText.addTextChangedListener(contentWatcher);
            } else {
                contentWatcher.setCurrentEntity(entity); // 绑定上当前的Entity
            }

            // This setText fires afterTextChanged. That stores the same text back and refreshes
            // havePlanContentMap and the week mark for this row.
            editText.setText(entity.getAMPlanContent());
        }

        protected void setWorkAddressTreeAdapter(MS136_WorkRecordScoreEntity entity, final TextView autoTV, final String sheduleType) {

            // Spaces are stripped only for display; the entity keeps the space-joined path, so "A
            // B C" shows as "ABC". A null address would throw here.
            String showText = "01".equals(sheduleType) ? entity.getAMPlanAddress() : entity.getPMPlanAddress();
            showText = showText.replaceAll(" ", "");
            autoTV.setText(showText);
            autoTV.setOnClickListener(view -> {
                // The popup is built once per entity from mStateRegionTreeEntityList and reused on
                // later taps of the same row.
                TreePopupWindow treePopupWindow = entity.getEntityTreePopupWindow();
                if (treePopupWindow == null) {
                    treePopupWindow = new TreePopupWindow(mContext, mStateRegionTreeEntityList);
                    entity.setStateRegionTreeEntityTreePopupWindow(treePopupWindow);
                }

                // Only leaf regions can be picked; inner nodes just expand the tree.
                treePopupWindow.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                // The listener is set again on every tap so that it captures the TextView and
                // entity of the current binding, even after the row view has been recycled.
                treePopupWindow.setOnTreeNodeClickListener((BasePopupWindow4Tree.OnTreeNodeClickListener<StateRegionTreeEntityV1>) node -> {
                    autoTV.setText(getParentName(node).replaceAll(" ", ""));
                    if ("01".equals(sheduleType)) {
                        entity.setAMPlanAddress(getParentName(node));
                    } else {
                        entity.setPMPlanAddress(getParentName(node));
                    }
                });
                treePopupWindow.showAsDropDown(autoTV);
            });
        }
    }

    /**
     * Must be given an entity with setCurrentEntity before any text change, because
     * afterTextChanged dereferences it.
     */
    class WorkContentEditWatch implements TextWatcher {

        private MS136_WorkRecordScoreEntity mWorkProofPlanEntity;

        public void setCurrentEntity(MS136_WorkRecordScoreEntity entity) {
            mWorkProofPlanEntity = entity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // 不作处理
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 不作处理
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 保存输入的内容到实体对象里
            mWorkProofPlanEntity.setAMPlanContent(s.toString());
            if (TextUtils.isEmpty(s.toString())) {
                // The key is the first ten characters of the plan date. Empty text gives FALSE.
                // Otherwise the value records whether the content has any non-whitespace, so "   "
                // also gives false.
                havePlanContentMap.put(mWorkProofPlanEntity.getPlanDate().substring(0, 10), Boolean.FALSE);
            } else {
                havePlanContentMap.put(mWorkProofPlanEntity.getPlanDate().substring(0, 10), TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mWorkProofPlanEntity.getAMPlanContent()));
            }

            // Runs after the map update so that the unfinished mark reflects this row's new state.
            setWeekUnfinishMark();
        }
    }

}
