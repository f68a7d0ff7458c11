/*
 * Shows a full-screen editor for one product SKU in which the user picks stock statuses, one or
 * more use types under each status, and for each unit a count, a price and a remark. The
 * constructor turns the caller's saved models into a two-level tree of nodes: status roots, with
 * use-type children tagged by cloned models. onCreate hands that tree to the inner adapter.
 * Checkboxes, popups and keypads then edit the tree and the tagged models in place. Save walks the
 * tree back into UserSelectedStockStatusModel objects for OnEditListener.onOK, while static
 * helpers carry a SKU-to-models map through an Intent as a Bundle.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 用于显示商品的详细的单价/数量等编辑
 */
public class SelectProductAdapter_MPU_PriceCountEditorDialog extends BaseFullScreenDialog implements CompoundButton.OnCheckedChangeListener {
    /**
     * Intent extra key under which put2Intent stores the Bundle built from the SKU-to-model-list
     * map, and from which readFromIntent reads it back.
     */
    public static final String EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndStockStatusModelListMap";
    /**
     * Supplies prices, stock texts, option lists and the total-count check, and receives the
     * delete and save results.
     */
    private final OnEditListener mListener;
    private final String mSku;
    /**
     * Gives the product name shown in the header; mUnitList holds the SKU's units, whose product
     * IDs key the counts and prices in each use-type model.
     */
    private final ProductUnitEntity mSkuInfo;
    private final List<ProductUnitEntity> mUnitList;

    /**
     * Two-level tree shared with the adapter. Each root is a stock status whose node ID is its
     * key; each child is a use type whose tag is the UserSelectedUseTypeModel being edited. The
     * adapter gets this same list, so added or removed roots show after refresh.
     */
    @NonNull
    private final List<NLevelRecyclerTreeView.NLevelTreeNode> mSelectedStockStatusNodeList = new ArrayList<>();
    /**
     * Height of the empty area above the list, read once layout gives it a size; together with
     * mDefaultListViewHeight it sets the cap on the list's height.
     */
    private int mDefaultEmptyHeight;
    /**
     * First distinct scroll range measured for the list; it stays zero until the layout listener
     * records it.
     */
    private int mDefaultListViewHeight;

    /**
     * Rebuilds the map from a Bundle in which every key is a SKU holding a parcelable array list;
     * a null or empty bundle gives an empty map.
     */
    @NonNull
    public static HashMap<String,ArrayList<UserSelectedStockStatusModel>> SelectedSkuAndStockStatusModelListMap_convertBundle2Map(@Nullable Bundle bundle){
        HashMap<String,ArrayList<UserSelectedStockStatusModel>> hashMap = new HashMap<>();
        if(bundle!=null && bundle.size()>0){
            Set<String> keys = bundle.keySet();
            for(String key:keys){
                hashMap.put(key,bundle.getParcelableArrayList(key));
            }
        }
        return hashMap;
    }

    /**
     * Reverse of convertBundle2Map: each map entry becomes a parcelable array list under its SKU
     * key, and null or empty input gives an empty Bundle.
     */
    @NonNull
    public static Bundle SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(@Nullable HashMap<String,ArrayList<UserSelectedStockStatusModel>> hashMap){
        Bundle bundle = new Bundle();
        if(hashMap!=null && hashMap.size()>0){
            Set<Map.Entry<String, ArrayList<UserSelectedStockStatusModel>>> entries = hashMap.entrySet();
            for(Map.Entry<String, ArrayList<UserSelectedStockStatusModel>> entrie:entries){
                bundle.putParcelableArrayList(entrie.getKey(),entrie.getValue());
            }
        }
        return bundle;
    }

