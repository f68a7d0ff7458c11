/*
 * Shows one customer's details, loaded from the CUSTOMER_ID extra. The field list comes from the
 * CM11 configuration for the customer's category, with an optional photo grid and edit and close
 * buttons. onCreate loads the entity and finishes if it is missing. initData then sorts the config
 * rows into listed fields or the photo flag, initPicList sizes and shows the grid, and BUManager
 * adds BU info to the same list and adapter. Returning from the edit screen recreates the activity
 * to reload everything. Photo download broadcasts refresh the grid until onDestroy unregisters the
 * receiver.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v040v.review.ShowDetailImgsAdapter;
import net.fentalio.vsfa.v102v.customer.CustomerEntity.CustomerDao;
import net.fentalio.vsfa.v102v.customer.close.CustomerCloseHelper;
import net.fentalio.vsfa.v134v.bu.BUManager;

public class CustomerDetailActivity extends VSfaBaseActivity {
  private String mCustomerId;
  private CustomerEntity mCustomerEntity;
  /**
   * Set only by initData when the category config contains a CustormerImage field of type "pic".
   */
  private boolean isNeedShowPic;
  private final List<String> mPicList = new ArrayList<>();
  /**
   * Filled by initData and shared with CustomerDetailAdapter and BUManager.showBUInfo, which both
   * get the same list instance.
   */
  private final List<CM11_BasiceDataConfigEntity> mCm11List = new ArrayList<>();

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Recreating reloads the customer after an edit. This happens on RESULT_OK, or on any result
    // while CM01_LesseeCM.isCustomerEditNeedAdultOnline() returns true.
    if (Activity.RESULT_OK == resultCode
        || CM01_LesseeCM.isCustomerEditNeedAdultOnline()) {
      this.recreate();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCustomerId = getIntent().getStringExtra("CUSTOMER_ID");
    mCustomerEntity = new CustomerDao(this).getCustomerDetail(mCustomerId);
    // Return before setContentView, because everything below reads mCustomerEntity.
    if (mCustomerEntity == null) {
      LogEx.w(this.getClass().getSimpleName(), "取不到相关信息供显示", mCustomerId);
      ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1126));
      finish();
      return;
    }
    setContentView(R.layout.new_customer_detail);
    findViewById(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
    ((TextView) findViewById(R.id.txvTitle)).setText(VSfaI18N.getGlobalReplacedString(mCustomerEntity.isJXS() ? R.string.label_customer_jxs_detail : R.string.label_customer_detail));
    final Button btnRight = ((Button) findViewById(R.id.btnRight));
    btnRight.setText(R.string.label_edit);
    // Hidden in read-only mode and when isCanEdit fails, so the click listener below can only fire
    // when editing is allowed.
    btnRight.setVisibility((isNotReadOnlyMode() && isCanEdit()) ? View.VISIBLE : View.GONE);
    btnRight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Request code 0. Any result comes back through onActivityResult.
        CustomerDynamicAddActivityOpenHelper.startForResult(mActivity, 0, mCustomerId);
      }
    });
    View btnCloseCustomer = findViewById(R.id.btn_close_customer);
    btnCloseCustomer.setVisibility(isNotReadOnlyMode() && isCanClose() ? View.VISIBLE : View.GONE);
    btnCloseCustomer.setOnClickListener(v -> CustomerCloseHelper.start(mActivity, mCustomerEntity.getTID(), mCustomerEntity.getCustomerName(), mCustomerEntity.getCustomerNumber()));

    // Order matters: initData fills mPicList, isNeedShowPic and mCm11List, which initPicList and
    // the adapter then read.
    initData();
    initPicList();
    CustomerDetailAdapter adapter = new CustomerDetailAdapter(this, mCm11List, mCustomerEntity);
    ((ListView) findViewById(R.id.lv)).setAdapter(adapter);
    BUManager.showBUInfo(this, mCustomerId, mCm11List, adapter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    SyncServiceDwonCustomerImage.unregisterReceiver(this);
  }

  private void initData() {
    for (CM11_BasiceDataConfigEntity item : new CM11_BasiceDataConfigEntity.DAO(this).getBaseDataConfigByCustormerCategoryKey(mCustomerEntity.getCustormerCategoryKey())) {
      // For a Visitor field, the entity's PersonInCharge is replaced in memory with the logged-in
      // person's name, so the list shows the current user.
      if ("Visitor".equalsIgnoreCase(item.getFieldName())) {
        mCustomerEntity.PersonInCharge = new String[]{VSfaConfig.getLastLoginEntity().getPersonName()};
        mCm11List.add(item);
      } else if ("CustormerImage".equals(item.getFieldName()) && "pic".equals(item.getCtlTypeKey())) {
        isNeedShowPic = true;
      } else {
        mCm11List.add(item);
      }
    }
    if (isNeedShowPic) {
      for (TS25_CustomerPicEntity entity : new TS25_CustomerPicEntity.CustomerPicEntityDao(this).getCustomerPhotosByID(mCustomerId)) {
        mPicList.add(entity.getPhotoURL());
      }
    }
  }

  private void initPicList() {
    final GridView mGridView = findViewById(R.id.gridView1);
    // The photo section is hidden when the flag is off or the customer has no photos.
    if (mPicList.size() == 0 || !isNeedShowPic) {
      mGridView.setVisibility(View.GONE);
      findViewById(R.id.layout_pic_list).setVisibility(View.GONE);
    } else {
      mGridView.setVisibility(View.VISIBLE);
      findViewById(R.id.layout_pic_list).setVisibility(View.VISIBLE);
      final ShowDetailImgsAdapter gridViewAdapter = new ShowDetailImgsAdapter(this, mPicList);
      mGridView.setAdapter(gridViewAdapter);
      mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
          ShowBigPicActivity.showImage(mActivity, mPicList, position);
        }
      });
      //Android 图片大小统一设置
      int realHeight = 0;
      // For example, on a screen 1080 px wide, more than 3 photos give 1080 * 1.6 / 3 = 576 px,
      // and 3 or fewer give 360 px. Each adds dip2px(4).
      if (mPicList.size() > 3) {
        realHeight = (int) (((double) ScreenUtils.getWidthPixels()) * 1.6 / 3) + ScreenUtils.dip2px(4);
      } else {
        realHeight = (int) (((double) ScreenUtils.getWidthPixels()) / 3) + ScreenUtils.dip2px(4);
      }
      // The maximum height is applied only when the layout supplies a NoScrollGridView. The fixed
      // layout height below is applied in every case.
      if (mGridView instanceof NoScrollGridView) {
        ((NoScrollGridView) mGridView).setMaxHeight(realHeight);
      }
      mGridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realHeight));
      gridViewAdapter.refresh();
      // The receiver is registered only when the grid is shown. onDestroy unregisters it
      // unconditionally.
      SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (!isNeedShowPic) {
            return;
          }
          gridViewAdapter.refresh();
        }
      });
    }
  }


  /**
   * Dealers (isJXS) can never be closed. For other customers, CustomerCloseHelper decides.
   */
  private boolean isCanClose() {
    if (mCustomerEntity.isJXS()) {
      return false;//经销商不可以关闭
    } else {
      return CustomerCloseHelper.isCanDoIt(mCustomerId);
    }
  }

  /**
   * Dealers need the dealer edit permission and other customers need the customer edit permission.
   * Both also need CustomerDao.isBelowCurrentUser to pass.
   */
  private boolean isCanEdit() {
    if (mCustomerEntity.isJXS()) {
      return MenuPermissionConfig.isCurrentRoleHadDealerEditPermission()
          && CustomerDao.isBelowCurrentUser(mCustomerId);
    }
    return MenuPermissionConfig.isCurrentRoleHadCustomerEditPermission()
        && CustomerDao.isBelowCurrentUser(mCustomerId);
  }

  private boolean isNotReadOnlyMode() {
    // The flag defaults to false, so an intent without READ_ONLY_MODE opens in editable mode.
    return !getIntent().getBooleanExtra("READ_ONLY_MODE", false);
  }
}
