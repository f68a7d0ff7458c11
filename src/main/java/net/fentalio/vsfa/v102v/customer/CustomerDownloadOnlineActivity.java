/*
 * Online customer search screen with two mutually exclusive filter modes chosen by a radio group:
 * the first enables the customer name and search radius, the second enables a subordinate person
 * and the plan-only checkbox. onCreate builds the widgets, loads organization and region trees
 * from local data, builds a person tree rooted at the logged-in user's organization, and starts a
 * location request whose result supplies the search coordinates. On search, downloadCustomer sends
 * only the filters whose widgets are enabled. When the helper reports back, it stores the customer
 * list in the shared InterfaceDownCustomer instance and finishes the activity with RESULT_OK.
 */
package net.fentalio.vsfa.v102v.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.gps.BaiduLocation;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;

//终端搜索
public class CustomerDownloadOnlineActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener, RadioGroup.OnCheckedChangeListener {
    private EditTextEx2 txvCustomerName;
    private TextView spnOrganization;
    private TextView spnStateRegion;
    /**
     * Its enabled state decides whether coordinates and radius go into the search; onClick also
     * uses it to open the radius dialog.
     */
    private TextView spnLocationRadio;
    /**
     * Shows the chosen subordinate; in the second mode the search is refused while its text is
     * empty or only whitespace.
     */
    private TextView spnBelonPerson;
    private TextView txvCurrentLoaction;
    /**
     * Read on search to tell which mode is active.
     */
    private RadioButton second_rb;
    /**
     * This layout and secondGroupLay swap checked and unchecked backgrounds when the mode changes.
     */
    private LinearLayout firstGroupLay;
    private LinearLayout secondGroupLay;
    /**
     * Counts toward the search only while enabled, which happens only in the second mode.
     */
    private CheckBox chkSaveVisit;

    /**
     * Started in onCreate and closed in onDestroy.
     */
    private BaiduLocation mBaiduLocation;
    /**
     * This field and mLanitude stay 0.0 until a non-null location arrives.
     */
    private double mLongitude;
    private double mLanitude;

    //选择的搜索半径
    private KeyValueEntity selectRadius;
    //公司树形视图
    private TreeDialog mOrganizationTree;
    //搜索半径的集合
    private final LinkedList<KeyValueEntity> mLists = new LinkedList<>();
    //地区树形视图
    private TreeDialog mStateRegionTree;
    //选择的组织
    private String mSelectOrganizationId;
    //选择的地区
    private String mSelectStateRegionId;
    //选择的距离半径
    private int mSelectDistance;
    //组织下所属人员的树形视图
    private TreeDialog mOrganizationPersonTree;
    //组织下所属人员的集合
    private List<TreeNode> mListPersonOrganization = new ArrayList<>();
    //公司集合数据源
    private List<TreeNode> mListOrganization;
    //地区集合数据源
    private List<TreeNode> mListStateRegion;
    //选择的组织下所属人员的ID
    private String mSelectOrganizationPersonId;

    //遍历当前业务员所属组织下面人员的树(如果没有人则不加入树)
    private void addPerson(TreeNode node) {
        //如果不是叶子节点
        if (node.getChilds().size() > 0) {
            // Children are recursed first, so each child already has its own persons attached
            // before the leaf test. A child still without children has no persons anywhere below
            // it and is pruned. Removals are collected and applied after the loop so the list is
            // not changed while it is being iterated.
            List<TreeNode> removeTreeNodes = new ArrayList<>();
            for (TreeNode childNode : node.getChilds()) {
                addPerson(childNode);
                //子节点为叶子节点
                if (childNode.getChilds().size() == 0) {
                    removeTreeNodes.add(childNode);
                }

            }
            for (TreeNode removeNode : removeTreeNodes) {
                node.getChilds().remove(removeNode);
            }
        }
        // Persons are attached after the pruning loop, so they are never pruned at this level.
        // Example: org A has child B (no persons, no children) and child C (one person P); B is
        // removed, C keeps P, and A keeps C plus A's own persons.
        List<TreeNode> personList = new ArrayList<>();
        OrganizationTreeEntity.Dao OrganizationTreeDao = new OrganizationTreeEntity.Dao(this);
        List<KeyValueEntity> strings = OrganizationTreeDao.getListPerson(node.getID());
        for (KeyValueEntity i : strings) {
            TreeNode t = new TreeNode();
            t.setID(i.getKey());
            t.setName(i.getValue());
            t.setLevel(node.getLevel() + 1);
            // A non-null tag is what makes the click handler store TreeNode.getAllId for a person.
            t.setTag(i);
            personList.add(t);
        }
        //添加到自己的子节点
        node.addChilds(personList);
    }

