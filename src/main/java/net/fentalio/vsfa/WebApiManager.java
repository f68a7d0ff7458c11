/*
 * Holds the action-name strings sent to the web server as public compile-time constants. Each is a
 * dot-separated path such as "Purchase.PurchaseNote.PurchaseNoteSave". getVSfaApiActionNameList
 * fills one shared static ArrayList with those strings on its first call and returns that same
 * list on every later call. isTheApiActionNameInTheVsfaList answers membership with an exact
 * string comparison against it. Both methods are static synchronized, so they share one lock on
 * the class and the list is built at most once. A constant counts as a member only once it is also
 * added inside getVSfaApiActionNameList.
 */
package net.fentalio.vsfa;

import java.util.ArrayList;
import java.util.List;

//只负责保存WebSvr地址的常量
public class WebApiManager {
    //基础数据
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUSTOMER_BALANCE = "BaseData.Customer.CustomerBalance";
    /**
     * Values in this block have three dot-separated segments. isTheApiActionNameInTheVsfaList
     * compares them with String.equals, so any change of case or spelling in a segment changes
     * which lookups succeed.
     */
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_ADD_OWNER_DOMAIN = "BaseData.Customer.CusAddOwnerDomain";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_SEARCH = "BaseData.Customer.CusSearch";
    /**
     * CusSearch, CusSearchSP and CusSearchSPByCustomerId are three distinct entries. Their shared
     * prefix gives no partial match, because membership is tested on the whole string.
     */
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_SEARCH_SP = "BaseData.Customer.CusSearchSP";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_SEARCH_SPBY_CUSTOMER_ID = "BaseData.Customer.CusSearchSPByCustomerId";
    public final static String API_ACTION_NAME_BASE_DATA_ACCOUNT_GET_PARTNER_LIST = "BaseData.Account.GetPartnerList";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_ACTIVATE = "BaseData.Customer.CusActivate";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_BY_ORG = "BaseData.Customer.GetByOrg";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_DEALER_AND_ORG = "BaseData.Customer.GetDealerAndOrg";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_BY_STATE_REGION = "BaseData.Customer.GetByStateRegion";
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_CUSTOMER_BALANCE_BILL = "BaseData.Customer.CustomerBalanceBill";
    /**
     * This value ends in an upper-case "ID". A lookup with
     * "BaseData.Customer.GetDealerByCustomerId" would therefore return false.
     */
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_DEALER_BY_CUSTOMER_ID="BaseData.Customer.GetDealerByCustomerID";

    //合同
    public final static String API_ACTION_NAME_CONTRACT_CONTRACT_MANAGE_CONTRACT_RE_SIGN = "Contract.ContractManage.ContractReSign";
    public final static String API_ACTION_NAME_CONTRACT_CONTRACT_MANAGE_CONTRACT_SIGN = "Contract.ContractManage.ContractSign";
    public final static String API_ACTION_NAME_CONTRACT_IDENTITY_MANAGE_IDENTITY_DEL = "Contract.IdentityManage.IdentityDel";
    public final static String API_ACTION_NAME_CONTRACT_IDENTITY_MANAGE_IDENTITY_LIST = "Contract.IdentityManage.IdentityList";
    public final static String API_ACTION_NAME_CONTRACT_IDENTITY_MANAGE_PERSON_VALID = "Contract.IdentityManage.PersonValid";

    //费用协议
    public final static String API_ACTION_NAME_FEE_AGREEMENT_APPROVAL_FEE_AGREEMENT = "FeeAgreement.Approval.FeeAgreement";
    public final static String API_ACTION_NAME_FEE_AGREEMENT_FEE_PLAY_REPEAT_CHECK = "FeeAgreement.FeePlay.FeePlayRepeatCheck";
    public final static String API_ACTION_NAME_FEE_AGREEMENT_GET_FEE_AGREEMENT_FEE_AGREEMENT_DETAILS = "FeeAgreement.GetFeeAgreement.FeeAgreementDetails";
    public final static String API_ACTION_NAME_FEE_AGREEMENT_GET_FEE_AGREEMENT_FEE_AGREEMENT_LIST = "FeeAgreement.GetFeeAgreement.FeeAgreementList";

