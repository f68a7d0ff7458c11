/*
 * Plain data holder for one delivery task: its scalar values, including counts, sums and
 * date-times, are public String fields, and its detail rows are a list of the nested DeliveryTask.
 */
package net.fentalio.vsfa.v111v.ordertask.entity;

import java.util.List;

public class DeliveryTaskListEntity {
    public String CustomerNum;
    public String CreateDateTime;
    public String DeliveryTaskNumber;
    public String DeliveryTaskID;
    public String DeliveryPersonName;
    public String OrderSum;
    public String OrderNum;
    public String StatusKey;
    public String Status;
    public String VehicleNumber;
    public String PlanDateTime;
    public List<DeliveryTask> DeliveryTaskDetails;

    /**
     * One detail row of a delivery task, holding its plan number, warehouse name and load status
     * as raw text.
     */
    public static class DeliveryTask {
        public String PlanNumber;
        public String WarehouseName;
        public String LoadVehicleStatus;
    }
}
