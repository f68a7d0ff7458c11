/*
 * Collects search conditions for downloading customers from the server and starts that download.
 * Two radio options decide which fields count: the first enables the customer name and search
 * radius, and the second enables the responsible person and the visit-plan checkbox. The
 * organization and region pickers stay usable under both options. On search, downloadCustomer
 * builds a parameter object where disabled fields become empty or zero, hands it to
 * CustomerDownloadOnlineHelper, stores the result in InterfaceDownCustomer, shows the count,
 * returns RESULT_OK and finishes. Location is requested on every resume and closed on pause, and
 * the last fix supplies the coordinates.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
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
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity3;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV2;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;

public class CustomerDownloadOnlineSettingActivity extends VSfaBaseActivity implements View.OnClickListener, LocationReceivedListener,RadioGroup.OnCheckedChangeListener{
    private LinearLayout firstGroupLay;//第一个radioButton选中后的layout
    private LinearLayout secondGroupLay;//第二个radioButton选中后的layout
    private RadioButton second_rb;//第二个radioButton
    private EditTextEx2 edtCustomerName;
    private CheckBox chkSaveVisit;//仅显示待拜访拜访
    //条件
    private TextView spnOrganization;
    private TextView spnStateRegion;
    private TextView spnLocationRadio;
    private TextView spnBelonPerson;
    private TextView txvCurrentLoaction;
    private KeyValueEntity selectRadius;//选中的Radio
    /**
     * Radius options, filled on first use by getlistRadio and kept, so the same entities are
     * offered each time the dialog opens.
     */
    private final LinkedList<KeyValueEntity> mLists =new LinkedList<>();
    //下载条件
    private String mSelectOrganizationId;
    private String mSelectStateRegionId;

    /**
     * Stays 0 until a radius is picked, so a search without a choice sends a range of 0.
     */
    private int mSelectDistance;
    /**
     * Both coordinates stay 0 until onReceivedValidLocation gets a fix, and a later null fix keeps
     * the previous values.
     */
    private double mLanitude;//纬度
    private double mLongitude;//经度
    private String mSelectOrganizationPersonId;//组织人员id
    private BaiduLocation mBaiduLocation ;
    private TreeDialog mOrganizationTree;//组织树
    private TreeDialog mStateRegionTree;//行政树
    /**
     * Full organization and region trees from initData, handed to their dialogs when those are
     * first opened.
     */
    private List<TreeNode> mListOrganization;
    private List<TreeNode> mListStateRegion;
    private TreeDialog mOrganizationPersonTree;//组织人员树
    /**
     * Holds at most one root, the login user's organization with its persons attached, and stays
     * empty if that organization is not found or has nothing under it.
     */
    private List<TreeNode> mListPersonOrganization=new ArrayList<>();//当前人员的组织机构及所辖人员

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_customer);
        initWight();
        initData();
        // Created after initWight, because the location callback writes to txvCurrentLoaction; GPS
        // is switched off for this request and error toasts follow the config flag.
        mBaiduLocation = new BaiduLocation(this);
        mBaiduLocation.setEnableErrorToast(VSfaConfig.getIsGpsDetail());
        mBaiduLocation.setEnableGps(false);
    }

    /**
     * 加载树、将期间所有数据进行转换
     */
    private void addPerson(TreeNode node) {
        // Children are processed first, so each one has its own persons and surviving
        // sub-organizations attached before it is tested for emptiness.
        if (node.getChilds().size() > 0) {//存在子节点优先从子节点中删除无效节点
            List<TreeNode> listNode = new ArrayList<>();
            for (TreeNode child : node.getChilds()) {//循环子节点判断其是否存在子节点
                addPerson(child);//递归是否存在子节点
                // Tested after the recursion: a child is dropped only if it ended with neither
                // kept sub-organizations nor persons. Example: org A has child B with no persons
                // or sub-orgs, and child C with one person; B is removed and C is kept.
                if (child.getChilds().size() == 0) {//第一次进来没有子节点直接添加至不存在list中
                    listNode.add(child);
                }
            }
            // Removal runs in a second loop because removing from getChilds() inside the for-each
            // over it would change the list while it is iterated.
            for (TreeNode treeNode : listNode) {//循环listNode中不存在的子节点
                node.getChilds().remove(treeNode);//第一次进来并且没有子节点删除节点
            }
        }
        //添加组织人员
        List<TreeNode> listPerson = new ArrayList<>();
        // Persons are added after pruning, so a node's own person leaves are never removed at this
        // level; the DAO is queried once per organization visited.
        List<KeyValueEntity> orgpersonList = new SCM05_LesseeTreeEntity3.Dao(this).getListPerson(node.getID());
        for (KeyValueEntity e : orgpersonList) {//循环当前组织结构下人员
            TreeNode personNode = new TreeNode();
            personNode.setID(e.getKey());
            personNode.setName(e.getValue());
            personNode.setLevel(node.getLevel() + 1);
            // The entity is kept as the tag, so clicking a person in the dialog takes the non-null
            // tag branch and stores TreeNode.getAllId on the view.
            personNode.setTag(e);
            listPerson.add(personNode);
        }
        node.addChilds(listPerson);
    }

    /**
     * 下载客户数据
     */
    public void downloadCustomer() {
        CustomerDownloadOnlineHelper.DownloadParameter downloadParameter = new CustomerDownloadOnlineHelper.DownloadParameter();
        // Each condition is gated by its view's enabled state, which the radio choice sets. With
        // the second option checked, CustomerName is "", Latitude, Longitude and DistanceRange are
        // 0, and PersonID and IsOnlyPlan come from the second group. Org and region IDs are sent
        // as chosen, or null if never picked.
        downloadParameter.CustomerName=edtCustomerName.isEnabled()?edtCustomerName.getText().toString():"";//客户名称
        downloadParameter.OrgID=mSelectOrganizationId;//组织机构
        downloadParameter.StateID=mSelectStateRegionId;//行政区域
        // The gate is the radius field's enabled state, not whether a fix arrived, so the first
        // option can send 0,0 before any location is received.
        downloadParameter.Latitude=spnLocationRadio.isEnabled()?mLanitude:0;//纬度
        downloadParameter.Longitude=spnLocationRadio.isEnabled()?mLongitude:0;//经度
        downloadParameter.DistanceRange=spnLocationRadio.isEnabled()?mSelectDistance:0;//范围
        downloadParameter.PersonID=spnBelonPerson.isEnabled()?mSelectOrganizationPersonId:"";//组织结构人员id
        downloadParameter.IsOnlyPlan=chkSaveVisit.isEnabled()?chkSaveVisit.isChecked():false;//是否仅下载拜访计划
        downloadParameter.UrlNewActionName="BaseData.Customer.SearchNew";
        new CustomerDownloadOnlineHelper(CustomerDownloadOnlineSettingActivity.this, new CustomerDownloadOnlineHelper.OnCustomerDownloadFinishedListener() {
            @Override
            public void onCustomerDownloadFinished(@Nullable List<CustomerEntity> downloadedCustomers) {
                // The list is stored even when null, and the toast then reports 0.
                InterfaceDownCustomer.getInstance().setDownloadedCustomers(downloadedCustomers);
                //提示客户下载数量
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1653) + (downloadedCustomers == null ? 0 : downloadedCustomers.size()) + TextUtils.getString(R.string.p1183));
                //下载完成后返回结果
                CustomerDownloadOnlineSettingActivity.this.setResult(RESULT_OK, CustomerDownloadOnlineSettingActivity.this.getIntent());
                //结束客户下载设置界面
                CustomerDownloadOnlineSettingActivity.this.finish();
            }
        }).dowload(downloadParameter);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mListOrganization=new SCM05_LesseeTreeEntity3.Dao(this).getListOrganizationEntity(null);
        mListStateRegion=new StateRegionTreeEntityV2.Dao(this).getListStateRegionEntity(null);
        //相当于在本地查完全树下当前人员的所属组织结构对应的子树
        List<TreeNode> listOrganization = new SCM05_LesseeTreeEntity3.Dao(this).getListOrganizationEntity(null);
        //定位登录用户当前所在的组织机构
        TreeNode node = getCurrentPersonRootOrganizationTreeNode(listOrganization);
        if (node != null){
            addPerson(node);
            if (node.getChilds().size() != 0){
                // Clearing the parent makes the login user's organization the top level shown in
                // the person dialog.
                node.setParent(null);//将当前组织结构提为根节点
                mListPersonOrganization.add(node);
            }
        }
    }

    private void initWight(){
        // Both title buttons wrap this activity in OnNoRepeatClickListener, so their clicks arrive
        // in onClick.
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this)) ;
        ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2193));

        Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.label_text_Search));
        btnRight.setOnClickListener(new OnNoRepeatClickListener(this));
        edtCustomerName=findViewById(R.id.edtCustomerName);
        edtCustomerName.setSpecialSymbolFilter(true);//过滤特殊字符
        spnOrganization=findViewById(R.id.spnOrganization);
        spnStateRegion =findViewById(R.id.spnStateRegion);
        spnLocationRadio=findViewById(R.id.spnLocationRadio);
        spnBelonPerson=findViewById(R.id.spnBelonPerson);
        txvCurrentLoaction=findViewById(R.id.txvCurrentLoaction);
        txvCurrentLoaction.setText(TextUtils.getString(R.string.z2085));

        RadioGroup groupLay = findViewById(R.id.groupLay);
        second_rb=groupLay.findViewById(R.id.secondRb);
        // Only enabled states are set at startup; the selected and unselected backgrounds change
        // only when onCheckedChanged runs.
        groupLay.setOnCheckedChangeListener(this);//radioButton选中监听
        chkSaveVisit=findViewById(R.id.chkSaveVisit);
        firstGroupLay = findViewById(R.id.firstGroupLay);
        secondGroupLay = findViewById(R.id.secondGroupLay);
        spnOrganization.setOnClickListener(new OnNoRepeatClickListener(this));
        spnStateRegion.setOnClickListener(new OnNoRepeatClickListener(this));
        spnLocationRadio.setOnClickListener(new OnNoRepeatClickListener(this));
        spnBelonPerson.setOnClickListener(new OnNoRepeatClickListener(this));

        // Startup matches the first option: name and radius editable, person and visit-plan
        // checkbox disabled.
        setFirstLayoutWightEnable(true);//默认设置第一组布局为可编辑
        setSeconedWightEnable(false);
    }

    //radio选中监听
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int ID) {
        // Each branch enables one group and disables the other. Padding is set again after the
        // background change because setting a background can replace a view's padding.
        if(ID==R.id.firstRb){
            setFirstLayoutWightEnable(true);
            firstGroupLay.setBackgroundResource(R.drawable.work_radio_checked);
            firstGroupLay.setPadding(3,3,3,3);
            secondGroupLay.setBackgroundResource(R.drawable.work_radio_unchecked);
            setSeconedWightEnable(false);

        }else if(ID==R.id.secondRb){
            setSeconedWightEnable(true);
            firstGroupLay.setBackgroundResource(R.drawable.work_radio_unchecked);
            secondGroupLay.setBackgroundResource(R.drawable.work_radio_checked);
            secondGroupLay.setPadding(3,3,3,3);
            setFirstLayoutWightEnable(false);
        }

    }

    @Override
    public void onClick(View view) {
        final int ID = view.getId();
        if(ID==R.id.spnOrganization){
            // Each tree dialog is built once, on its first click, and reused, so later changes to
            // the node lists are not picked up.
            if (mOrganizationTree == null){
                mOrganizationTree = new TreeDialog(CustomerDownloadOnlineSettingActivity.this, "", mListOrganization, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode node) {
                        TextView view = spnOrganization;
                        view.setText(node.getName());
                        // The ID is stored whatever the tag. The view tag gets TreeNode.getAllId
                        // only for nodes that carry a tag, and is cleared otherwise.
                        mSelectOrganizationId = node.getID();
                        if (node.getTag() == null){
                            view.setTag(null);
                        }else{
                            String listId = TreeNode.getAllId(node);
                            view.setTag(listId);
                        }
                    }
                });
            }
            mOrganizationTree.show();
        }else if(ID==R.id.spnStateRegion){
            if (mStateRegionTree == null){
                // The region picker uses the region-specific dialog subclass over the same
                // TreeNode list.
                mStateRegionTree = new StateRegionTreeEntityV2.TreeDialog4StateRegion(CustomerDownloadOnlineSettingActivity.this, "", mListStateRegion, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode node) {
                        TextView view = spnStateRegion;
                        view.setText(node.getName());
                        mSelectStateRegionId = node.getID();
                        if (node.getTag() == null){
                            view.setTag(null);
                        }else {
                            String strings = TreeNode.getAllId(node);
                            view.setTag(strings);
                        }
                    }
                });
            }
            mStateRegionTree.show();
        }else if (ID == R.id.spnBelonPerson){
            if (mOrganizationPersonTree == null){
                mOrganizationPersonTree = new TreeDialog(CustomerDownloadOnlineSettingActivity.this, "", mListPersonOrganization, new TreeDialog.OnTreeNodeClickListener() {
                    @Override
                    public void onTreeNodeClick(TreeNode node) {
                        TextView view = spnBelonPerson;
                        view.setText(node.getName());
                        // Organization and person nodes both appear in this tree, and the ID of
                        // whichever node is clicked becomes the person condition.
                        mSelectOrganizationPersonId = node.getID();
                        if (node.getTag() == null){
                            view.setTag(null);
                        }else{
                            String listId = TreeNode.getAllId(node);
                            view.setTag(listId);
                        }
                    }
                });
            }
            mOrganizationPersonTree.show();
        }else if (ID == R.id.spnLocationRadio){
            // Unlike the trees, this dialog is created on every click, with the current
            // selectRadius passed as the checked item.
            MessageUtils.showSingleChoiceListDialog(mContext, getString(R.string.text_label_SearcRadius),
                    getlistRadio(), selectRadius, new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                @Override
                public boolean equals(@NonNull KeyValueEntity inList, @NonNull KeyValueEntity selectedItem) {
                // Items match when both key and value are equal, with null treated through
                // valueOfNoNull on both sides.
                return TextUtils.valueOfNoNull(inList.getKey()).equals(TextUtils.valueOfNoNull(selectedItem.getKey())) &&
                        TextUtils.valueOfNoNull(inList.getValue()).equals(TextUtils.valueOfNoNull(selectedItem.getValue()));
            }}, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                @Override
                public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                    selectRadius = item;
                    if (selectRadius != null) {
                        // Only the value is used: picking ("3", "500") gives mSelectDistance 500
                        // and the text "500". A value that does not parse becomes 0, and a null
                        // selection keeps the previous distance.
                        mSelectDistance = Utils.obj2int(selectRadius.getValue(), 0);
                        spnLocationRadio.setText(String.valueOf(mSelectDistance));
                    }
                }
            });
        }else if(ID==R.id.btnRight){
            // Under the second option, a search without a person shown in the field only shows a
            // toast and does not download.
            if (second_rb.isChecked() && TextUtils.isEmptyOrOnlyWhiteSpace(spnBelonPerson)){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1253));
            }else{
                downloadCustomer();
            }
        }else if(ID==R.id.btnLeft){
            this.onBackPressed();
        }

    }

    private LinkedList<KeyValueEntity> getlistRadio()
    {
        // Filled only once, with five options keyed "1" to "5" whose values are the distances
        // parsed in onClick.
        if (mLists.isEmpty())
        {
            mLists.add(new KeyValueEntity("1", "100"));
            mLists.add(new KeyValueEntity("2", "300"));
            mLists.add(new KeyValueEntity("3", "500"));
            mLists.add(new KeyValueEntity("4", "1000"));
            mLists.add(new KeyValueEntity("5", "2000"));
        }
        return mLists;
    }

    @Nullable
    private TreeNode getCurrentPersonRootOrganizationTreeNode(@NonNull List<TreeNode> nodeList){
        // Depth-first search in list order that returns the first node whose ID equals the login
        // organization ID, or null when none matches. Node IDs must not be null because equals is
        // called on them.
        for (TreeNode node : nodeList) {
            if (node.getID().equals(VSfaConfig.getLastLoginEntity().getOrgID())) return (node);
            if (node.getChilds().size() > 0) {
                TreeNode find = getCurrentPersonRootOrganizationTreeNode(node.getChilds());
                if (find != null) return find;
            }
        }
        return null;
    }

    @Override
    public void onPause() {
        // onResumeNow starts the location request again.
        BaiduLocation.closeSilently(mBaiduLocation);
        // The location client is closed before the superclass pause.
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        // The location is requested on every resume, after the permission prompt, since onPause
        // closes it. initWight has run in onCreate, so the callback finds txvCurrentLoaction.
        PermissionUtils.showResonTipsThenRequestPermissions(this.getContext(), () -> mBaiduLocation.beginGetLocation(new GPSConfigEntity().getBasePrecision(),this), "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        super.onResumeNow();
    }

    @Override
    public void onReceivedValidLocation(Object context, LocationEx location) {
        if (location == null) {
            // With no fix, the label shows the failure text and is made unclickable. The stored
            // coordinates are not reset.
            txvCurrentLoaction.setText(TextUtils.getString(R.string.z2125));
            txvCurrentLoaction.setClickable(false);
        } else {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            // Longitude is passed before latitude to the format string.
            txvCurrentLoaction.setText(String.format(TextUtils.getString(R.string.z1097), longitude, latitude));
            mLongitude = longitude;
            mLanitude = latitude;
        }
    }
    /**
     * 设置第一组布局上可编辑的wight
     */
    public void setFirstLayoutWightEnable(boolean isClickable){
        // The enabled state also acts as the flag that downloadCustomer reads to include or blank
        // these conditions.
        edtCustomerName.setEnabled(isClickable);
        spnLocationRadio.setEnabled(isClickable);
    }

    /**
     * 设置第二组布局上可编辑的wight
     */
    public void setSeconedWightEnable(boolean isClickable){
        // downloadCustomer reads these enabled states to decide whether the person and visit-plan
        // conditions are sent.
        spnBelonPerson.setEnabled(isClickable);
        chkSaveVisit.setEnabled(isClickable);
    }

}
