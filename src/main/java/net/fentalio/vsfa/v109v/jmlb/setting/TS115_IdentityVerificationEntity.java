/*
 * Maps rows of TS115_IdentityVerification to an entity whose getters and setters read and write
 * named column values through BaseEntity, with a DAO that queries, saves and soft-deletes them.
 * The DAO also decides whether the user has an approved identity verification: when
 * CM01_LesseeCM.isCoinNeedOnline() is true it asks IdentityVerificationListWebApi, otherwise it
 * queries the local table. checkIsOk builds on that check to run an action or prompt the user.
 * requestValidIDCardSCAbsolutePath chains the IDCardSC lookup with a background step that turns
 * that image into a local file path.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**
 * TS115_IdentityVerification表的实体类
 */
public class TS115_IdentityVerificationEntity extends BaseEntity
{
     /**
      * Table name passed to the base save and used as the log tag.
      */
     public static final String TABLE_NAME="TS115_IdentityVerification";

     /**
      * Each getter reads its column with getValueNoNull and each setter writes it with setValue
      * under the same key; the keys match the column names used in the DAO's SQL.
      */
     public String getAddress() {
         return getValueNoNull("Address");
     }

     public void setAddress(String value) {
         setValue("Address", value);
     }

     public String getECAddress() {
         return getValueNoNull("ECAddress");
     }

     public void setECAddress(String value) {
         setValue("ECAddress", value);
     }

     public String getECEnterprise() {
         return getValueNoNull("ECEnterprise");
     }

     public void setECEnterprise(String value) {
         setValue("ECEnterprise", value);
     }

     public String getECSignature() {
         return getValueNoNull("ECSignature");
     }

     public void setECSignature(String value) {
         setValue("ECSignature", value);
     }

     public String getECSigned() {
         return getValueNoNull("ECSigned");
     }

     public void setECSigned(String value) {
         setValue("ECSigned", value);
     }

     public String getIDCardFM() {
         return getValueNoNull("IDCardFM");
     }

     public void setIDCardFM(String value) {
         setValue("IDCardFM", value);
     }

     public String getIDCardName() {
         return getValueNoNull("IDCardName");
     }

     public void setIDCardName(String value) {
         setValue("IDCardName", value);
     }

     public String getIDCardNumber() {
         return getValueNoNull("IDCardNumber");
     }

     public void setIDCardNumber(String value) {
         setValue("IDCardNumber", value);
     }

     public String getIDCardSC() {
         return getValueNoNull("IDCardSC");
     }

     public void setIDCardSC(String value) {
         setValue("IDCardSC", value);
     }

     public String getIDCardZM() {
         return getValueNoNull("IDCardZM");
     }

     public void setIDCardZM(String value) {
         setValue("IDCardZM", value);
     }

     /**
      * Soft-delete flag: delete sets it to 1 and every query here reads only rows where it is 0.
      */
     public String getIsDelete() {
         return getValueNoNull("IsDelete");
     }

     public void setIsDelete(String value) {
         setValue("IsDelete", value);
     }

     public String getPersonID() {
         return getValueNoNull("PersonID");
     }

     public void setPersonID(String value) {
         setValue("PersonID", value);
     }

     public String getPhoneNumber() {
         return getValueNoNull("PhoneNumber");
     }

     public void setPhoneNumber(String value) {
         setValue("PhoneNumber", value);
     }

     public String getSelfiePic() {
         return getValueNoNull("SelfiePic");
     }

     public void setSelfiePic(String value) {
         setValue("SelfiePic", value);
     }

     public String getSelfieVideo() {
         return getValueNoNull("SelfieVideo");
     }

     public void setSelfieVideo(String value) {
         setValue("SelfieVideo", value);
     }

     /**
      * The approved-ID lookups accept only '02'; the duplicate check accepts '01' or '02'.
      */
     public String getStatusKey() {
         return getValueNoNull("StatusKey");
     }

     public void setStatusKey(String value) {
         setValue("StatusKey", value);
     }

     /**
      * Row key used by delete and returned as the key of the valid-ID list.
      */
     public String getTID() {
         return getValueNoNull("TID");
     }

     public void setTID(String value) {
         setValue("TID", value);
     }

     public String getVerifiedDateTime() {
         return getValueNoNull("VerifiedDateTime");
     }

