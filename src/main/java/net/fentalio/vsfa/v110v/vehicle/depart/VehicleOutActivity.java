/*
 * Activity for recording a vehicle departure. onCreate runs checkIsOk, which can show a blocking
 * dialog or start a delivery-data download, and then builds the form whatever that check returns.
 * The user enters oil quantity and mileage, picks partners from a list fetched online once, and
 * attaches photos in three groups through PhotoPanelActivity, keyed by request codes 0, 1 and 2.
 * Save merges the photo groups into one request and sends it to
 * "VehicleCall.VehicleInOrOut.OutConfirm". On success the vehicle and delivery rows are marked
 * locally, delivery data is downloaded again (which finishes the screen), and the photo paths are
 * queued for background upload.
 */
package net.fentalio.vsfa.v110v.vehicle.depart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

public class VehicleOutActivity extends VSfaBaseActivity implements View.OnClickListener, DownDeliveryDialog.OnDownloadListener, AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<VehicleOutActivity.VehicleOutOrInInfoPanel> {
    /**
     * Tag passed to SyncService when the saved photos are queued for upload after a successful
     * confirm.
     */
    public static final String BACKNOEWPHOTOCODE = "VehicleBackOutPhoto";

    protected EditText ed_oil_mass,ed_mileage,ed_vehicleCondition;
    protected ImageView im_oil_mass_takephoto,im_mileage_takephoto,im_vehicleCondition_takePhoto;

    /**
     * Rebuilt by setPhotoList2Upload on every Confirm, so it only holds the three photo groups as
     * they stood at the last save.
     */
    protected List<PhotoPanelEntity> mPhotoList2Upload;
    protected TextView tv_oilMass_photoCount,tv_mileage_photoCount,tv_vehicleCondition_photoCount;
    /**
     * Each list stays null until its photo panel returns RESULT_OK, and is replaced by whatever
     * list the panel hands back.
     */
    protected List<PhotoPanelEntity> oilMassPhotoList,mileagePhotoList,vehicleconditionPhotoList;
    /**
     * Filled by createSerializationOutVehiclePic during Confirm and read after a successful
     * response to queue the upload, so a retry rebuilds it from scratch.
     */
    protected ArrayList<String> picPath;

    private List<Class<?>> mTabFragmentClasses;
    /**
     * Decides what onDownloadSuccess does. It is true while the download started by checkIsOk is
     * pending, so the screen refreshes. It is false after a successful save, so the next completed
     * download finishes the activity.
     */
    private boolean isDownload = false;
    private ViewPager mViewPager;
    /**
     * Set as soon as any photo panel is opened, even if the panel is then cancelled, and makes
     * back ask for confirmation.
     */
    private boolean isEdit = false;

