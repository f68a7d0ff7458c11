/*
 * Keeps administrative state regions in a local table, shows them as a tree, and fetches missing
 * lower levels from a server the first time they are needed. The Dao turns query rows into
 * TreeNode trees. downloadStateRegionOnline posts the level-2 ids not yet fetched, writes the
 * returned rows through the Dao, records per-id download flags in InnerState, and then calls its
 * listener. TreeDialog4StateRegion wraps the tree dialog's item click: clicking a level-2 node
 * whose parent has no flag starts a download, attaches the new children to that node and its
 * siblings, and only then forwards the click. getStateRegionLevel2IdsFromDbAndLocation gathers
 * level-2 ids from the device location and from the customer list.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.RequestLoadBill;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;

/**
 * A row of the state-region table, read through BaseEntity's string values keyed by column name;
 * the getters read NAME, ParentID and ID, and getTID also reads the ID column.
 */
public class StateRegionTreeEntity extends BaseEntity {
    private static final String TAG = "StateRegionTreeEntity";
    public String getName() {
        return getValue("NAME");
    }

    public String getParentID() {
        return getValue("ParentID");
    }

    public String getID() {
        return getValue("ID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public String getTID() {
        return getValue("ID");
    }

    public static class Dao extends BaseEntityDao<StateRegionTreeEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * Runs the province/city/district query and returns its rows as a map; the caller below
         * treats the keys as state ids and uses only the first.
         */
        public static Map<String, String> getStateIdAndNameByPcd(String province, String city, String district) {
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_state_id_and_name_by_pcd, province, city, district));
        }

        public static String getStateRegionName(String id){
            return TextUtils.valueOfNoNull(DBHelper.getScalar(R.string.sql_get_stateRegionName, id));
        }
        public @NonNull
        List<TreeNode> getListStateRegionEntity(@Nullable Map<String, TreeNode> nodesCacheMap) {
            // Builds the whole tree from every row of the state-region query, linking nodes by the
            // ID column and ParentID; the optional cache map is handed to TreeNode.buildTree
            // unchanged.
            return TreeNode.buildTree(getList(R.string.sql_get_stateRegions),
                    nodesCacheMap,
                    new TreeNode.OnTreeNodeFieldDataExtractListener<StateRegionTreeEntity>() {
                        @Override
                        public @NonNull String getID(@NonNull StateRegionTreeEntity data) {
                            return data.getTID();
                        }
                        @Override
                        public @NonNull String getName(@NonNull StateRegionTreeEntity data) {
                            return data.getName();
                        }
                        @Override
                        public @NonNull String getParentId(@NonNull StateRegionTreeEntity data) {
                            return data.getParentID();
                        }

                        @Override
                        public @Nullable String getTips(@NonNull StateRegionTreeEntity data) {
                            return null;
                        }
                    });
        }

        /**
         * Returns the rows under one parent code as flat nodes. The extractor reports an empty
         * parent id for each one, so buildTree gets no parent links from the data and the caller
         * must attach them, as the dialog's download handler does with setParent.
         */
        public @NonNull List<TreeNode> getListStateRegionEntityByParentCode(String ParentCode) {
            return TreeNode.buildTree(getListByArgs(R.string.sql_get_stateRegions_by_pid,ParentCode),
                    null,
                    new TreeNode.OnTreeNodeFieldDataExtractListener<StateRegionTreeEntity>() {
                        @Override
                        public @NonNull String getID(@NonNull StateRegionTreeEntity data) {
                            return data.getTID();
                        }
                        @Override
                        public @NonNull String getName(@NonNull StateRegionTreeEntity data) {
                            return data.getName();
                        }
                        @Override
                        public @NonNull String getParentId(@NonNull StateRegionTreeEntity data) {
                            return "";
                        }

                        @Override
                        public @Nullable String getTips(@NonNull StateRegionTreeEntity data) {
                            return null;
                        }
                    });
        }
        /**
         * Writes downloaded rows into the SS16_StateRegion table; any exception propagates to the
         * download callback, which catches it and reports the download as failed.
         */
        public void save(List<StateRegionTreeEntity> dataList) throws Exception{
            super.save("SS16_StateRegion",dataList);
        }

    }

    public static class TreeDialog4StateRegion extends TreeDialog{
        private Dao mDAO;
        /**
         * Level value of the nodes whose children may have to be fetched online before the click
         * is passed on.
         */
        private static final int LEVEL_3 = 2;
        /**
         * Download flags checked on each click; built with the same state name as the instance
         * created inside downloadStateRegionOnline.
         */
        private InnerState mState = new InnerState();
        public TreeDialog4StateRegion(@NonNull Context context,
                                      @NonNull CharSequence title,
                                      @NonNull List<TreeNode> treeNodes,
                                      @NonNull OnTreeNodeClickListener onTreeNodeClickListener) {
            super(context, title, treeNodes, onTreeNodeClickListener);
            mDAO = new Dao(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Captured after super.onCreate has run, so the handler the base dialog set up is
            // kept. It is called in every path that starts no download, and after a successful
            // download it is called from the callback.
            final OnItemClickListenerEx superOnItemClickListener = (OnItemClickListenerEx) mListView.getOnItemClickListener();
            mListView.setOnItemClickListener(new OnItemClickListenerEx<TreeNode>() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, final TreeNode item) {
                    if(item.getLevel() == LEVEL_3) { //当是三级的时候处理
                        // The flag is keyed by the clicked node's parent id, which is also the id
                        // sent to the server, so one download serves all siblings under that
                        // parent.
                        if(!mState.isHadDownloaded(item.getParent().getID())) {//当前还未曾下载过
                            // On failure only a toast is shown and the click is dropped, so the
                            // user has to click again. On success every node in the adapter that
                            // shares the clicked node's parent gets its children from the database
                            // before the original click handler runs.
                            downloadStateRegionOnline(getContext(), Collections.singletonList(item.getParent().getID()), new OnDownloadStateRegionCompletedListener() {
                                @Override
                                public void onDownloadStateRegionCompleted(boolean isFaild) {
                                    LogEx.d(TAG, "downloadStateRegion", "onDownloadStateRegionCompleted", "isFaild", isFaild);
                                    if(isFaild){
                                        ToastEx.makeTextAndShowLong("在线获取行政区域数据失败,请重试!");
                                    }else{
                                        ToastEx.show("在线获取行政区域数据完毕.");
                                        // Parents are compared by reference, so only adapter items
                                        // that are siblings of the clicked node, including the
                                        // clicked node itself, are filled; each sibling's own ID
                                        // is used as the parent code in the query.
                                        for (TreeNode parentToFill : mInnerAdapter.getItems()) {
                                            if(parentToFill.getParent() != item.getParent()){
                                                continue;
                                            }
                                            List<TreeNode> children = mDAO.getListStateRegionEntityByParentCode(parentToFill.getID());
                                            LogEx.d(TAG, "downloadStateRegion", parentToFill.getName(),"新补充的节点","children.size", children.size());
                                            // Siblings with no stored children are left as they
                                            // are instead of getting an empty child list.
                                            if(children.isEmpty()){
                                                continue;
                                            }
                                            // Nodes from getListStateRegionEntityByParentCode
                                            // carry no parent, so each one is pointed at its
                                            // sibling before being added.
                                            for (TreeNode children4SetParent : children) {
                                                children4SetParent.setParent(parentToFill);
                                            }
                                            parentToFill.addChilds(children);
                                        }
                                        // On success the original handler runs only here, so the
                                        // base dialog sees the node with its new children already
                                        // attached.
                                        superOnItemClickListener.onItemClick(parent, view, position, id, item);
                                    }
                                }
                            });
                            LogEx.d(TAG, "downloadStateRegion", "当需要触发下载时,则不再马上触发回调onTreeNodeClick",item );
                            // Returning here keeps the click from being forwarded twice, once now
                            // and once from the success callback.
                            return;
                        }else{
                            LogEx.d(TAG, "downloadStateRegion", "当已经下载过时,正常继续流程",item );
                        }
                    }
                    superOnItemClickListener.onItemClick(parent, view, position, id, item);
                }
            });
        }
    }

    /**
     * Collects level-2 ids: at most one derived from the location, followed by those found among
     * customers. Example: the location resolves to A and customers give [A, B]; A is dropped first
     * and the result is [A, B]. With customers [B] the result is [A, B]. With a null location and
     * no customer rows the list is empty.
     */
    public static @NonNull List<String> getStateRegionLevel2IdsFromDbAndLocation(@Nullable LocationEx location) {
        List<String> levelId2List = new ArrayList<>();
        if(location != null){
            Map<String,String> stateIdAndNames = Dao.getStateIdAndNameByPcd(location.getProvince(),location.getCity(),location.getDistrict());
            LogEx.d(TAG, "DEBUG INFO", "通过定位拿到的行政区域节点为:",stateIdAndNames);
            if(stateIdAndNames != null && stateIdAndNames.size() > 0){

                // Only the first key in the map's iteration order is used; any other matching rows
                // are ignored.
                String levelId2String = DBHelper.getStringByArgs(R.string.sql_get_state_level2_id_by_level3_id, stateIdAndNames.keySet().iterator().next());
                LogEx.d(TAG, "DEBUG INFO", "通过定位拿到的Level2的行政区域节点为:",levelId2String);

                // A blank lookup adds nothing, so the location contributes zero or one id.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(levelId2String)){
                    levelId2List.add(levelId2String);
                }

            }
        }

        List<String> levelId2ListFromCustomer = DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_state_level2_ids_from_customer_list));
        if(levelId2ListFromCustomer != null && levelId2ListFromCustomer.size() > 0){
            LogEx.d(TAG, "DEBUG INFO", "通过客户列表拿到的Level2的行政区域节点为:",levelId2ListFromCustomer);
            // The location id is dropped only when the customer list already holds it; duplicates
            // inside the customer list itself are kept.
            if(levelId2List.size() == 1 && levelId2ListFromCustomer.contains(levelId2List.get(0))){
                levelId2List.clear();
            }
            levelId2List.addAll(levelId2ListFromCustomer);
        }


        LogEx.d(TAG, "DEBUG INFO", "Level2的最终行政区域节点为:",levelId2List);
        return levelId2List;
    }

    /**
     * Called once per download attempt. False also covers the cases where nothing was fetched:
     * empty input, every id already flagged, or an empty server result. True means the click was
     * dropped and the user must retry.
     */
    public interface OnDownloadStateRegionCompletedListener {
        void onDownloadStateRegionCompleted(boolean isFaild);
    }
    /**
     * Per-id download flags stored through BaseState under one fixed name. No entry means the id
     * was never fetched, "1" means rows were saved, and "0" means the server returned nothing.
     */
    private static class InnerState extends BaseState {
        public InnerState() {
            super("StateRegionTreeEntityDownloadState");
        }

        public boolean isHadDownloaded(@NonNull String levelId2) {
            // Any stored value other than the "-1" default counts, so an empty result ("0") also
            // stops later downloads for that id.
            return !getString(levelId2, "-1").equals("-1");
        }

        public void saveLevel2IdsAndDownloadOnlyResult(List<String> levelId2List, boolean onlyResult) {
            for (String levelId2 : levelId2List) {
                putString(levelId2, onlyResult ? "1" : "0");
            }
            // Commits once, after all ids are written.
            commit();
        }
    }
    /**
     * Both early returns report success without sending a request. Example: for input [A, B] where
     * A is already flagged, only [B] goes into StateIDs, but the flags written after the response
     * cover the whole input list, A included.
     */
    public static void downloadStateRegionOnline(@NonNull final Context mContext, @NonNull List<String> levelId2List, final OnDownloadStateRegionCompletedListener listener) {
        if(levelId2List.isEmpty()) {
            listener.onDownloadStateRegionCompleted(false);
            return;
        }

        final InnerState state = new InnerState();
        List<String> requestLevel2Ids = new ArrayList<>();
        for (String levelId2 : levelId2List) {
            if(!state.isHadDownloaded(levelId2)) {
                requestLevel2Ids.add(levelId2);
            }
        }

        if(requestLevel2Ids.isEmpty()) {
            listener.onDownloadStateRegionCompleted(false);
            return;
        }
        JsonObject jsonObj = new JsonObject();
        // The request body is {"StateIDs": [...]}, built from the filtered ids only.
        jsonObj.add("StateIDs", new Gson().toJsonTree(requestLevel2Ids));

        RequestLoadBill requestData = new RequestLoadBill();
        // Domain, account and person ids come from the current login entity.
        requestData.DomainID = VSfaApplication.getInstance().getLoginEntity().getDomainID();
        requestData.AccountID = VSfaApplication.getInstance().getLoginEntity().getAccountID();
        requestData.PersonID = VSfaApplication.getInstance().getLoginEntity().getPersonID();
        requestData.Parameters = jsonObj;
        new AsyncGetInterface<AsyncResponseData>(mContext, "BaseData.StateRegion.SeaarchChildNode",
                requestData, new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<AsyncResponseData>() {
            @Override
            public void onAsyncGetInterfaceCompleted(AsyncResponseData object) {
                try {
                    if (object != null) {
                        // A ResultCode below 100 is treated as success. Any other code shows the
                        // server's message and reports failure, leaving the flags unset so that a
                        // later attempt sends the request again.
                        if (object.ResultCode < 100) {
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(object.Data.StateList)) {
                                LogEx.d(TAG, "下载到的数据 object.Data.StateList 为空");
                                //对于已经下载过,且结果为空的也不继续下载,避免不停重复下载
                                state.saveLevel2IdsAndDownloadOnlyResult(levelId2List, false);
                                listener.onDownloadStateRegionCompleted(false);
                                return;
                            }
                            // StateList arrives as a JSON string and is parsed a second time into
                            // StateRegionNode rows.
                            ArrayList<StateRegionNode> nodeList = JsonUtils.fromJson(object.Data.StateList, new TypeToken<ArrayList<StateRegionNode>>() {
                            }.getType());

                            if (nodeList == null || nodeList.isEmpty()) {
                                LogEx.d(TAG, "下载到的数据 object.Data.StateList 数量为0 ");
                                //对于已经下载过,且结果为空的也不继续下载,避免不停重复下载
                                state.saveLevel2IdsAndDownloadOnlyResult(levelId2List, false);
                                listener.onDownloadStateRegionCompleted(false);
                                return;
                            }
                            List<StateRegionTreeEntity> dataList = new ArrayList<>(nodeList.size());
                            for (StateRegionNode node : nodeList) {
                                StateRegionTreeEntity entity = new StateRegionTreeEntity();
                                // These are the column names of the stored table; IsDelete is set
                                // to "0" for every downloaded row.
                                entity.setValue("TID", node.TID);
                                entity.setValue("IsDelete", "0");
                                entity.setValue("StateNumber", node.StateNumber);
                                entity.setValue("StateCode", node.StateCode);
                                entity.setValue("StateName", node.StateName);
                                entity.setValue("ParentCode", node.ParentCode);
                                entity.setValue("Level", node.Level);
                                dataList.add(entity);
                            }

                            // Rows are saved before the flags and the listener, so a listener that
                            // queries the database, as the dialog's does, already sees them. If
                            // save throws, no flag is written and the catch below reports failure.
                            new Dao(mContext).save(dataList);
                            state.saveLevel2IdsAndDownloadOnlyResult(levelId2List, true);
                            listener.onDownloadStateRegionCompleted(false);
                            LogEx.d(TAG, "下载到的节点数量为", "nodeList.size", nodeList.size());
                        } else {
                            ToastEx.makeTextAndShowLong(object.Message);
                            listener.onDownloadStateRegionCompleted(true);
                        }
                    } else {
                        // A null response reports failure without a toast.
                        listener.onDownloadStateRegionCompleted(true);
                    } // if (object != null)
                } catch (Exception ex) {
                    // Any exception while parsing or saving is logged with the raw response, shown
                    // in an error box and reported as failure.
                    LogEx.e(TAG, "接口执行完毕后的回调异常", ex, JsonUtils.toJson(object));
                    MessageUtils.showErrorMessageBox(mContext, "处理下载的数据时发生异常", String.format("请截图联系管理员.\n%s", ex.toString()), false);
                    listener.onDownloadStateRegionCompleted(true);
                }
            }
        }, AsyncResponseData.class).execute();
    }

    /**
     * Typed wrapper that lets the async call deserialize the response with ResponseData as its
     * Data payload.
     */
    private static class AsyncResponseData extends AsyncBaseEntity<ResponseData> {
    }

    private static class ResponseData {
        /**
         * Holds the node list as JSON text rather than as an array, hence the second parse above.
         */
        String StateList;
    }

    /**
     * Fields are filled by name from each StateList element and copied one-to-one into table
     * columns in the download callback.
     */
    private static class StateRegionNode {
        String StateNumber;
        String StateCode;
        String StateName;
        String ParentCode;
        String Level;
        String TID;
    }

}
