/*
 * Shows one fee agreement passed in as JSON, along with its detail rows loaded from the local TS68
 * table, its dates, a read-only remark and a grid of picture paths. The agreement status picks the
 * right-hand buttons. Status "01" saves and returns the picture path. Status "05" returns dui_huo
 * or, after confirmation, marks the agreement "07" and returns an operation log. Results go back
 * on the launching intent with an OperationType extra. In the grid an empty string is the
 * add-photo tile: tapping it opens the photo panel, tapping a real picture opens a view/delete
 * context menu, and date views open a shared date picker.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp_old;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS73_FeeOperateLogEntity;

/**
 * This one instance listens for button clicks, grid item taps and date-picker results, so all
 * three callbacks share the fields below.
 */
public class FeeAddActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,DateTimePicker2.OnDateTimePickedListener{

    /**
     * These keys are used both to read the launching intent and to write the result back onto that
     * same intent, so callers must read the result with these constants.
     */
    public static final String EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_JSON = "费用协议主表";
    public static final String EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_PIC_URL = "费用协议主表对应图片";
    public static final String EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_OPERATION_JSON = "费用协议状态更改操作记录";
    public static final String RESULT_FOR_ACTIVITY_OPERATION_TYPE = "返回当前动作类型";
    public static final String EXTRA_BUNDLE_KEY_OF_HAD_FEEEXCHANGE = "当前协议是否已经兑货过";
    /**
     * Stays null when the intent has no agreement JSON; most branches check for this and then do
     * nothing.
     */
    private MS174_FeeAgreementEntity mMS174_feeAgreementEntity;


    /**
     * Put into the result intent under RESULT_FOR_ACTIVITY_OPERATION_TYPE so the caller can tell
     * which action ended this screen.
     */
    public enum OperationType {update_photo,jie_an,dui_huo}

    private GridView mGridView;
    /**
     * Holds picture paths for the grid; an empty string stands for the add-photo tile. Index 0 is
     * read as the agreement picture on save.
     */
    private ArrayList<String> mGridViewAdapterDataList = new ArrayList<>();
    private GridViewAdapter mGridViewAdapter;
    private ListView mListView;
    /**
     * Filled once in initData and wrapped by mListViewAdapter, which shows the same list object.
     */
    private List<TS68_FeeAgreementDtlEntity> mListViewAdapterDataList = new ArrayList<>();
    private InnerListViewAdapter mListViewAdapter;
    private EditText edtRemark;
    private TS68_FeeAgreementDtlEntity.DAO detailDao;

    private TextView txvFeeDate;
    private TextView txvFeeStartDate;
    private TextView txvFeeEndDate;
    /**
     * Remembers which date view opened the picker, so onDateTimePicked knows which view to update.
     */
    private TextView mClickPickTimeTextView;
    private DateTimePicker2 dateTimePicker2;

