/*
 * Shows one sales report's detail, fetched from "Sales.ReportSalesVolume.SalesVolumeDetail" using
 * the ID that the caller passes under EXTRA_KEY_STR_ID. The reply's customer name and date fill
 * the header. Its StatusGroups become a fully expanded two-level tree: level-0 nodes for product
 * and status, and level-1 children for use types with big- and small-unit counts and prices. A
 * null reply or null ReportData shows a toast and leaves the screen, while a server error shows a
 * dialog and stays. Child row layout and price display depend on the lessee's sales-report-price
 * setting.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SalesReportListDetailActivity extends VSfaBaseActivity {
    @Nullable private InnerAdapter mAdapter;
    /**
     * Key under which the list screen stores the report ID; it is sent as the "ID" request
     * parameter.
     */
    public static final String EXTRA_KEY_STR_ID = "ID";

    private void initView_TitleBar() {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_SalesReportDetail);
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }
    private void initView_List() {
        NLevelRecyclerTreeView list = (NLevelRecyclerTreeView) getView(android.R.id.list);
        list.setAdapter(mAdapter = new InnerAdapter(mContext));
        // The listener returns true and takes no other action on node clicks.
        list.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView parentView, NLevelRecyclerTreeView.NLevelTreeNode nodeEntity) {
                return true;
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_product_list_detail_activity);

        initView_TitleBar();
        // The adapter is created before the fetch starts; the callback still returns silently if
        // it is null.
        initView_List();

        refreshOnline();
    }

    private void refreshOnline() {
        new AsyncGetInterface<>(mContext,
                "Sales.ReportSalesVolume.SalesVolumeDetail",
                new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseObj>() {
                    @Override
                    public void onAsyncGetInterfaceCompleted(@Nullable ResponseObj responseObj) {
                        // Without a reply there is nothing to show, so the screen closes after the
                        // toast.
                        if (responseObj == null) {
                            ToastEx.makeTextAndShowLong("网络异常没有,请稍后重试");
                            onBackPressed();
                            return;
                        }
                        // Same success rule as the list screen: ResultCode 0 and Message "OK" in
                        // any case. The failing reply is also logged as a warning.
                        if (responseObj.ResultCode >= 100 || responseObj.ResultCode != 0 || !"OK".equals(String.valueOf(responseObj.Message).toUpperCase())) {
                            LogEx.w("onAsyncGetInterfaceCompleted", responseObj);
                            MessageUtils.showOkMessageBox(mContext, "信息", responseObj.Message);
                            return;
                        }


                        // A successful reply without ReportData is treated as empty ("the obtained
                        // data is empty") and closes the screen.
                        ResponseObj.SalesReportEntity item = responseObj.Data.ReportData;
                        if (item == null) {
                            ToastEx.makeTextAndShowLong("获取到的数据为空");
                            onBackPressed();
                            return;
                        }

                        if (mAdapter == null) {
                            return;
                        }

                        getTextView(R.id.txvCustomerName).setText(item.CustomerName);
                        getTextView(R.id.txvTime).setText(item.ReportDate);
                        mAdapter.setEntity(item);
                    }
                }, ResponseObj.class)
                .addRequestParams("ID", getIntent().getStringExtra(EXTRA_KEY_STR_ID))
                .setIsShowDialog(true)
                .execute();
    }


    /**
     * Tree adapter that turns StatusGroups into level-0 and level-1 nodes and binds each level to
     * its own layout.
     */
    private static class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {

        public InnerAdapter(Context context) {
            super(context);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode nodeEntity, int position) {
            // Only levels 0 and 1 are bound; nodes at any other level are left unbound.
            switch (nodeEntity.getLevel()) {
                case 0:
                    convertView_Group(holder, nodeEntity);
                    break;
                case 1:
                    convertView_Child(holder, nodeEntity);
                    break;
            }
        }

        private void convertView_Group(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode nodeEntity) {
            ResponseObj.StatusGroup tag = (ResponseObj.StatusGroup) nodeEntity.getTag();
            // The top line is hidden only for the first node in the expanded list (an identity
            // check), so the first group has no separator above it.
            holder.getView(R.id.topLine).setVisibility(getExpandedNodeList().get(0) != nodeEntity ? View.VISIBLE : View.GONE);
            holder.getTextView(R.id.tv_product_name).setText(tag.ProductName);
            holder.getTextView(R.id.tvProductStatus).setText(tag.ProductStatusName);
        }


        private void convertView_Child(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode nodeEntity) {
            ResponseObj.UseTypeGroup tag = (ResponseObj.UseTypeGroup) nodeEntity.getTag();
            // The use-type label and its text style are both derived from UseTypeKey.
            holder.getTextView(R.id.tv_product_status).setText(C042.getUseTypeLongName(tag.UseTypeKey));
            C042.setTextViewStyleByUseTypeKey(mContext,holder.getTextView(R.id.tv_product_status), tag.UseTypeKey);

            // obj2int falls back to 0. The whole row (the parent of tv_big_price) is toggled, and
            // it is set back to VISIBLE because a holder may have been hidden for an earlier node.
            if (Utils.obj2int(tag.BigCount, 0) == 0) {//没有大number就不显示行
                ((View) holder.getTextView(R.id.tv_big_price).getParent()).setVisibility(View.GONE);
            } else {
                ((View) holder.getTextView(R.id.tv_big_price).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_big_price).setText(NumberUtils.getPrice(tag.BigPrice));
                holder.getTextView(R.id.tv_big_number).setText(NumberUtils.getInt(tag.BigCount));
                holder.getTextView(R.id.tv_big_unit).setText(TextUtils.valueOfNoNull(tag.BigUnit));
            }

            // Same rule for the small unit: a count of 0 hides the price, number and unit row
            // together.
            if (Utils.obj2int(tag.SmallCount, 0) == 0) {//没有小number就不显示行
                ((View) holder.getTextView(R.id.tv_price).getParent()).setVisibility(View.GONE);
            } else {
                ((View) holder.getTextView(R.id.tv_price).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_price).setText(NumberUtils.getPrice(tag.SmallPrice));
                holder.getTextView(R.id.tv_number).setText(NumberUtils.getInt(tag.SmallCount));
                holder.getTextView(R.id.tv_unit).setText(TextUtils.valueOfNoNull(tag.SmallUnit));
            }

            // The bottom line shows only on the last child of its parent group, compared by
            // identity. Example: with three children, only the third one shows it.
            holder.getView(R.id.bottomLine).setVisibility(nodeEntity.getParentNode().getChilds().get(nodeEntity.getParentNode().getChilds().size() - 1) != nodeEntity ? View.GONE : View.VISIBLE);
        }

        /**
         * Level 0 uses the group layout. Level 1 uses the priced child layout when the lessee
         * setting enables sales report prices. Any other level returns -1.
         */
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
            switch (node.getLevel()) {
                case 0:
                    return R.layout.report_product_list_detail_group_item;
                case 1:
                    return CM01_LesseeCM.isEnableSalesReportPrice() ? R.layout.report_product_list_detail_child_item_had_price : R.layout.report_product_list_detail_child_item;
            }
            return -1;
        }


        /**
         * Only group nodes go into the item list, and children are attached under them with
         * addChild. All nodes start expanded. The group ID concatenates product and status names,
         * e.g. "Cola" + "Normal" gives "ColaNormal"; the child ID is UseTypeKey.
         */
        public void setEntity(ResponseObj.SalesReportEntity item) {
            List<NLevelRecyclerTreeView.NLevelTreeNode> items = new ArrayList<>();
            for (ResponseObj.StatusGroup statusGroup : item.StatusGroups) {
                NLevelRecyclerTreeView.NLevelTreeNode group = new NLevelRecyclerTreeView.NLevelTreeNode();
                group.setID(statusGroup.ProductName + statusGroup.ProductStatusName);
                group.setIsExpanded(true);
                group.setLevel(0);
                group.setName(statusGroup.ProductName);
                group.setTag(statusGroup);
                items.add(group);

                for (ResponseObj.UseTypeGroup useTypeGroup : statusGroup.UseTypeGroups) {
                    NLevelRecyclerTreeView.NLevelTreeNode child = new NLevelRecyclerTreeView.NLevelTreeNode();
                    child.setID(useTypeGroup.UseTypeKey);
                    child.setIsExpanded(true);
                    child.setLevel(1);
                    child.setName(useTypeGroup.UseTypeKey);
                    child.setTag(useTypeGroup);
                    group.addChild(child);
                }
            }
            // Sets the new nodes as the source, then refreshes the view.
            super.setOriginalItems(items);
            this.refresh();
        }

    }


    /**
     * Unlike the list screen's reply, Data here carries a single ReportData entity with nested
     * groups.
     */
    public static class ResponseObj extends AsyncBaseEntity<ResponseObj.ResponseList> {

        public static class SalesReportEntity {
            public String ReportDate;//列表记录-记录时间
            public String CustomerName;//列表记录-客户名称

            /**
             * Each entry becomes one level-0 group node in setEntity.
             */
            public List<ResponseObj.StatusGroup> StatusGroups;

        }
        public static class StatusGroup {
            public String ProductName;//产品名称
            public String ProductStatusName;
            public List<ResponseObj.UseTypeGroup> UseTypeGroups;
        }

        public static class UseTypeGroup {
            public String UseTypeKey;
            /**
             * Unit labels are shown through valueOfNoNull next to their counts.
             */
            public String BigUnit;
            public String SmallUnit;

            public String SmallCount;//列表单品-小箱数量
            public String BigCount;//列表单品-大箱数量
            /**
             * Prices stay strings and are formatted by NumberUtils.getPrice when a row is bound.
             */
            public String SmallPrice;
            public String BigPrice;
        }

        public static class ResponseList {
            public SalesReportEntity ReportData;
        }
    }
}
