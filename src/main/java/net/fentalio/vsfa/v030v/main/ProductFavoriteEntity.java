/*
 * Represents one favourite-product row of MS221_AccountOftenProduct, identified by SKU, with a
 * nested Dao that runs SQL string resources to list favourites in their order, delete by SKU,
 * change one row's order value, and save one row or a list. A favourite built from a SKU gets a
 * new random TID and a delete flag of 0 before it is saved through the Dao.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

//常用商品列表Entity，相当于二维表中的一行,主要的字段对应到数据库表的相应字段
public class ProductFavoriteEntity extends BaseObjectEntity
{
	public static final String TABLE_NAME = "MS221_AccountOftenProduct";
	public ProductFavoriteEntity() {
	}

	public ProductFavoriteEntity(String sku) {
		setTID(RandomUtils.getRrandomUUID());
		setIsDelete("0");
		setSKU(sku);
	}

	public String getAccountID() {
		return getValue("AccountID");
	}

	public void setAccountID(String s) {
		setValue("AccountID", s);
	}

	public String getOrder() {
		// The column key is bracketed because Order is an SQL keyword; the getter and setter must
		// use the same bracketed key to reach the same value.
		return getValue("[Order]");
	}

	public void setOrder(String s) {
		setValue("[Order]", s);
	}

	public String getSKU() {
		return getValue("SKU");
	}

	public void setSKU(String sku) {
		setValue("SKU", sku);
	}

	public static class Dao extends BaseEntityDao<ProductFavoriteEntity> {

		public Dao(Context context) {
			super(context);
		}

		public void deleteProduct(String sku) {
			DBHelper.execSQL(R.string.sql_deleteProductFromFavoriteForSku, sku);
		}

		public List<ProductFavoriteEntity> getAllProductFavoriteList() {
			return super.getList(R.string.sql_getProductFromFavoriteOrder);
		}

		public Map<String,ProductFavoriteEntity> getAllProductFavoriteMap() {
			// Runs the same ordered query as getAllProductFavoriteList but indexes the rows by
			// their SKU column for lookup.
			return super.getMap("SKU", R.string.sql_getProductFromFavoriteOrder);
		}

		public String save(ProductFavoriteEntity productEntity) {
			return super.save(TABLE_NAME, productEntity);
		}

		public String save(List<ProductFavoriteEntity> productFavoriteEntityList) throws Exception{
			return super.save(TABLE_NAME, productFavoriteEntityList);
		}

		public void updateOrder(String newOrder, String tid) {
			DBHelper.execSQL(R.string.sql_updateProductFromFavoriteOrder, newOrder, tid);
		}
	}
}
