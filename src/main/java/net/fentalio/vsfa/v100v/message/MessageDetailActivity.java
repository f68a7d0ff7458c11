/*
 * Shows one message with its title, an optional sender and date bar, its HTML body in a web
 * layout, its replies and its attachments, and lets the user post a reply. onCreate reads
 * everything from the local database by the TID extra, marks the message read and, when a
 * recipient row exists, queues that row for upload. commitReply saves a new reply, appends it to
 * replyList and queues its upload. replyList and appendixList feed the two adapters, and their
 * observers show or hide each list with its divider. Back presses and activity results go to the
 * web layout first.
 */
package net.fentalio.vsfa.v100v.message;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v020v.sync.SyncService;

//消息详情
public class MessageDetailActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Rows from getMessageDetailByID for TID; only the first element is read, for the title, the
     * reply flag and the message type key.
     */
    List<MS40_MessageEntity> messageDetailList;
    /**
     * Message id from the launching intent; it keys every query, each new reply's MessageID and
     * the read-status update.
     */
    String TID ;
    private WebLayout mWebLayout;
    ListView lv_reply;
    ListView lv_appendix;
    /**
     * The list handed to MyAdapter; commitReply appends to it before refreshing the adapter, and
     * the reply observer checks whether it is empty.
     */
    List<MessageReplyEntity> replyList;
    List<MessageAppendixEntity> appendixList;
    MessageReplyEntity newReply;
    MyAdapter adapter;
    MyAdapter2 adapter2;
    String text;
    EditText ed_replyText;
    /**
     * Set from the getUrl query in onCreate, then overwritten by onItemClick with the tapped
     * attachment's relative URL.
     */
    String url;
    @Override
    public void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // Does nothing if mWebLayout is still null, which is the case only before initWebView has
        // run.
        if(mWebLayout != null)
        {
            mWebLayout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // goBack returning true means the web layout handled the press, so the screen stays open;
        // otherwise it closes as usual.
        if(mWebLayout != null && mWebLayout.goBack()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnLeft) {
            onBackPressed();
        } else if (id == R.id.btnUpdateReceipt) {
            commitReply();
        }
    }

    /**
     * Blank input is rejected with a toast; otherwise a reply is built with a fresh random TID,
     * the delete flag "0" and the inner clock's DB time. savaInReply then adds the login person
     * and account before saving, and the reply is shown and queued for upload.
     */
    private void commitReply()//提交评论
    {
        text = ed_replyText.getText().toString().trim();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(text)){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1148));
            return;
        }
        newReply = new MessageReplyEntity();
        newReply.setMessageID(TID);
        // The same id is the row key and the upload task key, so the upload task refers to the row
        // just saved in TS15_MessageReply.
        String tid = RandomUtils.getRrandomUUID();
        newReply.setTID(tid);
        newReply.setReplyText(text);
        newReply.setIsDelete("0");
        newReply.setReplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        MessageReplyEntity.Dao replyDao = new MessageReplyEntity.Dao(getApplicationContext());
        replyDao.savaInReply(newReply);
        replyList.add(newReply);
        // With more than three replies the list gets a fixed height of 72dp; with three or fewer
        // its layout height stays as declared. onCreate applies the same threshold.
        if (replyList.size() > 3){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lv_reply.getLayoutParams();
            layoutParams.height = Utils.dip2px(this, 72);
            lv_reply.setLayoutParams(layoutParams);
        }
        SyncTaskManager.createUploadData(tid,"TS15_MessageReply",newReply.getTID());
        SyncService.startUploadDataService(this, "Message",tid);
        ed_replyText.setText("");
        // The input box is cleared before the refresh, so a second tap cannot send the same text
        // again.
        adapter.refresh();
        ToastEx.show(R.string.info_commit_success);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in entity the screen closes at once, because later steps read the
        // account id from it.
        if(VSfaConfig.getLastLoginEntity() == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.message_detail);

        findViewById(R.id.btnLeft).setOnClickListener(new OnNoRepeatClickListener(this));

        initWebView();
        
        // Callers must put a "TID" string extra; MessageListActivity does this in onItemClick.
        TID = getIntent().getExtras().getString("TID");
        messageDetailList = new MS40_MessageEntity.Dao(this).getMessageDetailByID(TID);
        if(!messageDetailList.isEmpty()) {
            final TextView title = (TextView) findViewById(R.id.txvTitle);
            title.setText(TextUtils.valueOfNoNull(messageDetailList.get(0).getTitle()));
        }
        List<MS40_MessageEntity> messageDetail;
        // A second query by the same TID: this result supplies the sender, the end date and the
        // HTML body, while messageDetailList supplies the title, the reply flag and the type key.
        MS40_MessageEntity.Dao messageDao = new MS40_MessageEntity.Dao(getApplicationContext());
        messageDetail = messageDao.getMessageDetail(TID);
        if (!messageDetail.isEmpty()) {
            // The sender and date bar is turned on or off by a lessee setting; when it is off the
            // bar is hidden.
            if (CM01_LesseeCM.isEnableMessageDetailShowHeaderInfo() ) {
                findViewById(R.id.layoutInfoBar).setVisibility(View.VISIBLE);
                final TextView txvName = (TextView) findViewById(R.id.txvName);
                txvName.setText(messageDetail.get(0).getSendPersonName());
                final TextView txvTime = (TextView) findViewById(R.id.txvTime);
                Calendar c2 = null;
                try {
                    // The end date must include milliseconds to parse; it is shown in the 年月日 date
                    // form, and a parse failure leaves the time blank.
                    c2 = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", messageDetail.get(0).getEndDate());
                    txvTime.setText(DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日", c2));
                } catch (ParseException e) {
                    txvTime.setText(null);
                }
            } else {
                findViewById(R.id.layoutInfoBar).setVisibility(View.GONE);
            }
            url = (String) DBHelper.getScalar(R.string.getUrl,new Object[]{TID});
            String RecipientMessageID = (String) DBHelper.getScalar(R.string.sql_get_recipient_message_is_reand_id,new Object[]{TID});
            // The read flag is set for this message and the current account whatever the recipient
            // lookup returned.
            DBHelper.execSQL(R.string.updateStaueOfRead, new Object[]{TID, VSfaConfig.getLastLoginEntity().getAccountID()});
            // Read status is uploaded only when a recipient row id was found, detail rows exist
            // and the message type key is not the push type key.
            if (!TextUtils.isEmpty(RecipientMessageID) && messageDetailList.size()>0 && !VSfaPushManager.PUSH_MESSAGE_TYPE_KEY.equals(messageDetailList.get(0).getMessageTypeKey())) {
            SyncTaskManager.createUploadData(RecipientMessageID,"RS22_Message_Recipient",RecipientMessageID);
            SyncService.startUploadDataService(this, "Message",RecipientMessageID);
            }
            UnReadMessageUtils.cancelUnReadNotification(this, TID);//清除通知栏的未读消息提醒
            mWebLayout.getWebView("onCreate").loadDataWithBaseURL(null, messageDetail.get(0).getContentText(), "text/html", "utf8", null);
        }
        //初始化回复
        lv_reply = (ListView) findViewById(R.id.lv_reply);
        final MessageReplyEntity.Dao replyDao = new MessageReplyEntity.Dao(this);
        replyList = replyDao.getReplyList(TID);
        // Same three-reply threshold as commitReply: a longer list gets a fixed height of 72dp.
        if (!replyList.isEmpty() && replyList.size() >3 ) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lv_reply.getLayoutParams();
            layoutParams.height = Utils.dip2px(this, 72);
            lv_reply.setLayoutParams(layoutParams);
        }




        adapter = new MyAdapter(this,R.layout.messagedetail_reply_item,replyList);
        // The observer hides the reply list and its line_reply divider while replyList is empty
        // and shows both otherwise; onInvalidated follows the same path.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(replyList.isEmpty()){
                    lv_reply.setVisibility(View.GONE);
                    getView(R.id.line_reply).setVisibility(View.GONE);
                }else {
                    lv_reply.setVisibility(View.VISIBLE);
                    getView(R.id.line_reply).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        adapter.refresh();
                lv_reply.setAdapter(adapter);


        //初始化附件
        lv_appendix = (ListView) findViewById(R.id.lv_appendix);
        final MessageAppendixEntity.Dao replyDao2 = new MessageAppendixEntity.Dao(getApplicationContext());
        appendixList = replyDao2.getReplyList(TID);
        // With more than two attachments the list gets a fixed height of 48dp; with two or fewer
        // its declared height stays.
        if (!appendixList.isEmpty() && appendixList.size()>2) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lv_appendix.getLayoutParams();
            layoutParams.height = Utils.dip2px(this, 48);
            lv_appendix.setLayoutParams(layoutParams);
        }
        adapter2 = new MyAdapter2(this,R.layout.messagedetail_appendex_item,appendixList);
        // Same visibility rule as for replies, using appendixList and the line_appendix divider.
        adapter2.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(appendixList.isEmpty()){
                    lv_appendix.setVisibility(View.GONE);
                    getView(R.id.line_appendix).setVisibility(View.GONE);
                }else {
                    lv_appendix.setVisibility(View.VISIBLE);
                    getView(R.id.line_appendix).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        adapter2.refresh();

                lv_appendix.setAdapter(adapter2);
        lv_appendix.setOnItemClickListener(this);

        //没有勾选可以回复就不显示
        if (messageDetailList.isEmpty() || messageDetailList.get(0).getIsReply() == null || messageDetailList.get(0).getIsReply().equals("0")) {
            (findViewById(R.id.linerar_reply)).setVisibility(View.GONE);
        }
            ed_replyText = (EditText) findViewById(R.id.edtBack);
            findViewById(R.id.btnUpdateReceipt).setOnClickListener(new OnNoRepeatClickListener(this));


    }


    private void initWebView() {//初始化WebView
        mWebLayout = (WebLayout) findViewById(R.id.webLayout);
        WebLayoutConfig webConfig = new WebLayoutConfig(this,mWebLayout);
        webConfig.init();
    }

    /**
     * Each reply row shows "name:text", with a null name or text passed through valueOfNoNull, and
     * the row view is tagged with its entity.
     */
    public static class MyAdapter extends BaseAdapterEx<MessageReplyEntity> {
        public MyAdapter(Context context, int item_layout, List<MessageReplyEntity> items) {
            super(context, item_layout, items);
        }

        @Override
        protected List<MessageReplyEntity> performFiltering(@NonNull List<MessageReplyEntity> originalItems, CharSequence constraint, Object... params) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, @NonNull MessageReplyEntity item) {
            convertView.setTag(item);
            final TextView contentTV = (TextView) convertView.findViewById(R.id.tv_reply_name);
            contentTV.setText(TextUtils.valueOfNoNull(item.getReplyPersonName()) + ":" + TextUtils.valueOfNoNull(item.getReplyText()));
            return convertView;
        }
    }

    /**
     * Each attachment row shows its name and its size; obj2int turns the size into an int, falling
     * back to 0, and Android's Formatter turns that byte count into a short unit string.
     */
    public static class MyAdapter2 extends BaseAdapterEx<MessageAppendixEntity> {
        public MyAdapter2(Context context, int item_layout, List<MessageAppendixEntity> items) {
            super(context, item_layout, items);
        }

        @Override
        protected List<MessageAppendixEntity> performFiltering(@NonNull List<MessageAppendixEntity> originalItems, CharSequence constraint, Object... params) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, @NonNull MessageAppendixEntity item) {
            convertView.setTag(item);
            final TextView contentTV = (TextView) convertView.findViewById(R.id.tv_doxName);
            contentTV.setText(item.getAppendixName());
            final TextView contentTV2 = (TextView) convertView.findViewById(R.id.tv_doxSize);
            contentTV2.setText(Formatter.formatFileSize(mContext,Utils.obj2int(item.getAppendixSize(),0)));
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//打开附件
        try {
				String baseUrl = CM01_LesseeCM.getImageServerHost();
				if(TextUtils.isEmpty(baseUrl)) {
					LogEx.w("downLogo", "VSfaConfig.getWebUrlHead()获得的数据为空；缺少CM01表C303的配置数据导致无法下载图片!");
                    ToastEx.makeTextAndShowLong(getString(R.string.label_LeakOfParamError));
					return;
				}

            url = appendixList.get(position).getAppendixUrl();
            Uri uri = Uri.parse(baseUrl + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            ToastEx.makeTextAndShowLong(getString(R.string.info_FileNotFound));
        }
    }
}
