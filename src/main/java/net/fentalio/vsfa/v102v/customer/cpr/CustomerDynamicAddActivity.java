/*
 * Adds a new customer record or edits an existing one, using a list of server-configured field
 * entries (CM11_BasiceDataConfigEntity), and writes the result to the local database with upload
 * tasks queued for sync. onCreate first runs initData, which picks add or edit mode from the
 * passed customer key. It then loads the field list and fills it from the stored customer, from
 * extras passed by an H5 caller, or from saved instance state. initView then binds the field list
 * and a photo grid, and both read the shared mPicList. A save passes through onSaveClick, an
 * optional door-photo comparison, local validation in onSaveNow, an online repeat check, a confirm
 * dialog, optional photo upload and per-field audit, and finally save2DB inside one database
 * transaction. Location results, photo-panel results and the online dealer refresh all write into
 * the same field entities and then refresh the adapters.
 */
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
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import net.fentalio.vsfa.v121v.ai.huawei.HuaweiOcrBusinessLicenseApi;
import java.util.Set;
import java.util.TreeSet;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v031v.worktemplate.type02.RouteSelectedManager;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByStateRegion;
import android.database.DataSetObserver;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import com.google.gson.JsonObject;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v102v.customer.jml.CustomerField;
import android.os.Parcelable;
import com.sylatia.datasync2.SyncTaskManager;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import net.fentalio.vsfa.v003v.component.TreeNode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.ViewGroup;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v102v.customer.RrepeatCustomerDialog;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;
import org.json.JSONArray;
import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import net.fentalio.framework.InnerClock;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import net.fentalio.vsfa.v003v.component.AutoFlowAdapter;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerTodayAddedStateManager;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v102v.customer.MS265_CustomerAuditApplyEntity;
import net.fentalio.vsfa.v102v.customer.jml.MS317_CustomerChannelModifyEntity;
import java.io.FileNotFoundException;
import java.util.LinkedHashSet;
import net.fentalio.vsfa.v102v.customer.MS08_CustomerGroupEntity;
import java.util.HashSet;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v102v.customer.RS125_Block_CusEntity;
import net.fentalio.vsfa.v102v.customer.RS14_Route_Customer_Entity;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;


/**
 * Receives location callbacks, messages posted to mHandler (which uses this activity as its
 * callback), and change notices from fields whose state depends on other fields.
 */
