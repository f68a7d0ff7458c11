/*
 * Shows the organization nodes already stored locally, lets the user filter them by name and,
 * through a menu on tap or long press, download again, delete or immediately visit one. The list
 * is loaded from ManagerDownOrganizationEntity.Dao and shared by reference with InnerAdapter, so
 * in-place changes followed by refresh update the screen. A local broadcast receiver registered
 * while the view exists feeds download status into mOrgDownStatuMap, which overrides each row's
 * stored status and blocks the menu while a node's status is "1". Deletions and new nodes are
 * reported to ManagerDownByOrganizationActivity, and "visit now" finishes that activity with
 * result code 99 and the chosen TID.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

/*拜访流程，已下载的组织节点*/
public class ManagerDownFragment extends VSfaBaseFragment implements AdapterView.OnItemClickListener
{ public static final String EXTRA_KEY_OF_INTENT_RESULT_LIJIBAIFANG="立即拜访选中节点的key";//Extra Key to pass to the Intent
    /**
     * Same instance handed to InnerAdapter; it is cleared and refilled rather than replaced so the
     * adapter keeps seeing it.
     */
    private List<ManagerDownOrganizationEntity> mOrganizationList;
    private ManagerDownOrganizationEntity.Dao mOrganizationDao;
    private DownLoadBroadCast mDownLoadBroadCast;
    /**
     * Latest status per organization id taken from download broadcasts; lives only as long as the
     * fragment and takes precedence over the stored status when rows are drawn.
     */
    private Map<String,String> mOrgDownStatuMap=new HashMap<>();
    private AlertDialog.Builder dialogBuilder;
    private InnerAdapter mInnerAdapter;
    /**
     * TID of the template from the arguments, or null when none was parsed; used to refuse changes
     * to the organization the current visit is using.
     */
    @Nullable
    private String mMS137_WorkTemplateEntity_Tid;//用于找出正在使用的组织，并提示不允许修改
    public ManagerDownFragment() {
    }

