/*
 * Lets the user pick the person a work-with visit belongs to from an organization tree rooted at
 * the logged-in user's organization, along with an only-plan checkbox, and writes both into the
 * InterfaceDownCustomer4WorkType05 singleton on save. onCreateViewEx loads the previous choice
 * through initData and enables the controls only when the person count query finds more than one
 * enabled person. The first tap on the selector runs getListPersonOrganization, which in a
 * background task finds the login organization with findChildNode2, copies its subtree with
 * deepCopyNode, then prunes it and fills it with people through addPerson. The result builds a
 * TreePopupWindow that later taps reuse. Tree clicks update the selected ID and name fields, which
 * btnSave stores before finishing the activity with RESULT_OK.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity2;
import net.fentalio.vsfa.v003v.component.BasePopupWindow4Tree;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;

/**
 * 跟访人员设置页功能
 * 指定所属人
 */
public class WorkWithPersonSettingSelectBelongFragment extends VSfaBaseFragment implements View.OnClickListener {
    /**
     * Built on the first selector tap and reused afterwards, so the tree is read from the database
     * at most once per fragment instance.
     */
    private TreePopupWindow<SCM05_LesseeTreeEntity2> mOrganizationPersonTree;
    private TextView spnBelonPerson;
    /**
     * Filled from the singleton in initData and replaced on each tree click; written back
     * unchanged on save.
     */
    private String mSelectOrganizationPersonId;//选择的所属人ID
    private String mSelectOrganizationPersonName;//选择的所属人Name
    private CheckBox chkSaveVisit;


    /**
     * Recursively copies a node and all its descendants into new SCM05_LesseeTreeEntity2 objects.
     * The copy gets the passed level and each child gets level + 1, so a root copied at 0 yields
     * children at 1 and grandchildren at 2. Only ID, name and children are carried over, with the
     * name passed through valueOfNoNull. The source tree is left untouched, so addPerson prunes
     * and extends only the copy.
     */
    private ITreeNode deepCopyNode(ITreeNode treeNode, int level) {
        ITreeNode newNode = new SCM05_LesseeTreeEntity2();
        newNode.setLevel(level);
        newNode.setID((String) treeNode.getID());
        newNode.setName(TextUtils.valueOfNoNull(treeNode.getName()));
        // A null or empty child list leaves the copy without children rather than attaching an
        // empty list.
        if (treeNode.getChilds() != null && treeNode.getChilds().size() != 0) {
            List<ITreeNode> childList = new ArrayList<>(treeNode.getChilds().size());
            for (ITreeNode child : treeNode.getChilds()) {
                childList.add(deepCopyNode(child, level + 1));
            }
            newNode.addChilds(childList);
        }
        return newNode;
    }

    /**
     * Depth-first, pre-order search for the first node whose ID equals the last login's
     * organization ID. A matching parent wins over its descendants, and null is returned when
     * nothing in the subtree matches.
     */
    private ITreeNode findChildNode2(ITreeNode treeNode) {
        if (treeNode.getID().equals(VSfaConfig.getLastLoginEntity().getOrgID())) {
            return treeNode;
        }
        if (treeNode.getChilds() != null && treeNode.getChilds().size() != 0) {
            for (ITreeNode child : treeNode.getChilds()) {
                ITreeNode foundNode = findChildNode2(child);
                if (foundNode != null) {
                    return foundNode;
                }
            }
        }

        return null;
    }

