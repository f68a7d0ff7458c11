/*
 * Picker specialised by the product type key from the intent. Types 05 and 06 get their own
 * category tree, title and button text, and types 02, 05 and 06 list products by type instead of
 * by customer. Gift and favorite buttons are hidden and the price area in each row is made
 * invisible. For type 06 with online barcode lookup enabled, a valid barcode that matches nothing
 * either starts the online lookup at once, when it was just scanned, or offers it through btnOpen.
 * A product added online is reloaded and, if it is the single match, selected and saved.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;

public class SelectProductActivity_MPU_CPR extends SelectProductActivity_MPU_Normal {
  public static final String INTENT_KEY_STR_PRODUCT_TYPE_KEY = "ProductTypeKey";
  private String mProductTypeKey;
  @NonNull
  private String getProductTypeKey(){
    if(mProductTypeKey== null) {
      mProductTypeKey = TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_KEY_STR_PRODUCT_TYPE_KEY));
    }
    return mProductTypeKey;
  }
  @Override
  protected void initData_PinPaiXiLieFenLeiList() {
    List<SCM05_LesseeTreeEntity> list;
    switch (getProductTypeKey()){
      case "06":
        list = new SCM05_LesseeTreeEntity.Dao(this).getNodeListByCode("C413");
        break;
      case "05":
        list = new SCM05_LesseeTreeEntity.Dao(this).getNodeListByCode("C412");
        break;
      default:
        super.initData_PinPaiXiLieFenLeiList();
        return;
    }
    // A null or empty tree list leaves mPinPaiXiLieFenLeiList unchanged and does not fall back to
    // super.
    if(list == null || list.size() <=0){
      return;
    }
    mPinPaiXiLieFenLeiList.addAll(list);
  }

  @Override
  protected Collection<ProductSKUStockEntity> initData_getProductEntityList() {
    switch (getProductTypeKey()) {
      case "02":
      case "05":
      case "06":
        // Types 02, 05 and 06 copy the values of the by-type map into a new list;
        // sortAsync_onGetNewJingPin clears that map's cache for this type before reloading from
        // here.
        return new ArrayList<>(new ProductSKUStockEntity.Dao().getSkuAndEntityMapByProductTypeKey(getProductTypeKey()).values());
    }
    // Other types use the same customer-scoped query as the parent picker.
    return new ProductSKUStockEntity.Dao(this).getAllSkuAndProductEntityList_MPU(getCustomerId(), getProductCustomerGroupIdDownloaded());
  }

  @Override
  protected SelectProductAdapter_MPU_Base initData_getAdapter() {
    // Keeps the normal row layout but hides the parent of the price label; INVISIBLE keeps its
    // space, so row height and alignment do not change.
    return new SelectProductAdapter_MPU_Normal(this, mProductEntities){
      @Override
      protected void convertView_initBaseProductInfoView_WhenEnableMultiProductUnitsMode(ViewHolder holder, ProductSKUStockEntity item) {
        ((View)holder.getView(R.id.txvLabelPrice).getParent()).setVisibility(View.INVISIBLE);
      }
    };
  }

  @Override
  protected void initView() {
    super.initView();
    this.findViewById(R.id.btnGift).setVisibility(View.GONE);
    this.findViewById(R.id.btnFavorite).setVisibility(View.GONE);
  }

  @Override
  protected void initView_Title() {
    switch (getProductTypeKey()) {
      case "06":
        ((TextView)(this.findViewById(R.id.txvTitle))).setText(TextUtils.getString(R.string.z2155));
        ((TextView)(this.findViewById(R.id.btnProduct))).setText(TextUtils.getString(R.string.z2186));
        break;
      case "05":
        ((TextView)(this.findViewById(R.id.txvTitle))).setText(TextUtils.getString(R.string.s1468));
        ((TextView)(this.findViewById(R.id.btnProduct))).setText(TextUtils.getString(R.string.z2165));
        break;
      default:
        super.initView_Title();
        break;
    }
  }

  /**
   * Holds the barcode from the most recent scan until the next sortAsync pass, letting sortAsync
   * tell a fresh scan apart from typed text.
   */
  private String mLastScannedBarCode;
  @Override
  protected void onBarCodeScanned(final String barCode) {
    // Cleared before super so a code from an earlier scan cannot match the keyword this time.
    mLastScannedBarCode = null;
    super.onBarCodeScanned(barCode);
    if("06".equals(getProductTypeKey())
        && CM01_LesseeCM.isEnableGetJingPinBarcodeInfoOnline()){
      // Only a keyword that passes the barcode check is remembered; otherwise an error toast is
      // shown and no lookup starts automatically.
      if(CheckUtils.isValidChinaBarcode(edtKeyWord.getText().toString())){
        mLastScannedBarCode = barCode;
      }else{
        ToastEx.makeTextAndShowLong(getString(R.string.info_error_barcode));
      }
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    super.onCheckedChanged(group, checkedId);
    // btnOpen belongs to the current search, so switching tabs hides it.
    getView(R.id.btnOpen).setVisibility(View.GONE);
  }

  @Override
  protected void searchBrandProduct() {
    // Limits the brand search to this product type and to the brand or series stored as the list's
    // tag, which is empty when no tag is set.
    search(false, getProductTypeKey(), TextUtils.valueOfNoNull(lvBrandsOrSeries.getTag()));
  }

  @Override
  protected void sortAsync() {
    super.sortAsync();
    getView(R.id.btnOpen).setVisibility(View.GONE);
    // Example: a valid type 06 barcode that is scanned and matches no product leaves the adapter
    // empty and mLastScannedBarCode equal to the keyword, so the lookup opens at once. Typing the
    // same code by hand shows btnOpen for a manual start instead.
    if("06".equals(getProductTypeKey())
        && CM01_LesseeCM.isEnableGetJingPinBarcodeInfoOnline()
        && CheckUtils.isValidChinaBarcode(edtKeyWord.getText().toString())){
      List<ProductSKUStockEntity> adapterItems = mAdapter.getItems();
      if(adapterItems == null || adapterItems.isEmpty()){
        if(mLastScannedBarCode != null && mLastScannedBarCode.equals(edtKeyWord.getText().toString())){
          sortAsync_onGetNewJingPin();
        }else{
          getTextView(R.id.btnOpen).setVisibility(View.VISIBLE);
          getTextView(R.id.btnOpen).setText(R.string.label_get_jingpin_online);
          getTextView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
              sortAsync_onGetNewJingPin();
            }
          });
        }
      }
    }
    // Cleared after every pass, so an automatic lookup happens at most once per scan.
    mLastScannedBarCode = null;
  }

  private void sortAsync_onGetNewJingPin() {
    GetJingPinBarcodeInfoWebActivity.startForResult(mContext, edtKeyWord.getText().toString(), new GetJingPinBarcodeInfoWebActivity.OnSelectedListener() {
      @Override
      public void onAddNewSuccess() {
        getView(R.id.btnOpen).setVisibility(View.GONE);
        // Clears the by-type cache so the reload below includes the product just added.
        ProductSKUStockEntity.Dao.clearSkuAndEntityMapByProductTypeKeyCache(getProductTypeKey());
        mProductEntities.clear();
        mProductEntities.addAll(initData_getProductEntityList_tryLimitByCaller());
        mAdapter.setOriginalItems(mProductEntities);
        mAdapter.filter(mFilterOptions, count -> {
            // A single match that is not already selected is added and btnSave is clicked to
            // finish the pick with it; any other count only logs a warning.
            if(count == 1){
              ProductSKUStockEntity item = mAdapter.getItem(0);
              if(item == null){
                LogEx.w("当刚好检索到一个时结果getItem=null");
              }else {
                if (mAdapter.mSelectedProductSkuAndStatusList.contains(item.getSKUAndStockStatusKey())) {
                  LogEx.w("当刚好检索到一个时结果是已经添加过的!", item.getSKUAndStockStatusKey());
                } else {
                  mAdapter.mSelectedProductSkuAndStatusList.add(item.getSKUAndStockStatusKey());
                  getView(R.id.btnSave).performClick();
                }
              }
            }else{
              LogEx.w("居然检索到多个结果!", count);
            }
        });
      }
    });
  }

}
