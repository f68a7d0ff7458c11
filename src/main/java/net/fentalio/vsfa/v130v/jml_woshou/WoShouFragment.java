/*
 * Shows a work step where promotion rules are listed as a three-level tree. Under each rule the
 * user adds sold products and gift products, the page totals their amounts, and the tree is
 * persisted through the state manager. Each root carries a JML135_WSXYPromotionEntity tag, its
 * child 0 holds sold products and child 1 holds gifts, and each leaf is keyed by SKU status with
 * count, price, suggested price, unit id and remark tags. The roots are built once from the state
 * manager's rule string. Leaves then come from saved rule data, from the product picker through
 * onActivityResult, or from AI recognition of photos in the embedded photo grid. Tree changes end
 * in refreshTotalInfo, which recomputes the totals bar, and onSave runs the same walk to snapshot
 * the tree into the state manager.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;
import net.fentalio.vsfa.v121v.ai.xuanwu.XuanWuOcrManager;

/**
 * Generic over the state manager type so each subclass supplies its own IWoShouStateManager, which
 * holds the rules, the last picker click, the photos, the AI summary and the saved tree data
 * across view rebuilds.
 */
public abstract class WoShouFragment<T extends IWoShouStateManager> extends WorkBaseScanFragment<T> implements IWoShouFragment
{
    private static final String TAG = "WoShouFragment";
    // 列表数据源:每条握手规则对应一个一级节点
    private final ArrayList<NLevelRecyclerTreeView.NLevelTreeNode> mAdapterOriginaItems = new ArrayList<>();
    /**
     * Built in initData and given mAdapterOriginaItems itself, so edits to that list show up after
     * mAdapter.refresh().
     */
    private WoShouFragmentAdapter mAdapter;
    /**
     * Loaded on first access through getAllSkuAndEntityMap and not reloaded afterwards, like the
     * pricing map below.
     */
    private Map<String, ProductSKUEntity> mAllSkuAndEntityMap;
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    /**
     * Assigned in onAttachFragment when the child grid attaches; the OCR methods read its photo
     * list and rely on that assignment having happened.
     */
    private PhotoTakerGridViewFragment mPhotoTakerGridViewFragment;

    /**
     * 获取所有SKU及其对应的产品实体
     */
    @Override
    @NonNull
    public Map<String, ProductSKUEntity> getAllSkuAndEntityMap()
    {
        // The first call queries the DAO with the customer id and the downloaded product customer
        // group id; later calls return the cached map.
        if(mAllSkuAndEntityMap == null)
            mAllSkuAndEntityMap = new ProductSKUEntity.Dao(requireContext())
                    .getAllSkuAndEntityMap(getCustomerID(), this.getProductCustomerGroupIdDownloaded());
        return mAllSkuAndEntityMap;
    }