    /**
     * One builder is reused for every menu; title and items are set again on each click before
     * show.
     */
    private AlertDialog.Builder getDialogBuild()
    {
        if(dialogBuilder==null)
        {
            dialogBuilder=new AlertDialog.Builder(getContext());
        }
        return  dialogBuilder;
    }
    /**
     * Must run after mOrganizationList is loaded, since the adapter is built around that list.
     */
    private void initView(View rootView)
    {
        ListView listView=(ListView) rootView.findViewById(R.id.listView);
        mInnerAdapter=new InnerAdapter(getContext(),mOrganizationList);
        listView.setAdapter(mInnerAdapter);
        listView.setOnItemClickListener(this);
        // Long press opens the same menu and returns true so the event is consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClick(parent, view, position, id);
                return true;
            }
        });
        EditText searchView=(EditText)rootView.findViewById(R.id.edtSearch);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {  }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {  }
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed text is passed on; an empty keyword makes performFiltering return the
                // full list.
                String strKeyword = s.toString().trim();
                ManagerDownFragment.this.mInnerAdapter.filter(strKeyword);
            }
        });
        searchView.setHint(TextUtils.getString(R.string.a1014));
        rootView.findViewById(R.id.imgBtnOne).setVisibility(View.GONE);
        rootView.findViewById(R.id.imgBtnTwo).setVisibility(View.GONE);

    }
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.manager_down_fragment, container, false);

        // Relies on the fragment arguments carrying the template JSON; with no arguments set,
        // getArguments() is null.
        MS137_WorkTemplateEntity currentMS137_WorkTemplateEntity= JsonUtils.fromJson(getArguments().getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        mMS137_WorkTemplateEntity_Tid =currentMS137_WorkTemplateEntity==null?null:currentMS137_WorkTemplateEntity.getTID();
        // A receiver left from an earlier view creation is unregistered first so only one stays
        // registered; onDestroy removes the last one.
        if(mDownLoadBroadCast!=null)
            LocalBroadcastUtils.unregisterReceiver(mDownLoadBroadCast);
        LocalBroadcastUtils.registerReceiver(
                mDownLoadBroadCast=new DownLoadBroadCast(), new IntentFilter("manager_down_organization_filter"));
         mOrganizationDao=new ManagerDownOrganizationEntity.Dao(getActivity());
         mOrganizationList=mOrganizationDao.getDownOrganization();
        initView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastUtils.unregisterReceiver(mDownLoadBroadCast);
    }
    //显示操作菜单
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ManagerDownOrganizationEntity clickEntity=((InnerAdapter)parent.getAdapter()).getItem(position);
        String state=mOrgDownStatuMap.get(clickEntity.getTID());
        // A status of "1" received by broadcast blocks the menu with a toast; the stored status of
        // the entity is not consulted here.
        if(!TextUtils.isEmpty(state)&&state.equals("1"))
        {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1245));
            return;
        }
        AlertDialog.Builder builder=getDialogBuild();
        builder.setTitle(clickEntity.getOrgName());
        builder.setItems(new String[]{"更新","删除","立即拜访"}, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The visiting state is rebuilt for each choice; if its organization is the
                // clicked node, a message box is shown and none of the three actions runs.
                WorkStepVisitingCustomerState currentWorkStepVisitingCustomerState = mMS137_WorkTemplateEntity_Tid == null ? null : new WorkStepVisitingCustomerState(mMS137_WorkTemplateEntity_Tid);
                if(currentWorkStepVisitingCustomerState!=null&& !TextUtils.isEmpty(currentWorkStepVisitingCustomerState.getOrgId())&&currentWorkStepVisitingCustomerState.getOrgId().equals(clickEntity.getTID()))
                {
                    MessageUtils.showOkMessageBox(getActivity(), TextUtils.getString(R.string.h1205), TextUtils.getString(R.string.h1225));
                }else
                if(which==0)
                {
                    // Update asks the service to download the node again by its TID.
                    ManagerDownOraganzationThreadService.startDownloadOraganization(getContext(),clickEntity.getTID());
                }else
                if(which==1)
                {
                    // Delete passes the entity's ID and parent ID, removes the row from the shared
                    // list and flags the activity so it returns RESULT_OK on back.
                    ManagerDownOraganzationThreadService.deleteOrg(clickEntity.getID().toString(),clickEntity.getParentID());
                    ((ManagerDownByOrganizationActivity)getActivity()).setIsHaveAddDownNewOrDeleteOrganzation(true);
                    mOrganizationList.remove(clickEntity);
                    mInnerAdapter.refresh();
                }else if (which == 2)
                {
                    // Visit now reuses the activity's launch intent, adds the TID under
                    // EXTRA_KEY_OF_INTENT_RESULT_LIJIBAIFANG and finishes with result code 99,
                    // which the caller can tell apart from the RESULT_OK used for list changes.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(EXTRA_KEY_OF_INTENT_RESULT_LIJIBAIFANG, clickEntity.getTID());
                    getActivity().setResult(99, intent);
                    getActivity().finish();//无需返回，直接finish
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The list is null until the view has been created, so there is nothing to reload yet;
        // afterwards each selection reloads from the DAO in place, so changes made on the other
        // page show up.
        if(mOrganizationList!=null)
        {
            mOrganizationList.clear();
            mOrganizationList.addAll(mOrganizationDao.getDownOrganization());
            mInnerAdapter.refresh();
        }
    }
    public class InnerAdapter extends BaseAdapterEx2<ManagerDownOrganizationEntity>
    {

        public InnerAdapter(Context context, List<ManagerDownOrganizationEntity> sourceData) {
            super(context, R.layout.manager_down_item, sourceData);

        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent, final ManagerDownOrganizationEntity currentData)
        {
            TextView txvOrgName=convertView.findViewById(R.id.txvOrgName);
            txvOrgName.setText(currentData.getOrgName());
            TextView txvLoadStatus=convertView.findViewById(R.id.txvLoadStatus);
            TextView btnDownAgain=(TextView) convertView.findViewById(R.id.btnDownAgain);//重新下载
            btnDownAgain.setVisibility(View.GONE);
            // The row's entity is stored on the button so the click handler reads the entity of
            // the row currently bound, even after the view is reused for another position.
            btnDownAgain.setTag(currentData);
            TextView txvDownLoadTime=convertView.findViewById(R.id.txvDownLoadTime);
            txvDownLoadTime.setText(currentData.getDownTime());

            btnDownAgain.setVisibility(View.GONE);

            // Status codes: "0" and "3" show their labels with the download-again button, "1" and
            // "2" hide it; anything else keeps the button hidden and logs a warning.
            switch (TextUtils.valueOfNoNull(currentData.getStatus()))
            {
                case "0":
                    txvLoadStatus.setText(TextUtils.getString(R.string.z2132));
                    btnDownAgain.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    txvLoadStatus.setText(TextUtils.getString(R.string.text_label_downloaded));
                    btnDownAgain.setVisibility(View.GONE);
                    break;
                case "1":
                    txvLoadStatus.setText(TextUtils.getString(R.string.e1000));
                    btnDownAgain.setVisibility(View.GONE);
                    break;
                case "3":
                    txvLoadStatus.setText(TextUtils.getString(R.string.z2008));
                    btnDownAgain.setVisibility(View.VISIBLE);
                    break;
                default:
                    LogEx.w( "下载组织其他未知状态");
                    break;
            }
            // Repeats the mapping with the broadcast status, which wins over the stored one when
            // it is one of the four codes. Example: stored "0" but broadcast "2" first shows the
            // button, then hides it and shows the downloaded label.
            switch (TextUtils.valueOfNoNull(mOrgDownStatuMap.get(currentData.getTID())))
            {
                case "0":
                    txvLoadStatus.setText(TextUtils.getString(R.string.z2132));
                    btnDownAgain.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    txvLoadStatus.setText(TextUtils.getString(R.string.text_label_downloaded));
                    btnDownAgain.setVisibility(View.GONE);
                    break;
                case "1":
                    txvLoadStatus.setText(TextUtils.getString(R.string.e1000));
                    btnDownAgain.setVisibility(View.GONE);
                    break;
                case "3":
                    txvLoadStatus.setText(TextUtils.getString(R.string.z2008));
                    btnDownAgain.setVisibility(View.VISIBLE);
                    break;
            }
            btnDownAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManagerDownOrganizationEntity currentData=(ManagerDownOrganizationEntity)v.getTag();
                    ManagerDownOraganzationThreadService.startDownloadOraganization(mContext,currentData.getTID());
                }
            });
            return convertView;
        }

        @Override
        protected List<ManagerDownOrganizationEntity> performFiltering(List<ManagerDownOrganizationEntity> src, CharSequence charSequence, Object... params)
        {
            // An empty keyword returns the source list itself; otherwise rows are kept by a
            // case-sensitive substring match on the name, skipping rows without a name.
            if(TextUtils.isEmpty(charSequence))
                return src;
            else {
                List<ManagerDownOrganizationEntity> ret = new ArrayList<>();
                for (ManagerDownOrganizationEntity item : src)
                {
                    if (item.getOrgName() != null && item.getOrgName().contains(charSequence))
                        ret.add(item);
                }
                return ret;
            }
        }
    }
    /**
     * Receives local broadcasts with action "manager_down_organization_filter"; each carries an
     * organization id, status, parent id and optional name.
     */
    public class DownLoadBroadCast extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downOrganizationId=intent.getStringExtra("接受到下载的组织IDkey");
            String status=intent.getStringExtra("当前下载组织的状态key");
            String downParentId=intent.getStringExtra("接受到下载的组织ID的父key");

            String downOrganizationName=intent.getStringExtra("接受到下载的组织名称key");
            // Broadcasts without an id are ignored.
            if(TextUtils.isEmpty(downOrganizationId))
            { return;}
            boolean isExisted=false;
            // Existence is checked against each row's ID, while a new row stores the broadcast id
            // as its TID.
            for(ManagerDownOrganizationEntity item:mOrganizationList)
            {
                if(item.getID().equals(downOrganizationId)) {
                    isExisted=true;
                    break;
                }
            }
            // An unknown node is appended with the current date as download time and the activity
            // is flagged as changed.
            if(!isExisted) {
                ManagerDownOrganizationEntity newEntity = new ManagerDownOrganizationEntity();
                newEntity.setTID(downOrganizationId);
                newEntity.setStatus(status);
                newEntity.setParentID(downParentId);
                if(!TextUtils.isEmpty(downOrganizationName))
                {
                    newEntity.setOrgName(downOrganizationName);
                }
                newEntity.setDownTime(VSfaInnerClock.getCurrentYMD3());
                mOrganizationList.add(newEntity);
                ((ManagerDownByOrganizationActivity)getActivity()).setIsHaveAddDownNewOrDeleteOrganzation(true);

            }
                // The status is recorded for every broadcast, new node or not, and the list is
                // redrawn; for example id "A" with status "1" makes the row whose TID is "A" show
                // the e1000 label and blocks its menu.
                mOrgDownStatuMap.put(downOrganizationId,status);
            mInnerAdapter.refresh();
        }
    }
 }
