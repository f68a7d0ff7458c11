/*
 * Shows the leaf organisations found below the logged-in user's organisation as a searchable list,
 * and returns the tapped one's ID as the activity result. initData loads the whole organisation
 * tree and searches it depth-first for the node whose ID equals the last login's OrgID. It then
 * flattens only that node's descendants into mOrgTreeNodeList, keeping leaves and dropping
 * intermediate nodes. initView hands that same list object to the adapter and wires a search box
 * that filters by substring or pinyin. Tapping a row puts its ID under
 * RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID, sets RESULT_OK and closes the screen.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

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
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class JMLXLSB_SelectOrgActivity extends VSfaBaseActivity2
{
    /**
     * Callers read the chosen organisation ID from the result Intent under this key.
     */
    public static final String RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID = "SelectedOrgID";
    protected BaseAdapterEx3<TreeNode> mAdapter;
    /**
     * Holds only leaf nodes below the current organisation and is the backing list of mAdapter.
     * Because it is final, the adapter keeps seeing whatever initData adds to it.
     */
    protected final List<TreeNode> mOrgTreeNodeList = new ArrayList<>();

    @Override
    protected void initData()
    {
        // Loads the organisation tree as a list of top-level nodes, then narrows it to the login's
        // organisation.
        List<TreeNode> orgTreeNodeList = new OrganizationTreeEntity2.Dao(VSfaApplication.getInstance()).getListOrganizationEntity(null);
        initData_findCurrentOrgNode(orgTreeNodeList, VSfaConfig.getLastLoginEntity().getOrgID());
    }

    /**
     * Depth-first search that stops at the first node whose ID matches. For example, in a tree
     * A→(B→(C, D)), E with orgId "B", it flattens [C, D] and returns true, and E is never visited.
     * The matched node itself is not added. A match with no children returns true but leaves the
     * list empty. No match returns false, and the list stays empty.
     */
    private boolean initData_findCurrentOrgNode(List<TreeNode> nodes,String orgId)
    {
        for (TreeNode node : nodes)
        {
            if(orgId.equals(node.getID())){
                initData_flatTree(node.getChilds());
                return true;
            }else if(!node.getChilds().isEmpty()){
                if(initData_findCurrentOrgNode(node.getChilds(), orgId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Appends leaves in tree order and recurses through inner nodes without listing them. For
     * example, children [X (leaf), Y→(Z)] add X and then Z.
     */
    private void initData_flatTree(List<TreeNode> nodes)
    {
        for (TreeNode node : nodes)
        {
            if(node.getChilds().isEmpty()){
                mOrgTreeNodeList.add(node);
            }else{
                initData_flatTree(node.getChilds());
            }
        }
    }

    @Override
    protected void initView()
    {
        setContentView(R.layout.jml_xlsb_select_org);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // The title reads "select dealer".
        getTextView(R.id.txvTitle).setText("选择经销商");

        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit re-filters the adapter with the full current text, not just the
                // changed part.
                mAdapter.filter(s.toString());
            }
        });
        // The empty view also appears when a filter leaves no matching rows.
        getListView(android.R.id.list).setEmptyView(getView(android.R.id.empty));

        getListView(android.R.id.list).setAdapter(mAdapter = new BaseAdapterEx3<TreeNode>(this,R.layout.jml_xlsb_select_org_item,mOrgTreeNodeList)
        {
            @Override
            public void convertView(ViewHolder viewHolder, TreeNode entity)
            {
                viewHolder.getTextView(R.id.txvName).setText(entity.getName());
            }

            @Override
            public List<TreeNode> performFiltering(List<TreeNode> list, CharSequence text, Object... args)
            {
                // A blank or whitespace-only keyword shows the complete list again.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(text))
                    return list;

                List<TreeNode> result = new ArrayList<>();

                // The keyword and the name are both lowercased, then matched either by
                // substring or by pinyin over its full length.
                String keyword = text.toString().toLowerCase();
                for (TreeNode entity : list)
                {
                    if (entity.getName().toLowerCase().contains(keyword) || HanziToPinyinUtils.matchKeyWord2PinYin(entity.getName(), keyword, entity.getName().length())) {
                        result.add(entity);
                    }
                }
                return result;
            }
        });
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<TreeNode>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TreeNode entity)
            {
                Intent intent = new Intent();
                // The tapped node's ID is the only value returned to the caller.
                intent.putExtra(RESULT_EXTRA_KEY_STR_SELECTED_ORG_ID, entity.getID());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }
}
