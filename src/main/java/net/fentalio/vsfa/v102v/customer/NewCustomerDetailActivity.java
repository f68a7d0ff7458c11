/*
 * Shows one customer's details and photos. onCreate splits config group "01" into the detail-list
 * rows and the isShowImg flag, then wires the title bar, edit and close buttons. onResumeNow loads
 * the customer named by the CUSTOMER_ID extra, hands it to the detail adapter and fills the photo
 * grid from picDao. A receiver registered in onResumeNow and paired with onPause refills the grid
 * when the image sync broadcasts. mEntity, the photo URL list and the grid adapter are shared by
 * these steps, so onCreate must run before onResumeNow, and mEntity must be loaded before any
 * button or refresh uses its TID.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity;

public class NewCustomerDetailActivity extends VSfaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so every instance shares it; it is set from resources in onCreate and read in
     * onResumeNow to size the grid.
     */
    public static DisplayMetrics mDisplayMetrics;
    /**
     * Final so the grid adapter, which receives this list object in onCreate, sees each
     * clear-and-refill done in onResumeNow and refresh.
     */
    private final List<String> mGridViewlistPic = new ArrayList<>();
    private Button btn_close_customer;
    private GridView gridView;
    private ShowDetailImgsAdapter gridViewAdapter;
    /**
     * Set only when the config includes the CustormerImage field with control type pic. It gates
     * both the grid's visibility and the sync receiver's refresh.
     */
    private boolean isShowImg;
    private CustomerPicEntity.CustomerPicEntityDao picDao;

    private ShowCustomerDetailAdapter showCustomerDetailAdapter;
    private List<CM11_BasiceDataConfigEntity> lvShowConfigList = new ArrayList<>();

    private LinearLayout layoutPicList;

    /**
     * Builds the close-reason choices from the key-value pairs stored under lessee key C224, one
     * KeyValueEntity per map entry, in the map's iteration order.
     */
    private List<KeyValueEntity> getReasonList() {
        List<KeyValueEntity> reasonList = new ArrayList<>();
        for (Map.Entry<String, String> keyValue : SCM04_LesseeKey.getKeyValues("C224").entrySet()) {
            KeyValueEntity entry = new KeyValueEntity(keyValue.getKey(), keyValue.getValue());
            reasonList.add(entry);
        }
        return reasonList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                onBackPressed();
                break;
            case R.id.btnRight:
                Intent intent = new Intent(this, CustomerDynamicAddActivity.class);
                // mEntity is loaded in onResumeNow, so the edit screen gets the TID of the
                // customer currently shown.
                intent.putExtra("接受客户主键key", mEntity.getTID());
                startActivity(intent);
                break;
            case R.id.btn_close_customer:
                boolean canClose = true;
                // A close status of "0" or "1" blocks a new close request and shows the
                // repeat-application toast. Any other value, null included, lets the close-reason
                // dialog be built for this customer.
                String CSStatu = BAIXIANG01_CustomerClose_Entity.CustomerDao.getBaiXiangCloseStatu(mEntity.getTID());
                if ("0".equals(CSStatu) ||"1".equals(CSStatu)) {
                    canClose = false;
                }
                if (canClose) {
                    CloseCustomerReasonDialog closeCustomerReasonDialog = new CloseCustomerReasonDialog(this, mEntity.getTID(), getReasonList(), null);
                } else {
                    ToastEx.makeTextAndShowShort(getString(R.string.info_RepeatApplication));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisplayMetrics = getResources().getDisplayMetrics();


        setContentView(R.layout.new_customer_detail);
        CM11_BasiceDataConfigEntity.DAO CM11Dao = new CM11_BasiceDataConfigEntity.DAO(this);

        // Each row of config group "01" goes to the detail list except the CustormerImage row with
        // control type pic, which is left out and only switches isShowImg on.
        for (CM11_BasiceDataConfigEntity entity : CM11Dao.getBaseDataConfig("01")) {
            if ("CustormerImage".equals(entity.getFieldName()) &&
                    "pic".equals(entity.getCtlTypeKey())) {
                isShowImg = true;
            } else {
                lvShowConfigList.add(entity);
            }
        }

        picDao = new CustomerPicEntity.CustomerPicEntityDao(this);

        findViewById(R.id.btnLeft).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.txvTitle);
        title.setText(R.string.label_customer_detail);

        Button rightBtn = (Button) findViewById(R.id.btnRight);
        rightBtn.setText(R.string.label_edit);
        rightBtn.setOnClickListener(this);

        // The edit button is shown only when the current role has Edit permission on menu MD01.
        if (MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("MD01", EOperationPermissions.Edit)) {
            rightBtn.setVisibility(View.VISIBLE);
        } else {
            rightBtn.setVisibility(View.GONE);
        }

        gridView = (GridView) findViewById(R.id.gridView1);
        gridViewAdapter = new ShowDetailImgsAdapter(this, mGridViewlistPic);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(this);


        ListView lv = (ListView) findViewById(R.id.lv);
        // mEntity is still null here; onResumeNow loads the customer and passes it in through
        // setEntity.
        showCustomerDetailAdapter = new ShowCustomerDetailAdapter(this, R.layout.show_detail_text_and_img_item,
                lvShowConfigList, mEntity);
        lv.setAdapter(showCustomerDetailAdapter);

        btn_close_customer = (Button) findViewById(R.id.btn_close_customer);
        btn_close_customer.setOnClickListener(this);

        layoutPicList = (LinearLayout) findViewById(R.id.layout_pic_list);
    }

    private CustomerEntity mEntity = null;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the full-size viewer on the whole URL list, starting at the tapped position.
        ShowBigPicActivity.showImage(this, mGridViewlistPic, position);
    }


    @Override
    protected void onPause() {
        // Paired with the registration in onResumeNow, so sync broadcasts are handled only between
        // resume and pause.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResumeNow() {
        // Reloaded on every resume, so edits made in CustomerDynamicAddActivity show on return.
        mEntity = new CustomerEntity.CustomerDao(this).getCustomerDetail(getIntent().getStringExtra("CUSTOMER_ID"));
        showCustomerDetailAdapter.setEntity(mEntity);

        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With the photo field absent from the config, downloads leave the grid alone.
                if (!isShowImg) {
                    return;
                }
                refresh();
            }
        });

        mGridViewlistPic.clear();
        for (CustomerPicEntity entity : picDao.getCustomerPhotosByID(mEntity.getTID())) {
            mGridViewlistPic.add(entity.getPhotoURL());
        }
        // For up to three photos the grid height is one third of the screen width plus 10dp in
        // pixels; for four or more it is two thirds plus 10dp. For example, a width of 1080 px
        // gives 360 or 720 px before the 10dp is added, using integer division.
        if (mGridViewlistPic.size() != 0 && isShowImg) {
            gridView.setVisibility(View.VISIBLE);
            gridView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mGridViewlistPic.size() > 3 ?
                    mDisplayMetrics.widthPixels / 3 * 2 + Utils.dip2px(this, 10)
                    : mDisplayMetrics.widthPixels / 3 + Utils.dip2px(this, 10)));
            gridViewAdapter.refresh();
        } else {
            gridView.setVisibility(View.GONE);
        }

        // Unlike the grid, the photo section follows only the photo count, not isShowImg.
        if (mGridViewlistPic.size() == 0) {
            layoutPicList.setVisibility(View.GONE);
        } else {
            layoutPicList.setVisibility(View.VISIBLE);
        }
        super.onResumeNow();
    }

    private void refresh() {
        // Hands the shared list to the adapter before refilling it in place. Unlike onResumeNow,
        // this keeps the grid's current visibility and height.
        gridViewAdapter.setOriginalItems(mGridViewlistPic);
        mGridViewlistPic.clear();
        for (CustomerPicEntity entity : picDao.getCustomerPhotosByID(mEntity.getTID())) {
            mGridViewlistPic.add(entity.getPhotoURL());
        }
        gridViewAdapter.refresh();
    }
}
