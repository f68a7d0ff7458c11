/*
 * Shows a configurable form for adding a new customer or editing an existing one, then writes the
 * result to the local database and queues it for upload. onCreate runs initData, which loads the
 * customer (null means add mode), builds the field configs for the right category and fills them
 * from the stored customer, from extras handed over by another page and from saved state; initView
 * then binds the fields to a ListView and the pictures to a GridView. Location fixes fill the map,
 * address and region fields, and the photo panel adds pictures to mPicList, which keeps a trailing
 * empty placeholder until the maximum count is reached. Saving runs validation, an optional online
 * check and a confirm dialog, then save2DB inside one transaction, where every written row is
 * tagged with one shared transaction id that is finally passed to the upload services. The mode,
 * the field list, mPicList and mDeletedExistPicList are shared state read by most methods.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.sylatia.datasync2.SyncTaskManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.type02.RouteSelectedManager;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerTodayAddedStateManager;
import net.fentalio.vsfa.v102v.customer.DownloadedNearbyDealerInfoState;
import net.fentalio.vsfa.v102v.customer.MS08_CustomerGroupEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v102v.customer.MS265_CustomerAuditApplyEntity;
import net.fentalio.vsfa.v102v.customer.RS14_Route_Customer_Entity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerAddOrEditMode;
import net.fentalio.vsfa.v102v.customer.cpr.MS10_WareHouseEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;

import org.json.JSONObject;

/**
 * Implements LocationReceivedListener for fixes from mBaiduLocation and Handler.Callback for the
 * messages CustomerCprAdapter posts through mHandler.
 */