    //联网下载数据
    public void downloadCustomer() {
        // Filters tied to disabled widgets are sent as "", 0 or false, so only the active mode's
        // filters apply. Organization and region are always sent and stay null until picked.
        CustomerDownloadOnlineHelper.DownloadParameter downloadParameter = new CustomerDownloadOnlineHelper.DownloadParameter();
        downloadParameter.CustomerName = txvCustomerName.isEnabled() ? txvCustomerName.getText().toString() : "";
        downloadParameter.OrgID = mSelectOrganizationId;
        downloadParameter.StateID = mSelectStateRegionId;
        // If no location arrived, 0 coordinates are sent even in radius mode.
        downloadParameter.Latitude = spnLocationRadio.isEnabled() ? mLanitude : 0;
        downloadParameter.Longitude = spnLocationRadio.isEnabled() ? mLongitude : 0;
        downloadParameter.DistanceRange = spnLocationRadio.isEnabled() ? mSelectDistance : 0;
        downloadParameter.PersonID = spnBelonPerson.isEnabled() ? mSelectOrganizationPersonId : "";
        downloadParameter.IsOnlyPlan = chkSaveVisit.isEnabled() && chkSaveVisit.isChecked();
        downloadParameter.UrlNewActionName = "BaseData.Customer.SearchNew";
        CustomerDownloadOnlineHelper helper = new CustomerDownloadOnlineHelper(this, new CustomerDownloadOnlineHelper.OnCustomerDownloadFinishedListener() {
            @Override
            public void onCustomerDownloadFinished(@Nullable List<CustomerEntity> customerList) {
                // The list may be null; it is still stored, and the toast counts null as 0.
                InterfaceDownCustomer.getInstance().setDownloadedCustomers(customerList);
                ToastEx.makeTextAndShowLong("搜索完毕，下载终端" + (customerList == null ? 0 : customerList.size()) + "家");
                // Returns the intent that started this screen as the result.
                CustomerDownloadOnlineActivity.this.setResult(RESULT_OK, CustomerDownloadOnlineActivity.this.getIntent());
                CustomerDownloadOnlineActivity.this.finish();
            }
        });
        helper.dowload(downloadParameter);
    }

    //寻找自己云点老板树
    @Nullable
    private TreeNode getCurrentPersonRootOrganizationTreeNode(@NonNull List<TreeNode> treeNodes) {
        // Depth-first pre-order search; returns the first node whose ID equals the last login's
        // organization ID, or null if no node matches.
        for (TreeNode treeNode : treeNodes) {
            if (treeNode.getID().equals(VSfaConfig.getLastLoginEntity().getOrgID())) {
                return treeNode;
            }
            if (treeNode.getChilds().size() > 0) {
                TreeNode resultTemp = getCurrentPersonRootOrganizationTreeNode(treeNode.getChilds());
                if (resultTemp != null) {
                    return resultTemp;
                }
            }
        }
        return null;
    }

    //搜索半径集合
    private LinkedList<KeyValueEntity> getlistRadio() {
        // Filled only on first use, so the same instances are reused and the dialog can match
        // selectRadius. A value string becomes mSelectDistance, for example "1000" gives 1000.
        if (mLists.isEmpty()) {
            mLists.add(new KeyValueEntity("1", "100"));
            mLists.add(new KeyValueEntity("2", "300"));
            mLists.add(new KeyValueEntity("3", "500"));
            mLists.add(new KeyValueEntity("4", "1000"));
            mLists.add(new KeyValueEntity("5", "2000"));
        }
        return mLists;
    }

    private void initData() {
        //获取公司数据
        OrganizationTreeEntity.Dao mOrganization = new OrganizationTreeEntity.Dao(this);
        // Source data for the organization dialog, used as loaded.
        mListOrganization = mOrganization.getListOrganizationEntity(null);
        StateRegionTreeEntity.Dao mStateRegion = new StateRegionTreeEntity.Dao(this);
        mListStateRegion = mStateRegion.getListStateRegionEntity(null);

        //获取人员数据
        OrganizationTreeEntity.Dao organizationTreeDao = new OrganizationTreeEntity.Dao(this);
        // The person tree is built from the result of this separate call rather than from
        // mListOrganization.
        List<TreeNode> organizationList = organizationTreeDao.getListOrganizationEntity(null);
        TreeNode treeNode = getCurrentPersonRootOrganizationTreeNode(organizationList);
        if (treeNode != null) {
            addPerson(treeNode);
            if (treeNode.getChilds().size() == 0) {//如果云点老板下面没有子结点，那么就不加进去
            } else {
                // Clearing the parent lets the found node appear as a top-level root in the person
                // dialog. If no node matched, or nothing was left under it,
                // mListPersonOrganization stays empty.
                treeNode.setParent(null);
                mListPersonOrganization.add(treeNode);
            }
        }
    }

