/*
 * Reads a channel's must-sell standards by joining the per-channel standard table with the item
 * score table. The DAO's query returns aliased columns, and the getters read them back as strings,
 * one entity per matching item.
 */
package net.fentalio.vsfa.v126v.must_sell;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;

/**
 * 渠道的必卖项目标准：JML03_MustSellItemStandard 关联 JML01_MustSellItemScore
 */
public class MustSellItemStandard4Channel extends BaseEntity {
    public static class DAO extends BaseEntityDao<MustSellItemStandard4Channel> {
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Rows from both tables must have IsDelete = 0 and must match on ItemCode. Results are
         * ordered by item code, and MustSellDiffInfoModel keeps that order for its table rows and
         * result keys. A null channel key goes through valueOfNoNull so that the ?1 parameter
         * always receives a string.
         */
        public List<MustSellItemStandard4Channel> getList(@Nullable String channelKey) {
            return getListByArgs(
                    "select B.ItemName      AS ItemName,\n"
                            + "       B.ItemCode      AS ItemCode,\n"
                            + "       B.StandardScore AS PerCountStandardScore,\n"
                            + "       A.StandardCount AS ChannelTotalStandardCount,\n"
                            + "       A.StandardScore AS ChannelTotalStandardScore\n"
                            + "from JML03_MustSellItemStandard A\n"
                            + "         INNER JOIN JML01_MustSellItemScore B\n"
                            + "                    ON B.IsDelete = 0\n"
                            + "                        AND B.ItemCode = A.ItemCode\n"
                            + "WHERE A.IsDelete = 0\n"
                            + "  AND A.Channel = ?1\n"
                            + "Order By B.ItemCode;", new String[]{TextUtils.valueOfNoNull(channelKey)});
        }
    }

    /**
     * Per-channel total taken from the standard table's StandardCount, whereas
     * PerCountStandardScore comes from the item score table.
     */
    public String getChannelTotalStandardCount() {
        return getValueNoNull("ChannelTotalStandardCount");
    }

    public String getChannelTotalStandardScore() {
        return getValueNoNull("ChannelTotalStandardScore");
    }

    public String getItemCode() {
        return getValueNoNull("ItemCode");
    }

    public String getItemName() {
        return getValueNoNull("ItemName");
    }

    public String getPerCountStandardScore() {
        return getValueNoNull("PerCountStandardScore");
    }
}
