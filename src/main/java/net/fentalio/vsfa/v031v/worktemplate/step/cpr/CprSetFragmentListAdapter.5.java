package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS142_WorkRecordScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS70_CPRCustomObjectEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter{

    private final CprSetFragment mCprSetFragment;
    private MS137_WorkTemplateEntity.GpsConfig mGpsConfig;

    private Map<String, String> mCprCutomObjByRs27IdOrCprSetId;

    private void convertView_WhenTypeIsObject(final BaseAdapterEx3.ViewHolder holder, NLevelTreeView.NLevelTreeNode node) {
        holder.getTextView(android.R.id.title).setText((node.isExpanded() ? "[－] " : "[＋] ") + node.getName());
        holder.getTextView(android.R.id.summary).setText(convertView_WhenTypeIsObject_getSummaryInfo(node));
        // The check icon and score badge are shown only while the group is collapsed. The score is
        // hidden when it totals exactly 0.
        if(node.isExpanded()) {
            holder.getImageView(R.id.icon_show_check).setVisibility(View.GONE);
            holder.getTextView(R.id.txvScore).setVisibility(View.GONE);
        }else{
            holder.getImageView(R.id.icon_show_check).setVisibility(isAnyNodeHadInputValue((NLevelTreeNodeEx) node)?View.VISIBLE:View.GONE);
            double nodeScore = findObjectTreeNodeScore((NLevelTreeNodeEx) node);
            holder.getTextView(R.id.txvScore).setText(String.format(TextUtils.getString(R.string.z1021), MS142_WorkRecordScoreEntity.DAO.getDisplayScore(BigDecimal.valueOf(nodeScore))));
            holder.getTextView(R.id.txvScore).setVisibility(nodeScore == 0 ? View.GONE : View.VISIBLE);
        }
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
            holder.getImageView(R.id.imagePoint).setVisibility(convertView_WhenTypeIsObject_isAllChildCanNotEdit((NLevelTreeNodeEx) node)?View.VISIBLE:View.GONE);
        }else if(mCprSetFragment.isEnableDeleteSelectedObject()){
            holder.getImageView(R.id.imagePoint).setVisibility(View.VISIBLE);
            holder.getImageView(R.id.imagePoint).setImageResource(R.drawable.ic_vehicle_order_delete);
            holder.getImageView(R.id.imagePoint).setOnClickListener((view) -> onDeleteSelectedObject(node));
        }else{
            holder.getImageView(R.id.imagePoint).setVisibility(View.GONE);
        }
        String objectTypeKey = ((NLevelTreeNodeEx) node).getObjectTypeKey();
        final String objImageUrl;
        // Only custom objects ("05") and products ("01") can have an image. For every other object
        // type the icon is hidden.
        if(objectTypeKey.equals("05")) {//自定义对象
            objImageUrl = TextUtils.valueOfNoNull(getCprCutomObjIdAndPicUrlMap().get(node.getID().toString()));
        }else if( objectTypeKey.equals("01")) {//产品
            objImageUrl = ProductImageHelper.getImageUrlByProductId(TextUtils.valueOfNoNull(node.getID()));
        }else{
            objImageUrl = null;
        }
        // Rows are recycled, so the old click listener is cleared first. Otherwise a row without
        // an image could still open the previous row's picture.
        holder.getImageView(android.R.id.icon).setOnClickListener(null);
        if(objImageUrl == null) {
            holder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        }else{
            holder.getImageView(android.R.id.icon).setVisibility(View.VISIBLE);
            holder.getImageView(android.R.id.icon).setOnClickListener((view)-> ShowBigPicActivity.showImage(mContext,objImageUrl));
            SyncServiceDwonCustomerImage.setImage(mContext,holder.getImageView(android.R.id.icon),objImageUrl);
        }
    }

    @NonNull
    private CharSequence convertView_WhenTypeIsObject_getSummaryInfo(NLevelTreeView.NLevelTreeNode node) {
        // When groups are configured to expand by default, the summary is never computed and
        // always shows "--".
        if(CM01_LesseeCM.isCprSetDefaultExpandAllGroup()){
            return "--";
        }
        List<CharSequence> list = new ArrayList<>();
        findObjectChildNodeSummaryInfoList(node, node, list);
        if(list.isEmpty()){
            return "--";
        }else {
            // The entries contain font tags, so they are joined with <br/> and parsed as HTML.
            // Each entry then shows on its own line with its value coloured.
            return Html.fromHtml(android.text.TextUtils.join("<br/>", list));
        }
    }

    /**
     * Both switches must be on, or the result is false. A group is true only if every leaf beneath
     * it is a type 20/21 item that passes the white-list check, so any other leaf type makes it
     * false. A group with no children counts as true.
     */
    private boolean convertView_WhenTypeIsObject_isAllChildCanNotEdit(NLevelTreeNodeEx itemEx) {
        if(!AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem()){
            return false;
        }
        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ShowCprObjAllChildCanNotEditIcon")){
            return false;
        }
        CprWidgetType controlType = getItemWidgetType(itemEx);
        if(controlType == CprWidgetType.Object){
            for (NLevelTreeView.NLevelTreeNode child : itemEx.getOriginalChilds()) {
                boolean allChildCanNotEdit = convertView_WhenTypeIsObject_isAllChildCanNotEdit((NLevelTreeNodeEx) child);
                if(!allChildCanNotEdit){
                    return false;
                }
            }
            return true;
        }else{
            switch (controlType){
                case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI://投放信息 单选
                case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI://投放信息 多选
                    return AI_OCR_Manager.isNotInDisableMaLiWhiteList(itemEx.getKpiEntity().getItemName());
            }
            return false;
        }
    }

    /**
     * The top node is passed down unchanged, so leaf names are shortened against the outermost
     * object's name, not the name of their direct parent.
     */
    private void findObjectChildNodeSummaryInfoList(NLevelTreeView.NLevelTreeNode top, NLevelTreeView.NLevelTreeNode currentNode, List<CharSequence> list) {
        if(getItemWidgetType(currentNode) == CprWidgetType.Object){
            for (NLevelTreeView.NLevelTreeNode child : currentNode.getOriginalChilds()) {
                findObjectChildNodeSummaryInfoList(top, child, list);
            }
            return;
        }
        KpiItemEntity entity = ((NLevelTreeNodeEx)currentNode).getKpiEntity();
        if(entity.getHadInputOrChoiceValues().size()<=0){
            return;
        }
        // This switch uses the raw control type numbers rather than CprWidgetType, so these cases
        // must stay in step with the enum order. Single-value types show their first value,
        // multi-choice types show a count, and any other type adds no summary line.
        switch (entity.getControlType()){
            case 2://单选(列表)
            case 5://单选(下拉框)
            case 6://整数
            case 7://小数
            case 8://日期
            case 9://时间
            case 10://日期时间
            case 15://正整数
            case 16://单选(圆形)
            case 18://小数
            case 20://投放信息 单选
                list.add( String.format("%s:<font color=\"#323232\">%s</font>", findObjectChildNodeSummaryInfoList_getSimpleItemName(top.getName(),entity.getItemName()), entity.getHadInputOrChoiceValues().get(0)) );
                break;
            case 3://多选(列表)
            case 11://多选(下拉框)
            case 17://多选(圆形)
            case 21://投放信息 多选
                list.add( String.format("%s:已选<font color=\"#323232\">%s</font>个", findObjectChildNodeSummaryInfoList_getSimpleItemName(top.getName() ,entity.getItemName()), entity.getHadInputOrChoiceValues().size() ));
                break;
        }
    }

    /**
     * Strips every occurrence of the parent name from the item name. For example, parent "Shelf"
     * and item "Shelf facings" give " facings". If stripping leaves nothing, as with parent
     * "Shelf" and item "Shelf", the full item name is kept.
     */
    private CharSequence findObjectChildNodeSummaryInfoList_getSimpleItemName(CharSequence parentName, String itemName) {
        if(!itemName.contains(parentName)){
            return itemName;
        }
        String newItemName = itemName.replace(parentName, "");
        return newItemName.length() > 0 ? newItemName : itemName;
    }

    /**
     * 是否有 叶子节点要编辑
     * @param itemEx 节点
     * @param mode 模式
     * @return true/false
     */
    private boolean findObjectTreeNodeIsCanEdit(NLevelTreeNodeEx itemEx, String mode) {
        if(getItemWidgetType(itemEx) == CprWidgetType.Object){
            for (NLevelTreeView.NLevelTreeNode child : itemEx.getOriginalChilds()) {
                boolean isCanEdit = findObjectTreeNodeIsCanEdit((NLevelTreeNodeEx) child, mode);
                if(isCanEdit){
                    return true;
                }
            }
            return false;
        }else{
            return findObjectTreeNodeIsCanEdit_LeafNode(itemEx, mode);
        }
    }

    /**
     * 判断当前节点 是否是可编辑节点(将编辑规则写在此函数中)
     * @param itemEx 节点
     * @param mode 模式
     * @return true/false
     */
    private boolean findObjectTreeNodeIsCanEdit_LeafNode(NLevelTreeNodeEx itemEx, String mode) {
        KpiItemEntity kpiEntity = itemEx.getKpiEntity();
        CprWidgetType controlType = getItemWidgetType(itemEx);
        switch (controlType){
            case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI://投放信息 单选
            case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI://投放信息 多选
                if("ShowCanEditItemsOnly".equals(mode)){
                    boolean whiteList = AI_OCR_Manager.isNotInDisableMaLiWhiteList(kpiEntity.getItemName());
                    return !whiteList;
                }else if("ShowCanNotEditItemsOnly".equals(mode)){
                    boolean whiteList = AI_OCR_Manager.isNotInDisableMaLiWhiteList(kpiEntity.getItemName());
                    return whiteList;
                }
                throw new RuntimeException("不支持的筛选选项"+mode);
            default:
                return false;//默认都不可编辑
        }
    }

    /**
     * 当前节点有值了(将有值规则规则写在此函数中)
     * @param ex 节点
     * @return true/false
     */
    private boolean findObjectTreeNodeIsHadInputValue_LeafNode(NLevelTreeNodeEx ex) {
        KpiItemEntity kpiEntity = ex.getKpiEntity();
        if(kpiEntity.getHadTakedPhotos().size()>0){
            return true;
        }
        CprWidgetType widgetType = getItemWidgetType(ex);
        if(widgetType == CprWidgetType.CONTROL_TYPE_19_DOOR_PHOTO){
            if(mCprSetFragment.getActivity() instanceof WorkStepManagerActivity) {
                Object takedDoorPhotoEntity = ((WorkStepManagerActivity) mCprSetFragment.getActivity()).getTakedDoorPhotoEntity();
                return takedDoorPhotoEntity!=null;
            } else {
                return false;
            }
        }
        List<String> hadInputOrChoiceValues = kpiEntity.getHadInputOrChoiceValues();
        if(hadInputOrChoiceValues!=null&&hadInputOrChoiceValues.size()>0){
            for (String hadInputOrChoiceValue : hadInputOrChoiceValues) {
                // Values that are empty or only whitespace do not count as input.
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(hadInputOrChoiceValue)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 寻找 分组树的总分
     * @param itemEx 节点
     * @return 总分
     */
    private double findObjectTreeNodeScore(NLevelTreeNodeEx itemEx) {
        if(getItemWidgetType(itemEx) == CprWidgetType.Object){
            double totalScore = 0;
            for (NLevelTreeView.NLevelTreeNode child : itemEx.getOriginalChilds()) {
                NLevelTreeNodeEx cTreeNode = (NLevelTreeNodeEx) child;
                double childScore = findObjectTreeNodeScore(cTreeNode);
                if(childScore!=0) {//未获取到分 或者 分数为零 就不显示明细
                    // Group children have no KPI entity, hence the "null" guards. Only non-zero
                    // scores are logged.
                    LogEx.i("计算自评分", child.getName(), cTreeNode.getKpiEntity() == null ? "null" : cTreeNode.getKpiEntity().hashCode(), cTreeNode.getKpiEntity() == null ? "null" : cTreeNode.getKpiEntity().getItemSelfScore());
                }
                totalScore = totalScore + childScore;
            }
            return totalScore;
        }else{
            return itemEx.getKpiEntity().getItemSelfScore();
        }
    }

    /**
     * Loaded once per adapter for this work step and reused afterwards. Later changes to the
     * custom object pictures are not picked up.
     */
    private Map<String, String> getCprCutomObjIdAndPicUrlMap() {
        if(mCprCutomObjByRs27IdOrCprSetId ==null){
            mCprCutomObjByRs27IdOrCprSetId = MS70_CPRCustomObjectEntity.DAO.getCprCutomObjIdAndPicMapByRs27IdOrCprSetId(mCprSetFragment.getWorkStepUniqueID());
        }
        return mCprCutomObjByRs27IdOrCprSetId;
    }

    @Nullable
    private WorkStepManagerActivity.WorkCustomerArgs getCustomerEntity() {
        // requireActivity throws if the fragment is not attached. Line 218, by contrast, uses
        // getActivity, where a detached fragment simply fails the instanceof check.
        if (mCprSetFragment.requireActivity() instanceof WorkStepManagerActivity) {
            return ((WorkStepManagerActivity) mCprSetFragment.requireActivity()).getCustomerEntity();
        }
        return null;
    }
    @Nullable
    private MS137_WorkTemplateEntity.GpsConfig getGPSConfig() {
        // The value is cached only once the template config exists. While the config is null, each
        // call tries again.
        if(mGpsConfig ==null&& mCprSetFragment.getMS137_WorkTemplateEntity().getConfigObjectAsObject()!=null){
            mGpsConfig = mCprSetFragment.getMS137_WorkTemplateEntity().getConfigObjectAsObject().GPS;
        }
        return mGpsConfig;
    }

    private void convertView_WhenTypeIsNonObject(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode item, CprWidgetType controlType) {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();

        holder.getTextView(android.R.id.title).setText(kpiEntity.getItemName());
        if (KpiDynamicRequiredStateManager.isRequired(getOriginaItems(), kpiEntity)) {
            holder.getTextView(android.R.id.title).append(getRequiredSpanString());
        }
        KpiDynamicRequiredStateManager.refreshRelativeKpi_bindTitleViewAndKpiItemNameMap(holder.getTextView(android.R.id.title), kpiEntity);
        CharSequence tips = kpiEntity.getTips();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tips))
        {
            holder.getTextView(android.R.id.summary).setVisibility(View.GONE);
        }else
        {
            holder.getTextView(android.R.id.summary).setText(tips);
            holder.getTextView(android.R.id.summary).setVisibility(View.VISIBLE);
        }

        // The observer is set again on every bind, so later changes to this entity refresh the
        // node the row currently shows.
        kpiEntity.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                convertView_WhenKpiEntityDataChanged(item, "onChanged");
            }

            @Override
            public void onInvalidated() {
                convertView_WhenKpiEntityDataChanged(item, "onInvalidated");
            }
        });

        // Photo views are set up for every leaf type before the type-specific setup runs.
        convertView_InitTakePhotoView(holder, kpiEntity, item);

        switch(controlType)
        {
            case CONTROL_TYPE_1_TEXT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, CM01_LesseeCM.getCprTextViewMaxLength());
                break;
            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                convertView_02(holder, item, R.layout.simple_list_item_single_choice, 1);
                break;
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                convertView_02(holder, item, R.layout.simple_list_item_multiple_choice, 1);
                break;
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                convertView_05(holder, kpiEntity, false);
                break;
            case CONTROL_TYPE_6_INT:
                // A 9-digit cap keeps any entry at or below 999,999,999, which is under
                // Integer.MAX_VALUE (2,147,483,647).
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, 9);
                break;
            case CONTROL_TYPE_7_DOUBLE:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal, 12);
                break;
            case CONTROL_TYPE_8_DATE:
                // Input type 0 (TYPE_NULL) brings up no soft keyboard; the value is set through
                // the picker wired up by convertView_08.
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_date, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.Date);
                break;
            case CONTROL_TYPE_9_TIME:
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_time, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.Time);
                break;
            case CONTROL_TYPE_10_DATETIME:
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_datetime, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.DateTime);
                break;
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                convertView_05(holder, kpiEntity, true);
                break;
            case CONTROL_TYPE_12_MULTILINE_TEXT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, CM01_LesseeCM.getCprTextViewMaxLength());
                break;
            case CONTROL_TYPE_13_WEB_POPUP:
                convertView_13(holder, kpiEntity);
                break;
            case CONTROL_TYPE_14_WEB_EMBED:
                convertView_14(holder, kpiEntity);
                break;
            case CONTROL_TYPE_15_CIRCLE_INT:
                convertView_15(holder, item);
                convertView_AiInputMode_15(holder, item);
                break;
            case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                convertView_16(holder, item, R.layout.work_cpr_set_list_item_16_select_item_single, -1);
                convertView_AiInputMode_16(holder, item);
                break;
            case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                convertView_16(holder, item, R.layout.work_cpr_set_list_item_16_select_item_multi, -1);
                convertView_AiInputMode_16(holder, item);
                break;
            case CONTROL_TYPE_18_CIRCLE_DOUBLE:
                convertView_15(holder, item);
                convertView_AiInputMode_15(holder, item);
                break;
            case CONTROL_TYPE_19_DOOR_PHOTO:
                convertView_InitDoorPhoto(holder, kpiEntity);
                break;
            case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                // MaLi types pass layout 0 here; the choice item layout goes to convertView_MaLi
                // instead.
                convertView_16(holder, item, 0, -1);
                convertView_MaLi(holder, item, R.layout.work_cpr_set_list_item_16_select_item_single);
                break;
            case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                convertView_16(holder, item, 0, -1);
                convertView_MaLi(holder, item, R.layout.work_cpr_set_list_item_16_select_item_multi);
                break;
            default:
                break;
        }
    }

    private void convertView_WhenKpiEntityDataChanged(NLevelTreeView.NLevelTreeNode item, String triggerMethodDesc) {
        CprSetManager stateManager = mCprSetFragment.getStateManager();
        //先保存node缓存再提交
        stateManager.kpiState_StoreAndNoCommit(mCprSetFragment.getWorkStepUniqueID(), item);
        stateManager.commit();
        NLevelTreeNodeEx treeNodeEx = ((NLevelTreeNodeEx) item);
        KpiItemEntity kpiEntity = treeNodeEx.getKpiEntity();
        // These steps run after the commit, so condition checks, the MaLi refresh and the score
        // report all see the newly stored state.
        checkNodeConditionWhenTheRelateConditionNode(item);
        if(MaLiUtils.isMaLiKpiItem(kpiEntity)) {
            mCprSetFragment.refreshMaLiInfo();
        }
        treeNodeEx.reportScore(triggerMethodDesc);
    }

    /**
     * 获取当前项控件的布局资源ID
     *
     * @param position 位置
     * @return 布局资源ID
     */
    private int getItemControlLayoutResourceId(int position) {
        return getItemWidgetType(getItem(position)).LayoutResourceId;
    }


    @Override
    public int getItemViewType(int position) {
        // The view type follows the widget type, so a recycled row is reused only for an item of
        // the same widget type.
        return CprWidgetType.getItemViewType(getItemWidgetType(getItem(position)));
    }

    private CprWidgetType getItemWidgetType(NLevelTreeView.NLevelTreeNode node) {
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        // A node without a KPI entity is a group (object) node. Every recursive walk in this class
        // relies on that to tell groups from leaves.
        if(kpiEntity == null){
            return CprWidgetType.Object;
        }
        // The control type is used directly as an index into CprWidgetType.values(), so the enum's
        // declaration order must match the numeric control types; for example, control type 20
        // must land on CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI. A number outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        return CprWidgetType.values()[kpiEntity.getControlType()];
    }
}
