/*
 * Builds and renders a three-level tree for reporting shelf prices and production-date lots per
 * SKU and stock status. addSkuStatusList2SkuNodeList groups sku-status strings under SKU nodes,
 * each with stock-status children that carry a ReportSkuDateAndPriceModel; under each of these, a
 * PriceNode and/or one LotNode per lot is created, depending on the photo type. Each node class
 * draws its own row in convertView and calls back into the adapter for the activity starter, the
 * unit DAO and the listeners. Photos are taken through PhotoPanelActivity under an ID made of sku,
 * stock-status key, node class name and node ID. The host forwards the result to
 * onTakePhotoClick_onActivityResult, which rebuilds that ID to find the node and store the photo.
 * Lot photos can also go to OCR, and the text is turned into a lot date by a regex set in server
 * config.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode2;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNodeAdapter;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrGeneralBasicApi;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrPriceTagsApi;
import net.fentalio.vsfa.v133v.report_sku.ReportSkuDateAndPriceModel.LotModel;
import net.fentalio.vsfa.v133v.report_sku.ReportSkuDateAndPriceModel.PriceInfoModel;

/**
 * Adapter for the SKU/stock-status/price/lot tree; the tree's node objects do their own binding
 * and keep a back-reference to this adapter.
 */
public class ReportSkuDateAndPriceAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter2 {
    @NonNull
    private final AvoidOnActivityResultStarter mStarter;
    /**
     * Used both when the photo panel is opened in onPhotoAddClick and in the switch in
     * onTakePhotoClick_onActivityResult, so results that carry any other request code are ignored
     * here.
     */
    private static final int REQUEST_CODE = 240926;
    /**
     * Runs after every lot count change made through a row's CounterView; may be null, and each
     * caller checks for null before running it.
     */
    private final Runnable mOnCountChangedListenner;
    /**
     * Receives the SKU ID after the user confirms deletion in a SkuNode row; the adapter does not
     * remove the node itself, so the listener must do it. May be null.
     */
    private final OnSkuDeleteListener mOnSkuDeleteListener;
    /**
     * The starter gives the context for the base adapter and is also what the photo panel is
     * launched from, so photo results come back to the host that owns it.
     */
    public ReportSkuDateAndPriceAdapter(AvoidOnActivityResultStarter starter, List<NLevelTreeNode> dataList, Runnable onCountChangedListenner, OnSkuDeleteListener onSkuDeleteListener) {
        super(starter.getContext(), dataList);
        mStarter = starter;
        mOnCountChangedListenner = onCountChangedListenner;
        mOnSkuDeleteListener = onSkuDeleteListener;
    }

