/*
 * Shows a customer's details and photos inside a work screen. onCreateViewEx splits config group
 * "01" into the detail-list rows and the isShowImg flag, loads the customer for getCustomerID()
 * once, and builds the list and photo grid. It also registers a receiver that refreshes the grid
 * on image-sync broadcasts until onDestroy. The edit button opens CustomerDynamicAddActivity for a
 * result, and onActivityResult reloads the list and grid on RESULT_OK. The photo URL list is
 * shared with the grid adapter and refilled in place by refreshPicGridViewAdapter, which every
 * refresh path goes through.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.ShowCustomerDetailAdapter;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity;

public class CustomerInfoFragment extends WorkBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Static and shared across instances; it is set in onCreateViewEx before
     * refreshPicGridViewAdapter reads it for the grid height.
     */
    public static DisplayMetrics mDisplayMetrics;
    /**
     * Final so the grid adapter keeps the same list object, which refreshPicGridViewAdapter clears
     * and refills in place.
     */
    private final List<String> mGridViewlistPic = new ArrayList<>();
    private GridView gridView;
    private ShowDetailImgsAdapter gridViewAdapter;
    private ShowCustomerDetailAdapter showDetailAdapter;
    private Button btnEditor;
    private CustomerEntity.CustomerDao dao;
    private CustomerPicEntity.CustomerPicEntityDao picDao;
    /**
     * Null when getCustomerDetail finds no customer. refreshPicGridViewAdapter then hides the
     * grid.
     */
    @Nullable
    private CustomerEntity entity = null;
    private List<CM11_BasiceDataConfigEntity> lvShowConfigList = new ArrayList<>();
    private boolean isShowImg;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // dao is set in onCreateViewEx; before that there is nothing to reload.
            if (null == dao) {
                return;
            }
            // Reloads the edited customer for the detail adapter only. The field entity keeps the
            // object loaded in onCreateViewEx, and the photo lookup below still uses that object's
            // TID.
            CustomerEntity detail = dao.getCustomerDetail(getCustomerID());
            if (null != detail) {
                showDetailAdapter.setEntity(detail);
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
                // Editing needs a loaded customer and a nonzero result from the
                // sql_isHaveCustomerID query for this customer. A result obj2int cannot parse
                // counts as 0, which shows the long refusal toast.
                if (null != entity && Utils.obj2int(DBHelper.getString(R.string.sql_isHaveCustomerID, new Object[]{getCustomerID()}), 0) != 0) {
                    Intent intent = new Intent(getActivity(), CustomerDynamicAddActivity.class);
                    intent.putExtra("接受客户主键key", getCustomerID());
                    // Request code 1; onActivityResult checks only for RESULT_OK, whatever the
                    // code.
                    startActivityForResult(intent, 1);
                } else
                    ToastEx.makeTextAndShowLong("无法对不属于自己的终端进行编辑");

                break;
        }
    }

    @Nullable
    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateViewEx(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.new_work_customer_info, container,false);

        mDisplayMetrics = getResources().getDisplayMetrics();

        CM11_BasiceDataConfigEntity.DAO CM11Dao = new CM11_BasiceDataConfigEntity.DAO(getActivity());

        // As in the detail activity, the CustormerImage row with control type pic switches
        // isShowImg on instead of becoming a list row.
        for (CM11_BasiceDataConfigEntity entity : CM11Dao.getBaseDataConfig("01")) {
            if ("CustormerImage".equals(entity.getFieldName()) &&
                    "pic".equals(entity.getCtlTypeKey())) {
                isShowImg = true;
            } else {
                lvShowConfigList.add(entity);
            }
        }
        dao = new CustomerEntity.CustomerDao(getActivity());
        //noinspection ConstantConditions
        entity = dao.getCustomerDetail(getCustomerID());

        picDao = new CustomerPicEntity.CustomerPicEntityDao(getActivity());

        gridView = (GridView) rootView.findViewById(R.id.gridView1);
        gridViewAdapter = new ShowDetailImgsAdapter(getActivity(), mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);


        showDetailAdapter = new ShowCustomerDetailAdapter(getActivity(), R.layout.show_detail_text_and_img_item,
                lvShowConfigList, entity);
        ListView lv = (ListView) rootView.findViewById(R.id.lv);
        lv.setAdapter(showDetailAdapter);

        btnEditor = (Button) rootView.findViewById(R.id.btnEditor);
        btnEditor.setOnClickListener(this);
        /***
         * 根据角色权限控制按钮显示
         */
        if (MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("MD01", EOperationPermissions.Edit)) {
            //可编辑
            btnEditor.setVisibility(View.VISIBLE);
        } else {
            //不可编辑
            btnEditor.setVisibility(View.GONE);
        }

        // Needs picDao, gridView and mDisplayMetrics, all set above.
        refreshPicGridViewAdapter();
        gridView.setAdapter(gridViewAdapter);

        // Registered each time the view is created and unregistered in onDestroy.
        SyncServiceDwonCustomerImage.registerReceiver(this, new SyncDownImageCast());

        return rootView;
    }

    @Override
    public void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item, cast to String, is appended after a slash to the absolute path from
        // VSfaConfig.getImageSDFile. The result is opened with the system's default image app
        // rather than ShowBigPicActivity.
        String imgName = (String) (parent.getAdapter().getItem(position));
        ImageUtils.showImageBySystemDefaultApp(getActivity(), VSfaConfig.getImageSDFile("").getAbsolutePath() + "/" + imgName);
    }

    @Override
    public void onSave() {
    }

    /**
     * Like the detail activity's receiver, this honours isShowImg and resizes and shows the grid.
     */
    public void refresh() {
        refreshPicGridViewAdapter();
        // Refills first and only then hands the list to the adapter, the reverse of the detail
        // activity's order.
        gridViewAdapter.setOriginalItems(mGridViewlistPic);
        gridViewAdapter.refresh();
    }

    public void refreshPicGridViewAdapter() {
        // Cleared before the null check, so a missing customer leaves an empty list behind the
        // hidden grid.
        mGridViewlistPic.clear();
        if (null == entity) {
            gridView.setVisibility(View.GONE);
            return;
        }
        // The loop variable shadows the field, hence this.entity for the customer's TID.
        for (CustomerPicEntity entity : picDao.getCustomerPhotosByID(this.entity.getTID())) {
            mGridViewlistPic.add(entity.getPhotoURL());
        }
        // Same sizing as the detail activity: one third of the screen width plus 10dp for up to
        // three photos, two thirds plus 10dp for four or more. For example, a 720 px wide screen
        // gives 240 or 480 px before the 10dp.
        if (mGridViewlistPic.size() != 0 && isShowImg) {
            gridView.setVisibility(View.VISIBLE);
            gridView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mGridViewlistPic.size() > 3 ?
                    mDisplayMetrics.widthPixels / 3 * 2 + Utils.dip2px(getActivity(), 10)
                    : mDisplayMetrics.widthPixels / 3 + Utils.dip2px(getActivity(), 10)));
            gridViewAdapter.refresh();
        } else {
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Calls refresh on every broadcast. The isShowImg check happens inside
     * refreshPicGridViewAdapter, so with the photo field off the list is still refilled but the
     * grid stays hidden.
     */
    private class SyncDownImageCast extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();

        }
    }
}