public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback {

    /**
     * Set once in initData from the id in the launch args; in edit mode save_getCustomerEntity
     * hands this same object to save2DB, which writes the field values into it.
     */
    @Nullable//为空表示是新增模式
    private CustomerEntity mCustomerDetail;
    private CustomerEntity.CustomerDao mCusomerDao;

    /**
     * Decided in initData from whether mCustomerDetail was found and then read by nearly every
     * step to choose add or edit behaviour, including the adapter and every call to
     * setHadInputOrAddOrRemoveChoiceValue.
     */
    private CustomerAddOrEditMode mCustomerAddOrEditMode;

    private TS25_CustomerPicEntity.CustomerPicEntityDao mCustomerPicDao;

    /**
     * Boolean launch arg; when true the save-and-visit row is hidden and a successful save only
     * returns RESULT_OK and finishes.
     */
    public static final String EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT =  "是否禁用保存后立即拜访的功能";

    private GridViewPicListAdapter mAdapterPicList;

    private CustomerCprAdapter mAdapter;
    /**
     * Field configs loaded in initData_initCPR; the CustormerImage picture config is removed from
     * this list and kept in mCustomerCPREntityPicList, so this list drives the ListView while the
     * grid handles pictures.
     */
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    /**
     * Pictures shown in the grid; an entry with an empty PhotoURL is the take-photo placeholder,
     * and index 0 is the one save2DB stores as the customer's main image.
     */
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    private BaiduLocation mBaiduLocation;
    /**
     * Handler with this activity as its callback, passed to CustomerCprAdapter so requests from
     * the adapter's rows reach handleMessage.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Org and route choices kept across recreation: onSaveInstanceState_getCustomerEntity copies
     * them out of the field configs and initData_Restore puts them back into the ORG and route
     * fields.
     */
    private String mExpandCustomerOrgName;
    private String mExpandCustomerOrgId;
    private String mExpandCustomerRouteName;
    private String mExpandCustomerRouteId;
    /**新增门店时由手机端预先生成的客户ID*/
    private final String mNewCustomerTid = RandomUtils.getRrandomUUID();

    /**启动本Activity的客户主键，编辑时传入*/
    public static final String EXTRA_BUNDLE_CUSTOMER_ID_KEY =  "接受客户主键key";

    /**
     * Stored pictures the user deleted; onContextItemSelected marks them IsDelete 1 and
     * saveCustomerImage saves and queues them so the deletion is uploaded.
     */
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<>();

    /**
     * Handles two messages from CustomerCprAdapter. For a photo request from a picture field in
     * the list, customer name and address are required first because both are stamped on the photo
     * as watermarks; the field's name becomes args.ID so the result can be matched back to that
     * field. Returns false in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what)
        {
            case CustomerCprAdapter.MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW:
                String customerName = null;
                String address = null;
                // Stops early once both values are non-blank; the name uses the display text while
                // the address uses the raw input value.
                for (CM11_BasiceDataConfigEntity cpr : mCPREntityList) {
                    if (!(TextUtils.isEmptyOrOnlyWhiteSpace(customerName) || TextUtils.isEmptyOrOnlyWhiteSpace(address))) {
                        break;
                    }
                    if (cpr.getFieldName().equals("CustomerName")) {
                        customerName = cpr.getInputValueForShow();
                    } else if ("Address".equals(cpr.getFieldName())) {
                        address = cpr.getHadInputValue();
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

                // msg.obj must be the tapped ImageView and its tag the field config, or these
                // casts fail.
                ImageView iv = (ImageView) msg.obj;
                CM11_BasiceDataConfigEntity cpr = (CM11_BasiceDataConfigEntity) iv.getTag();
                PhotoPanelArgs args = new PhotoPanelArgs();
                args.ID = cpr.getFieldName();
                args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                args.PhotoQuantity = VSfaConfig.getImageQuantity();
                // Here the panel gets the full configured limit, not one reduced by photos the
                // field already holds.
                args.MaxPhotoTakeCount = CM01_LesseeCM.getCustomerAddMaxTakePhotoCount();
                args.StartMode = 1;
                // The photo directory is the parent folder of the file returned for the CustomerMT
                // save path.
                args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("CustomerMT")).getParentFile().getAbsolutePath();
                args.PhotoList = cpr.getHadTakedPhotos();
                args. addWaterMark("03", customerName);
                args. addWaterMark("05", address);

                PhotoPanelActivity.openPhotoPanel(this, args, new AvoidOnActivityResultListener() {

                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A cancelled panel leaves the field unchanged; on OK the returned photos
                        // are appended to the config whose field name equals args.ID and the list
                        // view is redrawn.
                        if (resultCode != RESULT_OK) return;
                        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                        for (CM11_BasiceDataConfigEntity cprpic : mCPREntityList) {
                            if (cprpic.getFieldName().equals(args.ID)) {
                                cprpic.getHadTakedPhotos().addAll(args.PhotoList);
                                break;
                            }
                        }
                        mAdapter.refresh();
                    }
                });
                break;
            // A photo was removed inside an adapter row, so only a redraw is needed here.
            case CustomerCprAdapter.MSG_WHAT_DELETE_INDEX_PHOTO:

                mAdapter.refresh();
                break;
        }
        return false;
    }

    /**
     * Set by onPicItemClick when forced locating is on; onReceivedValidLocation clears it and then
     * calls takePhotoNow once the fix arrives.
     */
    private boolean mTakePhotoMode;//标记是定位完成后打开拍照界面还是直接

    /**
     * Grid adapter over mPicList that tags each cell with its picture entity for the click and
     * menu handlers. Placeholder entries show an add icon, a distinct one at position 0, which is
     * the main picture slot; other entries load their image through SyncServiceDwonCustomerImage.
     */
    public static class GridViewPicListAdapter extends BaseAdapterEx2<TS25_CustomerPicEntity> {
        public GridViewPicListAdapter(Context context, List<TS25_CustomerPicEntity> list) {
            super(context, R.layout.item_view_only_image2, list);
        }

        @Override
        public View getView(int position, @NonNull View viewTobeConvert, ViewGroup parent, @NonNull TS25_CustomerPicEntity itemData) {
            viewTobeConvert.setTag(itemData);

            ImageView iv = (ImageView)viewTobeConvert.findViewById(R.id.imageView);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(itemData.getPhotoURL())) {
                iv.setImageResource(position==0?R.drawable.ic_add_image_mtz:R.drawable.ic_add_image);
            } else {
                SyncServiceDwonCustomerImage.setImage(mContext, iv, itemData.getPhotoURL());
            }
            return viewTobeConvert;
        }
    }

    /**
     * Filled only in add mode under the JML build flags; its first entry preselects the ORG and
     * dealer fields, and saveCustomerOrg1_getFinalOrgTid uses it to follow the chosen dealer's
     * org.
     */
    private List<DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo> mDownloadedNearbyDealerInfoList;
    /**
     * Order matters: the DAOs, mode and nearby dealers must exist before initData_initCPR reads
     * them; extras and saved state are applied after the field list exists so they overwrite its
     * defaults; the placeholder is added after a restore may have replaced mPicList, and the two
     * adapters are built last on the final lists.
     */
    private void initData(Bundle savedInstanceState)
    {
        mCusomerDao = new CustomerEntity.CustomerDao(this);
        mCustomerPicDao = new TS25_CustomerPicEntity.CustomerPicEntityDao(this);

        // The customer id comes from the launch args; a null result here switches the activity to
        // add mode below.
        mCustomerDetail = mCusomerDao.getEditorCustomerDetail(BundleHelper.getArgs(this).getString(EXTRA_BUNDLE_CUSTOMER_ID_KEY));

        if (mCustomerDetail != null)
        {
            LogEx.i("编辑门店", mCustomerDetail.getCustomerName(), mCustomerDetail.getTID());
            mCustomerAddOrEditMode = CustomerAddOrEditMode.EditMode;
            // The stored channel is kept so the channel check and save2DB can tell whether the
            // user changed it.
            mOldChannel = mCustomerDetail.getChannel();
            // Existing pictures are loaded into the grid only in edit mode; add mode starts with
            // an empty list.
            mPicList.addAll(mCustomerPicDao.getCustomerPhotosByID(mCustomerDetail.getTID()));

        }
        else
        {
            mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
        }


        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            // Nearby dealer defaults apply only in the JML builds.
            if (BuildConfig.IS_DEV_FOR_JMLMP ||     BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML) {
                mDownloadedNearbyDealerInfoList = new DownloadedNearbyDealerInfoState().getDownloadedNearbyDealerInfoList();
            }
        }

        initData_initCPR();

        initData_RestoreFromH5(getIntent().getExtras());

        initData_Restore(savedInstanceState);

        // Runs after any restore so a restored list also ends with a placeholder when below the
        // limit.
        autoAddTakePicPlaceholderItem();

        mAdapterPicList = new GridViewPicListAdapter(this, mPicList);

        mAdapter = new CustomerCprAdapter(this, mCPREntityList, mCustomerAddOrEditMode,mHandler);
    }

    /**
     * Appends the empty placeholder when the list is empty, or when the last entry is a real photo
     * and the count is below CM01_LesseeCM.getCustomerAddMaxTakePhotoCount(). Example with a limit
     * of 3: [a, b] becomes [a, b, _], while [a, b, c] stays as is. A list already ending in a
     * placeholder is left alone, so repeated calls add at most one.
     */
    private void autoAddTakePicPlaceholderItem() {

        //最后一张图片已有内容且未达到最大张数时，自动添加拍照占位符。

        if (mPicList.size() == 0 || (!TextUtils.isEmpty(mPicList.get(mPicList.size() - 1).getPhotoURL()) && mPicList.size() < CM01_LesseeCM.getCustomerAddMaxTakePhotoCount())) {
            mPicList.add(mPicList.size(), new TS25_CustomerPicEntity());
        }
    }

    /**
     * Rebuilds state after recreation and does nothing without a saved bundle. The picture list,
     * deleted pictures and expanded org and route values are read back first, because the
     * field-level overload called last reads mPicList and the expanded values.
     */
    private void initData_Restore(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        ArrayList<TS25_CustomerPicEntity>           gridViewPiclist                     = savedInstanceState.getParcelableArrayList("gridViewlistPic");

        // mPicList is cleared even when no saved list exists, leaving it empty; initData adds the
        // placeholder afterwards.
        mPicList.clear();

        if(gridViewPiclist!=null){
            if (gridViewPiclist.size()>0) {
                mPicList.addAll(gridViewPiclist);
            }
        }


        //缓存的删除状态的已存的图片集合
        mDeletedExistPicList.clear();
        // Replaces the list with the one saved by onSaveInstanceState rather than merging into it.
        mDeletedExistPicList = savedInstanceState.getParcelableArrayList("DeleteExitCustoemrPicList");
        //缓存机构
        mExpandCustomerOrgId        = savedInstanceState.getString("expandCustomerOrgId");
        mExpandCustomerOrgName      = savedInstanceState.getString("expandCustomerOrgName");

        mExpandCustomerRouteId      = savedInstanceState.getString("expandCustomerRouteId");
        mExpandCustomerRouteName    = savedInstanceState.getString("expandCustomerRouteName");

        initData_Restore(JsonUtils.fromJson(savedInstanceState.getString("CustomerEntity"), CustomerEntity.class));



   }

    /**
     * Copies values from a customer entity into each field config by field name; used both for the
     * saved state and for a customer passed in extras. A null customer is ignored.
     */
    private void initData_Restore(CustomerEntity customer) {
        if (customer == null) return;
        for (CM11_BasiceDataConfigEntity cpr : mCPREntityList)
        {

            String val = customer.getValue(cpr.getFieldName());
            switch (cpr.getCtlTypeKey()) {
                // For the grid picture field the photo list is rebuilt from the non-empty URLs in
                // mPicList, so mPicList must be restored first; the old list is cleared only when
                // at least one URL exists, so an empty grid keeps whatever photos the field had.
                case "pic":

                    if (cpr.getFieldName().equals("CustormerImage")) {
                        List<PhotoPanelEntity> picFilesPaths = cpr.getHadTakedPhotos();
                        List<PhotoPanelEntity> picFilsPanelEntity = new ArrayList<>();
                        for (TS25_CustomerPicEntity item : mPicList) {
                            if (TextUtils.isEmpty(item.getPhotoURL())) {
                                continue;
                            }
                            PhotoPanelEntity panel = new PhotoPanelEntity();
                            panel.setOriginalPath(item.getPhotoURL());
                            picFilsPanelEntity.add(panel);
                        }

                        if (picFilsPanelEntity.size() > 0) {
                            picFilesPaths.clear();
                        }
                        picFilesPaths.addAll(picFilsPanelEntity);
                    } else {
                        cpr.setHadInputOrAddOrRemoveChoiceValue(val, mCustomerAddOrEditMode);
                    }
                    break;
                // Route and org fields ignore the entity's value and take the expanded id and name
                // fields instead.
                case "CusRoute":
                case "CusRouteSingle":
                    //修改进行选择和输入两个值
                    cpr.setSingleChoiceKeyValueEntity(mExpandCustomerRouteId, mExpandCustomerRouteName);
                    break;
                case "ORG":
                    //修改进行选择和输入两个值
                    cpr.setSingleChoiceKeyValueEntity(mExpandCustomerOrgId, mExpandCustomerOrgName);
                    break;
                // The map field holds "lng,lat" as one string and is set only when both parts are
                // non-blank; for example LNG 116.4 and LAT 39.9 become "116.4,39.9". Accuracy uses
                // -1 as the default passed to obj2float, and -1 keeps Accuracy out of what is
                // saved and sent.
                case "map":
                    String lng = TextUtils.valueOfNoNull(customer.getValue("LNG"));
                    String lat = TextUtils.valueOfNoNull(customer.getValue("LAT"));
                    if (!TextUtils.isEmptyOrOnlyWhiteSpace(lng) && !TextUtils.isEmptyOrOnlyWhiteSpace(lat)) {
                        cpr.setHadInputOrAddOrRemoveChoiceValue(lng + "," + lat, mCustomerAddOrEditMode);
                    }
                    mLastAccuracy = Utils.obj2float(customer.getAccuracy(),-1);
                    break;
                default:
                    cpr.setHadInputOrAddOrRemoveChoiceValue(val, mCustomerAddOrEditMode);
            }
        }
    }

    /**
     * Reads a customer handed over by another page through extras: OtherSysCustomerId and a
     * CustomerEntity JSON. The id is kept even without JSON because the confirm dialog passes it
     * to OtherSysCustomersManager.bindCustomer. The JSON fills the fields via initData_Restore,
     * and in add mode a configuration flag can lock the name field. Any exception is logged and
     * the form keeps its defaults.
     */
    private void initData_RestoreFromH5(Bundle extras) {
        try {
            if (extras == null) return;
            mOtherSysCustomerId =    extras.getString("OtherSysCustomerId");
            String otherSysCustomerEntityJson =    extras.getString("CustomerEntity");
            LogEx.d("从H5调用了新增客户", "OtherSysCustomerId=",mOtherSysCustomerId, "json=",otherSysCustomerEntityJson);

            if (TextUtils.isEmptyOrOnlyWhiteSpace(otherSysCustomerEntityJson)) return;
            // Parsed with org.json first, so malformed JSON throws and ends in the catch below.
            mOtherSysCustomerEntity = JsonUtils.fromJSONObject(new JSONObject(otherSysCustomerEntityJson), CustomerEntity.class);
            initData_Restore(mOtherSysCustomerEntity);

            if (mCustomerCPREntityCustomerNameConfig != null) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mOtherSysCustomerEntity.getCustomerName())) {
                    LogEx.w("从H5调用新增客户时客户名称居然为空!");
                } else {
                    // The flag is read only from the main server config, with true as the second
                    // argument on the JML and JMLJXS builds.
                    if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                        && CM01_LesseeCM.getBoolOnlyFromMainServer("DisableCustomerNameEditWhenAddFromH5",       BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS))
                    {
                        mCustomerCPREntityCustomerNameConfig.setReadOnlyMode(true);
                    }
                }
            }

        }catch (Exception ex) {
            LogEx.e("CustomerAdd", "initData_RestoreFromH5", ex, extras);
        }
    }

    /**
     * Shortcuts into the field configs set by initData_initCPR: the CustomerName config and the
     * grid picture config. The picture config is removed from mCPREntityList but is still read by
     * the picture, validation and menu code; it stays null when no such field is configured, which
     * hides the grid.
     */
    private CM11_BasiceDataConfigEntity mCustomerCPREntityCustomerNameConfig;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    /**
     * Loads the field configs for a category key and gives each its starting value. New customers
     * use "01"; editing a customer whose category key is "01", "03" or "04" uses "04", and any
     * other category keeps "01". The Visitor field is preset to the logged-in person and skips the
     * per-mode init.
     */
    private void initData_initCPR()
    {
        String categoryKey4AddNew = "01";
        if(mCustomerDetail!=null){
            if ("01".equals(mCustomerDetail.getCustormerCategoryKey())||
                    "03".equals(mCustomerDetail.getCustormerCategoryKey())||
                    "04".equals(mCustomerDetail.getCustormerCategoryKey())
            ){
                categoryKey4AddNew = "04";
            }else if ("02".equals(mCustomerDetail.getCustormerCategoryKey())){
            }
        }
        // The picture config is removed after this index loop, so the removal cannot shift indexes
        // while iterating.
        mCPREntityList = new CM11_BasiceDataConfigEntity.CustomerCPREntityDao(this).getCustomerDynamics(categoryKey4AddNew);
        for (int i = 0; i < mCPREntityList.size(); i++) {
            CM11_BasiceDataConfigEntity cpr = mCPREntityList.get(i);
            if ("Visitor".equalsIgnoreCase(cpr.getFieldName())) {
                cpr.setSingleChoiceKeyValueEntity(VSfaConfig.getLastLoginEntity().getPersonID(), VSfaConfig.getLastLoginEntity().getPersonName());
            } else {
                if ("CustomerName".equals(cpr.getFieldName())) {
                    mCustomerCPREntityCustomerNameConfig = cpr;
                } else if ("CusQD".equals(cpr.getCtlTypeKey())) {
                    mCustomerCPREntityChannel = cpr;
                }

                if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                    initData_initCPR_WhenInAddMode(cpr);
                } else {
                    initData_initCPR_WhenInEditMode(cpr);
                }

            }
        }

        if (mCustomerCPREntityPicList != null) {
            mCPREntityList.remove(mCustomerCPREntityPicList);
        }

        // An empty list shows a toast, and onSaveClick then refuses to save.
        if(mCPREntityList.isEmpty()) {
            ToastEx.makeTextAndShowShort(getString(R.string.info_NoDynamicConfigurationItems));
        }
    }

    /**
     * Sets the starting value of one field for a new customer: most are cleared, ORG defaults to
     * the login org, routes to the route RouteSelectedManager returns for the work template, and
     * in JML builds ORG and dealers default to the first downloaded nearby dealer. The map field
     * starts locating at once.
     */
    private void initData_initCPR_WhenInAddMode(CM11_BasiceDataConfigEntity cpr)
    {
        switch (cpr.getCtlTypeKey()) {
            case "pic":
                if (cpr.getFieldName().equals("CustormerImage")) {
                    mCustomerCPREntityPicList = cpr;
                }
                break;
            case "ORG":
                // The input value is cleared first and then the single choice is set to the login
                // org.
                cpr.setHadInputOrAddOrRemoveChoiceValue(null, mCustomerAddOrEditMode);
                cpr.setSingleChoiceKeyValueEntity(new KeyValueEntity(VSfaConfig.getLastLoginEntity().getOrgID(), VSfaConfig.getLastLoginEntity().getOrgName4Display()));

                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML) {
                    if (mDownloadedNearbyDealerInfoList != null && mDownloadedNearbyDealerInfoList.size() > 0) {
                        //默认选择第一个经销商，组织架构和经销商选择一致
                        DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo dealerInfo = mDownloadedNearbyDealerInfoList.get(0);
                        cpr.setSingleChoiceKeyValueEntity(new KeyValueEntity(dealerInfo.OrgID, dealerInfo.OrgName));
                    }
                }

                break;
            case "CusRoute":
            case "CusRouteSingle":
                cpr.setHadInputOrAddOrRemoveChoiceValue(null, mCustomerAddOrEditMode);
                // The route default applies only when a work template JSON was passed in the
                // launch args.
                MS137_WorkTemplateEntity mMS137_WorkTemplateEntity = getMS137_WorkTemplateEntity();
                if (mMS137_WorkTemplateEntity != null) {
                    cpr.setSingleChoiceKeyValueEntity(RouteSelectedManager.getTodaySelectedRouteInfo(mMS137_WorkTemplateEntity.getTID()));
                }
                break;
            case "CusJXS":
            case "MultiCusJXS":
                cpr.setHadInputOrAddOrRemoveChoiceValue(null, mCustomerAddOrEditMode);
                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML) {
                    if (mDownloadedNearbyDealerInfoList != null && mDownloadedNearbyDealerInfoList.size() > 0) {
                        // Nearby dealers are added by key to the list returned by
                        // convertCategoryListString2KeyValue, skipping keys already there, and the
                        // first nearby dealer becomes the selected value. Example: choices [A, B]
                        // and nearby [C, A] give [A, B, C] with C selected.
                        List<KeyValueEntity> dataSource = cpr.convertCategoryListString2KeyValue();
                        List<String> dataSourceKeyList = new ArrayList<>(dataSource.size());
                        for (KeyValueEntity keyValue : dataSource) {
                            dataSourceKeyList.add(keyValue.getKey());
                        }
                        for (int i =0; i < mDownloadedNearbyDealerInfoList.size(); i ++) {
                            DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo dealerInfo = mDownloadedNearbyDealerInfoList.get(i);
                            KeyValueEntity keyValue = new KeyValueEntity(dealerInfo.DealerID, dealerInfo.DealerName);
                            if (i == 0 ) {
                                cpr.setSingleChoiceKeyValueEntity(keyValue);
                            }
                            if (!dataSourceKeyList.contains(keyValue.getKey())) {
                                dataSource.add(keyValue);
                            }
                        }
                    }
                }
                break;
            // Locating starts while the form is still being built; the result arrives later
            // through onReceivedValidLocation.
            case "map":
                //新增客户时定位
                beginLocation();
                break;
            default:
                cpr.setHadInputOrAddOrRemoveChoiceValue(null, mCustomerAddOrEditMode);
                break;
        }
    }

    /**
     * Fills one field from the stored customer for editing. Values come from mCustomerDetail by
     * field name, except ORG and dealers, which are read from relation queries, and map, which is
     * built from the LNG and LAT columns.
     */
    private void initData_initCPR_WhenInEditMode(CM11_BasiceDataConfigEntity cpr)
    {
        String val = mCustomerDetail.getValue(cpr.getFieldName());
        switch (cpr.getCtlTypeKey()) {
            case "pic":
                if (cpr.getFieldName().equals("CustormerImage")) {
                    mCustomerCPREntityPicList = cpr;
                } else {
                    cpr.setHadInputOrAddOrRemoveChoiceValue(val, mCustomerAddOrEditMode);
                }
                break;
            case "ORG":
                cpr.setHadInputOrAddOrRemoveChoiceValue(null, mCustomerAddOrEditMode);
                // The org is queried by customer id; only the first entry of the returned map is
                // used and an empty map clears the choice.
                Map<String, String> map = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_orgname_by_id, new Object[]{mCustomerDetail.getTID()}));
                if(map.keySet().isEmpty()){
                    cpr.setSingleChoiceKeyValueEntity(null);
                }else {
                    for (String key : map.keySet()) {
                        cpr.setSingleChoiceKeyValueEntity(key, map.get(key));
                        break;
                    }
                }
                break;
            case "CusRoute":
            case "CusRouteSingle":
                // Route fields get the customer's TID as input value; saveRouteCustomer writes
                // nothing in edit mode.
                cpr.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getTID(), mCustomerAddOrEditMode);
                break;
            case "CusJXS":
                // Linked dealer ids are joined with commas and the trailing comma is dropped; for
                // example ids d1 and d2 build "d1,d2," and become "d1,d2". No linked dealers gives
                // an empty string.
                List<String> dealerIds = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id, new Object[]{mCustomerDetail.getTID()}));
                StringBuilder sb = new StringBuilder();
                for (String item : dealerIds) {
                    sb.append(item);
                    sb.append(",");
                }
                if (TextUtils.isEmpty(sb.toString())) {
                    cpr.setHadInputOrAddOrRemoveChoiceValue("", mCustomerAddOrEditMode);
                } else {
                    int lastIndex = sb.toString().lastIndexOf(",");
                    CharSequence joinedDealerIds = sb.toString().subSequence(0, lastIndex).toString();
                    cpr.setHadInputOrAddOrRemoveChoiceValue(joinedDealerIds.toString(), mCustomerAddOrEditMode);
                }
                break;
            case "map":
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerDetail.getLNG()) && !TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerDetail.getLAT())) {
                    cpr.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getLNG() + "," + mCustomerDetail.getLAT(), mCustomerAddOrEditMode);


                }
                // -1 marks an unknown accuracy, as in initData_Restore.
                mLastAccuracy = Utils.obj2float(mCustomerDetail.getAccuracy(),-1);

                break;
            default:
                cpr.setHadInputOrAddOrRemoveChoiceValue(val, mCustomerAddOrEditMode);

        }


    }

    /**
     * Parses the work template from the JSON string stored in the launch args under that key; null
     * when the key is missing or parsing returns null. Route defaults, the save-and-visit option
     * and the visit step all depend on it.
     */
    @Nullable
    private MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        if (!BundleHelper.getArgs(this).containsKey("当前工作模版Entity对应的JSON")) return null;

        MS137_WorkTemplateEntity entity = JsonUtils.fromJson(BundleHelper.getArgs(this).getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        if (entity == null) return null;

        return entity;
    }


    /**
     * Builds the UI on the data prepared by initData, so it must run after it: back asks for
     * confirmation, save goes to onSaveClick, the grid shows mPicList and the list shows the field
     * configs.
     */
    private void initView() {
        setContentView(R.layout.customer_cpr);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        }));

        TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(VSfaI18N.getGlobalReplacedString(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode ? R.string.label_add_new_customer : R.string.label_edit_customer));

        Button btnRight = (Button) getView(R.id.btnRight);
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();

            }
        }));

        GridView gridView = (GridView)findViewById(R.id.gridView1);

        gridView.setAdapter(mAdapterPicList);

        gridView.setOnItemClickListener(new OnItemClickListenerEx<TS25_CustomerPicEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TS25_CustomerPicEntity rData) {
                onPicItemClick(view, rData);
            }
        });
        gridView.setLongClickable(false);// <------ make sure it's false
        gridView.setOnLongClickListener(null);

        // The grid is hidden when no CustormerImage picture field is configured.
        gridView.setVisibility(mCustomerCPREntityPicList == null?View.GONE:View.VISIBLE);

        // Registering the grid lets openContextMenu in onPicItemClick show the options built in
        // onCreateContextMenu.
        registerForContextMenu(gridView);

        // Each refresh resizes the grid: with more than 3 entries, placeholder included, its
        // height is a third of the screen plus 8dp, otherwise it wraps its content. Example: on a
        // 1920px tall screen, 4 entries give 640px plus 8dp. onInvalidated reuses the same sizing.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                 gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mPicList.size()> 3?ScreenUtils.getHeightPixels()/3 + ScreenUtils.dip2px(8):ViewGroup.LayoutParams.WRAP_CONTENT));

                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }

        });

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        // Read by onSave to decide between finishing and opening the visit.
        ckbSaveVisit = (CheckBox) findViewById(R.id.chkSaveVisit);

        LinearLayout layoutCheck = (LinearLayout) findViewById(R.id.layoutShowCheck);
        layoutCheck.setVisibility(View.VISIBLE);
        // Tapping anywhere on the row toggles the checkbox.
        layoutCheck.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ckbSaveVisit.isChecked()) {
                    ckbSaveVisit.setChecked(false);
                } else {
                    ckbSaveVisit.setChecked(true);
                }
            }
        }));

        // Checked by default only for new customers, but the row is then hidden and unchecked when
        // the launch args disable it, when no work template was passed, or in edit mode, so edit
        // mode always ends unchecked.
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            ckbSaveVisit.setChecked(true);
        } else {
            ckbSaveVisit.setChecked(false);
        }

        if (BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT)
            || !isHadVisit() || mCustomerAddOrEditMode != CustomerAddOrEditMode.AddMode)
        {
            layoutCheck.setVisibility(View.GONE);
            ckbSaveVisit.setChecked(false);
        }
    }

    private CheckBox ckbSaveVisit;

    /**
     * Builds the JSON body for the online duplicate check. Each customer column from
     * CustomerFileDao starts as the stored value in edit mode or an empty string in add mode, and
     * is then overwritten by the input of a field config with the same name. ORG is not written
     * under its own name but collected into the Org property, which falls back to the login org.
     */
    public JsonObject invokeAsync_getAsyncParams() {
        JsonObject jsonObject               = new JsonObject();
        List<CustomerField>         fieldNames  = new CustomerField.CustomerFileDao(this).getFieldNames();
        String orgID = null;
        for (CustomerField field : fieldNames) {
            String fieldName = field.getFieldName();
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode) {
                jsonObject.addProperty(fieldName, mCustomerDetail.getValue(fieldName));
            } else {
                jsonObject.addProperty(fieldName, "");
            }

            for (CM11_BasiceDataConfigEntity cpr : mCPREntityList) {

                // Only configs whose field name equals this column are considered.
                if (!fieldName.equals(cpr.getFieldName())) continue;
                // Picture fields other than the grid one leave the column at its initial value.
                if (cpr.getCtlTypeKey().equals("pic")) {
                    if (cpr.getFieldName().equals("CustormerImage")) {

                    } else {
                        break;
                    }

                }
               if (cpr.getCtlTypeKey().equals("ORG")) {
                    orgID = cpr.getHadInputValue();
                    break;
               }
                if (cpr.getCtlTypeKey().equals("map")) {

                    // Example: "116.4,39.9" gives LNG 116.4 when the column is LNG and LAT 39.9
                    // when it is LAT; a value without a comma writes nothing and the column keeps
                    // its initial value.
                    if (cpr.getHadInputOrChoiceValues().size() > 0) {

                        String mLngLat = cpr.getHadInputOrChoiceValues().get(0);
                        if (!TextUtils.isEmpty(mLngLat)) {
                            String[] mLngLatSet = mLngLat.split(",");
                            if (mLngLatSet.length > 1) {
                                if (fieldName.equals("LNG")) {
                                    jsonObject.addProperty("LNG", mLngLatSet[0]);
                                } else if (fieldName.equals("LAT")) {
                                    jsonObject.addProperty("LAT", mLngLatSet[1]);
                                    // Accuracy is sent only with LAT and only when it is known,
                                    // that is 0 or more.
                                    if (mLastAccuracy >=0) {
                                        jsonObject.addProperty("Accuracy", mLastAccuracy);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }


                String val = cpr.getHadInputValue();

                jsonObject.addProperty(fieldName, val);
            }
        }

        // A blank ORG choice, or no ORG field at all, sends the login org.
        jsonObject.addProperty("Org",TextUtils.isEmpty(orgID)?VSfaConfig.getLastLoginEntity().getOrgID():orgID);

        return jsonObject;
    }


    /**
     * True only when a work template was passed, which is the condition for offering
     * save-then-visit.
     */
    private boolean isHadVisit() {

        MS137_WorkTemplateEntity entity = getMS137_WorkTemplateEntity();

        if (entity == null) return false;

        return true;
    }

    /**
     * When the picture row may not be changed in this mode, only viewing is offered. The menu info
     * of the latest menu is kept.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Delete has order 1 and the two view items order 0, so the menu lists view big picture
        // and set as default first and delete last. The item ids are string resource ids, matched
        // in onContextItemSelected.
        if ((mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && !mCustomerCPREntityPicList.getIsCanBeEditedApp())
                || (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && !mCustomerCPREntityPicList.getIsCanBeAddApp())) {
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        } else {
            menu.add(0, R.string.label_delete, 1, R.string.label_delete);
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
            menu.add(0, R.string.label_ViewDefaul, 0, R.string.label_ViewDefaul);
        }
        // onContextItemSelected falls back to this stored info when the selected item carries
        // none.
        mSelectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    /**
     * Saves the form as a customer JSON plus the org and route choices, the picture list and the
     * deleted pictures. The customer entity must be built before the four expanded values are
     * written, because building it is what copies them from the field configs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CustomerEntity", JsonUtils.toJson(onSaveInstanceState_getCustomerEntity()));
        outState.putString("expandCustomerOrgId",mExpandCustomerOrgId);
        outState.putString("expandCustomerOrgName",mExpandCustomerOrgName);
        outState.putString("expandCustomerRouteId",mExpandCustomerRouteId);
        outState.putString("expandCustomerRouteName",mExpandCustomerRouteName);

        outState.putParcelableArrayList("gridViewlistPic",mPicList);
        outState.putParcelableArrayList("DeleteExitCustoemrPicList",mDeletedExistPicList);
    }

    /**
     * Turns the current field values into a CustomerEntity for state saving, keyed by field name
     * so initData_Restore can read them back. ORG and route choices go to the expanded fields
     * rather than into the entity.
     */
    private CustomerEntity onSaveInstanceState_getCustomerEntity() {
        CustomerEntity customer = new CustomerEntity();

        List<PhotoPanelEntity> autoSaved = new ArrayList<>();
        for (CM11_BasiceDataConfigEntity cpr : mCPREntityList) {
            switch (cpr.getCtlTypeKey()) {
                case "ORG":
                    mExpandCustomerOrgId = cpr.getSingleChoiceKey();
                    mExpandCustomerOrgName = cpr.getSingleChoiceValue();
                    break;
                case "CusRoute":
                case "CusRouteSingle":
                    mExpandCustomerRouteId = cpr.getSingleChoiceKey();
                    mExpandCustomerRouteName = cpr.getSingleChoiceValue();
                    break;
                case "map":
                    // The map value is read from getValues() and split on the comma: part 0
                    // becomes LNG and part 1 LAT.
                    String lnglat = cpr.getValues().getAsString(cpr.getFieldName());

                    if (!TextUtils.isEmpty(lnglat)) {
                        customer.setLNG(lnglat.split(",")[0]);
                        customer.setLAT(lnglat.split(",")[1]);
                        if (mLastAccuracy >=0) {
                            customer.setAccuracy(String.valueOf(mLastAccuracy));

                        }
                    }
                    break;
                // Picture fields other than CustormerImage are skipped with continue, so their
                // values are not part of the saved state.
                case "pic":
                    if (!cpr.getFieldName().equals("CustormerImage")) continue;
                    List<PhotoPanelEntity> picFilesPaths = cpr.getHadTakedPhotos();

                    // The first photo's save path becomes the field value; with no photos the
                    // value is empty.
                    if (picFilesPaths.size() > 0) {
                        String tempNewPath = picFilesPaths.get(0).getOriginalPath4save();

                        String oldPath = null;
                        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && mCustomerDetail != null) {
                            oldPath = mCustomerDetail.getValues().getAsString(cpr.getFieldName());

                            if (!TextUtils.valueOfNoNull(tempNewPath).equals(oldPath)) {
                                autoSaved.addAll(picFilesPaths);
                            }
                        } else {
                            autoSaved.addAll(picFilesPaths);
                        }
                        customer.setValue(cpr.getFieldName(), picFilesPaths.get(0).getOriginalPath4save());
                    } else {
                        customer.setValue(cpr.getFieldName(), "");
                    }
                    break;
                default:
                    customer.setValue(cpr.getFieldName(), cpr.getHadInputValue());


            }
        }

        return customer;
    }

    /**
     * Runs save2DB in one database transaction and then chooses where to go. With the disable flag
     * set, or with the checkbox off, it returns RESULT_OK and finishes; with the checkbox on it
     * opens the visit for the saved customer. Any exception, including one thrown inside save2DB,
     * is shown in a message box and logged, and the activity stays open.
     */
    public void onSave() {

        try {
            CustomerEntity customer = DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, CustomerEntity>() {
                @Override
                public CustomerEntity runInTransaction(Void... voids) throws Exception {
                    return save2DB();
                }
            }, new Void[0]);

            if (BundleHelper.getArgs(CustomerDynamicAddActivity.this).getBoolean(EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT)) {

                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                if (ckbSaveVisit.isChecked()) {
                    // A missing customer or TID stops here without finishing.
                    if (customer == null || TextUtils.isEmpty(customer.getTID())) return;

                    onSave_afterSaveThenVisit(customer);
                } else {


                    setResult(RESULT_OK, getIntent());
                    finish();
                }

            }

        }catch (Exception ex) {
            MessageUtils.showOkMessageBox(this, getString(R.string.info_AbnormalUnknown), ex.getMessage());
            LogEx.e("onPositiveListener", ex);
        }
    }


    /**
     * Entry of the save pipeline: refuses with no field configs, refuses edits while a sync
     * download runs, and lists missing or invalid fields from onSave_CheckIsHadError. Edits then
     * go to the confirm dialog, first through the online channel check when the tenant setting
     * asks for it; new customers are checked online for duplicates when a network is available and
     * go straight to the dialog offline.
     */
    private void onSaveClick() {
        if (mCPREntityList.isEmpty())
            return;

        if (mCustomerAddOrEditMode != CustomerAddOrEditMode.AddMode) {
            if (SyncTaskManager.isHadDownloadingTask()) {
                MessageUtils.showOkMessageBox(this
                        , R.string.title_can_not_do_while_downloading
                        , R.string.info_can_not_do_while_downloading);
                return;
            }
        }

        String errorMessage = onSave_CheckIsHadError();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(errorMessage)) {
            MessageUtils.showOkMessageBox(this, getString(R.string.info_RequiredFieldsNotFilled), errorMessage);
            return;
        }

        // Disabled while the path is chosen; each branch enables it again, and in the
        // channel-check branch that happens inside the onSuccess callback.
        getView(R.id.btnRight).setEnabled(false);

        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode) {
            if (CM01_LesseeCM.isCustomerEditChannelNeedRecordBuNoAdult()) {
                onSave_CheckChannelOnline(()->{
                    onSave_ShowSaveConfirmDialog();
                    getView(R.id.btnRight).setEnabled(true);
                });
            } else {
                onSave_ShowSaveConfirmDialog();
                getView(R.id.btnRight).setEnabled(true);
            }
        } else {

            if (!NetUtils.checkNetworkIsAvailable(getApplicationContext())) {
                onSave_ShowSaveConfirmDialog();
                getView(R.id.btnRight).setEnabled(true);
            } else {
                // The button is enabled again right after the check is started, not when its
                // result arrives.
                onSave_CheckOnline();
                getView(R.id.btnRight).setEnabled(true);
            }
        }

    }

    /**
     * Runs onSuccess directly when there is no channel field, or when the channel equals
     * mOldChannel, which also clears mMS317_SubmitType. Otherwise it calls
     * BaseData.Customer.ChannelCheck for this customer: code "03" shows the server message and
     * stops, any other code is stored in mMS317_SubmitType for save2DB and onSuccess runs. Call
     * errors show a message box; exceptions while setting up are only logged.
     */
    private void onSave_CheckChannelOnline(Runnable onSuccess)
    {
        try {
            if (mCustomerCPREntityChannel == null) {
                onSuccess.run();
            } else {
                if (Objects.equals(mCustomerCPREntityChannel.getHadInputValue(), mOldChannel)) {
                    mMS317_SubmitType = null;
                    onSuccess.run();
                } else {
                    new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>().setActionName("BaseData.Customer.ChannelCheck")
                            .addRequestParams("CustomerID", mCustomerDetail.getTID())
                            .setOnError(error -> {
                                MessageUtils.showErrorMessageBox(CustomerDynamicAddActivity.this
                                                , ""
                                                , error.getMessage()

                                        , false);
                            }).setOnSuccess(response->{
                                LogEx.i("onSave_CheckChannelOnline", response.OriginalResponseString);
                                // Data is cast to CheckCustomerResponse, matching the
                                // CheckRepeatChild type passed to requestAsyncWithDialog.
                                if ("03".equals(((CheckCustomerResponse) response.Data).Code)) {
                                    MessageUtils.showOkMessageBox(getContext(),"不允许修改", ((CheckCustomerResponse) response.Data).ResultMsg);
                                } else {
                                    mMS317_SubmitType = ((CheckCustomerResponse) response.Data).Code;
                                    onSuccess.run();
                                }
                            }).requestAsyncWithDialog(CustomerDynamicAddActivity.this, CheckRepeatChild.class,"在线检查渠道中");

                }
            }
        }catch (Exception ex) {
            LogEx.w("onSave_CheckChannelOnline", "出现未知异常", ex);
            return;
        }

    }

    /**
     * Returns the labels of fields that fail validation, one per line, or an empty string when all
     * pass. Each field is checked only when it may be changed in this mode, except XZQY fields,
     * which are always checked. Blank required fields are reported and skip the rules, blank
     * optional fields skip them silently, and filled fields then run the rules from
     * getContentControl2json.
     */
    private String onSave_CheckIsHadError() {
        StringBuilder errorMessage  = new StringBuilder();
        try{

            //先验证图片
            if (mCustomerCPREntityPicList != null && "1".equals(mCustomerCPREntityPicList.getIsRequiredFill())) {

                //必填项目
                if(mPicList.size()>0&&TextUtils.isEmpty(mPicList.get(0).getPhotoURL())){
                    errorMessage.append(mCustomerCPREntityPicList.getLableText());
                    errorMessage.append("\n");
                }
            }


            for(CM11_BasiceDataConfigEntity cpr: mCPREntityList) {
                boolean enableXZQYCheck = cpr.getCtlTypeKey().equals("XZQY");
                if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                    if ((!cpr.getIsCanBeAddApp()) && !enableXZQYCheck) {
                        continue;
                    }
                } else {
                    if ((!cpr.getIsCanBeEditedApp()) && !enableXZQYCheck) {
                        continue;
                    }
                }

                String val;
                if (cpr.getCtlTypeKey().equals("pic")) {
                    List<PhotoPanelEntity> picFileList = cpr.getHadTakedPhotos();

                    if (picFileList.size() > 0) {

                        // A picture field is judged by the original path of its first photo.
                        val = picFileList.get(0).getOriginalPath();

                    } else {
                        val = "";
                    }
                } else {
                    val = TextUtils.valueOfNoNull(cpr.getHadInputValue());
                }
                if("1".equals(cpr.getIsRequiredFill())){ //必填项目

                    if(TextUtils.isEmptyOrOnlyWhiteSpace(val)){
                        errorMessage.append(cpr.getLableText());
                        errorMessage.append("\n");
                        continue;
                    }
                }else{ //非必填项目 已填则检查填写是否规范
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(val)){
                        continue;
                    }
                }

                // Rule names map to values; unknown names fall through the switch and are ignored.
                Map<String,String> map = cpr.getContentControl2json();


                // Every non-blank rule applies, so one field can add several lines.
                for(Map.Entry<String,String> entry : map.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if(TextUtils.isEmptyOrOnlyWhiteSpace(value)){
                        continue;
                    }

                    switch (key){
                        case "regex":
                            try {
                                // matches() requires the whole value to match the pattern; an
                                // invalid pattern is reported as a configuration error for that
                                // field instead of aborting validation.
                                Pattern pattern = Pattern.compile(value);
                                Matcher matcher = pattern.matcher(val);
                                boolean ba = matcher.matches();
                                if (!ba) {
                                    errorMessage.append(cpr.getLableText());
                                    errorMessage.append("不规范");
                                    errorMessage.append("\n");
                                }
                            }
                            catch (PatternSyntaxException pex)
                            {
                                LogEx.e(mActivity.getClass().getSimpleName(), pex);
                                {
                                    errorMessage.append(cpr.getLableText());
                                    errorMessage.append("后台配置的正则表达式不正确");
                                    errorMessage.append("\n");
                                }
                            }
                            break;
                        case "maxLength":
                            // Length rules compare character counts, with 0 as the obj2int default
                            // for the rule value; example: maxLength "5" rejects "abcdef" with 6
                            // characters.
                            if(TextUtils.valueOfNoNull(val).length()>Utils.obj2int(value,0)){
                                errorMessage.append(cpr.getLableText());
                                errorMessage.append("超过最大长度值：");
                                errorMessage.append(Utils.obj2int(value,0));
                                errorMessage.append("\n");
                            }
                            break;
                        case "minLength":
                            if(TextUtils.valueOfNoNull(val).length()<Utils.obj2int(value,0)){
                                errorMessage.append(cpr.getLableText());
                                errorMessage.append("未达到最小字符长度:");
                                errorMessage.append(Utils.obj2int(value,0));
                                errorMessage.append("\n");
                            }
                            break;
                        case "maxValue":
                            // Value rules convert the input with obj2int as well, using the
                            // default 0, so for example minValue "1" rejects a non-numeric input.
                            if(Utils.obj2int(val,0)>Utils.obj2int(value,0)){
                                errorMessage.append(cpr.getLableText());
                                errorMessage.append("超过最大值:");
                                errorMessage.append(Utils.obj2int(value,0));
                                errorMessage.append("\n");
                            }
                            break;
                        case "minValue":
                            if(Utils.obj2int(val,0)<Utils.obj2int(value,0)){
                                errorMessage.append(cpr.getLableText());
                                errorMessage.append("未满足最小值:");
                                errorMessage.append(Utils.obj2int(value,0));
                                errorMessage.append("\n");
                            }
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An unexpected exception is turned into one more error line so saving is still
            // blocked.
            errorMessage.append("出现未知异常:");
            errorMessage.append(ex.getMessage());
            errorMessage.append("\n");
            LogEx.e(mActivity.getClass().getSimpleName(), ex);
        }
        // The final newline is cut by taking the text up to the last "\n"; for example
        // "Name\nPhone\n" becomes "Name\nPhone".
        return TextUtils.isEmptyOrOnlyWhiteSpace(errorMessage.toString())
                ? ""
                : errorMessage.substring(0,errorMessage.lastIndexOf("\n"));
    }

    /**
     * Payload of both online checks: Code selects the outcome and ResultMsg holds the text shown
     * to the user.
     */
    public static class CheckCustomerResponse {
        public String Code;
        public String ResultMsg;
    }
    /**
     * Binds CheckCustomerResponse as the Data type of the async response for both the duplicate
     * check and the channel check.
     */
    public static class CheckRepeatChild extends AsyncBaseEntity<CheckCustomerResponse> {
    }
    /**
     * Sends the form from invokeAsync_getAsyncParams to BaseData.Customer.RepeatCheckDynamic with
     * a waiting message. A null response, an error result or missing Data shows a toast and stops;
     * Code 300 shows the server message and blocks saving; any other code opens the confirm
     * dialog, and a code obj2int cannot convert counts as its default 0.
     */
    public void onSave_CheckOnline() {
        new AsyncGetInterface<CheckRepeatChild>(this,
                "BaseData.Customer.RepeatCheckDynamic",
                 invokeAsync_getAsyncParams(),
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CheckRepeatChild>() {

                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable CheckRepeatChild response) {
                        if (response == null)
                        {
                            ToastEx.makeTextAndShowLong(getString(R.string.info_CheckStoresFailure));
                            LogEx.w(mActivity.getClass().getSimpleName(), "onAsyncGetInterfaceCompleted=", "object==null大概率网络异常");
                            return;
                        }

                        if (response.isResultHadError() || response.Data == null) {
                            ToastEx.makeTextAndShowLong(response.Message);
                            LogEx.w(mActivity.getClass().getSimpleName(), "onAsyncGetInterfaceCompleted=", response.Message, response.ResultCode);
                            return;
                        }
                        LogEx.d(mActivity.getClass().getSimpleName(), "onAsyncGetInterfaceCompleted=", JsonUtils.toJson(response));
                        int code = Utils.obj2int(response.Data.Code,0);
                        if(code == 300)
                        {
                            ToastEx.makeTextAndShowLong(response.Data.ResultMsg);
                            return;
                        }

                        onSave_ShowSaveConfirmDialog();

                    }
                },
                CheckRepeatChild.class)
                .setDialogMessage(getString(R.string.info_IsTesting))
                .execute();
    }

    /**
     * Asks for confirmation; No only dismisses. On Yes in add mode,
     * OtherSysCustomersManager.bindCustomer receives the external id and entity, mNewCustomerTid
     * and a callback that runs onSave; when it returns true this handler returns without saving
     * itself. Otherwise, and always in edit mode, onSave runs directly.
     */
    private void onSave_ShowSaveConfirmDialog() {
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_save, net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode
                    && OtherSysCustomersManager.bindCustomer(mContext, mOtherSysCustomerId, mOtherSysCustomerEntity,mNewCustomerTid, ()-> onSave()))
                {
                    return;
                }
                onSave();
            }
        });
    }

    /**
     * Opens the work steps for the saved customer instead of only closing. Nothing happens without
     * a work template; when MyWorkFragment reports unfinished work for that template an error is
     * shown and the activity stays open. Otherwise the logged-in person becomes the only
     * PersonInCharge and WorkStepManagerActivity starts with the same launch args before this
     * activity finishes with RESULT_OK.
     */
    private void onSave_afterSaveThenVisit(CustomerEntity customer) {
        MS137_WorkTemplateEntity entity = getMS137_WorkTemplateEntity();

        if (entity == null) return;
        if (MyWorkFragment.haveUnWorkTemplate(entity.getTID())) {
            MessageUtils.showErrorMessageBox(CustomerDynamicAddActivity.this
                    ,TextUtils.getString(R.string.h1205)
                    , VSfaI18N.getGlobalReplacedString(R.string.info_workUnFinishedCanNotVisit, entity.getWorkTemplateName())
                    , true);
            return;
        }
        customer.PersonInCharge = new String[]{VSfaConfig.getLastLoginEntity().getPersonName()};

        Bundle args = BundleHelper.getArgs(this);

        WorkStepManagerActivity.start(mContext, args, entity.getTID(), customer);
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Writes the customer and all its relation rows; it runs inside the transaction opened by
     * onSave and throws on failure. Every row written is queued under actionTaskTransactionId, and
     * that id is handed to the upload services at the end. Fields the user may not set in this
     * mode are skipped unless save2DB_isCanForceSave accepts them.
     */
    private CustomerEntity save2DB() throws Exception {
        CustomerEntity customer = save_getCustomerEntity();
        // Relation rows use this id as their customer key.
        String oldCustomerTID           = customer.getTID();
        String actionTaskTransactionId  = RandomUtils.getRrandomUUID();

        // Index 0 of mPicList becomes the main image, which is why the set-as-default menu item
        // moves a picture to index 0; a placeholder there gives an empty URL.
        customer.setCustormerImage(mPicList.get(0).getPhotoURL());

        List<PhotoPanelEntity> picFilesPaths = new ArrayList<>();

        // Collected from the ORG field and used for the org relation rows after the loop.
        String mBusinessOrgID = null;

        List<KeyValueEntity> selectJXS = null;
        List<CM11_BasiceDataConfigEntity> customerCPREntityList = mCPREntityList;
        for (CM11_BasiceDataConfigEntity cpr : customerCPREntityList) {
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                if ((!cpr.getIsCanBeAddApp()) && !save2DB_isCanForceSave(cpr)) {
                    continue;
                }
            } else {
                if ((!cpr.getIsCanBeEditedApp()) && !save2DB_isCanForceSave(cpr)) {
                    continue;
                }
            }

            switch (cpr.getCtlTypeKey()) {
                case "ORG":
                    mBusinessOrgID = cpr.getHadInputValue();
                    break;
            // In edit mode the photos are queued for upload only when the first photo's save path
            // differs from the stored column value; for example stored "a.jpg" and a first photo
            // "a.jpg" queue nothing, while add mode queues every photo.
            case "pic":
                if (!cpr.getFieldName().equals("CustormerImage")) continue;

                List<PhotoPanelEntity> takedPhotos = cpr.getHadTakedPhotos();

                if (takedPhotos.size() > 0) {
                    String tempNewPath = takedPhotos.get(0).getOriginalPath4save();

                    String oldPath = null;
                    if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && mCustomerDetail != null) {
                        oldPath = mCustomerDetail.getValues().getAsString(cpr.getFieldName());

                        if (!TextUtils.valueOfNoNull(tempNewPath).equals(oldPath)) {
                            picFilesPaths.addAll(takedPhotos);
                        }
                    } else {
                        picFilesPaths.addAll(takedPhotos);
                    }
                    customer.setValue(cpr.getFieldName(), takedPhotos.get(0).getOriginalPath4save());
                } else {
                    customer.setValue(cpr.getFieldName(), "");
                }
                break;
            // Channel saving depends on mode and tenant settings. New customers take the chosen
            // channel. With isCustomerEditChannelNeedRecordBuNoAdult, the channel is written and
            // queued directly only when the check returned "02", while a change record is saved in
            // every case; with isCustomerEditChannelNeedAdult the old channel stays and the new
            // one goes into a change record; otherwise the new channel is written directly.
            case "CusQD":
                String channelID = cpr.getHadInputValue();
                if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                    customer.setValue(cpr.getFieldName(), channelID);
                } else {
                    if (CM01_LesseeCM.isCustomerEditChannelNeedRecordBuNoAdult()) {
                        if ("02".equals(mMS317_SubmitType)) {
                            customer.setValue(cpr.getFieldName(), channelID);
                            // ?1 binds the TID and ?2 the channel, matching the array order.
                            DBHelper.execSQLByArgs("update MS07_Customer set Channel=?2 where tid=?1", new Object[]{customer.getTID(), channelID});
                            SyncTaskManager.createUploadData(actionTaskTransactionId
                                    , "MS07_Customer"
                                    , customer.getTID());
                        }
                        MS317_CustomerChannelModifyEntity.DAO.saveAndUploadNoAdult(actionTaskTransactionId
                                , oldCustomerTID
                                , mOldChannel
                                , channelID
                                , mMS317_SubmitType);
                    } else if (CM01_LesseeCM.isCustomerEditChannelNeedAdult()) {
                        customer.setValue(cpr.getFieldName(), mOldChannel);
                        MS317_CustomerChannelModifyEntity.DAO.saveAndUpload(actionTaskTransactionId
                                , oldCustomerTID
                                , mOldChannel
                                , channelID);
                    } else {
                        customer.setValue(cpr.getFieldName(), channelID);
                    }

                }
                break;
            case "CusRouteSingle":
            case "CusRoute":
                saveRouteCustomer(actionTaskTransactionId, oldCustomerTID, cpr);
                break;
            case "CusJXS":
                // In JML builds the dealer field holds one value, so the selection is a single key
                // with its display text; other builds take the multi-choice list. The result also
                // feeds saveCustomerOrg1_getFinalOrgTid.
                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML) {
                    selectJXS = new ArrayList<>(Collections.singletonList(new KeyValueEntity(cpr.getHadInputValue(), cpr.getInputValueForShow())));
                } else {
                    selectJXS = cpr.getMultiChoiceKeyValueEntity();
                }

                saveCustomerDealer(actionTaskTransactionId, oldCustomerTID, cpr, selectJXS);
                break;
            case "map":
                // Same "lng,lat" split as in invokeAsync_getAsyncParams, written into the LNG and
                // LAT values of the entity.
                if (cpr.getHadInputOrChoiceValues().size() > 0) {
                    String mLngLat = cpr.getHadInputOrChoiceValues().get(0);
                    if (!TextUtils.isEmpty(mLngLat)) {
                        String[] mLngLatSet = mLngLat.split(",");
                        if (mLngLatSet.length > 1) {
                            customer.setValue("LNG", mLngLatSet[0]);
                            customer.setValue("LAT", mLngLatSet[1]);
                            if (mLastAccuracy >=0) {
                                customer.setAccuracy(String.valueOf(mLastAccuracy));

                            }
                        }
                    }
                }
                break;
            default:
                customer.setValue(cpr.getFieldName(), cpr.getHadInputValue());
        }
        }
        // Group and org relations are written for MAIN and again for SECOND when dual server mode
        // is on; selectJXS is null here when no dealer field was processed.
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            saveCustomerGroup(actionTaskTransactionId, oldCustomerTID, customer,"MAIN");
            if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                saveCustomerGroup(actionTaskTransactionId, oldCustomerTID, customer,"SECOND");
            }
            saveCustomer_User(actionTaskTransactionId, oldCustomerTID);
            saveCustomerOrgWhenOnAdd(actionTaskTransactionId, oldCustomerTID, mBusinessOrgID, "MAIN",selectJXS);
            if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                saveCustomerOrgWhenOnAdd(actionTaskTransactionId, oldCustomerTID, mBusinessOrgID, "SECOND",selectJXS);
            }
            saveWareHouseEntity(actionTaskTransactionId, oldCustomerTID, customer.getCustomerName());
            MS170_CustomerDimEntity.DAO.saveCustomerDim(actionTaskTransactionId,oldCustomerTID);
            // The customer row is saved after its relation rows, all in the same transaction.
            mCusomerDao.save(customer);
            CustomerDynamicAddActivityOpenHelper.setLastAddedNewCustomerTimestamp(InnerClock.getCurrentTimeMillis());
            SyncTaskManager.createUploadData(actionTaskTransactionId, "MS07_Customer", customer.getTID());

            new CustomerTodayAddedStateManager(this).putCutomerId(customer.getTID());
        } else {
            // In edit mode the org link is touched only when an org was chosen.
            if (!TextUtils.isEmpty(mBusinessOrgID)) {
                saveCustomerOrgWhenOnEdit(actionTaskTransactionId, oldCustomerTID, mBusinessOrgID, "MAIN");
                if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
                    saveCustomerOrgWhenOnEdit(actionTaskTransactionId, oldCustomerTID, mBusinessOrgID, "SECOND");
                }
            }
            // With audit required the customer row itself is not saved; only the converted MS265
            // record is stored and queued.
            if (CM01_LesseeCM.isCustomerEditNeedAdult()) {//编辑需要审核时，存入审核表并上传
                MS265_CustomerAuditApplyEntity entity4customerAudit =  MS265_CustomerAuditApplyEntity.DAO.convertFromMs07(customer);
                new MS265_CustomerAuditApplyEntity.DAO(mContext).save(entity4customerAudit);
                SyncTaskManager.createUploadData(actionTaskTransactionId, "MS265_CustomerAuditApply", entity4customerAudit.getTID());
            }
            else{
                mCusomerDao.save(customer);
                SyncTaskManager.createUploadData(actionTaskTransactionId, "MS07_Customer", customer.getTID());
            }
        }
        LogEx.i("新增或编辑门店保存", customer.getCustomerName(), customer.getTID());

        // Images are written after the customer rows and linked by the same customer id.
        saveCustomerImage(actionTaskTransactionId, oldCustomerTID, picFilesPaths);

        // The upload tag is CustomerAdd in add mode and Customer in edit mode, with the shared
        // transaction id.
        SyncService.startUploadDataService(this, mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode ? "CustomerAdd" : "Customer", actionTaskTransactionId);

        ToastEx.show(R.string.info_save_success);

        return customer;
    }

    /**
     * Fields saved even when the mode forbids the user to change them: the Address field and the
     * map and XZQY controls, which the location callback fills.
     */
    private boolean save2DB_isCanForceSave(CM11_BasiceDataConfigEntity cpr) {
        if ("Address".equals(cpr.getFieldName())) {
            return true;
        }
        switch (cpr.getCtlTypeKey()) {
            case "map":
            case "XZQY":
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps RS37_Dealer_Cus rows in line with the selected dealers, each change queued for upload.
     * Add mode inserts one row per selected dealer. Edit mode compares the linked ids in the
     * database with the selection, marks removed links deleted by their row TID and inserts new
     * ones; a null or empty selection removes every link. Nothing is written when the field may
     * not be changed in this mode.
     */
    private void saveCustomerDealer(String actionTaskTransactionId
                                  , String customerID
                                  , CM11_BasiceDataConfigEntity cpr
                                  , List<KeyValueEntity> selectJXS) {

        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {

            if (!cpr.getIsCanBeAddApp()) return;

            if(selectJXS!=null && selectJXS.size()>0){
                for (KeyValueEntity keyValueEntity : selectJXS) {
                    String dealerID = keyValueEntity.getKey();
                    String tid = RandomUtils.getRrandomUUID();
                    DBHelper.execSQLByArgs(R.string.sql_Insert_RS37_Dealer_Cus, new Object[]{tid, dealerID, customerID});
                    SyncTaskManager.createUploadData(actionTaskTransactionId
                            , "RS37_Dealer_Cus"
                            , tid);
                }
            }
        } else  {
            if (!cpr.getIsCanBeEditedApp()) return;
            List<String> dealerIdDb = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id, new Object[]{customerID}));
            if (selectJXS != null && selectJXS.size()>0) {
                // 先计算要删除的 ，selectJXS没有 dealerIdDb有
                List<String> deleteList = new ArrayList<>();
                // Example: linked [A, B] and selected [B, C] give deleteList [A] and insertList
                // [C], leaving B untouched.
                for (String itemDb : dealerIdDb) {
                    boolean isStillSelected = false;
                    for (KeyValueEntity item : selectJXS) {
                        if (TextUtils.valueOfNoNull(itemDb).equals(item.getKey())) {
                            isStillSelected = true;
                            break;
                        }
                    }
                    if (!isStillSelected) {
                        deleteList.add(itemDb);
                    }
                }

                // 再计算要新增的，selectJXS有dealerIdDb没有
                List<String> insertList = new ArrayList<>();
                for (KeyValueEntity itemAddDealer : selectJXS) {
                    boolean isAlreadyLinked = false;
                    isAlreadyLinked = dealerIdDb.contains(itemAddDealer.getKey());
                    if (!isAlreadyLinked) {
                        insertList.add(itemAddDealer.getKey());
                    }
                }
                // 删除logic
                for (String dealerId : deleteList) {
                    // A link whose row TID cannot be found is logged and skipped.
                    String deleteTid = CustomerEntity.CustomerDao.getRSDealerCustomerID(customerID, dealerId);
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(deleteTid)){
                        LogEx.w("修改客户","要删除的经销商居然找不到,无法正常删除RS37的关系数据","customerId=", customerID,"toDeleteDealId=",dealerId);
                        continue;
                    }
                    DBHelper.execSQLByArgs(R.string.sql_update_RS37_Dealer_Cus_delete_by_tid, new Object[]{deleteTid});
                    SyncTaskManager.createUploadData(actionTaskTransactionId, "RS37_Dealer_Cus", deleteTid);
                }
                // 增加logic
                for (String addDealerId : insertList) {
                    String tid = RandomUtils.getRrandomUUID();
                    DBHelper.execSQLByArgs(R.string.sql_Insert_RS37_Dealer_Cus, new Object[]{tid, addDealerId, customerID});
                    SyncTaskManager.createUploadData(actionTaskTransactionId, "RS37_Dealer_Cus", tid);
                }

            } else {
                // With no selection, every linked dealer is removed in the same way.
                for (String dealerId : dealerIdDb) {
                    String deleteTid = CustomerEntity.CustomerDao.getRSDealerCustomerID(customerID, dealerId);
                    DBHelper.execSQLByArgs(R.string.sql_update_RS37_Dealer_Cus_delete_by_tid, new Object[]{ deleteTid });
                    SyncTaskManager.createUploadData(actionTaskTransactionId, "RS37_Dealer_Cus",deleteTid);
                }
            }
        }
    }

    /**
     * Inserts one RS09 row for each group type "01" to "05" from the map built for the new
     * customer and server type; a type missing from the map passes a null group id.
     */
    private void saveCustomerGroup(String actionTaskTransactionId, String mCustomerTid, CustomerEntity customerEntity,String serverType) {
        Map<String, String> groupMaps = MS08_CustomerGroupEntity.DAO.getCustomerGroupTypeAndIdMap4AddNew(customerEntity,serverType);

        saveCustomerGroup_insertGroupById(actionTaskTransactionId, mCustomerTid, groupMaps.get("01"),serverType);
        saveCustomerGroup_insertGroupById(actionTaskTransactionId, mCustomerTid, groupMaps.get("02"),serverType);
        saveCustomerGroup_insertGroupById(actionTaskTransactionId, mCustomerTid, groupMaps.get("03"),serverType);
        saveCustomerGroup_insertGroupById(actionTaskTransactionId, mCustomerTid, groupMaps.get("04"),serverType);
        saveCustomerGroup_insertGroupById(actionTaskTransactionId, mCustomerTid, groupMaps.get("05"),serverType);

    }

    /**
     * Inserts one customer-group row with a fresh TID and queues it for upload.
     */
    private void saveCustomerGroup_insertGroupById(String actionTaskTransactionId, String mCustomerTid, String groupId,String serverType) {
        String tid = RandomUtils.getRrandomUUID();

        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerGroupRs, new Object[]{tid, mCustomerTid, groupId, serverType});
        SyncTaskManager.createUploadData(actionTaskTransactionId, "RS09_Customer_CustomerGroup", tid);
    }

    /**
     * Saves grid pictures and deleted pictures and queues files for upload. Entries without a URL
     * are skipped; entries without a TID are new, so they get a TID, the customer id and IsDelete
     * 0, and their path is queued as a file. Every real entry gets a Sequence from its grid
     * position starting at 1 and is saved and queued. The image upload starts only when at least
     * one path was collected.
     */
    private void saveCustomerImage(String actionTaskTransactionId, String customerTid, List<PhotoPanelEntity> picFilesPaths) throws FileNotFoundException {
        // 需要上传的图片文件路径
        ArrayList<String> uploadPathNames = new ArrayList<>();

            for (int i = 0; i < mPicList.size(); i++)
            {
                TS25_CustomerPicEntity imgInfoEntity = mPicList.get(i);

                if (TextUtils.isEmpty(imgInfoEntity.getPhotoURL()))
                {

                    continue;
                }
                if (TextUtils.isEmpty(mPicList.get(i).getTID())) {
                    imgInfoEntity.setTID(RandomUtils.getRrandomUUID());
                    imgInfoEntity.setCustomerID(customerTid);
                    imgInfoEntity.setIsDelete("0");

                    uploadPathNames.add(imgInfoEntity.getPhotoURL());
                }
                // Example: grid [a, b, _] saves a with Sequence 1 and b with Sequence 2; the
                // placeholder is skipped.
                imgInfoEntity.setSequence(String.valueOf(i + 1));
                mCustomerPicDao.save(imgInfoEntity);

                SyncTaskManager.createUploadData(actionTaskTransactionId, "TS25_CustomerPic", imgInfoEntity.getTID());

            }
            // Deleted stored pictures are saved with their IsDelete 1 so the deletion reaches the
            // server.
            for (int j = 0; j < mDeletedExistPicList.size(); j++) {
                TS25_CustomerPicEntity imgInfoEntity = mDeletedExistPicList.get(j);
                mCustomerPicDao.save(imgInfoEntity);
                SyncTaskManager.createUploadData(actionTaskTransactionId, "TS25_CustomerPic", imgInfoEntity.getTID());
            }

        for (PhotoPanelEntity item: picFilesPaths) {
            uploadPathNames.add(item.getOriginalPath4save());
        }
            if (uploadPathNames.size() > 0) {
                SyncTaskManager.createUploadImage(actionTaskTransactionId, uploadPathNames);
                SyncService.startUploadImageService(this, "CustomerAdd_photo",actionTaskTransactionId);
            }
    }

    /**
     * Picks the org for a new customer's RS08 row. For MAIN in JML builds, when the first selected
     * dealer is one of the downloaded nearby dealers and has a non-blank OrgID, that org wins;
     * otherwise the user's ORG choice is used, and the login org when that is blank. SECOND always
     * uses the login org for the second server.
     */
    private String saveCustomerOrg1_getFinalOrgTid(String mBusinessOrgID,String serverType, List<KeyValueEntity> selectJXS) {
        String orgTid = null;


        if ("MAIN".equals(serverType)) {

            boolean isGetOrgIdFinish = false;
            // The do-while(false) block lets each missing precondition leave with break and fall
            // through to the fallback below.
            do {

                if (!(BuildConfig.IS_DEV_FOR_JMLMP|| BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML)) break;

                if (mDownloadedNearbyDealerInfoList == null || mDownloadedNearbyDealerInfoList.size() == 0) break;


                if (selectJXS == null || selectJXS.size() == 0) break;

                String userSelectJXSTid = selectJXS.get(0).getKey();

                for (DownloadedNearbyDealerInfoState.DownloadedNearbyDealerInfo dealerItem : mDownloadedNearbyDealerInfoList) {
                    if (dealerItem.getDealerID().equals(userSelectJXSTid)) {

                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(dealerItem.OrgID)) {

                            isGetOrgIdFinish = true;
                            orgTid = dealerItem.OrgID;

                            LogEx.d("最终架构有变化", "用户选择的经销商是附近经销商时,门店组织架构将保持和该经销商的一致."
                                    ,"最终架构ID=", orgTid
                                    , JsonUtils.toJson(dealerItem)
                                    , "userSelectJXSTid=", userSelectJXSTid
                                    , "selectJXS.size=", selectJXS.size()
                                    , "DownloadedDealerListSize=", mDownloadedNearbyDealerInfoList.size()
                                    , "userSelectedOrgId="     , mBusinessOrgID);
                        }
                        // The search stops at the first dealer with a matching id, even when its
                        // OrgID is blank, which then falls back.
                        break;
                    }
                }
            } while (false);

            if (isGetOrgIdFinish == false) {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mBusinessOrgID)) {
                    orgTid = mBusinessOrgID;
                    LogEx.d("最终架构以用户选择的为准", "userSelectedOrgId=", mBusinessOrgID);
                } else {
                    orgTid = VSfaConfig.getLastLoginEntity().getOrgID();
                    LogEx.d("最终架构以当前帐号的为准", "orgID=", orgTid);
                }
            }
        } else {
            orgTid = VSfaConfig.getLastLoginEntity().getOrgID4SecondServer();
            LogEx.d("最终架构以当前帐号的为准", "orgID4SecondServer=", orgTid);
        }
        return orgTid;
    }

    /**
     * Inserts a new RS08 row for the customer, server type and the org chosen by
     * saveCustomerOrg1_getFinalOrgTid, passing null values as empty strings.
     */
    private void saveCustomerOrgWhenOnAdd(String actionTaskTransactionId, String customerTid, String mBusinessOrgID,String serverType, List<KeyValueEntity> selectJXS) {
        String tid = RandomUtils.getRrandomUUID();
        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs, new Object[]{TextUtils.valueOfNoNull(tid), TextUtils.valueOfNoNull(customerTid), TextUtils.valueOfNoNull(saveCustomerOrg1_getFinalOrgTid(mBusinessOrgID,serverType, selectJXS)),TextUtils.valueOfNoNull(serverType)});
        SyncTaskManager.createUploadData(actionTaskTransactionId, "RS08_Org_Customer", tid);
    }

    /**
     * Updates the existing RS08 row for this customer and server type, or inserts one when none is
     * found. The TID queued for upload is the found or newly made one, so an update is uploaded
     * under the existing row.
     */
    private void saveCustomerOrgWhenOnEdit(String actionTaskTransactionId, String customerTid, String mBusinessOrgID,String serverType) {
        String tid = TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_get_customer_org_by_customer_id_v201126, new String[]{customerTid, serverType}));
        if (TextUtils.isEmpty(tid)) {
            tid = RandomUtils.getRrandomUUID();
            DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs, new Object[]{TextUtils.valueOfNoNull(tid), TextUtils.valueOfNoNull(customerTid), TextUtils.valueOfNoNull(mBusinessOrgID),TextUtils.valueOfNoNull(serverType)});
        } else {
            DBHelper.execSQLByArgs(R.string.sql_update_RS08_OrgID, new Object[]{mBusinessOrgID, customerTid, serverType});
        }
        SyncTaskManager.createUploadData(actionTaskTransactionId, "RS08_Org_Customer", tid);
    }

    /**
     * Links the new customer to the logged-in account with one RS07 row and queues it.
     */
    private void saveCustomer_User(String actionTaskTransactionId, String customerTid) {
        String tid = RandomUtils.getRrandomUUID();

        DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerAccountRs, new Object[]{tid, customerTid, VSfaConfig.getLastLoginEntity().getAccountID()});
        SyncTaskManager.createUploadData(actionTaskTransactionId, "RS07_Customer_User",tid);
    }

    /**
     * Adds a new customer to the chosen route and renumbers the route. Edit mode and an empty
     * route id do nothing. Only the new link is queued for upload, although every entry of the
     * route is saved with its new order.
     */
    private void saveRouteCustomer(String actionTaskTransactionId, String mCustomerTid, CM11_BasiceDataConfigEntity cpr) throws Exception {
        if (mCustomerAddOrEditMode != CustomerAddOrEditMode.AddMode) return;

        String selectRouteId = cpr.getHadInputValue();

        if (TextUtils.isEmptyOrOnlyWhiteSpace(selectRouteId))
            return;


        RS14_Route_Customer_Entity mRS14_Route_Customer_Entity = saveRouteCustomer_addCustomerToSelectRoute(selectRouteId, mCustomerTid);
        RS14_Route_Customer_Entity.Dao RS14Dao = new RS14_Route_Customer_Entity.Dao(this);
        List<RS14_Route_Customer_Entity> oldRoutes = RS14Dao.getRS14List(selectRouteId);
        List<MS20_Route_Entity> todyRoutes = new MS20_Route_Entity.Dao(this).getRouteList();
        // If the route is not the first in the route list the customer goes at the end; otherwise
        // at the index from saveRouteCustomer_getCountNow, or at the end when that is past the
        // size. Example: [r1, r2, r3] with index 1 become [r1, new, r2, r3] with orders 1 to 4.
        if (todyRoutes.size() == 0 || !todyRoutes.get(0).getTID().equals(selectRouteId)) {
            oldRoutes.add(mRS14_Route_Customer_Entity);
        } else {
            int insertIndex = Utils.obj2int(saveRouteCustomer_getCountNow(selectRouteId), 0);
            if (insertIndex > oldRoutes.size()) {
                oldRoutes.add(mRS14_Route_Customer_Entity);
            } else {
                oldRoutes.add(insertIndex, mRS14_Route_Customer_Entity);
            }

        }
        int index = 0;
        for (RS14_Route_Customer_Entity item : oldRoutes) {
            index += 1;
            item.setOrder(String.valueOf(index));
        }

        RS14Dao.save(oldRoutes);
        SyncTaskManager.createUploadData(actionTaskTransactionId, "RS14_Route_Customer", "TID", new ArrayList<>(Collections.singletonList(mRS14_Route_Customer_Entity)));

    }

    private RS14_Route_Customer_Entity saveRouteCustomer_addCustomerToSelectRoute(String selectRouteId, String mCustomerTid) {
        RS14_Route_Customer_Entity entity = new RS14_Route_Customer_Entity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setRouteID(selectRouteId);
        entity.setCustomerID(mCustomerTid);
        return entity;
    }

    /**
     * Returns the order value from a query: routes found in the route list use the query with the
     * current date, account and route id, others the query by route TID. The result is cast to
     * String; saveRouteCustomer turns a null or non-numeric value into 0 with obj2int.
     */
    private String saveRouteCustomer_getCountNow(String selectRouteId) {

        for (MS20_Route_Entity item : new MS20_Route_Entity.Dao(this).getRouteList()) {
            if (item.getTID().equals(selectRouteId)) {
                Object order = DBHelper.getScalar(R.string.getNewCustomerOrder, new Object[]{VSfaInnerClock.getCurrentDateTime4DB(), VSfaConfig.getLastLoginEntity().getAccountID(), selectRouteId});
                return (String) order;
            }
        }
        Object order = DBHelper.getScalar(R.string.getNewCustomerOrderByRouteTID, new Object[]{selectRouteId});
        return (String) order;
    }

    /**
     * Creates a warehouse named after the customer and an RS53 row linking the customer to it,
     * both queued; nothing is written when VSfaConfig.isTheFangXiaoMode() is true. The customer
     * TID is stored in the warehouse's F11 column.
     */
    private void saveWareHouseEntity(String actionTaskTransactionId, String customerTid, String itemName) {

        if (VSfaConfig.isTheFangXiaoMode()) {
            return;
        }
        MS10_WareHouseEntity saveEntity = new MS10_WareHouseEntity();
        saveEntity.setTID(RandomUtils.getRrandomUUID());
        saveEntity.setWarehouseName(itemName);
        saveEntity.setIsDelete("0");
        saveEntity.setIsEnabled("1");
        saveEntity.setIsVehicle("2");
        saveEntity.setValue("F11", customerTid);

        new MS10_WareHouseEntity.Dao(this).save(saveEntity);

        SyncTaskManager.createUploadData(actionTaskTransactionId, "MS10_Warehouse", saveEntity.getTID());

        String rs53Tid = RandomUtils.getRrandomUUID();
        DBHelper.execSQLByArgs(R.string.sql_insert_rs53_customer_warehouse, new Object[]{rs53Tid, customerTid, saveEntity.getTID()});
        SyncTaskManager.createUploadData(actionTaskTransactionId, "RS53_CustomerWarehouse", rs53Tid);


    }

    /**
     * Supplies the entity that save2DB fills. Add mode builds a new one with mNewCustomerTid,
     * fixed flags, category "02", the configured new-customer status and the logged-in account and
     * person. Edit mode reuses mCustomerDetail itself; a customer with status "03" is re-enabled
     * and moved to the new-customer status.
     */
    private CustomerEntity save_getCustomerEntity() {
        String customerTid;
        CustomerEntity usedEntity;
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
            customerTid = mNewCustomerTid;

            usedEntity = new CustomerEntity();
            usedEntity.setTID(customerTid);
            usedEntity.setIsDelete("0");
            usedEntity.setIsEnabled("1");
            usedEntity.setIsUpload("0");
            usedEntity.setCustormerCategoryKey("02");
            usedEntity.setAddDate(VSfaInnerClock.getCurrentDateTime4DB());
            usedEntity.setStatusKey(CM01_LesseeCM.getNewCustomerStatusKey());
            usedEntity.setAddAcountID(VSfaConfig.getLastLoginEntity().getAccountID());
            usedEntity.setAddPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            usedEntity.setAddPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            usedEntity.setCustomerAddDate(VSfaInnerClock.getCurrentDateTime4DB());

        } else {
            usedEntity = mCustomerDetail;
            if ("03".equals(usedEntity.getStatusKey())) {
                usedEntity.setIsEnabled("1");
                usedEntity.setStatusKey(CM01_LesseeCM.getNewCustomerStatusKey());
            }
        }
        return usedEntity;
    }

    /**
     * A real photo opens the context menu, while the placeholder starts taking photos when the
     * mode allows editing pictures. With forced locating on, a fix is requested first and
     * takePhotoNow runs from the location callback; otherwise the panel opens now. The literal
     * text "null" also counts as no photo.
     */
    private void onPicItemClick(View view, TS25_CustomerPicEntity item) {
        if(item == null) return;


        if(!TextUtils.isEmpty(item.getPhotoURL())&&!"null".equals(item.getPhotoURL())) {
            openContextMenu(view);
        } else {


            if ((mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode && !mCustomerCPREntityPicList.getIsCanBeEditedApp())
                    || (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && !mCustomerCPREntityPicList.getIsCanBeAddApp())
                    ) {
                ToastEx.makeTextAndShowLong(R.string.info_DoNotEdit);
                return;
            }


            if (CM01_LesseeCM.isEnableTakePhotoForceLocate()) {
                mTakePhotoMode = true;
                showWaitingView(R.string.label_directioning);
                beginLocation();
            } else {
                takePhotoNow();
            }
        }
    }

    /**
     * Opens the photo panel for grid pictures after checking customer name and address, which are
     * stamped as watermarks. When no main picture exists yet it shows a hint but continues.
     */
    private void takePhotoNow() {

        String customerName = null;
        String address = null;


        for (CM11_BasiceDataConfigEntity cpr : mCPREntityList) {
            if (!(TextUtils.isEmptyOrOnlyWhiteSpace(customerName) || TextUtils.isEmptyOrOnlyWhiteSpace(address))) {
                break;
            }
            if (cpr.getFieldName().equals("CustomerName")) {
                customerName = cpr.getInputValueForShow();
            }  else if ("Address".equals(cpr.getFieldName())) {
                address = cpr.getHadInputValue();
            }
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerName)) {
            ToastEx.showLong(TextUtils.getString(R.string.p1496));
            return;
        }

        if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
            ToastEx.showLong(TextUtils.getString(R.string.p1497));
            return;
        }

        if (mPicList.isEmpty() || TextUtils.isEmptyOrOnlyWhiteSpace(mPicList.get(0).getPhotoURL())) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1537));
        }
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        // The panel may take as many photos as there are free slots, counting the placeholder back
        // in; for example a limit of 5 with [a, b, _] gives 5 - 3 + 1 = 3.
        args.MaxPhotoTakeCount = CM01_LesseeCM.getCustomerAddMaxTakePhotoCount() - mPicList.size() + 1;
        args.StartMode = 1;
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("CustomerMT")).getParentFile().getAbsolutePath();
        args. addWaterMark("03", customerName);
        args. addWaterMark("05", address);

        PhotoPanelActivity.openPhotoPanel(this, args, new AvoidOnActivityResultListener() {

            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (mCustomerCPREntityPicList == null || mAdapterPicList == null) return;
                if (resultCode != RESULT_OK) return;
                PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                if (args.PhotoList != null && !args.PhotoList.isEmpty()) {
                    for (PhotoPanelEntity item: args.PhotoList){
                        TS25_CustomerPicEntity pic = new TS25_CustomerPicEntity();
                        pic.setPhotoURL(item.getOriginalPath4save());
                        // New photos go before the placeholder, which stays last. Once the real
                        // count reaches the limit the placeholder is dropped; for example limit 3
                        // with [a, _] and two new photos becomes [a, b, c, _] and then [a, b, c].
                        mPicList.add(mPicList.size() - 1,pic);
                    }
                    if ((mPicList.size() - 1) == CM01_LesseeCM.getCustomerAddMaxTakePhotoCount()) {
                        mPicList.remove(mPicList.size() - 1);
                    }

                    // The picture config's photo list is rebuilt from every real grid URL, so
                    // validation sees the same pictures as the grid.
                    List<PhotoPanelEntity> picFilesPanelPic = new ArrayList<>();


                    for (TS25_CustomerPicEntity item : mPicList) {
                        if(TextUtils.isEmpty(item.getPhotoURL())){
                            continue;
                        }
                        PhotoPanelEntity panel = new PhotoPanelEntity();
                        panel.setOriginalPath(item.getPhotoURL());
                        picFilesPanelPic.add(panel);
                    }

                    if (picFilesPanelPic.size() > 0) {
                        mCustomerCPREntityPicList.getHadTakedPhotos().clear();
                    }
                    mCustomerCPREntityPicList.getHadTakedPhotos().addAll(picFilesPanelPic);
                    mAdapterPicList.refresh();
                }
            }
        });
    }

    /**
     * Same action name that onSave_CheckOnline passes as a literal.
     */
    public static final String ACTION_NAME_CHECK_URL = "BaseData.Customer.RepeatCheckDynamic";
    /**
     * Accuracy of the last fix or of the stored customer, -1 when unknown; only values of 0 or
     * more are saved and sent.
     */
    private float mLastAccuracy = -1;
    /**
     * Callback from mBaiduLocation: closes the locator after the first valid fix, then downloads
     * region data for the fix and fills the fields only from that download's response callback.
     */
    @Override
    public void onReceivedValidLocation(Object sender, LocationEx location) {
        ToastEx.show(R.string.label_text_LocationSuccess);

        BaiduLocation.closeSilently(mBaiduLocation);

        StateRegionTreeEntityV2.downloadStateRegionOnline(mActivity, StateRegionTreeEntityV2.getStateRegionLevel2IdsFromDbAndLocation(location), response -> {
            onReceivedValidLocation(location);
        });

    }

    /**
     * Writes a location into the fields. The Address field is overwritten when the user may not
     * change it and otherwise filled only when blank. XZQY follows the same rule when the location
     * has an address, set either from the value returned by tryGetStateRegionIdFromLocation or
     * later by its callback, which refreshes the list itself. The map field always takes "lng,lat"
     * and the accuracy.
     */
    private void onReceivedValidLocation(LocationEx location)
    {
        if (mCPREntityList != null) {
            for (CM11_BasiceDataConfigEntity cpr : mCPREntityList) {
                if ("Address".equals(cpr.getFieldName())) {
                    if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode) {
                        if ((!cpr.getIsCanBeAddApp())) {
                            cpr.setHadInputOrAddOrRemoveChoiceValue(location.getAddress(), mCustomerAddOrEditMode);
                            continue;
                        }
                    } else {
                        if ((!cpr.getIsCanBeEditedApp())) {
                            cpr.setHadInputOrAddOrRemoveChoiceValue(location.getAddress(), mCustomerAddOrEditMode);

                            continue;
                        }
                    }
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(cpr.getHadInputValue())) {
                        cpr.setHadInputOrAddOrRemoveChoiceValue(location.getAddress(), mCustomerAddOrEditMode);

                    }
                    continue;
                }

                switch (TextUtils.valueOfNoNull(cpr.getCtlTypeKey())) {
                    case "XZQY":
                        boolean enableCommonCheck = (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode && !cpr.getIsCanBeAddApp())
                                || (mCustomerAddOrEditMode != CustomerAddOrEditMode.AddMode && !cpr.getIsCanBeEditedApp());
                        if ((enableCommonCheck || TextUtils.isEmpty(cpr.getHadInputValue())) && location.isHadAddress()) {
                            KeyValueEntity keyValueEntity = StateRegionTreeEntityV2.tryGetStateRegionIdFromLocation(location, stateRegionLevel3Entity -> {
                                cpr.setSingleChoiceKeyValueEntity(stateRegionLevel3Entity.getKey(), stateRegionLevel3Entity.getValue());
                                BaseAdapterEx adapter = this.mAdapter;
                                if (adapter != null) {
                                    adapter.refresh();
                                }

                            });
                            if (keyValueEntity != null) {
                                cpr.setSingleChoiceKeyValueEntity(keyValueEntity.getKey(),keyValueEntity.getValue());
                            }
                        }
                        break;
                    case "map":
                        mLastAccuracy = location.getAccuracy();
                        cpr.setHadInputOrAddOrRemoveChoiceValue(location.getLongitude() + "," + location.getLatitude(), mCustomerAddOrEditMode);
                        break;
                }
            }
        }
        BaseAdapterEx adapter = this.mAdapter;
        if (adapter != null) {
            adapter.refresh();
        }

        // A photo request waiting for this fix runs once, then the waiting view from
        // onPicItemClick is hidden.
        if (mTakePhotoMode) {
            mTakePhotoMode = false;
            takePhotoNow();
        }
        hideWaitingView();
    }

    /**
     * Back, from the key or the title button, closes only after the user confirms, with no result
     * set.
     */
    @Override
    public void onBackPressed() {

        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_cancel_edit
                , net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Code from the channel check: null when the channel is unchanged, otherwise the server code;
     * save2DB writes the channel directly only for "02".
     */
    private String mMS317_SubmitType;
    /**
     * The CusQD config found in initData_initCPR; null when no channel field is configured, which
     * skips the channel check.
     */
    private CM11_BasiceDataConfigEntity mCustomerCPREntityChannel;
    private String mOldChannel;
    /**
     * External customer id and entity from the extras, handed to
     * OtherSysCustomersManager.bindCustomer on a confirmed add.
     */
    private String mOtherSysCustomerId;
    private CustomerEntity mOtherSysCustomerEntity;

    /**
     * Acts on the picture at the menu's position. Delete removes a real photo from mPicList, marks
     * it for saving as deleted when it has a TID, re-adds the placeholder and removes the matching
     * path from the picture config. View opens the full-size viewer over mPicList at that
     * position. Set as default moves the photo to index 0, which save2DB stores as the main image.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Falls back to the menu info kept in onCreateContextMenu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if(info == null) {
            info =  mSelectedMenuInfo;
        }
        if (info == null) return false;
        int pos = info.position;
        if(pos == -1) return false;


        int itemId = item.getItemId();
        if (itemId == R.string.label_delete) {
                TS25_CustomerPicEntity mTS25entity = mPicList.get(pos);
                if(TextUtils.isEmpty(mTS25entity.getPhotoURL())){
                    return false;
                }

                //如果是已经正常提交过的图片则标记删除
                if(!TextUtils.isEmpty(mTS25entity.getTID())){

                    mTS25entity.setIsDelete("1");
                    mDeletedExistPicList.add(mTS25entity);
                }


                String val = mTS25entity.getPhotoURL();

                mPicList.remove(pos);

                autoAddTakePicPlaceholderItem();

                mAdapterPicList.refresh();

                if (mCustomerCPREntityPicList != null) {
                    List<PhotoPanelEntity> editCPR = mCustomerCPREntityPicList.getHadTakedPhotos();
                    int changeIndex = -1;
                    for (int i = 0; i < editCPR.size(); i++) {
                        // The match is by contains on the original path, and only the first
                        // matching photo is removed.
                        if (editCPR.get(i).getOriginalPath().contains(val)) {
                            changeIndex = i;
                            break;
                        }
                    }
                    if (changeIndex != -1) {
                        editCPR.remove(changeIndex);
                    }
                }
        } else if (itemId == R.string.label_ViewBigPic) {
                ShowBigPicActivity.showImage(this, mPicList, pos, new ShowBigPicActivity.OnImagePathGetListener<TS25_CustomerPicEntity>() {
                    @Override
                    public String getImagePath(TS25_CustomerPicEntity entity) {
                        return entity.getPhotoURL();
                    }
                });
        } else if (itemId == R.string.label_ViewDefaul) {

                TS25_CustomerPicEntity defaultItem = mPicList.get(pos);
                mPicList.remove(pos);
                // Example: [a, b, c, _] with b chosen becomes [b, a, c, _].
                mPicList.add(0,defaultItem);
                mAdapterPicList.refresh();
        }


        // Handled items still return the superclass result.
        return super.onContextItemSelected(item);
    }

    private AdapterView.AdapterContextMenuInfo mSelectedMenuInfo = null;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // initData must run before initView because the view binds the adapters and reads the mode
        // built there.
        initData(savedInstanceState);
        initView();
    }
    /**
     * Asks for coarse and fine location after showing a reason, creates mBaiduLocation once, turns
     * on GPS and address lookup, and starts locating at the configured customer precision from the
     * callback of AntiFraudHelper.runSecurityCheck. Fixes come back through
     * onReceivedValidLocation. Called during add-mode init and before photos when forced locating
     * is on.
     */
    public void beginLocation() {
        PermissionUtils.showResonTipsThenRequestPermissions(getContext()
                , new Runnable() {
                    @Override
                    public void run() {
                        if(mBaiduLocation == null) {
                            mBaiduLocation = new BaiduLocation(CustomerDynamicAddActivity.this);
                        }

                        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
                        mBaiduLocation.setEnableGps(true);

                        mBaiduLocation.setIsNeedAddress(true);

                        AntiFraudHelper.runSecurityCheck(CustomerDynamicAddActivity.this, () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity.DAO(CustomerDynamicAddActivity.this).getGPSConfig().getCustomerPrecision(), CustomerDynamicAddActivity.this));
                    }
                }
                , android.Manifest.permission.ACCESS_COARSE_LOCATION
                , android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onPause() {
        // Locating stops when the activity pauses; the field keeps the object, so beginLocation
        // reuses it later.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

}
