/*
 * Lets the user browse the organization tree held in the local database, move down it with a
 * breadcrumb bar, and queue organizations for offline download. initData picks the root node,
 * pruning deep levels under some build flags, and loads the IDs already downloaded; initView then
 * wires the list, the search box and the root download button, and seeds the breadcrumb list with
 * that root. The last breadcrumb entry is the node whose children the adapter shows. A download
 * saves the missing breadcrumb ancestors plus the chosen organization as rows, marks the ID as
 * downloaded, broadcasts the start and hands the ID to the download service; a deletion broadcast
 * removes the ID again.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity2;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.ITreeNodeEx;
import net.fentalio.vsfa.v031v.worktemplate.LocalBroadcast_WhenOnOrgHadDeleted;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

/**提供组织下载的碎片
 * */
public class ManagerSelectOrganizationDownFragment extends VSfaBaseFragment
{
    /**
     * Shared by every breadcrumb entry and separator; onCreateViewEx sets its gravity to
     * centre-vertical before any view is added with it.
     */
    private final LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

    /**
     * Breadcrumb path from the root to the node whose children are listed. initView puts the root
     * at index 0, and truncation keeps index 0, so later get(size - 1) calls always find an
     * element.
     */
    private final List<ITreeNode> mSelectedOrgNodeList = new ArrayList<>();
    private LayoutInflater mInflater;
    private InnerAdapter mInnerAdapter;
    private LinearLayout mSelectedOrgNameListLayout;

    /**
     * Set only by initData; when it stays null, onCreateViewEx returns no view and initView never
     * runs.
     */
    private ITreeNode mCurrentPersonRootOrgEntity = null;
    private ImageView imgDownloadRoot;
    //已经下载的所有组织ID(包括本地数据库中的和本次下载的组织)
    private Set<String> mHadDownloadOrgIDList = new HashSet<>();