    /**
     * 获取需要显示的价格数据
     */
    @Override
    public Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing()
    {
        // The first call queries prices by customer id and the final price group id; later calls
        // return the cached map.
        if(mCustomerProductPricing == null)
            mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(requireContext())
                    .getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdFinal());
        return mCustomerProductPricing;
    }

    /**
     * Walks up through getParentNode until a node tagged with TAG_KEY_ENTITY_JML_135 is found, so
     * a leaf, a type node or a root all resolve to their rule. Roots carry the tag, so in a tree
     * built by onPageSelected_refreshRules the walk takes at most two steps. A null node, reached
     * when no ancestor has the tag, throws.
     */
    @Override
    @NonNull
    public JML135_WSXYPromotionEntity getJml135EntityFromNode(NLevelRecyclerTreeView.NLevelTreeNode node) {
        if(node == null)
            throw new RuntimeException("初始化TreeNode节点错误,理论上至少根节点必须存在JML135对象实例!");
        JML135_WSXYPromotionEntity resultValue = (JML135_WSXYPromotionEntity) node.getTag(TAG_KEY_ENTITY_JML_135);
        if(resultValue != null) return resultValue;
        else return getJml135EntityFromNode(node.getParentNode());
    }

    /**
     * Returns the leaf ids already picked under one rule. Level 0 is the sold list and level 1 the
     * gift list, matched by the type node's position. If no root matches the rule TID, or no type
     * node has that position, the list is empty. Example: a rule with gift leaves A and B gives
     * [A, B] for level 1.
     */
    private List<String> getSelectedSKUStatusListByLevel(@NonNull JML135_WSXYPromotionEntity currentRule, int level) {
        List<String> selectedProductIdList = new ArrayList<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode node : mAdapterOriginaItems) {
            if (currentRule.getTID().equals(node.getID())) {
                for(NLevelRecyclerTreeView.NLevelTreeNode levelNode: node.getChilds()) {
                    if(levelNode.getPositionOfCurrentLevel() == level) {
                        for (NLevelRecyclerTreeView.NLevelTreeNode node2 : levelNode.getChilds()) {
                            selectedProductIdList.add(String.valueOf(node2.getID()));
                        }
                        // Each root has one type node per position, so the scan stops at the first
                        // match, and the outer break does the same for the single root per rule.
                        break;
                    }
                }
                break;
            }
        }
        LogEx.i(TAG, "getSelectedSKUStatusListByLevel", currentRule.getRuleName(), level == 1 ? "赠品" : "本品", "已选中的数量=", selectedProductIdList.size());
        return selectedProductIdList;
    }

    /**
     * Created on first use and reused; its field is declared just below.
     */
    @Override
    public ProductUnitEntity.Dao getUnitDao() {
        if(mUnitDao == null) mUnitDao = new ProductUnitEntity.Dao();
        return mUnitDao;
    }
    private ProductUnitEntity.Dao mUnitDao;

    private void initData() {
        // Must run before initView, which binds mAdapter to the list view. The observer recomputes
        // the totals bar whether the adapter reports a change or an invalidation.
        mAdapter = new WoShouFragmentAdapter(this, mAdapterOriginaItems);
        mAdapter.registerPriceObservableOfPriceCount(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                refreshTotalInfo();
            }
        });
    }

    public void initView() {
        // Adds the photo grid only when none is in the container yet, so a rebuilt view doesn't
        // stack a second grid; the grid's attachment then triggers the setup in onAttachFragment.
        if (getChildFragmentManager().findFragmentById(R.id.photo_taker) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.photo_taker, new PhotoTakerGridViewFragment()).commit();
        }
        NLevelRecyclerTreeView listView = getView(android.R.id.list);
        listView.setEmptyView(getView(android.R.id.empty));
        listView.setAdapter(mAdapter);
        // The listener returns false only for level-1 nodes and true for nodes at every other
        // level.
        listView.setOnTreeNodeClickListener((view, node) -> {
            if (node.getLevel()!=1) {
                return true;
            }
            return false;
        });

        initView_TotalInfo();
    }

    /**
     * Toggles the totals detail panel, using the tag value 显示中 on the count text view as the open
     * flag. When the tag isn't set, it sets the tag, shows a down arrow and opens the panel;
     * otherwise it clears the tag, shows an up arrow and hides the panel.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag()))
        {
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);

            // Passes this same method as the close callback so the helper closes the panel through
            // the toggle, keeping the tag and the arrow in step.
            mTotalInfo.showTotalCountDetailView(requireActivity(), getView(R.id.lineTongJi), getView(R.id.items_separator_line),
                    this::initView_TongJiBar_toggleTotalCountDetail);
        }
        else
        {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }
    /**
     * Accumulates counts per use type, product belong name and unit. refreshTotalInfo clears and
     * refills it on every pass, and onSave stores its print info.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    private void initView_TotalInfo()
    {
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        // Tapping anywhere on the totals bar toggles the detail panel.
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without RESULT_OK changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 10000: {

                // Request 10000 carries the picked ids under INTENT_KEY_SELCTED_PRODUCTS; an empty
                // or missing list returns before any tree change or refresh.
                ArrayList<String> selectedProductIdList = data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS");
                if (selectedProductIdList == null || selectedProductIdList.isEmpty()) {
                    return;
                }

                // The target rule and list come from the state manager, written by onAddGiftClick
                // or onAddProductClick before the picker opened. Gift mode maps to child 1 and
                // sold mode to child 0.
                String lastClickJML135Tid = getStateManager().getLastClickAddProductJML135Tid();
                int lastClickStatusTypeLevel = getStateManager().isLastClickAddProductIsGiftMode() ? 1 : 0;
                //补充规则下某个Status下的ProductUnit
                for (NLevelRecyclerTreeView.NLevelTreeNode node : this.mAdapterOriginaItems) {

                    JML135_WSXYPromotionEntity rule = getJml135EntityFromNode(node);
                    if (rule.getTID().equals(lastClickJML135Tid)) {
                        NLevelRecyclerTreeView.NLevelTreeNode statusTypeNode = node.getChild(lastClickStatusTypeLevel);
                        statusTypeNode.setIsExpanded(true);
                        int oldChildCount = statusTypeNode.getChilds().size();

                        // Ids already present are skipped, so reopening the picker only adds new
                        // leaves: an existing [A] plus a returned [A, B] gives [A, B]. New leaves
                        // carry only the id, with no count or price tags, so at this point they
                        // add nothing to the totals.
                        for (String id : selectedProductIdList) {
                            if (statusTypeNode.getChild(id) == null) {
                                NLevelRecyclerTreeView.NLevelTreeNode child = new NLevelRecyclerTreeView.NLevelTreeNode();
                                child.setIsExpanded(true);
                                child.setID(id);
                                statusTypeNode.addChild(child);
                            }
                        }
                        LogEx.i(TAG, "onActivityResult", rule.getRuleName(), "选择产品", "选择产品页面返回的数量=", selectedProductIdList.size(), "旧数量=",
                                (oldChildCount), "新数量=", statusTypeNode.getChilds().size());
                        break;
                    }
                }
                // Adapter and totals refresh even when no root matched the stored TID.
                this.mAdapter.refresh();
                this.refreshTotalInfo();
            }
            break;
        }
    }

    /**
     * Stores the rule TID and gift mode and commits them first, because onActivityResult reads
     * them back to decide where the picked ids go. WoShouManager filters the candidate ids by the
     * rule's gift belong keys, and the current gift leaves are passed as the preselection.
     */
    @Override
    public void onAddGiftClick(@NonNull JML135_WSXYPromotionEntity currentRule) {
        getStateManager().setLastClickAddProductJML135Tid(currentRule.getTID())
                .setLastClickAddProductIsGiftMode(true)
                .commit();
        onAddAndShowSelectProductActivity(
                WoShouManager.getCouldSelectPIdList(getAllSkuAndEntityMap(), getUnitDao().getSKUAndUnitsListMap(), currentRule.getConfigedProductBelongKeyListOfGift()),
                getSelectedSKUStatusListByLevel(currentRule, 1)
                );
    }

    /**
     * Same flow as onAddGiftClick, but for the sold list: gift mode is false, the sales belong
     * keys filter the candidates, and the level-0 leaves are preselected.
     */
    @Override
    public void onAddProductClick(@NonNull JML135_WSXYPromotionEntity currentRule) {
        getStateManager().setLastClickAddProductJML135Tid(currentRule.getTID())
                .setLastClickAddProductIsGiftMode(false)
                .commit();
        onAddAndShowSelectProductActivity(
                WoShouManager.getCouldSelectPIdList(getAllSkuAndEntityMap(), getUnitDao().getSKUAndUnitsListMap(), currentRule.getConfigedProductBelongKeyListOfSales()),
                getSelectedSKUStatusListByLevel(currentRule, 0)
        );
    }



    /**
     * When the photo grid attaches it receives the photos saved in the state manager and watermark
     * values for customer name, number, address and distance. It also gets 48dp thumbnails in six
     * columns and a listener. Taking a photo and deleting one both persist the current list and
     * rerun AI recognition over it.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof PhotoTakerGridViewFragment) {
            this.mPhotoTakerGridViewFragment = (PhotoTakerGridViewFragment) childFragment;
            List<PhotoPanelEntity> list = getStateManager().getTakedPhotoList();
            // An empty or missing saved list leaves the grid's own photos untouched.
            if (list != null && list.size() > 0) {
                LogEx.i(TAG, getWorkStepTitle(), "RestoreTakedPhotoList", "id=", Integer.toHexString(mFragment.hashCode()), "PhotoTakerGridViewFragmentId=", Integer.toHexString(mPhotoTakerGridViewFragment.hashCode()), "PhotoSize=", list.size());
                this.mPhotoTakerGridViewFragment.setTakedPhotoList(list);
            }
            PhotoPanelArgs args = new PhotoPanelArgs();
            args.addWaterMark("03", getCustomerName());
            args.addWaterMark("04", getCustomerNumber());
            args.addWaterMark("05", getAddress());
            args.addWaterMark("DISTANCE", getDistance());
            this.mPhotoTakerGridViewFragment.setWaterMarkArgs(args);

            this.mPhotoTakerGridViewFragment.setImageSizeOfDp(48.0F);
            this.mPhotoTakerGridViewFragment.setNumColumns(6);
            this.mPhotoTakerGridViewFragment.setOnPhotoTakedListener(new PhotoTakerGridViewFragment.onPhotoChangedListener() {
                @Override
                public void onPhotoTaked(@NonNull List<PhotoPanelEntity> takedPhotoList) {
                    getStateManager().setTakedPhotoList(takedPhotoList).commit();
                    onAttachFragment_whenEnableAiOcr();
                }

                @Override
                public void onPhotoDeleted(@NonNull List<PhotoPanelEntity> takedPhotoList) {
                    onPhotoTaked(takedPhotoList);
                }
            });
        }
    }

    /**
     * Runs only when the EnableWoShouAiOcr setting read through CM01_LesseeCM is on; the call's
     * second argument is built from two BuildConfig flags.
     */
    private void onAttachFragment_whenEnableAiOcr() {
        if (!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableWoShouAiOcr",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
            return;
        } else {
            // Cached OCR info for this visit is cleared before each request, and every photo
            // currently in the grid is sent.
            AI_OCR_DAO.clearCachedInfoInDB(getVisitRecordID(), 2);
            XuanWuOcrManager.startRequestResult(requireContext(), new OnAiOcrFinishedListener() {
                        @Override
                        public void onAiOcrFinished(@NonNull AI_OCR_Result result) {
                            // Exceptions from applying the result are logged rather than passed
                            // back to the OCR manager.
                            try {
                                onAttachFragment_whenOnAiOcrSuccess(result);
                            } catch (Exception ex) {
                                LogEx.e(TAG, "onAttachFragment_whenOnAiOcrSuccess", ex);
                            }
                        }
                    }, new AI_OCR_Args().setAiOcrType(2)
                            .setVisitId(getVisitRecordID())
                            .setCustomerID(getCustomerID())
                            .setWorkTemplateID(getWorkTemplateID())
                            .setCPRItemID(null)
                            .setFkId(getVisitRecordID())
                            .setFkTableKey("MS140_WorkRecord")
                            .setIsZhanShouMode(false)
                            .setPhotoList(mPhotoTakerGridViewFragment.getTakedPhotoList()));
        }
    }

    /**
     * Applies an OCR result in two passes. First it marks each photo with its own errors and shows
     * them in one dialog. Then it matches each recognized product number to promotion rules and
     * adds leaves to the tree. Each recognized product also goes into a summary list for the AI
     * detail button, stored raw, marked [非活动], or prefixed with the rule name.
     */
    public void onAttachFragment_whenOnAiOcrSuccess(@NonNull AI_OCR_Result result) {
        StringBuilder errorBuilder = new StringBuilder();
        List<PhotoPanelEntity> list = mPhotoTakerGridViewFragment.getTakedPhotoList();
        // Error marking runs only when the result has errors at all. Each photo's error info is
        // set to its errors joined by newlines, or cleared. Example: photo 2 with errors e1 and e2
        // adds a block headed 第2张照片: with both errors indented below it.
        if (result.getErrors().size() > 0) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                PhotoPanelEntity entity = list.get(i);
                List<String> errors = result.getErrors(entity.getOriginalPath());
                if (errors.isEmpty()) {
                    entity.setErrorInfo(null);
                } else {
                    entity.setErrorInfo(TextUtils.join("\n", errors.toArray(new String[0])));
                    errorBuilder.append("第").append(i + 1).append("张照片:");
                    errorBuilder.append("\n　　").append(TextUtils.join("\n　　", errors.toArray(new String[0])));
                    errorBuilder.append("\n");
                }
            }
            // The dialog appears only if some photo had errors; tree filling still goes on after
            // it.
            if (errorBuilder.length() > 0) {
                LogEx.w(TAG, getWorkStepTitle(), "自动识别失败=", errorBuilder);
                errorBuilder.insert(0, "请删除以下照片后重新开始识别:\n\n");
                MessageUtils.showOkMessageBox(requireContext(), "", errorBuilder);
            }
        }


        String rules = getStateManager().getMP_WSXY_Rules();
        int autoCount = 0;
        List<KeyValueEntity> allAiOcrProductList = new ArrayList<>();
        for (String productNumber : result.keySet()) {
            String aiOcrCount = result.getString(productNumber);
            ProductUnitEntity productEntity = getUnitDao().getProductEntityByProductNumber(productNumber);
            //AI识别
            if (productEntity == null) {
                allAiOcrProductList.add(new KeyValueEntity(productNumber, aiOcrCount));
                LogEx.w(TAG, getWorkStepTitle(), "AiOcr到的产品无法通过产品编码找到对应的实体", "ProductNumber=", productNumber, "aiOcrCount=", aiOcrCount);
                continue;
            }
            List<JML135_WSXYPromotionEntity> entityList = WoShouManager.getPromotionEntityListBySku(rules, getAllSkuAndEntityMap(), productEntity.getSKU());
            // Products covered by no rule are listed with a [非活动] prefix and skipped.
            if (entityList.isEmpty()) {
                allAiOcrProductList.add(new KeyValueEntity(productEntity.getProductName(), String.format("[非活动] %s%s", aiOcrCount, productEntity.getUnit())));
                LogEx.w(TAG, getWorkStepTitle(), "AiOcr到的产品非活动", "ProductNumber=", productNumber, "aiOcrCount=", aiOcrCount, productEntity.getUnit());
                continue;
            }
            for (JML135_WSXYPromotionEntity entity : entityList)
            {
                // Products with a bigger package go to the gift list (child 1) and others to the
                // sold list (child 0). The leaf id is the SKU followed by 01, the same suffix
                // passed to the stock and price lookups.
                boolean isGiftMode = productEntity.isHaveBiggerPackage();
                String newStatus = (productEntity.getSKU() + "01");
                allAiOcrProductList.add(new KeyValueEntity(productEntity.getProductName(), String.format("[%s] %s%s", entity.getRuleName(), aiOcrCount, productEntity.getUnit())));
                LogEx.d(TAG, getWorkStepTitle(), "AiOcr到促销产品", "Rule=", entity.getRuleName(), "ProductNumber=", productNumber, productEntity.getProductName(), "isGiftMode=", isGiftMode, "aiOcrCount=", aiOcrCount, productEntity.getUnit(), "promotionSize=", entityList.size());
                for (NLevelRecyclerTreeView.NLevelTreeNode node : mAdapterOriginaItems) {
                    if (getJml135EntityFromNode(node).getTID().equals(entity.getTID())) {
                        NLevelRecyclerTreeView.NLevelTreeNode typeNode = node.getChild(isGiftMode ? 1 : 0);
                        //已存在则不重复添加
                        if (typeNode.getChild(newStatus) != null) {
                            break;
                        }
                        NLevelRecyclerTreeView.NLevelTreeNode child = new NLevelRecyclerTreeView.NLevelTreeNode();
                        //多个规则都包含同一个产品时,不自动填充数量
                        if(entityList.size() == 1)
                        {
                            // With exactly one matching rule, the OCR count is set and checked
                            // against stock. If stock is short, the leaf is dropped and the scan
                            // moves on to the remaining root nodes. With several rules, the leaf
                            // is added without a count and no stock check runs.
                            child.putTag(TAG_KEY_STR_COUNT, aiOcrCount);
                            if(!isHadEnoughCount(productEntity.getSKU(), "01", productEntity, 0, Utils.obj2int(aiOcrCount)) )
                            {
                                LogEx.w(TAG, getWorkStepTitle(), "库存不足", "Rule=", entity.getRuleName(), "ProductNumber=", productNumber, productEntity.getProductName(), "aiOcrCount=", aiOcrCount, "库存数量=",
                                        getStockCountForDisplay(productEntity.getSKU(), "01", productEntity));
                                continue;// 如果因为库存不足导致识别不成功,则跳过
                            }
                        }
                        // The suggested price fills both the price tag and the suggestion tag, and
                        // the remark records the recognized count and unit.
                        String suggestionPrice = PriceManager.getSuggestionPrice(getCustomerID(), getCustomerProductPricing(), productEntity, "01");
                        LogEx.w(TAG, getWorkStepTitle(), "Rule=", entity.getRuleName(), "ProductNumber=", productNumber, productEntity.getProductName(), "aiOcrCount=", aiOcrCount, "suggestionPrice=", suggestionPrice);
                        child.setIsExpanded(true);
                        child.setID(newStatus);
                        child.putTag(TAG_KEY_STR_PRODUCT_UNIT_ID, productEntity.getProductID());
                        child.putTag(TAG_KEY_STR_PRICE, suggestionPrice);
                        child.putTag(TAG_KEY_STR_PRICE_SUGGESTION, suggestionPrice);
                        child.putTag(TAG_KEY_STR_REMARK, "自动识别到"+aiOcrCount + productEntity.getUnit());
                        typeNode.addChild(child);
                        // Counts leaves added, including those without a count, so one product
                        // matched by two rules counts twice.
                        ++autoCount;
                        break;
                    }
                }
            }
        }

        // The summary replaces the stored one, and the AI button is rebuilt from it before the
        // tree and the totals refresh.
        getStateManager().setAllAiOcrProductList(allAiOcrProductList);
        refreshAiDetailButtonState();

        ToastEx.makeTextAndShowShort("已自动填充" + autoCount + "个产品");
        LogEx.d(TAG, getWorkStepTitle(), "已AI自动填充产品数量=", autoCount);
        this.mAdapter.refresh();
        this.refreshTotalInfo();
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {

        // Scanning isn't handled on this page; each scan only shows a toast.
        ToastEx.makeTextAndShowShort("本页面暂不支持扫码");
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData runs before initView because initView binds mAdapter to the list. With saved
        // state, the tree is built and restored right away instead of waiting for onPageSelected.
        View result = inflater.inflate(R.layout.new_work_sell_woshou2, container, false);
        this.initData();
        if (savedInstanceState != null) {
            this.onPageSelected_refreshRules();
        }

        initView();

        return result;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // Each page selection asks for the tree; onPageSelected_refreshRules returns early once
        // roots exist, so repeat selections don't rebuild it.
        this.onPageSelected_refreshRules();
    }


    /**
     * Rebuilds leaves from the saved rule list and returns true; when nothing was saved it returns
     * false and changes nothing. Saved rules whose TID matches no current root are skipped. A
     * saved SKU status already present in its list is logged and not added a second time.
     */
    protected boolean onPageSelected_RestoreMode() {
        List<WoShouNeedSaveData_Rule> needSavedRuleList = this.getStateManager().getNeedSavedRuleList();
        if (needSavedRuleList == null || needSavedRuleList.isEmpty()) {
            LogEx.i(TAG, getWorkStepTitle(), "onPageSelected_RestoreMode.Empty");
            return false;
        }
        LogEx.i(TAG, getWorkStepTitle(), "onPageSelected_RestoreMode", needSavedRuleList.size());
        for (WoShouNeedSaveData_Rule rule : needSavedRuleList) {
            NLevelRecyclerTreeView.NLevelTreeNode targetNode = null;
            for (NLevelRecyclerTreeView.NLevelTreeNode node : mAdapterOriginaItems) {
                if (getJml135EntityFromNode(node).getTID().equals(rule.JML135Tid)) {
                    targetNode = node;
                    break;
                }
            }
            if (targetNode == null) {
                continue;
            }
            for (WoShouNeedSaveData_ProductList productList : rule.ProductList) {
                // isGiftList picks child 1 and otherwise child 0, mirroring how refreshTotalInfo
                // wrote the saved lists.
                NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = targetNode.getChild(productList.isGiftList ? 1 : 0);
                for (WoShouNeedSaveData_SkuStatus status : productList.SkuStatusList) {
                    NLevelRecyclerTreeView.NLevelTreeNode leaf = useTypeNode.getChild(status.SkuStatus);
                    if (leaf != null) {
                        LogEx.w(TAG, "onPageSelected_RestoreMode", "居然出现SkuStatus重复的情况!"
                                , "rule.JML135Tid=", rule.JML135Tid
                                , "rule.ProductList=", rule.ProductList.size()
                                , "productList.SkuStatusList=", productList.SkuStatusList.size()
                                , "SkuStatus=", status.SkuStatus
                                , "ProductUnitId=", status.ProductUnitId, "Count=", status.Count, "Price=", status.Price, "Remark=", status.Remark, "SuggestionPrice=", status.SuggestionPrice
                                , "exist.ProductUnitId=", leaf.getTag(TAG_KEY_STR_PRODUCT_UNIT_ID), "exist.Count=", leaf.getTag(TAG_KEY_STR_COUNT), "exist.Price=", leaf.getTag(TAG_KEY_STR_PRICE),
                                "exist.SuggestionPrice=", leaf.getTag(TAG_KEY_STR_PRICE_SUGGESTION),
                                "exist.Remark=", leaf.getTag(TAG_KEY_STR_REMARK)
                        );
                        continue;
                    }
                    NLevelRecyclerTreeView.NLevelTreeNode child = new NLevelRecyclerTreeView.NLevelTreeNode();
                    child.setIsExpanded(true);
                    child.setID(status.SkuStatus);
                    child.putTag(TAG_KEY_STR_PRODUCT_UNIT_ID, status.ProductUnitId);
                    child.putTag(TAG_KEY_STR_COUNT, status.Count);
                    child.putTag(TAG_KEY_STR_PRICE, status.Price);
                    child.putTag(TAG_KEY_STR_PRICE_SUGGESTION, status.SuggestionPrice);
                    child.putTag(TAG_KEY_STR_REMARK, status.Remark);
                    useTypeNode.addChild(child);
                }
            }

        }
        // Refreshes the adapter and totals itself, so the caller refreshes only when this returns
        // false.
        this.mAdapter.refresh();
        refreshTotalInfo();
        return true;
    }

    private void onPageSelected_refreshRules() {
        // Returns early when roots already exist, so rules are never loaded twice into a built
        // tree.
        if (mAdapterOriginaItems.size() > 0) {
            LogEx.d(TAG, "onPageSelected_refreshRules", "mAdapterOriginaItems.size=", mAdapterOriginaItems.size(), "不为空时,无需初始化");
            return;
        }

        // Builds one root per rule parsed from the state manager's rule string. Each root gets the
        // sold list and then the gift list; that order matters because index 0 and 1 mean sold and
        // gift everywhere else.
        List<JML135_WSXYPromotionEntity> promotionList = WoShouManager.getPromotionEntityList(getStateManager().getMP_WSXY_Rules());
        for (JML135_WSXYPromotionEntity e : promotionList) {
            mAdapterOriginaItems.add(
                    //一级树形菜单:规则名称
                    new NLevelRecyclerTreeView.NLevelTreeNode(e.getTID(), e.getRuleName())
                            .setIsExpanded(true)
                            .putTag(TAG_KEY_ENTITY_JML_135, e)

                            .addChild(//二级树形菜单:参加活动的产品清单
                                    new NLevelRecyclerTreeView.NLevelTreeNode("参加活动的产品清单")
                                            .setIsExpanded(true)
                            )
                            .addChild(//二级树形菜单:赠品清单
                                    new NLevelRecyclerTreeView.NLevelTreeNode("赠品清单")
                                            .setIsExpanded(true)
                            )
            );
        }
        LogEx.i(TAG, getWorkStepTitle(), "已加载的握手规则数量=", promotionList.size(), "mAdapterOriginaItems.size=", mAdapterOriginaItems.size());
        // The AI button is restored from the stored summary before any tree restore.
        this.refreshAiDetailButtonState();

        //如果是恢复模式,就在这里恢复mAdapterOriginaItems,之前不恢复的原因是mAdapterOriginaItems是列表数据源,需要先初始化
        if (!onPageSelected_RestoreMode()) {
            mAdapter.refresh();
            this.refreshTotalInfo();
        }
    }

    @Override
    public void onSave(String from) {
        // Skipped until the tree exists, so an early save doesn't replace stored data with an
        // empty rule list.
        if (mAdapterOriginaItems.isEmpty()) {
            LogEx.i(TAG, getWorkStepTitle(), "已忽略onSave", "from=", from, "mAdapterOriginaItems.isEmpty");
            return;
        }
        List<WoShouNeedSaveData_Rule> needSavedRuleList = new ArrayList<>();
        // refreshTotalInfo fills the list and writes the total text first. The total amount is
        // then read back from that text, so this order must hold.
        this.refreshTotalInfo(needSavedRuleList);
        getStateManager().setNeedSavedRuleList(needSavedRuleList)
                .setTotalAmountOfWoShou(NumberUtils.getPrice(getTextView(R.id.txvTotalAmount).getText()))
                .setTotalInfoOfWoShou(mTotalInfo.getPrintInfo())
                .commit();

        LogEx.i(TAG, getWorkStepTitle(), "onSave", "from=", from, "needSavedRuleList.size=", needSavedRuleList.size(), "TotalAmount=", getTextView(R.id.txvTotalAmount).getText());
    }

    /**
     * Hides the AI button when no summary is stored; a stored list shows it, even an empty one.
     * Tapping shows an HTML list with the value and then the key per entry: entry 1 with key P and
     * value 3 gives 1:&nbsp;3&nbsp;&nbsp;P in two grey shades.
     */
    private void refreshAiDetailButtonState() {
        List<KeyValueEntity> allAiOcrProductList = getStateManager().getAllAiOcrProductList();
        if(allAiOcrProductList == null) {
            LogEx.i(TAG, getWorkStepTitle(), "refreshAiDetailButtonState.empty");
            getView(R.id.btnAI).setVisibility(View.GONE);
            return;
        }
        LogEx.i(TAG, getWorkStepTitle(), "refreshAiDetailButtonState", allAiOcrProductList.size());
        getView(R.id.btnAI).setVisibility(View.VISIBLE);
        // The listener captures this list, and a later call replaces it with one over the newer
        // list.
        getView(R.id.btnAI).setOnClickListener(v->{
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<allAiOcrProductList.size(); ++i) {
                KeyValueEntity entity = allAiOcrProductList.get(i);
                if(sb.length() > 0) {
                    sb.append("<br/>");
                }
                sb.append(i+1).append(":&nbsp;");
                sb.append("<font color='#323232'>").append(entity.getValue()).append("</font>");
                sb.append("&nbsp;&nbsp;");
                sb.append("<font color='#787878'>").append(entity.getKey()).append("</font>");
            }
            MessageUtils.showOkMessageBox(requireContext(), net.fentalio.framework.utils.TextUtils.getString(R.string.h1130), Html.fromHtml(sb.toString()));
        });
    }

    /**
     * Totals-only refresh that builds no save data.
     */
    private void refreshTotalInfo() {
        refreshTotalInfo(null);
    }

    /**
     * Walks every root, type node and leaf. When outNeedSavedRuleList is given, it also builds the
     * saved form: one rule entry per root and one product list per type node. Only leaves with a
     * count above 0 add to the totals. Sold leaves add count times price, and gift leaves add
     * their count with zero price and zero amount. Example: a sold count of 3 at price 12.50 adds
     * 37.50.
     */
    private void refreshTotalInfo(List<WoShouNeedSaveData_Rule> outNeedSavedRuleList) {
        mTotalInfo.clear();
        BigDecimal mTotalAmount = BigDecimal.ZERO;
        DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
        for (NLevelRecyclerTreeView.NLevelTreeNode node : this.mAdapterOriginaItems) {
            WoShouNeedSaveData_Rule rule = null;
            if (outNeedSavedRuleList != null) {
                rule = new WoShouNeedSaveData_Rule(node.getID());
                outNeedSavedRuleList.add(rule);
                debugInfoBuilder.append(node.getName(), "\n");
            }
            for (NLevelRecyclerTreeView.NLevelTreeNode typeNode : node.getChilds()) {
                // Position 1 marks the gift list, matching the order in which roots get their
                // children.
                boolean isGiftList = typeNode.getPositionOfCurrentLevel() == 1;
                WoShouNeedSaveData_ProductList productList = null;
                if (rule != null) {
                    productList = new WoShouNeedSaveData_ProductList(isGiftList);
                    rule.ProductList.add(productList);
                    debugInfoBuilder.append("\t", isGiftList? "赠品":"本品", "\n");
                }
                for (NLevelRecyclerTreeView.NLevelTreeNode leaf : typeNode.getChilds()) {
                    if (productList != null) {
                        WoShouNeedSaveData_SkuStatus skuStatus = new WoShouNeedSaveData_SkuStatus();
                        skuStatus.JML135Tid = String.valueOf(node.getID());
                        skuStatus.SkuStatus = String.valueOf(leaf.getID());
                        skuStatus.ProductUnitId = (String) leaf.getTag(TAG_KEY_STR_PRODUCT_UNIT_ID);
                        skuStatus.Count = (String) leaf.getTag(TAG_KEY_STR_COUNT);
                        skuStatus.Price = (String) leaf.getTag(TAG_KEY_STR_PRICE);
                        skuStatus.SuggestionPrice = (String) leaf.getTag(TAG_KEY_STR_PRICE_SUGGESTION);
                        skuStatus.Remark = (String) leaf.getTag(TAG_KEY_STR_REMARK);
                        debugInfoBuilder.append("\t\t", skuStatus.ProductUnitId, "\t", skuStatus.Price, "\t", skuStatus.Count, "\n");
                        // When saving, a second leaf with the same SKU status in one list is
                        // logged and skipped, and the continue also leaves it out of this pass's
                        // totals; without a save list it is counted.
                        WoShouNeedSaveData_SkuStatus existSkuStatus = productList.getDataBySkuStatus(skuStatus.SkuStatus);
                        if (existSkuStatus != null) {
                            LogEx.w(TAG, "refreshTotalInfo", "居然出现SkuStatus重复的情况!", "SkuStatus=", skuStatus.SkuStatus
                                    , "ProductUnitId=", skuStatus.ProductUnitId, "Count=", skuStatus.Count, "Price=", skuStatus.Price, "Remark=", skuStatus.Remark, "SuggestionPrice=", skuStatus.SuggestionPrice
                                    , "exist.ProductUnitId=", existSkuStatus.ProductUnitId, "exist.Count=", existSkuStatus.Count, "exist.Price=", existSkuStatus.Price,
                                    "exist.SuggestionPrice=", existSkuStatus.SuggestionPrice,
                                    "exist.Remark=", existSkuStatus.Remark
                                    );
                            continue;
                        }
                        productList.SkuStatusList.add(skuStatus);
                    }

                    int tagIntVlaue = Utils.obj2int(leaf.getTag(TAG_KEY_STR_COUNT));
                    if (tagIntVlaue > 0) {
                        BigDecimal remark = BigDecimal.ZERO;
                        BigDecimal amount;
                        // The unit entity, looked up by the leaf's unit id, supplies the belong
                        // name and unit that group the totals.
                        ProductUnitEntity entity = getUnitDao().getProductEntityByProductId((String) leaf.getTag(TAG_KEY_STR_PRODUCT_UNIT_ID));
                        if (!isGiftList) {
                            BigDecimal price = Utils.obj2BigDecimal(leaf.getTag(TAG_KEY_STR_PRICE));
                            // Each line amount goes through NumberUtils.getPrice and back to
                            // BigDecimal before it is summed, so the total is the sum of those
                            // per-line values.
                            amount = Utils.obj2BigDecimal(NumberUtils.getPrice(Utils.obj2BigDecimal(tagIntVlaue).multiply(price)));
                            mTotalAmount = mTotalAmount.add(amount);
                            mTotalInfo.addCountByUseTypeProductBelongNameAndUnitName("握手销", entity.getProductBelongName(), entity.getUnit(), tagIntVlaue, price, amount);
                        } else {
                            mTotalInfo.addCountByUseTypeProductBelongNameAndUnitName("握手赠", entity.getProductBelongName(), entity.getUnit(), tagIntVlaue, BigDecimal.ZERO, remark);
                        }
                    }
                }
            }
        }
        // The total amount text set here is what onSave reads back.
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(mTotalAmount));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
        LogEx.i(TAG, getWorkStepTitle(), "refreshTotalInfo", "mAdapterOriginaItems.Size=", mAdapterOriginaItems.size(), "needSavedRuleList.size=", outNeedSavedRuleList==null?-1:outNeedSavedRuleList.size(), "totalAmount=", mTotalAmount, mTotalInfo.getTotalCountDisplayStringByUnitName(), debugInfoBuilder);
    }

    /**
     * Subclasses open the product picker with the allowed ids and the current selection;
     * onActivityResult reads the picked ids when they return under request 10000.
     */
    public abstract void onAddAndShowSelectProductActivity(List<String> couldSelectPIdList, @Nullable List<String> selectedSkuStatusList);

}
