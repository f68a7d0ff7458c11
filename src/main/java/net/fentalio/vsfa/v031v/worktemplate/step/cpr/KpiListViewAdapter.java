/*
 * Renders a list of KPI scoring items and picks the input widgets for each row from its control
 * type: text, number and date editors, radio or check lists, dropdowns, circle-number grids, grade
 * grids, web views and photo grids. Edits go back into each KpiItemEntity. A DataSetObserver on
 * each item stores it in a per-group score map and reports its score to the hosting
 * WorkStepManagerActivity. Photo taking and deletion are passed to the owner's Handler as
 * messages. AI OCR results overwrite item values across the whole list and rebind it. The two
 * inner grid adapters only accept clicks after checkNodeCondition confirms that the prerequisite
 * items in the same group have scores.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrWithPreOcrMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithBatchMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPhotomosaicMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPreUploadMode;

/**
 * One instance serves as the click listener for take-photo buttons and dropdown fields, the
 * checked-change listener for choice buttons and the item-click listener for photo grids, so each
 * handler first works out which kind of view fired.
 */
public class KpiListViewAdapter extends BaseAdapterEx2<KpiItemEntity> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener{
    /**
     * Sent when a row's take-photo button is tapped; msg.obj carries the KpiItemEntity stored in
     * the button's tag.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON = 779;
    /**
     * Sent when an empty placeholder cell in a photo grid is tapped; msg.obj carries the tapped
     * cell view rather than an entity.
     */
    public static final int MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW = 780;
    /**
     * Sent with no payload after a photo is deleted, or after the door photo is cleared, so the
     * owner can refresh.
     */
    public static final int MSG_WHAT_DELETE_INDEX_PHOTO = 781;
    /**
     * Owner-supplied handler that receives the three message codes above; it is dereferenced
     * without a null check.
     */
    private final Handler mHandler;
    /**
     * Red "*" span built lazily on the first required row and then appended to every required
     * title, so the span object is shared.
     */
    private SpannableString mRequiredSpanString;
    /**
     * Menu order matters: index 0 opens the photo viewer and index 1 deletes, matching the switch
     * in creteDialogMenu.
     */
    private static final String[] builderContextItems = new String[]{"查看","删除"};
    /**
     * Reused builder; each menu call replaces its items and listener before show().
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Keyed by parentGroupId + itemID and filled only when an item's observer fires.
     * checkNodeCondition treats an absent key as a score of 0.
     */
    private Map<String, KpiItemEntity> mCprInputScoreValueMap = new HashMap<>();
    /**
     * Prefix for every score-map key and every key passed to reportScore, so items in different
     * groups with the same itemID don't collide.
     */
    private String parentGroupId;
    /**
     * Chooses how dropdown types behave: when true, an inline KpiDropdownAdapter list is used;
     * when false, the field opens a choice dialog.
     */
    private boolean isEnableDropdownMode = false;

    /**
     * Every row is inflated from R.layout.work_kpi_item_sfa; the handler is kept for photo and
     * deletion messages.
     */
    public KpiListViewAdapter(Context context, List<KpiItemEntity> originaItems, Handler h) {
        super(context, R.layout.work_kpi_item_sfa, originaItems);
        this.mHandler = h;
    }

    /**
     * Appends an empty PhotoPanelEntity that the grid shows as the "add photo" cell. It is
     * appended when the list is empty, or when the last entry has a path and the size is below the
     * maximum. With a max of 3, [a,b] becomes [a,b,empty] and [a,b,c] is unchanged. [a,empty] is
     * also unchanged because its last entry has no path. The list is changed in place, so the
     * caller's list gains the placeholder.
     */
    private void changeAdapterData(KpiItemEntity entity, List<PhotoPanelEntity> photoPanelEntityList){
        if(photoPanelEntityList.size() == 0 || (!TextUtils.isEmpty(photoPanelEntityList.get(photoPanelEntityList.size() - 1).getOriginalPath()) && photoPanelEntityList.size() < entity.getTakePhotoOnlyOptions().getImageMaxTakeCount())){
            photoPanelEntityList.add(photoPanelEntityList.size(),new PhotoPanelEntity());
        }
    }