    private void initWight() {
        findViewById(R.id.btnLeft).setOnClickListener(this);
        ((TextView) findViewById(R.id.txvTitle)).setText("终端搜索");
        Button button = (Button) findViewById(R.id.btnRight);
        button.setText("搜索");
        button.setOnClickListener(this);

        txvCustomerName = (EditTextEx2) findViewById(R.id.txvCustomerName);
        txvCustomerName.setSpecialSymbolFilter(true);
        spnOrganization = (TextView) findViewById(R.id.spnOrganization);
        spnStateRegion = (TextView) findViewById(R.id.spnStateRegion);
        spnLocationRadio = (TextView) findViewById(R.id.spnLocationRadio);
        spnBelonPerson = (TextView) findViewById(R.id.spnBelonPerson);
        txvCurrentLoaction = (TextView) findViewById(R.id.txvCurrentLoaction);
        txvCurrentLoaction.setText("当前坐标:");
        // onCheckedChanged handles the mode switch.
        RadioGroup groupLay = (RadioGroup) findViewById(R.id.groupLay);
        second_rb = (RadioButton) groupLay.findViewById(R.id.secondRb);
        groupLay.setOnCheckedChangeListener(this);
        chkSaveVisit = (CheckBox) findViewById(R.id.chkSaveVisit);
        firstGroupLay = (LinearLayout) findViewById(R.id.firstGroupLay);
        secondGroupLay = (LinearLayout) findViewById(R.id.secondGroupLay);

        spnOrganization.setOnClickListener(this);
        spnStateRegion.setOnClickListener(this);
        spnLocationRadio.setOnClickListener(this);
        spnBelonPerson.setOnClickListener(this);

        // Starts in the first mode: name and radius enabled, person and checkbox disabled.
        setFirstLayoutWightEnable(true);
        setSeconedWightEnable(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Enabled states must follow the mode because downloadCustomer decides which filters to
        // send from isEnabled.
        switch (checkedId) {
            case R.id.firstRb:
                setFirstLayoutWightEnable(true);
                firstGroupLay.setBackgroundResource(R.drawable.work_radio_checked);
                // Padding is set after the background change, since setting a background can
                // replace a view's padding.
                firstGroupLay.setPadding(3, 3, 3, 3);
                secondGroupLay.setBackgroundResource(R.drawable.work_radio_unchecked);
                setSeconedWightEnable(false);
                break;
            case R.id.secondRb:
                setSeconedWightEnable(true);
                firstGroupLay.setBackgroundResource(R.drawable.work_radio_unchecked);
                secondGroupLay.setBackgroundResource(R.drawable.work_radio_checked);
                secondGroupLay.setPadding(3, 3, 3, 3);
                setFirstLayoutWightEnable(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                // Only the second mode has a required field; the first mode may search with every
                // filter empty.
                if (second_rb.isChecked() && TextUtils.isEmptyOrOnlyWhiteSpace(spnBelonPerson)) {
                    ToastEx.makeTextAndShowLong("必须选择下属员工");
                } else {
                    downloadCustomer();
                }
                break;
            case R.id.spnOrganization://公司
                // Tree dialogs are created on first tap and then reused, so each keeps the list it
                // was given at creation.
                if (mOrganizationTree == null) {
                    mOrganizationTree = new TreeDialog(this, "", mListOrganization, new TreeDialog.OnTreeNodeClickListener() {
                        @Override
                        public void onTreeNodeClick(TreeNode treeNode) {
                            TextView textView = spnOrganization;
                            textView.setText(treeNode.getName());
                            mSelectOrganizationId = treeNode.getID();
                            // Nodes without a tag leave the view tag null; tagged nodes store the
                            // id list from TreeNode.getAllId.
                            if (treeNode.getTag() == null) {
                                textView.setTag(null);
                            } else {
                                textView.setTag(TreeNode.getAllId(treeNode));
                            }
                        }
                    });
                }
                mOrganizationTree.show();
                break;
            case R.id.spnStateRegion://地区
                if (mStateRegionTree == null) {
                    mStateRegionTree = new StateRegionTreeEntity.TreeDialog4StateRegion(this, "", mListStateRegion, new TreeDialog.OnTreeNodeClickListener() {
                        @Override
                        public void onTreeNodeClick(TreeNode treeNode) {
                            TextView textView = spnStateRegion;
                            textView.setText(treeNode.getName());
                            mSelectStateRegionId = treeNode.getID();
                            if (treeNode.getTag() == null) {
                                textView.setTag(null);
                            } else {
                                textView.setTag(TreeNode.getAllId(treeNode));
                            }
                        }
                    });
                }
                mStateRegionTree.show();
                break;
            case R.id.spnLocationRadio://半径
                // Unlike the trees, this dialog is built on every tap, with selectRadius
                // preselected.
                MessageUtils.showSingleChoiceListDialog(this, getString(R.string.text_label_SearcRadius), getlistRadio(), selectRadius, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {

                    @Override
                    public boolean equals(@NonNull KeyValueEntity itemA, @NonNull KeyValueEntity itemB) {
                        // Items match when both key and value match, with valueOfNoNull applied to
                        // each side first.
                        return TextUtils.valueOfNoNull(itemA.getKey()).equals(TextUtils.valueOfNoNull(itemB.getKey()))
                                && TextUtils.valueOfNoNull(itemA.getValue()).equals(TextUtils.valueOfNoNull(itemB.getValue()));
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity data) {
                        selectRadius = data;
                        // A null selection leaves the previous distance and text unchanged.
                        if (null != selectRadius) {
                            // A value that cannot be read as a number gives 0.
                            mSelectDistance = Utils.obj2int(selectRadius.getValue(), 0);
                            spnLocationRadio.setText(String.valueOf(mSelectDistance));
                        }
                    }
                });
                break;
            case R.id.spnBelonPerson://员工
                if (mOrganizationPersonTree == null) {
                    // The list may be empty if initData found no matching organization or no
                    // persons.
                    mOrganizationPersonTree = new TreeDialog(this, "", mListPersonOrganization, new TreeDialog.OnTreeNodeClickListener() {
                        @Override
                        public void onTreeNodeClick(TreeNode treeNode) {
                            TextView textView = spnBelonPerson;
                            textView.setText(treeNode.getName());
                            mSelectOrganizationPersonId = treeNode.getID();
                            if (treeNode.getTag() == null) {
                                textView.setTag(null);
                            } else {
                                textView.setTag(TreeNode.getAllId(treeNode));
                            }
                        }
                    });
                }
                mOrganizationPersonTree.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_customer);
        // Widgets are bound before the location request, whose callback writes to
        // txvCurrentLoaction.
        initWight();
        initData();
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        // GPS is turned off for this request, and error toasts follow the configuration flag.
        mBaiduLocation.setEnableGps(false);
        mBaiduLocation.beginGetLocation(-1.0F, this);
    }

    @Override
    protected void onDestroy() {
        // The location client is released before the activity is torn down.
        BaiduLocation.closeSilently(mBaiduLocation);
        super.onDestroy();
    }

    @Override
    public void onReceivedValidLocation(Object caller, LocationEx locationInfo) {
        // On a null location the stored coordinates keep their previous values, 0.0 if none
        // arrived.
        if (locationInfo == null) {
            txvCurrentLoaction.setText("无法获取到当前坐标");
            txvCurrentLoaction.setClickable(false);
        } else {
            StringBuilder sb = new StringBuilder();
            // Displays longitude first, then latitude.
            sb.append(String.format("当前坐标:%s,%s", locationInfo.getLongitude(), locationInfo.getLatitude()));
            txvCurrentLoaction.setText(sb.toString());
            mLongitude = locationInfo.getLongitude();
            mLanitude = locationInfo.getLatitude();
        }
    }

    public void setFirstLayoutWightEnable(boolean value) {
        // downloadCustomer reads these enabled flags to decide whether name, coordinates and
        // radius are sent.
        txvCustomerName.setEnabled(value);
        spnLocationRadio.setEnabled(value);
    }

    public void setSeconedWightEnable(boolean value) {
        // downloadCustomer reads these enabled flags to decide whether the person ID and plan-only
        // flag are sent.
        spnBelonPerson.setEnabled(value);
        chkSaveVisit.setEnabled(value);
    }
}
