/*
 * Binds product rows for an Android list where the user picks products, one checkbox per SKU and
 * stock status, in one of four row styles chosen by an integer item type. Every style fills the
 * name, promotion link and unit prices, then adds its own stock count, status badge or status
 * checkboxes. The one shared state is a list of selection keys, each the SKU with a status code
 * appended; binding reads it, clicks change it, and filtering puts matching keys first. Callers
 * may hand in or read back that list, and set a factory and a JXS flag that narrow filtering in
 * JMLM builds.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS112_Warehouse_ProductEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * Row views are passed into getView and filled there; this class never inflates them, so the
 * layout fixed in the constructor must match the type the binders expect.
 */
class AddSelectProductAdapter extends BaseAdapterEx2<ProductEntity> {
   /**
    * Item type chosen at construction: 1 normal, 2 stock count, 3 single status, 4 status
    * multi-select; it selects both the layout and the binder.
    */
   private int mItemType;
   private boolean isShowPromotion;

   /**
    * Selection keys built as SKU plus status, so SKU "A1" with status "02" is stored as "A102"; a
    * null status yields a "null" suffix by string concatenation.
    */
   private ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<String>();
   /**
    * Factory id consulted only when the JMLM build flag and isJXS are both true; null there means
    * no factory chosen yet.
    */
   private String mSelectedFactoryId;
   private boolean isJXS = false;

   /**
    * The layout id is computed before the base constructor runs, which is why getItemLayoutResId
    * is static.
    */
   AddSelectProductAdapter(Context context, List<ProductEntity> data, int itemType, boolean isShowPromotion) {
      super(context, getItemLayoutResId(itemType), data);
      mItemType = itemType;
      this.isShowPromotion = isShowPromotion;
   }

   /**
    * Unknown types fall back to the normal layout, though getView binds nothing for them.
    */
   private static int getItemLayoutResId(int itemType) {
      switch (itemType) {
         case 1:
            return R.layout.add_select_product_item_normal;
         case 2:
            return R.layout.add_select_product_item_stock_count;
         case 3:
            return R.layout.add_select_product_item_stock_status_radio;
         case 4:
            return R.layout.add_select_product_item_stock_status_multi_select;
         default:
            return R.layout.add_select_product_item_normal;
      }
   }