    //采购单
    public final static String API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_GET_BASE_DATA = "Purchase.PurchaseNote.GetBaseData";
    public final static String API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_AUDIT = "Purchase.PurchaseNote.PurchaseNoteAudit";
    public final static String API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_DETAIL = "Purchase.PurchaseNote.PurchaseNoteDetail";
    public final static String API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_LIST = "Purchase.PurchaseNote.PurchaseNoteList";
    public final static String API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_SAVE = "Purchase.PurchaseNote.PurchaseNoteSave";
    //促销计划
    public final static String API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_CALENDAR = "AttendanceManage.PromotionPlan.Calendar";
    public final static String API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PLAN_AUDIT = "AttendanceManage.PromotionPlan.PlanAudit";
    public final static String API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_SAVE = "AttendanceManage.PromotionPlan.Save";
    public final static String API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PROMOTION_PLAN_DETAILS = "AttendanceManage.PromotionPlan.PromotionPlanDetails";
    public final static String API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PROMOTION_PLAN_LIST_APPLYER = "AttendanceManage.PromotionPlan.PromotionPlanListApplyer";
    public final static String API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PROMOTION_PLAN_LIST = "AttendanceManage.PromotionPlan.PromotionPlanList";
    //店员管理
    public final static String API_ACTION_NAME_JML_COIN_V_2_CHECK_COIN_ACCOUNT = "JML.CoinV2.CheckCoinAccount";
    /**
     * The bank-card values use a different first segment, "Person", from the coin values around
     * them, yet all are grouped under the same comment above.
     */
    public final static String API_ACTION_NAME_PERSON_BANK_CARD_MANAGE_BANK_CARD_LIST = "Person.BankCardManage.BankCardList";
    public final static String API_ACTION_NAME_JML_COIN_V_2_COIN_APPLY_DETAIL = "JML.CoinV2.CoinApplyDetail";
    public final static String API_ACTION_NAME_JML_COIN_V_2_COIN_APPLY_LIST = "JML.CoinV2.CoinApplyList";
    public final static String API_ACTION_NAME_JML_COIN_V2_COIN_APPLY_SAVE = "JML.CoinV2.CoinApplySave";
    public final static String API_ACTION_NAME_PERSON_BANK_CARD_MANAGE_BANK_CARD_DEL = "Person.BankCardManage.BankCardDel";
    public final static String API_ACTION_NAME_PERSON_BANK_CARD_MANAGE_BANK_CARD_SAVE = "Person.BankCardManage.BankCardSave";
    public final static String API_ACTION_NAME_JML_COIN_V_2_QUERY_TAX = "JML.CoinV2.QueryTax";
    /**
     * GetDeliveryPersonList
     */
    public static final String API_ACTION_NAME_DELIVERY_TASK_DELIVERY_PERSON_GET_DELIVERY_PERSON_LIST = "DeliveryTask.DeliveryPerson.GetDeliveryPersonList";
    //配送订单
    public static final String API_ACTION_NAME_DELIVERY_TASK_GETORDER_URL_ACTION="DeliveryTask.Order.GetOrderDetail";
    /**
     * This value, DeliveryTask.Vehicle.GetFreeVehicleList, is a different string from
     * VehicleCall.VSFAData.GetFreeVehicle declared later. Both are registered, and each matches
     * only itself.
     */
    public static final String API_ACTION_NAME_DELIVERY_TASK_FREE_VEHICLE_URL_ACTION="DeliveryTask.Vehicle.GetFreeVehicleList";
    /**
     * Both VERIFY names resolve to the Task segment: GetTaskDetail here and NewCreateTask on the
     * next line. DeliveryTask.Task.CreateTask further down is yet another separate string.
     */
    public static final String API_ACTION_NAME_DELIVERY_TASK_VERIFY_URL_ACTION="DeliveryTask.Task.GetTaskDetail";
    public static final String API_ACTION_NAME_DELIVERY_TASK_VERIFY_CREAT_URL_ACTION="DeliveryTask.Task.NewCreateTask";
    /**
     * "GetUnAssginOrderCount" is part of the value and is compared letter for letter. Changing its
     * spelling here changes which lookups succeed.
     */
    public static final String API_ACTION_NAME_GET_UNASSGIN_ORDER_COUNT="DeliveryTask.Order.GetUnAssginOrderCount";
    public static final String API_ACTION_NAME_ORDER_FOR_LIST_URL_ACTION="DeliveryTask.Order.GetOrderList";
    /**
     * The name says DELIVERY_TASK_ORDER, matching its value's first two segments. It is registered
     * early in the list rather than with the other DeliveryTask entries.
     */
    public static final String API_ACTION_NAME_DELIVERY_TASK_ORDER_REJECT_ORDER="DeliveryTask.Order.RejectOrder";
    /**
     * The value is VehicleCall.VSFAData.GetUnloadVehiclePlan, which differs from the
     * GetUnloadVehiclePlanDetail value declared later. Each is registered on its own.
     */
    public static final String API_ACTION_NAME_VEHICLE_RETURN_BACK_URL_ACTION="VehicleCall.VSFAData.GetUnloadVehiclePlan";
    /**
     * Report.Personal.GetCustomerBalance differs from BaseData.Customer.CustomerBalance and
     * VehicleCall.VSFAData.GetCustomerBalance in this class. All three are registered, so a caller
     * must pass the full path to match one of them.
     */
    public static final String API_ACTION_NAME_REPORT_PERSONAL_GET_CUSTOMER_BALANCE = "Report.Personal.GetCustomerBalance";//客户对账单详情
    public static final String API_ACTION_NAME_REPORT_PERSONAL_CUSTOMER_BILL = "Report.Personal.CustomerBill";
    public static final String API_ACTION_NAME_REPORT_MANAGER_DELIVERY = "Report.Manager.Delivery";//送货
    /**
     * ReportForMN is a first segment of its own, distinct from Report. A name containing
     * REPORT_FOR_MN and one containing only REPORT_ never share a value.
     */
    public static final String API_ACTION_NAME_REPORT_FOR_MN_PERSON_PERSONAL_SALE = "ReportForMN.Person.PersonalSale";//促销人员业务报表(按天)
    public static final String API_ACTION_NAME_REPORT_MANAGER_ATTENDANCE = "Report.Manager.Attendance";//出勤报表(按天)
    public static final String API_ACTION_NAME_REPORT_FOR_MN_PERSON_MANAGER_SALE = "ReportForMN.Person.ManagerSale";//店代表业绩（按月）
    //拜访
    public static final String API_ACTION_NAME_REPORT_MANAGER_VISIT = "Report.Manager.Visit";//拜访
    public static final String API_ACTION_NAME_REPORT_PERSONAL_VISIT = "Report.Personal.Visit";//个人拜访
    /**
     * Both HOME_DATA names hold VehicleCall.VSFAData values, so their names do not follow the
     * segment-by-segment pattern most constants use.
     */
    public static final String API_ACTION_NAME_HOME_DATA_ACTION_SALESMAN = "VehicleCall.VSFAData.GetTurnoverForPresale";//首页待跟进流水
    public static final String API_ACTION_NAME_HOME_DATA_ACTION_DELIVERYMAN = "VehicleCall.VSFAData.GetTurnoverForCarsale";//首页待配送流水
    public static final String API_ACTION_NAME_REPORT_CUSTOMER_VISITS_CUSTOMER_VISIT_RESULT = "Report.CustomerVisits.CustomerVisitResult";
    /**
     * This is the only value whose first segment is exactly "VSFA". The VehicleCall values contain
     * "VSFAData" only as a second segment.
     */
    public final static String API_ACTION_NAME_VSFA_WORK_TASK_WORK_TASK_DETAIL = "VSFA.WorkTask.WorkTaskDetail";
    //来款
    public final static String API_ACTION_NAME_DMS_API_COLLECTION_APPSAVE_COLLECTION_V_2 = "DMS.api.Collection.APPSaveCollectionV2";

    //客户账户
    public final static String API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_SAMPLE_IMAGE = "BaseData.Customer.GetSampleImageV2";

