/*
 * Shows the award cards of each award type in an expandable list, lets the user enter counts
 * through TicketCardAdapter, keeps a running total and saves the entries as one cash-award header
 * plus detail rows. onCreateView calls initData to load the cards and their product entries into
 * two maps, then restoreState to copy earlier saved details onto those entries, then hands both
 * maps to the adapter. The adapter edits the entries in place and calls updateTotalMoney, which
 * rebuilds mTotalAmount from every entry. onSave walks the same entries and passes the header and
 * rows to TicketManager, all tied together by mCashAwardTID.
 */
package net.fentalio.vsfa.v104v.work;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.entity.AwardCardTypeEntity;
import net.fentalio.vsfa.v104v.work.entity.MS125_AwardCardEntity;
import net.fentalio.vsfa.v104v.work.entity.MS126CashAwardCardEntity;
import net.fentalio.vsfa.v104v.work.entity.RS59_AwardCardProduct;
import net.fentalio.vsfa.v104v.work.entity.TS47CashAwardCardDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.adapter.TicketCardAdapter;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class TicketFragment extends WorkBaseFragment<TicketManager> implements TicketCardAdapter.UpdateTotalMoenyListener {

    /**
     * Holds the cards grouped by award type key "01", "02" or "03". initData removes a key whose
     * group is empty, so the adapter only gets non-empty groups, and the expand loop in
     * onCreateView relies on that size.
     */
    Map<String, List<MS125_AwardCardEntity>> mAwardCardEntityAndEntityMap = new HashMap<>();
    /**
     * Maps each card to the child entries the adapter edits. LinkedHashMap keeps the order in
     * which initData met the cards, so refreshTotalAmount, onSave and restoreState all walk the
     * entries in that same order.
     */
    private Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndTypeEntityListMap = new LinkedHashMap<>();
    /**
     * Generated once per fragment instance and used as the header TID and as the CashAwardCardID
     * of every detail row, so a repeated save in the same instance reuses the same header id.
     */
    private String mCashAwardTID = RandomUtils.getRrandomUUID();
    private static final String AWARD_TYPE_KEY_01_MONEY = "01";  //现金兑奖
    private static final String AWARD_TYPE_KEY_02_PRODUCT = "02";//礼品兑奖
    private static final String AWARD_TYPE_KEY_03_PAYSUM = "03"; //现金兑奖+缴款
    private ExpandableListView expandableListView;
    /**
     * Decimal string total. It starts from the state manager in restoreState, refreshTotalAmount
     * rebuilds it and onSave stores it.
     */
    private String mTotalAmount;
    private TextView txvTotalAmount;

    //其他数据构造对象（现金兑奖、现金兑奖+缴款）
    private MS126CashAwardCardEntity getMS126CashAwardCardEntity(String totalSum) {
        // The header records the logged-in account and person as the maker and also as the
        // approver, and uses the cash date as the approval date. The visit record id fills both
        // VisitID and DeliveryTaskID.
        MS126CashAwardCardEntity ms126CashAwardCardEntity = new MS126CashAwardCardEntity();
        ms126CashAwardCardEntity.setTID(mCashAwardTID);
        ms126CashAwardCardEntity.setVechileID(VSfaConfig.getVehicleID(getActivity()));
        ms126CashAwardCardEntity.setCashAwardCardNumber(VSfaConfig.getSerialNumber());
        ms126CashAwardCardEntity.setCashDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        ms126CashAwardCardEntity.setNumberTypeKey("01");
        ms126CashAwardCardEntity.setCustomerID(getCustomerID());
        ms126CashAwardCardEntity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        ms126CashAwardCardEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        ms126CashAwardCardEntity.setVisitID(getVisitRecordID());
        ms126CashAwardCardEntity.setDeliveryTaskID(getVisitRecordID());
        ms126CashAwardCardEntity.setTotalSum(totalSum);
        ms126CashAwardCardEntity.setIsDelete("0");
        ms126CashAwardCardEntity.setMakerAccountID(ms126CashAwardCardEntity.getAccountID());
        ms126CashAwardCardEntity.setMakerPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms126CashAwardCardEntity.setStatus("1");
        ms126CashAwardCardEntity.setApprovalAccountID(ms126CashAwardCardEntity.getAccountID());
        ms126CashAwardCardEntity.setApprovalPersonID(ms126CashAwardCardEntity.getPersonID());
        ms126CashAwardCardEntity.setApprovalPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        ms126CashAwardCardEntity.setApprovalDateTime(ms126CashAwardCardEntity.getCashDateTime());
        return ms126CashAwardCardEntity;
    }

    /**
     * Builds both maps in two passes: product links grouped by card id first, then one child list
     * for each card.
     */
    private void initData() {
        // Clears the card map so a repeated onCreateView does not keep old cards. The group map is
        // not cleared, but every key in it is put or removed at the end.
        mAwardCardEntityAndTypeEntityListMap.clear();
        //Start: 加载MS125表数据
        Map<String, MS125_AwardCardEntity> awardCardEntityMap = new MS125_AwardCardEntity.Dao().getAwardCards();//兑奖卡实体类
        // Product entries from RS59, grouped by award card id. The entries for one card keep the
        // order in which the query returned them.
        Map<String, List<AwardCardTypeEntity>> rs59ProductEntityListMap = new HashMap<>();
        for (RS59_AwardCardProduct rs59AwardLinkDBEntity : new RS59_AwardCardProduct.Dao().getRS59_AwardProductTypeList()) {
            List<AwardCardTypeEntity> productList = rs59ProductEntityListMap.get(rs59AwardLinkDBEntity.getAwardCardID());
            if (productList == null) {
                productList = new ArrayList<>();
                rs59ProductEntityListMap.put(rs59AwardLinkDBEntity.getAwardCardID(), productList);
            }
            AwardCardTypeEntity entity = new AwardCardTypeEntity();
            // A product entry takes its type fields from its card. A type 03 card gives it paySum
            // and coefficient, and a type 02 card gives it only the coefficient. If the card is
            // missing from MS125 or has another type, the entry has no type key.
            if ((awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()) != null) && (AWARD_TYPE_KEY_03_PAYSUM.equals(awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()).getAwardTypeKey()))) {
                entity.setAwardTypeKey(AWARD_TYPE_KEY_03_PAYSUM);
                entity.setPaySum(awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()).getPaySum());
                entity.setCoefficient(awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()).getCoefficient());
            }
            if (awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()) != null && AWARD_TYPE_KEY_02_PRODUCT.equals(awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()).getAwardTypeKey())) {
                entity.setAwardTypeKey(AWARD_TYPE_KEY_02_PRODUCT);
                entity.setCoefficient(awardCardEntityMap.get(rs59AwardLinkDBEntity.getAwardCardID()).getCoefficient());
            }
            entity.setProductID(rs59AwardLinkDBEntity.getProductID());
            entity.setProductName(rs59AwardLinkDBEntity.getProductName());
            entity.setProductUnit(rs59AwardLinkDBEntity.getproductUnit());
            entity.setAwardCardID(rs59AwardLinkDBEntity.getAwardCardID());
            productList.add(entity);
        }
        //对应一级key分组数据
        List<MS125_AwardCardEntity> awardCardEntities01 = new ArrayList<>();
        List<MS125_AwardCardEntity> awardCardEntities02 = new ArrayList<>();
        List<MS125_AwardCardEntity> awardCardEntities03 = new ArrayList<>();
        for (MS125_AwardCardEntity entity : awardCardEntityMap.values()) {//遍历二级list
            if (AWARD_TYPE_KEY_01_MONEY.equals(entity.getAwardTypeKey())) {//一级key
                awardCardEntities01.add(entity);
            }
            if (AWARD_TYPE_KEY_02_PRODUCT.equals(entity.getAwardTypeKey())) {
                awardCardEntities02.add(entity);
            }
            if (AWARD_TYPE_KEY_03_PAYSUM.equals(entity.getAwardTypeKey())) {
                awardCardEntities03.add(entity);
            }
            List<AwardCardTypeEntity> awardCardTypeEntityList = mAwardCardEntityAndTypeEntityListMap.get(entity);//二级map
            if (awardCardTypeEntityList == null) {
                awardCardTypeEntityList = new ArrayList<>();
                mAwardCardEntityAndTypeEntityListMap.put(entity, awardCardTypeEntityList);//将二级list数据放入map中
            }
            // Type 02 and 03 cards take their product entries by card TID, so such a card with no
            // RS59 rows ends up with an empty child list. Every other card, including any unknown
            // key, gets one entry with no product id that carries the card's coefficient.
            if (AWARD_TYPE_KEY_02_PRODUCT.equals(entity.getAwardTypeKey()) || AWARD_TYPE_KEY_03_PAYSUM.equals(entity.getAwardTypeKey())) {
                List<AwardCardTypeEntity> entities = rs59ProductEntityListMap.get(entity.getTID());//三级list
                if (entities != null && entities.size() > 0) {
                    awardCardTypeEntityList.addAll(entities);
                }
            } else {
                AwardCardTypeEntity awardCardTypeEntity = new AwardCardTypeEntity();
                awardCardTypeEntity.setAwardTypeKey(entity.getAwardTypeKey());
                awardCardTypeEntity.setCoefficient(entity.getCoefficient());
                awardCardTypeEntity.setAwardCardID(entity.getTID());
                awardCardTypeEntityList.add(awardCardTypeEntity);
            }
        }
        // An unknown type key is not put in any group, but its card still has an entry in the card
        // map.
        if (!awardCardEntities01.isEmpty()) {
            mAwardCardEntityAndEntityMap.put(AWARD_TYPE_KEY_01_MONEY, awardCardEntities01);
        } else {
            mAwardCardEntityAndEntityMap.remove(AWARD_TYPE_KEY_01_MONEY);
        }
        if (!awardCardEntities02.isEmpty()) {
            mAwardCardEntityAndEntityMap.put(AWARD_TYPE_KEY_02_PRODUCT, awardCardEntities02);
        } else {
            mAwardCardEntityAndEntityMap.remove(AWARD_TYPE_KEY_02_PRODUCT);
        }
        if (!awardCardEntities03.isEmpty()) {
            mAwardCardEntityAndEntityMap.put(AWARD_TYPE_KEY_03_PAYSUM, awardCardEntities03);
        } else {
            mAwardCardEntityAndEntityMap.remove(AWARD_TYPE_KEY_03_PAYSUM);
        }
        //End: 加载MS125表数据
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.work_ticked, container, false);
        // Order matters. restoreState writes saved counts onto the entries initData just built,
        // and both must finish before the adapter gets the maps.
        initData();
        restoreState();//恢复保存的状态
        TicketCardAdapter adapter = new TicketCardAdapter(getContext(), mAwardCardEntityAndEntityMap);
        adapter.setAwardCardEntityAndTypeEntityListMap(mAwardCardEntityAndTypeEntityListMap);
        adapter.setOnUpdateTotalMoenyListener(this);
        expandableListView = rootview.findViewById(R.id.expandableListView);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing a group and any change in scroll state both hide the soft keyboard,
                // so an open input does not stay attached to a row that is moving away.
                Utils.fixIllegalArgumentExceptionParameterMustBeDescendantOfThisView(getActivity());
                hideSoftKeyboard();
            }
        });
        txvTotalAmount = rootview.findViewById(R.id.txvTotalAmount);
        // Shows the restored total as it is stored. Formatting with getPrice happens only after
        // the first refresh.
        txvTotalAmount.setText(mTotalAmount);
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Expands every group. The group count is the number of type keys that have cards.
        for (int i = 0; i < mAwardCardEntityAndEntityMap.size(); i++) {
            expandableListView.expandGroup(i);
        }
        return rootview;
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        // Tells the MakeCollectionsManager state that data related to this step, named by its
        // title, may have changed.
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    //保存数据
    @Override
    public void onSave() {
        // Turns every entry with a non-zero count into a detail row. Rows for type 02 and 03 carry
        // product data, and rows for type 03 also carry the pay sum.
        List<TS47CashAwardCardDetailEntity> ts47AwardCardDetailEntityList = new ArrayList<>();
        for (Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> entity : mAwardCardEntityAndTypeEntityListMap.entrySet()) {
            //获取到一级奖卡实体类
            MS125_AwardCardEntity key = entity.getKey();
            //获取到二级实体类
            List<AwardCardTypeEntity> value = entity.getValue();
            for (AwardCardTypeEntity awardCardTypeEntity : value) {
                //只保存奖卡数量不为0的数据
                if (Utils.obj2int(awardCardTypeEntity.getAwardCount(), 0) == 0)
                    continue;
                //组装其他数据对象
                TS47CashAwardCardDetailEntity ts47CashAwardCardDetailEntity = new TS47CashAwardCardDetailEntity();
                ts47CashAwardCardDetailEntity.setTID(RandomUtils.getRrandomUUID());
                ts47CashAwardCardDetailEntity.setAwardCardNum(awardCardTypeEntity.getAwardCount());
                ts47CashAwardCardDetailEntity.setAwardCardID(key.getTID());
                ts47CashAwardCardDetailEntity.setAwardCardName2(key.getAwardCardName());
                ts47CashAwardCardDetailEntity.setCashAwardCardID(mCashAwardTID);
                ts47CashAwardCardDetailEntity.setIsDelete("0");
                // The row is added before the switch. The type 02 and 03 branches take it out
                // again when the count is below zero, because zero counts were already skipped.
                ts47AwardCardDetailEntityList.add(ts47CashAwardCardDetailEntity);
                // A null type key becomes a value that matches no case, so the row keeps only the
                // shared fields.
                switch (TextUtils.valueOfNoNull(key.getAwardTypeKey())) {
                    case "01": {
                        //现金兑奖
                        ts47CashAwardCardDetailEntity.setTotalSum(NumberUtils.getPrice(awardCardTypeEntity.getAwardSum()));
                        break;
                    }
                    case "02": {
                        //礼品兑奖
                        ts47CashAwardCardDetailEntity.setProductID(awardCardTypeEntity.getProductID());
                        // The product quantity is awardSum as an integer. For type 02 and 03
                        // entries awardSum holds a quantity, not money.
                        ts47CashAwardCardDetailEntity.setProductNum(NumberUtils.getInt(awardCardTypeEntity.getAwardSum()));
                        //保存过程中添加GUID 和 商品名称
                        ts47CashAwardCardDetailEntity.setProductName2(awardCardTypeEntity.getProductName());
                        ts47CashAwardCardDetailEntity.setProductUnit(awardCardTypeEntity.getProductUnit());
                        //根据开单数量排除脏数据
                        if (Utils.obj2int(ts47CashAwardCardDetailEntity.getAwardCardNum(), 0) <= 0) {
                            ts47AwardCardDetailEntityList.remove(ts47CashAwardCardDetailEntity);
                        }
                        break;
                    }
                    case "03": {
                        //现金+缴款
                        ts47CashAwardCardDetailEntity.setProductID(awardCardTypeEntity.getProductID());
                        ts47CashAwardCardDetailEntity.setProductNum(NumberUtils.getInt(awardCardTypeEntity.getAwardSum()));
                        //保存过程中添加GUID 和 商品名称
                        ts47CashAwardCardDetailEntity.setProductName2(awardCardTypeEntity.getProductName());
                        ts47CashAwardCardDetailEntity.setProductUnit(awardCardTypeEntity.getProductUnit());
                        //根据开单数量排除脏数据
                        if (Utils.obj2int(ts47CashAwardCardDetailEntity.getAwardCardNum(), 0) <= 0) {
                            ts47AwardCardDetailEntityList.remove(ts47CashAwardCardDetailEntity);
                        }
                        // The pay sum comes from the entry's paySumTotal. refreshTotalAmount adds
                        // the same value into the total.
                        ts47CashAwardCardDetailEntity.setPaySum(NumberUtils.getPrice(awardCardTypeEntity.getPaySumTotal()));
                        break;
                    }
                }
            }
        }
        ((TicketManager) getStateManager()).setCashAwardAndDetails(getMS126CashAwardCardEntity(mTotalAmount), ts47AwardCardDetailEntityList);
        // The header gets mTotalAmount as it is, while the state manager gets it formatted with
        // getPrice.
        String price = NumberUtils.getPrice(mTotalAmount);
        getStateManager().setTotalAmount(price);
        getStateManager().setVisitID(getVisitRecordID());
        getStateManager().setCustomerID(getCustomerID());
        getStateManager().setCustomerName(getCustomerName());
        // Runs only after the header, details and visit and customer fields are set on the state
        // manager.
        StockOperationPresentation.getInstance().temporarySave();
    }

    //计算现金兑奖+现金兑奖+缴款  总计
    private void refreshTotalAmount(AwardCardTypeEntity awardCardTypeEntity) {
        // Does nothing until the view is inflated or when the callback passes null. Otherwise it
        // rebuilds the total from zero over all entries, not just the changed one.
        if ((awardCardTypeEntity != null) && (txvTotalAmount != null)) {
            mTotalAmount = "0.00";
            for (Map.Entry<MS125_AwardCardEntity, List<AwardCardTypeEntity>> entry : mAwardCardEntityAndTypeEntityListMap.entrySet()) {
                List<AwardCardTypeEntity> value = entry.getValue();
                for (AwardCardTypeEntity awardCardTypeEntity3 : value) {
                    // Type 01 award sums are subtracted and type 03 pay totals are added, while
                    // type 02 entries are ignored. Blank values count as "0.00". For example, one
                    // cash entry of "10.00" and one type 03 entry of "25.50" give 0.00 − 10.00 +
                    // 25.50 = "15.50".
                    if ("01".equals(awardCardTypeEntity3.getAwardTypeKey())) {
                        mTotalAmount = MathUtils.subtract(mTotalAmount, TextUtils.isEmptyOrOnlyWhiteSpace(awardCardTypeEntity3.getAwardSum()) ? "0.00" : awardCardTypeEntity3.getAwardSum());//减
                    } else if ("03".equals(awardCardTypeEntity3.getAwardTypeKey())) {
                        mTotalAmount = MathUtils.add(mTotalAmount, TextUtils.isEmptyOrOnlyWhiteSpace(awardCardTypeEntity3.getPaySumTotal()) ? "0.00" : awardCardTypeEntity3.getPaySumTotal());//加
                    }
                }
            }
            txvTotalAmount.setText(NumberUtils.getPrice(mTotalAmount));
        }
    }

    private void restoreState() {
        //恢复总计金额
        mTotalAmount = TextUtils.isEmptyOrOnlyWhiteSpace(getStateManager().getTotalAmount()) ? "0.00" : getStateManager().getTotalAmount();
        List<TS47CashAwardCardDetailEntity> list = ((TicketManager) getStateManager()).getDetailList();
        if (list == null || list.isEmpty()) {//如果list为空，或者没有一个元素
        } else {
            // Saved rows are indexed by card id joined with product id, and the entries below
            // build their lookup key the same way. If two rows have the same key, the later one
            // wins.
            Map<String, TS47CashAwardCardDetailEntity> map = new HashMap<String, TS47CashAwardCardDetailEntity>();
            for (TS47CashAwardCardDetailEntity entity : list) {
                map.put(entity.getAwardCardID() + entity.getProductID(), entity); //根据奖卡ID + 商品ID 存放obj
            }
            //结果map和实体类（MS125_AwardCardEntity）map中的key相对关联的
            for (MS125_AwardCardEntity awardCardEntity : mAwardCardEntityAndTypeEntityListMap.keySet()) {
                //value：AwardCardTypeEntity,表示一级id下面对应的多个二级类
                for (AwardCardTypeEntity awardCardTypeEntity : mAwardCardEntityAndTypeEntityListMap.get(awardCardEntity)) {
                    TS47CashAwardCardDetailEntity detailEntity = map.get(awardCardEntity.getTID() + awardCardTypeEntity.getProductID());
                    // Entries with no saved row keep the values initData gave them.
                    if (detailEntity == null) continue;
                    // Only the count and the pay sum are read back. Award sums are worked out
                    // again from count × card coefficient instead of reading the saved ProductNum
                    // or TotalSum.
                    awardCardTypeEntity.setAwardCount(detailEntity.getAwardCardNum());//奖卡投放数量
                    if (AWARD_TYPE_KEY_02_PRODUCT.equals(awardCardEntity.getAwardTypeKey())) {//赋值奖品投放数量(合计)
                        if (!TextUtils.isEmpty(awardCardEntity.getTID())) {
                            // For type 02 and 03 the quantity is an integer product. A count of 3
                            // with coefficient 2 gives "6". A coefficient that obj2int cannot read
                            // counts as 0.
                            awardCardTypeEntity.setAwardSum(NumberUtils.getInt(Utils.obj2int(detailEntity.getAwardCardNum(), 0) * Utils.obj2int(awardCardEntity.getCoefficient(), 0)));
                        }
                    } else if (AWARD_TYPE_KEY_03_PAYSUM.equals(awardCardEntity.getAwardTypeKey())) {
                        if (!TextUtils.isEmpty(awardCardEntity.getTID())) {
                            awardCardTypeEntity.setAwardSum(NumberUtils.getInt(Utils.obj2int(detailEntity.getAwardCardNum(), 0) * Utils.obj2int(awardCardEntity.getCoefficient(), 0)));//赋值奖品投放数量（合计）
                            awardCardTypeEntity.setPaySumTotal(NumberUtils.getPrice(Utils.obj2BigDecimal(detailEntity.getPaySum(), 0.0)));//缴款金额/计算缴款总额
                        }
                    } else if (AWARD_TYPE_KEY_01_MONEY.equals(awardCardEntity.getAwardTypeKey())) {
                        if (!TextUtils.isEmpty(awardCardEntity.getTID())) {
                            // For cash cards the product uses decimals, so a count of 3 with
                            // coefficient 5.5 gives the price of 16.5.
                            awardCardTypeEntity.setAwardSum(NumberUtils.getPrice(Utils.obj2BigDecimal(detailEntity.getAwardCardNum(), 0.0).multiply(Utils.obj2BigDecimal(awardCardEntity.getCoefficient(), 0.0))));//赋值合计金额
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapter callback that fires when an entry changes. It passes the changed entry, which
     * refreshTotalAmount only checks for null.
     */
    @Override
    public void updateTotalMoney(AwardCardTypeEntity awardCardTypeEntity) {
        refreshTotalAmount(awardCardTypeEntity);
    }

}
