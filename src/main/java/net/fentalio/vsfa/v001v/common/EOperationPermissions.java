package net.fentalio.vsfa.v001v.common;

/**
 * Operations that permission settings can allow or deny on data.
 */
public enum EOperationPermissions
{
    Approval,    //审批(审核)
    Edit,        //编辑(修改)
    Delete,      //删除
    Add,         //新增
    Query,       //查询
    Export,      //导出
}
