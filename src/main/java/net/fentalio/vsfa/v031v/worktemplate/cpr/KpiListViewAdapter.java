/*
 * Renders each KPI item of a work-template step as one list row, and shows only the input area
 * that fits the item's control type: text, number or date fields, radio or checkbox lists,
 * dropdowns, popup or embedded web pages, photo grids, and grids of round grade or number buttons.
 * User input goes back into the KpiItemEntity through text watchers, checked-change listeners and
 * the nested grid adapters. A DataSetObserver on each item stores it in a score map, keyed by
 * parent group id plus item id, and reports its score to the hosting WorkStepManagerActivity. The
 * grade and number grids call checkNodeCondition before accepting a tap, and it reads that map.
 * Photo capture and deletion follow-up is posted as MSG_WHAT_* messages to the Handler given at
 * construction.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v104v.work.entity.TS05_BLLPicEntity;

public class KpiListViewAdapter extends BaseAdapterEx2<KpiItemEntity> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, android.widget.AdapterView.OnItemClickListener {
    /**
     * Labels of the photo context menu; the order matters because creteDialogMenu maps index 0 to
     * opening the image viewer and index 1 to deleting the photo.
     */
    private static final String[] builderContextItems = new String[]{"查看", "删除"};

    /**
     * Posted when the camera button of a capture item is clicked; msg.obj is the KpiItemEntity
     * stored in the button's tag during getView.
     */
    public static final int MSG_WHAT_TAKE_PHOTO = 779;
    /**
     * Posted when the empty "add" cell of a photo grid is tapped; msg.obj is the tapped cell view,
     * whose tag holds the owning KpiItemEntity.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_2 = 780;
    /**
     * Posted with no obj after a photo is removed through the context menu, for both the door
     * photo type and ordinary photo lists.
     */
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;

    /**
     * Created on first use by getDialogBuilder and then reused for every photo context menu.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Red "*" span built once, the first time a required item is bound, and appended to the titles
     * of all required items after that.
     */
    private SpannableString mRequiredSpanString;
    /**
     * Shared layout params, match-parent width and a 28dp height, given to every radio button and
     * checkbox this adapter inflates.
     */
    private android.view.ViewGroup.LayoutParams mLayoutParams;
    /**
     * Receives every photo-related message; onClick and onItemClick post to it without a null
     * check, so it must be non-null.
     */
    private final Handler mHandler;

    /**
     * Score map: the key is parentGroupId joined to an item id, and the value is the item last
     * reported through its DataSetObserver. An item that has never reported a change has no entry,
     * and checkNodeCondition counts it as score 0.
     */
    private Map<String, KpiItemEntity> mCprInputScoreValueMap = new HashMap<>();
    /**
     * Prefix for score map keys and for the ids passed to reportScore; it is set by
     * setKpiViewParentGroupId and read at bind time and at change time.
     */
    private String parentGroupId;
    /**
     * Chooses between the autocomplete dropdown path and the dialog picker path for control types
     * 5 and 11; it starts false.
     */
    private boolean isEnableDropdownMode = false;

    /**
     * Every row is inflated from R.layout.work_kpi_item_sfa by the base adapter; choiceArray is
     * the list of KPI items shown, one row each.
     */
    public KpiListViewAdapter(Context context, List<KpiItemEntity> choiceArray, final Handler handler){
        super(context, R.layout.work_kpi_item_sfa,choiceArray);
        mHandler = handler;
    }

    /**
     * Resolves mUrl through ServerConfig.getWebServiceUrl_V1. When the context is a
     * WorkStepManagerActivity, it replaces $MS137_ID$ with the work template TID, and $CustomerID$
     * with the customer ID only if a customer entity is set. For example, a query part
     * "?t=$MS137_ID$" becomes "?t=" followed by the TID. A null result comes back both when
     * ServerConfig returns null and when any exception is thrown and printed.
     */
    public static String getWebServiceUrl(Context mContext, String mUrl) {
        try {
            mUrl = ServerConfig.getWebServiceUrl_V1(mUrl);
            if (mUrl != null) {
                if (mContext instanceof WorkStepManagerActivity) {
                    WorkStepManagerActivity fragment = (WorkStepManagerActivity) mContext;
                    mUrl = mUrl.replace("$MS137_ID$", fragment.getMS137_WorkTemplateEntity().getTID());
                    if (fragment.getCustomerEntity() != null) {
                        mUrl = mUrl.replace("$CustomerID$", fragment.getCustomerID());
                    }
                }
                LogEx.i("====getWebServiceUrl.URL====", mUrl);
            }
            return mUrl;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Adds an empty PhotoPanelEntity as the "add photo" cell, and changes the list in place. It
     * adds one when the list is empty, or when the last entry has a path and the count is below
     * VSfaConfig.getImageMaxTakeCount(). With a maximum of 3: [a,b] becomes [a,b,empty]; [a,b,c]
     * stays as it is; [a,empty] stays as it is, because an add cell already ends the list.
     */
    private void changeAdapterData(List<PhotoPanelEntity> pList) {
        if (pList.size() == 0 || (!TextUtils.isEmpty(pList.get(pList.size() - 1).getOriginalPath()) && pList.size() < VSfaConfig.getImageMaxTakeCount())) {
            pList.add(pList.size(), new PhotoPanelEntity());
        }

    }


    /**
     * Decides whether an item with a precondition may take input. For type "and", every listed
     * condition item found in this adapter must have a nonzero score. For any other non-empty
     * type, at least one must have a positive score. Condition ids that are not items of this
     * adapter are skipped. An empty type or a null condition list returns true at once. On
     * failure, a dialog lists the names of the condition items followed by the rule text.
     */
    private boolean checkNodeCondition(KpiItemEntity item) {
        KpiItemEntity.PreCondition preCondition = item.getPreCondition();
        String type = preCondition.type;
        List<String> coditions = preCondition.coditions;
        if (!TextUtils.isEmpty(type) && coditions != null) {
            // Item id to name over all items of this adapter; it is used to skip ids that belong
            // to no item here and to build the failure text.
            Map<String, String> conditionNames = new HashMap<>();
            for (KpiItemEntity kpi : getOriginaItems()) {
                conditionNames.put(kpi.getItemID(), kpi.getItemName());
            }
            boolean rst = true;
            for (String condit : coditions) {
                if (!conditionNames.containsKey(condit)) continue;//避免父节点不存的情况
                // Uses the same parentGroupId prefix as the observer in getView. For example,
                // conditions [A,B] with type "and", A scored 2 and B never changed: B has no
                // entry, so it counts as 0 and the result is false.
                KpiItemEntity conditionItem = mCprInputScoreValueMap.get(parentGroupId + condit);
                double score = conditionItem == null ? 0 : conditionItem.mGradeAmount;
                if ("and".equals(type)) {
                    //只需要有一项无分值即无法继续操作以下项目
                    if (score == 0) {
                        rst = false;
                        break;
                    }
                } else {
                    //需要有一项有分值，才可以操作以下项目
                    if (score > 0) {
                        rst = true;
                        break;
                    } else {
                        // For the non-"and" rule, the loop stops at the first positive score with
                        // true. If every present condition scores 0 the result is false, and if
                        // every id was skipped it stays true.
                        rst = false;
                    }
                }
            }
            if (!rst) {
                // Each known condition name goes on its own line; ids without a name are left out,
                // then the rule line is appended.
                StringBuilder tips = new StringBuilder();
                for (String condit : coditions) {
                    String conditName = conditionNames.get(condit);
                    if (TextUtils.isEmpty(conditName)) continue;
                    tips.append(conditName).append("\n");
                }
                showErrorCondition("and".equals(type) ? (tips.toString() + "\n其中每一项分值必须有分值") : (tips.toString() + "\n其中至少有一项有分值"));
            }
            return rst;
        } else {
            return true;
        }
    }

    /**
     * Shows a view/delete menu for the photo at clickIndex. View opens ShowBigPicActivity over the
     * whole list, starting at clickIndex, and takes each path from getOriginalPath. For the door
     * photo type, delete clears the activity's stored door photo entity instead of changing the
     * list. For other types it removes the entry at clickIndex from items. Both delete paths post
     * MSG_WHAT_DELETE_INDEX_PHOTO.
     */
    private void creteDialogMenu(final int clickIndex, final List<PhotoPanelEntity> items, final boolean isTakeDoorType) {
        AlertDialog.Builder builder = getDialogBuilder();
        builder.setItems(builderContextItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ShowBigPicActivity.showImage(
                                mContext,
                                items,
                                clickIndex,
                                new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                    @Override
                                    public String getImagePath(PhotoPanelEntity data) {
                                        return data.getOriginalPath();
                                    }
                                }
                        );
                        break;
                    case 1:
                        // The door photo grid is backed by a fresh one-entry list built in
                        // getView, so the stored entity on the activity is what must be cleared
                        // for the photo to disappear on the next bind.
                        if (isTakeDoorType) {
                            ((WorkStepManagerActivity) mContext).setTakedDoorPhotoEntity(null);
                            mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                            return;
                        } else {
                            // Nothing to remove from an empty list, so no delete message is
                            // posted.
                            if (items.isEmpty()) return;
                            items.remove(clickIndex);
                            mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * The builder is shared; every setItems call in creteDialogMenu replaces the earlier click
     * listener, so each menu acts on the index and list it was built with.
     */
    private AlertDialog.Builder getDialogBuilder() {
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(mContext);
        }
        return dialogBuilder;
    }

    /**
     * The 28dp height is converted to pixels once with ScreenUtils.dip2px and the same params
     * object is shared by all generated choice views.
     */
    private android.view.ViewGroup.LayoutParams getLayoutParams() {
        if (mLayoutParams == null) {
            mLayoutParams = new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    ,
                    ScreenUtils.dip2px(28));
        }
        return mLayoutParams;
    }

    /**
     * Binds one KPI row into the convertView given by the base adapter. It attaches the score
     * observer, sets the title with a red star for required items, and sets up the photo area. It
     * then configures exactly one input area for the control type and records visibilities in v1
     * to v7, which are applied together at the end.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent, final KpiItemEntity item) {
        // Drops any focus a recycled row still holds before its fields are rebound to another
        // item.
        if (convertView != null && convertView.hasFocus()) {
            convertView.clearFocus();
        }
        convertView.setOnClickListener(null);

        // Replaces the item's observer on every bind. A change stores the item in the score map
        // and reports mGradeAmount under the same parentGroupId-plus-item-id key; invalidation is
        // handled the same way as a change.
        item.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mCprInputScoreValueMap.put(parentGroupId + item.getItemID(), item);
                ((WorkStepManagerActivity) mContext).reportScore(parentGroupId + item.getItemID(), item.mGradeAmount);
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        final TextView mTpTxv = (TextView) convertView.findViewById(R.id.txvTitle);
        mTpTxv.setCompoundDrawables(null, null, null, null);
        // setText replaces the earlier title, so the star appended below appears once per bind
        // rather than piling up on recycled rows.
        mTpTxv.setText(item.getItemName());
        if (item.isRequired()) {
            if (mRequiredSpanString == null) {
                mRequiredSpanString = new SpannableString("*");
                mRequiredSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mTpTxv.append(mRequiredSpanString);
        }
        ImageButton btnTakePhoto = (ImageButton) (convertView.findViewById(R.id.btnTakePhoto));
        TextView txvPhotoCount = (TextView) (convertView.findViewById(R.id.txvPhotoCount));
        final GridView gridView = (GridView) convertView.findViewById(R.id.cpr_item_photo_grid_view);
        LinearLayout linear1 = (LinearLayout) convertView.findViewById(R.id.linear1);
        final EditTextEx editText2 = (EditTextEx) convertView.findViewById(R.id.editText2);
        final GridView gridView2 = (GridView) convertView.findViewById(R.id.gridView2);
        editText2.setMaxLength(null);
        LinearLayout linearQuickInput = (LinearLayout) (convertView.findViewById(R.id.cpr_item_quick_input_layout));
        Button clean = (Button) (convertView.findViewById(R.id.btnClean));
        GridView cprGradeGridView = (GridView) (convertView.findViewById(R.id.cpr_item_quick_input_grid_view));
        // The button tag carries the item so onClick can put it into the MSG_WHAT_TAKE_PHOTO
        // message.
        btnTakePhoto.setTag(item);
        // For capture items of control type 4, an inline photo grid with an add cell is shown.
        // Other capture items show the camera button with a count badge. Items that do not capture
        // hide all three views.
        if (item.isCapture()) {
            if (item.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE) {
                List<PhotoPanelEntity> photoEntities = item.getHadTakedPhotos();
                changeAdapterData(photoEntities);
                // A tag left by an earlier bind means this recycled grid holds an adapter for some
                // other item. Clearing it makes getAdapter() return null, so a new
                // GridViewPhotosAdapter over the current item's photos is built on every bind.
                if (gridView.getTag() != null) {
                    gridView.setAdapter(null);
                }
                GridViewPhotosAdapter kpiItemPhotoAdapter = (GridViewPhotosAdapter) gridView.getAdapter();
                if (kpiItemPhotoAdapter == null) {
                    kpiItemPhotoAdapter = new GridViewPhotosAdapter(mContext, item, photoEntities);
                    gridView.setTag(kpiItemPhotoAdapter);
                }
                gridView.setAdapter(kpiItemPhotoAdapter);
                gridView.setOnItemClickListener(this);
                gridView.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);
                txvPhotoCount.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnTakePhoto.setOnClickListener(this);
                btnTakePhoto.setImageResource(R.drawable.ic_take_photo);
                // The badge shows the number of entries in the item's photo list and is hidden
                // when the list is empty.
                if (item.getHadTakedPhotos().size() > 0) {
                    txvPhotoCount.setText(String.valueOf(item.getHadTakedPhotos().size()));
                    txvPhotoCount.setVisibility(View.VISIBLE);
                } else {
                    txvPhotoCount.setVisibility(View.GONE);
                }
            }
        } else {
            gridView.setVisibility(View.GONE);
            btnTakePhoto.setVisibility(View.GONE);
            txvPhotoCount.setVisibility(View.GONE);
        }
        EditTextEx mEditTextEx = (EditTextEx) convertView.findViewById(R.id.editText1);
        // The length limit, and the compound drawables below, are reset on every bind so settings
        // from a recycled row's earlier item do not carry over; each case sets its own limit.
        mEditTextEx.setMaxLength(null);
        mEditTextEx.setCompoundDrawables(null, null, null, null);
        RadioGroup mRadioGroup = (RadioGroup) convertView.findViewById(R.id.radioGroup1);
        WebView mWebView = (WebView) convertView.findViewById(R.id.webView);
        // Detaches the choice views added during the earlier bind so they can be re-added below
        // for the current item.
        mRadioGroup.removeAllViews();

        MultiAutoCompleteTextView mv = (MultiAutoCompleteTextView) convertView.findViewById(R.id.multiAutoCompleteTextView1);

        // 默认全部隐藏，各控件类型只显示自己所需的输入区域
        int v1 = View.GONE;
        int v2 = View.GONE;
        int v3 = View.GONE;
        int v5 = View.GONE;
        int v6 = View.GONE;
        int v7 = View.GONE;
        // Visibility slots: v1 is the dropdown text view, v2 the main edit text, v3 the radio
        // group that also holds checkboxes, v5 the circle-number area, v6 the web view, and v7 the
        // quick-input grade grid.
        switch (item.getControlType()) {
            // Type 4 keeps every input area hidden; its only input is the photo grid set up above.
            case KpiItemEntity.CONTROL_TYPE_4_NONE:
                v6 = View.GONE;
                v7 = View.GONE;
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.GONE;
                v5 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_6_INT:
                // Nine digits keep any typed value below Integer.MAX_VALUE, since 999999999 is
                // less than 2147483647.
                mEditTextEx.setMaxLength(9);
                initEditText(mEditTextEx, InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, item, true, null);
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_7_DOUBLE:
                mEditTextEx.setMaxLength(12);
                // The number of decimal places comes from the tenant setting
                // CM01_LesseeCM.getCprDoubleDigit().
                mEditTextEx.setDecimalPlaces(CM01_LesseeCM.getCprDoubleDigit());
                initEditText(mEditTextEx, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_decimal, item, true, null);
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_13_WEB_POPUP:
                // Type 13 turns the camera button into a cloud icon and leaves every input area
                // hidden. A tap opens WebActivity with the resolved URL, or shows a toast with the
                // raw item data when no URL can be taken from it.
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnTakePhoto.setImageResource(R.drawable.ic_click_cloud);
                btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mUrl = item.getUrlFromItemData();
                        if (mUrl == null) {
                            ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n" + item.getItemData());
                        } else {
                            Intent maintenance = new Intent(mContext, WebActivity.class);
                            maintenance.putExtra("url", getWebServiceUrl(mContext, mUrl));
                            mContext.startActivity(maintenance);
                        }
                    }
                });
                break;
            case KpiItemEntity.CONTROL_TYPE_14_WEB_EMBED:
                // Type 14 loads the resolved URL with JavaScript enabled and a plain
                // WebViewClient. When the item data yields no URL, it shows an error message
                // holding the raw item data as HTML.
                String mUrl = item.getUrlFromItemData();
                if (mUrl == null) {
                    mWebView.loadData("无法正确解析内嵌网页地址:" + item.getItemData(), "text/html; charset=UTF-8", null);
                } else {
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.loadUrl(getWebServiceUrl(mContext, mUrl));
                    mWebView.setWebViewClient(new WebViewClient());

                }
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.GONE;
                v5 = View.GONE;
                v6 = View.VISIBLE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_1_TEXT:
                mEditTextEx.setMaxLength(200);
                initEditText(mEditTextEx, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, true, null);
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_10_DATETIME:
                // Date and time fields are not focusable, so typing is blocked. A tap opens
                // DateTimePicker2, preset with the current value, and the picked string is written
                // into the field, where the text watcher attached by initEditText sees the change.
                initEditText(mEditTextEx, InputType.TYPE_CLASS_DATETIME, R.string.info_kpi_input_type_hint_datetime, item, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(
                                        mContext,
                                        new DateTimePicker2.OnDateTimePickedListener() {
                                            @Override
                                            public void onDateTimePicked(Calendar calendar, String value) {
                                                ((EditText) v).setText(value);
                                            }
                                        }
                                ).setCalendarStringPattern("yyyy-MM-dd HH:mm")
                                        .setCalendarStringValue(item.getHadInputOrFirstChoiceValuesOrNull())
                                        .setPickerType(DateTimePicker2.DateTimePickerType.DateTime)
                                        .show();
                            }
                        }
                );
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_8_DATE:
                initEditText(mEditTextEx, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, R.string.info_kpi_input_type_hint_date, item, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(
                                        mContext,
                                        new DateTimePicker2.OnDateTimePickedListener() {
                                            @Override
                                            public void onDateTimePicked(Calendar calendar, String value) {
                                                ((EditText) v).setText(value);
                                            }
                                        }
                                ).setCalendarStringPattern("yyyy-MM-dd")
                                        .setCalendarStringValue(item.getHadInputOrFirstChoiceValuesOrNull())
                                        .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                                        .show();
                            }
                        }
                );
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_9_TIME:
                initEditText(mEditTextEx, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, R.string.info_kpi_input_type_hint_time, item, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new DateTimePicker2(
                                        mContext,
                                        new DateTimePicker2.OnDateTimePickedListener() {
                                            @Override
                                            public void onDateTimePicked(Calendar calendar, String value) {
                                                ((EditText) v).setText(value);
                                            }
                                        }
                                ).setCalendarStringPattern("HH:mm")
                                        .setCalendarStringValue(item.getHadInputOrFirstChoiceValuesOrNull())
                                        .setPickerType(DateTimePicker2.DateTimePickerType.Time)
                                        .show();
                            }
                        }
                );
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                // Clears any checked id left from the earlier bind before the group is refilled.
                mRadioGroup.clearCheck();
                // On the first bind, one RadioButton is inflated per choice and cached on the
                // item. Later binds reuse the cached buttons.
                if (item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                    for (String choice : item.getChoiceArray()) {
                        RadioButton mChoiceItemView = (RadioButton) mInflater.inflate(R.layout.work_kpi_item_radio, parent, false);
                        mChoiceItemView.setLayoutParams(getLayoutParams());
                        mChoiceItemView.setText(choice);
                        // The id is the hashCode of the choice text, which lets
                        // mRadioGroup.check(value.hashCode()) below select a button by its value;
                        // choices with equal text would share an id.
                        mChoiceItemView.setId(mChoiceItemView.getText().toString().hashCode());
                        mChoiceItemView.setTag(item);
                        mChoiceItemView.setChecked(item.getHadInputOrChoiceValues().contains(mChoiceItemView.getText().toString()));
                        mChoiceItemView.setOnCheckedChangeListener(this);
                        item.addChoiceItemView(mChoiceItemView);
                        mRadioGroup.addView(mChoiceItemView);
                    }
                } else {
                    for (View mView : item.getChoiceItemViews()) {
                        RadioButton mRadioButton = (RadioButton) mView;
                        mRadioButton.setTag(item);
                        // The listener is detached while the stored state is restored, so
                        // restoring a checked state is not written back to the item as a new
                        // selection.
                        mRadioButton.setOnCheckedChangeListener(null);
                        mRadioButton.setChecked(item.getHadInputOrChoiceValues().contains(mRadioButton.getText().toString()));
                        mRadioButton.setOnCheckedChangeListener(this);
                        // A cached button still attached to another parent cannot be added to this
                        // group. A copy with the same text and state is inflated instead, and the
                        // copy is not cached.
                        if (mView.getParent() != null) {
                            RadioButton mChoiceItemView = (RadioButton) mInflater.inflate(R.layout.work_kpi_item_radio, parent, false);
                            mChoiceItemView.setLayoutParams(getLayoutParams());
                            mChoiceItemView.setText(mRadioButton.getText());
                            mChoiceItemView.setId(mChoiceItemView.getText().toString().hashCode());
                            mChoiceItemView.setTag(item);
                            mChoiceItemView.setChecked(item.getHadInputOrChoiceValues().contains(mChoiceItemView.getText().toString()));
                            mChoiceItemView.setOnCheckedChangeListener(this);
                            mRadioGroup.addView(mChoiceItemView);
                        } else {
                            mRadioGroup.addView(mView);
                        }
                    }
                }
                // Selects the first stored value by its text hash, the same id given to its button
                // above.
                if (item.getHadInputOrChoiceValues().size() > 0) {
                    mRadioGroup.check(item.getHadInputOrChoiceValues().get(0).hashCode());
                }
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.VISIBLE;
                v5 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
                // In dropdown mode, a KpiDropdownAdapter is built only the first time this view is
                // bound and is just repointed at the current item after that; a tap shows the
                // dropdown through onClick, and false marks single choice.
                if (isEnableDropdownMode) {
                    mv.setBackgroundResource(R.drawable.spinner_dropdown_selector);
                    mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (mv.getAdapter() == null) {
                        KpiDropdownAdapter mForAutoCompleteTextView = new KpiDropdownAdapter(mContext);
                        mForAutoCompleteTextView.setCurrentViewAndEntity(mv, item, false);
                        mv.setAdapter(mForAutoCompleteTextView);
                        mv.setOnClickListener(this);
                        mv.setOnItemClickListener(mForAutoCompleteTextView);
                        mv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                    } else {
                        ((KpiDropdownAdapter) mv.getAdapter()).setCurrentViewAndEntity(mv, item, false);
                    }
                    v1 = View.VISIBLE;
                    v2 = View.GONE;
                    v3 = View.GONE;
                    v5 = View.GONE;
                    v6 = View.GONE;
                    v7 = View.GONE;
                } else {
                    // In dialog mode, the field shows the first stored value with a right arrow. A
                    // tap opens a single-choice dialog with that value preselected. An empty or
                    // whitespace-only result clears the item's values.
                    mv.setBackgroundResource(0);
                    mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                    final MultiAutoCompleteTextView finalMv = mv;
                    mv.setText(item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null);
                    mv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String item1 = item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null;
                            MessageUtils.showSingleChoiceListDialog(
                                    mContext,
                                    item.getItemName(),
                                    item.getChoiceArray(),
                                    item1,
                                    new MessageUtils.OnItemEqualsListener<String>() {
                                        @Override
                                        public boolean equals(@NonNull String item, @NonNull String value) {
                                            return item.equals(value);
                                        }
                                    },
                                    new MessageUtils.OnSingleItemsSelectedListener<String>() {
                                        @Override
                                        public void OnSingleItemsSelected(@Nullable String value) {
                                            if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                                                item.setHadInputOrChoiceValues(null);
                                                finalMv.setText(null);
                                            } else {
                                                // Wrapped in a new ArrayList, giving a mutable list
                                                // in place of the fixed-size singleton.
                                                item.setHadInputOrChoiceValues(new ArrayList<String>(Collections.singletonList(value)));
                                                finalMv.setText(value);
                                            }
                                        }
                                    }
                            );
                        }
                    });
                    v1 = View.VISIBLE;
                    v2 = View.GONE;
                    v3 = View.GONE;
                    v5 = View.GONE;
                    v6 = View.GONE;
                    v7 = View.GONE;
                }
                break;
            case KpiItemEntity.CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                // Checkboxes share the radio group container and follow the same create, cache and
                // reuse scheme as radio buttons, but get no ids because onCheckedChanged handles
                // each box by its text.
                if (item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                    for (String choice : item.getChoiceArray()) {
                        CheckBox mChoiceItemView = (CheckBox) mInflater.inflate(R.layout.work_kpi_item_checkbox, parent, false);
                        mChoiceItemView.setLayoutParams(getLayoutParams());
                        mChoiceItemView.setText(choice);
                        mChoiceItemView.setTag(item);
                        mChoiceItemView.setChecked(item.getHadInputOrChoiceValues().contains(mChoiceItemView.getText().toString()));
                        mChoiceItemView.setOnCheckedChangeListener(this);
                        item.addChoiceItemView(mChoiceItemView);
                        mRadioGroup.addView(mChoiceItemView);
                    }
                } else {
                    for (View mView : item.getChoiceItemViews()) {
                        CheckBox mChoiceItemView = (CheckBox) mView;
                        mChoiceItemView.setTag(item);
                        mChoiceItemView.setOnCheckedChangeListener(null);
                        mChoiceItemView.setChecked(item.getHadInputOrChoiceValues().contains(mChoiceItemView.getText().toString()));
                        mChoiceItemView.setOnCheckedChangeListener(this);
                        // As with radio buttons, a cached box still attached elsewhere is copied
                        // rather than moved, and the copy is not cached.
                        if (mView.getParent() != null) {
                            CheckBox mCheckBox = (CheckBox) mInflater.inflate(R.layout.work_kpi_item_checkbox, parent, false);
                            mCheckBox.setLayoutParams(getLayoutParams());
                            mCheckBox.setText(mChoiceItemView.getText());
                            mCheckBox.setTag(item);
                            mCheckBox.setChecked(item.getHadInputOrChoiceValues().contains(mCheckBox.getText().toString()));
                            mCheckBox.setOnCheckedChangeListener(this);
                            mRadioGroup.addView(mCheckBox);
                        } else {
                            mRadioGroup.addView(mView);
                        }
                    }
                }
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.VISIBLE;
                v5 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                mv.setHint(R.string.info_kpi_input_type_hint_multi_choice);
                if (isEnableDropdownMode) {
                    mv.setBackgroundResource(R.drawable.spinner_dropdown_selector);
                    mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (mv.getAdapter() == null) {
                        KpiDropdownAdapter mForAutoCompleteTextView = new KpiDropdownAdapter(mContext);
                        mForAutoCompleteTextView.setCurrentViewAndEntity(mv, item, true);
                        mv.setAdapter(mForAutoCompleteTextView);
                        mv.setOnClickListener(this);
                        mv.setOnItemClickListener(mForAutoCompleteTextView);
                        mv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                    } else {
                        ((KpiDropdownAdapter) mv.getAdapter()).setCurrentViewAndEntity(mv, item, true);
                    }
                    v1 = View.VISIBLE;
                    v2 = View.GONE;
                    v3 = View.GONE;
                    v5 = View.GONE;
                    v6 = View.GONE;
                    v7 = View.GONE;
                } else {
                    mv.setBackgroundResource(0);
                    mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                    final MultiAutoCompleteTextView finalMv1 = mv;
                    // Values are joined with a comma and two spaces, so ["A","B"] is shown as "A,
                    // B".
                    mv.setText(android.text.TextUtils.join(",  ", item.getHadInputOrChoiceValues()));
                    mv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageUtils.showMultiChoiceListDialog(
                                    mContext,
                                    item.getItemName(),
                                    item.getChoiceArray(),
                                    item.getHadInputOrChoiceValues(),
                                    new MessageUtils.OnItemEqualsListener<String>() {
                                        @Override
                                        public boolean equals(@NonNull String item, @NonNull String value) {
                                            return item.equals(value);
                                        }
                                    },
                                    new MessageUtils.OnMultiItemsSelectedListener<String>() {
                                        @Override
                                        public void OnMultiItemsSelected(@Nullable List<String> values) {
                                            // The dialog's list is stored on the item as given and
                                            // shown joined in the same format.
                                            item.setHadInputOrChoiceValues(values);
                                            finalMv1.setText(android.text.TextUtils.join(",  ", values));
                                        }
                                    }
                            );
                        }
                    });
                    v1 = View.VISIBLE;
                    v2 = View.GONE;
                    v3 = View.GONE;
                    v5 = View.GONE;
                    v6 = View.GONE;
                    v7 = View.GONE;
                }
                break;
            case KpiItemEntity.CONTROL_TYPE_12_MULTILINE_TEXT:
                mEditTextEx.setMaxLength(200);
                // The multi-line flag makes initEditText leave the field multi-line.
                initEditText(mEditTextEx, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, item, true, null);
                v2 = View.VISIBLE;
                v5 = View.GONE;
                v1 = View.GONE;
                v3 = View.GONE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                // Same fresh-adapter-per-bind pattern as the photo grid; a tag from an earlier
                // bind forces a new CPRGradeGridViewAdapter for this item.
                if (cprGradeGridView.getTag() != null) {
                    cprGradeGridView.setAdapter(null);
                }
                CPRGradeGridViewAdapter mCPRGradeGridViewAdapter = (CPRGradeGridViewAdapter) cprGradeGridView.getAdapter();
                if (mCPRGradeGridViewAdapter == null) {
                    mCPRGradeGridViewAdapter = new CPRGradeGridViewAdapter(mContext, item, item.getChoiceArray());
                    mCPRGradeGridViewAdapter.setIsSingle(true);
                    cprGradeGridView.setTag(mCPRGradeGridViewAdapter);
                }
                // Loads the item's stored values into the highlight list in single-choice mode.
                mCPRGradeGridViewAdapter.setHadSelectList(item, true);
                cprGradeGridView.setAdapter(mCPRGradeGridViewAdapter);
                clean.setTag(mCPRGradeGridViewAdapter);
                // The clean button passes the stored value back to
                // setHadInputOrAddOrRemoveChoiceValue, the same call used for a tapped value, then
                // clears the grid highlight kept in the button's tag.
                clean.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> currentlist = item.getHadInputOrChoiceValues();
                        if (currentlist.size() > 0) {
                            item.setHadInputOrAddOrRemoveChoiceValue(currentlist.get(0));
                            ((CPRGradeGridViewAdapter) v.getTag()).cleanSelect();
                        }
                    }
                });
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.GONE;
                v5 = View.GONE;
                v6 = View.GONE;
                v7 = View.VISIBLE;
                break;
            case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
            case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE:
                // Types 15 and 18 share one layout; isInt picks integer or decimal handling both
                // in CircleNumberAdapter and in the field's length and input type.
                final boolean isInt = item.getControlType() == KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT;
                if (gridView2.getTag() != null) {
                    gridView2.setAdapter(null);
                }
                CircleNumberAdapter mCircleNumberAdapter = (CircleNumberAdapter) gridView2.getAdapter();
                if (mCircleNumberAdapter == null) {
                    // Built from the item's circle-number choices. setWidget below repoints it at
                    // editText2 and at the current item on every bind.
                    mCircleNumberAdapter = new CircleNumberAdapter(mContext, item.getChoiceArrayWhenTypeIsCircleNumber());
                    gridView2.setTag(mCircleNumberAdapter);
                }
                gridView2.setAdapter(mCircleNumberAdapter);
                mCircleNumberAdapter.setWidget(editText2, item, isInt);
                if (isInt) {
                    editText2.setMaxLength(9);
                    // The field is not focusable, so typing is blocked, and a hint id of 0 clears
                    // the hint. A tap empties the text, and values come from the number buttons.
                    initEditText(
                            editText2,
                            InputType.TYPE_CLASS_NUMBER,
                            0,
                            item,
                            false,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editText2.setText("");
                                }
                            }
                    );
                } else {
                    editText2.setMaxLength(12);
                    editText2.setDecimalPlaces(CM01_LesseeCM.getCprDoubleDigit());
                    initEditText(
                            editText2,
                            InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER,
                            0,
                            item,
                            false,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editText2.setText("");
                                }
                            }
                    );
                }
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.GONE;
                v5 = View.VISIBLE;
                v6 = View.GONE;
                v7 = View.GONE;
                break;
            case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                if (cprGradeGridView.getTag() != null) {
                    cprGradeGridView.setAdapter(null);
                }
                CPRGradeGridViewAdapter mc1 = (CPRGradeGridViewAdapter) cprGradeGridView.getAdapter();
                if (mc1 == null) {
                    mc1 = new CPRGradeGridViewAdapter(mContext, item, item.getChoiceArray());
                    mc1.setIsSingle(false);
                    cprGradeGridView.setTag(mc1);
                }
                clean.setTag(mc1);
                clean.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loop calls a method that changes the item's value list, so it walks
                        // over a copy; the grid highlight is then cleared through the adapter kept
                        // in the button tag.
                        List<String> currentlist = new ArrayList<>();
                        currentlist.addAll(item.getHadInputOrChoiceValues());
                        for (String string : currentlist) {
                            item.setHadInputOrAddOrRemoveChoiceValue(string);
                        }
                        ((CPRGradeGridViewAdapter) v.getTag()).cleanSelect();
                    }
                });
                // Loads the item's stored values into the highlight list in multi-choice mode
                // before the grid is attached.
                mc1.setHadSelectList(item, false);
                cprGradeGridView.setAdapter(mc1);
                v1 = View.GONE;
                v2 = View.GONE;
                v3 = View.GONE;
                v5 = View.GONE;
                v6 = View.GONE;
                v7 = View.VISIBLE;
                break;
            case KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO:
                //单张拍照类型，需加载出网络图片
                String hasTakedDoorPhotoURL = null;
                // Type 19 shows one photo cell. Its path is the URL of the door photo entity kept
                // on the activity, if one exists; otherwise the cell stays empty and shows the add
                // icon.
                if (mContext instanceof WorkStepManagerActivity) {
                    TS05_BLLPicEntity bllPicEntity = ((WorkStepManagerActivity) mContext).getTakedDoorPhotoEntity();
                    if (bllPicEntity != null) {
                        hasTakedDoorPhotoURL = bllPicEntity.getPhotocURL();
                    }
                }
                List<PhotoPanelEntity> takeDoorPhotos = new ArrayList<>();
                PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
                if (!TextUtils.isEmpty(hasTakedDoorPhotoURL)) {
                    photoPanelEntity.setOriginalPath(hasTakedDoorPhotoURL);
                }
                // A fresh one-entry list is built on every bind, which is why deleting a door
                // photo clears the activity's entity instead of this list.
                takeDoorPhotos.add(photoPanelEntity);

                if (gridView.getTag() != null) {
                    gridView.setAdapter(null);
                }
                GridViewPhotosAdapter takeDoorsAdapter = (GridViewPhotosAdapter) gridView.getAdapter();
                if (takeDoorsAdapter == null) {
                    takeDoorsAdapter = new GridViewPhotosAdapter(mContext, item, takeDoorPhotos);
                    gridView.setTag(takeDoorsAdapter);
                }
                gridView.setAdapter(takeDoorsAdapter);
                gridView.setOnItemClickListener(this);
                gridView.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);
                txvPhotoCount.setVisibility(View.GONE);
                break;
            // -1 marks a control type string that could not be parsed as an int; the row keeps
            // every input area hidden.
            case -1:
                LogEx.e("GetKpiItemView", "ControlTypeString无法转换为Int类型", item.getControlTypeString());
                break;
            default:
                {
                    LogEx.e("GetKpiItemView", "不支持的指标项类型", item.getControlTypeString());
                }
                break;
        }
        // All input areas get their visibility here in one step, so each case only has to choose
        // its values.
        mv.setVisibility(v1);
        mEditTextEx.setVisibility(v2);
        mRadioGroup.setVisibility(v3);
        mWebView.setVisibility(v6);
        linear1.setVisibility(v5);
        linearQuickInput.setVisibility(v7);
        return convertView;
    }

    /**
     * Sets focusability, click handler and input type. The field is single-line unless the
     * multi-line flag is set, and a hint id of 0 clears the hint. The order matters: the earlier
     * watcher, kept in the field's tag, is removed before setText so restoring this item's value
     * is not sent to the earlier item. The item's own watcher is then created on first use, kept
     * on the item, pointed at the item, attached, and kept in the tag for the next bind.
     */
    private void initEditText(EditText mEditText, int inputType, int hintResId, KpiItemEntity item, boolean focusable,
                              View.OnClickListener mOnClickListener) {
        mEditText.setFocusable(focusable);
        mEditText.setFocusableInTouchMode(focusable);
        mEditText.setOnClickListener(mOnClickListener);
        mEditText.setInputType(inputType);
        // For example, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE leaves the flag bit set, so
        // setSingleLine(false) is called.
        mEditText.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        if (hintResId != 0) {
            mEditText.setHint(hintResId);
        } else {
            mEditText.setHint(null);
        }
        KpiTextWatcher lastWatcher = (KpiTextWatcher) mEditText.getTag();
        if (lastWatcher != null) {
            mEditText.removeTextChangedListener(lastWatcher);
        }
        mEditText.setText(item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null);
        // Places the cursor after the restored text.
        mEditText.setSelection(mEditText.length());
        KpiTextWatcher kpiTextWatcher = item.getEditTextWatcher();
        if (kpiTextWatcher == null) {
            kpiTextWatcher = new KpiTextWatcher();
            item.setEditTextWatcher(kpiTextWatcher);
        }
        kpiTextWatcher.setCurrentEntity(item);
        mEditText.addTextChangedListener(kpiTextWatcher);
        mEditText.setTag(kpiTextWatcher);
    }

    /**
     * Shows the precondition failure text in an OK dialog titled "提示".
     */
    private void showErrorCondition(String tip) {
        MessageUtils.showOkMessageBox(mContext, "提示", tip);
    }


    /**
     * Sets the prefix for score map keys and reported ids; bind rows after calling it, since each
     * observer reads the value when the item changes.
     */
    public void setKpiViewParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    /**
     * The view tag holds the item set at bind time. Checkboxes send their text on every change,
     * checked or unchecked. Radio buttons send only when checked, so the button the group unchecks
     * does not write anything.
     */
    @Override
    public void onCheckedChanged(final CompoundButton view, boolean isChecked) {
        if (view instanceof CheckBox) {
            ((KpiItemEntity) view.getTag()).setHadInputOrAddOrRemoveChoiceValue(view.getText().toString());
            return;
        }
        if (isChecked) {
            ((KpiItemEntity) view.getTag()).setHadInputOrAddOrRemoveChoiceValue(view.getText().toString());
        }

    }

    /**
     * The camera button posts MSG_WHAT_TAKE_PHOTO with the item from its tag. A
     * MultiAutoCompleteTextView in dropdown mode opens its suggestion list.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnTakePhoto) {
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO);
            msg.obj = v.getTag();
            msg.sendToTarget();
        } else if (v instanceof MultiAutoCompleteTextView) {
            ((MultiAutoCompleteTextView) v).showDropDown();
        }
    }

    /**
     * Handles taps on photo grid cells. A cell with a path opens the view/delete menu over the
     * grid adapter's list, with the door photo flag taken from the item stored in the cell tag by
     * GridViewPhotosAdapter. The empty add cell posts MSG_WHAT_TAKE_PHOTO_2 with the cell view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (!TextUtils.isEmpty(((PhotoPanelEntity) parent.getAdapter().getItem(position)).getOriginalPath())) {
            //弹出查看/删除菜单
            KpiItemEntity current = (KpiItemEntity) view.getTag();
            creteDialogMenu(position, ((GridViewPhotosAdapter) parent.getAdapter()).getOriginaItems(), current.getControlType() == KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO);
        } else {
            //通知拍照
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_2);
            msg.obj = view;
            msg.sendToTarget();
        }
    }

    /**
     * Photo grid cells: an empty path shows the add icon. An existing local file is decoded into
     * the view, with a placeholder if decoding fails. A missing file shows the placeholder and
     * starts SyncServiceDwonCustomerImage with that path. Each cell is tagged with the owning item
     * for onItemClick.
     */
    public static class GridViewPhotosAdapter extends BaseAdapterEx2<PhotoPanelEntity> {

        private final Context mContext;

        /**
         * The item whose photos this grid shows; it is copied into every cell's tag.
         */
        private final KpiItemEntity mKpiItemEntity;

        public GridViewPhotosAdapter(Context context, KpiItemEntity mKpiItemEntity, List<PhotoPanelEntity> entitys) {
            super(context, R.layout.item_view_only_image2, entitys);
            mContext = context;
            this.mKpiItemEntity = mKpiItemEntity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, PhotoPanelEntity originaItem) {
            ImageView mImageView = (ImageView) (convertView.findViewById(R.id.imageView));
            if (TextUtils.isEmpty(originaItem.getOriginalPath())) {
                mImageView.setImageResource(R.drawable.ic_add_image);
            } else {
                File mFile = new File(originaItem.getOriginalPath());
                if (mFile.exists()) {
                    if (!ImageUtils.setImageViewBitmap(mImageView, mFile.getAbsolutePath())) {
                        mImageView.setImageResource(R.drawable.ic_default_photo_selector);
                    }
                } else {
                    mImageView.setImageResource(R.drawable.ic_default_photo_selector);
                    SyncServiceDwonCustomerImage.startDownloadImage(mContext,originaItem.getOriginalPath());
                }
            }
            convertView.setTag(mKpiItemEntity);
            return convertView;
        }
    }

    /**
     * Grid of round grade buttons for types 16 and 17. mSelectList holds the highlighted values. A
     * tap first passes checkNodeCondition. With mkeepStatu set, it toggles the highlight. If a
     * grade field is set, the tapped score is added to it; otherwise the tapped value is sent to
     * the item and the grid refreshes.
     */
    public class CPRGradeGridViewAdapter extends BaseAdapterEx2<String> implements View.OnClickListener {

        /**
         * Highlighted button values, compared against each button's label text in getView.
         */
        private final List<String> mSelectList = new ArrayList<>();
        private KpiItemEntity mKpiItemEntity;
        private EditText mGradeEditText;
        /**
         * True selects at most one value; false lets values be toggled on and off freely.
         */
        private boolean mIsSingleChoice = true;
        private boolean mkeepStatu = true;
        /**
         * When true, labels are shown as given and scores are added as ints; when false, labels
         * are formatted with NumberUtils.getPrice and scores are added as doubles.
         */
        private boolean mIsInteger = true;

        public CPRGradeGridViewAdapter(Context context, KpiItemEntity mKpi, List<String> classifyList) {
            super(context, R.layout.item_view_only_textview, classifyList);
            this.mKpiItemEntity = mKpi;
        }

        /**
         * Clears only the highlights; callers clear the item's stored values themselves.
         */
        public void cleanSelect() {
            mSelectList.clear();
            refresh();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, String item) {
            // In decimal mode, the label is formatted before it is compared with the highlight
            // list, shown, and put in the tag, so taps carry the formatted text.
            if(!mIsInteger) {
                item = NumberUtils.getPrice(item);
            }
            Button mButton = (Button) convertView.findViewById(R.id.txvCircle);
            mButton.setOnClickListener(this);
            // Both modes use the same look: a highlighted value gets the listnormal color on the
            // pressed circle, and any other value gets presstextcolor2 on the plain circle.
            if (mIsSingleChoice) {
                if (mSelectList.indexOf(item) == -1) {
                    mButton.setTextColor(mContext.getResources().getColor(R.color.presstextcolor2));
                    mButton.setBackgroundResource(R.drawable.circle_blue_bg);
                } else {
                    mButton.setTextColor(mContext.getResources().getColor(R.color.listnormal));
                    mButton.setBackgroundResource(R.drawable.circle_blue_click_bg);
                }
            } else {
                if (mSelectList.contains(item)) {
                    mButton.setTextColor(mContext.getResources().getColor(R.color.listnormal));
                    mButton.setBackgroundResource(R.drawable.circle_blue_click_bg);
                } else {
                    mButton.setTextColor(mContext.getResources().getColor(R.color.presstextcolor2));
                    mButton.setBackgroundResource(R.drawable.circle_blue_bg);
                }
            }
            mButton.setText(item);
            mButton.setTag(item);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // A failed precondition shows the dialog from checkNodeCondition and ignores the tap.
            if (!checkNodeCondition(mKpiItemEntity))
                return;
            String textTag = (String) v.getTag();
            if (mkeepStatu) {
                setSelectItemsIndex(textTag);
            }
            if (mGradeEditText != null) {
                v.setBackgroundResource(R.drawable.circle_text_view_bg_selector);
                if (mIsInteger) {
                    // Integer summing: with "5" in the field, a tap on "3" gives "8"; text that
                    // cannot be parsed counts as 0.
                    int currentClickScore = Utils.obj2int(textTag, 0);
                    mGradeEditText.setText(String.valueOf(Utils.obj2int(mGradeEditText.getText(), 0) + currentClickScore));
                } else {
                    // Decimal summing works the same way with doubles, and the sum is formatted
                    // with NumberUtils.getPrice.
                    double currentClickScord = Utils.obj2double(textTag, 0d);
                    double sumScore = Utils.obj2double(mGradeEditText.getText(), 0d) + currentClickScord;
                    mGradeEditText.setText(NumberUtils.getPrice(sumScore));
                }
                mGradeEditText.setSelection(mGradeEditText.getText().length());
            } else {
                mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(textTag);
                refresh();
            }
        }

        /**
         * Repoints the adapter at kpi, sets the choice mode, adds the item's stored values to the
         * highlight list and redraws.
         */
        public void setHadSelectList(KpiItemEntity kpi, boolean is) {
            this.mKpiItemEntity = kpi;
            this.mIsSingleChoice = is;
            mSelectList.addAll(mKpiItemEntity.getHadInputOrChoiceValues());
            refresh();
        }

        public void setIsSingle(boolean is) {
            this.mIsSingleChoice = is;
        }

        /**
         * Single choice: tapping the highlighted value clears it, and any other tap replaces it,
         * so [A] then B gives [B] and B again gives []. Multi choice toggles only the tapped
         * value.
         */
        public void setSelectItemsIndex(String item) {
            if (mIsSingleChoice) {
                if (mSelectList.contains(item)) {
                    mSelectList.clear();
                } else {
                    mSelectList.clear();
                    mSelectList.add(item);
                }
            } else {
                if (mSelectList.contains(item)) {
                    mSelectList.remove(item);
                } else {
                    mSelectList.add(item);
                }
            }
        }
    }

    /**
     * Number buttons for types 15 and 18; each CircleNumberItem has a Name label, a Score and a
     * Symbol. A tap adds Score to the stored value. A "=" button sets the value to its Score, and
     * the next non-"=" tap replaces the value instead of adding to it. For example, 5, then a "+"
     * button worth 2 gives 7, then "=" worth 10 gives 10, then "+" 2 gives 2, then "+" 3 gives 5.
     */
    public class CircleNumberAdapter extends BaseAdapterEx3<CircleNumberItem> implements View.OnClickListener {
        /**
         * Current item and grade field, both set by setWidget on every bind; onClick writes to the
         * field, so setWidget must run before any tap.
         */
        private KpiItemEntity mKpiItemEntity;
        private EditText mGradeEditText;
        private boolean mIsInt = true;

        public CircleNumberAdapter(Context context, List<CircleNumberItem> numbers) {
            super(context, R.layout.item_view_only_textview, numbers);
        }

        @Override
        public void convertView(ViewHolder vh, CircleNumberItem item) {
            Button mButton = vh.getButton(R.id.txvCircle);
            mButton.setOnClickListener(this);
            mButton.setText(item.Name);
            mButton.setTag(item);
        }

        @Override
        public void onClick(final View v) {
            // A failed precondition shows the dialog and leaves the value unchanged.
            if (!checkNodeCondition(mKpiItemEntity))
                return;
            final CircleNumberItem clickItem = (CircleNumberItem) v.getTag();
            // The button's Score is parsed as a BigDecimal, with 0.0 when it cannot be parsed; the
            // "=" flag lives on the item, so it survives row recycling.
            BigDecimal clickValue = Utils.obj2BigDecimal(clickItem.Score, 0.0);
            //计算时是需要考虑动态符号
            if (clickItem.Symbol.equals("=")) {
                //先暂时保持一次特殊状态，下一次点击将直接覆盖当前值
                mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
            } else {
                // Clearing the flag means this tap's Score replaces the value instead of being
                // added to it.
                if (mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol) {
                    //将前一个点取消，直接赋值于当前点击
                    mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                } else {
                    //进行相加
                    if (mKpiItemEntity.getHadInputOrChoiceValues().size() > 0) {//有值
                        clickValue = Utils.obj2BigDecimal(mKpiItemEntity.getHadInputOrChoiceValues().get(0), 0.0).add(clickValue);
                    }
                }
            }
            // The result is stored as an int string or as a NumberUtils.getPrice string, depending
            // on the mode chosen at bind time.
            if (mIsInt) {
                mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getInt(clickValue));
            } else {
                mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getPrice(clickValue));
            }
            // Under these three build flags, the field shows the stored value rounded to one
            // decimal place, or "0.0" when it is zero or below; other builds show the stored
            // string exactly as stored.
            if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLM){
                double gradeValue = Utils.obj2double(mKpiItemEntity.getHadInputOrChoiceValues().get(0), 0d);
                if(gradeValue <= 0d){
                    mGradeEditText.setText("0.0");
                }else {
                    mGradeEditText.setText(NumberUtils.getRoundPoint(mKpiItemEntity.getHadInputOrChoiceValues().get(0),1));
                }
            }else {
                mGradeEditText.setText(mKpiItemEntity.getHadInputOrChoiceValues().get(0));
            }
            refresh();
        }

        /**
         * Called from getView on every bind, so a recycled grid writes to the current row's field
         * and item.
         */
        private void setWidget(EditText mEdit, KpiItemEntity kpi, boolean isInt) {
            this.mGradeEditText = mEdit;
            this.mKpiItemEntity = kpi;
            this.mIsInt = isInt;
        }
    }
}
