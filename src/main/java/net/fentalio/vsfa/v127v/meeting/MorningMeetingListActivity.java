/*
 * Lists every stored morning-meeting recording and lets the user open one or record a new one.
 * initData runs on a worker thread, reading all MS444 entities through the DAO and mapping each
 * into a MorningMeetingListHistoryVM in mItemList. initView binds that same list to the adapter,
 * so the list is the state the two share. A tap opens the detail screen, and the add button leads
 * to the add screen for a result. BuildConfig flags choose the JMLMP variants of both target
 * screens.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity2;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.RecyclerListView;

public class MorningMeetingListActivity extends VSfaBaseActivity2 {

    /**
     * Kept as a field so the click listener can look up the tapped row by position.
     */
    protected BaseAdapterEx3<MorningMeetingListHistoryVM> mAdapter;
    private final List<MorningMeetingListHistoryVM> mItemList = new ArrayList<>();

    @Override
    @WorkerThread
    protected void initData() {
        for (MS444_MorningMeetVideoEntity item : new MS444_MorningMeetVideoEntity.DAO(this).getAllList()) {
            MorningMeetingListHistoryVM historyItem = new MorningMeetingListHistoryVM();
            historyItem.TID = item.getTID();
            // Assumes each timestamp string is at least 19 characters in "yyyy-MM-dd HH:mm:ss"
            // layout, or substring throws. Characters 11–18 hold the time, so Title becomes "start
            // ~ end" as times.
            historyItem.Title = String.format("%s ~ %s", item.getVideoStartDateTime().substring(11, 19), item.getVideoEndDateTime().substring(11, 19));
            // Characters 0–9 are the date part, and characters 8–9 are the day of month shown in
            // the count badge.
            historyItem.Date = item.getVideoStartDateTime().substring(0, 10);
            historyItem.Day = item.getVideoStartDateTime().substring(8, 10);
            historyItem.Duration = item.getVideoDuration();
            historyItem.Url = item.getVideoUrl();
            // The whole entity is kept so a tap can pass it on as a parcelable extra without
            // reloading it.
            historyItem.Entity = item;
            mItemList.add(historyItem);
        }
    }
    @Override
    protected void initView() {

        RecyclerListView listView = (RecyclerListView) getView(android.R.id.list);
        listView.setEmptyView(getView(android.R.id.empty));

        listView.setAdapter(mAdapter = new BaseAdapterEx3<MorningMeetingListHistoryVM>(mContext, R.layout.morning_meeting_list_item, mItemList) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull MorningMeetingListHistoryVM item) {
                holder.getTextView(R.id.txvCount).setText(item.getDay());
                holder.getTextView(R.id.txvTitle).setText(item.getTitle());
                holder.getTextView(R.id.txvDate).setText(item.getDate());
                holder.getTextView(R.id.txvStatus).setText(item.getDuration());
            }
        });
        // Rows are matched by adapter position, and a null item ends the click without doing
        // anything.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MorningMeetingListHistoryVM historyVM = mAdapter.getItem(position);
            if(historyVM == null){return;}
            Intent intent;
            // Both branches pass the same TID and entity extras; only the target activity class
            // differs.
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
                intent = new Intent(mContext, MorningMeetingDetail4JMLMPActivity.class);
                intent.putExtra(MorningMeetingDetailActivity.EXTRA_KEY_STR_TID, historyVM.getID());
                intent.putExtra(MorningMeetingDetailActivity.EXTRA_KEY_STR_ENTITY, historyVM.getEntity());
            } else {
                intent = new Intent(mContext, MorningMeetingDetailActivity.class);
                intent.putExtra(MorningMeetingDetailActivity.EXTRA_KEY_STR_TID, historyVM.getID());
                intent.putExtra(MorningMeetingDetailActivity.EXTRA_KEY_STR_ENTITY, historyVM.getEntity());
            }
            mContext.startActivity(intent);
        });
    }

    /**
     * Any RESULT_OK result, whatever the request code, recreates the activity, so a new instance
     * with an empty mItemList builds the list again.
     */
    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morning_meeting_list);

        getView(R.id.btnLeft).setOnClickListener(view->onBackPressed());
        getTextView(R.id.txvTitle).setText(MenuItem.getMenuNameFromArgs(this, R.string.title_MorningMeeting));
        getView(R.id.btnAdd).setOnClickListener(view -> {
            // The lambda opening the add screen is passed to PermissionUtils together with the
            // CAMERA and RECORD_AUDIO permissions. Request code 0 routes the result back to
            // onActivityResultNow.
            PermissionUtils.showResonTipsThenRequestPermissions(this, ()->{
                Intent intent;
                if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
                    intent = new Intent(MorningMeetingListActivity.this, MorningMeetingAdd4JMLMPActivity.class);
                }else{
                    intent = new Intent(MorningMeetingListActivity.this, MorningMeetingAddActivity.class);
                }
                startActivityForResult(intent, 0);
            }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        });
    }
}
