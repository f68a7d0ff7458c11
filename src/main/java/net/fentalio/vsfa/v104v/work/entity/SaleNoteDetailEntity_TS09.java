/*
 * Builds and persists sale-note detail rows for table TS09_SaleNoteDetail, each column kept
 * through BaseEntity's setValue and read back with getValueNoNull. Three static factories turn a
 * product source into a new row: a big-pack variant reading the Big* fields, a variant combining
 * an MPU line with a ProductUnit, and a plain product variant. All three give the row a fresh
 * random TID and mark it not deleted. They compute the amount as count times price, look up the
 * cost price in the caller's map by product ID, and clear the order, manufacture and award links.
 * The nested DAO rewrites Sort from list position before saving each row.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SaleNoteDetailEntity_TS09 extends BaseEntity
{
	/**
	 * Cost price is looked up in items by the big product ID, so the map needs entries keyed by
	 * big-pack IDs for this variant to get a real cost; a missing entry keeps the "0.00" default.
	 * Example: count2 = 4 and a big price of 12.5 give an amount of 50 before NumberUtils.getPrice
	 * formats it.
	 */
	public static SaleNoteDetailEntity_TS09 newEntity_Big(String pSaleNoteID, Map<String, MS06_Product_Entity> items, net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct pProduct, int count2, int sort) {
        // count2 is converted to BigDecimal so that count and price multiply as BigDecimal values.
        BigDecimal count = Utils.obj2BigDecimal(count2, 0.0D);
        BigDecimal price = Utils.obj2BigDecimal(pProduct.getBigProductPrice(), 0.0D);

        MS06_Product_Entity costPriceentity =items.get(pProduct.getBigProductID());
        // Default cost used when items has no entry for the product.
        String costPrice = "0.00";
        if(costPriceentity!=null)
        {
            costPrice = costPriceentity.getCostPrice();
        }

		SaleNoteDetailEntity_TS09 entity = new SaleNoteDetailEntity_TS09();
		entity.setTID(RandomUtils.getRrandomUUID());
		entity.setIsDelete("0");

        entity.setSaleNoteID(pSaleNoteID);
        entity.setProductID(pProduct.getBigProductID());
        entity.setProduct(pProduct.getBigProductName());
        entity.setBarCode(pProduct.getBigBarCode());
        entity.setUnit(pProduct.getBigProductUnit());
        entity.setSpec(pProduct.getBigSpec());
        entity.setBatch(pProduct.getBigBatch());
        entity.setRemark(pProduct.getRemark());
        entity.setUseTypeKey(pProduct.getUseTypeKey());
        entity.setStockSatus(pProduct.getStockSatus());
        // Count, price and amount are stored as strings formatted by NumberUtils. The amount is
        // computed from the unformatted BigDecimals, not from the stored price string.
        entity.setCount(NumberUtils.getInt(count));
        entity.setPrice(NumberUtils.getPrice(price));
        entity.setAmount(NumberUtils.getPrice(count.multiply(price)));
        entity.setCostPrice(NumberUtils.getPrice(costPrice));
        entity.setSort(String.valueOf(sort));

        // New detail rows start with no order, order-detail, manufacture or award link; callers
        // that need them must set them after the factory returns.
        entity.setOrderID(null);
        entity.setOrderDetailID(null);
        entity.setManufacture(null);

		entity.setAwardTypeKey(null);
		return entity;
	}
    /**
     * Identity, barcode, unit, spec and price come from pProductUnit, while remark, use type and
     * stock status come from mpu. Batch is left null here, whereas the other two factories copy a
     * batch from the product. Cost price is looked up by the unit's product ID.
     */
    public static SaleNoteDetailEntity_TS09 newEntity(String pSaleNoteID, Map<String, MS06_Product_Entity> items, OrderUseTypeDetailProduct_MPU mpu, ProductUnit pProductUnit, int count2, int sort) {
        BigDecimal count = Utils.obj2BigDecimal(count2, 0.0D);
        BigDecimal price = Utils.obj2BigDecimal(pProductUnit.getProductPrice(), 0.0D);

        SaleNoteDetailEntity_TS09 entity = new SaleNoteDetailEntity_TS09();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");

        entity.setSaleNoteID(pSaleNoteID);
        entity.setProductID(pProductUnit.getProductID());
        entity.setProduct(pProductUnit.getProductName());
        entity.setBarCode(pProductUnit.getBarCode());
        entity.setUnit(pProductUnit.getProductUnit());
        entity.setSpec(pProductUnit.getSpec());
        entity.setBatch(null);
        entity.setRemark(mpu.getRemark());
        entity.setUseTypeKey(mpu.getUseTypeKey());
        entity.setStockSatus(mpu.getStockStatus());
        entity.setCount(NumberUtils.getInt(count));
        entity.setPrice(NumberUtils.getPrice(price));
        entity.setAmount(NumberUtils.getPrice(count.multiply(price)));
        MS06_Product_Entity costPriceentity =items.get(pProductUnit.getProductID());
        String costPrice = "0.00";
        if(costPriceentity!=null)
        {
            costPrice = costPriceentity.getCostPrice();
        }
        entity.setCostPrice(NumberUtils.getPrice(costPrice));
        entity.setSort(String.valueOf(sort));

        entity.setOrderID(null);
        entity.setOrderDetailID(null);
        entity.setManufacture(null);
        entity.setAwardTypeKey(null);
        return entity;
    }

	/**
	 * Plain-unit counterpart of newEntity_Big: it follows the same steps but reads the product's
	 * base fields, looks up cost by getProductID, and uses pI as the Sort value.
	 */
	public static SaleNoteDetailEntity_TS09 newEntity(String pSaleNoteID, Map<String, MS06_Product_Entity> items, OrderUseTypeDetailProduct pProduct, int count2, int pI) {
		BigDecimal count = Utils.obj2BigDecimal(count2, 0.0D);
		BigDecimal price = Utils.obj2BigDecimal(pProduct.getProductPrice(), 0.0D);

		MS06_Product_Entity costPriceentity =items.get(pProduct.getProductID());
		String costPrice = "0.00";
		if(costPriceentity!=null)
		{
			costPrice = costPriceentity.getCostPrice();
		}

		SaleNoteDetailEntity_TS09 entity = new SaleNoteDetailEntity_TS09();
		entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");

        entity.setSaleNoteID(pSaleNoteID);
        entity.setProductID(pProduct.getProductID());
        entity.setProduct(pProduct.getProductName());
        entity.setBarCode(pProduct.getBarCode());
        entity.setUnit(pProduct.getProductUnit());
        entity.setSpec(pProduct.getSpec());
        entity.setBatch(pProduct.getBatch());
        entity.setRemark(pProduct.getRemark());
        entity.setUseTypeKey(pProduct.getUseTypeKey());
        entity.setStockSatus(pProduct.getStockSatus());
        entity.setCount(NumberUtils.getInt(count));
        entity.setPrice(NumberUtils.getPrice(price));
        entity.setAmount(NumberUtils.getPrice(count.multiply(price)));
		entity.setCostPrice(NumberUtils.getPrice(costPrice));
        entity.setSort(String.valueOf(pI));

        entity.setOrderID(null);
        entity.setOrderDetailID(null);
        entity.setManufacture(null);

		entity.setAwardTypeKey(null);
		return entity;
	}

	public static final String TABLE_NAME = "TS09_SaleNoteDetail";

	public String getAmount() {
		return getValueNoNull("Amount");
	}

	public void setAmount(String Amount) {
		setValue("Amount", Amount);
	}

	public String getAwardTypeKey() {
		return getValueNoNull("AwardTypeKey");
	}

	public void setAwardTypeKey(String AwardTypeKey) {
		setValue("AwardTypeKey", AwardTypeKey);
	}

	public String getBarCode() {
		return getValueNoNull("BarCode");
	}


	public void setBarCode(String BarCode) {
		setValue("BarCode", BarCode);
	}
	
	public String getBatch() {
		return getValueNoNull("Batch");
	}

	public void setBatch(String Batch) {
		setValue("Batch", Batch);
	}
	/**
	 * Links this row to a companion big-pack row. It is kept as a plain Java field rather than in
	 * the setValue map the column accessors use, and the factories leave it null.
	 */
	private SaleNoteDetailEntity_TS09 mBigPackEntity;
	public SaleNoteDetailEntity_TS09 getBigPackEntity()
	{
		return mBigPackEntity;
	}
	public void setBigPackEntity(SaleNoteDetailEntity_TS09 entity)
	{
		mBigPackEntity = entity;
	}

	public String getCostPrice() {
		return getValueNoNull("CostPrice");
	}

	public void setCostPrice(String CostPrice) {
		setValue("CostPrice", CostPrice);
	}

	public String getCount() {
		return getValueNoNull("Count");
	}

	public void setCount(String Count) {
		setValue("Count", Count);
	}

	public String getIsDelete() {
		return getValueNoNull("IsDelete");
	}

	public void setIsDelete(String IsDelete) {
		setValue("IsDelete", IsDelete);
	}
	
	public String getManufacture() {
		return getValueNoNull("Manufacture");
	}

	public void setManufacture(String Manufacture) {
		setValue("Manufacture", Manufacture);
	}

	public String getOrderDetailID() {
		return getValueNoNull("OrderDetailID");
	}

	public void setOrderDetailID(String OrderDetailID) {
		setValue("OrderDetailID", OrderDetailID);
	}

	public String getOrderID() {
		return getValueNoNull("OrderID");
	}

	public void setOrderID(String OrderID) {
		setValue("OrderID", OrderID);
	}

	public String getPrice() {
		return getValueNoNull("Price");
	}
	public void setPrice(String Price) {
		setValue("Price", Price);
	}

	public String getProduct() {
		return getValueNoNull("Product");
	}

	public void setProduct(String Product) {
		setValue("Product", Product);
	}

	public String getProductID() {
		return getValueNoNull("ProductID");
	}


	public void setProductID(String ProductID) {
		setValue("ProductID", ProductID);
	}

	public String getRemark() {
		return getValueNoNull("Remark");
	}


	public void setRemark(String Remark) {
		setValue("Remark", Remark);
	}

	public String getSaleNoteID() {
		return getValueNoNull("SaleNoteID");
	}

	public void setSaleNoteID(String SaleNoteID) {
		setValue("SaleNoteID", SaleNoteID);
	}

	public String getSort() {
		return getValueNoNull("Sort");
	}

	public void setSort(String Sort) {
		setValue("Sort", Sort);
	}

	public String getSpec() {
		return getValueNoNull("Spec");
	}

	public void setSpec(String Spec) {
		setValue("Spec", Spec);
	}

	public String getStockSatus() {
		return getValueNoNull("StockSatus");
	}

	public void setStockSatus(String StockSatus) {
		setValue("StockSatus", StockSatus);
	}

	public String getTID() {
		return getValueNoNull("TID");
	}

	public void setTID(String TID) {
		setValue("TID", TID);
	}

	public String getUnit() {
		return getValueNoNull("Unit");
	}

	public void setUnit(String Unit) {
		setValue("Unit", Unit);
	}

	public String getUseTypeKey() {
		return getValueNoNull("UseTypeKey");
	}

	public void setUseTypeKey(String UseTypeKey) {
		setValue("UseTypeKey", UseTypeKey);
	}
	
	//因为有时候要批量保存排序，所以自己定义一个DAO
	public static class DAO extends BaseEntityDao<SaleNoteDetailEntity_TS09>
    {

		public DAO(Context context) {
			super(context);
		}

		/**
		 * Renumbers Sort to each entry's 0-based list position, overwriting whatever sort the
		 * factories assigned, then saves the row under TABLE_NAME; for example, a three-row list
		 * gets sorts 0, 1, 2. Rows go to save one at a time in list order, so if save throws,
		 * earlier rows have already been passed to save and later ones keep their old Sort.
		 */
		public void sortSave(List<SaleNoteDetailEntity_TS09> pDetailEntityList) throws Exception {
			// The size is read once into j, so the list must not change length while the loop
			// runs.
			for (int i = 0,j=pDetailEntityList.size(); i <j ; i++) {
				SaleNoteDetailEntity_TS09 sd = pDetailEntityList.get(i);
				sd.setSort(String.valueOf(i));
				save(TABLE_NAME,sd);
			}
		}
		
	}
}
