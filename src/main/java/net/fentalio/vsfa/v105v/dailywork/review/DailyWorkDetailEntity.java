/*
 * Read-only row model for the daily work review screens. Most getters wrap the raw column value in
 * TextUtils.valueOfNoNull. CollectTime is offered both as a display string and as a Date. The
 * nested DAO runs three queries: the review list for the logged-in account, the filled items and
 * photo flags of one collect record, and a photo query from a string resource.
 */
package net.fentalio.vsfa.v105v.dailywork.review;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

/**
 * @function: 日常工作查看列表Entity
 */
public class DailyWorkDetailEntity extends BaseObjectEntity {

    /**
     * CollectTime 拜访时间 时间戳在客户端转换
     */
    public String getCollectTime() {
        // Parses the stored value with the pattern "yyyy-MM-dd HH:mm" and reformats it with the
        // display pattern "yyyy年MM月dd日 HH:mm". If parsing fails, the error is printed and d stays
        // null when it reaches the formatter.
        Date d = null;
        try {
            d = DateTimeUtils.parse("yyyy-MM-dd HH:mm", getValue("CollectTime"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime("yyyy年MM月dd日 HH:mm", d);
    }

    /**
     * 日期
     */
    public Date getCollectTimeDate() {
        // Parses only with the date pattern "yyyy-MM-dd". It returns null when parsing throws.
        Date d = null;
        try {
            d = DateTimeUtils.parse("yyyy-MM-dd", getValue("CollectTime"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;

    }

    /**
     * DailyWorkID 日常巡访ID
     */
    public String getDailyWorkID() {
        // Unlike DailyWorkEntity's getters, the string getters here pass the column value through
        // TextUtils.valueOfNoNull before returning it.
        return TextUtils.valueOfNoNull( getValue("DailyWorkID"));
    }
    /**
     * ISValue 是否有填写
     */
    public String getISValue() {
        return TextUtils.valueOfNoNull( getValue("ISValue"));
    }
    /**
     * ISPic 是否有图片
     */
    public String getISPic() {
        return TextUtils.valueOfNoNull( getValue("ISPic"));
    }
    /**
     * ItemName 日常记录项
     */
    public String getItemName() {
        return TextUtils.valueOfNoNull( getValue("ItemName"));
    }
    /**
     * CategoryName 日常种类名称
     * */
    public String getCategoryName() {
        return TextUtils.valueOfNoNull( getValue("CategoryName"));
    }
    /**
     * ItemValue 项内容
     */
    public String getItemValue() {
        return TextUtils.valueOfNoNull( getValue("ItemValue"));
    }
    /**
     * CustomerName 客户名称
     */
    public String getCustomerName() {
        return TextUtils.valueOfNoNull( getValue("CustomerName"));
    }
    /**
     * TS16_TID DailyWorkCollectDetail.TID
     */
    public String getTS16_TID() {
        return TextUtils.valueOfNoNull( getValue("TS16_TID"));
    }
    /**
     * url 图片链接
     */
    public String getUrl() {
        return TextUtils.valueOfNoNull( getValue("Url"));
    }

    public static class DailyWorkDetailEntityDao extends BaseEntityDao<DailyWorkDetailEntity>{
        public DailyWorkDetailEntityDao(Context context) {
            super(context);
        }

        public List<DailyWorkDetailEntity> getDailyWorkList(){
            // Fills the resource query with the account ID of the last logged-in user from
            // VSfaConfig.
            return getList(R.string.sql_get_review_dailywork_list, VSfaConfig.getLastLoginEntity().getAccountID());
        }

        public List<DailyWorkDetailEntity> getDailyWorkInfoList(Object... params){
            // Each detail row of one collect record is LEFT JOINed to photos whose
            // DailyWorkCollectID equals the row's TID. Rows without photos are kept with ISPic 0.
            // ISValue and ISPic are 1 when the value or image URL is non-null and non-empty. Only
            // non-deleted rows of the collect id in %1$s that have a value or a picture are kept.
            // Filled values sort first, then rows with pictures. DISTINCT folds repeats: an item
            // with a value and two photos yields two identical rows, and only one remains.
            return   getList("SELECT DISTINCT TS16.DailyWorkItemName AS ItemName,\n" +
                    "                TS16.ItemValue,\n" +
                    "                TS16.TID               AS TS16_TID,\n" +
                    "                CASE\n" +
                    "                    WHEN (\n" +
                    "                            ItemValue IS NOT NULL\n" +
                    "                            AND ItemValue != ''\n" +
                    "                        ) THEN\n" +
                    "                        1\n" +
                    "                    ELSE\n" +
                    "                        0\n" +
                    "                    END                   ISValue,\n" +
                    "                CASE\n" +
                    "                    WHEN (\n" +
                    "                            DailyWorkItemImageUrl IS NOT NULL\n" +
                    "                            AND DailyWorkItemImageUrl != ''\n" +
                    "                        ) THEN\n" +
                    "                        1\n" +
                    "                    ELSE\n" +
                    "                        0\n" +
                    "                    END                   ISPic\n" +
                    "FROM TS16_DailyWorkCollectDetail AS TS16\n" +
                    "         LEFT JOIN TS18_DailyWorkCollectPhoto TS18 ON TS18.DailyWorkCollectID = TS16.TID\n" +
                    "WHERE TS16.IsDelete = 0\n" +
                    "  AND TS16.DailyWorkCollectID = '%1$s'\n" +
                    "  AND (\n" +
                    "        (\n" +
                    "                TS16.ItemValue IS NOT NULL\n" +
                    "                AND ItemValue != ''\n" +
                    "            )\n" +
                    "        OR (\n" +
                    "                TS18.DailyWorkItemImageUrl IS NOT NULL\n" +
                    "                AND TS18.DailyWorkItemImageUrl != ''\n" +
                    "            )\n" +
                    "    )\n" +
                    "ORDER BY ISValue DESC,\n" +
                    "         ISPic DESC",params);
        }

        public List<DailyWorkDetailEntity> getDailyWorkPhotokList(Object... params){
            // Parameters are passed in order to the placeholders of the sql_dailywork_get_photo
            // resource.
            return   getList(R.string.sql_dailywork_get_photo,params);
        }


    }
}
