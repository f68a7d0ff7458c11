/*
 * Shows the screen where the logged-in person applies to exchange coin for cash or for goods, as
 * two ViewPager pages driven by a row of radio-button tabs kept in step both ways. The confirm
 * button picks the fragment of the current page. It refuses with a toast if that exchange type
 * already has an application in status 01 for the person, and otherwise asks that fragment to
 * submit. Leaving through back or the left title button goes through a confirmation dialog. The
 * balance text depends on whether multiple coin types are enabled.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeViewPagerAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinExchangeBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;
import net.fentalio.vsfa.v109v.jmlb.v2.JMLCoinV2HomeActivity;

public class ApplyforExchangeActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mTabGroup;
    private ViewPager mViewPager;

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
        getButton(R.id.btnRight).setText(R.string.label_sure);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 maps to the cash fragment and any other page to the goods fragment; this
                // mapping has to match the page order of ExchangeViewPagerAdapter and the tab
                // labels built below.
                Class<?> fragmentClazz = ApplyforExchangeActivity.this.mViewPager.getCurrentItem() == 0 ? ExchangeCashFragment.class : ExchangeProductFragment.class;
              // 判断用户是否存在流动中的，待兑现，待审核的佣金数据
                // <01:兑现金>
                // <02:兑物品>
                //-- <01:未审核>
                List<MS203_CoinApplyEntity>  spe = 
                new MS203_CoinApplyEntity.MS203_Dao(ApplyforExchangeActivity.this)
                    .getMS203EntityListByArgs(R.string.sql_get_apply_history_list_by_args, VSfaConfig.getLastLoginEntity().getPersonID(), "01","01");
                // Both lists are read on every click, whichever tab is showing; the loop below
                // consults only the one for the current exchange type, and a null list counts as
                // no pending application.
                List<MS203_CoinApplyEntity>  spe2 =
                        new MS203_CoinApplyEntity.MS203_Dao(ApplyforExchangeActivity.this)
                                .getMS203EntityListByArgs(R.string.sql_get_apply_history_list_by_args, VSfaConfig.getLastLoginEntity().getPersonID(), "02","01");
                 // The fragment manager may hold fragments of other classes, so the exact-class
                 // test skips everything but the current page's fragment; a subclass would not
                 // match either.
                 for (Fragment el : getSupportFragmentManager().getFragments()){
                    if (el.getClass() != fragmentClazz){continue;}
                    if(el.getClass() == ExchangeCashFragment.class){
                        // An existing type 01 application blocks a new cash submission and only a
                        // toast is shown; onCommitDate runs only when none is found.
                        if (spe != null && spe.size()>0){
                            ToastEx.show(TextUtils.getString(R.string.p1170));
                        }else {
                            ((ExchangeCashFragment)el).onCommitDate();
                        }
                    }else{
                        // Same rule for goods, using the type 02 list and its own message.
                        if (spe2 != null&&spe2.size()>0){
                            ToastEx.show(TextUtils.getString(R.string.p1169));
                        }else {
                            ((ExchangeProductFragment)el).onCommitDate();
                        }
                    }
                }

            }
        });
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
                // Removing the listener before check() stops onCheckedChanged from calling
                // setCurrentItem again for the page the pager is already on; the listener is then
                // put back.
                mTabGroup.setOnCheckedChangeListener(null);
                mTabGroup.check(position);
                mTabGroup.setOnCheckedChangeListener(ApplyforExchangeActivity.this);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With only two pages, a limit of 2 keeps both fragments created, so the confirm handler
        // can find either one in the fragment manager.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new ExchangeViewPagerAdapter(ApplyforExchangeActivity.this));
        // The page listener above reads mTabGroup, so it has to be assigned before any page change
        // reaches that listener.
        mTabGroup = (RadioGroup) this.findViewById(R.id.radioGroup1);
        mTabGroup.setOnCheckedChangeListener(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0, tabs = Arrays.asList("兑现金", "兑物品").size(); i < tabs; i++) {
            RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.applyfor_exchange_tab_item, mTabGroup, false);
            // Using the loop index as the view id makes checkedId equal the page position, which
            // both onCheckedChanged and onPageSelected depend on; here tab 0 is cash and tab 1 is
            // goods.
            radioButton.setId(i);
            radioButton.setText(Arrays.asList("兑现金", "兑物品").get(i));
            mTabGroup.addView(radioButton, layoutParams);
        }
        // Checking tab 0 fires onCheckedChanged, which moves the pager to page 0.
        mTabGroup.check(0);
        //</editor-fold>
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly: finish() runs only from the positive button, and the
        // negative button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TextUtils.getString(R.string.h1205));
        builder.setMessage(TextUtils.getString(R.string.f1062));
        builder.setPositiveButton(TextUtils.getString(R.string.label_sure), new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApplyforExchangeActivity.this.finish();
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
        mViewPager.setCurrentItem(checkedId, true);
    }

    /**
     * Fixed coin type 01, used for the balance lookup when multiple coin types are enabled.
     */
    public static String getCoinType() {
        return "01";
    }
    /**
     * With multiple coin types enabled, shows the exchange balance for getCoinType(); otherwise
     * shows the single balance from JMLCoinBalanceModel, both formatted through
     * NumberFormatUtils.getPrice.
     */
    public CharSequence getBalanceDisplayText() {
        return JMLCoinV2HomeActivity.isEnableJMLMPMutiCoinType() ? NumberFormatUtils.getPrice(JMLCoinExchangeBalanceModel.getInstance().getBalanceDisplayTextByType(getCoinType())):
                NumberFormatUtils.getPrice(JMLCoinBalanceModel.getInstance().getCoinInfo().getBalance());
    }
}
