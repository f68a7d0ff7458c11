/*
 * Shows one customer's detail fields in a list and their photos in a grid, with an edit button
 * that opens the customer editor. onCreateViewEx loads the customer and the field configuration
 * for the customer's category, and builds both adapters. The fragment registers a download
 * receiver there, and onDestroy unregisters it. refreshPicGridViewAdapter rebuilds the shared
 * photo list from the picture table and sizes the grid. It is called again when the editor returns
 * OK and when the image download broadcast arrives.
 */
package net.fentalio.vsfa.v104v.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v102v.customer.CustomerDetailAdapter;
import net.fentalio.vsfa.v102v.customer.CustomerDynamicAddActivityOpenHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;

/**
 * 客户详情
 */

public class CustomerDetailFragment extends WorkBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Created in onCreateViewEx and null before that, which is why onActivityResult checks it
     * first.
     */
    private CustomerEntity.CustomerDao dao;
    private Button btnEditor;
    private GridView gridView;
    private ShowDetailImgsAdapter gridViewAdapter;
    private final List<String> mGridViewlistPic = new ArrayList<String>();
    private final List<CM11_BasiceDataConfigEntity> lvShowConfigList = new ArrayList<CM11_BasiceDataConfigEntity>();
    private TS25_CustomerPicEntity.CustomerPicEntityDao picDao;
    private CustomerDetailAdapter showDetailAdapter;
    /**
     * Becomes true only when the category configuration contains a CustormerImage field of type
     * pic. While it is false, the photo grid stays hidden even if photos exist.
     */
    private boolean IsShowImg = false;
    @Nullable
    private CustomerEntity mCustomerEntity = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result reloads the customer.
        if (android.app.Activity.RESULT_OK == resultCode) {
            if(dao==null) return;
            // The reloaded entity goes only to the detail adapter. mCustomerEntity keeps the
            // instance loaded at creation, and its TID is what the photo lookup uses.
            CustomerEntity entity = dao.getCustomerDetail(getCustomerID());
            if (entity != null) {
                showDetailAdapter.setEntity(entity);
                showDetailAdapter.refresh();
                refreshPicGridViewAdapter();
                gridViewAdapter.refresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEditor:
                // Editing needs a loaded customer and a customer ID for which isBelowCurrentUser
                // holds. Otherwise a toast shows string p1326 instead.
                if(mCustomerEntity!=null && CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
                    CustomerDynamicAddActivityOpenHelper.startForResultFromVisit(this, 1, getCustomerID());
                }else{
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1326));
                }
                break;
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_work_customer_info, container, false);
        dao = new CustomerEntity.CustomerDao(getActivity());
         mCustomerEntity = dao.getCustomerDetail(getCustomerID());
        if(mCustomerEntity!=null) {
            // Sorts each configured field for the customer's category into one of two places: the
            // image field sets the flag, and every other field becomes a list row.
            for (CM11_BasiceDataConfigEntity itemEntity : new CM11_BasiceDataConfigEntity.DAO(getActivity()).getBaseDataConfigByCustormerCategoryKey(mCustomerEntity.getCustormerCategoryKey())) {
                if("CustormerImage".equals(itemEntity.getFieldName()) && "pic".equals(itemEntity.getCtlTypeKey())){
                    IsShowImg =true;
                }else{
                    lvShowConfigList.add(itemEntity);
                }
            }
        }
        picDao = new TS25_CustomerPicEntity.CustomerPicEntityDao(getActivity());
        gridView = (GridView) view.findViewById(R.id.gridView1);
        gridViewAdapter = new ShowDetailImgsAdapter(getActivity(), mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);
        showDetailAdapter = new CustomerDetailAdapter(getActivity(), lvShowConfigList, mCustomerEntity);
        ((ListView) view.findViewById(R.id.lv)).setAdapter(showDetailAdapter);
        btnEditor = (Button) view.findViewById(R.id.btnEditor);
        // Routes clicks to onClick through OnNoRepeatClickListener rather than attaching this
        // fragment directly.
        btnEditor.setOnClickListener(new OnNoRepeatClickListener(CustomerDetailFragment.this));
        // The button is shown or removed according to the current role's customer-edit permission.
        btnEditor.setVisibility(MenuPermissionConfig.isCurrentRoleHadCustomerEditPermission() ? View.VISIBLE : View.GONE);

        // Must run after picDao and gridView are assigned, because it reads photos through the one
        // and resizes the other.
        refreshPicGridViewAdapter();
        gridView.setAdapter(gridViewAdapter);

        // The receiver is tied to this fragment and must be removed in onDestroy. Each broadcast
        // triggers refresh() to pick up newly downloaded images.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Intentionally empty: this screen only displays data, so there is nothing to save.
     */
    @Override
    public void onSave() {

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The item is a photo URL from mGridViewlistPic. VSfaConfig maps it to a local file before
        // the full-size viewer opens it.
        String item = (String) adapterView.getAdapter().getItem(i);
        ShowBigPicActivity.showImage(getActivity(), VSfaConfig.getImageSDFile(item).getAbsolutePath());
    }

    public void refresh(){
        // Reloads the photos and sets the grid's visibility and height to match them.
        refreshPicGridViewAdapter();
        // Passes the rebuilt list to the adapter again before refreshing it.
        gridViewAdapter.setOriginalItems(mGridViewlistPic);
        gridViewAdapter.refresh();
    }

    public void refreshPicGridViewAdapter() {
        // Cleared first so that repeated calls replace the photos rather than appending
        // duplicates.
        mGridViewlistPic.clear();
        if(mCustomerEntity != null){
            for(TS25_CustomerPicEntity entity : picDao.getCustomerPhotosByID(mCustomerEntity.getTID())){
                mGridViewlistPic.add(entity.getPhotoURL());
            }
        }
        // The grid is hidden when there are no photos or when the image field is not configured.
        if(mGridViewlistPic.size() == 0 || !IsShowImg){
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            // The height allows one row of square-ish cells for up to three photos and two rows
            // beyond that. For example, on a 1080-pixel-wide screen, 4 photos give 1080/3*2 = 720
            // plus 10dp, and 3 photos give 360 plus 10dp. Integer division truncates each row.
            gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (mGridViewlistPic.size() > 3 ? (ScreenUtils.getWidthPixels() / 3) * 2 : ScreenUtils.getWidthPixels() / 3)
                            + Utils.dip2px(getActivity(), 10)));
            gridViewAdapter.refresh();
        }
    }

    /**
     * Receiver that forwards any broadcast it gets to the fragment's refresh().
     */
    private class SyncDownImageCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CustomerDetailFragment.this.refresh();
        }
    }
}
