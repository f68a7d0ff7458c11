/*
 * Builds and saves a fee agreement for one customer. The user picks a customer, a start and end
 * month, a display amount, an optional promoter count and fee, one or more fee items each with a
 * count, and up to a fixed number of photos. On save, checkIsOk validates the form, and onSave
 * then writes a header record plus detail, picture and promotion rows linked by the header's TID.
 * It queues each row for upload and starts the sync services. Three collections carry the form
 * state between the list adapters, the dialogs and the save path: the selected fee-item nodes, the
 * count text keyed by fee-item TID, and the taken photos.
 */
package net.fentalio.vsfa.v113v.fee.smry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialog;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;
import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.HashMapObservable;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v113v.fee.FeeInitFactory;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

/**
 * Screen for entering a new fee agreement; the customer is seeded from the "CustomerId" and
 * "CustomerName" intent extras and can be replaced through the customer picker.
 */
public class FeeAddActivity extends VSfaBaseActivity {
    /**
     * Year-month pattern used both to display the start and end month views and to parse them back
     * into calendars, so display and parsing must stay in step.
     */
    public static final String PATTERN_MONTH_PICKER = "yyyy年MM月";
    /**
     * Fee-item tree nodes chosen in the multi-choice dialog; the fee list adapter renders this
     * list directly, and validation and saving iterate it.
     */
    @NonNull
    protected final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedFeeItemList = new ArrayList<>();
    /**
     * Set once in initView_ListView_FeiYongXingShi; refresh() is called on it after any change to
     * mSelectedFeeItemList.
     */
    @Nullable
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapterFeiYongXingShi;
    /**
     * Grid adapter over mTakedPhotoList, created in initView_PicList before its observer is
     * registered.
     */
    @Nullable
    protected PhotoPanelAdapter mAdapterPicList;
    /**
     * Lazily built cache of all fee items as tree nodes, filled on the first getFeeItemList call.
     */
    @Nullable
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> mFeeItemEntityList;
    /**
     * Count text entered per fee item, keyed by the item's TID; a key survives removal of its item
     * from the selection, so save and validation only read keys of selected items.
     */
    @NonNull
    protected final HashMapObservable<String,String> mFeeItemIdAndCountValueMap = new HashMapObservable<>();
    /**
     * Photos returned by the photo panel, in the order they are saved as pictures.
     */
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    /**
     * Upper bound on photos; it drives both the add-button visibility and how many more shots the
     * photo panel may take.
     */
    protected int mImageMaxTakeCount = 20;
    /**
     * Null until first read from the intent or set by the customer picker.
     */
    private String mCustomerID;
    private String mCustomerName;

    /**
     * Reads the intent extra only while the cached value is null, so a value chosen in the picker
     * is not overwritten by the original extra.
     */
    protected String getCustomerId(){
        if(mCustomerID == null){
            mCustomerID = getIntent().getStringExtra("CustomerId");
        }
        return mCustomerID;
    }
    protected String getCustomerName(){
        if(mCustomerName == null){
            mCustomerName = getIntent().getStringExtra("CustomerName");
        }
        return mCustomerName;
    }

