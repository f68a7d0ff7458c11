/*
 * Holds the choices of an exchange-goods step in public, string-keyed collections: the chosen
 * exchange-product status Ids, whether each is exchanged for itself, its linked return status Ids,
 * and small and big return counts under composite keys. There is no logic here; callers read and
 * write the collections directly.
 */
package net.fentalio.vsfa.v104v.work.exchange_product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v001v.common.INeedSaveData;

/**
 * Every collection is final and built at construction, so callers fill and clear them in place;
 * the class checks no keys or values.
 */
public class ExchangeProductNeedSaveData implements INeedSaveData
{
    /**
     * 选择换货商品状态Id列表
     */
    public final List<String> mSelecedIdStatusList = new ArrayList<String>();
    /**
     * 换货商品状态Id->是否换同一种商品
     */
    public final Map<String,Boolean>mSelecedIdStatusAndIsExchangeSelfMap = new HashMap<String, Boolean>();
    /**
     * 对应的退货商品状态Id列表MapList, 换货商品状态Id-退货商品状态Id列表
     */
    public final Map<String,List<String>>mSelecedIdStatusAndReturnIdStatusesMap = new HashMap<String, List<String>>();
    /**
     * 换货商品对应的退货商品 key=换货商品状态Id-退货商品状态Id+小的退货数量,value相应商品的实际可换的小退货商品数量
     */
    public final Map<String,Integer>mSelecedReturnIdStatusAndSmallCountMap = new HashMap<String, Integer>();
    /**
     * 换货商品对应的退货商品 key=换货商品状态Id-退货商品状态Id+大的退货数量,value相应商品的实际可换的大退货商品数量
     */
    public final Map<String,Integer>mSelecedReturnIdStatusAndBigCountMap = new HashMap<String, Integer>();

}
