/*
 * Shows the cash-only coin exchange screen, with the coin type read from the launch arguments. On
 * creation it requests the valid ID card records. If none come back, a dialog that cannot be
 * cancelled lets the user leave or go to the identity list, and both choices close this screen.
 * The confirm button asks each ExchangeCashFragmentNew in the fragment manager to submit, with no
 * pending-application check here. The single tab and page are kept in step as in a two-tab layout,
 * and back goes through a confirmation dialog.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeViewPagerAdapterNew;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinExchangeBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.setting.IdentityVerificationListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.TS115_IdentityVerificationEntity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;

public class ApplyforExchangeActivityNew extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mTabGroup;
    private ViewPager mViewPager;
    /** 要去兑换的佣金类型 */
    public static final String EXTRA_KEY_STR_COIN_TYPE = "CoinType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applyfor_exchange);

        //<editor-fold desc="eventbinding">
        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_exchange_applyforExchange);
        // 没有有效的身份认证记录时，提示去认证或返回
        TS115_IdentityVerificationEntity.DAO.getValidIdCardListAsync(mContext, new Runnable1<List<KeyValueEntity>>() {
            @Override
            public void run(@Nullable List<KeyValueEntity> relations) {
                // A null list is treated like an empty one: both mean no valid record.
                if (relations == null || relations.size() <= 0){
                    // setCancelable(false) keeps back and outside taps from dismissing the dialog,
                    // so the user must pick one of the two buttons.
                    MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext)
                            .setTitle(TextUtils.getString(R.string.j1024))
                            .setMessage(TextUtils.getString(R.string.f1057))
                            .setCancelable(false)
                            .setNegativeButton(TextUtils.getString(R.string.b1013), new OnNoRepeatDialogClickListener() {

                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton(TextUtils.getString(R.string.c1023), new OnNoRepeatDialogClickListener() {

                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // The identity list opens first and this screen then finishes,
                                    // so coming back from verification does not return here.
                                    startActivity(new Intent(mContext, IdentityVerificationListActivity.class));
                                    finish();
                                }
                            })
                            .create());
                }
            }
        });

        getButton(R.id.btnRight).setText(R.string.label_sure);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the two-tab screen, no pending-application lookup happens before
                // submitting, and every ExchangeCashFragmentNew found is called, not only the one
                // on the current page.
                for (Fragment el : getSupportFragmentManager().getFragments()) {
                    if (el.getClass() == ExchangeCashFragmentNew.class) {
                        ((ExchangeCashFragmentNew) el).onCommitDate();
                    }
                }

            }
        });
        // Shown with the coin type from the launch arguments, so the same screen can display
        // different balances.
        getTextView(R.id.jmlcoin_apply_exchangeCash_account_balance).setText(getBalanceDisplayText());
        //</editor-fold>

        //<editor-fold desc="initData">
        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Detaching the listener stops check() from calling setCurrentItem back into the
                // pager; it is reattached right after.
                mTabGroup.setOnCheckedChangeListener(null);
                mTabGroup.check(position);
                mTabGroup.setOnCheckedChangeListener(ApplyforExchangeActivityNew.this);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // There is one page only, so a limit of 1 already keeps it attached.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(new ExchangeViewPagerAdapterNew(ApplyforExchangeActivityNew.this));
        mTabGroup = (RadioGroup) this.findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A single cash tab; adding a label here also needs a matching page in
        // ExchangeViewPagerAdapterNew, since tab ids double as page indices.
        for (int i = 0, tabs = Arrays.asList("兑现金").size(); i < tabs; i++) {
            RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.applyfor_exchange_tab_item, mTabGroup, false);
            // Index as view id, so checkedId equals the page position.
            radioButton.setId(i);
            radioButton.setText(Arrays.asList("兑现金").get(i));
            mTabGroup.addView(radioButton, layoutParams);
        }
        // Checking tab 0 fires onCheckedChanged and moves the pager to page 0.
        mTabGroup.check(0);
        //</editor-fold>
    }

    @Override
    public void onBackPressed() {
        // finish() runs only from the positive button; the negative button just closes the dialog
        // and keeps the screen open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TextUtils.getString(R.string.h1205));
        builder.setMessage(TextUtils.getString(R.string.f1062));
        builder.setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApplyforExchangeActivityNew.this.finish();
            }
        });
        builder.setNegativeButton(TextUtils.getString(R.string.label_cancel), new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the tab's index-based id, so it maps straight to the page position.
        mViewPager.setCurrentItem(checkedId, true);
    }

    /** 获取要兑换的佣金类型参数值 */
    @Nullable
    private String getCoinType() {
        // Bundle.getString gives null when the key is absent, so without the extra the balance
        // lookup receives null.
        return BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_COIN_TYPE);
    }

    /**
     * With multiple coin types enabled, looks up the exchange balance for the passed-in coin type;
     * otherwise uses getBalanceNEW of the single balance, formatted with NumberUtils.getPrice
     * rather than the formatter the two-tab screen uses.
     */
    public CharSequence getBalanceDisplayText() {
        return JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType() ? NumberUtils.getPrice(JMLCoinExchangeBalanceModel.getInstance().getBalanceDisplayTextByType(getCoinType())) :
                NumberUtils.getPrice(JMLCoinBalanceModel.getInstance().getCoinInfo().getBalanceNEW());
    }
}
