/*
 * Hosts a two-page ViewPager for editing a purchase-and-stock-in record and keeps a RadioGroup in
 * step with the current page. When the model is ready, the activity hands its own
 * PurchaseAndStockInEditModel to each page, so all pages read and change one shared model. Saving
 * runs in order: save button, then validation in CheckIsHadError, then a confirmation dialog, then
 * onSave, which sends the model to the server and finishes with RESULT_OK on success. Back
 * navigation always asks for confirmation before finishing.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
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
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddModel;

public class PurchaseAndStockInEditActivity extends VSfaBaseActivity3<PurchaseAndStockInEditModel>
        implements ViewPager.OnPageChangeListener{
    private static final String TAG = "PurchaseAndStockInEditActivity";

    /**
     * Copies every extra from argIntent into a new intent for this activity and launches it for a
     * result, with the result routed to listener through BaseActivity.
     */
    public static void start(BaseActivity baseActivity, Intent argIntent, AvoidOnActivityResultListener listener) {
        Intent intent = new Intent(baseActivity, PurchaseAndStockInEditActivity.class);
        intent.putExtras(argIntent);
        baseActivity.startActivityForResult(intent, listener);
    }

    private ViewPager mViewPager;
    private InnerPageAdapter mViewPageAdapter;
    private RadioGroup mRadioGroup;

    /**
     * Returns true, after showing a message box, when saving must be blocked. A second check of
     * product prices runs only if the first check of the steps and the photo finds nothing.
     */
    protected boolean CheckIsHadError(){
        boolean step1Error = !isTheStepHadFinished(1);
        boolean step2Error = !isTheStepHadFinished(2);
        boolean step3Error = !isTheStepHadFinished(3);
        boolean step4Error = !isTheStepHadFinished(4);
        StringBuilder message = new StringBuilder();
        // curIndex grows only when an error line is added, so numbering has no gaps: if only steps
        // 2 and 4 are missing, the lines read "1.…仓库" and "2.…产品".
        int curIndex = 1;
        message.append(step1Error ? (curIndex++) +".请选择一个供应商\n": "");
        message.append(step2Error ? (curIndex++) +".请选择一个入库仓库\n": "");
        message.append(step3Error ? (curIndex++) +".请选择入库类型或日期\n": "");
        message.append(step4Error ? (curIndex++) +".请添加采购产品\n": "");
        // The photo check applies only when the lessee setting enables photos; a null list and an
        // empty list both count as missing. Its line uses "*" and does not take a number.
        if (CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn() && ((requireDataModel().getTakedPhotoList() == null) || (requireDataModel().getTakedPhotoList().isEmpty()))) {
            message.append("*.请拍摄举证照片" + "\n");
        }
        if (message.length() != 0) {
            MessageUtils.showOkMessageBox(mContext, "无法保存", message);
            return true;
        }

        // For each selected entry, the entry passes if any of the product's units has a count
        // above zero and a price whose Utils.obj2double result, with Double.MIN_VALUE as fallback,
        // is not Double.MIN_VALUE.
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        for (String SKUProductIDAStatus : getDataModel().getSelectedProductSkuAndStatusReadOnlyList()) {
            boolean isZeroPrice = true;
            int packageLevel = Integer.MAX_VALUE;
            String productName = null;
            // The last two characters of the entry are cut off to form the key for getUnitList.
            // The full entry plus the unit's product id forms the key for count and price: for
            // example, "P100A1" with unit "U5" looks up "P100A1U5".
            for (ProductUnitEntity unitEntity : productUnitDao.getUnitList(SKUProductIDAStatus.substring(0, SKUProductIDAStatus.length() - 2))) {
                String SKUProductIDAStatusUPid = SKUProductIDAStatus + unitEntity.getProductID();
                if(getDataModel().getSelectedProductCountBySKUStatusUPid(SKUProductIDAStatusUPid)>0
                        && Utils.obj2double(getDataModel().getSelectedProductPriceBySKUStatusUPid(SKUProductIDAStatusUPid), Double.MIN_VALUE) != Double.MIN_VALUE){
                    isZeroPrice = false;
                    break;
                }
                // Tracks the unit with the lowest package level, so a failing entry is reported by
                // that unit's product name. The break on a valid unit skips this, but no name is
                // needed then.
                if(unitEntity.getPackageLevelAsInt()<packageLevel){
                    packageLevel = unitEntity.getPackageLevelAsInt();
                    productName = unitEntity.getProductName();
                }
            }
            if(isZeroPrice){
                message.append(productName).append("\n");
            }
        }
        // The message is empty at this point unless the product pass added names, because any step
        // error already returned.
        if (message.length() != 0) {
            // Puts a warning drawable on top of the btn3 view; nothing in this file clears it.
            getTextView(R.id.btn3).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_warning,0,0);
            MessageUtils.showOkMessageBox(mContext, "以下产品数量价格不能为空", message);
            return true;
        }

        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add;
    }

    @Override
    public void initDefaultView() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(R.string.label_purchase_stock_in);

        getTextView(R.id.btnRight).setText("保存");
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        mViewPager = findViewById(R.id.viewPager1);
        mViewPager.addOnPageChangeListener(this);

        mViewPager.setAdapter(mViewPageAdapter=new InnerPageAdapter(this));
        // The offscreen limit equals the page count, so every page stays alive. onModelReady and
        // getFragmentInstance rely on all pages being present.
        mViewPager.setOffscreenPageLimit(mViewPageAdapter.getCount());

        mRadioGroup=(RadioGroup) getView(R.id.radioGroup);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio button's tag holds its page index. A tag that is not a number falls
                // back to page 0. onPageSelected finds buttons with
                // findViewWithTag(String.valueOf(i)), so the tags must be string indices.
                mViewPager.setCurrentItem(Utils.obj2int(group.findViewById(checkedId).getTag(),0),true);
            }
        });
    }

    /**
     * Step 1 needs a selected brand (shown as supplier), 2 a warehouse, 3 a non-blank type and
     * date, and 4 at least one product. Any other index returns false.
     */
    private boolean isTheStepHadFinished(int stepIndex){
        switch(stepIndex){
            case 1:
                return getDataModel().getSelectedBrand()!=null;
            case 2:
                return getDataModel().getSelectedWareHouse()!=null;
            case 3:
                return !TextUtils.isEmptyOrOnlyWhiteSpace(getDataModel().getSelectedType()) && !TextUtils.isEmptyOrOnlyWhiteSpace(getDataModel().getSelectedDate());
            case 4:
                return getDataModel().getSelectedProductSkuAndStatusReadOnlyList().size()>0;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this,
                R.string.label_sure_back,
                R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                R.string.label_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void onModelReady() {
        // For each page that extends the base fragment, sets the shared model, runs its
        // onModelReady and hides its waiting view. getFragmentInstance may create a page that is
        // not yet attached; that page is cached for the adapter.
        for (int i = 0; i < mViewPageAdapter.getCount(); i++) {
            VSfaBaseFragment3 fragment = mViewPageAdapter.getFragmentInstance(i);
            if (fragment instanceof PurchaseAndStockInEditBaseFragment) {
                ((PurchaseAndStockInEditBaseFragment) fragment).setDataModel(getDataModel());
                ((PurchaseAndStockInEditBaseFragment) fragment).onModelReady();
                ((PurchaseAndStockInEditBaseFragment) fragment).hideWaitingView();
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Forwards the selection to the page through performPageSelected once the page is visible.
        // It then checks the matching radio button and hides the soft keyboard.
        final VSfaBaseFragment3 fragmentNow = mViewPageAdapter.getFragmentInstance(i);
        if (fragmentNow != null) {
            LogEx.d("页面生命周期监测",TAG , "onPageSelected", "i=", i, "fragmentNow=", fragmentNow);
            if (fragmentNow.isVisible()) {
                fragmentNow.performPageSelected();
            } else {
                // Retry a few times until the fragment becomes visible
                getWindow().getDecorView().postDelayed(new Runnable() {
                    // The first check runs at 100 ms; while the page is still not visible, the
                    // check reposts three more times, at 200, 300 and 400 ms. After that the
                    // selection is dropped for that page.
                    int totalCount = 3;
                    @Override
                    public void run() {
                        if (fragmentNow.isVisible()) {
                            fragmentNow.performPageSelected();
                        } else if (totalCount-- > 0) {
                            getWindow().getDecorView().postDelayed(this, 100);
                        }
                    }
                }, 100);
            }
        }
        ((RadioButton) mRadioGroup.findViewWithTag(String.valueOf(i))).setChecked(true);

        hideSoftKeyboard();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Serves the two edit pages in order. mCache holds a fragment that getFragmentInstance created
     * early, so the pager's later getItem call gets that same instance and does not build a second
     * one.
     */
    private static class InnerPageAdapter extends FragmentStatePagerAdapter{
        private final FragmentActivity mContext;
        private final SparseArray<Fragment> mCache = new SparseArray<Fragment>();
        private final List<Class<? extends PurchaseAndStockInEditBaseFragment>> mSteps;
        public InnerPageAdapter(FragmentActivity context){
            super(context.getSupportFragmentManager());
            mContext = context;

            mSteps = Arrays.<Class<? extends PurchaseAndStockInEditBaseFragment>>asList(
                    PurchaseAndStockInEditAllInOneFragment.class,
                    PurchaseAndStockInEdit4Fragment.class
                    );
        }

        @Override
        public int getCount() {
            return mSteps.size();
        }

        /**
         * Returns null for an index out of range. Otherwise it first searches the activity's
         * FragmentManager for a fragment whose position argument equals i, and only creates and
         * caches a new one if none matches.
         */
        private VSfaBaseFragment3 getFragmentInstance(int i) {
            if (i < 0 ||
                    i >= mSteps.size()) {
                return null;
            }
            List<Fragment> childFragmentList = mContext.getSupportFragmentManager().getFragments();
            for (Fragment fragment : childFragmentList) {
                // This key must match the one written in getItem exactly, or existing pages are
                // never found.
                if (fragment instanceof VSfaBaseFragment3 && BundleHelper.getArgs(fragment).getInt("每一个fragmnt当前位置", -1) == i) {
                    return (VSfaBaseFragment3) fragment;
                }
            }

            return (VSfaBaseFragment3) getItemAndCache(i);
        }

        @Override
        public Fragment getItem(int i) {
            // The cache is a one-time hand-off: the entry is removed when returned, so later calls
            // create fresh instances.
            Fragment fragment = mCache.get(i);
            if (fragment != null) {
                mCache.remove(i);
                return fragment;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("每一个fragmnt当前位置", i);
            // Fragment.instantiate builds the page from its class name, so each step class needs a
            // public no-argument constructor.
            fragment = Fragment.instantiate(mContext, mSteps.get(i).getName(), bundle);

            return fragment;
        }

        private Fragment getItemAndCache(int i) {
            Fragment fragment = mCache.get(i);
            if (fragment == null) {
                mCache.put(i, fragment = getItem(i));
            }
            return fragment;
        }
    }

    /**
     * A failure shows the exception message in an error box and keeps the screen open. Success
     * shows a toast, sets RESULT_OK and finishes, so the caller's listener sees the result.
     */
    protected void onSave(){
        getDataModel().save2server(mContext, null, new AsyncGetInterface4.OnRequestErrorListener() {
            @Override
            public void onRequestError(Exception e) {
                MessageUtils.showErrorMessageBox(mContext, "保存失败", e.getMessage(), false);
            }
        }, new AsyncGetInterface4.OnRequestSuccessListener<PurchaseAndStockInAddModel.SaveResponse>() {
            @Override
            public void onRequestSuccess(PurchaseAndStockInAddModel.SaveResponse response) {
                ToastEx.makeTextAndShowLong("保存成功!");
                PurchaseAndStockInEditActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void onSaveClick() {
        // Blocks saving while the activity is finishing, and runs validation before the
        // confirmation is shown.
        if (isFinishing()) return;
        if (CheckIsHadError()) return;

        // The "no" button has no listener, so it only dismisses the dialog. Only "yes" calls
        // onSave.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage("确认保存？")
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        onSave();
                    }
                }).create().show();
    }
}
