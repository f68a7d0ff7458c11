/*
 * Holds the score row of a work record in MS142_WorkRecordScore and keeps its SelfScore in line
 * with the item scores in MS143_WorkCPRCollectScore, which are linked through
 * MS141_WorkCPRCollect. DAO.save runs three steps in order. saveBefore replaces SelfScore and
 * FactScore with the rounded sum when they differ, the base save writes the row, and
 * savedAndcheckIsValid re-queries the stored data and logs any remaining mismatch. getDisplayScore
 * rounds using a scale and rounding mode read from CM01_LesseeCM. isNoScoreToday checks whether a
 * customer has a positive self score today.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class MS142_WorkRecordScoreEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS142_WorkRecordScore";

    /**
     * All getters here use getValue, not the NoNull variant used in the other entities of this
     * package.
     */
    public String getFactScore(){return getValue("FactScore");}
    public void setFactScore(String value){setValue("FactScore",value);}
    public String getSelfScore(){return getValue("SelfScore");}
    public void setSelfScore(String value){setValue("SelfScore",value);}
    public String getTID(){return getValue("TID");}
    public void setTID(String value){setValue("TID",value);}
    public String getWorkRecordID(){return getValue("WorkRecordID");}
    public void setWorkRecordID(String value){setValue("WorkRecordID",value);}

    public void setEndDateTime(String value){setValue("EndDateTime",value);}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public void setIsQcCheck(String value){setValue("IsQcCheck",value);}
    public void setIsValid(String value){setValue("IsValid",value);}
    public void setScoreStatus(String value){setValue("ScoreStatus",value);}
    public void setStartDateTime(String value){setValue("StartDateTime",value);}
    public void setWorkDate(String value){setValue("WorkDate",value);}
    public static class DAO extends BaseEntityDao<MS142_WorkRecordScoreEntity> {
        public DAO(Context context) {super(context);}

        /**
         * ?1 is bound to the current time and ?2 to the customer ID, the reverse of the array
         * order. A score row counts only if its own StartDateTime and its work record's
         * StartDateTime both fall on today's date (first ten characters). The work record must
         * also be non-deleted and belong to the customer.
         */
        public static boolean isNoScoreToday(String customerID){
            String selfScore = DBHelper.getStringByArgs(
                    "SELECT SelfScore\n"+
                    "FROM MS142_WorkRecordScore S\n"+
                    "         INNER JOIN MS140_WorkRecord W\n"+
                    "                    ON W.IsDelete = 0\n"+
                    "                        AND W.TID = S.WorkRecordID\n"+
                    "                        AND W.CustomerID = ?2\n"+
                    "                        AND substr(W.StartDateTime, 1, 10) = substr(?1, 1, 10)\n"+
                    "where S.IsDelete = 0\n"+
                    "  AND CAST(S.SelfScore AS REAL) > 0\n"+
                    "  AND substr(S.StartDateTime, 1, 10) = substr(?1, 1, 10)\n"+
                    "LIMIT 1;",new String[]{VSfaInnerClock.getCurrentDateTime4DB(),customerID});
            // Returns true when no row came back. Because of CAST(...) > 0, a score of zero or
            // below counts as no score.
            return TextUtils.isEmptyOrOnlyWhiteSpace(selfScore);
        }

        /**
         * 计算自评得分并按照舍入模式进行舍入处理
         * @param score 原始得分
         * @return 返回处理后的得分的字符串表示（保持小数点位数）
         */
        public static String getDisplayScore(BigDecimal score) {
            //小数位数默认1位, 未配置已知舍入模式时用HALF_EVEN
            int SelfScoreScale = CM01_LesseeCM.getIntOnlyFromMainServer("SelfScoreScale", 1);
            // Worked example with scale 1: 7.25 becomes 7.2 under HALF_EVEN and DOWN, and 7.3
            // under HALF_UP and UP. toPlainString keeps the trailing zeros of the scale, so a sum
            // of 8 becomes "8.0".
            switch(CM01_LesseeCM.getValueOnlyFromMainServer("SelfScoreScaleRoundingMode"))
            {
                case "UP":
                    return score.setScale(SelfScoreScale, RoundingMode.UP).toPlainString();
                case "DOWN":
                    return score.setScale(SelfScoreScale, RoundingMode.DOWN).toPlainString();
                case "CEILING":
                    return score.setScale(SelfScoreScale, RoundingMode.CEILING).toPlainString();
                case "FLOOR":
                    return score.setScale(SelfScoreScale, RoundingMode.FLOOR).toPlainString();
                case "HALF_UP":
                    return score.setScale(SelfScoreScale, RoundingMode.HALF_UP).toPlainString();
                case "HALF_DOWN":
                    return score.setScale(SelfScoreScale, RoundingMode.HALF_DOWN).toPlainString();
                case "HALF_EVEN":
                default:
                    return score.setScale(SelfScoreScale, RoundingMode.HALF_EVEN).toPlainString();
            }
        }

        /**
         * The order matters. The correction must come before the write so the corrected score is
         * what gets stored, and the check must come after it because the check reads the stored
         * MS142 row.
         */
        public void save(MS142_WorkRecordScoreEntity entity){
            this.saveBefore(entity);
            super.save(TABLE_NAME,entity);
            this.savedAndcheckIsValid(entity);
        }

        /**
         * 在保存之前进行矫正
         */
        private void saveBefore(MS142_WorkRecordScoreEntity entity) {
            //不管MS142的值对不对  都以MS143计算出来的为准
            BigDecimal sumScore = Utils.obj2BigDecimal(DBHelper.getStringByArgs("select SUM(S.SelfScore)\n" +
                    "from MS143_WorkCPRCollectScore S\n" +
                    "         inner join MS141_WorkCPRCollect C\n" +
                    "                    ON C.IsDelete = 0\n" +
                    "                        AND C.TID = S.WorkCPRCollectID\n" +
                    "WHERE S.IsDelete = 0\n" +
                    "AND C.WorkRecordID=?1;",new String[]{entity.getWorkRecordID()}),0.0);

            // The sum above covers non-deleted item scores whose collect rows are non-deleted and
            // belong to this work record, with 0.0 passed as the fallback. compareTo ignores
            // scale, so 7.0 and 7.00 count as equal, and only a real numeric difference triggers
            // the correction.
            if(sumScore.compareTo(Utils.obj2BigDecimal(entity.getSelfScore(),0.0))!=0){
                LogEx.e("自评分显示值和实际值居然不一致","已经将MS142的值修改为MS143.SUM(S.SelfScore)","MS142.SelfScore=",entity.getSelfScore(),"MS143.SUM(S.SelfScore)=",sumScore,"WorkRecordID=",entity.getWorkRecordID());

                // The stored value is the rounded sum. If rounding changes it, for example 7.25
                // stored as 7.2, the post-save check still sees a difference and logs it.
                entity.setSelfScore(getDisplayScore(sumScore));

                // FactScore is overwritten only when a mismatch is found. Otherwise it keeps
                // whatever value the caller set.
                entity.setFactScore(entity.getSelfScore());
            }
        }

        /**
         * 已经保存后进行判断
         */
        private void savedAndcheckIsValid(MS142_WorkRecordScoreEntity entity) {
            // Returns a sum only when it differs from the stored MS142 SelfScore cast to REAL. MIN
            // picks one value if several non-deleted score rows share the work record. An empty
            // result means the stored score agrees.
            String sumScore = DBHelper.getStringByArgs("select SUM(S.SelfScore)\n" +
                    "from MS143_WorkCPRCollectScore S\n" +
                    "         inner join MS141_WorkCPRCollect C\n" +
                    "                    ON C.IsDelete = 0\n" +
                    "                        AND C.TID = S.WorkCPRCollectID\n" +
                    "         INNER JOIN MS142_WorkRecordScore WS\n" +
                    "                    ON WS.IsDelete = 0\n" +
                    "                        AND WS.WorkRecordID = C.WorkRecordID\n" +
                    "WHERE S.IsDelete = 0\n" +
                    "AND C.WorkRecordID=?1\n" +
                    "group by C.WorkRecordID\n" +
                    "having SUM(S.SelfScore) != CAST(MIN(WS.SelfScore) AS REAL);",new String[]{entity.getWorkRecordID()});
            // A non-blank result means a mismatch. It is only logged; neither the entity nor the
            // row is changed.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(sumScore)){
                LogEx.e("自评分显示值和实际值居然不一致","MS142.SelfScore=",entity.getSelfScore(),"MS143.SUM(S.SelfScore)=",sumScore,"WorkRecordID=",entity.getWorkRecordID());
            }
        }
    }
}
