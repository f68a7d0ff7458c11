/*
 * Keeps an order's state for a sell screen that can run an extra "WoShou" section next to normal
 * order entry. It adds WoShou rule, photo, amount and promotion data to the base order manager,
 * storing each value under its own key. Most getters read lazily and cache the result in a field
 * that the matching setter also updates. When the order is saved, WoShou items become extra detail
 * rows, and their amount is added to the order total. The WoShou data is then saved and uploaded
 * under the order's TID.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.order.OrderVOLManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;

public class OrderVOLManager_TwoModeWithWoShou extends OrderVOLManager_MPU implements IWoShouStateManager
{
    public OrderVOLManager_TwoModeWithWoShou()
    {
        super();
    }

    //region 重写本类父类基础方法
    public OrderVOLManager_TwoModeWithWoShou(String orderTID)
    {
        super(orderTID);
    }

    /**
     * Customers without WoShou get the plain base check. For enabled customers, the base check's
     * result list goes through WoShouManager.checkIsOk with false, which can add to or change it.
     */
    @Override
    public List<String> check(Context context, Bundle savePath)
    {
        if (!WoShouManager.isCurrentCustomerEnable(this, getCustomerId(savePath)))
        {
            return super.check(context, savePath);
        }
        List<String> checkOkList = super.check(context, savePath);
        return WoShouManager.checkIsOk(this, checkOkList, false);
    }

    @Override
    public List<KeyValueEntity> getAllAiOcrProductList()
    {
        // The cache is used only when non-null. If nothing is stored and the JSON read gives null,
        // each later call reads storage again.
        if (mAllAiOcrProductList == null)
        {
            mAllAiOcrProductList = getObjectFromJson(Name_AllAiOcrProductList, new TypeToken<ArrayList<KeyValueEntity>>(){}.getType());
        }
        return mAllAiOcrProductList;
    }
    private List<KeyValueEntity> mAllAiOcrProductList;

    @Override
    public void setAllAiOcrProductList(List<KeyValueEntity> allAiOcrProductList)
    {
        mAllAiOcrProductList = allAiOcrProductList;
        // The write is committed right away, and the field is updated first so the getter returns
        // this same list without reading it back.
        putObjectAsJson(Name_AllAiOcrProductList, allAiOcrProductList).commit();
    }
    private static final String Name_AllAiOcrProductList = "AllAiOcrProductList";

    @Override
    public String getLastClickAddProductJML135Tid()
    {
        return getString(Name_LastClickAddProductJML135Tid, null);
    }

    @Override
    public OrderVOLManager_TwoModeWithWoShou setLastClickAddProductJML135Tid(String val)
    {
        putString(Name_LastClickAddProductJML135Tid, val);
        return this;
    }
    private static final String Name_LastClickAddProductJML135Tid = "LastClickAddProductJML135Tid";

    @Override
    public String getMP_WSXY_Rules()
    {
        return getString(Name_WoShou_MP_WSXY_Rules, null);
    }

    public void setMP_WSXY_Rules(String wsxyRules)
    {
        // Written with apply(), so the write finishes in the background.
        putString(Name_WoShou_MP_WSXY_Rules, wsxyRules).apply();
    }

    private static final String Name_WoShou_MP_WSXY_Rules = "MP_WSXY_Rules";
    //endregion

    //region 需要保存的规则列表
    @Override
    public List<WoShouNeedSaveData_Rule> getNeedSavedRuleList()
    {
        // The same lazy cache as the AI OCR list: a null result is not cached, so a missing entry
        // is read again on the next call.
        if (mNeedSavedRuleList == null)
        {
            mNeedSavedRuleList = getObjectFromJson(Name_NeedSavedRuleList, new TypeToken<ArrayList<WoShouNeedSaveData_Rule>>(){}.getType());
        }
        return mNeedSavedRuleList;
    }

    @Override
    public OrderVOLManager_TwoModeWithWoShou setNeedSavedRuleList(List<WoShouNeedSaveData_Rule> needSavedRuleList)
    {
        // The cached field is replaced before the JSON write, so getNeedSavedRuleList returns this
        // list, and save_getTS34List turns it into detail rows.
        mNeedSavedRuleList = needSavedRuleList;
        putObjectAsJson(Name_NeedSavedRuleList, needSavedRuleList);
        return this;
    }
    private List<WoShouNeedSaveData_Rule> mNeedSavedRuleList;
    private static final String Name_NeedSavedRuleList = "NeedSavedRuleList";
    //endregion

    @Nullable
    @Override
    public List<PhotoPanelEntity> getTakedPhotoList() {
        // Not cached: each call parses the stored JSON again, so callers get a new list every time
        // and may get null.
        return getObjectFromJson(Name_TakedPhotoList, new TypeToken<ArrayList<PhotoPanelEntity>>(){}.getType());
    }

    @Override
    public  OrderVOLManager_TwoModeWithWoShou setTakedPhotoList(List<PhotoPanelEntity> val) {
        putObjectAsJson(Name_TakedPhotoList, val);
        return this;
    }

    private static final String Name_TakedPhotoList = "TakedPhotoList";

    /**
     * 订单总金额与握手总金额之和
     * @return
     */
    public String getTotalAmountOfCombine()
    {
        // The order amount and the WoShou amount are added as BigDecimal and then formatted by
        // NumberUtils.getPrice. For example, an order total of "100" with a WoShou amount of
        // "20.5" gives the price-formatted 120.5.
        return NumberUtils.getPrice(Utils.obj2BigDecimal(getTotalAmount()).add(Utils.obj2BigDecimal(getTotalAmountOfWoShou())));
    }

    public String getTotalAmountOfWoShou()
    {
        return getString(Name_TotalAmountOfWoShou, null);
    }

    @Override
    public OrderVOLManager_TwoModeWithWoShou setTotalAmountOfWoShou(String val)
    {
        putString(Name_TotalAmountOfWoShou, val);
        return this;
    }
    private static final String Name_TotalAmountOfWoShou = "TotalAmountOfWoShou";

    public ProductTotalInfoHelper.TotalInfo4All getTotalInfoOfWoShou()
    {
        if (mTotalInfoOfWoShou == null)
        {
            // Read once from JSON as a single TotalInfo4All object and cached. A null read is read
            // again on the next call, as in the other lazy getters.
            mTotalInfoOfWoShou = getObjectFromJson(Name_TotalInfoOfWoShou, ProductTotalInfoHelper.TotalInfo4All.class);
        }
        return mTotalInfoOfWoShou;
    }

    @Override
    public OrderVOLManager_TwoModeWithWoShou setTotalInfoOfWoShou(ProductTotalInfoHelper.TotalInfo4All totalInfoOfWoShou)
    {
        mTotalInfoOfWoShou = totalInfoOfWoShou;
        putObjectAsJson(Name_TotalInfoOfWoShou, totalInfoOfWoShou);
        return this;
    }

    private ProductTotalInfoHelper.TotalInfo4All mTotalInfoOfWoShou;
    private static final String Name_TotalInfoOfWoShou = "TotalInfoOfWoShou";

    //region 保存
    @Override
    protected void save_Ms92AndTs34_saveAndUpload(Context context, String sellerId, MS92_DeliveryOrderEntity ms85, List<TS34_DeliveryOrderDetailEntity> ts34List) throws Exception
    {
        // The base order and detail rows are saved and uploaded first. The WoShou data follows,
        // keyed by the order's TID so it stays linked to that order.
        super.save_Ms92AndTs34_saveAndUpload(context, sellerId, ms85, ts34List);

        //握手数据随订单一起保存并上传，使用订单的uuid
        WoShouManager.saveAndUpload(context, this, sellerId, ms85.getCustomerID(), "03", ms85.getTID());
    }

    @NonNull
    @Override
    protected MS92_DeliveryOrderEntity save_getMS92(Bundle savePath, String sellerId)
    {
        MS92_DeliveryOrderEntity ms92 = super.save_getMS92(savePath, sellerId);

        //订单总金额加上握手金额
        ms92.setTotalSum(NumberUtils.getPrice(Utils.obj2BigDecimal(ms92.getTotalSum()).add(Utils.obj2BigDecimal(getTotalAmountOfWoShou()))));

        return ms92;
    }

    @NonNull
    @Override
    protected BigDecimal save_getTS34List(List<TS34_DeliveryOrderDetailEntity> ts34List, ScannedSkuHolder scannedSkuHolder, List<OrderDetailProductEntity_MPU> itemDataList, String salerId, String orderTID)
    {
        // The base class first fills ts34List with the normal detail rows and returns their total.
        // Each WoShou rule's product lists are then added as further rows, and each row's sum is
        // added to that total.
        BigDecimal totalAmount = super.save_getTS34List(ts34List, scannedSkuHolder, itemDataList, salerId, orderTID);
        TS34_DeliveryOrderDetailEntity ts34 = null;

        // Numbering starts at the count of rows already built. If the base produced 3 rows, the
        // first WoShou row gets getFixedUUID(orderTID, 3), the next gets 4, and so on, so no two
        // rows in this order share an index.
        int iKey = ts34List.size();
        List<WoShouNeedSaveData_Rule> ruleList = getNeedSavedRuleList();
        if (ruleList != null && ruleList.size() > 0)
        {
            for (WoShouNeedSaveData_Rule rule : ruleList)
            {
                for (WoShouNeedSaveData_ProductList productEntity : rule.ProductList)
                {
                    // Every SKU in a gift product list is saved with use type "02" and a zero
                    // price and sum. Every SKU in a non-gift list uses "01".
                    String strUseType = productEntity.isGiftList ? "02" : "01";
                    for (WoShouNeedSaveData_SkuStatus skuStatus : productEntity.SkuStatusList)
                    {

                        // Counts are converted with Utils.obj2int before the check, so "0" is
                        // skipped and creates no row and uses no index.
                        if (Utils.obj2int(skuStatus.Count) == 0)
                        {
                            continue; //数量如果为0，则不用保存
                        }

                        ts34 = new TS34_DeliveryOrderDetailEntity();
                        ts34List.add(ts34);
                        //1.序号接在原有明细之后生成固定uuid，避免与原有明细的uuid重复
                        ts34.setTID(RandomUtils.getFixedUUID(orderTID, iKey));
                        iKey++;
                        //2.未删除
                        ts34.setIsDelete("0");
                        //3.订单id
                        ts34.setOrderID(orderTID);
                        //4.促销活动id
                        ts34.setSalePromotionID(skuStatus.JML135Tid);
                        //5.备注
                        ts34.setRemark(skuStatus.Remark);
                        //6.orderType：订单类型（是否是赠品；01销售（或非赠品） 02赠品）
                        ts34.setUseTypeKey(strUseType);
                        //7.存货状态
                        ts34.setStockSatus(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus.SkuStatus));

                        // Spec, product id, unit and name come from the product unit looked up by
                        // the SKU's ProductUnitId.
                        ProductUnitEntity productUnitEntity = getUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
                        //11.productSpec
                        ts34.setSpec(productUnitEntity.getSpec());
                        //12.productId
                        ts34.setProductID(productUnitEntity.getProductID());
                        //15.productUnit
                        ts34.setProductUnit(productUnitEntity.getUnit());
                        //productName
                        ts34.setProductName(productUnitEntity.getProductName());
                        //16.number
                        ts34.setCount(skuStatus.Count);
                        //17.price
                        ts34.setPrice(productEntity.isGiftList ? "0" : skuStatus.Price);
                        //sum
                        ts34.setSum(productEntity.isGiftList ? "0" : NumberUtils.getPrice(Utils.obj2BigDecimal(skuStatus.Count).multiply(Utils.obj2BigDecimal(skuStatus.Price))));
                        //sourceType
                        ts34.setSourceType("0");

                        //累加到总金额
                        totalAmount = totalAmount.add(Utils.obj2BigDecimal(ts34.getSum()));
                    }
                }
            }
        }
        return totalAmount;
    }
    //endregion

    //region 产品单位Dao
    @Override
    public ProductUnitEntity.Dao getUnitDao()
    {
        // One DAO is created on first use and reused for every lookup made through this manager.
        if (mUnitDao == null)
        {
            mUnitDao = new ProductUnitEntity.Dao();
        }
        return mUnitDao;
    }
    private ProductUnitEntity.Dao mUnitDao;
    //endregion

    //region 可使用的促销活动id列表
    @Override
    @NonNull
    public Set<String> getValidPromotionTidList()
    {
        // When nothing is stored, the fallback is a new empty HashSet. The set is cached in the
        // field, so later calls return the same instance.
        if(mValidPromotionTidList == null)
            mValidPromotionTidList = getStringSet(Name_ValidPromotionTidList, new HashSet<>());
        return mValidPromotionTidList;
    }

    @Override
    public void setValidPromotionTidList(Set<String> promotionTidList)
    {
        mValidPromotionTidList = promotionTidList;
        // Committed right away, with the cache replaced first so the getter returns this set.
        putStringSet(Name_ValidPromotionTidList, promotionTidList).commit();
    }

    private Set<String> mValidPromotionTidList;
    private static final String Name_ValidPromotionTidList = "ValidPromotionTidList";
    //endregion

    //region 最后一次添加的是否是赠品
    @Override
    public boolean isLastClickAddProductIsGiftMode()
    {
        // Reads false when the flag has never been stored.
        return getBoolean(Name_LastClickAddProductIsGiftMode, false);
    }
    @Override
    public OrderVOLManager_TwoModeWithWoShou setLastClickAddProductIsGiftMode(boolean val)
    {
        putBoolean(Name_LastClickAddProductIsGiftMode, val);
        return this;
    }

    private static final String Name_LastClickAddProductIsGiftMode = "LastClickAddProductIsGiftMode";
    //endregion
}