    /**
     * Inflates the layout first, because every later step looks up views in it; the total-amount
     * watchers and focus handlers are attached after the pickers and lists are set up.
     */
    protected void initView(){
        setContentView(R.layout.work_fee_add_smry);
        initView_TitleBar();

        initView_PicList();
        getTextView(R.id.txvCustomerName).setText(getCustomerName());
        getTextView(R.id.txvCustomerName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the customer list in select mode and takes its result through a callback
                // instead of onActivityResult.
                CustomerListSelectModeActivity.start(mContext, new AvoidOnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        // Any result other than RESULT_OK leaves the current customer unchanged.
                        if (requestCode != RESULT_OK) {
                            return;
                        }
                        // Overwrites both cached fields, so getCustomerId and getCustomerName
                        // return the picked customer from now on, including in the duplicate check
                        // and the saved header.
                        mCustomerID = data.getStringExtra("CustomerId");
                        mCustomerName = data.getStringExtra("CustomerName");
                        getTextView(R.id.txvCustomerName).setText(getCustomerName());
                    }
                });
            }
        });
        initView_DateInput();
        // Each edit of the display amount recomputes the total shown in txvTotalAmount.
        getTextView(R.id.edtAmount).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                refreshTotalAmount();
            }
        });
        // On losing focus the field is rewritten through NumberUtils.getPrice, normalising what
        // was typed; that setText fires the watcher above and refreshes the total again.
        getTextView(R.id.edtAmount).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    getTextView(R.id.edtAmount).setText(NumberUtils.getPrice(getTextView(R.id.edtAmount)));
                }
            }
        });
        initView_ListView_FeiYongXingShi();
        // The promoter count is normalised to an integer when focus leaves the field; it does not
        // feed the total.
        getTextView(R.id.edtPersonCount).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    getTextView(R.id.edtPersonCount).setText(NumberUtils.getInt(getTextView(R.id.edtPersonCount)));
                }
            }
        });
        // The promoter fee is the second of the two values that make up the total.
        getTextView(R.id.edtPersonAmount).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                refreshTotalAmount();
            }
        });
        getTextView(R.id.edtPersonAmount).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    getTextView(R.id.edtPersonAmount).setText(NumberUtils.getPrice(getTextView(R.id.edtPersonAmount)));
                }
            }
        });
    }
    /**
     * Both month views are disabled and prefilled with the default month formatted with
     * PATTERN_MONTH_PICKER.
     */
    protected void initView_DateInput(){
        getTextView(R.id.txvFeeStartDate).setEnabled(false);
        getTextView(R.id.txvFeeStartDate).setText(DateTimeUtils.getFormatedDateTime(PATTERN_MONTH_PICKER,initView_DateInput_getStartDefaultDate()));
        getTextView(R.id.txvFeeEndDate).setEnabled(false);
        getTextView(R.id.txvFeeEndDate).setText(DateTimeUtils.getFormatedDateTime(PATTERN_MONTH_PICKER,initView_DateInput_getEndDefaultDate()));
    }

    /**
     * Copies the inner clock's current calendar and shifts it by monthOffset months; with offset 1
     * this gives the current day and time one month ahead, and Calendar rolls the year over when
     * needed.
     */
    protected Calendar initView_DateInput_getDefaultDate(int monthOffset) {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.add(Calendar.MONTH, monthOffset);
        return calendar;
    }
    /**
     * End and start defaults both use an offset of one month.
     */
    protected Calendar initView_DateInput_getEndDefaultDate(){
        return initView_DateInput_getDefaultDate(1);
    }
    protected Calendar initView_DateInput_getStartDefaultDate(){
        return initView_DateInput_getDefaultDate(1);
    }

    /**
     * Wires the "select fee item" label to the multi-choice dialog and sets up the tree view of
     * selected items with an empty view and no scrolling of its own.
     */
    private void initView_ListView_FeiYongXingShi() {
        getTextView(R.id.txvFeeSelectItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeeSelectItemClick();
            }
        });
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setVisibility(View.VISIBLE);
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setNoScrollable(true);
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setAdapter(mAdapterFeiYongXingShi = initView_ListView_FeiYongXingShi_getAdapter());
        ((NLevelRecyclerTreeView)getView(android.R.id.list)).setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener(){

            // Returning true consumes the click, so tapping a row does nothing beyond what its
            // child views handle.
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView adapterView, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                return true;
            }
        });
    }

    /**
     * Adapter bound to mSelectedFeeItemList; every node is expected to be level 0 with an
     * MS175_FeeItemEntity tag, and any other level or layout throws a RuntimeException.
     */
    private NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_ListView_FeiYongXingShi_getAdapter(){
        return new NLevelRecyclerTreeView.NLevelTreeNodeAdapter(this,mSelectedFeeItemList) {
            @Override
            public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode node, int itemLayoutResourceId) {
                // Only the single fee-item row layout is handled; it matches the layout returned
                // for level 0 below.
                switch (itemLayoutResourceId){
                    case R.layout.work_fee_add_listitem:
                        convertView_MS175_FeeItemEntity(viewHolder,node);
                        break;
                    default:
                        throw new RuntimeException();
                }
            }
            @Override
            @LayoutRes
            protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
                // Maps node level to row layout; only level 0 is supported.
                switch (node.getLevel()){
                    case 0:
                        return R.layout.work_fee_add_listitem;
                    default:
                        throw new RuntimeException();
                }
            }
            // Binds one fee item row: the name, number and remark, the unit, the count field
            // configured for the item's decimal digits, the plus and minus buttons, and a delete
            // action behind a confirmation dialog.
            public void convertView_MS175_FeeItemEntity(BaseAdapterEx3.ViewHolder viewHolder, final NLevelRecyclerTreeView.NLevelTreeNode node) {
                final MS175_FeeItemEntity item = (MS175_FeeItemEntity)node.getTag();
                viewHolder.getTextView(R.id.txvName).setText(item.getFeeItemName());
                viewHolder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(item.getFeeItemName())
                                .setCancelable(true)
                                .setMessage(TextUtils.getString(R.string.f1041))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Removes only the node from the selection; its entry in
                                        // mFeeItemIdAndCountValueMap stays and reappears if the
                                        // item is selected again.
                                        mSelectedFeeItemList.remove(node);
                                        mAdapterFeiYongXingShi.refresh();
                                    }
                                })
                                .create().show();
                    }
                });
                // Number and remark are joined with two full-width spaces.
                viewHolder.getTextView(R.id.txvRemark).setText(String.format("%s　　%s",item.getFeeItemNumber(),item.getRemark()));
                viewHolder.getView(R.id.layout_fee_item_location_desc).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_fee_item_location_desc2).setVisibility(View.GONE);

                viewHolder.getTextView(R.id.txvUnit).setText(String.format("(%s)",item.getUnit()));

                // The item's digits decide the count field's decimal places, hint and keyboard: 0
                // gives an integer keyboard, anything else allows a decimal point.
                final int digits = item.getDigitsAsNumber();
                ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setDecimalPlaces(digits);
                if(digits == 0){
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_number);
                    ((EditTextEx2)viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER);
                }else {
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setHint(R.string.info_kpi_input_type_hint_decimal);
                    ((EditTextEx2) viewHolder.getView(R.id.edtCount)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                // Re-rounds a stored count to the item's digits on every bind, so text entered
                // before a rebind is brought back to the allowed precision.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mFeeItemIdAndCountValueMap.get(item.getTID()))){
                    mFeeItemIdAndCountValueMap.put(item.getTID(), NumberUtils.getRoundPoint(mFeeItemIdAndCountValueMap.get(item.getTID()), digits));
                }
                // Must run after the rounding above, because it loads the field from the map.
                initEditTextChangedListener_KeyWithMS175_FeeItemId(item,mFeeItemIdAndCountValueMap,(EditText) viewHolder.getView(R.id.edtCount));
                viewHolder.getView(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Parses the current count, treating empty or unparsable text as 0, and
                        // subtracts one.
                        EditText editText = (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        BigDecimal totalCount = Utils.obj2BigDecimal(editText, 0.0);
                        totalCount = totalCount.subtract(BigDecimal.ONE);
                        // Only non-negative results are written: with a count of 3 the field
                        // becomes 2, while with 0.5 the result is -0.5 and the field is left as it
                        // is.
                        if(totalCount.doubleValue() >= 0) {
                            editText.setText(NumberUtils.getRoundPoint(totalCount,digits));
                        }
                    }
                });
                viewHolder.getView(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adds one to the parsed count; an empty field parses as 0 and becomes 1,
                        // rounded to the item's digits.
                        final EditText editText =  (EditTextEx2) viewHolder.getView(R.id.edtCount);
                        BigDecimal totalCount = Utils.obj2BigDecimal(editText, 0.0);
                        totalCount = totalCount.add(BigDecimal.ONE);
                        editText.setText(NumberUtils.getRoundPoint(totalCount,digits));
                    }
                });
                viewHolder.getView(R.id.layout_duixian_cash).setVisibility(View.GONE);
                viewHolder.getView(R.id.layout_duixian_product).setVisibility(View.GONE);
            }
            // Row views are recycled, so one watcher is kept per EditText in its tag and repointed
            // at the item now being bound, instead of adding a new watcher on each bind.
            private void initEditTextChangedListener_KeyWithMS175_FeeItemId(MS175_FeeItemEntity currentMS175_FeeItemEntity, Map<String,String> currentIdAndValueMap, EditText editText){
                InnerTextWatcher_KeyWithMS175_FeeItemId mInnerTextWatcher = (InnerTextWatcher_KeyWithMS175_FeeItemId) editText.getTag();
                if(mInnerTextWatcher == null){
                    mInnerTextWatcher = new InnerTextWatcher_KeyWithMS175_FeeItemId();
                    editText.setTag(mInnerTextWatcher);
                }else {
                    // Detached before the setText below, so loading the stored value does not
                    // write back into the map, and the same watcher is not attached twice.
                    editText.removeTextChangedListener(mInnerTextWatcher);
                }
                mInnerTextWatcher.setMS175_FeeItemEntity(currentMS175_FeeItemEntity);
                mInnerTextWatcher.setIdAndValueMap(currentIdAndValueMap);
                // Shows the stored count for this item; a missing key gives null, which leaves the
                // field empty.
                editText.setText(currentIdAndValueMap.get(currentMS175_FeeItemEntity.getTID()));
                editText.addTextChangedListener(mInnerTextWatcher);
            }
            // Copies every edit of the count field into the shared map under the fee item it is
            // currently bound to.
            class InnerTextWatcher_KeyWithMS175_FeeItemId implements TextWatcher {
                private MS175_FeeItemEntity mMS175_FeeItemEntity;
                private Map<String,String> mIdAndValueMap;
                public void setIdAndValueMap(Map<String,String> idAndValueMap) {
                    mIdAndValueMap = idAndValueMap;
                }
                public void setMS175_FeeItemEntity(MS175_FeeItemEntity ms175_feeItemEntity){
                    mMS175_FeeItemEntity = ms175_feeItemEntity;
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw text, including an empty string, under the item's TID;
                    // validation and saving treat empty or zero as not entered.
                    mIdAndValueMap.put(mMS175_FeeItemEntity.getTID(),s.toString());
                }
            }
        };
    }

    /**
     * Sets up the photo grid; the adapter is created with its add-button flag on, and the observer
     * below keeps that flag in step with the photo count.
     */
    private void initView_PicList(){
        ((GridView)getView(R.id.gridView1)).setAdapter(mAdapterPicList = new PhotoPanelAdapter(mContext,mTakedPhotoList,true));
        ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id,final PhotoPanelEntity item) {
                // A cell without an original path is the add cell, so tapping it opens the camera
                // panel instead of the option menu.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    initView_PicList_onTakePhotoClick();
                    return;
                }
                new AlertDialog.Builder(mContext)
                        .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList("查看大图","删除","重拍")),
                                new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        // Option 0 opens the full-size viewer at this position,
                                        // option 1 removes the photo, and option 2 removes it and
                                        // opens the camera for a replacement.
                                        switch (which){
                                            case 0:
                                                ShowBigPicActivity.showImage(mContext, mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                                    @Override
                                                    public String getImagePath(PhotoPanelEntity item) {
                                                        return item.getOriginalPath();
                                                    }
                                                });
                                                break;
                                            case 1:
                                                mTakedPhotoList.remove(item);
                                                mAdapterPicList.refresh();
                                                break;
                                            case 2:
                                                // Removing before opening the camera frees one slot,
                                                // so the panel's remaining-count limit allows the
                                                // replacement shot.
                                                mTakedPhotoList.remove(item);
                                                mAdapterPicList.refresh();
                                                initView_PicList_onTakePhotoClick();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                        ).show();

            }
        });
        // After every refresh the add button is shown only while fewer than mImageMaxTakeCount
        // photos are held: with 19 of 20 it is shown, with 20 it is hidden.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < mImageMaxTakeCount);
            }

            // Invalidation is handled the same way as a change.
            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
    }
    /**
     * Opens the photo panel with the configured size and compression settings, the save directory
     * taken from the "Fee" photo path's parent, and no watermark.
     */
    private void initView_PicList_onTakePhotoClick() {

        PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();//初始化单个图片最大容量
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();//初始化压缩比
        // Limits the panel to the slots left: with 20 allowed and 5 taken it may return up to 15
        // photos.
        photoPanelArgs.MaxPhotoTakeCount = mImageMaxTakeCount - mTakedPhotoList.size();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = null;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("Fee")).getParentFile().getAbsolutePath();
        photoPanelArgs.mIsNeedAddWaterMark = false;
        PhotoPanelActivity.openPhotoPanel(mActivity, photoPanelArgs, new AvoidOnActivityResultListener(){
            @Override
            public void onActivityResult(int requestCode, Intent data) {
                // A cancelled result, missing data or an adapter that is not set up yet leaves the
                // list unchanged.
                if(requestCode != RESULT_OK || data == null || mAdapterPicList== null) {
                    return;
                }
                PhotoPanelArgs returnPhotoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if(returnPhotoPanelArgs.PhotoList == null || returnPhotoPanelArgs.PhotoList.isEmpty()){
                    return;
                }
                // Returned photos are appended after those already taken, keeping their returned
                // order.
                mTakedPhotoList.addAll(returnPhotoPanelArgs.PhotoList);
                mAdapterPicList.refresh();
            }
        });
    }

    /**
     * Sets the title, routes the left button through the back confirmation, turns the first right
     * button into Save and hides the second.
     */
    private void initView_TitleBar() {
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2120));
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButton(R.id.BtnRRight1).setText(R.string.label_save);
        getButton(R.id.BtnRRight1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Validation runs before the confirmation dialog, so the user is only asked to
                // confirm a form that has passed.
                if(!checkIsOk()){
                    return;
                }

                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.label_save)
                        .setCancelable(true)
                        .setMessage(TextUtils.getString(R.string.f1039))
                        .setNegativeButton(R.string.answer_no, null)
                        .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // The positive button guards against repeated clicks; onSave also
                                // checks whether the activity is finishing.
                                onSave();
                            }
                        })
                        .create().show();
            }
        });
        getButton(R.id.BtnRRight2).setVisibility(View.GONE);
    }
    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own toast or
     * message box: months, display amount above zero, fee items, then the promoter pair. Any
     * exception, including a parse failure inside the fee-item check, is logged and shown as an
     * error box, and the form counts as invalid.
     */
    protected boolean checkIsOk() {
        try {
            if(!checkTheDateIsValid()){
                return false;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtAmount)) || Utils.obj2double(getTextView(R.id.edtAmount), 0.0) <= 0){
                ToastEx.show(TextUtils.getString(R.string.p1635));
                return false;
            }

            if(!CheckFeeItemIsValid()){
                return false;
            }
            int personCount = Utils.obj2int(getTextView(R.id.edtPersonCount),0);
            double personFee = Utils.obj2double(getTextView(R.id.edtPersonAmount),0.0);
            // Count and fee must be set together or both left at zero: count 2 with fee 0 fails on
            // the fee message, while 0 and 0 pass.
            if(personCount>0 ||personFee >0){
                if(personCount <= 0 ){
                    MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.h1039),TextUtils.getString(R.string.h1175));
                    return false;
                }
                if(personFee <= 0 ){
                    MessageUtils.showOkMessageBox(mContext,TextUtils.getString(R.string.h1038),TextUtils.getString(R.string.h1176));
                    return false;
                }
            }
        }catch (Exception ex){
            LogEx.e(mContext.getClass().getSimpleName(), "checkIsOk", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1108), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
            return false;
        }
        return true;
    }

    /**
     * Both month views must be non-blank and parse with PATTERN_MONTH_PICKER; an end month equal
     * to the start month passes, and only an earlier one fails.
     */
    private boolean checkTheDateIsValid() {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeStartDate))||TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvFeeEndDate))) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1233));
            return false;
        }
        try {
            Calendar startDate = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER,getTextView(R.id.txvFeeStartDate).getText());
            Calendar endDate = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER,getTextView(R.id.txvFeeEndDate).getText());
            // Both values parse to the first instant of their month, so this compares whole
            // months.
            if(endDate.before(startDate)){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1458));
                return false;
            }
        } catch (Exception e) {
            LogEx.w(mContext.getClass().getSimpleName(), e);
            ToastEx.show(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Each selected item must have no overlapping agreement for this customer in the chosen months
     * and a count above zero, and at least one item must be selected. The first failing item stops
     * the loop and is named in the toast.
     */
    private boolean CheckFeeItemIsValid() throws ParseException {
        boolean hadOne = false;
        for(NLevelRecyclerTreeView.NLevelTreeNode treeNode : mSelectedFeeItemList){
            MS175_FeeItemEntity ms175_feeItemEntity = (MS175_FeeItemEntity) treeNode.getTag();
            // The overlap check uses the start month's first instant and the end month's last
            // millisecond from getDBDate.
            if(isHadTheSameItemInValidDate(ms175_feeItemEntity)){
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1005),ms175_feeItemEntity.getFeeItemName()));
                return false;
            }
            String feeItemId = ms175_feeItemEntity.getTID();
            // A missing, empty or unparsable count reads as 0 and fails here.
            if(Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0.0) <= 0 ){
                ToastEx.showLong(String.format(TextUtils.getString(R.string.p1006),ms175_feeItemEntity.getFeeItemName()));
                return false;
            }
            hadOne = true;
        }
        // hadOne is set only after an item passes both checks, so it stays false only when the
        // selection is empty.
        if(!hadOne){
            ToastEx.showLong(TextUtils.getString(R.string.p1636));
            return false;
        }
        return true;
    }
    /**
     * Delegates to the DAO with the current customer and the database-format start and end
     * instants; it throws if a month view does not parse.
     */
    protected boolean isHadTheSameItemInValidDate(MS175_FeeItemEntity ms175_feeItemEntity) throws ParseException {
        return MS175_FeeItemEntity.DAO.isHadTheSameItemInValidDate(getCustomerId(),ms175_feeItemEntity, getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), null);
    }

    /**
     * Formats a month view as "yyyy-MM-dd HH:mm:ss SSS" at the first millisecond of that month;
     * the end-date view is routed to getDBDateForEndDate so the range covers the whole end month.
     */
    protected String getDBDate(int viewId) throws ParseException {
        if (viewId == R.id.txvFeeEndDate) {
            return getDBDateForEndDate();
        }
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",DateTimeUtils.parse(PATTERN_MONTH_PICKER,getTextView(viewId).getText()));
    }

    /**
     * Parses the end month to its first instant, adds one month and subtracts one millisecond; for
     * a 30-day month this gives day 30 at 23:59:59 999.
     */
    protected String getDBDateForEndDate() throws ParseException {
        Calendar endDateStr = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER,getTextView(R.id.txvFeeEndDate).getText());
        endDateStr.add(Calendar.MONTH,+1);
        endDateStr.add(Calendar.MILLISECOND,-1);
        return DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",endDateStr);
    }

    /**
     * Back, including the title bar's left button, asks for confirmation; "no" only dismisses the
     * dialog and "yes" finishes without saving.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back,
                R.string.answer_no, new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.answer_yes, new OnNoRepeatDialogClickListener(){
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * All setup happens in initView; nothing is restored from savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Shows every fee item with the current selection checked; each entry shows the name plus its
     * number and remark on separate lines when they are not blank.
     */
    private void onFeeSelectItemClick() {
        MessageUtils.showMultiChoiceListDialog(mContext, "选择费用形式",getFeeItemList(),mSelectedFeeItemList,
                new MessageUtils.OnItemDisplayListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull NLevelRecyclerTreeView.NLevelTreeNode itemObj) {
                        MS175_FeeItemEntity item = (MS175_FeeItemEntity)itemObj.getTag();
                        StringBuilder sb = new StringBuilder(item.getFeeItemName());
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getFeeItemNumber())) {
                            sb.append("\n").append(item.getFeeItemNumber());
                        }
                        if(!TextUtils.isEmptyOrOnlyWhiteSpace(item.getRemark())) {
                            sb.append("\n").append(item.getRemark());
                        }
                        return sb.toString();
                    }
                },
                new MessageUtils.OnItemEqualsListener<NLevelRecyclerTreeView.NLevelTreeNode>() {
                    @Override
                    public boolean equals(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node1, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node2) {
                        // Items are matched by node ID, so preselection works even when the
                        // dialog's node objects are not the ones held in the selection.
                        return android.text.TextUtils.equals(node1.getID(),node2.getID());
                    }
                },
                new MessageUtils.OnMultiItemsSelectedListener<NLevelRecyclerTreeView.NLevelTreeNode>() {

                    @Override
                    public void OnMultiItemsSelected(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> items) {
                        // The dialog's result replaces the whole selection; a null or empty result
                        // clears it.
                        mSelectedFeeItemList.clear();
                        if(items != null && items.size() > 0) {
                            mSelectedFeeItemList.addAll(items);
                        }
                        mAdapterFeiYongXingShi.refresh();
                    }
                });
    }
    /**
     * Returns the cached list when set; otherwise it loads all fee items once and caches an empty
     * list too, so the DAO is queried at most once per activity.
     */
    protected List<NLevelRecyclerTreeView.NLevelTreeNode>getFeeItemList(){
        if(mFeeItemEntityList != null) return mFeeItemEntityList;
        List<MS175_FeeItemEntity> ms75_baseFeeItemEntities = new MS175_FeeItemEntity.DAO(this).getList();
        if(ms75_baseFeeItemEntities != null && ms75_baseFeeItemEntities.size() >0){
            mFeeItemEntityList = new ArrayList<>(ms75_baseFeeItemEntities.size());
            for (MS175_FeeItemEntity item:ms75_baseFeeItemEntities){
                mFeeItemEntityList.add(item.getTreeNode());
            }
        }else {
            mFeeItemEntityList = new ArrayList<>();
        }
        return mFeeItemEntityList;
    }

    /**
     * Builds the header, then saves the detail, picture and promotion rows with that header's TID,
     * then saves the header and queues its upload. Any exception is logged and shown, and the
     * activity stays open.
     */
    protected void onSave(){
        // A save that arrives while the activity is finishing or destroyed is dropped; isDestroyed
        // is only available from API 17, so below that only finishing is checked.
        boolean finishing = isFinishing();
        boolean destroyed = ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                ?isDestroyed():false);
        if(finishing || destroyed) {
            LogEx.w(this.getClass().getSimpleName(), "检测到Activity正在销毁或已经销毁,所以放弃保存,按经验大概率是触发了重复保存!", "finishing=", finishing, "destroyed=", destroyed);
            return;
        }
        try {
            // The header must be built first, because every child row uses its TID as the foreign
            // key and as the upload group key.
            MS174_FeeAgreementEntity ms174_feeAgreementEntity = onSave_getMS174_FeeAgreementEntity();
            onSave_getTs68_List(ms174_feeAgreementEntity);
            onSave_getTs71_List(ms174_feeAgreementEntity);
            onSave_getTs110_List(ms174_feeAgreementEntity);
            new MS174_FeeAgreementEntity.DAO(this).save(ms174_feeAgreementEntity);
            // The header is queued under its own TID as the group key, the same key its child rows
            // use.
            SyncTaskManager.createUploadData(ms174_feeAgreementEntity.getTID(), "MS174_FeeAgreement",ms174_feeAgreementEntity.getTID());
            SyncService.startUploadDataService(mContext,"FeeAgreement",ms174_feeAgreementEntity.getTID());
            ToastEx.showLong(TextUtils.getString(R.string.info_work_save_finished));
            setResult(RESULT_OK);
            // The result is set and this screen finished before the view screen for the new
            // agreement is opened.
            finish();
            FeeInitFactory.startViewActivity(mContext,null,ms174_feeAgreementEntity.getTID());
        }catch (Exception ex){
            LogEx.e(mContext.getClass().getSimpleName(), "onSave", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1017), TextUtils.getString(R.string.h1178) + ex.getMessage(), false);
        }
    }

    /**
     * Creates a header with a fresh UUID, the current login as owner and maker, the inner clock's
     * time as the make and sign dates, status "01", a new serial number and the month range in
     * database format. The fields this form does not collect are set to null.
     */
    private MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174_feeAgreementEntity = new MS174_FeeAgreementEntity();
        ms174_feeAgreementEntity.setTID(RandomUtils.getRrandomUUID());
        ms174_feeAgreementEntity.setIsDelete("0");
        ms174_feeAgreementEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174_feeAgreementEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174_feeAgreementEntity.setMakerAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms174_feeAgreementEntity.setMakerPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms174_feeAgreementEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms174_feeAgreementEntity.setMakerDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms174_feeAgreementEntity.setCustomerID(getCustomerId());
        ms174_feeAgreementEntity.setFeeStatus("01");
        ms174_feeAgreementEntity.setFeeNumber(VSfaConfig.getSerialNumber());
        ms174_feeAgreementEntity.setSingDate(VSfaInnerClock.getCurrentDateTime4DB());
        ms174_feeAgreementEntity.setStartDate(getDBDate(R.id.txvFeeStartDate));
        ms174_feeAgreementEntity.setEndDate(getDBDate(R.id.txvFeeEndDate));
        ms174_feeAgreementEntity.setFirstExChangeDate(null);
        ms174_feeAgreementEntity.setPayType(null);
        ms174_feeAgreementEntity.setPayPeriod(null);
        ms174_feeAgreementEntity.setFeeExChangeCount(null);
        // The total is read from the displayed total text, the sum kept by refreshTotalAmount.
        ms174_feeAgreementEntity.setAmount(TextUtils.valueOfNoNull(getTextView(R.id.txvTotalAmount).getText()));
        ms174_feeAgreementEntity.setSingleAmount(null);
        ms174_feeAgreementEntity.setActivityName(null);
        ms174_feeAgreementEntity.setRemark(null);
        ms174_feeAgreementEntity.setTargetSocre(null);
        ms174_feeAgreementEntity.setFeeLevelID(null);
        ms174_feeAgreementEntity.setFeePaymentConfigID(null);
        ms174_feeAgreementEntity.setFactEndDate(null);
        ms174_feeAgreementEntity.setFactTargetSocre(null);
        return ms174_feeAgreementEntity;
    }

    /**
     * Saves one promotion row per agreement with the normalised display amount, promoter count,
     * promoter fee and promoter name, and queues it under the agreement's TID.
     */
    private void onSave_getTs110_List(MS174_FeeAgreementEntity ms174_feeAgreementEntity) {
        TS110_FeeAgreementPromotionEntity ts110_feeAgreementPromotionEntity = new TS110_FeeAgreementPromotionEntity();
        ts110_feeAgreementPromotionEntity.setTID(RandomUtils.getRrandomUUID());
        ts110_feeAgreementPromotionEntity.setIsDelete("0");
        ts110_feeAgreementPromotionEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
        ts110_feeAgreementPromotionEntity.setDisplayFee(NumberUtils.getPrice(getTextView(R.id.edtAmount)));
        ts110_feeAgreementPromotionEntity.setPromoterCount(NumberUtils.getInt(getTextView(R.id.edtPersonCount)));
        ts110_feeAgreementPromotionEntity.setPromoterFees(NumberUtils.getPrice(getTextView(R.id.edtPersonAmount)));
        ts110_feeAgreementPromotionEntity.setPromoterName(getTextView(R.id.edtChuXiaoName).getText().toString());
        new TS110_FeeAgreementPromotionEntity.DAO(mContext).save(ts110_feeAgreementPromotionEntity);

        SyncTaskManager.createUploadData(ms174_feeAgreementEntity.getTID(), "TS110_FeeAgreementPromotion", ts110_feeAgreementPromotionEntity.getTID());

    }


    /**
     * Saves one detail row per selected fee item whose count parses above zero, storing the count
     * text as entered, and queues each row for upload under the agreement's TID.
     */
    private void onSave_getTs68_List(MS174_FeeAgreementEntity ms174_feeAgreementEntity) throws Exception {
        TS68_FeeAgreementDtlEntity.DAO ts68_feeAgreementDtlDAO = new TS68_FeeAgreementDtlEntity.DAO(this);

        for(NLevelRecyclerTreeView.NLevelTreeNode treeNode:mSelectedFeeItemList) {
            MS175_FeeItemEntity ms175_feeItemEntity = ((MS175_FeeItemEntity)treeNode.getTag());
            String feeItemId = ms175_feeItemEntity.getTID();
            // After checkIsOk this skip does not trigger for selected items, but it keeps zero or
            // empty counts out of the saved rows.
            if(Utils.obj2double(mFeeItemIdAndCountValueMap.get(feeItemId), 0.0) <= 0){
                continue;
            }
            TS68_FeeAgreementDtlEntity ts68_feeAgreementDtlEntity = new TS68_FeeAgreementDtlEntity();
            ts68_feeAgreementDtlEntity.setTID(RandomUtils.getRrandomUUID());
            ts68_feeAgreementDtlEntity.setIsDelete("0");
            ts68_feeAgreementDtlEntity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
            ts68_feeAgreementDtlEntity.setFeeItemID(feeItemId);
            ts68_feeAgreementDtlEntity.setCount(mFeeItemIdAndCountValueMap.get(feeItemId));
            ts68_feeAgreementDtlEntity.setUnitScore(null);
            ts68_feeAgreementDtlEntity.setTargetSocre(null);
            ts68_feeAgreementDtlEntity.setIsUnqualified(null);
            ts68_feeAgreementDtlEntity.setSingleAmount(null);
            ts68_feeAgreementDtlDAO.save(ts68_feeAgreementDtlEntity);

            SyncTaskManager.createUploadData(ms174_feeAgreementEntity.getTID(), "TS68_FeeAgreementDtl", ts68_feeAgreementDtlEntity.getTID());

        }
    }

    /**
     * Saves one picture row per taken photo with its save path, then queues both the image file
     * and the row for upload.
     */
    private void onSave_getTs71_List(MS174_FeeAgreementEntity ms174_feeAgreementEntity) throws Exception {
        TS71_FeeAgreementPicEntity.Dao dao = new TS71_FeeAgreementPicEntity.Dao(this);
        int i = 1;
        VSfaConfig.getImageSDFolderPath();
        for(PhotoPanelEntity item : mTakedPhotoList){
            TS71_FeeAgreementPicEntity entity = new TS71_FeeAgreementPicEntity();
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setFeeAgreementID(ms174_feeAgreementEntity.getTID());
            entity.setIsDelete("0");
            entity.setPhotoURL(item.getOriginalPath4save());
            // Sequence numbers start at 1 and follow the order of mTakedPhotoList.
            entity.setSequence(""+i);
            dao.save(entity);

            SyncTaskManager.createUploadImage(ms174_feeAgreementEntity.getTID(), entity.getPhotoURL());
            SyncTaskManager.createUploadData(ms174_feeAgreementEntity.getTID(), "TS71_FeeAgreementPic", entity.getTID());

            i++;
        }
        // The image upload service is started only when at least one photo was saved.
        if(mTakedPhotoList.size() >0) {
            SyncService.startUploadImageService(mContext,"FeeAgreementPhoto",ms174_feeAgreementEntity.getTID());
        }
    }


    /**
     * Sums the display amount and the promoter fee, reading empty or unparsable text as 0: 100 and
     * 20.5 show as getPrice of 120.5.
     */
    private void refreshTotalAmount() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        totalAmount = totalAmount.add(Utils.obj2BigDecimal(getTextView(R.id.edtAmount), 0.0));
        totalAmount = totalAmount.add(Utils.obj2BigDecimal(getTextView(R.id.edtPersonAmount), 0.0));
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmount));

    }
    /**
     * Opens a month-year picker on the given TextView, starting at its parsed month, or at the
     * current month when it is blank or fails to parse, and writes the chosen month back.
     */
    private void showDateTimePicker(View v) {
        final TextView tv = (TextView) v;
        Calendar date = VSfaInnerClock.getCurrentCalendar();
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(tv)) {
            try {
                date = DateTimeUtils.parseAsCalendar(PATTERN_MONTH_PICKER,tv.getText());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar months are zero-based, and the picker receives the month in that form.
        MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment.getInstance(date.get(Calendar.MONTH), date.get(Calendar.YEAR));
        dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int monthOfYear) {
                // The picker's month is zero-based, so one is added before formatting it into the
                // label text.
                tv.setText(String.format(TextUtils.getString(R.string.label_year_and_mouth_d),year,monthOfYear+1));
            }
        });
        dialogFragment.show(getSupportFragmentManager(),  null);
    }
}
