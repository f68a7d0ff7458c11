/*
 * Builds the award card step: it loads award cards and the products they can be exchanged for,
 * groups them by award type for an expandable list, and turns the counts entered in the adapter
 * into saved detail rows. onCreateViewEx must run initData before restoreState, because restoring
 * writes saved counts into the rows initData has just built. The adapter receives the two maps
 * this fragment fills, and the rows in them are the ones it edits. mTotalAmount is the running
 * amount shown at the bottom: it is recomputed on each adapter callback and stored again by
 * onSave.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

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
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;

public class TicketFragment extends WorkBaseFragment<TicketManager> implements TicketCardAdapter.UpdateTotalMoenyListener{
    private TicketCardAdapter mAdapter;
    private TextView txvTotalAmount;
    /**
     * Award type key ("01", "02", "03") to the cards of that type. initData removes a key whose
     * list comes out empty instead of clearing the map, so a key is present only while it has
     * cards.
     */
    private final Map<String,List<MS125_AwardCardEntity>> mAwardCardEntityAndEntityMap = new HashMap<>();
    /**
     * Each card to its editable rows: its products for types 02 and 03, or one row with no product
     * for any other type. Insertion order is kept for onSave, refreshTotalAmount and restoreState.
     */
    private final Map<MS125_AwardCardEntity,List<AwardCardTypeEntity>> mAwardCardEntityAndTypeEntityListMap = new LinkedHashMap<>();
    private String mTotalAmount;
    /**
     * Created once per fragment, so every save links its detail rows to the same header ID.
     */
    private final String mCashAwardTID=RandomUtils.getRrandomUUID();
    /**
     * The row map is cleared first, so a rebuild yields fresh rows with no entered counts.
     */
    private void initData() {
        mAwardCardEntityAndTypeEntityListMap.clear();
        //组装 奖励团购并团卡  上层
        MS125_AwardCardEntity.DAO ms125Dao = new MS125_AwardCardEntity.DAO(getActivity());
        Map<String, MS125_AwardCardEntity> ms125List = ms125Dao.getAwardCardIdAndEntityMap();


        //组装 奖励团购并团卡所兑换的商品
        Map<String, List<AwardCardTypeEntity>> allRs59List = new HashMap<>();
        List<RS59_AwardCardProduct> rs59List = new RS59_AwardCardProduct.Dao().getRS59_AwardProductTypeList();
        for(RS59_AwardCardProduct rs59Entity :rs59List){
            //组装 商品详情
            List<AwardCardTypeEntity> rs59OneList = allRs59List.get(rs59Entity.getAwardCardID());
            if (rs59OneList == null) {
                String key = rs59Entity.getAwardCardID();
                rs59OneList = new ArrayList<>();
                allRs59List.put(key, rs59OneList);
            }
            AwardCardTypeEntity awardCardTypeEntity = new AwardCardTypeEntity();
            MS125_AwardCardEntity ms125 = ms125List.get(rs59Entity.getAwardCardID());
            // Only 03 cards pass their pay sum down, and 02 cards only their coefficient. A row
            // whose card is type 01 or is missing from ms125List keeps no type key.
            if (ms125 != null && "03".equals(ms125.getAwardTypeKey())) {
                awardCardTypeEntity.setAwardTypeKey("03");
                awardCardTypeEntity.setPaySum(ms125.getPaySum());
                awardCardTypeEntity.setCoefficient(ms125.getCoefficient());
            }
            if (ms125 != null && "02".equals(ms125.getAwardTypeKey())) {
                awardCardTypeEntity.setAwardTypeKey("02");
                awardCardTypeEntity.setCoefficient(ms125.getCoefficient());
            }

            awardCardTypeEntity.setSKU(rs59Entity.getSKU());
            awardCardTypeEntity.setProductID(rs59Entity.getProductID());
            awardCardTypeEntity.setProductName(rs59Entity.getProductName());
            awardCardTypeEntity.setProductUnit(rs59Entity.getProductUnit());
            awardCardTypeEntity.setAwardCardID(rs59Entity.getAwardCardID());
            rs59OneList.add(awardCardTypeEntity);
        }
        // 组装上下层  1|2|3
        List<MS125_AwardCardEntity> ms125OneList = new ArrayList<>();
        List<MS125_AwardCardEntity> ms125TwoList = new ArrayList<>();
        List<MS125_AwardCardEntity> ms125ThreeList = new ArrayList<>();


        // A card whose key is not 01, 02 or 03 joins no group list but still gets a row below.
        for (MS125_AwardCardEntity ms125 : ms125List.values()) {
            if ("01".equals(ms125.getAwardTypeKey())) {
                ms125OneList.add(ms125);
            }
            if ("02".equals(ms125.getAwardTypeKey())) {
                ms125TwoList.add(ms125);
            }
            if ("03".equals(ms125.getAwardTypeKey())) {
                ms125ThreeList.add(ms125);
            }

            List<AwardCardTypeEntity> rs59OneList = mAwardCardEntityAndTypeEntityListMap.get(ms125);
            if (rs59OneList == null) {
                rs59OneList = new ArrayList<>();
                mAwardCardEntityAndTypeEntityListMap.put(ms125,rs59OneList);
            }
            // The card's TID is the lookup key, so products must carry it as their award card ID.
            // A 02 or 03 card without products keeps an empty list.
            if ("02".equals(ms125.getAwardTypeKey())||"03".equals(ms125.getAwardTypeKey())) {
                List<AwardCardTypeEntity> list = allRs59List.get(ms125.getTID());
                if (list != null && list.size() > 0) {
                    rs59OneList.addAll(list);
                }
            } else {
                // Other types get one product-less row holding only the type key, coefficient and
                // card ID.
                AwardCardTypeEntity awardCardTypeEntity = new AwardCardTypeEntity();
                awardCardTypeEntity.setAwardTypeKey(ms125.getAwardTypeKey());
                awardCardTypeEntity.setCoefficient(ms125.getCoefficient());
                awardCardTypeEntity.setAwardCardID(ms125.getTID());
                rs59OneList.add(awardCardTypeEntity);
            }
        }
        // The group map is never cleared, so without these removals a type that loses all its
        // cards would keep its old list.
        if (!ms125OneList.isEmpty()) {
            mAwardCardEntityAndEntityMap.put("01",ms125OneList);
        }
        else {
            mAwardCardEntityAndEntityMap.remove("01");
        }
        if(!ms125TwoList.isEmpty()){
            mAwardCardEntityAndEntityMap.put("02",ms125TwoList);
        }  else {
            mAwardCardEntityAndEntityMap.remove("02");
        }
        if(!ms125ThreeList.isEmpty()){
            mAwardCardEntityAndEntityMap.put("03",ms125ThreeList);
        }else {
            mAwardCardEntityAndEntityMap.remove("03");
        }

    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_ticked, container, false);
        initData();
        // Must follow initData, and must set mTotalAmount before the text view below shows it.
        restoreState();
        mAdapter = new TicketCardAdapter(getContext(),mAwardCardEntityAndEntityMap);
        mAdapter.setAwardCardEntityAndTypeEntityListMap(mAwardCardEntityAndTypeEntityListMap);
        mAdapter.setOnUpdateTotalMoenyListener(this);
        ExpandableListView expandableListView =  view.findViewById(R.id.expandableListView);
        expandableListView.setAdapter(mAdapter);
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Utils.fixIllegalArgumentExceptionParameterMustBeDescendantOfThisView(getActivity());
                TicketFragment.this.hideSoftKeyboard();
            }
        });
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                TicketFragment.this.hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Opens groups 0 to n-1, where n is the number of type keys present, between zero and
        // three.
        for(int i=0;i<mAwardCardEntityAndEntityMap.size();i++){
            expandableListView.expandGroup(i);
        }

        txvTotalAmount = view.findViewById(R.id.txvTotalAmount);
        txvTotalAmount.setText(mTotalAmount);

        return view;
    }


    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        if(mAdapter!=null){
            mAdapter.refresh();
        }
    }

    @Override
    public void onPageUnSelected() {
        super.onPageUnSelected();
        MakeCollectionsManager makeCollectionsManager = this.getStateManager(MakeCollectionsManager.class);
        makeCollectionsManager.whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

    @Override
    public void onSave() {
        List<TS47_CashAwardCardDetailEntity> list = new ArrayList<>();
        // Rows whose count is empty, not a number or 0 (all read as 0 by obj2int) produce no
        // detail row.
        for(Map.Entry<MS125_AwardCardEntity,List<AwardCardTypeEntity>> entry:mAwardCardEntityAndTypeEntityListMap.entrySet()){
            MS125_AwardCardEntity key = entry.getKey();
            for(AwardCardTypeEntity obj:entry.getValue()){

                if(Utils.obj2int(obj.getAwardCount(), 0)==0){
                    continue;
                }
                TS47_CashAwardCardDetailEntity detailEntity = new TS47_CashAwardCardDetailEntity();
                detailEntity.setTID(RandomUtils.getRrandomUUID());
                detailEntity.setAwardCardNum(obj.getAwardCount());
                detailEntity.setAwardCardID(key.getTID());
                detailEntity.setAwardCardName(key.getAwardCardName());
                detailEntity.setCashAwardCardID(mCashAwardTID);
                detailEntity.setIsDelete("0");
                list.add(detailEntity);
                String key2 =  TextUtils.valueOfNoNull(key.getAwardTypeKey());
                // Type 01 stores the award sum as a money total. Type 02 stores the product and
                // reads the award sum as a quantity. Type 03 does the same as 02 and adds the
                // row's pay total. A key that matches no case keeps only the common fields.
                switch (key2){
                    case "01":
                        detailEntity.setTotalSum(NumberUtils.getPrice(obj.getAwardSum()));
                        break;
                    case "02":
                        detailEntity.setProductID(obj.getProductID());
                        detailEntity.setProductNum(NumberUtils.getInt(obj.getAwardSum()));
                        detailEntity.setProductName(obj.getProductName());
                        detailEntity.setProductUnit(obj.getProductUnit());
                        if(Utils.obj2int(detailEntity.getAwardCardNum(),0) <= 0){
                            list.remove(detailEntity);
                        }
                        break;
                    case "03":
                        detailEntity.setProductID(obj.getProductID());
                        detailEntity.setProductNum(NumberUtils.getInt(obj.getAwardSum()));
                        detailEntity.setProductName(obj.getProductName());
                        detailEntity.setProductUnit(obj.getProductUnit());
                        if(Utils.obj2int(detailEntity.getAwardCardNum(),0) <= 0){
                            list.remove(detailEntity);
                        }
                        detailEntity.setPaySum(NumberUtils.getPrice(obj.getPaySumTotal()));
                        break;
                }
            }
        }

        // The header is built from the customer, the visit, the current total and mCashAwardTID,
        // and is saved with the rows. The total is then stored alone, formatted by getPrice.
        getStateManager().setCashAwardAndDetails(MS126_CashAwardCardEntity.getMS126CashAwardCardEntity(getCustomerID(),getVisitRecordID(),mTotalAmount,mCashAwardTID),list);
        String useAmount = NumberUtils.getPrice(mTotalAmount);
        getStateManager().setTotalAmount(useAmount);
        StockOperationPresentation.getInstance().temporarySave();
    }

    @Override
    public void updateTotalMoney(AwardCardTypeEntity awardCardTypeEntity) {
        refreshTotalAmount(awardCardTypeEntity);
    }
    /**
     * The argument only decides whether to run: the total is rebuilt from every row, and nothing
     * happens before the text view exists.
     */
    private void refreshTotalAmount(AwardCardTypeEntity awardCardTypeEntity){
        if (awardCardTypeEntity == null || txvTotalAmount == null) {
            return;
        }

        mTotalAmount = "0.00";
        // 01 award sums are subtracted and 03 pay totals added, with blanks counting as 0.00. For
        // example, a 01 row of 10.00 and a 03 row of 25.00 give 0.00 - 10.00 + 25.00 = 15.00. 02
        // rows leave the total unchanged.
        for(Map.Entry<MS125_AwardCardEntity,List<AwardCardTypeEntity>> typeEntityList : mAwardCardEntityAndTypeEntityListMap.entrySet()){
            for(AwardCardTypeEntity typeEntity : typeEntityList.getValue()){
                if ("01".equals(typeEntity.getAwardTypeKey())) {
                    String awardSum = TextUtils.isEmptyOrOnlyWhiteSpace(typeEntity.getAwardSum())?"0.00":typeEntity.getAwardSum();
                    mTotalAmount = MathUtils.subtract(mTotalAmount, awardSum);
                } else if ("03".equals(typeEntity.getAwardTypeKey())) {
                    String paySumTotal =TextUtils.isEmptyOrOnlyWhiteSpace(typeEntity.getPaySumTotal())?"0.00":typeEntity.getPaySumTotal();
                    mTotalAmount =  MathUtils.add(mTotalAmount, paySumTotal);
                }
            }
        }

        txvTotalAmount.setText(NumberUtils.getPrice(mTotalAmount));
    }
    private void restoreState() {

        // The saved total is used as it is, not recomputed from the restored rows. A blank value
        // starts at 0.00.
        mTotalAmount =TextUtils.isEmptyOrOnlyWhiteSpace(getStateManager().getTotalAmount())?"0.00": getStateManager().getTotalAmount();
        List<TS47_CashAwardCardDetailEntity> detailList = getStateManager().getDetailList();
        if(detailList == null ||detailList.isEmpty()){
            return;
        }
        Map<String,TS47_CashAwardCardDetailEntity> map = new HashMap<>();
        for(TS47_CashAwardCardDetailEntity detailEntity : detailList){
            // The key is card ID joined with product ID, the same join used for live rows below.
            // Neither side sets a product ID on 01 rows, so their keys line up. If two saved rows
            // share a key, the last one wins.
            map.put(detailEntity.getAwardCardID()+detailEntity.getProductID(),detailEntity);
        }
        for(MS125_AwardCardEntity ms125:mAwardCardEntityAndTypeEntityListMap.keySet()){
            List<AwardCardTypeEntity> entityTypeList = mAwardCardEntityAndTypeEntityListMap.get(ms125);
            if(entityTypeList == null || entityTypeList.isEmpty()){
                continue;
            }
            for(AwardCardTypeEntity cardEntity :entityTypeList){
                TS47_CashAwardCardDetailEntity detailEntity = map.get(ms125.getTID()+cardEntity.getProductID());
                if(detailEntity == null){
                    continue;
                }
                // The award sum is derived from the saved count and the coefficient. For 02 and 03
                // it is a whole number: 3 cards with coefficient 2 give 6. For 01 it is a decimal:
                // 2 at 5.5 give 11.0 before formatting. A card with an empty TID gets its count
                // back and nothing else.
                cardEntity.setAwardCount(detailEntity.getAwardCardNum());
                if ("02".equals(ms125.getAwardTypeKey())&&!TextUtils.isEmpty(ms125.getTID()) ) {
                    cardEntity.setAwardSum(NumberUtils.getInt(Utils.obj2int(detailEntity.getAwardCardNum(), 0) * Utils.obj2int(ms125.getCoefficient(), 0)));
                }  else if ("03".equals(ms125.getAwardTypeKey())&&!TextUtils.isEmpty(ms125.getTID())) {
                    cardEntity.setAwardSum(NumberUtils.getInt(Utils.obj2int(detailEntity.getAwardCardNum(), 0) * Utils.obj2int(ms125.getCoefficient(), 0)));
                    // For 03 the pay total is taken from the saved pay sum, not from the count.
                    cardEntity.setPaySumTotal(NumberUtils.getPrice(Utils.obj2BigDecimal(detailEntity.getPaySum(), 0d)));
                } else if("01".equals(ms125.getAwardTypeKey())&&!TextUtils.isEmpty(ms125.getTID())){
                    cardEntity.setAwardSum(NumberUtils.getPrice(Utils.obj2BigDecimal(detailEntity.getAwardCardNum(),0d).multiply(Utils.obj2BigDecimal(ms125.getCoefficient(),0d))));
                }
            }
        }
    }
}
