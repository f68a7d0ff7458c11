/*
 * Holds the va and keys columns of a local message-template table, read as plain strings. The
 * nested DAO loads those rows by template code and the configured language.
 */
package net.fentalio.vsfa.v100v.message;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/***
 * MS04 - 消息类型 1000 - 本地中间数据 - 公共
 */
public class Scm04_Entity extends BaseEntity {
    // va	varchar(300)	可用值
    public String getValue(){
        return this.getValue("va");
    }

    // keys	varchar(256)	key值
    public String getKey(){
        return this.getValue("keys");
    }

    /**
     * getLessKeyList binds the template code first and VSfaConfig.getLanguageCode() second to the
     * SQL in the getMs04LessKeyByCode string resource. That order must match the query's
     * placeholders.
     */
    public static class Dao extends BaseEntityDao<Scm04_Entity> {
        public Dao(Context context) {super(context);}

        /**
         * 根据消息模板的编码，获取到其最小消息Key列表。
         * @param msMessageTemplate_MessageTemID 消息模板的编码
         * @return 最小消息Key列表
         */
        public List<Scm04_Entity> getLessKeyList(String msMessageTemplate_MessageTemID) {
            return getList(R.string.getMs04LessKeyByCode,
                    new Object[]{msMessageTemplate_MessageTemID, VSfaConfig.getLanguageCode()});
        }
    }
}
