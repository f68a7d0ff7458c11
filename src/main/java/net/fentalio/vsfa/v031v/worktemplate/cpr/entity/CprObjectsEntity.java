package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

////////////<Table Name="V_TMS01_CPRKPITasksAll_Obj_RS27_UPD">
//0   :<Column DataType="NVARCHAR(50)" Index="1" Name="MS51_TID" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="IsPK" Text="MS51assessmentkpiplan" />
//1  :<Column DataType="NVARCHAR(50)" Index="2" Name="RS26_TID" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="" />
//2  :<Column DataType="NVARCHAR(50)" Index="3" Name="Object1ID" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="对象id" />
//3  :<Column DataType="NVARCHAR(50)" Index="4" Name="Object1TypeKey" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="Configeration参考 ObjModelType" />
//4 :<Column DataType="NVARCHAR(50)" Index="5" Name="Object1Name" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="" />
//5  :<Column DataType="NVARCHAR(50)" Index="6" Name="Object2ID" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="" />
//6  :<Column DataType="NVARCHAR(50)" Index="7" Name="Object2TypeKey" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="" />
//7  :<Column DataType="NVARCHAR(50)" Index="8" Name="Object2Name" AllowNull="False" Acronym="" MaxLength="50" MinValue="" MaxValue="" Ps="" Text="" />
////////////</Table>
public class CprObjectsEntity extends BaseEntity {
    /**
     * Each getter reads the row column of the same name, so a renamed column in the query must be
     * renamed here too. Object1 and Object2 each have an ID, a TypeKey and a Name.
     */
    public String getMS51_TID(){return getValue("MS51_TID");}
    public String getRS26_TID(){return getValue("RS26_TID");}
    public String getObject1ID(){return getValue("Object1ID");}
    public String getObject1TypeKey(){return getValue("Object1TypeKey");}
    public String getObject1Name(){return getValue("Object1Name");}
    public String getObject2ID(){return getValue("Object2ID");}
    public String getObject2TypeKey(){return getValue("Object2TypeKey");}
    public String getObject2Name(){return getValue("Object2Name");}

    public static class DAO extends BaseEntityDao<CprObjectsEntity>{
        public DAO(Context context) {
            super(context);
        }
        /**
         * Loads every object row for the given ms51Tid, which is passed as the only query
         * argument.
         */
        public List<CprObjectsEntity> getCprObjectEntityList(String ms51Tid){
            return super.getList(R.string.sql_cpr_get_obj_items, ms51Tid);
        }
    }
}
