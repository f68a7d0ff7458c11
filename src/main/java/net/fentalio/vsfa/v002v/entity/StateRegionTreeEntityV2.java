/*
 * Keeps a local copy of the administrative region tree in table SS16_StateRegion and resolves
 * device locations to region ids. Level-2 ids are the unit of download. downloadStateRegionOnline
 * filters them against InnerState, a preferences-backed record of ids already fetched, calls the
 * child-node interface, deletes the existing children of every returned parent code, saves the new
 * rows and then marks the ids. tryGetStateRegionIdFromLocation matches a location against the
 * table in several steps and can ask the server to create a level-4 node, which
 * Level4StateRegionRow.save2db then stores. TreeDialog4StateRegion makes a tap on an undownloaded
 * level-2 node fetch its children and splice them into the open tree before the usual click
 * handling runs, using the Dao to turn query rows into TreeNode lists.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1NoNull;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.WebApi4InfoReport;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;

/**
 * 行政区域树实体
 */
public class StateRegionTreeEntityV2 extends BaseEntity {

    /**
     * Tag used by every LogEx call in this class.
     */
    private static final String TAG = "StateRegionTreeEntity";

    /**
     * Gson target for one element of the JSON array carried in ResponseData.StateList; Gson maps
     * by field name, so these names must match the JSON keys exactly.
     */
    private static class StateRegionNode {
        String TID;//TID
        String StateNumber;//行政区域编号
        String StateCode;//行政区域编码
        String StateName;//行政区域名称
        String ParentCode;//父级行政区域
        String Level; //行政区域等级
    }

    /**
     * StateList holds a JSON array as a string rather than a nested object, so it is parsed a
     * second time after the response envelope itself is deserialized.
     */
    private static class ResponseData {
        String StateList;
    }

    /**
     * Envelope type handed to AsyncGetInterface so the child-node reply deserializes into
     * ResponseData.
     */
    private static class AsyncResponseData extends AsyncBaseEntity<ResponseData> {

    }

    /**
     * Envelope for the CreateNode reply; its Data.StateRegion carries the node the server created.
     */
    public static class Level4StateRegionEntity extends AsyncBaseEntity<Level4StateRegionEntityData> {

    }

    public static class Level4StateRegionEntityData {
        public Level4StateRegionRow StateRegion;
    }

    /**
     * Public fields are filled by the response deserializer; save2db copies all of them except
     * ParentStateCode.
     */
    public static class Level4StateRegionRow {
        public String Level;
        public String ParentCode;
        public String ParentStateCode;
        public String StateCode;
        public String StateName;
        public String StateNumber;
        public String TID;

        /**
         * Copies the row into a fresh entity with IsDelete "0", the same shape the bulk download
         * writes, and saves it into SS16_StateRegion through Dao using the context from
         * ActivityTracker. It is called from the request's pre-post-execute hook, so the row
         * exists before the success callback reads TID and StateName.
         */
        public void save2db() {
            StateRegionTreeEntityV2 entity = new StateRegionTreeEntityV2();
            entity.setValue("TID", TID);
            entity.setValue("IsDelete", "0");
            entity.setValue("StateNumber", StateNumber);
            entity.setValue("StateCode", StateCode);
            entity.setValue("StateName", StateName);
            entity.setValue("ParentCode", ParentCode);
            entity.setValue("Level", Level);
            new Dao(ActivityTracker.requireContext()).save(entity);
        }
    }

    /**
     * Preferences-backed store named StateRegionTreeEntityDownloadState. One key holds the server
     * update time the marks belong to. Every other key is a level-2 id mapped to "1" (downloaded
     * with data) or "0" (downloaded, empty); an id with no key reads as "-1", meaning never
     * downloaded.
     */
    private static class InnerState extends BaseState{

        public InnerState() {
            super("StateRegionTreeEntityDownloadState");
        }

        /**
         * Returns null when no time is stored yet; in downloadStateRegionOnline the server time's
         * equals(null) is then false, so the first run takes the reset path.
         */
        @Nullable
        private String getStateRegionLastUpdateTime() {
            return getString("StateRegionLastUpdateTime", null);
        }

        /**
         * Commits at once, so the stored time persists even if no id gets marked later.
         */
        private void setStateRegionLastUpdateTime(String value) {
            putString("StateRegionLastUpdateTime", value).commit();
        }