    /**
     * Gate for grade and circle-number clicks; returns true when there is no precondition type,
     * the adapter has no rows or the condition list is empty.
     */
    private boolean checkNodeCondition(KpiItemEntity entity){
        KpiItemEntity.PreCondition preCondition = entity.getPreCondition();
        String type = preCondition.type;
        if (!TextUtils.isEmpty(type)
                && getOriginaItems() != null && getOriginaItems().size() > 0
                && preCondition.coditions != null && preCondition.coditions.size() > 0){
            // Two lookups are built from every row so a condition entry can name a prerequisite
            // either by itemID or by itemName; entries matching neither are skipped.
            Map<String,String> itemIDs = new HashMap<>();
            Map<String,String> itemNames = new HashMap<>();
            for (KpiItemEntity value : getOriginaItems()) {
                itemIDs.put(value.getItemID(), value.getItemName());
                itemNames.put(value.getItemName(), value.getItemID());
            }
            // Starts true, so if every condition entry is unknown the check passes. Under type
            // "and", the first zero score fails. Any other type acts as "or": the first score
            // above 0 passes, and every score at or below 0 sets false. For "or", scores [0,0]
            // fail and [0,2] pass. For "and", [3,0] fails.
            boolean and = true;
            for (String itemIDOrItemName : preCondition.coditions) {
                KpiItemEntity pointEntity;
                if (itemIDs.containsKey(itemIDOrItemName)){
                    pointEntity = mCprInputScoreValueMap.get(parentGroupId + itemIDOrItemName);
                }else if(itemNames.containsKey(itemIDOrItemName)){
                    String itemID = itemNames.get(itemIDOrItemName);
                    pointEntity = mCprInputScoreValueMap.get(parentGroupId + itemID);
                }else {
                    continue;
                }
                // An item whose observer has not yet fired has no map entry and counts as 0.
                double point = pointEntity != null ? pointEntity.getItemSelfScore() : 0;
                if ("and".equals(type)){
                    if(point != 0){
                        continue;
                    }
                    and = false;
                    break;
                }else {
                    if (point > 0) {
                        and = true;
                        break;
                    } else {
                        and = false;
                    }
                }
            }
            // Builds the error text from the conditions: IDs are turned into their names, names
            // are used as they are, unknown entries are left out. A hint line that depends on the
            // type follows.
            if (!and){
                StringBuilder sb = new StringBuilder();
                for (String itemIDOrItemName : preCondition.coditions) {
                    String itemName = itemIDs.get(itemIDOrItemName);
                    if(TextUtils.isEmpty(itemName)){
                        if(TextUtils.isEmpty(itemNames.get(itemIDOrItemName))){
                            continue;
                        }
                        itemName = itemIDOrItemName;
                    }
                    sb.append(itemName).append("\n");
                }
                if("and".equals(type)){
                    sb.append("\n其中每一项分值必须有分值");
                }else {
                    sb.append("\n其中至少有一项有分值");
                }
                // Shows the message box and blocks the click by returning false.
                showErrorCondition(sb.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the view/delete menu for the photo at position in the grid's list. The door-photo case
     * is decided once, when the menu is built.
     */
    private void creteDialogMenu(int position, List<PhotoPanelEntity> items,KpiItemEntity entity){
        final int clickIndex=position;
        final KpiItemEntity itemEntity = entity;
        final List<PhotoPanelEntity> originaItems = items;
        boolean isTakeDoorType = entity.getControlType() == KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO;
        dialogBuilder = getDialogBuilder();
        dialogBuilder.setItems(builderContextItems, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    // Opens the viewer on the whole list starting at the tapped index, reading
                    // each photo's original path.
                    ShowBigPicActivity.showImage(mContext, originaItems, clickIndex, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                        @Override
                        public String getImagePath(PhotoPanelEntity data) {
                            return data.getOriginalPath();
                        }
                    });
                    break;
                case 1:
                    // Door photos live on the activity rather than in the list, so deleting one
                    // clears the activity's door photo, notifies the owner and returns before
                    // dialog.dismiss().
                    if (isTakeDoorType){
                        ((WorkStepManagerActivity) mContext).setTakedDoorPhotoEntity(null);
                        mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                        return;
                    }
                    // Guards against removing from an empty list; clickIndex comes from the tapped
                    // grid cell.
                    if (originaItems.isEmpty()) {
                        return;
                    }
                    originaItems.remove(clickIndex);

                    // After removal, the owner is notified and the item's cached auto-score info
                    // for this visit is cleared, so a later OCR run does not reuse results from
                    // the deleted photo.
                    mHandler.obtainMessage(MSG_WHAT_DELETE_INDEX_PHOTO).sendToTarget();
                    AI_OCR_Manager.clearAutoScoreCachedInfo(itemEntity, ((WorkStepManagerActivity) mContext).getVisitRecordId());

                    // In PRE_UPLOAD mode, with auto scoring enabled both globally and for this
                    // item, OCR runs again on the remaining photos so the scores reflect the
                    // deletion.
                    if("PRE_UPLOAD".equals(AI_OCR_Manager.getAiOcrMode()) &&
                            AI_OCR_Manager.isEnableAiOcr4AutoScore() && entity.getTakePhotoOnlyOptions().isEnableAI()){
                        onAiOcrButtonClick(entity);
                    }
                    break;
                default:
                	break;
                }
                dialog.dismiss();
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.show();
    }

    /**
     * Builds the single builder on first use from mContext and returns the same instance
     * afterwards.
     */
    private AlertDialog.Builder getDialogBuilder(){
        if(dialogBuilder == null){
            dialogBuilder = new AlertDialog.Builder(mContext);
        }
        return dialogBuilder;
    }

    /**
     * One shared params object, MATCH_PARENT width and WRAP_CONTENT height, applied to every
     * checkbox and radio button inflated for choice lists.
     */
    private ViewGroup.LayoutParams mLayoutParams;
    private ViewGroup.LayoutParams getLayoutParams(){
        if(mLayoutParams == null){
        	mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mLayoutParams;
    }

    /**
     * Binds one row: the title, the photo section, and then exactly one input section chosen by
     * the control type. Every variant section is hidden first and only the chosen one is shown,
     * because recycled rows keep the views from an earlier item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, KpiItemEntity item) {
        // A recycled row may still hold focus in an editor from its earlier item; focus is cleared
        // before the row is rebound.
        if(convertView != null && convertView.hasFocus()){
            convertView.clearFocus();
        }
        convertView.setOnClickListener(null);
            // Replaced on every bind. Any change reported by the item stores it in the score map
            // and sends its score to the activity under parentGroupId + itemID, with the source
            // tag "kpiAdapter". Invalidation is handled the same way as a change.
            item.setDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    mCprInputScoreValueMap.put(parentGroupId + item.getItemID(), item);
                    ((WorkStepManagerActivity) mContext).reportScore(parentGroupId + item.getItemID(),item.getItemSelfScore(),"kpiAdapter");
                }

                @Override
                public void onInvalidated() {
                    onChanged();
                }
            });

        TextView txvTitle = (TextView) convertView.findViewById(R.id.txvTitle);
        // Drawables from an earlier binding are cleared; setText resets the text, so the asterisk
        // is appended at most once per bind.
        txvTitle.setCompoundDrawables(null, null, null, null);
        txvTitle.setText(item.getItemName());
        if (item.isRequired()) {
            if (mRequiredSpanString == null) {
                mRequiredSpanString = new SpannableString("*");
                mRequiredSpanString.setSpan(new ForegroundColorSpan(Color.RED), 0, mRequiredSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            txvTitle.append(mRequiredSpanString);
        }
        // region 拍照项
        ImageButton btnTakePhoto = (ImageButton) convertView.findViewById(R.id.btnTakePhoto);
        TextView txvPhotoCount = (TextView) convertView.findViewById(R.id.txvPhotoCount);
        GridView gridViewPhoto = (GridView) convertView.findViewById(R.id.cpr_item_photo_grid_view);
        LinearLayout areaView = (LinearLayout) convertView.findViewById(R.id.linear1);
        EditTextEx mEditTextDigit = (EditTextEx) convertView.findViewById(R.id.editText2);
        GridView mGridViewCircleNumber = (GridView) convertView.findViewById(R.id.gridView2);
        mEditTextDigit.setMaxLength(null);
        LinearLayout mLinearLayoutCPRSingleChoice = (LinearLayout) convertView.findViewById(R.id.cpr_item_quick_input_layout);
        Button clean = (Button) convertView.findViewById(R.id.btnClean);
        GridView mGridViewCPRSingleChoice = (GridView) convertView.findViewById(R.id.cpr_item_quick_input_grid_view);
        // The button carries its item so onClick can put it in the
        // MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON message.
        btnTakePhoto.setTag(item);
        // Capture items of control type 4 show an inline photo grid. Other capture items show a
        // camera button with a count badge.
        if (item.isCapture()) {
            final KpiItemEntity entity = item;
            if(item.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE) {
                List<PhotoPanelEntity> list = item.getHadTakedPhotos();
                // Adds the "add photo" placeholder to the item's own photo list before the grid
                // adapter is built on it.
                changeAdapterData(entity,list);
                // The tag is set whenever an adapter is created here, so on a recycled grid the
                // old adapter is detached, getAdapter returns null and a new adapter is built for
                // this item's list on every bind.
                if((GridViewPhotosAdapter)gridViewPhoto.getTag() != null){
                    gridViewPhoto.setAdapter(null);
                }
                GridViewPhotosAdapter mGridViewPhotosAdapter = (GridViewPhotosAdapter) gridViewPhoto.getAdapter();
                if (null == mGridViewPhotosAdapter) {
                    mGridViewPhotosAdapter = new GridViewPhotosAdapter(mContext, entity, list);
                    gridViewPhoto.setTag(mGridViewPhotosAdapter);
                }
                gridViewPhoto.setAdapter(mGridViewPhotosAdapter);
                gridViewPhoto.setOnItemClickListener(this);
                gridViewPhoto.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);
                txvPhotoCount.setVisibility(View.GONE);
                // When AI auto scoring is on globally and for the item, the otherwise hidden
                // button becomes an AI trigger that runs OCR over the item's photos.
                if(AI_OCR_Manager.isEnableAiOcr4AutoScore() && item.getTakePhotoOnlyOptions().isEnableAI()) {
                    btnTakePhoto.setVisibility(View.VISIBLE);
                    btnTakePhoto.setImageResource(R.drawable.ic_ai);
                    btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAiOcrButtonClick(entity);
                        }
                    });
                }
            }else {
                gridViewPhoto.setVisibility(View.GONE);
                btnTakePhoto.setVisibility(View.VISIBLE);
                // Wrapped in OnNoRepeatClickListener; onClick then sends the take-photo message
                // with this row's item.
                btnTakePhoto.setOnClickListener(new OnNoRepeatClickListener(this));
                btnTakePhoto.setImageResource(R.drawable.ic_take_photo);
                // Shows the number of photos taken; the badge is hidden at zero.
                if (item.getHadTakedPhotos().size() > 0) {
                    txvPhotoCount.setText(String.valueOf(item.getHadTakedPhotos().size()));
                    txvPhotoCount.setVisibility(View.VISIBLE);
                } else {
                    txvPhotoCount.setVisibility(View.GONE);
                }
            }
        } else {
            gridViewPhoto.setVisibility(View.GONE);
            btnTakePhoto.setVisibility(View.GONE);
            txvPhotoCount.setVisibility(View.GONE);
        }
        // endregion
        EditTextEx edtInput = (EditTextEx) convertView.findViewById(R.id.editText1);
        edtInput.setMaxLength(null);
        edtInput.setCompoundDrawables(null, null, null, null);
        RadioGroup rdgChoice = (RadioGroup) convertView.findViewById(R.id.radioGroup1);
        final WebView webView = (WebView) convertView.findViewById(R.id.webView);
        // The radio group is emptied because the choice buttons are re-added below from the cache
        // kept on each item.
        rdgChoice.removeAllViews();
        final MultiAutoCompleteTextView mv = (MultiAutoCompleteTextView) convertView.findViewById(R.id.multiAutoCompleteTextView1);

        // Every section starts hidden; the switch sets only the flag for the current type, and the
        // flags are applied together after the switch.
        int visibilityOfChoiceInput = View.GONE;
        int visibilityOfInput = View.GONE;
        int visibilityOfChoice = View.GONE;
        int visibilityOfWebView = View.GONE;
        int visibilityOfCircleNumber = View.GONE;
        int visibilityOfCPRSingleChoice = View.GONE;
        // Final alias so the anonymous listeners below can capture the item.
        final KpiItemEntity final_item = item;
        switch (item.getControlType()) {
        // -1 means the control type string could not be converted to an int; the row shows only
        // its title and photo section.
        case -1:
            LogEx.e("GetKpiItemView", "ControlTypeString无法转换为Int类型", item.getControlTypeString());
            break;
        case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
        case KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
            visibilityOfCPRSingleChoice = View.VISIBLE;
            addCPRStyleSingleChoice(clean,mGridViewCPRSingleChoice,final_item);
            break;
        case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
        case KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
            visibilityOfCPRSingleChoice = View.VISIBLE;
            addCPRStyleMultChoice(clean,mGridViewCPRSingleChoice,final_item);
            break;
        case KpiItemEntity.CONTROL_TYPE_4_NONE:
            break;
        // Multi-choice list. On the first bind a checkbox is inflated for each choice and cached
        // on the item. Later binds reuse the cached boxes; a cached box that is still attached to
        // another parent cannot be added again, so a copy with the same text is inflated instead.
        case KpiItemEntity.CONTROL_TYPE_3_MULTI_CHOICE_LIST:
            visibilityOfChoice = View.VISIBLE;
            if (item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                for (String text : item.getChoiceArray()) {
                    final CheckBox choiceItem = (CheckBox) mInflater.inflate(R.layout.work_kpi_item_checkbox, parent, false);
                    choiceItem.setLayoutParams(getLayoutParams());
                    choiceItem.setText(text);
                    choiceItem.setTag(final_item);
                    //noinspection AccessStaticViaInstance
                    choiceItem.setChecked(item.getHadInputOrChoiceValues().contains(choiceItem.getText().toString()));
                    choiceItem.setOnCheckedChangeListener(this);
                    item.addChoiceItemView(choiceItem);
                    rdgChoice.addView(choiceItem);
                }
            }else{
                for (View view : item.getChoiceItemViews()) {
                    final CheckBox originChoiceItem = (CheckBox) view;
                    originChoiceItem.setTag(final_item);
                    // The listener is removed while the checked state is restored, so the restore
                    // does not call setHadInputOrAddOrRemoveChoiceValue and change the stored
                    // values.
                    originChoiceItem.setOnCheckedChangeListener(null);
                    originChoiceItem.setChecked(item.getHadInputOrChoiceValues().contains(originChoiceItem.getText().toString()));
                    originChoiceItem.setOnCheckedChangeListener(this);
                    if (view.getParent() != null) {
                        final CheckBox newChoiceItem = (CheckBox) mInflater.inflate(R.layout.work_kpi_item_checkbox, parent, false);
                        newChoiceItem.setLayoutParams(getLayoutParams());
                        newChoiceItem.setText(originChoiceItem.getText());
                        newChoiceItem.setTag(final_item);
                        //noinspection AccessStaticViaInstance
                        newChoiceItem.setChecked(item.getHadInputOrChoiceValues().contains(newChoiceItem.getText().toString()));
                        newChoiceItem.setOnCheckedChangeListener(this);
                        rdgChoice.addView(newChoiceItem);
                    } else {
                        rdgChoice.addView(view);
                    }
                }
            }
            break;
        // Single-choice list, cached the same way as the checkboxes. Each radio button's id is the
        // hashCode of its text, so a stored value can be selected by id later.
        case KpiItemEntity.CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
            visibilityOfChoice = View.VISIBLE;
            rdgChoice.clearCheck();
            if (item.getChoiceItemViews() == null || item.getChoiceItemViews().size() == 0) {
                for (String text : item.getChoiceArray()) {
                    final RadioButton choiceItem = (RadioButton) mInflater.inflate(R.layout.work_kpi_item_radio, parent, false);
                    choiceItem.setLayoutParams(getLayoutParams());
                    choiceItem.setText(text);
                    choiceItem.setId(choiceItem.getText().toString().hashCode());
                    choiceItem.setTag(final_item);
                    //noinspection AccessStaticViaInstance
                    choiceItem.setChecked(item.getHadInputOrChoiceValues().contains(choiceItem.getText().toString()));
                    choiceItem.setOnCheckedChangeListener(this);
                    item.addChoiceItemView(choiceItem);
                    rdgChoice.addView(choiceItem);
                }
            }else{
                for (View view : item.getChoiceItemViews()) {
                    final RadioButton originChoiceItem = (RadioButton) view;
                    originChoiceItem.setTag(final_item);
                    originChoiceItem.setOnCheckedChangeListener(null);
                    originChoiceItem.setChecked(item.getHadInputOrChoiceValues().contains(originChoiceItem.getText().toString()));
                    originChoiceItem.setOnCheckedChangeListener(this);
                    if (view.getParent() != null) {
                        final RadioButton newChoiceItem = (RadioButton) mInflater.inflate(R.layout.work_kpi_item_radio, parent, false);
                        newChoiceItem.setLayoutParams(getLayoutParams());
                        newChoiceItem.setText(originChoiceItem.getText());
                        newChoiceItem.setId(newChoiceItem.getText().toString().hashCode());
                        newChoiceItem.setTag(final_item);
                        //noinspection AccessStaticViaInstance
                        newChoiceItem.setChecked(item.getHadInputOrChoiceValues().contains(newChoiceItem.getText().toString()));
                        newChoiceItem.setOnCheckedChangeListener(this);
                        rdgChoice.addView(newChoiceItem);
                    } else {
                        rdgChoice.addView(view);
                    }
                }
            }
            if(item.getHadInputOrChoiceValues().size() > 0) {
                // Selects the button whose id is the hashCode of the first stored value; for the
                // value "A" that id is "A".hashCode(), which is 65.
                rdgChoice.check(item.getHadInputOrChoiceValues().get(0).hashCode());
            }
            break;
        // Single dropdown. In dropdown mode the adapter is attached once per view and pointed at
        // the current item on later binds. Otherwise the field shows the first stored value and
        // opens a single-choice dialog on tap.
        case KpiItemEntity.CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
            visibilityOfChoiceInput = View.VISIBLE;
            mv.setHint(R.string.info_kpi_input_type_hint_single_choice);
            if(isEnableDropdownMode){
                mv.setBackgroundResource(R.drawable.spinner_dropdown_selector);
                mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (mv.getAdapter() == null) {
                    KpiDropdownAdapter adapter = new KpiDropdownAdapter(mContext);
                    adapter.setCurrentViewAndEntity(mv, item, false);
                    mv.setAdapter(adapter);
                    mv.setOnClickListener(new OnNoRepeatClickListener(this));
                    mv.setOnItemClickListener(new OnNoRepeatItemClickListener(0, adapter));
                    mv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                } else {
                    KpiDropdownAdapter adapter = (KpiDropdownAdapter) mv.getAdapter();
                    adapter.setCurrentViewAndEntity(mv, item, false);
                }
            }else {
                mv.setBackgroundResource(0);
                mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                mv.setText(item.getHadInputOrChoiceValues().size() > 0 ? item.getHadInputOrChoiceValues().get(0) : null);
                mv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current value is read when tapped rather than when bound, so the
                        // dialog marks the latest selection.
                        String checkedValue = final_item.getHadInputOrChoiceValues().size() > 0 ? final_item.getHadInputOrChoiceValues().get(0) : null;
                        MessageUtils.showSingleChoiceListDialog(mContext, final_item.getItemName(), final_item.getChoiceArray(), checkedValue,new MessageUtils.OnItemEqualsListener<String>(){
                            @Override
                            public boolean equals(@NonNull String item1, @NonNull String item2) {
                                return item1.equals(item2);
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<String>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable String selectedItem) {
                                // A blank or whitespace-only selection clears the item's values;
                                // any other selection replaces them with a mutable one-element
                                // list.
                                if(TextUtils.isEmptyOrOnlyWhiteSpace(selectedItem)){
                                    final_item.setHadInputOrChoiceValues(null);
                                    mv.setText(null);
                                }else{
                                    final_item.setHadInputOrChoiceValues(new ArrayList<String>(Collections.singletonList(selectedItem)));
                                    mv.setText(selectedItem);
                                }
                            }
                        });
                    }
                });
            }
            break;
        // Multi dropdown, following the same two paths as the single dropdown; values are shown
        // joined by a comma and two spaces, so [A,B] displays as "A,  B".
        case KpiItemEntity.CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
            visibilityOfChoiceInput = View.VISIBLE;
            mv.setHint(R.string.info_kpi_input_type_hint_multi_choice);
            if(isEnableDropdownMode){
                mv.setBackgroundResource(R.drawable.spinner_dropdown_selector);
                mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (mv.getAdapter() == null) {
                    KpiDropdownAdapter adapter = new KpiDropdownAdapter(mContext);
                    adapter.setCurrentViewAndEntity(mv, item, true);
                    mv.setAdapter(adapter);
                    mv.setOnClickListener(new OnNoRepeatClickListener(this));
                    mv.setOnItemClickListener(new OnNoRepeatItemClickListener(0, adapter));
                    mv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                } else {
                    KpiDropdownAdapter adapter = (KpiDropdownAdapter) mv.getAdapter();
                    adapter.setCurrentViewAndEntity(mv, item, true);
                }
            }else {
                mv.setBackgroundResource(0);
                mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
                mv.setText(android.text.TextUtils.join(",  ", item.getHadInputOrChoiceValues()));
                mv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageUtils.showMultiChoiceListDialog(mContext, final_item.getItemName(), final_item.getChoiceArray(),
                                final_item.getHadInputOrChoiceValues(),
                                new MessageUtils.OnItemEqualsListener<String>() {
                                    @Override
                                    public boolean equals(@NonNull String item1, @NonNull String item2) {
                                        return item1.equals(item2);
                                    }
                                },
                                new MessageUtils.OnMultiItemsSelectedListener<String>() {
                                    @Override
                                    public void OnMultiItemsSelected(@Nullable List<String> checkedItems) {
                                        // The dialog's checked list replaces the stored values as
                                        // a whole instead of toggling them one by one.
                                        final_item.setHadInputOrChoiceValues(checkedItems);
                                        mv.setText(android.text.TextUtils.join(",  ", checkedItems));
                                    }
                                });
                    }
                });
            }
            break;
        // Free text, limited to 200 characters and focusable so the keyboard can open.
        case KpiItemEntity.CONTROL_TYPE_1_TEXT:
            visibilityOfInput = View.VISIBLE;
            edtInput.setMaxLength(200);
            initEditText(edtInput, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, item, true, null);
            break;
        // The multi-line flag makes initEditText turn single-line mode off.
        case KpiItemEntity.CONTROL_TYPE_12_MULTILINE_TEXT:
            visibilityOfInput = View.VISIBLE;
            edtInput.setMaxLength(200);
            initEditText(edtInput, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                    R.string.info_kpi_input_type_hint_text, item, true, null);
            break;
        // Nine digits allow integers up to 999999999.
        case KpiItemEntity.CONTROL_TYPE_6_INT:
            visibilityOfInput = View.VISIBLE;
            edtInput.setMaxLength(9);
            initEditText(edtInput, InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, item, true, null);
            break;
        // Twelve characters in total, with the number of decimal places taken from CM01_LesseeCM.
        case KpiItemEntity.CONTROL_TYPE_7_DOUBLE:
            visibilityOfInput = View.VISIBLE;
            edtInput.setMaxLength(12);
            edtInput.setDecimalPlaces(CM01_LesseeCM.getCprDoubleDigit());
            initEditText(edtInput, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    R.string.info_kpi_input_type_hint_decimal, item, true, null);
            break;
        // Date, time and date-time editors are made non-focusable so tapping opens DateTimePicker2
        // instead of the keyboard. The picker starts from the stored value and writes the
        // formatted result into the editor, whose text watcher is bound to the item.
        case KpiItemEntity.CONTROL_TYPE_8_DATE:
            visibilityOfInput = View.VISIBLE;
            initEditText(edtInput, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
                    R.string.info_kpi_input_type_hint_date, item, false, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(Calendar calendar, String s) {
                                    ((EditText) v).setText(s);
                                }
                            }).setCalendarStringPattern("yyyy-MM-dd")
                                    .setCalendarStringValue(final_item.getHadInputOrFirstChoiceValuesOrNull())
                                    .setPickerType(DateTimePicker2.DateTimePickerType.Date).show();
                        }
                    });
            break;
        case KpiItemEntity.CONTROL_TYPE_10_DATETIME:
            visibilityOfInput = View.VISIBLE;
            initEditText(edtInput, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL,
                    R.string.info_kpi_input_type_hint_datetime, item, false, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(Calendar calendar, String s) {
                                    ((EditText) v).setText(s);
                                }
                            }).setCalendarStringPattern("yyyy-MM-dd HH:mm")
                                    .setCalendarStringValue(final_item.getHadInputOrFirstChoiceValuesOrNull())
                                    .setPickerType(DateTimePicker2.DateTimePickerType.DateTime).show();
                        }
                    });
            break;
        case KpiItemEntity.CONTROL_TYPE_9_TIME:
            visibilityOfInput = View.VISIBLE;
            initEditText(edtInput, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME,
                    R.string.info_kpi_input_type_hint_time, item, false, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(Calendar calendar, String s) {
                                    ((EditText) v).setText(s);
                                }
                            }).setCalendarStringPattern("HH:mm")
                                    .setCalendarStringValue(final_item.getHadInputOrFirstChoiceValuesOrNull())
                                    .setPickerType(DateTimePicker2.DateTimePickerType.Time).show();
                        }
                    });
            break;
        // If no URL can be parsed from the item data, an inline HTML message showing the raw data
        // is displayed. Otherwise JavaScript is enabled and the URL is resolved through
        // ServerConfig. A plain WebViewClient keeps link navigation inside the view.
        case KpiItemEntity.CONTROL_TYPE_14_WEB_EMBED:
            visibilityOfWebView = View.VISIBLE;
            String url = item.getUrlFromItemData();
            if (null == url) {
                webView.loadData("无法正确解析内嵌网页地址:" + item.getItemData(), "text/html; charset=UTF-8", null);
            } else {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(TextUtils.valueOfNoNull(ServerConfig.getWebServiceUrl(mContext, url)));
                webView.setWebViewClient(new WebViewClient());
            }
            break;
        // Reuses the take-photo button with a cloud icon and sets it visible directly, overriding
        // the capture section above. The URL is parsed at tap time; a failed parse shows a long
        // toast with the raw data.
        case KpiItemEntity.CONTROL_TYPE_13_WEB_POPUP:
            btnTakePhoto.setVisibility(View.VISIBLE);
            btnTakePhoto.setImageResource(R.drawable.ic_click_cloud);
            btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String originalUrl = final_item.getUrlFromItemData();
                    if(originalUrl == null){
                        ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n" + final_item.getItemData());
                    }else {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", ServerConfig.getWebServiceUrl(mContext, originalUrl));
                        mContext.startActivity(intent);
                    }
                }
            });
            break;
        // Integer circle-number grid. The adapter is rebuilt on every bind with the same tag
        // pattern as the photo grid, then bound to the digit editor and the item in integer mode.
        case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT: {
                visibilityOfCircleNumber = View.VISIBLE;
                CircleNumberAdapter mCircleNumberAdapter = (CircleNumberAdapter) mGridViewCircleNumber.getTag();
                if (mCircleNumberAdapter != null) {
                    mGridViewCircleNumber.setAdapter(null);
                }
                mCircleNumberAdapter = (CircleNumberAdapter) mGridViewCircleNumber.getAdapter();
                if (null == mCircleNumberAdapter) {
                    mCircleNumberAdapter = new CircleNumberAdapter(mContext, item.getChoiceArrayWhenTypeIsCircleNumber());
                    mGridViewCircleNumber.setTag(mCircleNumberAdapter);
                }
                mGridViewCircleNumber.setAdapter(mCircleNumberAdapter);
                mCircleNumberAdapter.setWidget(mEditTextDigit, item,true);
                mEditTextDigit.setMaxLength(9);
                // The digit editor is not focusable and has no hint; tapping it clears it to "".
                initEditText(mEditTextDigit, InputType.TYPE_CLASS_NUMBER, 0, item, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mEditTextDigit.setText("");
                    }
                });
            }
            break;
        // Same as the integer circle grid, but in decimal mode with a 12-character limit and the
        // lessee-configured decimal places.
        case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE: {
                visibilityOfCircleNumber = View.VISIBLE;
                CircleNumberAdapter mCircleNumberAdapter = (CircleNumberAdapter) mGridViewCircleNumber.getTag();
                if (mCircleNumberAdapter != null) {
                    mGridViewCircleNumber.setAdapter(null);
                }
                mCircleNumberAdapter = (CircleNumberAdapter) mGridViewCircleNumber.getAdapter();
                if (null == mCircleNumberAdapter) {
                    mCircleNumberAdapter = new CircleNumberAdapter(mContext, item.getChoiceArrayWhenTypeIsCircleNumber());
                    mGridViewCircleNumber.setTag(mCircleNumberAdapter);
                }
                mGridViewCircleNumber.setAdapter(mCircleNumberAdapter);
                mCircleNumberAdapter.setWidget(mEditTextDigit, item,false);
                mEditTextDigit.setMaxLength(12);
                mEditTextDigit.setDecimalPlaces(CM01_LesseeCM.getCprDoubleDigit());
                initEditText(mEditTextDigit, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0, item, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mEditTextDigit.setText("");
                    }
                });
            }
            break;
        // Door photo. The grid shows one cell built fresh on each bind from the activity's stored
        // door photo. A cell with a URL opens the view/delete menu; an empty cell sends the
        // take-photo message. The local mContext shadows the field with the same value.
        case KpiItemEntity.CONTROL_TYPE_19_DOOR_PHOTO:
            Context mContext = this.mContext;
            String url1 = null;
            if (mContext instanceof WorkStepManagerActivity) {
                TS05_BLLPicEntity entity = ((WorkStepManagerActivity) mContext).getTakedDoorPhotoEntity();
                if (entity != null) {
                    url1 = entity.getPhotocURL();
                }
            }
            List<PhotoPanelEntity> list1 = new ArrayList<>();
            final PhotoPanelEntity entity1 = new PhotoPanelEntity();
            if (!TextUtils.isEmpty(url1)) {
                entity1.setOriginalPath(url1);
            }
            list1.add(entity1);
            if ((GridViewPhotosAdapter) gridViewPhoto.getTag() != null) {
                gridViewPhoto.setAdapter(null);
            }
            GridViewPhotosAdapter mGridViewPhotosAdapter = (GridViewPhotosAdapter) gridViewPhoto.getAdapter();
            if (null == mGridViewPhotosAdapter) {
                mGridViewPhotosAdapter = new GridViewPhotosAdapter(mContext, item, list1);
                gridViewPhoto.setTag(mGridViewPhotosAdapter);
            }
            gridViewPhoto.setAdapter(mGridViewPhotosAdapter);
            gridViewPhoto.setOnItemClickListener(this);
            gridViewPhoto.setVisibility(View.VISIBLE);
            btnTakePhoto.setVisibility(View.GONE);
            txvPhotoCount.setVisibility(View.GONE);
            break;
        default:
            LogEx.e("GetKpiItemView", "不支持的指标项类型", item.getControlTypeString());
            break;
        }
        // Applies the visibility flags; exactly one section, or none, ends up visible.
        mv.setVisibility(visibilityOfChoiceInput);
        edtInput.setVisibility(visibilityOfInput);
        rdgChoice.setVisibility(visibilityOfChoice);
        webView.setVisibility(visibilityOfWebView);
        areaView.setVisibility(visibilityOfCircleNumber);
        mLinearLayoutCPRSingleChoice.setVisibility(visibilityOfCPRSingleChoice);
        final int type = item.getControlType();
        // For raw codes 16 and 17 the clear button is shown, along with its next sibling if that
        // is an ImageView, and the grade adapter skips the highlight check. Codes 20 and 21 hide
        // both and turn the check on. The cast relies on the grade grid's tag holding a
        // CPRGradeGridViewAdapter.
        if(type == 16 || type == 17){
            clean.setVisibility(View.VISIBLE);
            View view = ViewUtils.getSiblingView(clean,1);
            if(view instanceof ImageView){
                view.setVisibility(View.VISIBLE);
            }
            ((CPRGradeGridViewAdapter) mGridViewCPRSingleChoice.getTag()).setIsNeedCheckMaLi(false);
        }else if (type == 20 || type == 21){
            clean.setVisibility(View.GONE);
            View view = ViewUtils.getSiblingView(clean,1);
            if(view instanceof ImageView){
                view.setVisibility(View.GONE);
            }
            ((CPRGradeGridViewAdapter) mGridViewCPRSingleChoice.getTag()).setIsNeedCheckMaLi(true);
        }
        return convertView;
    }

    /**
     * Rebinds a shared editor to an item. The order of steps matters: the previous watcher, kept
     * in the view's tag, is removed before setText, so filling in this item's value cannot be
     * written into the previous item. The new watcher is added only after the text is set.
     */
    private void initEditText(EditText editText, int inputType, int hintResId, final KpiItemEntity item, boolean isFocusable, View.OnClickListener onClickListener) {
        editText.setFocusable(isFocusable);
        editText.setFocusableInTouchMode(isFocusable);
        editText.setOnClickListener(onClickListener);
        editText.setInputType(inputType);
        // Single-line unless the multi-line flag is set; TYPE_CLASS_TEXT |
        // TYPE_TEXT_FLAG_MULTI_LINE gives a nonzero mask, so single-line is off.
        editText.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        // A hintResId of 0 means no hint; the circle-number editors pass 0.
        if (hintResId != 0) {
            editText.setHint(hintResId);
        } else {
            editText.setHint(null);
        }
        KpiTextWatcher textWatcher = (KpiTextWatcher) editText.getTag();
        if (textWatcher != null) {
            editText.removeTextChangedListener(textWatcher);
        }
        editText.setText(item.getHadInputOrChoiceValues().size() > 0? item.getHadInputOrChoiceValues().get(0) :null);
        // Puts the caret after the restored text.
        editText.setSelection(editText.length());
        // One watcher is cached per item and created on first use; it is pointed at the item each
        // time and stored in the editor's tag so the next rebind can detach it.
        textWatcher = item.getEditTextWatcher();
        if (textWatcher == null) {
            textWatcher = new KpiTextWatcher();
            item.setEditTextWatcher(textWatcher);// 强制缓存
        }
        textWatcher.setCurrentEntity(item);
        editText.addTextChangedListener(textWatcher);
        editText.setTag(textWatcher);

    }

    /**
     * Runs OCR over the item's photos and sends the result to onAiOcrFinalSuccess. The host must
     * be a WorkStepManagerActivity. Provider 1 builds AI_OCR_Args with OCR type 6, the customer,
     * visit, template, group and item IDs, and the visit as foreign key into MS140_WorkRecord.
     * Provider 2 chooses among three modes by name. Providers 3 to 5 only log a warning, and any
     * other code does nothing.
     */
    public void onAiOcrButtonClick(final KpiItemEntity item){
        final String visitRecordId = ((WorkStepManagerActivity) mContext).getVisitRecordId();
        final List<PhotoPanelEntity> aiOcrList = item.getHadTakedPhotos();
        final OnAiOcrFinishedListener listener = new OnAiOcrFinishedListener() {
            @Override
            public void onAiOcrFinished(@NonNull AI_OCR_Result aiOcrResult) {
                onAiOcrFinalSuccess(aiOcrResult, item);
            }
        };
        final String cprItemID = item.getItemID();
        final int aiOcrProvider = AI_OCR_Manager.getAiOcrProvider();
        switch (aiOcrProvider) {
            case 1: {
                AI_OCR_Args args=new AI_OCR_Args().setAiOcrType(6)
                        .setCustomerID(((WorkStepManagerActivity) mContext).getCustomerID())
                        .setVisitId(visitRecordId)
                        .setWorkTemplateID(((WorkStepManagerActivity) mContext).getMS137_WorkTemplateEntity().getTID())
                        .setWorkStepGroupID(((WorkStepManagerActivity)mContext).getWorkStepGroupID())
                        .setCPRItemID(cprItemID)
                        .setFkId(visitRecordId).setFkTableKey("MS140_WorkRecord")
                        .setIsZhanShouMode(false);
                new BaiduOcrWithPreOcrMode(mContext, args).startRequestResult(aiOcrList,listener);
                break;
            }
            case 2:{
                // An unknown mode string falls through to default, so no request is made.
                switch (AI_OCR_Manager.getAiOcrMode()) {
                    case "MODE_PHOTOMOSAIC":
                        LanzOcrWithPhotomosaicMode.startRequestResult(mContext, visitRecordId, ((WorkStepManagerActivity) mContext).getMS137_WorkTemplateEntity().getTID(),
                                6, cprItemID, visitRecordId, "MS140_WorkRecord",
                                aiOcrList,listener);
                        break;
                    case "BATCH":
                        LanzOcrWithBatchMode.startRequestResult(mContext, visitRecordId, 6, cprItemID, visitRecordId, "MS140_WorkRecord",
                                aiOcrList,listener);
                        break;
                    case "PRE_UPLOAD":
                        LanzOcrWithPreUploadMode lanzOcr=new LanzOcrWithPreUploadMode(mContext, 6, visitRecordId, cprItemID, visitRecordId, "MS140_WorkRecord");
                        lanzOcr.startRequestResult(aiOcrList,listener);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:{
                LogEx.w("KpiListViewAdapter","华为AI暂不支持");
                break;
            }
            case 4:{
                LogEx.w("KpiListViewAdapter","LANZ_V2暂不支持");
                break;
            }
            case 5:{
                LogEx.w("KpiListViewAdapter","XUANWU暂不支持");
                break;
            }

        }
    }

    /**
     * Applies an OCR result to the whole list. First, each photo's error messages are joined with
     * newlines and stored on that photo, and a warning is flagged. Then every row that is not
     * skipped by MaLiUtils.isNotMaLiKpiItem gets its values from the result by item name, and its
     * score is reported to the activity with the source tag "AI_OCR".
     */
    public void onAiOcrFinalSuccess(AI_OCR_Result ocrResult, KpiItemEntity updateItem){
        // No rows means nothing to update, and no toast is shown.
        if(getOriginaItems() == null) return;
        boolean isWarning = false;
        if(ocrResult.getErrors().size() > 0){
            for (PhotoPanelEntity photo : updateItem.getHadTakedPhotos()) {
                List<String> errorInfo = ocrResult.getErrors(photo.getOriginalPath());
                if(errorInfo.isEmpty()) continue;
                isWarning = true;
                photo.setErrorInfo(android.text.TextUtils.join("\n",errorInfo.toArray(new String[]{})));
            }
        }
        int autoScoreCount = 0;
        for (KpiItemEntity item : getOriginaItems()) {
            if(MaLiUtils.isNotMaLiKpiItem(item)) continue;
            String cprValue = ocrResult.getString(item.getItemName());
            // A value such as "3,5" splits into ["3","5"] and adds 2 to the auto-score count; a
            // blank value clears the row's values, so earlier manual input is overwritten.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(cprValue)){
                List<String> cprValues = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',',cprValue)));
                autoScoreCount += cprValues.size();
                item.setHadInputOrChoiceValues(cprValues);
            }else {
                item.setHadInputOrChoiceValues(null);
            }

            ((WorkStepManagerActivity) mContext).reportScore(parentGroupId + item.getItemID(),item.getItemSelfScore(),"AI_OCR");
        }
        // The count toast appears only when the result has entries; otherwise a different message
        // is shown. The warning toast follows after refresh rebinds the rows.
        if(ocrResult.size() > 0){
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1016),autoScoreCount));
        }else {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1015));
        }
        refresh();
        if(isWarning){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1619));
        }
    }

    /**
     * Builds a fresh single-choice grade adapter on every bind, using the same tag pattern as the
     * photo grid, and seeds its selection from the item's values. Because the adapter is new,
     * setHadSelectList starts from an empty selection.
     */
    private void addCPRStyleSingleChoice(Button button, GridView view, final KpiItemEntity entity) {
        CPRGradeGridViewAdapter gradeGridViewAdapter = (CPRGradeGridViewAdapter) view.getTag();
        if (gradeGridViewAdapter != null) {
            view.setAdapter(null);
        }
        gradeGridViewAdapter = (CPRGradeGridViewAdapter) view.getAdapter();
        if (null == gradeGridViewAdapter) {
            gradeGridViewAdapter = new CPRGradeGridViewAdapter(mContext, entity, entity.getChoiceArray());
            gradeGridViewAdapter.setIsSingle(true);
            view.setTag(gradeGridViewAdapter);
        }
        gradeGridViewAdapter.setHadSelectList(entity,true);
        view.setAdapter(gradeGridViewAdapter);
        // The clear button carries the adapter so the click handler can clear its highlighting.
        button.setTag(gradeGridViewAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the first stored value back to the toggle call and clears the
                // highlighting; it does nothing when nothing is stored.
                List<String> originalItems = entity.getHadInputOrChoiceValues();
                if(originalItems.size() > 0){
                    entity.setHadInputOrAddOrRemoveChoiceValue(originalItems.get(0));
                    ((CPRGradeGridViewAdapter)v.getTag()).cleanSelect();
                }
            }
        });
    }

    /**
     * Same as the single-choice version in multi mode. The clear click passes every stored value
     * back to the toggle call.
     */
    private void addCPRStyleMultChoice(Button button, GridView view, final KpiItemEntity entity) {
        CPRGradeGridViewAdapter gradeGridViewAdapter = (CPRGradeGridViewAdapter) view.getTag();
        if (gradeGridViewAdapter != null) {
            view.setAdapter(null);
        }
        gradeGridViewAdapter = (CPRGradeGridViewAdapter) view.getAdapter();
        if (null == gradeGridViewAdapter) {
            gradeGridViewAdapter = new CPRGradeGridViewAdapter(mContext, entity, entity.getChoiceArray());
            gradeGridViewAdapter.setIsSingle(false);
            view.setTag(gradeGridViewAdapter);
        }
        button.setTag(gradeGridViewAdapter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loop walks a snapshot of the values, so changes the toggle call makes to the
                // stored list do not affect which values are visited.
                List<String> originalItems = new ArrayList<>();
                originalItems.addAll(entity.getHadInputOrChoiceValues());
                for (String originalItem : originalItems) {
                    entity.setHadInputOrAddOrRemoveChoiceValue(originalItem);
                }
                ((CPRGradeGridViewAdapter)v.getTag()).cleanSelect();
            }
        });
        gradeGridViewAdapter.setHadSelectList(entity,false);
        view.setAdapter(gradeGridViewAdapter);
    }

    /**
     * A checkbox forwards every change, checked or unchecked, as a toggle of its text. A radio
     * button forwards only becoming checked, so the button that loses the selection in the group
     * is not reported.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView instanceof CheckBox) {
            //noinspection ConstantConditions,AccessStaticViaInstance
            ((KpiItemEntity) buttonView.getTag()).setHadInputOrAddOrRemoveChoiceValue(buttonView.getText().toString());
        } else if (isChecked){
            //noinspection ConstantConditions,AccessStaticViaInstance
            ((KpiItemEntity) buttonView.getTag()).setHadInputOrAddOrRemoveChoiceValue(buttonView.getText().toString());
        }
    }

    /**
     * A take-photo button sends MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON with its item. A
     * dropdown field in dropdown mode opens its list.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnTakePhoto) {
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_RIGHT_TOP_BUTTON);
            msg.obj = view.getTag();
            msg.sendToTarget();
        }else if(view instanceof MultiAutoCompleteTextView){
            ((MultiAutoCompleteTextView) view).showDropDown();
        }
    }

    /**
     * Handles photo-grid taps. A cell with a path opens the view/delete menu for the grid
     * adapter's list at that index, using the item read from the cell's tag. The empty placeholder
     * cell sends MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW with the cell view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoPanelEntity photoPanelEntity = (PhotoPanelEntity) parent.getAdapter().getItem(position);
        if(!TextUtils.isEmpty(photoPanelEntity.getOriginalPath())){
            KpiItemEntity entity = (KpiItemEntity) view.getTag();
            creteDialogMenu(position,((GridViewPhotosAdapter)parent.getAdapter()).getOriginaItems(),entity);
        }else {
            Message msg = mHandler.obtainMessage(MSG_WHAT_TAKE_PHOTO_FROM_PHOTO_GRIDVIEW);
            msg.obj = view;
            msg.sendToTarget();
        }
    }

    /**
     * Grid of preset circle buttons for circle-number items. Each tap adds the button's score to
     * the current value, or sets the value when the button's symbol is "=". setWidget must be
     * called before any click, because onClick uses the editor and item set there.
     */
    public class CircleNumberAdapter extends BaseAdapterEx3<CircleNumberItem> implements View.OnClickListener{
        private EditText mGradeEditText;
        private KpiItemEntity mKpiItemEntity;
        /**
         * Chooses integer or decimal formatting of the stored value; setWidget overwrites it on
         * every bind.
         */
        private boolean mIsInt = true;

        public CircleNumberAdapter(Context context, List<CircleNumberItem> originaItems) {
            super(context, R.layout.item_view_only_textview, originaItems);
        }

        @Override
        public void convertView(ViewHolder holder, CircleNumberItem item) {
            Button button = holder.getButton(R.id.txvCircle);
            button.setOnClickListener(new OnNoRepeatClickListener(this));
            button.setText(item.Name);
            button.setTag(item);
        }

        /**
         * Clicks are gated by the item's precondition. An "=" button sets the value to its own
         * score and raises the item's equal-symbol flag. The next non-"=" press clears the flag
         * and also replaces the value instead of adding to it. Later presses add. With 5 stored:
         * "+2" gives 7, "=3" gives 3, "+2" gives 2, and "+1" gives 3.
         */
        @Override
        public void onClick(View v) {
            if (!checkNodeCondition(mKpiItemEntity)){
                return;
            }
            CircleNumberItem item = (CircleNumberItem) v.getTag();
            // A score that cannot be parsed counts as 0.0.
            BigDecimal value = Utils.obj2BigDecimal(item.Score,0.0);
            if (item.Symbol.equals("=")){
                mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
            }else {
                if (mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol) {
                    mKpiItemEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                }else if(mKpiItemEntity.getHadInputOrChoiceValues().size() > 0) {
                    value = Utils.obj2BigDecimal(mKpiItemEntity.getHadInputOrChoiceValues().get(0), 0.0).add(value);
                }
            }
                // Stored through the toggle setter as an int string or a price-formatted string,
                // depending on the mode set by setWidget.
                if (mIsInt) {
                    mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getInt(value));
                } else {
                    mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(NumberUtils.getPrice(value));
                }

            // A result at or below 0 shows "0". Otherwise, under certain build flags the first
            // stored value is shown rounded to one decimal place ("0.0" when it is not positive);
            // under all others it is shown unchanged.
            if (Utils.obj2double(value, 0.0)<=0){
                mGradeEditText.setText("0");
            }else {
                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLMF ) {
                    if (Utils.obj2double(mKpiItemEntity.getHadInputOrChoiceValues().get(0), 0.0) <= 0) {
                        mGradeEditText.setText("0.0");
                    } else {
                        mGradeEditText.setText(NumberUtils.getRoundPoint(mKpiItemEntity.getHadInputOrChoiceValues().get(0), 1));
                    }
                } else {
                    mGradeEditText.setText(mKpiItemEntity.getHadInputOrChoiceValues().get(0));
                }
            }
            refresh();
        }

        /**
         * Binds the adapter to the current row's editor and item; the adapter is rebuilt on every
         * bind, so this is the only binding.
         */
        private void setWidget(EditText editText, KpiItemEntity entity, boolean isInt){
            this.mGradeEditText = editText;
            this.mKpiItemEntity = entity;
            this.mIsInt = isInt;
        }

    }

    /**
     * Grid of grade option strings for circle-choice items. It keeps its own list of highlighted
     * options, and a click either adds the option's number to an editor or toggles the option in
     * the item's values.
     */
    public class CPRGradeGridViewAdapter extends BaseAdapterEx2<String> implements View.OnClickListener {
        /**
         * Highlighted options; single mode keeps at most one entry. Entries are compared with the
         * displayed option strings, so the formats must match.
         */
        private final List<String> mSelectList = new ArrayList<>();
        private boolean mIsSingleChoice = true;
        /**
         * When true, clicks also update the highlighted selection.
         */
        private boolean mkeepStatu = true;
        private KpiItemEntity mKpiItemEntity;
        /**
         * When set, clicks add the option's numeric value to this editor instead of toggling the
         * item's values.
         */
        private EditText mGradeEditText;
        /**
         * In decimal mode options are price-formatted before display and comparison, and click
         * arithmetic uses doubles.
         */
        private boolean mIsInteger = true;
        /**
         * Set by the outer getView for every bind of a grade row; it turns on the highest-MaLi
         * highlight.
         */
        private boolean mIsNeedCheckMaLi=false;

        public CPRGradeGridViewAdapter(Context context, KpiItemEntity entity, List<String> originaItems) {
            super(context, R.layout.item_view_only_textview, originaItems);
            this.mKpiItemEntity = entity;
        }

        /**
         * Empties the highlighting and redraws; the item's values are left unchanged.
         */
        public void cleanSelect(){
            this.mSelectList.clear();
            this.refresh();
        }

        /**
         * Draws one option. A selected option gets the pressed text colour and background. An
         * unselected option gets the secondary colour, with a light-blue background when it is the
         * highest MaLi value and the plain background otherwise. The button's tag is the displayed
         * string, so onClick receives the formatted value.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent, String item) {
            if(!mIsInteger){
                item = NumberUtils.getPrice(item);
            }
            Button button = (Button) convertView.findViewById(R.id.txvCircle);
            button.setOnClickListener(new OnNoRepeatClickListener(this));
            if(mIsSingleChoice){

                if (mSelectList.indexOf(item) == -1){
                    //未选择，显示取消选择
                    button.setTextColor(mContext.getResources().getColor(R.color.other_button_text_color_secondary));
                    boolean temp = isNeedCheckMaLiAndIsTheMaxMaLi(MaLiUtils.getMaLiString(mKpiItemEntity.getItemName(),item));

                    if(temp){//判断是否为最高码力,是的话则显示别的颜色
                        button.setBackgroundResource(R.drawable.circle_blue_bg_light_blue);
                    }else {
                        button.setBackgroundResource(R.drawable.circle_blue_bg);
                    }
                }else {
                    //显示选项
                    button.setTextColor(mContext.getResources().getColor(R.color.other_button_text_color));
                    button.setBackgroundResource(R.drawable.circle_blue_click_bg);
                }
            }else {
                if (mSelectList.contains(item)){
                    button.setTextColor(mContext.getResources().getColor(R.color.other_button_text_color));
                    button.setBackgroundResource(R.drawable.circle_blue_click_bg);
                }else {
                    button.setTextColor(mContext.getResources().getColor(R.color.other_button_text_color_secondary));
                    boolean temp = isNeedCheckMaLiAndIsTheMaxMaLi(MaLiUtils.getMaLiString(mKpiItemEntity.getItemName(),item));

                    if(temp){
                        button.setBackgroundResource(R.drawable.circle_blue_bg_light_blue);
                    }else {
                        button.setBackgroundResource(R.drawable.circle_blue_bg);
                    }

                }
            }
            button.setText(item);
            button.setTag(item);
            return convertView;
        }

        /**
         * Returns false unless the check is on, the list has options and the host is a
         * WorkStepManagerActivity. In that case it asks the single-visit customer cache whether
         * this MaLi string is the highest. Any other host logs an error and returns false.
         */
        private boolean isNeedCheckMaLiAndIsTheMaxMaLi(String item){
            if (!mIsNeedCheckMaLi){//首先判断是否需要进行判断
                return false;
            }
            if (getOriginaItems() == null || getOriginaItems().isEmpty()){//若全量数据为空
                return false;
            }
            if (mContext instanceof WorkStepManagerActivity){//mContext为WorkStepManagerActivity
                return MS170_CustomerDimEntity.SingleVisitCache.getInstance().IsTheMaxMaLi(((WorkStepManagerActivity) mContext),item);
            }
            LogEx.e("CPRGradeGridViewAdapter","检测CPR指标项最高码力将其设置为淡蓝色的功能,理论上只在拜访步骤里开启,但是现在监测到异常情况",mContext.getClass());
            return false;
        }

        public void setIsNeedCheckMaLi(boolean b){
            mIsNeedCheckMaLi = b;
        }

        /**
         * Gated by the item's precondition. With an editor bound, the option's number is added to
         * the editor's text, so "3" on top of "4" gives "7"; unparsable text counts as 0. Without
         * an editor, the option is toggled in the item's values and the grid is redrawn.
         */
        @Override
        public void onClick(View view) {
            if (!checkNodeCondition(mKpiItemEntity)){
                return;
            }
            String item = (String) view.getTag();
            if(mkeepStatu) setSelectItemsIndex(item);
            if (mGradeEditText != null){
                // Gives the tapped button the selector background immediately, before any redraw.
                view.setBackgroundResource(R.drawable.circle_text_view_bg_selector);
                if (mIsInteger){
                    int ss = Utils.obj2int(item, 0);
                    mGradeEditText.setText(String.valueOf(Utils.obj2int(mGradeEditText.getText(),0)+ss));
                }else {
                    double ss = Utils.obj2double(item, 0.0);
                    double mark = Utils.obj2double(mGradeEditText.getText(),0.0)+ss;
                    mGradeEditText.setText(NumberUtils.getPrice(Double.valueOf(mark)));
                }
                mGradeEditText.setSelection(mGradeEditText.getText().length());
            }else {
                //noinspection AccessStaticViaInstance
                mKpiItemEntity.setHadInputOrAddOrRemoveChoiceValue(item);
                refresh();
            }
        }

        /**
         * Single mode: tapping the selected option clears the selection, and tapping another
         * replaces it, so [A] becomes [] on A and [B] on B. Multi mode toggles membership.
         */
        public void setSelectItemsIndex(String item) {
            if (mIsSingleChoice){
                if (mSelectList.contains(item)){
                    mSelectList.clear();
                }else {
                    mSelectList.clear();
                    mSelectList.add(item);
                }
            }else {
                if (mSelectList.contains(item)) {
                    mSelectList.remove(item);
                } else {
                    mSelectList.add(item);
                }
            }
        }

        /**
         * Adds the item's values to the selection without clearing it first; this relies on a new
         * adapter being built on each bind.
         */
        public void setHadSelectList(KpiItemEntity item, boolean isSingleChoice){
            this.mKpiItemEntity = item;
            this.mIsSingleChoice = isSingleChoice;
            mSelectList.addAll(item.getHadInputOrChoiceValues());
            this.refresh();
        }

        /**
         * Sets the mode before setHadSelectList sets it again for the current item.
         */
        public void setIsSingle(boolean isSingleChoice){
            this.mIsSingleChoice = isSingleChoice;
        }
    }
    /**
     * Must be set before rows are bound or clicked, because it prefixes every score-map key and
     * reported score key.
     */
    public void setKpiViewParentGroupId(String mParentGroupId) {
        this.parentGroupId = mParentGroupId;
    }
    /**
     * Shows an OK-only message box titled with R.string.h1205; used for failed preconditions.
     */
    private void showErrorCondition(String message){
        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1205), message);
    }
}