    //客户额度
    public final static String API_ACTION_NAME_CUSTOMER_RETURN_LIMIT_RETURN_LIMIT_RETURN_LIMIT = "CustomerReturnLimit.ReturnLimit.ReturnLimit";

    //客户审核
    public final static String API_ACTION_NAME_CUSTOMER_AUDIT_API_CUSTOMER_CLOSE_CLOSE_CUSTOMER_CHECK = "CustomerAudit.api.CustomerClose.CloseCustomerCheck";
    /**
     * Here the first segment is "MDM" and the second is "api", giving a four-segment value like
     * the DMS.api ones.
     */
    public final static String API_ACTION_NAME_MDM_API_CUSTOMER_MANAGE_APP_CUS_UPDATE_AUDIT = "MDM.api.CustomerManage.AppCusUpdateAudit";
    //OrderManage
    public final static String API_ACTION_NAME_ORDER_MANAGE_ORDER_ASSIGNED_GET_ORDER_ASSIGNED_DETAIL = "OrderManage.OrderAssigned.GetOrderAssignedDetail";
    public final static String API_ACTION_NAME_ORDER_MANAGE_ORDER_ASSIGNED_UPDATE_ORDER_ASSIGNED_DETAIL = "OrderManage.OrderAssigned.UpdateOrderAssignedDetail";
    //常规订单
    public final static String API_ACTION_NAME_ORDER_SUGGEST_ORDER_SUGGEST = "Order.SuggestOrder.Suggest";
    public final static String API_ACTION_NAME_ORDER_SUGGEST_ORDER_CHECK_CREATED_PROPOSED = "Order.SuggestOrder.CheckCreatedProposed";
    //活动
    public static final String API_ACTION_NAME_FEE_ACTIVITY_ACTIVITY_GET_EXEC_STANDARD = "FeeActivity.Activity.GetExecStandard";

    /**
     * This constant has no group comment above it. It is registered near the start of the list
     * beside the other DMS.api entries.
     */
    public static final String API_ACTION_NAME_DMS_API_YUN_XUE_TANG_GET_STUDY_TASK_LIST = "DMS.api.YunXueTang.GetStudyTaskList";

    //坐标打点
    public static final String API_ACTION_NAME_BAI_DU_AI_ON_SERVER_SUBMIT="BaiDu.AiOnServer.Submit";

    //考勤
    public static final String API_ACTION_NAME_ATTENDANCE_MANAGE_ATTENDANCE_CONFIG_ATTENDANCE_CONFIG = "AttendanceManage.AttendanceConfig.AttendanceConfig";

    //订货单-产品
    public static final String API_ACTION_NAME_ORDER_PRODUCT_RESERVE_PRODUCT = "Order.Product.ReserveProduct";


    //根据客户ID获得经销商
    public final static String API_ACTION_NAME_DMS_API_ORDER_NOTE_GET_CUSTOMER_BY_ACCOUNT_ID = "BaseData.Customer.GetCustomerByAccountId";
    public final static String API_ACTION_NAME_DMS_API_ORDER_NOTE_GET_USER_BY_ACCOUNT_ID = "DMS.api.OrderNote.GetUserByAccountId";
    public final static String API_ACTION_NAME_DMS_API_ORDER_NOTE_SAVE = "DMS.api.OrderNote.Save";
    public final static String API_ACTION_NAME_DMS_API_ORDER_NOTE_AUDIT_PASS = "DMS.api.OrderNote.AuditPass";
    public final static String API_ACTION_NAME_DMS_API_ORDER_NOTE_LOAD_DATA = "DMS.api.OrderNote.LoadData";
    /**
     * The six values from GetCustomerByAccountId through ResuList are registered consecutively, in
     * the same order as declared here.
     */
    public final static String API_ACTION_NAME_DMS_API_ORDER_NOTE_RESU_LIST = "DMS.api.OrderNote.ResuList";

    //反审核
    public final static String API_ACTION_NAME_DMS_API_BILL_FOR_TAKE_PRODUCT_BACK_AUDIT = "DMS.api.BillForTakeProduct.BackAudit";
    public final static String API_ACTION_NAME_DMS_API_UNLOAD_VEHICLE_BACK_AUDIT = "DMS.api.UnloadVehicle.BackAudit";

    //移库
    public final static String API_ACTION_NAME_DMS_API_MOVE_STOCK_BACK_APPROVE = "DMS.api.MoveStock.BackApprove";
    /**
     * "Destory" starts with an upper-case D in this MoveStock value. Compare the StockCheck value
     * further down.
     */
    public final static String API_ACTION_NAME_DMS_API_MOVE_STOCK_DESTORY = "DMS.api.MoveStock.Destory";
    public final static String API_ACTION_NAME_DMS_API_MOVE_STOCK_GET_DETAIL = "DMS.api.MoveStock.GetDetail";
    public final static String API_ACTION_NAME_DMS_API_MOVE_STOCK_GET_PAGE_LIST = "DMS.api.MoveStock.GetPageList";
    public final static String API_ACTION_NAME_DMS_API_MOVE_STOCK_SAVE_MOVE_STOCK = "DMS.api.MoveStock.SaveMoveStock";

    //盘点
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_APPROVE = "DMS.api.StockCheck.Approve";
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_BEGIN_CHECK = "DMS.api.StockCheck.BeginCheck";
    /**
     * Here "destory" starts in lower case, unlike the MoveStock value above. A lookup of
     * "DMS.api.StockCheck.Destory" therefore returns false, because String.equals is
     * case-sensitive.
     */
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_DESTORY = "DMS.api.StockCheck.destory";
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_GET_DETAIL = "DMS.api.StockCheck.GetDetail";
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_GET_PAGES = "DMS.api.StockCheck.GetPages";
    /**
     * OnlyApprove and Approve are separate values. Since only whole strings are compared, neither
     * matches the other.
     */
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_ONLY_APPROVE = "DMS.api.StockCheck.OnlyApprove";
    public final static String API_ACTION_NAME_DMS_API_STOCK_CHECK_SAVE = "DMS.api.StockCheck.Save";

