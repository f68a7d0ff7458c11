/*
 * Holds one fee line for a sale-put record: the fee type's key, name and operation, plus the
 * entered amount and a cash flag. Items come either from the dialog, through the constructor that
 * copies from a fee type entity, or from the database through getListByMs214Id.
 * newMS284_SalePutFeeTypeEntity turns an item back into a type entity so the dialog can preselect
 * it when editing.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.add;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;

public class JMLXLSB_OtherFeeItem {
    public String Name;
    public String Operation;
    public String Key;
    public String Amount;
    public boolean IsCash;

    public JMLXLSB_OtherFeeItem() {
    }

    /**
     * Copies key, name and operation from the type entity, so typeEntity must not be null.
     */
    public JMLXLSB_OtherFeeItem(MS284_SalePutFeeTypeEntity typeEntity, String amount, boolean isCash) {
        Key = typeEntity.getKey();
        Name = typeEntity.getName();
        Operation = typeEntity.getOperation();
        Amount = amount;
        IsCash = isCash;
    }

    @NonNull
    public static List<JMLXLSB_OtherFeeItem> getListByMs214Id(String ms214Id) {
        List<JMLXLSB_OtherFeeItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads the non-deleted fee detail rows of one sale-put record whose header is not
            // deleted and whose fee type is enabled, editable and not deleted. The aliases make
            // the column names match the field names.
            cursor = DBHelper.getCursorByArgs("select F.SalePutFeeTypeKey AS Key, F.IsCash, T.Name, T.Operation, F.Coin AS Amount\n" +
                            "from TS121_SalePutFeeDetail AS F\n" +
                            "         inner join MS214_SalePut S\n" +
                            "                    ON S.IsDelete = 0\n" +
                            "                        AND S.TID = F.MS214ID\n" +
                            "         inner join MS284_SalePutFeeType AS T\n" +
                            "                    ON T.IsDelete = 0\n" +
                            "                        AND T.IsEnabled = 1\n" +
                            "                        AND T.IsEdit = 1\n" +
                            "                        AND T.`Key` = F.SalePutFeeTypeKey\n" +
                            "where F.IsDelete = 0\n" +
                            "  AND F.MS214ID = ?1;"
                    , new String[]{ms214Id});
            // Column indices are looked up once, on the first row, and -1 marks them as not yet
            // resolved.
            int index_Operation = -1;
            int index_Key = -1;
            int index_Name = -1;
            int index_Amount = -1;
            int index_IsCash = -1;
            while (cursor.moveToNext()) {
                if(index_Operation == -1) {
                    index_Operation = cursor.getColumnIndex("Operation");
                    index_Key = cursor.getColumnIndex("Key");
                    index_Name = cursor.getColumnIndex("Name");
                    index_Amount = cursor.getColumnIndex("Amount");
                    index_IsCash = cursor.getColumnIndex("IsCash");
                }
                JMLXLSB_OtherFeeItem otherFeeItem = new JMLXLSB_OtherFeeItem();
                otherFeeItem.Operation = cursor.getString(index_Operation);
                otherFeeItem.Key = cursor.getString(index_Key);
                otherFeeItem.Name = cursor.getString(index_Name);
                otherFeeItem.Amount = cursor.getString(index_Amount);
                // Only the string "1" gives true; "0", null or any other value gives false.
                otherFeeItem.IsCash = "1".equals(cursor.getString(index_IsCash));//收费类型，1是点钱，0是月结
                list.add(otherFeeItem);
            }
        } catch (Throwable ex) {
            // Any failure is logged and the rows read so far are returned, so callers always get a
            // list, possibly empty.
            LogEx.e("getListByMs214Id", "ms214Id=", ms214Id, ex);
        } finally {
            DBHelper.closeSilently(cursor);
        }

        return list;
    }

    /**
     * Builds a new entity holding only key, name and operation. It is not read from the table, so
     * its other columns stay unset.
     */
    public MS284_SalePutFeeTypeEntity newMS284_SalePutFeeTypeEntity() {
        MS284_SalePutFeeTypeEntity entity = new MS284_SalePutFeeTypeEntity();
        entity.setKey(Key);
        entity.setName(Name);
        entity.setOperation(Operation);
        return entity;
    }
}
