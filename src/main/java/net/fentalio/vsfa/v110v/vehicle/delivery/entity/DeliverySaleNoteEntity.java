/*
 * Maps sale-note rows and saves lists of them to the MS31_SaleNote table. New notes start with
 * IsDelete "0". The SaleNoteDetails list is a public field, kept apart from the column values.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliverySaleNoteEntity extends BaseEntity
{
    public List<DeliverySaleNoteDetailEntity> SaleNoteDetails;

    public DeliverySaleNoteEntity() {
        setValue("IsDelete", "0");
    }

    public String getTID(){
        return getValue("TID");
    }

    public static class DeliverySaleNoteEntityDao extends BaseEntityDao<DeliverySaleNoteEntity> {

        public DeliverySaleNoteEntityDao(Context context) {
            super(context);
        }

        public void save(List<DeliverySaleNoteEntity> list) throws Exception {
            save( "MS31_SaleNote", list);
        }
    }
}
