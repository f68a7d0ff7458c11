/*
 * Weekly work-plan editor: it builds one entry per day for a single week, lets the user fill in a
 * morning and afternoon work type, address and content for each day, and saves the entries and
 * queues them for upload. getWorkPlanEntitys loads the stored plans for the week, fills missing
 * days with blank entries and seeds havePlanContentMap. WeekContentAdapter binds each entry to a
 * list row, and the row's views write edits straight back into that entry. The content watcher
 * keeps havePlanContentMap current and refreshes the red marks under the day cells through
 * setWeekUnfinishMark. Saving runs checkSave, then a confirmation dialog, then save, which stores
 * every entry, creates one upload task per entry and closes the screen.
 */
package net.fentalio.vsfa.v108v.proof;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV1;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v108v.proof.entity.MS136_WorkRecordScoreEntity;

/**
 * 作用说明：工作计划
 */
public class WorkPlanActivity extends VSfaBaseActivity implements View.OnClickListener {
    /**
     * Day cells; tapping one scrolls the list to that day's row and highlights the cell.
     */
    private TextView txvMonday/*星期1*/ , txvTuesday /*星期2*/, txvWednesday/*星期3*/, txvThursday /*星期4*/, txvFriday/*星期5*/, txvSaturday/*星期6*/, txvSunday/*星期7*/;
    /**
     * Marker views under the day cells; setWeekUnfinishMark gives each one a red round background
     * while that day's plan is incomplete and clears it otherwise.
     */
    private TextView txvMondayMark, txvTuesdayMark, txvWednesdayMark, txvThursdayMark, txvFridayMark, txvSaturdayMark, txvSundayMark;
    /**
     * Day cell currently shown in the highlight colour, so the next tap can return it to the
     * normal text colour.
     */
    private  TextView mlastClickView;
    private RecyclerListView listview; //上午下午工作内容
    private TextView  txvDate; //时间

