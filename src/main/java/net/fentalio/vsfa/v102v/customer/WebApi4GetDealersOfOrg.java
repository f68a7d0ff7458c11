/*
 * Refreshes local dealer records from the server. It marks every active customer of category 01,
 * 03 or 04 as deleted, then re-enables those the server returns and inserts customer-org relation
 * rows for them. All of this runs in one DBHelper.runInTransaction call inside the callback set
 * with setOnSuccessBeforePostExecute. Request errors are only logged. At the end the re-enabled
 * count is compared with the server count, and a warning is logged when they differ.
 */
package net.fentalio.vsfa.v102v.customer;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public class WebApi4GetDealersOfOrg {
    private static final String TAG = "BaseData.Customer.GetDealerAndOrg";


    @SuppressWarnings("Convert2MethodRef")
    public static void startAsync() {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(TAG)
                .setOnError(ex->LogEx.w(TAG, ex))
                .setOnSuccessBeforePostExecute(response->{
                    // A reply without Data leaves the database untouched.
                    if (response.Data == null) {
                        return;
                    }
                    DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                        @Override
                        public void runInTransaction() {
                            // Soft-deletes all active dealer-category customers first, and the
                            // loop revives the ones the server still returns. oldCount is the
                            // number of rows changed.
                            int oldCount = DBHelper.execSQLByArgs("update MS07_Customer set IsDelete = 1 where CustormerCategoryKey in ('01', '03', '04') and IsDelete=0", new Object[0]);
                            // Soft-deletes RS08 rows whose TID is longer than 36 characters. The
                            // rows inserted below use DealerID+OrgID as TID, so two 36-character
                            // ids give a 72-character TID that the next refresh removes here.
                            int oldCountRS08 = DBHelper.execSQLByArgs("update RS08_Org_Customer set IsDelete = 1 where length(TID) > 36", new Object[0]);
                            int updateCount = 0;
                            int insertCount = 0;
                            for (ApiResponseDataItem dataItem : response.Data.getDealers()) {
                                // Items missing either id are logged and skipped, so they stay
                                // deleted and get no relation row.
                                if(TextUtils.isEmptyOrOnlyWhiteSpace(dataItem.DealerID)
                                        || TextUtils.isEmptyOrOnlyWhiteSpace(dataItem.OrgID)){
                                    LogEx.w(TAG, "接口获取到的数据里居然为空!", dataItem.DealerID, "OrgID=", dataItem.OrgID);
                                    continue;
                                }

                                // Revives the dealer by TID within the same categories. The update
                                // changes 0 rows when the dealer is not in MS07 locally, which
                                // makes updateCount lower than the server count.
                                updateCount += DBHelper.execSQLByArgs("update MS07_Customer set IsDelete = 0 where CustormerCategoryKey in ('01', '03', '04') and TID = ?1"
                                        , new Object[]{dataItem.DealerID});
                                // Inserts the relation (DealerID+OrgID, DealerID, OrgID, "MAIN")
                                // through the sql_InsertDefaultCustomerOrgRs resource; how an
                                // existing key is handled depends on that SQL.
                                insertCount += DBHelper.execSQLByArgs(R.string.sql_InsertDefaultCustomerOrgRs, new Object[]{dataItem.DealerID+dataItem.OrgID, dataItem.DealerID, dataItem.OrgID, "MAIN"});
                            }
                            // For example, if the server returns 10 dealers and 8 are revived, a
                            // warning is logged with oldCount-8 as the deleted count. Skipped
                            // items also count toward the 10.
                            if(updateCount != response.Data.getDealers().size()){
                                LogEx.w(TAG,"DB里的有效的经销商数量和接口返回的数量居然不一致!",
                                        "DB里曾经有效的数量=", oldCount,
                                        "被删除的数量=",oldCount-updateCount,
                                        "DB里最终有效的数量=",updateCount,
                                        "接口有效的数量=", response.Data.getDealers().size(),
                                        "APP自己维护的RS08表被删除的旧数量=",oldCountRS08,
                                        "新插数量=",insertCount);
                            }else{
                                LogEx.i(TAG,"成功刷新为最新经销商数据","DB里曾经有效的数量=", oldCount,
                                        "被删除的数量=",oldCount-updateCount,
                                        "DB里最终有效的数量=",updateCount,
                                        "接口有效的数量=", response.Data.getDealers().size(),
                                        "APP自己维护的RS08表被删除的旧数量=",oldCountRS08,
                                        "新插=",insertCount);
                            }
                        }
                    }, new Void[0]);

                })
                .requestAsync(ApiResponse.class);
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData>{
    }

    public static class ApiResponseData{
        public List<ApiResponseDataItem> List;
        @NonNull
        public List<ApiResponseDataItem> getDealers() {
            if(List == null){
                List = new ArrayList<>();
            }
            return List;
        }
    }
    public static class ApiResponseDataItem{
        public String DealerID;
        public String OrgID;
    }

}
