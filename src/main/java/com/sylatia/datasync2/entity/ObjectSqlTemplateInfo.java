/*
 * Typed accessors over BaseEntity's keyed values for one SQL template record: each getter and
 * setter pair reads or writes a single column key (f_module_code, f_sql_template, f_id,
 * f_table_name), so rows loaded by column name can be read back through them.
 */
package com.sylatia.datasync2.entity;

import net.fentalio.framework.db.BaseEntity;

public class ObjectSqlTemplateInfo extends BaseEntity {

    public String getModelCode() {
        return getValue("f_module_code");
    }

    public void setModelCode(String modelCode) {
        setValue("f_module_code", modelCode);
    }

    public String getSqlTemplate() {
        return getValue("f_sql_template");
    }

    public void setSqlTemplate(String sqlTemplate) {
        setValue("f_sql_template", sqlTemplate);
    }

    public String getTID() {
        return getValue("f_id");
    }

    public void setTID(String tId) {
        setValue("f_id", tId);
    }

    public String getTableName() {
        return getValue("f_table_name");
    }

    public void setTableName(String tableName) {
        setValue("f_table_name", tableName);
    }
}
