package net.fentalio.vsfa.v102v.customer.cpr;

import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.type02.RouteSelectedManager;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersByStateRegion;
import org.json.JSONObject;

public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback, CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {

    //从H5传入的数据中解析出来的程序需要用到的数据
    private String mOtherSysCustomerId;
    private CustomerEntity mOtherSysCustomerEntity;
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;

    private final Map<String,CM11_BasiceDataConfigEntity> mFieldNameAndOldCM11Map = new HashMap<>();

    private float mLastAccuracy = -1;

    private List<CM11_BasiceDataConfigEntity> mCPREntityList;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_05_组织架构;
    private CM11_BasiceDataConfigEntity mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商;
    @Nullable
    private CustomerEntity mCustomerDetail;
    private CM11_BasiceDataConfigEntity mCustomerCPREntityCustomerNameConfig;

    private CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;//图片列表需要特殊的处理

    /**
     * Maps a shop area to the key of the F11 lessee code category whose range it falls in. Each
     * entry's value is reduced to a numeric lower bound. Returns null when no entry can be parsed
     * or no bound is at or below the area.
     */
    private String initData_RestoreFromH5_GTM_getAreaKey(String areaSquare){
        String f11LesseeCodeCategory = CM11_BasiceDataConfigEntity.DAO.getLesseeCodeCategoryByFieldName("F11");
        Map<Double, String> areaSquare2CodeCategorNo = new HashMap<>();
        Set<Double> set = new TreeSet<>();
        for(KeyValueEntity entity : SCM04_LesseeKey.getKeyValueEntityList(f11LesseeCodeCategory)){
            String codeCategorNo = entity.getKey();
            String areaSquareStr = entity.getValue();
            // Digits are split on every run of non-digits. "50-100" gives ["50","100"], and "200"
            // gives ["200"].
            String[] areaSquareStrSplitArray = areaSquareStr.split("[^0-9]+");

            double minAreaSquareNumber;
            if(areaSquareStrSplitArray.length == 0){
                LogEx.w("RestoreFromH5_GTM","无法解析网点面积数值范围",
                        "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                        "areaName=",areaSquareStr,codeCategorNo);
                continue;
            }
            if(areaSquareStrSplitArray.length == 1){
                minAreaSquareNumber = Utils.obj2double(areaSquareStrSplitArray[0]);
                if(areaSquareStr.contains("下")){
                    // This makes a one-number "下" entry sort just below the same plain number.
                    // "50下" becomes 49.999999, so it does not overwrite another entry keyed at 50
                    // in the map.
                    minAreaSquareNumber -= 0.000001;
                }
            }else if(areaSquareStrSplitArray.length == 2) {
                // For two numbers the smaller one is the lower bound: "100-50" and "50-100" both
                // give 50.
                minAreaSquareNumber = Math.min(
                        Utils.obj2double(areaSquareStrSplitArray[0])
                        ,Utils.obj2double(areaSquareStrSplitArray[1]));
            }else{
                LogEx.w("RestoreFromH5_GTM","无法解析网点面积数值范围,超3位了",
                        "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                        "areaName=",areaSquareStr,codeCategorNo);
                continue;
            }
            // Entries with equal bounds collide, and the later entry's category wins.
            areaSquare2CodeCategorNo.put(minAreaSquareNumber,codeCategorNo);
            set.add(minAreaSquareNumber) ;
        }

        double areaSquareNumber = Utils.obj2double(areaSquare);
        // The TreeSet iterates in ascending order, so the first bound the area reaches is
        // returned. With bounds {0, 50} and area 80, this returns the category keyed at 0.
        for(Double minAreaSquareNumber : set){
            if(areaSquareNumber >= minAreaSquareNumber){
                LogEx.i("RestoreFromH5_GTM","命中网点面积=",minAreaSquareNumber,
                        areaSquare2CodeCategorNo.get(minAreaSquareNumber),
                        "h5area",areaSquare,
                        "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                        "areaSoredSet=",set);
                return areaSquare2CodeCategorNo.get(minAreaSquareNumber);
            }
        }

        LogEx.w("RestoreFromH5_GTM","无法命中网点面积",
                "h5area",areaSquare,
                "f11.LesseeCodeCategory=", f11LesseeCodeCategory,
                "areaSoredSet=",set,areaSquare2CodeCategorNo);
        return null;
    }

    /**
     * Returns true only when the "CustomerEntity" extra is non-blank JSON that converts to a
     * CustomerEntity. mOtherSysCustomerId is set even when this returns false. A null bundle or
     * bad JSON is logged and gives false.
     */
    private boolean initData_RestoreFromH5_Normal(Bundle savedInstanceState) {
        try{
            mOtherSysCustomerId = savedInstanceState.getString("OtherSysCustomerId");
            String customerId = savedInstanceState.getString("CustomerEntity");
            LogEx.d("从H5调用了新增客户","OtherSysCustomerId=",mOtherSysCustomerId,"json=",customerId);
            if(TextUtils.isEmptyOrOnlyWhiteSpace(customerId)){
                return false;
            }
            JSONObject jsonObject = new JSONObject(customerId);
            mOtherSysCustomerEntity = JsonUtils.fromJSONObject(jsonObject,CustomerEntity.class);
            return true;
        }catch (Exception ex){
            LogEx.e("CustomerAdd","initData_RestoreFromH5",ex,savedInstanceState);
            return false;
        }
    }

    private void initData_initCPR() {
        {
            // Categories 01, 03 and 04 of an existing customer load category "04" fields. Category
            // 02 loads "01". Any other category keeps the default from isJXS().
            String cateKey;
            if(isJXS()){
                cateKey = "04";
            }else{
                cateKey = "01";
            }
            if(mCustomerDetail!=null){
                if(!"01".equals(mCustomerDetail.getCustormerCategoryKey())
                    && !"03".equals(mCustomerDetail.getCustormerCategoryKey())
                        && !"04".equals(mCustomerDetail.getCustormerCategoryKey())){
                    if("02".equals(mCustomerDetail.getCustormerCategoryKey())) {
                        cateKey = "01";
                    }
                }else{
                    cateKey = "04";
                }
            }

            Map<String,CM11_BasiceDataConfigEntity> safeFieldNameEntityMap = new HashMap<>();
            // The map must hold every field before initEnvironment runs, because relative fields
            // look each other up by field name. That is why the second loop cannot be merged into
            // this one.
            mCPREntityList = new CM11_BasiceDataConfigEntity.DAO(this).getBaseDataConfig(cateKey);
            for (int i = 0,len = mCPREntityList.size(); i < len; i++) {
                CM11_BasiceDataConfigEntity eachCfg = mCPREntityList.get(i);
                if("CustomerName".equals(eachCfg.getFieldName())) {
                    mCustomerCPREntityCustomerNameConfig = eachCfg;
                }
                if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode){
                    initData_initCPR_WhenInAddMode(eachCfg);
                }else{
                    initData_initCPR_WhenInEditMode(eachCfg);
                    // The snapshot is taken after the stored values are applied, so it holds the
                    // customer's values as loaded.
                    mFieldNameAndOldCM11Map.put(eachCfg.getFieldName(),eachCfg.deepCloneOnlyInputedData());
                }
                safeFieldNameEntityMap.put(eachCfg.getFieldName(),eachCfg);
            }
            // Dealer fields are only cleared in the loop. Their default is set here, once every
            // field is known.
            whenHadDownloadedDealerListThenSetDefaultValueOf_11_JXS();
            for (CM11_BasiceDataConfigEntity eachCfg : mCPREntityList) {
                eachCfg.getRelativeFieldConfig().initEnvironment(eachCfg, safeFieldNameEntityMap,this);
                eachCfg.getRelativeFieldConfig().refreshState();
            }

            // The picture list is removed only after relative-field setup, so it still takes part
            // in field relations but is left out of the generic list.
            if(mCustomerCPREntityPicList != null){
                //图片列表单独处理
                mCPREntityList.remove(mCustomerCPREntityPicList);
            }
            if(mCPREntityList.isEmpty()){
                ToastEx.makeTextAndShowShort(getString(R.string.info_NoDynamicConfigurationItems));
            }
        }
    }
    /**
     * Seeds one field for a new customer: a configured default, or a value from login, route or
     * location state.
     */
    private void initData_initCPR_WhenInAddMode(CM11_BasiceDataConfigEntity eachCfg) {
        switch (eachCfg.getCtlTypeKey()){
            case "map": {
                //需要进行定位
                // 显示定位对话框
                showLocationWaitingDialog();
                beginLocation();
            }break;
            case "CusRoute":{
                // The value is cleared first, so with no work template the route stays empty
                // rather than keeping a default.
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//先置空，再匹配所选拜访路线
                MS137_WorkTemplateEntity ms137WorkTemplateEntity = getMS137_WorkTemplateEntity();
                if(ms137WorkTemplateEntity !=null) {
                    eachCfg.setSingleChoiceKeyValueEntity(RouteSelectedManager.getTodaySelectedRouteInfo(ms137WorkTemplateEntity.getTID()));
                }
            }break;
            case "CusRouteSingle":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//先置空，再匹配所选拜访路线
                MS137_WorkTemplateEntity ms137WorkTemplateEntity = getMS137_WorkTemplateEntity();
                if(ms137WorkTemplateEntity !=null) {
                    eachCfg.setSingleChoiceKeyValueEntity(RouteSelectedManager.getTodaySelectedRouteInfo(ms137WorkTemplateEntity.getTID()));
                }
            }break;
            case "CusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//延迟初始化
            }break;
            case "MultiCusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(null,mCustomerAddOrEditMode);//延迟初始化
            }break;
            case "ORG": {
                this.mCprEntityOf_CONTROL_TYPE_05_组织架构 = eachCfg;
                // A new customer defaults to the organisation of the last logged-in user.
                eachCfg.setSingleChoiceKeyValueEntity(new KeyValueEntity(
                        VSfaConfig.getLastLoginEntity().getOrgID(),
                        VSfaConfig.getLastLoginEntity().getOrgName4Display()));
            }break;
            case "pic":{
                // Only the CustormerImage picture field is tracked. Other picture fields get no
                // default value.
                if(eachCfg.getFieldName().equals("CustormerImage")){
                    this.mCustomerCPREntityPicList = eachCfg;
                }
            }break;
            default: {
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(eachCfg.getDefValue(), mCustomerAddOrEditMode);
            }
        }
    }

    /**
     * Fills one field from mCustomerDetail, which must be non-null here because it is dereferenced
     * first.
     */
    private void initData_initCPR_WhenInEditMode(CM11_BasiceDataConfigEntity eachCfg) {
        String columnValue = mCustomerDetail.getValue(eachCfg.getFieldName());
        switch (eachCfg.getCtlTypeKey()) {
            case "map": {
                // Stored as "LNG,LAT", and only when both parts are non-blank. An unparsable
                // accuracy becomes -1.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerDetail.getLNG()) && !TextUtils.isEmptyOrOnlyWhiteSpace(mCustomerDetail.getLAT())){
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getLNG() + "," + mCustomerDetail.getLAT(),mCustomerAddOrEditMode);
                }
                mLastAccuracy = Utils.obj2float(mCustomerDetail.getAccuracy(),-1F);
            }break;
            case "CusRoute":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getTID(),mCustomerAddOrEditMode);
            }break;
            case "CusRouteSingle":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(mCustomerDetail.getTID(),mCustomerAddOrEditMode);
            }break;
            case "CusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                List<String> customerNameHashList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id,new Object[]{mCustomerDetail.getTID()}));
                StringBuilder customerNameHash = new StringBuilder();
                for (String s: customerNameHashList) {
                    customerNameHash.append(s).append(",");
                }
                if (TextUtils.isEmpty(customerNameHash.toString())) {
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue("",mCustomerAddOrEditMode);
                } else {
                    // Strips the trailing comma: ["a","b"] is built as "a,b," and stored as "a,b".
                    // No dealers gives "".
                    final String customerNameHashString = customerNameHash.toString().subSequence(0, customerNameHash.toString().lastIndexOf(",")).toString();
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue(customerNameHashString,mCustomerAddOrEditMode);
                }
                initData_initCPR_WhenInEditMode_isZhiYingAndNoNeedSelectDealer(eachCfg);
            }break;
            case "MultiCusJXS":{
                this.mCprEntityOf_CONTROL_TYPE_11_CUSTOMER_经销商 = eachCfg;
                List<String> customerNameHashList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_dealer_by_customer_id,new Object[]{mCustomerDetail.getTID()}));
                StringBuilder customerNameHash = new StringBuilder();
                for (String s: customerNameHashList) {
                    customerNameHash.append(s).append(",");
                }
                if (TextUtils.isEmpty(customerNameHash.toString())) {
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue("",mCustomerAddOrEditMode);
                } else {
                    final String customerNameHashString = customerNameHash.toString().subSequence(0, customerNameHash.toString().lastIndexOf(",")).toString();
                    eachCfg.setHadInputOrAddOrRemoveChoiceValue(customerNameHashString,mCustomerAddOrEditMode);
                }
                initData_initCPR_WhenInEditMode_isZhiYingAndNoNeedSelectDealer(eachCfg);
            }break;
            case "ORG":{
                this.mCprEntityOf_CONTROL_TYPE_05_组织架构 = eachCfg;
                Map<String,String> orgIdName = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_orgname_by_id,new Object[]{mCustomerDetail.getTID()}));
                if(orgIdName.keySet().isEmpty()){
                    eachCfg.setSingleChoiceKeyValueEntity(null);
                }else{
                    // Only the first returned organisation is used.
                    for (String orgId: orgIdName.keySet()) {
                        eachCfg.setSingleChoiceKeyValueEntity(orgId,orgIdName.get(orgId));
                        break;
                    }
                }
            }break;
            case "pic":{
                if(eachCfg.getFieldName().equals("CustormerImage")){
                    this.mCustomerCPREntityPicList = eachCfg;
                    // This break leaves the picture list without a column value. Its photos are
                    // handled apart from the generic fields.
                    break;
                }
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
            }break;
            case "CusJYZZ": {
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
                // Replaces any photos already held with the stored licence photos of this
                // customer.
                eachCfg.getHadTakedPhotos().clear();
                eachCfg.getHadTakedPhotos().addAll(TS354_CustomerBusinessLicensePicEntity.DAO.getPhotoList(mCustomerDetail.getTID()));
                break;
            }
            case "XZQY":{
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
                // Dealers for the region are fetched online only when dealer type "02" may be
                // selected.
                if(getCouldSelectDealerTypeList().contains("02")) {
                    WebApi4GetDealersByStateRegion.refreshOnlineWithDialog(mContext, eachCfg.getHadInputValue());
                }
            }break;
            default: {
                eachCfg.setHadInputOrAddOrRemoveChoiceValue(columnValue,mCustomerAddOrEditMode);
            }
        }
    }

    /**
     * Makes a dealer field optional only when the server flag is on, the screen is in edit mode,
     * and the customer's nature type is "01". Otherwise the field's required setting is left
     * unchanged.
     */
    private void initData_initCPR_WhenInEditMode_isZhiYingAndNoNeedSelectDealer(CM11_BasiceDataConfigEntity eachCfg) {
        if("CusJXS".equals(eachCfg.getCtlTypeKey()) ||
                "MultiCusJXS".equals(eachCfg.getCtlTypeKey())){
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCusEditWhenZhiYingAndNoNeedSelectDear")){
                if(mCustomerAddOrEditMode == CustomerAddOrEditMode.EditMode
                        && mCustomerDetail != null
                        && "01".equals(mCustomerDetail.getCustomerNatureType())){
                    eachCfg.setIsRequiredFill("0");
                }
            }
        }
    }
}
