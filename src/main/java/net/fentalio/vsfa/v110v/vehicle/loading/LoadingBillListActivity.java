/*
 * Lists pickup bills. It shows or hides the search toolbar as the list scrolls, and opens the
 * detail screen for a tapped bill. The toolbar and the search button share one lazily built search
 * dialog, bound to the list adapter. Tapping a row opens the multi-unit or the plain detail
 * screen, depending on a tenant setting. The row's bill is passed as JSON, along with the current
 * status tag and whether the bill is view-only.
 */
package net.fentalio.vsfa.v110v.vehicle.loading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleLoadingBillEntity;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;

/**
 * 提货单列表
 */
public class LoadingBillListActivity extends AbsBaseLoadingListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnRight.setVisibility(View.GONE);

        //提货单滑动监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int enableScrollNumber) {
                // With auto-hide on, the toolbar hides at the top or when the last row is visible.
                // For example, 20 rows with first 15 and 5 visible gives 15+5=20, so it hides;
                // first 8 shows it.
                if (isAutoHide) {
                    if (firstVisibleItem == 0 || firstVisibleItem + visibleItemCount == enableScrollNumber) {
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    } else {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Right after a search, the next scroll event forces the toolbar visible once
                    // and then clears the flag.
                    if (isHadSearch) {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                        isHadSearch=false;
                    } else {
                        // The end-of-list test also needs the visible count to differ from the
                        // total. For example, 30 rows with first 25 and 5 visible hides the
                        // toolbar, while first 10 shows it.
                        if ((firstVisibleItem + visibleItemCount == enableScrollNumber && visibleItemCount != enableScrollNumber) || firstVisibleItem == 0) {
                            mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                        } else {
                            mToolsBarLayLinear.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        //提货单工具条-查询
        mToolsBarLayLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created once with the list adapter. Later taps reuse it and
                // refresh its data before showing it.
                if (null == mSearchDialog) {
                    mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
                }else {
                    mSearchDialog.refreshData();
                }
                mSearchDialog.show();
            }
        });

        // The search button opens the same shared dialog, with the same create-or-refresh rule.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == mSearchDialog) {
                    mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
                }else {
                    mSearchDialog.refreshData();
                }
                mSearchDialog.show();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final VehicleLoadingBillEntity model = mInnerListAdapter.getItem(position);

        // The tenant's multi-product-units setting decides which detail screen opens.
        Intent intent = new Intent(this,
                CM01_LesseeCM.isEnableMultiProductUnitsMode() ? LoadingBillDetailActivity_MPU.class :LoadingBillDetailActivity.class);

        // The status comes from the tag on txvStatus, which holds the status currently being
        // shown.
        intent.putExtra("提货单状态key",TextUtils.valueOfNoNull(txvStatus.getTag()));
        intent.putExtra("接受外界传递的提货单json对象", VehicleLoadingBillEntity.jsonVehicle2Json(model));
        // Any tag other than "01", null included, makes the detail view-only.
        intent.putExtra("提货单是否只能查看",!"01".equals(txvStatus.getTag())); //状态为 01 显示装车

        // Request code 0. This class adds no result handling of its own.
        startActivityForResult(intent, 0);
   }
}
