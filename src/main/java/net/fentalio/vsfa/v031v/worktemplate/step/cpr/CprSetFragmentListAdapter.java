/*
 * Binds a tree of CPR scoring nodes to list rows. Each row's layout and input widget come from the
 * node's control type, and every edit is written back into that node's KpiItemEntity. Group
 * (object) nodes have no entity; they show a summary, a check mark and the summed score of their
 * leaves. Each bound entity gets a DataSetObserver that stores the node through the fragment's
 * CprSetManager, clears siblings whose mutex or precondition rules now fail, and reports the
 * score. Photo, album, door-photo and AI results come back through onActivityResult and are
 * matched to nodes by work-step id plus node guid. AI results from several OCR types are merged
 * into the auto-fill node list, and performFiltering hides nodes by mode, by hide rules and by
 * ignore rules.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatItemClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.NLevelTreeView;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.HashBidiMap;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS141_WorkCPRCollectEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import androidx.annotation.Nullable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebChromeClient4FileChooser;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.CircleNumberItem;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.entity.MS413_CPRItem_AiScene_ProductBelongEntity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import java.util.Arrays;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.util.Iterator;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduFaceVerifyApi;
import android.database.DataSetObserver;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS142_WorkRecordScoreEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.MS70_CPRCustomObjectEntity;
import android.app.Activity;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import java.io.File;
import java.util.Set;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.UriUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v004v.camera.FaceHelper;
import net.fentalio.vsfa.v121v.ai.xuantong.XuanTongFakeImageDetectorApi;
import java.util.concurrent.atomic.AtomicInteger;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v104v.work.cpr.MianFenGuaMianAiOcrManager;
import net.fentalio.vsfa.v121v.ai.MS432_AIOCRItemMapEntity;
import net.fentalio.vsfa.v121v.ai.baidu.MaLiPaiMianManager;
import net.fentalio.vsfa.v121v.ai.baidu.ZaoDian;
import java.util.HashSet;
import java.util.Objects;
import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.widget.NLevelTreeView.NLevelTreeNode;
import net.fentalio.framework.widget.NLevelTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductPriceTagManager;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductPriceTagNeedSaveData;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockManager_AI;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportProductStockNeedSaveData_AI;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoFragment2;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoManager2;
import net.fentalio.vsfa.v110v.vehicle.stock.report.ReportWuLiaoNeedSaveData2;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_ResultPreview4AutoScoreActivity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_ResultPreview4GroupModeActivity;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.gps.LocationUtils;
import net.fentalio.framework.gps.ValidLocationPicker;
import net.fentalio.framework.gps.ValidLocationReceivedListener;


// Adapts the CPR setting tree for display and checks the conditions that decide whether a node can be edited.
public class CprSetFragmentListAdapter extends NLevelTreeView.NLevelTreeNodeAdapter {
    /**
     * Mode strings passed as objParams[1] to performFiltering. performFiltering_getFilteringItems
     * and findObjectTreeNodeIsCanEdit_LeafNode compare against the same literal text, so changing
     * a value here without changing those literals stops that mode from matching.
     */
    public static final String FILTERING_CONSTRAINT_SHOW_ALL = "ShowAll";
    public static final String FILTERING_CONSTRAINT_SHOW_HAD_VALUE_ONLY = "ShowHadValueItemsOnly";
    public static final String FILTERING_CONSTRAINT_SHOW_CAN_EDIT_ONLY = "ShowCanEditItemsOnly";
    public static final String FILTERING_CONSTRAINT_SHOW_CAN_NOT_EDIT_ONLY = "ShowCanNotEditItemsOnly";
    private static final boolean isEnableDropdownMode = false;
    /**
     * Static, so it is shared by every adapter instance. It holds a one-character red "*" that
     * getRequiredSpanString builds on first use and that is appended to the titles of required
     * items.
     */
    private static SpannableString mRequiredSpanString;
    /**
     * Set to true whenever picking from the gallery fails: no gallery activity, a copy or
     * processing error, or an exception in the background task. Once set, pickPhoto uses
     * ACTION_GET_CONTENT instead of ACTION_PICK. Nothing in this class sets it back to false.
     */
    private boolean isHadBug2PickPhoto;
    /**
     * Work-step unique id followed by the node guid of the item whose album pick is pending. The
     * gallery result carries no id of ours, so onActivityResult_onPickPhoto_addPhotos uses this
     * value to find the target node. It is written to and read from the instance-state bundle so a
     * recreated fragment can still route the result.
     */
    private String mLastClickedPickPhotoNodeGuid;
    /**
     * GPS settings from the work template, filled by getGPSConfig on first use. It stays null
     * while the template has no config object, and in that case the template is read again on each
     * call.
     */
    private MS137_WorkTemplateEntity.GpsConfig mGpsConfig;
    /**
     * Map from custom-object id to picture URL for this work step. It is loaded once by
     * getCprCutomObjIdAndPicUrlMap and reused for every object row.
     */
    private Map<String, String> mCprCutomObjByRs27IdOrCprSetId;
    /**
     * Visit state for OCR type 7. It is created by the Ms413 input check when still null, and it
     * is replaced each time the fill pass reads type 7, so the check works on the state of the
     * latest merge.
     */
    private AI_OCR_StateManager.VisitState mAiStateOf7TeChen;
    /**
     * Owning fragment. It supplies the state manager, the visit and step ids, the customer data
     * used in watermarks, and the host used to start activities for results.
     */
    private final CprSetFragment mCprSetFragment;
    /**
     * Nodes that the AI fill pass walks in onAiOcrFinalSuccessThenFillTheResult. It comes from the
     * constructor and is not rebuilt here.
     */
    private final List<NLevelTreeNodeEx> mAiAutoFillKpiItemNodeTotalList;
    /**
     * Request codes routed by onActivityResult below. Only the AI preview code is public; the
     * photo, door-photo and pick codes are private to this adapter.
     */
    public static final int REQUEST_CODE_AI_OCR_RESULT_PREVIEW = 115;
    private static final int REQUEST_CODE_TAKE_DOOR_PHOTO = 3115;
    private static final int REQUEST_CODE_PICK_PHOTO = 778;
    private static final int REQUEST_CODE_TAKE_PHOTO = 779;

    /**
     * Passes the fragment's current activity to the base adapter as its context. It then restores
     * every leaf's saved state before any row is bound, and finally reads the pending album-pick
     * guid from the saved bundle, if there is one.
     */
    public CprSetFragmentListAdapter(CprSetFragment kpiSetFragment, NLevelTreeView treeView, Bundle savedInstanceState, List<NLevelTreeView.NLevelTreeNode> dataList, List<NLevelTreeNodeEx> aiAutoFillKpiItemNodeTotalList) {
        super(kpiSetFragment.getActivity(), treeView, 0, dataList);
        mAiAutoFillKpiItemNodeTotalList = aiAutoFillKpiItemNodeTotalList;
        mCprSetFragment = kpiSetFragment;
        // Must run after mCprSetFragment is assigned, because kpiState_RestoreAll reads the state
        // manager, the visit id and the step id from the fragment.
        kpiState_RestoreAll();
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the span once and returns the same instance on every later call. ForegroundColorSpan
     * 0xffff0000 is opaque red, and the span covers index 0 to 1, which is the single "*"
     * character.
     */
    public static SpannableString getRequiredSpanString() {
        if(mRequiredSpanString == null){
            mRequiredSpanString = new SpannableString("*");
            mRequiredSpanString.setSpan(new ForegroundColorSpan(0xffff0000), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return mRequiredSpanString;
    }

    /**
     * Guards every choice-grid click. It returns false, after showing a dialog, when the click
     * must be refused. Checks run in a fixed order: mutual exclusion with siblings, then the
     * precondition on siblings, then a lessee-configured barcode gate. The step variable records
     * which exit was taken, and the finally block logs it together with the elapsed milliseconds.
     */
    private boolean checkNodeCondition(NLevelTreeView.NLevelTreeNode item) {
        final long beginTime = SystemClock.elapsedRealtime();
        int step = 0;
        // The entity must be non-null, because the finally block reads its item name on every exit
        // path, including the early return for a node without siblings.
        KpiItemEntity kpiItem = ((NLevelTreeNodeEx) item).getKpiEntity();
        try {
            HashBidiMap<String, String> siblingNodeItemIdAndNameMap = new HashBidiMap<>();
            Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap = new HashMap<>();
            // Fills two maps from the node's siblings, including the node itself: id to name in
            // the bidirectional map, and id to entity. Sibling nodes without an entity, such as
            // group titles, are left out.
            getNodeSiblingsAsKpiIdAndNameOrEntityMap(item, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap);
            // The size counts only siblings that carry an entity, including this one. One or fewer
            // means there is nothing to be mutually exclusive with or to depend on, so input is
            // always allowed.
            if (siblingNodeItemIdAndNameMap.size() <= 1) {
                step = 1;
                return true;//没有兄弟节点时可以直接输入
            }
            if (!checkNodeConditionMutex(kpiItem, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)) {
                //不能同时输入
                StringBuilder messageBuilder = new StringBuilder();

                // Each mutex entry may be an item id or an item name. getValueByKey turns an id
                // into a sibling's name. When that finds nothing, getKeyByValue confirms the entry
                // is a sibling's name and the entry itself is shown. Entries that match neither
                // are skipped. Example: with entries ["id7", "Facing"] and id7 naming "Shelf", the
                // message lists "Shelf" and then "Facing".
                if (kpiItem.getPreConditionMutex() != null && kpiItem.getPreConditionMutex().size() > 0) {
                    for (String con : kpiItem.getPreConditionMutex()) {
                        String conStr = siblingNodeItemIdAndNameMap.getValueByKey(con);
                        if (TextUtils.isEmpty(conStr)) {
                            String originalName = siblingNodeItemIdAndNameMap.getKeyByValue(con);
                            if (TextUtils.isEmpty(originalName)) {
                                continue;
                            }
                            conStr = con;
                        }
                        messageBuilder.append("<font color='#787878'>").append(conStr).append("</font><br/>");
                    }
                }

                // Each conflicting item is a grey line and the last line is bold. Html.fromHtml
                // turns the markup into a styled CharSequence for the message box.
                showErrorCondition(Html.fromHtml(messageBuilder.append("<br/>").append("<font color='#323232'><b>以上只能选择其一</b></font>").toString()));
                step = 2;
                return false;
            }
            // The message is plain text, using the same id-or-name resolution as the mutex
            // message. Its closing line depends on the precondition type: "and" says every listed
            // item must have a score, and any other type says at least one must.
            if (!checkNodeConditionPre(kpiItem, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)) {
                // condition is non-null here, because checkNodeConditionPre has already
                // dereferenced it before returning false.
                KpiItemEntity.PreCondition condition = kpiItem.getPreCondition();
                StringBuilder messageBuilder = new StringBuilder();
                if (condition.coditions != null && condition.coditions.size() > 0) {
                    for (String con : condition.coditions) {
                        String conStr = siblingNodeItemIdAndNameMap.getValueByKey(con);
                        if (TextUtils.isEmpty(conStr)) {
                            String originalName = siblingNodeItemIdAndNameMap.getKeyByValue(con);
                            if (TextUtils.isEmpty(originalName)) {
                                continue;
                            }
                            conStr = con;
                        }
                        messageBuilder.append(conStr).append("\n");
                    }
                }
                if ("and".equals(condition.type)) {
                    messageBuilder.append("\n");
                    messageBuilder.append("其中每一项分值必须有分值");
                } else {
                    messageBuilder.append("\n");
                    messageBuilder.append("其中至少有一项有分值");
                }
                showErrorCondition(messageBuilder.toString());
                step = 3;
                return false;
            }

            //【河北】面粉一村一店地堆-只有扫码成功才能评分
            if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableTiaoMaPinFenWorkWithMianFenTiaoMa", BuildConfig.IS_DEV_FOR_JMLMP)
                    && CM01_LesseeCM.getValueOnlyFromMainServer("EnableTiaoMaPinFenWorkWithMianFenTiaoMaItemName", "河北面粉一村一店地堆").equalsIgnoreCase(kpiItem.getItemName())) {
                // This gate runs only when the lessee switch is on (its default is the
                // IS_DEV_FOR_JMLMP build flag) and the item name equals the configured name,
                // ignoring case. The barcode step id falls back to a fixed GUID when the lessee
                // config has none. A blank configured id skips the gate and allows the click.
                String step2WorkIdStr = CM01_LesseeCM.getValueOnlyFromMainServer("WorkStepUniqueIDOf条码评分", "caf6b8f0-c838-45a4-8a25-0f786a264ccf");
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(step2WorkIdStr)) {
                    // needSaveData is the saved state of another work step, looked up through the
                    // shared state manager by that step's unique id. It is not the state of this
                    // step.
                    CprNeedSaveData needSaveData = mCprSetFragment.getStateManager().getNeedSaveData(step2WorkIdStr);
                    if (needSaveData == null || needSaveData.lstDatas.isEmpty()) {
                        LogEx.i("需要识别到【条码评分-面粉条码】才允许点选", "面粉条码= lstDatas.isEmpty");
                        showErrorCondition("需要识别到【条码评分-面粉条码】才允许点选");
                        step = 4;
                        return false;
                    } else {
                        boolean isFinded = false;
                        // Stops at the first entry named "面粉条码". A blank value there refuses the
                        // click. If no such entry exists, isFinded stays false and the click is
                        // also refused, with step 6 instead of step 5.
                        for (MS141_WorkCPRCollectEntity data : needSaveData.lstDatas) {
                            if ("面粉条码".equals(data.getCPRItemName())) {
                                LogEx.i("需要识别到【条码评分-面粉条码】才允许点选", "面粉条码=", data.getItemValue());
                                if (TextUtils.isEmptyOrOnlyWhiteSpace(data.getItemValue())) {
                                    showErrorCondition("需要识别到【条码评分-面粉条码】才允许点选");
                                    step = 5;
                                    return false;
                                }
                                isFinded = true;
                                break;
                            }
                        }
                        if (!isFinded) {
                            LogEx.i("需要识别到【条码评分-面粉条码】才允许点选", "面粉条码= !isFinded; lstDatas.size=", needSaveData.lstDatas.size());
                            showErrorCondition("需要识别到【条码评分-面粉条码】才允许点选");
                            step = 6;
                            return false;
                        }
                    }
                }
            }

            step = 7;
            return true;
        } finally {
            LogEx.i("checkNodeCondition", "kpiName=", kpiItem.getItemName(), "耗时=", SystemClock.elapsedRealtime() - beginTime, "step=", step);
        }
    }

    /**
     * Evaluates a precondition list against sibling scores. For type "and", every listed sibling
     * must have a nonzero self score. For any other type, one sibling with a positive score is
     * enough. Example, type "or" with conditions [A, B]: A at 0 and B at 2 gives true. A at 0 and
     * B at 0 gives false. Entries naming no sibling are skipped, so a list with no sibling entries
     * returns true.
     */
    private boolean checkNodeConditionIfMatchCondition(String type,
                                                       List<String> coditions,
                                                       HashBidiMap<String, String> siblingNodeItemIdAndNameMap,
                                                       Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap) {
        boolean isMatch = true;
        for (String condition : coditions) {
            String id = condition;
            // An entry may be an id or a name. A name is turned into its id here, because
            // nameAndSiblingNodeKiiMap is keyed by item id.
            if (!siblingNodeItemIdAndNameMap.containsKey(id)) {
                if (!siblingNodeItemIdAndNameMap.containsValue(id)) {
                    continue;//不是兄弟节点的条件项，跳过
                }
                id = siblingNodeItemIdAndNameMap.getKeyByValue(id);
            }
            KpiItemEntity kii = nameAndSiblingNodeKiiMap.get(id);
            // A sibling id without an entity counts as a score of 0, so it fails an "and" list and
            // does not satisfy an "or" list.
            double siblingKiiSelfScore = kii == null ? 0 : kii.getItemSelfScore();
            if ("and".equals(type)) {
                if (siblingKiiSelfScore == 0) {
                    isMatch = false;
                    break;
                }
            } else {
                // For non-"and" types each checked sibling overwrites isMatch. The loop breaks on
                // the first positive score; when none is positive, the last checked sibling leaves
                // isMatch false.
                isMatch = siblingKiiSelfScore > 0;
                if (isMatch) {
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * Returns true when this item may take input. It returns false as soon as any other listed
     * sibling already holds a value. An empty or missing mutex list allows input.
     */
    private boolean checkNodeConditionMutex(KpiItemEntity kpiItem,
                                            HashBidiMap<String, String> siblingNodeItemIdAndNameMap,
                                            Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap) {

        List<String> mutexConditionList = kpiItem.getPreConditionMutex();
        if (mutexConditionList == null || mutexConditionList.isEmpty()) {
            return true;//互斥项为空
        }
        // Works on a copy so removing this item does not change the entity's own list. The item is
        // removed both by id and by name, because an entry can be either. Without this, an item
        // that lists itself would block itself whenever it held a value.
        List<String> mutexConditionTmpList = new ArrayList<>(mutexConditionList);
        mutexConditionTmpList.remove(kpiItem.getItemID());//删除自己
        mutexConditionTmpList.remove(kpiItem.getItemName());//删除自己
        if (mutexConditionTmpList.isEmpty()) {
            return true;//为删除了自己后,互斥项为空
        }


        for (String condition : mutexConditionTmpList) {
            String id = condition;
            if (!siblingNodeItemIdAndNameMap.containsKey(id)) {
                if (!siblingNodeItemIdAndNameMap.containsValue(id)) {
                    continue;//不是兄弟节点的互斥项，跳过
                }
                id = siblingNodeItemIdAndNameMap.getKeyByValue(id);
            }
            KpiItemEntity kpiItemTmp = nameAndSiblingNodeKiiMap.get(id);
            // isNoInputValue false means that sibling already holds a value, so this item is
            // blocked. A listed id that has no sibling entity is treated as empty.
            if (kpiItemTmp != null && !kpiItemTmp.isNoInputValue()) {//如果有一个输入值不时空
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when there is no precondition: the type is blank, or the list is null or empty.
     * Otherwise it delegates to checkNodeConditionIfMatchCondition with the type and list.
     */
    private boolean checkNodeConditionPre(KpiItemEntity kpiItem,
                                          HashBidiMap<String, String> siblingNodeItemIdAndNameMap,
                                          Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap) {
        // getPreCondition must return a non-null object; its fields are read here without a null
        // check.
        KpiItemEntity.PreCondition condition = kpiItem.getPreCondition();
        String type = condition.type;
        if (TextUtils.isEmptyOrOnlyWhiteSpace(type)) {
            return true;//如果前提条件的类型为空
        }
        List<String> coditionsTmpList = condition.coditions;
        if (coditionsTmpList == null || coditionsTmpList.size() == 0) {
            return true;//如果前提条件的具体项为空
        }
        return checkNodeConditionIfMatchCondition(type, coditionsTmpList, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap);
    }

    /**
     * Called after a node's data changes. For every other sibling that has an entity, it re-checks
     * that sibling's mutex and precondition rules against the current sibling values. When either
     * rule now fails, the sibling's value is cleared. Example: item B needs A to have a score;
     * clearing A empties B. A single refresh follows when anything was cleared.
     */
    private void checkNodeConditionWhenTheRelateConditionNode(NLevelTreeView.NLevelTreeNode item) {
        List<NLevelTreeView.NLevelTreeNode> siblingNodes = getNodeSiblings(item);
        if (siblingNodes.size() <= 1) {
            return;//没有兄弟节点时可以直接输入
        }
        boolean modifiedAnyValue = false;
        for (NLevelTreeView.NLevelTreeNode node : siblingNodes) {
            if (node == item) {
                continue;//如果是自己本身，则跳过
            }
            KpiItemEntity condKii = ((NLevelTreeNodeEx) node).getKpiEntity();
            if (condKii == null) {
                // Title-only siblings carry no entity, so they have no rules to check and nothing
                // to clear.
                continue;//如果是不需要输入的项(如表示文字内容的标题项)，则不能判断其约束条件
            }


            HashBidiMap<String, String> siblingNodeItemIdAndNameMap = new HashBidiMap<>();
            Map<String, KpiItemEntity> nameAndSiblingNodeKiiMap = new HashMap<>();
            // The maps are built from item's siblings, which are also condKii's siblings, so
            // condKii's rules are checked against the same set of values.
            getNodeSiblingsAsKpiIdAndNameOrEntityMap(item, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap);
            if (siblingNodeItemIdAndNameMap.size() <= 1) {
                continue;//如果只有自己，则跳过判断。
            }
            if (!checkNodeConditionMutex(condKii, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)
                    || !checkNodeConditionPre(condKii, siblingNodeItemIdAndNameMap, nameAndSiblingNodeKiiMap)) {
                // Only circle-number and circle-choice types are cleared. Every other type reaches
                // continue, which also skips setting modifiedAnyValue, so those types never cause
                // a refresh here.
                switch (condKii.getControlType()) {
                    case KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT:
                    case KpiItemEntity.CONTROL_TYPE_18_CIRCLE_DOUBLE: {
                        // For the circle-number types, an empty string is passed as the new value,
                        // which the field watcher and summary treat as having no score.
                        condKii.setHadInputOrAddOrRemoveChoiceValue("");
                        break;
                    }
                    case KpiItemEntity.CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                    case KpiItemEntity.CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                    case KpiItemEntity.CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                    case KpiItemEntity.CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI: {
                        //逐个再次设置已选值以取消选中
                        List<String> curValues = new ArrayList<>(condKii.getHadInputOrChoiceValues());
                        for (String value : curValues) {
                            condKii.setHadInputOrAddOrRemoveChoiceValue(value);
                        }
                        break;
                    }
                    default:
                        continue;
                }
                modifiedAnyValue = true;
            }
        }

        // Only one refresh after the loop, and only when at least one sibling was actually
        // cleared.
        if (modifiedAnyValue) {
            refresh();
        }
    }

    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, NLevelTreeView.NLevelTreeNode item) {
        // Rows alternate background by tree depth. Even levels use the item colour and odd levels
        // use the group colour, so nested rows stand out from their parents.
        if (item.getLevel() % 2 == 0) {
            holder.convertView.setBackgroundResource(R.color.items_bg_color);
        } else {
            holder.convertView.setBackgroundResource(R.color.groups_bg_color);
        }
        // The icon is hidden for every row first. Object rows show it again only when they have an
        // image URL, so a recycled row never keeps another row's image.
        holder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        final CprWidgetType itemDataType = getItemWidgetType(item);
        if (itemDataType == CprWidgetType.Object) {
            convertView_WhenTypeIsObject(holder, item);
        } else {
            convertView_WhenTypeIsNonObject(holder, item, itemDataType);
        }
    }

    /**
     * Shared by the text, multi-line, integer, decimal and date/time rows. Old watchers are
     * cleared first because holder views are recycled; a watcher left from an earlier row would
     * write typing into another row's entity. The stored first value is set before the new watcher
     * is added, so filling the field does not write back into the entity.
     */
    private void convertView_01(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity item, final int inputType, final int stringResId, final Integer maxLength) {
        holder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        // Restores focusability and removes any click listener that a recycled date/time or circle
        // row set on the same field.
        holder.getEditTextEx(android.R.id.input).setFocusable(true);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(true);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(null);
        // Integer rows pass 9, decimal rows 12, date/time rows 200, and text rows a
        // lessee-configured length.
        holder.getEditTextEx(android.R.id.input).setMaxLength(maxLength);
        holder.getEditTextEx(android.R.id.input).setInputType(inputType);
        holder.getEditTextEx(android.R.id.input).setHint(stringResId);
        // Only the first stored value is shown. Text-like items keep their whole input as a single
        // entry.
        if (item.getHadInputOrChoiceValues().size() > 0) {
            holder.getEditTextEx(android.R.id.input).setText(item.getHadInputOrChoiceValues().get(0));
        } else {
            holder.getEditTextEx(android.R.id.input).setText(null);
        }
        holder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change writes the whole current text through
                // setHadInputOrAddOrRemoveChoiceValue, so the entity always holds what the field
                // shows.
                item.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            }
        });
    }

    // 以网格显示评分项的可选项，点选时切换选中状态
    private void convertView_02(BaseAdapterEx3.ViewHolder holder, NLevelTreeView.NLevelTreeNode node, int layoutResId, int numColumn) {
        NLevelTreeNodeEx kpiItemNode = (NLevelTreeNodeEx) node;
        final KpiItemEntity kpiItem = kpiItemNode.getKpiEntity();
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(numColumn);
        // Each cell reads its checked state from the entity's current values every time it is
        // bound. Calling refresh after a click is therefore enough to redraw the selection.
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, layoutResId, kpiItem.getChoiceArray()) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull String optionName) {
                holder.getCheckedTextView(android.R.id.text1).setText(optionName);
                holder.getCheckedTextView(android.R.id.text1).setChecked(kpiItem.getHadInputOrChoiceValues().contains(optionName));
            }
        });

        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The condition check runs before the value changes. A refused click leaves both
                // the entity and the grid as they were.
                if (!checkNodeCondition(node)) {
                    return;
                }
                // The clicked option is passed to setHadInputOrAddOrRemoveChoiceValue, which the
                // clear button and the sibling clearing also rely on to take an already-chosen
                // value off.
                kpiItem.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3) parent.getAdapter()).refresh();//调用refresh才能显示效果
            }
        }));
    }




    /*********************** 05  ***********************/
    private void convertView_05(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity, final boolean multiChoice) {
        // Dropdown-style choice field. A multi-choice field shows every chosen value joined by a
        // comma and two spaces; a single-choice field shows the first value or nothing. Tapping
        // opens a list dialog with the current choices preselected, and the dialog result replaces
        // the stored values.
        final MultiAutoCompleteTextView mv = holder.getMultiAutoCompleteTextView(android.R.id.input);
        mv.setHint(multiChoice ? R.string.info_kpi_input_type_hint_multi_choice : R.string.info_kpi_input_type_hint_single_choice);
        mv.setBackgroundResource(0);
        mv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_indicator, 0);
        if(multiChoice) {
            mv.setText(android.text.TextUtils.join(",  ", kpiEntity.getHadInputOrChoiceValues()));
        }else{
            mv.setText(kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        }
        mv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(multiChoice){
                    MessageUtils.showMultiChoiceListDialog(mContext, kpiEntity.getItemName(), kpiEntity.getChoiceArray(), kpiEntity.getHadInputOrChoiceValues(), new MessageUtils.OnItemEqualsListener<String>() {
                        @Override
                        public boolean equals(@NonNull String first, @NonNull String second) {
                            return first.equals(second);
                        }
                    }, new MessageUtils.OnMultiItemsSelectedListener<String>() {
                        @Override
                        public void OnMultiItemsSelected(@Nullable List<String> selectedItems) {
                            // selectedItems may be null. The entity then receives null and the
                            // field text is cleared.
                            kpiEntity.setHadInputOrChoiceValues(selectedItems);
                            mv.setText(selectedItems == null ? null : android.text.TextUtils.join(",  ", selectedItems));
                        }
                    });
                }else {
                    String currentValue = kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null;
                    MessageUtils.showSingleChoiceListDialog(mContext, kpiEntity.getItemName(), kpiEntity.getChoiceArray(), currentValue, new MessageUtils.OnItemEqualsListener<String>() {
                        @Override
                        public boolean equals(@NonNull String first, @NonNull String second) {
                            return first.equals(second);
                        }
                    }, new MessageUtils.OnSingleItemsSelectedListener<String>() {
                        @Override
                        public void OnSingleItemsSelected(@Nullable String selectedItem) {
                            // A blank selection clears the item. Any other selection becomes the
                            // only stored value.
                            if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedItem)) {
                                kpiEntity.setHadInputOrChoiceValues(null);
                                mv.setText(null);
                            } else {
                                // Wrapped in a new ArrayList so the entity holds a modifiable list
                                // rather than the immutable singleton list.
                                kpiEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(selectedItem)));
                                mv.setText(selectedItem);
                            }
                        }
                    });
                }
            }
        });
    }

    /*********************** 08  ***********************/
    private void convertView_08(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity, final DateTimePicker2.DateTimePickerType pickerType) {
        // Runs after convertView_01 with input type 0. It makes the field non-focusable so no
        // keyboard appears and a tap opens the picker instead. The picker starts from the current
        // first value, parsed with the pattern for the picker type. Setting the picked text fires
        // the watcher installed by convertView_01, and that watcher stores the value.
        holder.getEditTextEx(android.R.id.input).setFocusable(false);
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pattern;
                switch (pickerType){
                    case Date:
                        pattern = "yyyy-MM-dd";
                        break;
                    case Time:
                        pattern = "HH:mm";
                        break;
                    case DateTime:
                        pattern = "yyyy-MM-dd HH:mm";
                        break;
                    default:
                        // Only Date, Time and DateTime are passed by
                        // convertView_WhenTypeIsNonObject. Any other type has no pattern, so it
                        // throws.
                        throw new RuntimeException();
                }
                new DateTimePicker2(mContext, new DateTimePicker2.OnDateTimePickedListener() {

                    @Override
                    public void onDateTimePicked(Calendar value, String text) {
                        ((EditText)v).setText(text);
                    }
                }).setCalendarStringValue(kpiEntity.getHadInputOrFirstChoiceValuesOrNull()).setCalendarStringPattern(pattern).setPickerType(pickerType).show();
            }
        });
    }

    /*********************** 13  ***********************/
    private void convertView_13(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity) {
        // Web-popup row. The list is hidden and the button shows a cloud image. A tap resolves a
        // URL from the item data. When no URL can be parsed, a toast shows the raw item data.
        // Otherwise WebActivity opens the URL built by ServerConfig. Any exception while starting
        // the activity is logged but not shown to the user.
        holder.getView(android.R.id.list).setVisibility(View.GONE);
        holder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
        holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_click_cloud);
        holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
        holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
        holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String popupUrl = kpiEntity.getUrlFromItemData();
                if (popupUrl == null) {
                    ToastEx.makeTextAndShowLong("无法正确解析待弹窗网页地址:\n" + kpiEntity.getItemData());
                } else {
                    try {
                        final Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", ServerConfig.getWebServiceUrl(mContext, popupUrl));
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        LogEx.e("网页弹窗其它异常", kpiEntity);
                    }
                }
            }
        }));
    }

    /*********************** 14  ***********************/
    @SuppressLint("SetJavaScriptEnabled")
    private void convertView_14(final BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity) {
        // Embedded web row with two modes. With a blank URL, the item data itself is loaded as
        // page content. Otherwise the URL is loaded. A WebLayoutConfig is created only when the
        // recycled WebLayout has none yet. In URL mode the first bind passes the URL as the launch
        // URL to the config, and later binds call loadUrl directly.
        try{
            WebLayout webLayout = (WebLayout) holder.getView(android.R.id.content);
            String webUrl = kpiEntity.getUrlFromItemData();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(webUrl)) {
                //检测原始的不需要支持附件上传的H5的展示
                WebLayoutConfig webLayoutConfig = webLayout.getWebLayoutConfig();
                if (webLayoutConfig == null) {
                    new WebLayoutConfig(mCprSetFragment, webLayout).init();
                }
                webLayout.loadData(kpiEntity.getItemData());
            }
            else { //支持附件上传的H5展示，自动拍照的水印参数基于本次服务的参数（暂没有动态处理）
                WebLayoutConfig webLayoutConfig = webLayout.getWebLayoutConfig();
                if (webLayoutConfig == null) {
                    // The watermark listener reads address, customer name, number and distance
                    // from the fragment each time a photo is taken from the page, not when the row
                    // is bound.
                    new WebLayoutConfig(mCprSetFragment, webLayout)
                        .setTakePhotoWaterMarkListener(new WebChromeClient4FileChooser.TakePhotoWaterMarkListener() {
                        @Override
                        public String getTakePhotoAddress() {
                            return mCprSetFragment.getAddress();
                        }

                        @Override
                        public String getTakePhotoCustomerName() {
                            return mCprSetFragment.getCustomerName();
                        }

                        @Override
                        public String getTakePhotoCustomerNumber() {
                            return mCprSetFragment.getCustomerNumber();
                        }

                        @Override
                        public String getTakePhotoDistance() {
                            return mCprSetFragment.getDistance();
                        }
                    })
                            .setLaunchUrl(ServerConfig.getWebServiceUrl(mContext, webUrl)).init();
                }
                else{
                    webLayout.loadUrl(ServerConfig.getWebServiceUrl(mContext, webUrl));
                }
            }
        }catch (Exception ex)
        {
            LogEx.e("内嵌网页其它异常", ex, kpiEntity);
        }
    }

    /*********************** 15  ***********************/
    private void convertView_15(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node) {
        // Circle-number row. The text field is display-only: no keyboard, no focus, at most 9
        // characters. The grid shows buttons from getChoiceArrayWhenTypeIsCircleNumber, each with
        // a name, a symbol and a score. Clicking the field clears it, and the watcher then stores
        // the empty text, so a tap resets the score.
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        holder.getEditTextEx(android.R.id.input).clearAllTextChangedListener();
        holder.getEditTextEx(android.R.id.input).setText(kpiEntity.getHadInputOrChoiceValues().size() > 0 ? kpiEntity.getHadInputOrChoiceValues().get(0) : null);
        holder.getEditTextEx(android.R.id.input).setInputType(InputType.TYPE_NULL);//不唤起键盘
        holder.getEditTextEx(android.R.id.input).setMaxLength(9);
        holder.getEditTextEx(android.R.id.input).setFocusable(false);//禁止获取焦点
        holder.getEditTextEx(android.R.id.input).setFocusableInTouchMode(false);
        holder.getEditTextEx(android.R.id.input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) v).setText(null);
                ToastEx.show(TextUtils.getString(R.string.p1087));
            }
        });
        holder.getEditTextEx(android.R.id.input).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
            }
        });
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(holder.getGridView(android.R.id.list));
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<CircleNumberItem>(mContext, R.layout.work_cpr_set_list_item_16_select_item_single, kpiEntity.getChoiceArrayWhenTypeIsCircleNumber()) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull CircleNumberItem item) {
                CM01_LesseeCM.setCprCircleButtonHeight(holder.getCheckedTextView(android.R.id.text1));
                holder.getCheckedTextView(android.R.id.text1).setText(item.Name);
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new OnItemClickListenerEx<CircleNumberItem>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final CircleNumberItem item) {
                if(!checkNodeCondition(node)){
                    return ;
                }
                // The "=" symbol sets the score exactly and marks the entity. The first non-"="
                // button after that starts over from its own score and clears the mark. Any other
                // button adds its score to the current value, or to 0 when empty. Example: current
                // "3", tap a +2 button and the result is 5. After tapping "=4", a following +2
                // gives 2, not 6.
                BigDecimal result;
                BigDecimal itemScore = Utils.obj2BigDecimal(item.Score, 0.0);
                if (item.Symbol.equals("=")) {
                    kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = true;
                    result = itemScore;
                }
                else {
                    if(kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol) {
                        kpiEntity.isWhenTypeIsCircleNumberAndCurrentIsEqualSymbol = false;
                        result = itemScore;
                    }
                    else {
                        if (kpiEntity.getHadInputOrChoiceValues().size() > 0) {
                            //点击时会和原分值累加
                            BigDecimal currentScore = Utils.obj2BigDecimal(kpiEntity.getHadInputOrChoiceValues().get(0), 0.0);
                            result = currentScore.add(itemScore);
                        } else {
                            result = itemScore;
                        }
                    }
                }

                // The result is clamped: below MinValue it becomes the minimum, otherwise above
                // MaxValue it becomes the maximum. Example with min 0 and max 4: a result of 5
                // becomes 4, and a result of -1 becomes 0.
                BigDecimal minValue = Utils.obj2BigDecimal(kpiEntity.getExtraAsObj().MinValue);
                if(result.compareTo(minValue) < 0){
                    result = minValue;
                }
                else {
                    BigDecimal maxValue = Utils.obj2BigDecimal(kpiEntity.getExtraAsObj().MaxValue);
                    if(result.compareTo(maxValue) > 0){
                        result = maxValue;
                    }
                }
                String newValueStr;
                // Listed IS_DEV_FOR_* builds round to one decimal place. Otherwise integer-type
                // items use integer formatting and double-type items use price formatting.
                if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS||BuildConfig.IS_DEV_FOR_JML|| BuildConfig.IS_DEV_FOR_JMLJXS||BuildConfig.IS_DEV_FOR_JMLMF){
                    newValueStr = NumberUtils.getRoundPoint(result, 1);
                } else if (kpiEntity.getControlType() == KpiItemEntity.CONTROL_TYPE_15_CIRCLE_INT){
                    newValueStr = NumberUtils.getInt(result);
                } else {
                    newValueStr  = NumberUtils.getPrice(result);
                }

                // The entity is updated directly and the field text is then set, which makes the
                // field's watcher write the same string once more.
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(newValueStr);
                holder.getEditText(android.R.id.input).setText(newValueStr);
            }
        }));
    }

    /*********************** 16  ***********************/
    private void convertView_16(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node, final int choiceItemLayoutId, final int numColumns) {
        // Circle-choice row. Every caller passes -1 columns, which is GridView.AUTO_FIT, so the
        // button count per row follows the available width. Cells are checked from the entity's
        // values on every bind.
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(holder.getGridView(android.R.id.list));
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(numColumns);
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, choiceItemLayoutId, kpiEntity.getChoiceArray()) {
            @Override
            public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull String item) {
                CM01_LesseeCM.setCprCircleButtonHeight(holder.getCheckedTextView(android.R.id.text1));
                holder.getCheckedTextView(android.R.id.text1).setText(item);
                holder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(item));
            }
        });
        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!checkNodeCondition(node)){
                    return ;
                }
                // After the condition check, the clicked choice is toggled and the grid is
                // refreshed. Related items are then told to re-evaluate their dynamic required
                // state, since this choice may change it.
                kpiEntity.setHadInputOrAddOrRemoveChoiceValue(String.valueOf(parent.getItemAtPosition(position)));
                ((BaseAdapterEx3<String>) parent.getAdapter()).refresh();
                KpiDynamicRequiredStateManager.refreshRelativeKpi(kpiEntity);
            }
        }));
        // The clear button keeps the grid adapter in its tag, so its click handler can refresh
        // that exact adapter without holding on to the holder.
        holder.getCheckedTextView(R.id.txvClean).setTag(holder.getGridView(android.R.id.list).getAdapter());
        holder.getCheckedTextView(R.id.txvClean).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public void onClick(View v) {
                // Copies the current values and submits each of them once more. Submitting an
                // already-chosen value takes it off, so the item ends with no choices, and the
                // grid is redrawn.
                List list = new ArrayList();
                list.addAll(kpiEntity.getHadInputOrChoiceValues());
                for (String item : (List<String>) list ){
                    kpiEntity.setHadInputOrAddOrRemoveChoiceValue(item);
                }
                ((BaseAdapterEx3) v.getTag()).refresh();
            }
        });
    }