     public void setVerifiedDateTime(String value) {
         setValue("VerifiedDateTime", value);
     }

    /**
     * The instance methods work through BaseEntityDao with a Context; the static helpers go
     * straight to DBHelper or the web API.
     */
    public static class DAO extends BaseEntityDao<TS115_IdentityVerificationEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Overload that offers the later option whenever the lessee setting allows it.
         */
        public static void checkIsOk(Context mContext, CharSequence callReasonMessage, Runnable onOKRunnable) {
            checkIsOk(mContext, callReasonMessage, true, onOKRunnable);
        }

        /**
         * 有有效的实名认证时执行onOKRunnable，否则弹框提示去进行实名认证。
         */
        public static void checkIsOk(Context mContext, CharSequence callReasonMessage, boolean canEnableLater, Runnable onOKRunnable) {
            // The callback runs right away for the local table or later for the web API; a null or
            // empty list means no approved verification.
            getValidIdCardListAsync(mContext, (entityList)->{
                if(entityList == null || entityList.size() <= 0) {
                    // The dialog cannot be cancelled, so the user must pick a button; the positive
                    // one opens IdentityVerificationListActivity and does not run the action.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setTitle(TextUtils.getString(R.string.j1026))
                            .setMessage(callReasonMessage)
                            .setCancelable(false)
                            .setPositiveButton(TextUtils.getString(R.string.c1023), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    mContext.startActivity(new Intent(mContext, IdentityVerificationListActivity.class));
                                }
                            });

                    // The defer button, which runs the action anyway, appears only if the caller
                    // allows it and the lessee setting enables it.
                    if(canEnableLater && CM01_LesseeCM.isNeedCheckIdentityVerificationAndEnableLater()) {
                        builder.setNegativeButton(TextUtils.getString(R.string.b1014), new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                onOKRunnable.run();
                            }
                        });
                    }
                    MessageUtils.showDialogSafely(builder.create());
                }else{
                    onOKRunnable.run();
                }
            });
        }

        public List<TS115_IdentityVerificationEntity> getList() {
			// All rows not soft-deleted, whatever their status.
			return super.getListByArgs("select * \nfrom TS115_IdentityVerification\nwhere IsDelete = 0\n ;");
        }

        /**
         * Soft delete: the row stays and only IsDelete becomes 1, so every query here skips it; a
         * tid with no row changes nothing.
         */
        public static void delete(String tid) {
            DBHelper.execSQLByArgs(  "update TS115_IdentityVerification\n" +
                                        "set IsDelete = 1\n" +
                                        "where TID = ?1;", tid);
        }

        public void save(TS115_IdentityVerificationEntity entity)
        {
            super.save(TS115_IdentityVerificationEntity.TABLE_NAME, entity);
        }

        public static void getValidIdCardListAsync(Context mContext, Runnable1<List<KeyValueEntity>> runnable1) {
            // Online mode asks the web API, which may answer from cache; offline mode reads the
            // local table and calls back at once on the calling thread.
            if (CM01_LesseeCM.isCoinNeedOnline()) {
                IdentityVerificationListWebApi.getInstance().getValidIdCardListFromCacheOrOnline(mContext, runnable1);
            }else{
                runnable1.run(getValidIdCardListFromDB());
            }
        }

        @NonNull
        private static List<KeyValueEntity> getValidIdCardListFromDB() {
            // Returns TID and IDCardName pairs of non-deleted rows with status '02' as
            // KeyValueEntity items.
            String sql = "select TID, IDCardName\n" +
                    "from TS115_IdentityVerification\n" +
                    "where IsDelete = 0\n" +
                    "  and StatusKey in ('02');";//已审核
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql));
        }

        public static boolean isHadTheSame(String idCardNumber) {
            // Counts non-deleted rows with the same card number whose status is '01' or '02'; rows
            // in any other status do not count. A count that cannot be parsed becomes 0, so the
            // answer is false.
            int count = Utils.obj2int(DBHelper.getStringByArgs("" +
                    "select count(TID)\n" +
                    "from TS115_IdentityVerification\n" +
                    "where IsDelete = 0\n" +
                    "  and StatusKey in ('01', '02') " +//待审核|已审核
                    " and IDCardNumber = ?1;", idCardNumber),0);
            return count > 0;
        }

        /**
         * Finds the IDCardSC value of an approved verification and hands it to onGet.
         */
        private static void requestValidIDCardSC(Context mContext, @NonNull Runnable1<String> onGet) {
            //网络申请 begin
            if (CM01_LesseeCM.isCoinNeedOnline()) {
                // Online, a request error is only logged and onGet is not called.
                IdentityVerificationListWebApi.getInstance().getCacheOrOnline(
                        mContext,
                        (error) -> LogEx.w(TABLE_NAME, "requestValidIDCardSCAbsolutePath", error),
                        (response) -> {
                            if (response.Data == null) {
                                LogEx.w(TABLE_NAME, "requestValidIDCardSCAbsolutePath", "response.Data == null", response);
                                return;
                            }
                            // The first record with status '02' wins; when none exists only a log
                            // is written and onGet never runs.
                            for (TS115_IdentityVerificationEntity entity : response.Data.getEntityList()) {
                                switch (TextUtils.valueOfNoNull(entity.getStatusKey())) {
                                    case "02": {
                                        onGet.run(entity.getIDCardSC());
                                        return;
                                    }
                                }
                            }
                            //没有审核通过的实名认证
                            LogEx.w(TABLE_NAME, "requestValidIDCardSCAbsolutePath", "没有找到有效的实名认证", response.Data.Records);
                        });
            } else {//网络申请 end
                // Offline, the lookup is limited to the last logged-in person, and whatever the
                // query returns is passed on, even when no row matches.
                onGet.run(DBHelper.getStringByArgs("" +
                                "select IDCardSC\n" +
                                "from TS115_IdentityVerification\n" +
                                "where IsDelete = 0\n" +
                                "  and StatusKey in ('02')\n" +//已审核
                                "  and PersonID = ?1",
                        VSfaConfig.getLastLoginEntity().getPersonID()));
            }
        }

        /**
         * Resolves IDCardSC to a local image path, downloading it when absent, and calls onGet
         * only with a non-blank path.
         */
        private  static void requestValidIDCardSCAbsolutePath(String IDCardSC, @NonNull Runnable1<String> onGet) {
            // A blank value is logged with the person ID and onGet is never called.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(IDCardSC)) {
                LogEx.w(TABLE_NAME, "TS115.IDCardSC Empty", "PID=", VSfaConfig.getLastLoginEntity().getPersonID());
            } else {
                new ParallelAsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void[] params) {
                        // The file check and download run on the ParallelAsyncTask background
                        // thread.
                        File apFile = VSfaConfig.getImageSDFile(IDCardSC);
                        // An existing local file is used as is; otherwise the image is downloaded
                        // and the file checked again, since a true download result alone is not
                        // taken as proof the file exists.
                        if (!apFile.exists()) {
                            if (!SyncServiceDwonCustomerImage.downloadImageFromUrl(IDCardSC)) {
                                LogEx.w(TABLE_NAME, "TS115.IDCardSC Download return false", "sc=", IDCardSC, "apath=", apFile.getAbsolutePath());
                                return null;
                            } else if (apFile.exists()) {
                                LogEx.d(TABLE_NAME, "TS115.IDCardSC Download OK ! And SDCard file.exists!");
                                return apFile.getAbsolutePath();
                            } else {
                                LogEx.w(TABLE_NAME, "requestValidIDCardSCAbsolutePath.downloadImageFromUrl failed", "sc=", IDCardSC, "apath=", apFile.getAbsolutePath());
                                return null;
                            }
                        } else {
                            LogEx.d(TABLE_NAME, "TS115.IDCardSC SDCard file.exists!");
                            return apFile.getAbsolutePath();
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // A null result from a failed download or a missing file means onGet is
                        // skipped without notice.
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(result)) {
                            onGet.run(result);
                        }
                    }
                }.execute();
            }
        }
        /**
         * Public entry: the IDCardSC lookup, then file resolution; onGet receives an absolute path
         * only when both steps succeed.
         */
        public static void requestValidIDCardSCAbsolutePath(Context mContext, @NonNull Runnable1<String> onGet) {
            requestValidIDCardSC(mContext, (IDCardSC)->requestValidIDCardSCAbsolutePath(IDCardSC, onGet));
        }

	 }
}
