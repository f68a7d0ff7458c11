package net.fentalio.vsfa.v102v.customer.cpr;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.AutoFlowLayout;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.DownloadedDealerInfoManager;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByStateRegion;
import net.fentalio.vsfa.v102v.customer.jml.CustomerField;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager;

public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {

    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
    @Nullable
    private CustomerEntity mCustomerDetail;
    private AutoFlowLayout mAutoFlowLayout;
    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private ListView mListView;
    private CustomerCprAdapter mAdapter;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    private GridViewPicListAdapter mAdapterPicList;
    private CheckBox ckbSaveVisit;
    private LocationEx mLastLocation;
    private BaiduLocation mBaiduLocation;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;
    /**是否为拍照而定位*/
    private boolean mTakePhotoMode;
    /**已标记删除的附加图片*/
    private ArrayList<TS25_CustomerPicEntity> mDeletedExistPicList = new ArrayList<>();
    private View mCustomerDoorPhotosCompareFirstTipsView;
    private float mLastAccuracy = -1.0F;

    private void initView() {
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
        gridViewPicList.setLongClickable(false);
        gridViewPicList.setOnLongClickListener(null);
        refreshGridViewPicListHeight(gridViewPicList);
        gridViewPicList.setVisibility(mCustomerCPREntityPicList == null ? View.GONE : View.VISIBLE);
        //注册GridView上下文菜单
        registerForContextMenu(gridViewPicList);
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshGridViewPicListHeight(gridViewPicList);
                super.onChanged();
                // The tips overlay is shown once the first picture is added in add mode. That
                // happens only after the tips stub has inflated.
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
                // An invalidated adapter is handled like a change, so the grid height and tips
                // still refresh.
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
        // Hiding the box also unchecks it, so no visit starts after saving. This happens when the
        // caller turns the feature off, when the role has no visit access, or when a post-save
        // template is set.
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
            ViewStub tipsStub = (ViewStub) findViewById(R.id.layoutTips);
            tipsStub.setOnInflateListener((stub, inflated) -> {
                // The overlay consumes every touch so the form below cannot be used while it
                // shows.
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
     * Builds the customer payload with one property per field from the dao. Each property starts
     * as the stored value in edit mode, so mCustomerDetail must be non-null there, or as "" in add
     * mode. A matching config value then overrides it.
     */
    public JsonObject invokeAsync_getAsyncParams() {
        JsonObject customerJson = new JsonObject();
        String fixOrganisationID = null;
        for (CustomerField field : new CustomerField.CustomerFileDao(this).getFieldNames()) {
            String fieldName = field.getFieldName();
            // Edit mode reads every field from mCustomerDetail, so it needs a non-null detail.
            if (mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode) {
                customerJson.addProperty(fieldName, mCustomerDetail.getValue(fieldName));
            } else {
                customerJson.addProperty(fieldName, "");
            }
            for (CM11_BasiceDataConfigEntity cfg : mCPREntityList) {
                // Configs are matched to fields by field name. A plain match does not leave the
                // loop, so a later config with the same name overwrites an earlier one.
                if (!fieldName.equals(cfg.getFieldName())) {
                    continue;
                }
                // Picture controls other than CustormerImage keep the base value and are sent
                // separately.
                if (cfg.getCtlTypeKey().equals("pic") && !cfg.getFieldName().equals("CustormerImage")) {
                    break;
                }
                // The ORG value is kept for the "Org" property below and is not written under its
                // own field name.
                if (cfg.getCtlTypeKey().equals("ORG")) {
                    fixOrganisationID = cfg.getHadInputValue();
                    break;
                }
                // A map value is held as "lng,lat". For example, "116.4,39.9" gives LNG "116.4"
                // and LAT "39.9". A value without a comma leaves both fields at their base value.
                if (cfg.getCtlTypeKey().equals("map")) {
                    //地图控件特殊处理
                    if (cfg.getHadInputOrChoiceValues().size() > 0) {
                        String location = (String) cfg.getHadInputOrChoiceValues().get(0);
                        if (!TextUtils.isEmpty(location)) {
                            String[] arrLatLon = location.split(",");
                            if (arrLatLon.length > 1) {
                                if (fieldName.equals("LNG")) {
                                    customerJson.addProperty("LNG", arrLatLon[0]);
                                } else if (fieldName.equals("LAT")) {
                                    customerJson.addProperty("LAT", arrLatLon[1]);
                                    // Accuracy starts at -1, meaning none is known, so it is only
                                    // sent once a real accuracy has been stored.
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
        // Without an ORG control value, the customer is filed under the logged-in user's
        // organisation.
        customerJson.addProperty("Org", TextUtils.isEmpty(fixOrganisationID) ? VSfaConfig.getLastLoginEntity().getOrgID() : fixOrganisationID);
        if (isJXS()) {
            // In JXS mode the category key is always "01", whatever the form holds.
            customerJson.addProperty("CustormerCategoryKey", "01");
        }
        return customerJson;
    }

    private boolean isHadVisit() {
        return getMS137_WorkTemplateEntity() != null
                || MenuPermissionConfig.isCurrentRoleHaveMenu("BF01")
                || MenuPermissionConfig.isCurrentRoleHaveMenu("JRPS");
    }

    private boolean isJXS() {
        return getIntent().getBooleanExtra("IsJXSMode", false);
    }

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

    private AdapterView.AdapterContextMenuInfo mSelectedMenuInfo = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menus opened from a tap through openContextMenu can arrive without menu info. In that
        // case the info cached in onCreateContextMenu is used.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            info = mSelectedMenuInfo;
        }
        if (info == null) {
            return false;
        } else {
            int position = info.position;
            // Position -1 means the menu is not tied to any grid item.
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
        // The super result is returned even when one of the items above handled the click.
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes one picture. Existing pictures are also marked for the sync. The same file is then
     * dropped from the control's taken-photo list, so both lists stay matched.
     */
    private void onContextItemSelected_onDeleteClick(int position) {
        TS25_CustomerPicEntity picEntity = mPicList.get(position);
        // The placeholder item has no URL. A second tap after the last picture is gone must not
        // delete it.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(picEntity.getPhotoURL())) {//防止意外（如：点击中，去掉最后一张图片，再去点击），所以判断
            return;
        }
        //如果是修改时，点击删除现有图片，需把数据库关联和设置删除标识供同步更新用
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(picEntity.getTID())) {//防止新增图片删除操作
            picEntity.setIsDelete("1");
            mDeletedExistPicList.add(picEntity);
        }
        // The name is read before removal because the entry leaves mPicList on the next line.
        String fileName = picEntity.getPhotoURL();
        mPicList.remove(position);
        autoAddTakePicPlaceholderItem();//删除后再判断是否自动添加占位条目
        mAdapterPicList.refresh();
        //对应通知现有图片变化
        if (mCustomerCPREntityPicList != null) {
            boolean find = false;
            List<PhotoPanelEntity> hadTakedPhotos = mCustomerCPREntityPicList.getHadTakedPhotos();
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
        checkCustomerDoorPhotoIsOkOnline();
    }

    /**
     * Moves the chosen picture to the front, which makes it the default. The same picture is moved
     * in the control's taken-photo list too, so both lists keep the same order.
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
        initData(savedInstanceState);
        initView();
        // When dealers for a region finish downloading online, the cached dealer list and the
        // default dealer field are refreshed, then the form is redrawn.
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
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        } else {
            // Delete has order 1 and the others have order 0, so delete is listed last.
            menu.add(0, R.string.label_delete, 1, R.string.label_delete);
            menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
            menu.add(0, R.string.label_ViewDefaul, 0, R.string.label_ViewDefaul);
        }
        // Only the first menu info is kept. It is the fallback used when an item arrives without
        // info.
        if (mSelectedMenuInfo == null) {
            mSelectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
    }

    @Override
    protected void onDestroy() {
        DownloadedDealerInfoManager.onDestroy();
        WebApi4GetDealersByStateRegion.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Location updates stop whenever the screen leaves the foreground.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onPause();
    }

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
        // With forced locating, the photo is taken only after a location arrives. mTakePhotoMode
        // tells the location handler why it is locating.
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

    @Override
    public void onReceivedValidLocation(Object taskId, LocationEx locationEx) {
        // A fix without an address is ignored and locating keeps running. Only a fix with an
        // address is stored and stops the locator.
        if (!locationEx.isHadAddress()) {
            ToastEx.makeTextAndShowLong(getString(R.string.info_no_net_need_continue_locating));
            LogEx.i("没有拿到详细地址,继续定位中", locationEx);
            return;
        }
        mLastLocation = locationEx;
        ToastEx.show(R.string.label_text_LocationSuccess);
        BaiduLocation.closeSilently(mBaiduLocation);
        // The state regions for the fix are downloaded first. The overload then finishes handling
        // the location.
        StateRegionTreeEntityV2.downloadStateRegionOnline(mActivity,
                StateRegionTreeEntityV2.getStateRegionLevel2IdsFromDbAndLocation(locationEx),
                success -> {
                    onReceivedValidLocation(locationEx);

                });
    }
}
