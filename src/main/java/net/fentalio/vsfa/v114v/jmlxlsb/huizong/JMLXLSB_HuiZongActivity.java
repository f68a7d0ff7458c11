/*
 * Lists sales-summary organisations and opens a detail screen for each one. initData sends the
 * "JML.SalePut.List" request from the UI thread and then blocks on the activity monitor until the
 * callback sets mOrgListReady and calls notifyAll. The callback turns each returned Org into a
 * TreeNode in mOrgTreeNodeList, and with exactly one org it opens the detail screen straight away.
 * A tapped row records its id and opens the detail screen. onActivityResult then finishes this
 * screen, or drops the handled org from the adapter's items.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.huizong;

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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_SelectOrgActivity;

public class JMLXLSB_HuiZongActivity extends JMLXLSB_SelectOrgActivity {
    public static void startForResult(Activity context, int requestCode) {
        context.startActivityForResult(new Intent(context, JMLXLSB_HuiZongActivity.class), requestCode);
    }

    /** Set by the request callback once it has finished, guarded by the activity monitor. */
    private boolean mOrgListReady;

    @Override
    protected void initData() {
        try {
            AsyncGetInterface.RequestBaseParams requestParams = new AsyncGetInterface.RequestBaseParams();
            // The flag is cleared under the lock before the request starts, so the wait loop below
            // waits for this request's callback rather than for an earlier one.
            synchronized (JMLXLSB_HuiZongActivity.this) {
                mOrgListReady = false;
            }

            // The request runs without a progress dialog, and only its callback fills the org list
            // and releases the wait.
            runOnUiThread(() -> new AsyncGetInterface<>(JMLXLSB_HuiZongActivity.this, "JML.SalePut.List", requestParams, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<InnerResponseEntity>() {
                @Override
                public void onAsyncGetInterfaceCompleted(@Nullable InnerResponseEntity entity) throws Exception {
                    // Notify runs in the finally block, so the waiting initData is released
                    // on a null, an error or a successful reply alike, after the orgs are added.
                    try {
                        if (entity == null) {
                            ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                            return;
                        }
                        if (entity.isResultHadError()) {
                            LogEx.w("JML.SalePut.List", JsonUtils.toJson(entity));
                            MessageUtils.showOkMessageBox(JMLXLSB_HuiZongActivity.this, "#" + entity.ResultCode, entity.Message);
                            return;
                        }
                        // The Records JSON text is parsed into Org objects. Each org becomes a
                        // node whose tag holds the whole Org, so a later tap can hand it to the
                        // detail screen.
                        List<Org> orgList = JsonUtils.fromJson(entity.Data.Records, new TypeToken<ArrayList<Org>>() {
                        }.getType());
                        if (orgList != null && !orgList.isEmpty()) {
                            for (Org o : orgList) {
                                TreeNode treeNode = new TreeNode();
                                treeNode.setID(o.OrgID);
                                treeNode.setName(o.OrgName);
                                treeNode.setTag(o);
                                mOrgTreeNodeList.add(treeNode);
                            }
                            // With a single org the detail screen opens without a tap, and
                            // onActivityResult then closes this screen whatever the result.
                            if (orgList.size() == 1) {
                                JMLXLSB_HuiZongDetailActivity.startForResult(JMLXLSB_HuiZongActivity.this, 0, orgList.get(0));
                            }
                        }
                    } finally {
                        synchronized (JMLXLSB_HuiZongActivity.this) {
                            mOrgListReady = true;
                            JMLXLSB_HuiZongActivity.this.notifyAll();
                        }
                    }
                }
            }, InnerResponseEntity.class).setIsShowDialog(false).execute());

            // Block until the request callback has run
            synchronized (JMLXLSB_HuiZongActivity.this) {
                // The loop re-checks the flag after each wake-up. wait releases the monitor, which
                // lets the callback's finally block take it and set the flag.
                while (!mOrgListReady) {
                    JMLXLSB_HuiZongActivity.this.wait();
                }
            }
        } catch (Exception ex) {
            // An interrupted wait or any other exception is only logged, and initData returns
            // normally.
            LogEx.e("initData", ex);
        }
    }

    /**
     * Holds the id of the org last opened by a tap, matched in onActivityResult to remove that org
     * once it has been summarised.
     */
    private String mLastSelectedOrgId;

    @Override
    protected void initView() {
        super.initView();
        getListView(android.R.id.list).setOnItemClickListener(new OnItemClickListenerEx<TreeNode>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TreeNode treeNode) {
                mLastSelectedOrgId = treeNode.getID();
                // Request code 0 is the same one the auto-open path uses, and onActivityResult
                // does not check it.
                JMLXLSB_HuiZongDetailActivity.startForResult(JMLXLSB_HuiZongActivity.this, 0,(Org) treeNode.getTag());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: with one org, a detail result of RESULT_OK is passed back as RESULT_OK before
        // finishing. A cancel still finishes, but with no result set.
        if (mAdapter.getOriginaItems().size()  == 1) {
            if(resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        } else if(resultCode == Activity.RESULT_OK && mLastSelectedOrgId != null) {
            Iterator<TreeNode> iterator = mAdapter.getOriginaItems().iterator();
            while (iterator.hasNext()) {
                TreeNode treeNode = iterator.next();
                if (mLastSelectedOrgId.equals(treeNode.getID())) {
                    iterator.remove();
                    break;
                }
            }
            mAdapter.refresh();
        }
    }

    /**
     * Records carries the org list as JSON text, which is parsed in a separate step.
     */
    static class InnerResponseEntity extends AsyncBaseEntity<InnerResponseEntity> {
        String Records;
    }
    /**
     * Org is serialised to JSON to travel as the detail screen's extra. Its amounts stay strings
     * until the detail screen formats them.
     */
    static class Org {
        String OrgID;
        String OrgName;
        String SaleAmount;
        String TCAmount;
        Pro[] ProList;
    }
    static class Pro {
        String ProductID;
        String ProductName;
        String Rate;
        String Count;
        String StandardPrice;
        String CostPrice;
        String ProductUnit;
        String TCAmount;
    }
}