    /**
     * 封装功能：获取所属人树型结构并显示供选择
     */
    @SuppressLint("StaticFieldLeak")
    private void getListPersonOrganization(final Runnable1<List<SCM05_LesseeTreeEntity2>> onCompleted) {
        // The dialog cannot be cancelled, so the user waits on it until onPostExecute dismisses
        // it.
        final ProgressDialog mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(TextUtils.getString(R.string.xlistview_header_hint_loading));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
        new AsyncTask<Void, Void, List<SCM05_LesseeTreeEntity2>>() {
            @Override
            protected List<SCM05_LesseeTreeEntity2> doInBackground(Void... params) {
                SCM05_LesseeTreeEntity2.DAO organizationDAO = new SCM05_LesseeTreeEntity2.DAO(getContext());
                List<SCM05_LesseeTreeEntity2> organizationList = organizationDAO.getListOrganizationEntity();

                // With the roots reversed, the last root from the DAO is searched first, and the
                // first root containing the login organization decides which node is used.
                Collections.reverse(organizationList);
                ITreeNode findNode = null;
                for (ITreeNode organization : organizationList) {
                    findNode = findChildNode2(organization);
                    if (findNode != null) {
                        break;
                    }
                }

                ArrayList<SCM05_LesseeTreeEntity2> data = new ArrayList<>();
                // When the login organization is not found, the list stays empty and the popup
                // gets no nodes.
                if (findNode != null) {
                    // The found node becomes level 0 in a fresh copy, so levels in the popup count
                    // from the login organization rather than from the original root.
                    findNode = deepCopyNode(findNode, 0);
                    addPerson(findNode);

                    // The root is offered only when it still has at least one child after pruning;
                    // otherwise the popup list is empty.
                    if (findNode.getChilds() != null && findNode.getChilds().size() != 0) {
                        data.add((SCM05_LesseeTreeEntity2) findNode);
                    }
                }

                Collections.reverse(data);
                return data;
            }

            @Override
            protected void onPostExecute(List<SCM05_LesseeTreeEntity2> mListPersonOrganization) {
                // onPostExecute runs on the UI thread, so the dialog can be dismissed and the
                // callback can build and show the popup here.
                mProgressDialog.dismiss();
                onCompleted.run(mListPersonOrganization);
            }
        }.execute();

    }

    /**
     * Post-order walk: it processes every child first, then drops children left with no children
     * of their own, then attaches this node's people one level below it. Example: org A (level 0)
     * has sub-orgs B and C, and only C has person P. C gets P at level 2, B ends up empty and is
     * removed, then A's own people are added at level 1.
     */
    private void addPerson(ITreeNode treeNode) {
        if (treeNode.getChilds() != null && treeNode.getChilds().size() > 0) {
            //遍历所有子节点
            List<ITreeNode> removeList = new ArrayList<>();
            // The recursion must finish first, because a child's emptiness is only known after its
            // own people have been attached.
            for (ITreeNode treeNode1 : treeNode.getChilds()) {
                addPerson(treeNode1);
                if (treeNode1.getChilds() == null || treeNode1.getChilds().size() == 0) {
                    removeList.add(treeNode1);
                }
            }
            // Removals are collected and done after the loop so the child list is not changed
            // while it is being iterated.
            for (ITreeNode treeNode1 : removeList) {
                treeNode.getChilds().remove(treeNode1);
            }
        }

        //读取此节点下人员
        SCM05_LesseeTreeEntity2.DAO organizationDAO = new SCM05_LesseeTreeEntity2.DAO(getContext());
        // People are attached only after pruning; if they were added earlier, this node's own
        // person leaves would have no children and would be removed.
        List<SCM05_LesseeTreeEntity2> personList = organizationDAO.getListPerson(String.valueOf(treeNode.getID()));
        // Each person sits one level below its organization; under a level-1 org they get level 2.
        for (SCM05_LesseeTreeEntity2 tinySeriesEntityTreeEntity : personList) {
            tinySeriesEntityTreeEntity.setLevel(treeNode.getLevel() + 1);
        }
        treeNode.addChilds(personList);
    }

