/*
 * Lists the messages of one type, named by the typeKey and value extras, showing each row's title,
 * start date and an unread marker. initData loads the list from the local database, onResumeNow
 * reloads it whenever the screen returns, and the refresh button runs a Message sync before
 * reloading. Tapping a row opens MessageDetailActivity with that message's TID. Recipient read
 * status is uploaded after creation and after each refresh.
 */
package net.fentalio.vsfa.v100v.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncMessageRecipientUploadThread;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;

//消息列表
public class MessageListActivity extends VSfaBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener {

    /**
     * Shown as the screen title.
     */
    private String typeValue;
    private List<MS40_MessageEntity> titleList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_list);

        // Must run before the adapter is built, because it sets titleList and typeKey, which are
        // used below.
        initData();
        (( TextView)findViewById(R.id.txvTitle)).setText(typeValue);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnRefresh).setOnClickListener(new OnNoRepeatClickListener(this));

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new MessageAdapter(this, R.layout.message_type_list_item, titleList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Starts the read-status upload for this message type; after a manual refresh it is
        // started with null as the type instead.
        SyncMessageRecipientUploadThread.beginSyncMessageRecipientUpload(this, typeKey);
    }


    private MessageAdapter adapter;
    class MessageAdapter extends BaseAdapterEx<MS40_MessageEntity> {
        public MessageAdapter(Context context, int item_layout, List<MS40_MessageEntity> items) {
            super(context, item_layout, items);
        }

        @Override
        protected List<MS40_MessageEntity> performFiltering(@NonNull List<MS40_MessageEntity> originalItems, CharSequence constraint, Object... params) {
            return null;
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent, MS40_MessageEntity item) {
            TextView txvTypeMessageName = (TextView) convertView.findViewById(R.id.txvTypeMessageName);
            TextView txvMessageTime = (TextView) convertView.findViewById(R.id.txvMessageTime);
            TextView txvShow = (TextView) convertView.findViewById(R.id.txvShow);
            txvTypeMessageName.setText(item.getTitle());
            try {
                // Start dates are parsed without milliseconds, unlike the detail screen's end
                // date; a parse failure leaves the date blank.
                Calendar c = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss", item.getStartDate());
                txvMessageTime.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", c));
            } catch (ParseException e) {
                txvMessageTime.setText(null);
                e.printStackTrace();
            }
            String readCode = (String) DBHelper.getScalar(R.string.getCodeofIsRead,new Object[]{item.getTID()});
            if (readCode != null){
            if (readCode.equals("0")) {
                txvShow.setVisibility(View.VISIBLE);
            } else {
                txvShow.setVisibility(View.GONE);
            }
            }else{
                txvShow.setVisibility(View.VISIBLE);
            }
            convertView.setTag(item);
            return convertView;
        }

    }

    private String typeKey;

    private void initData() {
        Bundle b = BundleHelper.getArgs(this);
        typeKey = b.getString("typeKey");
        typeValue = b.getString("value");

        // The first 20 characters of the inner clock's DB timestamp are passed with typeKey to
        // getTitleList; substring throws if the timestamp is shorter than 20 characters.
        titleList = new MS40_MessageEntity.Dao(this).getTitleList(typeKey,VSfaInnerClock.getCurrentDateTime4DB().substring(0,20));

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnRefresh) {
            // Refreshing needs a network; when offline it only shows a toast.
            if(!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext()))
            {
                ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
                return;
            }
            // The same runnable is given for both callbacks of startSyncWithDialog, so the list
            // reloads whichever of the two is called.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    initData();
                    adapter.setOriginalItems(titleList);
                    adapter.refresh();
                    ToastEx.makeTextAndShowLong(getString(R.string.info_UpdatedCompletely));
                    SyncMessageRecipientUploadThread.beginSyncMessageRecipientUpload(MessageListActivity.this, null);
                }
            };
            SyncTableGroupManager.startSyncWithDialog(mContext,"Message",runnable,runnable);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(this, MessageDetailActivity.class);
        intent.putExtra("TID", titleList.get(position).getTID());
        intent.putExtra("typeKey",typeKey);
        startActivity(intent);
    }

    @Override
    protected void onResumeNow() {
        titleList = new MS40_MessageEntity.Dao(this).getTitleList(typeKey,VSfaInnerClock.getCurrentDateTime4DB().substring(0,20));

        adapter.setOriginalItems(titleList);
        adapter.refresh();
    }
}
