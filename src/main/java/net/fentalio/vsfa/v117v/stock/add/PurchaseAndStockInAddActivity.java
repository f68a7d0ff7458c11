/*
 * Hosts the screen for creating or editing a purchase note or a purchase return note as a two-page
 * ViewPager that a bottom RadioGroup keeps in step with. After the data model loads, onModelReady
 * hands that one model to every page fragment, so all pages read and write the same selections.
 * Saving runs CheckIsHadError first, then a confirmation dialog, then the model's save2server.
 * Edit mode, meaning the model has a non-blank purchase note ID, swaps the top Save button for a
 * bottom action bar with save, save-and-audit and cancel actions. initDefaultView must run before
 * onModelReady or onPageSelected, because both use the adapter it creates.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.VSfaBaseFragment3;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

/**
 * 功能说明：采购单和采购退单新增界面Activity
 */
public class PurchaseAndStockInAddActivity extends VSfaBaseActivity3<PurchaseAndStockInAddModel> implements ViewPager.OnPageChangeListener {

    /**
     * Log tag used by onPageSelected.
     */
    private static final String TAG = "PurchaseAndStockInAddActivity";
    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;

    public static final String INTENT_EXTRA_KEY_STR_PURCHASE_NOTE_TYPE_KEY = "PurchaseNoteTypeKey";

    //区分是新增单据还是编辑单据
    public static final String EXTRA_KEY_STR_PURCHASE_NOTE_ID = "PurchaseNoteID";
    /**
     * Created in initDefaultView; onModelReady and onPageSelected look up page fragments through
     * it, so they depend on that method having run.
     */
    private InnerPageAdapter mViewPageAdapter;

