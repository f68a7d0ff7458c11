/*
 * Shows one fee agreement handed in as JSON through the intent extras, with its dates, a read-only
 * remark, detail rows read from the local database and a grid holding the agreement photo. The
 * agreement's status decides which header buttons appear and which photo actions are allowed. No
 * action saves anything itself: each one writes an OperationType, plus updated JSON or a photo
 * path where needed, into the launching intent and hands it back with setResult for the caller to
 * act on. The photo grid and the context menu share mGridViewAdapterDataList, where an empty
 * string stands for the "add photo" cell.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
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

/***
 * JML版费用添加页面
 *
 */
public class FeeAddActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DateTimePicker2.OnDateTimePickedListener {
    /**
     * Intent extra keys, used both to read the input and to write the result back into the same
     * intent.
     */
    public static final String EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_JSON = "费用协议主表";
    public static final String EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_PIC_URL = "费用协议主表对应图片";
    public static final String EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_OPERATION_JSON = "费用协议状态更改操作记录";
    public static final String RESULT_FOR_ACTIVITY_OPERATION_TYPE = "返回当前动作类型";
    /**
     * Stays null when the extras carry no agreement JSON; most handlers then do nothing or just
     * finish.
     */
    private MS174_FeeAgreementEntity mMS174_feeAgreementEntity;
    private TS68FeeAgreementDtleEntity.Dao detailDao;

    public static final String EXTRA_BUNDLE_KEY_OF_HAD_FEEEXCHANGE = "当前协议是否已经兑货过";

    public static enum OperationType {
        update_photo,
        jie_an,
        dui_huo
    }

    private static final int ADD_NEW_PHOTO = 101;
    public static final int START_ACTIVIT_FOR_REQUEST_CODE = 99;

    /**
     * Image paths relative to the image folder. While the status is "01", an empty string is kept
     * as the add cell whenever no photo is present.
     */
    private ArrayList<String> mGridViewAdapterDataList = new ArrayList<String>();
    /**
     * Detail rows belonging to the agreement, filled once in initData and shown read-only in the
     * list.
     */
    private List<TS68FeeAgreementDtleEntity> mListViewAdapterDataList = new ArrayList<TS68FeeAgreementDtleEntity>();

    private InnerListViewAdapter mListViewAdapter;
    private EditText edtRemark;
    private TextView txvFeeDate;
    private TextView txvFeeStartDate;
    private TextView txvFeeEndDate;

    private DisplayMetrics mDisplayMetrics;

    private GridView mGridView;
    private GridViewAdapter mGridViewAdapter;

    private ListView mListView;

    private TextView mClickPickTimeTextView;

    /**
     * Puts the add cell back after a delete empties the list, so the user can pick a new photo.
     */
    private void changeAdapterData() {
        if (mGridViewAdapterDataList.size() == 0) {
            mGridViewAdapterDataList.add("");
        }
    }

    /**
     * Returns true when the first grid entry is the add placeholder, showing a toast as it does.
     * This means the agreement has no photo to save.
     */
    private boolean checkFeePicIsEmpty() {
        String imagePath = mGridViewAdapterDataList.get(0);
        if (TextUtils.isEmpty(imagePath)) {
            ToastEx.makeTextAndShowLong("请确保费用协议照片不能为空");
            return true;
        }
        return false;
    }

    /**
     * Builds a status-change log row with a fresh random UUID, the current login's account and
     * person IDs, the inner clock's time and the delete flag "0". The caller supplies the before
     * and after statuses.
     */
    private TS73_FeeOperateLogEntity getFeeOperationLogEntity(String feeID, String feeBeforStatus, String feeAfterStatus) {
        TS73_FeeOperateLogEntity entity = new TS73_FeeOperateLogEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setFeeAgreementID(feeID);
        entity.setIsDelete("0");
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setBeforeStatus(feeBeforStatus);
        entity.setAfterStatus(feeAfterStatus);
        entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        return entity;
    }

