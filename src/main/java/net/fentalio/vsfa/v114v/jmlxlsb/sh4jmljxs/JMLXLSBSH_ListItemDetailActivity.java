/*
 * Shows one sale-put record for review: initData loads the master entity and its product rows by
 * the ID passed in the intent, and initView fills the header fields, a two-level tree list and a
 * total. Product rows are grouped under one collapsible node per module number, and those nodes
 * are bucketed by put type in putTypeAndDanJuNodeListMap. The radio group swaps the adapter's list
 * to the bucket whose key matches the checked button's tag, starting with "01", and
 * refreshTotalAmount then re-sums the shown products. When the intent's status key is "01", two
 * title-bar buttons send a pass or fail audit through the web API, whose callback returns
 * RESULT_OK and closes the screen.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutStatus;
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;

public class JMLXLSBSH_ListItemDetailActivity extends VSfaBaseActivity2 {
    /**
     * Intent extra holding the MS214 record ID; getEditMs214Id turns a missing extra into a
     * non-null string.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "主表ID";
    /**
     * Intent extra holding the caller's status key for the record; the audit buttons show only
     * when it equals "01", whatever the loaded entity's own status key is.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY = "主表ID对应的状态KEY";
    /**
     * Key under which each level-0 node stores, through putTag, the BigDecimal sum of its
     * children's coin values; this is separate from the plain tag, which holds a TS87 entity.
     */
    private static final int TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY = 1;

    protected MS214_SalePutEntity mMS214SalePutEntity;
    private InnerAdapter mAdapter;
    /**
     * Starts null; initData sets it to the record's org, otherwise getSelectedOrgId falls back to
     * the last login's org on first use.
     */
    private String mSelectedOrgId;
    private String mSelectedOrgName;
    @NonNull
    protected String getEditMs214Id()
    {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }
    @NonNull
    protected String getEditMs214StatusKey() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_STATUS_KEY));
    }
    @NonNull
    private List<NLevelRecyclerTreeView.NLevelTreeNode> getListByType(String putType){
        // Returns a fresh empty list for an absent put type without storing it, so a radio button
        // with no rows shows an empty tree and a zero total.
        List<NLevelRecyclerTreeView.NLevelTreeNode> result = putTypeAndDanJuNodeListMap.get(putType);
        return result==null?new ArrayList<>():result;
    }
    private String getSelectedOrgId() {
        if (mSelectedOrgId == null) {
            mSelectedOrgId = VSfaConfig.getLastLoginEntity().getOrgID();
        }
        return mSelectedOrgId;
    }

    /**
     * Cached after the first lookup, so the org ID current at that moment fixes the title; if
     * initData found no record this is the login org.
     */
    protected String getSelectedOrgName() {
        if (mSelectedOrgName == null) {
            mSelectedOrgName = MS03_OrganizationEntity.DAO.getSelectedOrgName(getSelectedOrgId());
        }
        return mSelectedOrgName;
    }

    /**
     * Maps a put type key to its level-0 model-number nodes, in the order each model number first
     * appears; filled only by initData and read through getListByType.
     */
    private Map<String, List<NLevelRecyclerTreeView.NLevelTreeNode>> putTypeAndDanJuNodeListMap = new HashMap<>();
    @Override
    protected void initData()
    {
        mMS214SalePutEntity = new MS214_SalePutEntity.DAO(this).getItemById(getEditMs214Id());
        // With no record found, the error box is posted to the UI thread and the map stays empty.
        if(mMS214SalePutEntity == null){
            runOnUiThread(()->MessageUtils.showErrorMessageBox(this, "initData获取详情失败", "Ms214Id=" + getEditMs214Id(), true));
            return;
        }
        // Replaces the login-org fallback so the title names the record's own organization.
        mSelectedOrgId = mMS214SalePutEntity.getOrgID();
        Map<String,NLevelRecyclerTreeView.NLevelTreeNode> modelNumberTreeNodeMap = new HashMap<>();
        Map<String,List<NLevelRecyclerTreeView.NLevelTreeNode>> modelNumberChildListMap = new HashMap<>();
        for(TS87_SalePutProductEntity ts87_salePutProductEntity : new TS87_SalePutProductEntity.DAO(mContext).getListById(getEditMs214Id())){
            NLevelRecyclerTreeView.NLevelTreeNode parentNode;
            // A null child list means this module number is new, so its level-0 node is created
            // and filed under the current row's put type. A later row with the same module number
            // but another put type joins this existing node, which stays listed only under the
            // first row's put type.
            List<NLevelRecyclerTreeView.NLevelTreeNode> parentChildList = modelNumberChildListMap.get(ts87_salePutProductEntity.getModuleNumber());
            if(parentChildList == null){
                parentChildList = new ArrayList<>();
                modelNumberChildListMap.put(ts87_salePutProductEntity.getModuleNumber(),parentChildList);
                parentNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                parentNode.setID(ts87_salePutProductEntity.getModuleNumber());
                parentNode.setName(ts87_salePutProductEntity.getModuleNumber());
                parentNode.setIsExpanded(false);
                // The group node's plain tag is the first row of its group;
                // convertView_ModelNumber reads only its module number, which every row in the
                // group shares.
                parentNode.setTag(ts87_salePutProductEntity);
                parentNode.setLevel(0);
                modelNumberTreeNodeMap.put(ts87_salePutProductEntity.getModuleNumber(),parentNode);

                List<NLevelRecyclerTreeView.NLevelTreeNode> danJuNodeList = putTypeAndDanJuNodeListMap.get(ts87_salePutProductEntity.getPutType());
                if(danJuNodeList == null){
                    danJuNodeList = new ArrayList<>();
                    putTypeAndDanJuNodeListMap.put(ts87_salePutProductEntity.getPutType(),danJuNodeList);
                }
                danJuNodeList.add(parentNode);
            }
            else{
                parentNode=modelNumberTreeNodeMap.get(ts87_salePutProductEntity.getModuleNumber());
            }
            NLevelRecyclerTreeView.NLevelTreeNode treeNode = new NLevelRecyclerTreeView.NLevelTreeNode();
            treeNode.setID(ts87_salePutProductEntity.getProductID());
            treeNode.setName(ts87_salePutProductEntity.getProductID());
            treeNode.setIsExpanded(true);
            treeNode.setTag(ts87_salePutProductEntity);
            treeNode.setLevel(1);
            //增加一级节点的累计总额
            BigDecimal tempAmount = (BigDecimal) parentNode.getTag(TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY);
            if(tempAmount==null)tempAmount = BigDecimal.ZERO;
            parentNode.putTag(TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY,tempAmount.add(Utils.obj2BigDecimal(ts87_salePutProductEntity.getCoin(),0.0)));
            parentNode.addChild(treeNode);
            parentChildList.add(treeNode);
        }
        // A put type with exactly one model-number group opens it so its products show at once;
        // with two or more, every group stays collapsed.
        for(Map.Entry<String,List<NLevelRecyclerTreeView.NLevelTreeNode>> listEntry : putTypeAndDanJuNodeListMap.entrySet()){
            if(listEntry.getValue().size() == 1){
                listEntry.getValue().get(0).setIsExpanded(true);
            }
        }
    }
    @Override
    protected void initView() {
        setContentView(R.layout.jml_xlsbsh_list_item_detail);
        initView_TitleBar();
        // Without a record only the title bar is set up; no adapter or radio listener is attached
        // and the header fields keep their layout values.
        if (mMS214SalePutEntity == null) {
            return;
        }
        getTextView(R.id.txvPerson).setText(mMS214SalePutEntity.getPutPersonName());
        getTextView(R.id.txvStatus).setText(mMS214SalePutEntity.getStatusDisplayName());
        getTextView(R.id.txvStatus).setTextColor(MS214_SalePutStatus.getStatusDisplayTextColor(mMS214SalePutEntity.getStatusKey()));
        getTextView(R.id.txvTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMS214SalePutEntity.getPutDate(), "yyyy年MM月dd日"));
        getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(mMS214SalePutEntity.getSumCoin()));
        getTextView(R.id.txvAuditName).setText(mMS214SalePutEntity.getAuditPersonName());
        getTextView(R.id.txvAuditTime).setText(VSfaInnerClock.getNewPatternFromDBDateTime(mMS214SalePutEntity.getAuditDate(), "MM月dd日 HH:mm:ss"));
        getTextView(R.id.txvAuditRemark).setText(mMS214SalePutEntity.getAuditRemark());
        // With no auditor name, the auditor-name and audit-remark rows are hidden by hiding each
        // text view's parent.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mMS214SalePutEntity.getAuditPersonName())){
            ((View)getTextView(R.id.txvAuditName).getParent()).setVisibility(View.GONE);
            ((View)getTextView(R.id.txvAuditRemark).getParent()).setVisibility(View.GONE);
        }
        RadioGroup radioGroup = (RadioGroup) getView(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio button's tag holds a put type key; a button with no tag yields
                // "null", which matches no bucket and shows an empty list.
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                mAdapter.setOriginalItems(getListByType(String.valueOf(rb.getTag())));
                mAdapter.refresh();
                refreshTotalAmount();
            }
        });
        //list
        ((NLevelRecyclerTreeView)findViewById(android.R.id.list)).setAdapter(mAdapter = new InnerAdapter(getBaseContext(),getListByType("01")));
        refreshTotalAmount();
    }

    private void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The title reads as the label alone, or as label(orgname) when the org name has visible
        // characters.
        getTextView(R.id.txvTitle).setText(TextUtils.isEmptyOrOnlyWhiteSpace(getSelectedOrgName()) ? getString(R.string.label_work_jml_xlsb) : String.format("%s(%s)", getString(R.string.label_work_jml_xlsb), getSelectedOrgName()));
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F), 0, ScreenUtils.dip2px(104.0F), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        // Marquee scrolling relies on the single-line, focusable setup around it; a repeat limit
        // of -1 keeps it scrolling without end.
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRRight1 = (Button) findViewById(R.id.BtnRRight1);
        // Shown only for status key "01" from the intent; the same check gates the fail button
        // below.
        btnRRight1.setVisibility("01".equals(getEditMs214StatusKey()) ? View.VISIBLE : View.GONE);
        btnRRight1.setText(R.string.label_text_Pass);
        btnRRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //审核通过
                JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext,mMS214SalePutEntity.getTID(), true, new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
        });
        Button btnRRight2 = (Button) findViewById(R.id.BtnRRight2);
        btnRRight2.setVisibility("01".equals(getEditMs214StatusKey()) ? View.VISIBLE : View.GONE);
        btnRRight2.setText(R.string.label_text_NoPass);
        btnRRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //审核不通过
                JMLXLSBSH_WebApi.invokeApiJinMaiLangSalePutAudit(mContext,mMS214SalePutEntity.getTID(), false, new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Sums the coin of every level-1 child in the adapter's current original list, which equals
     * the sum of the shown groups' stored totals; a null or empty list shows a price of zero.
     */
    private void refreshTotalAmount() {
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (mAdapter.getOriginaItems() != null && mAdapter.getOriginaItems().size() > 0) {
            for (NLevelRecyclerTreeView.NLevelTreeNode parentNode : mAdapter.getOriginaItems()) {
                for (NLevelRecyclerTreeView.NLevelTreeNode childNode : parentNode.getChilds()) {
                    // Child tags are always TS87 entities, as set in initData, so this cast holds
                    // for every level-1 node.
                    totalAmount=totalAmount.add(Utils.obj2BigDecimal(((TS87_SalePutProductEntity)childNode.getTag()).getCoin(),0.0));
                }
            }
        }
        getTextView(R.id.txvFenChengAmount).setText(NumberUtils.getPrice(totalAmount));
    }

    /**
     * Renders both tree levels from the TS87 entity in each node's tag, using the model-number
     * layout for level 0 and the product layout for level 1.
     */
    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {

        public InnerAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> list) {
            super(context, list);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelRecyclerTreeView.NLevelTreeNode node, int position) {
            TS87_SalePutProductEntity itemData = (TS87_SalePutProductEntity) node.getTag();
            // Any level other than 0 or 1 throws, matching getItemViewLayoutResourceId; initData
            // builds only those two levels.
            switch (node.getLevel()){
                case 0:{
                    convertView_ModelNumber(viewHolder,node,itemData);
                    break;
                }
                case 1:{
                    convertView_ProductInfo(viewHolder,itemData);
                    break;
                }
                default:{
                    throw new RuntimeException();
                }
            }
        }

        //region model number
        private void convertView_ModelNumber(BaseAdapterEx3.ViewHolder viewHolder,NLevelRecyclerTreeView.NLevelTreeNode node, TS87_SalePutProductEntity itemData) {
            // The arrow follows the node's expanded flag, so groups opened by initData start with
            // the up arrow.
            viewHolder.getImageView(R.id.iv_groupshow).setImageResource(node.isExpanded() ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);
            viewHolder.getTextView(R.id.tv_sell_title).setText(itemData.getModuleNumber());
            // Shows the group total accumulated in initData under
            // TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY rather than a sum recomputed here.
            viewHolder.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(node.getTag(TREE_NODE_TAG_KEY_BIGD_TOTAL_MONEY)));
        }
        //endregion

        //region product info
        private void convertView_ProductInfo(BaseAdapterEx3.ViewHolder holder, TS87_SalePutProductEntity itemData) {
            holder.getTextView(R.id.txvType).setText(C042.getUseTypeLongName(itemData.getUseTypeKey()));
            C042.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.txvType), itemData.getUseTypeKey());

            holder.getTextView(R.id.txvProductName).setText(itemData.getProductName());
            holder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(itemData.getCount()));
            holder.getTextView(R.id.txvProductUnit).setText(itemData.getProductUnit());
            // A blank or whitespace-only sale price leaves the cell empty instead of being
            // formatted.
            holder.getTextView(R.id.txvProductPrice).setText(TextUtils.isEmptyOrOnlyWhiteSpace(itemData.getSalePrice()) ? "" : NumberUtils.getPrice(itemData.getSalePrice()));
            holder.getTextView(R.id.txvMoney).setText(NumberUtils.getPrice(itemData.getCoin()));
        }

        //endregion
        @LayoutRes
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
            switch (node.getLevel()) {
                case 0:
                    return R.layout.jml_xlsbsh_list_item_detail_modelnumber;
                case 1:
                    return R.layout.jml_xlsbsh_list_item_detail_item;
                default:
                    throw new RuntimeException();
            }
        }

    }
}