   /**
    * Shared first step of every binder: name, promotion link and price line, with the price line
    * built differently in multi-unit mode.
    */
   private void convertBaseProductInfo(View convertView, final ProductEntity productEntity) {
      ((TextView) convertView.findViewById(R.id.tvProductName))
              .setText(productEntity.getProductName());
      final TextView tvPromotion = ((TextView) convertView.findViewById(R.id.tvPromotion));
      // Listener is set on each bind so a recycled row shows the promotion of the product now
      // bound, not an earlier one.
      tvPromotion.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            MessageUtils.showOkMessageBox(mContext,
                    TextUtils.valueOfNoNull(productEntity.getProductName()),
                    TextUtils.valueOfNoNull(productEntity.getPromotionContent()));
         }
      });
      // Both visibility branches are set because a reused row may carry the state of an earlier
      // product.
      if (!isShowPromotion || TextUtils.isEmptyOrOnlyWhiteSpace(productEntity.getPromotionContent())) {
         tvPromotion.setVisibility(View.GONE);
      } else {
         tvPromotion.setVisibility(View.VISIBLE);
      }
      // In multi-unit mode the per-unit list replaces the fixed small and big unit pair.
      if (CM01_LesseeCM.isEnableMultiProductUnitsMode()) {
         convertBaseProductInfoWhenEnableMultiProductUnitsMode(convertView, productEntity);
      } else {
         ((TextView) convertView.findViewById(R.id.tvUnitPrice))
                 .setText(String.format(mContext.getString(R.string.label_PriceAndUnit),
                         NumberUtils.getPrice(productEntity.getStandardPrice()) + mContext.getString(R.string.label_Money_unit),
                         TextUtils.valueOfNoNull(productEntity.getProductUnit())));
         TextView tvBigUnitPrice = ((TextView) convertView.findViewById(R.id.tvBigUnitPrice));
         tvBigUnitPrice.setText(String.format(mContext.getString(R.string.label_PriceAndUnit),
                 NumberUtils.getPrice(productEntity.getBigStandardPrice()) + mContext.getString(R.string.label_Money_unit),
                 TextUtils.valueOfNoNull(productEntity.getBigProductUnit())));
         // The big unit price line only appears when the product has a big unit id.
         if (!TextUtils.isEmpty(productEntity.getBigProductID())) {
            tvBigUnitPrice.setVisibility(View.VISIBLE);
         } else {
            tvBigUnitPrice.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Hides the big unit line and writes all units of the product into the single price line.
    */
   private void convertBaseProductInfoWhenEnableMultiProductUnitsMode(View convertView, final ProductEntity productEntity) {
      ((TextView) convertView.findViewById(R.id.tvBigUnitPrice)).setVisibility(View.GONE);
      TextView tvUnitPrice = ((TextView) convertView.findViewById(R.id.tvUnitPrice));

      StringBuilder sptUnitInfo = new StringBuilder();
      String currentProductId = productEntity.getProductID();
      for (ProductUnitEntity unit : new ProductUnitEntity.Dao().getUnitList(currentProductId)) {
         sptUnitInfo.append(String.format(mContext.getString(R.string.label_PriceAndUnit),
                 NumberUtils.getPrice(unit.getStandardPrice()) + mContext.getString(R.string.label_Money_unit),
                 TextUtils.valueOfNoNull(unit.getUnit())));
         sptUnitInfo.append("　");//全角空格
      }
      tvUnitPrice.setText(sptUnitInfo);
   }

   /**
    * Type 1 row: base info plus one checkbox keyed by the product's own status.
    */
   private void convertNormalTypeItem(View convertView, final ProductEntity productEntity) {
      convertBaseProductInfo(convertView, productEntity);

      final CheckBox cbSelectProduct = ((CheckBox) convertView.findViewById(R.id.cbChoice));
      final String skuAndStatus = productEntity.getSKU() + productEntity.getStockSatus();

      // Checked state is restored from the shared list on every bind, since a recycled checkbox
      // keeps the old row's state.
      cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
      // Toggles the key: present means removed, absent means added, so one key is never added
      // twice by clicks; the box is then set from the list so view and list agree.
      cbSelectProduct.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus);
            }
            cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
         }
      });
      // A tap anywhere on the row replays the checkbox click, keeping one toggle path.
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            //触发checkBox的点击
            cbSelectProduct.performClick();
         }
      });
   }

   /**
    * Type 2 row: base info, current stock count, a coloured status badge and a selection checkbox.
    */
   private void convertStockCountTypeItem(View convertView, final ProductEntity productEntity) {
      convertBaseProductInfo(convertView, productEntity);

      ((TextView) convertView.findViewById(R.id.tvStockCount))
              .setText(CM01_LesseeCM.isEnableMultiProductUnitsMode()
                      ? convertStockCountTypeItem_getStockCount_MPU(productEntity)
                      : convertStockCountTypeItem_getStockCount(productEntity));

      TextView tvStockStatus = ((TextView) convertView.findViewById(R.id.tvStockStatus));
      // Status codes map to positions 1 to 4 and each position to the same drawable level, so "03"
      // gives position 3 and level 3.
      final int STOCK_STATUS_DEFAULT_INDEX = 0,
              STOCK_STATUS_NORMAL = 1,
              STOCK_STATUS_EXPIRING = 2,
              STOCK_STATUS_BROKEN = 3,
              STOCK_STATUS_OVERDUE = 4;
      // Shown before the switch so a row hidden for an earlier unknown status becomes visible
      // again.
      tvStockStatus.setVisibility(View.VISIBLE);
      int position;
      // Switching on a null String would throw, so the status goes through valueOfNoNull first;
      // any code outside "01" to "04" lands on the default.
      switch (TextUtils.valueOfNoNull(productEntity.getStockSatus())) {
         case "01":
            position = STOCK_STATUS_NORMAL;
            break;
         case "02":
            position = STOCK_STATUS_EXPIRING;
            break;
         case "03":
            position = STOCK_STATUS_BROKEN;
            break;
         case "04":
            position = STOCK_STATUS_OVERDUE;
            break;
         default:
            position = STOCK_STATUS_DEFAULT_INDEX;
      }
      // Background level picks the badge look; the default hides the badge entirely.
      switch (position) {
         case STOCK_STATUS_NORMAL:
            tvStockStatus.getBackground().setLevel(1);
            break;
         case STOCK_STATUS_EXPIRING:
            tvStockStatus.getBackground().setLevel(2);
            break;
         case STOCK_STATUS_BROKEN:
            tvStockStatus.getBackground().setLevel(3);
            break;
         case STOCK_STATUS_OVERDUE:
            tvStockStatus.getBackground().setLevel(4);
            break;
         default:
            tvStockStatus.setVisibility(View.GONE);
            break;
      }

      final CheckBox cbSelectProduct = ((CheckBox) convertView.findViewById(R.id.cbChoice));
      // Same key format as the shared list, so the checkbox reflects this product in this status
      // only.
      final String skuAndStatus = productEntity.getSKU() + productEntity.getStockSatus();

      cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
      cbSelectProduct.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus);
            }
            cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
         }
      });
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            //触发checkBox的点击
            cbSelectProduct.performClick();
         }
      });
   }

   /**
    * Single-unit stock text: big count, big unit and a slash, then small count and unit, each part
    * only if the stock entry has that id; counts 3 box and 12 bottle give "3box/12bottle", only a
    * big id gives "3box/".
    */
   private CharSequence convertStockCountTypeItem_getStockCount(ProductEntity productEntity) {
      StockProductEntity stockProductEntity = StockOperationPresentation.getInstance().getStockProduct(
              productEntity.getSKU(), productEntity.getStockSatus());
      // Units are taken from the listed product, while the counts and the ids that decide which
      // parts show come from the stock entry for this SKU and status.
      String result = "";
      if (!TextUtils.isEmptyOrOnlyWhiteSpace(stockProductEntity.getBigProductID())) {
         result += Utils.obj2int(stockProductEntity.getBigProductCount(), 0)
                 + TextUtils.valueOfNoNull(productEntity.getBigProductUnit()) + "/";
      }
      if (!TextUtils.isEmptyOrOnlyWhiteSpace(stockProductEntity.getProductID())) {
         result += Utils.obj2int(stockProductEntity.getProductCount(), 0)
                 + TextUtils.valueOfNoNull(productEntity.getProductUnit());
      }
      return result;
   }

   private CharSequence convertStockCountTypeItem_getStockCount_MPU(ProductEntity productEntity) {
      StringBuilder sptUnitInfo = new StringBuilder();
      String currentProductId = productEntity.getProductID();
      // Count is asked by product id, status and the unit's own product id, giving one figure per
      // unit.
      for (ProductUnitEntity unit : new ProductUnitEntity.Dao().getUnitList(currentProductId)) {
         sptUnitInfo.append(StockOperationPresentation_MPU
                         .getInstance().getCount(
                                 currentProductId,
                                 productEntity.getStockSatus(),
                                 unit.getProductID()
                         )
         );
         sptUnitInfo.append(TextUtils.valueOfNoNull(unit.getUnit()));
         sptUnitInfo.append("　");//全角空格
      }
      return sptUnitInfo;
   }

   /**
    * Type 4 row: four status checkboxes per product, each keyed by SKU plus that checkbox's view
    * tag, with a corner mark when any is selected.
    */
   private void convertStockStatusMultiSelectTypeItem(View convertView, final ProductEntity productEntity) {
      convertBaseProductInfo(convertView, productEntity);

      // Stores the entity on the row so code holding only the view can recover the bound product.
      convertView.setTag(productEntity);

      final ImageView ivCorner = (ImageView) convertView.findViewById(R.id.ivCorner);

      final CheckBox btnNormal = ((CheckBox) convertView.findViewById(R.id.cbNormal));
      // The key suffix is the tag set on the checkbox in the layout, not the product's own stock
      // status.
      final String skuAndStatus_normal = productEntity.getSKU() + btnNormal.getTag();
      btnNormal.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_normal));
      btnNormal.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus_normal)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus_normal);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus_normal);
            }
            btnNormal.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_normal));
            // Each toggle refreshes the corner mark, since one box change may turn the mark on or
            // off.
            refreshRightCornerVisibility(ivCorner, productEntity);
         }
      });

      final CheckBox btnExpiring = ((CheckBox) convertView.findViewById(R.id.cbExpiring));
      final String skuAndStatus_expiring = productEntity.getSKU() + btnExpiring.getTag();
      btnExpiring.setChecked(mSelectedProductSkuAndStatusList.contains(productEntity.getSKU() + btnExpiring.getTag()));
      btnExpiring.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus_expiring)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus_expiring);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus_expiring);
            }
            btnExpiring.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_expiring));
            refreshRightCornerVisibility(ivCorner, productEntity);
         }
      });

      final CheckBox btnBroken = ((CheckBox) convertView.findViewById(R.id.cbBroken));
      final String skuAndStatus_broken = productEntity.getSKU() + btnBroken.getTag();
      btnBroken.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_broken));
      btnBroken.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus_broken)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus_broken);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus_broken);
            }
            btnBroken.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_broken));
            refreshRightCornerVisibility(ivCorner, productEntity);
         }
      });

      final CheckBox btnOverdue = ((CheckBox) convertView.findViewById(R.id.cbOverdue));
      final String skuAndStatus_overdue = productEntity.getSKU() + btnOverdue.getTag();
      btnOverdue.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_overdue));
      btnOverdue.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus_overdue)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus_overdue);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus_overdue);
            }
            btnOverdue.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus_overdue));
            refreshRightCornerVisibility(ivCorner, productEntity);
         }
      });
      // A row tap toggles only the first status box; the other three need a direct tap.
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            //触发checkBox的点击
            btnNormal.performClick();
         }
      });
      // Sets the corner mark on bind so a recycled row does not keep the previous product's mark.
      refreshRightCornerVisibility(ivCorner, productEntity);
   }

   /**
    * Type 3 row: same badge and single checkbox as type 2, but without the stock count.
    */
   private void convertStockStatusRadioTypeItem(View convertView, final ProductEntity productEntity) {
      convertBaseProductInfo(convertView, productEntity);

      TextView tvStockStatus = ((TextView) convertView.findViewById(R.id.tvStockStatus));
      final int STOCK_STATUS_DEFAULT_INDEX = 0,
              STOCK_STATUS_NORMAL = 1,
              STOCK_STATUS_EXPIRING = 2,
              STOCK_STATUS_BROKEN = 3,
              STOCK_STATUS_OVERDUE = 4;
      // Visible first so a row hidden by an earlier unknown status shows again.
      tvStockStatus.setVisibility(View.VISIBLE);
      int position;
      switch (TextUtils.valueOfNoNull(productEntity.getStockSatus())) {
         case "01":
            position = STOCK_STATUS_NORMAL;
            break;
         case "02":
            position = STOCK_STATUS_EXPIRING;
            break;
         case "03":
            position = STOCK_STATUS_BROKEN;
            break;
         case "04":
            position = STOCK_STATUS_OVERDUE;
            break;
         default:
            position = STOCK_STATUS_DEFAULT_INDEX;
      }
      switch (position) {
         case STOCK_STATUS_NORMAL:
            tvStockStatus.getBackground().setLevel(1);
            break;
         case STOCK_STATUS_EXPIRING:
            tvStockStatus.getBackground().setLevel(2);
            break;
         case STOCK_STATUS_BROKEN:
            tvStockStatus.getBackground().setLevel(3);
            break;
         case STOCK_STATUS_OVERDUE:
            tvStockStatus.getBackground().setLevel(4);
            break;
         default:
            tvStockStatus.setVisibility(View.GONE);
            break;
      }

      // Key uses the product's own status, matching the format the filter uses to put selections
      // first.
      final CheckBox cbSelectProduct = ((CheckBox) convertView.findViewById(R.id.cbChoice));
      final String skuAndStatus = productEntity.getSKU() + productEntity.getStockSatus();

      cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
      cbSelectProduct.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mSelectedProductSkuAndStatusList.contains(skuAndStatus)) {
               mSelectedProductSkuAndStatusList.remove(skuAndStatus);
            } else {
               mSelectedProductSkuAndStatusList.add(skuAndStatus);
            }
            cbSelectProduct.setChecked(mSelectedProductSkuAndStatusList.contains(skuAndStatus));
         }
      });
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            //触发checkBox的点击
            cbSelectProduct.performClick();
         }
      });
   }

   /**
    * Returns the live list, not a copy, so a caller's changes show up in the next bind and filter.
    */
   ArrayList<String> getSelectedProductSkuAndStatusList() {
      return mSelectedProductSkuAndStatusList;
   }

   /**
    * Adopts the caller's list by reference; later clicks change that same list, and bound rows
    * reflect it only after the next bind.
    */
   void setSelectedProductSkuAndStatusList(ArrayList<String> selectedProductSkuAndStatusList) {
      mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
   }

   /**
    * Binds into the given row and returns it; an unknown item type returns the row untouched.
    */
   @Override
   public View getView(int position, View convertView, ViewGroup parent, ProductEntity itemEntity) {
      switch (mItemType) {
         case 1:
            convertNormalTypeItem(convertView, itemEntity);
            break;
         case 2:
            convertStockCountTypeItem(convertView, itemEntity);
            break;
         case 3:
            convertStockStatusRadioTypeItem(convertView, itemEntity);
            break;
         case 4:
            convertStockStatusMultiSelectTypeItem(convertView, itemEntity);
            break;
         default:
            //do nothing
      }
      return convertView;
   }

   /**
    * Keeps products whose text matches the constraint, applies the factory rule, and moves
    * selected ones to the front.
    */
   @Override
   protected List<ProductEntity> performFiltering(List<ProductEntity> oList, CharSequence constraint, Object... params) {
      // In JMLM builds for JXS with no factory chosen, null is returned instead of a list.
      if (BuildConfig.IS_DEV_FOR_JMLM && isJXS && mSelectedFactoryId == null) {
         return null;
      }
      // An empty constraint is contained in every string, so all products pass the text test and
      // only the factory rule can drop them.
      String constraintStr = TextUtils.valueOfNoNull(constraint);
      List<ProductEntity> result = new LinkedList<>();
      // Name, barcode and number are each joined with their big unit counterpart before matching,
      // so a search spanning the join matches too: name "Cola" with big name "Box" matches "aB";
      // the pinyin check gets the joined names and the three flag bits summed to 7.
      for (ProductEntity productEntity : oList) {
         if ((TextUtils.valueOfNoNull(productEntity.getProductName())
                 + TextUtils.valueOfNoNull(productEntity.getBigProductName())).contains(constraintStr)
                 || HanziToPinyinUtils.matchKeyWord2PinYin((TextUtils.valueOfNoNull(productEntity.getProductName())
                         + TextUtils.valueOfNoNull(productEntity.getBigProductName())),
                 constraintStr, 0x0000001 + 0x0000002 + 0x0000004)
                 || (TextUtils.valueOfNoNull(productEntity.getBarCode())
                 + TextUtils.valueOfNoNull(productEntity.getBigBarCode())).contains(constraintStr)
                 || (TextUtils.valueOfNoNull(productEntity.getProductNumber())
                 + TextUtils.valueOfNoNull(productEntity.getBigProductNumber())).contains(constraintStr)
                 ) {
            // Factory rule runs after the text match, so a row must pass both; without a factory
            // every product is skipped here.
            if (BuildConfig.IS_DEV_FOR_JMLM && isJXS) {
               if (mSelectedFactoryId == null || !RS112_Warehouse_ProductEntity.isTheFactoryHadTheProduct(mSelectedFactoryId, productEntity.getSKU())) {
                  continue;
               }
            }
            // Selected products are inserted at the head, so their order reverses: scanning A, B,
            // C with B and C selected yields C, B, A.
            if (mSelectedProductSkuAndStatusList.contains(productEntity.getSKU() + productEntity.getStockSatus())) {
               result.add(0, productEntity);
            } else {
               result.add(productEntity);
            }
         }
      }
      return result;
   }

   /**
    * The mark shows if any of the keys SKU plus "01" through "04" is selected; INVISIBLE keeps the
    * space it takes in the row.
    */
   private void refreshRightCornerVisibility(ImageView ivCorner, ProductEntity productEntity) {
      boolean anyChecked = false;
      // Builds "01" to "04" from "0" plus i, so only those four suffixes count toward the mark.
      for (int i = 1; i <= 4; i++) {
         if (mSelectedProductSkuAndStatusList.contains(productEntity.getSKU() + "0" + i)) {
            anyChecked = true;
            break;
         }
      }
      if (anyChecked) {
         ivCorner.setVisibility(View.VISIBLE);
      } else {
         ivCorner.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Takes effect on the next filtering pass and only in JMLM builds.
    */
   public void setIsJXS(boolean isJXS) {
      this.isJXS = isJXS;
   }

   /**
    * A null id makes filtering return null or skip every product while the JMLM build flag and
    * isJXS are both set.
    */
   public void setSelectedFactoryId(String factoryId) {
      this.mSelectedFactoryId = factoryId;
   }
}
