/*
 * Lists the organizations that have entries to summarize, reusing the org-selection screen it
 * extends but filling the list from a server request. initData sends the request and blocks its
 * calling thread on the activity's monitor until the completion callback has added the orgs and
 * set mOrgListLoaded. Tapping an org opens the detail screen, and a successful return removes that
 * org from the list. When the server returns exactly one org, the detail screen opens at once, and
 * returning from it closes this screen.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.TreeNode;

public class JMLXLSB_HuiZongActivity extends JMLXLSB_SelectOrgActivity {
    /**
     * Starts this screen so that its result reaches the sender under the given request code.
     */
    public static void startForResult(Activity senderActivity, int requestCode){
       senderActivity.startActivityForResult(new Intent(senderActivity,JMLXLSB_HuiZongActivity.class),requestCode);
    }
    /**
     * Replaces the parent's loading with a request whose records fill mOrgTreeNodeList.
     */
    @Override
    protected void initData() {
        try {
            AsyncGetInterface.RequestParams params = new AsyncGetInterface.RequestParams();
            params.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
            params.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
            params.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
            AsyncGetInterface<InnerResponseEntity> getInterface = new AsyncGetInterface<>(this, "JML.SalePut.List", params, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
                @Override
                public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity responseEntity) throws Exception {
                    // Notifies in finally so the thread waiting in initData wakes up on every outcome,
                    // including a null response.
                    try {
                    if (responseEntity == null) {
                        ToastEx.makeTextAndShowLong("没有获取到相关信息.请稍后重试");
                        return;
                    }
                    // Only a result code of 0 counts as success; every other code falls through to
                    // the log and message box.
                    if (responseEntity.ResultCode < 100 && responseEntity.ResultCode == 0) {
                        // The records arrive as a JSON string and are parsed into a list of Org.
                        List<Org> orgList = JsonUtils.fromJson(responseEntity.Data.Records, new TypeToken<ArrayList<Org>>() {
                        }.getType());
                        if(null != orgList && !orgList.isEmpty()) {
                            for (Org org : orgList) {
                                // Each org becomes a tree node carrying its Org as the tag, which
                                // the tap handler and the detail screen read back.
                                TreeNode item = new TreeNode();
                                item.setID(org.OrgID);
                                item.setName(org.OrgName);
                                item.setTag(org);
                                mOrgTreeNodeList.add(item);
                            }
                            // With a single org there is nothing to choose, so its detail opens
                            // right away.
                            if(orgList.size() == 1){
                                JMLXLSB_HuiZongDetailActivity.startForResult(JMLXLSB_HuiZongActivity.this,0,orgList.get(0));
                            }
                        }
                        return;
                    }
                    LogEx.w("JML.SalePut.List",JsonUtils.toJson(responseEntity));
                    // The message box title is the result code prefixed with '#'.
                    MessageUtils.showOkMessageBox(JMLXLSB_HuiZongActivity.this, "#"+responseEntity.ResultCode, responseEntity.Message);
                    } finally {
                        synchronized (JMLXLSB_HuiZongActivity.this) { mOrgListLoaded = true; JMLXLSB_HuiZongActivity.this.notifyAll(); }
                    }
                }
            }, InnerResponseEntity.class);
            // No progress dialog is shown; the caller's thread waits instead.
            getInterface.setIsShowDialog(false);
            // The flag is reset before execute, so a true left from an earlier load cannot end the
            // wait early.
            synchronized (this){ mOrgListLoaded = false; }
            getInterface.execute();
            synchronized (this){
                // Blocks the calling thread until the completion callback sets the flag and calls notifyAll.
                while (!mOrgListLoaded) {
                    wait();
                }
            }
        }catch (Exception e) {
            LogEx.e("initData",e);
        }
    }
    /**
     * Id of the org last tapped, so a successful return from its detail can remove it from the
     * list.
     */
    private String lastSelectedOrgId;
    /**
     * Read and written only while holding this activity's monitor; the completion callback sets
     * it, and the wait loop in initData reads it.
     */
    private boolean mOrgListLoaded;

    @Override
    protected void initView() {
        super.initView();
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<TreeNode>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TreeNode o) {
                // The id is stored before the detail opens, so onActivityResult knows which node
                // to remove.
                lastSelectedOrgId = o.getID();
                JMLXLSB_HuiZongDetailActivity.startForResult(JMLXLSB_HuiZongActivity.this,0,(Org) o.getTag());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With a single org this screen only passes through: RESULT_OK is forwarded, and it closes
        // on any result.
        if(mAdapter.getOriginaItems().size() == 1){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
            }
            finish();
            return;
        }
        // On success the tapped org is removed from the adapter's original items, and the list is
        // refreshed so it is no longer shown.
        if(resultCode == RESULT_OK && lastSelectedOrgId != null){
            for (Iterator<TreeNode> iterator = mAdapter.getOriginaItems().iterator(); iterator.hasNext(); ) {
                TreeNode treeNode = iterator.next();
                if(lastSelectedOrgId.equals(treeNode.getID())){
                    iterator.remove();
                    break;
                }
            }
            mAdapter.refresh();
        }
    }


    /**
     * One product line of an org record, with every value kept as the text the server sent.
     */
    static class Pro {
        String ProductID;
        String ProductName;
        String ProductUnit;
        String CostPrice;
        String Rate;
        String StandardPrice;
        String Count;
        String TCAmount;
    }
    /**
     * One record parsed from the server's Records string; it is passed whole to the detail screen.
     */
    static class Org {
        String OrgID;
        String OrgName;
        String TCAmount;
        String SaleAmount;
        Pro[] ProList;
    }
    static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {
        String Records;
    }
}