    /**
     * Takes an untyped value and writes it only if it has the shape of the SKU-to-model-list map;
     * any other shape leaves the intent untouched and raises no error.
     */
    @SuppressWarnings("unchecked")
    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent intent,Object data){
        if(data==null){return;}
        if(!(data instanceof HashMap)){return;}
        HashMap hashMap = (HashMap)data;
        if(hashMap.isEmpty()){return;}
        // Walks every entry before writing. A value that isn't an ArrayList, or a non-empty list
        // whose first element isn't a UserSelectedStockStatusModel, aborts the whole call. Only
        // the first element of each list is inspected, and empty lists pass.
        for(Object entrie:
                hashMap.entrySet()){
            Object value = ((Map.Entry) entrie).getValue();
            if(!(value instanceof ArrayList)){
                return;
            }
            if(!((ArrayList) value).isEmpty() && !(((ArrayList) value).get(0) instanceof UserSelectedStockStatusModel)){
                return;
            }
        } //end check
        intent.putExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP,SelectedSkuAndStockStatusModelListMap_convertMap2Bundle(hashMap));
    }

    /**
     * A missing extra gives a null Bundle, which convertBundle2Map turns into an empty map, so
     * callers always get a map back.
     */
    @NonNull
    public static HashMap<String,ArrayList<UserSelectedStockStatusModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(@NonNull Intent intent){
        return SelectedSkuAndStockStatusModelListMap_convertBundle2Map(intent.getBundleExtra(EXTRA_KEY_MAP_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP));
    }

    /**
     * Finds the saved model for one SKU and stock-status key by a linear scan of that SKU's list.
     * Returns null when the map is null or empty, when the SKU is absent, or when no entry's key
     * matches.
     */
    @Nullable
    public static UserSelectedStockStatusModel getStockStatusModel(HashMap<String,ArrayList<UserSelectedStockStatusModel>> map, String sku, String stockStatus){
        if(map == null || map.isEmpty()){return null;}
        List<UserSelectedStockStatusModel> statusModelList  = map.get(sku);
        if(statusModelList == null ){return null;}
        for(UserSelectedStockStatusModel model:statusModelList){
            if(model.getStockStatusKey().equals(stockStatus)){
                return model;
            }
        }
        return null;
    }

    /**
     * Turns the given models into the editing tree, then makes sure the requested status key has a
     * root. Dialog state comes only from these arguments and the unit lookups done here.
     */
    public SelectProductAdapter_MPU_PriceCountEditorDialog(@NonNull Context ctx, @NonNull String sku, @Nullable String stock_status_key, @Nullable List<UserSelectedStockStatusModel> selectedStockStatusModelList, @NonNull OnEditListener listener) {
        super(ctx);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mSku = sku;
        mListener = listener;
        ProductUnitEntity.Dao dao = new ProductUnitEntity.Dao();
        mSkuInfo = dao.getSKUInfo(sku);
        mUnitList = dao.getUnitList(sku);
        // Records whether stock_status_key already appears among the given models. A null key
        // counts as present from the start, so in that case no extra root is added.
        boolean checkedStockStatusContainsParam =false;
        if(selectedStockStatusModelList!=null && !selectedStockStatusModelList.isEmpty()){
            checkedStockStatusContainsParam = stock_status_key == null ;
            // Each saved status becomes an expanded root, and its use types become expanded
            // children, so every row shows without a tap.
            for(UserSelectedStockStatusModel model:selectedStockStatusModelList){
                if(!checkedStockStatusContainsParam){
                    checkedStockStatusContainsParam = model.getStockStatusKey().equals(stock_status_key);
                }
                NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(model.getStockStatusKey(), StockStatusEnum.getStockStatusDisplayName(model.getStockStatusKey()));
                stockStatusNode.setIsExpanded(true);
                mSelectedStockStatusNodeList.add(stockStatusNode);
                for(UserSelectedUseTypeModel useTypeModel:model.getUseTypeList()){
                    NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeModel.getUseTypeKey(), useTypeModel.getUseTypeName());
                    useTypeNode.setIsExpanded(true);
                    // Use-type models are cloned, which gives each one new count and price maps.
                    // Edits in the dialog therefore leave the caller's objects unchanged until
                    // onOK hands back the edited clones.
                    useTypeNode.setTag(useTypeModel.clone());
                    stockStatusNode.addChild(useTypeNode);
                }
            }
            // Example: saved models for keys A and B with requested key C find no match, so a
            // third root for C is appended with one default use type.
            if(!checkedStockStatusContainsParam){
                addNewStockStatus(stock_status_key);
            }
        }else{
            // With no saved models, exactly one status root is created: the requested key, or "03"
            // when that key is null.
            addNewStockStatus(stock_status_key==null?"03": stock_status_key);
        }
    }

    /**
     * Appends a status root with one use-type child. The child is the first option from
     * getCouldSelectedUseTypeList, or, when there are none, key "01" named by
     * C042.getUseTypeLongName. Its model starts with no counts or prices.
     */
    private void addNewStockStatus(String stockStatus) {
        KeyValueEntity userType = mListener.getCouldSelectedUseTypeList()!=null&&mListener.getCouldSelectedUseTypeList().size()>0?mListener.getCouldSelectedUseTypeList().get(0):null;
        if(userType==null){
            userType = new KeyValueEntity("01", C042.getUseTypeLongName("01"));
        }
        NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(userType.getKey(), userType.getValue());
        useTypeNode.setIsExpanded(true);
        useTypeNode.setTag(new UserSelectedUseTypeModel().setUseTypeKey(userType.getKey()).setUseTypeName(userType.getValue()));
        NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = new NLevelRecyclerTreeView.NLevelTreeNode(stockStatus, StockStatusEnum.getStockStatusDisplayName(stockStatus));
        stockStatusNode.setIsExpanded(true);
        stockStatusNode.addChild(useTypeNode);
        mSelectedStockStatusNodeList.add(stockStatusNode);
    }

    /**
     * 商品ID和总使用数量的对应关系
     */
    public HashMap<String, BigDecimal> getPidAndTotalUseCountMap(String stock_status_key) {
        // Sums counts per product ID over every use type under the root whose key matches. Zero
        // counts are skipped, so a product with only zero counts is absent from the result.
        // Example: use type X holds 2 of unit P and use type Y holds 3 of P, so P maps to 5.
        HashMap<String, BigDecimal> result = new HashMap<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode:mSelectedStockStatusNodeList){
            // Node IDs are compared as strings, matching how status keys were stored as node IDs.
            if(!stock_status_key.equals(String.valueOf(stockStatusNode.getID()))){continue;}
            for(NLevelRecyclerTreeView.NLevelTreeNode useTypeNode:stockStatusNode.getChilds()){
                UserSelectedUseTypeModel useTypeModel = (UserSelectedUseTypeModel)useTypeNode.getTag();
                for(ProductUnitEntity unitEntity:mUnitList){
                    BigDecimal count = Utils.obj2BigDecimal(useTypeModel.getCount(unitEntity.getProductID()));
                    if(count.compareTo(BigDecimal.ZERO)!=0) {
                        String sku = unitEntity.getProductID();
                        result.put(sku, Utils.obj2BigDecimal(result.get(sku)).add(count));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks up a use type's display name among the listener's options. Returns an empty name when
     * the list is null or empty, or when it lacks the key.
     */
    private String getUseTypeName(String key){
        List<KeyValueEntity> list = mListener.getCouldSelectedUseTypeList();
        if(list!=null && list.size()>0) {
            for(KeyValueEntity entity:list){
                if(entity.getKey().equals(key)){
                    return entity.getValue();
                }
            }
        }
        return "";
    }

    /**
     * True when a root with this status key is in the tree; onCreate uses it to pre-check the
     * status checkboxes.
     */
    public boolean isTheStockStatusChecked(String stockStatusKey){
        for(NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode:mSelectedStockStatusNodeList){
            if(stockStatusKey.equals(String.valueOf(stockStatusNode.getID()))){
                return true;
            }
        }
        return false;
    }

    /**
     * Host hooks. Each stock_status_key argument is the root key being shown or edited, and each
     * use_type_key argument is a child key. The size of getCouldSelectedStatusList decides whether
     * status checkboxes, a single label, or neither appear. A null or empty
     * getCouldSelectedUseTypeList hides the use-type controls.
     */
    public interface OnEditListener{
        CharSequence getSkuStatusInfo(String sku, List<ProductUnitEntity> unitList,String stock_status_key);
        boolean isEnableShowSkuStatusInfo(String sku, List<ProductUnitEntity> unitList, String stock_status_key);
        CharSequence getSkuPriceInfo(String sku, List<ProductUnitEntity> unitList);

        @Nullable
        List<KeyValueEntity> getCouldSelectedStatusList();
        @Nullable
        List<KeyValueEntity> getCouldSelectedUseTypeList();

        CharSequence getStockInfo(String sku, List<ProductUnitEntity> unitList,String stock_status_key);

        double getFinalMinPrice(ProductUnitEntity unit,String stock_status_key);
        double getFinalMaxPrice(ProductUnitEntity unit,String stock_status_key);
        String getFinalPrice(ProductUnitEntity unit,String stock_status_key);
        /**
         * Called after a count has been tentatively stored, with the totals from
         * getPidAndTotalUseCountMap; returning false makes the change roll back.
         */
        boolean isHadEnoughTotalCount(List<ProductUnitEntity> unitList,String stock_status_key, HashMap<String, BigDecimal> pidAndCountMap);
        boolean isEnableShowPriceInfo(String use_type_key);
        boolean isEnableEditPrice(String use_type_key);
        boolean isEnableShowRemark();
        void onDelete();
        void onOK(ArrayList<UserSelectedStockStatusModel> selectedStockStatusModelList);
    }

    /**
     * Parcelable result for one stock status: its key and the use types chosen under it, as built
     * by onSaveClick.
     */
    public static class UserSelectedStockStatusModel implements Parcelable{
        private String mStockStatusKey;
        private ArrayList<UserSelectedUseTypeModel> mUseTypeList;

        public String getStockStatusKey() {
            return mStockStatusKey;
        }

        public void setStockStatusKey(String mStockStatusKey) {
            this.mStockStatusKey = mStockStatusKey;
        }

        public UserSelectedStockStatusModel() {
        }

        /**
         * Creates the list lazily, so callers never get null, even when parceling an empty list
         * left the field null.
         */
        @NonNull
        public List<UserSelectedUseTypeModel> getUseTypeList() {
            if(mUseTypeList==null){mUseTypeList = new ArrayList<>();}
            return mUseTypeList;
        }

        public static final Creator<UserSelectedStockStatusModel> CREATOR = new Creator<UserSelectedStockStatusModel>() {
            @Override
            public UserSelectedStockStatusModel createFromParcel(Parcel in) {
                return new UserSelectedStockStatusModel(in);
            }

            @Override
            public UserSelectedStockStatusModel[] newArray(int size) {
                return new UserSelectedStockStatusModel[size];
            }
        };

        /**
         * Reads in the order writeToParcel writes: the key, then the use-type array. A null or
         * empty array leaves the list null until the first getUseTypeList call creates it.
         */
        protected UserSelectedStockStatusModel(Parcel in) {
            mStockStatusKey = in.readString();
            Object[] tmp =  in.readParcelableArray(UserSelectedUseTypeModel.class.getClassLoader());
            if(tmp!=null && tmp.length>0){
                mUseTypeList = new ArrayList<>();
                for(Object model: tmp){
                    mUseTypeList.add((UserSelectedUseTypeModel)model);
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mStockStatusKey);
            // A null list is written as a null array, which the reading constructor also treats as
            // having no use types.
            UserSelectedUseTypeModel[] array = mUseTypeList==null?null:mUseTypeList.toArray(new UserSelectedUseTypeModel[0]);
            dest.writeParcelableArray(array,flags);
        }
    }

    /**
     * Edit state for one use type: its key, name and remark, plus count and price strings keyed by
     * product ID. The dialog's rows edit these objects directly.
     */
    public static class UserSelectedUseTypeModel  implements  Cloneable,Parcelable {
        private String mUseTypeKey,mUseTypeName;
        private final Map<String, String> mPidAndCountMap = new HashMap<>();
        private String mRemark;
        public String getRemark() {
            return mRemark;
        }

        public void setRemark(String mRemark) {
            this.mRemark = mRemark;
        }

        public UserSelectedUseTypeModel(){
        }

        public String getUseTypeKey() {
            return mUseTypeKey;
        }

        public UserSelectedUseTypeModel setUseTypeKey(String mUseTypeKey) {
            this.mUseTypeKey = mUseTypeKey;
            return this;
        }

        public String getUseTypeName() {
            return mUseTypeName;
        }

        public UserSelectedUseTypeModel setUseTypeName(String mUseTypeName) {
            this.mUseTypeName = mUseTypeName;
            return this;
        }

        /**
         * Returns null when no count has been set for that product ID; the callers here convert
         * the value before summing or showing it.
         */
        public String getCount(String sku) {
            return mPidAndCountMap.get(sku);
        }
        public String getPrice(String sku) {
            return mPidAndPriceMap.get(sku);
        }

        public void setCount(String sku, String count) {
            mPidAndCountMap.put(sku,count);
        }
        /**
         * Stores the price text as it is displayed after formatting, keyed by product ID in the
         * same way as counts.
         */
        public void setPrice(String sku, String count) {
            mPidAndPriceMap.put(sku,count);
        }

        public static final Creator<UserSelectedUseTypeModel> CREATOR = new Creator<UserSelectedUseTypeModel>() {
            @Override
            public UserSelectedUseTypeModel createFromParcel(Parcel in) {
                return new UserSelectedUseTypeModel(in);
            }

            @Override
            public UserSelectedUseTypeModel[] newArray(int size) {
                return new UserSelectedUseTypeModel[size];
            }
        };

        /**
         * Reads in writeToParcel's order: key, name, remark, count map, then price map; swapping
         * any two breaks decoding. The maps are read with a null class loader, and their String
         * entries are copied into the final fields.
         */
        @SuppressWarnings("unchecked")
        protected UserSelectedUseTypeModel(Parcel in) {
            mUseTypeKey = in.readString();
            mUseTypeName = in.readString();
            mRemark = in.readString();
            Map hashMap = in.readHashMap(null);
            if(hashMap!=null) {
                mPidAndCountMap.putAll(hashMap);
            }
            hashMap = in.readHashMap(null);
            if(hashMap!=null) {
                mPidAndPriceMap.putAll(hashMap);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        @NonNull
        protected UserSelectedUseTypeModel clone() {
            UserSelectedUseTypeModel model = new UserSelectedUseTypeModel();
            model.mUseTypeKey  = this.mUseTypeKey;
            model.mUseTypeName = this.mUseTypeName;
            model.mRemark      = this.mRemark;
            model.mPidAndCountMap.putAll(this.mPidAndCountMap);
            model.mPidAndPriceMap.putAll(this.mPidAndPriceMap);
            return model;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(mUseTypeKey);
            dest.writeString(mUseTypeName);
            dest.writeString(mRemark);
            dest.writeMap(mPidAndCountMap);
            dest.writeMap(mPidAndPriceMap);
        }

        /**
         * Declared last, but as a field initializer it is assigned before any constructor body
         * runs, so the Parcel constructor and clone can fill it.
         */
        private final Map<String, String> mPidAndPriceMap = new HashMap<>();
    }

    /**
     * Adapter over mSelectedStockStatusNodeList, created in onCreate; its refresh redraws the rows
     * after nodes are added or removed.
     */
    private InnerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_product_price_count_editor_dialog);
        View emptyView = findViewById(android.R.id.empty);
        // A tap on the empty area follows the setting from CM01_LesseeCM: one value cancels, one
        // saves as if Save were pressed, and any other value, including the third listed, does
        // nothing.
        emptyView.setOnClickListener((View view) ->{
            switch (CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside()){
                case "自动取消":cancel();break;
                case "自动保存":onSaveClick();break;
                default:
                case "啥都不做":break;
            }
        });
        // Records the empty area's height once layout has measured it; the lambda reports whether
        // a non-zero height was read.
        ViewUtils.runOnSizeReady(emptyView,()->{
            mDefaultEmptyHeight = emptyView.getHeight();
            return mDefaultEmptyHeight != 0;
        });

        ProductImageHelper.showProductImage(mSku, (ImageView) getView(R.id.imageView));
        getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(mSku)));
        getTextView(R.id.txvProductName).setText(mSkuInfo.getProductName());
        getTextView(R.id.txvPriceInfo).setText(mListener.getSkuPriceInfo(mSku, mUnitList));
        // Hides the price line when the listener returns only blank text.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvPriceInfo))){
            getTextView(R.id.txvPriceInfo).setVisibility(View.GONE);
        }
        getView(R.id.ivDelete).setOnClickListener(v -> onDeleteClick());

        List<KeyValueEntity> stockStatusList = mListener.getCouldSelectedStatusList();
        // With more than one selectable status, the checkbox row is shown and pre-checked from the
        // tree. Listeners are attached only after setChecked, so these initial states don't run
        // onCheckedChanged and add or remove roots.
        if(stockStatusList!=null && stockStatusList.size()>1){
            getTextView(R.id.tv_item_product_status).setVisibility(View.GONE);
            ((View) getView(R.id.cbNormal).getParent()).setVisibility(View.VISIBLE);
            getCheckBox(R.id.cbNormal) .setChecked(isTheStockStatusChecked("01"));
            getCheckBox(R.id.cbBroken) .setChecked(isTheStockStatusChecked("02"));
            getCheckBox(R.id.cbExpiring) .setChecked(isTheStockStatusChecked("03"));
            getCheckBox(R.id.cbOverdue) .setChecked(isTheStockStatusChecked("04"));
            getCheckBox(R.id.cbNormal).setOnCheckedChangeListener(this);
            getCheckBox(R.id.cbBroken).setOnCheckedChangeListener(this);
            getCheckBox(R.id.cbExpiring).setOnCheckedChangeListener(this);
            getCheckBox(R.id.cbOverdue).setOnCheckedChangeListener(this);
        }else if(stockStatusList!=null && stockStatusList.size()==1){
            StockStatusEnum.initTextView(getTextView(R.id.tv_item_product_status), stockStatusList.get(0).getKey());
            ((View) getView(R.id.cbNormal).getParent()).setVisibility(View.GONE);
        }else{
            getTextView(R.id.tv_item_product_status) .setVisibility(View.GONE);
            ((View) getView(R.id.cbNormal).getParent()).setVisibility(View.GONE);
        }

        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        // Every node click is reported as handled, and no action is taken.
        listView.setOnTreeNodeClickListener((v, node) -> {return true;});
        listView.setAdapter(mAdapter = new InnerAdapter(getContext(), mSelectedStockStatusNodeList));
        // Limits the list's height. The first distinct scroll range is kept as the default list
        // height, and later ranges are capped at the empty height plus that default. Example:
        // empty 600 and default 400 give a cap of 1000; content of 1200 fixes the list at 1000 so
        // it scrolls, while 800 wraps. An unchanged range returns early, so the relayout caused by
        // new params doesn't repeat the work.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int mLastHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int curHeight = listView.computeVerticalScrollRange();

                if (mLastHeight != curHeight) {
                    mLastHeight = curHeight;
                } else {
                    return;
                }

                if (mDefaultListViewHeight == 0) {
                    mDefaultListViewHeight = curHeight;
                    return;
                }

                int targetHeight = mDefaultEmptyHeight + mDefaultListViewHeight;
                // Posted, so the new layout params apply after the current layout pass rather than
                // from inside this listener.
                listView.postDelayed(() -> {
                    if (curHeight >= targetHeight) {
                        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight));
                    } else {
                        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                },0);
            }
        });

        getView(R.id.btnCancel).setOnClickListener(v -> cancel());
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
    }

    /**
     * Maps each of the four checkboxes to a status key; any other view throws. Checking adds a
     * root with a default use type only when that key is absent. Unchecking removes the root
     * together with all its use types and their entered counts. Events that change nothing return
     * early.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String stockStatusKey;
        if(buttonView.getId() == R.id.cbNormal){
            stockStatusKey = "01";
        }else if(buttonView.getId() == R.id.cbBroken){
            stockStatusKey = "02";
        }else if(buttonView.getId() == R.id.cbExpiring){
            stockStatusKey = "03";
        }else if(buttonView.getId() == R.id.cbOverdue){
            stockStatusKey = "04";
        }else {
            throw new UnsupportedOperationException();
        }
        NLevelRecyclerTreeView.NLevelTreeNode findedNode = null;
        for (NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode : mSelectedStockStatusNodeList) {
            if(stockStatusKey.equals(String.valueOf(stockStatusNode.getID()))){
                findedNode = stockStatusNode;
                break;
            }
        }
        if(isChecked){
            if(findedNode !=null){return;}
            addNewStockStatus(stockStatusKey);
            mAdapter.refresh();
        }else{
            if(findedNode ==null){return;}
            mSelectedStockStatusNodeList.remove(findedNode);
            mAdapter.refresh();
        }
    }

    /**
     * Asks for confirmation. On confirm it closes this dialog first and then tells the listener to
     * delete.
     */
    private void onDeleteClick(){
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext()).setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        cancel();
                        mListener.onDelete();
                    }
                })
                .create());
    }

    /**
     * Rebuilds the results from the tree in root order. Each status model receives the same
     * use-type objects the rows edited, so entered counts, prices and remarks are included. A root
     * with no children yields a status with an empty use-type list. The dialog is dismissed after
     * onOK returns.
     */
    private void onSaveClick() {
        ArrayList<UserSelectedStockStatusModel> modelList = new ArrayList<>();
        for(NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode:mSelectedStockStatusNodeList){
            UserSelectedStockStatusModel user = new UserSelectedStockStatusModel();
            modelList.add(user);
            user.setStockStatusKey(String.valueOf(stockStatusNode.getID()));
            for(NLevelRecyclerTreeView.NLevelTreeNode useTypeNode:stockStatusNode.getChilds()){
                user.getUseTypeList().add((UserSelectedUseTypeModel)useTypeNode.getTag());
            }
        }
        mListener.onOK(modelList);
        dismiss();
    }

    /**
     * Renders level-0 nodes as stock-status rows and level-1 nodes as use-type rows. A deeper node
     * throws, both here and in layout selection.
     */
    class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter{
        public InnerAdapter(Context ctx,  @NonNull List<NLevelRecyclerTreeView.NLevelTreeNode> nodeList) {
            super(ctx,  nodeList);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode node, int position) {
            switch (node.getLevel()){
                case 0:convertView_1_stock_status(holder,node);break;
                case 1:convertView_2_use_type(holder,node);break;
                default:
                    throw new RuntimeException();
            }
        }

        /**
         * Status row: the status label appears only when more than one status is selectable,
         * followed by stock text and optional status info from the listener. A button opens a
         * popup that adds or removes use types under this root.
         */
        private void convertView_1_stock_status(BaseAdapterEx3.ViewHolder holder,final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode) {
            final String stockStatusKey = String.valueOf(stockStatusNode.getID());
            List<KeyValueEntity> stockStatusList = mListener.getCouldSelectedStatusList();
            if(stockStatusList!=null && stockStatusList.size()>1){
                StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvStockStatus), stockStatusKey);
            }else{
                holder.getView(R.id.tvStockStatus).setVisibility(View.GONE);
            }
            holder.getTextView(R.id.txvStockCount).setText(mListener.getStockInfo(mSku,mUnitList,stockStatusKey));
            if(mListener.isEnableShowSkuStatusInfo(mSku,mUnitList,stockStatusKey)) {
                holder.getTextView(R.id.txvInfo).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.txvInfo).setText(mListener.getSkuStatusInfo(mSku, mUnitList, stockStatusKey));
            }else{
                holder.getTextView(R.id.txvInfo).setVisibility(View.GONE);
            }
            final List<KeyValueEntity> couldSelectedUseTypeList = mListener.getCouldSelectedUseTypeList();
            // The use-type button is shown only when options exist; the list captured above also
            // feeds the popup built on each click.
            holder.getView(R.id.tvUseType).setVisibility(couldSelectedUseTypeList!=null && couldSelectedUseTypeList.size()>0?View.VISIBLE:View.GONE);
            holder.getView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
                // Builds popup entries from the listener's options, marking as checked those
                // already present as children of this status.
                private List<UseTypeEntity> getUseTypeList(Set<String> checkedUseTypeKeys) {
                    List<UseTypeEntity> useTypeEntityList = new ArrayList<>();
                    if(couldSelectedUseTypeList!=null && couldSelectedUseTypeList.size()>0) {
                        for(KeyValueEntity useTypeModel:couldSelectedUseTypeList) {
                            UseTypeEntity useTypeEntity = new UseTypeEntity();
                            useTypeEntity.setChecked(checkedUseTypeKeys.contains(useTypeModel.getKey()));
                            useTypeEntity.setUseType(useTypeModel.getValue());
                            useTypeEntity.setUseTypeKey(useTypeModel.getKey());
                            useTypeEntityList.add(useTypeEntity);
                        }
                    }
                    return useTypeEntityList;
                }

                @Override
                public void onClick(View view) {
                    // Checked keys are gathered fresh on each click from this root's children. The
                    // set is shared with the popup listener, which keeps it in step with the tree.
                    Set<String> checkedUseTypeKeys =new HashSet<>();
                    for(NLevelRecyclerTreeView.NLevelTreeNode useTypeNode:stockStatusNode.getChilds()){
                        checkedUseTypeKeys.add(String.valueOf(useTypeNode.getID()));
                    }
                    VehicleOrderUseTypePopupWindow useTypePopupWindow = new VehicleOrderUseTypePopupWindow(view, ActivityTracker.requireActivity(), getUseTypeList(checkedUseTypeKeys));
                    useTypePopupWindow.setUseTypeChangeListener((useTypeCheckBox, isChecked) ->{
                        String useTypeKey = (String) useTypeCheckBox.getTag();
                        // Checking an option already present does nothing. Otherwise a child node
                        // with a new, empty model is appended and the tree redrawn. Unchecking
                        // removes that child.
                        if(isChecked) {
                            if (checkedUseTypeKeys.contains(useTypeKey)) {
                                return;
                            }
                            checkedUseTypeKeys.add(useTypeKey);
                            String useTypeName = getUseTypeName(useTypeKey);
                            NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeKey, useTypeName);
                            useTypeNode.setIsExpanded(true);
                            useTypeNode.setTag(new UserSelectedUseTypeModel().setUseTypeKey(useTypeKey).setUseTypeName(useTypeName));
                            stockStatusNode.addChild(useTypeNode);
                            refresh();
                        }else{
                            onDeleteUseTypeClick(stockStatusNode, useTypeKey, checkedUseTypeKeys);
                        }
                    });
                }
            });
        }

        /**
         * Use-type row: a use-type label that removes the row on tap, a remark box, and one count
         * and price editor per unit, all bound to the model in the node's tag.
         */
        private void convertView_2_use_type(BaseAdapterEx3.ViewHolder holder,
                                            final NLevelRecyclerTreeView.NLevelTreeNode useTypeNode) {//用途列表
            final UserSelectedUseTypeModel userSelectedUseTypeModel = (UserSelectedUseTypeModel) useTypeNode.getTag();
            final NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode = useTypeNode.getParentNode();

            final String stockStatusKey = String.valueOf(stockStatusNode.getID());
            final String useTypeKey = String.valueOf(useTypeNode.getID());

            // When use-type options exist, the label is styled and named by its key, and a tap on
            // it removes this use type; without options the label is hidden.
            if(mListener.getCouldSelectedUseTypeList()!=null && !mListener.getCouldSelectedUseTypeList().isEmpty()) {
                C042.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tvUseType), useTypeKey);
                holder.getTextView(R.id.tvUseType).setText(getUseTypeName(useTypeKey));
                holder.getTextView(R.id.tvUseType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View view) {
                        // Passes a null set, since no popup set exists to keep in step from this
                        // row.
                        onDeleteUseTypeClick(stockStatusNode, useTypeKey, null);
                    }
                });
            }else{
                holder.getTextView(R.id.tvUseType).setVisibility(View.GONE);
            }
            // The remark box shows only when enabled. Holders are recycled, so old watchers are
            // cleared before setText; without that, filling this row would write its remark into
            // the model bound earlier.
            holder.getView(R.id.layoutRemark).setVisibility(mListener.isEnableShowRemark()?View.VISIBLE:View.GONE);
            ((EditTextEx)holder.getView(R.id.edtRemark)).clearAllTextChangedListener();
            ((EditTextEx)holder.getView(R.id.edtRemark)).setText(userSelectedUseTypeModel.getRemark());
            ((EditTextEx)holder.getView(R.id.edtRemark)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    userSelectedUseTypeModel.setRemark(editable.toString());
                }
            });

            // Only the first three units get editors, and any later unit is not shown. Each unit
            // view keeps its own ViewHolder in its tag, created on first use and reused
            // afterwards.
            View[] productUnitViews = new View[]{holder.getView(R.id.layoutProductUnit0),holder.getView(R.id.layoutProductUnit1),holder.getView(R.id.layoutProductUnit2)}; //最多只显示三种单位
            int unitListSize = mUnitList.size();
            for(int i = 0;i<productUnitViews.length;i++){
                View unitView =  productUnitViews[i];
                if(unitListSize>i){
                    unitView.setVisibility(View.VISIBLE);
                    if(unitView.getTag() == null){
                        unitView.setTag(new BaseAdapterEx3.ViewHolder(unitView,null));
                    }
                    convertView_InitSubView(userSelectedUseTypeModel,stockStatusKey,useTypeKey,(BaseAdapterEx3.ViewHolder) unitView.getTag(),mUnitList.get(i));
                }else {
                    unitView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns the stored price for the unit. When that price is blank or whitespace, it takes
         * the listener's default price instead and writes it into the model, so a save carries it
         * even if it was never edited.
         */
        private String convertView_InitSubView_getPrice(UserSelectedUseTypeModel userSelectedUseTypeModel, String stockStatusKey, ProductUnitEntity unitEntity){
            String price = userSelectedUseTypeModel.getPrice(unitEntity.getProductID());
            if(TextUtils.isEmptyOrOnlyWhiteSpace(price)){
                price = mListener.getFinalPrice(unitEntity, stockStatusKey);
                userSelectedUseTypeModel.setPrice(unitEntity.getProductID(),price);
            }
            return price;
        }

        /**
         * Fills one unit editor. Price and its label show only when enabled for the use type, and
         * they are tappable only when editing is enabled. Count edits from the keypad and from the
         * plus and minus buttons all pass through onCountChanged.
         */
        protected void convertView_InitSubView(UserSelectedUseTypeModel useTypeModel, String stock_status_key, String use_type_key, final BaseAdapterEx3.ViewHolder unitViewHolder, final ProductUnitEntity unitEntity){
            unitViewHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());
            if(mListener.isEnableShowPriceInfo(use_type_key)) {
                unitViewHolder.getView(R.id.txvLabelPrice).setVisibility(View.VISIBLE);
                unitViewHolder.getTextView(R.id.txvPrice).setVisibility(View.VISIBLE);
                unitViewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(convertView_InitSubView_getPrice(useTypeModel, stock_status_key, unitEntity)));
                if (mListener.isEnableEditPrice(use_type_key)) {
                    unitViewHolder.getTextView(R.id.txvPrice).setEnabled(true);
                    unitViewHolder.getTextView(R.id.txvPrice).setBackgroundResource(R.drawable.title_txv_white_solid_with_bottom_line_gray);
                    unitViewHolder.getTextView(R.id.txvPrice).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                        @Override
                        protected void onClickEx(View v) {
                            // The keypad is bounded by the listener's minimum and maximum for this
                            // unit and status. The entered value is formatted for display, and
                            // that displayed text is what gets stored as the price.
                            CountPriceKeyboard countPriceKeyboard = new CountPriceKeyboard(mContext)
                                    .setInputType(CountPriceKeyboard.INPUT_TYPE_1_PRICE)
                                    .setInputNumber(((TextView) v).getText().toString())
                                    .setMinNumber(mListener.getFinalMinPrice(unitEntity, stock_status_key))
                                    .setMaxNumber(mListener.getFinalMaxPrice(unitEntity, stock_status_key))
                                    .setInputCompletedListener(price -> {
                                        unitViewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(price));
                                        useTypeModel.setPrice(unitEntity.getProductID(), unitViewHolder.getTextView(R.id.txvPrice).getText().toString());
                                    });
                            countPriceKeyboard.showAsDropDown(v);
                        }
                    });
                } else {
                    unitViewHolder.getTextView(R.id.txvPrice).setEnabled(false);
                    unitViewHolder.getTextView(R.id.txvPrice).setBackground(null);
                    unitViewHolder.getTextView(R.id.txvPrice).setOnClickListener(null);
                }
            }else{
                unitViewHolder.getView(R.id.txvLabelPrice).setVisibility(View.GONE);
                unitViewHolder.getTextView(R.id.txvPrice).setVisibility(View.GONE);
            }
            // The count comes from the model. The keypad allows values from 0 to 1E06, and the
            // text changes only if onCountChanged accepts the new value.
            unitViewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(useTypeModel.getCount(unitEntity.getProductID())));
            unitViewHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(View v) {
                    CountPriceKeyboard countPriceKeyboard = new CountPriceKeyboard(mContext)
                            .setInputType(CountPriceKeyboard.INPUT_TYPE_0_COUNT)
                            .setInputNumber(((TextView) v).getText().toString())
                            .setMinNumber(0.0)
                            .setMaxNumber(1E06)
                            .setInputCompletedListener((count)-> {
                                if(onCountChanged(stock_status_key, useTypeModel, unitEntity, count)) {
                                    unitViewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(count));
                                }
                            });
                    countPriceKeyboard.showAsDropDown(v);
                }
            });
            // Minus reads the displayed count and steps down, so at 0 the result would be -1 and
            // it stops. Plus has no limit of its own; both are bounded only by onCountChanged.
            unitViewHolder.getView(R.id.ivCounterMinus).setOnClickListener(v -> {
                int newCount = Utils.obj2int(unitViewHolder.getTextView(R.id.txvCount)) - 1;
                if(newCount<0){return;}
                if(onCountChanged(stock_status_key, useTypeModel, unitEntity, String.valueOf(newCount))) {
                    unitViewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(Integer.valueOf(newCount)));
                }
            });
            unitViewHolder.getView(R.id.ivCounterPlus).setOnClickListener(v -> {
                int newCount = Utils.obj2int(unitViewHolder.getTextView(R.id.txvCount)) + 1;
                if(onCountChanged(stock_status_key, useTypeModel, unitEntity, String.valueOf(newCount))) {
                    unitViewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(Integer.valueOf(newCount)));
                }
            });
        }

        /**
         * Chooses the row layout by node depth, matching the cases in convertView.
         */
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
            switch (node.getLevel()){
                case 0:return R.layout.select_product_price_count_editor_dialog_list_item_1_stock_status;
                case 1:return R.layout.select_product_price_count_editor_dialog_list_item_2_use_type;
                default:{
                    throw new RuntimeException();
                }
            }
        }

        /**
         * Writes the new count first, so getPidAndTotalUseCountMap includes it, then asks the
         * listener. On refusal it restores the old value, which may be null, shows a toast and
         * returns false, so the caller leaves the text unchanged. Example: P at 4 under X and 3
         * under Y; raising X to 5 checks a total of 8.
         */
        private boolean onCountChanged(String stock_status_key, UserSelectedUseTypeModel useTypeModel, ProductUnitEntity unitEntity, String count) {
            String oldCount = useTypeModel.getCount(unitEntity.getProductID());
            useTypeModel.setCount(unitEntity.getProductID(), count);
            if(!mListener.isHadEnoughTotalCount(mUnitList, stock_status_key, getPidAndTotalUseCountMap(stock_status_key))){
                useTypeModel.setCount(unitEntity.getProductID(), oldCount);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1225));
                return false;
            }
            return true;
        }

        /**
         * Removes the child with this key from the status root, keeps the popup's set in step when
         * one is given, and redraws. Removing the last use type leaves the status root with none.
         */
        private void onDeleteUseTypeClick(NLevelRecyclerTreeView.NLevelTreeNode stockStatusNode, String useTypeKey, @Nullable Set<String> checkedUseTypeKeys) {
            stockStatusNode.removeChild(useTypeKey);
            if(checkedUseTypeKeys!=null) {
                checkedUseTypeKeys.remove(useTypeKey);
            }
            refresh();
        }
    }
}