    /**
     * Returns false after showing an error box when no root organization can be chosen. Otherwise
     * it fills the downloaded-ID set and registers the deletion listener. Under the three JML
     * build flags, the top-root option (default true) prunes the tree and takes the first non-null
     * top-level node as root; otherwise the DAO picks the current user's root.
     */
    private boolean initData()
    {
        SCM05_LesseeTreeEntity2.DAO dao = new SCM05_LesseeTreeEntity2.DAO(getActivity());
        List<SCM05_LesseeTreeEntity2> list = dao.getListOrganizationEntity();
        if(BuildConfig.IS_DEV_FOR_JMLMP ||
                BuildConfig.IS_DEV_FOR_JML ||
                BuildConfig.IS_DEV_FOR_JMLJXS )
        {
            // The template entity comes as JSON from the fragment arguments; with no arguments it
            // is null, and the dual-server branch is skipped.
            MS137_WorkTemplateEntity entity= getArguments() == null ? null : JsonUtils.fromJson(getArguments().getString
                    ("\u5f53\u524d\u5de5\u4f5c\u6a21\u7248Entity\u5bf9\u5e94\u7684JSON"), MS137_WorkTemplateEntity.class);
            if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao &&
                    VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() &&
                    entity != null &&
                    entity.IsCheXiaoMode())
            {
                //双服务器模式下的车销模式,不裁剪顶级组织机构
                mCurrentPersonRootOrgEntity = SCM05_LesseeTreeEntity2.DAO.getCurrentUserRootOrg(list);
            }else {
                if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("WorkType04OffLineShowTopRootOrg", true))
                {
                    // With the default level 4, every node at level 3 has its child list cleared,
                    // so nothing at level 4 or below can be browsed or downloaded.
                    int TopRootOrgLevel = CM01_LesseeCM.getIntOnlyFromMainServer("WorkType04OffLineRemoveUnnecessaryOrgLevel", 4);
                    initData_RemoveUnnecessaryOrg(list, TopRootOrgLevel);
                    // Takes the first non-null node of the pruned list. If the list is empty the
                    // root stays null and the error box follows; if every entry is null the loop
                    // leaves it null too.
                    for(ITreeNode iter:list)
                    {
                        mCurrentPersonRootOrgEntity = iter;
                        if(mCurrentPersonRootOrgEntity != null)
                        {
                            break;
                        }
                    }
                }else{
                    mCurrentPersonRootOrgEntity = SCM05_LesseeTreeEntity2.DAO.getCurrentUserRootOrg(list);
                }
            }
        }
        else
        {
            mCurrentPersonRootOrgEntity = SCM05_LesseeTreeEntity2.DAO.getCurrentUserRootOrg(list);
        }
        if(mCurrentPersonRootOrgEntity == null)
        {
            MessageUtils.showErrorMessageBox(getActivity(),
                    TextUtils.getString(R.string.h1059), TextUtils.getString(R.string.h1211), true);

            return false;
        }

        // Seeds the set from saved download rows, so organizations downloaded in earlier sessions
        // already show as not downloadable.
        mHadDownloadOrgIDList.addAll(ManagerDownOrganizationEntity.Dao.getHadDownloadOrgIdList());
        // A deletion broadcast removes the organization's ID and redraws the list and root button,
        // so that organization can be downloaded again; onDestroy unregisters it.
        LocalBroadcast_WhenOnOrgHadDeleted.register(this, new LocalBroadcast_WhenOnOrgHadDeleted.
                OnOrgHadDeletedListener()
        {
            @Override
            public void onOrgHadDeleted(@NonNull String orgID)
            {
                mHadDownloadOrgIDList.remove(orgID);
                mInnerAdapter.refresh();
                refreshImageDownRootEnable();
            }
        });
        return true;
    }

    /**
     * Walks the tree depth-first and clears the child list of every node at level TopRootOrgLevel
     * - 1, recursing into all other nodes. It mutates the DAO entities in place. A null or empty
     * list ends the recursion.
     */
    private void initData_RemoveUnnecessaryOrg(List<SCM05_LesseeTreeEntity2> list, int TopRootOrgLevel)
    {
        if (BuildConfig.IS_DEV_FOR_JMLMP ||
                BuildConfig.IS_DEV_FOR_JML ||
                BuildConfig.IS_DEV_FOR_JMLJXS )
        {
            if(list != null && list.size() != 0)
            {
                for(ITreeNode node:list)
                {
                    if(node.getLevel() == TopRootOrgLevel - 1)
                    {
                        if(node.getChilds() != null && node.getChilds().size() != 0)
                        {
                            node.getChilds().clear();
                        }
                    }else{
                        initData_RemoveUnnecessaryOrg(node.getChilds(), TopRootOrgLevel);
                    }
                }
            }
        }
    }

    /**
     * Must run after initData succeeds, because the adapter is built from the chosen root's
     * children.
     */
    private void initView(View view)
    {
        mSelectedOrgNameListLayout = (LinearLayout)view.findViewById(R.id.linearContain);
        imgDownloadRoot = (ImageView)view.findViewById(R.id.imgDownLoadRoot);
        if(BuildConfig.IS_DEV_FOR_JMLMP ||
                BuildConfig.IS_DEV_FOR_JML ||
                BuildConfig.IS_DEV_FOR_JMLJXS )
        {
            imgDownloadRoot.setVisibility(View.GONE);
        }
        imgDownloadRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Downloads the org at the end of the breadcrumb, i.e. the one whose children are
                // listed. It is refused with a toast when that org has grandchildren in
                // ms03_organization.
                ITreeNode itreeNode = mSelectedOrgNodeList.get(mSelectedOrgNodeList.size()-1);
                if(isTheNodeHadTooMuchChildLevel(itreeNode.getID().toString()))
                {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1131));
                    return;
                }
                String orgID = itreeNode.getID().toString();
                String orgName = itreeNode.getName().toString();
                // orgID equals the last breadcrumb ID here, so startDownLoadOrganization takes its
                // branch that deletes the node's descendants instead of adding a leaf row.
                startDownLoadOrganization(orgID, orgName);
                refreshImageDownRootEnable();
            }
        });

        final EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.setHint(TextUtils.getString(R.string.a1014));
        edtSearch.addTextChangedListener(new TextWatcher()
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
                String keyWord = s.toString().trim();
                // The trimmed text is passed on; an empty string makes performFiltering return the
                // full list.
                mInnerAdapter.filter(keyWord);

            } });
        view.findViewById(R.id.imgBtnOne).setVisibility(View.GONE);
        view.findViewById(R.id.imgBtnTwo).setVisibility(View.GONE);



        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The list first shows the root's children, not the root itself; the root appears only as
        // the first breadcrumb entry.
        listView.setAdapter(mInnerAdapter = new InnerAdapter(getContext(), mCurrentPersonRootOrgEntity.getChilds()));
        listView.setOnItemClickListener(new OnItemClickListenerEx<ITreeNode>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id,
                                    ITreeNode itreeNode)
            {
                // A node without children only shows a toast; the breadcrumb and the list stay as
                // they were.
                if(!showChildNodeList(itreeNode))
                {
                    return;
                }
                mSelectedOrgNodeList.add(itreeNode);
                refreshOrgNameNavigationBar();

            }
        });
        // Resets the breadcrumb to just the root and draws it, which also sets the root button's
        // state.
        mSelectedOrgNodeList.clear();
        mSelectedOrgNodeList.add(mCurrentPersonRootOrgEntity);
        refreshOrgNameNavigationBar();
    }

    /**
     * @param : orgID 需要判断的组织ID
     * 判断该组织的子组织下是否还有子组织(即下面至少有两级组织)
     * true:不允许下载
     * false:允许下载*/
    private boolean isTheNodeHadTooMuchChildLevel(String orgID)
    {
        // Counts non-deleted orgs whose parent is a non-deleted child of orgID, i.e. its
        // grandchildren. For example, A has child B and B has child C: the count is 1, so the
        // method returns true.
        String sql = "SELECT\n" +
                "\tcount(0)\n" +
                "FROM\n" +
                "\tms03_organization\n" +
                "WHERE\n" +
                "\tIsDelete = 0\n" +
                "AND ParentID IN (\n" +
                "\tSELECT\n" +
                "\t\tTID\n" +
                "\tFROM\n" +
                "\t\tms03_organization\n" +
                "\tWHERE\n" +
                "\t\tIsDelete = 0\n" +
                "\tAND ParentID = ?1\n" +
                ");";
        // A null or non-numeric result becomes 0, so the download is allowed.
        int lastLeaveNodeCount = Utils.obj2int(DBHelper.getStringByArgs(sql, new String[]{orgID}), 0);
        if(lastLeaveNodeCount > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Climbs from the node's parent through getParentNode and returns true at the first ancestor
     * in the downloaded set; the node's own ID is not checked. It returns false for a null node or
     * once the top is passed. Nodes must implement ITreeNodeEx for the cast.
     */
    private boolean isTheParentOrgIDHadDownload(ITreeNode node)
    {
        if(node == null)
        {
            return false;
        }
        ITreeNodeEx orgEntity = (ITreeNodeEx)node;
        ITreeNode nodeEx = orgEntity.getParentNode();
        if(nodeEx == null)
        {
            return false;
        }
        if(mHadDownloadOrgIDList.contains(String.valueOf(nodeEx.getID())))
        {
            return true;
        }else{
            return isTheParentOrgIDHadDownload(nodeEx);
        }
    }


    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Kept for building breadcrumb entries and separators later.
        mInflater = inflater;

        mLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // No view is returned when no root org was found; the error box from initData is already
        // showing.
        if(!initData())
        {
            return null;
        }
        View view = inflater.inflate(R.layout.manager_organization_fragment, container, false);

        initView(view);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Stops deletion broadcasts from reaching this fragment after it is destroyed.
        LocalBroadcast_WhenOnOrgHadDeleted.unregister(this);
        super.onDestroy();
    }

    /**
     * Disables the root button and clears its image when the current node is "FakeRootOrgId", is
     * already downloaded, or lies under a downloaded ancestor. When only the root is in the
     * breadcrumb and it has no children, the button is made visible even under the flags that hid
     * it in initView.
     */
    public void refreshImageDownRootEnable()
    {
        ITreeNode itreeNode = mSelectedOrgNodeList.get(mSelectedOrgNodeList.size()-1);
        String nodeID = String.valueOf(itreeNode.getID());
        boolean isHaveDownload = "FakeRootOrgId".equals(nodeID) ||
                mHadDownloadOrgIDList.contains(String.valueOf(itreeNode.getID())) ||
                isTheParentOrgIDHadDownload(itreeNode);
        imgDownloadRoot.setEnabled(!isHaveDownload);
        imgDownloadRoot.setImageResource(isHaveDownload ? 0 : R.drawable.ic_download_dark);
        if(mSelectedOrgNodeList.size() == 1)
        {
            if(itreeNode.getChilds() == null || itreeNode.getChilds().isEmpty())
            {
                imgDownloadRoot.setVisibility(View.VISIBLE);
            }
        }
    }


    private void refreshOrgNameNavigationBar()
    {
        // Rebuilds the whole bar on each change: a separator goes before every entry except the
        // first, and only the last entry gets the highlighted background.
        mSelectedOrgNameListLayout.removeAllViews();
        View view;
        for (int i = 0; i < mSelectedOrgNodeList.size(); i++)
        {
            if (i != 0)
            {
                mSelectedOrgNameListLayout.addView(mInflater.inflate(R.layout.work_org_ic, null, false), mLayoutParams);
            }
            view = createChildView(mSelectedOrgNodeList.get(i));
            mSelectedOrgNameListLayout.addView(view, mLayoutParams);
            if (i == mSelectedOrgNodeList.size() - 1)
            {
                view.setBackgroundResource(R.drawable.title_txv_white_solid_with_bottom_line_green);
            }
        }
        refreshImageDownRootEnable();
    }

    /**
     * The tag holds the node's breadcrumb index when the view is built. It stays correct because
     * every breadcrumb change rebuilds the bar. indexOf returns the first match.
     */
    private View createChildView(ITreeNode itreeNode)
    {
        View childView = mInflater.inflate(R.layout.work_manager_down_oragranzation_title_item, null, false);

        ((TextView) childView.findViewById(R.id.txvOrgName)).setText(itreeNode.getName());

        childView.setTag(mSelectedOrgNodeList.indexOf(itreeNode));
        childView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = (int) v.getTag();
                ITreeNode node = mSelectedOrgNodeList.get(index);

                // The entries after the clicked one are dropped even when the node has no children
                // and only the toast is shown, so the list keeps its old contents.
                showChildNodeList(node);

                mSelectedOrgNodeList.subList(index+1,mSelectedOrgNodeList.size()).clear();
                refreshOrgNameNavigationBar();
            }
        });

        return childView;
    }

    /**
     * Returns false with a toast on a null or empty child list, leaving the adapter unchanged;
     * otherwise it swaps the adapter's source list and redraws it.
     */
    private boolean showChildNodeList(ITreeNode node)
    {
        List<ITreeNode> childList = node.getChilds();
        if(childList == null || childList.isEmpty())
        {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1248));
            return false;
        }

        mInnerAdapter.setOriginalItems(childList);
        mInnerAdapter.refresh();
        return true;
    }

    /**
     * One row per child organization. Orgs that have children show an arrow and cannot be
     * downloaded; a leaf can be downloaded unless it or an ancestor is already in the downloaded
     * set.
     */
    public class InnerAdapter extends BaseAdapterEx2<ITreeNode>
    {

        public InnerAdapter(Context context, List<ITreeNode> list)
        {
            super(context, R.layout.manager_organization_item, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, ITreeNode item)
        {
            View view = convertView;
            TextView txvDownLoadTime = (TextView) view.findViewById(R.id.txvDownLoadTime);
            TextView textView = (TextView) view.findViewById(R.id.txvOrgName);
            textView.setText(item.getName());
            ImageView imgDownLoad = (ImageView) view.findViewById(R.id.imgDownLoad);

            //有子组织的,显示进入下一级的箭头,不可下载
            if(item.getChilds() != null && !item.getChilds().isEmpty())
            {
                imgDownLoad.setImageResource(R.drawable.ic_right_indicator);
                imgDownLoad.setEnabled(false);
            }
            //否则,如果已经在下载列表里的组织或者父ID已经在下载列表里的组织,都让它不可以下载
            else if(mHadDownloadOrgIDList.contains(String.valueOf(item.getID())) ||
                    isTheParentOrgIDHadDownload(item))
            {
                imgDownLoad.setImageResource(0);
                imgDownLoad.setEnabled(false);
            }
            //否则就让它可以下载
            else{
                imgDownLoad.setImageResource(R.drawable.ic_download_dark);
                imgDownLoad.setEnabled(true);
                // The click handler reads the node from the tag, so a reused row downloads the
                // item it currently shows.
                imgDownLoad.setTag(item);
                imgDownLoad.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ITreeNode node = (ITreeNode)view.getTag();
                        String orgID = node.getID().toString();
                        String orgName = node.getName().toString();
                        startDownLoadOrganization(orgID, orgName);
                    }
                });
            }
            //不显示下载时间
            txvDownLoadTime.setVisibility(View.GONE);
            return view;
        }

        @Override
        protected List<ITreeNode> performFiltering(List<ITreeNode> originalItems, CharSequence constraint, Object... filterArgs)
        {
            // A null or empty list, or an empty keyword, returns the source list as is. Otherwise
            // names are matched by case-sensitive substring, e.g. "North" keeps "North Branch" but
            // not "north".
            if (originalItems == null || originalItems.isEmpty() || TextUtils.isEmpty(constraint))
            {
                return originalItems;
            }
            List<ITreeNode> list = new ArrayList<>();
            for (ITreeNode it : originalItems)
            {
                if (it.getName().toString().contains(constraint))
                {
                    list.add(it);
                }
            }
            return list;
        }
    }

    /**
     * Saves a non-leaf row (IsLeafNode "0") for each breadcrumb node not yet downloaded or added,
     * with the previous breadcrumb as parent and none for the root. Then it saves the target as a
     * leaf with status "0" under the last breadcrumb. For breadcrumb [R, A] and leaf X, the rows
     * are R (no parent), A (parent R) and X (parent A).
     */
    public void startDownLoadOrganization(String orgID, String orgName)
    {
        ToastEx.showLong(TextUtils.getString(R.string.p1228));
        List<ManagerDownOrganizationEntity> list = new ArrayList<>();
        List<String> hadAddOrganizationIdList = new ArrayList<>();
        for (int i = 0; i < mSelectedOrgNodeList.size(); i++)
        {
            ITreeNode itreeNode = mSelectedOrgNodeList.get(i);
            if(itreeNode == null)
            {
                continue;
            }
            // Skips ancestors already downloaded, and the next check skips repeats, so each ID
            // gets at most one row per call.
            if(mHadDownloadOrgIDList.contains(itreeNode.getID().toString()))
            {
                continue;
            }
            if(hadAddOrganizationIdList.contains(itreeNode.getID().toString()))
            {
                continue;
            }
            ManagerDownOrganizationEntity entity = getBaseDownOrganizationEntity();
            entity.setTID(itreeNode.getID().toString());
            entity.setOrgName(itreeNode.getName().toString());
            entity.setIsLeafNode("0");
            //如果是开始第一级(也是最上级)的组织,不添加PID,让PID为Null即可
            if(i > 0)
            {
                ITreeNode parentOrgEntity = mSelectedOrgNodeList.get(i - 1);
                entity.setParentID(parentOrgEntity.getID().toString());
            }
            list.add(entity);
            hadAddOrganizationIdList.add(entity.getTID());

        }
        ManagerDownOrganizationEntity entity = getBaseDownOrganizationEntity();
        entity.setTID(orgID);
        entity.setOrgName(orgName);
        entity.setIsLeafNode("1");
        entity.setStatus("0");
        ITreeNode lastItreeNode = mSelectedOrgNodeList.get(mSelectedOrgNodeList.size()-1);
        entity.setParentID(lastItreeNode.getID().toString());
        // True only when the current breadcrumb node itself is downloaded (root button). No leaf
        // row is added; each descendant is deleted through the service with its parent's ID.
        if(entity.getTID().equals(entity.getParentID()))
        {
            //下载的是当前所在的组织本身时,先删除它下面所有的子组织
            List<ITreeNode> allChildNodeList = new ArrayList<>();
            getAllChildNode(allChildNodeList, lastItreeNode);
            for(ITreeNode node:allChildNodeList)
            {
                ITreeNodeEx nodeEx = (ITreeNodeEx)node;
                ITreeNode lastParentNode = nodeEx.getParentNode();
                ManagerDownOraganzationThreadService.
                        deleteOrg(node.getID().toString(),
                        lastParentNode == null ? null : lastParentNode.getID().toString());
            }
        }else{
            list.add(entity);
        }
        // Added before the refresh below so the row shows as already downloaded.
        mHadDownloadOrgIDList.add(entity.getTID());
        ManagerDownOrganizationEntity.Dao dao = new ManagerDownOrganizationEntity.Dao(getContext());
        dao.save(list);
        // The parent passed on is the last breadcrumb ID, which equals orgID itself when the
        // current node is downloaded.
        startDownloadOrganization(orgID, orgName, lastItreeNode.getID().toString());
        mInnerAdapter.refresh();
    }

    /**
     *@param: allChildNodeList 所有孩子节点的列表
     * */
    private void getAllChildNode(@NonNull List<ITreeNode> allChildNodeList, @Nullable ITreeNode itreeNode)
    {
        // Collects descendants depth-first in pre-order. For A with children B (child D) and C,
        // the list becomes B, D, C. A null node or a childless node adds nothing.
        if(itreeNode == null || itreeNode.getChilds() == null || itreeNode.getChilds().isEmpty())
        {
            return;
        }
        List<ITreeNode> childList = itreeNode.getChilds();
        for(ITreeNode child:childList)
        {
            allChildNodeList.add(child);
            getAllChildNode(allChildNodeList, child);
        }
    }


    /**
     * Every saved row starts as not deleted and gets the current inner-clock date as its download
     * time.
     */
    private ManagerDownOrganizationEntity getBaseDownOrganizationEntity()
    {
        ManagerDownOrganizationEntity entity = new ManagerDownOrganizationEntity();
        entity.setIsDelete("0");
        entity.setDownTime(VSfaInnerClock.getCurrentYMD3());
        return entity;
    }

    /**
     * Broadcasts the start on action "manager_down_organization_filter" with ID, name and status
     * "0", plus the parent ID when it is non-empty, then asks the thread service to download
     * orgID.
     */
    private void startDownloadOrganization(String orgID, String oraganName, String parentOrgID)
    {
        Intent intent = new Intent("manager_down_organization_filter");
        intent.putExtra("\u63a5\u53d7\u5230\u4e0b\u8f7d\u7684\u7ec4\u7ec7IDkey", orgID);
        if(!TextUtils.isEmpty(parentOrgID))
        {
            intent.putExtra("\u63a5\u53d7\u5230\u4e0b\u8f7d\u7684\u7ec4\u7ec7ID\u7684\u7236key", parentOrgID);
        }
        intent.putExtra("\u5f53\u524d\u4e0b\u8f7d\u7ec4\u7ec7\u7684\u72b6\u6001key", "0");
        intent.putExtra("\u63a5\u53d7\u5230\u4e0b\u8f7d\u7684\u7ec4\u7ec7\u540d\u79f0key", oraganName);
        LocalBroadcastUtils.sendBroadcast(intent);
        ManagerDownOraganzationThreadService.startDownloadOraganization(getActivity(), orgID);
    }
}
