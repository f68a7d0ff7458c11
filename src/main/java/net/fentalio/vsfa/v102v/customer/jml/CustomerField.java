package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class CustomerField extends BaseEntity {

    @NonNull
    public String getFieldName(){
        return getValueNoNull("name");
    }

    public static class CustomerFileDao extends BaseEntityDao<CustomerField>{

        public CustomerFileDao(Context context) {
            super(context);
        }

        public List<CustomerField> getFieldNames(){
            // Returns one entry per column of MS07_Customer, in table column order.
            return getList("pragma  table_info (MS07_Customer)");
        }

    }
}
