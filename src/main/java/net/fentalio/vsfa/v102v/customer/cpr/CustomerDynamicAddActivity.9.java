package net.fentalio.vsfa.v102v.customer.cpr;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.RS125_Block_CusEntity;
import net.fentalio.vsfa.v102v.customer.RS14_Route_Customer_Entity;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager;

public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback,CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener {
    private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
    @Nullable private CustomerEntity mCustomerDetail;
    private final String mNewCustomerTid = RandomUtils.getRrandomUUID();
    private String mNewCustomerNumber;
    private String mOtherSysCustomerId;
    private ProgressDialog mWaitingDialog;

    /**
     * 客户照片对应的配置项
     * */
    private  CM11_BasiceDataConfigEntity mCustomerCPREntityPicList;

    /**
     * 要保存的照片信息
     * */
    private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();

    private GridViewPicListAdapter mAdapterPicList;

    /**
     * 保存客户与组织的关联关系(没有则新建,有则修改组织)
     * @param opTid
     * @param cusId
     */
    private void saveCustomerOrgWhenOnEdit(String opTid,String cusId,String orgId,String ownerId){
        String cusUserOrgRelationId = TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_get_customer_org_by_customer_id_v201126,new String[]{cusId,ownerId}));
        // With no existing relation for this customer and owner, a row is inserted under a fresh
        // id. Otherwise the org is updated in place. Either way the same relation id is queued for
        // upload.
        boolean isNewModel = TextUtils.isEmpty(cusUserOrgRelationId);
        if(isNewModel){
            cusUserOrgRelationId = RandomUtils.getRrandomUUID();
            DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs, TextUtils.valueOfNoNull(cusUserOrgRelationId), TextUtils.valueOfNoNull(cusId), TextUtils.valueOfNoNull(orgId), TextUtils.valueOfNoNull(ownerId));
        }else{
            DBHelper.execSQL(R.string.sql_update_RS08_OrgID,orgId,cusId,ownerId);
        }
        SyncTaskManager.createUploadData(opTid, "RS08_Org_Customer", cusUserOrgRelationId);
    }

    /**
     * 客户详情页面保存数据创建关联用户
     * @param opTid
     * @param cusId
     */
    private void saveCustomer_User(String opTid,String cusId){
        // Each call inserts a new RS07 row linking the customer to the last logged-in account.
        String RS07Tid = RandomUtils.getRrandomUUID();
        //将当前新增的客户关联到所属用户 RS07_Customer_User
        DBHelper.execSQL(R.string.sql_InsertDefaultCustomerAccountRs, RS07Tid, cusId, VSfaConfig.getLastLoginEntity().getAccountID());
        //创建要上传的数据项
        SyncTaskManager.createUploadData(opTid, "RS07_Customer_User", RS07Tid);
    }

    /**
     * 保存客户线路关系
     * @param opTid 本次操作ID
     * @param cusId 客户id
     * @param configEntity 线路多选控件配置
     * @param customerEntity 客户信息
     * @throws Exception
     */
    private void saveRouteCustomer(String opTid,String cusId,CM11_BasiceDataConfigEntity configEntity,CustomerEntity customerEntity)throws Exception{
        List<KeyValueEntity> srcRouteList = configEntity.convertCategoryListString2KeyValue();
        // With no selectable routes, the method returns before any removal as well, so existing
        // route links are left untouched.
        if(srcRouteList.isEmpty()){
            LogEx.w("新增客户保存客户线路关系", "没有可选择的路线,所以不做任何新增或者修改动作");
            return;
        }
        /**
         * 获取客户之前所拥有的线路
         */
        List<String> oldRouteTidList = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_routeName_by_id,new Object[]{cusId}));
        /**
         * 新选择的线路
         */
        List<KeyValueEntity> newRouteTidList = configEntity.getMultiChoiceKeyValueEntity();

        /**
         * 原有集中有、新集中没有的线路:删除客户关系
         * 新集中有、原有集中没有的线路:新增客户关系
         */
        List<String> newRouteTidIdList = new ArrayList<String>();
        RS14_Route_Customer_Entity.Dao dao = new RS14_Route_Customer_Entity.Dao(this);
        //先将新路线id的key值拿出来
        for(KeyValueEntity keyValueEntity : newRouteTidList){
            newRouteTidIdList.add(keyValueEntity.getKey());
        }
        // Routes in the old set but missing from the new selection are removed. Lookups use
        // List.contains, which is linear in the selection size.
        List<String> differentRouteTidIdList = new ArrayList<String>();
        for(String routeTid : oldRouteTidList){
             if(!newRouteTidIdList.contains(routeTid)){
                 differentRouteTidIdList.add(routeTid);
             }
        }
        //从原有的客户路线关系中将当前的路线id删除,并记录操作日志
        for(String routeTid : differentRouteTidIdList){
            List<RS14_Route_Customer_Entity> saveRS14EntityList = dao.getRS14ByRouteIDAndCustomerID(routeTid,cusId);
            for(RS14_Route_Customer_Entity entity : saveRS14EntityList){
                // The row is soft-deleted by setting IsDelete. The log records the previous state
                // as IsDelete=0.
                entity.setIsDelete("1");
                MS260_OptLogEntity.saveEditLogAndUpload(
                        opTid, "RouteCus", routeTid,
                        MS20_Route_Entity.Dao.getRouteName(routeTid),
                        String.format("RS14.TID=%s;IsDelete=0;", entity.getTID()),
                        "IsDelete=1",
                        String.format("%s:%s“%s”", getString(R.string.log_edit_at_android), getString(R.string.log_remove_route_cus), customerEntity.getCustomerName()));
            }
            dao.save(saveRS14EntityList);
            //创建要上传的数据项
            SyncTaskManager.createUploadData(opTid, "RS14_Route_Customer", "TID", saveRS14EntityList);
            //重新设置路线中客户的顺序号
            List<RS14_Route_Customer_Entity> changeSetRoutesCustomersList = dao.getRS14List(routeTid);
            // Orders are rewritten as 1..n in the order the rows are returned. Example: three rows
            // become "1", "2" and "3".
            int count = 0;
            for(RS14_Route_Customer_Entity entity : changeSetRoutesCustomersList){
                entity.setOrder(++count + "");
            }
            dao.save(changeSetRoutesCustomersList);
            SyncTaskManager.createUploadData(opTid,"RS14_Route_Customer","TID",changeSetRoutesCustomersList);
        }

        //求路线id差集，newRouteTidIdList(新保存的) oldRouteTidList(原有的)
        //新增的路线要做操作日志和初始化保存至路线客户表中
        List<String> sameExistedRoutesList = new ArrayList<String>();
        // Only routes in the new selection and absent before get a new RS14 row. Routes present in
        // both are left as they are.
        for(String newSaveRouteTid : newRouteTidIdList){
            if(!oldRouteTidList.contains(newSaveRouteTid)){
                sameExistedRoutesList.add(newSaveRouteTid);
            }
        }
        //需要补建客户关系的片区ID
        HashSet<String> needChannelIdSetName = new HashSet<>();
        for(String routeTid : sameExistedRoutesList){
            // Blank route ids from the selection are ignored.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(routeTid)){
                continue;
            }
            // 开始保存路线客户新的关系数据
            RS14_Route_Customer_Entity newRelation = saveRouteCustomer_addCustomerToSelectRoute(routeTid,cusId);

            MS260_OptLogEntity.saveEditLogAndUpload(opTid, "RouteCus",
                    routeTid,
                    MS20_Route_Entity.Dao.getRouteName(routeTid),
                    null,
                    "RS14.TID="+newRelation.getTID(),
                    String.format("%s“%s”", getString(R.string.log_create_at_android), customerEntity.getCustomerName()));

            List<RS14_Route_Customer_Entity> newSelectCusRouteList = dao.getRS14List(routeTid);
            //第一条可选路线按可插入的位置放入，其他路线追加到末尾
            if(!srcRouteList.get(0).getKey().equals(routeTid)){
                newSelectCusRouteList.add(newRelation);
            }else{
                //查看是否还可插入列表中
                String postionStr = saveRouteCustomer_getCountNow(routeTid);
                //还可插入的位置
                int countAddPosition = Utils.obj2int(postionStr,0);
                //判断是否还可以当前位置放入
                if(countAddPosition > newSelectCusRouteList.size()){
                    newSelectCusRouteList.add(newRelation);
                }else{
                    newSelectCusRouteList.add(countAddPosition,newRelation);
                }
            }

            //新的路线添加进去后需要对当前需要保存的客户列表重新排序
            int count = 0;
            for(RS14_Route_Customer_Entity entity : newSelectCusRouteList){
                entity.setOrder(++count +"");
            }
            //重新保存一下rs14数据
            dao.save(newSelectCusRouteList);
            //创建要上传的数据项
            SyncTaskManager.createUploadData(opTid, "RS14_Route_Customer",
                    "TID", newSelectCusRouteList);

            //查询路线所属片区中尚未关联此客户的片区ID
            String channelId = DBHelper.getStringByArgs("select R.BlockID\n" +
                            "from MS20_Route R\n" +
                            "         LEFT JOIN RS125_Block_Cus B\n" +
                            "                   ON B.IsDelete = 0\n" +
                            "                       AND B.BlockID = R.BlockID\n" +
                            "                       AND B.CustomerID = ?1\n" +
                            "where R.IsDelete = 0  AND R.TID = ?2\n" +
                            "  AND B.TID IS NULL\n" +
                            "LIMIT 1",
                    new String[]{cusId, routeTid});
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(channelId)){
                needChannelIdSetName.add(channelId);
            }
        }
        //保存片区客户关系
        for(String channelId : needChannelIdSetName){
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(channelId)){
                RS125_Block_CusEntity newAddBlockCusEntity = new RS125_Block_CusEntity();
                newAddBlockCusEntity.setTID(RandomUtils.getRrandomUUID());
                //设置未删除状态
                newAddBlockCusEntity.setIsDelete("0");
                //设置片区id
                newAddBlockCusEntity.setBlockID(channelId);
                //设置客户id
                newAddBlockCusEntity.setCustomerID(cusId);
                new RS125_Block_CusEntity.DAO(this).save(newAddBlockCusEntity);
                //保存上传的数据
                SyncTaskManager.createUploadData(opTid, "RS125_Block_Cus",newAddBlockCusEntity.getTID());
                MS260_OptLogEntity.saveEditLogAndUpload(opTid, "BlockCus",
                        channelId, null, null,"RS125.TID="+newAddBlockCusEntity.getTID(),
                        String.format("%s“%s”", getString(R.string.log_create_at_android), customerEntity.getCustomerName()));
            }
        }
    }

    private RS14_Route_Customer_Entity saveRouteCustomer_addCustomerToSelectRoute(String routeTid,String cusId)
    {
        RS14_Route_Customer_Entity newRelation = new RS14_Route_Customer_Entity();
        newRelation.setTID(RandomUtils.getRrandomUUID());
        newRelation.setIsDelete("0");
        newRelation.setRouteID(routeTid);
        newRelation.setCustomerID(cusId);
        return newRelation;
    }
    private String saveRouteCustomer_getCountNow(String selectRouteTid)
    {
        // If the route is in the current route list, the position query also depends on the
        // current time and the logged-in account. Otherwise only the route id is used.
        for(MS20_Route_Entity entity : new MS20_Route_Entity.Dao(this).getRouteList())
        {
            if(entity.getTID().equals(selectRouteTid))
            {
                return DBHelper.getScalar(R.string.getNewCustomerOrder, VSfaInnerClock.getCurrentDateTime4DB(), VSfaConfig.getLastLoginEntity().getAccountID(),selectRouteTid);
            }
        }
        return DBHelper.getScalar(R.string.getNewCustomerOrderByRouteTID,selectRouteTid);
    }

    /**
     * 非访销模式下为客户创建仓库并关联
     * @param opTid
     * @param cusId
     * @param featureId 仓库名称
     */
    private void saveWareHouseEntity(String opTid,String cusId,String featureId){
        // In FangXiao mode no warehouse or RS53 link is created.
        if(VSfaConfig.isTheFangXiaoMode()){
            //访销不需要做仓库操作
            return;
        }
        MS10_WareHouseEntity initWarEntity = new  MS10_WareHouseEntity();
        initWarEntity.setTID(RandomUtils.getRrandomUUID());
        // The warehouse name is taken from the featureId argument.
        initWarEntity.setWarehouseName(featureId);
        initWarEntity.setIsDelete("0");
        initWarEntity.setIsEnabled("1");
        initWarEntity.setIsVehicle("2");
        // Field F11 of the warehouse carries the customer id.
        initWarEntity.setValue("F11",cusId);

        MS10_WareHouseEntity.Dao warDao = new MS10_WareHouseEntity.Dao(this);
        warDao.save(initWarEntity);
        SyncTaskManager.createUploadData(opTid, "MS10_Warehouse", initWarEntity.getTID());

        //保存客户仓库关系RS53
        String rs53tid = RandomUtils.getRrandomUUID();
        // The RS53 row links the customer to the warehouse just saved. Both rows are queued for
        // upload under their own TIDs.
        DBHelper.execSQL(R.string.sql_insert_rs53_customer_warehouse, rs53tid, cusId, initWarEntity.getTID());
        SyncTaskManager.createUploadData(opTid, "RS53_CustomerWarehouse", rs53tid);
    }

    /**
     * 获取当前的客户实体进行保存以及其他操作
     * @return 当前的客户实体
     */
    private CustomerEntity save_getCustomerEntity()
    {
    // 新建时
        if (mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
        {
            CustomerEntity entity = new CustomerEntity();
            // mNewCustomerTid is fixed once per activity instance, so repeated saves in add mode
            // reuse the same TID.
            entity.setTID(mNewCustomerTid);
            entity.setCustomerNumber(mNewCustomerNumber);
            entity.setIsDelete("0");
            entity.setIsEnabled("1");
            // Platform "4" is used only when the other-system feature is enabled and an
            // other-system customer id is present. Every other case uses "1".
            if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM()
                    && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mOtherSysCustomerId)) {
                entity.setCreatePlatform("4");
            } else {
                entity.setCreatePlatform("1");
            }
            entity.setIsUpload("0");
            // isJXS() chooses both the category key here and, below, whether the status comes from
            // the lessee config or is "01".
            entity.setCustormerCategoryKey(isJXS() ? "01":"02");

            String newStatusKey = "01";
            entity.setAddDate(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setStatusKey(!isJXS() ? CM01_LesseeCM.getNewCustomerStatusKey() :newStatusKey);
            entity.setAddAcountID(VSfaConfig.getLastLoginEntity().getAccountID());
            entity.setAddPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setAddPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setCustomerAddDate(VSfaInnerClock.getCurrentDateTime4DB());

            return entity;
        }else{
            // 只有状态为 '03' 的客户再次保存时才重新启用并恢复为新客户状态
            if ("03".equals(mCustomerDetail.getStatusKey()))
            {
                mCustomerDetail.setIsEnabled("1");
                mCustomerDetail.setStatusKey(!isJXS() ? CM01_LesseeCM.getNewCustomerStatusKey() :"01");
            }
            return mCustomerDetail;
        }
    }

    private void showLocationWaitingDialog(){
        // The waiting dialog appears only when adding a customer with door-photo comparison
        // enabled.
        if(mCustomerAddOrEditMode==CustomerAddOrEditMode.AddMode && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
            mWaitingDialog = new ProgressDialog(mContext);
            mWaitingDialog.setMessage(TextUtils.getString(R.string.info_InTheLocation));
            // Cancelling does not close the screen directly. The user chooses between restarting
            // location and abandoning the add with RESULT_CANCELED.
            mWaitingDialog.setCancelable(true);
            mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogEx.i("用户想取消定位");
                    MessageUtils.showQuestionMessageBox(mContext, getString(R.string.info_ensure_cancel_locate), getString(R.string.info_need_continue_locate),
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    LogEx.i("用户选择继续等待定位");
                                    beginLocation();
                                }
                            },
                            getString(R.string.info_cancel_add_new_cus),
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    LogEx.i("用户选择放弃新增门店");
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                    );
                }
            });
            MessageUtils.showDialogSafely(mWaitingDialog);
        }
    }

    private void takePhotoNow(){
        PhotoPanelArgs args;
        //新增时，门头照延迟获取，此分支中还没有正式的CustomerID
        if(mCustomerAddOrEditMode==CustomerAddOrEditMode.AddMode && CustomerDoorPhotosCompareWithNearbyManager.isEnabled()) {
            //这个逻辑中，此界面只用来获取照片路径了，不负责具体的图片加水印
            args = new PhotoPanelArgs();
            // No watermark is applied here, because the customer has no saved id yet in this
            // branch.
            args.mIsNeedAddWaterMark = false;
        }else {
            //带水印的拍照参数
            args = getPhotoPanelArgsOfWatermark();
        }
        // When no photo arguments are available, the camera is not opened.
        if(args == null){
            return;
        }
        //还没有照片时给出提示
        if(mPicList.isEmpty() || TextUtils.isEmptyOrOnlyWhiteSpace(mPicList.get(0).getPhotoURL())){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1537));
        }
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        //还可拍的数量=客户新增最大拍照数量-已有照片数量(列表最后一项是空位)
        args.MaxPhotoTakeCount = CM01_LesseeCM.getCustomerAddMaxTakePhotoCount() - mPicList.size() + 1;
        args.StartMode = 1;                                  //启动相机
        //写入的文件夹名称
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("CustomerMT")).getParentFile().getAbsolutePath();
        PhotoPanelActivity.openPhotoPanel(this,args,new AvoidOnActivityResultListener(){
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Results are dropped when the photo config or the adapter is not set.
                if(mCustomerCPREntityPicList==null||mAdapterPicList==null){
                    return;
                }
                switch (resultCode) {
                    case RESULT_OK:
                        final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                        final List<PhotoPanelEntity> photoList = photoPanelArgs.PhotoList;

                        if(photoList == null || photoList.isEmpty()){
                            return;
                        }
                        for (PhotoPanelEntity photoPanelEntity : photoPanelArgs.PhotoList) {
                            TS25_CustomerPicEntity csPhoto = new TS25_CustomerPicEntity();
                            csPhoto.setPhotoURL(photoPanelEntity.getOriginalPath4save());
                            //倒数第二个的位置,最后一个是空照片
                            mPicList.add(mPicList.size()-1,csPhoto);
                        }
                        // Only an exact match with the limit drops the empty slot. After that the
                        // list holds only real photos, and the slot-based arithmetic above no
                        // longer has a trailing blank to account for.
                        if(mPicList.size() - 1 == CM01_LesseeCM.getCustomerAddMaxTakePhotoCount()){
                            //达到最大拍照数量，则去掉最后一张空照片
                            mPicList.remove(mPicList.size()-1);
                        }
                        List<PhotoPanelEntity> photoPanelEntities = new ArrayList<>();
                        for(TS25_CustomerPicEntity csPhoto : mPicList){
                            if(TextUtils.isEmpty(csPhoto.getPhotoURL())) {
                                continue;
                            }
                            PhotoPanelEntity temp = new PhotoPanelEntity();
                            temp.setOriginalPath(csPhoto.getPhotoURL());
                            photoPanelEntities.add(temp);
                        }
                        // Entries without a URL, such as the empty slot, are skipped. When any
                        // real photo remains, the config's photo list is replaced with the current
                        // photos in list order, so photos are not added twice.
                        if(photoPanelEntities.size()>0){
                            mCustomerCPREntityPicList.getHadTakedPhotos().clear();
                        }
                        mCustomerCPREntityPicList.getHadTakedPhotos().addAll(photoPanelEntities);
                        mAdapterPicList.refresh();

                        // The online door-photo check runs only after the list and adapter reflect
                        // the new photos.
                        checkCustomerDoorPhotoIsOkOnline();
                        break;
                }
            }
        });
    }
}
