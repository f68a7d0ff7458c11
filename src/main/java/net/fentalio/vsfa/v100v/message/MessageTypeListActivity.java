package net.fentalio.vsfa.v100v.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;

/**
 * 消息分类: 本人收到的消息按类型列出(含未读数), 点开进入该类型的消息列表(MessageListActivity)
 */
public class MessageTypeListActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TypeAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list);
        ((TextView) findViewById(R.id.txvTitle)).setText(R.string.title_message);
        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRefresh).setOnClickListener(new OnNoRepeatClickListener(this));
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter = new TypeAdapter(this));
        listView.setOnItemClickListener(this);
    }

    /**
     * 每个消息类型一行: MessageTypeKey, TypeName, UnReadCount
     */
    static List<Map<String, String>> getTypeList(String accountID) {
        return DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(
                "SELECT M.MessageTypeKey,\n" +
                "       IFNULL((SELECT K.Value FROM SCM03_SystemKey K WHERE K.[Key] = M.MessageTypeKey AND K.IsDelete = 0 LIMIT 1), M.MessageTypeKey) AS TypeName,\n" +
                "       SUM(CASE WHEN R.IsReceived = 0 THEN 1 ELSE 0 END) AS UnReadCount\n" +
                "FROM MS40_Message M\n" +
                "         INNER JOIN RS22_Message_Recipient R ON R.MessageID = M.TID AND R.IsDelete = 0\n" +
                "WHERE M.IsDelete = 0 AND R.AccountID = ?1\n" +
                "GROUP BY M.MessageTypeKey\n" +
                "ORDER BY M.MessageTypeKey", accountID));
    }

    @Override
    protected void onResumeNow() {
        super.onResumeNow();
        mAdapter.setOriginalItems(getTypeList(VSfaConfig.getLastLoginEntity().getAccountID()));
        mAdapter.refresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLeft) {
            onBackPressed();
        } else if (v.getId() == R.id.btnRefresh) {
            if (!NetUtils.checkNetworkIsAvailable(this)) {
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                return;
            }
            Runnable refresh = this::onResumeNow;
            SyncTableGroupManager.startSyncWithDialog(mContext, "Message", refresh, refresh);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> type = mAdapter.getItem(position);
        startActivity(new Intent(this, MessageListActivity.class)
                .putExtra("typeKey", type.get("MessageTypeKey"))
                .putExtra("value", type.get("TypeName")));
    }

    static final class TypeAdapter extends BaseAdapterEx2<Map<String, String>> {
        TypeAdapter(Context context) {
            super(context, R.layout.message_type_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, Map<String, String> item) {
            int unRead = Utils.obj2int(item.get("UnReadCount"), 0);
            ((TextView) convertView.findViewById(R.id.txvTypeMessageName)).setText(item.get("TypeName"));
            ((TextView) convertView.findViewById(R.id.txvMessageTime)).setText(mContext.getString(R.string.label_unread_msg_count, String.valueOf(unRead)));
            convertView.findViewById(R.id.txvShow).setVisibility(unRead > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
