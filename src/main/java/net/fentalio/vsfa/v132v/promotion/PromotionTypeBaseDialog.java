/*
 * Abstract full-screen dialog for editing one sales promotion: it shows a header with the
 * promotion's type, name and dates, up to two tree lists backed by adapters created on first
 * request, and cancel, save and delete actions. Subclasses supply the group titles and tips, and
 * build the result in onSaveAndCheckIsHadError. onSaveClick passes a non-null result to the save
 * listener together with the stock presentation, while delete passes null. onCreate runs initData
 * and then initView. initView sets up the empty area before group 1 so that the empty area's
 * measured height can feed group 1's height limit. Deleting an existing model checks stock for
 * every product before any count is changed.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.BaseFullScreenDialog;
import net.fentalio.framework.Runnable2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public abstract class PromotionTypeBaseDialog extends BaseFullScreenDialog {
    protected static final String TAG = "PromotionTypeBaseDialog";

    /**
     * Promotion whose type, name, dates and product list fill the header and drive delete.
     */
    protected final MS531_SalesPromotionEntity mMs531Entity;
    /**
     * Previously saved selection, or null when there is none; its map from SKU plus status to
     * product-id counts is what delete gives back to stock.
     */
    @Nullable
    protected final PromotionNeedSaveDataModel mOldModel;
    /**
     * Receives the saved model, or null on delete, together with mStockOperationPresentation.
     */
    protected final Runnable2<PromotionNeedSaveDataModel, StockOperationPresentation_MPU> mOnSaveListener;
    @Nullable
    protected final StockOperationPresentation_MPU mStockOperationPresentation;
    /**
     * Stays -1 until the empty area is measured; a measured 0 means there is no spare room, so the
     * empty area is hidden.
     */
    protected int mDefaultEmptyHeight = -1;
    /**
     * Scroll range of group 1 at its first measured non-zero layout; it is the baseline for the
     * list's height cap.
     */
    protected int mDefaultListViewHeight;

    protected View mEmptyView;
    protected PromotionTypeBaseAdapter mAdapter1;
    protected PromotionTypeBaseAdapter mAdapter2;

    /**
     * Origin tags for onSaveClick; only an empty-area save deletes on a null result and shows a
     * toast.
     */
    public static final String FROM_ON_EMPTY_CLICK = "Empty";
    public static final String FROM_ON_BUTTON_CLICK = "Button";


    /**
     * The dialog can be cancelled by back and by a touch outside; all promotion and stock
     * references are fixed here.
     */
    public PromotionTypeBaseDialog(@NonNull Context context,
                                   @NonNull MS531_SalesPromotionEntity ms531Entity,
                                   @Nullable PromotionNeedSaveDataModel oldModel,
                                   @NonNull Runnable2<PromotionNeedSaveDataModel, StockOperationPresentation_MPU> onSaveListener,
                                   @Nullable StockOperationPresentation_MPU stockOperationPresentation) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        mMs531Entity = ms531Entity;
        mOldModel = oldModel;
        mOnSaveListener = onSaveListener;
        mStockOperationPresentation = stockOperationPresentation;
    }

    /**
     * Creates the adapter on first call and returns the same instance afterwards, bound to this
     * dialog.
     */
    public PromotionTypeBaseAdapter getAdapter1() {
        if (mAdapter1 == null) {
            mAdapter1 = new PromotionTypeBaseAdapter(this);
        }
        return mAdapter1;
    }

    public PromotionTypeBaseAdapter getAdapter2() {
        if (mAdapter2 == null) {
            mAdapter2 = new PromotionTypeBaseAdapter(this);
        }
        return mAdapter2;
    }

    public MS531_SalesPromotionEntity getMs531Entity() {
        return mMs531Entity;
    }

    /**
     * The order matters: the empty view must be found and measured before group 1's layout
     * listener reads mEmptyView and mDefaultEmptyHeight.
     */
    protected void initView() {
        setContentView(R.layout.promotion_dialog);
        initView_EmptyView();
        initView_PromotionInfo();
        initView_Group1();
        initView_Group2();
        initView_ActionBar();
    }

    protected void initView_ActionBar() {
        getView(R.id.btnCancel).setOnClickListener(v -> PromotionTypeBaseDialog.this.cancel());
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick(FROM_ON_BUTTON_CLICK));
    }

    /**
     * A click on the empty area follows a configured action: one value cancels, another saves with
     * FROM_ON_EMPTY_CLICK, and the third or any unknown value does nothing.
     */
    protected void initView_EmptyView() {
        mEmptyView = findViewById(android.R.id.empty);
        mEmptyView.setOnClickListener(v->{
            switch(CM01_LesseeCM.isEnableSelectProductAndEditNow_getActionOnTouchOutside()){
                case "自动取消":
                    cancel();
                    break;
                case "自动保存":
                    onSaveClick(FROM_ON_EMPTY_CLICK);
                    break;
                case "啥都不做":
                default:
                    break;
            }
        });
        // Once the empty area has a size, its height is recorded; if it is 0, the empty area is
        // hidden and the list gets height 0 with weight 1, so it fills the remaining space.
        ViewUtils.runOnSizeReady(mEmptyView, ()->{
            LogEx.d(TAG,"onLayoutChange","mDefaultEmptyHeight=",mDefaultEmptyHeight=mEmptyView.getHeight());
            if(mDefaultEmptyHeight == 0 && mEmptyView.getVisibility() != View.GONE){
                mEmptyView.setVisibility(View.GONE);
                getView(android.R.id.list).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            }
            return null;
        });
    }

    /**
     * Title and tips for the first group; when both are blank, the group's header row is hidden.
     */
    protected abstract CharSequence initView_Group1_getGroupName();
    protected abstract CharSequence initView_Group1_getGroupTips();

    /**
     * Group 2 has no title or tips unless a subclass overrides these; the labels are still made
     * visible with null text.
     */
    protected CharSequence initView_Group2_getGroupName() {
        return null;
    }
    protected CharSequence initView_Group2_getGroupTips() {
        return null;
    }

    protected void initView_Group1() {
        getTextView(R.id.group_title).setText(initView_Group1_getGroupName());
        getTextView(R.id.txvTips).setText(initView_Group1_getGroupTips());
        // The header row is hidden only when both the title and the tips are empty or whitespace.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.group_title))&&TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvTips))){
            ((View)getTextView(R.id.group_title).getParent()).setVisibility(View.GONE);
        }

        //noinspection ConstantConditions
        NLevelRecyclerTreeView listView = getView(android.R.id.list);
        listView.setOnTreeNodeClickListener((treeNodeView, node) -> true);

        listView.setAdapter(initView_Group1_getAdapter());

        //noinspection ConstantConditions
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            // Last seen scroll range; starting at 0 means a content height of 0 is never treated
            // as a change.
            private int mLastHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The scroll range is the total content height, not the view's current height, so
                // it tracks how much the list would need.
                int currentHeight = listView.computeVerticalScrollRange();
                if(mLastHeight!=currentHeight) {
                    mLastHeight = currentHeight;
                    // The first non-zero content height becomes the baseline and causes no resize.
                    if(mDefaultListViewHeight == 0){
                        mDefaultListViewHeight = currentHeight;
                        return;
                    }
                    LogEx.d(TAG,"onLayoutChange","mDefaultEmptyHeight=",mDefaultEmptyHeight,"mDefaultListViewHeight=",mDefaultListViewHeight,"currentHeight=",currentHeight);
                    // The cap is the empty-area height plus the baseline; for example, 300 + 500
                    // gives 800. Content of 1000 fixes the list at 800 so it scrolls, while
                    // content of 600 leaves it at wrap_content.
                    final int maxListViewHeight = mDefaultEmptyHeight + mDefaultListViewHeight;
                    // The layout params are changed in a posted task rather than inside the layout
                    // callback that is currently running.
                    listView.postDelayed(() -> {
                        // With no empty-area room, the empty view is hidden and the list is set to
                        // fill by weight, instead of being capped; this happens only once.
                        if(mDefaultEmptyHeight == 0){
                            if(mEmptyView.getVisibility() == View.GONE){
                                return;
                            }
                            mEmptyView.setVisibility(View.GONE);
                            getView(android.R.id.list).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
                            return;
                        }
                        if (currentHeight >= maxListViewHeight) {
                            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxListViewHeight));
                        } else {
                            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }, 0);
                }
            }
        });

    }

    protected PromotionTypeBaseAdapter initView_Group1_getAdapter() {
        return getAdapter1();
    }

    /**
     * Group 2's header, tips, list and the sibling views that ViewUtils.getSiblingView returns at
     * offset -1 for the header row and for the list are all made visible.
     */
    protected void initView_Group2() {
        View sibling = ViewUtils.getSiblingView((View) getTextView(R.id.txvLabel).getParent(), -1);
        if (sibling != null) {
            sibling.setVisibility(View.VISIBLE);
        }
        getTextView(R.id.txvLabel).setText(initView_Group2_getGroupName());
        getTextView(R.id.txvLabel).setVisibility(View.VISIBLE);
        getTextView(R.id.txvTips2).setText(initView_Group2_getGroupTips());
        getTextView(R.id.txvTips2).setVisibility(View.VISIBLE);
        //noinspection ConstantConditions
        NLevelRecyclerTreeView view = getView(R.id.listView);
        view.setVisibility(View.VISIBLE);
        view.setOnTreeNodeClickListener((treeNodeView, node) -> true);
        view.setAdapter(initView_Group2_getAdapter());
        sibling = ViewUtils.getSiblingView(view, -1);
        if (sibling != null) {
            sibling.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The return type is the general tree-node adapter, so subclasses can supply a different
     * adapter for group 2.
     */
    protected NLevelRecyclerTreeView.NLevelTreeNodeAdapter initView_Group2_getAdapter() {
        return getAdapter2();
    }

    /**
     * The type label's background drawable level is chosen by promotion type: "01" gives 1, "02"
     * gives 3, "03" gives 4, and any other code gives 2.
     */
    protected void initView_PromotionInfo() {
        getTextView(R.id.txvType).setText(getMs531Entity().getPromotionTypeName());
        switch (getMs531Entity().getPromotionType()) {
            case PromotionType.PROMOTION_type_01_满赠:
                getTextView(R.id.txvType).getBackground().setLevel(1);
                break;
            case PromotionType.PROMOTION_type_02_满减:
                getTextView(R.id.txvType).getBackground().setLevel(3);
                break;
            case PromotionType.PROMOTION_type_03_限时特价:
                getTextView(R.id.txvType).getBackground().setLevel(4);
                break;
            default:
                getTextView(R.id.txvType).getBackground().setLevel(2);
                break;
        }
        getTextView(R.id.txvName).setText(getMs531Entity().getActivityName());
        getView(R.id.ivDelete).setOnClickListener(v -> onDeleteClick());
        // Start and end dates are cut to at most their first 10 characters by substringSafely and
        // then formatted into the z1076 string.
        getTextView(R.id.txvTime).setText(String.format(TextUtils.getString(R.string.z1076)
                , TextUtils.substringSafely(getMs531Entity().getStartDate(), 10)
                , TextUtils.substringSafely(getMs531Entity().getEndDate(), 10)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before initView so that subclasses can prepare what the texts and adapters
        // read.
        initData();
        initView();
        LogEx.d(TAG,"onCreate",initView_Group1_getGroupName(),initView_Group2_getGroupName());
    }

    protected void initData(){

    }

    /**
     * Without a listener nothing happens; with no old model, stock is left alone and the listener
     * is still told that the promotion was removed.
     */
    protected void onDelete() {
        if (mOnSaveListener == null) {
            return;
        }
        if (mOldModel != null) {//先检查后修改,否则下面无法还原
            // First pass, check only: for each product, statuses "01" and "03" are checked, and
            // any shortage shows a message and returns before any count has changed.
            for (TS328_SalesPromotion_ProductDetailEntity productSku : getMs531Entity().getProductList()) {
                if (!onDelete_resetStockCount(productSku.getSKU(), "01"
                        , true)
                        || !onDelete_resetStockCount(productSku.getSKU(), "03"
                        , true)
                ) {
                    LogEx.d(TAG, "无法删除,库存不足!", productSku.getSKUName());
                    MessageUtils.showOkMessageBox(getContext(), TextUtils.getString(R.string.h1068)
                            , productSku.getSKUName() + ":库存不足!");
                    return;
                }
            }

            // Second pass applies the changes; the first pass succeeded, so a failure here is
            // thrown as an exception.
            for (TS328_SalesPromotion_ProductDetailEntity productSku : getMs531Entity().getProductList()) {
                if (!onDelete_resetStockCount(productSku.getSKU(), "01"
                        , false)
                        || !onDelete_resetStockCount(productSku.getSKU(), "03"
                        , false)
                ) {
                    throw new RuntimeException("理论上已经先检查后修改了,不会出现库存不足的情况才对!");
                }
            }
        }
        // A null model tells the listener that the promotion was removed.
        mOnSaveListener.run(null, mStockOperationPresentation);
    }

    /**
     * Asks for confirmation; the positive button runs onDelete and then dismisses, even when
     * onDelete stopped early on a stock shortage.
     */
    protected void onDeleteClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        PromotionTypeBaseDialog.this.onDelete();
                        PromotionTypeBaseDialog.this.dismiss();
                    }
                })
                .create());
    }

    /**
     * Looks up the counts under SKU + status (for example "A100" + "01" gives "A10001") and passes
     * each product id's count to either isHadEnoughCount or changeUseCount with 0 as the last
     * argument. It returns false at the first failure, and returns true when there is no old
     * model, no stock presentation or no entry.
     */
    private boolean onDelete_resetStockCount(String productSKU, String productStatus, boolean isCheckOnly) {
        if (mOldModel == null || mStockOperationPresentation == null) {
            return true;
        }
        //noinspection ConstantConditions
        Map<String, Integer> map = mOldModel.getSkuStatusAndPidCountMap().get(productSKU + productStatus);
        if (map == null || map.size() <= 0) {
            return true;
        }
        for (Map.Entry<String, Integer> pidCount : map.entrySet()) {
            String productID = pidCount.getKey();
            int count = Utils.obj2int(pidCount.getValue());
            if (isCheckOnly) {
                if (!mStockOperationPresentation.isHadEnoughCount(productSKU, productStatus, productID, count, 0)) {
                    return false;
                }
            } else {
                if (!mStockOperationPresentation.changeUseCount(productSKU, productStatus, productID, count, 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the model to save, or null when the input has an error or nothing can be saved.
     */
    @Nullable
    protected abstract PromotionNeedSaveDataModel onSaveAndCheckIsHadError(String fromButtonOrEmptyLayout) ;

    /**
     * A null result from the save button leaves the dialog open, while a null result from the
     * empty area deletes and closes. A non-null result goes to the listener and the dialog closes,
     * and only an empty-area save shows the saved toast.
     */
    protected void onSaveClick(String fromButtonOrEmptyLayout) {
        PromotionNeedSaveDataModel result = onSaveAndCheckIsHadError(fromButtonOrEmptyLayout);
        if (result == null) {
            if(FROM_ON_EMPTY_CLICK.equals(fromButtonOrEmptyLayout)){
                onDelete();
                dismiss();
            }
            return;
        }

        if (mOnSaveListener != null) {
            mOnSaveListener.run(result, mStockOperationPresentation);
        }
        dismiss();
        if(FROM_ON_EMPTY_CLICK.equals(fromButtonOrEmptyLayout)){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_save_finished));
        }
    }


}
