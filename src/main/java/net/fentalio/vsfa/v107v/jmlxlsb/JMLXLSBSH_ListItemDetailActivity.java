/*
 * Shows one sale-put record with its product lines and lets the user pass or reject it. initData
 * loads the record by the intent's id and builds a two-level tree: one level-0 node per module
 * number, with each product line as a level-1 child. Each group node keeps its running coin total,
 * and the group nodes are filed into lists keyed by put type. initView relies on initData having
 * run first, because it reads the loaded record and those lists. The radio group swaps the
 * adapter's list by put type, and the pass and reject buttons call the audit web API and finish
 * with RESULT_OK.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class JMLXLSBSH_ListItemDetailActivity extends VSfaBaseActivity2 {
    /**
     * Intent extra keys. The id selects the record to load, and the status key decides whether the
     * audit buttons are shown.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    public static final String INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY = "主表ID对应的状态KEY";
    /**
     * Extra tag slot on level-0 nodes for their BigDecimal coin total; each node's default tag
     * holds its entity.
     */
    private static final int TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY = 1;
    protected MS214_SalePutEntity mMS214SalePutEntity;
    private InnerAdapter mAdapter;
    /**
     * Put type to the level-0 nodes filed under it. It is filled only in initData and read through
     * getListByType.
     */
    private Map<String,List<NLevelTreeNode>> putTypeAndDanJuNodeListMap = new HashMap<>();
    @NonNull
    protected String getEditMs214Id(){
        // Wrapped in TextUtils.valueOfNoNull so callers get a @NonNull string even without the
        // extra.
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }
    @NonNull
    protected String getEditMs214StatusKey(){
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY));
    }

    @NonNull
    private List<NLevelTreeNode> getListByType(String putType){
        // An unknown put type yields a fresh empty list that is not stored in the map, so adding
        // to it does not change the map.
        List<NLevelTreeNode> list = putTypeAndDanJuNodeListMap.get(putType);
        return list == null ? new ArrayList<>() : list;
    }

    private String mSelectedOrgId;
    /**
     * Falls back to the last login's org only when initData has not already set the record's org.
     */
    private String getSelectedOrgId(){
        if(mSelectedOrgId == null){
            mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        }
        return mSelectedOrgId;
    }

    private String mSelectedOrgName;
    protected String getSelectedOrgName(){
        if(mSelectedOrgName==null){
            // Looks up the organization name by TID once and reuses the cached value afterwards.
            mSelectedOrgName = TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT OrgName FROM MS03_Organization WHERE TID = ?1",new String[]{getSelectedOrgId()}));
        }
        return mSelectedOrgName;
    }

    @Override
    protected void initData() {
        // A missing record leaves every list empty, and initView then shows an error instead of
        // the layout.
        mMS214SalePutEntity = new MS214_SalePutEntity.DAO(this).getItemById(getEditMs214Id());
        if(mMS214SalePutEntity == null){
            return;
        }
        mSelectedOrgId = mMS214SalePutEntity.getOrgID();
        // Local maps: dr0Map finds an existing group node, and the per-module list marks whether
        // that module number has been seen.
        Map<String,NLevelTreeNode> dr0Map = new HashMap<>();
        Map<String,List<NLevelTreeNode>> modelNumberAndDanJuNodeListMap = new HashMap<>();
        for(TS87_SalePutProductEntity entity:new TS87_SalePutProductEntity.DAO(mContext).getListById(getEditMs214Id())){
            List<NLevelTreeNode> list = modelNumberAndDanJuNodeListMap.get(entity.getModuleNumber());
            NLevelTreeNode dr0Node;
            // First line for this module number: create its group node. The node is filed under
            // this first line's put type only, so later lines of the same module join it whatever
            // their own put type. For example, lines (M1, "01") and (M1, "02") both appear under
            // M1 in the "01" list.
            if(list == null){
                modelNumberAndDanJuNodeListMap.put(entity.getModuleNumber(),list = new ArrayList<>());
                dr0Node = new NLevelTreeNode();
                dr0Node.setID(entity.getModuleNumber());
                dr0Node.setName(entity.getModuleNumber());
                dr0Node.setIsExpanded(false);
                // The group's tag is its first line, which later supplies the module number shown
                // in the header row.
                dr0Node.setTag(entity);
                dr0Node.setLevel(0);
                dr0Map.put(entity.getModuleNumber(),dr0Node);

                List<NLevelTreeNode> moduleNumberNodeList = this.putTypeAndDanJuNodeListMap.get(entity.getPutType());
                if(moduleNumberNodeList==null){
                    this.putTypeAndDanJuNodeListMap.put(entity.getPutType(),moduleNumberNodeList = new ArrayList<>());
                }
                moduleNumberNodeList.add(dr0Node);
            }else{
                dr0Node = dr0Map.get(entity.getModuleNumber());
            }
            NLevelTreeNode dr1Node = new NLevelTreeNode();
            dr1Node.setID(entity.getProductID());
            dr1Node.setName(entity.getProductID());
            dr1Node.setIsExpanded(true);
            dr1Node.setTag(entity);
            dr1Node.setLevel(1);

            // Adds this line's coin to the group total, using 0.0 as the conversion fallback. For
            // example, coins 12.50 and 7.50 under one module store 20.00 on its node.
            BigDecimal money = (BigDecimal)dr0Node.getTag(TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY);
            if(money==null){
                money = BigDecimal.ZERO;
            }
            money = money.add(Utils.obj2BigDecimal(entity.getCoin(),0.0));
            dr0Node.putTag(TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY,money);

            dr0Node.addChild(dr1Node);
            list.add(dr1Node);
        }
        // A put type with exactly one group starts with that group expanded; with more groups, all
        // stay collapsed.
        Iterator<Map.Entry<String,List<NLevelTreeNode>>> iterator = putTypeAndDanJuNodeListMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String,List<NLevelTreeNode>> entry = iterator.next();
            if(entry.getValue().size() == 1){
                entry.getValue().get(0).setIsExpanded(true);
            }
        }
    }

    @Override
    protected void initView() {
        // With no record, only the error box is shown and no layout or adapter is set up.
        if(mMS214SalePutEntity == null){
            MessageUtils.showErrorMessageBox(this,"initData获取详情失败","Ms214Id="+getEditMs214Id(),true);
            return;
        }
        setContentView(R.layout.jml_xlsbsh_list_item_detail);
        initView_TitleBar();

        getTextView(R.id.txvPerson).setText(mMS214SalePutEntity.getPutPersonName());
        getTextView(R.id.txvStatus).setText(mMS214SalePutEntity.getStatusDisplayName());
        getTextView(R.id.txvStatus).setTextColor(MS214_SalePutEntity.Status.getStatusDisplayTextColor(mMS214SalePutEntity.getStatusKey()));
        getTextView(R.id.txvTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMS214SalePutEntity.getPutDate(),"yyyy年MM月dd日"));

        getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(mMS214SalePutEntity.getSumCoin()));

        getTextView(R.id.txvAuditName).setText(mMS214SalePutEntity.getAuditPersonName());
        getTextView(R.id.txvAuditTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMS214SalePutEntity.getAuditDate(),"MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvAuditRemark).setText(mMS214SalePutEntity.getAuditRemark());
        // Hides the audit name and remark rows when no auditor name is present.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mMS214SalePutEntity.getAuditPersonName())){
            ((View)getTextView(R.id.txvAuditName).getParent()).setVisibility(View.GONE);
            ((View)getTextView(R.id.txvAuditRemark).getParent()).setVisibility(View.GONE);
        }

        ((RadioGroup)getView(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked button's tag names the put type. A null tag becomes "null", which
                // maps to an empty list.
                RadioButton group_child = radioGroup.findViewById(checkedId);
                mAdapter.setOriginalItems(getListByType(String.valueOf(group_child.getTag())));
                mAdapter.refresh();
                refreshTotalAmount();
            }
        });


        ((NLevelRecyclerTreeView) findViewById(android.R.id.list))
                .setAdapter(mAdapter = new InnerAdapter(getBaseContext(), getListByType("01")));
        // Runs after the adapter is created, because refreshTotalAmount reads the adapter's items;
        // the "01" put-type list is shown first.
        refreshTotalAmount();
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The title shows the label alone, or "label(org name)" when the org name is not blank.
        getTextView(R.id.txvTitle).setText(TextUtils.isEmptyOrOnlyWhiteSpace(getSelectedOrgName())?
                getString(R.string.label_work_jml_xlsb)
                :String.format("%s(%s)",
                getString(R.string.label_work_jml_xlsb),
                getSelectedOrgName()));
        // Keeps the title clear by 48dp on the left and 104dp on the right.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F),0, ScreenUtils.dip2px(104.0F),0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        // A marquee needs single-line text and focus to scroll, and a repeat limit of -1 makes it
        // scroll without end.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnLeft1 = findViewById(R.id.BtnRRight1);
        // Pass is visible only when the intent's status key is "01"; the loaded record's status is
        // not consulted.
        btnLeft1.setVisibility("01".equals(getEditMs214StatusKey()) ? View.VISIBLE : View.GONE);
        btnLeft1.setText(R.string.label_text_Pass);
        btnLeft1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true requests a pass. The callback sets RESULT_OK and closes the screen so the
                // caller can reload.
                JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, mMS214SalePutEntity.getTID(), true, new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });

        Button btnLeft2 = findViewById(R.id.BtnRRight2);
        // Reject follows the same "01" visibility rule as the pass button.
        btnLeft2.setVisibility("01".equals(getEditMs214StatusKey()) ? View.VISIBLE : View.GONE);
        btnLeft2.setText(R.string.label_text_NoPass);
        btnLeft2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false requests a rejection, with the same finishing callback as pass.
                JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext, mMS214SalePutEntity.getTID(), false, new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Sums the coins of every level-1 child in the list now shown, which equals the sum of its
     * groups' stored totals. An empty list shows zero.
     */
    private void refreshTotalAmount() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (mAdapter.getOriginaItems() != null && mAdapter.getOriginaItems().size() > 0) {
            for (NLevelTreeNode dr0:mAdapter.getOriginaItems()) {
                for(NLevelTreeNode dr1:dr0.getChilds()) {
                    TS87_SalePutProductEntity entity = (TS87_SalePutProductEntity)dr1.getTag();
                    totalAmount = totalAmount.add(Utils.obj2BigDecimal(entity.getCoin(), 0.0));
                }
            }
        }
        getTextView(R.id.txvFenChengAmount).setText(NumberUtils.getPrice(totalAmount));
    }

    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
        public InnerAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> originalItems) {
            super(context, originalItems);
        }

        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode item) {
            // Only levels 0 and 1 are supported, and any other level throws.
            int level = item==null ? -1: item.getLevel();
            switch (level){
                case 0:
                    return R.layout.jml_xlsbsh_list_item_detail_modelnumber;
                case 1:
                    return R.layout.jml_xlsbsh_list_item_detail_item;
                default:
                    throw new RuntimeException();
            }
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder helper, final NLevelRecyclerTreeView.NLevelTreeNode item, int position) {
            // Both levels tag an entity; for a level-0 node it is the group's first line.
            TS87_SalePutProductEntity data = ((TS87_SalePutProductEntity)item.getTag());
            switch (item.getLevel()){
                case 0:
                    convertView_ModelNumber(helper, item, data);
                    break;
                case 1:
                    convertView_ProductInfo(helper, data);
                    break;
                default:
                    throw new RuntimeException();
            }

        }

        private void convertView_ModelNumber(BaseAdapterEx3.ViewHolder helper, NLevelRecyclerTreeView.NLevelTreeNode item, TS87_SalePutProductEntity data) {
            // The arrow icon reflects whether the group is expanded.
            helper.getImageView(R.id.iv_groupshow).setImageResource(item.isExpanded() ? R.drawable.ic_vehicle_order_usertype_in : R.drawable.ic_vehicle_order_usertype_out);
            helper.getTextView(R.id.tv_sell_title).setText(data.getModuleNumber());
            // The total is read from the tag slot that initData filled.
            Object totalMoney = item.getTag(TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY);
            helper.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(totalMoney));
        }

        private void convertView_ProductInfo(BaseAdapterEx3.ViewHolder helper, TS87_SalePutProductEntity data) {
            helper.getTextView(R.id.txvType).setText(C042.getUseTypeLongName(data.getUseTypeKey()));
            C042.setTextViewStyleByUseTypeKey(mContext, helper.getTextView(R.id.txvType), data.getUseTypeKey());
            helper.getTextView(R.id.txvProductName).setText(data.getProductName());
            helper.getTextView(R.id.txvCount).setText(NumberUtils.getInt(data.getCount()));
            helper.getTextView(R.id.txvProductUnit).setText(data.getProductUnit());
            // A blank sale price shows an empty cell instead of a formatted number.
            helper.getTextView(R.id.txvProductPrice).setText(TextUtils.isEmptyOrOnlyWhiteSpace(data.getSalePrice())?"":  NumberUtils.getPrice(data.getSalePrice()));
            helper.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(data.getCoin()));
        }
    }
}
