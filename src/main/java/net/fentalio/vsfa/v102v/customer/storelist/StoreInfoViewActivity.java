/*
 * Shows one customer's store details: it reads a customer id and an optional comma-separated image
 * list from the launching Intent, builds the views, then asks the server for that customer's
 * details and fills the page from the reply. initCustomerId must run before initView so the photo
 * adapter is built with the list taken from the Intent, and the response handler later adds to or
 * replaces mImageUrls before refreshing that adapter. A broadcast receiver registered in initView
 * and removed in onDestroy refilters the photo grid each time an image download finishes. A failed
 * request shows one reusable dialog that either retries with the same id or leaves the page.
 */
package net.fentalio.vsfa.v102v.customer.storelist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.widget.GridViewEx;
import net.fentalio.framework.widget.ImageButtonEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**
 * 门店查看页
 */

public class StoreInfoViewActivity extends VSfaBaseActivity implements View.OnClickListener{


      /**客户id传参关键字*/
      public static final String Intent_Extra_Key_Name_Customer_ID = "CUSTOMER_ID";
      /**
       * Extra holding image URLs joined by commas; initCustomerId only uses it when a comma is
       * present, so "a.jpg" alone is ignored while "a.jpg,b.jpg" yields two entries.
       */
      public static final String Intent_Extra_Key_Customer_IMAGES = "Customer_IMAGES";

      //region 上方Title（标题栏）组件
      private TextView txvTitle;
      private ImageButtonEx btnLeft;
      //endregion

      //region 页面要传递过来的参数
      private String mCustomerID;
      /**
       * Starts as an empty list so the adapter and the response handler always have a list to work
       * on, even when the Intent carries no images.
       */
      private List<String> mImageUrls = new ArrayList<>();
      //endregion

      //region 顾客照片区域
      private LinearLayout  llCustomerPic;
      private GridViewEx gvCustomerScene;   // 照片列表(图片gridView)
      private ShowDetailMapImgsAdapter gridViewAdapter;//顾客全景照片

      private LinearLayout llCustomerName;// 客户名称
     //endregion

      //region 客户编号
      private LinearLayout llCustomerCode;
      //endregion

      //region 联系人信息
      private LinearLayout llContactsPerson;// 联系人
      private LinearLayout llCustomerPhone;// 电话
      //endregion

      //region 经纬度
      private LinearLayout llCityArea;// 经纬度
      //endregion

      //region 二级渠道
      private LinearLayout llSaleChannel;// 二级渠道
      //endregion

      //region 上月销售额，月陈列，上月退货，余额
      private LinearLayout llSalesSum;//上月销售额
      private LinearLayout llReturnSum;//上月退货
      private LinearLayout llBalance;//余额

      private TextView txvSalesSum;//上月销售额
      private TextView txvDisplaySum;//月陈列
      private TextView txvReturnSum;//上月退货
      private TextView txvBalance;//余额
      //endregion

      //region 文本框
      private TextView txvCustomerName;//客户名称
      private TextView txvCustomerCode;//客户代码显示位置
      private TextView txvCustomerAddress;//客户地址
      private TextView txvContactsPerson;//联系人
      private TextView txvCustomerPhone;//联系人电话
      private TextView txvCityArea;//经纬度
      private TextView txvDitchType;//二级渠道类型