    //红冲单据
    public final static String API_ACTION_NAME_VEHICLE_CALL_RED_DOCUMENT_RED_DOCUMENT = "VehicleCall.RedDocument.RedDocument";
    public final static String API_ACTION_NAME_DMS_API_RED_DOCUMENT_RED_DOCUMENT = "DMS.api.RedDocument.RedDocument";
    public final static String API_ACTION_NAME_VEHICLE_CALL_RED_DOCUMENT_IS_EDITABLE = "VehicleCall.RedDocument.IsEditable";

    //submit发送总跟进：DMS.api.DailyPaymentCheck.IsStopVisit
    public final static String API_ACTION_NAME_DMS_API_DAILY_PAYMENT_CHECK_IS_STOP_VISIT = "DMS.api.DailyPaymentCheck.IsStopVisit";


    /**
     * The InConfirm and OutConfirm values are registered far apart in the list. Neither position
     * affects lookups.
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_VEHICLE_IN_OR_OUT_IN_CONFIRM = "VehicleCall.VehicleInOrOut.InConfirm";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VEHICLE_IN_OR_OUT_OUT_CONFIRM = "VehicleCall.VehicleInOrOut.OutConfirm";

    public final static String API_ACTION_NAME_VEHICLE_CALL_STOCK_CHECK_CONFIRM = "VehicleCall.StockCheck.Confirm";
    public final static String API_ACTION_NAME_VEHICLE_CALL_WAREHOUSE_GET_LAST_CHANGE_TIME = "VehicleCall.Warehouse.GetLastChangeTime";
    
    /**
     * The V5 value is a separate entry from the plain GetLastChangeTime value above. A lookup of
     * one never matches the other.
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_WAREHOUSE_GET_LAST_CHANGE_TIME_V5 = "VehicleCall.Warehouse.GetLastChangeTimeV5";

    public final static String API_ACTION_NAME_DELIVERY_DELIVERED_CONFIRM_CREATE_DELIVERED = "Delivery.DeliveredConfirm.CreateDelivered";

    //分销单
    public final static String API_ACTION_NAME_CXORDER_MANAGE_ORDER_GET_ORDER_DETAIL = "CXOrderManage.Order.GetOrderDetail";
    /**
     * The "_MPU" suffix, including its underscore, is part of the value, so
     * "CXOrderManage.Order.GetOrderDetail" and this string are separate entries.
     */
    public final static String API_ACTION_NAME_CXORDER_MANAGE_ORDER_GET_ORDER_DETAIL_MPU = "CXOrderManage.Order.GetOrderDetail_MPU";
    public final static String API_ACTION_NAME_CXORDER_MANAGE_ORDER_APPROVAL_ORDER = "CXOrderManage.Order.ApprovalOrder";
    public final static String API_ACTION_NAME_CXORDER_MANAGE_ORDER_CREATE_ORDER = "CXOrderManage.Order.CreateOrder";
    public final static String API_ACTION_NAME_CXORDER_MANAGE_ORDER_UPDATE_ORDER = "CXOrderManage.Order.UpdateOrder";

    //报表
    public final static String API_ACTION_NAME_SALES_REPORT_SALES_VOLUME_SALES_VOLUME_DETAIL = "Sales.ReportSalesVolume.SalesVolumeDetail_v2";
    public final static String API_ACTION_NAME_SALES_REPORT_SALES_VOLUME_SALES_VOLUME_LIST = "Sales.ReportSalesVolume.SalesVolumeList";
    /**
     * The name mentions neither Sales nor CreateSalesVolume, yet its value is
     * "Sales.ReportSalesVolume.CreateSalesVolume".
     */
    public final static String API_ACTION_NAME_ACTION_REPORT_CUSTOMER_STOCK_PRODUCT = "Sales.ReportSalesVolume.CreateSalesVolume";
    public final static String API_ACTION_NAME_STOCK_MGT_REPORT_STOCK_CREATE_REPORT_STOCK = "StockMgt.ReportStock.CreateReportStock";
    public final static String API_ACTION_NAME_STOCK_MGT_REPORT_STOCK_REPORT_STOCK_LIST = "StockMgt.ReportStock.ReportStockList";
    public final static String API_ACTION_NAME_STOCK_MGT_REPORT_STOCK_REPORT_STOCK_DETAIL = "StockMgt.ReportStock.ReportStockDetail";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_CUSTOMER_STOCK_DETAIL = "VehicleCall.VSFAData.GetCustomerStockDetail";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_TABULATED_DATA = "VehicleCall.VSFAData.TabulatedData";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_FREE_VEHICLE = "VehicleCall.VSFAData.GetFreeVehicle";
    /**
     * This Detail value and the GetUnloadVehiclePlan value held by VEHICLE_RETURN_BACK_URL_ACTION
     * differ only by the trailing "Detail". Both are registered.
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_UNLOAD_VEHICLE_PLAN_DETAIL = "VehicleCall.VSFAData.GetUnloadVehiclePlanDetail";

    public final static String API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_CONFIRM = "VehicleCall.UnloadVehicle.Confirm";
    public final static String API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_PLAN_APPLY = "VehicleCall.UnloadVehiclePlan.Apply";//退车申请
    public final static String API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_PLAN_CANCEL = "VehicleCall.UnloadVehiclePlan.Cancel";//退车计划取消
    /**
     * VSFAData values such as this one are comma-free plain paths. The constant name writes the
     * second segment as VSFADATA with no underscore inside it.
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_VEHICLE_STOCK = "VehicleCall.VSFAData.GetVehicleStock";//获取单个车辆库存
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_CUSTOMER_STOCK = "VehicleCall.VSFAData.GetCustomerStock";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_WAREHOUSE_STOCK = "VehicleCall.VSFAData.GetWarehouseStock";

    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_WAREHOUSE = "VehicleCall.VSFAData.GetWarehouse";//经销商仓库
    /**
     * The value spells "GetloadVehiclePlanDetail" with a lower-case l. A lookup using
     * "GetLoadVehiclePlanDetail" would not match.
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GETLOAD_VEHICLE_PLAN_DETAIL = "VehicleCall.VSFAData.GetloadVehiclePlanDetail";
    public final static String API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_PLAN_CANCEL = "VehicleCall.LoadVehiclePlan.Cancel";//领车计划取消
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_VISIT_LIST = "VehicleCall.VSFAData.VisitList";
    public final static String API_ACTION_NAME_VEHICLE_CALL_BILL_GET_BILLS_BY_VISIT = "VehicleCall.Bill.GetBillsByVisit";

    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_SALES_DETAILS = "VehicleCall.VSFAData.SalesDetails";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_SALES_DETAILS_MPU = "VehicleCall.VSFAData.SalesDetails_MPU";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_VEHICLE = "VehicleCall.VSFAData.GetVehicle";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DOWNLOAD = "VehicleCall.VSFAData.Download";
    /**
     * DownloadV5 is a separate entry from Download on the previous line. Both are registered, one
     * after the other.
     */
    public static final String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DOWNLOAD_V5 = "VehicleCall.VSFAData.DownloadV5";
    public static final String API_ACTION_NAME_DELIVERY_TASK_TASK_GET_TASK_LIST = "DeliveryTask.Task.GetTaskList";
    public final static String API_ACTION_NAME_DELIVERY_TASK_ACCOUNT_GET_ACCOUNT_LIST = "DeliveryTask.Account.GetAccountList";//配送人员
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_VEHICLE_AND_DELIVERY_PERSON = "VehicleCall.VSFAData.GetVehicleAndDeliveryPerson";

