/*
 * Shows one customer's details and photos inside a work step. onCreateViewEx loads the customer
 * from the local DAO when the customer is under the current user, and otherwise from downloaded
 * data or the visiting state. It then splits the customer category's field configs into a picture
 * flag and a list of fields for CustomerDetailAdapter. refreshPicGridViewAdapter rebuilds the
 * shared photo URL list and sizes the grid. It is called when the view is created, from refresh
 * (triggered by the image-sync broadcast), and from onActivityResult after an edit returns
 * RESULT_OK. The receiver registered in onCreateViewEx is unregistered in onDestroy.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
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
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class CustomerDetailFragment extends WorkBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Argument key; when true, the edit button opens the online edit page in WebActivity instead
     * of the local edit screen, even for customers not under the current user.
     */
    public static final String EXTRA_KEY_BOL_ENABLE_FORCE_EDIT_ONLINE = "isEnableEditCustomerOnline";

    private TS25_CustomerPicEntity.CustomerPicEntityDao picDao;
    /**
     * Photo URLs shared by reference with gridViewAdapter and ShowBigPicActivity, so
     * refreshPicGridViewAdapter clears and refills it in place rather than replacing it.
     */
    private final List<String> mGridViewlistPic = new ArrayList<String>();
    /**
     * Field configs shown in the detail list; the CustormerImage "pic" config is kept out of it
     * and only sets isShowImg.
     */
    private final List<CM11_BasiceDataConfigEntity> lvShowConfigList = new ArrayList<>();
    @Nullable
    private CustomerEntity entity = null;
    private CustomerEntity.CustomerDao dao;
    /**
     * Set only when isBelowCurrentUser is true; gates the local edit path in onClick.
     */
    private boolean isHaveCustomer;

    /**
     * Without this flag the grid stays hidden even when photos exist.
     */
    private boolean isShowImg = false;
    private CustomerDetailAdapter showDetailAdapter;
    private ShowDetailImgsAdapter gridViewAdapter;

    private GridView gridView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both edit paths start with request code 1, so any RESULT_OK reloads the detail from the
        // local DAO. The dao check covers a result arriving before onCreateViewEx has created it.
        if (resultCode == Activity.RESULT_OK) {
            if (dao == null) {
                return;
            }
            CustomerEntity detailEntity = dao.getCustomerDetail(getCustomerID());
            if (detailEntity != null) {
                showDetailAdapter.setEntity(detailEntity);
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
                // The online edit check comes first, so customers not under the current user can
                // still be edited when the argument is set.
                if (getArguments() != null && getArguments().getBoolean(EXTRA_KEY_BOL_ENABLE_FORCE_EDIT_ONLINE)) {
                    Intent intent = new Intent(requireContext(), WebActivity.class);
                    intent.putExtra("是否启用H5容器模式", true);
                    intent.putExtra("url", CustomerDynamicAddActivityOpenHelper.startForResult_getCustomerEditApplyOnlineUrl(getCustomerID(), "WorkStepConfig"));
                    startActivityForResult(intent, 1);
                    break;
                }

                // Local editing needs the customer in the local table, so other customers only get
                // a toast.
                if (!isHaveCustomer) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1326));
                    break;
                }


                CustomerDynamicAddActivityOpenHelper.startForResultFromVisit(this, 1, getCustomerID());
                break;
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_work_customer_info, container, false);

        dao = new CustomerEntity.CustomerDao(getActivity());

        // Source order: local table for the user's own customers, then downloaded customers, then
        // the entity stored for the visiting work template.
        if (CustomerEntity.CustomerDao.isBelowCurrentUser(getCustomerID())) {
            isHaveCustomer = true;
            entity = dao.getCustomerDetail(getCustomerID());
        } else {
            entity = InterfaceDownCustomer.getFromDownCustomerEntity(getCustomerID());
            if (entity == null) {
                entity = WorkStepVisitingCustomerState.getVisitingCustomerEntityByMs137Id(getWorkTemplateID());
            }
        }

        if (entity != null) {
            CM11_BasiceDataConfigEntity.DAO configDao = new CM11_BasiceDataConfigEntity.DAO(
                    getActivity());
            for (CM11_BasiceDataConfigEntity configEntity : configDao.getBaseDataConfigByCustormerCategoryKey(entity.getCustormerCategoryKey())) {
                // The image field is not a list row; it only switches the photo grid on.
                if ("CustormerImage".equals(configEntity.getFieldName()) && "pic".equals(configEntity.getCtlTypeKey())) {
                    isShowImg = true;
                    continue;
                }
                lvShowConfigList.add(configEntity);
            }
        }


        //图片相关
        picDao = new TS25_CustomerPicEntity.CustomerPicEntityDao(getActivity());

        // gridView must be assigned before refreshPicGridViewAdapter runs at creation, because
        // that method sets its visibility and layout.
        gridView = (GridView) view.findViewById(R.id.gridView1);
        gridViewAdapter = new ShowDetailImgsAdapter(getActivity(), mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);

        //详细信息相关
        showDetailAdapter = new CustomerDetailAdapter(getActivity(), lvShowConfigList, entity);

        ListView listView = (ListView) view.findViewById(R.id.lv);
        listView.setAdapter(showDetailAdapter);

        Button btnEditor = (Button) view.findViewById(R.id.btnEditor);
        btnEditor.setOnClickListener(new OnNoRepeatClickListener(this));
        // The edit button is shown only when the current role has customer edit permission.
        btnEditor.setVisibility(MenuPermissionConfig.isCurrentRoleHadCustomerEditPermission() ? View.VISIBLE : View.GONE);
        refreshPicGridViewAdapter();
        gridView.setAdapter(gridViewAdapter);
        // Reloads the photos when the image-download sync broadcasts, so newly downloaded pictures
        // appear without reopening the screen.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateViewEx so the receiver does not outlive the
        // fragment.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onSave() {
    }

    //当主界面点击item 打开大图模式
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the full-size viewer at the tapped position in the same URL list the grid shows.
        ShowBigPicActivity.showImage(getActivity(), mGridViewlistPic, position);
    }

    /**
     * Reloads the pictures and updates the grid's visibility and height to match them.
     */
    public void refresh() {
        refreshPicGridViewAdapter();
        // Hands the refilled list to the adapter again before it redraws.
        gridViewAdapter.setOriginalItems(mGridViewlistPic);
        gridViewAdapter.refresh();
    }


    /**
     * Refills the photo URLs from the customer's TID and hides the grid when there are no photos
     * or isShowImg is false. Otherwise the height fits one row for up to three photos and two rows
     * beyond that, plus 10dp. For example, with a 1080 px screen, 5 photos give 1080/3*2 = 720 px
     * plus 10dp, and 2 photos give 360 px plus 10dp.
     */
    public void refreshPicGridViewAdapter() {
        mGridViewlistPic.clear();
        if (entity != null) {
            for (TS25_CustomerPicEntity entity : picDao.getCustomerPhotosByID(entity.getTID())) {
                mGridViewlistPic.add(entity.getPhotoURL());
            }
        }
        if (mGridViewlistPic == null || mGridViewlistPic.size() == 0 || !isShowImg) {
            gridView.setVisibility(View.GONE);
        } else {
            //网格视图 填满整个割的宽度
            gridView.setVisibility(View.VISIBLE);
            gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mGridViewlistPic.size() > 3 ? ScreenUtils.getWidthPixels() / 3 * 2 + Utils.dip2px(getActivity(), 10)
                    : ScreenUtils.getWidthPixels() / 3 + Utils.dip2px(getActivity(), 10)
            ));
            gridViewAdapter.refresh();
        }
    }

}