    /**
     * Created in getWorkPlanEntitys and used by save, so the entries must be loaded before saving;
     * onCreate ensures this by building the adapter.
     */
    private MS136_WorkRecordScoreEntity.WorkProofPlanDao mWorkPlanDao;
    /**
     * Fixed value 1, passed to getWeekView so the Monday cell starts highlighted, matching
     * listview.setSelection(0).
     */
    private final int dayOfWeek =1;
    /**
     * Besides marking the morning slot, "01" is written as the work status of new entries and is
     * one of the statuses isCanBeEdit accepts.
     */
    public static  final String WORK_PLAN_TIEM_TYPE_AM = "01";
    public static  final String WORK_PLAN_TIEM_TYPE_PM = "02";
    /**
     * Work-type key to display value map filled by getWorkTypeList; showtextView uses it to turn a
     * stored key back into its label.
     */
    private Map<String , String> mWorkTypeKeyVlaueMap;
    private List<KeyValueEntity> mWorkTypeList;
    protected List<StateRegionTreeEntityV1> mStateRegionTreeEntityList;
    protected List<MS136_WorkRecordScoreEntity> mWorkPlanEntitys = null;
    /**
     * Week offset handed to WorkReviewActivity.dayOfWeek; onCreate raises it to 1 before the
     * entries are loaded, so the screen works on the week at offset 1 rather than offset 0.
     */
    private int distanceWeek = 0;
    /**
     * Separator placed between region names in stored addresses; it is removed before an address
     * is displayed.
     */
    public static final String STATE_REGION_SPLIT = " ";
    /**
     * Keyed by the first ten characters of each day's date string; true only when both the morning
     * and afternoon content of that day are non-empty. checkSave refuses to save while any value
     * is false.
     */
    protected  final Map<String, Boolean> havePlanContentMap = new HashMap<>();
    @Override
    public void onBackPressed() {
        // Back asks for confirmation: the cancel button only closes the dialog, while the confirm
        // button finishes the activity without calling save.
        MessageUtils.showQuestionMessageBox(this,
                R.string.label_sure_back, R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.label_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        WorkPlanActivity.this.finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatches the title-bar buttons, week navigation and day cells; each branch returns, so
        // at most one action runs per click.
        final int id = v.getId();
        if (id == R.id.btnLeft){
            this.onBackPressed();
            return;
        }else if(id == R.id.btnRight) {
            // Validation runs before the dialog, so an incomplete week never reaches the
            // confirmation.
            if (!checkSave()) {
                return;
            }
            saveSelectDialog();
            return;
        }else if(id == R.id.lastWeek){  //上一个星期
            // Week navigation only changes distanceWeek and relabels the day cells and date
            // through initTextview; onCreate makes these controls invisible.
            this.initTextview(WorkReviewActivity.dayOfWeek(--distanceWeek));
            return;
        }else if(id == R.id.nextWeek){  //下一个周
            this.initTextview(WorkReviewActivity.dayOfWeek(++distanceWeek));
            return;
        }else if(id == R.id.txtCurrentWeek){  //本周
            distanceWeek = 0;
            this.initTextview(WorkReviewActivity.dayOfWeek(distanceWeek));
            return;
        }else if(id == R.id.txvMonDay || id == R.id.txvTuesday || id == R.id.txvWednesday || id == R.id.txvThursday ||
                id == R.id.txvFriday|| id == R.id.txvSaturday || id == R.id.txvSunday){

            // The list holds one row per day in Monday-to-Sunday order, so the cell's index 0 to 6
            // is also its row position.
            listview.setSelection(getListViewPosition(v.getId()));
            // Restore the previous cell's colour before highlighting the tapped one.
            if(null!=mlastClickView){
                mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            }
            ((TextView)v).setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));
            mlastClickView = (TextView)v;
            // Shows the tapped day's date: for the Wednesday cell, index 2 picks the third string
            // of the week list and keeps its first ten characters.
            txvDate.setText(WorkReviewActivity.dayOfWeek(distanceWeek).get(getListViewPosition(v.getId())).substring(0, 10));
            return;
        }
    }

    /**
     * Maps a day-cell id to its index, Monday 0 through Sunday 6; an unknown id falls back to 0.
     */
    private int getListViewPosition(int id) {
        if(id == R.id.txvMonDay){
            return 0;
        }else if(id == R.id.txvTuesday){
            return 1;
        }else if(id == R.id.txvWednesday){
            return 2;
        }else if(id == R.id.txvThursday){
            return 3;
        }else if(id == R.id.txvFriday){
            return 4;
        }else  if(id == R.id.txvSaturday){
            return 5;
        }else if(id == R.id.txvSunday){
            return 6;
        }
        return 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.proof_work_plan);
        // Work types and the region tree are loaded before the adapter is built, since row binding
        // reads mWorkTypeList and the address popups read mStateRegionTreeEntityList.
        this.mWorkTypeList = this.getWorkTypeList();
        this.mStateRegionTreeEntityList = this.getListStateRegionTree();
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(getString(R.string.label_save));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        ((TextView)findViewById(R.id.txvTitle)).setText(R.string.title_work_proof);
        txvDate = (TextView)findViewById(R.id.txvDate); //时间
        // With the week navigation controls hidden, the screen stays on one week.
        findViewById(R.id.lastWeek).setVisibility(View.INVISIBLE);
        findViewById(R.id.nextWeek).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtCurrentWeek).setVisibility(View.INVISIBLE);
        txvMonday = (TextView)findViewById(R.id.txvMonDay); //星期1
        txvMonday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvMondayMark = (TextView) findViewById(R.id.txvMondayMark);

        txvTuesday = (TextView)findViewById(R.id.txvTuesday); //星期2
        txvTuesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvTuesdayMark = (TextView) findViewById(R.id.txvTuesdayMark);

        txvWednesday = (TextView)findViewById(R.id.txvWednesday); //星期3
        txvWednesday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvWednesdayMark = (TextView) findViewById(R.id.txvWednesdayMark);


        txvThursday = (TextView)findViewById(R.id.txvThursday); //星期4
        txvThursday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvThursdayMark = (TextView) findViewById(R.id.txvThursdayMark);


        txvFriday = (TextView)findViewById(R.id.txvFriday); //星期5
        txvFriday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvFridayMark = (TextView) findViewById(R.id.txvFridayMark);


        txvSaturday = (TextView)findViewById(R.id.txvSaturday); //星期6
        txvSaturday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSaturdayMark = (TextView) findViewById(R.id.txvSaturdayMark);


        txvSunday = (TextView)findViewById(R.id.txvSunday); //星期7
        txvSunday.setOnClickListener(new OnNoRepeatClickListener(this));
        txvSundayMark = (TextView) findViewById(R.id.txvSundayMark);

        // Must run before getWorkListAdapter: the entries, their dates and havePlanContentMap are
        // built from this offset, and setWeekUnfinishMark later reads the map using the same
        // offset.
        distanceWeek++;
        listview = (RecyclerListView)findViewById(R.id.listView);
        listview.setAdapter(getWorkListAdapter());
        listview.setSelection(0);
        // Starts with the Monday cell highlighted, consistent with the list being scrolled to row
        // 0.
        mlastClickView = getWeekView(dayOfWeek);
        mlastClickView.setTextColor(ContextCompat.getColor(this, R.color.other_button_text_color_secondary));
        this.initTextview(WorkReviewActivity.dayOfWeek(distanceWeek));
        // Runs after the adapter has put all seven dates into havePlanContentMap; a missing date
        // would be unboxed as null here.
        setWeekUnfinishMark();
    }

    /**
     * Protected, so it can be overridden; the default adapter binds the cached week entries.
     */
    protected BaseAdapterEx<MS136_WorkRecordScoreEntity> getWorkListAdapter(){
        return new WeekContentAdapter(this, getWorkPlanEntitys());
    }

    /**
     * 获取工作项目类型下拉列表
     * @return 工作项目类型下拉列表
     */
    private List<KeyValueEntity> getWorkTypeList() {
        List<KeyValueEntity> list = new ArrayList<>();
        // The map's iteration order decides the order of the dropdown entries; the map itself is
        // kept for key-to-label lookups.
        this.mWorkTypeKeyVlaueMap = SCM04_LesseeKey.getKeyValues("C239");
        for (Map.Entry<String, String> entry :mWorkTypeKeyVlaueMap.entrySet()) {
            list.add(new KeyValueEntity(entry.getKey(), entry.getValue()));
        }
        return list;
    }
    /**
     * 获取区域树
     * @return 区域树
     */
    private List<StateRegionTreeEntityV1> getListStateRegionTree() {
        // Root nodes of the region tree; every address popup is built from this list.
        return new StateRegionTreeEntityV1.Dao(VSfaApplication.getInstance()).getListStateRegionEntity();
    }


    /**
     * Binds one week entry per row; every input writes straight into its entry, and the helpers
     * kept in view tags are re-pointed to the new entry when a row is reused.
     */
    class WeekContentAdapter extends BaseAdapterEx3<MS136_WorkRecordScoreEntity>  implements View.OnClickListener{

        public WeekContentAdapter(Context context, List<MS136_WorkRecordScoreEntity> list) {
            super(context, R.layout.proof_work_plan_list_item, list);
        }

        @Override
        public void convertView(ViewHolder holder, MS136_WorkRecordScoreEntity item) {
            TextView textView_AMWeek = holder.getTextView(R.id.txvAMWeek);    //上午星期
            TextView textView_PMWeek = holder.getTextView(R.id.txvPMWeek);    //下午星期
            MultiAutoCompleteTextView autoCompleteTextView_AM = (MultiAutoCompleteTextView)holder.getView(R.id.txvTypeAM);
            setNewWorkTypeAdapter(item,autoCompleteTextView_AM,WORK_PLAN_TIEM_TYPE_AM);
            MultiAutoCompleteTextView autoCompleteTextView_PM = (MultiAutoCompleteTextView)holder.getView(R.id.txvTypePM);
            setNewWorkTypeAdapter(item,autoCompleteTextView_PM,WORK_PLAN_TIEM_TYPE_PM);

            TextView tv_AddressAM = (TextView)holder.getView(R.id.autoCompleteTextView_AM);
            TextView tv_AddressPM = (TextView)holder.getView(R.id.autoCompleteTextView_PM);

            // The morning address gets the overload that can also fill an empty afternoon address;
            // the afternoon address gets the overload that writes only its own slot.
            setWorkAddressTreeAdapter(item, tv_AddressAM, tv_AddressPM);     //工作地址
            setWorkAddressTreeAdapter(item, tv_AddressPM, WORK_PLAN_TIEM_TYPE_PM);     //下午工作地址
            EditText edtAMContext = holder.getEditText(R.id.edtAMContent);     //上午工作内容
            setEditWorkContent(item,edtAMContext,WORK_PLAN_TIEM_TYPE_AM);
            EditText edtPMContext = holder.getEditText(R.id.edtPMContent);     //下午工作内容

            setEditWorkContent(item,edtPMContext,WORK_PLAN_TIEM_TYPE_PM);
            textView_AMWeek.setText(item.weekName); //上午星期
            textView_PMWeek.setText(item.weekName); //下午星期
        }

        /**
         * Builds the full region path recursively from the root down to the given node, joining
         * names with STATE_REGION_SPLIT; for a leaf C under B under root A it returns "A B C".
         */
        public String getParentName(StateRegionTreeEntityV1 stateRegionTreeEntityV1){
            if(stateRegionTreeEntityV1.getParent() == null){ return stateRegionTreeEntityV1.getName().toString();}
            return getParentName(stateRegionTreeEntityV1.getParent())+STATE_REGION_SPLIT+stateRegionTreeEntityV1.getName().toString();
        }

        /**
         * 判断条目在哪一种状态下可编辑
         */
        private boolean isCanBeEdit(MS136_WorkRecordScoreEntity item) {
            // Editable when the status is "01", which new entries get in
            // setBasePlanEntityPropertity, or when no status is set yet; any other status disables
            // every input in the row.
            return WORK_PLAN_TIEM_TYPE_AM.equals(item.getWorkStatus()) || TextUtils.isEmpty(item.getWorkStatus());
        }

        @Override
        public void onClick(View v) {
            if (v instanceof MultiAutoCompleteTextView) {
                MultiAutoCompleteTextView autoCompleteTextView = (MultiAutoCompleteTextView) v;
                if (autoCompleteTextView.getAdapter().isEmpty()) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1315));
                }   else {
                    autoCompleteTextView.showDropDown();
                }
            }
        }
        /**
         * 工作内容输入框TextWatch
         */
        private void setEditWorkContent(final MS136_WorkRecordScoreEntity mWorkProofPlanEntity,final EditText editText,String type) {
            // The watcher is cached in the view's tag, so a reused row keeps one listener instead
            // of gaining another on every bind.
            WorkContentEditWatch editWatch = (WorkContentEditWatch) editText.getTag();
            if (editWatch == null) {
                editWatch = new WorkContentEditWatch();
                editWatch.setCurrentEntity(mWorkProofPlanEntity,type);
                editText.setTag(editWatch);
                editText.addTextChangedListener(editWatch);
            } else {
                // setCurrentEntity must run before setText: setText fires afterTextChanged, which
                // would otherwise write this entry's text into the entry the row showed before.
                editWatch.setCurrentEntity(mWorkProofPlanEntity,type);
            }
            // Setting the text also re-evaluates this day's value in havePlanContentMap and
            // refreshes the marks through the watcher.
            if(WORK_PLAN_TIEM_TYPE_AM.equals(type)){
                editText.setText(mWorkProofPlanEntity.getAMPlanContent());
            }else{
                editText.setText(mWorkProofPlanEntity.getPMPlanContent());
            }

            // Puts the cursor after the loaded text.
            editText.setSelection(editText.length());
            editText.setEnabled(isCanBeEdit(mWorkProofPlanEntity));
        }

        /**
         * 工作项目选择控件（下拉框）
         */
        private void setNewWorkTypeAdapter(final MS136_WorkRecordScoreEntity mWorkProofPlanEntity,MultiAutoCompleteTextView autoCompleteTextView,final String timeType) {
            // As with the content watcher, the dropdown adapter is kept in the view's tag and
            // re-pointed when the row is reused.
            WorkTypeProofDropDownAdapter mWorkTypeProofDropDownAdapter = (WorkTypeProofDropDownAdapter) autoCompleteTextView.getTag();
            autoCompleteTextView.setEnabled(isCanBeEdit(mWorkProofPlanEntity));
            if (mWorkTypeProofDropDownAdapter == null) {
                // Removes any adapter the view already holds, so only the one created here is
                // attached.
                if (autoCompleteTextView.getAdapter() != null) {
                    autoCompleteTextView.setAdapter(null);
                }
                mWorkTypeProofDropDownAdapter = new WorkTypeProofDropDownAdapter(mContext);
                mWorkTypeProofDropDownAdapter.setCurrentEntityOrView(mWorkProofPlanEntity,autoCompleteTextView, mWorkTypeList,timeType);
                autoCompleteTextView.setAdapter(mWorkTypeProofDropDownAdapter);
                autoCompleteTextView.setOnItemClickListener(mWorkTypeProofDropDownAdapter);
                autoCompleteTextView.setOnClickListener(new OnNoRepeatClickListener(this));
                // The comma tokenizer makes completion act on the last comma-separated token;
                // picking an item still replaces the whole text with a single label.
                autoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                autoCompleteTextView.setTag(mWorkTypeProofDropDownAdapter);
            } else {
                // Rebinding re-points the adapter and redraws the label for the new entry's stored
                // work type.
                mWorkTypeProofDropDownAdapter.setCurrentEntityOrView(mWorkProofPlanEntity,autoCompleteTextView, mWorkTypeList,timeType);
            }
        }

        /**
         * 工作地址TreeViewa选择控件
         */
        private void setWorkAddressTreeAdapter(final MS136_WorkRecordScoreEntity item, final TextView tx_AM, final TextView tx_PM) {
            // The tree popup is cached on the entry and shared with the afternoon address handler,
            // so the leaf-only mode and node listener are set again on every open; otherwise a
            // popup first opened from the afternoon field would write to the afternoon slot.
            tx_AM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TreePopupWindow<StateRegionTreeEntityV1> popupWindow4Tree = item.getEntityTreePopupWindow();
                    if (popupWindow4Tree == null) {
                        popupWindow4Tree = new TreePopupWindow<>(mContext, mStateRegionTreeEntityList);
                        item.setStateRegionTreeEntityTreePopupWindow(popupWindow4Tree);
                    }
                    popupWindow4Tree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                    popupWindow4Tree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<StateRegionTreeEntityV1>() {
                        @Override
                        public void onTreeNodeClick(StateRegionTreeEntityV1 stateRegionTreeEntityV1) {
                            // The display text drops the separators, so "A B C" becomes "ABC",
                            // while the entry stores the path with spaces.
                            String showname  = getParentName(stateRegionTreeEntityV1).replaceAll(STATE_REGION_SPLIT, "");
                            tx_AM.setText(showname);
                            item.setAMPlanAddress(getParentName(stateRegionTreeEntityV1));
                            // A morning choice is copied to the afternoon only while the afternoon
                            // address is still empty; an existing afternoon address is kept.
                            if(TextUtils.isEmpty(item.getPMPlanAddress())) {
                                tx_PM.setText(showname);
                                item.setPMPlanAddress(getParentName(stateRegionTreeEntityV1));
                            }
                        }
                    });
                    popupWindow4Tree.showAsDropDown(tx_AM);
                }
            });
            // Only the morning view's enabled state is set here; the afternoon view's state is set
            // by the other overload.
            tx_AM.setEnabled(isCanBeEdit(item));
            String str_AM = item.getAMPlanAddress().replaceAll(STATE_REGION_SPLIT, "");
            String str_PM = item.getPMPlanAddress().replaceAll(STATE_REGION_SPLIT, "");
            tx_AM.setText(str_AM);
            tx_PM.setText(str_PM);
        }
        /**
         * 工作地址TreeViewa选择控件
         */
        private void setWorkAddressTreeAdapter(final MS136_WorkRecordScoreEntity item, final TextView tvAddress, final String timeType) {
                // Same popup handling as the morning overload, but the chosen node is written only
                // to the slot named by timeType.
                tvAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TreePopupWindow<StateRegionTreeEntityV1> popupWindow4Tree = item.getEntityTreePopupWindow();
                        if (popupWindow4Tree == null) {
                            popupWindow4Tree = new TreePopupWindow<>(mContext, mStateRegionTreeEntityList);
                            item.setStateRegionTreeEntityTreePopupWindow(popupWindow4Tree);
                        }
                        popupWindow4Tree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                        popupWindow4Tree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<StateRegionTreeEntityV1>() {
                            @Override
                            public void onTreeNodeClick(StateRegionTreeEntityV1 stateRegionTreeEntityV1) {
                                String showname  = getParentName(stateRegionTreeEntityV1).replaceAll(STATE_REGION_SPLIT, "");
                                tvAddress.setText(showname);
                                if (WORK_PLAN_TIEM_TYPE_AM.equals(timeType)) {
                                    item.setAMPlanAddress(getParentName(stateRegionTreeEntityV1));
                                }   else {
                                    item.setPMPlanAddress(getParentName(stateRegionTreeEntityV1));
                                }
                            }
                        });
                        popupWindow4Tree.showAsDropDown(tvAddress);
                    }
                });
                tvAddress.setEnabled(isCanBeEdit(item));
                // Shows the stored path of the chosen slot without separators.
                tvAddress.setText(WORK_PLAN_TIEM_TYPE_AM.equals(timeType) ? item.getAMPlanAddress().replaceAll(STATE_REGION_SPLIT, "") : item.getPMPlanAddress().replaceAll(STATE_REGION_SPLIT, ""));
        }
    }
    /**
     * 工作内容输入监听事件
     */
    class WorkContentEditWatch implements TextWatcher {
        /**
         * Entry and slot this watcher writes to; both are replaced through setCurrentEntity
         * whenever the row is rebound.
         */
        private MS136_WorkRecordScoreEntity mWorkProofPlanEntity;
        private String mType;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (WORK_PLAN_TIEM_TYPE_AM.equals(mType)){
                mWorkProofPlanEntity.setAMPlanContent(s.toString());
            }else {
                mWorkProofPlanEntity.setPMPlanContent(s.toString());
            }
            // A day counts as complete only when both slots hold text: emptying either slot sets
            // false, and filling one sets true only if the other is already non-empty.
            if(TextUtils.isEmpty(s.toString())){
                havePlanContentMap.put(mWorkProofPlanEntity.getPlanDate().substring(0, 10) , false );
            }else if(!TextUtils.isEmpty(mWorkProofPlanEntity.getAMPlanContent()) && !TextUtils.isEmpty(mWorkProofPlanEntity.getPMPlanContent())){
                havePlanContentMap.put(mWorkProofPlanEntity.getPlanDate().substring(0, 10) , true );
            }else {
                havePlanContentMap.put(mWorkProofPlanEntity.getPlanDate().substring(0, 10) , false );
            }
            // Refreshes all seven marks on every text change.
            setWeekUnfinishMark();
        }
        public void setCurrentEntity(MS136_WorkRecordScoreEntity mWorkProofPlanEntity,String type) {
            this.mWorkProofPlanEntity = mWorkProofPlanEntity;
            this.mType = type;
        }
    }
    /**
     * 工作项目选择控件（下拉框）
     */
    class WorkTypeProofDropDownAdapter extends BaseAdapterEx<KeyValueEntity> implements AdapterView.OnItemClickListener {
        /**
         * Field and entry of the row this adapter currently serves, plus the slot it writes to;
         * all are replaced through setCurrentEntityOrView.
         */
        private MultiAutoCompleteTextView mCurrentView;
        private MS136_WorkRecordScoreEntity mCurrentEntity;
        private String mTimeType;
        public WorkTypeProofDropDownAdapter(Context context) {
            super(context, R.layout.work_kpi_item_spinner_dropdown_item);
        }

        /**
         * Ignores the typed constraint and returns every item, so the dropdown always lists all
         * work types.
         */
        @Override
        protected List<KeyValueEntity> performFiltering(List<KeyValueEntity> originalItems, CharSequence constraint, Object... params) {
            return originalItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, KeyValueEntity item) {
            ((CheckedTextView) convertView).setText(item.getValue());
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stores the chosen item's key in the slot for mTimeType and shows its value; setText
            // replaces the whole field, so only the last pick is kept.
            KeyValueEntity item = (KeyValueEntity) parent.getAdapter().getItem(position);
            if (WORK_PLAN_TIEM_TYPE_AM.equals(mTimeType)){
                mCurrentEntity.setAMWorkType(item.getKey());
            }else {
                mCurrentEntity.setPMWorkType(item.getKey());
            }
            mCurrentView.setText(item.getValue());
        }

        public void setCurrentEntityOrView(MS136_WorkRecordScoreEntity entity,MultiAutoCompleteTextView view, List<KeyValueEntity> newItems,String timeType) {
            this.mCurrentEntity = entity;
            this.mCurrentView = view;
            this.mTimeType = timeType;
            // Reloads the type list and the shown label for the new entry.
            setOriginalItems(newItems);
            showtextView();
        }
        private void showtextView(){
            // Turns the stored key of the active slot back into its label through
            // mWorkTypeKeyVlaueMap.
            String mWorkType = WORK_PLAN_TIEM_TYPE_AM.equals(mTimeType) ? mCurrentEntity.getAMWorkType() : mCurrentEntity.getPMWorkType() ; //选择上下午工作类型
            this.mCurrentView.setText(TextUtils.valueOfNoNull(mWorkTypeKeyVlaueMap.get(mWorkType)));
        }
    }
    /**
     * 获取工作计划内容
     */
    @NonNull
    protected List<MS136_WorkRecordScoreEntity> getWorkPlanEntitys (){
       // Built once and cached; every later call, including those from checkSave and save, returns
       // the same list, so the edits made in the rows are the ones that get saved.
       if(mWorkPlanEntitys!=null){
           return mWorkPlanEntitys;
       }
      mWorkPlanEntitys = new ArrayList<>();
      final List<String> weekList = WorkReviewActivity.dayOfWeek(distanceWeek);
      Map<String,MS136_WorkRecordScoreEntity> linkedHashMap = new LinkedHashMap<>();
      mWorkPlanDao = new MS136_WorkRecordScoreEntity.WorkProofPlanDao(this);
      // Loads the stored plans between the week's first and seventh date strings.
      List<MS136_WorkRecordScoreEntity> planList = mWorkPlanDao.getPlanList(weekList.get(0) , weekList.get(6));

      // Indexes stored plans by the first ten characters of their plan date; plans without a date
      // are skipped, and a later plan with the same date replaces an earlier one.
      for(MS136_WorkRecordScoreEntity entity :   planList){
          if(!TextUtils.isEmpty(entity.getPlanDate())){
              linkedHashMap.put(entity.getPlanDate().substring(0, 10),entity);
          }
      }

      // Produces seven entries in week order, which the day cells rely on for their row positions.
      // A stored plan is reused; a missing day gets a new blank entry whose plan date is the week
      // string, and that day is marked incomplete.
      for(int index = 0; index <= 6; index ++){
          String str = weekList.get(index);
          MS136_WorkRecordScoreEntity mWorkProofPlanEntity = linkedHashMap.get(str.substring(0,10));
          if(mWorkProofPlanEntity != null){
              // The label is "周" followed by the WorkReviewActivity.intWeekNum element at the same
              // index.
              mWorkProofPlanEntity.weekName = "周"+WorkReviewActivity.intWeekNum[index];
              mWorkPlanEntitys.add(mWorkProofPlanEntity);
              // A stored day starts out complete only if both its morning and afternoon content
              // are non-empty.
              if(!TextUtils.isEmpty(mWorkProofPlanEntity.getAMPlanContent()) && !TextUtils.isEmpty(mWorkProofPlanEntity.getPMPlanContent())){
                 havePlanContentMap.put(str.substring(0, 10) , true );
              }else{
                  havePlanContentMap.put(str.substring(0, 10) , false );
              }
          }else {
              MS136_WorkRecordScoreEntity mProofPlanEntity = new MS136_WorkRecordScoreEntity();
              mProofPlanEntity.weekName = "周"+WorkReviewActivity.intWeekNum[index];
              mProofPlanEntity.setPlanDate(str);
              mWorkPlanEntitys.add(mProofPlanEntity);
              havePlanContentMap.put(str.substring(0, 10) , false );
          }
      }
        return mWorkPlanEntitys;
    }

    /**获取展示的星期 */
    private void initTextview(List<String> weekStrList){
        // Needs all seven day strings; a shorter or null list leaves the views unchanged.
        if(weekStrList == null || weekStrList.size() < 7){
            return;
        }
        // The date line shows the first ten characters of the first day; each day cell shows
        // characters 8 to 10 of its own day string.
        this.txvDate.setText(weekStrList.get(0).substring(0, 10));

        this.txvMonday.setText(weekStrList.get(0).substring(8, 10)); //星期1
        this.txvTuesday.setText(weekStrList.get(1).substring(8, 10)); //星期2
        this.txvWednesday.setText(weekStrList.get(2).substring(8, 10));//星期3
        this.txvThursday.setText(weekStrList.get(3).substring(8, 10)); //星期4
        this.txvFriday.setText(weekStrList.get(4).substring(8, 10)); //星期5
        this.txvSaturday.setText(weekStrList.get(5).substring(8, 10)); //星期6
        this.txvSunday.setText(weekStrList.get(6).substring(8, 10)); //星期7

    }



    /**
     * Confirmation before saving: No only closes the dialog, and Yes runs save.
     */
    private void saveSelectDialog() {
        MessageUtils.showQuestionMessageBox(this,
                R.string.info_ensure_save,
                net.fentalio.framework.R.string.label_No,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                net.fentalio.framework.R.string.label_Yes,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        save();
                    }
                });
    }

    /**
     * 保存方法
     */
    private void save() {

        // Stores all seven entries, then queues one upload per entry.
        mWorkPlanDao.save(getWorkPlanEntitys());
        String uuid;
        for(MS136_WorkRecordScoreEntity item:getWorkPlanEntitys()){
            // Each entry gets its own upload id, which links the task created for its TID to the
            // service start that follows.
            uuid = RandomUtils.getRrandomUUID();
            SyncTaskManager.createUploadData(this, uuid, "MS136_WorkRecordScore", item.getTID());
            SyncService.startUploadDataService(this, "SubmitPlan", uuid);
        }

        // Closes the screen right after queuing the uploads.
        finish();
    }

    private boolean checkSave() {
        // Entries without a TID, that is new ones, receive their base fields first. They keep
        // these fields even when the check below fails, so a later attempt does not assign new
        // ids.
        for (MS136_WorkRecordScoreEntity item : this.getWorkPlanEntitys()) {
                if (TextUtils.isEmpty(item.getTID())) {
                    this.setBasePlanEntityPropertity(item);
                }
        }
        // Any day marked incomplete blocks the save, refreshes the marks and shows a message; an
        // empty map passes.
        for(Map.Entry<String,Boolean> entry : havePlanContentMap.entrySet()){
            if(!entry.getValue()){
                setWeekUnfinishMark();
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1349));
                return false;
            }
        }
        return true;
    }
    /**
     * 设置计划内容的基础属性值
     */
    private void setBasePlanEntityPropertity(MS136_WorkRecordScoreEntity entity) {
        // A null entry is ignored.
        if (entity == null) {
            return;
        }

        // Gives the entry a new random id, the creation time, the logged-in account and person,
        // status "01" so its row stays editable, and isDelete "0".
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setPlanCreateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        entity.setWorkStatus(WORK_PLAN_TIEM_TYPE_AM);
        entity.setIsDelete("0");
    }

    /**
     * Maps 1 to 7 to the Monday to Sunday cells; any other value gives Monday.
     */
    private TextView getWeekView(int dayOfWeek){
        switch (dayOfWeek){
            case 1:return txvMonday;
            case 2:return  txvTuesday;
            case 3:return  txvWednesday;
            case 4:return   txvThursday;
            case 5:return  txvFriday;
            case 6:return  txvSaturday;
            case 7:return  txvSunday;
            default:return txvMonday;
        }
    }
    /**
     * Paints the red marker under every day whose map value is false and clears it for days whose
     * value is true. The map must hold all seven dates of the week for distanceWeek; a missing
     * date is unboxed as null and throws NullPointerException.
     */
    protected void setWeekUnfinishMark(){
       List<String> weekList =  WorkReviewActivity.dayOfWeek(distanceWeek);

        int markid = R.drawable.back_group_red_round;
        //周1
        if(havePlanContentMap.get(weekList.get(0).substring(0,10))){
            this.txvMondayMark.setBackgroundResource(0);
        }else{
            this.txvMondayMark.setBackgroundResource(markid);
        }
        //周2
        if(havePlanContentMap.get(weekList.get(1).substring(0,10))){
            this.txvTuesdayMark.setBackgroundResource(0);
        }else{
            this.txvTuesdayMark.setBackgroundResource(markid);
        }
        //周3
        if(havePlanContentMap.get(weekList.get(2).substring(0,10))){
            this.txvWednesdayMark.setBackgroundResource(0);
        }else{
            this.txvWednesdayMark.setBackgroundResource(markid);
        }
        //周4
        if(havePlanContentMap.get(weekList.get(3).substring(0,10))){
            this.txvThursdayMark.setBackgroundResource(0);
        }else{
            this.txvThursdayMark.setBackgroundResource(markid);
        }
        //周5
        if(havePlanContentMap.get(weekList.get(4).substring(0,10))){
            this.txvFridayMark.setBackgroundResource(0);
        }else{
            this.txvFridayMark.setBackgroundResource(markid);
        }
        //周6
        if(havePlanContentMap.get(weekList.get(5).substring(0,10))){
            this.txvSaturdayMark.setBackgroundResource(0);
        }else{
            this.txvSaturdayMark.setBackgroundResource(markid);
        }
        //周7
        if(havePlanContentMap.get(weekList.get(6).substring(0,10))){
            this.txvSundayMark.setBackgroundResource(0);
        }else{
            this.txvSundayMark.setBackgroundResource(markid);
        }


    }

}
