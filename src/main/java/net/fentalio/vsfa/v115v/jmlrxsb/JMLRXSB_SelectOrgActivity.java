/*
 * Builds a flat, searchable list of the organizations that sit at the bottom of the login user's
 * branch of the organization tree, and returns the one the user taps. initData loads the tree and
 * searches it depth-first for the node whose ID equals the last login's OrgID. It then appends
 * every leaf beneath that node to mOrgTreeNodeList. initView wraps that same list in an adapter,
 * filters it on each search-box edit, and returns the tapped row's ID as the activity result.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.app.Activity;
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

/**
 * 选择当前登录用户所属机构下的末级机构，并通过结果返回所选机构ID。
 */
public class JMLRXSB_SelectOrgActivity extends VSfaBaseActivity2 {

    /**
     * Extra key under which the chosen organization's ID is put into the result intent; the caller
     * must read it with this same key.
     */
    public static final String RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID = "SelectedOrgID";

    /**
     * Holds only leaf nodes below the login organization. The list object is final because the
     * adapter keeps a reference to it, so it must be filled in place rather than replaced.
     */
    protected final List<TreeNode> mOrgTreeNodeList = new ArrayList<TreeNode>();
    protected BaseAdapterEx3<TreeNode> mAdapter;

    @Override
    protected void initData() {
        // The DAO returns the top-level nodes of the organization tree, and the search walks down
        // from them.
        List<TreeNode> orgTreeNodes = new SCM05_LesseeTreeEntity3.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(null);
        initData_findCurrentOrgNode(orgTreeNodes, VSfaConfig.getLastLoginEntity().getOrgID());
    }
    /**
     * Returns true as soon as a match is found, so each caller up the recursion stops at once and
     * only the first match in depth-first order is used. Example: for roots A(children B(C, D))
     * and E with target B, A does not match and its children are searched; B matches, C and D are
     * added, and E is never visited.
     */
    private boolean initData_findCurrentOrgNode(List<TreeNode> treeNodes, String targetOrgId){
        for (TreeNode orgEntity :treeNodes) {
            if (targetOrgId.equals(orgEntity.getID())) {
                //找到登录用户属于的机构，并开始遍历查找所有子机构
                initData_flatTree(orgEntity.getChilds());
                return true;
            } else if(!orgEntity.getChilds().isEmpty()) {
                if (initData_findCurrentOrgNode(orgEntity.getChilds(), targetOrgId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds leaves only; nodes with children are replaced by their leaves, in depth-first order.
     * Example: for children C (a leaf) and F(children G, H), the list becomes C, G, H. If the
     * login node itself has no children, nothing is added and the empty view shows.
     */
    private void initData_flatTree(List<TreeNode> orgEntities){
        for(TreeNode orgEntity : orgEntities){
            if(orgEntity.getChilds().isEmpty()) {
                mOrgTreeNodeList.add(orgEntity);
            } else {
                initData_flatTree(orgEntity.getChilds());
            }
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.jml_rxsb_select_org);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to onBackPressed, so the activity closes without a result, just as
                // with the system back key.
                onBackPressed();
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
                // Refilters on the whole current text after every edit, not just on the changed
                // characters.
                mAdapter.filter(s.toString());
            }
        });
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));
        // mAdapter is assigned inside this call, after the search watcher that uses it has been
        // registered.
        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<TreeNode>(this, R.layout.jml_rxsb_select_org_item, mOrgTreeNodeList) {

            @Override
            public void convertView(ViewHolder viewHolder, TreeNode item) {
                viewHolder.getTextView(R.id.txvName).setText(item.getName());
            }

            @Override
            public List<TreeNode> performFiltering(List<TreeNode> listDataToFilter, CharSequence constraint, Object... filterArgs) {
                // A blank or whitespace-only query returns the unfiltered list, so clearing the
                // box shows every item again.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint)) {
                    return listDataToFilter;
                }
                ArrayList<TreeNode> result = new ArrayList<TreeNode>();
                // The query is lowercased once here; the name is lowercased for each item, so "ab"
                // matches a name such as "Abc".
                String query = constraint.toString().toLowerCase();
                for (TreeNode item : listDataToFilter) {
                    // An item is kept when its lowercased name contains the lowercased query, or
                    // when the query matches the name's pinyin.
                    if(item.getName().toLowerCase().contains(query) || HanziToPinyinUtils.matchKeyWord2PinYin(item.getName(), query, item.getName().length())){
                        // Matching items keep their original order.
                        result.add(item);
                    }
                }
                return result;
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<TreeNode>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TreeNode data) {
                Intent singleItemIntent = new Intent();
                singleItemIntent.putExtra(RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID, data.getID());
                setResult(Activity.RESULT_OK, singleItemIntent);
                // finish follows setResult immediately, so the caller receives RESULT_OK and the
                // ID in its result callback.
                finish();
            }
        });
    }
}
