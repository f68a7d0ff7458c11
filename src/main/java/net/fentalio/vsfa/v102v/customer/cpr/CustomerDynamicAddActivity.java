package net.fentalio.vsfa.v102v.customer.cpr;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedDealerInfoManager;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDynamicAddActivity extends VSfaBaseActivity
        implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {
    public static final String ACTION_NAME_CHECK_URL = "BaseData.Customer.RepeatCheck";
    public static final String EXTRA_KEY_BOL_IS_JXS_MODE = "IsJXSMode";
    public static final String EXTRA_BUNDLE_CUSTOMER_ID_KEY = "\u63a5\u53d7\u5ba2\u6237\u4e3b\u952ekey";
    public static final String EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT = "\u662f\u5426\u7981\u7528\u4fdd\u5b58\u540e\u7acb\u5373\u62dc\u8bbf\u7684\u529f\u80fd";

    private ListView mListView;
    private CustomerEntity.CustomerDao mCusomerDao;
    private TS25_CustomerPicEntity.CustomerPicEntityDao mCustomerPicDao;
    private CustomerCprAdapter mAdapter;
    private final Handler mHandler = new Handler(this);
    private BaiduLocation mBaiduLocation;
    private LocationEx mLastLocation;
    private CheckBox ckbSaveVisit;
    private ProgressDialog mWaitingDialog;
    private AutoFlowLayout mAutoFlowLayout;
    private GridViewPicListAdapter mAdapterPicList;
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    private final ArrayList<TS25_CustomerPicEntity> mPicListOfOld = new ArrayList<>();
    private boolean mTakePhotoMode;
    private String mOtherSysCustomerId;
    private String mNewCustomerNumber;
    /**
     * Generated once per activity instance, so repeated saves from one screen share the same id.
     */
    private final String mNewCustomerTid = RandomUtils.getRrandomUUID();
    private String mOldChannel;
    @Nullable
    private CustomerEntity mCustomerDetail;
    private CustomerEntity mOtherSysCustomerEntity;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityCustomerNameConfig;
    private final Map<String, CM11_BasiceDataConfigEntity> mFieldNameAndOldCM11Map = new HashMap<>();
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<>();
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_05_组织架构;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商;
    private AdapterView.AdapterContextMenuInfo mSelectedMenuInfo = null;
    private MS382_CustomerRSRCEntity mMs382;
    private TS179_CustomerrSRC_LogEntity mTs179;
    private float mLastAccuracy = -1;
    private String mExpandCustomerOrgId;
    private String mExpandCustomerOrgName;
    private String mExpandCustomerRouteId;
    private String mExpandCustomerRouteName;
    private List<String> mCustomerAddCouldSelectDealerTypeList;

    private View mCustomerDoorPhotosCompareFirstTipsView;
    private String mLastComparedPhotoPath;
    private Runnable mLastComparedShowRepeatedInfoAction;
    private String mInvalidCompareDoorPhotoPathAndRemark;
    private String mLogRemarkOfDealer;

    /**
     * Runs onNext right away unless this is edit mode with per-field audit switched on. Otherwise
     * every audited field that changed goes to the online audit, and onNext runs only after it
     * succeeds. A failed request or a thrown exception stops the flow without calling onNext.
     */
    private void CustomerEditNeedAdultPerFieldMode_InvokePerFieldAuditOnline(Runnable onNext) {
        boolean isInEditMode = mCustomerDetail != null &&
                mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode &&
                CM01_LesseeCM.isCustomerEditNeedAdultPerFieldMode();
        if (!isInEditMode) {
            onNext.run();
            return;
        }
        try {
            List<String> InfoAttentionList = new ArrayList<>();
            final JSONObject oldJson = new JSONObject();
            final JSONObject newJson = new JSONObject();
            CustomerEditNeedAdultPerFieldMode_getDiffJson(oldJson, newJson, InfoAttentionList);
            // Both objects always get the same keys, so with nothing changed the audit call is
            // skipped and saving goes on directly.
            if ((oldJson.length() == 0) && (newJson.length() == 0)) {
                LogEx.i("CustomerEditNeedAdultPerFieldMode", "InvokePerFieldAuditOnline", "\u6ca1\u6709\u4efb\u4f55\u53d8\u66f4,\u65e0\u9700\u8c03\u7528\u63a5\u53e3");
                onNext.run();
                return;
            }
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.info_attention),
                    Html.fromHtml(TextUtils.getString(R.string.info_CustomerEditNeedAdultPerField, "<font color=\"red\">" + android.text.TextUtils.join("&", InfoAttentionList) + "</font>")),
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            // The request is sent only after the user confirms the dialog listing
                            // the changed labels.
                            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                                    .setActionName("MDM.api.CustomerManage.AppCusUpdateAudit")
                                    .addRequestParams("CustomerID", mCustomerDetail.getTID())
                                    .addRequestParams("OriginFieldJson", oldJson)
                                    .addRequestParams("NewFieldJson", newJson)
                                    .setOnError(e -> {
                                        // onNext is not run here, so the save that was waiting on
                                        // the audit does not go on.
                                        MessageUtils.showErrorMessageBox(mContext, "", e.getMessage(), false);
                                    })
                                    .setOnSuccess(entity -> {
                                        LogEx.i("CustomerEditNeedAdultPerFieldMode", "InvokePerFieldAuditOnline", entity.OriginalResponseString);
                                        onNext.run();
                                    })
                                    .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, getString(R.string.info_submit_audit_online));
                        }
                    });
        } catch (Exception e) {
            LogEx.w("CustomerEditNeedAdultPerFieldMode", "InvokePerFieldAuditOnline", "\u51fa\u73b0\u672a\u77e5\u5f02\u5e38", e);
            ToastEx.makeTextAndShowLong(e.getMessage());
        }
    }

    private void CustomerEditNeedAdultPerFieldMode_getDiffJson(JSONObject oldJson, JSONObject newJson, List<String> InfoAttention) throws JSONException {
        if ((mCustomerCPREntityPicList != null) &&
                (mCustomerCPREntityPicList.getUpdateExtFieldApproveKey_isNeedAdult())) {
            if (CustomerEditNeedAdultPerFieldMode_isPicListHadChanged()) {
                final String oldField = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicListOfOld);
                final String newField = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicList);
                // The size and position check above also counts blank placeholder entries, but the
                // joined strings skip them. So old [a] against new [a, placeholder] is flagged as
                // changed, yet gives "a" on both sides and is not reported.
                if (!Objects.equals(oldField, newField)) {
                    oldJson.put("CustormerImage", oldField);
                    newJson.put("CustormerImage", newField);
                    InfoAttention.add(mCustomerCPREntityPicList.getLableText());
                }
            }
        }
        for (CM11_BasiceDataConfigEntity newCm11Entity : mCPREntityList) {
            // Only fields that would really be saved in the current mode, or are force-saved, take
            // part in the diff. Fields that do not need audit are skipped next.
            final boolean isCanBeSave = (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && newCm11Entity.getIsCanBeAddApp())
                    || (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && newCm11Entity.getIsCanBeEditedApp())
                    || save2DB_isCanForceSave(newCm11Entity);
            if (!isCanBeSave) {
                continue;
            }
            if (!newCm11Entity.getUpdateExtFieldApproveKey_isNeedAdult()) {
                continue;
            }
            final CM11_BasiceDataConfigEntity oldCm11Entity = mFieldNameAndOldCM11Map.get(newCm11Entity.getFieldName());
            // Every auditable field that can be saved must have a snapshot of its old value. If
            // one is missing, this throws with the field name, and the caller turns that into a
            // toast with nothing submitted.
            if (oldCm11Entity == null) {
                throw new RuntimeException(newCm11Entity.getFieldName());
            }
            if (!CustomerEditNeedAdultPerFieldMode_isFieldHadChanged(oldCm11Entity, newCm11Entity)) {
                continue;
            }
            // Old and new values share the field name as key, and the field's label is added to
            // the list shown to the user.
            oldJson.put(newCm11Entity.getFieldName(), CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(oldCm11Entity));
            newJson.put(newCm11Entity.getFieldName(), CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(newCm11Entity));
            InfoAttention.add(newCm11Entity.getLableText());
        }
    }

    /**
     * Prefers the multi-choice save string and falls back to the typed value when that string is
     * blank.
     */
    private String CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(CM11_BasiceDataConfigEntity newCm11Entity) {
        String json = newCm11Entity.getMultiChoiceKeyValueEntity4SaveString();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(json)) {
            return json;
        }
        return newCm11Entity.getHadInputValue();
    }

    /**
     * Joins the non-blank photo URLs with commas, so URLs "a", "", "b" give "a,b". An empty list
     * gives "".
     */
    private String CustomerEditNeedAdultPerFieldMode_getPicListAsJson(ArrayList<TS25_CustomerPicEntity> picList) {
        if (picList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (TS25_CustomerPicEntity picEntity : picList) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(picEntity.getPhotoURL())) continue;
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(picEntity.getPhotoURL());
        }
        return sb.toString();
    }

    /**
     * A field has changed if its multi-choice save string differs, or its values differ element by
     * element in order. The old entity's save string must be non-null.
     */
    private boolean CustomerEditNeedAdultPerFieldMode_isFieldHadChanged(CM11_BasiceDataConfigEntity oldCm11Entity, CM11_BasiceDataConfigEntity newCm11Entity) {
        return !oldCm11Entity.getMultiChoiceKeyValueEntity4SaveString().equals(newCm11Entity.getMultiChoiceKeyValueEntity4SaveString())
                || !Objects.deepEquals(oldCm11Entity.getHadInputOrChoiceValues().toArray(), newCm11Entity.getHadInputOrChoiceValues().toArray());
    }

    /**
     * Compared position by position, so reordering the same photos also counts as a change.
     */
    private boolean CustomerEditNeedAdultPerFieldMode_isPicListHadChanged() {
        if (mPicListOfOld.size() != mPicList.size()) return true;
        for (int i = 0; i < mPicListOfOld.size(); i++) {
            TS25_CustomerPicEntity po1 = mPicList.get(i);
            TS25_CustomerPicEntity po2 = mPicListOfOld.get(i);
            if (!Objects.equals(po1.getPhotoURL(), po2.getPhotoURL())) return true;
        }
        return false;
    }

    @Override
    public void OnRelativeFieldValueChanged(CM11_BasiceDataConfigEntity cm11) {
        if (mListView == null || mAdapter == null) return;
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            View v = mListView.getChildAt(i);
            // Matched by identity against the row tag. Only a row that is currently on screen is
            // redrawn in place.
            if (v.getTag() == cm11) {
                mAdapter.getView(-1, v, mListView, cm11);
                return;
            }
        }
    }

    private void autoAddTakePicPlaceholderItem() {
        // An empty list always gets the placeholder; otherwise only when the last photo is taken and the limit isn't reached
        if (mPicList.size() == 0
                || (!TextUtils.isEmpty(mPicList.get(mPicList.size() - 1).getPhotoURL())
                && mPicList.size() < CM01_LesseeCM.getCustomerAddMaxTakePhotoCount())) {
            // The placeholder is appended, so it is always the last item. The check above relies
            // on that. For example, with a limit of 3, [a, b] gets a placeholder and [a, b, c]
            // does not.
            mPicList.add(mPicList.size(), new TS25_CustomerPicEntity());
        }
    }

    /**
     * Asks for location permission with a reason first, then runs the environment check, and only
     * then starts locating. The location object is created once and reused, and results arrive on
     * this listener.
     */
    public void beginLocation() {
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
            if (mBaiduLocation == null) {
                mBaiduLocation = new BaiduLocation(CustomerDynamicAddActivity.this);
            }
            mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
            mBaiduLocation.setEnableGps(true);
            mBaiduLocation.setIsNeedAddress(true);        //强制获取地址名称
            AntiFraudHelper.checkSafeEnvironment(this, () -> {
                mBaiduLocation.beginGetLocation(new GPSConfigEntity.DAO(CustomerDynamicAddActivity.this).getGPSConfig().getCustomerPrecision(), this);
            });
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Compares only in add mode with the feature on and at least one photo taken. A first photo
     * whose path was already compared is not sent again. mCustomerCPREntityPicList must be set.
     */
    private void checkCustomerDoorPhotoIsOkOnline(){
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()
                && mCustomerCPREntityPicList.getHadTakedPhotos().size() > 0
                && !mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save().equals(mLastComparedPhotoPath)
        ) {
            // Passing false means a result from this check never starts a save.
            CustomerDoorPhotosCompareWithNearbyManager.checkIsOkOnlineWithPhotoPanelEntity(mActivity, mCustomerCPREntityPicList.getHadTakedPhotos(), checkCustomerDoorPhotoIsOkOnline_getListener(false));
        }
    }

    /**
     * In save mode, saving continues only after a no-repeat result or a forced continue past an
     * invalid comparison. Retake and repeated results stop there.
     */
    private CustomerDoorPhotosCompareWithNearbyManager.OnCustomerDoorPhotosCompareFinishedListener checkCustomerDoorPhotoIsOkOnline_getListener(boolean onSaveMode) {
        return new CustomerDoorPhotosCompareWithNearbyManager.OnCustomerDoorPhotosCompareFinishedListener() {
            @Override
            public void reTakeDoorPhoto() {
                // The photo path is recorded even on retake, so the same photo is not compared
                // again.
                checkCustomerDoorPhotoIsOkOnline_setResult(mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save(), null, null, null);
            }

            @Override
            public void onRepeated(@Nullable Runnable showRepeatedInfoAction) {
                checkCustomerDoorPhotoIsOkOnline_setResult(mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save(), null, showRepeatedInfoAction, null);
            }
            @Override
            public void onNoRepeated(@Nullable String remark) {
                checkCustomerDoorPhotoIsOkOnline_setResult(mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save(), remark, null, null);
                if(onSaveMode){
                    onSaveNow();
                }
            }

            @Override
            public void onInvalidCompareDoorPhotoAndForceContinue(String invalidRemark) {
                checkCustomerDoorPhotoIsOkOnline_setResult(mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save(), null, null, invalidRemark);
                if(onSaveMode){
                    onSaveNow();
                }
            }
        };
    }

    /**
     * The result state is stored before the photo list and word list are refreshed, because both
     * read it.
     */
    private void checkCustomerDoorPhotoIsOkOnline_setResult(String photoPath, String repeatedRemark,Runnable showRepeatedInfoAction,String invalidRemark){
        mLastComparedPhotoPath = photoPath;
        mLastComparedShowRepeatedInfoAction = showRepeatedInfoAction;
        // The invalid remark is stored with the photo path directly in front of it, so it stays
        // tied to that photo. For example, "/p/1.jpg" and "blurry" give "/p/1.jpg" + "blurry".
        mInvalidCompareDoorPhotoPathAndRemark = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(invalidRemark) ? (mLastComparedPhotoPath + invalidRemark) : null;
        if(mAdapterPicList != null) {
            mAdapterPicList.refresh();
        }
        refreshWordList(repeatedRemark);
        if(mCustomerDoorPhotosCompareFirstTipsView != null) {
            // Tip priority runs in this order. A repeated result shows one text, and a remark or
            // an invalid comparison hides the tip. Otherwise the other text is shown.
            if(mLastComparedShowRepeatedInfoAction != null) {
                mCustomerDoorPhotosCompareFirstTipsView.setVisibility(View.VISIBLE);
                TextView txvTips = mCustomerDoorPhotosCompareFirstTipsView.findViewById(R.id.txvTips);
                txvTips.setText(TextUtils.getString(R.string.z2146));
            } else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(repeatedRemark)){
                mCustomerDoorPhotosCompareFirstTipsView.setVisibility(View.GONE);
            }else if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInvalidCompareDoorPhotoPathAndRemark)){
                mCustomerDoorPhotosCompareFirstTipsView.setVisibility(View.GONE);
            }else {
                mCustomerDoorPhotosCompareFirstTipsView.setVisibility(View.VISIBLE);
                TextView txvTips = mCustomerDoorPhotosCompareFirstTipsView.findViewById(R.id.txvTips);
                txvTips.setText(TextUtils.getString(R.string.z2145));
            }
        }
    }

    /**
     * Worked out once and cached. The work template passed in the arguments takes priority over
     * the lessee default list.
     */
    @NonNull
    public List<String> getCouldSelectDealerTypeList(){
        if(mCustomerAddCouldSelectDealerTypeList == null) {
            if (getMS137_WorkTemplateEntity() == null) {
                mCustomerAddCouldSelectDealerTypeList = CM01_LesseeCM.getCustomerAddCouldSelectDealerTypeDefaultList();
            } else {
                mCustomerAddCouldSelectDealerTypeList = getMS137_WorkTemplateEntity().getConfigObjectAsObject().getCustomerAddCouldSelectDealerTypeList();
            }
        }
        return mCustomerAddCouldSelectDealerTypeList;
    }

    @NonNull
    private List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> getDownloadedDealerList(){
        return DownloadedDealerInfoManager.getDownloadedDealerList(mCustomerAddOrEditMode, getCouldSelectDealerTypeList());
    }

    /**
     * Parses the template JSON from the arguments on every call. Returns null when the key is
     * absent or the JSON does not parse.
     */
    @Nullable
    private MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (!BundleHelper.getArgs(this).containsKey("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON")) {
            return null;
        }

        String json = BundleHelper.getArgs(this).getString("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON");
        MS137_WorkTemplateEntity entity = JsonUtils.fromJson(json, MS137_WorkTemplateEntity.class);
        if(entity == null) return null;
        return entity;
    }
}
