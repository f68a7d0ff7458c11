/*
 * Hosts this work template's two customer tabs, the all-customers fragment and the visited
 * fragment, inside the today-visit manager. The template is parsed from the launching Intent and
 * cached; onCreate uses it for the title, relabels the two tab buttons and wires the add and QR
 * buttons. The base class's layout and title handling are overridden so this screen keeps its own
 * layout and the template name.
 */
package net.fentalio.vsfa.v031v.worktemplate.type08;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromRouteVisitActivity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;

/**
 * 工作模版 {@code "WorkType08"} 的拜访主界面，包含“全部”和“已拜访”两个 Tab。
 */
public class WorkType08MainVisitActivity extends TodayVisitManagerActivity {

    // 从 Intent 中解析出的工作模板配置
    private MS137_WorkTemplateEntity mMS137_WorkTemplateEntity;


    @NonNull
    public MS137_WorkTemplateEntity getMS137_WorkTemplateEntity() {
        // Parsed once from the Intent extra; if the extra is missing or does not parse, a
        // RuntimeException is thrown, so the @NonNull result holds and onCreate fails at once.
        if (mMS137_WorkTemplateEntity == null) {
            mMS137_WorkTemplateEntity = JsonUtils.fromJson(this.getIntent().getStringExtra("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
        }
        if (mMS137_WorkTemplateEntity == null) {
            throw new RuntimeException("理论上此模块必须从多入口配置打开,可是现在却拿不到MS137WorkTemplate表配置");
        }
        return mMS137_WorkTemplateEntity;
    }

    @Override
    protected ArrayList<Class<?>> getStepFragmentClasses() {
        // Built on the first call and reused; the list order, All before Visited, is the order in
        // which the base receives the fragment classes.
        if (mStepFragmentClasses == null) {
            mStepFragmentClasses = new ArrayList<>();
            mStepFragmentClasses.add(CustomerListFragment_All.class);
            mStepFragmentClasses.add(CustomerListFragment_Visited.class);
        }
        return mStepFragmentClasses;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the listener leaves the title as plain text showing the template name.
        txvTitle.setOnClickListener(null);
        txvTitle.setText(getMS137_WorkTemplateEntity().getWorkTemplateName());
        btnPlanned.setText(TextUtils.getString(R.string.label_All));
        btnUnPlanned.setText(TextUtils.getString(R.string.s1273));

        getImageButton(R.id.imgBtnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CustomerListNearbyFromRouteVisitActivity.class);
                // Every extra of this screen, the template JSON included, is copied so the
                // nearby-customer screen works with the same template.
                intent.putExtras(WorkType08MainVisitActivity.this.getIntent());
                startActivity(intent);
            }
        });

        getImageButton(R.id.imgBtnQr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebActivity.class);
                // The web screen opens the visit QR URL with an empty title and all three display
                // flags off.
                intent.putExtra("url", QRCode.getURL4MyInfoFromVisit());
                intent.putExtra("title", "");
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", false);
                intent.putExtra("是否使用横屏显示", false);
                startActivity(intent);
            }
        });
        MenuPermissionConfig.isCheXiaoNotChuCheOrDataNotDownloaded(this, true);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The requested layout ID is ignored; this screen always uses its own layout.
        super.setContentView(R.layout.today_visit4_work_type08);
    }

    @Override
    protected void refreshTitle() {}
}
