/*
 * Lets the user pick one organization below the logged-in user's own organization and hands its ID
 * back to the calling screen. initData loads the whole organization tree and searches it
 * depth-first for the node whose ID equals the last login's OrgID. It then flattens that node's
 * descendants into mOrgTreeNodeList, keeping leaves only. initView binds a filterable adapter to
 * that same list object and filters it as the search text changes. Tapping a row returns the row's
 * ID under RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID with RESULT_OK and closes the screen.
 */
package net.fentalio.vsfa.v114v.jmlxlsb;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity3;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class JMLXLSB_SelectOrgActivity extends VSfaBaseActivity2 {

    /**
     * Intent extra key under which the chosen organization's ID is returned; callers read the
     * result with this same key.
     */
    public static final String RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID = "SelectedOrgID";
    protected BaseAdapterEx3<TreeNode> mAdapter;
    /**
     * Holds only leaf organizations under the current one; the current organization itself and any
     * intermediate nodes never enter it. Example: if the current org A has child B (no children)
     * and child C with child D, the list becomes [B, D].
     */
    protected final List<TreeNode> mOrgTreeNodeList = new ArrayList<TreeNode>();

    @Override
    protected void initData() {
        List<TreeNode> listOrganizationEntity = new SCM05_LesseeTreeEntity3.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(null);
        initData_findCurrentOrgNode(listOrganizationEntity,VSfaConfig.getLastLoginEntity().getOrgID());
    }

    /**
     * Recursive depth-first search that stops at the first node whose ID matches, flattening only
     * that node's subtree. If nothing matches, the list stays empty and the screen shows its empty
     * view. orgID must be non-null, since equals is called on it.
     */
    private boolean initData_findCurrentOrgNode(List<TreeNode> nodeList, String orgID) {
        for(TreeNode node : nodeList){
            if(orgID.equals(node.getID())){
                initData_flatTree(node.getChilds());
                return true;
            }
            // Descends only into nodes that have children; a true result from a subtree ends the
            // search at every level above it.
            if(!node.getChilds().isEmpty()){
                if(initData_findCurrentOrgNode(node.getChilds(),orgID))
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks the subtree depth-first, in child order, and appends leaves only; nodes with children
     * are replaced by their own leaves.
     */
    private void initData_flatTree(List<TreeNode> nodeList) {
        for(TreeNode node : nodeList){
            if(node.getChilds().isEmpty()){
                mOrgTreeNodeList.add(node);
            }else{
                initData_flatTree(node.getChilds());
            }
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.jml_xlsb_select_org);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMLXLSB_SelectOrgActivity.this.onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.info_choose_dealer));

        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-filters on every edit; mAdapter is assigned in the setAdapter call below, so
                // it already exists by the time the user can type.
                mAdapter.filter(s.toString());
            }
        });

        // Shown whenever the adapter has no rows, whether because no organization was found or
        // because the filter matched nothing.
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        getListView(android.R.id.list).setAdapter(mAdapter =new BaseAdapterEx3<TreeNode>(this,R.layout.jml_xlsb_select_org_item,mOrgTreeNodeList) {
            @Override
            public void convertView(ViewHolder viewHolder, TreeNode item) {
                viewHolder.getTextView(R.id.txvName).setText(item.getName());
            }

            @Override
            public List<TreeNode> performFiltering(List<TreeNode> list, CharSequence keyword,Object...filterArgs) {
                // A blank or whitespace-only keyword returns the unfiltered list, so clearing the
                // search box restores every row.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(keyword)){
                    return list;
                }
                // The keyword and the name are lowercased. An item matches by substring on its name,
                // or by the pinyin helper.
                String lowerKeyword = keyword.toString().toLowerCase();
                List<TreeNode> filterList = new ArrayList<TreeNode>();
                // 按名称或拼音匹配
                for(TreeNode item : list){
                  if(item.getName().toLowerCase().contains(lowerKeyword) || HanziToPinyinUtils.matchKeyWord2PinYin(item.getName(), lowerKeyword,item.getName().length())){
                  filterList.add(item);
                  }
                }
                return filterList;
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<TreeNode>(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TreeNode item) {
                Intent intent = new Intent();
                // The ID of the tapped row, which is the filtered item passed in by
                // OnItemClickListenerEx, is returned.
                intent.putExtra(RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID,item.getID());
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }
}
