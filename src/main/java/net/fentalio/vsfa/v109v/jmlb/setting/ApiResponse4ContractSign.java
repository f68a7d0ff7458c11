/*
 * Holds a response whose only added field, PageUrl, is a page address string.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

/**
 * 合同签约接口返回的响应对象
 */
class ApiResponse4ContractSign  extends AsyncBaseEntity<ApiResponse4ContractSign>{
    public String PageUrl;
}
