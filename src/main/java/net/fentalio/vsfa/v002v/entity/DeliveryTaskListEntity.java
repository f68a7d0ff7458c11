package net.fentalio.vsfa.v002v.entity;

/**
 * Plain field holder with no parsing: counts, sums and dates all stay as strings.
 */
public class DeliveryTaskListEntity {

    public String DeliveryTaskID;//配送任务id
    public String  DeliveryTaskNumber ;//任务编号
    public String DeliveryPersonName;//配送员
    public String VehicleNumber;//配送车辆
    public String OrderNum;//订单数量
    public String CustomerNum;//客户数量
    public String OrderSum;//订单总金额
    public String Status;//状态
    public String StatusKey;
    public String CreateDateTime;//创建时间
    public String PlanDateTime;//计划配送时间
    public String ___rn;
}
