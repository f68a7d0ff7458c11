/*
 * Sale-note detail row entity whose constructor presets IsDelete to "0", with a DAO that writes
 * lists of them into TS09_SaleNoteDetail.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliverySaleNoteDetailEntity extends BaseEntity {
    public DeliverySaleNoteDetailEntity()
    {
        // A new row counts as not deleted unless the caller overwrites this value.
        setValue("IsDelete","0");
    }

    public static class DeliverySaleNoteDetailEntityDao extends BaseEntityDao<DeliverySaleNoteDetailEntity> {

        public DeliverySaleNoteDetailEntityDao(Context context) {
            super(context);
        }

        public void save(List<DeliverySaleNoteDetailEntity> dataList) throws Exception {
            save("TS09_SaleNoteDetail",dataList);
        }
    }
}
