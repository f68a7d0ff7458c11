/*
 * Holds everything a CPR work step has collected but not yet written. CprManager stores it as one
 * JSON value and splits it into rows of several tables in its save(). The MS141 rows are required
 * for anything to be saved, and the other lists are written only when they are non-empty.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v031v.worktemplate.entity.TS136_CodeCountDetailEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS143_WorkCPRCollectScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS76_CPRCollectLastEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.TS52_WorkCPRCollectPhotoEntity;

public class CprNeedSaveData {
    public String LastVisitRecordID;
    public List<MS141_WorkCPRCollectEntity> lstDatas = new ArrayList<>();
    public List<MS143_WorkCPRCollectScoreEntity> lstScoreDatas = new ArrayList<>();
    /**
     * Unlike the other lists, MaLiDetails and LastVisitRecordID start as null.
     */
    public List<TS136_CodeCountDetailEntity> MaLiDetails;
    public List<MS76_CPRCollectLastEntity> lstReviewDatas = new ArrayList<>();
    public List<TS52_WorkCPRCollectPhotoEntity> lstPhotos = new ArrayList<>();
}
