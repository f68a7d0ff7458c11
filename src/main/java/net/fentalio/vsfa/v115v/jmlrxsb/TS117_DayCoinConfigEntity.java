/*
 * Wraps one row of the TS117_DayCoinConfig table. The row holds a product's Channel, CostPrice,
 * StandardPrice, Profit and Rate, along with MS281ID, IsDelete and TID. Every column is read and
 * written as a string through BaseEntity's value store. The nested DAO only forwards its Context
 * to BaseEntityDao.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * DayCoin产品配置表
 */
public class TS117_DayCoinConfigEntity extends BaseEntity {
    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "TS117_DayCoinConfig";

    public String getChannel() {
        return getValueNoNull("Channel");
    }

    public void setChannel(String value) {
        setValue("Channel", value);
    }

    /**
     * Prices, profit and rate are returned as text, so callers must convert them to numbers and
     * handle empty strings.
     */
    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String value) {
        setValue("CostPrice", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * The column name is MS281ID exactly as written, and the string must match the table.
     */
    public String getMS281ID() {
        return getValueNoNull("MS281ID");
    }

    public void setMS281ID(String value) {
        setValue("MS281ID", value);
    }


    /**
     * ProductID is the product this configuration row belongs to.
     */
    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String value) {
        setValue("ProductID", value);
    }

    public String getProfit() {
        return getValueNoNull("Profit");
    }

    public void setProfit(String value) {
        setValue("Profit", value);
    }

    public String getRate() {
        return getValueNoNull("Rate");
    }

    public void setRate(String value) {
        setValue("Rate", value);
    }

    public String getStandardPrice() {
        return getValueNoNull("StandardPrice");
    }

    public void setStandardPrice(String value) {
        setValue("StandardPrice", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * Declares no queries of its own; reads and writes go through the base DAO.
     */
    public static class DAO extends BaseEntityDao<TS117_DayCoinConfigEntity> {
        public DAO(Context context) {
            super(context);
        }
    }
}
