/*
 * Lists the execution batches of one distribution record and opens the add screen for each step.
 * Pull-to-refresh reloads the batches through the model. The two photo buttons and the confirm
 * button launch the add screen with modes 1, 2 and 3, forwarding this screen's extras. A
 * successful mode 3 result closes this list with RESULT_OK; a successful mode 1 or 2 result
 * reloads it. onModelReady starts the first load and disables the photo buttons when the model
 * says execution is not allowed today.
 */
package net.fentalio.vsfa.v125v.youjiangpaifa;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import com.billy.android.swipe.SmartSwipeRefresh;
import com.billy.android.swipe.consumer.SlidingConsumer;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.RecyclerListView;

public class YouJiangPaiFaExecuteListActivity extends VSfaBaseActivity3<YouJiangPaiFaExecuteListModel>
{
    protected BaseAdapterEx3<YouJiangPaiFaExecuteListModel.ResponseListItem> mAdapter;
    /**
     * Created in initDefaultView_ListView. onModelReady uses it without a null check, so
     * initDefaultView must run before the model is ready.
     */
    protected SmartSwipeRefresh mSmartSwipeRefresh;
    /**
     * Equal to mode 3; modes 1 and 2 use the literal request codes 1 and 2.
     */
    private static final int REQUEST_CODE_FINISH_PAI_FA = 3;

    @Override
    public int getLayoutResId()
    {
        return R.layout.youjiangpaifa_exe_list;
    }

    @Override
    public void initDefaultView()
    {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1031), MenuItem.getMenuNameFromArgs(this, R.string.title_youjiangpaifa)));

        getTextView(R.id.btnTakePhoto1).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                Intent intent = new Intent(mContext, YouJiangPaiFaExecuteAddActivity.class);
                // Copies all of this screen's extras, so the add model can read ID and DetailJson.
                // Mode is set afterwards and overrides any forwarded value.
                intent.putExtras(getIntent());
                intent.putExtra(YouJiangPaiFaExecuteAddModel.EXTRA_KEY_INT_MODE, 1);
                startActivityForResult(intent,1);
            }
        });

        getTextView(R.id.btnTakePhoto2).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                Intent intent = new Intent(mContext, YouJiangPaiFaExecuteAddActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra(YouJiangPaiFaExecuteAddModel.EXTRA_KEY_INT_MODE, 2);
                startActivityForResult(intent,2);
            }
        });

        getTextView(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            public void onClickEx(View v)
            {
                Intent intent = new Intent(mContext, YouJiangPaiFaExecuteAddActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra(YouJiangPaiFaExecuteAddModel.EXTRA_KEY_INT_MODE, 3);
                startActivityForResult(intent, REQUEST_CODE_FINISH_PAI_FA);
            }
        });

        initDefaultView_ListView();
    }

    private void initDefaultView_ListView()
    {
        ((RecyclerListView)getView(android.R.id.list)).setEmptyView(getView(android.R.id.empty));
        ((RecyclerListView)getView(android.R.id.list)).setAdapter(mAdapter = new BaseAdapterEx3<YouJiangPaiFaExecuteListModel.ResponseListItem>(mContext, R.layout.youjiangpaifa_exe_list_item, null)
        {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull YouJiangPaiFaExecuteListModel.ResponseListItem item)
            {
                holder.getTextView(R.id.txvType).setText(item.getPhotoTypeName());
                // The drawable level is 3 for PhotoType "02" and 1 for any other value, including
                // null.
                holder.getTextView(R.id.txvType).getBackground().setLevel("02".equals(item.PhotoType) ? 3 : 1);
                holder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(item.ExecuteBatch));
                holder.getTextView(R.id.txvCount).setText(String.format(TextUtils.getString(R.string.z1006), NumberFormatUtils.getInt(item.ExecCount)));
            }
        });
        ((RecyclerListView)getView(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                YouJiangPaiFaExecuteListModel.ResponseListItem item = mAdapter.getItem(position);
            }
        });
        mSmartSwipeRefresh = SmartSwipeRefresh.scaleMode(getView(android.R.id.list), false)
                .setDataLoader(new SmartSwipeRefresh.SmartSwipeRefreshDataLoader()
                {
                    @Override
                    public void onLoadMore(SmartSwipeRefresh refreshLayout)
                    {
                        // Load more ends at once and reports no more data, so the whole list comes
                        // from a refresh.
                        refreshLayout.finished(true);
                        refreshLayout.setNoMoreData(true);
                    }

                    @Override
                    public void onRefresh(final SmartSwipeRefresh ssr)
                    {
                        final YouJiangPaiFaExecuteListModel dataModel;
                        // When the model is missing or ssr is null, it returns without calling
                        // finished().
                        if (getDataModel() == null || ssr == null) { return; }

                        dataModel = getDataModel();

                        dataModel.requestWithNewOptionsAsync(mContext,new AsyncGetInterface4.OnRequestErrorListener(){
                            @Override
                            public void onRequestError(@NonNull  Exception error)
                            {
                                ssr.finished(false);
                                ToastEx.showLong(error.getMessage());
                            }
                        }, new AsyncGetInterface4.OnRequestSuccessListener<YouJiangPaiFaExecuteListModel.ApiResponse>(){
                            @Override
                            public void onRequestSuccess(@NonNull  YouJiangPaiFaExecuteListModel.ApiResponse responseData)
                            {
                                ssr.finished(true);

                                boolean isHasData = responseData.Data != null && responseData.Data.getResponseListItemList() != null;
                                ssr.setNoMoreData(isHasData);
                                // The adapter is reloaded from the model's getItemList(), not read
                                // straight from responseData.
                                mAdapter.setOriginalItems(getDataModel().getItemList());
                                mAdapter.refresh();
                            }
                        });
                    }
                });
        mSmartSwipeRefresh.getSwipeConsumer().as(SlidingConsumer.class).setDrawerExpandable(true);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent intent)
    {
        // Only RESULT_OK counts; a cancel or RESULT_FIRST_USER from a confirmed back press leaves
        // the list as it is.
        if (resultCode != RESULT_OK) { return; }
        if(requestCode == REQUEST_CODE_FINISH_PAI_FA)
        {
            // A finished mode 3 step closes this list and passes RESULT_OK to its own caller.
            setResult(RESULT_OK);
            finish();
            return;
        }
        if(mSmartSwipeRefresh != null){mSmartSwipeRefresh.startRefresh();}
    }

    @Override
    public void onModelReady()
    {
        // Starts the first load. The photo buttons are then disabled when the model is missing or
        // isTodayCanExe() is false, and the confirm button stays enabled.
        mSmartSwipeRefresh.startRefresh();
        if (getDataModel() == null || !getDataModel().isTodayCanExe())
        {
            getView(R.id.btnTakePhoto1).setEnabled(false);
            getView(R.id.btnTakePhoto2).setEnabled(false);
        }
    }
}