      //endregion

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_wangdianchakan);

            // Order matters: the id and the image list must be read before initView builds the
            // adapter, and the request needs mCustomerID.
            initCustomerId();
            initView();
            requestCustomerDetail(mCustomerID);
      }


      private void initCustomerId()
      {
            Intent intent = this.getIntent();
            if (intent != null) {
                  mCustomerID = intent.getStringExtra(Intent_Extra_Key_Name_Customer_ID);

                  String customerImage = intent.getStringExtra(Intent_Extra_Key_Customer_IMAGES);
                  // A single URL without a comma fails this test and leaves the list empty;
                  // String.split also drops trailing empty pieces, so "a,b," gives two URLs.
                  if(!TextUtils.isEmptyOrOnlyWhiteSpace(customerImage) && customerImage.contains(",")){
                        // Copied into an ArrayList because the list returned by Arrays.asList has
                        // a fixed size, and the response handler later calls clear and add on
                        // mImageUrls.
                        mImageUrls = new ArrayList<>(Arrays.asList(customerImage.split(",")));
                  }

            }
      }

      /**
       * 初始化View
       */
      private void initView() {

         txvTitle = (TextView) findViewById(R.id.txvTitle);
         txvTitle.setText(VSfaI18N.getGlobalReplacedString(R.string.label_customer_detail));

         btnLeft = (ImageButtonEx) findViewById(R.id.btnLeft);
         btnLeft.setOnClickListener(new OnNoRepeatClickListener(this));

         llCustomerPic = findViewById(R.id.ll_customerPic);//照片区域
         llCustomerName = findViewById(R.id.layoutCustomerName);//客户名称
         llCustomerCode = findViewById(R.id.ll_customerCode);//客户代码
         llContactsPerson = findViewById(R.id.ll_contactsPerson);// 联系人
         llCustomerPhone = findViewById(R.id.ll_customerPhone);// 电话
         llCityArea = findViewById(R.id.ll_cityArea);// 经纬度
         llSalesSum = findViewById(R.id.ll_salesSum);//上月销售额
         llSaleChannel = findViewById(R.id.ll_saleChannel);//二级渠道
         llReturnSum = findViewById(R.id.ll_returnSum);//上月退货
         llBalance = (LinearLayout) findViewById(R.id.ll_balance);//余额
         gvCustomerScene = findViewById(R.id.gv_customerScene);//照片

         txvCustomerName = (TextView) findViewById(R.id.txvCustomerName);//客户名称
         txvCustomerCode = (TextView) findViewById(R.id.txv_customerCode);//客户代码显示位置
         txvContactsPerson = (TextView) findViewById(R.id.txv_contactsPerson);//联系人
         txvCustomerPhone = (TextView) findViewById(R.id.txv_customerPhone);//客户电话
         txvCityArea = (TextView) findViewById(R.id.txv_cityArea);//经纬度
         txvDitchType = (TextView) findViewById(R.id.txv_ditchType);//二级渠道类型
         txvCustomerAddress = (TextView) findViewById(R.id.txv_customerAddress);//客户地址

         txvSalesSum = (TextView)findViewById(R.id.txv_salesSum);//上月销售额
         txvDisplaySum = (TextView)findViewById(R.id.txv_displaySum);//月陈列
         txvReturnSum = (TextView)findViewById(R.id.txv_returnSum);//上月退货
         txvBalance = (TextView)findViewById(R.id.txv_balance);//余额


         // The photo area stays hidden until the response handler finds at least one image URL.
         llCustomerPic.setVisibility(View.GONE);

         gridViewAdapter = new ShowDetailMapImgsAdapter(this,mImageUrls);//照片装载
         gvCustomerScene.setAdapter(gridViewAdapter);

         //注册图片下载完成回调
         SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                     gridViewAdapter.refilter();
               }
         });

      }

      @Override
      public void onClick(View v) {
            int id = v.getId();

            // Only the back button is handled; clicks from any other view id do nothing.
            switch (id){
                  case R.id.btnLeft:// 顶部返回按钮
                        onBackPressed();
                        break;
            }

      }



      @Override
      protected void onDestroy() {
            // Removes the receiver registered in initView before the activity is torn down, so no
            // refilter reaches a destroyed page.
            SyncServiceDwonCustomerImage.unregisterReceiver(this);
            super.onDestroy();
      }



      /**
       * Action name passed to AsyncGetInterface to select the customer-detail request.
       */
      private static final String LBS_CUSTOMER_DETAIL_ACTION = "BaseData.Customer.GetCustomerDetail";//用于这个页面
      /**
       * Built on the first network failure and reused for later ones.
       */
      private AlertDialog netErrorDialog;// 网络错误弹窗
      /**
       * 请求客户详情页接口
       * @param CustomerID 客户ID
       */
      private void requestCustomerDetail(String CustomerID){
            // A blank or null id sends no request, only a toast; a retry from the error dialog
            // runs into the same check.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(CustomerID)) {
                  ToastEx.show(getString(R.string.label_info_CustumerIDNull));
                  return;
            }

            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("CustomerID", CustomerID);

            // The reply is parsed into AsyncResponseDetail. Checks run in order: null means a
            // network failure and opens the retry dialog, a result error shows the server message,
            // and empty Data shows a toast; only after all three pass are the fields filled.
            new AsyncGetInterface<>(StoreInfoViewActivity.this, LBS_CUSTOMER_DETAIL_ACTION, jsonRequest,
                        new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseDetail>() {
                              @Override
                              public void onAsyncGetInterfaceCompleted(AsyncResponseDetail entity) throws Exception {
                                    if (entity == null) { // 网络异常
                                          showNetErrorDialog();
                                          return;
                                    } else if (entity.isResultHadError()) {
                                          MessageUtils.showErrorMessageBox(StoreInfoViewActivity.this, StoreInfoViewActivity.this.getString(R.string.label_warning_infomation), entity.Message,true);
                                          return;
                                    }
                                    // Data whose string form is empty counts as no data, the same
                                    // as null.
                                    if(entity.Data == null || TextUtils.isEmpty(entity.Data.toString())){
                                          ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);//没有获取到客户信息
                                          return;
                                    }
                                    List<CustomersListEntity.CustomerInfoBean> customersList = entity.Data.getCustomerInfo();
                                    // Only the first customer entry is shown; if the list is null
                                    // or empty the text fields keep their layout values, but the
                                    // four amounts below are still filled.
                                    if(customersList != null && !customersList.isEmpty()){
                                          CustomersListEntity.CustomerInfoBean customersBean = customersList.get(0);
                                          String CustomerName = TextUtils.valueOfNoNull(customersBean.getCustomerName());

                                          txvCustomerName.setText(CustomerName);//客户姓名
                                          txvCustomerCode.setText(TextUtils.valueOfNoNull(customersBean.getCustomerNumber()));//客户代码
                                          txvContactsPerson.setText(TextUtils.valueOfNoNull(customersBean.getContactor()));//联系人
                                          txvCustomerPhone.setText(TextUtils.valueOfNoNull(customersBean.getContactorPhone()));//客户电话
                                          // The lat/lng format string receives LAT first and LNG
                                          // second; a missing value becomes the no-null fallback
                                          // from valueOfNoNull.
                                          txvCityArea.setText(String.format(getString(R.string.label_LatitudeAndLongitude),TextUtils.valueOfNoNull(customersBean.getLAT()),TextUtils.valueOfNoNull(customersBean.getLNG())));
                                          txvDitchType.setText(TextUtils.valueOfNoNull(customersBean.getChannel()));
                                          txvCustomerAddress.setText(TextUtils.valueOfNoNull(customersBean.getAddress()));

                                          //客户顾客全景图
                                          String CunstomerImage = customersBean.getCustomerImages();
                                          if(!TextUtils.isEmptyOrOnlyWhiteSpace(CunstomerImage)){//判断图片是否为空
                                                // Several URLs replace the list, while one URL is
                                                // appended. For example, Intent images "a,b" plus a
                                                // reply of "c" give [a,b,c], but a reply of "c,d"
                                                // gives [c,d].
                                                if(CunstomerImage.contains(",")){//判断是否包含多张图片
                                                      String[] imageUrls = CunstomerImage.split(",");
                                                      mImageUrls.clear();
                                                      mImageUrls.addAll(Arrays.asList(imageUrls));
                                                }else{
                                                      mImageUrls.add(CunstomerImage);
                                                }
                                          }

                                          //顾客照片区域
                                          if(!mImageUrls.isEmpty()){
                                                // The area is shown and the adapter refreshed only
                                                // when at least one URL exists; this sits inside the
                                                // customer-entry check, so with no entry, images
                                                // from the Intent stay hidden.
                                                llCustomerPic.setVisibility(View.VISIBLE);
                                                gridViewAdapter.refresh();
                                          }
                                    }

                                   // Each amount is formatted by NumberUtils.getPrice and suffixed
                                   // with the currency unit string; these four lines run whenever
                                   // Data is present, whatever the customer list holds.
                                   String strSalesSum = NumberUtils.getPrice(entity.Data.getSalesSum()) + getString(R.string.label_Money_unit);
                                   txvSalesSum.setText(strSalesSum);//上月销售额


                                    String strDisplaySum = NumberUtils.getPrice(entity.Data.getDisplaySum()) + getString(R.string.label_Money_unit);
                                    txvDisplaySum.setText(strDisplaySum);//月陈列


                                    String strReturnSum = NumberUtils.getPrice(entity.Data.getReturnSum()) + getString(R.string.label_Money_unit);
                                    txvReturnSum.setText(strReturnSum);//上月退货


                                    String strBalance = NumberUtils.getPrice(entity.Data.getBalance()) + getString(R.string.label_Money_unit);
                                    txvBalance.setText(strBalance);//余额



                              }
                        }, AsyncResponseDetail.class).execute();
      }

      /**
       * 显示没有网络的异常弹框
       */
      private void showNetErrorDialog() {
            // Lazy creation means the listeners below are attached once and the same dialog is
            // shown on every failure.
            if (netErrorDialog == null) {
                  // Not cancelable, so the user has to choose between retrying and leaving the
                  // page.
                  netErrorDialog = new AlertDialog.Builder(StoreInfoViewActivity.this)
                              .setTitle(R.string.label_warning_infomation)
                              .setCancelable(false)
                              .setMessage(R.string.label_Net_error_info_message)
                              .setPositiveButton(R.string.label_again, new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                          // Retries with the stored id; if it fails again, the
                                          // handler shows this same dialog once more.
                                          requestCustomerDetail(mCustomerID);
                                    }
                              }).setNegativeButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                              @Override
                              public void onClickEx(DialogInterface dialogInterface, int i) {
                                    // Cancelling a failed load leaves the page rather than showing
                                    // it empty.
                                    onBackPressed();
                              }
                        }).create();
            }
            netErrorDialog.show();
      }


      /**
       * A concrete subclass binds the generic data type to CustomersListEntity, so
       * AsyncResponseDetail.class can be passed to AsyncGetInterface as the class to parse into.
       */
      public static class AsyncResponseDetail extends AsyncBaseEntity<CustomersListEntity>{
      }
}