/*********************** Ai模式 ***********************/
    /**
     * ai模式下，按 CM01 或 MS413 的配置禁止用户输入。
     */
    private void convertView_AiInputMode_15(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node) {
        // Runs after convertView_15, so it can replace or wrap the listeners that method
        // installed. The CM01 rule is tested first; the MS413 rule is used only when CM01 does not
        // disable the item.
        if(!AI_OCR_Manager.isEnableAiOcr4AutoScore()) {
            return;
        }

        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();

        if (AI_OCR_Manager.isKpiItemNeedDisableUserInput(kpiEntity))
        {
            // CM01 表控制是否ai模式的项
            this.convertView_AiInputMode_15_KpiItemDisableByCm01(holder, kpiEntity);
        }
        else if (MS413_CPRItem_AiScene_ProductBelongEntity.DAO.isKpiItemNeedDisableUserInput(kpiEntity))
        {
            // 另一个表(MS413)，控制是否ai模式的项
            this.convertView_AiInputMode_15_KpiItemDisableByMs413Mode(holder, kpiEntity);
        }
    }


    /**
     * CM01 mode. The row is locked when all of these hold: the no-result override is off, the
     * personal AI config is not 5, the photomosaic condition holds, input has not been granted for
     * AI type 6, and the item has no AI result. A locked row shows toasts instead of editing. An
     * unlocked row shows the reopen icon and may cap clicks at the AI result.
     */
    private void convertView_AiInputMode_15_KpiItemDisableByCm01(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity imeiEntity)
    {
        if(!AI_OCR_Manager.isKpiItemNeedDisableUserInputButNoResultEnable()
                && AI_OCR_Manager.getPersonalAiOcrConfig() != 5
                && (VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(6)
                || !CM01_LesseeCM.getBoolOnlyFromMainServer("NoPhotomosaicThenEnableUserInput", false))
                && (!AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInput() || !mCprSetFragment.getStateManager().getAiOcrCanUserInput(6))
        && !convertView_AiInputMode_KpiItemDisableByCm01Mode_isCanUserInputNow(imeiEntity))
        {
            // These listeners replace the ones set by convertView_15, so taps on the field, button
            // or grid show a message and never change the value.
            View input = holder.getView(android.R.id.input);
            if(input != null)
            {
                input.setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            }
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            holder.getGridView(android.R.id.list).setOnItemClickListener((p1, p2, p3, p4) -> ToastEx.showLong(TextUtils.getString(R.string.p1495)));
        }
        else
        {
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit_reopen);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(view -> ToastEx.show(TextUtils.getString(R.string.p1137))));
            if(CM01_LesseeCM.getBoolOnlyFromMainServer("KpiDisableByAi.DisableAdd.CM01", true)
            && convertView_AiInputMode_KpiItemDisableByCm01Mode_isCanUserInputNow(imeiEntity))
            {
                // Captures the listener installed by convertView_15 before replacing it. The
                // wrapper calls it only when the click passes the cap test.
                AdapterView.OnItemClickListener onItemClickListener = holder.getGridView(android.R.id.list).getOnItemClickListener();
                holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new OnItemClickListenerEx<CircleNumberItem>()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final CircleNumberItem item)
                    {
                        // The cap test adds the tapped score to the current first value. Example:
                        // current "3", a tapped score of 2 and an AI result of "4" give 5, which
                        // is more than 4, so the click is refused and the configured tip is shown
                        // when it is not blank.
                        BigDecimal nowSelectedScore = Utils.obj2BigDecimal(item.Score, 0D);
                        BigDecimal totalScoreForTest = imeiEntity.getHadInputOrChoiceValues().size() > 0 ? Utils.obj2BigDecimal(imeiEntity.getHadInputOrChoiceValues().get(0), 0D).add(nowSelectedScore) : nowSelectedScore;
                        if(totalScoreForTest.compareTo(Utils.obj2BigDecimal(imeiEntity.getAiOcrOriginalResult())) > 0)
                        {
                            String tip = VSfaI18N.getResText("KpiDisableByAi.NoBigThenAi.CM01.Tip");
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tip))
                            {
                                ToastEx.makeTextAndShowShort(tip);
                            }
                            return;
                        }
                        if(onItemClickListener != null){
                            onItemClickListener.onItemClick(parent, view, position, id);
                        }
                    }
                }));
            }
        }
    }

    /**
     * MS413 mode. The lock condition is like CM01 but uses the MS413 switches, personal config 6
     * and AI type 7. A locked row also empties its field. When unlocked, the cap wrapper is added
     * only when filling special-display counts is enabled, the config switch is on (default true)
     * and the item qualifies.
     */
    private void convertView_AiInputMode_15_KpiItemDisableByMs413Mode(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity imeiEntity)
    {
        if(!AI_OCR_Manager.isKpiItemNeedDisableUserInputByMs413ButNoResultEnable()
                && AI_OCR_Manager.getPersonalAiOcrConfig() != 6
                && (!AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInputByMs413() || !mCprSetFragment.getStateManager().getAiOcrCanUserInput(7))
            && !convertView_AiInputMode_KpiItemDisableByMs413Mode_isCanUserInputNow(imeiEntity))
        {
            View input = holder.getView(android.R.id.input);
            if (input != null)
            {
                input.setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1641)));
            }
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1641)));
            holder.getGridView(android.R.id.list).setOnItemClickListener((p1, p2, p3, p4) -> ToastEx.showLong(TextUtils.getString(R.string.p1641)));
            // setText(null) goes through the watcher from convertView_15, so the stored value is
            // emptied as well. The warning logs any text that was there before, so the lost entry
            // can be traced.
            String oldText = holder.getEditText(android.R.id.input).getText().toString();
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(oldText))
            {
                LogEx.w("用户先拍摄有AI场景照片的,然后又修改了,变为不可操作状态,数据已全部清空", imeiEntity.getItemName(), "oldText=", oldText);
            }
            holder.getEditText(android.R.id.input).setText(null);
        }
        else
        {
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit_reopen);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(view -> ToastEx.show(TextUtils.getString(R.string.p1137))));
            if(AI_OCR_Manager.isEnableFillTheTeChenCount()//只有启用填充特辰数据时才验证此项
                    && CM01_LesseeCM.getBoolOnlyFromMainServer("KpiDisableByAi.NoBigThenAi.Ms413Mode", true)
                    && convertView_AiInputMode_KpiItemDisableByMs413Mode_isCanUserInputNow(imeiEntity))
            {
                // Same wrapper as in CM01 mode: it captures the previous listener and forwards
                // only clicks whose running total stays at or below the AI result.
                AdapterView.OnItemClickListener onItemClickListener = holder.getGridView(android.R.id.list).getOnItemClickListener();
                holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new OnItemClickListenerEx<CircleNumberItem>()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final CircleNumberItem item)
                    {
                        BigDecimal nowSelectedScore = Utils.obj2BigDecimal(item.Score, 0D);
                        BigDecimal totalScoreForTest = imeiEntity.getHadInputOrChoiceValues().size() > 0 ? Utils.obj2BigDecimal(imeiEntity.getHadInputOrChoiceValues().get(0), 0D).add(nowSelectedScore) : nowSelectedScore;
                        if(totalScoreForTest.compareTo(Utils.obj2BigDecimal(imeiEntity.getAiOcrOriginalResult())) > 0)
                        {
                            String tip = VSfaI18N.getResText("KpiDisableByAi.NoBigThenAi.Ms413Mode.Tip");
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(tip))
                            {
                                ToastEx.makeTextAndShowShort(tip);
                            }
                            return;
                        }
                        if(onItemClickListener != null){
                            onItemClickListener.onItemClick(parent, view, position, id);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Circle-choice rows are locked when the item is AI-disabled, or when the template is in
     * ZhanShou mode and the item is disabled for that mode. Because && binds tighter than ||, the
     * ZhanShou check applies only in that mode. Unlocked rows keep the listeners from
     * convertView_16 unchanged.
     */
    private void convertView_AiInputMode_16(BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode node)
    {
        if(!AI_OCR_Manager.isEnableAiOcr4AutoScore())//如果没有启用AI自动评分,则不处理
        {
            return;
        }

        final KpiItemEntity kpiItemEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        if(
                (AI_OCR_Manager.isKpiItemNeedDisableUserInput(kpiItemEntity) ||//如果本kpi项需要禁用输入(手动输入+拍照)
                mCprSetFragment.getMS137_WorkTemplateEntity().isZhanShouMode() && AI_OCR_Manager.isKpiItemNeedDisableUserInput4ZhanShou(kpiItemEntity))//战首模式,并且AI项禁止用户输入
        )
        {
            View input = holder.getView(android.R.id.input);
            if(input != null)
            {
                input.setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            }
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
            holder.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(view -> ToastEx.showLong(TextUtils.getString(R.string.p1134)));
            holder.getGridView(android.R.id.list).setOnItemClickListener((p1, p2, p3, p4) -> ToastEx.showLong(TextUtils.getString(R.string.p1495)));
        }
    }

    /**
     * Any non-null stored AI result unlocks the item in CM01 mode, whatever its value.
     */
    private boolean convertView_AiInputMode_KpiItemDisableByCm01Mode_isCanUserInputNow(final KpiItemEntity imeiEntity)
    {
        //已有AI识别结果时,就可以输入
        return imeiEntity.getAiOcrOriginalResult() != null;
    }

    /**
     * Unlocks an item in MS413 mode only when the type-7 visit state has recognition photos and a
     * non-empty total result. Then the item's id must appear in the valid id-to-count map, or,
     * when the provider is 5, its name must map to a non-blank string. && binds tighter than ||,
     * so the provider test and the name test go together.
     */
    private boolean convertView_AiInputMode_KpiItemDisableByMs413Mode_isCanUserInputNow(final KpiItemEntity imeiEntity)
    {
        //已有AI识别照片,且AI结果中有本项时,就可以输入
        if(mAiStateOf7TeChen == null)
        {
            mAiStateOf7TeChen = AI_OCR_StateManager.newVisitStateInstance(mContext, mCprSetFragment.getVisitRecordID(), 7);
        }
        // A null or empty photo list means nothing has been recognized for type 7 yet, so input
        // stays locked.
        List<PhotoPanelEntity> lastOcrPhotos = mAiStateOf7TeChen.getLastOcrPhotos();
        boolean ocrHasPhoto = lastOcrPhotos != null && !lastOcrPhotos.isEmpty();

        if(!ocrHasPhoto)
        {
            return false;
        }

        AI_OCR_Result lastTotalAiOcrResult = mAiStateOf7TeChen.getLastTotalAiOcrResult();
        if(lastTotalAiOcrResult == null || lastTotalAiOcrResult.size() == 0)
        {
            return false;
        }

        return lastTotalAiOcrResult.getValidCprItemIdAndCountMap().containsKey(imeiEntity.getItemID()) || AI_OCR_Manager.getAiOcrProvider() == 5
                && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastTotalAiOcrResult.getString(imeiEntity.getItemName()));
    }

    /**
     * 门头照项:显示已拍的门头照,点击可拍摄、查看大图、重拍或删除
     */
    private void convertView_InitDoorPhoto(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity kpiEntity)
    {
        // The door photo is stored on the host WorkStepManagerActivity, not on the KPI entity, and
        // the cast assumes that host. The grid always has one cell: an empty entity shows the add
        // icon, and a taken photo shows its image.
        holder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        holder.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        holder.getGridView(android.R.id.list).setNumColumns(3);
        final List<PhotoPanelEntity> photos = new ArrayList<>(1);
        TS05_BLLPicEntity takedDoorPhotoEntity = ((WorkStepManagerActivity)mCprSetFragment.getActivity()).getTakedDoorPhotoEntity();
        if(takedDoorPhotoEntity == null){
            photos.add(new PhotoPanelEntity());
        }else{
            photos.add(new PhotoPanelEntity(takedDoorPhotoEntity.getPhotocURL(), takedDoorPhotoEntity.getPhotoDateTime()));
        }
        holder.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<PhotoPanelEntity>(mContext, R.layout.work_cpr_set_list_item_04_only_image, photos)
        {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull PhotoPanelEntity entity)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getOriginalPath()))
                {
                    holder.getImageView(android.R.id.icon).setImageResource(R.drawable.ic_add_image);
                }else{
                    ImageUtils.setImageViewBitmap(holder.getView(android.R.id.icon), entity.getOriginalPath());
                }
            }
        });

        holder.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity entity)
            {
                // An empty cell starts the camera. A filled cell opens a menu whose entries depend
                // on lessee settings and on whether the item is required.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getOriginalPath()))
                {
                    takeDoorPhoto();
                }else {
                    // When the lessee forbids changing door photos, only "view large" is offered.
                    // Otherwise the second entry is "retake" for required items and "delete" for
                    // others. The which == 1 branch tests isRequired in the same way, so the
                    // action always matches its label.
                    new AlertDialog.Builder(mContext)
                        .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1,
                                CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("禁止修改门头照")
                                        ? Collections.singletonList("查看大图")
                                        : Arrays.asList("查看大图", kpiEntity.isRequired() ? "重拍" : "删除")), new OnNoRepeatDialogClickListener(){ // 必填就是门头照不能删除
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ShowBigPicActivity.showImage(mContext, photos, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>(){
                                            @Override
                                            public String getImagePath(PhotoPanelEntity entity)
                                            {
                                                return entity.getOriginalPath();
                                            }
                                        });
                                        break;
                                    case 1:
                                        if(kpiEntity.isRequired()){
                                            takeDoorPhoto();
                                        }else{
                                            ((WorkStepManagerActivity)mCprSetFragment.getActivity()).setTakedDoorPhotoEntity(null);
                                            refresh();
                                        }
                                        break;
                                }
                            }
                        }).show();
                }
            }

            private void takeDoorPhoto() {
                final PhotoPanelArgs args = new PhotoPanelArgs();
                // The ID here is the step id plus the item id, not a node guid. Door photos are
                // routed back by REQUEST_CODE_TAKE_DOOR_PHOTO, not by matching this ID.
                args.ID = mCprSetFragment.getWorkStepUniqueID() + kpiEntity.getItemID();
                args.Name = kpiEntity.getItemName();
                args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                args.PhotoQuantity = VSfaConfig.getImageQuantity();
                args.MaxPhotoTakeCount = 1;//门头照只能拍一张
                args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                args.PhotoList = null;
                args.addWaterMark("03", mCprSetFragment.getCustomerName());
                args.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                args.addWaterMark("05", mCprSetFragment.getAddress());
                args.addWaterMark("DISTANCE", mCprSetFragment.getDistance());
                args.StartMode = 1;
                args.DefaultStartFrontCamera = CM01_LesseeCM.isDefaultStartFrontCamera4TakeDoorPhoto();
                PhotoPanelActivity.openPhotoPanel(mCprSetFragment, REQUEST_CODE_TAKE_DOOR_PHOTO, args );
            }
        }));
    }

    /**
     * Items without capture hide the camera button, and type-4 items also hide the grid, because
     * type 4 has no input besides photos. Type-4 capture items get an inline photo grid. Other
     * capture items get a camera button that shows the count of taken photos.
     */
    private void convertView_InitTakePhotoView(BaseAdapterEx3.ViewHolder holder, final KpiItemEntity item, final NLevelTreeView.NLevelTreeNode node)
    {
        if(!item.isCapture())
        {
            holder.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
            if(item.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE){
                holder.getGridView(android.R.id.list).setVisibility(View.GONE);
            }
            return;
        }

        if(item.getControlType() == KpiItemEntity.CONTROL_TYPE_4_NONE)
        {
            convertView_InitTakePhotoView_WhenTypeIs4None(holder,item,node);
        }else {
            holder.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            holder.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PhotoPanelArgs args = new PhotoPanelArgs();
                    // This ID, step id plus node guid, is the exact string
                    // onActivityResult_setPhotos compares to find the node that gets the photos.
                    args.ID = mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid();
                    args.Name = item.getItemName();
                    args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                    args.PhotoQuantity = VSfaConfig.getImageQuantity();
                    args.MaxPhotoTakeCount = item.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                    args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                    // The entity's own photo list is passed in so the panel opens with the
                    // existing photos. The returned list later replaces it through
                    // setHadTakedPhotos.
                    args.PhotoList = item.getHadTakedPhotos();
                    args.addWaterMark("03", mCprSetFragment.getCustomerName());
                    args.addWaterMark("04", mCprSetFragment.getCustomerNumber());
                    args.addWaterMark("05", mCprSetFragment.getAddress());
                    args.addWaterMark("DISTANCE", mCprSetFragment.getDistance());

                    PhotoPanelActivity.openPhotoPanel(mCprSetFragment, REQUEST_CODE_TAKE_PHOTO, args);
                }
            }));

            holder.getImageView(R.id.imgTakePhoto).setVisibility(View.VISIBLE);
            holder.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_take_photo);

            holder.getTextView(R.id.txvPhotoCount).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.txvPhotoCount).setText(String.valueOf(item.getHadTakedPhotos().size()));
        }
    }




    /**
     * Grid of taken photos, plus one empty add cell while the count is below the maximum, with
     * sample images placed in front when enabled. Example with a maximum of 3: two photos give
     * [p1, p2, add], and three give no add cell. With two samples, [s1, s2, p1, p2, add].
     */
    private void convertView_InitTakePhotoView_WhenTypeIs4None(BaseAdapterEx3.ViewHolder cell, final KpiItemEntity item, final NLevelTreeView.NLevelTreeNode node)
    {
        cell.getView(R.id.btnTakePhoto).setVisibility(View.GONE);
        cell.getGridView(android.R.id.list).setVisibility(View.VISIBLE);
        cell.getGridView(android.R.id.list).setNumColumns(3);

        // Works on a copy, so the placeholder and the sample images never enter the entity's photo
        // list.
        List<PhotoPanelEntity> photos = new ArrayList<>(item.getHadTakedPhotos());
        if(photos.size()<item.getTakePhotoOnlyOptions().getImageMaxTakeCount())
        {
            photos.add(new PhotoPanelEntity());
        }
        if(WebApi4GetSampleImage.isEnable()){
            List<PhotoPanelEntity> sampleImages = WebApi4GetSampleImage.getSampleImageEntity(mCprSetFragment.getCustomerID(), item.getPhotoTypeKey(),
                    item.getItemName());
            if(sampleImages != null && sampleImages.size() > 0) {
                photos.addAll(0, sampleImages);
            }
        }
        cell.getGridView(android.R.id.list).setAdapter(convertView_InitTakePhotoView_WhenTypeIs4None_getPhotoListAdapter(item, photos));
        cell.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity photo)
            {
                // Dispatch order matters. A sample image opens the large view. AI-enabled items go
                // to the AI flow, passing whether the cell is empty and the cell's path. An empty
                // cell takes or picks a photo. An existing photo opens a view/delete menu.
                if (WebApi4GetSampleImage.isEnable() && WebApi4GetSampleImage.isSampleImage(photo)) {
                    // position indexes the full list, samples and placeholder included, which is
                    // the same list the adapter shows.
                    ShowBigPicActivity.showImage(mContext, photos, position, PhotoPanelEntity::getOriginalPath);
                } else if (AI_OCR_Manager.isEnableAiOcr4AutoScore() && item.getTakePhotoOnlyOptions().isEnableAI()) {
                    onAiOcrTakePhotoButtonClick(node, item, TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath()), photo.getOriginalPath());
                } else if (TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath())) {
                    if (item.getTakePhotoOnlyOptions().isEnablePickFromPhotoAlbum()) {
                        onTakeOrPickPhoto();
                    } else {
                        takePhoto();
                    }
                } else {
                    final ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity> onImagePathGetListener = new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>()
                    {
                        @Override
                        public String getImagePath(PhotoPanelEntity item)
                        {
                            return item.getOriginalPath();
                        }
                    };
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, Arrays.asList(new String[]{"查看大图", "删除"})),
                                    new OnNoRepeatDialogClickListener()
                                    {
                                        @Override
                                        public void onClickEx(DialogInterface dialog, int which)
                                        {
                                            switch (which)
                                            {
                                                case 0:
                                                    ShowBigPicActivity.showImage(mContext, photos, position, onImagePathGetListener);
                                                    break;
                                                case 1:
                                                    // For self-face background items, the background
                                                    // face check is told about the deleted path before
                                                    // the photo is removed.
                                                    if(item.getTakePhotoOnlyOptions().isNeedSelfFaceBG()
                                                        && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(photo.getOriginalPath())) {
                                                        BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_whenNewPhotoDeleted(
                                                                mCprSetFragment.getWorkTemplateID(), photo.getOriginalPath());
                                                    }
                                                    // Removes from the entity's own list. The refresh
                                                    // rebuilds this grid from that list.
                                                    item.getHadTakedPhotos().remove(photo);
                                                    CprSetFragmentListAdapter.this.refresh();
                                                    break;
                                            }
                                        }
                                    }).show();
                }
            }

            // Lets the user choose between camera and album. A null selection, such as a dismissed
            // dialog, falls back to taking a photo.
            private void onTakeOrPickPhoto() {
                MessageUtils.showSingleChoiceListDialog(mContext, TextUtils.getString(R.string.info_choose),
                        Arrays.asList(new KeyValueEntity("KEY_TAKE_PHOTO", TextUtils.getString(R.string.label_TakePhoto)),
                                new KeyValueEntity("KEY_BY_FILE", TextUtils.getString(R.string.h1414))),
                        null,
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getValue();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity a, @NonNull KeyValueEntity b) {
                                return a.getKey().equals(b.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity item) {
                                switch (item == null ? "KEY_TAKE_PHOTO" : item.getKey()) {
                                    case "KEY_TAKE_PHOTO":
                                        takePhoto();
                                        break;
                                    case "KEY_BY_FILE":
                                        pickPhoto();
                                        break;
                                }
                            }
                        });
            }

            // Refused when the item already holds the maximum number of photos. The target guid is
            // recorded before launching, because the pick result does not identify the node.
            // ACTION_PICK on the media store is used until a failure sets isHadBug2PickPhoto;
            // after that, GET_CONTENT for openable images is used. Multiple selection is requested
            // on API 18 and later.
            private void pickPhoto() {
                if (item.getHadTakedPhotos().size() >= item.getTakePhotoOnlyOptions().getImageMaxTakeCount()) {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1065),
                            TextUtils.getString(R.string.h1192) + item.getTakePhotoOnlyOptions().getImageMaxTakeCount());
                    return;
                }
                try {
                    mLastClickedPickPhotoNodeGuid = mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid();
                    Intent getContentIntent;
                    if (isHadBug2PickPhoto) {
                        getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        getContentIntent.setType("image/*");
                    } else {
                        getContentIntent = new Intent(Intent.ACTION_PICK);
                        getContentIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    Intent intent = Intent.createChooser(getContentIntent, "File Browser");
                    mCprSetFragment.startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
                } catch (ActivityNotFoundException ex) {
                    // A missing gallery activity sets the flag, so the next attempt uses the other
                    // intent.
                    isHadBug2PickPhoto = true;
                    ToastEx.showLong(R.string.info_CanNotFoundGallery);
                }
            }

            // When the lessee forces location for photos and the template's GPS is enabled, a
            // safety check runs first, then a location fix, then the camera with that fix.
            // Otherwise the camera opens at once, with the fragment's stored address and distance
            // as watermarks.
            private void takePhoto() {
                // 如果设置了需要强制定位拍照又存在定位的配置
                if(CM01_LesseeCM.isEnableTakePhotoForceLocate()
                   && getGPSConfig() != null && getGPSConfig().IsEnabled()) {
                    AntiFraudHelper.runSafetyCheck(mCprSetFragment.getActivity(), () -> {
                        takeLocateFirst(this::takePhotoNow);
                    });
                }
                else {
                    takePhotoNow(null);
                }
            }

            // With a fix, the address, distance and GPS come from
            // takePhoto_initPhotoPanelArgsWhenHadLocation instead of the fragment's stored values.
            private void takePhotoNow(@Nullable LocationEx location) {
                PhotoPanelArgs args = takePhoto_getPhotoPanelArgs();
                if(location == null) {
                    args.addWaterMark("05", mCprSetFragment.getAddress());//拍照位置
                    args.addWaterMark("DISTANCE", mCprSetFragment.getDistance());
                }
                else {
                    takePhoto_initPhotoPanelArgsWhenHadLocation(args, location);
                }
                PhotoPanelActivity.openPhotoPanel(mCprSetFragment,
                        REQUEST_CODE_TAKE_PHOTO,
                        args);
            }

            // Builds the arguments shared by both paths, without address or distance. takePhotoNow
            // adds those from the fix or from the fragment.
            private PhotoPanelArgs takePhoto_getPhotoPanelArgs() {
                PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
                photoPanelArgs.ID = mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid();
                photoPanelArgs.Name = item.getItemName();
                photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
                photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
                photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
                photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());//客户名称
                photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());//客户编号
                photoPanelArgs.PhotoList = item.getHadTakedPhotos();
                photoPanelArgs.MaxPhotoTakeCount = item.getTakePhotoOnlyOptions().getImageMaxTakeCount();
                photoPanelArgs.StartMode = 1;
                photoPanelArgs.DefaultStartFrontCamera = item.getTakePhotoOnlyOptions().isDefaultStartFrontCamera();
                return photoPanelArgs;
            }
        }));
        // For AI-enabled items the camera button starts the AI flow with no cell selected (false,
        // null) instead of opening the plain panel.
        if (AI_OCR_Manager.isEnableAiOcr4AutoScore() && item.getTakePhotoOnlyOptions().isEnableAI()) {
            cell.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_ai);
            cell.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
            cell.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
            cell.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAiOcrTakePhotoButtonClick(node, item, false, null);
                }
            }));
        }
    }

    /**
     * Self-face background items get a subclass whose bottom text shows each photo's face-check
     * state, with a tap for details and watermark colours. The empty add cell hides that text.
     */
    private ListAdapter convertView_InitTakePhotoView_WhenTypeIs4None_getPhotoListAdapter(KpiItemEntity item, List<PhotoPanelEntity> photos) {
        ListAdapter photoListAdapter;
        if(item.getTakePhotoOnlyOptions().isNeedSelfFaceBG()){
            photoListAdapter = new GridViewPhotosAdapter(mContext, item, photos) {
                @Override
                protected void getView_InitBottomInfo(TextView txvPhotoCount, PhotoPanelEntity photo) {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(photo.getOriginalPath())) {
                        txvPhotoCount.setVisibility(View.GONE);
                    }
                    else {
                        txvPhotoCount.setVisibility(View.VISIBLE);
                        txvPhotoCount.setText(BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateShortMsg(
                                mCprSetFragment.getWorkTemplateID(), photo.getOriginalPath()));
                        txvPhotoCount.setOnClickListener(v -> MessageUtils.showOkMessageBox(mContext,
                                txvPhotoCount.getText(),
                                BaiduFaceVerifyApi.checkIsNewPhotoSameAsIDCardSCOnlineInBg_getCurrentStateDetail(
                                        mCprSetFragment.getWorkTemplateID(), photo.getOriginalPath())));
                        txvPhotoCount.setTextColor(WatermarkUtils.getTextColor());
                        txvPhotoCount.setBackgroundColor(WatermarkUtils.getBackgroundColor());
                        BaiduFaceVerifyApi.bindPhotoStateView(txvPhotoCount, photo.getOriginalPath());
                    }
                }
            };
        }
        else {
            photoListAdapter = new GridViewPhotosAdapter(mContext, item, photos);
        }
        return photoListAdapter;
    }

    /**
     * Runs after convertView_16, which installed the click listener and the clear tag. This
     * replaces the grid adapter with the filtered MaLi choices and the given layout, because
     * convertView_16 was given layout 0. The tag is set again so the clear button refreshes the
     * new adapter. A cell whose value is the customer's highest MaLi is drawn with background
     * level 1.
     */
    private void convertView_MaLi(BaseAdapterEx3.ViewHolder cell, NLevelTreeView.NLevelTreeNode treeNode, int layoutId)
    {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) treeNode).getKpiEntity();
        CM01_LesseeCM.setCprCircleButtonHeightOfGridView(cell.getGridView(android.R.id.list));
        cell.getGridView(android.R.id.list).setAdapter(new BaseAdapterEx3<String>(mContext, layoutId, convertView_MaLi_getItems(kpiEntity)) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull String item) {
                CM01_LesseeCM.setCprCircleButtonHeight(viewHolder.getCheckedTextView(android.R.id.text1));
                viewHolder.getCheckedTextView(android.R.id.text1).setText(item);
                viewHolder.getCheckedTextView(android.R.id.text1).setChecked(kpiEntity.getHadInputOrChoiceValues().contains(item));
                viewHolder.getCheckedTextView(android.R.id.text1).getBackground().setLevel(isMaxMaLi(item) ? 1 : 0);
            }

            // The highlight is checked only when the host is WorkStepManagerActivity, because the
            // customer cache needs it. Any other host logs an error and gets no highlight.
            private boolean isMaxMaLi(String item) {
                if(getOriginaItems() != null && !getOriginaItems().isEmpty()) {
                    if(!(mContext instanceof WorkStepManagerActivity)) {
                        LogEx.e("isMaxMaLi", "检测CPR指标项最高码力将其设置为淡蓝色的功能,理论上只在拜访步骤里开启,但是现在监测到异常情况", mContext.getClass());
                        return false;
                    }
                    String maliStr = MaLiUtils.getMaLiString(kpiEntity.getItemName(), item);
                    return MS170_CustomerDimEntity.SingleVisitCache.getInstance().IsTheMaxMaLi((WorkStepManagerActivity) mContext, maliStr);
                }
                return false;
            }
        });
        cell.getCheckedTextView(R.id.txvClean).setTag(cell.getGridView(android.R.id.list).getAdapter());
        // Applies when AI disables every MaLi item and this item is not whitelisted. If input was
        // granted for AI type 6, only the reopen icon is shown and clicks keep working. Otherwise
        // the lock icon is shown and the grid only accepts choices the AI already read.
        if(AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem() && AI_OCR_Manager.isNotInDisableMaLiWhiteList(kpiEntity.getItemName())) {
            if(AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInput() && mCprSetFragment.getStateManager().getAiOcrCanUserInput(6)) {
                cell.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit_reopen);
                cell.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
                cell.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
                cell.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastEx.show(TextUtils.getString(R.string.p1137));
                    }
                }));
            }
            else {
                cell.getImageView(R.id.imgTakePhoto).setImageResource(R.drawable.ic_disable_edit);
                cell.getView(R.id.txvPhotoCount).setVisibility(View.GONE);
                cell.getView(R.id.btnTakePhoto).setVisibility(View.VISIBLE);
                cell.getView(R.id.btnTakePhoto).setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastEx.show(TextUtils.getString(R.string.p1134));
                    }
                }));
                // Captures the listener installed by convertView_16 so accepted clicks still run
                // its condition check, toggle and refresh.
                AdapterView.OnItemClickListener onItemClickListener = cell.getGridView(android.R.id.list).getOnItemClickListener();
                cell.getGridView(android.R.id.list).setOnItemClickListener(new OnNoRepeatItemClickListener(0, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String clickedChoice = TextUtils.valueOfNoNull(parent.getAdapter().getItem(position));
                        // 只放行AI已识别出的码力项
                        if (onItemClickListener != null
                            && AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem_ReEnableSuccessItem()) {
                            // Reads the stored AI value for this visit and item name from
                            // non-deleted TS124_AIOCRResultCPR rows, on every click.
                            String aiReadValueStr = TextUtils.valueOfNoNull(
                                    DBHelper.getStringByArgs(
                                        "select CPRItemValue\n" +
                                                "from TS124_AIOCRResultCPR\n" +
                                                "where IsDelete = 0\n" +
                                                "  and WorkRecordID = ?1\n" +
                                                "  and CPRItemName = ?2\n" +
                                                ";",
                                        new String[]{mCprSetFragment.getVisitRecordID(), kpiEntity.getItemName()}));
                            // The stored value is split on commas and each part must equal the
                            // choice, so a stored "12" does not let a choice of "1" through.
                            if(TextUtils.fastSplitWithNoEmptyItem(',', aiReadValueStr).contains(clickedChoice)) {
                                onItemClickListener.onItemClick(parent, view, position, id);
                            }
                            else {
                                ToastEx.show(TextUtils.getString(R.string.p1495));
                            }
                        }
                        else {
                            ToastEx.show(TextUtils.getString(R.string.p1495));
                        }
                    }
                }));
            }
        }
    }

    /**
     * When MaLi hiding is on and the item has a non-empty whitelist, only whitelisted choices are
     * kept, in their original order. Example: choices [A, B, C] with whitelist [B, C, D] give [B,
     * C]. In every other case the original list is returned unchanged.
     */
    private List<String> convertView_MaLi_getItems(KpiItemEntity item) {
        List<String> selfChoiceItems = item.getChoiceArray();
        //如果开启了AI码力隐藏手动点击功能
        if (!AI_OCR_Manager.isEnableAiOcrAndHideAllMaLiItem()) {
            //默认走老流程,所有码力加入到码力点击选择列表
            return selfChoiceItems;
        }
        //本身是空项则原样返回
        if (selfChoiceItems == null || selfChoiceItems.isEmpty()) {
            return selfChoiceItems;
        }
        //如果码力点击手动白名单配置文件为空,也视为不存在白名单配置
        List<String> noHideMaLiNames = (List) AI_OCR_Manager.getMaLiKpiItemNoHideWhiteListConfig().get(item.getItemName());
        if (noHideMaLiNames == null || noHideMaLiNames.isEmpty()) {
            //不需要隐藏
            return selfChoiceItems;
        }
        List<String> newChoiceItems = new ArrayList<String>(selfChoiceItems);
        //如果存在(如果本身码力项里的码力项,不存在于配置文件里,那么就将其删除)
        Iterator<String> iterator = newChoiceItems.iterator();
        while (iterator.hasNext()) {
            if (!noHideMaLiNames.contains(iterator.next())) {
                iterator.remove();
            }
        }
        return newChoiceItems;
    }





    /**
     * The group title starts with [－] when expanded and [＋] when collapsed. A collapsed group also
     * shows a check mark when any leaf below it has a value, and the summed score when it is
     * nonzero. The image comes from the custom-object map for type "05", from the product image
     * helper for type "01", and is null for other types.
     */
    private void convertView_WhenTypeIsObject(final BaseAdapterEx3.ViewHolder holder, NLevelTreeView.NLevelTreeNode node) {
        holder.getTextView(android.R.id.title).setText((node.isExpanded() ? "[－] " : "[＋] ") + node.getName());
        holder.getTextView(android.R.id.summary).setText(convertView_WhenTypeIsObject_getSummaryInfo(node));
        if(node.isExpanded()) {
            holder.getImageView(R.id.icon_show_check).setVisibility(View.GONE);
            holder.getTextView(R.id.txvScore).setVisibility(View.GONE);
        }else{
            holder.getImageView(R.id.icon_show_check).setVisibility(isAnyNodeHadInputValue((NLevelTreeNodeEx) node)?View.VISIBLE:View.GONE);
            double nodeScore = findObjectTreeNodeScore((NLevelTreeNodeEx) node);
            holder.getTextView(R.id.txvScore).setText(String.format(TextUtils.getString(R.string.z1021), MS142_WorkRecordScoreEntity.DAO.getDisplayScore(BigDecimal.valueOf(nodeScore))));
            holder.getTextView(R.id.txvScore).setVisibility(nodeScore == 0 ? View.GONE : View.VISIBLE);
        }
        // Three icon modes. The FangXiao server build marks groups whose leaves are all locked.
        // Otherwise, when delete is enabled, the icon becomes a delete button. Otherwise the icon
        // is hidden.
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
            holder.getImageView(R.id.imagePoint).setVisibility(convertView_WhenTypeIsObject_isAllChildCanNotEdit((NLevelTreeNodeEx) node)?View.VISIBLE:View.GONE);
        }else if(mCprSetFragment.isEnableDeleteSelectedObject()){
            holder.getImageView(R.id.imagePoint).setVisibility(View.VISIBLE);
            holder.getImageView(R.id.imagePoint).setImageResource(R.drawable.ic_vehicle_order_delete);
            holder.getImageView(R.id.imagePoint).setOnClickListener((view) -> onDeleteSelectedObject(node));
        }else{
            holder.getImageView(R.id.imagePoint).setVisibility(View.GONE);
        }
        String objectTypeKey = ((NLevelTreeNodeEx) node).getObjectTypeKey();
        final String objImageUrl;
        if(objectTypeKey.equals("05")) {//自定义对象
            objImageUrl = TextUtils.valueOfNoNull(getCprCutomObjIdAndPicUrlMap().get(node.getID().toString()));
        }else if( objectTypeKey.equals("01")) {//产品
            objImageUrl = ProductImageHelper.getImageUrlByProductId(TextUtils.valueOfNoNull(node.getID()));
        }else{
            objImageUrl = null;
        }
        // The old click listener is cleared first, so a recycled row never opens a previous
        // group's picture.
        holder.getImageView(android.R.id.icon).setOnClickListener(null);
        if(objImageUrl == null) {
            holder.getImageView(android.R.id.icon).setVisibility(View.GONE);
        }else{
            holder.getImageView(android.R.id.icon).setVisibility(View.VISIBLE);
            holder.getImageView(android.R.id.icon).setOnClickListener((view)-> ShowBigPicActivity.showImage(mContext,objImageUrl));
            SyncServiceDwonCustomerImage.setImage(mContext,holder.getImageView(android.R.id.icon),objImageUrl);
        }
    }

    /**
     * Returns "--" when every group is expanded by default, since the children are visible anyway,
     * or when no leaf has a value. Otherwise each leaf line goes on its own line with <br/> and is
     * rendered as HTML.
     */
    @NonNull
    private CharSequence convertView_WhenTypeIsObject_getSummaryInfo(NLevelTreeView.NLevelTreeNode node) {
        if(CM01_LesseeCM.isCprSetDefaultExpandAllGroup()){
            return "--";
        }
        List<CharSequence> list = new ArrayList<>();
        findObjectChildNodeSummaryInfoList(node, node, list);
        if(list.isEmpty()){
            return "--";
        }else {
            return Html.fromHtml(android.text.TextUtils.join("<br/>", list));
        }
    }

    /**
     * Returns true only when both switches are on and every leaf below is a non-whitelisted MaLi
     * item. A group with no children counts as all locked. Any non-MaLi leaf makes the whole group
     * false.
     */
    private boolean convertView_WhenTypeIsObject_isAllChildCanNotEdit(NLevelTreeNodeEx itemEx) {
        if(!AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem()){
            return false;
        }
        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ShowCprObjAllChildCanNotEditIcon")){
            return false;
        }
        CprWidgetType controlType = getItemWidgetType(itemEx);
        if(controlType == CprWidgetType.Object){
            for (NLevelTreeView.NLevelTreeNode child : itemEx.getOriginalChilds()) {
                boolean allChildCanNotEdit = convertView_WhenTypeIsObject_isAllChildCanNotEdit((NLevelTreeNodeEx) child);
                if(!allChildCanNotEdit){
                    return false;
                }
            }
            return true;
        }else{
            switch (controlType){
                case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI://投放信息 单选
                case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI://投放信息 多选
                    return AI_OCR_Manager.isNotInDisableMaLiWhiteList(itemEx.getKpiEntity().getItemName());
            }
            return false;
        }
    }

    /**
     * Walks every leaf below top. Single-value types add "name:value" with the first value.
     * Multi-choice types add "name: N chosen". Empty leaves and types not listed, such as text and
     * photo-only rows, add nothing.
     */
    private void findObjectChildNodeSummaryInfoList(NLevelTreeView.NLevelTreeNode top, NLevelTreeView.NLevelTreeNode currentNode, List<CharSequence> list) {
        if(getItemWidgetType(currentNode) == CprWidgetType.Object){
            for (NLevelTreeView.NLevelTreeNode child : currentNode.getOriginalChilds()) {
                findObjectChildNodeSummaryInfoList(top, child, list);
            }
            return;
        }
        KpiItemEntity entity = ((NLevelTreeNodeEx)currentNode).getKpiEntity();
        if(entity.getHadInputOrChoiceValues().size()<=0){
            return;
        }
        switch (entity.getControlType()){
            case 2://单选(列表)
            case 5://单选(下拉框)
            case 6://整数
            case 7://小数
            case 8://日期
            case 9://时间
            case 10://日期时间
            case 15://正整数
            case 16://单选(圆形)
            case 18://小数
            case 20://投放信息 单选
                list.add( String.format("%s:<font color=\"#323232\">%s</font>", findObjectChildNodeSummaryInfoList_getSimpleItemName(top.getName(),entity.getItemName()), entity.getHadInputOrChoiceValues().get(0)) );
                break;
            case 3://多选(列表)
            case 11://多选(下拉框)
            case 17://多选(圆形)
            case 21://投放信息 多选
                list.add( String.format("%s:已选<font color=\"#323232\">%s</font>个", findObjectChildNodeSummaryInfoList_getSimpleItemName(top.getName() ,entity.getItemName()), entity.getHadInputOrChoiceValues().size() ));
                break;
        }
    }

    /**
     * Drops the parent's name from the item name to keep summaries short. Example: parent "Shelf"
     * and item "Shelf Facings" give " Facings". When the item name is only the parent name,
     * removal leaves nothing, so the full name is kept.
     */
    private CharSequence findObjectChildNodeSummaryInfoList_getSimpleItemName(CharSequence parentName, String itemName) {
        if(!itemName.contains(parentName)){
            return itemName;
        }
        String newItemName = itemName.replace(parentName, "");
        return newItemName.length() > 0 ? newItemName : itemName;
    }

    /**
     * 是否有 叶子节点要编辑
     * @param itemEx 节点
     * @param mode 模式
     * @return true/false
     */
    private boolean findObjectTreeNodeIsCanEdit(NLevelTreeNodeEx itemEx, String mode) {
        if(getItemWidgetType(itemEx) == CprWidgetType.Object){
            for (NLevelTreeView.NLevelTreeNode child : itemEx.getOriginalChilds()) {
                boolean isCanEdit = findObjectTreeNodeIsCanEdit((NLevelTreeNodeEx) child, mode);
                if(isCanEdit){
                    return true;
                }
            }
            return false;
        }else{
            return findObjectTreeNodeIsCanEdit_LeafNode(itemEx, mode);
        }
    }

    /**
     * 判断当前节点 是否是可编辑节点(将编辑规则写在此函数中)
     * @param itemEx 节点
     * @param mode 模式
     * @return true/false
     */
    private boolean findObjectTreeNodeIsCanEdit_LeafNode(NLevelTreeNodeEx itemEx, String mode) {
        KpiItemEntity kpiEntity = itemEx.getKpiEntity();
        CprWidgetType controlType = getItemWidgetType(itemEx);
        switch (controlType){
            case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI://投放信息 单选
            case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI://投放信息 多选
                if("ShowCanEditItemsOnly".equals(mode)){
                    return !AI_OCR_Manager.isNotInDisableMaLiWhiteList(kpiEntity.getItemName());
                }else if("ShowCanNotEditItemsOnly".equals(mode)){
                    return AI_OCR_Manager.isNotInDisableMaLiWhiteList(kpiEntity.getItemName());
                }
                throw new RuntimeException("不支持的筛选选项"+mode);
            default:
                return false;//默认都不可编辑
        }
    }

    /**
     * 当前节点有值了(将有值规则规则写在此函数中)
     * @param ex 节点
     * @return true/false
     */
    private boolean findObjectTreeNodeIsHadInputValue_LeafNode(NLevelTreeNodeEx ex) {
        KpiItemEntity kpiEntity = ex.getKpiEntity();
        if(kpiEntity.getHadTakedPhotos().size()>0){
            return true;
        }
        CprWidgetType widgetType = getItemWidgetType(ex);
        if(widgetType == CprWidgetType.CONTROL_TYPE_19_DOOR_PHOTO){
            if(mCprSetFragment.getActivity() instanceof WorkStepManagerActivity) {
                Object takedDoorPhotoEntity = ((WorkStepManagerActivity) mCprSetFragment.getActivity()).getTakedDoorPhotoEntity();
                return takedDoorPhotoEntity!=null;
            } else {
                return false;
            }
        }
        List<String> hadInputOrChoiceValues = kpiEntity.getHadInputOrChoiceValues();
        if(hadInputOrChoiceValues!=null&&hadInputOrChoiceValues.size()>0){
            for (String hadInputOrChoiceValue : hadInputOrChoiceValues) {
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(hadInputOrChoiceValue)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 寻找 分组树的总分
     * @param itemEx 节点
     * @return 总分
     */
    private double findObjectTreeNodeScore(NLevelTreeNodeEx itemEx) {
        if(getItemWidgetType(itemEx) == CprWidgetType.Object){
            double totalScore = 0;
            for (NLevelTreeView.NLevelTreeNode child : itemEx.getOriginalChilds()) {
                NLevelTreeNodeEx cTreeNode = (NLevelTreeNodeEx) child;
                double childScore = findObjectTreeNodeScore(cTreeNode);
                if(childScore!=0) {//未获取到分 或者 分数为零 就不显示明细
                    LogEx.i("计算自评分", child.getName(), cTreeNode.getKpiEntity() == null ? "null" : cTreeNode.getKpiEntity().hashCode(), cTreeNode.getKpiEntity() == null ? "null" : cTreeNode.getKpiEntity().getItemSelfScore());
                }
                totalScore = totalScore + childScore;
            }
            return totalScore;
        }else{
            return itemEx.getKpiEntity().getItemSelfScore();
        }
    }

    /**
     * Loaded on first use by this step's unique id and then reused for every later object row.
     */
    private Map<String, String> getCprCutomObjIdAndPicUrlMap() {
        if(mCprCutomObjByRs27IdOrCprSetId ==null){
            mCprCutomObjByRs27IdOrCprSetId = MS70_CPRCustomObjectEntity.DAO.getCprCutomObjIdAndPicMapByRs27IdOrCprSetId(mCprSetFragment.getWorkStepUniqueID());
        }
        return mCprCutomObjByRs27IdOrCprSetId;
    }

    /**
     * Null when the host is not WorkStepManagerActivity. requireActivity throws when the fragment
     * is detached.
     */
    @Nullable
    private WorkStepManagerActivity.WorkCustomerArgs getCustomerEntity() {
        if (mCprSetFragment.requireActivity() instanceof WorkStepManagerActivity) {
            return ((WorkStepManagerActivity) mCprSetFragment.requireActivity()).getCustomerEntity();
        }
        return null;
    }
    /**
     * Lazily takes the GPS section of the template config. The null check lets the value be read
     * again once the config appears.
     */
    @Nullable
    private MS137_WorkTemplateEntity.GpsConfig getGPSConfig() {
        if(mGpsConfig ==null&& mCprSetFragment.getMS137_WorkTemplateEntity().getConfigObjectAsObject()!=null){
            mGpsConfig = mCprSetFragment.getMS137_WorkTemplateEntity().getConfigObjectAsObject().GPS;
        }
        return mGpsConfig;
    }

    /**
     * Leaf row. The title gets a red star while the item is dynamically required, and the title
     * view is registered so related items can update that star later. Tips show in the summary
     * line or hide it when blank. The entity's observer is replaced on every bind and points at
     * this node. Photo setup runs before the type widget, so the AI and MaLi lock code afterwards
     * can override the camera button.
     */
    private void convertView_WhenTypeIsNonObject(final BaseAdapterEx3.ViewHolder holder, final NLevelTreeView.NLevelTreeNode item, CprWidgetType controlType) {
        final KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) item).getKpiEntity();

        holder.getTextView(android.R.id.title).setText(kpiEntity.getItemName());
        if (KpiDynamicRequiredStateManager.isRequired(getOriginaItems(), kpiEntity)) {
            holder.getTextView(android.R.id.title).append(getRequiredSpanString());
        }
        KpiDynamicRequiredStateManager.refreshRelativeKpi_bindTitleViewAndKpiItemNameMap(holder.getTextView(android.R.id.title), kpiEntity);
        CharSequence tips = kpiEntity.getTips();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(tips))
        {
            holder.getTextView(android.R.id.summary).setVisibility(View.GONE);
        }else
        {
            holder.getTextView(android.R.id.summary).setText(tips);
            holder.getTextView(android.R.id.summary).setVisibility(View.VISIBLE);
        }

        // Any change to the entity's data runs the store-and-recheck path for this node.
        kpiEntity.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                convertView_WhenKpiEntityDataChanged(item, "onChanged");
            }

            @Override
            public void onInvalidated() {
                convertView_WhenKpiEntityDataChanged(item, "onInvalidated");
            }
        });

        convertView_InitTakePhotoView(holder, kpiEntity, item);

        // Circle-number and circle-choice types bind their widget first and then the AI lock,
        // which wraps or replaces its listeners. MaLi types call convertView_16 with layout 0 for
        // the click and clear wiring, then convertView_MaLi sets the real adapter.
        switch(controlType)
        {
            case CONTROL_TYPE_1_TEXT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_TEXT, R.string.info_kpi_input_type_hint_text, CM01_LesseeCM.getCprTextViewMaxLength());
                break;
            case CONTROL_TYPE_2_SINGLE_CHOICE_LIST:
                convertView_02(holder, item, R.layout.simple_list_item_single_choice, 1);
                break;
            case CONTROL_TYPE_3_MULTI_CHOICE_LIST:
                convertView_02(holder, item, R.layout.simple_list_item_multiple_choice, 1);
                break;
            case CONTROL_TYPE_5_SINGLE_CHOICE_DROP_DOWN_LIST:
                convertView_05(holder, kpiEntity, false);
                break;
            case CONTROL_TYPE_6_INT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_NUMBER, R.string.info_kpi_input_type_hint_number, 9);
                break;
            case CONTROL_TYPE_7_DOUBLE:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.string.info_kpi_input_type_hint_decimal, 12);
                break;
            case CONTROL_TYPE_8_DATE:
                // Date/time rows reuse the text field with input type 0, then convertView_08 makes
                // it picker-only.
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_date, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.Date);
                break;
            case CONTROL_TYPE_9_TIME:
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_time, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.Time);
                break;
            case CONTROL_TYPE_10_DATETIME:
                convertView_01(holder, kpiEntity, 0, R.string.info_kpi_input_type_hint_datetime, 200);
                convertView_08(holder, kpiEntity, DateTimePicker2.DateTimePickerType.DateTime);
                break;
            case CONTROL_TYPE_11_MULTI_CHOICE_DROP_DOWN_LIST:
                convertView_05(holder, kpiEntity, true);
                break;
            case CONTROL_TYPE_12_MULTILINE_TEXT:
                convertView_01(holder, kpiEntity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, R.string.info_kpi_input_type_hint_text, CM01_LesseeCM.getCprTextViewMaxLength());
                break;
            case CONTROL_TYPE_13_WEB_POPUP:
                convertView_13(holder, kpiEntity);
                break;
            case CONTROL_TYPE_14_WEB_EMBED:
                convertView_14(holder, kpiEntity);
                break;
            case CONTROL_TYPE_15_CIRCLE_INT:
                convertView_15(holder, item);
                convertView_AiInputMode_15(holder, item);
                break;
            case CONTROL_TYPE_16_CIRCLE_SINGLE_CHOICE_LIST:
                convertView_16(holder, item, R.layout.work_cpr_set_list_item_16_select_item_single, -1);
                convertView_AiInputMode_16(holder, item);
                break;
            case CONTROL_TYPE_17_CIRCLE_MULTI_CHOICE_LIST:
                convertView_16(holder, item, R.layout.work_cpr_set_list_item_16_select_item_multi, -1);
                convertView_AiInputMode_16(holder, item);
                break;
            case CONTROL_TYPE_18_CIRCLE_DOUBLE:
                convertView_15(holder, item);
                convertView_AiInputMode_15(holder, item);
                break;
            case CONTROL_TYPE_19_DOOR_PHOTO:
                convertView_InitDoorPhoto(holder, kpiEntity);
                break;
            case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                convertView_16(holder, item, 0, -1);
                convertView_MaLi(holder, item, R.layout.work_cpr_set_list_item_16_select_item_single);
                break;
            case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                convertView_16(holder, item, 0, -1);
                convertView_MaLi(holder, item, R.layout.work_cpr_set_list_item_16_select_item_multi);
                break;
            default:
                break;
        }
    }

    /**
     * Stores this node into the step state and commits it first, so the saved state holds the new
     * value before siblings are re-checked. Conflicting siblings are then cleared. MaLi changes
     * refresh the fragment's MaLi summary. Finally the node reports its score, tagged with the
     * trigger name.
     */
    private void convertView_WhenKpiEntityDataChanged(NLevelTreeView.NLevelTreeNode item, String triggerMethodDesc) {
        CprSetManager stateManager = mCprSetFragment.getStateManager();
        //先保存node缓存再提交
        stateManager.kpiState_StoreAndNoCommit(mCprSetFragment.getWorkStepUniqueID(), item);
        stateManager.commit();
        NLevelTreeNodeEx treeNodeEx = ((NLevelTreeNodeEx) item);
        KpiItemEntity kpiEntity = treeNodeEx.getKpiEntity();
        checkNodeConditionWhenTheRelateConditionNode(item);
        if(MaLiUtils.isMaLiKpiItem(kpiEntity)) {
            mCprSetFragment.refreshMaLiInfo();
        }
        treeNodeEx.reportScore(triggerMethodDesc);
    }

    /**
     * 获取当前项控件的布局资源ID
     *
     * @param position 位置
     * @return 布局资源ID
     */
    private int getItemControlLayoutResourceId(int position) {
        return getItemWidgetType(getItem(position)).LayoutResourceId;
    }


    /**
     * View type follows the widget type, so Android hands back recycled rows with the matching
     * layout. getViewTypeCount must cover every value this returns.
     */
    @Override
    public int getItemViewType(int position) {
        return CprWidgetType.getItemViewType(getItemWidgetType(getItem(position)));
    }

    /**
     * A node without an entity is a group. Otherwise the control type number is used as the enum
     * position: control type 15 becomes values()[15]. The order of CprWidgetType must therefore
     * match the numbering.
     */
    private CprWidgetType getItemWidgetType(NLevelTreeView.NLevelTreeNode node) {
        KpiItemEntity kpiEntity = ((NLevelTreeNodeEx) node).getKpiEntity();
        if(kpiEntity == null){
            return CprWidgetType.Object;
        }
        return CprWidgetType.values()[kpiEntity.getControlType()];
    }


    /**
     * Top-level nodes have no parent, so the adapter's full original list serves as their
     * siblings.
     */
    @NonNull
    private List<NLevelTreeView.NLevelTreeNode> getNodeSiblings(NLevelTreeView.NLevelTreeNode treeNode)
    {
        NLevelTreeView.NLevelTreeNode parentNode = treeNode.getParentNode();
        if(parentNode != null)
        {
            return parentNode.getOriginalChilds();
        }
        else
        {
            return getOriginaItems();
        }
    }


    /**
     * Both maps are keyed by item id. The bidirectional map also resolves a name back to its id,
     * which is how condition entries written as names are matched. Nodes without an entity are
     * skipped.
     */
    private void getNodeSiblingsAsKpiIdAndNameOrEntityMap(NLevelTreeView.NLevelTreeNode treeNode, HashBidiMap<String, String> kpiNameWithKpiIDMap, Map<String, KpiItemEntity> kpiIdAndEntityMap)
    {
        for (NLevelTreeView.NLevelTreeNode node : getNodeSiblings(treeNode))
        {
            KpiItemEntity entity = ((NLevelTreeNodeEx)node).getKpiEntity();
            if (entity == null)
            {
                continue;
            }
            kpiIdAndEntityMap.put(entity.getItemID(), entity);
            kpiNameWithKpiIDMap.put(entity.getItemID(), entity.getItemName());
        }
    }

    /**
     * Inflates only when Android has no view to recycle. A recycled view already has the right
     * layout, because getItemViewType separates rows by widget type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rs;
        if (convertView == null)
        {
            rs = mInflater.inflate(getItemControlLayoutResourceId(position),
                    parent,
                    false);
        }
        else
        {
            rs = convertView;
        }
        getView(position, rs, parent, getItem(position));
        return rs;
    }

    @Override
    public int getViewTypeCount()
    {
        return CprWidgetType.getItemViewTypeCount();
    }

    /**
     * A group has a value when any leaf below it has one. Recursion stops at the first leaf that
     * does.
     */
    private boolean isAnyNodeHadInputValue(NLevelTreeNodeEx node)
    {
        if (getItemWidgetType(node) == CprWidgetType.Object)
        {
            for (NLevelTreeView.NLevelTreeNode childNode : node.getOriginalChilds())
            {
                if (isAnyNodeHadInputValue((NLevelTreeNodeEx) childNode))
                    return true;
            }
            return false;
        }
        else
        {
            return findObjectTreeNodeIsHadInputValue_LeafNode(node);
        }
    }

    /**
     * Restores every leaf's saved state, then refreshes the MaLi summary from the restored values.
     * A node counts as a leaf when it has no original children.
     */
    public void kpiState_RestoreAll()
    {
        final CprSetManager kpiStateManager = mCprSetFragment.getStateManager();
        kpiState_RestoreAll(getOriginaItems(), kpiStateManager);
        mCprSetFragment.refreshMaLiInfo();
    }
    private void kpiState_RestoreAll(List<NLevelTreeView.NLevelTreeNode> nodes, CprSetManager kpiStateManager)
    {
        for(NLevelTreeView.NLevelTreeNode node:nodes)
        {
            if(node.getOriginalChilds().size() == 0) {
                kpiStateManager.kpiState_Restore(mCprSetFragment.getVisitRecordID(), mCprSetFragment.getWorkStepUniqueID(), node);
            } else {
                kpiState_RestoreAll(node.getOriginalChilds(), kpiStateManager);
            }
        }
    }
    /**
     * Stores every leaf without committing, then commits once at the end, so a full save writes
     * the step state a single time.
     */
    private void kpiState_StoreAll()
    {
        CprSetManager kpiStateManager = mCprSetFragment.getStateManager();
        kpiState_StoreAll(getOriginaItems(), kpiStateManager);
        kpiStateManager.commit();
    }
    private void kpiState_StoreAll(List<NLevelTreeView.NLevelTreeNode> nodes, CprSetManager kpiStateManager)
    {
        for(NLevelTreeView.NLevelTreeNode node:nodes)
        {
            if(node.getOriginalChilds().size() == 0) {
                kpiStateManager.kpiState_StoreAndNoCommit(mCprSetFragment.getWorkStepUniqueID(), node);
            } else {
                kpiState_StoreAll(node.getOriginalChilds(), kpiStateManager);
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored. Taken photos are matched to a node by args ID, and
     * the list is refreshed only when a node matched. Door photos are checked, optionally tested
     * for re-photographing, and stored on the host. Album picks and AI previews go to their own
     * handlers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode != Activity.RESULT_OK) return;
        switch (requestCode)
        {
            case REQUEST_CODE_TAKE_PHOTO:{
                final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                // An empty photo list or no nodes means there is nothing to attach.
                if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty() || getOriginaItems() == null) return;
                if(!onActivityResult_setPhotos(getOriginaItems(), photoPanelArgs, true)) return;
                refresh();
            }
            break;
            case REQUEST_CODE_TAKE_DOOR_PHOTO:
            {
                final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()) return;
                // A missing file is reported and nothing is stored, so the door photo never points
                // at a path that does not exist.
                if(!FileUtils.exists(photoPanelArgs.PhotoList.get(0).getOriginalPath())){
                    LogEx.w(this.getClass().getSimpleName(), "拍照门头照异常,文件居然不存在!");
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1427));
                    return;
                }
                final PhotoPanelEntity entity = photoPanelArgs.PhotoList.get(0);
                onActivityResult_CheckIsFakeDoorPhoto(entity, ()->{
                    // The door photo record gets a random TID, type "04", the current time in
                    // database format and the local path, and replaces the host's earlier door
                    // photo.
                    TS05_BLLPicEntity takedDoorPhotoEntity = new TS05_BLLPicEntity();
                    takedDoorPhotoEntity.setTID(RandomUtils.getRrandomUUID());
                    takedDoorPhotoEntity.setIsDelete("0");
                    takedDoorPhotoEntity.setPhotocURL(entity.getOriginalPath());
                    takedDoorPhotoEntity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    takedDoorPhotoEntity.setPhotoType("04");
                    ((WorkStepManagerActivity)mCprSetFragment.getActivity()).setTakedDoorPhotoEntity(takedDoorPhotoEntity);
                    refresh();
                });
            }
            break;
            case REQUEST_CODE_PICK_PHOTO:
            {
                onActivityResult_onPickPhoto(resultCode, data);
            }
            break;
            case REQUEST_CODE_AI_OCR_RESULT_PREVIEW:
            {
                onAiOcrTakePhotoButtonClick_onActivityResult(resultCode, data);
            }
            break;
        }
    }

    /**
     * When the lessee check is off, onNext runs at once. Otherwise the photo is sent for
     * re-photograph detection; an error shows a message and the door photo is not saved, while a
     * pass continues with onNext.
     */
    private void onActivityResult_CheckIsFakeDoorPhoto(PhotoPanelEntity entity, Runnable onNext) {
        if(!CM01_LesseeCM.isEnableCheckIsFakeDoorPhoto()) {
            onNext.run();
            return;
        }
        XuanTongFakeImageDetectorApi.requestOnlineWithUI(mContext, entity.getOriginalPath(), new RunnableOkOrError<Void, Exception>() {
            @Override
            public void onError(@NonNull Exception error) {
                LogEx.w(getClass().getSimpleName(), "图片翻拍检测失败", error);
                MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.info_check_error), error.getMessage());
            }

            @Override
            public void onOK(@Nullable Void result) {
                LogEx.w(getClass().getSimpleName(), "图片翻拍检测通过");
                onNext.run();
            }
        });
    }

    /**
     * Copies and processes the picked images on a background task with a progress dialog.
     * data.getData holds a single pick, and ClipData holds a multi-pick. Any Throwable sets
     * isHadBug2PickPhoto and is shown as a toast. The list is refreshed only when photos were
     * attached.
     */
    private void onActivityResult_onPickPhoto(int resultCode, final Intent data)
    {
        if(resultCode != Activity.RESULT_OK || data == null) return;
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1304)) {
            @Override
            protected Boolean doInBackground_ProcessIt()
            {
                try {
                    List<PhotoPanelEntity> newPhotoList = new ArrayList<>();
                    if(data.getData() != null) {
                        onActivityResult_onPickPhoto_Uri2LocalFile(newPhotoList, data.getData());
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData == null || clipData.getItemCount() <= 0) return false;
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            onActivityResult_onPickPhoto_Uri2LocalFile(newPhotoList, clipData.getItemAt(i).getUri());
                        }
                    }
                    if(newPhotoList.isEmpty()) return false;
                    if(onActivityResult_onPickPhoto_addPhotos(getOriginaItems(), newPhotoList)) return true;
                }catch (Throwable ex){
                    isHadBug2PickPhoto = true;
                    ToastEx.show("从相册选择照片出现未知异常:"+ex.getMessage());
                    LogEx.e(getClass().getSimpleName(),ex);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                if(result != null && result) refresh();
            }
        }.execute();
    }

    /**
     * Copies the provider content into a new app image file, then resizes it into another file. A
     * processing failure sets the flag and skips only this URI, so other images in a multi-pick
     * still go through.
     */
    private void onActivityResult_onPickPhoto_Uri2LocalFile(List<PhotoPanelEntity> newPhotoList, Uri uri)
    {
        File newSaveFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath());
        UriUtils.copyProviderFile2NewPath(mCprSetFragment.requireContext(), uri, newSaveFile);

        final String newCookingPath = onActivityResult_onPickPhoto_cookingImage(newSaveFile.getAbsolutePath());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newCookingPath))
        {
            isHadBug2PickPhoto = true;
            return;
        }
        PhotoPanelEntity temp = new PhotoPanelEntity();
        temp.setOriginalPath(newCookingPath);
        temp.setPhotoDate(VSfaInnerClock.getCurrentDateTime4DB());
        newPhotoList.add(temp);
    }

    /**
     * The stored guid must start with this step's id, so a pick started elsewhere is not attached
     * here. New photos are appended and then cut to the maximum. Example with a maximum of 3: two
     * existing plus two picked gives four, and the first three are kept.
     */
    private boolean onActivityResult_onPickPhoto_addPhotos(List<NLevelTreeView.NLevelTreeNode> nodes, List<PhotoPanelEntity> photoPanelEntityList)
    {
        if(nodes == null || nodes.isEmpty()) return false;
        if(!TextUtils.valueOfNoNull(mLastClickedPickPhotoNodeGuid).startsWith(mCprSetFragment.getWorkStepUniqueID()))
            return false;
        for (NLevelTreeView.NLevelTreeNode treeNode : nodes)
        {//设置照片
            final NLevelTreeNodeEx node = (NLevelTreeNodeEx) treeNode;
            KpiItemEntity kpiItemEntity = node.getKpiEntity();
            if(kpiItemEntity == null) {
                if (onActivityResult_onPickPhoto_addPhotos(node.getOriginalChilds(), photoPanelEntityList))
                    return true;
                continue;
            }
            if(TextUtils.valueOfNoNull(mLastClickedPickPhotoNodeGuid).equals(mCprSetFragment.getWorkStepUniqueID() + node.getNodeGuid()))
            {
                kpiItemEntity.getHadTakedPhotos().addAll(photoPanelEntityList);
                if(kpiItemEntity.getHadTakedPhotos().size() >= kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount())
                {
                    kpiItemEntity.setHadTakedPhotos(kpiItemEntity.getHadTakedPhotos().subList(0, kpiItemEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 拍照后对图片进行压缩和处理
     *
     * @param newPhotoPath 图片路径
     * @return 最终返回的路径
     */
    private String onActivityResult_onPickPhoto_cookingImage(String newPhotoPath)
    {
        if (!FileUtils.exists(newPhotoPath))
        {
            isHadBug2PickPhoto = true;
            LogEx.w(this.getClass().getSimpleName(), "文件居然不存在?", newPhotoPath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1332));
            return null;
        }

        Bitmap cookedBitmap = ImageUtils.getResizedImage(newPhotoPath, VSfaConfig.getImageMaxSize());

        if (cookedBitmap == null)
        {
            isHadBug2PickPhoto = true;
            LogEx.w(this.getClass().getSimpleName(), "拍照处理失败", newPhotoPath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1291));
            return null;
        }


        String newNewPath = ImageUtils.saveBitmapToSd(cookedBitmap, VSfaConfig.getImageQuantity(), VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath());
        ImageUtils.recycleQuietly(cookedBitmap);

        if (TextUtils.isEmptyOrOnlyWhiteSpace(newNewPath))
        {
            isHadBug2PickPhoto = true;
            LogEx.e(this.getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！", newPhotoPath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            return null;
        } else {
            return newNewPath;
        }
    }

    /**
     * Finds the node whose step id plus guid equals the args ID and stores the photos according to
     * its face mode. Self-face background stores at once and checks in the background. Self-face
     * stores only after the check returns, and records the visit score. Need-face stores only when
     * a face is found. doCheckFace false stores directly. Returns true once the node is matched,
     * even if storing happens later.
     */
    private boolean onActivityResult_setPhotos(List<NLevelTreeView.NLevelTreeNode> nodes, PhotoPanelArgs photoPanelArgs, boolean doCheckFace)
    {
        if(!TextUtils.valueOfNoNull(photoPanelArgs.ID).startsWith(mCprSetFragment.getWorkStepUniqueID()))
            return false;
        for (NLevelTreeView.NLevelTreeNode treeNode : nodes)
        {//设置照片
            final NLevelTreeNodeEx node = (NLevelTreeNodeEx) treeNode;
            KpiItemEntity kpiItemEntity = node.getKpiEntity();
            if(kpiItemEntity == null) {
                if (onActivityResult_setPhotos(node.getOriginalChilds(), photoPanelArgs, doCheckFace))
                    return true;
                continue;
            }
            if(TextUtils.valueOfNoNull(photoPanelArgs.ID).equals(mCprSetFragment.getWorkStepUniqueID()+node.getNodeGuid()))
            {
                if(doCheckFace && kpiItemEntity.getTakePhotoOnlyOptions().isNeedSelfFaceBG())
                {//自拍2
                    kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                    // Only the first photo of the list is sent for face comparison.
                    new BaiduFaceVerifyApi(mCprSetFragment.requireContext()).checkIsNewPhotoSameAsIDCardSCOnlineInBg(photoPanelArgs.PhotoList.get(0).getOriginalPath(),mCprSetFragment.getWorkTemplateID());
                }
                else if(doCheckFace && kpiItemEntity.getTakePhotoOnlyOptions().isNeedSelfFace())
                {//自拍
                    new BaiduFaceVerifyApi(mCprSetFragment.requireContext()).checkIsNewPhotoSameAsIDCardSCOnline(photoPanelArgs.PhotoList.get(0).getOriginalPath(), score ->
                    {
                        if(mCprSetFragment.requireActivity() instanceof WorkStepManagerActivity) {
                            ((WorkStepManagerActivity)mCprSetFragment.requireActivity()).setSelftVisitScore(Utils.obj2int(score));
                        }
                        kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                        refilter();
                    });
                }
                else if(doCheckFace && kpiItemEntity.getTakePhotoOnlyOptions().isNeedFace())
                {//需要人脸
                    FaceHelper.checkIsHadAnyFaceAsync(()->{
                        kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                        refilter();
                    }, ()-> {
                        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1115), VSfaI18N.getResText("CprItemNeedFaceAndNoFaceTip", TextUtils.getString(R.string.h1213)));
                    }, PhotoPanelEntity::getOriginalPath4save, photoPanelArgs.PhotoList);
                }
                else
                {//不需要验证
                    kpiItemEntity.setHadTakedPhotos(photoPanelArgs.PhotoList);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks this entity's photos for recognition errors, then fills results into every auto-fill
     * node.
     */
    public void onAiOcrFinalSuccess(AI_OCR_Result ocrResult, KpiItemEntity kpiItemEntity) {
        LogEx.d(this.getClass().getSimpleName(), "onAiOcrFinalSuccess", "KpiName=", kpiItemEntity.getItemName());
        onAiOcrFinalSuccess_CheckIsHadError(ocrResult, kpiItemEntity);
        onAiOcrFinalSuccessThenFillTheResult();
    }

    /**
     * Used when results belong to other work steps. It toasts the barcode, facing and scene
     * counts, leaving out zero counts and separating the rest with spaces. It then checks errors,
     * puts a display note into each target step's error list, sets this step's blocking errors
     * (null when none) and commits once.
     */
    public void onAiOcrFinalSuccessAndNeedCrossWorkStep(AI_OCR_Result ocrResult, KpiItemEntity kpiItemEntity) {
        LogEx.d(this.getClass().getSimpleName(), "onAiOcrFinalSuccessAndNeedCrossWorkStep", "KpiName=", kpiItemEntity.getItemName());
        StringBuilder info = new StringBuilder();
        if (ocrResult.getTotalMaLiCount() > 0) {
            info.append(info.length() > 0 ? " " : "");
            info.append("条码");
            info.append(ocrResult.getTotalMaLiCount());
            info.append('个');
        }
        if (ocrResult.getTotalPaiMianCount() > 0) {
            info.append(info.length() > 0 ? " " : "");
            info.append("排面");
            info.append(ocrResult.getTotalPaiMianCount());
            info.append('个');
        }
        if (ocrResult.getTotalChangJingCount() > 0) {
            info.append(info.length() > 0 ? " " : "");
            info.append(TextUtils.getString(R.string.label_scene));
            info.append(ocrResult.getTotalChangJingCount());
            info.append('个');
        }
        if (info.length() > 0) {
            ToastEx.makeTextAndShowShort(info.insert(0, TextUtils.getString(R.string.info_ai_ocr_info)).toString());
        }

        onAiOcrFinalSuccess_CheckIsHadError(ocrResult, kpiItemEntity);

        for(String acrossFillAiResultWorkStepKeyList : kpiItemEntity.getAcrossFillAiResultWorkStepKeyList()) {
            mCprSetFragment.getStateManager().setErrorList4AiNoCommit(acrossFillAiResultWorkStepKeyList, ocrResult.getAiOcrType(), Collections.singletonList(KpiItemEntity.getAcrossFillAiResultWorkStepDisplayInfoText()));
        }
        Set<String> errors = onAiOcrFinalSuccess_getNeedFixErrorList(ocrResult);
        mCprSetFragment.getStateManager().setErrorList4AiNoCommit(mCprSetFragment.getWorkStepUniqueID(), ocrResult.getAiOcrType(),
                errors.isEmpty()?null:new ArrayList<>(errors));

        mCprSetFragment.getStateManager().commit();
    }

    /** 所有AI采集指标项的领取结果汇总 */

    public void onAiOcrFinalSuccessThenFillTheResult() {
        Map<String, Integer> paiMianCprNameAndCountMap = new HashMap<>();
        AI_OCR_Result result = onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType(paiMianCprNameAndCountMap);
        if(MianFenGuaMianAiOcrManager.isEnableLimitGuaMianAndMianFen()){
            onAiOcrFinalSuccessThenFillTheResult_JMLMP_MianFenGuaMian(result);
        }
        if(MaLiPaiMianManager.isNeedIgnoreFillTheResult(mCprSetFragment.getWorkTemplateID(),mCprSetFragment.getWorkStepGroupID(),mCprSetFragment.getWorkStepTitle(), result))
        {
            return;
        }
        //当系统参数(AiOcrFillCprResultUserInputFirstMode)设为1时，填入OCR结果后重新还原用户选择的结果。只要有用户输入结果，就不需要自动填入OCR结果
        boolean userInputFirstMode = CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrFillCprResultUserInputFirstMode");

        StringBuilder paiMianDetailBuilder = new StringBuilder();
        StringBuilder teChenDetailBuilder = new StringBuilder();
        AtomicInteger maLiTotalCount = new AtomicInteger();
        for (NLevelTreeNodeEx node : mAiAutoFillKpiItemNodeTotalList) {
            KpiItemEntity kpiEntity = node.getKpiEntity();
            List<String> userInputFirstModeOf;
            String lastAiOcrText;
            // Snapshots the user's values and the last AI text before the fill overwrites them,
            // only in user-first mode and only when the item holds input.
            if(userInputFirstMode && !kpiEntity.isNoInputValue()){
                userInputFirstModeOf = kpiEntity.getHadInputOrChoiceValues();
                lastAiOcrText = kpiEntity.getAiOcrOriginalResult();
            }else{
                userInputFirstModeOf = null;
                lastAiOcrText = null;
            }

            boolean typeInvoked = false;
            if (paiMianCprNameAndCountMap.size() > 0)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isPaiMain(node, kpiEntity, paiMianCprNameAndCountMap, paiMianDetailBuilder);
            if (!typeInvoked)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isTeChen(kpiEntity, result, teChenDetailBuilder);
            if (!typeInvoked)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isMaLiOrKpiItem(kpiEntity, result, maLiTotalCount);
            if (!typeInvoked)
                typeInvoked = onAiOcrFinalSuccessThenFillTheResult_isOtherType(node, kpiEntity, result);

            if(typeInvoked){
                if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                    AI_OCR_Manager.JMLMP.onAiOcrFinalSuccessThenFillTheResult_JMLMP(kpiEntity);
                }
            }else{
                // Unmatched nodes lose both the AI original and their values, so values from an
                // earlier recognition do not remain.
                kpiEntity.setAiOcrOriginalResult(null);
                kpiEntity.setHadInputOrChoiceValues(null);
            }//end if(typeInvoked)

            if(userInputFirstMode){
                //如果原来用户有输入结果，那么自动填入的OCR的结果要和原来的结果进行比较，如果不一致，则取原输入值
                if(userInputFirstModeOf!=null&& onAiOcrFinalSuccessThenFillTheResult_isNeedRestoreUserInput(lastAiOcrText,userInputFirstModeOf))
                {
                    kpiEntity.setHadInputOrChoiceValues(userInputFirstModeOf);
                }
            }//end if(userInputFirstMode)
            convertView_WhenKpiEntityDataChanged(node, "onAiOcr");
        }//end for

        LogEx.d("onAiOcrFinalSuccessThenFillTheResult", "userInputFirstMode=",userInputFirstMode,"paiMianCprNameAndCountMap", JsonUtils.toJson(paiMianCprNameAndCountMap), "maLiTotalCount=", maLiTotalCount, "paiMianDetail=", paiMianDetailBuilder, "teChenDetails=", teChenDetailBuilder, "result.size=", result.size());
        if (maLiTotalCount.get() > 0) {
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1195), maLiTotalCount.get()));
        }

        if (paiMianDetailBuilder.length() > 0 || teChenDetailBuilder.length() > 0) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1197) + paiMianDetailBuilder + teChenDetailBuilder);
        }

        refilter();//刷新列表显示
        // Shows only items that have values when any result, facing or special-display count was
        // produced.
        if (result.size() > 0 || paiMianDetailBuilder.length() > 0 || teChenDetailBuilder.length() > 0) {
            mCprSetFragment.performListAdapterFilterHadValueOnly();
        }
    }

    /**
     * Scans type-6 result keys for flour and noodle item names and commits both flags for this
     * template. A key found in the flour list is not also checked against the noodle list in the
     * same pass. The scan stops once both have been seen.
     */
    private void onAiOcrFinalSuccessThenFillTheResult_JMLMP_MianFenGuaMian(AI_OCR_Result result) {
        boolean bHadMianFen = false;//是否包含面粉
        boolean bHadGuaMian = false;//是否包含挂面
        for(String cprItemName:result.keySet()){
            if(result.getResultItemOcrTypeByKey(cprItemName,0)!=6)continue;//只处理OCR类型为6的识别结果
            if(!bHadMianFen&& MianFenGuaMianAiOcrManager.getCprItemNameListOfMianFen().contains(cprItemName)){
                LogEx.i("面粉挂面识别后才能下单", "onAiOcrFinalSuccessThenFillTheResult", "检测到面粉",cprItemName);
                bHadMianFen = true;
            }else
            if(!bHadGuaMian&& MianFenGuaMianAiOcrManager.getCprItemNameListOfGuaMian().contains(cprItemName)){
                LogEx.i("面粉挂面识别后才能下单", "onAiOcrFinalSuccessThenFillTheResult", "检测到挂面",cprItemName);
                bHadGuaMian = true;
            }

            if(bHadGuaMian &&bHadMianFen){
                break;
            }
        }
        LogEx.i("面粉挂面识别后才能下单", "onAiOcrFinalSuccessThenFillTheResult", "检测结果",
                "挂面=",bHadGuaMian,"挂面数量=",MianFenGuaMianAiOcrManager.getCprItemNameListOfGuaMian().size(),
                "面粉=",bHadMianFen,"面粉数量=",MianFenGuaMianAiOcrManager.getCprItemNameListOfMianFen().size(),
                "识别数量=",result.keySet().size());

        MianFenGuaMianAiOcrManager.getInstance(mCprSetFragment.getWorkTemplateID())
                .setIsHadGuaMian(bHadGuaMian).setIsHadMianFen(bHadMianFen).commit();
    }

    /**
     * When this OCR type has stored photos, its last total result is merged into the accumulating
     * result: errors, counts, facing map and valid id counts. Counts for the same id add up; for
     * example 2 from type 6 and 3 from type 7 give 5.0. The type-7 state is also kept in
     * mAiStateOf7TeChen.
     */
    private AI_OCR_StateManager.VisitState onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(Map<String, Integer> paiMianCprNameAndCountMap,AI_OCR_Result result, int ocrType) {
        AI_OCR_StateManager.VisitState vistState = AI_OCR_StateManager.newVisitStateInstance(mContext,mCprSetFragment.getVisitRecordID(),ocrType);
        if(ocrType==7)
            mAiStateOf7TeChen = vistState;
        List<PhotoPanelEntity> allPhotos = vistState.getLastOcrPhotos();
        if(allPhotos!=null&&!allPhotos.isEmpty()){
             AI_OCR_Result totalResult = vistState.getLastTotalAiOcrResult();
            AI_OCR_Result.mergeResult2total(ocrType,result,totalResult);
            result.getErrors().putAll(totalResult.getErrors());
            result.addTotalMaLiCount(totalResult.getTotalMaLiCount());
            result.addTotalPaiMianCount(totalResult.getTotalPaiMianCount());
            result.addTotalChangJingCount(totalResult.getTotalChangJingCount());
            AI_OCR_StateManager.VisitState.mergePaiMianCprNameAndCountMap(paiMianCprNameAndCountMap, vistState.getPaiMianCprNameAndCountMap());
            for(Map.Entry<String,Double> entry:totalResult.getValidCprItemIdAndCountMap().entrySet()){
                BigDecimal exist = Utils.obj2BigDecimal(result.getValidCprItemIdAndCountMap().get(entry.getKey()));
                BigDecimal newValue = Utils.obj2BigDecimal(entry.getValue());
                result.getValidCprItemIdAndCountMap().put(entry.getKey(),newValue.add(exist).doubleValue());
            }
        }
        return vistState;
    }

    /**
     * Merges the types in a fixed order into one result of type 0. The states of type 6 and type
     * 14 are kept for the flagged-build facing adjustment that follows.
     */
    private AI_OCR_Result onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType(Map<String, Integer> paiMianCprNameAndCountMap) {
        AI_OCR_Result result = new AI_OCR_Result(0);

        AI_OCR_StateManager.VisitState vistState6 = onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 6);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 61);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 7);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 8);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 9);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 10);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 11);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 12);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 13);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 20);
        onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 21);
        AI_OCR_StateManager.VisitState vistState14 = onAiOcrFinalSuccessThenFillTheResult_getTotalResultByOcrType(paiMianCprNameAndCountMap,result, 14);

        onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType_JMLMP(result, vistState6, vistState14);
        return result;
    }

    /**
     * For flagged builds and ZaoDian customers, the two type-6 facing counts are recomputed from
     * the shelf and store photos. Example: 4 on the store photo, plus 20 total on the shelf photo,
     * minus 3 on the shelf photo gives 21.
     */
    private void onAiOcrFinalSuccessThenFillTheResult_getTotalResultOfAllOcrType_JMLMP(AI_OCR_Result result, AI_OCR_StateManager.VisitState vistState6, AI_OCR_StateManager.VisitState vistState14) {
        if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            if (ZaoDian.isZaoDianCustomer4JMLMP(mCprSetFragment.getCustomerID())) {
                AI_OCR_Result totalResult6 = vistState6.getLastTotalAiOcrResult();
                AI_OCR_Result totalResult14 = vistState14.getLastTotalAiOcrResult();
                //最终方便面排面=货架照.方便面排面+造店照.方便面排面中拉面范生态-货架照.方便面排面中拉面范生态
                int fangBianMianPaiMian = Utils.obj2int(totalResult14.getString("方便面排面中拉面范生态"))
                        + Utils.obj2int(totalResult6.getString("方便面排面"))
                        - Utils.obj2int(totalResult6.getString("方便面排面中拉面范生态"));
                result.putString(6, "方便面排面", String.valueOf(fangBianMianPaiMian));
                LogEx.d("最终方便面排面=", fangBianMianPaiMian, "造店照：方便面排面中拉面范生态=", totalResult14.getString("方便面排面中拉面范生态"),
                        "货架照：方便面排面=", totalResult6.getString("方便面排面"),
                        "货架照：方便面排面中拉面范生态=", totalResult6.getString("方便面排面中拉面范生态"));


                //最终休闲排面=货架照.休闲排面+造店照.休闲排面中拉面范生态-货架照.休闲排面中拉面范生态
                int xiuXianPaiMian = Utils.obj2int(totalResult14.getString("休闲排面中拉面范生态"))
                        + Utils.obj2int(totalResult6.getString("休闲排面"))
                        - Utils.obj2int(totalResult6.getString("休闲排面中拉面范生态"));
                result.putString(6, "休闲排面", String.valueOf(xiuXianPaiMian));
                LogEx.d("最终休闲排面=", xiuXianPaiMian, "造店照：休闲排面中拉面范生态=", totalResult14.getString("休闲排面中拉面范生态"),
                        "货架照：休闲排面=", totalResult6.getString("休闲排面"),
                        "货架照：休闲排面中拉面范生态=", totalResult6.getString("休闲排面中拉面范生态"));
            }
        }
    }

    /**
     * Handles only items whose result key has OCR type 6. A blank result returns false so later
     * matchers can try. With the limit on, "排面" is rounded down to a multiple of 5: 17 becomes 15
     * while the original "17" is kept. Stock items use the display count. Otherwise the result is
     * split on commas, and MaLi items add the number of parts to the total.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isMaLiOrKpiItem(KpiItemEntity kpiItem, AI_OCR_Result result, AtomicInteger maLiTotalCount) {
        if (Utils.obj2int(result.getKeyAndOcrTypeMap().get(kpiItem.getItemName())) == 6) {
            String resultString = result.getString(kpiItem.getItemName());
            if (TextUtils.isEmptyOrOnlyWhiteSpace(resultString)) {
                return false;
            } else {
                if (CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrPaiMianCountLimit5",BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JML) &&
                        "排面".equals(kpiItem.getItemName())){
                    int resultInt = Utils.obj2int(resultString)/5*5;//识别结果向下取整为5的倍数后自动填入
                    kpiItem.setAiOcrOriginalResult(resultString);
                    kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(String.valueOf(resultInt))));
                    return true;
                }
                else if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAiOcrKuCunCountLimit10",BuildConfig.IS_DEV_FOR_JMLMP)){
                    if(AI_OCR_Manager.JMLMP.isAiOcrItemNameOfStockCount(kpiItem.getItemName())){
                        kpiItem.setAiOcrOriginalResult(resultString);
                        kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(String.valueOf(AI_OCR_Manager.JMLMP.getDisplayStockCount(resultString)))));
                        return true;
                    }
                }
                // Example: "A,B,C" becomes three chosen values, and a MaLi item adds 3 to
                // maLiTotalCount.
                List<String> valueList = new ArrayList<>(Arrays.asList(TextUtils.fastSplit(',', resultString)));
                if (MaLiUtils.isMaLiKpiItem(kpiItem)) {
                    maLiTotalCount.addAndGet(valueList.size());
                }
                kpiItem.setAiOcrOriginalResult(resultString);
                kpiItem.setHadInputOrChoiceValues(valueList);
                return true;
            }
        }

        return false;
    }
    /**
     * Returns true when the user's earlier input should replace the new fill. A single blank value
     * never does. Otherwise the input is restored when the last AI text was blank, or its
     * comma-split list differs in size or content. Example: input ["3"] with last AI "3" returns
     * false; input ["3"] with last AI "5" returns true.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isNeedRestoreUserInput(String lastAiOrcResult,List<String> userInputFirstModeOf) {
        boolean fillMode = false;
        if(userInputFirstModeOf.size()==1&& TextUtils.isNotEmptyAndNotOnlyWhiteSpace(userInputFirstModeOf.get(0))){
            fillMode = true;
        }
        if(!fillMode)
            fillMode = userInputFirstModeOf.size()!=1;

        if(!fillMode) return false;

        //只有一个值的时候，要求AiOrc值必须一样，多个值时，要求AiOrc值列表必须一样
        if(TextUtils.isEmptyOrOnlyWhiteSpace(lastAiOrcResult))
            return true;
        List<String> aiOcrList = TextUtils.fastSplitWithNoEmptyItem(',',lastAiOrcResult);
        if(aiOcrList.size()!=userInputFirstModeOf.size())
            return true;
        for(String value:aiOcrList)
        {
            if(!userInputFirstModeOf.contains(value)){
                return true;
            }
        }
        return false;
    }

    /**
     * Last matcher. It looks the item up by name, then by its MS432-mapped name, and stores the
     * whole string as the only value.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isOtherType(NLevelTreeNodeEx node, KpiItemEntity kpiItem, AI_OCR_Result result) {
        String resultString = result.getString(kpiItem.getItemName());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(resultString)) {
            resultString = result.getString(MS432_AIOCRItemMapEntity.DAO.getAiOcrFillCprName(node, kpiItem));
            if (TextUtils.isEmptyOrOnlyWhiteSpace(resultString)) {
                return false;
            }
        }

        kpiItem.setAiOcrOriginalResult(resultString);
        kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(resultString))));
        return true;
    }

    /**
     * Looks up the facing count by item name, then by the MS432-mapped name. The AI original keeps
     * the raw count. Flagged builds lower odd counts by one: 7 is filled as 6 while the original
     * stays "7". The name and the filled count are added to the toast detail.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isPaiMain(NLevelTreeNodeEx node, KpiItemEntity kpiItem, Map<String, Integer> paiMianCprNameAndCountMap, StringBuilder paiMianDetailBuilder) {
        String ai_ocr_fill_cpr_name = kpiItem.getItemName();//首先尝试项目指标名称
        if (!paiMianCprNameAndCountMap.containsKey(ai_ocr_fill_cpr_name)) {
            ai_ocr_fill_cpr_name = MS432_AIOCRItemMapEntity.DAO.getAiOcrFillCprName(node, kpiItem);//然后尝试MS432中配置的名称
            if (!paiMianCprNameAndCountMap.containsKey(ai_ocr_fill_cpr_name)) {
                return false;
            }
        }

        BigDecimal oldCount = Utils.obj2BigDecimal(paiMianCprNameAndCountMap.get(ai_ocr_fill_cpr_name));
        kpiItem.setAiOcrOriginalResult(TextUtils.valueOfNoNull(oldCount.intValue()));

        if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
            BigDecimal newCount = oldCount;
            BigDecimal rem = newCount.divideAndRemainder(BigDecimal.valueOf(2))[1];//是否除的尽，有余数说明是奇数
            if (rem.compareTo(BigDecimal.ZERO) != 0) {
                LogEx.d(this.getClass().getSimpleName(), "应JMLMP王五要求排面不出现奇数 PaiMian=", ai_ocr_fill_cpr_name, "oldCount=", oldCount, "newCount=", newCount.subtract(rem));
                newCount = newCount.subtract(rem);
            }
            oldCount = newCount;
        }

        kpiItem.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(oldCount.intValue()))));

        paiMianDetailBuilder.append('\n').append(ai_ocr_fill_cpr_name).append(":").append(Utils.obj2int(oldCount));
        return true;
    }


    /**
     * Runs only when special-display counts are filled. The item is matched by item id in the
     * valid id-to-count map, and the count is stored as both the AI original and the only value.
     */
    private boolean onAiOcrFinalSuccessThenFillTheResult_isTeChen(KpiItemEntity kpiEntity, @NonNull AI_OCR_Result aiOcrResult, final StringBuilder msg) {
        if (AI_OCR_Manager.isEnableFillTheTeChenCount()) {
            final Map<String, Double> cprItemIdAndValue = aiOcrResult.getValidCprItemIdAndCountMap();
            if (cprItemIdAndValue.containsKey(kpiEntity.getItemID())) {//如果是特陈
                final Double newValue = cprItemIdAndValue.get(kpiEntity.getItemID());
                kpiEntity.setAiOcrOriginalResult(TextUtils.valueOfNoNull(newValue));
                kpiEntity.setHadInputOrChoiceValues(new ArrayList<>(Collections.singletonList(TextUtils.valueOfNoNull(newValue))));
                msg.append('\n').append(kpiEntity.getItemName()).append(":").append(newValue);
                return true;
            }
        }
        return false;
    }

    //region methods_onAiOcr
    public void onAiOcrFinalSuccess_CheckIsHadError(final AI_OCR_Result aiOcrResult, KpiItemEntity kpiEntity) {
        mCprSetFragment.getStateManager().setAiOcrCanUserInput(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType(), false);
        if(aiOcrResult.getErrors().isEmpty()){
            refilter();
            return;
        }
        boolean isShouldEnableUserInput = AI_OCR_Manager.isEnableAiOcrNoResultThenEnableUserInput();
        boolean isHadErrorAiOcrResult = false;
        final String strAiOcrNoResultError = TextUtils.getString(R.string.info_ai_ocr_no_result);
        for (PhotoPanelEntity photo : kpiEntity.getHadTakedPhotos()) {
            final List<String> photoError = aiOcrResult.getErrors(photo.getOriginalPath());
            if(photoError.isEmpty()){
                isShouldEnableUserInput = false;
            } else {
                final String photoErrorStr = android.text.TextUtils.join("\n", photoError.toArray(new String[0]));
                if (CM01_LesseeCM.getBoolOnlyFromMainServer("AiOcrAllNoResultThenDisableUserInput")) {//开关开启且照片无识别结果时,不让用户填写
                    if (photoErrorStr.contains(strAiOcrNoResultError)) isShouldEnableUserInput = false;
                }
                photo.setErrorInfo(photoErrorStr);
                isHadErrorAiOcrResult = true;
            }
        }
        if(isShouldEnableUserInput) {
            mCprSetFragment.getStateManager().setAiOcrCanUserInput(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType(), true);
            LogEx.w("onAiOcrFinalSuccess_CheckIsHadError", kpiEntity.getItemName(), "EnableUserInput", "有照片无法识别", "AiResult=", aiOcrResult);
            final String msgNoAiOcrThenNeedUserInput2 = VSfaI18N.getResText("AppStrNoAiOcrThenNeedUserInput2", TextUtils.getString(R.string.h1289));
            if (VSfaI18N.isNeed2Show(msgNoAiOcrThenNeedUserInput2))
                MessageUtils.showOkMessageBox(mCprSetFragment.getActivity(), TextUtils.getString(R.string.h1096), msgNoAiOcrThenNeedUserInput2);
        } else if (isHadErrorAiOcrResult) {
            LogEx.w("onAiOcrFinalSuccess_CheckIsHadError", kpiEntity.getItemName(), "HadError", "部分或全部照片无法识别", "AiResult=", aiOcrResult);
            final String msgNoAiOcrThenNeedUserInput1 = VSfaI18N.getResText("AppStrNoAiOcrThenNeedUserInput1", TextUtils.getString(R.string.h1294));
            if (VSfaI18N.isNeed2Show(msgNoAiOcrThenNeedUserInput1))
                ToastEx.makeTextAndShowShort(msgNoAiOcrThenNeedUserInput1);

        }
        refilter();
    }

    /**
     * Collects errors that must block finishing the visit. Keywords come from the lessee list,
     * which defaults to "翻拍;" for flagged builds with recapture detection. An error is kept when
     * it contains any non-blank keyword. The Set stores an error once even when several keywords
     * match it.
     */
    @NonNull
    private Set<String> onAiOcrFinalSuccess_getNeedFixErrorList(@NonNull AI_OCR_Result aiOcrResult) {
        final Set<String> result = new HashSet<>();
        final List<String> fixErrorKeyWordList = CM01_LesseeCM.getListOnlyFromMainServer("哪些AI错误关键字需要禁止用户结束拜访", ((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && AI_OCR_Manager.isEnableAiOcrDetectRecapture4InDoor()) ? "翻拍;" : null);
        if (fixErrorKeyWordList.isEmpty()) return result;
        for(List<String> errors:aiOcrResult.getErrors().values()){
            for (String error : errors) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(error)) continue;
                for (String key : fixErrorKeyWordList) {
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(key)) continue;
                    if (error.contains(key)) result.add(error);
                }
            }
        }
        if (result.size() > 0)
            LogEx.w("onAiOcrFinalSuccess_getNeedFixErrorList", "cm01关键字=", fixErrorKeyWordList, "最终命中的有=", result);
        return result;
    }
    //endregion

    //region methods_onAiOcrTakePhotoButtonClick

    private void onAiOcrTakePhotoButtonClick(final NLevelTreeNode currentClickedTakePhotoButtonNode,final KpiItemEntity kpiEntity,final boolean isOutDoorTakePhoto,final String cprItemNameAsCompareRanges){
        if(CM01_LesseeCM.isEnableTakePhotoForceLocateOfAi() && null != getGPSConfig() && getGPSConfig().IsEnabled()) {
            AntiFraudHelper.runSafetyCheck(mCprSetFragment.getActivity(), () -> takeLocateFirst(location -> onAiOcrTakePhotoButtonClick(currentClickedTakePhotoButtonNode, kpiEntity, isOutDoorTakePhoto, cprItemNameAsCompareRanges, location)));
        }else {
            onAiOcrTakePhotoButtonClick(currentClickedTakePhotoButtonNode, kpiEntity, isOutDoorTakePhoto, cprItemNameAsCompareRanges, null);
        }
    }

    /**
     * For AI items, first records the steps that should receive results: the cross-step list, or
     * only this step. The args ID is step id plus node guid, which is what
     * onActivityResult_setPhotos matches. Shelf-group mode needs every camera and provider
     * condition; when any fails it logs each one and falls back to the normal preview.
     */
    private void onAiOcrTakePhotoButtonClick(final NLevelTreeNode currentClickedTakePhotoButtonNode,final KpiItemEntity kpiEntity,final boolean isOutDoorTakePhoto,final String cprItemNameAsCompareRanges,final LocationEx location){
        if(kpiEntity.getTakePhotoOnlyOptions().isEnableAI()) {
            AI_OCR_StateManager.newVisitStateInstance(mContext, mCprSetFragment.getVisitRecordID(), kpiEntity.getTakePhotoOnlyOptions().getAiOcrType())//确定有拍照任务,才初始化一下
                .setNeedFillAiResultWorkStepKeyList(kpiEntity.getTakePhotoOnlyOptions().isEnableAcrossFillAiResult() ? kpiEntity.getAcrossFillAiResultWorkStepKeyList() : Collections.singletonList(mCprSetFragment.getWorkStepUniqueID()));//不跨作业步骤时,结果填到当前作业步骤
        }
        final PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.ID = mCprSetFragment.getWorkStepUniqueID()+currentClickedTakePhotoButtonNode.getNodeGuid();
        photoPanelArgs.Name = kpiEntity.getItemName();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
        photoPanelArgs.MaxPhotoTakeCount = kpiEntity.getTakePhotoOnlyOptions().getImageMaxTakeCount();//图片最多可以拍摄多少张
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        photoPanelArgs.PhotoList = kpiEntity.getHadTakedPhotos();
        photoPanelArgs.addWaterMark("03", mCprSetFragment.getCustomerName());
        photoPanelArgs.addWaterMark("04", mCprSetFragment.getCustomerNumber());
        photoPanelArgs.addWaterMark("05", mCprSetFragment.getAddress());
        photoPanelArgs.addWaterMark("DISTANCE", mCprSetFragment.getDistance());
        if(null != location) takePhoto_initPhotoPanelArgsWhenHadLocation(photoPanelArgs, location);

        if(kpiEntity.getTakePhotoOnlyOptions().isEnableShelfGroupMode()) {
            if (BuiltInCameraStartHelper.isCanUseOpenCamera()
                && BaiduCameraStartHelper.isCanUse()
                && 1 == AI_OCR_Manager.getAiOcrProvider()
                && !AI_OCR_Manager.isEnableStartPreUploadAiOcrCamera4AutoScore() //必须使用的是百度非预传AI的模式
                && VSfaConfig.getTakePhotoIsUseBuiltInCamera()
                && VSfaConfig.getTakePhotoIsUseBaiduCamera()
                && VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType())) {
                AI_OCR_ResultPreview4GroupModeActivity.startWithEditMode(mCprSetFragment, photoPanelArgs, isOutDoorTakePhoto, cprItemNameAsCompareRanges, REQUEST_CODE_AI_OCR_RESULT_PREVIEW, new AI_OCR_Args().setCustomerID(mCprSetFragment.getCustomerID()).setVisitId(mCprSetFragment.getVisitRecordID()).setWorkTemplateID(mCprSetFragment.getWorkTemplateID()).setWorkStepGroupID(mCprSetFragment.getWorkStepGroupID()).setAiOcrType(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()).setNeedFillCPRItemName(kpiEntity.getTakePhotoOnlyOptions().getAiOcrFillCPRItemName()).setIsZhanShouMode(mCprSetFragment.getMS137_WorkTemplateEntity().isZhanShouMode()).setCPRItemID(kpiEntity.getItemID()).setFkId(mCprSetFragment.getVisitRecordID()).setFkTableKey("MS140_WorkRecord"));
                return;
            }
            LogEx.w("onAiOcrButtonClick", "货架分组=1 但是其它条件不满足 只好继续使用原本的拍摄模式", "UseOpenCamera=", BuiltInCameraStartHelper.isCanUseOpenCamera(), "UseBaiduCamera=", BaiduCameraStartHelper.isCanUse(), "TYPE_1_BAIDU=", (1 == AI_OCR_Manager.getAiOcrProvider()), "NoPreUpload=", !AI_OCR_Manager.isEnableStartPreUploadAiOcrCamera4AutoScore(), "UseBuiltInCamera=", VSfaConfig.getTakePhotoIsUseBuiltInCamera(), "UseBaiduCamera=", VSfaConfig.getTakePhotoIsUseBaiduCamera(), "UseBaiduCameraPhotomosaic=", VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()));
        }
        AI_OCR_ResultPreview4AutoScoreActivity.startWithEditMode(mCprSetFragment, photoPanelArgs, isOutDoorTakePhoto, cprItemNameAsCompareRanges, REQUEST_CODE_AI_OCR_RESULT_PREVIEW, new AI_OCR_Args().setCustomerID(mCprSetFragment.getCustomerID()).setVisitId(mCprSetFragment.getVisitRecordID()).setWorkTemplateID(mCprSetFragment.getWorkTemplateID()).setWorkStepGroupID(mCprSetFragment.getWorkStepGroupID()).setAiOcrType(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType()).setNeedFillCPRItemName(kpiEntity.getTakePhotoOnlyOptions().getAiOcrFillCPRItemName()).setIsZhanShouMode(mCprSetFragment.getMS137_WorkTemplateEntity().isZhanShouMode()).setCPRItemID(kpiEntity.getItemID()).setFkId(mCprSetFragment.getVisitRecordID()).setFkTableKey("MS140_WorkRecord"));
    }

    //region AiMsgCallBack
    private boolean onAiOcrTakePhotoButtonClick_FindAiOcrKpiItem(final List<NLevelTreeNode> entities, @NonNull final AI_OCR_Result aiOcrResult) {
        for (NLevelTreeNode node : entities) {
            final NLevelTreeNodeEx nodeEx = (NLevelTreeNodeEx)node;
            final KpiItemEntity kpiEntity = nodeEx.getKpiEntity();
            if(null==kpiEntity/*自定义只有是终端节点才可以拍照，才有可能有KPI对象*/){
                if (onAiOcrTakePhotoButtonClick_FindAiOcrKpiItem(node.getOriginalChilds(), aiOcrResult)) return true;
            }
            else{
                if (kpiEntity.getTakePhotoOnlyOptions().isEnableAI() && kpiEntity.getTakePhotoOnlyOptions().getAiOcrType() == aiOcrResult.getAiOcrType()) {
                    if(kpiEntity.getTakePhotoOnlyOptions().isEnableAcrossFillAiResult()) onAiOcrFinalSuccessAndNeedCrossWorkStep(aiOcrResult, kpiEntity);//如果结果填到其它作业步骤中
                    else onAiOcrFinalSuccess(aiOcrResult, kpiEntity);//如果结果填到当前作业步骤中
                    if(kpiEntity.getTakePhotoOnlyOptions().getAiOcrType() == 14) {//去重后弹框提示ZaoDianError
                        final List<String> zaoDianErrors = new ArrayList<>();
                        for (String msg : aiOcrResult.getErrors("ZaoDianError")) {
                            if(!zaoDianErrors.contains(msg)) zaoDianErrors.add(msg);
                        }
                        if(zaoDianErrors.size() > 0) MessageUtils.showOkMessageBox(mContext, kpiEntity.getItemName(), android.text.TextUtils.join("\n", zaoDianErrors));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The anonymous listener first stores the returned photos without face checks, then hands the
     * data to the base listener and refreshes. Its onAiOcrFinished fills the KPI items and marks
     * the stock, price-tag and material report data as changed when the image UUID differs from
     * the one last filled.
     */
    public void onAiOcrTakePhotoButtonClick_onActivityResult(int resultCode, Intent data) {
        new OnAiOcrFinishedListener() {
            private ProductUnitEntity.Dao mProductUnitEntityDao;

            public ProductUnitEntity.Dao getProductUnitEntityDao() {
                if(mProductUnitEntityDao ==null) mProductUnitEntityDao = new ProductUnitEntity.Dao();
                return mProductUnitEntityDao;
            }

            // Treats result keys as product numbers. Any product whose type key is "05" counts as
            // a recognized material item.
            private boolean isHadOcrWuLiao(AI_OCR_Result aiOcrResult) {
                for (String productID : aiOcrResult.keySet()) {
                    final ProductUnitEntity productEntity = getProductUnitEntityDao().getProductEntityByProductNumber(productID);
                    if (null != productEntity && "05".equals(productEntity.getProductTypeKey())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && null != getOriginaItems() && null != data) {
                    final PhotoPanelArgs resultArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    onActivityResult_setPhotos(getOriginaItems(), resultArgs, false);
                    super.onActivityResult(resultCode, data);
                    refresh();
                }
            }

            @Override
            public void onAiOcrFinished(@NonNull AI_OCR_Result aiOcrResult) {
                if (null == getOriginaItems()) return;
                onAiOcrTakePhotoButtonClick_FindAiOcrKpiItem(getOriginaItems(), aiOcrResult);
                if (aiOcrResult.getAiOcrType() == 15 && AI_OCR_Manager.isEnableAiOcr4AutoReportStock()) {
                    ReportProductStockNeedSaveData_AI reportProductStockManager = mCprSetFragment.getStateManager(ReportProductStockManager_AI.class).getNeedSaveData();
                    if (reportProductStockManager != null) {
                        // True when this recognition used a different image than the one last
                        // filled into the report.
                        reportProductStockManager.isAiPhotoHadChanged = !Objects.equals(reportProductStockManager.LastFilledAiOcrImageUUID, aiOcrResult.getImageUUID());
                    }
                } else if ((aiOcrResult.getAiOcrType() == 17 && AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTag())
                        || (aiOcrResult.getAiOcrType() == 2 && AI_OCR_Manager.isEnableAiOcr4AutoReportPriceTagFrom2Order())) {
                    ReportProductPriceTagNeedSaveData reportProductPriceTagManager = mCprSetFragment.getStateManager(ReportProductPriceTagManager.class).getNeedSaveData();
                    if (reportProductPriceTagManager != null) {
                        reportProductPriceTagManager.isAiPhotoHadChanged = !Objects.equals(reportProductPriceTagManager.LastFilledAiOcrImageUUID, aiOcrResult.getImageUUID());
                    }
                    if (isHadOcrWuLiao(aiOcrResult)) {
                        ReportWuLiaoNeedSaveData2 reportWuLiaoManager = mCprSetFragment.getStateManager(ReportWuLiaoManager2.class).getNeedSaveData();
                        if (reportWuLiaoManager != null) {
                            reportWuLiaoManager.isAiPhotoHadChanged = !Objects.equals(reportWuLiaoManager.LastFilledAiOcrImageUUID, aiOcrResult.getImageUUID());
                            ((WorkStepManagerActivity) mCprSetFragment.getActivity()).changeNotice(ReportWuLiaoFragment2.class);
                        }
                    }
                }
            }
        }.onActivityResult(resultCode, data);
    }
    //endregion
    //endregion


    private void onDeleteSelectedObject(final NLevelTreeView.NLevelTreeNode item)
    {
        if(getOriginaItems()==null || getOriginaItems().isEmpty())return;
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext()).setCancelable(true)
                .setTitle(TextUtils.getString(R.string.info_confirm_delete_selected_object))
                .setMessage(item.getName())
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        if(getOriginaItems()==null || getOriginaItems().isEmpty())return;
                        getOriginaItems().remove(item);
                        refilter();
                    }
                }).create());
    }

    /**
     * Applies three stages in order: the mode filter, then hiding MaLi items, then removing
     * ignored items. Each later stage receives the result of the earlier one.
     */
    @Override
    protected List<NLevelTreeView.NLevelTreeNode> performFiltering(List<NLevelTreeView.NLevelTreeNode> originalItems, CharSequence constraint, Object... objParams) {
        return performFiltering_HideNeedIgnoreItems(originalItems,
                performFiltering_hideBlackListMaLiItems(originalItems, performFiltering_getFilteringItems(originalItems, objParams)));
    }

    /**
     * objParams[1] carries the mode. "ShowAll" restores every group's visible children and returns
     * the original list. "Had value" keeps groups and leaves with values. The edit modes apply
     * only when AI disables all MaLi items. An unknown mode is logged and shows everything.
     */
    private List<NLevelTreeView.NLevelTreeNode> performFiltering_getFilteringItems(final List<NLevelTreeView.NLevelTreeNode> originalItems, Object[] objParams) {
        if("ShowAll".equals(objParams[1]))
        {
            for(NLevelTreeView.NLevelTreeNode treeNode : originalItems)
            {
                performFiltering_getFilteringItems_restore2Original(treeNode);
            }
            return originalItems;
        }
        if("ShowHadValueItemsOnly".equals(objParams[1]))
        {
            ArrayList<NLevelTreeView.NLevelTreeNode> hadValuesItems = new ArrayList<NLevelTreeView.NLevelTreeNode>();
            for(NLevelTreeView.NLevelTreeNode treeNode : originalItems)
            {
                if(performFiltering_getFilteringItems_getOnlyHadInputValueChildNode(treeNode))
                {
                    hadValuesItems.add(treeNode);
                }
            }
            return hadValuesItems;
        }
        if("ShowCanEditItemsOnly".equals(objParams[1]) || "ShowCanNotEditItemsOnly".equals(objParams[1]))
        {
            if(!AI_OCR_Manager.isEnableAiOcrAndDisableAllMaLiItem())return originalItems;
            ArrayList<NLevelTreeView.NLevelTreeNode> editItems = new ArrayList<NLevelTreeView.NLevelTreeNode>();
            for(NLevelTreeView.NLevelTreeNode treeNode : originalItems)
            {
                if(findObjectTreeNodeIsCanEdit((NLevelTreeNodeEx) treeNode, (String) objParams[1]))
                {
                    editItems.add(treeNode);
                }
            }
            return editItems;
        }
        LogEx.e(this.getClass().getSimpleName(),"不支持的检索条件",objParams);
        return originalItems;
    }

    /**
     * Rebuilds a group's visible children from its originals, keeping only those that have values,
     * and returns whether any were kept. This changes the group's child list, which "ShowAll"
     * later restores.
     */
    private boolean performFiltering_getFilteringItems_getOnlyHadInputValueChildNode(NLevelTreeView.NLevelTreeNode objectNode) {
        if(getItemWidgetType(objectNode) == CprWidgetType.Object) {
            objectNode.getChilds().clear();
            boolean originalHadValue = false;
            for(NLevelTreeView.NLevelTreeNode childNode : objectNode.getOriginalChilds())
            {
                if(performFiltering_getFilteringItems_getOnlyHadInputValueChildNode(childNode)){
                    objectNode.addChild(childNode);
                    originalHadValue = true;
                }
            }
            return originalHadValue;
        }
        else
        {
            return findObjectTreeNodeIsHadInputValue_LeafNode((NLevelTreeNodeEx) objectNode);
        }
    }

    /**
     * Resets each group's visible children to its full original children, recursively.
     */
    private void performFiltering_getFilteringItems_restore2Original(NLevelTreeView.NLevelTreeNode objectNode) {
        if(getItemWidgetType(objectNode) == CprWidgetType.Object) {
            objectNode.getChilds().clear();
            objectNode.getChilds().addAll(objectNode.getOriginalChilds());
            for(NLevelTreeView.NLevelTreeNode childNode : objectNode.getOriginalChilds())
            {
                performFiltering_getFilteringItems_restore2Original(childNode);
            }
        }
    }

    /**
     * Copies the list when it is the original list, so removals never change the adapter's source.
     * For ZaoDian customers nothing is removed. Otherwise ignored leaves are removed, and a group
     * left with no children is removed as well.
     */
    private List<NLevelTreeView.NLevelTreeNode> performFiltering_HideNeedIgnoreItems(final List<NLevelTreeView.NLevelTreeNode> originalItems, List<NLevelTreeView.NLevelTreeNode> filterResults) {
        if(filterResults == null || filterResults.isEmpty()){
            return filterResults;
        }
        if(originalItems == filterResults){
            filterResults = new ArrayList<NLevelTreeView.NLevelTreeNode>(originalItems);
        }
        if(ZaoDian.isZaoDianCustomer4JMLMP(mCprSetFragment.getCustomerID()))//是造点协议门店
        {
            if(mCprSetFragment.getWorkStepUniqueID().equals(ZaoDian.getLastHadZaoDianTakePhotoWorkStepId(mCprSetFragment.getCustomerID())))
            {
                ZaoDian.removeHadChangedState(mCprSetFragment.getCustomerID());
                LogEx.d(this.getClass().getSimpleName(),
                        "Id=",Integer.toHexString(this.hashCode()),
                        "ContextId=",(mContext==null)?null:Integer.toHexString(mContext.hashCode()),
                        "FragmentId=",Integer.toHexString(mCprSetFragment.hashCode()),mCprSetFragment.getWorkStepTitle(),
                        "performFiltering_HideNeedIgnoreItems,造店协议店无需过滤,全部显示!","list.hashcode",filterResults.hashCode(),filterResults.size(),"originalItems.hashcode",originalItems.hashCode(),originalItems.size());
                return filterResults;
            }
            return filterResults;
        }
        Iterator<NLevelTreeView.NLevelTreeNode> itor = filterResults.iterator();
        while (itor.hasNext()) {
            NLevelTreeView.NLevelTreeNode treeNode = itor.next();
            CprWidgetType cprWidgetType = getItemWidgetType(treeNode);
            if(cprWidgetType == CprWidgetType.Object) {
                // The same list is passed as both arguments, so the recursion copies it before
                // removing and the result is written back into the group's children.
                List<NLevelTreeView.NLevelTreeNode> nodeFilterResultList = performFiltering_HideNeedIgnoreItems(treeNode.getChilds(),treeNode.getChilds());
                if(nodeFilterResultList.isEmpty()){
                    itor.remove();
                }
                else{
                    treeNode.getChilds().clear();
                    treeNode.getChilds().addAll(nodeFilterResultList);
                }
                continue;
            }else{
                KpiItemEntity kpiItem = ((NLevelTreeNodeEx)treeNode).getKpiEntity();
                // Every ignored KPI item in this list is removed, and the loop goes on to check
                // the later items. The step id is recorded so a later pass of this step shows
                // everything.
                if(ZaoDian.isTheKpiItemNeedIgnore(mCprSetFragment.getCustomerID() , kpiItem))//删掉
                {
                    itor.remove();
                    ZaoDian.setLastHadZaoDianTakePhotoWorkStepId(mCprSetFragment.getCustomerID(), mCprSetFragment.getWorkStepUniqueID());
                    LogEx.d(this.getClass().getSimpleName(),
                            "Id=",Integer.toHexString(this.hashCode()),
                            "ContextId=",(mContext==null)?null:Integer.toHexString(mContext.hashCode()),
                            "FragmentId=",Integer.toHexString(mCprSetFragment.hashCode()),mCprSetFragment.getWorkStepTitle(),
                            "performFiltering_HideNeedIgnoreItems,已经过滤造店照指标项!","list.size=",filterResults.size());
                    continue;
                }
            }
        }
        return filterResults;
    }

    /**
     * Only runs when MaLi hiding is enabled, and copies the source list like the method above.
     * MaLi leaves not in the whitelist are removed, other leaves named for hiding are removed, and
     * groups left empty are removed.
     */
    private List<NLevelTreeView.NLevelTreeNode> performFiltering_hideBlackListMaLiItems(final List<NLevelTreeView.NLevelTreeNode> originalItems, List<NLevelTreeView.NLevelTreeNode> filterResults) {
        if(!AI_OCR_Manager.isEnableAiOcrAndHideAllMaLiItem())return filterResults;
        if(filterResults == null || filterResults.isEmpty()){
            return filterResults;
        }
        if(originalItems == filterResults){
            filterResults = new ArrayList<NLevelTreeView.NLevelTreeNode>(originalItems);
        }
        Iterator<NLevelTreeView.NLevelTreeNode> itor = filterResults.iterator();
        while (itor.hasNext()) {
            NLevelTreeView.NLevelTreeNode treeNode = itor.next();
            CprWidgetType cprWidgetType = getItemWidgetType(treeNode);
            if(cprWidgetType == CprWidgetType.Object) {
                List<NLevelTreeView.NLevelTreeNode> nodeFilterResultList = performFiltering_hideBlackListMaLiItems(treeNode.getChilds(),treeNode.getChilds());
                if(nodeFilterResultList.isEmpty()){
                    itor.remove();
                }
                else{
                    treeNode.getChilds().clear();
                    treeNode.getChilds().addAll(nodeFilterResultList);
                }

            }
            else
            {
                KpiItemEntity kpiItem = ((NLevelTreeNodeEx)treeNode).getKpiEntity();
                switch (cprWidgetType)
                {
                    case CONTROL_TYPE_20_CIRCLE_SINGLE_CHOICE_LIST_MALI:
                    case CONTROL_TYPE_21_CIRCLE_MULTI_CHOICE_LIST_MALI:
                        if(AI_OCR_Manager.isNotInHideMaLiWhiteList(kpiItem.getItemName())){
                            itor.remove();
                        }
                        break;
                    default:
                        if(AI_OCR_Manager.isCprNotMaLiItemNeedHide(kpiItem.getItemName())){
                            itor.remove();
                        }
                        break;
                }
            }
        }
        return filterResults;
    }

    /**
     * Every refused condition is shown in one OK dialog with the same title.
     */
    private void showErrorCondition(CharSequence message) {
        MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_error_condition_title),message);
    }

    /**
     * Requires getGPSConfig to be non-null; callers test it before calling. The picker applies the
     * template's timeout, accuracy and valid distance from the customer, using 0,0 when there is
     * no customer. On success onOk receives the fix. On failure the template's type for a missing
     * fix or an out-of-range fix decides whether onOk still runs.
     */
    private void takeLocateFirst(@NonNull final Runnable1<LocationEx> onOk) {
        if (getGPSConfig() == null) {
            throw new NullPointerException("初始化时已经检测过Null情况.理论上后续调用不会出现Null情况.");
        }
        ValidLocationPicker locationPicker = new ValidLocationPicker(mContext);
        locationPicker.setIsDetailMode(VSfaConfig.getIsGpsDetail());
        locationPicker.setIsNeedAddress(true);
        locationPicker.setIsEnableCancel(true);
        locationPicker.setIsForceNeedGps(false);
        locationPicker.setTimeOutInSeconds(getGPSConfig().getVisitGpsTimeout());
        locationPicker.setValidAccuracy(getGPSConfig().getVisitPrecision());
        locationPicker.setValidDistance(LocationUtils.newLocation(
                getCustomerEntity()==null ? 0 :Utils.obj2double(getCustomerEntity().LNG,0),
                getCustomerEntity()==null ? 0 :Utils.obj2double(getCustomerEntity().LAT,0))

                ,getGPSConfig().getVisitValidDistance());
        locationPicker.setLocationPickerListener(new ValidLocationReceivedListener() {
            @Override
            public void onLocateSuccess(LocationEx location) {
                LogEx.i("拍照定位成功继续拍照", location);
                onOk.run(location);
            }

            //1=禁止拍照, 2和3=允许继续拍照
            private void onGpsException(int method, LocationEx gps) {
                switch (method) {
                    default:
                        LogEx.w("拍照定位失败了", "无效的处理类型=",method, gps);
                        break;
                    case MS137_WorkTemplateEntity.GpsConfig.TYPE_CAN_NOT_VISIT:
                        LogEx.w("拍照定位失败了", TextUtils.getString(R.string.info_can_not_take_photo_invalid_gps), gps);
                        ToastEx.makeTextAndShowShort(R.string.info_can_not_take_photo_invalid_gps);
                        break;
                    case MS137_WorkTemplateEntity.GpsConfig.TYPE_CAN_VISIT:
                    case MS137_WorkTemplateEntity.GpsConfig.TYPE_CAN_VISIT_BY_TAKEPHOTO:
                        LogEx.i("拍照定位失败了", "工作模版设置了允许继续,所以继续拍照", gps);
                        onOk.run(gps);
                        break;
                }
            }

            @Override
            public void onLocateFailed(LocationEx gps) {
                if (gps == null) {
                    onGpsException(getGPSConfig().getVisitNoGPSType(), null);
                } else {
                    onGpsException(getGPSConfig().getVisitInValidDistanceType(), gps);
                }
            }
        });
        MessageUtils.showDialogSafely(locationPicker);
    }

    /**
     * Stores the fix and its address on the args. The distance watermark is added only when a
     * customer exists and the distance is valid. Above 1000 m it is shown in whole km (2500 m
     * gives 2), otherwise in whole metres.
     */
    private void takePhoto_initPhotoPanelArgsWhenHadLocation(PhotoPanelArgs photoPanelArgs, @NonNull LocationEx location) {
        photoPanelArgs.GPS = location;
        photoPanelArgs.addWaterMark("05", location.getAddress());
        if(getCustomerEntity() != null) {
            double locationDistance = LocationUtils.getDistance(
                    location, getCustomerEntity().LAT, getCustomerEntity().LNG);
            // Negative distances and Integer.MAX_VALUE are skipped, so no distance watermark is
            // written for them.
            if (0 <= locationDistance && Integer.MAX_VALUE != locationDistance) {
                String distanceDescription = null;
                if (locationDistance > 1000) {
                    distanceDescription = TextUtils.getString(R.string.info_distance_diff_km, (int)(locationDistance / 1000));
                }
                else {
                    distanceDescription = TextUtils.getString(R.string.info_distance_diff_m, (int)locationDistance);
                }
                photoPanelArgs.addWaterMark("DISTANCE", distanceDescription);
            }
        }
    }

    /**
     * Only the pending album-pick guid is restored. KPI values were already restored from the
     * state manager.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState == null)return;
        mLastClickedPickPhotoNodeGuid = savedInstanceState.getString("EXTRA_KEY_STR_LAST_PICK_PHOTO_GUID");
    }

    /**
     * Stores every leaf into the step state and commits once.
     */
    public void onSave() {
        kpiState_StoreAll();
    }
    /**
     * Saves the pending pick guid for process recreation, and also stores and commits every leaf's
     * values.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_KEY_STR_LAST_PICK_PHOTO_GUID",mLastClickedPickPhotoNodeGuid);
        kpiState_StoreAll();
    }
}
