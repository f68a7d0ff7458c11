/*
 * Wraps one product picture record whose fields are kept in the BaseEntity value store under their
 * column names. The nested DAO loads the picture records for one product with a SQL statement held
 * as a string resource, with the product id as its only parameter.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class ProductPicEntity extends BaseEntity {
    /**
     * 是否删除
     */
    public String getIsDelete(){
        // Every getter and setter reads or writes the value store under a fixed column name, so
        // these names must match the columns returned by the query.
        return this.getValue("IsDelete");
    }
    public void setIsDelete(String value){
        this.setValue("IsDelete",value);
    }
    /**
     * 图片类型
     */
    public String getPhotoType(){
        return this.getValue("PhotoType");
    }
    public void setPhotoType(String value){
        this.setValue("PhotoType",value);
    }
    /**
     * 图片链接地址
     */
    public String getPhotoURL(){
        return this.getValue("PhotoURL");
    }
    public void setPhotoURL(String value){
        this.setValue("PhotoURL",value);
    }
    /**
     * 商品
     */
    public String getProductID(){
        return this.getValue("ProductID");
    }
    public void setProductID(String value){
        this.setValue("ProductID",value);
    }
    /**
     * 编号
     */
    public String getSequence(){
        return this.getValue("Sequence");
    }
    public void setSequence(String value){
        this.setValue("Sequence",value);
    }
    /**
     * 主键
     */
    public String getTID(){
        return this.getValue("TID");
    }
    public void setTID(String value){
        this.setValue("TID",value);
    }

    public static class ProductPicEntityDao extends BaseEntityDao<ProductPicEntity>{

        public ProductPicEntityDao(Context context) {
            super(context);
        }

       /**
        * Passes productId as the single bound argument of sql_get_product_pic_list and returns the
        * rows mapped to entities.
        */
       public List<ProductPicEntity> getProducPictList(String productId){
           return super.getList(R.string.sql_get_product_pic_list,new Object[]{productId});
       }
    }
}