    /**
     * The name writes LOADVEHICLEPROPOSE as one word, while the value uses the segment
     * "LoadVehiclePropose".
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_LOADVEHICLEPROPOSE_GET_INFO = "VehicleCall.LoadVehiclePropose.GetInfo";
    public final static String API_ACTION_NAME_VEHICLE_CALL_LOADVEHICLEPROPOSE_GET_CUSTOMER_ORDER = "VehicleCall.LoadVehiclePropose.GetCustomerOrder";//获取订单详情
    public final static String API_ACTION_NAME_VEHICLE_CALL_GET_VEHICLE_STATUS_GET_VEHICLE_STATUS = "VehicleCall.GetVehicleStatus.GetVehicleStatus";
    public final static String API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_CONFIRM = "VehicleCall.LoadVehicle.Confirm";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_CUSTOMER_BALANCE = "VehicleCall.VSFAData.GetCustomerBalance";
    public final static String API_ACTION_NAME_VEHICLE_CALL_STOCK_CHECK_IS_CHECK_MAIN_WAREHOUSE = "VehicleCall.StockCheck.IsCheckMainWarehouse";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DATA_DETAILS = "VehicleCall.VSFAData.DataDetails";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DATA_DETAILS_MPU = "VehicleCall.VSFAData.DataDetails_MPU";
    /**
     * This is the longest value here, with four underscore-joined parts in its last segment. Every
     * part must be present for a match.
     */
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DATA_DETAILS_MPU_JMLMP_PRINT = "VehicleCall.VSFAData.DataDetails_MPU_JMLMP_Print";
    
    

    /**
     * The constants from here to the route block are declared without a group comment. Each is
     * still registered individually inside getVSfaApiActionNameList.
     */
    public final static String API_ACTION_NAME_CXORDER_MANAGE_ORDER_GET_ORDER_LIST = "CXOrderManage.Order.GetOrderList";
    public final static String API_ACTION_NAME_DELIVERY_TASK_TASK_CREATE_TASK = "DeliveryTask.Task.CreateTask";
    public final static String API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_PLAN_APPLY = "VehicleCall.LoadVehiclePlan.Apply";
    public final static String API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_PLAN_MODIFY = "VehicleCall.LoadVehiclePlan.Modify";
    public final static String API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GETLOAD_VEHICLE_PLAN = "VehicleCall.VSFAData.GetloadVehiclePlan";
    public final static String API_ACTION_NAME_DMS_API_SALES_LIST_GET_CUSTOMER_PRODUCT_PRICE_FOR_APP = "DMS.api.SalesList.GetCustomerProductPriceForApp";
    public final static String API_ACTION_NAME_DMS_API_INVENTORY_VIEW_GET_DEALER_STOCK = "DMS.api.InventoryView.GetDealerStock";
    public final static String API_ACTION_NAME_DMS_API_RETURN_ORDER_AUDIT_RETURN_ORDER = "DMS.api.ReturnOrder.AuditReturnOrder";
    /**
     * The last segment is "ReturnOrderDetil" exactly as written. Lookups must use that spelling to
     * match.
     */
    public final static String API_ACTION_NAME_DMS_API_RETURN_ORDER_RETURN_ORDER_DETIL = "DMS.api.ReturnOrder.ReturnOrderDetil";
    public final static String API_ACTION_NAME_DMS_API_RETURN_ORDER_SAVE_RETURN_ORDER = "DMS.api.ReturnOrder.SaveReturnOrder";
    public final static String API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_PLAN_MODIFY = "VehicleCall.UnloadVehiclePlan.Modify";
    public final static String API_ACTION_NAME_DELIVERY_TASK_TASK_GET_DELIVERY_TASK_LIST = "DeliveryTask.Task.GetDeliveryTaskList";
    public final static String API_ACTION_NAME_DELIVERY_TASK_VEHICLE_GET_VEHICLE_LIST = "DeliveryTask.Vehicle.GetVehicleList";
     //路线
    public final static String API_ACTION_NAME_ROUTE_ROUTE_SAVE_ROUTE = "Route.Route.SaveRoute";
    public final static String API_ACTION_NAME_ROUTE_ROUTE_GET_ROUTE_LIST = "Route.Route.GetRouteList";
    public final static String API_ACTION_NAME_ROUTE_ROUTE_GET_CUSTOMER_LIST = "Route.Route.GetCustomerList";//获取经销商客户列表
    public final static String API_ACTION_NAME_ROUTE_ROUTE_GET_ROUTE_AUDIT = "Route.Route.GetRouteAudit";
    /**
     * The extra space before the equals sign is only layout and does not change the value.
     */
    public final static String API_ACTION_NAME_ROUTE_ROUTE_GET_ROUTE_AUDIT_LIST  = "Route.Route.GetRouteAuditList";
    //标签模块
    public final static String API_ACTION_NAME_DMS_API_TAG_SETTING_GET_APP_CUSTOMER_DETAIL_TAGS = "DMS.api.TagSetting.GetAppCustomerDetailTags";
    public final static String API_ACTION_NAME_DMS_API_TAG_SETTING_GET_APP_CUSTOMER_TAGS = "DMS.api.TagSetting.GetAppCustomerTags";
    public final static String API_ACTION_NAME_DMS_API_TAG_SETTING_GET_APP_TAG_OPTIONS = "DMS.api.TagSetting.GetAppTagOptions";
    /**
     * Null until the first call to getVSfaApiActionNameList, then the same ArrayList for the life
     * of the class. It is private and assigned only in that method, so every read and write of the
     * field happens under the class lock.
     */
    private static List<String> sVSfaApiActionNameList;

