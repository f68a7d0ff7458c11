package net.fentalio.vsfa.v121v.ai.baidu;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.MS420_CPRItem_ProductBelong_ConfigEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduOcrWithPreOcrMode
{
    private static final String TAG;
    private final AI_OCR_Args mAiOcrArgs;
    private final AI_OCR_StateManager.VisitState mState;
    private final int mAiOcrType;

    // Runs the Baidu OCR request, merges its results and reports progress and the final result to the listener.
    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity, String, AI_OCR_Result>
    {
        private final WeakReference<Context> mContextRef;
        private final AI_OCR_Args mAiOcrArgs;
        private final int mAiOcrType;
        @Nullable
        private ProgressDialog mProgressDialog;
        private final AI_OCR_StateManager.VisitState mState;
        private final OnAiOcrFinishedListener mListener;
        private int mCurrentTimeout=-1;

        public synchronized int getCurrentTimeout()
        {
            // -1 means not loaded yet. The configured value is read once per task, and the method
            // is synchronized so concurrent callers read it only once. It falls back to 10000 ms.
            if(mCurrentTimeout==-1){
                mCurrentTimeout = Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C458"), 10000);
                LogEx.i(TAG,"AI自动识别的超时阀值(毫秒)=",mCurrentTimeout);
            }
            return mCurrentTimeout;
        }

        private List<String> mValidMaLiCprItemNameList;
        private List<String> mMaLiProductNumberListOfPiFa;
        private List<String> mMaLiProductNumberListOfXunWeiChina;

        private List<String> getValidMaLiCprItemNameList()
        {
            // Only a non-null result is cached. A null result is looked up again on every call,
            // and both getters below treat null the same as empty.
            if (mValidMaLiCprItemNameList == null)
            {
                mValidMaLiCprItemNameList = MaLiPaiMianManager.getValidMaLiCprItemNameList(mAiOcrArgs.getWorkTemplateID(), mAiOcrArgs.getWorkStepGroupID(), mAiOcrArgs.getCPRItemID());
            }
            return mValidMaLiCprItemNameList;
        }

        @NonNull
        public List<String> getMaLiProductNumberListOfPiFa()
        {
            if (mMaLiProductNumberListOfPiFa == null)
            {
                if(getValidMaLiCprItemNameList()!=null && !getValidMaLiCprItemNameList().isEmpty()) {
                    // Rows come only from fee tags in category C267 whose value is one of the two
                    // wholesale regions, and only for products whose SKU differs from TID.
                    Map<String, String> productNumberMappingCprItem = DBHelper.getStringMap(
                            DBHelper.getCursorByArgs("" +
                                    "select distinct AI.ProductNumber, AI.CPRItemName\n" +
                                    "from RS151_FeeTagCPRItemName R\n" +
                                    "         INNER JOIN SCM04_LesseeKey LK\n" +
                                    "                    ON LK.IsDelete = 0\n" +
                                    "                        AND LK.IsEnabled = 1\n" +
                                    "                        AND LK.CodeCategory = 'C267'\n" +
                                    "                        AND LK.Value in ('批发渠道陈列北区', '批发渠道陈列南区')\n" +
                                    "                        AND LK.Key = R.FeeTagKey\n" +
                                    "         INNER JOIN MS432_AIOCRItemMap AI\n" +
                                    "                    ON AI.IsDelete = 0\n" +
                                    "                        AND AI.CPRItemName = R.CPRItemName\n" +
                                    "         INNER JOIN MS50_CPRItem CI\n" +
                                    "                    ON CI.IsDelete = 0\n" +
                                    "                        AND CI.IsEnabled = 1\n" +
                                    "                        AND CI.CPRItemName = R.CPRItemName\n" +
                                    "                        AND CI.ControlTypeKey IN (20, 21)\n" +
                                    "                        AND CI.ItemData like '%' || AI.CPRItemValue || '%'\n" +
                                    "         INNER JOIN MS06_Product P\n" +
                                    "                    ON P.IsDelete = 0\n" +
                                    "                        AND P.IsEnabled = 1\n" +
                                    "                        AND P.ProductNumber = AI.ProductNumber\n" +
                                    "                        AND P.SKU != P.TID\n" +
                                    "WHERE R.IsDelete = 0;", new String[0]));
                    mMaLiProductNumberListOfPiFa = new ArrayList<>();
                    // The map is keyed by product number, so a product linked to several item
                    // names keeps only one of them. Only that name is checked against the visible
                    // items.
                    for (Map.Entry<String, String> productNumberAndCprItemName : productNumberMappingCprItem.entrySet()) {
                        String productNumber = productNumberAndCprItemName.getKey();
                        String productMaLiCprItemName = productNumberAndCprItemName.getValue();
                        if (!getValidMaLiCprItemNameList().contains(productMaLiCprItemName)) {
                            continue;
                        }
                        // Keeps the first-seen order and adds each product number once.
                        if (!mMaLiProductNumberListOfPiFa.contains(productNumber)) {
                            mMaLiProductNumberListOfPiFa.add(productNumber);
                        }
                    }
                    if(mMaLiProductNumberListOfPiFa.isEmpty()){
                        LogEx.w(TAG,"批发渠道陈列","居然没有找到批发渠道关联的有效条码",
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }else{
                        LogEx.i(TAG,"批发渠道陈列","批发渠道关联的有效条码数量=",mMaLiProductNumberListOfPiFa.size(),
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }
                }else{
                    LogEx.d(TAG,"批发渠道陈列","没有有效的显示到界面的关联条码指标项,无法计算条码个数和排面个数.");
                    // Caches an empty list, so this query is not retried during this task and
                    // callers never receive null.
                    mMaLiProductNumberListOfPiFa = new ArrayList<>();
                }
            }
            return mMaLiProductNumberListOfPiFa;
        }

        @NonNull
        public List<String> getMaLiProductNumberListOfXunWeiChina()
        {
            if (mMaLiProductNumberListOfXunWeiChina == null)
            {
                if(getValidMaLiCprItemNameList()!=null && !getValidMaLiCprItemNameList().isEmpty()) {
                    // Same as the wholesale query, but for the single fee tag value 寻味中华陈列 and
                    // without the SKU != TID filter.
                    Map<String, String> productNumberMappingCprItem = DBHelper.getStringMap(
                            DBHelper.getCursorByArgs("" +
                                    "select distinct AI.ProductNumber, AI.CPRItemName\n" +
                                    "from RS151_FeeTagCPRItemName R\n" +
                                    "         INNER JOIN SCM04_LesseeKey LK\n" +
                                    "                    ON LK.IsDelete = 0\n" +
                                    "                        AND LK.IsEnabled = 1\n" +
                                    "                        AND LK.CodeCategory = 'C267'\n" +
                                    "                        AND LK.Value = '寻味中华陈列'\n" +
                                    "                        AND LK.Key = R.FeeTagKey\n" +
                                    "         INNER JOIN MS432_AIOCRItemMap AI\n" +
                                    "                    ON AI.IsDelete = 0\n" +
                                    "                        AND AI.CPRItemName = R.CPRItemName\n" +
                                    "         INNER JOIN MS50_CPRItem CI\n" +
                                    "                    ON CI.IsDelete = 0\n" +
                                    "                        AND CI.IsEnabled = 1\n" +
                                    "                        AND CI.CPRItemName = R.CPRItemName\n" +
                                    "                        AND CI.ControlTypeKey IN (20, 21)\n" +
                                    "                        AND CI.ItemData like '%' || AI.CPRItemValue || '%'\n" +
                                    "         INNER JOIN MS06_Product P\n" +
                                    "                    ON P.IsDelete = 0\n" +
                                    "                        AND P.IsEnabled = 1\n" +
                                    "                        AND P.ProductNumber = AI.ProductNumber\n" +
                                    "WHERE R.IsDelete = 0;", new String[0]));
                    mMaLiProductNumberListOfXunWeiChina = new ArrayList<>();
                    for (Map.Entry<String, String> productNumberAndCprItemName : productNumberMappingCprItem.entrySet()) {
                        String productNumber = productNumberAndCprItemName.getKey();
                        String productMaLiCprItemName = productNumberAndCprItemName.getValue();
                        if (!getValidMaLiCprItemNameList().contains(productMaLiCprItemName)) {
                            continue;
                        }
                        if (!mMaLiProductNumberListOfXunWeiChina.contains(productNumber)) {
                            mMaLiProductNumberListOfXunWeiChina.add(productNumber);
                        }
                    }
                    if(mMaLiProductNumberListOfXunWeiChina.isEmpty()){
                        LogEx.w(TAG,"寻味中华陈列","居然没有找到寻味中华关联的有效条码",
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }else{
                        LogEx.i(TAG,"寻味中华陈列","寻味中华关联的有效条码数量=",mMaLiProductNumberListOfXunWeiChina.size(),
                                "显示到界面的关联条码指标项数量=",getValidMaLiCprItemNameList().size(),
                                "费用标签关联的有效数量=",productNumberMappingCprItem.size());
                    }
                }else{
                    LogEx.d(TAG,"寻味中华陈列","没有有效的显示到界面的关联条码指标项,无法计算条码个数和排面个数.");
                    // Caches an empty list, so callers never receive null and the query is not
                    // retried.
                    mMaLiProductNumberListOfXunWeiChina = new ArrayList<>();
                }
            }
            return mMaLiProductNumberListOfXunWeiChina;
        }

        private MS420_CPRItem_ProductBelong_ConfigEntity.DAO ms420Dao;

        private MS420_CPRItem_ProductBelong_ConfigEntity.DAO getMs420Dao() {
            if(ms420Dao ==null){
                // Created lazily on first use and reused for the rest of this task.
                ms420Dao = new MS420_CPRItem_ProductBelong_ConfigEntity.DAO(ActivityTracker.requireContext(),"GuaMianHuoJia");
            }
            return ms420Dao;
        }

        private ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO;

        public ProductPinLeiOrFenLeiEntity.Dao getPinLeiDAO(){
            if(mPinLeiDAO == null){
                mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
            }
            return mPinLeiDAO;
        }

        @Override
        protected void onPreExecute() {
            // The context is held weakly so the task does not keep the screen alive. If it is
            // already gone, no dialog is created, and later callbacks check for that.
            Context context = mContextRef.get();
            if (context == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
            mProgressDialog.setMessage(TextUtils.getString(R.string.f1013));
            // Not cancelable, so the user cannot dismiss the dialog while recognition is still
            // running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @Override
        protected void onCancelled(AI_OCR_Result result) {
            // Sends cancellation through the normal finish path, so the listener is still notified
            // and the dialog still dismissed.
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(AI_OCR_Result result) {
            try {
                if (mListener != null) {
                    // The listener never gets null. A missing result is replaced by an empty
                    // result of this task's OCR type.
                    mListener.onAiOcrFinished(result == null ? new AI_OCR_Result(mAiOcrType) : result);
                }
            } catch (Exception ex) {
                // A listener exception is caught here so that the dialog is still dismissed in the
                // finally block.
                LogEx.e("AsyncGetInterface", ex);
            } finally {
                try {
                    // The dialog is null when the context was gone in onPreExecute. dismiss can
                    // also throw if the window is already gone, which is why it has its own try.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String[] values) {
            if (mProgressDialog == null) {
                return;
            }
            // Only a single-value update replaces the message. Any other number of values is
            // ignored.
            if (values.length == 1) {
                mProgressDialog.setMessage(values[0]);
            }
        }

        private JSONObject mMergedOcrResultObj;
        private boolean mIsGetOcrResultJsonOnlyMode = false;
        private boolean mIsForcePhotomosaicMode = false;

        @WorkerThread
        public void getOcrResultJsonOnlySync(List<PhotoPanelEntity> selectedPhotoGroupList) {
            // Both flags are set before the call and never reset, so this task object is meant for
            // this one synchronous use. doInBackground runs directly on the calling thread, so no
            // progress dialog is shown and the listener is never called.
            mIsGetOcrResultJsonOnlyMode = true;
            mIsForcePhotomosaicMode = true;
            doInBackground(selectedPhotoGroupList.toArray(new PhotoPanelEntity[0]));
        }

        private void processMergedResult(String taskId, Map<String, JSONObject> orderedImageJsonObjMap, Map<String, String> baiduCameraPhotoResultJsonMap, AI_OCR_Result baiduOCR_result) {
            try {
                // Clears the stored result first, so that if merging throws, the state holds null
                // and not a result from an earlier run.
                mState.setResultJson(taskId, null);
                String mergedResultJson = BaiduCameraStartHelper.getMergedOcrResultJson(mState.getBaiduCameraPhotomosaicTaskId(mAiOcrType), orderedImageJsonObjMap, AI_OCR_Manager.getBaiduOcrCameraConfig());
                mState.setResultJson(taskId, mergedResultJson);
                // An empty merge result leaves mMergedOcrResultObj unchanged, and the finally
                // block still commits.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mergedResultJson)){
                    LogEx.d(TAG, "processMergedResult", "去重结果=空",mergedResultJson);
                    return;
                }
                mMergedOcrResultObj = new JSONObject(mergedResultJson);
                final JSONObject taskResultObj = mMergedOcrResultObj.optJSONObject("task_result");
                // The merge counts as successful only when error_msg, task_status and
                // task_result.fail_msg all equal "success" and task_result is not empty.
                if("success".equals(mMergedOcrResultObj.optString("error_msg"))
                    && "success".equals(mMergedOcrResultObj.optString("task_status"))
                    && taskResultObj != null
                    && taskResultObj.length() != 0
                    && "success".equals(taskResultObj.optString("fail_msg"))) {
                    final JSONArray bboxArray = taskResultObj.optJSONArray("bbox");
                    final JSONArray sku_stat_infoArray = taskResultObj.optJSONArray("sku_stat_info");
                    final JSONObject visualBbox = taskResultObj.optJSONObject("visual_bbox");
                    // Both bbox and sku_stat_info must be non-empty. visual_bbox is optional and
                    // is logged as -1 when it is absent.
                    if(bboxArray != null && bboxArray.length() != 0
                            && sku_stat_infoArray != null && sku_stat_infoArray.length() != 0) {
                        LogEx.i(TAG, "processMergedResult", "去重结果", "bbox数量=", bboxArray.length(), "sku_stat_info数量=", sku_stat_infoArray.length(), "visual_bbox=", visualBbox==null?-1:visualBbox.length());
                        // SKU statistics are applied before the visual boxes are mapped to
                        // facings, and both write into the same result object.
                        processMergedResult_whenIsOk_sku_stat_info(baiduOCR_result, sku_stat_infoArray);
                        processMergedResult_whenIsOk_VisualBbox2PaiMian(visualBbox, baiduOCR_result, orderedImageJsonObjMap, baiduCameraPhotoResultJsonMap);
                    }else{
                        LogEx.w(TAG, "processMergedResult", "去重后都是出现空bbox||sku_stat_info数据",bboxArray,sku_stat_infoArray,visualBbox,mergedResultJson);
                    }
                }else{
                    LogEx.w(TAG, "processMergedResult", "去重结果=失败",mergedResultJson);
                }
            } catch (Exception e) {
                // JSON parse errors and merge errors are only logged. The caller's result object
                // keeps whatever was filled before the failure.
                LogEx.w(TAG, "processMergedResult", "本地去重复", e);
            } finally {
                // Commits on every path, including an empty merge result, a failed status and an
                // exception, so the cleared or new result is always saved.
                mState.commit();
            }
        }

    }
}
