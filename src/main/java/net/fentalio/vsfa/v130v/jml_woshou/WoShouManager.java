/*
 * Gates the WoShou order mode behind lessee configuration, keeps the WSXY rules string for the
 * active work template, and uses those rules to split products between WoShou and normal selection
 * and to check sale and gift quantities. saveMP_WSXY_Rules2StateManager stores a rules string only
 * when the customer has no WoShou bills yet, copies it into each enabled step's TwoModeWithWoShou
 * state manager and broadcasts a per-step action; getTrueStateManager lets callers swap in those
 * managers. Rules are matched to JML135 promotion rows by TID and cached, and the belong keys
 * those promotions configure decide which SKUs and product IDs count as WoShou. Before saving,
 * checkIsOk runs check_isMatchRules to find the valid promotions, and saveAndUpload then writes
 * JML137 and JML138 rows and queues them and the photos for upload.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v001v.common.WorkSuperBaseFragment;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListItemMarkerInfo;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v104v.work.order.OrderAllInOneFragment_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderAllInOneManager_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderVOLFragment_MPU;
import net.fentalio.vsfa.v104v.work.order.OrderVOLManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderBaseManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class WoShouManager{
    /**
     * Single cached state for the most recent work template; getState replaces it whenever a
     * different template ID is asked for, so only one template's rules are held in memory at a
     * time.
     */
    private static InnerState mState;
    /**
     * Key under which InnerState keeps the raw WSXY rules string.
     */
    public static final String KEY_STR_MP_WSXY_RULES = "MP_WSXY_Rules";
    /**
     * Broadcast actions sent by saveMP_WSXY_Rules2StateManager after it copies the rules into a
     * step's state manager: this one for step 06, the next three for steps 27, 04 and 28.
     */
    public static final String ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_ORDER = "WhenOnRequestOnlineFinished4Order";
    public static final String ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_ORDER_ALL_IN_ONE = "WhenOnRequestOnlineFinished4OrderAllInOne";
    public static final String ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_SELL = "WhenOnRequestOnlineFinished4Sell";
    public static final String ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_ORDER_VOL = "WhenOnRequestOnlineFinished4OrderVOL";
    /**
     * Intent extra that carries the belong keys from getCouldSelectProductBelongKeyList;
     * initStartSelectProductActivityIntent sets it only when that list is non-empty.
     */
    public static final String KEY_STR_LST_COULD_SELECT_PRODUCT_BELONG_KEY_LIST = "CouldSelectProductBelongKeyList";
    public static final String ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE = "WoShouOrderMode";//握手模式的标记,通过Fragment的Arguments传递
    public static final String TAG = "WoShouManager";

    /**
     * Broadcasts an action built as "TipOnClick." plus the fragment class's simple name; it only
     * reaches receivers registered through ShowTipOnClick_RegisterEvent with the same class.
     */
    public static void ShowTipOnClick_SendEvent(Class<?> fragmentClass) {
        LocalBroadcastUtils.sendBroadcast(new Intent("TipOnClick."+ fragmentClass.getSimpleName()));
    }

    /**
     * Registers the receiver for the action that ShowTipOnClick_SendEvent sends for the same
     * class; two classes with the same simple name share one action.
     */
    public static void ShowTipOnClick_RegisterEvent(Class<?> fragmentClass,@NonNull BroadcastReceiver broadcastReceiver) {
        LocalBroadcastUtils.registerReceiver(broadcastReceiver,new IntentFilter("TipOnClick."+ fragmentClass.getSimpleName()));
    }

    /**
     * State scoped to one work template, holding only the WSXY rules string under
     * KEY_STR_MP_WSXY_RULES.
     */
    private static class InnerState extends WorkBaseStateManager {
        public InnerState(String virtualDBName) {
            super(virtualDBName, "WoShouState");
        }

        public String getMP_WSXY_Rules(){
            // Returns null when no rules have been saved; callers treat null and blank alike as
            // having no rules.
            return getString(KEY_STR_MP_WSXY_RULES,null);
        }

        public void setMP_WSXY_Rules(String value) {
            putString(KEY_STR_MP_WSXY_RULES, value).apply();
        }
    }

    /**
     * Drops the cached state only when WoShou is enabled and the state belongs to the given
     * template; a different or absent template leaves it untouched.
     */
    public static void clearState(String workTemplateId) {
        if(!isEnable()){
            return;
        }
        if(mState == null){
            return;
        }
        if(mState.getWorkTemplateId().equals(workTemplateId)){
            // The state is cleared before the static reference is released, so the next getState
            // for this template starts from a new InnerState.
            mState.clear();
            mState = null;
        }
    }

    /**
     * Returns the cached state when it belongs to workTemplateId; otherwise builds a new one and
     * caches it, dropping the previous template's object without clearing it.
     */
    private static InnerState getState(String workTemplateId){
        if(mState == null || !mState.getWorkTemplateId().equals(workTemplateId)){
            mState = new InnerState(workTemplateId);
        }
        return mState;
    }

    /**
     * Reads the IsWSXY marker value and defers to the string overload, which falls back to a cache
     * and a server lookup when the marker is blank.
     */
    public static boolean isCanWoShou(CustomerListItemMarkerInfo markerInfo){
        if(!isEnable()){
            return false;
        }
        String isWoShou = markerInfo.getValue("IsWSXY");
        return isCanWoShou(isWoShou,markerInfo.getCustomerID());
    }

    public static boolean isCanWoShou(String isWoShou,String customerID) {
        if(!isEnable()){
            return false;
        }
        // A non-blank flag decides directly: "1" gives true and any other text gives false, with
        // no cache or server lookup.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(isWoShou)) {
            return "1".equals(isWoShou);
        }
        // Cache entries are keyed per customer, for example "isCanWoShou.C1", and
        // isCanWoShou_clearCache removes the same key.
        String key = "isCanWoShou." + customerID;
        Boolean isCanWoShou = (Boolean) WhenFullInitSyncThenAutoClearCache.get(key);
        if(isCanWoShou != null){
            return isCanWoShou;
        }
        // Only IsWSXY == 1 on the fetched info counts; a null result or any other value yields
        // false, which is cached as well.
        WebApi4GetCustomersOtherInfo.ApiResponseDataItem info = WebApi4GetCustomersOtherInfo.getOtherInfo(customerID);
        isCanWoShou = false;
        if (info != null && info.IsWSXY == 1) {
            isCanWoShou = true;
        }
        // The computed answer is stored, and the value handed back by put is returned, so later
        // calls for this customer hit the cache until the entry is removed.
        return WhenFullInitSyncThenAutoClearCache.put(key, isCanWoShou);
    }

    /**
     * Forgets the cached answer for the customer and gives tryGetOtherInfo a callback that sets
     * IsWSXY to 0 on the item it receives. saveAndUpload calls this after writing WoShou bills.
     */
    public static void isCanWoShou_clearCache(String customerID) {
        WhenFullInitSyncThenAutoClearCache.remove("isCanWoShou." + customerID);
        WebApi4GetCustomersOtherInfo.tryGetOtherInfo(customerID, dataItem -> dataItem.IsWSXY=0);
    }

    /**
     * 保存握手规则到状态对象,并通知各已启用握手模式的工作步骤
     * @param workStepManagerActivity 工作步骤管理界面
     * @param value 握手规则
     * @param customerId 客户ID
     * @return 布尔判断是否成功
     */
    public static boolean saveMP_WSXY_Rules2StateManager(WorkStepManagerActivity workStepManagerActivity,String value, String customerId) {
        // Returns false without storing anything when WoShou is off, the rules are blank, or the
        // customer already has WoShou bills; otherwise it returns true, even when none of the four
        // steps is present and enabled.
        if(isEnable()){
            if(isCurrentCustomerEnable(value,customerId,true)){
                // Rules go into the template-wide state first; getCouldSelectProductBelongKeyList
                // later reads them back through the fragment's work template ID.
                getState(workStepManagerActivity.getMS137_WorkTemplateEntity().getTID()).setMP_WSXY_Rules(value);
                // Each step is handled only if the activity has it and its own switch is on. The
                // rules are set on that step's WoShou state manager before the broadcast, so a
                // receiver that reads the manager already sees them.
                if (workStepManagerActivity.isHadWorkStepKey("06") && isWorkStepEnable("06")) {
                    workStepManagerActivity.requireStateManager(VehicleOrderManager_TwoModeWithWoShou.class).setMP_WSXY_Rules(value);
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_ORDER));
                }
                if (workStepManagerActivity.isHadWorkStepKey("28") && isWorkStepEnable("28")) {
                    workStepManagerActivity.requireStateManager(OrderVOLManager_TwoModeWithWoShou.class).setMP_WSXY_Rules(value);
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_ORDER_VOL));
                }
                if (workStepManagerActivity.isHadWorkStepKey("27") && isWorkStepEnable("27")) {
                    workStepManagerActivity.requireStateManager(OrderAllInOneManager_TwoModeWithWoShou.class).setMP_WSXY_Rules(value);
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_ORDER_ALL_IN_ONE));
                }
                if (workStepManagerActivity.isHadWorkStepKey("04") && isWorkStepEnable("04")) {
                    workStepManagerActivity.requireStateManager(SellManager_TwoModeWithWoShou.class).setMP_WSXY_Rules(value);
                    LocalBroadcastUtils.sendBroadcast(new Intent(ACIONT_INTENT_FILTER_WHEN_ON_REQUEST_ONLINE_FINISHED_FOR_SELL));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 获取实际要使用的状态管理类,启用握手模式的工作步骤替换为对应的握手版本
     * @param template 原状态管理类
     * @return 实际使用的状态管理类
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <X extends IStateManager> Class<X> getTrueStateManager(Class<X> template) {
        // With WoShou off, every class comes back unchanged. Otherwise a known base manager is
        // swapped for its WoShou version only when that step's switch is on; for example,
        // OrderAllInOneManager_MPU becomes OrderAllInOneManager_TwoModeWithWoShou when step 27 is
        // enabled.
        if(!isEnable()){
            return template;
        }
        // Classes are compared by exact name, so a subclass of one of the listed managers is
        // returned unchanged.
        String key = template.getName();
        if(key.equals(OrderAllInOneManager_MPU.class.getName()) && isWorkStepEnable("27")){
            return (Class<X>) (Class) OrderAllInOneManager_TwoModeWithWoShou.class;
        }
        if(key.equals(VehicleOrderManager_MPU.class.getName()) && isWorkStepEnable("06")){
            return (Class<X>) (Class) VehicleOrderManager_TwoModeWithWoShou.class;
        }
        if(key.equals(OrderVOLManager_MPU.class.getName()) && isWorkStepEnable("28")){
            return (Class<X>) (Class) OrderVOLManager_TwoModeWithWoShou.class;
        }
        if(key.equals(SellManager_MPU.class.getName()) && isWorkStepEnable("04")){
            return (Class<X>) (Class) SellManager_TwoModeWithWoShou.class;
        }
        return template;
    }

    /**
     * Master switch checked by nearly every method here; reads EnableWoShouOrderMode and passes
     * the BuildConfig.IS_DEV_FOR_JMLMP flag along with the key.
     */
    public static boolean isEnable() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableWoShouOrderMode", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * Reads EnableShowOnlyCanSelectInWoShouTabTips from the main server configuration only, with
     * the same build flag as isEnable; unlike the other switches, it does not require isEnable.
     */
    public static boolean isEnableShowOnlyCanSelectInWoShouTabTips() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowOnlyCanSelectInWoShouTabTips", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * 判断指定工作步骤是否启用握手模式
     * @param workStep 工作步骤
     * @return 布尔匹配是否支持
     */
    public static boolean isWorkStepEnable(String workStep) {
        // The dev build flag is passed only for steps 04, 06, 27 and 28; any other step gets false
        // here.
        boolean bIsDev = BuildConfig.IS_DEV_FOR_JMLMP && ("04".equals(workStep) || "06".equals(workStep) || "28".equals(workStep) || "27".equals(workStep));
        // The per-step key appends the step code, so step 06 reads EnableWoShouOrderMode06; it is
        // consulted only when the master switch is on.
        return isEnable() && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableWoShouOrderMode" + workStep, bIsDev);
    }

    /**
     * Uses the rules held by the fragment's WoShou state manager, with logging off, unlike the
     * call in saveMP_WSXY_Rules2StateManager.
     */
    public static boolean isCurrentCustomerEnable(WorkBaseFragment<? extends IWoShouStateManager> fragment){
        return isCurrentCustomerEnable(fragment.getStateManager().getMP_WSXY_Rules(),fragment.getCustomerID(),false);
    }

    /**
     * 判断当前客户是否可以握手
     * @param manager IWoShouState
     * @param customerID 客户ID
     * @return 布尔匹配是否支持
     */
    public static boolean isCurrentCustomerEnable(IWoShouStateManager manager,String customerID) {
        // Same check as the fragment overload, taking the rules from the given manager with
        // logging off.
        return isCurrentCustomerEnable(manager.getMP_WSXY_Rules(),customerID,false);
    }

    /**
     * Eligibility needs non-blank rules and no WoShou bill already recorded for the customer up to
     * today; requiredServerTest only turns on the logging.
     */
    public static boolean isCurrentCustomerEnable(String mp_wsxy_rules,String customerID,boolean requiredServerTest) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mp_wsxy_rules)){
            if(requiredServerTest){
                LogEx.i(TAG,"没有获取到握手规则,无法握手",customerID);
            }
            return false;
        }
        //本店截至今天已有的握手单据数量
        int unShakeableCount = DBHelper.getIntByArgs("select ((SELECT COUNT(0)\n" +
                "         FROM JML137_WSXY_Bill B\n" +
                "                  INNER JOIN MS31_SaleNote M\n" +
                "                             ON M.IsDelete = 0\n" +
                "                                 AND M.TID = B.BillID\n" +
                "                                 AND date(substr(M.MakerDateTime, 1, 10)) <= date(substr(?2, 1, 10))\n" +
                "         WHERE B.IsDelete = 0\n" +
                "           AND B.BillType = '01'\n" +
                "           AND B.CustomerID = ?1)\n" +
                "    + (SELECT COUNT(0)\n" +
                "       FROM JML137_WSXY_Bill B\n" +
                "                INNER JOIN MS92_DeliveryOrder M\n" +
                "                           ON M.IsDelete = 0\n" +
                "                               AND M.TID = B.BillID\n" +
                "                               AND date(substr(M.MakerDateTime, 1, 10)) <= date(substr(?2, 1, 10))\n" +
                "       WHERE B.IsDelete = 0\n" +
                "         AND B.BillType <> '01'\n" +
                "         AND B.CustomerID = ?1)) AS Count;", new String[]{customerID, VSfaInnerClock.getCurrentDateTime4DB()});
        if(requiredServerTest) {
            LogEx.i(TAG,"在线获取到握手规则",customerID,"本店握手单据数量=",unShakeableCount,"握手规则=", mp_wsxy_rules);
        }
        // Any counted bill blocks WoShou. One live type 01 bill whose sale note was made yesterday
        // gives a count of 1 and false; no bills gives 0 and true.
        return unShakeableCount <= 0;
    }

    /**
     * billID groups the queued upload tasks, while bilLID is the value written into each JML137
     * row's BillID; the two are used separately. The valid promotion list is read from the
     * manager, and check_isMatchRules is what sets it.
     */
    public static void saveAndUpload(Context context, IWoShouStateManager manager, String billID, String customerID, String billType, String bilLID) throws Exception {
        List<PhotoPanelEntity> photoList = manager.getTakedPhotoList();
        JML137_WSXY_BillEntity.DAO JML137_Dao = new JML137_WSXY_BillEntity.DAO(context);
        JML138_WSXY_BillPicEntity.DAO JML138_Dao = new JML138_WSXY_BillPicEntity.DAO(context);
        LogEx.i(TAG, manager.getClass().getSimpleName(), "saveAndUpload","billType=",billType,"billId=",bilLID,"ValidPromotionTidList=", manager.getValidPromotionTidList().size(),
                "takedPhotoList=", photoList == null ? -1 : photoList.size());
        // Writes one JML137 row per valid promotion, each with a fresh UUID. With no valid
        // promotions nothing is written, but the photos are still queued below.
        for (String JML135ID : manager.getValidPromotionTidList()) {
            JML137_WSXY_BillEntity entity = new JML137_WSXY_BillEntity();
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setCustomerID(customerID);
            entity.setBillType(billType);
            entity.setBillID(bilLID);
            entity.setJML135ID(JML135ID);
            JML137_Dao.save(entity);
            SyncTaskManager.createUploadData(billID, "JML137_WSXY_Bill", entity.getTID());
            // Every photo is linked to every promotion row. For example, 2 valid promotions and 3
            // photos give 2 JML137 rows and 6 JML138 rows, numbered "0" to "2" under each.
            if (photoList != null && photoList.size() > 0) {
                for (int i = 0; i < photoList.size(); i++) {
                    PhotoPanelEntity photoPanelEntity = photoList.get(i);
                    JML138_WSXY_BillPicEntity PicEntity = new JML138_WSXY_BillPicEntity();
                    PicEntity.setTID(RandomUtils.getRrandomUUID());
                    PicEntity.setIsDelete("0");
                    PicEntity.setJML137ID(entity.getTID());
                    PicEntity.setPhotoURL(photoPanelEntity.getOriginalPath4save());
                    PicEntity.setSequence(i + "");
                    JML138_Dao.save(PicEntity);
                    SyncTaskManager.createUploadData(billID, "JML138_WSXY_BillPic", PicEntity.getTID());
                }
            }
        }
        // Image files are queued once per photo, outside the promotion loop, so the 3 photos above
        // are uploaded once each rather than twice.
        if(photoList != null && photoList.size() > 0) {
            for (PhotoPanelEntity imgPath : photoList) {
                SyncTaskManager.createUploadImage(billID, imgPath.getOriginalPath4save());
            }
        }

        // Clears the customer's cached eligibility after saving, so isCanWoShou stops returning a
        // value cached before this bill.
        isCanWoShou_clearCache(customerID);
    }

    /**
     * Adds the belong-key list to the intent only when it is non-null and non-empty; the cast
     * holds because the getter builds an ArrayList.
     */
    public static void initStartSelectProductActivityIntent(WorkSuperBaseFragment<?> fragment, Intent intent) {
       List<String> couldSelectProductBelongKeyList = WoShouManager.getCouldSelectProductBelongKeyList(fragment);
        if(couldSelectProductBelongKeyList != null && !couldSelectProductBelongKeyList.isEmpty()){
            intent.putStringArrayListExtra(KEY_STR_LST_COULD_SELECT_PRODUCT_BELONG_KEY_LIST, (ArrayList<String>) couldSelectProductBelongKeyList);
        }
    }

    /**
     * Returns null, not an empty list, when WoShou is off, the fragment was not opened in WoShou
     * mode, the template ID is blank, no rules are stored, no promotion matches, or the matching
     * promotions configure no belong keys. Otherwise it returns the union of all configured belong
     * keys, de-duplicated through a HashSet, so the order is not fixed.
     */
    @Nullable
    public static ArrayList<String> getCouldSelectProductBelongKeyList(WorkSuperBaseFragment<?> fragment) {
        if(!isEnable()){
            return null;
        }
        // Once WoShou is enabled, requireArguments throws when the fragment has no arguments, so
        // arguments must be set even for fragments outside WoShou mode.
        boolean isWorkWithWoShouMode = fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE);
        if(!isWorkWithWoShouMode){
            return null;
        }
        if(TextUtils.isEmptyOrOnlyWhiteSpace(fragment.getWorkTemplateID())){
            return null;
        }
        InnerState state = getState(fragment.getWorkTemplateID());
        String mp_wsxy_rules = state.getMP_WSXY_Rules();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mp_wsxy_rules)){
            return null;
        }
        List<JML135_WSXYPromotionEntity> wsxyPromotionEntityList = getValidList(mp_wsxy_rules);
        if(wsxyPromotionEntityList.isEmpty()){
            return null;
        }
        Set<String> belongKeyList = new HashSet<>();
        for (JML135_WSXYPromotionEntity jml135WsxyPromotionEntity : wsxyPromotionEntityList) {
            belongKeyList.addAll(jml135WsxyPromotionEntity.getConfigedProductBelongKeyList());
        }
        if(belongKeyList.isEmpty()){
            return null;
        }
        return new ArrayList<>(belongKeyList);
    }

    /**
     * Returns an empty list rather than null for blank rules or rules that match no promotion, so
     * callers can call contains on the result directly.
     */
    @NonNull
    private static List<String> getCouldSelectSkuList(String rules, Map<String, ProductSKUEntity> map) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(rules)){
            return new ArrayList<>();
        }
        List<JML135_WSXYPromotionEntity> list = getValidList(rules);
        if(list.isEmpty()){
            return new ArrayList<>();
        }
        return getCouldSelectSkuList(map,list);
    }

    /**
     * Collects the belong keys of all given promotions and keeps each SKU in the map whose belong
     * key is among them, once each, in the map's iteration order. For example, keys {A} with SKUs
     * S1(A), S2(B), S3(A) give [S1, S3].
     */
    public static List<String> getCouldSelectSkuList(Map<String, ProductSKUEntity> map, List<JML135_WSXYPromotionEntity> list) {
        Set<String> belongKeyList = new HashSet<>();
        for (JML135_WSXYPromotionEntity jml135WsxyPromotionEntity : list) {
            belongKeyList.addAll(jml135WsxyPromotionEntity.getConfigedProductBelongKeyList());
        }
        if(belongKeyList.isEmpty()){
            return new ArrayList<>();
        }
        List<String> listSKU = new ArrayList<>();
        for (ProductSKUEntity productSKUEntity : map.values()) {
            String belongKey = productSKUEntity.getProductBelongKey();
            String sku = productSKUEntity.getSKU();
            if(belongKeyList.contains(belongKey) && !listSKU.contains(sku)){
                listSKU.add(sku);
            }
        }
        return listSKU;
    }

    /**
     * Takes belong keys directly and returns the distinct product IDs of every unit of each
     * matching SKU. SKUs with a missing or empty unit list add nothing, and an empty key set
     * returns at once.
     */
    public static List<String> getCouldSelectPIdList(Map<String, ProductSKUEntity> map, Map<String, List<ProductUnitEntity>> productUnitListMap, Set<String> belongKeyList) {
        if(belongKeyList.isEmpty()){
            return new ArrayList<>();
        }
        List<String> listPId = new ArrayList<>();
        for (ProductSKUEntity productSKUEntity : map.values()) {
            if (belongKeyList.contains(productSKUEntity.getProductBelongKey())) {
                List<ProductUnitEntity> productUnitEntityList = productUnitListMap.get(productSKUEntity.getSKU());
                if (productUnitEntityList != null && !productUnitEntityList.isEmpty()) {
                    for (ProductUnitEntity productUnitEntity : productUnitEntityList) {
                        if (!listPId.contains(productUnitEntity.getProductID())) {
                            listPId.add(productUnitEntity.getProductID());
                        }
                    }
                }
            }
        }
        return listPId;
    }

    /**
     * Runs the rule check only when the incoming list is null or empty; a non-empty list is
     * returned as is, with no check. A null list is replaced by a new one, so the caller must use
     * the return value. A photo is demanded only when cropNoPhoto is true and at least one
     * promotion matched.
     */
    public static List<String> checkIsOk(@NonNull IWoShouStateManager stateManager, List<String> errorMsgList,boolean cropNoPhoto) {
        if(errorMsgList == null || errorMsgList.isEmpty()){
            if(errorMsgList == null) errorMsgList = new ArrayList<>();
            Set<String> validPromotionTidList = WoShouManager.check_isMatchRules(stateManager,errorMsgList);
            if(validPromotionTidList != null && !validPromotionTidList.isEmpty() && cropNoPhoto){
                List<PhotoPanelEntity> photoList = stateManager.getTakedPhotoList();
                if(photoList == null || photoList.isEmpty()){
                    errorMsgList.add("请拍摄握手照片");
                }
            }
        }
        return errorMsgList;
    }

    public static Set<String> check_isMatchRules(@NonNull IWoShouStateManager stateManager, @NonNull List<String> errorMsgList) {
        // Returns null when nothing was selected for any rule, and leaves the manager's valid list
        // unchanged; checkIsOk treats null like an empty set.
        List<WoShouNeedSaveData_Rule> needSavedRuleList = stateManager.getNeedSavedRuleList();
        if(needSavedRuleList == null || needSavedRuleList.isEmpty()){
            return null;
        }
        Set<String> validPromotionTidList = new HashSet<>();
        // When this switch is off, count mismatches are only logged and the promotion still counts
        // as valid.
        boolean ischeckCountProportion = isNeedCheckCount();
        for (JML135_WSXYPromotionEntity promotionEntity : getPromotionEntityList(stateManager.getMP_WSXY_Rules())) {
            // Totals are reset before counting because they are stored on the entity objects
            // themselves, which may be the same objects an earlier call received through the cache
            // in getValidList.
            promotionEntity.TotalCountOfSales = 0;
            promotionEntity.TotalCountOfGift = 0;
            check_isMatchRules_getCounts(stateManager,needSavedRuleList, promotionEntity);
            // A promotion with neither sales nor gifts selected is skipped: it raises no error and
            // is not valid.
            if(promotionEntity.TotalCountOfSales == 0 && promotionEntity.TotalCountOfGift == 0){
                continue;
            }
            int salesCount = Utils.obj2int(promotionEntity.getWoShouConfig().SalesObj.TotalCount);
            // Sales below the required total are an error only when the switch is on. For example,
            // a requirement of 10 with 6 selected reports the requirement, the current 6 and the 4
            // still needed.
            if(promotionEntity.TotalCountOfSales < salesCount){
                String errMsg = String.format("“%s”进店数量要求为%d，当前为%d，需增加%d",
                        promotionEntity.getRuleName(),
                        salesCount,
                        promotionEntity.TotalCountOfSales,
                        salesCount - promotionEntity.TotalCountOfSales);
                if(ischeckCountProportion){
                    errorMsgList.add(errMsg);
                    continue;
                }else{
                    LogEx.w(TAG,stateManager.getClass().getSimpleName(),"检查数量比例不合格",errMsg);
                }
            }

            // rate is how many whole multiples of the sales requirement were selected, by integer
            // division; a zero requirement gives 0 instead of dividing by zero. For example, a
            // requirement of 10 with 25 selected gives rate 2.
            int rate = salesCount == 0 ? 0 : promotionEntity.TotalCountOfSales / salesCount;
            int giftRequiredCount = Utils.obj2int(promotionEntity.getWoShouConfig().GiftsObj.TotalCount);
            // Gifts must equal the gift requirement times rate exactly. With a gift requirement of
            // 1 and rate 2, 2 gifts pass, 1 gift is reported as one short and 3 gifts as one too
            // many. With the switch off and sales below the requirement, rate is 0, so any gift
            // count other than 0 is reported.
            int giftCountRequired = giftRequiredCount * rate;
            if(promotionEntity.TotalCountOfGift != giftCountRequired){
                String errMsg;
                // A positive difference means too few gifts, otherwise too many; each message
                // gives the gap as a positive number.
                if((giftCountRequired - promotionEntity.TotalCountOfGift) > 0){
                    errMsg = String.format("“%s”已进店%d,需赠送%d!当前赠送数量为%d，少了%d",
                            promotionEntity.getRuleName(),
                            promotionEntity.TotalCountOfSales,
                            giftCountRequired,
                            promotionEntity.TotalCountOfGift,
                            giftCountRequired - promotionEntity.TotalCountOfGift);
                }else {
                    errMsg = String.format("“%s”已进店%d,可赠送%d!\n当前赠送数量为%d，多了%d",
                            promotionEntity.getRuleName(),
                            promotionEntity.TotalCountOfSales,
                            giftCountRequired,
                            promotionEntity.TotalCountOfGift,
                            promotionEntity.TotalCountOfGift - giftCountRequired);
                }
                if(ischeckCountProportion){
                    errorMsgList.add(errMsg);
                    continue;
                }else{
                    LogEx.w(TAG,stateManager.getClass().getSimpleName(),"检查数量比例不合格",errMsg);
                }
            }

            // Reached only when both checks pass, or when they fail with the switch off.
            validPromotionTidList.add(promotionEntity.getTID());
        }
        LogEx.i(TAG,stateManager.getClass().getSimpleName(),"check_isMatchRules.validPromotionTidList=", JsonUtils.toJson(validPromotionTidList));
        // The set is stored on the manager before it is returned; saveAndUpload reads it later to
        // create one bill per promotion.
        stateManager.setValidPromotionTidList(validPromotionTidList);
        return validPromotionTidList;
    }

    /**
     * Adds up, into the promotion's own totals, the Count of every selected unit in this
     * promotion's rule entries: gift-list entries go to TotalCountOfGift and the rest to
     * TotalCountOfSales. Both kinds are filtered by the promotion's sales belong keys.
     */
    public static void check_isMatchRules_getCounts(@NonNull IWoShouStateManager stateManager,List<WoShouNeedSaveData_Rule> needSavedRuleList, JML135_WSXYPromotionEntity promotionEntity) {
        Set<String> belongKeyList = promotionEntity.getConfigedProductBelongKeyListOfSales();
        for (WoShouNeedSaveData_Rule needSaveData_rule : needSavedRuleList) {
            // Entries for other promotions are ignored; entries are matched to the promotion by
            // TID.
            if (!promotionEntity.getTID().equals(needSaveData_rule.JML135Tid)) {
                continue;
            }
            for (WoShouNeedSaveData_ProductList product : needSaveData_rule.ProductList) {
                for (WoShouNeedSaveData_SkuStatus skuStatus : product.SkuStatusList) {
                    // SKU statuses with no unit chosen are skipped and add nothing to either
                    // total.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(skuStatus.ProductUnitId)) {
                        continue;
                    }
                    ProductUnitEntity productEntity = stateManager.getUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
                    if(productEntity == null){
                        LogEx.w(TAG,"check_isMatchRules_getCounts","居然拿不到SKU对应的产品信息!",promotionEntity.getRuleName(),"belongKeyList.size=",belongKeyList.size(), JsonUtils.toJson(skuStatus));
                        // A selected unit missing from the unit table stops the whole check with
                        // an exception instead of being skipped.
                        throw new NullPointerException("居然拿不到SKU对应的产品信息" + skuStatus.ProductUnitId);
                    }
                    // Units outside the promotion's sales belong keys are logged and left out of
                    // both totals.
                    if(!belongKeyList.contains(productEntity.getProductBelongKey())){
                        LogEx.w(TAG,"check_isMatchRules_getCounts","居然真的出现了,界面存在不属于这个促销规则品类的产品!",promotionEntity.getRuleName(),"belongKeyList.size=",belongKeyList.size(),"pId=",productEntity.getProductID(),productEntity.getProductName(),"BelongKey=",productEntity.getProductBelongKey());
                        continue;
                    }
                    if(product.isGiftList){
                        //礼品
                        promotionEntity.TotalCountOfGift += Utils.obj2int(skuStatus.Count);
                    }else {
                        //销售
                        promotionEntity.TotalCountOfSales += Utils.obj2int(skuStatus.Count);
                    }
                }
            }
        }
    }

    /**
     * Blank rules give a new empty list without touching the cache or the promotion table.
     */
    @NonNull
    public static List<JML135_WSXYPromotionEntity> getPromotionEntityList(String rules) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(rules)){
            return new ArrayList<>();
        }
        return getValidList(rules);
    }

    /**
     * The SKU must be in map; a missing SKU makes skuEntity null, and the next line throws.
     * Returns the promotions whose configured belong keys include that SKU's belong key, in the
     * order getPromotionEntityList gives.
     */
    public static List<JML135_WSXYPromotionEntity> getPromotionEntityListBySku(String rules,Map<String,ProductSKUEntity> map,String sku) {
        ProductSKUEntity skuEntity = map.get(sku);
        //noinspection ConstantConditions
        String belongKey = skuEntity.getProductBelongKey();
        List<JML135_WSXYPromotionEntity> listNew = new ArrayList<>();
        for (JML135_WSXYPromotionEntity promotionEntity : getPromotionEntityList(rules)) {
            if(promotionEntity.getConfigedProductBelongKeyList().contains(belongKey)){
                listNew.add(promotionEntity);
            }
        }
        return listNew;
    }

    /**
     * Builds the promotion list for a rules string from the JML135 rows whose TID appears in it,
     * and caches the list under "ValidJML135List." plus the full string. The cache is checked with
     * containsKey rather than for a null result, so a cached empty list is reused as well.
     */
    @NonNull
    private static List<JML135_WSXYPromotionEntity> getValidList(String rules) {
        String key = "ValidJML135List."+rules;
        if (WhenFullInitSyncThenAutoClearCache.containsKey(key)) {
            //noinspection unchecked
            return (List<JML135_WSXYPromotionEntity>) WhenFullInitSyncThenAutoClearCache.get(key);
        }
        List<JML135_WSXYPromotionEntity> listNew = new ArrayList<>();
        for (JML135_WSXYPromotionEntity promotionEntity : new JML135_WSXYPromotionEntity.DAO(VSfaApplication.getInstance()).getAll()) {
            // Matching is by substring, so any appearance of a TID in the rules string includes
            // that promotion. For example, a string containing T1 and T3, with rows T1, T2 and T3,
            // yields T1 and T3 in the order getAll returns.
            if (!rules.contains(promotionEntity.getTID())) {
                continue;
            }
            listNew.add(promotionEntity);
        }
        return WhenFullInitSyncThenAutoClearCache.put(key, listNew);
    }

    /**
     * Read from the main server configuration only; decides whether check_isMatchRules turns count
     * mismatches into errors.
     */
    private static boolean isNeedCheckCount(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCheckWoShouBigCountWithSmallCount");
    }

    /**
     * Passes f12 through valueOfNoNull, then looks it up in the configured F12-to-belong-key map;
     * returns null when the map has no entry.
     */
    public static String getBelongKeyByF12(String f12) {
        Map<?, ?> map = CM01_LesseeCM.isEnableSelectProductFilterByBuKuPinPai_getF12AndBelongKeyMap();
        return (String) map.get(TextUtils.valueOfNoNull(f12));
    }

    /**
     * Returns the in-stock SKUs that the WoShou rules do not cover, each once, in the order of the
     * stock set; returns null when the fragment is not in WoShou mode. With blank rules the WoShou
     * list is empty, so every in-stock SKU is returned.
     */
    @Nullable
    public static List<String> getCouldSelectSkuList4SellOfNormal(SellFragment_MPU fragment) {
        if(!fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE)){
            return null;
        }
        List<String> skuList = new ArrayList<>();
        // The rules come from SellManager_TwoModeWithWoShou, the manager getTrueStateManager
        // supplies for step 04 when that step is enabled.
        String mp_wsxy_rules = fragment.getStateManager(SellManager_TwoModeWithWoShou.class).getMP_WSXY_Rules();
        Map<String, ProductSKUEntity> mapSkuEntity = new ProductSKUEntity.Dao(fragment.getContext()).getAllSkuAndEntityMap(fragment.getCustomerID(),fragment.getProductCustomerGroupIdDownloaded());
        List<String> couldSelectSkuList = getCouldSelectSkuList(mp_wsxy_rules, mapSkuEntity);
        //所有在库的产品
        Set<String> skuStatusList = StockOperationPresentation_MPU.getInstance().getAllHadStockSkuStatusList();
        for (String skuStatus : skuStatusList) {
            // Stock entries are per SKU status, so one SKU can appear more than once here; the
            // check below keeps it only once.
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            if(!couldSelectSkuList.contains(sku)){
                //不属于握手规则品类的产品
                if(!skuList.contains(sku)){
                    skuList.add(sku);
                }
            }
        }
        return skuList;
    }

    /**
     * Outside WoShou mode the map is returned as is; otherwise a new map is built without the SKUs
     * the WoShou rules cover. A LinkedHashMap input gives a LinkedHashMap result that keeps the
     * caller's order, and any other map gives a HashMap.
     */
    @NonNull
    public static Map<String, ProductSKUEntity> getCouldSelectSkuAndEntityMap4OrderVOLOfNormal(@NonNull OrderVOLFragment_MPU fragment, @NonNull Map<String, ProductSKUEntity> skuAndEntityMap) {
        if(!fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE)){
            return skuAndEntityMap;
        }
        String mp_wsxy_rules = fragment.getStateManager(OrderVOLManager_TwoModeWithWoShou.class).getMP_WSXY_Rules();
        // The WoShou SKU list is computed from all SKUs for this customer and the downloaded
        // customer group, not only from the given map.
        Map<String, ProductSKUEntity> mapSkuEntity = new ProductSKUEntity.Dao(fragment.getContext()).getAllSkuAndEntityMap(fragment.getCustomerID(),fragment.getProductCustomerGroupIdDownloaded());
        List<String> couldSelectSkuList = getCouldSelectSkuList(mp_wsxy_rules, mapSkuEntity);
        Map<String, ProductSKUEntity> skuAndEntityMapNew = skuAndEntityMap instanceof LinkedHashMap ? new LinkedHashMap<>() : new HashMap<>();
        for (Map.Entry<String, ProductSKUEntity> entry : skuAndEntityMap.entrySet()) {
            if (couldSelectSkuList.contains(entry.getKey())) {
                continue;
            }
            skuAndEntityMapNew.put(entry.getKey(), entry.getValue());
        }
        LogEx.i(TAG, "getCouldSelectSkuAndEntityMap4OrderVOLOfNormal", "couldSelectSkuListOfWoShou=", couldSelectSkuList.size(), "过滤前=", skuAndEntityMap.size(), "过滤后=", skuAndEntityMapNew.size());
        return skuAndEntityMapNew;
    }
    /**
     * A null or empty list is returned untouched, as is any list outside WoShou mode. Otherwise
     * WoShou SKUs are expanded to the product IDs of all their units, and those IDs are removed,
     * with duplicates dropped and order kept.
     */
    @Nullable
    public static List<String> getCouldSelectSkuList4OrderAllInOneOfNormal(@NonNull OrderAllInOneFragment_MPU fragment,@Nullable List<String> list) {
        if(list == null || list.isEmpty() || !fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE)){
            return list;
        }
        OrderAllInOneManager_TwoModeWithWoShou stateManager = fragment.getStateManager(OrderAllInOneManager_TwoModeWithWoShou.class);
        String mp_wsxy_rules = stateManager.getMP_WSXY_Rules();
        Map<String, ProductSKUEntity> mapSkuEntity = new ProductSKUEntity.Dao(fragment.getContext()).getAllSkuAndEntityMap(fragment.getCustomerID(),fragment.getProductCustomerGroupIdDownloaded());
        List<String> couldSelectSkuList = getCouldSelectSkuList(mp_wsxy_rules, mapSkuEntity);

        List<String> couldSelectPidListOfWoShou = new ArrayList<>();
        for (String skuOfWoShou : couldSelectSkuList) {
            // Product IDs are per unit, so a WoShou SKU with two units rules out both of their
            // IDs.
            List<ProductUnit> unitList = ProductUnit.getUnitList(skuOfWoShou);
            for (ProductUnit unit : unitList) {
                if(!couldSelectPidListOfWoShou.contains(unit.getProductID())){
                    couldSelectPidListOfWoShou.add(unit.getProductID());
                }
            }
        }
        List<String> listNew = new ArrayList<>();
        for (String pId : list) {
            if (couldSelectPidListOfWoShou.contains(pId)) {
                continue;
            }
            if(listNew.contains(pId)){
                continue;
            }
            listNew.add(pId);
        }
        LogEx.i(TAG, "getCouldSelectSkuList4OrderAllInOneOfNormal",
                "couldSelectSkuListOfWoShou=", couldSelectSkuList.size(),
                "couldSelectPidListOfWoShou=", couldSelectPidListOfWoShou.size(),
                "过滤前=", list.size(), "过滤后=", listNew.size());
        return listNew;
    }

    /**
     * Same filtering as getCouldSelectSkuAndEntityMap4OrderVOLOfNormal, with the rules read from
     * the all-in-one WoShou state manager.
     */
    @NonNull
    public static Map<String, ProductSKUEntity> getCouldSelectSkuAndEntityMap4OrderAllInOneOfNormal(@NonNull OrderAllInOneFragment_MPU fragment, @NonNull Map<String, ProductSKUEntity> skuAndEntityMap) {
        if(!fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE)){
            return skuAndEntityMap;
        }
        String mp_wsxy_rules = fragment.getStateManager(OrderAllInOneManager_TwoModeWithWoShou.class).getMP_WSXY_Rules();
        Map<String, ProductSKUEntity> mapSkuEntity = new ProductSKUEntity.Dao(fragment.getContext()).getAllSkuAndEntityMap(fragment.getCustomerID(),fragment.getProductCustomerGroupIdDownloaded());
        List<String> couldSelectSkuList = getCouldSelectSkuList(mp_wsxy_rules, mapSkuEntity);
        Map<String, ProductSKUEntity> skuAndEntityMapNew = skuAndEntityMap instanceof LinkedHashMap ? new LinkedHashMap<>() : new HashMap<>();
        for (Map.Entry<String, ProductSKUEntity> entry : skuAndEntityMap.entrySet()) {
            if (couldSelectSkuList.contains(entry.getKey())) {
                continue;
            }
            skuAndEntityMapNew.put(entry.getKey(), entry.getValue());
        }
        LogEx.i(TAG, "getCouldSelectSkuAndEntityMap4OrderAllInOneOfNormal", "couldSelectSkuListOfWoShou=", couldSelectSkuList.size(), "过滤前=", skuAndEntityMap.size(), "过滤后=", skuAndEntityMapNew.size());
        return skuAndEntityMapNew;
    }


    /**
     * @param fragment 上下文
     * @param list Pid列表
     * @return Pid列表，已过滤
     * {@link WoShouManager#ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE}模式下过滤掉属于握手规则品类的产品
     */
    @NonNull
    public static List<String> getCouldSelectSkuList4OrderVOLOfNormal(@NonNull OrderVOLFragment_MPU fragment, @NonNull List<String> list) {
        // Works like getCouldSelectSkuList4OrderAllInOneOfNormal, with the rules read from the VOL
        // WoShou manager, but the list is not checked for null or emptiness before use.
        if(!fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE)){
            return list;
        }
        OrderVOLManager_TwoModeWithWoShou stateManager = fragment.getStateManager(OrderVOLManager_TwoModeWithWoShou.class);
        String mp_wsxy_rules = stateManager.getMP_WSXY_Rules();
        Map<String, ProductSKUEntity> mapSkuEntity = new ProductSKUEntity.Dao(fragment.getContext()).getAllSkuAndEntityMap(fragment.getCustomerID(),fragment.getProductCustomerGroupIdDownloaded());
        List<String> couldSelectSkuList = getCouldSelectSkuList(mp_wsxy_rules, mapSkuEntity);
        List<String> couldSelectPidListOfWoShou = new ArrayList<>();
        for (String skuOfWoShou : couldSelectSkuList) {
            List<ProductUnit> unitList = ProductUnit.getUnitList(skuOfWoShou);
            for (ProductUnit unit : unitList) {
                if(!couldSelectPidListOfWoShou.contains(unit.getProductID())){
                    couldSelectPidListOfWoShou.add(unit.getProductID());
                }
            }
        }
        List<String> listNew = new ArrayList<>();
        for (String pId : list) {
            if (couldSelectPidListOfWoShou.contains(pId)) {
                continue;
            }
            if(listNew.contains(pId)){
                continue;
            }
            listNew.add(pId);
        }
        LogEx.i(TAG, "getCouldSelectSkuList4OrderVOLOfNormal",
                "couldSelectSkuListOfWoShou=", couldSelectSkuList.size(),
                "couldSelectPidListOfWoShou=", couldSelectPidListOfWoShou.size(),
                "过滤前=", list.size(), "过滤后=", listNew.size());
        return listNew;
    }

    /**
     * Returns null outside WoShou mode; otherwise returns the SKU keys of map that the WoShou
     * rules do not cover, in the map's key order. The rules always come from
     * VehicleOrderManager_TwoModeWithWoShou, whatever type T the fragment is declared with.
     */
    public static <T extends VehicleOrderBaseManager_MPU> List<String> getCouldSelectSkuList4OrderOfNormal(VehicleOrderBaseFragment_MPU<T> fragment, Map<String, ProductSKUEntity> map) {
        if(!fragment.requireArguments().getBoolean(ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_WOSHOU_MODE)){
            return null;
        }
        String mp_wsxy_rules = fragment.getStateManager(VehicleOrderManager_TwoModeWithWoShou.class).getMP_WSXY_Rules();
        Map<String, ProductSKUEntity> mapSkuEntity = new ProductSKUEntity.Dao(fragment.getContext()).getAllSkuAndEntityMap(fragment.getCustomerID(),fragment.getProductCustomerGroupIdDownloaded());
        List<String> couldSelectSkuList = getCouldSelectSkuList(mp_wsxy_rules, mapSkuEntity);
        List<String> listNew = new ArrayList<>();
        for (String sku : map.keySet()) {
            if (couldSelectSkuList.contains(sku)) {
                continue;
            }
            if(listNew.contains(sku)){
                continue;
            }
            listNew.add(sku);
        }
        return listNew;
    }
}