        /**
         * Both "1" and "0" count as downloaded, so a level-2 id whose download returned no rows is
         * not requested again until the update time changes.
         */
        public boolean isHadDownloaded(@NonNull String level2Id) {
            //值只要不为-1就表示已经下载过了,不管本地有没有数据
            return !getString(level2Id, "-1").equals("-1");
        }

        /**
         * 清空所有下载记录并更新最后更新时间
         * @param currentStateRegionLastUpdateTime 当次最新时间
         */
        public void resetAndUpdateStateRegionLastUpdateTime(String currentStateRegionLastUpdateTime) {
            // Clears every key, the old time included; the clear and the new time are committed
            // together by the commit inside setStateRegionLastUpdateTime.
            this.mEditor.clear();
            this.setStateRegionLastUpdateTime(currentStateRegionLastUpdateTime);
        }

        /**
         * Writes "1" or "0" for each id according to hasData and commits once after the loop; an
         * empty list only commits.
         */
        public void saveLevel2IdsAndDownloadOnlyResult(List<String> newNeedDownLoadLevel2ids, boolean hasData) {
            for (String level2Id:newNeedDownLoadLevel2ids) {
                putString(level2Id, hasData ? "1":"0");//标记指定级别2的id下载过了
            }
            commit();
        }
    }

    /**
     * Reads and writes StateRegionTreeEntityV2 rows; both save overloads target table
     * SS16_StateRegion.
     */
    public static class Dao extends BaseEntityDao<StateRegionTreeEntityV2> {
        public Dao(Context context) {
            super(context);
        }

