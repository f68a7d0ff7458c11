/*
 * Holds the pending CPR records, photos, scores and review rows that CprManager stores as JSON and
 * later writes to the database in save.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v104v.work.cpr.entity.LastCprCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.MS52_CPRCollectEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS17_CPRCollectPhotoEntity;
import net.fentalio.vsfa.v104v.work.cpr.entity.TS96_WorkCPRCollectScoreEntity;

public class CprNeedSaveData {
    public List<LastCprCollectEntity> lstReviewDatas = new ArrayList<>();//需要保存的数据
    public List<MS52_CPRCollectEntity> lstDatas = new ArrayList<>();//需要保存的数据
    public List<TS17_CPRCollectPhotoEntity> lstPhotos = new ArrayList<>();//需要保存的图片数据
    public List<TS96_WorkCPRCollectScoreEntity> lstScoreDatas = new ArrayList<>();//需要保存的评分数据
    /**
     * Passed to the review rows' DAO together with lstReviewDatas when they are saved.
     */
    public String       LastVisitRecordID;

}