    /**
     * Cached after the first successful online fetch, so later clicks reuse it. It stays null when
     * a fetch fails, so the next click fetches again.
     */
    private List<InterfaceGetPartnerList.Partner> mPartnerList;
    private List<InterfaceGetPartnerList.Partner> mSelectedPartnerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIsOk();
        initWidget();
    }

    /**
     * The checks run in a fixed order and the first one that fails returns false: an open customer
     * visit, then pending upload tasks, then the vehicle status. onCreate calls this once with
     * isDownload false, so any status other than "02" opens the delivery download dialog.
     */
    protected boolean checkIsOk() {
        if(VSfaConfig.isHadVisitingCustomer()){
            MessageUtils.showErrorMessageBox(mContext, null, getString(R.string.label_Finish_visit_to_operation), true);
            return false;
        }
        if(VSfaConfig.hasUnUploadedDataTask()){
            new AlertDialog.Builder(VehicleOutActivity.this).setCancelable(false).setMessage(R.string.label_Upload_info_message)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            startActivity(new Intent(mContext,SyncTaskManagerActivity.class));
                            finish();
                        }
                    }).create().show();
            return false;

        }
        String vehicleStatusKey = MS09_VehicleEntity.DAO.getVehicleStatusKey();
        // "02" is the status this screen itself writes to MS09_Vehicle after a successful confirm.
        // Any other status triggers one download of delivery data before the form is used.
        if(!"02".equals(vehicleStatusKey) && !isDownload){
            new DownDeliveryDialog(mContext, this).show();
            isDownload = true;
            ToastEx.show(getString(R.string.label_Refresh_delivery_data));
            return false;
        }
        // The vehicle is already marked as out, so another departure is refused.
        if("02".equals(vehicleStatusKey)){
            MessageUtils.showErrorMessageBox(mContext, null, getString(R.string.label_Aready_out_info_message), true);
            return false;
        }
        return true;
    }

    protected void initTitle() {
        final TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText(TextUtils.getString(R.string.title_OutNow, TextUtils.valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleNumber())));
    }

    protected void initWidget() {
        this.setContentView(R.layout.vehicle_out_now);

        final View btnLeft = findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));
        final Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        btnRight.setText(R.string.label_save);
        initTitle();

        findViewById(R.id.llphoto).setOnClickListener(new OnNoRepeatClickListener(this));
        tv_oilMass_photoCount = (TextView) findViewById(R.id.tv_oilMass_photoCount);
        tv_mileage_photoCount = (TextView) findViewById(R.id.tv_mileage_photoCount);
        // Only the mileage counter gets an initial text, a zero count. The other two counters are
        // shown or hidden only once photos come back.
        tv_mileage_photoCount.setText(getString(R.string.z1006, "0"));
        tv_vehicleCondition_photoCount = (TextView) findViewById(R.id.tv_vehicleCondition_photoCount);
        ed_oil_mass = (EditText) findViewById(R.id.ed_oil_mass);
        im_oil_mass_takephoto = (ImageButton) findViewById(R.id.im_oil_mass_takephoto);
        ed_mileage = (EditText) findViewById(R.id.ed_mileage);
        im_mileage_takephoto = (ImageButton) findViewById(R.id.im_mileage_takephoto);
        ed_vehicleCondition = (EditText) findViewById(R.id.ed_vehicleCondition);
        im_vehicleCondition_takePhoto = (ImageButton) findViewById(R.id.im_vehicleCondition_takePhoto);
        // The partner list is requested online only while no list is cached. The choice dialog
        // opens from the callback, so it never opens on a failed fetch.
        getView(R.id.txvVehicleOutPartnerList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPartnerList != null) {
                    showChoiceDialog();
                } else {
                    InterfaceGetPartnerList.requestOnline(mContext, new Runnable1<List<InterfaceGetPartnerList.Partner>>() {
                        @Override
                        public void run(List<InterfaceGetPartnerList.Partner> data) {
                            mPartnerList = data;
                            showChoiceDialog();
                        }
                    });
                }
            }

            private void showChoiceDialog() {
                MessageUtils.showMultiChoiceListDialog(mContext, "", mPartnerList,
                        mSelectedPartnerList, new MessageUtils.OnItemDisplayListener<InterfaceGetPartnerList.Partner>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull InterfaceGetPartnerList.Partner item) {
                                return TextUtils.valueOfNoNull(item.Name);
                            }
                        }, new MessageUtils.OnItemEqualsListener<InterfaceGetPartnerList.Partner>() {
                            @Override
                            public boolean equals(@NonNull InterfaceGetPartnerList.Partner item1, @NonNull InterfaceGetPartnerList.Partner item2) {
                                // Two partners count as the same entry when their ID strings
                                // match, which lets the dialog pre-check the previous selection
                                // even across different object instances.
                                return TextUtils.valueOfNoNull(item1.ID).equals(item2.ID);
                            }
                        }, new MessageUtils.OnMultiItemsSelectedListener<InterfaceGetPartnerList.Partner>() {
                            @Override
                            public void OnMultiItemsSelected(@Nullable List<InterfaceGetPartnerList.Partner> selectItems) {
                                mSelectedPartnerList = selectItems;
                                // android.text.TextUtils.join uses Partner.toString, so the field
                                // shows names separated by commas. An empty or null selection
                                // clears the field.
                                getTextView(R.id.txvVehicleOutPartnerList).setText(selectItems == null || selectItems.isEmpty()
                                        ? null : android.text.TextUtils.join(", ", selectItems));
                            }
                        });
            }
        });
        im_oil_mass_takephoto.setOnClickListener(new OnNoRepeatClickListener(this));
        im_vehicleCondition_takePhoto.setOnClickListener(new OnNoRepeatClickListener(this));

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        // The limit equals the tab count, so every tab fragment is kept alive. With the single
        // VehicleProductFragment this is a limit of 1.
        mViewPager.setOffscreenPageLimit(getTabFragmentClasses().size());
        mViewPager.setAdapter(new VehicleOutPageAdapter(this, getTabFragmentClasses()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();

        } else if (id == R.id.btnRight) {
            Confirm();


        } else if (id == R.id.llphoto) {
            // This panel holds the mileage photos and is opened from the llphoto row. Its request
            // code 1 must match case 1 in onActivityResult.
            PhotoPanelArgs panelArgs = new PhotoPanelArgs();
            panelArgs.ID = "1";
            panelArgs.Name = getString(R.string.label_title_photolist);
            panelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            panelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
            // The configured take count is raised by one, so a configured value of 3 allows 4
            // photos.
            panelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() + 1;
            // Photos are stored in the parent directory of the file path VSfaConfig builds for the
            // user's photo path.
            panelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            panelArgs.PhotoList = mileagePhotoList;
            PhotoPanelActivity.openPhotoPanel(this, 1, panelArgs);
            isEdit = true;
        } else if (id == R.id.im_oil_mass_takephoto) {
            PhotoPanelArgs panelArgs = new PhotoPanelArgs();
            panelArgs.ID = "0";
            panelArgs.Name = getString(R.string.label_text_oil_picure_list);
            panelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            panelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
            panelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() + 1;
            panelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            panelArgs.PhotoList = oilMassPhotoList;
            PhotoPanelActivity.openPhotoPanel(this, 0, panelArgs);
            isEdit = true;
        } else if (id == R.id.im_vehicleCondition_takePhoto) {
            PhotoPanelArgs panelArgs = new PhotoPanelArgs();
            panelArgs.ID = "2";
            panelArgs.Name = getString(R.string.label_text_car_picure_list);
            panelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            panelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
            panelArgs.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() + 1;

            panelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            panelArgs.PhotoList = vehicleconditionPhotoList;
            PhotoPanelActivity.openPhotoPanel(this, 2, panelArgs);
            isEdit = true;
        }
    }

    @Override
    public void onBackPressed() {
        if(isEdit){
            // Leaving after a photo panel was opened needs a "yes" answer. The "no" button has no
            // listener and just closes the box.
            MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_exit, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }else{
            finish();
        }
    }

    /**
     * Entry point for save and for the retry button in onAsyncGetInterfaceCompleted. The photo
     * groups are merged first because createSerializationOutVehiclePic reads the merged list.
     */
    protected void Confirm() {
        setPhotoList2Upload();
        RequestChildVehicleOutOrIn child = new RequestChildVehicleOutOrIn();
        // setPhotoList2Upload has just assigned a new list, so Pictures gets an array here, empty
        // when no photo was taken.
        if(mPhotoList2Upload!=null) {
            child.Pictures = createSerializationOutVehiclePic();
        }
        child.OilQuantity = NumberUtils.getPrice(ed_oil_mass);
        child.Mileage = NumberUtils.getPrice(ed_mileage);
        child.DeliveryTaskID = VSfaConfig.getDeliveryTaskID();
        // Only partner IDs are sent. A null or empty selection leaves PartnerList null instead of
        // an empty list.
        if (mSelectedPartnerList != null && mSelectedPartnerList.size() > 0) {
            child.PartnerList = new ArrayList<>();
            for (InterfaceGetPartnerList.Partner partner : mSelectedPartnerList) {
                child.PartnerList.add(partner.ID);
            }
        }
        ReqgetVehcilePlan request = new ReqgetVehcilePlan();
        request.Parameters = child;
        excute(request);
    }

    /**
     * Builds one Picture per merged photo in merge order: oil, then mileage, then vehicle
     * condition. It records the same paths in picPath for the later upload. For example, 2 oil
     * photos and 1 condition photo give a 3-element array with indexes 0 and 1 from the oil list.
     */
    protected Picture[] createSerializationOutVehiclePic() {
        picPath = new ArrayList<>();
        Picture[] pictures = new Picture[mPhotoList2Upload.size()];
        for(int i=0;i<mPhotoList2Upload.size();i++){
            PhotoPanelEntity entity = mPhotoList2Upload.get(i);
            Picture picture = new Picture();
            picture.PhotoType = getPhotoType();
            picture.PhotoURL = entity.getOriginalPath4save();
            picture.PhotoDateTime = entity.getPhotoDate();
            picPath.add(picture.PhotoURL);
            pictures[i] = picture;
        }
        return pictures;
    }

    /**
     * Every picture in the request gets this single type. Subclasses can return another type
     * because the method is protected.
     */
    protected String getPhotoType() {
        return "05";
    }

    /**
     * The response is parsed into VehicleOutOrInInfoPanel and delivered to
     * onAsyncGetInterfaceCompleted on this activity.
     */
    protected void excute(ReqgetVehcilePlan request) {
        final AsyncGetInterface<VehicleOutActivity.VehicleOutOrInInfoPanel> async = new AsyncGetInterface<VehicleOutActivity.VehicleOutOrInInfoPanel>(this,
                "VehicleCall.VehicleInOrOut.OutConfirm", request, this, VehicleOutActivity.VehicleOutOrInInfoPanel.class);
        async.execute();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,  data);
        // Each case matches the request code used in onClick. A non-OK result returns early, so
        // the stored list and its counter keep their previous values.
        switch (requestCode){
            case 0:
                if (resultCode != RESULT_OK) return;
                PhotoPanelArgs out0 = PhotoPanelActivity.getPhotoPanelArgs(data);
                oilMassPhotoList = out0.PhotoList;
                // The oil and condition counters show a bare number and are hidden when the list
                // is null or empty.
                if(out0.PhotoList!=null&&!out0.PhotoList.isEmpty()) {
                    tv_oilMass_photoCount.setVisibility(View.VISIBLE);
                    tv_oilMass_photoCount.setText(""+oilMassPhotoList.size());
                } else {
                    tv_oilMass_photoCount.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (resultCode != RESULT_OK) return;
                PhotoPanelArgs out1 = PhotoPanelActivity.getPhotoPanelArgs(data);
                mileagePhotoList = out1.PhotoList;
                // The mileage counter stays visible and shows the count followed by a unit label,
                // for example "3" plus the label for three photos, and 0 when the panel returned
                // no list.
                if(mileagePhotoList ==null){
                    tv_mileage_photoCount.setText(0 + getString(R.string.label_Picture_piece));
                }else {
                    tv_mileage_photoCount.setText(mileagePhotoList.size() + getString(R.string.label_Picture_piece));
                }
                break;
            case 2:
                if (resultCode != RESULT_OK) return;
                PhotoPanelArgs out2 = PhotoPanelActivity.getPhotoPanelArgs(data);
                vehicleconditionPhotoList = out2.PhotoList;
                if(vehicleconditionPhotoList!=null&&!vehicleconditionPhotoList.isEmpty()){
                    tv_vehicleCondition_photoCount.setVisibility(View.VISIBLE);
                    tv_vehicleCondition_photoCount.setText(""+ vehicleconditionPhotoList.size());
                } else {
                    tv_vehicleCondition_photoCount.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onAsyncGetInterfaceCompleted(VehicleOutActivity.VehicleOutOrInInfoPanel result) throws Exception {
        // A null result is treated like a failed upload. Cancel closes the screen and "again" runs
        // Confirm, which rebuilds the whole request.
        if (result == null) {
            ToastEx.makeTextAndShowLong(getString(R.string.label_Upload_info_message));
            MessageUtils.showMessageBox(this, -1,-1, getString(R.string.label_Upload_info_message),R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    finish();
                }
            }, R.string.label_again, new OnNoRepeatDialogClickListener() {
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    Confirm();
                }
            });
            return;
        }
        if (!result.isResultHadError()) {
            // Clearing isDownload before the download makes the following onDownloadSuccess finish
            // the activity instead of refreshing it.
            isDownload = false;
            loadDeliveryData();
            ToastEx.show(getString(R.string.label_Save_message_success));
            VSfaConfig.setDeliveryTaskID(result.Data.DeliveryTaskID);

            // Marks the vehicle as out ("02") so checkIsOk refuses a second departure. It also
            // sets every delivery order status row to '04'.
            DBHelper.execSQL("UPDATE MS09_Vehicle SET StatusKey = '02'");
            DBHelper.execSQL("UPDATE MS93_DeliveryOrderStatus SET OrderStatusKey = '04'");
            if(this.picPath!=null && this.picPath.size()>0) {
                // A fresh random task ID links the image task created in SyncTaskManager to the
                // upload service started for it.
                String taskId = RandomUtils.getRrandomUUID();
                SyncTaskManager.createUploadImage(taskId, this.picPath);
                SyncService.startUploadImageService(this, BACKNOEWPHOTOCODE,taskId);
            }
        } else {
            // The server-side error message is shown, and nothing is written locally.
            MessageUtils.showErrorMessageBox(this, "", result.Message, true);
        }
    }

    /**
     * If isDownload is false the download followed a successful save, so the screen closes.
     * Otherwise the title and the product tab are rebuilt with the new data.
     */
    @Override
    public void onDownloadSuccess() {
        if(!isDownload){
            finish();
        }else {
            initTitle();
            mViewPager.setAdapter(new VehicleOutPageAdapter(this, getTabFragmentClasses()));
            if (MS09_VehicleEntity.DAO.isOutVehicle()) {
                MessageUtils.showErrorMessageBox(mContext, null, getString(R.string.label_Aready_out_info_message), true);
            }
        }
        // Set afterwards so every later download, including a retry from onDownloadFaild, counts
        // as a refresh unless a save clears the flag again.
        isDownload = true;
    }

    @Override
    public void onDownloadFaild() {
        // The dialog can't be dismissed without a choice: OK retries the download and cancel
        // leaves the screen.
        new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.label_Distribution_data_info_message)
                .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        loadDeliveryData();
                    }
                })
                .setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();

    }

    /**
     * The order of the addAll calls sets the order of the pictures in the request. Null or empty
     * groups are skipped.
     */
    protected void setPhotoList2Upload(){
        mPhotoList2Upload = new ArrayList<>();
        if(oilMassPhotoList!=null&&!oilMassPhotoList.isEmpty()) mPhotoList2Upload.addAll(oilMassPhotoList);
        if(mileagePhotoList!=null&&!mileagePhotoList.isEmpty()) mPhotoList2Upload.addAll(mileagePhotoList);
        if(vehicleconditionPhotoList!=null&&!vehicleconditionPhotoList.isEmpty()) mPhotoList2Upload.addAll(vehicleconditionPhotoList);
    }

    /**
     * One page per fragment class in mFragments. The list is shared with mTabFragmentClasses, so
     * add also changes the activity's list.
     */
    class VehicleOutPageAdapter extends FragmentPagerAdapter {
        private final FragmentActivity mContext;
        private final List<Class<?>> mFragments;

        public VehicleOutPageAdapter(FragmentActivity context, List<Class<?>> fragments) {
            super(context.getSupportFragmentManager());
            mContext = context;
            mFragments = fragments;
        }

        /**
         * Re-adding a class moves it to the end instead of duplicating it, then the pager is told
         * to refresh.
         */
        public void add(Class<?> cls){
            if(mFragments.contains(cls)){
                mFragments.remove(cls);
            }
            mFragments.add(cls);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives the activity's launch extras as its arguments, or null when
            // there were none.
            Bundle extraBundle = VehicleOutActivity.this.getIntent().getExtras();
            return Fragment.instantiate(mContext, mFragments.get(position).getName(), extraBundle);
        }
    }

    /**
     * Created lazily so initWidget and onDownloadSuccess share one list, which currently holds
     * only VehicleProductFragment.
     */
    private List<Class<?>> getTabFragmentClasses(){
        if(mTabFragmentClasses==null) {
            mTabFragmentClasses = new ArrayList<>();
            mTabFragmentClasses.add(VehicleProductFragment.class);
        }
        return mTabFragmentClasses;
    }

    /**
     * Response of the confirm call. Its DeliveryTaskID is saved to VSfaConfig after success.
     */
    public static class VehicleOutOrInInfoPanel extends AsyncBaseEntity<VehicleOutActivity.VehicleOutOrInInfoPanel> {
        public String DeliveryTaskID;
    }

    public static class ReqgetVehcilePlan extends AsyncGetInterface.RequestBaseParams {
        public RequestChildVehicleOutOrIn Parameters;
    }

    public static class Picture {
        public String PhotoType,
                Remark,
                PhotoURL,
                PhotoDateTime ;
    }

    /**
     * Payload of the confirm call. Mileage and OilQuantity are strings taken from the two inputs
     * through NumberUtils.getPrice.
     */
    public static class RequestChildVehicleOutOrIn {
        public String DeliveryTaskID;
        public String Mileage;
        public String OilQuantity;
        public List<String> PartnerList;
        public Picture[] Pictures;
    }

    public void loadDeliveryData(){
        new DownDeliveryDialog(this, this).show();
    }

    /**
     * Response entity for the partner lookup. The people come back in Data.PersonList.
     */
    static class InterfaceGetPartnerList extends AsyncBaseEntity<InterfaceGetPartnerList.ResponseList> {
        public static class Partner {
            public String Name;
            public String ID;

            @NonNull
            @Override
            public String toString() {
                // Used by the joined text in the partner field, so a null name shows as the value
                // TextUtils.valueOfNoNull gives for null.
                return TextUtils.valueOfNoNull(Name);
            }
        }

        public static class ResponseList {
            public List<Partner> PersonList;
        }

        public static void requestOnline(@NonNull final Context mContext, @NonNull final Runnable1<List<Partner>> onGetValidData) {
            final AsyncGetInterface<InterfaceGetPartnerList> async = new AsyncGetInterface<InterfaceGetPartnerList>(mContext,
                    "BaseData.Account.GetPartnerList", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InterfaceGetPartnerList>() {
                @Override
                public void onAsyncGetInterfaceCompleted(@Nullable InterfaceGetPartnerList result) {
                    // A null result only shows a network toast and the callback isn't run, so the
                    // caller's cache stays null.
                    if (result == null) {
                        ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                        return;
                    }

                    if (result.isResultHadError()) {
                        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message), result.Message);
                        return;
                    }
                    // The callback gets PersonList as returned, which the caller stores as its
                    // cached partner list.
                    onGetValidData.run(result.Data.PersonList);
                }
            }, InterfaceGetPartnerList.class);
            async.execute();
        }
    }
}