        public static String getStateRegionName(String stateRegionID) {
            return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_stateRegionName, new Object[]{stateRegionID}));
        }

        /**
         * Builds the whole region tree from sql_get_stateRegions. Each row's ID, NAME and ParentID
         * columns supply the node id, label and parent link, and tips are always null.
         * oldTreeNodeMap is passed to TreeNode.buildTree unchanged and may be null.
         */
        @NonNull
        public List<TreeNode> getListStateRegionEntity(@Nullable Map<String, TreeNode> oldTreeNodeMap){
            return TreeNode.buildTree(this.getList(R.string.sql_get_stateRegions), oldTreeNodeMap, new TreeNode.OnTreeNodeFieldDataExtractListener<StateRegionTreeEntityV2>() {
                @Override
                @NonNull
                public String getID(@NonNull StateRegionTreeEntityV2 item) {
                    return item.getTID();
                }

                @Override
                @Nullable
                public String getTips(@NonNull StateRegionTreeEntityV2 item) {
                    return null;
                }

                @Override
                @NonNull
                public String getName(@NonNull StateRegionTreeEntityV2 item) {
                    return item.getName();
                }

                @Override
                @NonNull
                public String getParentId(@NonNull StateRegionTreeEntityV2 item) {
                    return item.getParentID();
                }
            });
        }

        /**
         * Returns the direct children of one parent from sql_get_stateRegions_by_pid. Every row
         * gets an empty parent id, so the result is a flat list; TreeDialog4StateRegion sets each
         * node's parent itself before attaching them.
         */
        @NonNull
        public List<TreeNode> getListStateRegionEntityByParentCode(String parentStateRegionCode) {
            return TreeNode.buildTree(this.getListByArgs(R.string.sql_get_stateRegions_by_pid, new String[]{parentStateRegionCode}), null, new TreeNode.OnTreeNodeFieldDataExtractListener<StateRegionTreeEntityV2>() {
                @Override
                @NonNull
                public String getID(@NonNull StateRegionTreeEntityV2 item) {
                    return item.getTID();
                }

                @Override
                @Nullable
                public String getTips(@NonNull StateRegionTreeEntityV2 item) {
                    return null;
                }

                @Override
                @NonNull
                public String getName(@NonNull StateRegionTreeEntityV2 item) {
                    return item.getName();
                }

                @Override
                @NonNull
                public String getParentId(@NonNull StateRegionTreeEntityV2 item) {
                    return "";//只取直接子节点,所以直接设置为空
                }
            });
        }

        /**
         * The list save can throw; downloadStateRegionOnline relies on that to reach its catch
         * block and report failure.
         */
        public void save(List<StateRegionTreeEntityV2> entityList) throws Exception {
            super.save("SS16_StateRegion",entityList);
        }

        public void save(StateRegionTreeEntityV2 entity) {
            super.save("SS16_StateRegion",entity);
        }
    }

    public String getID() {
        return this.getValue("ID");
    }

    public String getName() {
        return this.getValue("NAME");
    }

    public String getParentID() {
        return this.getValue("ParentID");
    }

    public String getTID() {
        return this.getValue("ID");
    }

    public void setTID(String tid) {
        this.setValue("TID", tid);
    }

    /**
     * isFaild is true when the reply is null, carries an error, or processing throws. Input with
     * nothing new to fetch, an empty result and a saved result all report false.
     */
    public interface OnDownloadStateRegionCompletedListener{
        void onDownloadStateRegionCompleted(boolean isFaild);
    }

    /**
     * 根据参数的级别2的ID列表在线下载其下的行政区域数据
     * @param newLevel2IdsInput 需要下载的级别2的ID列表
     */
    public static void downloadStateRegionOnline(final @NonNull Context context,
                                                         @NonNull List<String> newLevel2IdsInput,
                                                         final OnDownloadStateRegionCompletedListener onDownloadStateRegionCompletedCallBack){
        // An empty request completes at once as a success, without touching InnerState or the
        // network.
        if(newLevel2IdsInput.isEmpty()){
            onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(false);
            return;
        }
        final InnerState state = new InnerState();

        // Stays null when the server time changed, which sends the full input list below;
        // otherwise it becomes the filtered list.
        List<String> newlyLevel2Ids = null;
        //后台行政区域数据有更新时,清空本地下载记录
        if(!CM01_LesseeCM.getStateRegionLastUpdateTime().equals(state.getStateRegionLastUpdateTime())){
            LogEx.w(TAG,
                    "检测到后台配置行政区域数据的最后更新时间和本地缓存时间不一致",
                    "最新的=",CM01_LesseeCM.getStateRegionLastUpdateTime(),
                    "缓存的=", state.getStateRegionLastUpdateTime());
            state.resetAndUpdateStateRegionLastUpdateTime(CM01_LesseeCM.getStateRegionLastUpdateTime());
            //后续下载改为全量下载
        } else {
            newlyLevel2Ids = new ArrayList<>();
            //只下载还没有下载过的ID
            for (String currentLevel2id : newLevel2IdsInput) {
                if (state.isHadDownloaded(currentLevel2id))
                {
                    continue;
                }
                newlyLevel2Ids.add(currentLevel2id);
            }
            if (newlyLevel2Ids.isEmpty()) {
                onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(false);
                return;
            }
        }
        // Only the filtered path replaces the input; on the reset path the whole input list is
        // kept.
        if (newlyLevel2Ids != null) {
            newLevel2IdsInput = newlyLevel2Ids;//替换为过滤后的ID列表
        }

        LogEx.d(TAG,"需要下载的newLevel2Ids=",JsonUtils.toJson(newlyLevel2Ids));
        // The callback needs a final reference. This same list is later marked as downloaded, so
        // the marks match exactly what was requested.
        final List<String> finalNewLevel2Ids = newLevel2IdsInput;//需要final才能在回调中使用
        final JsonObject jsonObject = new JsonObject();
        // Request body is {"StateIDs": [...]}, built with the shared Gson instance.
        jsonObject.add("StateIDs", JsonUtils.getGson().toJsonTree(newLevel2IdsInput));

        // Runs the child-node action asynchronously and deserializes the reply into
        // AsyncResponseData; each branch below ends by calling the completion listener.
        new AsyncGetInterface<AsyncResponseData>(
                context,
                "BaseData.StateRegion.SeaarchChildNode",
                jsonObject,
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseData>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(AsyncResponseData object) {
                        try {
                            // A null reply counts as failure and leaves the marks untouched, so
                            // the same ids are requested on the next call.
                            if (object == null) {
                                onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(true);
                                return;
                            }
                            // A server-side error shows its Message as a long toast and also
                            // leaves the ids unmarked.
                            if (object.isResultHadError()) {
                                ToastEx.makeTextAndShowLong(object.Message);
                                onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(true);
                                return;
                            }
                            // A blank StateList marks the ids "0": they count as downloaded and
                            // are not asked for again until the update time changes.
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(object.Data.StateList)) {
                                LogEx.d(TAG, "下载到的数据 object.Data.StateList 为空");
                                state.saveLevel2IdsAndDownloadOnlyResult(finalNewLevel2Ids, false);
                                onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(false);
                                return;
                            }
                            // The TypeToken keeps the generic element type, so Gson builds
                            // StateRegionNode instances rather than maps.
                            final ArrayList<StateRegionNode> nodeList = JsonUtils.fromJson(object.Data.StateList, new TypeToken<ArrayList<StateRegionNode>>() {
                            }.getType());
                            // A null or empty parse result is handled the same way as a blank
                            // StateList.
                            if (nodeList == null || nodeList.isEmpty()) {
                                //从后台直接返回空或数量为0
                                LogEx.d(TAG, "下载到的数据 object.Data.StateList 数量为0 ");
                                state.saveLevel2IdsAndDownloadOnlyResult(finalNewLevel2Ids, false);
                                onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(false);
                                return;
                            }
                            //关键点：删掉这些父节点下在数据库中已存在的子节点,防止本地数据成为了脏数据
                            List<String> stringList = new ArrayList<>();
                            //本批原始数据转成系统内数据
                            List<StateRegionTreeEntityV2> results = new ArrayList<>(nodeList.size());
                            StateRegionTreeEntityV2 tempEntity;
                            // Each node becomes an entity with IsDelete "0" and the same fields
                            // save2db writes, so rows from both download paths share one shape.
                            for (StateRegionNode node : nodeList) {
                                tempEntity = new StateRegionTreeEntityV2();
                                tempEntity.setValue("TID", node.TID);
                                tempEntity.setValue("IsDelete", "0");
                                tempEntity.setValue("StateNumber", node.StateNumber);
                                tempEntity.setValue("StateCode", node.StateCode);
                                tempEntity.setValue("StateName", node.StateName);
                                tempEntity.setValue("ParentCode", node.ParentCode);
                                tempEntity.setValue("Level", node.Level);
                                results.add(tempEntity);

                                // Collects distinct parent codes in first-seen order so each
                                // appears once in the delete. Example: nodes with parents P, P, Q
                                // give [P, Q].
                                if (!stringList.contains(node.ParentCode)) {
                                    stringList.add(node.ParentCode);
                                }
                            }

                            //拼入SQL前转义单引号
                            String[] parentCodes = stringList.toArray(new String[stringList.size()]);
                            // Doubles single quotes in each code, because the codes are spliced
                            // into a quoted SQL literal list instead of being bound; null entries
                            // are left as they are.
                            for (int i = 0; i < parentCodes.length; i++) {
                                if (parentCodes[i] != null) {
                                    parentCodes[i] = parentCodes[i].replace("'", "''");
                                }
                            }
                            // Example: codes [P, Q] join to P','Q, which the template turns into
                            // ('P','Q'). The delete removes every existing child of P and Q before
                            // the fresh rows are saved, so children the server no longer returns
                            // disappear locally.
                            String stringListStr = android.text.TextUtils.join("','", parentCodes);
                            int deleteCount = DBHelper.execSQL("delete from SS16_StateRegion where ParentCode in ('%s')",
                                    stringListStr);

                            LogEx.d(TAG,
                                    "删除ParentCode对应的所有已经存在的子节点,防止后台删除数据后,手机无法感知到,导致手机数量会比后台的数量多",
                                    "父节点数=", stringList.size(), "已删除数=", deleteCount, "父节点=", stringListStr);

                            // Runs after the delete. If it throws, the catch reports failure and
                            // the ids stay unmarked, so the next call fetches them again.
                            new Dao(context).save(results);
                            LogEx.d(TAG,
                                    "下载到的节点数量为","nodeList.size",nodeList.size());

                            // Ids are marked "1" only after the rows are saved; success is
                            // reported after that.
                            state.saveLevel2IdsAndDownloadOnlyResult(finalNewLevel2Ids, true);
                            onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(false);
                        } catch (Exception ex) {
                            // Any exception during processing is logged with the raw reply, shown
                            // in an error dialog and reported as failure, and the ids stay
                            // unmarked.
                            LogEx.e(TAG, "接口执行完毕后的回调异常", ex, JsonUtils.toJson(object));
                            MessageUtils.showErrorMessageBox(context, "处理下载的数据时发生异常", String.format(TextUtils.getString(R.string.z1155), ex.toString()), false);
                            onDownloadStateRegionCompletedCallBack.onDownloadStateRegionCompleted(true);
                        }
                    }
                }, AsyncResponseData.class
        ).execute();
    }

    /**
     * Resolves a location to a region id and name through local lookups and returns the result
     * synchronously. The optional callback may later receive a node created online. The steps are
     * a four-level name match, then a three-level name match, then an AdCode match; the first
     * entry of the first non-empty map is used, and a child named after the town is preferred when
     * one exists.
     */
    public static KeyValueEntity tryGetStateRegionIdFromLocation(final LocationEx location, @Nullable final Runnable1NoNull<KeyValueEntity> onTryGetStateRegionIdCompletedCallBack){
        KeyValueEntity result = null;
        DebugInfoBuilder log = new DebugInfoBuilder();

        // Decides in the finally block whether the collected trace goes to WebApi4InfoReport or
        // only to the local log. It ends false only when a match is found and no town child
        // replaces it.
        boolean needReport = false;
        try {
            Map<String, String> stateIdAndNameEntityMap = getStateIdAndNameByPcdt(location.getProvince(), location.getCity(), location.getDistrict(),location.getTown());
            KeyValueEntity stateIdAndNameEntity = null;
            // An empty four-level match starts the online creation request when a callback was
            // given and isEnableDownloadLevel4StateRegion is on. The method then continues with
            // the three-level lookup without waiting for that request.
            if(stateIdAndNameEntityMap.isEmpty()){
                needReport = true;

                //做一次联网请求,返回就创建
                if(onTryGetStateRegionIdCompletedCallBack!=null && CM01_LesseeCM.isEnableDownloadLevel4StateRegion()){
                    tryGetStateRegionIdFromLocationOnline(location, onTryGetStateRegionIdCompletedCallBack);
                }
                log.append("无法通过百度返回的省市区县4级匹配行政区域","\t",
                        "location=",JsonUtils.toJson(location),"\t");

                stateIdAndNameEntityMap = getStateIdAndNameByPcd(location.getProvince(), location.getCity(), location.getDistrict());
            }
            if(stateIdAndNameEntityMap.isEmpty()){
                needReport = true;
                log.append("按省市区3级也无法匹配","\t");

                // Last fallback matches the location's AdCode against StateCode at any level, with
                // rows ordered by Level descending so deeper nodes come first.
                stateIdAndNameEntityMap = getLevelBestStateIdAndNameByAdCode(location.getAdCode());
            }
            if(!stateIdAndNameEntityMap.isEmpty()){
                // Only the first map entry is used; when several rows matched, which one comes
                // first depends on the query order and on the map getStringMap returns.
                Map.Entry<String,String> entry = stateIdAndNameEntityMap.entrySet().iterator().next();

                // Looks for a child of the matched node whose name equals the location's town.
                // When one is found it is returned instead and the case is still reported, because
                // the earlier name lookup missed it. Example: district D matched and town T exists
                // under D, so T's id and name are returned.
                stateIdAndNameEntity = getLevel4StateIdAndNameByLevel3Key(entry.getKey(), location.getTown());
                if(stateIdAndNameEntity!=null){
                    needReport = true;
                    log.append( "中间名称可能发生变化","\t");
                    return stateIdAndNameEntity;

                } else {
                    needReport = false;
                    log.append("最终找到节点=",entry.getKey(),"\t", entry.getValue());
                    // Wraps the matched entry's id and name as the result.
                    result = new KeyValueEntity(entry);
                    return result;
                }
            }

            // Reached only when all three lookups are empty; stateIdAndNameEntity is still null
            // here, so null is returned.
            log.append("按AdCode也无法匹配","\t");

            return stateIdAndNameEntity;
        } catch (Exception ex){
            needReport = true;
            log.append("通过地址解析行政区域出现未知异常","\t",ex);
            LogEx.e(TAG, "通过地址解析行政区域出现未知异常", log, ex);
        } finally {
            // The returns inside try still pass through this block. Sending to the server needs
            // both needReport and the level-4 download setting; otherwise the trace is logged at
            // info level.
            if(log.length()>0){
                if(needReport && CM01_LesseeCM.isEnableDownloadLevel4StateRegion()){
                    WebApi4InfoReport.reportInfo("SS16_StateRegion", log.toString());
                } else {
                    LogEx.i(TAG, log);
                }
            }
        }
        return result;
    }

    /**
     * 在线请求后台创建当前定位对应的4级行政区域,成功后保存到本地并回调
     * @param location 当前定位
     * @param onTryGetStateRegionIdCompletedCallBack 成功拿到行政区域时回调
     */
    private static void tryGetStateRegionIdFromLocationOnline(LocationEx location, Runnable1NoNull<KeyValueEntity> onTryGetStateRegionIdCompletedCallBack){
        // Does nothing without a location or callback, or when the main server's
        // EnableGetLevel4StateRegionOnline switch is off. That switch defaults to on except when
        // BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao is true.
        if(location==null || onTryGetStateRegionIdCompletedCallBack==null){
            return;
        }
        if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableGetLevel4StateRegionOnline", !BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)){
            return;
        }


        // Sends the location's administrative names, codes and coordinates to
        // BaseData.StateRegion.CreateNode, with a progress dialog shown on the current activity.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<Level4StateRegionEntity>()
                .setActionName("BaseData.StateRegion.CreateNode")
                .addRequestParams("AdCode", location.getAdCode())
                .addRequestParams("Town", location.getTown())
                .addRequestParams("TownCode", location.getTownCode())
                .addRequestParams("Province", location.getProvince())
                .addRequestParams("City", location.getCity())
                .addRequestParams("District", location.getDistrict())
                .addRequestParams("Latitude", location.getLatitude())
                .addRequestParams("Longitude", location.getLongitude())
                .setOnError((t) -> {
                    // On failure the error is logged and shown in an OK dialog, and the callback
                    // is not called.
                    LogEx.w(TAG, "在线创建4级行政区域", JsonUtils.toJson(location), t.getMessage());
                    MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), TextUtils.getString(R.string.p1155), t.getMessage());
                })
                .setOnSuccessBeforePostExecute((t) -> {
                    // Saving happens in the pre-post-execute hook, before setOnSuccess runs, so
                    // the row is already in SS16_StateRegion when the callback receives it.
                    if(t.Data!=null && t.Data.StateRegion!=null){
                        t.Data.StateRegion.save2db();
                    }
                })
                .setOnSuccess((t) -> {
                    LogEx.i(TAG, "在线创建4级行政区域", JsonUtils.toJson(location), t.OriginalResponseString);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1157));
                    // The callback gets the created node's TID and name only when the reply
                    // carries a StateRegion; otherwise only the toast is shown.
                    if(t.Data!=null && t.Data.StateRegion!=null){
                        onTryGetStateRegionIdCompletedCallBack.run(new KeyValueEntity(t.Data.StateRegion.TID, t.Data.StateRegion.StateName));
                    }
                })
                .requestAsyncWithDialog(ActivityTracker.requireActivity(), Level4StateRegionEntity.class, TextUtils.getString(R.string.info_request_state_region_online));
    }

    /**
     * Finds a non-deleted child of level3StateId whose StateName equals text exactly, and returns
     * its tid and name as a KeyValueEntity, or null when no row matches.
     */
    @Nullable
    public static KeyValueEntity getLevel4StateIdAndNameByLevel3Key(String level3StateId, String text){
        return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(
                "select tid, StateName\n" +
                        "from SS16_StateRegion\n" +
                        "where IsDelete = 0\n" +
                        "  and ParentCode = ?1\n" +
                        "  and StateName = ?2",
                new String[]{TextUtils.valueOfNoNull(level3StateId), TextUtils.valueOfNoNull(text)}));
    }

    /**
     * Matches the four location names through the sql_get_state_id_and_name_by_pcdt resource; the
     * map goes from id to name and may be empty.
     */
    @NonNull
    public static Map<String, String> getStateIdAndNameByPcdt(String province, String city, String district, String town) {
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(
                R.string.sql_get_state_id_and_name_by_pcdt,
                new String[]{province, city, district, town}));
    }

    /**
     * Same as the four-level lookup, but without the town.
     */
    @NonNull
    public static Map<String, String> getStateIdAndNameByPcd(String province, String city, String district) {
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(
                R.string.sql_get_state_id_and_name_by_pcd,
                new String[]{province, city, district}));
    }

    /**
     * Restricting the match to Level 3 keeps the result usable with
     * sql_get_state_level2_id_by_level3_id in getStateRegionLevel2IdsFromDbAndLocation.
     */
    @NonNull
    public static Map<String, String> getLevel3StateIdAndNameByAdCode(String adCode) {
        //只匹配级别为3的节点
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(
                "select TID,\n" +
                        "       StateName\n" +
                        "from SS16_StateRegion\n" +
                        "where IsDelete = 0\n" +
                        "  AND Level = 3\n" +
                        "  AND StateCode = ?1",
                new String[]{adCode}));
    }

    /**
     * 按AdCode匹配行政区域,级别数值大的节点排在前面
     * @param adCode 地图返回的AdCode
     */
    @NonNull
    public static Map<String, String> getLevelBestStateIdAndNameByAdCode(String adCode) {
        // Unlike getLevel3StateIdAndNameByAdCode, a node at any level can match here.
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(
                "select TID,\n" +
                        "       StateName\n" +
                        "from SS16_StateRegion\n" +
                        "where IsDelete = 0\n" +
                        "  AND StateCode = ?1\n" +
                        "order by Level desc;",
                new String[]{adCode}));
    }

    /**
     * 获取某节点ID从自身到所有上级节点的ID列表
     * @param stateId 开头值
     * @return 计算结果
     */
    @NonNull
    public static List<String> getSelfAndParentTotalStateRegionIDList(String stateId) {
        // Walks upward with one query per level: each id is added, then its ParentCode becomes the
        // next id, until the lookup yields a blank value. Example: C with parent B, B with parent
        // A and A with no parent gives [C, B, A].
        List<String> result = new ArrayList<>();
        while (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(stateId)) {
            result.add(TextUtils.valueOfNoNull(stateId));
            String sql = "SELECT ParentCode " + " FROM SS16_StateRegion" + " WHERE IsDelete = 0" +
                    "   AND TID = ?1"+
                    " LIMIT 1;";
            stateId = DBHelper.getStringByArgs(sql, new String[]{stateId});
        }
        return result;
    }

    /**
     * Supplies a query returning ParentCode and StateName for one TID;
     * TreeNode.getFullTreeNodePathDisplayString uses it to build the path text.
     */
    public static String getFullTreeNodePathDisplayString(String stateRegionID) {
        String sql = "SELECT" +
                "\n ParentCode" +
                "\n, StateName" +
                "\n FROM" +
                "\n SS16_StateRegion" +
                "\n WHERE" +
                "\n IsDelete = 0" +
                "\n AND TID = ?1";
        return TreeNode.getFullTreeNodePathDisplayString(sql, stateRegionID);
    }

    /**
     * Tree dialog whose level-2 nodes load their children on first tap. It reads the same
     * InnerState marks as downloadStateRegionOnline, so ids downloaded elsewhere are not fetched
     * again here.
     */
    public static class TreeDialog4StateRegion extends TreeDialog{
        private final Dao mDAO;
        private final InnerState mState = new InnerState();

        /**
         * Tree depth values: a node whose getLevel() is 1 is handled as a level-2 region.
         */
        private static final int LEVEL_2 = 1;
        private static final int LEVEL_3 = 2;

        public TreeDialog4StateRegion(@NonNull final Context context, @NonNull CharSequence title, @NonNull final List<TreeNode> nodes, @NonNull OnTreeNodeClickListener onTreeNodeClickListener) {
            super(context, title, nodes, onTreeNodeClickListener);
            mDAO = new Dao(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Hides the search view.
            findViewById(R.id.search).setVisibility(View.INVISIBLE);
            // The base dialog's listener must be captured before it is replaced, because it still
            // handles the click, either directly or after a download.
            final OnItemClickListenerEx superOnItemClickListener = (OnItemClickListenerEx) mListView.getOnItemClickListener();
            mListView.setOnItemClickListener(mOnTreeItemClickListener = new OnItemClickListenerEx<TreeNode>() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, final TreeNode item) {
                    // Only level-2 nodes without a download mark take the download path; every
                    // other tap goes straight to the base listener.
                    if (item.getLevel() == LEVEL_2) {
                        //还没有下载过该节点的子节点时,先在线下载
                        if (!mState.isHadDownloaded(item.getID())) {
                            // Downloads only this node's children and defers the click to the
                            // completion callback instead of passing it on now.
                            downloadStateRegionOnline(getContext(), Collections.singletonList(item.getID()), new OnDownloadStateRegionCompletedListener() {
                                @Override
                                public void onDownloadStateRegionCompleted(boolean isFaild) {
                                    LogEx.d(TAG, "downloadStateRegion", "onDownloadStateRegionCompleted", "isFaild", isFaild);
                                    // On failure only a toast is shown and the click is dropped;
                                    // the id stays unmarked, so the next tap retries the download.
                                    if (isFaild) {
                                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1156));
                                    } else {
                                        ToastEx.show(TextUtils.getString(R.string.p1157));
                                        Iterator<TreeNode> iterator =
                                        mTreeAdapter.getItems().iterator();
                                        TreeNode currentNode;
                                        List<TreeNode> addNodes;
                                        // After the download, the children of the clicked node
                                        // are re-queried from the local table and attached in
                                        // place, so the open tree shows the new nodes.
                                        while (iterator.hasNext()) {
                                            currentNode = iterator.next();
                                            // Searches the children of each top-level adapter item
                                            // for the clicked node, so only nodes one level below
                                            // the roots are matched.
                                            for (TreeNode children : currentNode.getChilds()) {
                                                if (!item.getID().equals(children.getID())) {
                                                    continue;
                                                }
                                                //重新从本地查询刚下载的子节点并补充进去
                                                addNodes = mDAO.getListStateRegionEntityByParentCode(children.getID());
                                                LogEx.d(TAG, "downloadStateRegion", children.getName(), "新补充的节点", "children.size", addNodes.size());
                                                // An empty result, for example when the server
                                                // returned no rows, leaves the node unchanged.
                                                if (addNodes.isEmpty()) {
                                                    continue;
                                                }
                                                for (TreeNode treeNode : addNodes) {
                                                    // The parent is set here because
                                                    // getListStateRegionEntityByParentCode returns nodes
                                                    // with empty parent ids.
                                                    treeNode.setParent(children);
                                                }
                                                children.addChilds(addNodes);
                                            }
                                        }
                                        //直接让原来的回调触发事件,刷新原来列表的数据
                                        superOnItemClickListener.onItemClick(parent, view, position, id, item);
                                    }
                                }
                            });
                            LogEx.d(TAG, "downloadStateRegion", "当需要触发下载时,则不再马上触发回调onTreeNodeClick", item);
                            // Returning here keeps the base listener from firing before the
                            // download completes.
                            return;
                        }
                        LogEx.d(TAG, "downloadStateRegion", "当已经下载过时,正常继续流程", item);
                    }
                    superOnItemClickListener.onItemClick(parent, view, position, id, item);
                }
            });
        }
    }

    /**
     * Collects the level-2 ids to download: at most one from the location's level-3 match, plus
     * all ids from the customer list query. Example: location gives L and customers give [L, M],
     * so the result is [L, M]; customers give [M], so the result is [L, M].
     */
    @NonNull
    public static List<String> getStateRegionLevel2IdsFromDbAndLocation(@Nullable LocationEx location) {
        List<String> level2Ids = new ArrayList<>();
        if (location != null) {
            Map<String, String> level3StateEntityMap = StateRegionTreeEntityV2.getStateIdAndNameByPcd(
                    location.getProvince(), location.getCity(), location.getDistrict());
            // When the three names find nothing, falls back to matching the AdCode at level 3
            // only.
            if (level3StateEntityMap.isEmpty()) {
                level3StateEntityMap = StateRegionTreeEntityV2.getLevel3StateIdAndNameByAdCode(location.getAdCode());
            }
            LogEx.d(TAG, "通过定位拿到的行政区域节点为:", level3StateEntityMap);

            // Only the first level-3 match is used to look up its level-2 parent.
            if (level3StateEntityMap != null && level3StateEntityMap.size() > 0) {
                //通过3级节点查询出对应的2级节点
                String level2StateId = DBHelper.getStringByArgs(
                        R.string.sql_get_state_level2_id_by_level3_id,
                        new String[]{level3StateEntityMap.keySet().iterator().next()});
                LogEx.d(TAG, "通过定位拿到的Level2的行政区域节点为:",level2StateId);
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(level2StateId)) {
                    level2Ids.add(level2StateId);
                }
            }
        }
        List<String> level2CustomerStateIds = DBHelper.getStringList(
                DBHelper.getCursor(R.string.sql_get_state_level2_ids_from_customer_list));
        if(level2CustomerStateIds!=null && level2CustomerStateIds.size()>0){
            LogEx.d(TAG, "通过客户列表拿到的Level2的行政区域节点为:", level2CustomerStateIds);
            // Drops the single location id when the customer list already contains it, so it is
            // not sent twice; duplicates within the customer list itself are kept.
            if(level2Ids.size() == 1 && level2CustomerStateIds.contains(level2Ids.get(0))){
                level2Ids.clear();
            }
            level2Ids.addAll(level2CustomerStateIds);
        }
        LogEx.d(TAG, "Level2的最终行政区域节点为:", level2Ids);
        return level2Ids;
    }
}
