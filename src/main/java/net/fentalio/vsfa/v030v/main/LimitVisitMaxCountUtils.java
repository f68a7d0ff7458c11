/*
 * Blocks starting a visit once today's visit count exceeds the lessee's configured maximum. The
 * limit comes from the main server's config only. When it is absent or not a number it defaults to
 * 50 for the two dev build flags and to 0 otherwise, and 0 or less turns the check off.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

public class LimitVisitMaxCountUtils {

    public static boolean isNeedLimitVisitMaxCount(Context context, MS137_WorkTemplateEntity workTemplateEntity) {
        int visitLimitMaxCount = Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("LimitVisitMaxCount"), BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS ? 50 : 0);
        if(visitLimitMaxCount <= 0){
            return false;
        }
        //NO:定型拜访,NO：自由拜访,NO：冰冻柜拜访,
        if(workTemplateEntity.getWorkTypeKey().equals("01") || workTemplateEntity.getWorkTypeKey().equals("02") || workTemplateEntity.getWorkTypeKey().equals("04")){
            String sql = "select count(0)\n" +
                    "from MS140_WorkRecord W\n" +
                    "         inner join MS137_WorkTemplate T\n" +
                    "                    ON T.IsDelete = 0\n" +
                    "                        AND T.TID = W.WorkTemplateID\n" +
                    "                        AND T.WorkTypeKey IN ('01', '02', '04')\n" +
                    "where W.IsDelete = 0\n" +
                    "  and date(substr(W.WorkDate, 1, 10)) = date(substr(?1, 1, 10));";

            // Records match when the first ten characters of WorkDate fall on the same date as the
            // current database datetime. The comparison is strict: with a limit of 50, 50 recorded
            // visits still pass, while 51 show the dialog and return true.
            int currentCount = DBHelper.getIntByArgs(sql, new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
            if (currentCount > visitLimitMaxCount) {
                LogEx.w(workTemplateEntity.getWorkTemplateName(), "限制人员最多可拜访N家店!", currentCount, "拜访上限=", visitLimitMaxCount);
                AlertDialogActivity.showOkMessageBox(context, "拜访数量超过限制", String.format(TextUtils.getString(R.string.z1092), visitLimitMaxCount));
                return true;
            }
        }
        return false;
    }
}
