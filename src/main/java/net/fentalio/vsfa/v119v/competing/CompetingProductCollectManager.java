/*
 * Turns the answers collected for one work step into a competitor product record and its photo
 * rows, stored locally and queued for upload. save returns null, writing nothing, when there are
 * no collected answers or no photos, and returns true after every write. One MS302 header is
 * written with the brand and stock answers, followed by one TS128 row per photo linked to the
 * header. All IDs come from the visit record ID plus an index, and every upload task is grouped
 * under that visit ID.
 */
package net.fentalio.vsfa.v119v.competing;

import android.content.Context;
import android.os.Bundle;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

public class CompetingProductCollectManager extends CprListSimpleManager {
    /**
     * These strings are used as item IDs and compared with getRS24ID() in save to find the brand
     * and stock answers.
     */
    public static final String KPI_ITEM_JPPP = "竞品品牌";
    public static final String KPI_ITEM_KCSL = "库存数量";
    public static final String KPI_ITEM_JZZP = "举证照片";
    public CompetingProductCollectManager(String workTemplateID) {
        super(workTemplateID);
    }

    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        String workStepUniqueID = getWorkStepUniqueID(bundle);
        List<MS141_WorkCPRCollectEntity> collectEntityList = getDataList(workStepUniqueID);
        // null, not false, signals that nothing was saved; no record is written in this case.
        if(collectEntityList==null || collectEntityList.isEmpty()) return null;
        List<TS52_WorkCPRCollectPhotoEntity> collectPhotoEntityList = getPhotoDataList(workStepUniqueID);
        // At least one photo is required before anything is saved.
        if(collectPhotoEntityList==null || collectPhotoEntityList.isEmpty()) return null;//要求必须录入照片

        String tid = getVisitRecordID(bundle);
        MS302_CompetingProductCusEntity ctyEntity =new MS302_CompetingProductCusEntity();

        String jpppTxt = null;
        String kcslTxt = null;
        // The first entry for each ID wins and later duplicates are ignored; a value stays null if
        // no entry carries that ID.
        for(MS141_WorkCPRCollectEntity collectEntity : collectEntityList){
            if(jpppTxt==null && KPI_ITEM_JPPP.equals(collectEntity.getRS24ID())){
                jpppTxt = collectEntity.getItemValue();
            }else if(kcslTxt==null && KPI_ITEM_KCSL.equals(collectEntity.getRS24ID())){
                kcslTxt = collectEntity.getItemValue();
            }
        }

        // Index 0 goes to the header, so it stays apart from the photo rows, which use indexes
        // from 1.
        ctyEntity.setTID(RandomUtils.getFixedUUID(tid,0));
        ctyEntity.setIsDelete("0");//IsDelete	是否删除
        ctyEntity.setCustomerID(getCustomerId(bundle));//表名CustomerID	客户ID
        ctyEntity.setCompetingProduct(jpppTxt);//CompetingProduct	竞品品牌
        ctyEntity.setStockCount(kcslTxt);//StockCount	库存数量
        ctyEntity.setApplyAccountID(VSfaConfig.getLastLoginEntity().getAccountID());//ApplyAccountID	申请人帐号ID
        ctyEntity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());//ApplyPersonID	申请人ID
        ctyEntity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());//ApplyDate	申请日期
        ctyEntity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());//ApplyDateTime	申请日期时间
        ctyEntity.setApplyRemark(null);//ApplyRemark	申请备注
        // A new record starts in status "01" with every audit field empty.
        ctyEntity.setAuditStatus("01");//AuditStatus	审核状态
        ctyEntity.setAuditStockCount(null);//AuditStockCount	审批库存数量
        ctyEntity.setAuditAccountID(null);//AuditAccountID	审核人帐号ID
        ctyEntity.setAuditPersonID(null);//AuditPersonID	审核人ID
        ctyEntity.setAuditPersonName(null);//AuditPersonName	审核人名称
        ctyEntity.setAuditDate(null);//AuditDate	审核日期
        ctyEntity.setAuditDateTime(null);//AuditDateTime	审核日期时间
        ctyEntity.setAuditRemark(null);//AuditRemark	审核备注
        ctyEntity.setWorkRecordID(tid);//WorkRecordID	拜访标识

        new MS302_CompetingProductCusEntity.DAO(context).save(ctyEntity);
        // The header is queued before any photo row.
        SyncTaskManager.createUploadData(tid,"MS302_CompetingProductCus",ctyEntity.getTID());

        // seq is used for both the photo TID index and Sequence, then advanced; three photos get
        // indexes 1, 2, 3 and Sequence "1", "2", "3".
        int seq = 1;
        TS128_CompetingProductCusPicEntity imgEntity;
        for(TS52_WorkCPRCollectPhotoEntity photoEntity : collectPhotoEntityList) {
            imgEntity = new TS128_CompetingProductCusPicEntity();
            imgEntity.setTID(RandomUtils.getFixedUUID(tid,seq));
            imgEntity.setIsDelete("0");//IsDelete	是否删除
            imgEntity.setCompetingProductCusID(ctyEntity.getTID());//CompetingProductCusID	竞品库存ID
            imgEntity.setPhotoURL(photoEntity.getCPRItemImageUrl());//PhotoURL	竞品库存图片
            imgEntity.setSequence(String.valueOf(seq++));//Sequence	顺序
            new TS128_CompetingProductCusPicEntity.DAO(context).save(imgEntity);
            SyncTaskManager.createUploadData(tid,"TS128_CompetingProductCusPic",imgEntity.getTID());
            // Both the photo row and the image file at its URL are queued under the visit ID.
            SyncTaskManager.createUploadImage(tid,imgEntity.getPhotoURL());
        }

        return true;//表示保存成功
    }
}