public class CustomerDynamicAddActivity extends VSfaBaseActivity
        implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {
    /**
     * This holds the same action name that onSave_CheckOnline passes as a literal, so changing
     * this constant alone does not change the request.
     */
    public static final String ACTION_NAME_CHECK_URL = "BaseData.Customer.RepeatCheck";
    /**
     * This is the same extra key that isJXS reads. When it is true, the screen uses dealer mode
     * for the field category, the title, the saved category and the save path.
     */
    public static final String EXTRA_KEY_BOL_IS_JXS_MODE = "IsJXSMode";
    public static final String EXTRA_BUNDLE_CUSTOMER_ID_KEY = "\u63a5\u53d7\u5ba2\u6237\u4e3b\u952ekey";
    public static final String EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT = "\u662f\u5426\u7981\u7528\u4fdd\u5b58\u540e\u7acb\u5373\u62dc\u8bbf\u7684\u529f\u80fd";

    private ListView mListView;
    private CustomerEntity.CustomerDao mCusomerDao;
    private TS25_CustomerPicEntity.CustomerPicEntityDao mCustomerPicDao;
    private CustomerCprAdapter mAdapter;
    /**
     * Because the handler is built with this activity as its Callback, every message the field
     * adapter posts through it ends up in handleMessage on the main thread.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Created lazily on the first location request and reused afterwards. onPause and a successful
     * address fix close it.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * Set only when a fix with an address arrives. onSave_UploadBaiduCustomerDoorPhoto refuses to
     * continue while this is still null.
     */
    private LocationEx mLastLocation;
    private CheckBox ckbSaveVisit;
    /**
     * Exists only when showLocationWaitingDialog ran, which happens in add mode with door-photo
     * comparison enabled. It is dismissed once a usable location has been applied.
     */
    private ProgressDialog mWaitingDialog;
    private AutoFlowLayout mAutoFlowLayout;
    private GridViewPicListAdapter mAdapterPicList;
    /**
     * Holds every configured field except the main customer photo entry, which initData_initCPR
     * removes after wiring. The list view, validation and save loops therefore never see that
     * entry.
     */
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    /**
     * Backs the photo grid. Index 0 is the main photo. A trailing entry with an empty URL serves
     * as the add-photo cell while the photo limit has not been reached.
     */
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    /**
     * Snapshot of the stored photos, taken in edit mode. The audit diff and the photo edit log
     * compare it with mPicList by position and URL.
     */
    private final ArrayList<TS25_CustomerPicEntity> mPicListOfOld = new ArrayList<>();
    /**
     * Set when taking a photo requires a fresh fix first. onReceivedValidLocation clears it and
     * then opens the camera.
     */
    private boolean mTakePhotoMode;
    private String mOtherSysCustomerId;
    /**
     * Filled from the repeat-check response when the code is 301, and used as CustomerNumber when
     * a new customer is built.
     */
    private String mNewCustomerNumber;
    /**
     * Generated once per screen instance. It becomes the TID of a new customer, and it is already
     * handed to bind calls and the door-photo server before any row exists.
     */
    private final String mNewCustomerTid = RandomUtils.getRrandomUUID();
    /**
     * Channel value stored before editing. When channel changes need approval, save2DB writes this
     * value back and records the requested change separately.
     */
    private String mOldChannel;
    @Nullable
    private CustomerEntity mCustomerDetail;
    private CustomerEntity mOtherSysCustomerEntity;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityCustomerNameConfig;
    /**
     * Filled in edit mode with deep clones of each field's stored input, taken before the user
     * changes anything. The audit diff and the edit logs throw if a saved field has no entry here.
     */
    private final Map<String, CM11_BasiceDataConfigEntity> mFieldNameAndOldCM11Map = new HashMap<>();
    /**
     * Existing photos the user removed, each marked IsDelete "1". saveCustomerImage writes them
     * back so that the deletion is uploaded.
     */
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<>();
    /**
     * The field entry whose name is CustormerImage. Its photo list is kept in step with mPicList,
     * and whether it is null decides if the grid is shown.
     */
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    /**
     * Organisation field, located during initialisation. Dealer selection copies the dealer's
     * organisation into it.
     */
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_05_组织架构;
    /**
     * Dealer field (single or multi choice), located during initialisation. Its option list is
     * rebuilt by whenHadDownloadedDealerListThenSetDefaultValueOf_11_JXS.
     */
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商;
    /**
     * Menu info kept from the last onCreateContextMenu call. It is the fallback when a selected
     * menu item carries no info.
     */
    private AdapterView.AdapterContextMenuInfo mSelectedMenuInfo = null;
    /**
     * Source record built only on the GTM path of initData_RestoreFromH5. save2DB stores it with
     * the new customer.
     */
    private MS382_CustomerRSRCEntity mMs382;
    /**
     * Log entry paired with mMs382. It shares that record's TID and is bound to mNewCustomerTid.
     */
    private TS179_CustomerrSRC_LogEntity mTs179;
    /**
     * Accuracy of the last fix, or of the stored fix; -1 means unknown. Only values of 0 or more
     * are written as Accuracy.
     */
    private float mLastAccuracy = -1;
    /**
     * These four values carry the organisation and route choices across recreation.
     * onSaveInstanceState_getCustomerEntity fills them and initData_Restore applies them.
     */
    private String mExpandCustomerOrgId;
    private String mExpandCustomerOrgName;
    private String mExpandCustomerRouteId;
    private String mExpandCustomerRouteName;
    /**
     * Cached on first use by getCouldSelectDealerTypeList, so it is resolved once per screen.
     */
    private List<String> mCustomerAddCouldSelectDealerTypeList;

    /**
     * Inflated from a stub only in add mode with comparison enabled. It consumes touches while it
     * is visible.
     */
    private View mCustomerDoorPhotosCompareFirstTipsView;
    /**
     * Path of the first photo as it was at the last comparison. A photo path equal to this value
     * is not compared again.
     */
    private String mLastComparedPhotoPath;
    /**
     * Non-null only when the last comparison reported a repeat. A save click then runs this action
     * instead of saving.
     */
    private Runnable mLastComparedShowRepeatedInfoAction;
    /**
     * The photo path with the invalid-comparison remark appended. startsWith against a photo URL
     * tells which photo the remark belongs to.
     */
    private String mInvalidCompareDoorPhotoPathAndRemark;
    /**
     * Built by saveCustomerDealer while save2DB runs, then read by save2DB_saveOptLog_Add later in
     * the same save.
     */
    private String mLogRemarkOfDealer;

    /**
     * Runs onNext at once unless the screen is editing a stored customer with per-field audit
     * enabled. Otherwise it builds old/new JSON of the audited fields that changed and, after the
     * user confirms, posts both to the audit API. onNext runs only after the API succeeds. On an
     * API error, or on an exception while diffing, it shows a message and stops there.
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
            // Both objects empty means no audited field or photo changed, so nothing is submitted
            // and saving continues.
            if ((oldJson.length() == 0) && (newJson.length() == 0)) {
                LogEx.i("CustomerEditNeedAdultPerFieldMode", "InvokePerFieldAuditOnline", "\u6ca1\u6709\u4efb\u4f55\u53d8\u66f4,\u65e0\u9700\u8c03\u7528\u63a5\u53e3");
                onNext.run();
                return;
            }
            // The message lists the labels of the changed fields in red, joined with "&". For
            // example, labels Name and Phone show as "Name&Phone".
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.info_attention),
                    Html.fromHtml(TextUtils.getString(R.string.info_CustomerEditNeedAdultPerField, "<font color=\"red\">" + android.text.TextUtils.join("&", InfoAttentionList) + "</font>")),
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            // The request is sent only from the OK button, so dismissing the box
                            // in any other way leaves the save unfinished.
                            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>()
                                    .setActionName("MDM.api.CustomerManage.AppCusUpdateAudit")
                                    .addRequestParams("CustomerID", mCustomerDetail.getTID())
                                    .addRequestParams("OriginFieldJson", oldJson)
                                    .addRequestParams("NewFieldJson", newJson)
                                    .setOnError(e -> {
                                        // An error does not call onNext, so nothing is saved
                                        // locally when the audit submission fails.
                                        MessageUtils.showErrorMessageBox(mContext, "", e.getMessage(), false);
                                    })
                                    .setOnSuccess(entity -> {
                                        // Success continues with the local save. In per-field
                                        // audit mode that save skips the audited fields.
                                        LogEx.i("CustomerEditNeedAdultPerFieldMode", "InvokePerFieldAuditOnline", entity.OriginalResponseString);
                                        onNext.run();
                                    })
                                    .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, getString(R.string.info_submit_audit_online));
                        }
                    });
        } catch (Exception e) {
            // Exceptions from the diff also land here, including a missing snapshot for a field.
            // They are shown as a toast and the save stops.
            LogEx.w("CustomerEditNeedAdultPerFieldMode", "InvokePerFieldAuditOnline", "\u51fa\u73b0\u672a\u77e5\u5f02\u5e38", e);
            ToastEx.makeTextAndShowLong(e.getMessage());
        }
    }

    /**
     * Fills both JSON objects with the old and new value of each audited field that changed, and
     * collects its label. The main photo list is checked first under the key CustormerImage. Then
     * each field is checked that the current mode allows to be saved or that is force-saved.
     */
    private void CustomerEditNeedAdultPerFieldMode_getDiffJson(JSONObject oldJson, JSONObject newJson, List<String> InfoAttention) throws JSONException {
        if ((mCustomerCPREntityPicList != null) &&
                (mCustomerCPREntityPicList.getUpdateExtFieldApproveKey_isNeedAdult())) {
            if (CustomerEditNeedAdultPerFieldMode_isPicListHadChanged()) {
                final String oldField = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicListOfOld);
                final String newField = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicList);
                // Comparing the joined URL strings ignores entries that have no URL. Old [a]
                // against new [a, empty placeholder] differs in size, but both join to "a", so no
                // entry is added.
                if (!Objects.equals(oldField, newField)) {
                    oldJson.put("CustormerImage", oldField);
                    newJson.put("CustormerImage", newField);
                    InfoAttention.add(mCustomerCPREntityPicList.getLableText());
                }
            }
        }
        for (CM11_BasiceDataConfigEntity newCm11Entity : mCPREntityList) {
            // This is the same save rule that save2DB applies, so the fields sent for audit are
            // exactly those that save2DB would otherwise write.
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
            // Snapshots exist only for edit mode. The caller reaches this point only in edit mode,
            // so a missing entry indicates a field list that does not match the snapshot.
            if (oldCm11Entity == null) {
                throw new RuntimeException(newCm11Entity.getFieldName());
            }
            if (!CustomerEditNeedAdultPerFieldMode_isFieldHadChanged(oldCm11Entity, newCm11Entity)) {
                continue;
            }
            oldJson.put(newCm11Entity.getFieldName(), CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(oldCm11Entity));
            newJson.put(newCm11Entity.getFieldName(), CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(newCm11Entity));
            InfoAttention.add(newCm11Entity.getLableText());
        }
    }

    /**
     * Uses the multi-choice save string when it has visible content, and falls back to the plain
     * input value otherwise. This lets choice fields and text fields share one format in the JSON
     * and in the logs.
     */
    private String CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(CM11_BasiceDataConfigEntity newCm11Entity) {
        String json = newCm11Entity.getMultiChoiceKeyValueEntity4SaveString();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(json)) {
            return json;
        }
        return newCm11Entity.getHadInputValue();
    }

    /**
     * Joins the non-blank photo URLs in list order with commas, skipping the placeholder. [a, "",
     * b] gives "a,b", and an empty list gives "".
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
     * A field counts as changed when its multi-choice save string differs, or when its input
     * arrays differ by length or by any element in order. So [x, y] against [y, x] counts as a
     * change.
     */
    private boolean CustomerEditNeedAdultPerFieldMode_isFieldHadChanged(CM11_BasiceDataConfigEntity oldCm11Entity, CM11_BasiceDataConfigEntity newCm11Entity) {
        return !oldCm11Entity.getMultiChoiceKeyValueEntity4SaveString().equals(newCm11Entity.getMultiChoiceKeyValueEntity4SaveString())
                || !Objects.deepEquals(oldCm11Entity.getHadInputOrChoiceValues().toArray(), newCm11Entity.getHadInputOrChoiceValues().toArray());
    }

    private boolean CustomerEditNeedAdultPerFieldMode_isPicListHadChanged() {
        // The size check comes first, so a list that gained or lost the placeholder counts as
        // changed here. The joined-URL check in the callers then filters that case out.
        if (mPicListOfOld.size() != mPicList.size()) return true;
        for (int i = 0; i < mPicListOfOld.size(); i++) {
            TS25_CustomerPicEntity po1 = mPicList.get(i);
            TS25_CustomerPicEntity po2 = mPicListOfOld.get(i);
            if (!Objects.equals(po1.getPhotoURL(), po2.getPhotoURL())) return true;
        }
        return false;
    }

    /**
     * Finds the visible row whose tag is this very field object, compared by identity, and rebinds
     * it in place through the adapter with position -1. Rows that are not currently on screen are
     * left alone.
     */
    @Override
    public void OnRelativeFieldValueChanged(CM11_BasiceDataConfigEntity cm11) {
        if (mListView == null || mAdapter == null) return;
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            View v = mListView.getChildAt(i);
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
            // Example with a limit of 3: [a, b] becomes [a, b, empty], while [a, b, c] stays
            // unchanged, so the grid offers no add cell once the limit is reached.
            mPicList.add(mPicList.size(), new TS25_CustomerPicEntity());
        }
    }

    /**
     * Asks for coarse and fine location permission with a reason first. Inside the granted
     * callback it runs the environment check before starting the fix, using the customer precision
     * from the GPS config. Results arrive in onReceivedValidLocation.
     */
    public void beginLocation() {
        PermissionUtils.showResonTipsThenRequestPermissions(getContext(), () -> {
            if (mBaiduLocation == null) {
                mBaiduLocation = new BaiduLocation(CustomerDynamicAddActivity.this);
            }
            // Error toasts from the location helper appear only when detailed GPS output is
            // configured.
            mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
            mBaiduLocation.setEnableGps(true);
            mBaiduLocation.setIsNeedAddress(true);        //强制获取地址名称
            AntiFraudHelper.checkSafeEnvironment(this, () -> {
                mBaiduLocation.beginGetLocation(new GPSConfigEntity.DAO(CustomerDynamicAddActivity.this).getGPSConfig().getCustomerPrecision(), this);
            });
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Starts an online comparison of the first main photo only in add mode with comparison
     * enabled, and only when that photo differs from the last compared path. Deleting or
     * reordering other photos therefore does not trigger a new request. Its listener never
     * continues into a save.
     */
    private void checkCustomerDoorPhotoIsOkOnline(){
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()
                && mCustomerCPREntityPicList.getHadTakedPhotos().size() > 0
                && !mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save().equals(mLastComparedPhotoPath)
        ) {
            // The false argument means the listener records results but does not call onSaveNow.
            CustomerDoorPhotosCompareWithNearbyManager.checkIsOkOnlineWithPhotoPanelEntity(mActivity, mCustomerCPREntityPicList.getHadTakedPhotos(), checkCustomerDoorPhotoIsOkOnline_getListener(false));
        }
    }

    /**
     * Each callback records the current first photo as compared, together with its outcome. In
     * save mode, only the no-repeat and forced-invalid outcomes continue into onSaveNow. A retake
     * request or a reported repeat stops the save.
     */
    private CustomerDoorPhotosCompareWithNearbyManager.OnCustomerDoorPhotosCompareFinishedListener checkCustomerDoorPhotoIsOkOnline_getListener(boolean onSaveMode) {
        return new CustomerDoorPhotosCompareWithNearbyManager.OnCustomerDoorPhotosCompareFinishedListener() {
            @Override
            public void reTakeDoorPhoto() {
                // A retake request clears the remark, the repeat action and the invalid remark, so
                // the next save click with the same photo saves directly.
                checkCustomerDoorPhotoIsOkOnline_setResult(mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save(), null, null, null);
            }

            @Override
            public void onRepeated(@Nullable Runnable showRepeatedInfoAction) {
                // The stored action is what onSaveClick runs instead of saving while the first
                // photo stays the same.
                checkCustomerDoorPhotoIsOkOnline_setResult(mCustomerCPREntityPicList.getHadTakedPhotos().get(0).getOriginalPath4save(), null, showRepeatedInfoAction, null);
            }
            @Override
            public void onNoRepeated(@Nullable String remark) {
                // The remark from a no-repeat result feeds the suggestion-word tags shown above
                // the list.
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
     * Stores the outcome for the given photo and refreshes the grid, which marks an invalid photo
     * with a red tag. It also rebuilds the suggestion words from the repeated remark and sets the
     * tips view.
     */
    private void checkCustomerDoorPhotoIsOkOnline_setResult(String photoPath, String repeatedRemark,Runnable showRepeatedInfoAction,String invalidRemark){
        mLastComparedPhotoPath = photoPath;
        mLastComparedShowRepeatedInfoAction = showRepeatedInfoAction;
        // The remark is kept with the photo path in front. With path /p/1.jpg and remark X the
        // field becomes /p/1.jpgX, and saveCustomerImage strips the path again.
        mInvalidCompareDoorPhotoPathAndRemark = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(invalidRemark) ? (mLastComparedPhotoPath + invalidRemark) : null;
        if(mAdapterPicList != null) {
            mAdapterPicList.refresh();
        }
        refreshWordList(repeatedRemark);
        // Tips view states: a stored repeat action shows z2146, a remark or an invalid result
        // hides the view, and any other outcome shows z2145.
        if(mCustomerDoorPhotosCompareFirstTipsView != null) {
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

    /**
     * Message codes handled by handleMessage. The open messages carry the field entity to
     * photograph in msg.obj.
     */
    private static final int MESSAGE_PHOTOPANEL_OPEN = 780;
    private static final int MESSAGE_PHOTOPANEL_OPEN_统一社会信用代码 = 779;
    private static final int MESSAGE_PHOTOPANEL_TAKED = 781;
    private static final int MESSAGE_HIDE_KEYBOARD = 782;

    //region 回退相关
    //endregion

    private PhotoPanelArgs getPhotoPanelArgsOfWatermark() {
        // Builds watermark arguments from the current customer name, taken from its display value,
        // and the address, taken from its raw input. It shows a toast and returns null when either
        // is blank. The "03" entry is read back later as the name sent to the door-photo server.
        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();

        String customerName = null;
        String address = null;
        for (CM11_BasiceDataConfigEntity entity : mCPREntityList) {
            // The scan stops once both values have been found, so later fields with the same names
            // are ignored.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName) || TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                String fieldName = entity.getFieldName();
                if (fieldName.equals("CustomerName")) {
                    customerName = entity.getInputValueForShow();
                } else if ("Address".equals(fieldName)) {
                    address = entity.getHadInputValue();
                }
            } else {
                break;
            }
        }


        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
            ToastEx.showLong(TextUtils.getString(R.string.p1496));
            return null;
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
            ToastEx.showLong(TextUtils.getString(R.string.p1497));
            return null;
        }

        photoPanelArgs.mIsNeedAddWaterMark = true;

        photoPanelArgs.addWaterMark("03", customerName);
        photoPanelArgs.addWaterMark("05", address);
        return photoPanelArgs;
    }


    /**
     * The open messages require a customer name and an address, then start the photo panel for the
     * field in msg.obj. The credit-code variant allows one photo, starts empty and, when the panel
     * returns, replaces the photos and runs OCR to fill the field. The hide-keyboard message
     * copies the chosen dealer's organisation into the organisation field. Every branch returns
     * false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Both open codes share this branch and differ only in the credit-code overrides
            // applied further down.
            case MESSAGE_PHOTOPANEL_OPEN_统一社会信用代码:
            case MESSAGE_PHOTOPANEL_OPEN:
                String customerName = null;
                String address = null;
                for (CM11_BasiceDataConfigEntity entity : mCPREntityList) {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName) || TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                        String fieldName = entity.getFieldName();
                        if ("CustomerName".equals(fieldName)) {
                            customerName = entity.getInputValueForShow();
                        } else if ("Address".equals(fieldName)) {
                            address = entity.getHadInputValue();
                        }
                    } else {
                        break;
                    }
                }


                if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1496));
                    return false;
                }


                if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
                    ToastEx.showLong(TextUtils.getString(R.string.p1497));
                    return false;
                }

                final CM11_BasiceDataConfigEntity configEntity = (CM11_BasiceDataConfigEntity) msg.obj;
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = configEntity.getFieldName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.MaxPhotoTakeCount = CM01_LesseeCM.getCustomerAddMaxTakePhotoCount();
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("CustomerMT")).getParentFile().getAbsolutePath();
                photoPanelArgs.PhotoList = configEntity.getHadTakedPhotos();
                // A credit-code capture allows a single fresh photo with no existing list. The
                // flag set here travels with the arguments and is read back from the result.
                if (msg.what == MESSAGE_PHOTOPANEL_OPEN_统一社会信用代码) {
                    photoPanelArgs.MaxPhotoTakeCount = 1;
                    photoPanelArgs.PhotoList = null;
                    photoPanelArgs.getOtherArgs().putBoolean("is统一社会信用代码", true);
                }

                photoPanelArgs.addWaterMark("03", customerName);
                photoPanelArgs.addWaterMark("05", address);
                PhotoPanelActivity.openPhotoPanel(this, photoPanelArgs, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        // The first argument is compared with RESULT_OK, so anything other than a
                        // confirmed panel result ends here.
                        if(requestCode != RESULT_OK){
                            return;
                        }
                        PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                        List<PhotoPanelEntity> photos = photoPanelArgs.PhotoList;
                        if (photos == null || photos.isEmpty()) {
                            return;
                        }

                        boolean isUnifiedSocialCreditCode = photoPanelArgs.getOtherArgs().getBoolean("is统一社会信用代码");
                        for (CM11_BasiceDataConfigEntity configEntity : mCPREntityList) {
                            // The field is found by the name that was stored as the arguments' ID
                            // when the panel was opened.
                            if (!configEntity.getFieldName().equals(photoPanelArgs.ID)) {
                                continue;
                            }

                            if (isUnifiedSocialCreditCode) {
                                configEntity.getHadTakedPhotos().clear();
                                configEntity.getHadTakedPhotos().addAll(photoPanelArgs.PhotoList);
                                // OCR runs asynchronously. Its callback writes the recognised
                                // value into the field and then refreshes the list.
                                new HuaweiOcrBusinessLicenseApi(mContext, photoPanelArgs.PhotoList, value -> {
                                    configEntity.setHadInputOrAddOrRemoveChoiceValue(value, mCustomerAddOrEditMode);
                                    mAdapter.refresh();
                                }).execute();
                            } else {
                                // A normal capture appends to the photos already on the field
                                // rather than replacing them.
                                configEntity.getHadTakedPhotos().addAll(photoPanelArgs.PhotoList);
                                mAdapter.refresh();
                            }
                            return;
                        }
                    }
                });
                break;
            case MESSAGE_PHOTOPANEL_TAKED:
                mAdapter.refresh();
                break;
            case MESSAGE_HIDE_KEYBOARD:
                // The organisation is looked up first in the downloaded nearby dealers, which
                // carry their own organisation, and then in the database by dealer id. If neither
                // lookup finds it, the organisation field keeps its value.
                if(mCprEntityOf_CONTROL_TYPE_05_组织架构 != null){
                    String key = mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.getSingleChoiceKey();
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(key)){
                        KeyValueEntity keyValueEntity = null;
                        List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> list = getDownloadedDealerList();
                        for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo info : list) {
                            if(key.equals(info.DealerID)){
                                keyValueEntity = new KeyValueEntity(info.OrgID, info.OrgName);
                                break;
                            }
                        }
                        if(keyValueEntity == null){
                            keyValueEntity = MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(key);
                        }
                        if(keyValueEntity != null){
                            mCprEntityOf_CONTROL_TYPE_05_组织架构.setSingleChoiceKeyValueEntity(keyValueEntity);
                        }
                    }
                }
                mAdapter.refresh();
                break;
        }
        return false;
    }

    /**
     * The order matters. The customer lookup sets the mode, the field list must exist before
     * either restore walks it, and the saved-state restore runs after the H5 restore so its values
     * win. The placeholder is added after restore, and the adapters are built last from the final
     * lists and mode.
     */
    private void initData(Bundle bundle) {
        mCusomerDao = new CustomerEntity.CustomerDao(this);
        mCustomerPicDao = new TS25_CustomerPicEntity.CustomerPicEntityDao(this);

        // A null result leaves the screen in add mode.
        mCustomerDetail = mCusomerDao.getEditorCustomerDetail(BundleHelper.getArgs(this).getString("接受客户主键key"));//获取修改对象详情

        if(mCustomerDetail != null){
            LogEx.i("编辑门店", mCustomerDetail.getCustomerName(), mCustomerDetail.getTID(), JsonUtils.convertEntity2JsonObject(mCustomerDetail));
            mCustomerAddOrEditMode = CustomerAddOrEditMode.EditMode;//设置为修改模式
            mOldChannel = mCustomerDetail.getChannel();//获取旧的渠道名称，方便修改的时候对比
            //修改客户时候,先获取该客户的图片
            List<TS25_CustomerPicEntity> photoList = mCustomerPicDao.getCustomerPhotosByID(mCustomerDetail.getTID());
            // Both lists hold the same entity objects. Comparisons between them use only PhotoURL.
            mPicList.addAll(photoList);
            mPicListOfOld.addAll(photoList);
        }

        initData_initCPR();

        initData_RestoreFromH5(getIntent().getExtras());
        initData_Restore(bundle);

        autoAddTakePicPlaceholderItem();

        mAdapterPicList = new GridViewPicListAdapter(this, mPicList);

        mAdapter = new CustomerCprAdapter(this, mCPREntityList, mCustomerAddOrEditMode, mHandler);
    }

    /**
     * Does nothing on a first start. On recreation it replaces the photo list (empty if nothing
     * was saved), the deleted-photo list, the organisation and route choices and the invalid
     * remark, then reapplies field values from the saved customer JSON.
     */
    private void initData_Restore(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        ArrayList<TS25_CustomerPicEntity> list = bundle.getParcelableArrayList("gridViewlistPic");
        mPicList.clear();
        if (list != null && list.size() > 0) {
            mPicList.addAll(list);
        }
        mDeletedExistPicList.clear();
        // The list is taken from the bundle as it stands.
        mDeletedExistPicList = bundle.getParcelableArrayList("DeleteExitCustoemrPicList");

        mExpandCustomerOrgId = bundle.getString("expandCustomerOrgId");
        mExpandCustomerOrgName = bundle.getString("expandCustomerOrgName");
        mExpandCustomerRouteId = bundle.getString("expandCustomerRouteId");
        mExpandCustomerRouteName = bundle.getString("expandCustomerRouteName");
        mInvalidCompareDoorPhotoPathAndRemark = bundle.getString("mInvalidCompareDoorPhotoPathAndRemark");

        // This JSON is the one onSaveInstanceState wrote, built by
        // onSaveInstanceState_getCustomerEntity.
        CustomerEntity entity = JsonUtils.fromJson(bundle.getString("CustomerEntity"), CustomerEntity.class);
        initData_Restore(entity, bundle);
    }

    /**
     * Writes each field's value from the entity by field name, with special cases by control type.
     * The H5 path calls this with a null bundle, so licence photos are only cleared there.
     */
    private void initData_Restore(CustomerEntity entity, @Nullable Bundle bundle) {
        if (entity == null) {
            return;
        }
        for (CM11_BasiceDataConfigEntity configEntity : mCPREntityList) {
            String fieldValue = entity.getValue(configEntity.getFieldName());

            //region 针对特别的控件进行数据还原处理
            switch (configEntity.getCtlTypeKey()) {
                // Route and organisation fields take their values from the mExpand fields instead
                // of the entity. The entity JSON does not hold them, because
                // onSaveInstanceState_getCustomerEntity stores these types in those fields.
                case "CusRouteSingle":
                case "CusRoute":
                    configEntity.setSingleChoiceKeyValueEntity(mExpandCustomerRouteId, mExpandCustomerRouteName);
                    continue;
                case "ORG":
                    configEntity.setSingleChoiceKeyValueEntity(mExpandCustomerOrgId, mExpandCustomerOrgName);
                    continue;
                case "pic":
                    // The main photo list is rebuilt from mPicList URLs. The existing list is
                    // cleared only when at least one photo was found, so an empty restore keeps
                    // what the field already had.
                    if (configEntity.getFieldName().equals("CustormerImage")) {
                        List<PhotoPanelEntity> list = configEntity.getHadTakedPhotos();
                        List<PhotoPanelEntity> photos = new ArrayList<>();
                        for (TS25_CustomerPicEntity picEntity : mPicList) {
                            String path = picEntity.getPhotoURL();
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                            photoPanelEntity.setOriginalPath(picEntity.getPhotoURL());
                            photos.add(photoPanelEntity);
                        }
                        if(photos.size() > 0){
                            list.clear();
                        }
                        list.addAll(photos);
                    } else {
                        configEntity.setHadInputOrAddOrRemoveChoiceValue(fieldValue, mCustomerAddOrEditMode);
                    }

                    continue;
                // The map value is rebuilt through the label_LatitudeAndLongitude format with LNG
                // then LAT, and a missing value becomes an empty string.
                case "map":
                    configEntity.setHadInputOrAddOrRemoveChoiceValue(
                            getString(R.string.label_LatitudeAndLongitude,
                                    TextUtils.valueOfNoNull(entity.getValue("LNG")),
                                    TextUtils.valueOfNoNull(entity.getValue("LAT"))), mCustomerAddOrEditMode);
                    // Accuracy falls back to -1 when the stored value does not convert, which
                    // marks it as unknown.
                    mLastAccuracy = Utils.obj2float(entity.getAccuracy(), -1.0f);
                    continue;
                case "CusJYZZ":
                    configEntity.setHadInputOrAddOrRemoveChoiceValue(fieldValue, mCustomerAddOrEditMode);
                    // Cleared before the bundle is read, so without saved photos under "CusJYZZ"
                    // the field ends up with none.
                    configEntity.getHadTakedPhotos().clear();
                    if (bundle != null) {
                        ArrayList<PhotoPanelEntity> photoPanelEntities
                                = bundle.getParcelableArrayList("CusJYZZ");
                        if (photoPanelEntities != null && photoPanelEntities.size() > 0) {
                            configEntity.getHadTakedPhotos().addAll(photoPanelEntities);
                        }
                    }
                    continue;
            }
            //endregion

            configEntity.setHadInputOrAddOrRemoveChoiceValue(fieldValue, mCustomerAddOrEditMode);
        }
    }

    //region GTM的代码

    private void initData_RestoreFromH5(Bundle extras) {
        // Parses caller data with the GTM parser or the normal parser, depending on the lessee
        // setting. When the chosen parser reports nothing usable, the method returns without
        // touching any field.
        if (extras == null) {
            return;
        }
        if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM()){
            if(!initData_RestoreFromH5_GTM(extras)){
                return;
            }
        }else{
            if(!initData_RestoreFromH5_Normal(extras)){
                return;
            }
        }
        // Any exception while applying the values is logged with the extras, and the screen
        // continues with whatever was applied.
        try {
            initData_Restore(mOtherSysCustomerEntity, null);

            if(mCustomerCPREntityCustomerNameConfig != null){
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mOtherSysCustomerEntity.getCustomerName())) {
                    LogEx.w("从H5调用新增客户时客户名称居然为空!");
                }else if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode &&
                        CM01_LesseeCM.getBoolOnlyFromMainServer("DisableCustomerNameEditWhenAddFromH5",BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)){
                    // The name becomes read-only only in add mode. The lessee flag defaults to
                    // true only for the two JML development builds.
                    mCustomerCPREntityCustomerNameConfig.setReadOnlyMode(true);
                }
            }
        }catch (Exception e){
            LogEx.e("CustomerAdd", "initData_RestoreFromH5", e, extras);
        }
    }

    /**
     * Requires a gtmId and returns false without one. It builds a customer from the caller's name,
     * address and area, converting the area to an F11 code key, and prepares the MS382 source
     * record and TS179 log entry. save2DB stores those only in GTM mode when the id is set.
     */
    private boolean initData_RestoreFromH5_GTM(@NonNull Bundle extras) {
        try {
            mOtherSysCustomerId = extras.getString("gtmId");
            if(TextUtils.isEmptyOrOnlyWhiteSpace(mOtherSysCustomerId)){
                return false;
            }
            String json = extras.getString("OpenPage.ArgsJson");

            LogEx.d("从H5调用了新增客户.GTM", "json=", json);

            mOtherSysCustomerEntity = new CustomerEntity();
            mOtherSysCustomerEntity.setCustomerName(extras.getString("gtmStoreName"));
            mOtherSysCustomerEntity.setAddress(extras.getString("address"));
            // The area text is converted into the F11 code key whose lower bound it reaches. See
            // initData_RestoreFromH5_GTM_getAreaKey.
            mOtherSysCustomerEntity.setF11(initData_RestoreFromH5_GTM_getAreaKey(extras.getString("area")));

            mMs382 = new MS382_CustomerRSRCEntity();
            mMs382.setTID(RandomUtils.getRrandomUUID());
            mMs382.setIsDelete("0");
            mMs382.setSourceID(mOtherSysCustomerId);
            mMs382.setCustomerName(mOtherSysCustomerEntity.getCustomerName());
            mMs382.setAddress(mOtherSysCustomerEntity.getAddress());
            mMs382.setCustomerArea(extras.getString("area"));
            mMs382.setChargePerson(extras.getString("empName"));
            mMs382.setHumanTraffic(extras.getString("personFlow"));
            mMs382.setConvenient(extras.getString("traffic"));
            mMs382.setHousePrices(extras.getString("housePrice"));
            mMs382.setChannel(extras.getString("channel"));
            mMs382.setSpendingPower(extras.getString("consume"));
            mMs382.setDenselyStore(extras.getString("storeDense"));
            mMs382.setSource("GTM");
            // The full caller JSON is kept as the remark of the source record.
            mMs382.setRemark(json);

            mTs179 = new TS179_CustomerrSRC_LogEntity();
            mTs179.setTID(mMs382.getTID());
            mTs179.setIsDelete("0");
            mTs179.setCustomerRSRCID(mMs382.getTID());
            mTs179.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            mTs179.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
            mTs179.setOptType("01");

            // The log is bound to the new customer before it exists. This works because
            // mNewCustomerTid is fixed when the screen instance is created.
            mTs179.setBindCustomerID(mNewCustomerTid);
            return true;
        } catch (Exception e) {
            LogEx.e("RestoreFromH5_GTM", e);
            return false;
        }
    }
    //endregion


    //从H5传入的数据中解析出来的程序需要用到的数据





    private String initData_RestoreFromH5_GTM_getAreaKey(String areaSquare){
        // Maps each F11 code label to a numeric lower bound and returns the key of the largest
        // bound the given area reaches. It returns null when no label parses or when the area is
        // below every bound.
        String f11LesseeCodeCategory = CM11_BasiceDataConfigEntity.DAO.getLesseeCodeCategoryByFieldName("F11");
        Map<Double, String> areaSquare2CodeCategorNo = new HashMap<>();
        Set<Double> set = new TreeSet<>();
        for(KeyValueEntity entity : SCM04_LesseeKey.getKeyValueEntityList(f11LesseeCodeCategory)){
            String codeCategorNo = entity.getKey();
            String areaSquareStr = entity.getValue();
            // Labels are split on runs of non-digits. "50-100" gives ["50","100"] with lower bound
            // 50, and "100+" gives ["100"] with lower bound 100.
            String[] areaSquareStrSplitArray = areaSquareStr.split("[^0-9]+");

            double minAreaSquareNumber;
            // An empty split result or more than two numbers cannot be read as a range, so the
            // label is skipped with a warning.
            if(areaSquareStrSplitArray.length == 0){
                LogEx.w("RestoreFromH5_GTM","无法解析网点面积数值范围",
                        "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                        "areaName=",areaSquareStr,codeCategorNo);
                continue;
            }
            if(areaSquareStrSplitArray.length == 1){
                minAreaSquareNumber = Utils.obj2double(areaSquareStrSplitArray[0]);
                if(areaSquareStr.contains("下")){
                    // A single-number label containing 下 sits just below that number, so it does
                    // not overwrite a range that starts at the same number. An area of exactly 50
                    // then matches the range "50-100".
                    minAreaSquareNumber -= 0.000001;
                }
            }else if(areaSquareStrSplitArray.length == 2) {
                minAreaSquareNumber = Math.min(
                        Utils.obj2double(areaSquareStrSplitArray[0])
                        ,Utils.obj2double(areaSquareStrSplitArray[1]));
            }else{
                LogEx.w("RestoreFromH5_GTM","无法解析网点面积数值范围,超3位了",
                        "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                        "areaName=",areaSquareStr,codeCategorNo);
                continue;
            }
            // Labels with the same lower bound overwrite each other in the map, so the last one
            // read wins.
            areaSquare2CodeCategorNo.put(minAreaSquareNumber,codeCategorNo);
            set.add(minAreaSquareNumber) ;
        }

        double areaSquareNumber = Utils.obj2double(areaSquare);
        // The bounds are scanned from largest to smallest, so the largest bound the area reaches
        // is returned. With bounds {0, 50} and area 80, this returns the category keyed at 50.
        for(Double minAreaSquareNumber : ((TreeSet<Double>) set).descendingSet()){
            if(areaSquareNumber >= minAreaSquareNumber){
                LogEx.i("RestoreFromH5_GTM","命中网点面积=",minAreaSquareNumber,
                        areaSquare2CodeCategorNo.get(minAreaSquareNumber),
                        "h5area",areaSquare,
                        "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                        "areaSoredSet=",set);
                return areaSquare2CodeCategorNo.get(minAreaSquareNumber);
            }
        }

        LogEx.w("RestoreFromH5_GTM","无法命中网点面积",
                "h5area",areaSquare,
                "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                "areaSoredSet=",set,areaSquare2CodeCategorNo);
        return null;
    }

    /**
     * The argument is the intent extras handed over by initData_RestoreFromH5. The customer JSON
     * must be present and parse, otherwise the method returns false and no field is filled.
     */
    private boolean initData_RestoreFromH5_Normal(Bundle savedInstanceState) {
        try{
            mOtherSysCustomerId = savedInstanceState.getString("OtherSysCustomerId");
            String customerJson = savedInstanceState.getString("CustomerEntity");
            LogEx.d("从H5调用了新增客户","OtherSysCustomerId=",mOtherSysCustomerId,"json=",customerJson);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(customerJson)){
                return false;
            }
            JSONObject jsonObject = new JSONObject(customerJson);
            // The id may still be blank here. Later GTM and bind steps check it before using it.
            mOtherSysCustomerEntity = JsonUtils.fromJSONObject(jsonObject,CustomerEntity.class);
            return true;
        }catch (Exception ex){
            LogEx.e("CustomerAdd","initData_RestoreFromH5",ex,savedInstanceState);
            return false;
        }
    }

    /**
     * Picks the field category and loads its fields. Each field is initialised for the mode, and
     * edit mode also snapshots the initial input. Dealer defaults are then applied, and each
     * field's relative state is wired against all siblings. Finally the main photo entry is taken
     * out of the list.
     */
    private void initData_initCPR() {
        {
            String cateKey;
            if(isJXS()){
                cateKey = "04";
            }else{
                cateKey = "01";
            }
            // In edit mode the stored category overrides the screen mode. "01", "03" and "04" load
            // category "04", "02" loads "01", and any other value keeps the mode default. A store
            // saved as "02" is therefore edited with the "01" fields.
            if(mCustomerDetail!=null){
                if(!"01".equals(mCustomerDetail.getCustormerCategoryKey())
                    && !"03".equals(mCustomerDetail.getCustormerCategoryKey())
                        && !"04".equals(mCustomerDetail.getCustormerCategoryKey())){
                    if("02".equals(mCustomerDetail.getCustormerCategoryKey())) {
                        cateKey = "01";
                    }
                }else{
                    cateKey = "04";
                }
            }

            // A name-to-field map of the full list, including the main photo entry, so
            // relative-field rules can find any sibling.
            Map<String,CM11_BasiceDataConfigEntity> safeFieldNameEntityMap = new HashMap<>();
            mCPREntityList = new CM11_BasiceDataConfigEntity.DAO(this).getBaseDataConfig(cateKey);
            for (int i = 0,len = mCPREntityList.size(); i < len; i++) {
                CM11_BasiceDataConfigEntity eachCfg = mCPREntityList.get(i);
                if("CustomerName".equals(eachCfg.getFieldName())) {
                    mCustomerCPREntityCustomerNameConfig = eachCfg;
                }
                if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode){
                    initData_initCPR_WhenInAddMode(eachCfg);
                }else{
                    initData_initCPR_WhenInEditMode(eachCfg);
                    // The clone is taken right after the field was filled from the stored
                    // customer, so it holds the values as stored before any user change.
                    mFieldNameAndOldCM11Map.put(eachCfg.getFieldName(),eachCfg.deepCloneOnlyInputedData());
                }
                safeFieldNameEntityMap.put(eachCfg.getFieldName(),eachCfg);
            }
            // Runs after every field was initialised, because it needs both the dealer and the
            // organisation entries found in the loop.
            whenHadDownloadedDealerListThenSetDefaultValueOf_11_JXS();
            // Wired in a second pass so that each field's relative state sees the initial values
            // of all its siblings.
            for (CM11_BasiceDataConfigEntity eachCfg : mCPREntityList) {
                eachCfg.getRelativeFieldConfig().initEnvironment(eachCfg, safeFieldNameEntityMap,this);
                eachCfg.getRelativeFieldConfig().refreshState();
            }

            // Removed only after wiring, so relative rules keep their reference. The row list,
            // validation and the save loops no longer include it.
            if(mCustomerCPREntityPicList != null){
                //图片列表单独处理
                mCPREntityList.remove(mCustomerCPREntityPicList);
            }
            if(mCPREntityList.isEmpty()){
                ToastEx.makeTextAndShowShort(getString(R.string.info_NoDynamicConfigurationItems));
            }
        }
    }
    /**
     * Add-mode defaults by control type. A map field starts locating, and route fields are cleared
     * and then prefilled with today's route for the passed template. Dealer fields are cleared and
     * filled later, the organisation defaults to the login organisation, and the main photo entry
     * is remembered. Other types take their configured default.
     */
    private void initData_initCPR_WhenInAddMode(CM11_BasiceDataConfigEntity eachCfg) {
        switch (eachCfg.getCtlTypeKey()){
            // Location is started during initialisation, so the fix can arrive before initView has
            // run.
            case "map": {
                //需要进行定位
                // 显示定位对话框
                showLocationWaitingDialog();
                beginLocation();
            }break;
            case "CusRoute":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//先置空，再匹配所选拜访路线
                MS137_WorkTemplateEntity ms137WorkTemplateEntity = getMS137_WorkTemplateEntity();
                if(ms137WorkTemplateEntity !=null) {
                    eachCfg.setSingleChoiceKeyValueEntity(RouteSelectedManager.getTodaySelectedRouteInfo(ms137WorkTemplateEntity.getTID()));
                }
            }break;
            case "CusRouteSingle":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//先置空，再匹配所选拜访路线
                MS137_WorkTemplateEntity ms137WorkTemplateEntity = getMS137_WorkTemplateEntity();
                if(ms137WorkTemplateEntity !=null) {
                    eachCfg.setSingleChoiceKeyValueEntity(RouteSelectedManager.getTodaySelectedRouteInfo(ms137WorkTemplateEntity.getTID()));
                }
            }break;
            // Both dealer control types share one reference, so only the last dealer field in the
            // list is tracked.
            case "CusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//延迟初始化
            }break;
            case "MultiCusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//延迟初始化
            }break;
            case "ORG": {
                this.mCprEntityOf_CONTROL_TYPE_05_组织架构 = eachCfg;
                eachCfg.setSingleChoiceKeyValueEntity(new KeyValueEntity(
                        VSfaConfig.getLastLoginEntity().getOrgID(),
                        VSfaConfig.getLastLoginEntity().getOrgName4Display()));
            }break;
            // A photo field other than the main one gets no default value in add mode.
            case "pic":{
                if(eachCfg.getFieldName().equals("CustormerImage")){
                    this.mCustomerCPREntityPicList = eachCfg;
                }
            }break;
            default: {
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(eachCfg.getDefValue(), mCustomerAddOrEditMode);
            }
        }
    }

    private void initData_initCPR_WhenInEditMode(CM11_BasiceDataConfigEntity eachCfg) {
        // Edit-mode values come from the stored customer column that has the field's name, with
        // special handling by control type.
        String columnValue = mCustomerDetail.getValue(eachCfg.getFieldName());
        switch (eachCfg.getCtlTypeKey()) {
            case "map": {
                // The map value is set only when both coordinates are present, in "lng,lat" form.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerDetail.getLNG()) && !TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerDetail.getLAT())){
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getLNG() + "," + mCustomerDetail.getLAT(),mCustomerAddOrEditMode);
                }
                mLastAccuracy = Utils.obj2float(mCustomerDetail.getAccuracy(),-1F);
            }break;
            case "CusRoute":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getTID(),mCustomerAddOrEditMode);
            }break;
            case "CusRouteSingle":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getTID(),mCustomerAddOrEditMode);
            }break;
            case "CusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                // Dealer ids linked to the customer are joined with commas. ["d1","d2"] builds
                // "d1,d2," and is cut at the last comma to "d1,d2". No links at all give "".
                List<String> dealerIdList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id,new Object[]{mCustomerDetail.getTID()}));
                StringBuilder dealerIds = new StringBuilder();
                for (String s: dealerIdList) {
                    dealerIds.append(s).append(",");
                }
                if (TextUtils.isEmpty(dealerIds.toString())) {
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue("",mCustomerAddOrEditMode);
                } else {
                    final String dealerIdsString = dealerIds.toString().subSequence(0, dealerIds.toString().lastIndexOf(",")).toString();
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue(dealerIdsString,mCustomerAddOrEditMode);
                }
                // After filling, a directly run store may have the dealer requirement lifted. See
                // the next method.
                initData_initCPR_WhenInEditMode_isZhiYingAndNoNeedSelectDealer(eachCfg);
            }break;
            case "MultiCusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                List<String> dealerIdList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id,new Object[]{mCustomerDetail.getTID()}));
                StringBuilder dealerIds = new StringBuilder();
                for (String s: dealerIdList) {
                    dealerIds.append(s).append(",");
                }
                if (TextUtils.isEmpty(dealerIds.toString())) {
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue("",mCustomerAddOrEditMode);
                } else {
                    final String dealerIdsString = dealerIds.toString().subSequence(0, dealerIds.toString().lastIndexOf(",")).toString();
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue(dealerIdsString,mCustomerAddOrEditMode);
                }
                initData_initCPR_WhenInEditMode_isZhiYingAndNoNeedSelectDealer(eachCfg);
            }break;
            case "ORG":{
                this.mCprEntityOf_CONTROL_TYPE_05_组织架构 = eachCfg;
                // Takes the first entry of the organisation query, or clears the choice when there
                // is none.
                Map<String,String> orgIdName = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_orgname_by_id,new Object[]{mCustomerDetail.getTID()}));
                if(orgIdName.keySet().isEmpty()){
                    eachCfg.setSingleChoiceKeyValueEntity(null);
                }else{
                    for (String orgId: orgIdName.keySet()) {
                        eachCfg.setSingleChoiceKeyValueEntity(orgId,orgIdName.get(orgId));
                        break;
                    }
                }
            }break;
            case "pic":{
                if(eachCfg.getFieldName().equals("CustormerImage")){
                    this.mCustomerCPREntityPicList = eachCfg;
                    // The break leaves the switch, so the main photo field gets no column value.
                    // Its photos come from mPicList.
                    break;
                }
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
            }break;
            case "CusJYZZ": {
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
                eachCfg.getHadTakedPhotos().clear();
                // Licence photos are reloaded from the stored licence-picture rows for this
                // customer.
                eachCfg.getHadTakedPhotos().addAll(TS354_CustomerBusinessLicensePicEntity.DAO.getPhotoList(mCustomerDetail.getTID()));
                break;
            }
            case "XZQY":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
                // When region dealers may be chosen, the dealer list for the stored region is
                // refreshed online. Its finish callback is registered in onCreate.
                if(getCouldSelectDealerTypeList().contains("02")) {
                    WebApi4GetDealersByStateRegion.refreshOnlineWithDialog(mContext, eachCfg.getHadInputValue());
                }
            }break;
            default: {
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
            }
        }
    }

    /**
     * Makes the dealer field optional when editing a customer whose nature type is "01", and only
     * when the lessee flag EnableCusEditWhenZhiYingAndNoNeedSelectDear is on.
     */
    private void initData_initCPR_WhenInEditMode_isZhiYingAndNoNeedSelectDealer(CM11_BasiceDataConfigEntity eachCfg) {
        if("CusJXS".equals(eachCfg.getCtlTypeKey()) ||
                "MultiCusJXS".equals(eachCfg.getCtlTypeKey())){
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCusEditWhenZhiYingAndNoNeedSelectDear")){
                if(mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode
                        && mCustomerDetail != null
                        && "01".equals(mCustomerDetail.getCustomerNatureType())){
                    eachCfg.setIsRequiredFill("0");
                }
            }
        }
    }


    /**是否为拍照而定位*/
    /**已标记删除的附加图片*/

    private void initView() {
        // Builds the screen: the title by mode and dealer mode, the save button, the photo grid
        // with its context menu and size observer, the field list, the save-and-visit checkbox,
        // and in comparison mode the tips view and the suggestion-word area.
        setContentView(R.layout.customer_cpr);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        }));
        if (isJXS()) {
            ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode ? R.string.z6109 : R.string.z6082));
        } else {
            ((TextView) findViewById(R.id.txvTitle)).setText(VSfaI18N.getGlobalReplacedString(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode ? R.string.label_add_new_customer : R.string.label_edit_customer));
        }

        Button btnRight = (Button) getView(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        }));
        //附加图片GridView
        GridView gridViewPicList = (GridView) findViewById(R.id.gridView1);
        gridViewPicList.setAdapter(mAdapterPicList);
        gridViewPicList.setOnItemClickListener(new OnItemClickListenerEx<TS25_CustomerPicEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TS25_CustomerPicEntity entity) {
                onPicItemClick(view, entity);
            }
        });
        // Long press is disabled. A tap on a real photo opens the context menu through
        // onPicItemClick instead.
        gridViewPicList.setLongClickable(false);
        gridViewPicList.setOnLongClickListener(null);
        refreshGridViewPicListHeight(gridViewPicList);
        // The grid is hidden when no main photo field is configured. Menu code that uses that
        // field relies on this.
        gridViewPicList.setVisibility(mCustomerCPREntityPicList == null ? View.GONE : View.VISIBLE);
        //注册GridView上下文菜单
        registerForContextMenu(gridViewPicList);
        // Each data change resizes the grid. When the list holds exactly one entry in add mode
        // with comparison enabled, the s1600 tip is shown; in that state the entry is the add cell
        // unless the photo limit is one.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshGridViewPicListHeight(gridViewPicList);
                super.onChanged();
                if ((mPicList != null && mPicList.size() == 1)
                        && (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
                        && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()
                        && (mCustomerDoorPhotosCompareFirstTipsView != null)
                        ) {
                    mCustomerDoorPhotosCompareFirstTipsView.setVisibility(View.VISIBLE);
                    TextView textView1 = mCustomerDoorPhotosCompareFirstTipsView.findViewById(R.id.txvTips);
                    textView1.setText(TextUtils.getString(R.string.s1600));
                }
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled the same way as a change.
                onChanged();
            }
        });
        //CPR列表
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        //显示保存后立马拜访选框
        ckbSaveVisit = (CheckBox) findViewById(R.id.chkSaveVisit);
        LinearLayout layoutShowCheck = (LinearLayout) findViewById(R.id.layoutShowCheck);
        layoutShowCheck.setVisibility(View.VISIBLE);
        // The whole row toggles the checkbox.
        layoutShowCheck.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ckbSaveVisit.isChecked()) {
                    ckbSaveVisit.setChecked(false);
                } else {
                    ckbSaveVisit.setChecked(true);
                }
            }
        }));
        //默认勾选
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            //新增
            ckbSaveVisit.setChecked(true);
        } else {
            //修改
            ckbSaveVisit.setChecked(false);
        }
        // Three conditions, checked in order, each hide the row and uncheck the box: visits
        // disabled by the caller, no visit permission, and a template configured to start after
        // save. onSave2DB later reads the same caller flag and the box.
        if (BundleHelper.getArgs(this).getBoolean("是否禁用保存后立即拜访的功能")) {
            //不显示选框
            layoutShowCheck.setVisibility(View.GONE);
            ckbSaveVisit.setChecked(false);
        } else if (!isHadVisit()) {
            //不显示选框
            layoutShowCheck.setVisibility(View.GONE);
            ckbSaveVisit.setChecked(false);
        } else if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId())) {
            //有保存后发起的模板时，隐藏保存后开始拜访选框
            layoutShowCheck.setVisibility(View.GONE);
            ckbSaveVisit.setChecked(false);
        }
        //如果是新增需要显示素材提示画面
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
            // Making the stub visible inflates it at once and runs the listener, so the tips view
            // reference is set before initView returns.
            ViewStub tipsStub = (ViewStub) findViewById(R.id.layoutTips);
            tipsStub.setOnInflateListener((stub, inflated) -> {
                // Returning true consumes every touch on the tips view, so the views beneath it
                // receive none while it is shown.
                inflated.setOnTouchListener((v, event) -> {
                    return true;
                });
                mCustomerDoorPhotosCompareFirstTipsView = inflated;
            });
            tipsStub.setVisibility(View.VISIBLE);
            //建议词显示
            ViewStub viewStub = (ViewStub) findViewById(R.id.layout_tags);
            viewStub.setOnInflateListener((stub, inflated) -> {
                mAutoFlowLayout = inflated.findViewById(R.id.layout_tags);
                View outView = (View) mAutoFlowLayout.getParent();
                // After each layout change a check is posted. It caps the outer container at the
                // configured maximum, default 192 dp, or lets it wrap when the tags fit.
                outView.addOnLayoutChangeListener((c, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        c.postDelayed(() -> {
                            int maxHeight = ScreenUtils.dip2px(CM01_LesseeCM.getIntOnlyFromMainServer("CustomerDynamicAddActivityWordListMaxHeight", 192));
                            if (mAutoFlowLayout.getHeight() > maxHeight) {
                                LogEx.i("显示建议词标签列表高度", "外新高=外最高", "内高=", mAutoFlowLayout.getHeight(), "外高=", outView.getHeight(), "外最高=", maxHeight);
                                ViewUtils.setHeight(outView, maxHeight);
                            } else {
                                LogEx.i("显示建议词标签列表高度", "外新高=内高", "内高=", mAutoFlowLayout.getHeight(), "外高=", outView.getHeight(), "外最高=", maxHeight);
                                ViewUtils.setHeight(outView, LinearLayout.LayoutParams.WRAP_CONTENT);
                            }
                        }, 0)
                );
            });
            viewStub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the repeat-check request. Each known customer column starts with its stored value in
     * edit mode, or "" in add mode, and is overwritten by the matching field's input. The
     * organisation goes under "Org" with the login organisation as fallback, and a map value
     * "121.5,31.2" becomes LNG 121.5 and LAT 31.2 plus Accuracy when known.
     */
    public JsonObject invokeAsync_getAsyncParams() {
        JsonObject customerJson = new JsonObject();
        String fixOrganisationID = null;
        for (CustomerField field : new CustomerField.CustomerFileDao(this).getFieldNames()) {
            String fieldName = field.getFieldName();
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode) {
                customerJson.addProperty(fieldName, mCustomerDetail.getValue(fieldName));
            } else {
                customerJson.addProperty(fieldName, "");
            }
            for (CM11_BasiceDataConfigEntity cfg : mCPREntityList) {
                if (!fieldName.equals(cfg.getFieldName())) {
                    continue;
                }
                // Non-main photo fields keep the base value instead of their input.
                if (cfg.getCtlTypeKey().equals("pic") && !cfg.getFieldName().equals("CustormerImage")) {
                    break;
                }
                // The organisation field is not written under its own name. Its value is used for
                // "Org" after the loop.
                if (cfg.getCtlTypeKey().equals("ORG")) {
                    fixOrganisationID = cfg.getHadInputValue();
                    break;
                }
                if (cfg.getCtlTypeKey().equals("map")) {
                    //地图控件特殊处理
                    if (cfg.getHadInputOrChoiceValues().size() > 0) {
                        String location = cfg.getHadInputOrChoiceValues().get(0);
                        if (!TextUtils.isEmpty(location)) {
                            // Only a value containing a comma is split. Without one, LNG and LAT
                            // keep their base values.
                            String[] arrLatLon = location.split(",");
                            if (arrLatLon.length > 1) {
                                if (fieldName.equals("LNG")) {
                                    customerJson.addProperty("LNG", arrLatLon[0]);
                                } else if (fieldName.equals("LAT")) {
                                    customerJson.addProperty("LAT", arrLatLon[1]);
                                    if (mLastAccuracy >= 0) {
                                        //上传定位精度
                                        customerJson.addProperty("Accuracy", mLastAccuracy);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                customerJson.addProperty(fieldName, cfg.getHadInputValue());
            }
        }
        customerJson.addProperty("Org", TextUtils.isEmpty(fixOrganisationID) ? VSfaConfig.getLastLoginEntity().getOrgID() : fixOrganisationID);
        // Dealer mode always sends category "01", whatever the loaded field list held.
        if (isJXS()) {
            customerJson.addProperty("CustormerCategoryKey", "01");
        }
        return customerJson;
    }

    /**
     * Visiting is possible with a passed work template or when the current role has the BF01 or
     * JRPS menu.
     */
    private boolean isHadVisit() {
        return getMS137_WorkTemplateEntity() != null
                || MenuPermissionConfig.isCurrentRoleHaveMenu("BF01")
                || MenuPermissionConfig.isCurrentRoleHaveMenu("JRPS");
    }

    private boolean isJXS() {
        return getIntent().getBooleanExtra("IsJXSMode", false);
    }

    /**
     * Asks before leaving. Yes finishes without setting a result, and No only closes the question.
     */
    @Override
    public void onBackPressed() {
        //询问是否放弃当前编辑
        MessageUtils.showQuestionMessageBox(this,
                R.string.label_sure_cancel_edit
                , net.fentalio.framework.R.string.label_No
                , new OnNoRepeatDialogClickListener() {
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , net.fentalio.framework.R.string.label_Yes
                , new OnNoRepeatDialogClickListener() {
                    public void onClickEx(DialogInterface dialog, int which) {
                        CustomerDynamicAddActivity.this.finish();
                    }
                });
    }


    /**
     * Handles the photo menu. Item ids are the string resource ids used when the menu was built. A
     * missing info falls back to the one kept in onCreateContextMenu, and a position of -1 is
     * ignored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            info = mSelectedMenuInfo;
        }
        if (info == null) {
            return false;
        } else {
            int position = info.position;
            if (position == -1) {
                return false;
            } else {
                int itemId = item.getItemId();
                if (itemId == R.string.label_delete) {
                    onContextItemSelected_onDeleteClick(position);
                } else if (itemId == R.string.label_ViewBigPic) {
                    onContextItemSelected_onShowBigPicClick(position);
                } else if (itemId == R.string.label_ViewDefaul) {
                    onContextItemSelected_onSetDefaultClick(position);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Removes a photo from the grid. A stored photo, recognised by its TID, is marked deleted and
     * kept for saveCustomerImage. The placeholder is restored when needed, the matching photo is
     * dropped from the main photo field, and the first photo is compared again if it changed.
     */
    private void onContextItemSelected_onDeleteClick(int position) {
        TS25_CustomerPicEntity picEntity = mPicList.get(position);
        // Tapping on the add cell does nothing.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(picEntity.getPhotoURL())) {//防止意外（如：点击中，去掉最后一张图片，再去点击），所以判断
            return;
        }
        //如果是修改时，点击删除现有图片，需把数据库关联和设置删除标识供同步更新用
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(picEntity.getTID())) {//防止新增图片删除操作
            picEntity.setIsDelete("1");
            mDeletedExistPicList.add(picEntity);
        }
        String fileName = picEntity.getPhotoURL();
        mPicList.remove(position);
        // After a removal the list may end with a real photo while below the limit, so the
        // placeholder is added back.
        autoAddTakePicPlaceholderItem();//删除后再判断是否自动添加占位条目
        mAdapterPicList.refresh();
        //对应通知现有图片变化
        if (mCustomerCPREntityPicList != null) {
            boolean find = false;
            List<PhotoPanelEntity> hadTakedPhotos = mCustomerCPREntityPicList.getHadTakedPhotos();
            // Matching uses contains on the field's original path, so a stored bare file name
            // still matches a full path. Only the first match is removed.
            for (int i = 0; i < hadTakedPhotos.size(); i++) {
                //图片名有可能带路径
                if (hadTakedPhotos.get(i).getOriginalPath().contains(fileName)) {
                    find = true;
                    position = i;
                    break;
                }
            }
            if (find) {
                hadTakedPhotos.remove(position);
            }
        }
        // Only compares again when the first photo differs from the last compared one.
        checkCustomerDoorPhotoIsOkOnline();
    }

    /**
     * Moves the chosen photo to the front of the grid and of the main photo field, making it the
     * main photo, then compares the new first photo.
     */
    private void onContextItemSelected_onSetDefaultClick(int position) {
        TS25_CustomerPicEntity picEntity = mPicList.get(position);
        mPicList.remove(position);
        mPicList.add(0, picEntity);
        mAdapterPicList.refresh();
        if (mCustomerCPREntityPicList != null) {//对应通知现有图片变化
            List<PhotoPanelEntity> hadTakedPhotos = mCustomerCPREntityPicList.getHadTakedPhotos();
            PhotoPanelEntity selectedExistEntity = null;
            for (int i = 0; i < hadTakedPhotos.size(); i++) {//图片名有可能带路径
                if (hadTakedPhotos.get(i).getOriginalPath().contains(picEntity.getPhotoURL())) {
                    selectedExistEntity = hadTakedPhotos.get(i);
                    break;
                }
            }
            if (selectedExistEntity != null) {
                hadTakedPhotos.remove(selectedExistEntity);
                hadTakedPhotos.add(0, selectedExistEntity);
            }
        }
        checkCustomerDoorPhotoIsOkOnline();
    }

    /**
     * Passes the whole list, add cell included, so the position matches the grid index.
     */
    private void onContextItemSelected_onShowBigPicClick(int position) {
        ShowBigPicActivity.showImage(CustomerDynamicAddActivity.this, mPicList, position, new ShowBigPicActivity.OnImagePathGetListener<TS25_CustomerPicEntity>() {
            @Override
            public String getImagePath(TS25_CustomerPicEntity entity) {
                return entity.getPhotoURL();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, which binds the adapters created there.
        initData(savedInstanceState);
        initView();
        // When the region dealer refresh finishes, the downloaded list is reloaded, the dealer
        // options and defaults are rebuilt, and the field list is redrawn.
        WebApi4GetDealersByStateRegion.setRefreshOnlineFinishedCallback(() -> {
            DownloadedDealerInfoManager.refreshDownloadedDealerList();
            whenHadDownloadedDealerListThenSetDefaultValueOf_11_JXS();
            mAdapter.refresh();
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        //如果是修改，且没权限修改或者是新增，没权限添加，则不显示删除和设为主图
        if ((mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && !mCustomerCPREntityPicList.getIsCanBeEditedApp())
                || (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && !mCustomerCPREntityPicList.getIsCanBeAddApp())) {
            // Without permission to edit (edit mode) or to add (add mode) the main photo field,
            // only the large-view item is offered.
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        } else {
            menu.add(0, R.string.label_delete, 1, R.string.label_delete);
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
            menu.add(0, R.string.label_ViewDefaul, 0, R.string.label_ViewDefaul);
        }
        // The latest menu info is kept. It is the fallback used when an item arrives without
        // info.
        mSelectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    /**
     * Releases the static dealer managers used by this screen.
     */
    @Override
    protected void onDestroy() {
        DownloadedDealerInfoManager.onDestroy();
        WebApi4GetDealersByStateRegion.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Location stops when the screen pauses.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

    /**
     * A tap on a real photo opens the menu. The string "null" counts as empty. On the add cell
     * without permission a toast is shown; otherwise the camera opens at once, or after a fix when
     * forced locating is enabled.
     */
    private void onPicItemClick(View view, TS25_CustomerPicEntity picEntity) {
        if (picEntity == null) return;
        //如果图片已添加，则显示弹出菜单
        if (!TextUtils.isEmpty(picEntity.getPhotoURL()) && !"null".equals(picEntity.getPhotoURL())) {
            openContextMenu(view);
            return;
        }
        //如果是修改，且没权限修改或者是新增，没权限添加，则提示不可编辑
        if ((mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && !mCustomerCPREntityPicList.getIsCanBeEditedApp())
                || (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && !mCustomerCPREntityPicList.getIsCanBeAddApp())) {
            ToastEx.makeTextAndShowLong(R.string.info_DoNotEdit);
            return;
        }
        // In forced-locate mode the camera opens from onReceivedValidLocation once a fix with an
        // address is applied.
        if (CM01_LesseeCM.isEnableTakePhotoForceLocate()) {
            //强制定位并拍照
            mTakePhotoMode = true;
            showWaitingView(R.string.label_directioning);
            beginLocation();
        } else {
            //不要求定位，直接拍照。
            takePhotoNow();
        }
    }

    /**
     * A fix without an address is ignored with a toast while the helper keeps running. With an
     * address the fix is stored, the helper closed, and the region data for the location
     * downloaded before the fix is applied. The callback ignores the download's success flag and
     * applies the fix in either case.
     */
    @Override
    public void onReceivedValidLocation(Object taskId, LocationEx locationEx) {
        if (!locationEx.isHadAddress()) {
            ToastEx.makeTextAndShowLong(getString(R.string.info_no_net_need_continue_locating));
            LogEx.i("没有拿到详细地址,继续定位中", locationEx);
            return;
        }
        mLastLocation = locationEx;
        ToastEx.show(R.string.label_text_LocationSuccess);
        BaiduLocation.closeSilently(mBaiduLocation);
        StateRegionTreeEntityV2.downloadStateRegionOnline(mActivity,
                StateRegionTreeEntityV2.getStateRegionLevel2IdsFromDbAndLocation(locationEx),
                success -> {
                    onReceivedValidLocation(locationEx);

                });
    }



    /**
     * Applies a fix to the fields. Address and region fields are overwritten when not editable for
     * the mode and otherwise filled only when empty, while the map field is always overwritten.
     * Afterwards it refreshes the list, continues a pending photo capture and dismisses both
     * waiting views.
     */
    private void onReceivedValidLocation(LocationEx location)
    {
        if (mCPREntityList != null)
        {
            for (CM11_BasiceDataConfigEntity entity : mCPREntityList)//由于要搜索所有需要回调方法的项
            {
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
                    // An editable address the user already typed is kept.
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
                        // The address condition holds for every call, because the only caller
                        // passes fixes that have an address.
                        if ((isCanNotBeEdited || TextUtils.isEmpty(entity.getHadInputValue())) && location.isHadAddress())
                        {
                            // The region can be resolved at once through the return value or later
                            // through the callback. Both paths set the choice and, when region
                            // dealers apply, refresh them online.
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
                        // Stores the fix accuracy so it is uploaded with the coordinates, and
                        // writes the value as "lng,lat".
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
            mTakePhotoMode = false;
            takePhotoNow();
        }
        hideWaitingView();
        if (mWaitingDialog != null)
        {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Entered after the user confirmed. In add mode with comparison enabled, the door photo is
     * uploaded and watermarked first. The per-field audit step then runs, and it only acts in edit
     * mode. The local save comes last.
     */
    public void onSave()
    {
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

    /**
     * Runs save2DB through the transaction helper and then decides where to go. A configured
     * post-save template opens it, a disabled or unchecked visit closes the screen with RESULT_OK,
     * and otherwise the visit starts. Any exception is shown in a box and logged.
     */
    private void onSave2DB()
    {
        try
        {
            CustomerEntity customerEntity = DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, CustomerEntity>()
            {
                @Override
                public CustomerEntity runInTransaction(Void... result) throws Exception
                {
                    return save2DB();
                }
            });
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId()))
            {
                // Without a saved TID neither the template nor the visit can start, so the screen
                // stays open.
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

    /**
     * Skips everything when no fields are configured, and blocks edits while a download is
     * running. Dealer mode saves straight away. With a main photo in add mode and comparison
     * enabled, a new first photo is compared online first and the save continues from the
     * listener. For an already compared photo the stored repeat action runs instead of the save.
     */
    private void onSaveClick()//添加多条校验
    {
        if (mCPREntityList.isEmpty())
        {
            return;
        }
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
                 // A path differing only in letter case counts as the same photo.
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
        // Must run before the putString calls below, because it also updates the four mExpand
        // fields that are written afterwards.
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

    /**
     * Builds a customer from the current inputs so they can be restored later. A map value is
     * split into LNG/LAT, the organisation and route choices go to the mExpand fields, and licence
     * photos are written straight into the bundle under "CusJYZZ". Other fields go in as plain
     * input.
     */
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
                        // The map value is split as "lng,lat", matching how it was written.
                        customerEntity.setLNG(mapValues.split(",")[0]);
                        customerEntity.setLAT(mapValues.split(",")[1]);
                        if (mLastAccuracy >= 0f)
                            customerEntity.setAccuracy(String.valueOf(mLastAccuracy));
                    }
                    break;
                }
                case "pic":
                {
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
                    // The photo list is stored as a parcelable ArrayList, so it must be an
                    // ArrayList at run time.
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
        // An empty result means no error. Otherwise the labels and messages are shown one per line
        // and the save stops.
        String requestFillErrorResultStr = onSave_CheckIsHadError();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(requestFillErrorResultStr))
        {
            MessageUtils.showOkMessageBox(this, getString(R.string.info_RequiredFieldsNotFilled), requestFillErrorResultStr);
            return;
        }
        // The button is disabled while the online check is being started.
        getView(R.id.btnRight).setEnabled(false);
        onSave_CheckOnline();
        getView(R.id.btnRight).setEnabled(true);
    }

    /**
     * @return 返回错误信息, 未出现错误则为空字符串
     */
    private String onSave_CheckIsHadError()
    {
        // Collects one message per failed rule and returns them joined by newlines without a
        // trailing one, or "" when every rule passes. An unexpected exception becomes one more
        // message.
        StringBuilder msgBuilder = new StringBuilder();
        try
        {
            if (mCustomerCPREntityPicList != null && "1".equals(mCustomerCPREntityPicList.getIsRequiredFill()))
            {
                // A required main photo fails when the first grid entry is the empty add cell.
                if (mPicList.size() > 0 && TextUtils.isEmpty(mPicList.get(0).getPhotoURL()))//添加时需要验证必选的照片
                {
                    msgBuilder.append(mCustomerCPREntityPicList.getLableText()).append("\n");
                }
            }
            for (CM11_BasiceDataConfigEntity entity : mCPREntityList)
            {
                // Region fields are validated even when the mode does not allow them to be edited,
                // because location fills them.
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
                // Photo fields are checked by the path of their first photo.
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
                    // With && binding tighter than ||, a field is required when it has no relative
                    // state and IsRequiredFill is "1", or when its relative state allows editing
                    // and marks it required.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(hadInput))//为空处理
                    {
                        msgBuilder.append(entity.getLableText()).append("\n");
                        continue;
                    }
                    else if (entity.getCtlTypeKey().equals("XZQY"))
                    {//针对行政区域的验证处理,不为空时，验证是否是父节点
                        // A filled region must be a known leaf node. An unknown key adds z1005,
                        // and a node with children adds z1011.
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
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(hadInput))
                    {
                        continue;
                    }
                }

                // Rule values come from the field's content control. A blank rule is skipped, and
                // optional empty fields never reach these checks.
                for (Map.Entry<String, String> controlEntry : entity.getContentControl2json().entrySet())
                {
                    String key = controlEntry.getKey();
                    String value = controlEntry.getValue();//后台可能未设置
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) continue;
                    switch (key)
                    {
                        case "regex":
                        {
                            try
                            {
                                // matches() tests the whole input, so the pattern \d{11} rejects a
                                // 10-digit number. An invalid pattern adds its own message instead
                                // of throwing.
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
                            // Lengths count characters of the input. With maxLength "10", a
                            // 12-character name adds the "over maximum length: 10" message.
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
                            // Both sides are converted with obj2int and a default of 0 before
                            // comparing.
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
                msgBuilder.append("出现未知异常:").append(e.getMessage()).append("\n");
            }
            LogEx.e(mActivity.getClass().getSimpleName(), e);
        }
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(msgBuilder.toString()))
        {
            // "A\nB\n" becomes "A\nB".
            return msgBuilder.substring(0, msgBuilder.lastIndexOf("\n"));
        }
        return "";
    }




    //region checkRepeatCustomer
    public static class CheckCustomerResponse
	{
		/**
		 * Response fields read by onSave_CheckOnline. Code is a string converted to an int there,
		 * and Customers holds a JSON array text.
		 */
		public String ResultMsg;
		public String Customers;
		public String NewCustomerNumber;
		public String Code;
	}
	public static class CheckRepeatChild extends AsyncBaseEntity<CheckCustomerResponse>
	{
	}


	/**
	 * Sends the current inputs to the repeat check with a progress message. Code 301 stores the
	 * new customer number and asks for confirmation. 300, 302, 303 and 304 only show a toast. 99
	 * without a list stops, and 99 with a list or any other code shows the similar customers,
	 * whose positive button continues with onSave.
	 */
	public void onSave_CheckOnline()
	{
		new AsyncGetInterface<>(this,
				"BaseData.Customer.RepeatCheck",
				invokeAsync_getAsyncParams(),
				new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CheckRepeatChild>()
				{
					@Override
					public void onAsyncGetInterfaceCompleted(@Nullable CheckRepeatChild object)
					{
						//请求出错
						if(object == null)
						{
							// A null result is treated as a request failure. Nothing is saved.
							ToastEx.makeTextAndShowLong(getString(R.string.info_CheckStoresFailure));
							LogEx.w(mActivity.getClass().getSimpleName(),"onAsyncGetInterfaceCompleted=","object==null大概率网络异常");
							return;
						}
						//请求无结果(未知错误)
						if(object.isResultHadError()||object.Data==null)
						{
							ToastEx.makeTextAndShowLong(object.Message);
							LogEx.w(mActivity.getClass().getSimpleName(),"onAsyncGetInterfaceCompleted=",object.Message,object.ResultCode);
							return;
						}

						LogEx.d(mActivity.getClass().getSimpleName(),"onAsyncGetInterfaceCompleted=", JsonUtils.toJson(object));

						int code = Utils.obj2int(object.Data.Code,0);
						String CustomerName = null;
						for(CM11_BasiceDataConfigEntity tempEntity : mCPREntityList)
						{
							if (tempEntity.getFieldName().equals("CustomerName"))
							{
								CustomerName = tempEntity.getInputValueForShow();
								break;
							}
						}
						switch(code)
						{
							case 301://可以正常提交
								mNewCustomerNumber = object.Data.NewCustomerNumber;
								onSave_ShowSaveConfirmDialog();
								return;
							case 303://同名门店存在，无法提交
								ToastEx.makeTextAndShowLong(CustomerName + getString(R.string.label_HadExitSameName));
								return;
							case 300:
								ToastEx.makeTextAndShowLong(object.Data.ResultMsg);
								return;
							case 304:
								ToastEx.makeTextAndShowLong(getString(R.string.label_NoHadGroupInfotoSave));
								return;
							case 302:
								ToastEx.makeTextAndShowLong(CustomerName + getString(R.string.label_text_HadTooMuchSameNameCantSave));
								return;

							// With a list present, 99 falls through to the default branch.
							case 99:
								if (object.Data.Customers == null) return;
								//继续显示重复客户列表
							default:
								List<CustomerEntity> repeatTestCustomers = new ArrayList<>();
								try
								{
									// Each entry needs CustomerName, Address, Channel and
									// Contactor. A parse error keeps the entries read so far, and
									// the dialog is still shown.
									JSONArray array = new JSONArray(object.Data.Customers);
									for (int i = 0; i < array.length(); i++)
									{
										CustomerEntity entity = new CustomerEntity();
										JSONObject item = array.getJSONObject(i);
										entity.setCustomerName(item.getString("CustomerName"));
										entity.setAddress(item.getString("Address"));
										entity.setChannel(item.getString("Channel"));
										entity.setContactor(item.getString("Contactor"));
										repeatTestCustomers.add(entity);
									}
								} catch (JSONException e)
								{
									LogEx.e("CustomerDynamicAddActivity", e);
								}
								new RrepeatCustomerDialog(mContext,repeatTestCustomers,new RrepeatCustomerDialog.CustomerRepeatListener()
								{
									@Override
									public void onPositiveListener()
									{
										// The positive answer goes straight to onSave, skipping
										// the confirmation dialog used for code 301.
										onSave();
									}
								}).show();
								return;

						}
					}
				},
				CheckRepeatChild.class)
				.setDialogMessage(getString(R.string.info_IsTesting))
				.execute();
	}

	//endregion

	private void onSave_ShowSaveConfirmDialog()
	{
		// Yes in add mode first binds the record from another system. In GTM mode with an id the
		// bind runs and onSave follows in its callback. Otherwise bindCustomer decides: when it
		// returns true, onSave is left to the callback passed in; when it returns false, onSave
		// runs at once. Edit mode goes straight to onSave.
		MessageUtils.showQuestionMessageBox(this,
				R.string.info_ensure_save,
				net.fentalio.framework.R.string.label_No,
				new OnNoRepeatDialogClickListener()
				{
					@Override
					public void onClickEx(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				},
				net.fentalio.framework.R.string.label_Yes,
				new OnNoRepeatDialogClickListener()
				{
					@Override
					public void onClickEx(DialogInterface dialog, int which)
					{
						if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
						{
							if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM())
							{
								if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mOtherSysCustomerId))
								{
									OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM_bind2GTM(
											mContext,
											mOtherSysCustomerId,
											mNewCustomerTid,
											()->{onSave();});
									return;
								}
							}
							else
							{
								if(OtherSysCustomersManager.bindCustomer(
										mContext,
										mOtherSysCustomerId,
										mOtherSysCustomerEntity,
										mNewCustomerTid,
										()->{onSave();}))
								{
									return;
								}
							}
						}
						onSave();
					}
				});
	}


	/**
	 * Needs a stored fix and a customer name and address, and returns early with a message
	 * otherwise. In the background it saves the first photo to the comparison server under the new
	 * TID, then stamps the watermark into every real photo file in place. onNext runs only when
	 * the task returns true.
	 */
	private void onSave_UploadBaiduCustomerDoorPhoto(final Runnable onNext)//必须先有定位数据
	{
		if(mLastLocation == null)
		{
			LogEx.w("CustomerDoorPhotosCompareWithNearbyManager 请先定位当前位置");
			MessageUtils.showOkMessageBox(mContext,null,getString(R.string.info_ensure_locate_first));
			return;
		}
		final PhotoPanelArgs argsOfWatermark = getPhotoPanelArgsOfWatermark();
		if(argsOfWatermark == null)
		{
			return;
		}
		final long startTimeOfAll = SystemClock.elapsedRealtime();
		new ParallelAsyncTask4CpuWithDialog(this,TextUtils.getString(R.string.h1308))
		{

			@Override
			protected Boolean doInBackground_ProcessIt()
			{
				try
				{
					LogEx.d(mActionName,"ProcessIt");

					//是否有照片正好是拍照识别失败的那张
					boolean isInvalidDoorPhoto = false;
					// When the flag is on and the invalid remark belongs to one of the photos, the
					// server save is skipped and only the watermark step runs.
					if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("InvalidBaiduCustomerDoorPhotoNoNeedSubmit",true) &&//功能码开关控制
							TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInvalidCompareDoorPhotoPathAndRemark))//有带门店拍照失败备注
					{
						for(TS25_CustomerPicEntity picEntity : mPicList)
						{
							if(!TextUtils.isEmptyOrOnlyWhiteSpace(picEntity.getPhotoURL())
									&& mInvalidCompareDoorPhotoPathAndRemark.startsWith(picEntity.getPhotoURL()))
							{
								isInvalidDoorPhoto = true;
								break;
							}
						}
					}
					if(isInvalidDoorPhoto)
					{
						LogEx.d(mActionName,"检测到不是正常的店招,没法将原始照片保存到百度的底库,因为会直接调用失败,所以不再无谓重试");
					}else
					{
						updateWaitingDialogMessage("在线保存中");
						// A failed server save stops the whole save unless the lessee flag allows
						// continuing.
						if (!CustomerDoorPhotosCompareWithNearbyManager.save2AiProviderServerSync(mPicList.get(0).getPhotoURL(), mNewCustomerTid, argsOfWatermark.getWaterMark("03"), mLastLocation))
						{
							LogEx.w(mActionName,"将原始照片再保存到百度的底库失败了");
							if(!CM01_LesseeCM.getBoolOnlyFromMainServer("新增门店保存到百度去重底库失败时继续保存门店",false))
							{
								return Boolean.FALSE;
							}
						}
					}
					updateWaitingDialogMessage("加水印中");
					LogEx.d(mActionName,"加水印处理","数量=",mPicList.size());
					long startTimeOfWatermark = SystemClock.elapsedRealtime();
					for(int i=0;i<mPicList.size();i++)
					{
						TS25_CustomerPicEntity picEntity = mPicList.get(i);
						if(!TextUtils.isEmpty(picEntity.getPhotoURL()))
						{
							// Each photo file is decoded, stamped with the current time and
							// overwritten at the configured quality, so running the step twice
							// stamps the image twice.
							String picSavePath = VSfaConfig.getImageSDFile(picEntity.getPhotoURL()).getAbsolutePath();
							Bitmap bitmap = BitmapFactory.decodeFile(picSavePath);
							bitmap = WatermarkUtils.addWatermarkWhenNeed(bitmap,argsOfWatermark, VSfaInnerClock.getCurrentCalendar());
							ImageUtils.saveBitmapToSd(bitmap,VSfaConfig.getImageQuantity(),picSavePath);
						}
					}
					LogEx.d(mActionName,"加水印处理完毕耗时=",SystemClock.elapsedRealtime()-startTimeOfWatermark);

					return Boolean.TRUE;
				} catch (Exception e)
				{
					ToastEx.makeTextAndShowLong("门头照后期加水印出现未知异常"+e.getMessage());
					LogEx.e("门头照后期加水印出现未知异常:",e);
					// null marks an exception. onPostExecute treats it like false and does not
					// continue.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				LogEx.d(mActionName,"onPostExecute",result,"耗时=",SystemClock.elapsedRealtime()-startTimeOfAll);
				if(result!=null && result)
				{
					onNext.run();
				}
			}
		}.execute();
	}

    /**
     * Without a template the today-visit screen opens for the new customer. With a template that
     * still has unfinished work an error is shown and the screen stays; otherwise work steps start
     * with the login person in charge, and the screen closes with RESULT_OK.
     */
    private void onSave_afterSaveThenVisit(final CustomerEntity customerEntity)
    {
        MS137_WorkTemplateEntity workTemplate = getMS137_WorkTemplateEntity();
        if(workTemplate==null)
        {
            Intent intent = new Intent(this,TodayVisitManagerActivity.class);
            intent.putExtra("由新增客户传递的客户ID以便直接拜访",customerEntity.getTID());
            startActivity(intent);
            finish();
        }
        else
        {
			if(MyWorkFragment.haveUnWorkTemplate(workTemplate.getTID()))
			{
				MessageUtils.showErrorMessageBox(this,
						TextUtils.getString(R.string.h1205),
						VSfaI18N.getGlobalReplacedString(R.string.info_workUnFinishedCanNotVisit, workTemplate.getWorkTemplateName())
						,true);
			}
			else
			{
				customerEntity.PersonInCharge = new String[]{VSfaConfig.getLastLoginEntity().getPersonName()};//默认保存为负责人
				WorkStepManagerActivity.start(mContext, BundleHelper.getArgs(this), workTemplate.getTID(), customerEntity);
				setResult(RESULT_OK);
				finish();
			}
        }

    }

	/**
	 * Starts the configured post-save template for the new customer. The template JSON goes into
	 * the argument bundle under the template key, and the login person is set in charge.
	 */
	private void onSave_afterSaveThenWork(final CustomerEntity customerEntity)
	{
		customerEntity.PersonInCharge = new String[]{VSfaConfig.getLastLoginEntity().getPersonName()};//默认保存为负责人
		LogEx.d("保存后启动普查问卷",customerEntity.getCustomerName(), CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId());

		Bundle args = BundleHelper.getArgs(CustomerDynamicAddActivity.this);
		//将JSON格式的工作模版Entity传递给工作执行
		args.putString("当前工作模版Entity对应的JSON",
				JsonUtils.toJson(CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateEntity()));
		WorkStepManagerActivity.start(mContext, args, CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId(), customerEntity);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Adds the typed chain name to code table C404 when it is not there yet, using the name as
	 * both TID and Key and the selected value as Value. The cache is updated before the row is
	 * saved. The first argument is the operation id from save2DB and serves only as the upload
	 * batch id.
	 */
	private void onSave_whenType07连锁IsNew(String CustomerTID,CM11_BasiceDataConfigEntity fieldConfig)
	{
		// A blank name adds nothing.
		String newCodeTitle = fieldConfig.getHadInputValue().trim();
		if(TextUtils.isEmptyOrOnlyWhiteSpace(newCodeTitle))return;

		//已存在则不再重复新增
		if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C404",newCodeTitle)))
			return;

		String selectedValue = TextUtils.valueOfNoNull(fieldConfig.getSingleChoiceValue());
		SCM05_LesseeTreeKey.getKeyValuesCacheFirst("C404").put(newCodeTitle, selectedValue);

		//将新增码表直接写入到数据库
		SCM05_LesseeTreeEntity codeValue = new SCM05_LesseeTreeEntity();
		codeValue.setValue("TID",newCodeTitle);
		codeValue.setValue("IsDelete","0");
		codeValue.setValue("IsEnabled","1");
		codeValue.setValue("Key",newCodeTitle);
		codeValue.setValue("LanguageKey", VSfaConfig.getLanguageCode());
		codeValue.setValue("CodeCategory","C404");
		codeValue.setValue("Value",selectedValue);
		codeValue.setValue("ParentID","99999999-0000-0000-0000-000000000000");
		new SCM05_LesseeTreeEntity.Dao(this).save(codeValue);

		// Queued under the save operation id, so the new code uploads together with the customer.
		SyncTaskManager.createUploadData(
				CustomerTID,
				"SCM05_LesseeTreeKey",
				codeValue.getValue("TID"));
	}



    //调整照片列表的高度
	private void refreshGridViewPicListHeight(GridView gvPicList)
	{
		int picListHeightInPixels;
		// More than three entries need about 1.6 rows of third-width cells, otherwise one row. On
		// a 1080-pixel-wide screen that is 576 or 360 pixels, each plus 4 dp.
		if(mPicList.size() > 3)
		{
			picListHeightInPixels = (int)(ScreenUtils.getWidthPixels()*1.6/3.0) + ScreenUtils.dip2px(4.0F);
		} else
		{
			picListHeightInPixels = ScreenUtils.getWidthPixels()/3 + ScreenUtils.dip2px(4.0F);
		}
		// The no-scroll grid also receives the height as its maximum.
		if (gvPicList instanceof NoScrollGridView)
		{
			((NoScrollGridView) gvPicList).setMaxHeight(picListHeightInPixels);
		}
		gvPicList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, picListHeightInPixels));
	}


    /**
     * 图片集合
     */
    /**
     * 精度
     */

    /**
     * 正在编辑的顾客的信息
     **/

    /**
     * 新增客户时额外记录的操作日志内容
     */



    /** 新增或编辑模式 **/

    private void refreshWordList(final String key_wrod) {
        // Shows each non-blank character of the remark as a tag, followed by a copy button, and
        // hides the area when no tag remains. "AB C" gives tags A, B and C plus the copy button.
        // Only the copy button reacts to taps.
        if(mAutoFlowLayout == null){return;}
        final List<String> mAutoFlowWordList = new ArrayList<>();

        boolean isShowWordList = false;
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(key_wrod)) {
            for (int i = 0; i < key_wrod.length(); i++) {
                String charAt = String.valueOf(key_wrod.charAt(i));
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(charAt)){
                    mAutoFlowWordList.add(charAt);
                }
            }
            isShowWordList = mAutoFlowWordList.size() > 0;
        }
        if (isShowWordList) {
            //最后一项为复制按钮
            mAutoFlowWordList.add("复制按钮占位符");
        }

        ((View) mAutoFlowLayout.getParent()).setVisibility(isShowWordList ? View.VISIBLE : View.GONE);
        mAutoFlowLayout.setMultiChecked(true);
        mAutoFlowLayout.setOnItemClickListener(new AutoFlowLayout.OnItemClickListener() {
            private String getSelectText() {
                List<View> checkedViews = mAutoFlowLayout.getCheckedViews();
                if (checkedViews != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < mAutoFlowLayout.getChildCount(); i++) {
                        // The last child is the copy button, so its index is excluded from the
                        // collected text.
                        if (i != mAutoFlowWordList.size() - 1) {
                            View view = mAutoFlowLayout.getChildAt(i);
                            if (checkedViews.contains(view)) {
                                stringBuilder.append(((TextView) view).getText());
                            }
                        }
                    }
                    return stringBuilder.toString();
                }
                return "";
            }

            @Override
            public void onItemClick(int position, View view) {
                if (position == mAutoFlowWordList.size() - 1) {

                    // The button is unselected and removed from the checked views before the text
                    // is collected, so it never counts as a selected tag.
                    view.setSelected(false);
                    mAutoFlowLayout.getCheckedViews().remove(view);
                    String setText = getSelectText();
                    Utils.copy2Clip(setText);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1198) + setText);
                    // When the lessee setting is on, the copied text also replaces the customer
                    // name.
                    if(CM01_LesseeCM.isCustomerAddAutoFillSelectOcrText2CusName()
                            && mCustomerCPREntityCustomerNameConfig != null) {
                        mCustomerCPREntityCustomerNameConfig.setHadInputOrAddOrRemoveChoiceValue(setText, mCustomerAddOrEditMode);
                        if(mAdapter != null){
                            mAdapter.refresh();
                        }
                    }
                }
            }
        });
        mAutoFlowLayout.setAdapter(isShowWordList ? new AutoFlowAdapter<String>(mAutoFlowWordList) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(int position) {
                // The copy button's text becomes the configured hint followed by the name label,
                // and falls back to "客户名称" when no name field exists.
                if (position == mAutoFlowWordList.size() - 1) {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.customer_word_list_item_btn_copy, mAutoFlowLayout, false);
                    if(CM01_LesseeCM.isCustomerAddAutoFillSelectOcrText2CusName()
                            && view instanceof TextView) {
                        String hint = VSfaI18N.getResText("AppStrCustomerAddAutoFillSelectOcrText2CusName", TextUtils.getString(R.string.h1264));
                        String lable = mCustomerCPREntityCustomerNameConfig == null ? "客户名称" : mCustomerCPREntityCustomerNameConfig.getLableText();
                        ((TextView)view).setText(hint+lable);
                    }
                    return view;
                } else {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.customer_word_list_item, mAutoFlowLayout, false);
                    ((TextView) view).setText(getItem(position));
                    return view;
                }
            }
        } : null);
    }

    /**
     * Writes everything in one pass under a single operation id, fullGUID, so all upload tasks
     * belong to one batch. It builds the customer, applies each field the mode may save (except
     * audited fields when per-field audit is on), then writes the add or edit rows and logs.
     * Photos follow, then the upload service starts.
     */
    private CustomerEntity save2DB() throws Exception {
        CustomerEntity customerEntity = save_getCustomerEntity();

        List<PhotoPanelEntity> photoToBeUploadedList = new ArrayList<>();
        final String customerId = customerEntity.getTID();
        final String fullGUID = RandomUtils.getRrandomUUID();
        // True only when editing with per-field audit. Audited fields are then left for the audit
        // API instead of being written here.
        final boolean isCustomerEditNeedApple = mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && CM01_LesseeCM.isCustomerEditNeedAdultPerFieldMode();
        //图片字段需单独审核时，不在此处设置主图
        if(!isCustomerEditNeedApple|| mCustomerCPREntityPicList == null|| !mCustomerCPREntityPicList.getUpdateExtFieldApproveKey_isNeedAdult()) {
            customerEntity.setCustormerImage(mPicList.get(0).getPhotoURL());
        }
        String contacts = null;
        List<KeyValueEntity> businessEntityList = null;
        // The save rule matches the one used for the audit diff and the edit log, so all three
        // look at the same fields.
        for (CM11_BasiceDataConfigEntity cprEntity : mCPREntityList) {
            boolean isCanSave = mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && cprEntity.getIsCanBeAddApp()
                    || mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && cprEntity.getIsCanBeEditedApp()
                    || save2DB_isCanForceSave(cprEntity);
            if (!isCanSave) {
                continue;//必须是可以被新增或编辑的字段才保存
            }
            //按字段单独审核的字段不在此处保存
            if(isCustomerEditNeedApple && cprEntity.getUpdateExtFieldApproveKey_isNeedAdult()){
                continue;
            }
            switch (cprEntity.getCtlTypeKey()) {
                case "pic":
                    if (cprEntity.getFieldName().equals("CustormerImage")) {
                        //主照片要特殊处理
                        List<PhotoPanelEntity> photoPanelEntityList = cprEntity.getHadTakedPhotos();
                        if (photoPanelEntityList.size() > 0) {
                            String localPhotoPath = photoPanelEntityList.get(0).getOriginalPath4save();
                            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && mCustomerDetail != null) {
                                String oldPhotoPath = mCustomerDetail.getValues().getAsString(cprEntity.getFieldName());
                                if (!TextUtils.valueOfNoNull(localPhotoPath).equals(oldPhotoPath)) {//仅在路径有变化的时候才上传
                                    photoToBeUploadedList.addAll(photoPanelEntityList);
                                }
                            } else {
                                photoToBeUploadedList.addAll(photoPanelEntityList);
                            }
                            customerEntity.setValue(cprEntity.getFieldName(), photoPanelEntityList.get(0).getOriginalPath4save());
                        } else {
                            customerEntity.setValue(cprEntity.getFieldName(), "");
                        }
                    }
                    break;
                case "map":
                    if (cprEntity.getHadInputOrChoiceValues().size() > 0) {
                        String hadInputValue = cprEntity.getHadInputOrChoiceValues().get(0);
                        if (!TextUtils.isEmpty(hadInputValue)) {
                            String[] lnglat = hadInputValue.split(",");
                            if (lnglat.length > 1) {
                                customerEntity.setValue("LNG", lnglat[0]);
                                customerEntity.setValue("LAT", lnglat[1]);
                                if (mLastAccuracy >= 0) {
                                    customerEntity.setAccuracy(String.valueOf(mLastAccuracy));
                                }
                            }
                        }
                    }
                    break;
                case "ORG":
                    // The organisation field's value is kept in this variable and later used as
                    // the organisation id for the relation rows.
                    contacts = cprEntity.getHadInputValue();
                    break;
                case "CusJYZZ":
                    customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().trim());
                    TS354_CustomerBusinessLicensePicEntity.DAO TS354_DAO = new TS354_CustomerBusinessLicensePicEntity.DAO(mContext);
                    // Licence photos are queued for image upload only when their rows were saved.
                    if (TS354_DAO.saveAndUpload(fullGUID, customerId, cprEntity.getHadTakedPhotos())) {
                        photoToBeUploadedList.addAll(cprEntity.getHadTakedPhotos());
                    }
                    break;
                case "CusLS":
                    customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().trim());
                    onSave_whenType07连锁IsNew(fullGUID, cprEntity);
                    break;
                // When editing with channel approval, the customer keeps the old channel and an
                // MS317 request records the old and new values.
                case "CusQD":
                    String channel = cprEntity.getHadInputValue();
                    if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                        customerEntity.setValue(cprEntity.getFieldName(), channel);
                    } else {
                        if(CM01_LesseeCM.isCustomerEditChannelNeedAdult()){
                            customerEntity.setValue(cprEntity.getFieldName(),mOldChannel);
                            MS317_CustomerChannelModifyEntity.DAO.saveAndUpload(fullGUID, customerId, mOldChannel, channel);
                        }else{
                            customerEntity.setValue(cprEntity.getFieldName(), channel);
                        }
                    }
                    break;
                case "MultiCusJXS":
                case "CusJXS":
                    // The dealer choice is kept because the organisation decision in add mode may
                    // follow the first selected dealer.
                    businessEntityList = cprEntity.getMultiChoiceKeyValueEntity();
                    saveCustomerDealer(fullGUID, customerId, cprEntity, businessEntityList);
                    break;
                case "CusRoute":
                case "CusRouteSingle":
                    saveRouteCustomer(fullGUID, customerId, cprEntity, customerEntity);
                    break;
                case "CusScene":
                case "CusJYFW":
                case "tree":
                default:
                    // Without inner spaces allowed, all whitespace is removed: "A B\tC" becomes
                    // "ABC". Other fields are only trimmed.
                    if("CustomerName".equals(cprEntity.getFieldName())&&!CM01_LesseeCM.isCustomerNameAllowInnerSpace()){
                        //客户名称不允许内部空格时去掉所有空白
                        customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().replaceAll("\\s",""));
                    }else {
                        customerEntity.setValue(cprEntity.getFieldName(), cprEntity.getHadInputValue().trim());
                    }
                    break;
            }
        }

        // Add mode writes group and organisation relations for the main source and, in dual-server
        // mode, the second source, plus the user relation. A store also gets a warehouse,
        // dimension rows and, on the GTM path, the source records. The customer row is written
        // after these.
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            //保存新增的顾客信息
            if (isJXS()) {
                saveCustomerGroup(fullGUID, customerId, customerEntity, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerGroup(fullGUID, customerId, customerEntity, "SECOND");
                }
                saveCustomer_User(fullGUID, customerId);
                saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "MAIN", businessEntityList);
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "SECOND", businessEntityList);
                }
            } else {
                //这是门店
                saveCustomerGroup(fullGUID, customerId, customerEntity, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerGroup(fullGUID, customerId, customerEntity, "SECOND");
                }
                saveCustomer_User(fullGUID, customerId);
                saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "MAIN", businessEntityList);
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnAdd(fullGUID, customerId, contacts, "SECOND", businessEntityList);
                }
                saveWareHouseEntity(fullGUID, customerId, customerEntity.getCustomerName());
                MS170_CustomerDimEntity.DAO.saveCustomerDim(fullGUID, customerId);
                if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mOtherSysCustomerId)){
                    new MS382_CustomerRSRCEntity.DAO(this).save(mMs382);
                    SyncTaskManager.createUploadData(fullGUID, "MS382_CustomerRSRC", mMs382.getTID());

                    new TS179_CustomerrSRC_LogEntity.DAO(this).save(mTs179);
                    SyncTaskManager.createUploadData(fullGUID, "TS179_CustomerrSRC_Log", mTs179.getTID());
                }
            }
            mCusomerDao.save(customerEntity);
            // Records when the last customer was added, and marks the new id as added today.
            CustomerDynamicAddActivityOpenHelper.setLastAddedNewCustomerTimestamp(InnerClock.getCurrentTimeMillis());
            SyncTaskManager.createUploadData(fullGUID, "MS07_Customer", customerEntity.getTID());
            new CustomerTodayAddedStateManager(this).putCutomerId(customerEntity.getTID());

            // Runs after saveCustomerDealer filled the dealer remark, which this log may include.
            save2DB_saveOptLog_Add(fullGUID, customerEntity);
        }else {
            // The organisation relation is updated only when the organisation field has a value.
            if (!TextUtils.isEmpty(contacts)) {
                //更新顾客归属
                saveCustomerOrgWhenOnEdit(fullGUID, customerId, contacts, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnEdit(fullGUID, customerId, contacts, "SECOND");
                }
            }
            if(isCustomerEditNeedApple){
                mCusomerDao.save(customerEntity);
                SyncTaskManager.createUploadData(fullGUID, "MS07_Customer", customerEntity.getTID());
            }else {
                // When every edit needs approval, an MS265 request is saved instead of the
                // customer row. The stored customer stays unchanged until approval.
                if (CM01_LesseeCM.isCustomerEditNeedAdult()) {
                    MS265_CustomerAuditApplyEntity MS265_CustomerAuditApplyEntity = net.fentalio.vsfa.v102v.customer.MS265_CustomerAuditApplyEntity.DAO.convertFromMs07(customerEntity);
                    MS265_CustomerAuditApplyEntity.DAO MS265_DAO = new MS265_CustomerAuditApplyEntity.DAO(mContext);
                    MS265_DAO.save(MS265_CustomerAuditApplyEntity);
                    SyncTaskManager.createUploadData(fullGUID, "MS265_CustomerAuditApply", MS265_CustomerAuditApplyEntity.getTID());
                }else {
                    mCusomerDao.save(customerEntity);
                    SyncTaskManager.createUploadData(fullGUID, "MS07_Customer", customerEntity.getTID());
                }
            }
            save2DB_saveOptLog_Edit(fullGUID, customerEntity, isCustomerEditNeedApple);
        }
        LogEx.i("新增或编辑保存",  isJXS() ? "经销商" : "门店" , customerEntity.getCustomerName(), customerEntity.getTID(), JsonUtils.convertEntity2JsonObject(customerEntity));
        // Photo rows and images are queued under the same operation id as the data.
        saveCustomerImage(fullGUID, customerId, photoToBeUploadedList);
        SyncService.startUploadDataService(this, mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode ? "CustomerAdd" : "Customer", fullGUID);
        ToastEx.show(R.string.info_save_success);
        return customerEntity;
    }

    /**
     * Address, map and region fields are saved in every mode, because location can fill them even
     * when they are not editable.
     */
    private boolean save2DB_isCanForceSave(CM11_BasiceDataConfigEntity cprEntity) {
        if("Address".equals(cprEntity.getFieldName())){
            return true;
        }
        switch (cprEntity.getCtlTypeKey()) {
            case "map":
            case "XZQY":
                return true;
        }
        return false;
    }

    /**
     * 保存客户数据变更历史及其明细（原值与新值）
     */
    private void save2DB_saveMs381AndTs178(String fullGUID, CustomerEntity customerEntity, JSONObject originalCustomerEntityJsonObject, JSONObject newCustomerEntityJsonObject) {
        //MS381_DataChangeHistory
        MS381_DataChangeHistoryEntity MS381_DataChangeHistoryEntity = new MS381_DataChangeHistoryEntity();
        // Writes a change-history header for this customer and one detail row holding the full old
        // and new JSON, and queues both under the operation id.
        MS381_DataChangeHistoryEntity.setTID(RandomUtils.getRrandomUUID());
        MS381_DataChangeHistoryEntity.setIsDelete("0");
        MS381_DataChangeHistoryEntity.setModuleKey("02");
        MS381_DataChangeHistoryEntity.setModuleTableID(customerEntity.getTID());
        MS381_DataChangeHistoryEntity.setOptAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        MS381_DataChangeHistoryEntity.setOptPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        MS381_DataChangeHistoryEntity.setOptPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        MS381_DataChangeHistoryEntity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        MS381_DataChangeHistoryEntity.setStatusKey("01");
        MS381_DataChangeHistoryEntity.DAO MS381_DAO = new MS381_DataChangeHistoryEntity.DAO(this);
        MS381_DAO.save(MS381_DataChangeHistoryEntity);
        SyncTaskManager.createUploadData(fullGUID, "MS381_DataChangeHistory", MS381_DataChangeHistoryEntity.getTID());
        //TS178_DataChangeHistoryDetail
        TS178_DataChangeHistoryDetailEntity TS178_DataChangeHistoryDetailEntity = new TS178_DataChangeHistoryDetailEntity();
        TS178_DataChangeHistoryDetailEntity.setTID(RandomUtils.getRrandomUUID());
        TS178_DataChangeHistoryDetailEntity.setIsDelete("0");
        TS178_DataChangeHistoryDetailEntity.setBizChangeID(MS381_DataChangeHistoryEntity.getTID());
        TS178_DataChangeHistoryDetailEntity.setTableName("MS07_Customer");
        TS178_DataChangeHistoryDetailEntity.setTablelID(customerEntity.getTID());
        TS178_DataChangeHistoryDetailEntity.setOriginalValue(originalCustomerEntityJsonObject.toString());
        TS178_DataChangeHistoryDetailEntity.setNewValue(newCustomerEntityJsonObject.toString());
        TS178_DataChangeHistoryDetailEntity.DAO TS178_DAO = new TS178_DataChangeHistoryDetailEntity.DAO(this);
        TS178_DAO.save(TS178_DataChangeHistoryDetailEntity);
        SyncTaskManager.createUploadData(fullGUID, "TS178_DataChangeHistoryDetail", TS178_DataChangeHistoryDetailEntity.getTID());
    }

    /**
     * Writes two creation logs, the second naming the login person, plus a third holding the
     * dealer remark when saveCustomerDealer built one.
     */
    private void save2DB_saveOptLog_Add(String fullGUID, CustomerEntity customerEntity) {
        MS260_OptLogEntity.saveAddLogAndUpload(fullGUID,
                "MS07_Customer",
                customerEntity.getTID(),
                customerEntity.getCustomerName(),
                getString(R.string.log_create_at_android));

        MS260_OptLogEntity.saveAddLogAndUpload(fullGUID,
                "MS07_Customer",
                customerEntity.getTID(),
                customerEntity.getCustomerName(),
                getString(R.string.log_create_rs_at_android) + VSfaConfig.getLastLoginEntity().getPersonName());

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mLogRemarkOfDealer)){
            MS260_OptLogEntity.saveAddLogAndUpload(fullGUID,
                    "MS07_Customer",
                    customerEntity.getTID(),
                    customerEntity.getCustomerName(),
                    mLogRemarkOfDealer);
        }
    }




    /**
     * 保存操作日志(编辑):图片变化一条,每个有变化的字段各一条
     */
    private void save2DB_saveOptLog_Edit(String optUserId, CustomerEntity customerEntity, boolean isSkipNeedAdultFields) {
        // Logs the photo change first, then one entry per changed field. A missing snapshot throws
        // inside the try, so the remaining fields go unlogged, but the exception is only logged
        // and does not reach the transaction.
        try {
            save2DB_saveOptLog_Edit_PicList(optUserId, customerEntity);
            for (CM11_BasiceDataConfigEntity entity : mCPREntityList) {
                boolean isCanSave = mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && entity.getIsCanBeAddApp()
                        || mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && entity.getIsCanBeEditedApp()
                        || save2DB_isCanForceSave(entity);
                // Audited fields are skipped when isSkipNeedAdultFields is set, because their
                // change goes through the audit API.
                if (!isCanSave || isSkipNeedAdultFields && entity.getUpdateExtFieldApproveKey_isNeedAdult()) {
                    continue;
                }
                CM11_BasiceDataConfigEntity oldEntity = mFieldNameAndOldCM11Map.get(entity.getFieldName());
                if (oldEntity == null) {
                    throw new RuntimeException(entity.getLableText());
                }
                if (CustomerEditNeedAdultPerFieldMode_isFieldHadChanged(oldEntity, entity)) {
                    MS260_OptLogEntity.saveEditLogAndUpload(optUserId, "MS07_Customer", customerEntity.getTID(),
                            customerEntity.getCustomerName(), CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(oldEntity),
                            CustomerEditNeedAdultPerFieldMode_getFieldValueAsJson(entity),
                            String.format("%s“%s”:%s=%s;%s=%s", getString(R.string.log_edit_at_android),
                                    entity.getLableText(), TextUtils.getString(R.string.label_edit_before),
                                    oldEntity.getInputValueForShow(), TextUtils.getString(R.string.label_edit_after),
                                    entity.getInputValueForShow()));
                }
            }
        } catch (Exception ex) {
            LogEx.e("save2DB_saveOptLog_Edit", ex);
        }
    }

    /**
     * 取图片的非空URL,保持原有顺序并去重
     */
    private Set<String> save2DB_saveOptLog_Edit_DoorPhoto_getUrlSet(List<TS25_CustomerPicEntity> picList) {
        // The insertion order of the list is kept, and a URL that appears twice is counted once.
        Set<String> urlSet = new LinkedHashSet<>();
        for (TS25_CustomerPicEntity entity : picList) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPhotoURL())) {
                continue;
            }
            urlSet.add(entity.getPhotoURL());
        }
        return urlSet;
    }

    /**
     * 保存操作日志(编辑):记录删除和新增的图片
     */
    private void save2DB_saveOptLog_Edit_PicList(String optUserId, CustomerEntity customerEntity) {
        // Lists deleted photos, then added photos, numbered in one sequence. Old {a,b} and new
        // {b,c} give the edit prefix, then "1" with the delete label and a's file name, then "2"
        // with the add label and c's file name, on separate lines.
        if (mCustomerCPREntityPicList == null || !CustomerEditNeedAdultPerFieldMode_isPicListHadChanged()) {
            return;
        }
        String oldPicListJson = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicListOfOld);
        String newPicListJson = CustomerEditNeedAdultPerFieldMode_getPicListAsJson(mPicList);
        if (Objects.equals(oldPicListJson, newPicListJson)) {
            return;
        }
        Set<String> oldUrlSet = save2DB_saveOptLog_Edit_DoorPhoto_getUrlSet(mPicListOfOld);
        Set<String> newUrlSet = save2DB_saveOptLog_Edit_DoorPhoto_getUrlSet(mPicList);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.log_edit_at_android));
        // The builder already holds the prefix, so each item starts on a new line.
        int index = 0;
        for (String oldUrl : oldUrlSet) {
            if (!newUrlSet.contains(oldUrl)) {
                builder.append(builder.length() > 0 ? "\n" : "");
                index++;
                builder.append(index);
                builder.append(getString(R.string.log_delete_pic));
                builder.append(MS260_OptLogEntity.getFileName(oldUrl));
            }
        }
        for (String newUrl : newUrlSet) {
            if (!oldUrlSet.contains(newUrl)) {
                builder.append(builder.length() > 0 ? "\n" : "");
                index++;
                builder.append(index);
                builder.append(getString(R.string.log_add_pic));
                builder.append(MS260_OptLogEntity.getFileName(newUrl));
            }
        }
        MS260_OptLogEntity.saveEditLogAndUpload(optUserId, "MS07_Customer", customerEntity.getTID(), customerEntity.getCustomerName(),
                oldPicListJson, newPicListJson, builder.toString());
    }

    private void saveCustomerImage(String optUserId, String customerID, List<PhotoPanelEntity> selectedZPAssistSPImages2AddAppList) throws FileNotFoundException {
        ArrayList<String> list = new ArrayList<>();
        // Saves every real photo with its position. New photos get a TID, the customer id and
        // IsDelete "0", and their paths are collected for image upload. Removed stored photos are
        // saved again with their delete mark. Extra photo paths are added, and one upload task
        // covers them all.
        int i = 0;
        for (; i < mPicList.size(); i++) {
            TS25_CustomerPicEntity entity = mPicList.get(i);
            if (TextUtils.isEmpty(entity.getPhotoURL())) {
                continue;
            }
            if (TextUtils.isEmpty(mPicList.get(i).getTID())) {
                entity.setTID(RandomUtils.getRrandomUUID());
                entity.setCustomerID(customerID);
                entity.setIsDelete("0");
                // Only a new first photo in add mode with comparison enabled can carry the invalid
                // result.
                if (i == 0 && mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                        && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
                    if (mInvalidCompareDoorPhotoPathAndRemark != null
                            && mInvalidCompareDoorPhotoPathAndRemark.startsWith(entity.getPhotoURL())) {
                        entity.setAiStatus("02");
                        // Removing the URL leaves only the remark: "/p/1.jpgX" becomes "X".
                        entity.setRemark(mInvalidCompareDoorPhotoPathAndRemark.replace(entity.getPhotoURL(), ""));
                    }
                }
                list.add(entity.getPhotoURL());
            }
            // Sequence is the list index plus one. The add cell is only ever last, so the real
            // photos get 1..n.
            entity.setSequence(String.valueOf(i + 1));
            mCustomerPicDao.save(entity);
            SyncTaskManager.createUploadData(optUserId, "TS25_CustomerPic", entity.getTID());
        }

        for (i = 0; i < mDeletedExistPicList.size(); i++) {
            TS25_CustomerPicEntity entity = mDeletedExistPicList.get(i);
            mCustomerPicDao.save(entity);
            SyncTaskManager.createUploadData(optUserId, "TS25_CustomerPic", entity.getTID());
        }

        for (PhotoPanelEntity photo4Zp : selectedZPAssistSPImages2AddAppList) {
            list.add(photo4Zp.getOriginalPath4save());
        }

        if (list.size() > 0) {
            SyncTaskManager.createUploadImage(optUserId, list);
            SyncService.startUploadImageService(this, "CustomerAdd_photo", optUserId);
        }
    }

    /**
     * Unless lessee flag C575 is on, the organisation is chosen in this order. First, the
     * organisation of the first selected dealer when it is a downloaded nearby dealer and the
     * forcing flag is on. Next, the organisation the user picked. Next, the first selected
     * dealer's organisation from the database. Last, the login organisation, either main or
     * second-server depending on the source.
     */
    private String saveCustomerOrg1_getFinalOrgTid(String orgTid, String dataSource, List<KeyValueEntity> selectJXS) {
        if (!CM01_LesseeCM.getBoolOnlyFromMainServer("C575")) {
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("强制让新增店的组织架构=已选附近店经销商的架构", true)
                    && getDownloadedDealerList().size() > 0 && selectJXS != null && selectJXS.size() > 0) {
                String userSelectJXSTid = selectJXS.get(0).getKey();
                DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo selectedDealer = null;
                for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo downloadedDealer : getDownloadedDealerList()) {
                    if (downloadedDealer.getDealerID().equals(userSelectJXSTid)) {
                        selectedDealer = downloadedDealer;
                        break;
                    }
                }
                if (selectedDealer != null && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(selectedDealer.OrgID)) {
                    LogEx.d("最终架构有变化", "用户选择的经销商是附近经销商时,门店组织架构将保持和该经销商的一致.", "最终架构ID=", selectedDealer.OrgID, JsonUtils.toJson(selectedDealer), "userSelectJXSTid=", userSelectJXSTid, "selectJXS.size=", selectJXS.size(), "DownloadedDealerListSize=", getDownloadedDealerList().size(), "userSelectedOrgId=", orgTid);
                    return selectedDealer.OrgID;
                }
            }
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(orgTid)) {
                LogEx.d("最终架构以用户选择的为准", "userSelectedOrgId=", orgTid);
                return orgTid;
            }
            if (selectJXS != null && selectJXS.size() > 0) {
                String userSelectJXSTid = selectJXS.get(0).getKey();
                KeyValueEntity jxsInfo = MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(userSelectJXSTid);
                if (jxsInfo != null) {
                    LogEx.d("最终架构有变化", "门店组织架构将保持和该经销商的一致.", "最终架构ID=", jxsInfo.getKey(), jxsInfo.getValue(), "userSelectJXSTid=", userSelectJXSTid, "selectJXS.size=", selectJXS.size());
                    return jxsInfo.getKey();
                }
                LogEx.w("通过经销商ID获取其组织架构失败!无法保持和该经销商的架构一致!改为和当前帐号的架构保持一致!理论上此类情况不应该存在才对!", "userSelectJXSTid=", userSelectJXSTid, "selectJXS.size=", selectJXS.size());
            }
        }

        if ("MAIN".equals(dataSource)) {
            String orgID = VSfaConfig.getLastLoginEntity().getOrgID();
            LogEx.d("最终架构以当前帐号的为准", "orgID=", orgID);
            return orgID;
        }
        String orgID4SecondServer = VSfaConfig.getLastLoginEntity().getOrgID4SecondServer();
        LogEx.d("最终架构以当前帐号的为准", "orgID4SecondServer=", orgID4SecondServer);
        return orgID4SecondServer;
    }

    private void saveCustomerOrgWhenOnAdd(String optUserId, String dynamicCustomerID, String orgTid, String dataSource, List<KeyValueEntity> selectJXS) {
        String tid = RandomUtils.getRrandomUUID();
        // One relation row per source, with the organisation chosen by
        // saveCustomerOrg1_getFinalOrgTid.
        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs,
                new Object[]{
                        TextUtils.valueOfNoNull(tid),
                        TextUtils.valueOfNoNull(dynamicCustomerID),
                        TextUtils.valueOfNoNull(saveCustomerOrg1_getFinalOrgTid(orgTid, dataSource, selectJXS)),//saveCustomerOrg1_getFinalOrgTid自己内部已经处理了orgTid为null的情况
                        TextUtils.valueOfNoNull(dataSource)
                });
        SyncTaskManager.createUploadData(optUserId, "RS08_Org_Customer", tid);
    }

    /**
     * Add mode inserts one RS37 row per selected dealer and builds a remark listing their names.
     * Edit mode compares with the stored links: old [d1,d2] and new [d2,d3] remove d1 by its
     * relation id and add d3. An empty selection removes every stored link. Each change is queued
     * for upload.
     */
    private void saveCustomerDealer(String optUserId, String customerID, CM11_BasiceDataConfigEntity dealConfig, List<KeyValueEntity> selectJXS){
        if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode){
            if(!dealConfig.getIsCanBeAddApp()){
                return;
            }
            if(selectJXS != null && selectJXS.size() > 0){
                mLogRemarkOfDealer = getString(R.string.log_bind_dealer);
                for (KeyValueEntity data : selectJXS) {
                    // Each dealer name is wrapped in brackets and followed by a separator
                    // character.
                    mLogRemarkOfDealer = String.format("%s【%s】\ufe54", mLogRemarkOfDealer, data.getValue());
                    String dealerID = data.getKey();
                    String tid = RandomUtils.getRrandomUUID();
                    DBHelper.execSQLByArgs(R.string.sql_Insert_RS37_Dealer_Cus, new Object[]{tid, dealerID, customerID});
                    SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", tid);
                }
            }
        }else{
            if(!dealConfig.getIsCanBeEditedApp()){
                return;
            }
            List<String> oldRsDealerID = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id,
                    new Object[]{customerID}));
            if(selectJXS != null && selectJXS.size() > 0){
                List<String> needDelete = new ArrayList<>();
                for (String oldDealerID : oldRsDealerID){
                    boolean isOldDealerIDInNewDealerSelect = false;
                    for (KeyValueEntity newDealer : selectJXS){
                        if(TextUtils.valueOfNoNull(oldDealerID).equals(newDealer.getKey())){
                            isOldDealerIDInNewDealerSelect = true;
                            break;
                        }
                    }
                    if(!isOldDealerIDInNewDealerSelect){
                        needDelete.add(oldDealerID);
                    }
                }
                mLogRemarkOfDealer = getString(R.string.log_bind_dealer_edit);
                List<String> needAdd = new ArrayList<>();
                for (KeyValueEntity newDealer : selectJXS){
                    String newDealerID = newDealer.getKey();
                    if(!oldRsDealerID.contains(newDealerID)){
                        needAdd.add(newDealerID);
                        mLogRemarkOfDealer = String.format("%s【%s】\ufe54", mLogRemarkOfDealer, newDealer.getValue());
                    }
                }
                mLogRemarkOfDealer += getString(R.string.log_bind_dealer_del);
                for (String deleteDealerID : needDelete){
                    mLogRemarkOfDealer = String.format("%s【%s】\ufe54", mLogRemarkOfDealer,
                            TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(CustomerEntity.CustomerDao.getCustomerDealerName(deleteDealerID),deleteDealerID));
                    String rsDealerCusId = CustomerEntity.CustomerDao.getRSDealerCustomerID(customerID, deleteDealerID);
                    // A stored link with no relation id is only logged, with no delete row
                    // written.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(rsDealerCusId)){
                        LogEx.w("修改客户", "要删除的经销商居然找不到,无法正常删除RS37的关系数据", "customerId=", customerID, "toDeleteDealId=",deleteDealerID );
                    }else{
                        DBHelper.execSQLByArgs(R.string.sql_update_RS37_Dealer_Cus_delete_by_tid, new Object[]{rsDealerCusId});
                        SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", rsDealerCusId);
                    }
                }
                for (String newDealerID : needAdd){
                    String tid = RandomUtils.getRrandomUUID();
                    DBHelper.execSQLByArgs(R.string.sql_Insert_RS37_Dealer_Cus, new Object[]{tid, newDealerID, customerID});
                    SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", tid);
                }
            }else{
                for (String deleteDealerID : oldRsDealerID){
                    String rsDealerCusId = CustomerEntity.CustomerDao.getRSDealerCustomerID(customerID, deleteDealerID);
                    DBHelper.execSQLByArgs(R.string.sql_update_RS37_Dealer_Cus_delete_by_tid, new Object[]{rsDealerCusId});
                    SyncTaskManager.createUploadData(optUserId, "RS37_Dealer_Cus", rsDealerCusId);
                }
            }
        }
    }

    private void saveCustomerGroup(String optUserId, String customerID, CustomerEntity entity, String dataSource){
        Map<String, String> groupMap = MS08_CustomerGroupEntity.DAO.getCustomerGroupTypeAndIdMap4AddNew(entity, dataSource);
        // One group relation row per group type "01" to "05", using whatever id the map holds for
        // that type.
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("01"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("02"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("03"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("04"), dataSource);
        saveCustomerGroup_insertGroupById(optUserId, customerID, groupMap.get("05"), dataSource);
    }

    private void saveCustomerGroup_insertGroupById (String optUserId, String customerID, String groupTID, String dataSource){
        String tid = RandomUtils.getRrandomUUID();
        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerGroupRs, new Object[]{
                tid,
                customerID,
                groupTID,
                dataSource
        });
        SyncTaskManager.createUploadData(optUserId, "RS09_Customer_CustomerGroup", tid);
    }


    /**
     * 客户照片对应的配置项
     * */

    /**
     * 要保存的照片信息
     * */


    /**
     * 保存客户与组织的关联关系(没有则新建,有则修改组织)
     * @param opTid
     * @param cusId
     */
    private void saveCustomerOrgWhenOnEdit(String opTid,String cusId,String orgId,String ownerId){
        // Finds the organisation relation for this customer and source. It inserts a new row when
        // there is none and updates the organisation otherwise. Either way the relation id is
        // queued for upload.
        String cusUserOrgRelationId = TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_get_customer_org_by_customer_id_v201126,new String[]{cusId,ownerId}));
        boolean isNewModel = TextUtils.isEmpty(cusUserOrgRelationId);
        if(isNewModel){
            cusUserOrgRelationId = RandomUtils.getRrandomUUID();
            DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs, TextUtils.valueOfNoNull(cusUserOrgRelationId), TextUtils.valueOfNoNull(cusId), TextUtils.valueOfNoNull(orgId), TextUtils.valueOfNoNull(ownerId));
        }else{
            DBHelper.execSQLByArgs(R.string.sql_update_RS08_OrgID,orgId,cusId,ownerId);
        }
        SyncTaskManager.createUploadData(opTid, "RS08_Org_Customer", cusUserOrgRelationId);
    }

    /**
     * 客户详情页面保存数据创建关联用户
     * @param opTid
     * @param cusId
     */
    private void saveCustomer_User(String opTid,String cusId){
        // Links the customer to the login account and queues the link under the operation id.
        String RS07Tid = RandomUtils.getRrandomUUID();
        //将当前新增的客户关联到所属用户 RS07_Customer_User
        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerAccountRs, RS07Tid, cusId, VSfaConfig.getLastLoginEntity().getAccountID());
        //创建要上传的数据项
        SyncTaskManager.createUploadData(opTid, "RS07_Customer_User", RS07Tid);
    }

    /**
     * 保存客户线路关系
     * @param opTid 本次操作ID
     * @param cusId 客户id
     * @param configEntity 线路多选控件配置
     * @param customerEntity 客户信息
     * @throws Exception
     */
    private void saveRouteCustomer(String opTid,String cusId,CM11_BasiceDataConfigEntity configEntity,CustomerEntity customerEntity)throws Exception{
        // An empty option list means no route can be chosen, so nothing is added or removed.
        List<KeyValueEntity> srcRouteList = configEntity.convertCategoryListString2KeyValue();
        if(srcRouteList.isEmpty()){
            LogEx.w("新增客户保存客户线路关系", "没有可选择的路线,所以不做任何新增或者修改动作");
            return;
        }
        /**
         * 获取客户之前所拥有的线路
         */
        List<String> oldRouteTidList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_routeName_by_id,new Object[]{cusId}));
        /**
         * 新选择的线路
         */
        List<KeyValueEntity> newRouteTidList = configEntity.getMultiChoiceKeyValueEntity();

        /**
         * 原有集中有、新集中没有的线路:删除客户关系
         * 新集中有、原有集中没有的线路:新增客户关系
         */
        List<String> newRouteTidIdList = new ArrayList<String>();
        RS14_Route_Customer_Entity.Dao dao = new RS14_Route_Customer_Entity.Dao(this);
        //先将新路线id的key值拿出来
        for(KeyValueEntity keyValueEntity : newRouteTidList){
            newRouteTidIdList.add(keyValueEntity.getKey());
        }
        // Routes the customer had but no longer has selected. Their links are soft-deleted with a
        // log each, then the route's remaining customers are renumbered.
        List<String> differentRouteTidIdList = new ArrayList<String>();
        for(String routeTid : oldRouteTidList){
             if(!newRouteTidIdList.contains(routeTid)){
                 differentRouteTidIdList.add(routeTid);
             }
        }
        //从原有的客户路线关系中将当前的路线id删除,并记录操作日志
        for(String routeTid : differentRouteTidIdList){
            List<RS14_Route_Customer_Entity> saveRS14EntityList = dao.getRS14ByRouteIDAndCustomerID(routeTid,cusId);
            for(RS14_Route_Customer_Entity entity : saveRS14EntityList){
                entity.setIsDelete("1");
                MS260_OptLogEntity.saveEditLogAndUpload(
                        opTid, "RouteCus", routeTid,
                        MS20_Route_Entity.Dao.getRouteName(routeTid),
                        String.format("RS14.TID=%s;IsDelete=0;", entity.getTID()),
                        "IsDelete=1",
                        String.format("%s:%s“%s”", getString(R.string.log_edit_at_android), getString(R.string.log_remove_route_cus), customerEntity.getCustomerName()));
            }
            dao.save(saveRS14EntityList);
            //创建要上传的数据项
            SyncTaskManager.createUploadData(opTid, "RS14_Route_Customer", "TID", saveRS14EntityList);
            //重新设置路线中客户的顺序号
            List<RS14_Route_Customer_Entity> changeSetRoutesCustomersList = dao.getRS14List(routeTid);
            // Renumbering gives the remaining customers orders "1", "2", "3", and so on in query
            // order.
            int count = 0;
            for(RS14_Route_Customer_Entity entity : changeSetRoutesCustomersList){
                entity.setOrder(++count + "");
            }
            dao.save(changeSetRoutesCustomersList);
            SyncTaskManager.createUploadData(opTid,"RS14_Route_Customer","TID",changeSetRoutesCustomersList);
        }

        //求路线id差集，newRouteTidIdList(新保存的) oldRouteTidList(原有的)
        //新增的路线要做操作日志和初始化保存至路线客户表中
        List<String> sameExistedRoutesList = new ArrayList<String>();
        // Holds the route ids that are selected now but were not linked before. Each one gets a
        // new link and log.
        for(String newSaveRouteTid : newRouteTidIdList){
            if(!oldRouteTidList.contains(newSaveRouteTid)){
                sameExistedRoutesList.add(newSaveRouteTid);
            }
        }
        //需要补建客户关系的片区ID
        HashSet<String> needBlockIdSet = new HashSet<>();
        // Blank ids are skipped.
        for(String routeTid : sameExistedRoutesList){
            if(TextUtils.isEmptyOrOnlyWhiteSpace(routeTid)){
                continue;
            }
            // 开始保存路线客户新的关系数据
            RS14_Route_Customer_Entity newRelation = saveRouteCustomer_addCustomerToSelectRoute(routeTid,cusId);

            MS260_OptLogEntity.saveEditLogAndUpload(opTid, "RouteCus",
                    routeTid,
                    MS20_Route_Entity.Dao.getRouteName(routeTid),
                    null,
                    "RS14.TID="+newRelation.getTID(),
                    String.format("%s“%s”", getString(R.string.log_create_at_android), customerEntity.getCustomerName()));

            List<RS14_Route_Customer_Entity> newSelectCusRouteList = dao.getRS14List(routeTid);
            //第一条可选路线按可插入的位置放入，其他路线追加到末尾
            if(!srcRouteList.get(0).getKey().equals(routeTid)){
                newSelectCusRouteList.add(newRelation);
            }else{
                //查看是否还可插入列表中
                String postionStr = saveRouteCustomer_getCountNow(routeTid);
                //还可插入的位置
                int countAddPosition = Utils.obj2int(postionStr,0);
                //判断是否还可以当前位置放入
                if(countAddPosition > newSelectCusRouteList.size()){
                    // The first option route takes the count from saveRouteCustomer_getCountNow as
                    // an insert index. With count 2 and five customers the new one becomes third.
                    // When the count exceeds the list size, it is appended. Other routes always
                    // append.
                    newSelectCusRouteList.add(newRelation);
                }else{
                    newSelectCusRouteList.add(countAddPosition,newRelation);
                }
            }

            //新的路线添加进去后需要对当前需要保存的客户列表重新排序
            int count = 0;
            // The whole list is renumbered from 1 after the insert and saved again, so every
            // shifted customer uploads its new order.
            for(RS14_Route_Customer_Entity entity : newSelectCusRouteList){
                entity.setOrder(++count +"");
            }
            //重新保存一下rs14数据
            dao.save(newSelectCusRouteList);
            //创建要上传的数据项
            SyncTaskManager.createUploadData(opTid, "RS14_Route_Customer",
                    "TID", newSelectCusRouteList);

            //查询路线所属片区中尚未关联此客户的片区ID
            String blockId = DBHelper.getStringByArgs("select R.BlockID\n" +
                            "from MS20_Route R\n" +
                            "         LEFT JOIN RS125_Block_Cus B\n" +
                            "                   ON B.IsDelete = 0\n" +
                            "                       AND B.BlockID = R.BlockID\n" +
                            "                       AND B.CustomerID = ?1\n" +
                            "where R.IsDelete = 0  AND R.TID = ?2\n" +
                            "  AND B.TID IS NULL\n" +
                            "LIMIT 1",
                    new String[]{cusId, routeTid});
            // The query returns the route's block only when that block has no live link to this
            // customer. The set keeps one entry per block.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(blockId)){
                needBlockIdSet.add(blockId);
            }
        }
        //保存片区客户关系
        for(String blockId : needBlockIdSet){
            // Each missing block link is created once, queued, and logged.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(blockId)){
                RS125_Block_CusEntity newAddBlockCusEntity = new RS125_Block_CusEntity();
                newAddBlockCusEntity.setTID(RandomUtils.getRrandomUUID());
                //设置未删除状态
                newAddBlockCusEntity.setIsDelete("0");
                //设置片区id
                newAddBlockCusEntity.setBlockID(blockId);
                //设置客户id
                newAddBlockCusEntity.setCustomerID(cusId);
                new RS125_Block_CusEntity.DAO(this).save(newAddBlockCusEntity);
                //保存上传的数据
                SyncTaskManager.createUploadData(opTid, "RS125_Block_Cus",newAddBlockCusEntity.getTID());
                MS260_OptLogEntity.saveEditLogAndUpload(opTid, "BlockCus",
                        blockId, null, null,"RS125.TID="+newAddBlockCusEntity.getTID(),
                        String.format("%s“%s”", getString(R.string.log_create_at_android), customerEntity.getCustomerName()));
            }
        }
    }

    private RS14_Route_Customer_Entity saveRouteCustomer_addCustomerToSelectRoute(String routeTid,String cusId)
    {
        // No order is set here. The caller numbers it with the rest of the route.
        RS14_Route_Customer_Entity newRelation = new RS14_Route_Customer_Entity();
        newRelation.setTID(RandomUtils.getRrandomUUID());
        newRelation.setIsDelete("0");
        newRelation.setRouteID(routeTid);
        newRelation.setCustomerID(cusId);
        return newRelation;
    }
    /**
     * For a route in the route list, the count comes from getNewCustomerOrder with the current
     * time, the account and the route. Otherwise it comes from the route-only query. The caller
     * converts the text with a default of 0.
     */
    private String saveRouteCustomer_getCountNow(String selectRouteTid)
    {
        for(MS20_Route_Entity entity : new MS20_Route_Entity.Dao(this).getRouteList())
        {
            if(entity.getTID().equals(selectRouteTid))
            {
                return DBHelper.getString(R.string.getNewCustomerOrder, VSfaInnerClock.getCurrentDateTime4DB(), VSfaConfig.getLastLoginEntity().getAccountID(),selectRouteTid);
            }
        }
        return DBHelper.getString(R.string.getNewCustomerOrderByRouteTID,selectRouteTid);
    }

    /**
     * 非访销模式下为客户创建仓库并关联
     * @param opTid
     * @param cusId
     * @param featureId 仓库名称
     */
    private void saveWareHouseEntity(String opTid,String cusId,String featureId){
        // In FangXiao mode no warehouse is created.
        if(VSfaConfig.isTheFangXiaoMode()){
            //访销不需要做仓库操作
            return;
        }
        // The warehouse takes the customer name as its name and stores the customer id in F11. An
        // RS53 row then links the two.
        MS10_WareHouseEntity initWarEntity = new  MS10_WareHouseEntity();
        initWarEntity.setTID(RandomUtils.getRrandomUUID());
        initWarEntity.setWarehouseName(featureId);
        initWarEntity.setIsDelete("0");
        initWarEntity.setIsEnabled("1");
        initWarEntity.setIsVehicle("2");
        initWarEntity.setValue("F11",cusId);

        MS10_WareHouseEntity.Dao warDao = new MS10_WareHouseEntity.Dao(this);
        warDao.save(initWarEntity);
        SyncTaskManager.createUploadData(opTid, "MS10_Warehouse", initWarEntity.getTID());

        //保存客户仓库关系RS53
        String rs53tid = RandomUtils.getRrandomUUID();
        DBHelper.execSQLByArgs(R.string.sql_insert_rs53_customer_warehouse, rs53tid, cusId, initWarEntity.getTID());
        SyncTaskManager.createUploadData(opTid, "RS53_CustomerWarehouse", rs53tid);
    }

    /**
     * 获取当前的客户实体进行保存以及其他操作
     * @return 当前的客户实体
     */
    private CustomerEntity save_getCustomerEntity()
    {
    // 新建时
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
        {
            // A new customer uses the screen's fixed TID and the number from the repeat check. Its
            // platform is "4" when bound from GTM and "1" otherwise, and its category is "01" in
            // dealer mode and "02" otherwise.
            CustomerEntity entity = new CustomerEntity();
            entity.setTID(mNewCustomerTid);
            entity.setCustomerNumber(mNewCustomerNumber);
            entity.setIsDelete("0");
            entity.setIsEnabled("1");
            if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM()
                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mOtherSysCustomerId)) {
                entity.setCreatePlatform("4");
            } else {
                entity.setCreatePlatform("1");
            }
            entity.setIsUpload("0");
            entity.setCustormerCategoryKey(isJXS() ? "01":"02");

            String newStatusKey = "01";
            entity.setAddDate(VSfaInnerClock.getCurrentDateTime4DB());
            // Stores get the lessee's configured new status, while dealers get "01".
            entity.setStatusKey(!isJXS() ? CM01_LesseeCM.getNewCustomerStatusKey() :newStatusKey);
            entity.setAddAcountID(VSfaConfig.getLastLoginEntity().getAccountID());
            entity.setAddPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setAddPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setCustomerAddDate(VSfaInnerClock.getCurrentDateTime4DB());

            return entity;
        }else{
            // 只有状态为 '03' 的客户再次保存时才重新启用并恢复为新客户状态
            if ("03".equals(mCustomerDetail.getStatusKey()))
            {
                mCustomerDetail.setIsEnabled("1");
                mCustomerDetail.setStatusKey(!isJXS() ? CM01_LesseeCM.getNewCustomerStatusKey() :"01");
            }
            // The stored customer object itself is returned, so the field values in save2DB are
            // written onto mCustomerDetail.
            return mCustomerDetail;
        }
    }

    private void showLocationWaitingDialog(){
        // Only add mode with comparison enabled shows this dialog. Cancelling asks whether to keep
        // waiting, which starts locating again, or to give up, which closes the screen with
        // RESULT_CANCELED.
        if(mCustomerAddOrEditMode==CustomerAddOrEditMode.AddMode && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
            mWaitingDialog = new ProgressDialog(mContext);
            mWaitingDialog.setMessage(TextUtils.getString(R.string.info_InTheLocation));
            mWaitingDialog.setCancelable(true);
            mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogEx.i("用户想取消定位");
                    MessageUtils.showQuestionMessageBox(mContext, getString(R.string.info_ensure_cancel_locate), getString(R.string.info_need_continue_locate),
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    LogEx.i("用户选择继续等待定位");
                                    beginLocation();
                                }
                            },
                            getString(R.string.info_cancel_add_new_cus),
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    LogEx.i("用户选择放弃新增门店");
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                    );
                }
            });
            // The dialog can be created during initData, before the layout is set.
            MessageUtils.showDialogSafely(mWaitingDialog);
        }
    }

    private void takePhotoNow(){
        // With comparison enabled in add mode, plain photos are taken, because the watermark is
        // stamped later during the upload step. Otherwise the watermark arguments are required,
        // and a missing name or address stops the capture.
        PhotoPanelArgs args;
        //新增时，门头照延迟获取，此分支中还没有正式的CustomerID
        if(mCustomerAddOrEditMode==CustomerAddOrEditMode.AddMode && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
            //这个逻辑中，此界面只用来获取照片路径了，不负责具体的图片加水印
            args = new PhotoPanelArgs();
            args.mIsNeedAddWaterMark = false;
        }else {
            //带水印的拍照参数
            args = getPhotoPanelArgsOfWatermark();
        }
        if(args == null){
            return;
        }
        //还没有照片时给出提示
        if(mPicList.isEmpty() || TextUtils.isEmptyOrOnlyWhiteSpace(mPicList.get(0).getPhotoURL())){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1537));
        }
        // The count of photos still allowed includes the add cell: with a limit of 5 and [a, b,
        // empty], 5 - 3 + 1 = 3.
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        //还可拍的数量=客户新增最大拍照数量-已有照片数量(列表最后一项是空位)
        args.MaxPhotoTakeCount = CM01_LesseeCM.getCustomerAddMaxTakePhotoCount() - mPicList.size() + 1;
        args.StartMode = 1;                                  //启动相机
        //写入的文件夹名称
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("CustomerMT")).getParentFile().getAbsolutePath();
        PhotoPanelActivity.openPhotoPanel(this,args,new AvoidOnActivityResultListener(){
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A result is ignored once there is no main photo field or grid adapter.
                if(mCustomerCPREntityPicList==null||mAdapterPicList==null){
                    return;
                }
                switch (resultCode) {
                    case RESULT_OK:
                        final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                        final List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;

                        if(photoList == null || photoList.isEmpty()){
                            return;
                        }
                        // New photos go in before the add cell. With a limit of 3, [a, empty] plus
                        // two photos gives [a, b, c, empty]. Four entries minus one equals the
                        // limit, so the add cell is removed.
                        for (PhotoPanelEntity photoPanelEntity : photoPanelArgs.PhotoList) {
                            TS25_CustomerPicEntity csPhoto = new TS25_CustomerPicEntity();
                            csPhoto.setPhotoURL(photoPanelEntity.getOriginalPath4save());
                            //倒数第二个的位置,最后一个是空照片
                            mPicList.add(mPicList.size()-1,csPhoto);
                        }
                        if(mPicList.size() - 1 == CM01_LesseeCM.getCustomerAddMaxTakePhotoCount()){
                            //达到最大拍照数量，则去掉最后一张空照片
                            mPicList.remove(mPicList.size()-1);
                        }
                        // The main photo field is rebuilt from the grid URLs in grid order, so the
                        // two stay the same.
                        List<PhotoPanelEntity> photoPanelEntities = new ArrayList<>();
                        for(TS25_CustomerPicEntity csPhoto : mPicList){
                            if(TextUtils.isEmpty(csPhoto.getPhotoURL())) {
                                continue;
                            }
                            PhotoPanelEntity temp = new PhotoPanelEntity();
                            temp.setOriginalPath(csPhoto.getPhotoURL());
                            photoPanelEntities.add(temp);
                        }
                        if(photoPanelEntities.size()>0){
                            mCustomerCPREntityPicList.getHadTakedPhotos().clear();
                        }
                        mCustomerCPREntityPicList.getHadTakedPhotos().addAll(photoPanelEntities);
                        mAdapterPicList.refresh();

                        // Compares again only when the first photo changed.
                        checkCustomerDoorPhotoIsOkOnline();
                        break;
                }
            }
        });
    }


    /*
        11-经销商控件
     */
    private boolean whenHadDownloadedDealerListThenSetDefaultValueOf_11_JXS(){
        // Rebuilds the dealer options in the list returned by convertCategoryListString2KeyValue,
        // clearing it and filling it again. With type "03" every stored dealer is added, and the
        // downloaded nearby dealers follow. In add mode, default type 1 selects the first stored
        // dealer and type 2 the first nearby one, each with its organisation. Returns false only
        // when no dealer field exists.
        if(mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 == null){
            return false;
        }
        List<KeyValueEntity> newList = mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.convertCategoryListString2KeyValue();
        newList.clear();
        int defaultSelectType = 0;
        Map<String,String> dealerMap = null;
        if(getCouldSelectDealerTypeList().contains("03")) {//能直接选择经销商时
            dealerMap = CustomerEntity.CustomerDao.getAllDealerAsMap();
            for (Map.Entry<String, String> item : dealerMap.entrySet()) {
                newList.add(new KeyValueEntity(item.getKey(), item.getValue()));
            }
        }
        if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            defaultSelectType = CM01_LesseeCM.getCustomerAddDefaultDealerSelectType();
            if (newList.size() > 0 && defaultSelectType == 1) {
                mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.setSingleChoiceKeyValueEntity(newList.get(0));
                if (mCprEntityOf_CONTROL_TYPE_05_组织架构 != null) {
                    //选择了dealer后还应自动选中对应的org
                    mCprEntityOf_CONTROL_TYPE_05_组织架构.setSingleChoiceKeyValueEntity(MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(newList.get(0).getKey()));
                }
            }
        }
        for (int i=0;i<getDownloadedDealerList().size();i++){
            DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo item = getDownloadedDealerList().get(i);
            KeyValueEntity newItem = new KeyValueEntity(item.DealerID,item.DealerName);
            if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                if (i == 0 && defaultSelectType == 2) {
                    mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商.setSingleChoiceKeyValueEntity(newItem);
                    if (mCprEntityOf_CONTROL_TYPE_05_组织架构 != null) {
                        mCprEntityOf_CONTROL_TYPE_05_组织架构.setSingleChoiceKeyValueEntity(new KeyValueEntity(item.OrgID, item.OrgName));
                    }
                }
            }
            if(getCouldSelectDealerTypeList().contains("03")) {//能直接选择经销商时
                if (dealerMap != null && !dealerMap.containsKey(newItem.getKey())) {
                    if (defaultSelectType == 2) {
                        // With default type 2, a nearby dealer that is missing from the stored
                        // list goes to the front of the options.
                        newList.add(0, newItem);
                    }else{
                        newList.add(newItem);
                    }
                } else {
                    newList.add(newItem);
                }
            }else{
                newList.add(newItem);
            }
        }

        return true;
    }
    /**
     * Draws one grid cell per entry. An empty URL shows an add icon, a different one at position 0
     * for the main photo. A photo whose URL starts the invalid-comparison remark gets a red z2124
     * tag.
     */
    public class GridViewPicListAdapter extends BaseAdapterEx2<TS25_CustomerPicEntity> {
        public GridViewPicListAdapter(Context context, List<TS25_CustomerPicEntity> data){
            super(context,R.layout.item_view_image_with_error_info, data);
        }
        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull TS25_CustomerPicEntity item) {
            // The item is set as the view tag on every bind.
            convertView.setTag(item);
            ImageView imageView = convertView.findViewById(R.id.imageView);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getPhotoURL())){
                imageView.setImageResource(position==0?R.drawable.ic_add_image_mtz:R.drawable.ic_add_image);
            }else {
                SyncServiceDwonCustomerImage.setImage(mContext, imageView, item.getPhotoURL());
            }
            TextView txvTag = convertView.findViewById(R.id.txvTag);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInvalidCompareDoorPhotoPathAndRemark)
                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.getPhotoURL())
                    && mInvalidCompareDoorPhotoPathAndRemark.startsWith(item.getPhotoURL())){
                ViewUtils.setMarginLeft(txvTag,0);
                ViewUtils.setMarginTop(txvTag,0);
                txvTag.setVisibility(View.VISIBLE);
                txvTag.setText(TextUtils.getString(R.string.z2124));
                txvTag.setBackgroundColor(Color.RED);
                txvTag.setTextColor(Color.WHITE);
            }else {
                txvTag.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