    /**
     * Builds the list on first use and returns the shared list itself. A caller that adds or
     * removes elements changes what isTheApiActionNameInTheVsfaList reports afterwards, and
     * iteration by the caller happens outside this method's lock.
     */
    public static synchronized List<String> getVSfaApiActionNameList()
    {
        // The null check is the only guard against rebuilding. Because the method is synchronized,
        // a thread that waited for the lock during the first build finds the field set and goes
        // straight to the return.
        if(sVSfaApiActionNameList == null)
        {
            // The ArrayList grows as the adds below run. Later membership checks scan it from the
            // front with equals, so lookup time grows with its length.
            sVSfaApiActionNameList = new ArrayList<>();
            
            // Each add stores the value of one public constant declared above, and each of those
            // constants is added once. The order here is only the iteration order of the returned
            // list.
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_RETURN_ORDER_RETURN_ORDER_DETIL);//退货单明细
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_RETURN_ORDER_AUDIT_RETURN_ORDER);//退货单审核
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_RETURN_ORDER_SAVE_RETURN_ORDER);// 保存退货单
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_SALES_LIST_GET_CUSTOMER_PRODUCT_PRICE_FOR_APP); //获取产品单价
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_INVENTORY_VIEW_GET_DEALER_STOCK); //获取经销商库存
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_YUN_XUE_TANG_GET_STUDY_TASK_LIST);//获取学习任务
            sVSfaApiActionNameList.add(API_ACTION_NAME_MDM_API_CUSTOMER_MANAGE_APP_CUS_UPDATE_AUDIT);//客户资料修改审核提交
            //标签模块
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_TAG_SETTING_GET_APP_CUSTOMER_DETAIL_TAGS);//客户详情获取标签
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_TAG_SETTING_GET_APP_CUSTOMER_TAGS);//获取经销商下所有标签选项
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_TAG_SETTING_GET_APP_TAG_OPTIONS);//新增修改客户标签

            // The plain and V5 last-change-time values are registered next to each other as two
            // separate entries.
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_WAREHOUSE_GET_LAST_CHANGE_TIME);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_WAREHOUSE_GET_LAST_CHANGE_TIME_V5);

            // This stores the BaseData.Customer value held by the DMS_API_ORDER_NOTE-named
            // constant, so the list holds a BaseData path here even though the surrounding entries
            // are DMS.api.OrderNote paths.
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_ORDER_NOTE_GET_CUSTOMER_BY_ACCOUNT_ID);//业务员账号获得经销商
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_ORDER_NOTE_GET_USER_BY_ACCOUNT_ID);//业务员账号获得经销商
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_ORDER_NOTE_SAVE);//工单创建
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_ORDER_NOTE_AUDIT_PASS);//工单审核通过
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_ORDER_NOTE_LOAD_DATA);//工单审核列表
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_ORDER_NOTE_RESU_LIST);//业务员工单列表
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_DAILY_PAYMENT_CHECK_IS_STOP_VISIT);//submit发送总跟进

            sVSfaApiActionNameList.add(API_ACTION_NAME_CUSTOMER_AUDIT_API_CUSTOMER_CLOSE_CLOSE_CUSTOMER_CHECK);//判断业务员当前是否能提交关店流程

            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_BILL_FOR_TAKE_PRODUCT_BACK_AUDIT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_UNLOAD_VEHICLE_BACK_AUDIT);

            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_DEALER_BY_CUSTOMER_ID);

            // MoveStock values are registered in a different order from their declarations. Only
            // the contents matter to contains.
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_MOVE_STOCK_DESTORY);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_MOVE_STOCK_SAVE_MOVE_STOCK);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_MOVE_STOCK_BACK_APPROVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_MOVE_STOCK_GET_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_MOVE_STOCK_GET_PAGE_LIST);

            // Seven StockCheck values follow, including the lower-case "destory" one, so a lookup
            // must use that exact case.
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_GET_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_GET_PAGES);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_SAVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_APPROVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_ONLY_APPROVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_DESTORY);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_STOCK_CHECK_BEGIN_CHECK);

            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_GET_VEHICLE_STATUS_GET_VEHICLE_STATUS);

            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_ADD_OWNER_DOMAIN);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ORDER_MANAGE_ORDER_ASSIGNED_UPDATE_ORDER_ASSIGNED_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ORDER_MANAGE_ORDER_ASSIGNED_GET_ORDER_ASSIGNED_DETAIL);

            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_SAMPLE_IMAGE);//客户签约（商品样机）

            sVSfaApiActionNameList.add(API_ACTION_NAME_CUSTOMER_RETURN_LIMIT_RETURN_LIMIT_RETURN_LIMIT);//客户额度

            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_STOCK_CHECK_IS_CHECK_MAIN_WAREHOUSE);//车销是否盘点主仓

            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_ACTIVATE);//签约流程中的监测客户是否已激活
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_ORDER_REJECT_ORDER);//驳回订单
            // The BaiDu value is registered beside the customer-activation and reject-order
            // entries. Its position has no effect on lookups.
            sVSfaApiActionNameList.add(API_ACTION_NAME_BAI_DU_AI_ON_SERVER_SUBMIT);

            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_ATTENDANCE_CONFIG_ATTENDANCE_CONFIG);//考勤设置

            sVSfaApiActionNameList.add(API_ACTION_NAME_ORDER_PRODUCT_RESERVE_PRODUCT);//订货单-产品

            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_BY_STATE_REGION);
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_BY_ORG);
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_GET_DEALER_AND_ORG);

            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_LOADVEHICLEPROPOSE_GET_CUSTOMER_ORDER);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ORDER_SUGGEST_ORDER_SUGGEST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ORDER_SUGGEST_ORDER_CHECK_CREATED_PROPOSED);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_LOADVEHICLEPROPOSE_GET_INFO);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_WAREHOUSE);

            // From here to the contract-sign entry, the values of several groups are interleaved.
            // Removing one line removes only that single string from membership.
            sVSfaApiActionNameList.add(API_ACTION_NAME_FEE_ACTIVITY_ACTIVITY_GET_EXEC_STANDARD);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_DELIVERY_PERSON_GET_DELIVERY_PERSON_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_JML_COIN_V_2_CHECK_COIN_ACCOUNT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PERSON_BANK_CARD_MANAGE_BANK_CARD_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_JML_COIN_V_2_COIN_APPLY_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_JML_COIN_V_2_COIN_APPLY_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_CONTRACT_IDENTITY_MANAGE_IDENTITY_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_JML_COIN_V2_COIN_APPLY_SAVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PERSON_BANK_CARD_MANAGE_BANK_CARD_DEL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PERSON_BANK_CARD_MANAGE_BANK_CARD_SAVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_CONTRACT_IDENTITY_MANAGE_PERSON_VALID);
            sVSfaApiActionNameList.add(API_ACTION_NAME_FEE_AGREEMENT_FEE_PLAY_REPEAT_CHECK);
            sVSfaApiActionNameList.add(API_ACTION_NAME_CONTRACT_IDENTITY_MANAGE_IDENTITY_DEL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_JML_COIN_V_2_QUERY_TAX);
            sVSfaApiActionNameList.add(API_ACTION_NAME_CONTRACT_CONTRACT_MANAGE_CONTRACT_RE_SIGN);
            sVSfaApiActionNameList.add(API_ACTION_NAME_CONTRACT_CONTRACT_MANAGE_CONTRACT_SIGN);

            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_SEARCH_SPBY_CUSTOMER_ID);
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_SEARCH_SP);
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUS_SEARCH);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_CALENDAR);//促销计划的日期范围
            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PLAN_AUDIT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_SAVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PROMOTION_PLAN_DETAILS);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PROMOTION_PLAN_LIST_APPLYER);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ATTENDANCE_MANAGE_PROMOTION_PLAN_PROMOTION_PLAN_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_FEE_AGREEMENT_APPROVAL_FEE_AGREEMENT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_FEE_AGREEMENT_GET_FEE_AGREEMENT_FEE_AGREEMENT_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_FEE_AGREEMENT_GET_FEE_AGREEMENT_FEE_AGREEMENT_DETAILS);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_SAVE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_GET_BASE_DATA);
            sVSfaApiActionNameList.add(API_ACTION_NAME_PURCHASE_PURCHASE_NOTE_PURCHASE_NOTE_AUDIT);



            // The VehicleCall customer-balance value is registered here. The Report.Personal and
            // BaseData.Customer balance values are added further down as their own entries.
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_CUSTOMER_BALANCE);
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_MANAGER_DELIVERY);//送货
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_PERSONAL_CUSTOMER_BILL);//客户对账单详情
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_MANAGER_ATTENDANCE);//出勤报表(按天)
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_FOR_MN_PERSON_MANAGER_SALE);//店代表业绩（按月）
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_MANAGER_VISIT);//拜访
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_PERSONAL_VISIT);//个人拜访
            sVSfaApiActionNameList.add(API_ACTION_NAME_HOME_DATA_ACTION_SALESMAN);//首页待跟进流水
            sVSfaApiActionNameList.add(API_ACTION_NAME_HOME_DATA_ACTION_DELIVERYMAN);//首页待配送流水
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_CUSTOMER_VISITS_CUSTOMER_VISIT_RESULT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VSFA_WORK_TASK_WORK_TASK_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_FREE_VEHICLE_URL_ACTION);//空闲车辆
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_VERIFY_URL_ACTION);//任务详情
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_GETORDER_URL_ACTION);//订单详情
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_VERIFY_CREAT_URL_ACTION);//一键派车
            sVSfaApiActionNameList.add(API_ACTION_NAME_GET_UNASSGIN_ORDER_COUNT);//待分配订单数
            sVSfaApiActionNameList.add(API_ACTION_NAME_ORDER_FOR_LIST_URL_ACTION);//分配订单列表
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_RETURN_BACK_URL_ACTION);//车销退车计划
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_FREE_VEHICLE);//获取空闭车辆
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_TABULATED_DATA); //车销下载物流
            // The three DataDetails values, plain, _MPU and _MPU_JMLMP_Print, are distinct strings
            // and are each added once.
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DATA_DETAILS_MPU);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DATA_DETAILS_MPU_JMLMP_PRINT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DATA_DETAILS);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_CUSTOMER_STOCK_DETAIL); //获取客户库存
            sVSfaApiActionNameList.add(API_ACTION_NAME_SALES_REPORT_SALES_VOLUME_SALES_VOLUME_DETAIL);
            sVSfaApiActionNameList.add(API_ACTION_NAME_SALES_REPORT_SALES_VOLUME_SALES_VOLUME_LIST);
            sVSfaApiActionNameList.add(API_ACTION_NAME_ACTION_REPORT_CUSTOMER_STOCK_PRODUCT);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_WAREHOUSE_STOCK); //车销服务商库存
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_CUSTOMER_STOCK); //车销客库存
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_DELIVERED_CONFIRM_CREATE_DELIVERED); //车销提单送货
            sVSfaApiActionNameList.add(API_ACTION_NAME_STOCK_MGT_REPORT_STOCK_CREATE_REPORT_STOCK);//提交库存盘点
            sVSfaApiActionNameList.add(API_ACTION_NAME_STOCK_MGT_REPORT_STOCK_REPORT_STOCK_LIST); //查询库存盘点单
            sVSfaApiActionNameList.add(API_ACTION_NAME_STOCK_MGT_REPORT_STOCK_REPORT_STOCK_DETAIL); //查询库存盘点单明细
            sVSfaApiActionNameList.add(API_ACTION_NAME_CXORDER_MANAGE_ORDER_GET_ORDER_DETAIL);//获取分销单信息
            sVSfaApiActionNameList.add(API_ACTION_NAME_CXORDER_MANAGE_ORDER_GET_ORDER_DETAIL_MPU); //分销创建验证产品编号

            sVSfaApiActionNameList.add(API_ACTION_NAME_CXORDER_MANAGE_ORDER_APPROVAL_ORDER);//分销单订单审批
            sVSfaApiActionNameList.add(API_ACTION_NAME_CXORDER_MANAGE_ORDER_CREATE_ORDER);//创建分销单
            sVSfaApiActionNameList.add(API_ACTION_NAME_CXORDER_MANAGE_ORDER_UPDATE_ORDER);//修改分销单

            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_VEHICLE_AND_DELIVERY_PERSON);//获取送货车辆和配送人员
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GETLOAD_VEHICLE_PLAN_DETAIL);//获取领车计划详情
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_PLAN_CANCEL);//领车计划取消
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_VISIT_LIST);//配送人员历史送货结果
            // Both RedDocument values are added here, one per prefix, followed by the IsEditable
            // value.
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_RED_DOCUMENT_RED_DOCUMENT);//地面销售红冲
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_RED_DOCUMENT_RED_DOCUMENT);//地面销售红冲
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_RED_DOCUMENT_IS_EDITABLE);//红冲单据是否可编辑
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_BILL_GET_BILLS_BY_VISIT);//配送人员历史拜访详情

            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_SALES_DETAILS);//获取车辆主分仓的库存
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_SALES_DETAILS_MPU);//获取车辆主分仓的库存mpu条形码
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_ACCOUNT_GET_PARTNER_LIST); //获取车销小组人员
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_VEHICLE); //获取车辆列表
            // Download and DownloadV5 are added consecutively. Dropping either line makes only
            // that one value unknown to isTheApiActionNameInTheVsfaList.
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DOWNLOAD); //线下下载-提交物流
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_DOWNLOAD_V5);//线下下载-提交物流V5
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_TASK_GET_TASK_LIST); //获取订单（物流）
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_ACCOUNT_GET_ACCOUNT_LIST); //配送人员
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_VEHICLE_STOCK);//获取单个车辆库存
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_FOR_MN_PERSON_PERSONAL_SALE);//促销人员业务报表(按天)
            sVSfaApiActionNameList.add(API_ACTION_NAME_REPORT_PERSONAL_GET_CUSTOMER_BALANCE);//客户对账单流水
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VEHICLE_IN_OR_OUT_IN_CONFIRM);//确认车辆入库
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUSTOMER_BALANCE_BILL);//客户账户详情
            sVSfaApiActionNameList.add(API_ACTION_NAME_DMS_API_COLLECTION_APPSAVE_COLLECTION_V_2);//来款
            sVSfaApiActionNameList.add(API_ACTION_NAME_BASE_DATA_CUSTOMER_CUSTOMER_BALANCE);
            // DeliveryTask.Task.CreateTask is added here, while NewCreateTask was added earlier.
            // The two strings never match each other.
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_TASK_CREATE_TASK);//一键派车、
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VEHICLE_IN_OR_OUT_OUT_CONFIRM);//车辆出库
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_CONFIRM);// 确认领车
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_PLAN_APPLY); //申请领车
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_LOAD_VEHICLE_PLAN_MODIFY);//修改领车计划
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_VEHICLE_GET_VEHICLE_LIST); //获取配送车辆
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GETLOAD_VEHICLE_PLAN); //领车计划
            sVSfaApiActionNameList.add(API_ACTION_NAME_CXORDER_MANAGE_ORDER_GET_ORDER_LIST);//获取分销单列表-mpu
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_STOCK_CHECK_CONFIRM);
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_CONFIRM);//车销确认退货
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_PLAN_CANCEL);//退车计划取消
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_VSFADATA_GET_UNLOAD_VEHICLE_PLAN_DETAIL);//退车计划详情
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_PLAN_APPLY);//车销退车申请
            sVSfaApiActionNameList.add(API_ACTION_NAME_VEHICLE_CALL_UNLOAD_VEHICLE_PLAN_MODIFY);//车销修改退车单
            // The five route values close the list. A constant declared later must be added inside
            // this if block, or lookups for it return false.
            sVSfaApiActionNameList.add(API_ACTION_NAME_DELIVERY_TASK_TASK_GET_DELIVERY_TASK_LIST);//新配送单
            sVSfaApiActionNameList.add(API_ACTION_NAME_ROUTE_ROUTE_GET_CUSTOMER_LIST);//获取经销商客户列表
            sVSfaApiActionNameList.add(API_ACTION_NAME_ROUTE_ROUTE_SAVE_ROUTE);//提交路线
            sVSfaApiActionNameList.add(API_ACTION_NAME_ROUTE_ROUTE_GET_ROUTE_LIST);//路线列表
            sVSfaApiActionNameList.add(API_ACTION_NAME_ROUTE_ROUTE_GET_ROUTE_AUDIT);//路线审核
            sVSfaApiActionNameList.add(API_ACTION_NAME_ROUTE_ROUTE_GET_ROUTE_AUDIT_LIST);//路线审核列表
        }
        // Reached on every call, including the first, so callers always receive the one instance
        // that was built once.
        return sVSfaApiActionNameList;
    }
    /**
     * For example, "Route.Route.SaveRoute" returns true because that exact string is in the list.
     * "route.route.saveroute", the same path with a trailing space, or null all return false,
     * since ArrayList.contains compares with equals and no null is ever added.
     */
    public synchronized static boolean isTheApiActionNameInTheVsfaList(String theApiActionName)
    {
        // The call into getVSfaApiActionNameList re-enters the same class lock, which Java allows.
        // A first call here therefore also triggers the one-time build of the list.
        return getVSfaApiActionNameList().contains(theApiActionName);
    }
}
