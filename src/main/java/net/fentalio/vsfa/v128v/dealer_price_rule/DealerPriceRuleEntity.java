package net.fentalio.vsfa.v128v.dealer_price_rule;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;

/**
 * One row of DAO.getItems: a dealer price config for one product belong, resolved to the nearest
 * channel level.
 */
public class DealerPriceRuleEntity extends BaseEntity {
    @NonNull
    public String getChannelKey(){return getValueNoNull("ChannelKey");}
    @NonNull
    public String getChannelName(){return getValueNoNull("ChannelName");}
    @NonNull
    public String getProductBelongKey(){return getValueNoNull("ProductBelongKey");}
    @NonNull
    public String getProductBelongName(){return getValueNoNull("ProductBelongName");}
    @NonNull
    public String getRulesType(){return getValueNoNull("RulesType");} // 数据库 MS451_DealerPriceRules.RulesType

    @NonNull
    public List<PriceRule> getPriceRules(){
        // Parses the JSON on every call and falls back to an empty list given as default; hold the
        // result when looping.
        return JsonUtils.fromJson(getValueNoNull("PriceRules"), new TypeToken<ArrayList<PriceRule>>(){}.getType(), new ArrayList<PriceRule>());
    }

    /**
     * One Rate/Sale pair from the PriceRules JSON; the field names must match the JSON keys.
     */
    public static class PriceRule {
        public double Rate;
        public double Sale;
    }

    @SuppressWarnings("unused")
    public static class DAO extends BaseEntityDao<DealerPriceRuleEntity> {

        public DAO(Context context) {
            super(context);
        }

        // 取与指定渠道（自身优先，其次逐级上级渠道）最接近的价格配置
        @NonNull
        public List<DealerPriceRuleEntity> getItems(final String channelKey) {
            // Joins accounts, persons, dealers, enabled rules (IsUse=1) and their '02' configs per
            // product belong (C402). The recursive cnt walks the C403 tree up from ?1: self is 0,
            // parent 1, grandparent 2. A config joins at the level of its channel. Channels
            // outside the chain get a NULL index and drop out at the final filter. Only rows at
            // each product belong's smallest index are kept. Example: configs on the parent (1)
            // and root (2) return just the parent's. An 'all' config joins every level, index 0
            // included, so for a product that has one only self-channel and 'all' rows remain, and
            // that product can then return two rows. With no match, min is NULL and the list is empty.
            final String sql = "" +
                    "with TMP_TABLE(ChannelKey, ChannelName, ChannelIndex, RulesType, PriceRules, ProductBelongKey, ProductBelongName)\n" +
                    " as (select TS249.Channel                     AS ChannelKey,\n" +
                    "            ChannelTree.Value                 AS ChannelName,\n" +
                    "            SelfAndParentChannel.ChannelIndex AS ChannelIndex,\n" +
                    "\n" +
                    "            MS451.RulesType                   AS RulesType,\n" +
                    "            TS249.PriceRules                  AS PriceRules,\n" +
                    "            TS249.ObjectID                    AS ProductBelongKey,\n" +
                    "            BelongTree.Value                  AS ProductBelongName\n" +
                    "     from MS01_Account MS01\n" +
                    "     inner join MS02_Person MS02\n" +
                    "                on MS02.IsDelete = 0 and MS02.TID = MS01.PersonID\n" +
                    "     inner join RS87_Person_Dealer RS87\n" +
                    "                on RS87.IsDelete = 0 and RS87.PersonID = MS02.TID\n" +
                    "     inner join MS451_DealerPriceRules MS451\n" +
                    "                on MS451.IsDelete = 0 and MS451.DealerID = RS87.DealerID and MS451.IsUse=1\n" +
                    "     inner join TS249_DealerPriceConfig TS249\n" +
                    "                on TS249.IsDelete = 0 and TS249.ConfigObject = '02' and TS249.MS451ID = MS451.TID\n" +
                    "     inner join SCM05_LesseeTreeKey BelongTree\n" +
                    "                on BelongTree.IsDelete = 0 and (BelongTree.ShowType IS NULL OR BelongTree.ShowType = 1) and BelongTree.CodeCategory = 'C402' and BelongTree.Key = TS249.ObjectID\n" +
                    "     left join SCM05_LesseeTreeKey ChannelTree\n" +
                    "                on ChannelTree.IsDelete = 0 and (ChannelTree.ShowType IS NULL OR ChannelTree.ShowType = 1) and ChannelTree.CodeCategory = 'C403' and ChannelTree.Key = TS249.Channel\n" +
                    "     left join (with recursive cnt(Channel, ChannelIndex)\n" +
                    "                 as (select ?1 as Channel, 0\n" +
                    "                     union all\n" +
                    "                     select A5.ParentID, B.ChannelIndex + 1\n" +
                    "                     from SCM05_LesseeTreeKey A5\n" +
                    "                              inner join cnt B\n" +
                    "                                  on A5.IsDelete = 0\n" +
                    "                                 AND A5.IsEnabled = 1\n" +
                    "                                 AND (A5.ShowType IS NULL OR A5.ShowType = 1)\n" +
                    "                                 AND A5.CodeCategory = 'C403'\n" +
                    "                                 AND A5.Key = B.Channel\n" +
                    "                     )\n" +
                    "                 select * from cnt) as SelfAndParentChannel\n" +
                    "                 on (SelfAndParentChannel.Channel = TS249.Channel OR TS249.Channel = 'all' COLLATE NOCASE) \n" +
                    "     where MS01.IsDelete = 0)\n" +
                    "select * from TMP_TABLE T where T.ChannelIndex = (select min(T2.ChannelIndex) from TMP_TABLE T2 where T2.ProductBelongKey = T.ProductBelongKey);";
            // channelKey binds to ?1, the start of the channel walk.
            return super.getListByArgs(sql, new String[]{channelKey});
        }
    }
}