    //界面初始化
    private void initData() {
        // The name is read only when a non-blank ID exists, so a stored name without an ID leaves
        // the selector text unset.
        mSelectOrganizationPersonId = InterfaceDownCustomer4WorkType05.getInstance().getSelectPersonId();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mSelectOrganizationPersonId)) {
            mSelectOrganizationPersonName = InterfaceDownCustomer4WorkType05.getInstance().getSelectPersonName();
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.work_with_person_select_belong, container, false);

        // Must run before the selector text is set below, since it fills the field that text comes
        // from.
        initData();
        //按钮事件
        getView(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(this));
        getView(R.id.layoutShowCheck).setOnClickListener(new OnNoRepeatClickListener(this));

        //所属人
        spnBelonPerson = (TextView) getView(R.id.spnBelonPerson);
        spnBelonPerson.setOnClickListener(new OnNoRepeatClickListener(this));
        spnBelonPerson.setText(mSelectOrganizationPersonName);

        //只是计划显示
        chkSaveVisit = ((CheckBox) getView(R.id.chkSaveVisit));
        chkSaveVisit.setChecked(InterfaceDownCustomer4WorkType05.getInstance().getIsOnlyPlan());

        // Counts distinct enabled, non-deleted people that have a non-deleted organization link.
        String sql = "SELECT COUNT(distinct p.TID)" +
                "FROM MS02_Person p\n" +
                "         INNER JOIN RS01_Person_Org_MAIN_VIEW po\n" +
                "                    on po.IsDelete = 0\n" +
                "                        and po.PersonID = p.TID\n" +
                "where p.IsDelete = 0\n" +
                "  AND p.IsEnabled = 1";
        // Controls are enabled only when that count is greater than one. With a count of 0 or 1,
        // saving is disabled and the button shows the z6077 text instead of the save label.
        boolean hasPerson = DBHelper.getIntByArgs(sql, new String[0])>1;
        getTextView(R.id.btnSave).setEnabled(hasPerson);
        getTextView(R.id.btnSave).setText(TextUtils.getString(hasPerson ? R.string.label_save : R.string.z6077));
        spnBelonPerson.setEnabled(hasPerson);
        chkSaveVisit.setEnabled(hasPerson);

        return mRootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        //在当前界面选择所属人
        if (id == R.id.spnBelonPerson) {
            // After the first load the cached popup is shown again without a reload, so later
            // database changes are not reflected in it.
            if (mOrganizationPersonTree != null) {
                mOrganizationPersonTree.showAsDropDown(spnBelonPerson);
            } else {
                getListPersonOrganization(new Runnable1<List<SCM05_LesseeTreeEntity2>>() {
                    @Override
                    public void run(List<SCM05_LesseeTreeEntity2> v) {
                        mOrganizationPersonTree = new TreePopupWindow<SCM05_LesseeTreeEntity2>(getContext(), v);
                        // Clicks are limited to leaves. After pruning, these can only be entries
                        // added by getListPerson, because every organization node kept in the copy
                        // has children.
                        mOrganizationPersonTree.setClickMode(BasePopupWindow4Tree.ClickMode.LeafNodeOnly);
                        mOrganizationPersonTree.setOnTreeNodeClickListener(new BasePopupWindow4Tree.OnTreeNodeClickListener<SCM05_LesseeTreeEntity2>() {
                            @Override
                            public void onTreeNodeClick(SCM05_LesseeTreeEntity2 data) {
                                spnBelonPerson.setText(data.getName());
                                mSelectOrganizationPersonName = data.getName().toString();
                                // The stored ID comes from getTID, not getID; getID only decides
                                // whether the tag is cleared or set to NodeUtils.getAllId.
                                mSelectOrganizationPersonId = data.getTID();
                                if (data.getID() == null) {
                                    spnBelonPerson.setTag(null);
                                } else {
                                    spnBelonPerson.setTag(ITreeNode.NodeUtils.getAllId(data));
                                }
                            }
                        });
                        mOrganizationPersonTree.showAsDropDown(spnBelonPerson);
                    }
                });
            }

        } else if (id == R.id.layoutShowCheck) {
            // Lets a tap anywhere on the row flip the checkbox.
            chkSaveVisit.setChecked(!chkSaveVisit.isChecked());

        } else if (id == R.id.btnSave) {//保存
            // An empty selector shows the p1253 message and keeps the page open without writing
            // anything.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(spnBelonPerson)) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1253));
                return;
            }
            // Only these three values are written, then the activity reports RESULT_OK and closes.
            InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonId(mSelectOrganizationPersonId);
            InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonName(mSelectOrganizationPersonName);
            InterfaceDownCustomer4WorkType05.getInstance().setIsOnlyPlan(chkSaveVisit.isChecked());
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