    //复制模式标识
    public static final String EXTRA_KEY_BOL_COPY_MODE = "复制模式";

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add;
    }

    @Override
    public void initDefaultView() {
        //顶部
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the top back button through the overridden onBackPressed, so it asks for
                // confirmation too.
                onBackPressed();
            }
        });
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        //中部

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mViewPageAdapter = new InnerPageAdapter(this));
        // The limit equals the page count (two), so every page stays attached once created and the
        // fragment manager can still find it by position.
        mViewPager.setOffscreenPageLimit(mViewPageAdapter.getCount());

        //底部
        mRadioGroup = (RadioGroup) getView(R.id.radioGroup);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio button's tag must be its page index. onPageSelected finds the button
                // with String.valueOf(pos), and an unparseable tag falls back to page 0.
                mViewPager.setCurrentItem(Utils.obj2int(group.findViewById(checkedId).getTag(), 0),
                        true);
            }
        });
    }

    /**
     * Step 1 needs a selected brand ID, step 2 a warehouse ID, step 3 a non-blank note type key
     * and date, and step 4 at least one selected SKU. A null model or any other index counts as
     * unfinished.
     */
    private boolean isTheStepHadFinished(int stepIndex) {
        if (getDataModel() == null) {
            return false;
        }
        switch (stepIndex) {
            case 1:
                return getDataModel().getSelectedBrandId() != null;
            case 2:
                return getDataModel().getSelectedWareHouseId() != null;
            case 3:
                return !TextUtils.isEmptyOrOnlyWhiteSpace(getDataModel().getSelectedPurchaseNoteTypeKey())
                        && !TextUtils.isEmptyOrOnlyWhiteSpace(getDataModel().getSelectedDate());
            case 4:
                return (getDataModel()).getSelectedSkuAndSkuNodeMap().size() > 0;
            default:
                return false;
        }
    }

    /**
     * Validates in two passes and returns true after showing a message box. The first pass covers
     * missing steps and photos, the second covers products whose quantities are all zero. The
     * second pass runs only when the first found nothing.
     */
    protected boolean CheckIsHadError() {
        boolean step1No = !isTheStepHadFinished(1);
        boolean step2No = !isTheStepHadFinished(2);
        boolean step3No = !isTheStepHadFinished(3);
        boolean step4No = !isTheStepHadFinished(4);
        StringBuilder builder = new StringBuilder();
        int stepIndex = 1;
        // Numbers are given only to missing items. For example, if only steps 2 and 4 are missing,
        // the box reads "1.请选择一个入库仓库" then "2.请添加采购产品".
        builder.append(step1No ? (stepIndex++) + ".请选择一个供应商\n" : "");
        builder.append(step2No ? (stepIndex++) + ".请选择一个入库仓库\n" : "");
        builder.append(step3No ? (stepIndex++) + ".请选择入库类型或日期\n" : "");
        // No increment here because no numbered line follows.
        builder.append(step4No ? (stepIndex) + ".请添加采购产品\n" : "");
        // When the lessee setting requires photos, a null or empty photo list adds an unnumbered
        // "*" line.
        if (CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn() && (requireDataModel().getTakedPhotoList() == null || requireDataModel().getTakedPhotoList().isEmpty())) {
            builder.append("*.请拍摄举证照片\n");
        }
        // Stopping here means the quantity loop below always sees a complete selection.
        if (builder.length() != 0) {//有问题
            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1066), builder);
            return true;
        }
        //检查产品的总数量是否大于0
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        for (Map.Entry<String, NLevelRecyclerTreeView.NLevelTreeNode> selectedSkuAndSkuNode : requireDataModel().getSelectedSkuAndSkuNodeMap().entrySet()) {
            String skuID = selectedSkuAndSkuNode.getKey();
            NLevelRecyclerTreeView.NLevelTreeNode skuNode = selectedSkuAndSkuNode.getValue();
            String skuName = productUnitDao.getSKUInfo(skuID).getProductName();
            // The tree runs SKU node to lot nodes to leaf nodes, and each leaf's tag holds its
            // PurchaseAndStockInAddLotModel. Leaves without a tag are skipped.
            for (NLevelRecyclerTreeView.NLevelTreeNode lotNode : skuNode.getChilds()) {
                for (NLevelRecyclerTreeView.NLevelTreeNode leafNode : lotNode.getChilds()) {
                    PurchaseAndStockInAddLotModel lotModel = (PurchaseAndStockInAddLotModel) leafNode.getTag();
                    if (lotModel == null) {
                        continue;
                    }
                    // A leaf is zero only if no unit of the SKU has a positive count. For example,
                    // 0 boxes and 3 pieces is not zero, and a negative count also counts as not
                    // positive.
                    boolean zeroAll = true;
                    for (ProductUnitEntity unit : productUnitDao.getUnitList(skuID)) {
                        if (Utils.obj2BigDecimal(lotModel.getCount(unit.getProductID())).doubleValue() > 0) {
                            zeroAll = false;
                            break;
                        }
                    }
                    if (zeroAll) {//数量为0
                        // Each zero row is listed as "SKU name - lot node name", with " - lot"
                        // appended only when the lot text is non-blank.
                        builder.append(skuName).append(" - ").append(lotNode.getName());
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lotModel.getLot())) {
                            builder.append(" - ").append(lotModel.getLot());
                        }
                        builder.append("\n");
                    }
                }
            }
        }
        // All zero-quantity rows are reported together in one box.
        if (builder.length() != 0) {//有问题
            MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1010), builder);
            return true;
        }
        return false;
    }

    /**
     * Asks before leaving. Confirming finishes without saving and without setting a result, and
     * cancelling only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.label_sure, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Wired only to the edit-mode cancel button. After confirmation it calls auditOnline with "2".
     * Success shows a toast, returns RESULT_OK and closes, while failure shows the error message
     * and stays open.
     */
    private void onDeleteClick() {
        if (isFinishing()) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(TextUtils.getString(R.string.d1000))
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1049))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.c1020), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        requireDataModel().auditOnline(mContext,
                                "2",
                                e -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1012), e.getMessage(), false),
                                response -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1070));
                                    setResult(RESULT_OK);
                                    finish();
                                });
                    }
                })
                .create());
    }

    @Override
    @SuppressLint("WrongThread")
    public void onModelReady() {
        // A non-blank purchase note ID means an existing note is being edited, and that choice
        // drives both the title and the button layout below.
        final boolean isEdit = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(requireDataModel().getPurchaseNoteID());
        String title = isEdit ? "编辑" : "新增";
        // Type key "01" gives the 采购单 title, and any other key, including null, gives 采购退单.
        title += ("01".equals(requireDataModel().getSelectedPurchaseNoteTypeKey()) ? "采购单" : "采购退单");
        getTextView(R.id.txvTitle).setText(title);

        // getFragmentInstance may create and cache a fragment that the pager has not built yet, so
        // the pager later receives this same configured instance.
        for (int i = 0; i < mViewPageAdapter.getCount(); i++) {
            final VSfaBaseFragment3 fragmentNow = mViewPageAdapter.getFragmentInstance(i);
            // Null results and fragments of other types are skipped, so only page fragments get
            // the model.
            if (fragmentNow instanceof PurchaseAndStockInAddBaseFragment) {
                final PurchaseAndStockInAddBaseFragment pagesFragment = (PurchaseAndStockInAddBaseFragment) fragmentNow;
                // The model is set before the fragment's onModelReady so that call can read it.
                pagesFragment.setDataModel(requireDataModel());
                pagesFragment.onModelReady();
                pagesFragment.hideWaitingView();
            }
        }

        //编辑时隐藏顶部保存按钮，显示底部操作栏
        if (isEdit) {
            getView(R.id.btnRight).setVisibility(View.GONE);
            getView(R.id.bottomLine).setVisibility(View.VISIBLE);
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
            // The confirm (save and audit) button appears only if the current role has Approval
            // permission on menu code "CGRK01".
            if (MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("CGRK01", EOperationPermissions.Approval)) {
                getView(R.id.btnConfirm).setVisibility(View.VISIBLE);
                getView(R.id.btnConfirm).setOnClickListener(v -> onSaveAndAuditClick());
            } else {
                getView(R.id.btnConfirm).setVisibility(View.GONE);
            }
            getView(R.id.btnCancel).setOnClickListener(v -> onDeleteClick());
        } else {
            getView(R.id.btnRight).setVisibility(View.VISIBLE);
            getView(R.id.bottomLine).setVisibility(View.GONE);
            getView(R.id.layoutAction).setVisibility(View.GONE);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Tells the selected page it became current, once it is visible.
     */
    @Override
    public void onPageSelected(final int pos) {
        final VSfaBaseFragment3 fragmentNow = mViewPageAdapter.getFragmentInstance(pos);
        if (fragmentNow != null) {
            LogEx.d("页面生命周期监测", TAG, "onPageSelected", "i=", pos, "fragmentNow=", fragmentNow);
            if (fragmentNow.isVisible()) {
                fragmentNow.performPageSelected();
            } else {
                // If the fragment is not visible yet, this retries every 100 ms. totalCount
                // starting at 3 allows four runs in all, about 400 ms, and then gives up silently.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    int totalCount = 3;

                    @Override
                    public void run() {
                        if (fragmentNow.isVisible()) {
                            fragmentNow.performPageSelected();
                        } else {
                            if (totalCount-- > 0) {
                                getWindow().getDecorView().postDelayed(this, 100);
                            }
                        }
                    }
                }, 100);
            }
        }
        // Moves the radio selection to match a swipe, which relies on the string tags described
        // for the radio listener.
        final RadioButton radioButton = (RadioButton) mRadioGroup.findViewWithTag(String.valueOf(pos));
        radioButton.setChecked(true);
        // Hides the keyboard so it does not carry over from the previous page.
        hideSoftKeyboard();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Reachable only in edit mode with Approval permission. After validation and confirmation it
     * saves with flag "1", and success returns RESULT_OK and closes.
     */
    private void onSaveAndAuditClick() {
        if (isFinishing() || CheckIsHadError()) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1037))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        requireDataModel().save2server(mContext,
                                "1",
                                e -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1014), e.getMessage(), false),
                                response -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                                    setResult(RESULT_OK);
                                    finish();
                                });
                    }
                })
                .create());

    }

    /**
     * Used by the top Save button for new notes and by the bottom save button in edit mode. It
     * saves with a null flag, unlike the "1" used by save-and-audit.
     */
    private void onSaveClick() {
        if (isFinishing() || CheckIsHadError()) {
            return;
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        requireDataModel().save2server(mContext,
                                null,
                                e -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1014), e.getMessage(), false),
                                response -> {
                                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_save_success));
                                    setResult(RESULT_OK);
                                    finish();
                                });
                    }
                })
                .create());

    }

    /**
     * Supplies the two pages in order. mCache lets a fragment be created early for onModelReady
     * and then handed to the pager as the same object.
     */
    private static class InnerPageAdapter extends FragmentStatePagerAdapter {
        private final List<Class<? extends PurchaseAndStockInAddBaseFragment>> mSteps;
        private final FragmentActivity mContext;
        /**
         * Holds fragments created by getItemAndCache until the pager asks for them through
         * getItem.
         */
        private final SparseArray<Fragment> mCache = new SparseArray<>();

        public InnerPageAdapter(FragmentActivity context) {
            super(context.getSupportFragmentManager());
            mContext = context;
            mSteps = Arrays.asList(
                    PurchaseAndStockInAddAllInOneFragment.class,
                    PurchaseAndStockInAdd4Fragment.class
            );
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }

        /**
         * Returns null outside 0..count-1. Otherwise it first searches the fragment manager for a
         * VSfaBaseFragment3 whose position argument matches, then falls back to creating and
         * caching a fragment.
         */
        private VSfaBaseFragment3 getFragmentInstance(int position) {
            if (position < 0 || position >= mSteps.size()) {
                return null;
            }
            List<Fragment> fragments = this.mContext.getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof VSfaBaseFragment3) {
                    Bundle args = BundleHelper.getArgs(f);
                    // Fragments without the position argument read -1, so they never match a valid
                    // position.
                    int i = args.getInt("每一个fragmnt当前位置", -1);
                    if (i == position) {
                        return (VSfaBaseFragment3) f;
                    }
                }
            }
            return (VSfaBaseFragment3) getItemAndCache(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A cached fragment is handed out once and then removed, so a later call for the same
            // position builds a new one.
            Fragment fp = mCache.get(position);
            if (fp != null) {
                mCache.remove(position);
            } else {
                Bundle args = new Bundle();
                args.putInt("每一个fragmnt当前位置", position);
                // The position is stored in the arguments so getFragmentInstance can later match
                // the fragment to its page.
                fp = Fragment.instantiate(mContext, mSteps.get(position).getName(), args);
            }
            return fp;
        }

        /**
         * On a cache miss, getItem also misses the cache, so a new fragment is built, stored, and
         * returned on repeated calls until the pager takes it.
         */
        private Fragment getItemAndCache(int position) {
            Fragment fp = mCache.get(position);
            if (fp == null) {
                mCache.put(position, fp = getItem(position));
            }
            return fp;
        }
    }
}
