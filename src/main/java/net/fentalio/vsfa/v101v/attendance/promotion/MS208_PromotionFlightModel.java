package net.fentalio.vsfa.v101v.attendance.promotion;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.VSfaApplication;

/**
 * Builds in-memory lists of promotion flights for each customer. init must run first; the three
 * getters throw a RuntimeException before it has run. init groups the customer/MS237 id pairs,
 * translates each MS237 id to an MS208 flight and copies that flight tagged with its MS237 id. It
 * then appends the "rest" flights both to each customer's list and to the default list. Lookups by
 * customer fall back from the customer's list, to the default list, to all flights.
 */
public class MS208_PromotionFlightModel {
    /**
     * Customer id mapped to that customer's flight copies followed by the shared rest flights.
     */
    protected Map<String, List<MS208_PromotionFlightEntity>> mCustomerIdAndPromotionFlightEntityListMap;
    public @NonNull
    Map<String, List<MS208_PromotionFlightEntity>> getCustomerIdAndPromotionFlightEntityListMap(){
        if(mCustomerIdAndPromotionFlightEntityListMap ==null){
            throw new RuntimeException("需要先执行完init函数");
        }
        return mCustomerIdAndPromotionFlightEntityListMap;
    }

    protected List<MS208_PromotionFlightEntity> mDefaultPromotionFlightEntityList;
    public @NonNull
    List<MS208_PromotionFlightEntity> getDefaultPromotionFlightEntityList(){
        if(mDefaultPromotionFlightEntityList ==null){
            throw new RuntimeException("需要先执行完init函数");
        }
        return mDefaultPromotionFlightEntityList;
    }

    public @NonNull
    List<MS208_PromotionFlightEntity> getPromotionFlightEntityListByCustomerId(String customerId){
        List<MS208_PromotionFlightEntity> list = mCustomerIdAndPromotionFlightEntityListMap.get(customerId);
        if(list !=null && list.size()>0){
            return list;
        }
        if(mDefaultPromotionFlightEntityList.size()>0){
            return mDefaultPromotionFlightEntityList;
        }
        return new ArrayList<>(mPromotionFlightIdAndEntityMap.values());
    }

    public @NonNull
    List<KeyValueEntity> getPromotionFlightKeyValueEntityListByCustomerId(String customerId){
        List<KeyValueEntity> resultList = new ArrayList<>();
        for(MS208_PromotionFlightEntity entity: getPromotionFlightEntityListByCustomerId(customerId)){
            resultList.add(new KeyValueEntity(entity.getTID(), entity.getFlightDesc())) ;
        }
        return resultList;
    }

    protected Map<String, MS208_PromotionFlightEntity> mPromotionFlightIdAndEntityMap;
    public @NonNull
    Map<String, MS208_PromotionFlightEntity> getPromotionFlightIdAndEntityMap(){
        if(mPromotionFlightIdAndEntityMap ==null){
            throw new RuntimeException("需要先执行完init函数");
        }
        return mPromotionFlightIdAndEntityMap;
    }

