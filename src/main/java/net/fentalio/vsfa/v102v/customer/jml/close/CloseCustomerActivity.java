/*
 * Builds the screen for applying to close a customer. The user picks a reason in a spinner. For
 * reason key "01" the user also picks a second, different customer, then takes photos and types a
 * remark before saving. gridViewlistPic backs the photo grid and holds the photos followed by one
 * empty add tile while under the configured maximum; changeAdapterData, onActivityResult and the
 * context menu keep it in that shape. The save button runs saveSelectDialog, which validates and
 * confirms. save then writes the application record and one photo row per photo inside one
 * DBHelper transaction, all sharing a generated apply id, and queues them for upload.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.type03.WorkBySelectCustomerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.close.BAIXIANG01_CustomerCloseEntity;
import net.fentalio.vsfa.v102v.customer.close.CustomerCloseHelper;

public class CloseCustomerActivity extends VSfaBaseActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener {//请示闭店
    /**
     * Intent extra keys read in onCreate for the customer's id, name and code. An empty id, or one
     * rejected by CustomerCloseHelper, finishes the screen.
     */
    public static final String CUSTOMER_ID = "申请闭店的客户ID";
    public static final String CUSTOMER_NAME = "申请闭店的客户名称";
    public static final String CUSTOMER_CODE = "申请闭店的客户编码";
    /**
     * REQUEST_CODE starts the customer picker, and RESULT_CODE is the result the picker is
     * expected to return. onActivityResult branches on the result code alone: 5 means a picked
     * customer and RESULT_OK means returned photos.
     */
    public static final int REQUEST_CODE = 3;
    public static final int RESULT_CODE = 5;
    private Spinner spiReason;
    private ArrayAdapter<KeyValueEntity> mReasonAdapter;
    private String customerTID;
    private GridViewAdapter gridViewAdapter;
    private GridView gridView;
    /**
     * Request code for the photo panel. It is not checked on return, since onActivityResult tells
     * the two screens apart by result code.
     */
    private static final int TAKEPIC =101;
    /**
     * Key of the reason chosen in the spinner. It stays null until onItemSelected runs, which is
     * why saveSelectDialog checks it first.
     */
    private String closeakey;
    private String customerName;
    /**
     * The other customer picked for reason "01". Both fields are cleared again when the pick
     * equals customerTID.
     */
    private String chooseCustomerId;
    private String chooseCustomerName;
    private String customerNumber;
    /**
     * Photos in display order, then, while there are fewer than VSfaConfig.getImageMaxTakeCount()
     * photos, one trailing entity with an empty photo URL that the grid shows as the add tile.
     */
    private ArrayList<TS84_DisableCustomerDetailEntity> gridViewlistPic = new ArrayList<>();
    private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;

    /**
     * Appends the add tile when the list is empty, or when its last entry already has a photo and
     * the list is below the maximum. With a maximum of 3, [p1, p2] becomes [p1, p2, add] and [p1,
     * p2, p3] gets no tile. A list already ending in the tile is left alone.
     */
    private void changeAdapterData() {
        if (gridViewlistPic.size() == 0
            || (!TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getPhotoUrl())
                && gridViewlistPic.size() < VSfaConfig.getImageMaxTakeCount())) {
            gridViewlistPic.add(gridViewlistPic.size(), new TS84_DisableCustomerDetailEntity());
        }
    }

    /**
     * Reuses this screen's own launching intent, with all its extras, retargets it to the customer
     * picker and tags it with this screen's name.
     */
    private void chooseCustomer() {
        Intent intent = getIntent();
        intent.putExtra("TAG", "CloseCustomerActivity");
        intent.setClass(this, WorkBySelectCustomerActivity.class);
        this.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CODE) {
            chooseCustomerId = data.getStringExtra("CustomerId");
            chooseCustomerName = data.getStringExtra("CustomerName");
            if (chooseCustomerId.equalsIgnoreCase(customerTID)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1072));
                chooseCustomerId = null;
                chooseCustomerName = null;
                getTextView(R.id.tv_chooseCustomerId).setText("");
            } else {
                getTextView(R.id.tv_chooseCustomerId).setText(chooseCustomerName);
            }
            return;
        } else if (resultCode != RESULT_OK) {
            return;
        }
        // Each returned photo goes in at size − 1, just ahead of the add tile, so the tile stays
        // last. With a maximum of 3 and [p1, add], two photos give [p1, pA, pB, add]. size − 1 is
        // then 3, equal to the maximum, so the tile is dropped and the grid is full.
        final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
        if (photoPanelArgs.PhotoList != null && !photoPanelArgs.PhotoList.isEmpty()) {

            VSfaConfig.getImageSDFile("").getAbsolutePath();
            for (final PhotoPanelEntity photo : photoPanelArgs.PhotoList) {
                TS84_DisableCustomerDetailEntity tempEntity = new TS84_DisableCustomerDetailEntity();
                tempEntity.setPhotoUrl(photo.getOriginalPath4save());
                gridViewlistPic.add(gridViewlistPic.size() - 1, tempEntity);
            }
            if (gridViewlistPic.size() - 1 == VSfaConfig.getImageMaxTakeCount()) {
                gridViewlistPic.remove(gridViewlistPic.size() - 1);
            }
            // 刷新界面
            gridViewAdapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this
                , R.string.info_sure2exit
                , net.fentalio.framework.R.string.label_No
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , net.fentalio.framework.R.string.label_Yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnLeft) {
            onBackPressed();
        } else if (viewId == R.id.btnRight) {
            saveSelectDialog();
        } else if(viewId == R.id.lv_choseCustomer) {
            chooseCustomer();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //menuItemInfo可能为空，此时使用创建菜单时保存的selectedMenuInfo
        AdapterView.AdapterContextMenuInfo menuItemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = (menuItemInfo == null ? selectedMenuInfo : menuItemInfo).position;
        // A position of -1 means no grid item is tied to the menu, so the selection is not
        // handled.
        if (position == -1) {
            return false;
        } else {
            int itemId = item.getItemId();
            if (itemId == R.string.label_delete) {
                //删除照片
                TS84_DisableCustomerDetailEntity item1 = gridViewlistPic.get(position);
                // The add tile has no photo URL, so it cannot be deleted.
                if(TextUtils.isEmpty(item1.getPhotoUrl())){
                    return false;
                }
                 item1.getPhotoUrl();
                // changeAdapterData then restores the add tile if the list had been full. With a
                // maximum of 3, deleting p2 from [p1, p2, p3] leaves [p1, p3], which becomes [p1,
                // p3, add].
                gridViewlistPic.remove(position);
                changeAdapterData();
                gridViewAdapter.refresh();
            } else if (itemId == R.string.label_ViewBigPic) {
                //查看大图
                ShowBigPicActivity.showImage(CloseCustomerActivity.this, gridViewlistPic, position, new ShowBigPicActivity.OnImagePathGetListener<TS84_DisableCustomerDetailEntity>() {
                    // The viewer gets the whole list, add tile included, and this extractor maps
                    // each entity to its photo URL.
                    @Override
                    public String getImagePath(TS84_DisableCustomerDetailEntity entity) {
                        return entity.getPhotoUrl();
                    }
                });
            } else if (itemId == R.string.label_ViewDefaul) {
                // Moves the chosen photo to the front, so save numbers it with sequence "0".
                TS84_DisableCustomerDetailEntity gridViewlistPicTemp = gridViewlistPic.get(position);
                gridViewlistPic.remove(position);
                gridViewlistPic.add(0, gridViewlistPicTemp);
                gridViewAdapter.refresh();
            }
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerTID = getIntent().getStringExtra(CUSTOMER_ID);

        if(CustomerCloseHelper.isCanNotDoItAndShowErrorInfo(customerTID)){
            finish();
            return;
        }

        customerName = getIntent().getStringExtra(CUSTOMER_NAME);
        customerNumber = getIntent().getStringExtra(CUSTOMER_CODE);
        setContentView(R.layout.close_customer_reason_dialog2);

        getView(R.id.lv_choseCustomer).setOnClickListener(new OnNoRepeatClickListener(this));

        if (TextUtils.isEmpty(customerTID)) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1459));
            finish();
        }
        ((TextView) findViewById(R.id.txvTitle)).setText(String.format(TextUtils.getString(R.string.z1035), customerName));
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight.setText(TextUtils.getString(R.string.label_save));

        mReasonAdapter = new ArrayAdapter<>(this, R.layout.spinner_text_view_only, CustomerCloseHelper.getReasonList());
        mReasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiReason = (Spinner) findViewById(R.id.spiReason);
        spiReason.setAdapter(mReasonAdapter);
        spiReason.setOnItemSelectedListener(this);

        // Runs before the adapter is built, so the grid starts with a single add tile.
        changeAdapterData();
        gridView = (GridView) findViewById(R.id.gridView1);
        gridViewAdapter = new GridViewAdapter(this, R.layout.item_view_only_image2, gridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setLongClickable(false);
        gridView.setOnLongClickListener(null);
        // Photo tiles open this menu through openContextMenu in onItemClick.
        registerForContextMenu(gridView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int viewId = R.string.label_delete;
        menu.add(0, viewId, 1, viewId);
        viewId = R.string.label_ViewBigPic;
        menu.add(0, viewId, 0, viewId);
        // The latest menu's info is kept. onContextItemSelected falls back to it when the item
        // carries none.
        selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TS84_DisableCustomerDetailEntity item = (TS84_DisableCustomerDetailEntity) gridView.getAdapter().getItem(position);
        if ((!TextUtils.isEmpty(item.getPhotoUrl())) && !"null".equals(item.getPhotoUrl())) {
            openContextMenu(view);
        }else {
            PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
            photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
            // The number of photos still allowed is the maximum minus the list size plus one,
            // since the list holds one add tile. With a maximum of 5 and [p1, p2, add], that is 5
            // − 3 + 1 = 3.
            photoPanelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - gridViewlistPic.size() + 1;
            photoPanelArgs.StartMode = 1;
            // Watermarks carry the customer name, the customer code and the address looked up by
            // customerTID, under keys "03", "04" and "05".
            photoPanelArgs.addWaterMark("03", customerName);
            photoPanelArgs.addWaterMark("04", customerNumber);
            photoPanelArgs.addWaterMark("05", CustomerEntity.CustomerDao.getLocalOrRemoteCustomerAddressByTid(customerTID));
            // Photos are stored in the parent directory of the file that VSfaConfig builds for the
            // user's photo path.
            photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            PhotoPanelActivity.openPhotoPanel(CloseCustomerActivity.this, TAKEPIC, photoPanelArgs);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        closeakey = mReasonAdapter.getItem(position).getKey();

        if(closeakey.equals("01")) {
            getView(R.id.lv_choseCustomer_group).setVisibility(View.VISIBLE);
        } else {
            getView(R.id.lv_choseCustomer_group).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Runs the whole write as one lambda through DBHelper.runInTransaction. Any exception thrown
     * out of it reaches the catch, which shows the message, logs it and keeps the screen open.
     * Only a normal return shows the success toast and finishes.
     */
    private void save() {
        try {
            DBHelper.runInTransaction(db -> {
                    // This one id is the record's TID, the key of every upload task queued here
                    // and the ApplyID of every photo row.
                    String applyID = RandomUtils.getRrandomUUID();

                    // A config switch picks the target: a BAIXIANG01 close record, or an MS206
                    // apply record.
                    if(CustomerCloseHelper.isEnableCustomerCloseV2_Save2BX01()){
                        BAIXIANG01_CustomerCloseEntity entity = new BAIXIANG01_CustomerCloseEntity();
                        entity.setValue("TID", applyID);
                        entity.setValue("IsDelete", "0");
                        entity.setValue("IsCheck", "0");
                        entity.setValue("SubmitDate", VSfaInnerClock.getCurrentDateTime4DB());
                        entity.setValue("SubmitAccountID", VSfaConfig.getLastLoginEntity().getAccountID());
                        entity.setValue("SubmitPersonID", VSfaConfig.getLastLoginEntity().getPersonID());
                        entity.setValue("CustomerID", customerTID);
                        entity.setValue("CloseKey", closeakey);
                        // For reason "01" the remark gets a second line holding a fixed label and
                        // the other customer's name, with its id in brackets.
                        if (closeakey.equals("01")) {
                            entity.setValue("CheckRemark"
                                    , String.format("%s\n重复门店:%s(%s)"
                                            ,getEditText(R.id.tv_remark).getText().toString()
                                            , chooseCustomerName
                                            , chooseCustomerId)
                            );
                        } else {
                            entity.setValue("CheckRemark", getEditText(R.id.tv_remark).getText().toString());
                        }

                        new BAIXIANG01_CustomerCloseEntity.CustomerDao(mContext).save(entity);

                        // Queues the record for upload under applyID, naming its table and its key
                        // value.
                        SyncTaskManager.createUploadData(
                                applyID
                                , "BAIXIANG01_CustomerClose"
                                , applyID
                        );
                    }else{
                        MS206_DisableCustomerApplyEntity msDisableCustomerApplyEntity = new MS206_DisableCustomerApplyEntity();
                        msDisableCustomerApplyEntity.setTID(applyID);
                        msDisableCustomerApplyEntity.setApplyCustomerID(customerTID);
                        msDisableCustomerApplyEntity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                        msDisableCustomerApplyEntity.setApplyAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                        msDisableCustomerApplyEntity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                        msDisableCustomerApplyEntity.setApplyReasonKey(closeakey);
                        msDisableCustomerApplyEntity.setApplyPlatform("0");
                        msDisableCustomerApplyEntity.setApplyRemark(getEditText(R.id.tv_remark).getText().toString());
                        // New applications are stored with status "01", platform "0" and IsDelete
                        // "0". The repeat customer is set only for reason "01".
                        msDisableCustomerApplyEntity.setStatusKey("01");
                        msDisableCustomerApplyEntity.setIsDelete("0");
                        if (closeakey.equals("01")) {
                            msDisableCustomerApplyEntity.setRepeatCustomerID(chooseCustomerId);
                        }
                        new MS206_DisableCustomerApplyEntity.DAO(CloseCustomerActivity.this).save(msDisableCustomerApplyEntity);
                        SyncTaskManager.createUploadData(applyID,
                                MS206_DisableCustomerApplyEntity.TABLE_NAME,
                                msDisableCustomerApplyEntity.getTID());
                    }

                    if (!gridViewlistPic.isEmpty()) {
                        // 去掉末尾用于添加照片的空占位项
                        if (TextUtils.isEmpty(gridViewlistPic.get(gridViewlistPic.size() - 1).getPhotoUrl())
                                && gridViewlistPic.size() <= VSfaConfig.getImageMaxTakeCount()) {
                            gridViewlistPic.remove(gridViewlistPic.size() - 1);
                        }
                        // Each photo gets the apply id, IsDelete "0", a fresh TID and its list
                        // index as sequence. [p1, p2, add] saves p1 as "0" and p2 as "1".
                        for (int i = 0; i < gridViewlistPic.size(); i++) {
                            gridViewlistPic.get(i).setApplyID(applyID);
                            gridViewlistPic.get(i).setIsDelete("0");
                            gridViewlistPic.get(i).setTID(RandomUtils.getRrandomUUID());
                            gridViewlistPic.get(i).setSequence(String.valueOf(i));
                        }
                    }
                    // Photo rows, their data upload and their image upload are queued only when
                    // photos remain. The data upload service starts in every case.
                    if (!gridViewlistPic.isEmpty()) {
                        new TS84_DisableCustomerDetailEntity.DAO(CloseCustomerActivity.this).save(gridViewlistPic);
                        SyncTaskManager.createUploadData(applyID, "TS84_DisableCustomerDetail", "TID", gridViewlistPic);
                        SyncTaskManager.createUploadImage(applyID, "PhotoUrl", gridViewlistPic);
                        SyncService.startUploadImageService(CloseCustomerActivity.this, "NewCloseCustomerPicURL", applyID);
                    }
                    SyncService.startUploadDataService(CloseCustomerActivity.this, "NewCloseCustomer", applyID);
                    return null;
            });
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1432));
            finish();
        } catch (Exception ex) {
            ToastEx.makeTextAndShowLong(ex.getMessage());
            LogEx.e(this.getClass().getSimpleName(), "save", ex);
        }
    }

    /**
     * Checks run in this order and stop at the first failure with a toast: a reason is chosen; a
     * customer is picked for reason "01"; there is at least one photo; the remark is not blank.
     * Only then does a confirmation dialog call save on "Yes".
     */
    private void saveSelectDialog() {
        if (closeakey == null) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_NotChooseReason));
            return;
        }
        if(closeakey.equals("01")) {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(chooseCustomerId)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1256));
                return;
            }
        }
        // A size of 1 or less means nothing beyond the add tile: [add] alone is rejected, while
        // [p1, add] passes.
        if (gridViewlistPic.size() <= 1) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1255));
            return;
        }
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.tv_remark).getText())) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1254));
            return;
        }
        MessageUtils.showQuestionMessageBox(this
                , R.string.info_ensure_save
                , net.fentalio.framework.R.string.label_No
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                , net.fentalio.framework.R.string.label_Yes
                , new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        save();
                    }
                });
    }


    /**
     * Draws each entity of the photo list as one image tile. The activity calls refresh() after
     * each change to the list.
     */
    public static class GridViewAdapter extends BaseAdapterEx2<TS84_DisableCustomerDetailEntity> {
        private final Context mContext;

        public GridViewAdapter(Context context, int itemLayoutId, List<TS84_DisableCustomerDetailEntity> list) {
            super(context, itemLayoutId, list);
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent,@NonNull TS84_DisableCustomerDetailEntity item) {
            // Tile height is a third of the screen width after an 88 dp margin. On a 1080 px wide
            // screen where 88 dp is 264 px, each tile is (1080 − 264) / 3 = 272 px tall.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (ScreenUtils.getWidthPixels() - ScreenUtils.dip2px(88.0F)) / 3));
            convertView.setTag(item);

            ImageView imagePic = (ImageView) convertView.findViewById(R.id.imageView);
            // An empty URL marks the add tile and shows the add-image icon. Other tiles load their
            // photo through SyncServiceDwonCustomerImage.setImage.
            if (TextUtils.isEmpty(item.getPhotoUrl())) {
                imagePic.setImageResource(R.drawable.ic_add_image);
            } else {
                SyncServiceDwonCustomerImage.setImage(mContext, imagePic, item.getPhotoUrl());
            }
            return convertView;
        }
    }
}
