/*
 * Holds one CPR step's unsaved rows; CprManager stores it as JSON and writes each list to its own
 * table in save.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

public class CprNeedSaveData {
    public List<MS141_WorkCPRCollectEntity> lstDatas = new ArrayList<>();
    public List<MS143_WorkCPRCollectScoreEntity> lstScoreDatas = new ArrayList<>();
    public List<MS76_CPRCollectLastEntity> lstReviewDatas = new ArrayList<>();
    public List<TS52_WorkCPRCollectPhotoEntity> lstPhotos = new ArrayList<>();
    /**
     * Passed to the review DAO together with lstReviewDatas.
     */
    public String LastVisitRecordID;
}