    /**
     * For the right-hand buttons the tag is the agreement status that onCreate set, so the status
     * decides the action. For example, status "05" makes BtnRRight1 return dui_huo and finish.
     */
    @Override
    public void onClick(View v) {
        String Tag = TextUtils.valueOfNoNull(v.getTag());
        int id = v.getId();
        if (id == R.id.txvFeeDate || id == R.id.txvFeeStartDate || id == R.id.txvFeeEndDate) {
            TextView textView=(TextView)v;
            // The tag holds the full value stored by onDateTimePicked, or nothing before the first
            // pick; it becomes the picker's starting value.
            String stringPatternName =textView.getTag()==null?"":textView.getTag().toString();
            showPickDate(stringPatternName);
            mClickPickTimeTextView = textView;
        } else if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.BtnRRight1) {
            // With no agreement, BtnRRight1 does nothing at all, not even finish.
            if (mMS174_feeAgreementEntity!=null){
                if ("01".equals(Tag)){
                    // The "01" branch needs a picture at index 0. It sets the result with that
                    // path and returns without calling finish.
                    if(checkFeePicIsEmpty())return;
                    // The launching intent is reused as the result, so its original extras go back
                    // to the caller together with the new ones.
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_PIC_URL,mGridViewAdapterDataList.get(0));
                    intent.putExtra(RESULT_FOR_ACTIVITY_OPERATION_TYPE, OperationType.update_photo);
                    setResult(Activity.RESULT_OK,intent);
                    return;
                }else if ("05".equals(Tag)){
                    Intent intent = getIntent();
                    intent.putExtra(RESULT_FOR_ACTIVITY_OPERATION_TYPE, OperationType.dui_huo);
                    setResult(Activity.RESULT_OK,intent);
                }
                finish();
            }
        } else if (id == R.id.BtnRRight2) {
            // BtnRRight2 acts only for status "05", and it acts through the confirmation dialog.
            if ("05".equals(Tag)) {
                jieanSelectDialog();
                return;
            }
        }
    }

    /**
     * An empty entry at index 0 means only the add tile is present. The method toasts and returns
     * true so the caller stops.
     */
    private boolean checkFeePicIsEmpty() {
        if (TextUtils.isEmpty(mGridViewAdapterDataList.get(0))) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1541));
            return true;
        }
        return false;
    }

    /**
     * Results that are not OK are ignored, so cancelling the photo panel leaves the grid
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK) {
            return ;
        }
        switch (requestCode) {
            case ADD_NEW_PHOTO:
            PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
            // New paths are appended after the existing entries, then entry 0 is dropped. Example:
            // [""] plus "/a.jpg" gives ["", "/a.jpg"], which becomes ["/a.jpg"].
            if (args.PhotoList != null && !args.PhotoList.isEmpty()) {
                VSfaConfig.getImageSDFolderPath();
                for (PhotoPanelEntity item:args.PhotoList){
                    mGridViewAdapterDataList.add(item.getOriginalPath4save());
                }
                // 去掉原来第一项（添加图片的占位项）
                mGridViewAdapterDataList.remove(0);
                // The height is recomputed before refresh because the entry count may now be above
                // or below three.
                setGridViewHeight();
                mGridViewAdapter.refresh();
             }
                break;
        }
    }

    /**
     * The same request code is passed to openPhotoPanel and matched in onActivityResult.
     */
    private static final int ADD_NEW_PHOTO = 101;

    /**
     * initData must run before the buttons are set up, because the status checks read the
     * agreement that initData parses.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.work_fee_add_jml);

        initData();

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        TextView txvTitle = getTextView(R.id.txvTitle);
        txvTitle.setText(TextUtils.getString(R.string.title_FeeArgeeMent));
        Button BtnRRight1 = getButton(R.id.BtnRRight1);
        BtnRRight1.setOnClickListener(new OnNoRepeatClickListener(this));
        Button BtnRRight2 = getButton(R.id.BtnRRight2);
        BtnRRight2.setOnClickListener(new OnNoRepeatClickListener(this));

        // Without an agreement both buttons keep the layout's default visibility and get no tag.
        if (mMS174_feeAgreementEntity!=null){
            if ("01".equals(mMS174_feeAgreementEntity.getFeeStatus())){ // 右边一个按钮操作
                BtnRRight1.setText(TextUtils.getString(R.string.label_save));
                BtnRRight1.setVisibility(View.VISIBLE);
                BtnRRight2.setVisibility(View.GONE);
                BtnRRight1.setTag(mMS174_feeAgreementEntity.getFeeStatus());
            }else if ("05".equals(mMS174_feeAgreementEntity.getFeeStatus())) { // 右边两个按钮操作
                BtnRRight1.setText(TextUtils.getString(R.string.label_Exchange_product));
                BtnRRight2.setText(TextUtils.getString(R.string.z2192));
                BtnRRight2.setVisibility(View.VISIBLE);
                // getExtras cannot be null here: the agreement is only set in initData when extras
                // exist.
                boolean isHadFeeExchange = getIntent().getExtras().getBoolean(EXTRA_BUNDLE_KEY_OF_HAD_FEEEXCHANGE, false);
                if (isHadFeeExchange) {
                    BtnRRight1.setVisibility(View.GONE);
                }else {
                    BtnRRight1.setVisibility(View.VISIBLE);
                }
                BtnRRight1.setTag(mMS174_feeAgreementEntity.getFeeStatus());
                BtnRRight2.setTag(mMS174_feeAgreementEntity.getFeeStatus());
            }else {
                BtnRRight2.setVisibility(View.GONE);
                BtnRRight1.setVisibility(View.GONE);
            }
        }

        txvFeeDate = (TextView) findViewById(R.id.txvFeeDate);

        txvFeeStartDate = (TextView) findViewById(R.id.txvFeeStartDate);
        txvFeeEndDate = (TextView) findViewById(R.id.txvFeeEndDate);
        mGridView = (GridView)findViewById(R.id.gridView);
        mGridView.setOnItemClickListener(this);
        mGridView.setLongClickable(false);
        mGridView.setOnLongClickListener(null);
        // Long-click is turned off, so the context menu opens only through openContextMenu in
        // onItemClick.
        registerForContextMenu(mGridView);
        mListView = (ListView)findViewById(R.id.listView);
        mListViewAdapter = new InnerListViewAdapter(this, mListViewAdapterDataList);
        mListView.setAdapter(mListViewAdapter);
        edtRemark = (EditText)findViewById(R.id.edtRemark);

        // The dates are cut to their first ten characters, so each stored value must be at least
        // that long. The remark is disabled, which makes it display-only.
        if (mMS174_feeAgreementEntity!=null){
            if (!TextUtils.isEmpty(mMS174_feeAgreementEntity.getSingDate())) {// 把时间大于10位的（后面是时分秒的）
                txvFeeDate.setText(mMS174_feeAgreementEntity.getSingDate().substring(0, 10));
            }
            if (!TextUtils.isEmpty(mMS174_feeAgreementEntity.getStartDate())) {// 把时间大于10位的（后面是时分秒的）
                txvFeeStartDate.setText(mMS174_feeAgreementEntity.getStartDate().substring(0, 10));
            }
            if (!TextUtils.isEmpty(mMS174_feeAgreementEntity.getEndDate())) {// 把时间大于10位的（后面是时分秒的）
                txvFeeEndDate.setText(mMS174_feeAgreementEntity.getEndDate().substring(0, 10));
            }
            edtRemark.setText(mMS174_feeAgreementEntity.getRemark());
            edtRemark.setEnabled(false);
        }

        // Needs the agreement entity; without one no add tile is shown. Only a status
        // "01" agreement with no picture gets the add tile.
        if (mGridViewAdapterDataList.size() == 0 && mMS174_feeAgreementEntity != null && "01".equals(mMS174_feeAgreementEntity.getFeeStatus())) {
            mGridViewAdapterDataList.add("");
        }

        // The adapter wraps the same list, so later additions and removals appear after refresh.
        mGridViewAdapter = new GridViewAdapter(this, mGridViewAdapterDataList);
        mGridView.setAdapter(mGridViewAdapter);

        // When the list is empty the grid keeps its layout height.
        if (mGridViewAdapterDataList.size() > 0) {
            setGridViewHeight();
        }
    }

    /**
     * The grid list is empty before this runs, so the passed picture path lands at index 0, where
     * checkFeePicIsEmpty and the save branch read it.
     */
    private void initData(){
        detailDao = new TS68_FeeAgreementDtlEntity.DAO(this);

       if (getIntent().getExtras()!=null){
          String FeeAgreementJson = getIntent().getExtras().getString(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_JSON);
           if (!TextUtils.isEmpty(FeeAgreementJson)){
               mMS174_feeAgreementEntity = JsonUtils.fromJson(FeeAgreementJson,MS174_FeeAgreementEntity.class);
               // Detail rows come from the local database, keyed by the agreement's TID.
               List<TS68_FeeAgreementDtlEntity> ts68DetailListByFeeId = detailDao.getTS68DetailListByFeeId(mMS174_feeAgreementEntity.getTID());
              mListViewAdapterDataList.addAll(ts68DetailListByFeeId);
           }

           String FeeAgreementPicUrl = TextUtils.valueOfNoNull(getIntent().getExtras().getString(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_PIC_URL));
           if (!TextUtils.isEmpty(FeeAgreementPicUrl)){
               mGridViewAdapterDataList.add(FeeAgreementPicUrl);
           }

       }
    }
    /**
     * Builds a new log row with a random UUID TID, the logged-in account and person, and the clock
     * time in database format. The caller supplies the before and after status codes.
     */
    private TS73_FeeOperateLogEntity getFeeOperationLogEntity(String feeTid, String beforeStatus,String afterStatus){
        TS73_FeeOperateLogEntity entity = new TS73_FeeOperateLogEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setFeeAgreementID(feeTid);
        entity.setIsDelete("0");
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setBeforeStatus(beforeStatus);//操作码之前状态
        entity.setAfterStatus(afterStatus);//操作码之后状态
        entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        return entity;
    }

    /**
     * getMenuInfo can be null, so the code falls back to the info saved in onCreateContextMenu.
     * Position -1 is rejected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if(menuInfo == null) {
            menuInfo = selectedMenuInfo;
        }
        final int position = menuInfo.position;
        if (position == -1)return false;

        int itemId = item.getItemId();
        if (itemId == R.string.label_delete) {
            // Deleting is refused with a toast for any agreement whose status is not "01". With no
            // agreement, deleting is allowed.
            if(mMS174_feeAgreementEntity!=null&&!"01".equals(mMS174_feeAgreementEntity.getFeeStatus())){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1642));
                return false;
            }
            // The add tile cannot be deleted.
            if (TextUtils.isEmpty(mGridViewAdapterDataList.get(position)))return false;
            mGridViewAdapterDataList.remove(position);
            // If the list becomes empty, the add tile is put back. Example: deleting from
            // ["/a.jpg"] gives [], which becomes [""].
            changeAdapterData();
            setGridViewHeight();
            mGridViewAdapter.refresh();
        } else if (itemId == R.string.label_ViewBigPic) {
            // The viewer gets the whole list and the tapped position; each entry is already a
            // path, so the getter returns it as is.
            ShowBigPicActivity.showImage(this, mGridViewAdapterDataList, position, new ShowBigPicActivity.OnImagePathGetListener<String>() {
                @Override
                public String getImagePath(String data) {
                    return data;
                }
            });
        }
        return super.onContextItemSelected(item);
    }

    /**
     * "No" only dismisses the dialog; "Yes" calls jiean, which ends the screen.
     */
    private void jieanSelectDialog(){
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_jiean, net.fentalio.framework.R.string.label_No, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                jiean();
            }
        });
    }
    /**
     * The log is built before the status changes, so its before-status is the old one. Example:
     * "05" gives a log from "05" to "07", then agreement JSON with status "07".
     */
    private void jiean(){
        if (mMS174_feeAgreementEntity!=null){
            Intent intent = getIntent();
            intent.putExtra(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_OPERATION_JSON,JsonUtils.toJson(getFeeOperationLogEntity(mMS174_feeAgreementEntity.getTID(),mMS174_feeAgreementEntity.getFeeStatus(),"07")));
            mMS174_feeAgreementEntity.setFeeStatus("07");
            intent.putExtra(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_JSON, JsonUtils.toJson(mMS174_feeAgreementEntity));
            intent.putExtra(RESULT_FOR_ACTIVITY_OPERATION_TYPE, OperationType.jie_an);
            setResult(Activity.RESULT_OK,intent);
        }
        // finish runs even when there is no agreement, and in that case no result is set.
        finish();
    }

    /**
     * An empty item is the add tile, so tapping it opens the photo panel for a single photo. Any
     * other item opens the context menu on the tapped view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (TextUtils.isEmpty((String) parent.getAdapter().getItem(position))) {
            // 拍照
            PhotoPanelArgs args = new PhotoPanelArgs();
            args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            args.PhotoQuantity = VSfaConfig.getImageQuantity();
            args.MaxPhotoTakeCount = 1;
            args.StartMode = 1;
            // Photos are saved in the parent folder of an image file path built for "Fee".
            args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Fee")).getParentFile().getAbsolutePath();
            PhotoPanelActivity.openPhotoPanel(this, ADD_NEW_PHOTO, args);
        } else {
            openContextMenu(view);
        }
    }


    /**
     * 最大高度为 屏幕的1/3*2
     */
    public void setGridViewHeight(){
        // Each tile is one third of the screen width tall (see getView). With up to three entries
        // the grid is one tile high plus 10dp, otherwise two tiles plus 10dp. Example: at 1080 px
        // wide that is 360 px or 720 px, plus 10dp.
        ViewGroup.LayoutParams lp;
        if (mGridViewAdapterDataList.size()>3) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (ScreenUtils.getWidthPixels() / 3) * 2+ Utils.dip2px(this, 10));
        } else {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getWidthPixels() / 3+ Utils.dip2px(this, 10));
        }
        mGridView.setLayoutParams(lp);
    }


    /**
     * Keeps the list from being empty after a delete, so the add tile stays reachable.
     */
    private void changeAdapterData(){
        if (mGridViewAdapterDataList.size()==0){
            mGridViewAdapterDataList.add("");
        }
    }

    public class GridViewAdapter extends BaseAdapterEx2<String>{

        private final Context mContext;

        public GridViewAdapter(@NonNull Context context,@NonNull List<String> list) {
            super(context, R.layout.item_view_only_image, list);
            mContext = context;
        }

        /**
         * Each cell is sized to one third of the screen width and tagged with its path. An empty
         * path shows the add icon; any other path loads that image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent, String item) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getWidthPixels() / 3));
            convertView.setTag(item);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            if (TextUtils.isEmpty(item)) {
                imageView.setImageResource(R.drawable.ic_add_image);
            } else {
                SyncServiceDwonCustomerImage.setImage(mContext, imageView, item);
            }
            return convertView;
        }
    }

    public class InnerListViewAdapter extends BaseAdapterEx3<TS68_FeeAgreementDtlEntity> {

        public InnerListViewAdapter(@NonNull Context context, List<TS68_FeeAgreementDtlEntity> list) {
            super(context, R.layout.work_fee_item, list);
        }

        /**
         * The count is shown as stored, and the target score is rounded to one decimal place by
         * NumberUtils.
         */
        @Override
        public void convertView(ViewHolder holder, TS68_FeeAgreementDtlEntity item) {
            TextView txvFeeObjectName = holder.getTextView(R.id.txvFeeObjectName);
            txvFeeObjectName.setText(item.getFeeItemName());
            TextView edtFeeCount = holder.getTextView(R.id.edtFeeCount);
            edtFeeCount.setText(item.getCount());
            TextView txvFeeScore = holder.getTextView(R.id.txvFeeScore);
            txvFeeScore.setText(NumberUtils.getRoundPoint(item.getTargetSocre(),1));
        }
    }




    public static final int START_ACTIVIT_FOR_REQUEST_CODE = 99;
    private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;

    /**
     * The delete entry is added only for status "01" or a blank status; the view entry is always
     * added. The order values put view before delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if ("01".equals(mMS174_feeAgreementEntity.getFeeStatus())
                ||TextUtils.isEmptyOrOnlyWhiteSpace(mMS174_feeAgreementEntity.getFeeStatus())){// 协议状态为空时也允许删除
            menu.add(0, R.string.label_delete, 1, R.string.label_delete);
        }
        menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);

        // Recorded each time the menu opens, for the fallback in onContextItemSelected.
        selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

    }

    /**
     * The picker is created once and reused. Each time it opens, its calendar is reset to the
     * current clock and then given the stored value, which uses the pattern set here.
     */
    private void showPickDate(String curDayStringPattern) {
        if (dateTimePicker2 == null) {
            dateTimePicker2 = new DateTimePicker2(FeeAddActivity.this, this);
            dateTimePicker2.setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS");
            dateTimePicker2.setPickerType(DateTimePicker2.DateTimePickerType.Date);
        }
        dateTimePicker2.setCalendar(VSfaInnerClock.getCurrentCalendar());
        dateTimePicker2.setCalendarStringValue(curDayStringPattern);
        dateTimePicker2.show();
    }


    /**
     * The full value is kept in the view's tag for reopening the picker. The text shows only its
     * first ten characters, the yyyy-MM-dd part of the picker's pattern.
     */
    @Override
    public void onDateTimePicked(Calendar calendar, String value) {
        int id = mClickPickTimeTextView.getId();
        if (id == R.id.txvFeeDate) {
            txvFeeDate.setText(value.substring(0, 10));
            txvFeeDate.setTag(value);
        } else if (id == R.id.txvFeeStartDate) {
            txvFeeStartDate.setText(value.substring(0, 10));
            txvFeeStartDate.setTag(value);
        } else if (id == R.id.txvFeeEndDate) {
            txvFeeEndDate.setText(value.substring(0, 10));
            txvFeeEndDate.setTag(value);
        }
    }
}
