/*
 * Screen for applying to exchange coins, with a cash tab and a goods tab that drive a ViewPager.
 * The RadioGroup and the pager keep each other in step: checking a tab moves the pager, and a page
 * change checks the matching tab with its listener briefly removed. The confirm button picks the
 * fragment class for the current page, queries the person's existing applications of that kind,
 * and calls onCommitDate on the matching fragment only when that list is empty. Back, from the
 * system or the title bar button, asks for confirmation before finishing, since typed input would
 * be lost.
 */
package net.fentalio.vsfa.v109v.jmlb;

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

import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v109v.jmlb.adapter.ExchangeViewPagerAdapter;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinBalanceModel;
import net.fentalio.vsfa.v109v.jmlb.table.MS203_CoinApplyEntity;

/**
 * 申请兑换界面
 */
public class ApplyforExchangeActivity extends VSfaBaseActivity implements RadioGroup.OnCheckedChangeListener{

    private ViewPager mViewPager;
    private RadioGroup mTabGroup;
    @Override
    public void onBackPressed() {
        // Only the positive button finishes the activity; the negative one just closes the dialog
        // and stays on the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示:");
        builder.setMessage("返回后将丢失已输入的数据，您确定要返回?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Tab ids are set to their loop indexes (0 and 1) in onCreate, so the checked id is used
        // directly as the page index.
        mViewPager.setCurrentItem(checkedId, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applyfor_exchange);

        getImageButton(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.jmlcoin_apply_exchange_title);
        getButton(R.id.btnRight).setText(R.string.jmlcoin_apply_exchange_confirm);
        getButton(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is the cash tab and any other page the goods tab; the class chosen here
                // decides which attached fragment receives the commit.
                Class fragmentClass = mViewPager.getCurrentItem() == 0?ExchangeCashFragment.class:ExchangeProductFragment.class;
                MS203_CoinApplyEntity.MS203_Dao dao = new MS203_CoinApplyEntity.MS203_Dao(ApplyforExchangeActivity.this);
                // Both lists come from the same SQL resource and differ only in the middle
                // argument, "01" for cash and "02" for goods; a non-empty list blocks that tab's
                // commit with a toast.
                List<MS203_CoinApplyEntity> exchangeCashList = dao.getMS203EntityListByArgs(R.string.sql_get_apply_history_list_by_args
                        , VSfaApplication.getInstance().getLoginEntity().getPersonID()
                        ,"01", "01");
                List<MS203_CoinApplyEntity> exchangeProductList = dao.getMS203EntityListByArgs(R.string.sql_get_apply_history_list_by_args
                        , VSfaApplication.getInstance().getLoginEntity().getPersonID(),
                        "02", "01");
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment:fragments) {
                    // Fragments of the other tab are skipped; if the manager holds no fragment of
                    // the current class, nothing is committed and no message appears.
                    if(fragment.getClass() != fragmentClass){
                        continue;
                    }
                    if(fragment.getClass() == ExchangeCashFragment.class){
                        if(exchangeCashList !=null &&exchangeCashList.size()>0){
                            ToastEx.show("存在待审核的兑现金订单，不能再进行兑换现金操作");
                            continue;
                        }
                        ((ExchangeCashFragment)fragment).onCommitDate();
                    } else {
                        if(exchangeProductList !=null &&exchangeProductList.size()>0){
                            ToastEx.show("存在待审核的兑物品订单，不能再进行兑换物品操作");
                            continue;
                        }
                        ((ExchangeProductFragment)fragment).onCommitDate();
                    }
                }
            }
        });
        //显示交易积币余额
        getTextView(R.id.jmlcoin_apply_exchangeCash_account_balance).setText(NumberUtils.getPrice(Double.valueOf(JMLCoinBalanceModel.getInstance().getCoinInfo().getBalance())));

        // 初始化内容控件的数据
        this.mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                // The listener is removed around check so that checking the tab does not call
                // onCheckedChanged and move the pager again during a page change.
                ApplyforExchangeActivity.this.mTabGroup.setOnCheckedChangeListener(null);
                ApplyforExchangeActivity.this.mTabGroup.check(position);
                ApplyforExchangeActivity.this.mTabGroup.setOnCheckedChangeListener(ApplyforExchangeActivity.this);
            }
        });
        // Keeps pages up to two positions away from the current one attached instead of destroying
        // them when the user switches tabs.
        this.mViewPager.setOffscreenPageLimit(2);
        this.mViewPager.setAdapter(new ExchangeViewPagerAdapter(this));

        // 初始化Tab控件及Tab子项数据
        mTabGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        // The listener is attached before the tabs are added, so the final check(0) also runs
        // onCheckedChanged and shows page 0.
        mTabGroup.setOnCheckedChangeListener(this);
        LayoutInflater tablayoutInflater = LayoutInflater.from(this);
        RadioGroup.LayoutParams tabLayoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        List<String> titleList = Arrays.asList("兑现金","兑物品");
        for (int i = 0; i < titleList.size(); i++)
        {
            RadioButton tab = (RadioButton) tablayoutInflater.inflate(R.layout.applyfor_exchange_tab_item, mTabGroup, false);
            tab.setId(i);
            tab.setText(titleList.get(i));
            mTabGroup.addView(tab,tabLayoutParams);
        }
        mTabGroup.check(0);
    }
}