    /**
     * Shows a short toast and then a date-only picker; defaultDate is read with the pattern
     * yyyy-MM-dd, and callers pass either a lot ID or an empty string when adding a lot. The
     * cancel listener may be null.
     */
    public static void showDatePicker(Context context, String defaultDate, DateTimePicker2.OnDateTimePickedListener onDateTimePickedListener, @Nullable DialogInterface.OnCancelListener onCancelLIstener) {
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1580));
        new DateTimePicker2(context, onDateTimePickedListener)
                .setCalendarStringValue(defaultDate).setCalendarStringPattern("yyyy-MM-dd").setPickerType(DateTimePicker2.DateTimePickerType.Date).
                setCancelListener(onCancelLIstener).show();
    }

    /**
     * @param outputSkuNodeListMap 将 skuStatusList 以Sku维度重新组织的 node
     * @param skuStatusList skuStatus列表
     * @param skuStatusModelMap 已有的模型，存在时优先使用其价格信息和批次，可为null
     * @param photoType 0:价格+Lot（生产日期）, 1:仅Lot, 2:仅价格
     */
    public void addSkuStatusList2SkuNodeList(LinkedHashMap<String, NLevelTreeNode> outputSkuNodeListMap, List<String> skuStatusList, HashMap<String, ArrayList<ReportSkuDateAndPriceModel>> skuStatusModelMap, int photoType) {
        // photoType 0 sets both flags, 1 only hasLot, 2 only hasPrice; any other value sets
        // neither, and only SKU and stock-status nodes are built.
        final boolean hasPrice = photoType == 0 || photoType == 2;
        final boolean hasLot = photoType == 0 || photoType == 1;
        // Each entry is split into a SKU and a stock-status key, so one SKU can get several
        // stock-status children.
        for (String skuStatus : skuStatusList) {
            //从skuStatusList生成SkuNode，StockStatusNode，PriceNode, LotNode
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);

            // SKU nodes are reused through the map, so statuses of the same SKU share one parent,
            // and the map's insertion order fixes the SKU order.
            NLevelTreeNode skuNode = outputSkuNodeListMap.get(sku);
            if (skuNode == null) {
                skuNode = new SkuNode(this);
                // Every node is created expanded, so the whole tree is shown without the user
                // opening any level.
                skuNode.setIsExpanded(true);
                skuNode.setID(sku);
                outputSkuNodeListMap.put(sku, skuNode);
            }

            // A repeated sku+status pair is logged and skipped, so the first occurrence keeps its
            // node and model.
            if (skuNode.getChild(stockStatusKey) != null) {
                LogEx.w("理论上应该不存在的情况意味着选择的SKUStatus列表项重复了", "sku=", sku, "stockStatusKey=", stockStatusKey, "child.size=", skuNode.getChilds().size(), JsonUtils.toJson(skuStatusList));
                continue;
            }
            // Reusing a model from skuStatusModelMap lets prices and lots entered earlier show
            // again; a null map or a missing entry gives a fresh empty model.
            ReportSkuDateAndPriceModel stockStatusModel = skuStatusModelMap == null ? null : ReportSkuDateAndPriceEditorDialog.getStockStatusModel(skuStatusModelMap, sku, stockStatusKey);
            if(stockStatusModel == null) {//已有模型中不存在该sku+stockstatus时新建
                stockStatusModel = new ReportSkuDateAndPriceModel();
            }
            NLevelTreeNode stockStatusNode = new NLevelTreeNode();
            stockStatusNode.setIsExpanded(true);
            stockStatusNode.setID(stockStatusKey);
            stockStatusNode.setTag(stockStatusModel);
            skuNode.addChild(stockStatusNode);
            // The price node's ID is always "price", so its photo ID is sku + key + "PriceNode" +
            // "price", which is unique per stock status.
            if(hasPrice) {
                NLevelTreeNode priceNode = new PriceNode(this);
                priceNode.setIsExpanded(true);
                priceNode.setID("price");
                priceNode.setTag(stockStatusModel.getPriceInfo());
                stockStatusNode.addChild(priceNode);
            }
            if(hasLot) {
                // The model is given one empty lot when it has none, so every stock status shows
                // at least one lot row where a count can be entered.
                if (stockStatusModel.getLotList().isEmpty()) {//至少保留一个空批次
                    stockStatusModel.getLotList().add(new LotModel());
                }
                for (LotModel lotModel : stockStatusModel.getLotList()) {
                    NLevelTreeNode lotNode = new LotNode(this);
                    lotNode.setIsExpanded(true);
                    // The lot string is the node ID, so lot dates must stay unique within a stock
                    // status; isHadLotAndShowTip enforces this on every add or change.
                    lotNode.setID(lotModel.getLot());//用批次区分
                    lotNode.setTag(lotModel);
                    stockStatusNode.addChild(lotNode);
                }
            }
        }
    }

    /**
     * Turns OCR text from a lot photo into a lot date. Blank text is ignored. The regex comes from
     * server config, and outside the dev build flag its default is empty, which makes it stop with
     * a toast. The first three groups are joined as year-month-day.
     */
    private void convertOcrWord2Date(LotModel lotModel, String resultWord){
        if(TextUtils.isEmptyOrOnlyWhiteSpace(resultWord)){
            return;
        }
        //服务器配置生产日期提取规则，前三个分组依次为年、月、日
        String convertOcrWord2DateRegexStr = CM01_LesseeCM.getValueOnlyFromMainServer("ConvertOcrWord2DateRegexStr", BuildConfig.IS_DEV_FOR_JLB ?  ".*(20\\d\\d)(\\d\\d)(\\d\\d).*PA.*" : "");
        try {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(convertOcrWord2DateRegexStr)){
                ToastEx.makeTextAndShowShort("没有配置提取规则");
                return;
            }
            // Compiling inside the try means a malformed configured regex ends in the catch block
            // with a message box, not a crash.
            Pattern pattern = Pattern.compile(convertOcrWord2DateRegexStr);
            Matcher matcher = pattern.matcher(resultWord);
            // find() is used rather than matches(), so the pattern may match any part of the OCR
            // text unless it anchors itself.
            if(!matcher.find()){
                LogEx.w(getClass().getSimpleName(), "无法解析生产日期=", resultWord, convertOcrWord2DateRegexStr);
                MessageUtils.showOkMessageBox(mContext, "无法解析生产日期", "请手动选择");
                return;
            }
            // The groups are joined with '-' to give the "yyyy-MM-dd" form the date picker uses.
            // A date already used by another lot is rejected, and the node ID follows the new date.
            String lot = matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3);
            // Example: groups "2024", "03", "15" give lot "2024-03-15". If no tree node carries
            // this model any more, only the model receives the date.
            NLevelTreeNode lotNode = findLotNode(lotModel);
            // When the new date equals the current ID, the duplicate check is skipped; it would
            // otherwise find the node itself and reject the date.
            if (lotNode != null && !lot.equals(lotNode.getID())) {
                NLevelTreeNode stockStatusNode = lotNode.getParentNode();
                if (((LotNode) lotNode).isHadLotAndShowTip(stockStatusNode, lot)) {
                    return;
                }
                // The ID map is keyed by node ID, so the entry is removed under the old ID before
                // setID and put back under the new one; the reverse order would leave a stale key.
                stockStatusNode.getIdAndChildMap().remove(lotNode.getID());
                lotNode.setID(lot);
                lotNode.setName(lot);
                stockStatusNode.getIdAndChildMap().put(lotNode.getID(), lotNode);
            }
            lotModel.setLot(lot);
            refresh();
        } catch (Exception ex) {
            LogEx.e(getClass().getSimpleName(), "convertOcrWord2Date=", resultWord, convertOcrWord2DateRegexStr, ex);
            MessageUtils.showOkMessageBox(mContext, "解析生产日期出现未知异常", "请手动选择\n" + ex.getMessage());
        }
    }

    /**
     * Searches every SKU and stock-status level for the LotNode whose tag is this exact model
     * object (identity, not equals) and returns the first one; null when the adapter has no items.
     */
    private NLevelTreeNode findLotNode(LotModel lotModel) {
        if (getOriginaItems() == null) {
            return null;
        }
        for (NLevelTreeNode skuNode : getOriginaItems()) {
            for (NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                for (NLevelTreeNode node : stockStatusNode.getChilds()) {
                    if (node instanceof LotNode && node.getTag() == lotModel) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Created lazily on first use and shared by every row for SKU and unit lookups.
     */
    private ProductUnitEntity.Dao mUnitEntityDao;

    public ProductUnitEntity.Dao getUnitEntityDao() {
        if(mUnitEntityDao == null) {
            mUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mUnitEntityDao;
    }

    /**
     * Example: sku "A1", key "0", LotNode, node ID "2024-03-15" gives "A10LotNode2024-03-15". The
     * result handler rebuilds the same string for each node to find the one that took the photo.
     */
    public String onTakePhotoClick_getPhotoTakeId(String sku, String stockStatusKey, Class<?> nodeClass, String nodeId) {
        return sku + stockStatusKey + nodeClass.getSimpleName() + nodeId;
    }

    /**
     * Only handles OK results with data and REQUEST_CODE; an empty or null photo list is ignored,
     * and only the first photo is used, which fits the panel being opened with a one-photo limit.
     */
    public void onTakePhotoClick_onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CODE:
                    if(getOriginaItems() == null){
                        return;
                    }
                    PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    if(photoPanelArgs.PhotoList == null || photoPanelArgs.PhotoList.isEmpty()){
                        return;
                    }

                    // Prefix checks on sku and then sku + stockStatusKey narrow the search before
                    // the full ID is compared. The walk ends at the first node whose full ID
                    // matches.
                    for (NLevelTreeNode skuNode : getOriginaItems()) {
                        // A null SKU ID becomes "", and every ID starts with "", so such a node is
                        // never filtered out at this step.
                        final String sku = TextUtils.valueOfNoNull(skuNode.getID());
                        if(!photoPanelArgs.ID.startsWith(sku)){
                            continue;
                        }
                        for (NLevelTreeNode stockStatusNode : skuNode.getChilds()) {
                            // String.valueOf is used here just as in the rows' convertView, so a
                            // null key is "null" on both sides and the IDs still match.
                            final String stockStatusKey = String.valueOf(stockStatusNode.getID());
                            if(!photoPanelArgs.ID.startsWith(sku + stockStatusKey)){
                                continue;
                            }
                            for (NLevelTreeNode node : stockStatusNode.getChilds()) {
                                // node.getClass() gives PriceNode or LotNode, whose simple names
                                // equal the class literals the rows pass when the photo is
                                // requested.
                                if(!onTakePhotoClick_getPhotoTakeId(sku, stockStatusKey, node.getClass(), node.getID()).equals(photoPanelArgs.ID)){
                                    continue;
                                }
                                //sku+stockstatus 价格和批次的拍照ID都是唯一的
                                if(node instanceof PriceNode){
                                    PriceInfoModel priceInfoModel = (PriceInfoModel) node.getTag();
                                    // A missing tag is replaced with a new model so the photo has
                                    // somewhere to go; refresh then redraws the row with the
                                    // image.
                                    if(priceInfoModel == null){
                                        priceInfoModel = new PriceInfoModel();
                                        node.setTag(priceInfoModel);
                                    }
                                    priceInfoModel.setPhoto(photoPanelArgs.PhotoList.get(0));
                                    refresh();
                                }else if(node instanceof LotNode){
                                    LotModel lotModel = (LotModel) node.getTag();
                                    if(lotModel == null){
                                        lotModel = new LotModel();
                                        node.setTag(lotModel);
                                    }
                                    lotModel.setPhoto(photoPanelArgs.PhotoList.get(0));
                                    refresh();
                                    // OCR runs only when the config flag is on; the model is
                                    // copied into a final local so the callback can update the
                                    // same lot once the text arrives.
                                    if(CM01_LesseeCM.isEnableReportSkuDateAndPriceMode_EnableAiOcr()){
                                        LotModel finalLotModel = lotModel;
                                        BaiduOcrGeneralBasicApi.ocrOnline(mContext, lotModel.getPhoto(), resultWord -> convertOcrWord2Date(finalLotModel, resultWord));
                                    }
                                }
                                // Stops at the first node whose full ID matches; the continue
                                // statements below only move on to the next sibling when nothing
                                // matched.
                                return;
                            }
                            continue;
                        }
                        continue;
                    }
            }
        }
    }

    //<editor-fold desc="Nodes">
    public static abstract class BaseNode extends NLevelTreeNode2{
        /**
         * Lets each node reach the adapter's starter, DAO and listeners, since the nodes are
         * static classes.
         */
        private final ReportSkuDateAndPriceAdapter mAdapter;

        protected BaseNode(ReportSkuDateAndPriceAdapter adapter){
            super();
            this.mAdapter = adapter;
        }

        public ReportSkuDateAndPriceAdapter getAdapter() {
            return mAdapter;
        }

        /**
         * With no photo or an empty original path, the view shows the add placeholder and a click
         * starts a capture; otherwise it loads getOriginalPath4save and a click offers preview or
         * delete. The photo is captured when the row is bound, so the click acts on the state at
         * the last bind. The photo ID is built only at click time, and exceptions from it are
         * logged.
         */
        protected void initPhotoView(ImageView imageView, PhotoPanelEntity photo, Callable<String> onGetPhotoId, Runnable onDelete) {
            if(photo == null || TextUtils.isEmpty(photo.getOriginalPath())){
                imageView.setImageResource(R.drawable.ic_add_image);
            }else{
                SyncServiceDwonCustomerImage.setImage(imageView.getContext(), imageView, photo.getOriginalPath4save());
            }
            imageView.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    if(photo == null || TextUtils.isEmpty(photo.getOriginalPath())) {//拍照
                        try {
                            onPhotoAddClick(onGetPhotoId.call());
                        }catch(Exception ex){
                            LogEx.e("initPhotoView", ex);
                        }
                    } else //预览或删除图片
                    {
                        onPhotoPreviewClick(imageView, photo, onDelete);
                    }
                }
            });
        }

        /**
         * Opens the panel for a single photo with a watermark, saving into the parent folder of
         * the user photo path; nodeId comes back in the result and is what
         * onTakePhotoClick_onActivityResult matches.
         */
        private void onPhotoAddClick(String nodeId) {
            PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
            photoPanelArgs.ID = nodeId;
            photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize();
            photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity();
            photoPanelArgs.MaxPhotoTakeCount = 1;
            photoPanelArgs.StartMode = 1;
            photoPanelArgs.PhotoList = null;
            photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
            photoPanelArgs.mIsNeedAddWaterMark = true;

            PhotoPanelActivity.openPhotoPanel(getAdapter().mStarter, REQUEST_CODE, photoPanelArgs);
        }

        /**
         * Index 0 of the two-item list shows the full image and index 1 deletes. Delete clears the
         * entity's original path, resets the image in place and then runs onDelete; the adapter is
         * not refreshed.
         */
        private void onPhotoPreviewClick(ImageView imageView, PhotoPanelEntity photo, Runnable onDelete) {
            MessageUtils.showDialogSafely(new AlertDialog.Builder(ActivityTracker.requireActivity())
                    .setAdapter(new ArrayAdapter<>(ActivityTracker.requireActivity(), android.R.layout.simple_list_item_1, Arrays.asList("查看大图", "删除")), new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            //使用本地原图路径显示大图
                                            ShowBigPicActivity.showImage(ActivityTracker.requireActivity(), Collections.singletonList(photo), 0, PhotoPanelEntity::getOriginalPath);
                                            break;
                                        case 1:
                                            photo.setOriginalPath(null);
                                            imageView.setImageResource(R.drawable.ic_add_image);
                                            ToastEx.show(TextUtils.getString(R.string.p1118));
                                            if(onDelete != null)
                                                onDelete.run();
                                            break;
                                    }
                                }
                            }).create()
            );
        }
    }

    public static class SkuNode extends BaseNode {

        public SkuNode(ReportSkuDateAndPriceAdapter adapter){
            super(adapter);
        }

        @Override
        public int getViewLayoutResourceId() {
            return R.layout.take_stock_count_editor_dialog_list_item_0_sku;
        }

        @Override
        public void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull final BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
            // A SKU node's ID is the SKU itself, as set in addSkuStatusList2SkuNodeList.
            final String mSku = TextUtils.valueOfNoNull(node.getID());

            if(holder.getTextView(R.id.txvSN) != null){
                // The serial number is the node's 0-based position in its level plus one; the
                // layout may have no txvSN view, hence the null check.
                holder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(node.getPositionOfCurrentLevel() + 1));
            }

            ProductImageHelper.showProductImage(mSku, holder.getImageView(R.id.imageView));
            holder.getView(R.id.imageView).setOnClickListener(v ->
                    ShowBigPicActivity.showImage(ActivityTracker.requireContext(),ProductImageHelper.getImageUrlByProductId(mSku)));
            // The unit entity found for the SKU gives the product name shown here and the name
            // used in the delete confirmation.
            ProductUnitEntity productUnit = getAdapter().getUnitEntityDao().getSKUInfo(mSku);
            //商品名称
            holder.getTextView(R.id.txvProductName).setText(productUnit.getProductName());
            // The price text and the checkbox's parent container in this SKU row layout are hidden
            // for this screen.
            holder.getTextView(R.id.txvPriceInfo).setVisibility(View.GONE);
            holder.getView(R.id.ivDelete).setOnClickListener(view -> onDeleteClick(mSku, productUnit.getProductName()));
            ((View)holder.getView(R.id.cbNormal).getParent()).setVisibility(View.GONE);
        }

        /**
         * Asks for confirmation with the product name as the message; only the positive button
         * reaches the delete listener, and a cancel does nothing.
         */
        private void onDeleteClick(String mSku, String productName) {
            MessageUtils.showDialogSafely(
                    new AlertDialog.Builder(ActivityTracker.requireContext())
                            .setCancelable(true)//可以随时被取消
                            .setTitle(TextUtils.getString(R.string.f1041))
                            .setMessage(productName)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    if (getAdapter().mOnSkuDeleteListener != null) {
                                        getAdapter().mOnSkuDeleteListener.onSkuDelete(mSku);
                                    }
                                }
                            }).create()
            );
        }
    }

    public static class PriceNode extends BaseNode {

        protected PriceNode(ReportSkuDateAndPriceAdapter adapter){
            super(adapter);
        }

        @Override
        public int getViewLayoutResourceId() {
            return R.layout.report_sku_date_and_price_list_item_2_price;
        }

        @Override
        public void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
            // A price node sits under a stock-status node, which sits under a SKU node, so the SKU
            // and key are read from the parent IDs.
            NLevelTreeNode stockStatusNode = node.getParentNode();
            String sku = TextUtils.valueOfNoNull(stockStatusNode.getParentNode().getID());
            String stockStatusKey = String.valueOf(stockStatusNode.getID());

            PriceInfoModel priceInfoModel = (PriceInfoModel) node.getTag();
            // A missing tag gets a fresh model so the price editors and photo below always have a
            // target.
            if(priceInfoModel == null){
                priceInfoModel = new PriceInfoModel();
                node.setTag(priceInfoModel);
            }

            // The photo ID is built only when the add-photo click happens; delete reads the
            // current tag, not the model captured at bind time.
            initPhotoView(holder.getImageView(R.id.image), priceInfoModel.getPhoto(), () -> getAdapter().onTakePhotoClick_getPhotoTakeId(sku, stockStatusKey, PriceNode.class, node.getID()), () -> { ((PriceInfoModel) node.getTag()).setPhoto(null); });

            // Only three unit slots exist: with two units, slots 0 and 1 are shown and slot 2 is
            // hidden, and any units beyond the third get no editor.
            View[] layoutProductUnits = new View[]{holder.getView(R.id.layoutProductUnit0), holder.getView(R.id.layoutProductUnit1), holder.getView(R.id.layoutProductUnit2)};
            List<ProductUnitEntity> productUnitList = getAdapter().getUnitEntityDao().getUnitList(sku);
            for (int i = 0; i < 3; i++) {
                View layoutProductUnit = layoutProductUnits[i];
                if(productUnitList.size() > i){
                    layoutProductUnit.setVisibility(View.VISIBLE);
                    // The slot's ViewHolder is cached in its tag, so later binds reuse it instead
                    // of building a new one.
                    if(layoutProductUnit.getTag() == null){
                        layoutProductUnit.setTag(new BaseAdapterEx3.ViewHolder(layoutProductUnit, null));
                    }
                    convertView_InitSubView((BaseAdapterEx3.ViewHolder) layoutProductUnit.getTag(), productUnitList.get(i), priceInfoModel);
                }else{
                    layoutProductUnit.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Binds one unit's price editor: the price limit is off, the stored price is set without
         * notifying, so binding does not fire the listener, and each edit is written back to the
         * model for this unit.
         */
        private void convertView_InitSubView(BaseAdapterEx3.ViewHolder userData, ProductUnitEntity productUnit, PriceInfoModel model){
            userData.getTextView(R.id.tvUnit).setText(productUnit.getUnit());
            PriceEditView priceEditView = ((PriceEditView)userData.getView(R.id.edtPrice));
            priceEditView.setProductName(productUnit.getProductName());
            priceEditView.setEnablePriceLimit(false);
            priceEditView.setEnabled(true);//用户可以手动编辑
            priceEditView.setPriceTextNoNotify(NumberUtils.getPrice(model.getPrice(productUnit)));
            priceEditView.setHint(TextUtils.getString(R.string.a1009));
            priceEditView.setOnPriceChangeListener(new PriceEditView.onPriceChangeListener(){
                @Override
                public double getLastPrice() {
                    return Utils.obj2double(model.getPrice(productUnit));
                }

                @Override
                public void onPriceChanged(double price) {
                    model.setPrice(productUnit, NumberUtils.getPrice(price));
                }
            });
            // The AI button is shown only when the config flag is on; otherwise it is hidden,
            // because recycled slots may still show it from an earlier bind.
            if(CM01_LesseeCM.isEnableReportSkuDateAndPriceMode_EnableAiOcr()){//由配置决定是否显示AI识别按钮
                userData.getView(R.id.btnAI).setVisibility(View.VISIBLE);
                userData.getView(R.id.btnAI).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        convertView_onAiClick(model, productUnit, priceEditView);
                    }
                });
            }else{
                userData.getView(R.id.btnAI).setVisibility(View.GONE);
            }
        }

        /**
         * Needs a price photo first. With no words it shows a toast; with exactly one word that
         * price is applied at once; with more the user picks one, and a blank choice is ignored.
         * The editor is updated without notifying because the model was already set.
         */
        private void convertView_onAiClick(PriceInfoModel model, ProductUnitEntity productUnit, PriceEditView priceEditView) {
            if (model == null || model.getPhoto() == null) {
                ToastEx.makeTextAndShowLong(R.string.info_PleaseTakePictures);
                return;
            }
            BaiduOcrPriceTagsApi.ocrOnline(((BaseAdapterEx) getAdapter()).mContext, model.getPhoto(), words -> {
                if (words == null || words.isEmpty()) {
                    ToastEx.makeTextAndShowShort("没有识别到价格");
                    return;
                }

                if (words.size() == 1) {
                    model.setPrice(productUnit, NumberUtils.getPrice(words.iterator().next()));
                    priceEditView.setPriceTextNoNotify(model.getPrice(productUnit));
                    LogEx.i(getClass().getSimpleName(), "只识别到1个价格时默认选择=", model.getPrice(productUnit));
                    return;
                }
                MessageUtils.showSelectDialog(((BaseAdapterEx)getAdapter()).mContext, "请选择正确的价格", new ArrayList<>(words), new MessageUtils.OnSingleItemsSelectedListener<String>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable String value) {
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
                            return;
                        }
                        LogEx.i(getClass().getSimpleName(), "用户选择的价格=", value);
                        model.setPrice(productUnit, NumberUtils.getPrice(value));
                        priceEditView.setPriceTextNoNotify(model.getPrice(productUnit));
                    }
                });
            });
        }
    }

    public static class LotNode extends BaseNode {

        protected LotNode(ReportSkuDateAndPriceAdapter adapter){
            super(adapter);
        }

        @Override
        public int getViewLayoutResourceId() {
            return R.layout.report_sku_date_and_price_list_item_2_lot;
        }

        @Override
        public void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode node) {
            final NLevelTreeNode stockStatusNode = node.getParentNode();
            final String sku = TextUtils.valueOfNoNull(stockStatusNode.getParentNode().getID());
            String stockStatusKey = String.valueOf(stockStatusNode.getID());
            // A missing tag gets a fresh model so the counter, lot text and photo have a target.
            LotModel lotModel = (LotModel) node.getTag();
            if(lotModel == null){
                lotModel = new LotModel();
                node.setTag(lotModel);
            }

            // Example: with photoType 0 the children are [PriceNode, lot A, lot B], so lot A at
            // index 1 counts as first and gets the title, while lot B gets the divider line.
            boolean isFirstOne = isFirstOne(stockStatusNode, node);
            holder.getView(R.id.titleView).setVisibility(isFirstOne ? View.VISIBLE : View.GONE);
            holder.getView(R.id.topLine).setVisibility(!isFirstOne ? View.VISIBLE : View.GONE);

            // The photo ID uses the node ID, which is the lot date, so it changes when the lot
            // date is edited.
            initPhotoView(holder.getImageView(R.id.image), lotModel.getPhoto(), () -> getAdapter().onTakePhotoClick_getPhotoTakeId(sku, stockStatusKey, LotNode.class, node.getID()), () -> { ((LotModel) node.getTag()).setPhoto(null); });

            holder.getView(R.id.imgDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    onLotDeleteClick(stockStatusNode, node);
                }
            });
            // The unit label comes from the SKU's base unit record.
            holder.getTextView(R.id.tvUnit).setText(getAdapter().getUnitEntityDao().getSKUInfo(sku).getUnit());
            CounterView counterView = (CounterView)holder.getView(R.id.cvCount);
            // The count is set without notifying; each later change is stored under the SKU key on
            // the node's current tag and then reported through the count-changed listener.
            counterView.setCountNoNotify(Utils.obj2int(lotModel.getCount(sku)));
            counterView.setOnCountChangeListener((lastCount, newCount)->{
                ((LotModel) node.getTag()).setCount(sku, String.valueOf(newCount));
                if(getAdapter().mOnCountChangedListenner != null){
                    getAdapter().mOnCountChangedListenner.run();
                }
            });
            // A blank lot shows a click-to-set-date placeholder instead of an empty text.
            holder.getTextView(R.id.tvLot).setText(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(lotModel.getLot(), TextUtils.getString(R.string.label_click_and_set_date)));
            holder.getTextView(R.id.tvLot).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tvLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    onLotClick(stockStatusNode, node, holder);
                }
            });

            // The add-lot button appears only on the last child, and new lots are inserted before
            // the clicked node, so the row with the button stays last.
            holder.getTextView(R.id.btnAddLot).setVisibility(isLastOne(stockStatusNode, node) ? View.VISIBLE : View.GONE);
            holder.getTextView(R.id.btnAddLot).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    onAddLot(stockStatusNode, node, adapter);
                }
            });
        }

        private boolean isFirstOne(NLevelTreeNode stockStatusNode, NLevelTreeNode node){

            int index = stockStatusNode.getChilds().indexOf(node);
            //第一个子节点
            return index == 0 ||
                    //或者第一个子节点不是LotNode时的第二个子节点
                    (index == 1 && !(stockStatusNode.getChilds().get(0) instanceof LotNode));

        }

        /**
         * Compares the date with the ID of every LotNode sibling (a null ID counts as ""); on the
         * first match it shows a message box and returns true so the caller drops the change.
         */
        private boolean isHadLotAndShowTip(NLevelTreeNode stockStatusNode, String lot){
            for (NLevelTreeNode child : stockStatusNode.getChilds()) {
                if(child instanceof LotNode) {
                    if (lot.equals(TextUtils.valueOfNoNull(child.getID()))) {
                        //修改或新增Lot，都不能重复
                        MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), TextUtils.getString(R.string.info_same_batch, lot), TextUtils.getString(R.string.info_need_diff_batch));
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean isLastOne(NLevelTreeNode stockStatusNode, NLevelTreeNode node){
            // The node's index plus one equals the child count only for the last child; price
            // nodes are added before lots, so a lot is always last.
            int index = stockStatusNode.getChilds().indexOf(node) + 1;
            return index == stockStatusNode.getChilds().size();
        }

        /**
         * Example: children [PriceNode, lot A]; adding date B on lot A inserts at A's index 1,
         * giving [PriceNode, B, A]. A date already used is rejected before any node is made.
         */
        private void onAddLot(NLevelTreeNode stockStatusNode, NLevelTreeNode node, NLevelTreeNodeAdapter adapter) {
            ReportSkuDateAndPriceAdapter.showDatePicker(ActivityTracker.requireActivity(), "", (d, date)->{
                //修改或新增Lot，都不能重复
                if(isHadLotAndShowTip(stockStatusNode, date)){
                    return;
                }
                NLevelTreeNode lotNode = new LotNode(getAdapter());
                lotNode.setID(date);
                lotNode.setName(date);
                lotNode.setIsExpanded(true);
                lotNode.setTag(new LotModel().setLot(date));
                stockStatusNode.addChild(stockStatusNode.getChilds().indexOf(node), lotNode);
                adapter.refresh();
            }, null);
        }

        private void onLotClick(NLevelTreeNode stockStatusNode, NLevelTreeNode lotNode, BaseAdapterEx3.ViewHolder holder) {
            // Picking the same date does nothing; a date used by another lot is rejected.
            ReportSkuDateAndPriceAdapter.showDatePicker(ActivityTracker.requireActivity(), lotNode.getID(), (d, date) -> {
                if(date.equals(lotNode.getID())){
                    return;
                }
                //修改或新增Lot，都不能重复
                if(isHadLotAndShowTip(stockStatusNode, date)){
                    return;
                }

                // The map entry is re-keyed around setID, as in convertOcrWord2Date, so lookups by
                // the new date find this node.
                stockStatusNode.getIdAndChildMap().remove(lotNode.getID());
                lotNode.setID(date);
                lotNode.setName(date);
                stockStatusNode.getIdAndChildMap().put(lotNode.getID(), lotNode);
                ((LotModel) lotNode.getTag()).setLot(date);
                //只局部更新批次文本，不整体刷新
                holder.getTextView(R.id.tvLot).setText(date);
            }, null);
        }

        /**
         * Counts LotNode siblings, stopping at two; with only one left, deletion is refused so
         * each stock status keeps at least one lot. Otherwise the node is removed after
         * confirmation and the tree is refreshed.
         */
        private void onLotDeleteClick(NLevelTreeNode stockStatusNode, NLevelTreeNode node) {
            int count = 0;
            for (NLevelTreeNode childNode : stockStatusNode.getChilds()) {
                if(childNode instanceof  LotNode) {
                    count ++;
                    if(count > 1){
                        break;
                    }
                }
            }

            if(count <= 1){
                ToastEx.makeTextAndShowShort(R.string.info_need_atless_one);
                return;
            }

            MessageUtils.showQuestionMessageBox(ActivityTracker.requireActivity(), R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener(){
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    stockStatusNode.removeChild(node);
                    getAdapter().refresh();
                }
            });
        }
    }
    //</editor-fold>

    public interface OnSkuDeleteListener{
        /**
         * Receives the SKU node ID after the user confirms deletion; removing the SKU's data and
         * nodes is up to the implementer.
         */
        public void onSkuDelete(String sku);
    }
}