    public void init() {
        // Despite its name, the values collected here are later used as MS237 ids and translated
        // through ms237IdAndMs208IdMap.
        Map<String, List<String>> customerIdAndPromotionFlightIdListMap = new HashMap<>();
        List<KeyValueEntity> list = MS237_AttendanceCMEntity.DAO.getCustomerPromotionFlightList();
        for(KeyValueEntity keyValueEntity : list){
            String customerId = keyValueEntity.getKey();
            String promotionFlightId = keyValueEntity.getValue();
            List<String> flightIdList = customerIdAndPromotionFlightIdListMap.get(customerId);
            if(flightIdList == null){
                flightIdList = new ArrayList<>();
                customerIdAndPromotionFlightIdListMap.put(customerId, flightIdList);
            }
            // Removes repeated pairs: (C1,A), (C1,A), (C1,B) gives C1 → [A, B], in first-seen
            // order.
            if(!flightIdList.contains(promotionFlightId)) {
                flightIdList.add(promotionFlightId);
            }
        }
        List<String> defaultPromotionFlightIdList = MS237_AttendanceCMEntity.DAO.getDefaultMs237IdList();
        Map<String,String> ms237IdAndMs208IdMap = MS237_AttendanceCMEntity.DAO.getMs237IdAndMs208IdMap();
        mPromotionFlightIdAndEntityMap = new MS208_PromotionFlightEntity.DAO(VSfaApplication.getInstance()).getPromotionFlightMap();
        // Rest ids are looked up directly in the MS208 map, with no MS237 translation.
        List<String> restPromotionFlightIdList = MS237_AttendanceCMEntity.DAO.getRestPromotionFlightIdList();

        List<MS208_PromotionFlightEntity> restPromotionFlightEntityList = new ArrayList<>(restPromotionFlightIdList.size());

        for(String restPromotionFlightId : restPromotionFlightIdList){
            MS208_PromotionFlightEntity restPromotionFlightEntity = mPromotionFlightIdAndEntityMap.get(restPromotionFlightId);
            // Skips ids that have no MS208 entity and any entity already in the list, as judged by
            // contains.
            if(restPromotionFlightEntity!=null && !restPromotionFlightEntityList.contains(restPromotionFlightEntity)){
                restPromotionFlightEntityList.add(restPromotionFlightEntity);
            }
        }

        mCustomerIdAndPromotionFlightEntityListMap = new HashMap<>(customerIdAndPromotionFlightIdListMap.size());
        for(Map.Entry<String, List<String>> entry : customerIdAndPromotionFlightIdListMap.entrySet()){
            String customerId = entry.getKey();
            List<String> ms237TidList = entry.getValue();
            List<MS208_PromotionFlightEntity> ms208List = new ArrayList<>(ms237TidList.size());
            for(String ms237Tid: ms237TidList){
                // An MS237 id with no mapping, or whose MS208 flight is missing, resolves to null
                // and is dropped.
                String ms208Tid = ms237IdAndMs208IdMap.get(ms237Tid);
                MS208_PromotionFlightEntity ms208PromotionFlightEntity1 = mPromotionFlightIdAndEntityMap.get(ms208Tid);
                if(ms208PromotionFlightEntity1!=null){
                    // Each MS237 row gets its own copy, so the tag never lands on the shared map
                    // entry. Two MS237 rows that point to the same flight give two entries with
                    // different tags.
                    MS208_PromotionFlightEntity ms208PromotionFlightEntity2 = new MS208_PromotionFlightEntity();
                    ms208PromotionFlightEntity2.setValues(ms208PromotionFlightEntity1.getValues());
                    ms208PromotionFlightEntity2.setMS237_AttendanceCMTid(ms237Tid);
                    ms208List.add(ms208PromotionFlightEntity2);
                }
            }
            // Rest flights are appended untagged, and the same instances are shared across
            // customers. For example, C1 with MS237 X → flight F1 and rest [R] gives [F1 (tag X),
            // R].
            ms208List.addAll(restPromotionFlightEntityList);
            // A customer whose ids all fail to resolve still gets an entry. If the rest list is
            // also empty, that entry is an empty list, and the lookup then falls back to the
            // default list.
            mCustomerIdAndPromotionFlightEntityListMap.put(customerId, ms208List);
        }
        // The default list is built the same way, from the default MS237 ids, and then followed by
        // the same rest flights.
        mDefaultPromotionFlightEntityList = new ArrayList<>(defaultPromotionFlightIdList.size());
        for(String ms237Tid: defaultPromotionFlightIdList){
            String ms208Tid = ms237IdAndMs208IdMap.get(ms237Tid);
            MS208_PromotionFlightEntity ms208PromotionFlightEntity1 = mPromotionFlightIdAndEntityMap.get(ms208Tid);
            if(ms208PromotionFlightEntity1!=null){
                MS208_PromotionFlightEntity ms208PromotionFlightEntity2 = new MS208_PromotionFlightEntity();
                ms208PromotionFlightEntity2.setValues(ms208PromotionFlightEntity1.getValues());
                ms208PromotionFlightEntity2.setMS237_AttendanceCMTid(ms237Tid);
                mDefaultPromotionFlightEntityList.add(ms208PromotionFlightEntity2);
            }
        }
        mDefaultPromotionFlightEntityList.addAll(restPromotionFlightEntityList);
    }
}
