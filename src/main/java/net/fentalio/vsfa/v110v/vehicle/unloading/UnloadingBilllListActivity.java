/*
 * Lists unloading plans filtered by a status code and opens the matching detail screen. The code
 * lives in txvStatus's tag: the radio buttons and the status drop-down set it and call
 * invokeInterface, which sends it as the Status parameter with this activity as listener. A row
 * tap opens UnloadingBillDetailActivity_MPU or UnloadingBillDetailActivity, depending on the
 * multi-unit mode flag, and passes the plan as JSON. A scroll listener shows or hides the toolbar,
 * and an adapter observer keeps a shown/total count in the title.
 */
package net.fentalio.vsfa.v110v.vehicle.unloading;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v003v.component.VehicleLoadingBillSearchDialog;

/**
 * <pre>
 *     desc:  卸货单
 * </pre>
 */

public class UnloadingBilllListActivity extends AbsBaseUnLoadingListActivity {

    /**
     * Created on first use by any of three entry points and reused after that, with refreshData
     * called before each later show.
     */
    private VehicleLoadingBillSearchDialog mSearchDialog;
    private static final String VehicleReturnBackUrlAction = "VehicleCall.VSFAData.GetUnloadVehiclePlan";

    /**
     * String.valueOf turns a null tag into the text "null", so a missing status is sent as that
     * text.
     */
    @Override
    public void invokeInterface() {
        new AsyncGetInterface<AbsBaseUnLoadingListActivity.AsyncVehicleReturnResponseChild>(this,
                VehicleReturnBackUrlAction, this, AsyncVehicleReturnResponseChild.class)
                .addRequestParams("Status",String.valueOf(txvStatus.getTag()))
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRight:// 申请卸车
                // 跳转到卸车明细页面
                Intent intent = new Intent(this, CM01_LesseeCM.isEnableMultiProductUnitsMode() ? UnloadingBillDetailActivity_MPU.class : UnloadingBillDetailActivity.class);
                intent.putExtra("是否申请还货操作key", true);
                startActivityForResult(intent, 1);
                break;
            case R.id.btnLeft:
                finish();
                break;
            case R.id.txvStatus:// 状态 下拉框
                DropDownListPopupWindow.show(txvStatus, mStatus,
                        new DropDownListPopupWindow.DropDownListPopupWindowListener() {

                            @Override
                            public void onDropDownItemSelected(View anchorView,
                                                               KeyValueEntity item) {
                                // Clearing isHadSearch lets the scroll listener go back to its
                                // position rules after the reload.
                                isHadSearch = false;
                                ((TextView)anchorView).setText(item.getValue());
                                anchorView.setTag(item.getKey());
                                invokeInterface();
                            }
                        });

                break;
            case R.id.ToolsBarLinearLayout:// 搜索工具条
                // 弹出搜索框
                if (mSearchDialog == null) {
                    mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
                } else {
                    mSearchDialog.refreshData();
                }
                mSearchDialog.show();
                break;
            case R.id.btnSearch:
                if (mSearchDialog == null) {
                    mSearchDialog = new VehicleLoadingBillSearchDialog(mContext, mInnerListAdapter);
                } else {
                    mSearchDialog.refreshData();
                }
                mSearchDialog.show();
                break;
            // Each radio button sets the status code directly: "01" here, "02" and "03" below,
            // then reloads.
            case R.id.rbtn_Ready:// 已申请 完成 作废 的标记
                isHadSearch = false;
                txvStatus.setTag("01");
                invokeInterface();
                break;
            case R.id.rbtn_Already:
                isHadSearch = false;
                txvStatus.setTag("02");
                invokeInterface();
                break;
            case R.id.rbtn_Cancellation:
                isHadSearch = false;
                txvStatus.setTag("03");
                invokeInterface();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With isAutoHide the toolbar shows only mid-list. With 20 rows: first 0 hides it;
                // first 12 with 8 visible gives 12+8 = 20, so it hides; first 5 with 8 visible
                // shows it.
                if (isAutoHide) {
                    if (firstVisibleItem != 0 && firstVisibleItem + visibleItemCount != totalItemCount) {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                    } else {
                        //根据面板是否在最顶部或最底部 隐藏快捷按钮 BottomLayout
                        mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A pending search flag forces the toolbar visible for one scroll callback,
                    // and the flag is then cleared.
                    if (isHadSearch) {
                        mToolsBarLayLinear.setVisibility(View.VISIBLE);
                        isHadSearch = false;
                    } else {
                        // Otherwise the toolbar hides at the top, or at the bottom of a list
                        // longer than the screen. If all rows fit, visible equals total, so only
                        // the firstVisibleItem == 0 test applies.
                        if ((firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount != totalItemCount) || firstVisibleItem == 0) {
                            mToolsBarLayLinear.setVisibility(View.INVISIBLE);
                        } else {
                            mToolsBarLayLinear.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        if (mInnerListAdapter != null) {
            // Registered only when the adapter already exists, so the title count follows every
            // data change.
            mInnerListAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    int totalCount = mInnerListAdapter.getOriginaItems().size();
                    int resultCount = mInnerListAdapter.getCount();
                    // When the shown count equals the full item count the title gets just the
                    // total, for example 20; otherwise it gets shown/total, for example 5/20.
                    if (resultCount == totalCount) {
                        txvTitle.setText(TextUtils.getString(R.string.label_apply_bill_of_uninstall, totalCount));
                    } else {
                        txvTitle.setText(TextUtils.getString(R.string.label_apply_bill_of_uninstall, resultCount + "/" + totalCount));
                    }
                }

                @Override
                public void onInvalidated() {
                    onChanged();
                }
            });
        }
        // This plain title holds until the first adapter change replaces it with counts, and the
        // apply button is hidden on this screen.
        txvTitle.setText(R.string.label_UnloadBill);
        btnRight.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VehicleGiveBackEntity vehicle = mInnerListAdapter.getItem(position);
        Intent intent = new Intent(this, CM01_LesseeCM.isEnableMultiProductUnitsMode() ? UnloadingBillDetailActivity_MPU.class : UnloadingBillDetailActivity.class);
        // The status tag is forwarded, and the second boolean extra is false only for status "01"
        // and true for every other status.
        intent.putExtra("还货单状态key", TextUtils.valueOfNoNull(txvStatus.getTag()));
        if ("01".equals(txvStatus.getTag())){
            intent.putExtra("还货单是否只能查看", false);
        }else {
            intent.putExtra("还货单是否只能查看", true);
        }
        // The row goes under the key that the detail screen's changeName reads; the planless flag
        // is absent, so that screen opens in plan-detail mode.
        intent.putExtra("接受外界传递的卸货json对象", VehicleGiveBackEntity.jsonVehicle2Json(vehicle));
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reloads when the activity gets a new intent, but only while a network is available;
        // offline it keeps the current list and shows a toast.
        super.onNewIntent(intent);
        if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance().getApplicationContext())) {
            ToastEx.makeTextAndShowLong(R.string.sync_no_net_unupload);
            return;
        }
        invokeInterface();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search menu item opens the same shared dialog, created on first use.
        if (item.getItemId() == R.id.menu_search) {
            if (mSearchDialog == null) {
                mSearchDialog = new VehicleLoadingBillSearchDialog(this, mInnerListAdapter);
            } else {
                mSearchDialog.refreshData();
            }
            mSearchDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

}
