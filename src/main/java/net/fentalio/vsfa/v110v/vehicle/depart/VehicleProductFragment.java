/*
 * Shows the stock currently on the vehicle as a list, choosing one of two adapters depending on
 * whether multi-unit mode is enabled. In single-unit mode the warehouse product list is indexed by
 * product ID plus stock status. initBigOrSmallPackProductData then rewrites that list so that a
 * big-pack product with a pack conversion rule is shown through its small-pack counterpart, whose
 * row also prints the big-pack quantity. In multi-unit mode each SKU and status gets one row, and
 * its quantities are listed per unit from a count map built by the DAO.
 */
package net.fentalio.vsfa.v110v.vehicle.depart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS06_ProductConvertEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class VehicleProductFragment extends VSfaBaseFragment
{
	/**
	 * Returns the list to display. The map must be keyed exactly as in onCreateView_getAdatper, by
	 * product ID followed by stock status, because both pack lookups below build their keys that
	 * way. As a result a big pack and a small pack are only paired when they share a status.
	 */
	private List<ProductEntity> initBigOrSmallPackProductData(Map<String, ProductEntity> vehicleProductStutasKeyMap,
															  List<ProductEntity> vehicleProducts) {
		// The same conversion rules are indexed two ways: by small-pack product ID, to find the
		// big pack a product belongs to, and by big-pack product ID, to find its small pack.
		Map<String, RS06_ProductConvertEntity> samllPackPidAndConvertsMap = new RS06_ProductConvertEntity.DAO(getActivity()).getAllProductConvertsWithSmallPid();
		Map<String, RS06_ProductConvertEntity> bigPackPidAndConvertsMap = new RS06_ProductConvertEntity.DAO(getActivity()).getAllProductConvertsWithBigPid();
		List<ProductEntity> result=new ArrayList<>();
		for(ProductEntity innerProduct : vehicleProducts)
		{
			RS06_ProductConvertEntity smallProductConvert = samllPackPidAndConvertsMap.get(innerProduct.getTID());
			if(smallProductConvert == null)//说明自己不是别人的小产品
			{
				if(innerProduct.getTID().equals(innerProduct.getSKU()))//自己是SKU
				{
					result.add(innerProduct);
					continue;
				}
				// A product that is neither a small pack nor its own SKU and has no rule as a big
				// pack is shown unchanged.
				if(bigPackPidAndConvertsMap.get(innerProduct.getTID())==null) {
					//说明自己没有有效的大小包装规则
					result.add(innerProduct);
					continue;
				}
				RS06_ProductConvertEntity bigProductConvert = bigPackPidAndConvertsMap.get(innerProduct.getTID());
				// Looks for the small pack in the same status; for example, big pack B in status 2
				// is matched with small pack S under the key S followed by 2. If that small pack
				// is present, this big pack is not added here at all: it appears in the small
				// pack's row, which attaches it when the loop reaches the small pack.
				ProductEntity innerSmallProduct = vehicleProductStutasKeyMap.get(bigProductConvert.getSamllPackProductID() + (Object)innerProduct.getStockSatus());
				// With no small pack in this status on the vehicle, a sellable small-pack product
				// is loaded from the product table instead. The big pack and conversion rule are
				// attached to it so the big-pack stock still appears in a small-pack row.
				if (innerSmallProduct == null) {
					//车上没有对应状态的小产品时，获取虚假的小产品
                    ProductEntity fakeSmallProduct = new ProductEntity.ProductEntityDao(getActivity()).getFakeCouldSellProductById(bigProductConvert.getSamllPackProductID());
                    if (fakeSmallProduct == null) {//小产品没有分配给此客户时还是显示大包装产品
                        LogEx.w("尝试获取虚假的小产品数据失败则直接只显示大包装产品（一般是因为小产品没有分配给此客户）", "小产品ID为：", bigProductConvert.getSamllPackProductID());
                        result.add(innerProduct);
                    }else{
						fakeSmallProduct.setBigPackProductEntity(innerProduct);
						fakeSmallProduct.setProductConvertEntity(bigProductConvert);
						// The loaded product takes the big pack's status so its row shows that
						// status.
						fakeSmallProduct.setStockSatus(innerProduct.getStockSatus());
						result.add(fakeSmallProduct);
					}
					continue;
				}
			}
			else//说明自己是个小产品
			{
				// A small pack is expected to be its own SKU; a mismatch is only logged and the
				// product is still shown.
				if(!innerProduct.getTID().equals(innerProduct.getSKU()))//自己不是SKU
				{
					LogEx.w(getClass().getSimpleName(),"大小包装关系异常! 自己不是SKU,但是却又是别人的小产品!", innerProduct,smallProductConvert);
				}
				// A small pack is always added, whether or not a big pack is found for it.
				result.add(innerProduct);

				// Attaches the big pack with the same status so the adapter can print both
				// quantities in one row; without one, the row shows only the small pack's own
				// count.
				ProductEntity bigPackProduct = vehicleProductStutasKeyMap.get(smallProductConvert.getBigPackProductID() + (Object)innerProduct.getStockSatus());
				if(bigPackProduct==null)
				{
					continue;
				}
				innerProduct.setProductConvertEntity(smallProductConvert);
				innerProduct.setBigPackProductEntity(bigPackProduct);
			}
		}
		return result;
	}
	@Override
	public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.vehicle_show_list_view, container,false);
		final ListView listView = fragmentView.findViewById(R.id.lv_vehicle_out_or_in_show);
		// The empty view replaces the list when the adapter has no rows.
		listView.setEmptyView(fragmentView.findViewById(R.id.ll_vehicleEmptyProduct));
		// Adapter data is loaded here, when the view is created, so the list reflects stock at
		// that moment.
		listView.setAdapter(CM01_LesseeCM.isEnableMultiProductUnitsMode() ? onCreateView_getAdatper_MPU() : onCreateView_getAdatper());
		return fragmentView;
	}

	private BaseAdapterEx<?> onCreateView_getAdatper() {
		List<ProductEntity> vehicleProducts = new ProductEntity.ProductEntityDao(getActivity()).getWarehouseProductList();
		Map<String,ProductEntity> vehicleProductStutasKeyMap = new HashMap<>();
		for (ProductEntity product : vehicleProducts) {
			// The key is the ID followed by the stock status. A later product with the same ID and
			// status replaces the earlier one in the map, though both stay in the list.
			vehicleProductStutasKeyMap.put(product.getTID()+product.getStockSatus(),product);
		}
		vehicleProducts = initBigOrSmallPackProductData(vehicleProductStutasKeyMap, vehicleProducts);
		return new VehicleProductAdapter(getActivity(),vehicleProducts);
	}

	private BaseAdapterEx<?> onCreateView_getAdatper_MPU() {
		// Creates one row per entry of the DAO's map. The count map is keyed by SKU, stock status
		// and unit product ID, and the adapter reads it per unit.
		List<ProductSKUStockEntity> vehicleProducts = new ArrayList<>(ProductSKUStockEntity.Dao.getSkuStatusAndEtityMapInVehicleWithAllType("Name").values());
		Map<String,Integer> skuAndCountMap = ProductSKUStockEntity.Dao.getSkuStatusUPidAndCountMapInVehicle();
		return new VehicleProductAdapter_MPU(getActivity(), vehicleProducts, skuAndCountMap);
	}
	public static class VehicleProductAdapter extends BaseAdapterEx2<ProductEntity>
	{
		public VehicleProductAdapter(Context context, List<ProductEntity> productList) {
			super(context, R.layout.vehicle_product_list_item, productList);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent, final ProductEntity product) {
			TextView txvSN = (TextView) (convertView.findViewById(R.id.txvSN));
			txvSN.setText(TextUtils.valueOfNoNull(position + 1));
			
			TextView txvProductName = (TextView) (convertView.findViewById(R.id.txvProductName));
			txvProductName.setText(TextUtils.valueOfNoNull(product.getProductName()));
			
			TextView txvStatus = (TextView) (convertView.findViewById(R.id.txvStatus));
			StockStatusEnum.initTextView(txvStatus, product.getStockSatus());
			
			TextView txvProductCount=convertView.findViewById(R.id.txvProductCount);
			//txvProductCount分为两部分：大包装数量（若有）和本产品数量
			ProductEntity  bigpackProduct=product.getBigPackProductEntity();

			// The count text is the attached big pack's count and unit plus a space, then this
			// product's count and unit. For example, 2 with unit box and 5 with unit bottle gives
			// "2box 5bottle", given that NumberUtils.getInt yields those integers.
			String txtforBigPackProduct="";
			if(bigpackProduct!=null) {
				txtforBigPackProduct= NumberUtils.getInt(bigpackProduct.getCount())+ bigpackProduct.getProductUnit()+" ";
			}
			String txtforProduct= NumberUtils.getInt(TextUtils.valueOfNoNull(product.getCount()))+TextUtils.valueOfNoNull(product.getProductUnit());
			txvProductCount.setText(txtforBigPackProduct+txtforProduct);
			return convertView;
		}
	}

	public static class VehicleProductAdapter_MPU extends BaseAdapterEx3<ProductSKUStockEntity>
	{
		/**
		 * Caches unit lists per SKU. getUnitList fills it lazily and it lives as long as the
		 * adapter, so rebinding a row does not query again.
		 */
		private final Map<String, List<ProductUnitEntity>> mSKUAndUnitListMap = new HashMap<String, List<ProductUnitEntity>>();
		private final Map<String,Integer> mSKUStatusUPidAndCountMapInVehicle;

		public VehicleProductAdapter_MPU(Context context, List<ProductSKUStockEntity> productList, Map<String, Integer> skuAndCountMap) {
			super(context, R.layout.vehicle_product_list_item, productList);
			mSKUStatusUPidAndCountMapInVehicle = skuAndCountMap;
		}
		@Override
		public void convertView(@NonNull ViewHolder holder, @NonNull ProductSKUStockEntity product) {
			holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(holder.position + 1));
			holder.getTextView(R.id.txvProductName).setText(product.getSKUName());
			StockStatusEnum.initTextView(holder.getTextView(R.id.txvStatus),product.getStockStatusKey());

			StringBuilder sb=new StringBuilder();
			// Each unit of the SKU adds one "count unit" segment, so a SKU with three units shows
			// three quantities in one row.
			List<ProductUnitEntity> productUnitEntityList = getUnitList(product.getSKU());
			for (ProductUnitEntity productUnitEntity : productUnitEntityList)
			{
				// A missing count shows as 0. For example, units box and piece with only box
				// counted as 3 give "  3 box  0 piece".
				int count = Utils.obj2int(mSKUStatusUPidAndCountMapInVehicle.get(productUnitEntity.getSKU() + product.getStockStatus() + productUnitEntity.getProductID()), 0);
				sb.append(String.format("  %s %s", count , productUnitEntity.getUnit()));
			}
			holder.getTextView(R.id.txvProductCount).setText(sb);
		}

		private List<ProductUnitEntity> getUnitList(String SKU) {
			List<ProductUnitEntity> productUnitEntityList = mSKUAndUnitListMap.get(SKU);
			if(productUnitEntityList != null) return productUnitEntityList;
			productUnitEntityList = new ProductUnitEntity.Dao().getUnitList(SKU);
			mSKUAndUnitListMap.put(SKU, productUnitEntityList);
			return productUnitEntityList;
		}
	}
}
