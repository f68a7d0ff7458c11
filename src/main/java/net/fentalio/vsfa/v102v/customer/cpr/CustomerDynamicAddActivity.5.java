package net.fentalio.vsfa.v102v.customer.cpr;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.sylatia.datasync2.SyncTaskManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByStateRegion;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager;

public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback
        , CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener
{

    private CustomerCprAdapter mAdapter;
    private ProgressDialog mWaitingDialog;
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private String mExpandCustomerOrgId;//扩展字段:经销商编号
    private String mExpandCustomerOrgName;//扩展字段:经销商名称
    private String mExpandCustomerRouteId;//扩展字段:路线（s）编号
    private String mExpandCustomerRouteName;//扩展字段:路线（s）名称
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<>();
    private boolean mTakePhotoMode;
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    private CheckBox ckbSaveVisit;
    @Nullable
    private CustomerEntity mCustomerDetail;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    private float mLastAccuracy = -1;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    private String mLastComparedPhotoPath;
    private Runnable mLastComparedShowRepeatedInfoAction;
    private String mInvalidCompareDoorPhotoPathAndRemark;

    /**
     * Applies a valid fix to the address, region and map fields, then refreshes the list, runs a
     * deferred photo request and closes the waiting views.
     */
    private void onReceivedValidLocation(LocationEx location)
    {
        if (mCPREntityList != null)
        {
            for (CM11_BasiceDataConfigEntity entity : mCPREntityList)//由于要搜索所有需要回调方法的项
            {
                // Address handling: a field the user may not change always takes the latest
                // address. An editable one is filled only while empty, so typed text survives
                // later fixes.
                if ("Address".equals(entity.getFieldName()))//地址虽然是可见的，但不可以主动修改
                {
                    if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
                    {
                        if (!entity.getIsCanBeAddApp())//当是添加模式时，如果字段是不可编辑的，那么无需处理可见性
                        {
                            entity.setHadInputOrAddOrRemoveChoiceValue(location.getAddress(), mCustomerAddOrEditMode);
                            continue;
                        }
                    }
                    else//编辑模式
                    {
                        if (!entity.getIsCanBeEditedApp())//当是编辑模式时，如果字段是不可编辑的，那么无需处理可见性
                        {
                            entity.setHadInputOrAddOrRemoveChoiceValue(location.getAddress(), mCustomerAddOrEditMode);
                            continue;
                        }
                    }
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getHadInputValue()))//如果已填写地址，再刷新将不再设置其值。
                        entity.setHadInputOrAddOrRemoveChoiceValue(location.getAddress(), mCustomerAddOrEditMode);
                    continue;
                }

                switch (TextUtils.valueOfNoNull(entity.getCtlTypeKey()))
                {
                    case "XZQY":
                    {
                        boolean isCanNotBeEdited = (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                                && !entity.getIsCanBeAddApp())
                                ||
                                (mCustomerAddOrEditMode != CustomerAddOrEditMode.AddMode
                                        && !entity.getIsCanBeEditedApp());
                        // Fill the region only when the location carries an address, and only when
                        // the field is read-only or still empty.
                        if ((isCanNotBeEdited || TextUtils.isEmpty(entity.getHadInputValue())) && location.isHadAddress())
                        {
                            // The region can come back either as the return value or later through
                            // the callback, so both paths apply the same choice and, when dealer
                            // type "02" is selectable, the same dealer refresh. Only the callback
                            // refreshes the adapter itself, because the direct path is followed by
                            // the refresh after the loop.
                            KeyValueEntity regionEntity = StateRegionTreeEntityV2.tryGetStateRegionIdFromLocation(location, result ->
                            {
                                entity.setSingleChoiceKeyValueEntity(result.getKey(), result.getValue());
                                if (getCouldSelectDealerTypeList().contains("02"))
                                {
                                    WebApi4GetDealersByStateRegion.refreshOnlineWithDialog(mContext, entity.getHadInputValue());
                                }
                                if (mAdapter != null)
                                {
                                    mAdapter.refresh();
                                }
                            });
                            if (regionEntity != null)
                            {
                                entity.setSingleChoiceKeyValueEntity(regionEntity.getKey(), regionEntity.getValue());
                                if (getCouldSelectDealerTypeList().contains("02"))
                                {
                                    WebApi4GetDealersByStateRegion.refreshOnlineWithDialog(mContext, entity.getHadInputValue());
                                }
                            }
                        }
                        break;
                    }
                    case "map":
                    {
                        // Stored as "longitude,latitude", e.g. "116.4,39.9". The accuracy is kept
                        // for the saved state, which only writes it once it is >= 0, since -1
                        // means no fix yet.
                        mLastAccuracy = location.getAccuracy();
                        entity.setHadInputOrAddOrRemoveChoiceValue(
                        location.getLongitude() + "," + location.getLatitude(),
                        mCustomerAddOrEditMode);
                        break;
                    }
                }
            }
        }
        if (mAdapter != null)
        {
            mAdapter.refresh();
        }
        if (mTakePhotoMode)
        {
            // Clear the flag before taking the photo so a later location fix does not trigger a
            // second shot.
            mTakePhotoMode = false;
            takePhotoNow();
        }
        hideWaitingView();
        if (mWaitingDialog != null)
        {
            mWaitingDialog.dismiss();
        }
    }

    public void onSave()
    {
        // Order matters: the door photo is uploaded first, then the per-field online audit runs,
        // and only then is the customer written to the DB.
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && CustomerDoorPhotosCompareWithNearbyManager.isEnabled())
        {
            onSave_UploadBaiduCustomerDoorPhoto(() ->
            {
                CustomerEditNeedAdultPerFieldMode_InvokePerFieldAuditOnline(this::onSave2DB);
            });
        }
        else
        {
            CustomerEditNeedAdultPerFieldMode_InvokePerFieldAuditOnline(this::onSave2DB);
        }

    }

    private void onSave2DB()
    {
        try
        {
            // The whole save runs in one transaction. Any exception reaches the catch below and is
            // shown to the user instead of closing the screen.
            CustomerEntity customerEntity = DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, CustomerEntity>()
            {
                @Override
                public CustomerEntity runInTransaction(Void... result) throws Exception
                {
                    return save2DB();
                }
            });
            // The start-work template takes precedence over the visit checkbox. Without a saved
            // TID the method returns and the screen stays open.
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId()))
            {
                if (customerEntity == null || TextUtils.isEmpty(customerEntity.getTID()))
                {
                    return;
                }
                onSave_afterSaveThenWork(customerEntity);
            }
            else  if (BundleHelper.getArgs(this).getBoolean("是否禁用保存后立即拜访的功能") || !ckbSaveVisit.isChecked())
            {
                setResult(RESULT_OK, getIntent());
                finish();
            }
            else if (customerEntity == null || TextUtils.isEmpty(customerEntity.getTID()))
            {
                return;
            }
            else
            {
                onSave_afterSaveThenVisit(customerEntity);
            }
        }
        catch (Exception err)
        {
            MessageUtils.showOkMessageBox(this, getString(R.string.info_AbnormalUnknown), err.getMessage());
            LogEx.e("onPositiveListener", err);
        }
    }

    private void onSaveClick()//添加多条校验
    {
        // With no configured fields there is nothing to validate or save, so the tap is ignored.
        if (mCPREntityList.isEmpty())
        {
            return;
        }
        // Edits are refused while a sync download runs. Adding is still allowed.
        if (mCustomerAddOrEditMode != CustomerAddOrEditMode.AddMode && SyncTaskManager.isHadDownloadingTask())
        {
            MessageUtils.showOkMessageBox(this, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }
        if (isJXS())
        {
            onSaveNow();
        }
        else if (mCustomerCPREntityPicList != null && !this.mPicList.isEmpty() && !TextUtils.isEmpty(this.mPicList.get(0).getPhotoURL())) {
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
                 // Compare again only when the first photo path changed (case-insensitive). For
                 // the same photo, replay the recorded repeated-photo prompt, or save straight
                 // away when none was recorded.
                 if (mLastComparedPhotoPath == null || !mPicList.get(0).getPhotoURL().equalsIgnoreCase(mLastComparedPhotoPath)) {
                    CustomerDoorPhotosCompareWithNearbyManager.checkIsOkOnlineWithTs25(mActivity, mPicList, checkCustomerDoorPhotoIsOkOnline_getListener(true));
                }
                else {
                    if (mLastComparedShowRepeatedInfoAction == null) {
                        onSaveNow();
                    }
                    else{
                        mLastComparedShowRepeatedInfoAction.run();
                    }
                }
            }
            else {
                onSaveNow();
            }
        }
        else
        {
            onSaveNow();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Build the entity before writing the expand fields: the builder refreshes
        // mExpandCustomerOrg* and mExpandCustomerRoute* from the ORG and route controls, so
        // writing them first would save stale values.
        CustomerEntity customerEntity = onSaveInstanceState_getCustomerEntity(outState);
        outState.putString("CustomerEntity", JsonUtils.toJson(customerEntity));
        outState.putString("expandCustomerOrgId", mExpandCustomerOrgId);
        outState.putString("expandCustomerOrgName", mExpandCustomerOrgName);
        outState.putString("expandCustomerRouteId", mExpandCustomerRouteId);
        outState.putString("expandCustomerRouteName", mExpandCustomerRouteName);
        outState.putString("mInvalidCompareDoorPhotoPathAndRemark", mInvalidCompareDoorPhotoPathAndRemark);
        outState.putParcelableArrayList("gridViewlistPic", mPicList);
        outState.putParcelableArrayList("DeleteExitCustoemrPicList", mDeletedExistPicList);
    }

    @NonNull
    private CustomerEntity onSaveInstanceState_getCustomerEntity(Bundle outState)
    {
        CustomerEntity customerEntity = new CustomerEntity();
        List<PhotoPanelEntity> customerPhotoPanelList = new ArrayList<>();
        for (CM11_BasiceDataConfigEntity customerCPR : mCPREntityList)
        {
            switch (customerCPR.getCtlTypeKey())
            {
                case "map":
                {
                    String mapValues = customerCPR.getValues().getAsString(customerCPR.getFieldName());
                    if (!TextUtils.isEmpty(mapValues))
                    {
                        // Index 0 is longitude and index 1 latitude, matching the "lng,lat" order
                        // written on location receipt.
                        customerEntity.setLNG(mapValues.split(",")[0]);
                        customerEntity.setLAT(mapValues.split(",")[1]);
                        if (mLastAccuracy >= 0f)
                            customerEntity.setAccuracy(String.valueOf(mLastAccuracy));
                    }
                    break;
                }
                case "pic":
                {
                    // Only the "CustormerImage" pic field is kept in the saved state. Other pic
                    // fields are not written here.
                    if (customerCPR.getFieldName().equals("CustormerImage"))//针对客户照片设计
                    {
                        List<PhotoPanelEntity> photoList = customerCPR.getHadTakedPhotos();
                        if (photoList.size() > 0)
                        {
                            String photoFilePath = photoList.get(0).getOriginalPath4save();
                            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && mCustomerDetail != null)//编辑模式需要判断文件画面是否更换
                            {
                                String oldPhotoKey = mCustomerDetail.getValues().getAsString(customerCPR.getFieldName());
                                if (TextUtils.valueOfNoNull(photoFilePath).equals(oldPhotoKey))
                                {
                                    //不做任何处理
                                }
                                else
                                {
                                    customerPhotoPanelList.addAll(photoList);
                                }
                            }
                            else//是添加模式需要将所有添加并显示在界面上的画面一并处理
                            {
                                customerPhotoPanelList.addAll(photoList);
                            }
                            // The field value is the first photo's save path, or "" when no photo
                            // was taken.
                            customerEntity.setValue(customerCPR.getFieldName(), photoList.get(0).getOriginalPath4save());
                        }
                        else
                        {
                            customerEntity.setValue(customerCPR.getFieldName(), "");
                        }
                    }
                    break;
                }
                case "ORG":
                {
                    mExpandCustomerOrgId = customerCPR.getSingleChoiceKey();
                    mExpandCustomerOrgName = customerCPR.getSingleChoiceValue();
                    break;
                }
                case "CusRoute":
                case "CusRouteSingle":
                {
                    mExpandCustomerRouteId = customerCPR.getSingleChoiceKey();
                    mExpandCustomerRouteName = customerCPR.getSingleChoiceValue();
                    break;
                }
                case "CusJYZZ":
                {
                    // Licence photos go into the bundle under their own key rather than into the
                    // entity.
                    outState.putParcelableArrayList("CusJYZZ", (ArrayList<? extends Parcelable>) customerCPR.getHadTakedPhotos());
                    break;
                }
                default:
                {
                    customerEntity.setValue(customerCPR.getFieldName(), customerCPR.getHadInputValue());
                    break;
                }
            }
        }
        return customerEntity;
    }

    private void onSaveNow()
    {
        String requestFillErrorResultStr = onSave_CheckIsHadError();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(requestFillErrorResultStr))
        {
            MessageUtils.showOkMessageBox(this, getString(R.string.info_RequiredFieldsNotFilled), requestFillErrorResultStr);
            return;
        }
        // The save button stays disabled while the online check runs, which blocks repeated taps
        // during it.
        getView(R.id.btnRight).setEnabled(false);
        onSave_CheckOnline();
        getView(R.id.btnRight).setEnabled(true);
    }

    /**
     * @return 返回错误信息, 未出现错误则为空字符串
     */
    private String onSave_CheckIsHadError()
    {
        StringBuilder msgBuilder = new StringBuilder();
        try
        {
            // Only a non-empty list whose first photo has no URL is reported here. An empty photo
            // list passes this check.
            if (mCustomerCPREntityPicList != null && "1".equals(mCustomerCPREntityPicList.getIsRequiredFill()))
            {
                if (mPicList.size() > 0 && TextUtils.isEmpty(mPicList.get(0).getPhotoURL()))//添加时需要验证必选的照片
                {
                    msgBuilder.append(mCustomerCPREntityPicList.getLableText()).append("\n");
                }
            }
            for (CM11_BasiceDataConfigEntity entity : mCPREntityList)
            {
                // Region fields skip the "not addable / not editable" bypass below, so a read-only
                // region filled from GPS is still checked for being a known leaf node.
                boolean isXZQY = entity.getCtlTypeKey().equals("XZQY");//行政区域走另一套独有的验证机制
                if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
                {
                    if (!entity.getIsCanBeAddApp() && !isXZQY)
                    {
                        LogEx.w(mActivity.getClass().getSimpleName(), "后台居然配置为不允许新增!", entity.getLableText(), entity.getFieldName(), entity.getCtlTypeKey());
                        continue;
                    }
                }
                else if (!entity.getIsCanBeEditedApp() && !isXZQY)
                {
                    LogEx.w(mActivity.getClass().getSimpleName(), "后台居然配置为不允许编辑!", entity.getLableText(), entity.getFieldName(), entity.getCtlTypeKey());
                    continue;
                }
                String hadInput;
                if (entity.getCtlTypeKey().equals("pic"))
                {
                    List<PhotoPanelEntity> photoList = entity.getHadTakedPhotos();
                    hadInput = photoList.size() > 0 ? photoList.get(0).getOriginalPath() : "";
                }
                else
                {
                    hadInput = TextUtils.valueOfNoNull(entity.getHadInputValue());
                }

                /*校验是否必填*/
                if (//确定必填情况：1、未作联动时显示的有效值为1时必填。 2、联动显示也为true时，属性即为必填
                        (entity.isRelativeFieldCanEdit() == null && "1".equals(entity.getIsRequiredFill()))
                                ||
                                (entity.isRelativeFieldCanEdit() != null && entity.isRelativeFieldCanEdit()) && entity.isRelativeFieldRequiredFill()
                        )
                {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(hadInput))//为空处理
                    {
                        msgBuilder.append(entity.getLableText()).append("\n");
                        continue;
                    }
                    else if (entity.getCtlTypeKey().equals("XZQY"))
                    {//针对行政区域的验证处理,不为空时，验证是否是父节点
                        // A filled region must exist in the tree and have no children. A parent
                        // node yields z1011 ("must pick the last level").
                        TreeNode tempNode = entity.getTreeNodeMap().get(entity.getSingleChoiceKey());
                        if (tempNode == null)
                        {
                            msgBuilder.append(String.format(TextUtils.getString(R.string.z1005), entity.getLableText()));
                            msgBuilder.append("\n");
                            continue;
                        }
                        else if (tempNode.getChilds().size() > 0)
                        {
                            msgBuilder.append(String.format(TextUtils.getString(R.string.z1011), entity.getLableText()));//z1011=%s必须选择最后一级
                            msgBuilder.append("\n");
                            continue;
                        }
                    }
                }
                else
                {
                    // Optional fields left empty skip the content rules below.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(hadInput))
                    {
                        continue;
                    }
                }

                for (Map.Entry<String, String> controlEntry : entity.getContentControl2json().entrySet())
                {
                    String key = controlEntry.getKey();
                    String value = controlEntry.getValue();//后台可能未设置
                    // Rules with a blank value are treated as not configured.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) continue;
                    switch (key)
                    {
                        case "regex":
                        {
                            try
                            {
                                // matches() must cover the whole input. For example, \d{3} rejects
                                // "1234". A malformed pattern is reported as a configuration error
                                // rather than thrown.
                                if (!Pattern.compile(value).matcher(hadInput).matches())
                                {
                                    msgBuilder.append(entity.getLableText()).append("不规范").append("\n");
                                }
                            }
                            catch (PatternSyntaxException e)
                            {
                                LogEx.e(mActivity.getClass().getSimpleName(), e);
                                msgBuilder.append(entity.getLableText()).append("后台配置的正则表达式不正确").append("\n");
                            }
                            break;
                        }
                        case "maxLength":
                        {
                            // A limit that does not parse as an int becomes 0.
                            if (TextUtils.valueOfNoNull(hadInput).length() > Utils.obj2int(value,0))
                            {
                                msgBuilder.append(entity.getLableText()).append("超过最大长度值：").append(Utils.obj2int(value,0)).append("\n");
                            }
                            break;
                        }
                        case "minLength":
                        {
                            if (TextUtils.valueOfNoNull(hadInput).length() < Utils.obj2int(value,0))
                            {
                                msgBuilder.append(entity.getLableText()).append("未达到最小字符长度:").append(Utils.obj2int(value,0)).append("\n");
                            }
                            break;
                        }
                        case "maxValue":
                        {
                            // Non-numeric input counts as 0. For example, "abc" against minValue 1
                            // fails, and against maxValue 5 passes.
                            if (Utils.obj2int(hadInput,0)> Utils.obj2int(value,0))
                            {
                                msgBuilder.append(entity.getLableText()).append("超过最大值:").append(Utils.obj2int(value,0)).append("\n");
                            }
                            break;
                        }
                        case "minValue":
                        {
                            if (Utils.obj2int(hadInput,0)< Utils.obj2int(value,0))
                            {
                                msgBuilder.append(entity.getLableText()).append("未满足最小值:").append(Utils.obj2int(value,0)).append("\n");
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            {
                // Any unexpected error becomes a message line, so the save is blocked rather than
                // continuing.
                msgBuilder.append("出现未知异常:").append(e.getMessage()).append("\n");
            }
            LogEx.e(mActivity.getClass().getSimpleName(), e);
        }
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(msgBuilder.toString()))
        {
            // Drop the trailing newline. For example, "Name\nPhone\n" becomes "Name\nPhone".
            return msgBuilder.substring(0, msgBuilder.lastIndexOf("\n"));
        }
        return "";
    }

}
