package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.baidu.ZaoDian;

/**
 * Tree adapter of the CPR set step: holds the object and KPI item nodes, filters them,
 * saves their state and takes a located photo.
 */
public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter {

    private void onDeleteSelectedObject(final NLevelTreeView.NLevelTreeNode item)
    {
        // Nothing to delete from an empty tree, so no dialog is shown.
        if(getOriginaItems()==null || getOriginaItems().isEmpty())return;
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext()).setCancelable(true)
                .setTitle(TextUtils.getString(R.string.info_confirm_delete_selected_object))
                .setMessage(item.getName())
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // The list is checked again on click because it may have changed while the
                        // dialog was open.
                        if(getOriginaItems()==null || getOriginaItems().isEmpty())return;
                        getOriginaItems().remove(item);
                        refilter();
                    }
                }).create());
    }

    @Override
    protected List<NLevelTreeView.NLevelTreeNode> performFiltering(List<NLevelTreeView.NLevelTreeNode> originalItems, CharSequence constraint, Object... objParams) {
        // The steps run in order: mode filter, then hidden MaLi items, then ignored ZaoDian items.
        // Each later step copies the list it gets when that list is the original, so removals
        // never reach the top-level original list. Child lists of object nodes are still changed
        // in place.
        return performFiltering_HideNeedIgnoreItems(originalItems,
                performFiltering_hideBlackListMaLiItems(originalItems, performFiltering_getFilteringItems(originalItems, objParams)));
    }

    private List<NLevelTreeView.NLevelTreeNode> performFiltering_getFilteringItems(final List<NLevelTreeView.NLevelTreeNode> originalItems, Object[] objParams) {
        // objParams must hold at least two entries, and the mode is read from index 1. The
        // constraint text is not used.
        if("ShowAll".equals(objParams[1]))
        {
            for(NLevelTreeView.NLevelTreeNode treeNode : originalItems)
            {
                performFiltering_getFilteringItems_restore2Original(treeNode);
            }
            // Returns the same list instance. Later steps check for this and copy it before
            // removing anything.
            return originalItems;
        }
        if("ShowHadValueItemsOnly".equals(objParams[1]))
        {
            ArrayList<NLevelTreeView.NLevelTreeNode> hadValuesItems = new ArrayList<NLevelTreeView.NLevelTreeNode>();
            for(NLevelTreeView.NLevelTreeNode treeNode : originalItems)
            {
                if(performFiltering_getFilteringItems_getOnlyHadInputValueChildNode(treeNode))
                {
                    hadValuesItems.add(treeNode);
                }
            }
            return hadValuesItems;
        }
        if("ShowCanEditItemsOnly".equals(objParams[1]) || "ShowCanNotEditItemsOnly".equals(objParams[1]))
        {
            // Without the disable-all-MaLi OCR setting, both edit modes show every item.
            if(!AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem())return originalItems;
            ArrayList<NLevelTreeView.NLevelTreeNode> editItems = new ArrayList<NLevelTreeView.NLevelTreeNode>();
            for(NLevelTreeView.NLevelTreeNode treeNode : originalItems)
            {
                if(findObjectTreeNodeIsCanEdit((NLevelTreeNodeEx) treeNode, (String) objParams[1]))
                {
                    editItems.add(treeNode);
                }
            }
            return editItems;
        }
        LogEx.e(this.getClass().getSimpleName(),"不支持的检索条件",objParams);
        return originalItems;
    }

    /**
     * Rebuilds the visible children of an object node from its original children. It keeps only
     * the children that, at any depth, hold an input value. An object is kept if any descendant
     * kept a value. ShowAll undoes this through restore2Original.
     */
    private boolean performFiltering_getFilteringItems_getOnlyHadInputValueChildNode(NLevelTreeView.NLevelTreeNode objectNode) {
        if(getItemWidgetType(objectNode) == CprWidgetType.Object) {
            objectNode.getChilds().clear();
            boolean originalHadValue = false;
            for(NLevelTreeView.NLevelTreeNode childNode : objectNode.getOriginalChilds())
            {
                if(performFiltering_getFilteringItems_getOnlyHadInputValueChildNode(childNode)){
                    objectNode.addChild(childNode);
                    originalHadValue = true;
                }
            }
            return originalHadValue;
        }
        else
        {
            return findObjectTreeNodeIsHadInputValue_LeafNode((NLevelTreeNodeEx) objectNode);
        }
    }

    /**
     * Resets every object node's visible children to its original children, at every depth.
     */
    private void performFiltering_getFilteringItems_restore2Original(NLevelTreeView.NLevelTreeNode objectNode) {
        if(getItemWidgetType(objectNode) == CprWidgetType.Object) {
            objectNode.getChilds().clear();
            objectNode.getChilds().addAll(objectNode.getOriginalChilds());
            for(NLevelTreeView.NLevelTreeNode childNode : objectNode.getOriginalChilds())
            {
                performFiltering_getFilteringItems_restore2Original(childNode);
            }
        }
    }

    private List<NLevelTreeView.NLevelTreeNode> performFiltering_HideNeedIgnoreItems(final List<NLevelTreeView.NLevelTreeNode> originalItems, List<NLevelTreeView.NLevelTreeNode> filterResults) {
        if(filterResults == null || filterResults.isEmpty()){
            return filterResults;
        }
        // Copied so that removing through the iterator does not touch the caller's original list.
        if(originalItems == filterResults){
            filterResults = new ArrayList<NLevelTreeView.NLevelTreeNode>(originalItems);
        }
        // ZaoDian agreement customers are never filtered here. Both branches return the list
        // unchanged. When this step is the last one recorded for a ZaoDian photo, the changed
        // state is cleared first.
        if(ZaoDian.isZaoDianCustomer4JMLMP(mCprSetFragment.getCustomerID()))//是造点协议门店
        {
            if(mCprSetFragment.getWorkStepUniqueID().equals(ZaoDian.getLastHadZaoDianTakePhotoWorkStepId(mCprSetFragment.getCustomerID())))
            {
                ZaoDian.removeHadChangedState(mCprSetFragment.getCustomerID());
                LogEx.d(this.getClass().getSimpleName(),
                        "Id=",Integer.toHexString(this.hashCode()),
                        "ContextId=",(mContext==null)?null:Integer.toHexString(mContext.hashCode()),
                        "FragmentId=",Integer.toHexString(mCprSetFragment.hashCode()),mCprSetFragment.getWorkStepTitle(),
                        "performFiltering_HideNeedIgnoreItems,造店协议店无需过滤,全部显示!","list.hashcode",filterResults.hashCode(),filterResults.size(),"originalItems.hashcode",originalItems.hashCode(),originalItems.size());
                return filterResults;
            }
            return filterResults;
        }
        Iterator<NLevelTreeView.NLevelTreeNode> itor = filterResults.iterator();
        while (itor.hasNext()) {
            NLevelTreeView.NLevelTreeNode treeNode = itor.next();
            CprWidgetType cprWidgetType = getItemWidgetType(treeNode);
            if(cprWidgetType == CprWidgetType.Object) {
                // The child list is passed as both arguments, so the recursive call works on a
                // copy. The result is then written back into that child list.
                List<NLevelTreeView.NLevelTreeNode> nodeFilterResultList = performFiltering_HideNeedIgnoreItems(treeNode.getChilds(),treeNode.getChilds());
                // An object left with no children is dropped as well.
                if(nodeFilterResultList.isEmpty()){
                    itor.remove();
                }
                else{
                    treeNode.getChilds().clear();
                    treeNode.getChilds().addAll(nodeFilterResultList);
                }
                continue;
            }else{
                KpiItemEntity kpiItem = ((NLevelTreeNodeEx)treeNode).getKpiEntity();
                // Stops at the first ignored KPI item in this list, so later items in the same
                // list are not checked. A return inside the recursive call ends only that child
                // level, and the parent loop goes on. The step id is recorded so a later pass of
                // this step shows everything.
                if(ZaoDian.isTheKpiItemNeedIgnore(mCprSetFragment.getCustomerID() , kpiItem))//删掉
                {
                    itor.remove();
                    ZaoDian.setLastHadZaoDianTakePhotoWorkStepId(mCprSetFragment.getCustomerID(), mCprSetFragment.getWorkStepUniqueID());
                    LogEx.d(this.getClass().getSimpleName(),
                            "Id=",Integer.toHexString(this.hashCode()),
                            "ContextId=",(mContext==null)?null:Integer.toHexString(mContext.hashCode()),
                            "FragmentId=",Integer.toHexString(mCprSetFragment.hashCode()),mCprSetFragment.getWorkStepTitle(),
                            "performFiltering_HideNeedIgnoreItems,已经过滤造店照指标项!","list.size=",filterResults.size());
                    return filterResults;
                }
            }
        }
        return filterResults;
    }

    private List<NLevelTreeView.NLevelTreeNode> performFiltering_hideBlackListMaLiItems(final List<NLevelTreeView.NLevelTreeNode> originalItems, List<NLevelTreeView.NLevelTreeNode> filterResults) {
        // Does nothing unless the OCR hide-all-MaLi setting is on.
        if(!AI_OCR_Manager.isEnableAiOcrAndHideAllMaLiItem())return filterResults;
        if(filterResults == null || filterResults.isEmpty()){
            return filterResults;
        }
        if(originalItems == filterResults){
            filterResults = new ArrayList<NLevelTreeView.NLevelTreeNode>(originalItems);
        }
        Iterator<NLevelTreeView.NLevelTreeNode> itor = filterResults.iterator();
        while (itor.hasNext()) {
            NLevelTreeView.NLevelTreeNode treeNode = itor.next();
            CprWidgetType cprWidgetType = getItemWidgetType(treeNode);
            if(cprWidgetType == CprWidgetType.Object) {
                List<NLevelTreeView.NLevelTreeNode> nodeFilterResultList = performFiltering_hideBlackListMaLiItems(treeNode.getChilds(),treeNode.getChilds());
                if(nodeFilterResultList.isEmpty()){
                    itor.remove();
                }
                else{
                    treeNode.getChilds().clear();
                    treeNode.getChilds().addAll(nodeFilterResultList);
                }

            }
            else
            {
                KpiItemEntity kpiItem = ((NLevelTreeNodeEx)treeNode).getKpiEntity();
                switch (cprWidgetType)
                {
                    // MaLi choice items are hidden unless their name is on the white list. Any
                    // other item is hidden only when its name is listed for hiding.
                    case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                    case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                        if(AI_OCR_Manager.isNotInHideMaLiWhiteList(kpiItem.getItemName())){
                            itor.remove();
                        }
                        break;
                    default:
                        if(AI_OCR_Manager.isCprNotMaLiItemNeedHide(kpiItem.getItemName())){
                            itor.remove();
                        }
                        break;
                }
            }
        }
        return filterResults;
    }

    private void showErrorCondition(CharSequence message) {
        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_error_condition_title),message);
    }

    /**
     * Needs a GPS config; a missing one throws here. onOk is called only on success, or on a
     * failure whose configured handling is 2 or 3.
     */
    private void takeLocateFirst(@NonNull final Runnable1<LocationEx> onOk) {
        if (getGPSConfig() == null) {
            throw new NullPointerException("初始化时已经检测过Null情况.理论上后续调用不会出现Null情况.");
        }
        ValidLocationPicker locationPicker = new ValidLocationPicker(mContext);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsNeedAddress(true);
        locationPicker.setIsEnableCancel(true);
        locationPicker.setIsForceNeedGps(false);
        locationPicker.setTimeOutInSeconds(getGPSConfig().getVisitGpsTimeout());
        locationPicker.setValidAccuracy(getGPSConfig().getVisitPrecision());
        // A missing customer or an unparsable coordinate gives 0 for that axis of the reference
        // point.
        locationPicker.setValidDistance(LocationUtils.newLocation(
                getCustomerEntity()==null ? 0 :Utils.obj2double(getCustomerEntity().LNG,0),
                getCustomerEntity()==null ? 0 :Utils.obj2double(getCustomerEntity().LAT,0))

                ,getGPSConfig().getVisitValidDistance());
        locationPicker.setLocationPickerListener(new ValidLocationReceivedListener() {
            @Override
            public void onLocateSuccess(LocationEx location) {
                LogEx.i("拍照定位成功继续拍照", location);
                onOk.run(location);
            }

            //1=禁止拍照, 2和3=允许继续拍照
            private void onGpsException(int method, LocationEx gps) {
                switch (method) {
                    default:
                        LogEx.w("拍照定位失败了", "无效的处理类型=",method, gps);
                        break;
                    case 1:
                        LogEx.w("拍照定位失败了", TextUtils.getString(R.string.info_can_not_take_photo_invalid_gps), gps);
                        ToastEx.makeTextAndShowShort(R.string.info_can_not_take_photo_invalid_gps);
                        break;
                    case 2:
                    case 3:
                        LogEx.i("拍照定位失败了", "工作模版设置了允许继续,所以继续拍照", gps);
                        // gps may be null here when there was no fix at all.
                        onOk.run(gps);
                        break;
                }
            }

            @Override
            public void onLocateFailed(LocationEx gps) {
                // null means no fix was obtained. A non-null fix failed validation and uses the
                // invalid-distance rule.
                if (gps == null) {
                    onGpsException(getGPSConfig().getVisitNoGPSType(), null);
                } else {
                    onGpsException(getGPSConfig().getVisitInValidDistanceType(), gps);
                }
            }
        });
        MessageUtils.showDialogSafely(locationPicker);
    }

    private void takePhoto_initPhotoPanelArgsWhenHadLocation(PhotoPanelArgs photoPanelArgs, @NonNull LocationEx location) {
        photoPanelArgs.GPS = location;
        photoPanelArgs.addWaterMark("05", location.getAddress());
        if(getCustomerEntity() != null) {
            double locationDistance = LocationUtils.getDistance(
                    location, getCustomerEntity().LAT, getCustomerEntity().LNG);
            // A negative distance or Integer.MAX_VALUE counts as unknown, and no distance
            // watermark is added.
            if (0 <= locationDistance && Integer.MAX_VALUE != locationDistance) {
                String distanceDescription = null;
                // Values are truncated, not rounded. For example, 2500 m gives 2 km, exactly 1000
                // gives 1000 m, and 999.9 gives 999 m.
                if (locationDistance > 1000) {
                    distanceDescription = TextUtils.getString(R.string.info_distance_diff_km, (int)(locationDistance / 1000));
                }
                else {
                    distanceDescription = TextUtils.getString(R.string.info_distance_diff_m, (int)locationDistance);
                }
                photoPanelArgs.addWaterMark("DISTANCE", distanceDescription);
            }
        }
    }

    private String mLastClickedPickPhotoNodeGuid;
    private final CprSetFragment mCprSetFragment;
    /**
     * The key must match the one written in onSaveInstanceState.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState == null)return;
        mLastClickedPickPhotoNodeGuid = savedInstanceState.getString("EXTRA_KEY_STR_LAST_PICK_PHOTO_GUID");
    }

    public void onSave() {
        kpiState_StoreAll();
    }
    /**
     * Stores the KPI state as well, so values survive when the screen is recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_KEY_STR_LAST_PICK_PHOTO_GUID",mLastClickedPickPhotoNodeGuid);
        kpiState_StoreAll();
    }
}