    private void initData() {
        // The DAO is created before the extras check, so it exists even when the activity opens
        // without a bundle.
        detailDao = new TS68FeeAgreementDtleEntity.Dao(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            return;
        String mMS174_feeAgreementEntityJson = getIntent().getExtras().getString(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_JSON);
        if (!TextUtils.isEmpty(mMS174_feeAgreementEntityJson)) {
            mMS174_feeAgreementEntity = JsonUtils.fromJson(mMS174_feeAgreementEntityJson, MS174_FeeAgreementEntity.class);
            //取出费用子表明细
            mListViewAdapterDataList.addAll(detailDao.getTS68DetailListByFeeId(mMS174_feeAgreementEntity.getTID()));

        }
        // A null extra becomes an empty string, so a missing photo adds nothing and leaves the
        // list empty.
        String feeImagePath = TextUtils.valueOfNoNull(getIntent().getExtras().getString(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_PIC_URL));
        if (!TextUtils.isEmpty(feeImagePath))
            mGridViewAdapterDataList.add(feeImagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled photo panel changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Photos can only be added from the add cell, which is the empty entry at index 0. New
            // paths are appended, then index 0 is removed, so the placeholder gives way to the
            // photo. Example: [""] plus one photo becomes ["", p], then [p].
            case ADD_NEW_PHOTO:
                PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if (photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()) return;
                String imageSDFile = VSfaConfig.getImageSDFolderPath();
                for (PhotoPanelEntity entity : photoPanelArgs.PhotoList) {
                    // The image folder prefix is stripped so stored paths stay relative, matching
                    // how VSfaConfig.getImageSDFile resolves them in the grid.
                    mGridViewAdapterDataList.add(entity.getOriginalPath().replace(imageSDFile, ""));
                }
                mGridViewAdapterDataList.remove(0);
                setGridViewHeight();
                mGridViewAdapter.refresh();
                break;
            default:
                break;
        }
    }

    private void jiean() {
        if (mMS174_feeAgreementEntity != null) {
            Intent intent = getIntent();
            // The log is built before setFeeStatus, so it records the old status as "before" and
            // "07" as "after". Swapping these two steps would log "07" on both sides.
            TS73_FeeOperateLogEntity logEntity = getFeeOperationLogEntity(mMS174_feeAgreementEntity.getTID(), mMS174_feeAgreementEntity.getFeeStatus(), "07");
            intent.putExtra(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_OPERATION_JSON, JsonUtils.toJson(logEntity));
            mMS174_feeAgreementEntity.setFeeStatus("07");
            intent.putExtra(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_JSON, JsonUtils.toJson(mMS174_feeAgreementEntity));
            intent.putExtra(RESULT_FOR_ACTIVITY_OPERATION_TYPE, OperationType.jie_an);
            setResult(Activity.RESULT_OK, intent);
        }
        // Runs even without an agreement; in that case the activity closes and sets no result.
        finish();
    }

    /**
     * Asks for confirmation before jiean runs. Choosing No only dismisses the dialog and leaves
     * the activity open.
     */
    private void jieanSelectDialog() {
        MessageUtils.showQuestionMessageBox(this, R.string.info_ensure_jiean, R.string.label_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.label_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                jiean();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // onCreate sets the button tags to the agreement's status, so the tag selects the action
        // here. An untagged view gives an empty string.
        String btnTag = TextUtils.valueOfNoNull(v.getTag());
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.BtnRRight1:
                if (mMS174_feeAgreementEntity != null) {
                    // In status "01" the first photo path goes back as an update_photo result,
                    // unless it is still the placeholder. The method then returns, skipping the
                    // finish call below.
                    if ("01".equals(btnTag)) {
                        if (checkFeePicIsEmpty()) {
                            return;
                        }
                        Intent intent = getIntent();
                        intent.putExtra(EXTRA_BUNDLE_KEY_OF_FEEAGREEMENT_PIC_URL, mGridViewAdapterDataList.get(0));
                        intent.putExtra(RESULT_FOR_ACTIVITY_OPERATION_TYPE, OperationType.update_photo);
                        setResult(Activity.RESULT_OK, intent);
                        return;
                    } else if ("05".equals(btnTag)) {
                        Intent intent = getIntent();
                        intent.putExtra(RESULT_FOR_ACTIVITY_OPERATION_TYPE, OperationType.dui_huo);
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
                break;
            case R.id.txvFeeDate:
            case R.id.txvFeeEndDate:
            case R.id.txvFeeStartDate:
                TextView textview = (TextView) v;
                // The view's tag holds the last picked full date string, so the picker reopens on
                // that date. An untagged view passes an empty string.
                showPickDate(textview.getTag() == null ? "" : textview.getTag().toString());
                // Remembers which date field was tapped so that onDateTimePicked can write into
                // it.
                mClickPickTimeTextView = textview;
                break;
            case R.id.BtnRRight2:
                // Only status "05" shows this button, and it goes to the confirm-then-jiean flow.
                if ("05".equals(btnTag)) {
                    jieanSelectDialog();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.work_fee_add_jml);
        mDisplayMetrics = this.getResources().getDisplayMetrics();
        initData();
        findViewById(R.id.btnLeft).setOnClickListener(this);
        TextView txvTitle = getTextView(R.id.txvTitle);
        txvTitle.setText("费用协议");
        Button BtnRRight1 = getButton(R.id.BtnRRight1);
        BtnRRight1.setOnClickListener(this);
        Button BtnRRight2 = getButton(R.id.BtnRRight2);
        BtnRRight2.setOnClickListener(this);
        // With no agreement, both header buttons keep their layout visibility and have no tag.
        if (mMS174_feeAgreementEntity != null) {
            //是否显示Right1
            if ("01".equals(mMS174_feeAgreementEntity.getFeeStatus())) {
                //01待审批
                BtnRRight1.setText("保存");
                BtnRRight1.setVisibility(View.VISIBLE);
                BtnRRight2.setVisibility(View.GONE);
                BtnRRight1.setTag(mMS174_feeAgreementEntity.getFeeStatus());
            } else if ("05".equals(mMS174_feeAgreementEntity.getFeeStatus())) {
                BtnRRight1.setText("兑货");
                BtnRRight2.setText("终止");
                BtnRRight2.setVisibility(View.VISIBLE);
                // In status "05" the first button is hidden when the caller reports a previous
                // dui_huo. The second button still shows. The extras are non-null here because the
                // agreement itself came from them.
                boolean hadDuihuo = getIntent().getExtras().getBoolean(EXTRA_BUNDLE_KEY_OF_HAD_FEEEXCHANGE, false);
                if (hadDuihuo) {
                    BtnRRight1.setVisibility(View.GONE);
                } else {
                    BtnRRight1.setVisibility(View.VISIBLE);
                }
                BtnRRight1.setTag(mMS174_feeAgreementEntity.getFeeStatus());
                BtnRRight2.setTag(mMS174_feeAgreementEntity.getFeeStatus());
            } else {
                BtnRRight2.setVisibility(View.GONE);
                BtnRRight1.setVisibility(View.GONE);
            }
        }
        txvFeeDate = (TextView) findViewById(R.id.txvFeeDate);
        txvFeeStartDate = (TextView) findViewById(R.id.txvFeeStartDate);
        txvFeeEndDate = (TextView) findViewById(R.id.txvFeeEndDate);

        mGridView = (GridView) findViewById(R.id.gridView);
        mGridView.setOnItemClickListener(this);
        mGridView.setLongClickable(false);
        mGridView.setOnLongClickListener(null);
        // Long-click is turned off and the grid registered for a context menu, so the menu only
        // opens through onItemClick's openContextMenu on a real photo.
        registerForContextMenu(mGridView);//初始化时，注册mGridView为ContextMenu
        mListView = (ListView) findViewById(R.id.listView);

        mListViewAdapter = new InnerListViewAdapter(this, mListViewAdapterDataList);
        mListView.setAdapter(mListViewAdapter);
        edtRemark = (EditText) findViewById(R.id.edtRemark);
        if (mMS174_feeAgreementEntity != null) {
            //如果有日期截取日期
            if (!TextUtils.isEmpty(mMS174_feeAgreementEntity.getSingDate())) {
                // The stored dates are cut to their first 10 characters, the yyyy-MM-dd part. This
                // assumes the string is at least that long.
                txvFeeDate.setText(mMS174_feeAgreementEntity.getSingDate().substring(0, 10));
            }
            if (!TextUtils.isEmpty(mMS174_feeAgreementEntity.getStartDate())) {
                txvFeeStartDate.setText(mMS174_feeAgreementEntity.getStartDate().substring(0, 10));
            }
            if (!TextUtils.isEmpty(mMS174_feeAgreementEntity.getEndDate())) {
                txvFeeEndDate.setText(mMS174_feeAgreementEntity.getEndDate().substring(0, 10));
            }
            edtRemark.setText(mMS174_feeAgreementEntity.getRemark());
            edtRemark.setEnabled(false);
        }
        // The add cell is only offered while the status is "01", so other statuses without a photo
        // show an empty grid.
        if (mGridViewAdapterDataList.size() == 0 && mMS174_feeAgreementEntity != null && "01".equals(mMS174_feeAgreementEntity.getFeeStatus())) {
            mGridViewAdapterDataList.add("");
        }
        mGridViewAdapter = new GridViewAdapter(this, mGridViewAdapterDataList);
        mGridView.setAdapter(mGridViewAdapter);
        // When the list is empty the grid keeps its layout height.
        if (mGridViewAdapterDataList.size() > 0)
            setGridViewHeight();//设置GridView高度
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Delete is offered for status "01" or a blank status, and View Big Pic always. The order
        // values 1 and 0 put View Big Pic first.
        if ("01".equals(mMS174_feeAgreementEntity.getFeeStatus()) || (TextUtils.isEmptyOrOnlyWhiteSpace(mMS174_feeAgreementEntity.getFeeStatus()))) {
            menu.add(0, R.string.label_Delete, 1, R.string.label_Delete);
        }
        menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        // Recorded each time the menu opens, as a fallback when the chosen item carries no menu info.
        selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    }

    /**
     * Cache filled in onCreateContextMenu and read in onContextItemSelected.
     */
    private AdapterView.AdapterContextMenuInfo selectedMenuInfo = null;//当前在菜单中选中的条目的信息的缓存

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo == null) {
            menuInfo = selectedMenuInfo;
        }
        int selectedIndex = menuInfo.position;
        // Position -1 means no grid item is selected, so nothing is done.
        if (selectedIndex == -1) {
            return false;
        }
        switch (item.getItemId()) {
            case R.string.label_Delete:
                // The status is checked again here, so delete stays blocked in any status other
                // than "01" even with the menu open. With no agreement, this check passes.
                if (mMS174_feeAgreementEntity != null && !"01".equals(mMS174_feeAgreementEntity.getFeeStatus())) {
                    ToastEx.makeTextAndShowLong("非待审批状态无法删除照片");
                    return false;
                }
                // The add placeholder cannot be deleted.
                if (TextUtils.isEmpty(mGridViewAdapterDataList.get(selectedIndex))) {
                    return false;
                }
                // Removing the only photo empties the list; changeAdapterData then adds the
                // placeholder back before the height and the grid are refreshed.
                mGridViewAdapterDataList.remove(selectedIndex);
                changeAdapterData();
                setGridViewHeight();
                mGridViewAdapter.refresh();
                break;
            case R.string.label_ViewBigPic:
                // The whole path list is passed with the chosen index, and the listener returns
                // each entry unchanged as its image path.
                ShowBigPicActivity.showImage(this, mGridViewAdapterDataList, selectedIndex, new ShowBigPicActivity.OnImagePathGetListener<String>() {
                    @Override
                    public String getImagePath(String item) {
                        return item;
                    }
                });
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDateTimePicked(Calendar calendar, String pickedDateStr) {
        // The picked value goes to the field remembered in onClick. The full "yyyy-MM-dd HH:mm:ss
        // SSS" string is kept as the tag and its first 10 characters are shown.
        int id = mClickPickTimeTextView.getId();
        switch (id) {
            case R.id.txvFeeDate:
                txvFeeDate.setText(pickedDateStr.substring(0, 10));
                txvFeeDate.setTag(pickedDateStr);
                break;
            case R.id.txvFeeStartDate:
                txvFeeStartDate.setText(pickedDateStr.substring(0, 10));
                txvFeeStartDate.setTag(pickedDateStr);
                break;
            case R.id.txvFeeEndDate:
                txvFeeEndDate.setText(pickedDateStr.substring(0, 10));
                txvFeeEndDate.setTag(pickedDateStr);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty path means the add cell was tapped. It opens the photo panel for a single
        // photo, and the result arrives in onActivityResult under ADD_NEW_PHOTO.
        String imagePath = (String) parent.getAdapter().getItem(position);
        if (TextUtils.isEmpty(imagePath)) {
            PhotoPanelArgs args = new PhotoPanelArgs();
            args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            args.PhotoQuantity = VSfaConfig.getImageQuantity();
            args.MaxPhotoTakeCount = 1;
            args.StartMode = 1;
            // Photos are saved in the parent folder of the file that the user's photo path
            // resolves to.
            args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            PhotoPanelActivity.openPhotoPanel(this, ADD_NEW_PHOTO, args);
        } else {
            openContextMenu(view);
        }
    }

    /**
     * Each cell is a third of the screen width high. More than three entries get two rows,
     * otherwise one, plus 10dp. Example: with a 1080-pixel width and 4 entries, the height is
     * 1080/3*2 = 720 pixels plus dip2px(10).
     */
    public void setGridViewHeight() { //设置GrideView要显示的行数
        GridView mGridView = this.mGridView;
        LinearLayout.LayoutParams para;
        int height;
        if (mGridViewAdapterDataList.size() > 3) {
            height = mDisplayMetrics.widthPixels / 3 * 2 + Utils.dip2px(this, 10.0F);
        } else {
            height = mDisplayMetrics.widthPixels / 3 + Utils.dip2px(this, 10.0F);
        }
        para = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height);
        mGridView.setLayoutParams(para);
    }

    private DateTimePicker2 dateTimePicker2;

    /**
     * The picker is created once and reused. Each call resets it to the inner clock's current
     * time, then applies the tag string on top.
     */
    private void showPickDate(String nowTimeTag) {
        if (dateTimePicker2 == null) {
            dateTimePicker2 = new DateTimePicker2(this, this);
            dateTimePicker2.setCalendarStringPattern("yyyy-MM-dd HH:mm:ss SSS");
            dateTimePicker2.setPickerType(DateTimePicker2.DateTimePickerType.Date);
        }
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        dateTimePicker2.setCalendar(calendar);
        dateTimePicker2.setCalendarStringValue(nowTimeTag);
        dateTimePicker2.show();
    }

    /**
     * Shows the add icon for an empty path and a bitmap for a file that exists locally. A missing
     * file gets the default icon and starts a download.
     */
    public class GridViewAdapter extends BaseAdapterEx2<String> {
        private final Context mContext;

        public GridViewAdapter(Context context, List<String> list) {
            super(context, R.layout.item_view_only_image, list);
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, String item) {
            // Sets the cell height to a third of the screen width, which setGridViewHeight relies
            // on to size whole rows.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mDisplayMetrics.widthPixels / 3));
            convertView.setTag(item);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            File file = VSfaConfig.getImageSDFile(item);
            if (TextUtils.isEmpty(item)) {
                imageView.setImageResource(R.drawable.ic_add_image);
                return convertView;
            }
            if (file.exists()) {
                // If decoding fails, the default icon is shown instead of an empty cell.
                if (!ImageUtils.setImageViewBitmap(imageView, file.getAbsolutePath()))
                    imageView.setImageResource(R.drawable.ic_default_photo_selector);
            } else {
                imageView.setImageResource(R.drawable.ic_default_photo_selector);
                // A placeholder is shown while the download runs in the background.
                SyncServiceDwonCustomerImage.startDownloadImage(this.mContext, item);
            }
            return convertView;
        }
    }

    /**
     * Fills each detail row with the item name, the count, and the target score rounded to one
     * decimal place.
     */
    public class InnerListViewAdapter extends BaseAdapterEx3<TS68FeeAgreementDtleEntity> {

        public InnerListViewAdapter(Context context, List<TS68FeeAgreementDtleEntity> list) {
            super(context, R.layout.work_fee_item, list);
        }

        @Override
        public void convertView(ViewHolder holder, TS68FeeAgreementDtleEntity item) {
            holder.getTextView(R.id.txvFeeObjectName).setText(item.getFeeItemName());
            holder.getTextView(R.id.edtFeeCount).setText(item.getCount());
            holder.getTextView(R.id.txvFeeScore).setText(NumberUtils.getRoundPoint(item.getTargetSocre(), 1));
        }
    }

    ;
}
