/*
 * Shows the detail of one sales report, identified by the "ID" extra in the launching intent.
 * onCreate turns on the optional date and photo rows according to lessee flags and creates the
 * adapter, then calls refreshOnline. refreshOnline fetches the report and turns its nested status
 * group, use type, lot and unit data into a four-level tree of nodes. It also sums count times
 * price into a total and passes the tree to InnerAdapter. InnerAdapter picks a row layout and a
 * binding method from each node's level, so both switches must stay in step with the levels set
 * while building the tree.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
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
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class SalesReportListDetailActivity extends VSfaBaseActivity {
    public static final String EXTRA_KEY_STR_ID = "ID";
    /**
     * Set in initView_List, which onCreate calls before refreshOnline, so it is normally non-null
     * when the response arrives.
     */
    @Nullable
    private InnerAdapter mAdapter;
    /**
     * Stays null until a response arrives with photos enabled, so a tap on the photo row before
     * that passes null to the viewer.
     */
    private List<ResponseObj.OrderPic> mTakedPhotoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_product_list_detail_activity);
        initView_TitleBar();
        // The date row is shown only when the lessee flag is on; the same flag later decides
        // whether the response's SalesDate is written into txvDate.
        if(CM01_LesseeCM.isEnableSalesReportReportSalesDate()) {
            findViewById(R.id.lineDate).setVisibility(View.VISIBLE);
            getView(R.id.layoutDate).setVisibility(View.VISIBLE);
        }

        if (CM01_LesseeCM.isEnableTakePhoto4SalesReport()) {
            findViewById(R.id.linePhoto).setVisibility(View.VISIBLE);
            getView(R.id.photo_taker).setVisibility(View.VISIBLE);
            // Opens the picture viewer at index 0 of the current photo list, with each OrderPic
            // mapped to its PhotoUrl.
            getView(R.id.photo_taker).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, mTakedPhotoList, 0, pic -> pic.PhotoUrl));
        }
        // Must run before refreshOnline, because the completion callback returns early when
        // mAdapter is still null.
        initView_List();
        refreshOnline();
    }


    private void initView_List()
    {
        NLevelRecyclerTreeView listView = (NLevelRecyclerTreeView) getView(android.R.id.list);
        listView.setAdapter(mAdapter = new InnerAdapter(mContext));
        listView.setOnTreeNodeClickListener(new NLevelRecyclerTreeView.OnTreeNodeClickListener() {
            @Override
            public boolean onTreeNodeClick(NLevelRecyclerTreeView nLevelListView, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
                return true;
            }
        });
    }

    private void initView_TitleBar()
    {
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_SalesReportDetail);
        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    private void refreshOnline(){
        // Requests the report with a fixed Version parameter and the intent's ID, with a progress
        // dialog shown. The callback handles a null response (network failure), a result flagged
        // as an error, and a missing ReportData before it builds any views.
        new AsyncGetInterface<>(mContext, "Sales.ReportSalesVolume.SalesVolumeDetail_v2", new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<ResponseObj>() {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable ResponseObj response) {
                // A null response means the call itself failed, so the screen shows a toast and
                // closes.
                if(response==null) {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    onBackPressed();
                    return;
                }
                // A server-side error keeps the screen open and shows the returned Message in an
                // OK box.
                if(response.isResultHadError()) {
                    LogEx.w("onAsyncGetInterfaceCompleted", response);
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.label_message),response.Message);
                    return;
                }
                // Dereferences Data without a check, which relies on a non-error response always
                // carrying Data.
                ResponseObj.SalesReportEntity reportData = response.Data.ReportData;

                //noinspection ConstantConditions
                if(reportData == null){
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1480));
                    onBackPressed();
                    return;
                }
                if(mAdapter==null)
                    return;

                if (CM01_LesseeCM.isEnableSalesReportReportSalesDate()) {
                    getTextView(R.id.txvDate).setText(response.Data.ReportData.getSalesDate());
                }

                if (CM01_LesseeCM.isEnableTakePhoto4SalesReport()) {
                    // Keeps the list for the photo row's click handler; the count label below
                    // shows 0 when OrderPics is null.
                    mTakedPhotoList = response.Data.ReportData.OrderPics;
                    getTextView(R.id.txvPhotoCount).setText(String.format(TextUtils.getString(R.string.z1002),response.Data.ReportData.OrderPics==null ? 0 : response.Data.ReportData.OrderPics.size()));
                }

                getTextView(R.id.txvCustomerName).setText(reportData.CustomerName);
                getTextView(R.id.txvTime).setText(reportData.ReportDate);
                // Running sum of Count × Price over every unit row, including rows whose Count
                // later hides their price line.
                BigDecimal totalMoeny = BigDecimal.ZERO;
                List<NLevelRecyclerTreeView.NLevelTreeNode> nodeList = new ArrayList<>();
                // A node is added only for entries with a non-empty child list. The check looks
                // only at the direct children, so a status group whose use-type groups all have
                // empty lot lists still gets a level-0 node with no children.
                for (ResponseObj.StatusGroup productItem0 : reportData.getStatusGroups()) {
                    if(productItem0.getUseTypeGroups().isEmpty())
                        continue;
                    NLevelRecyclerTreeView.NLevelTreeNode folderNode = new NLevelRecyclerTreeView.NLevelTreeNode();
                    // The level-0 ID joins name and status key, e.g. "Cola" + "2" gives "Cola2".
                    // Lower levels use only their own key, so their IDs can repeat in different
                    // branches.
                    folderNode.setID(productItem0.ProductName + productItem0.ProductStatusKey);
                    // Every node is created expanded, so the full tree is visible when the list
                    // first renders.
                    folderNode.setIsExpanded(true);
                    folderNode.setLevel(0);
                    folderNode.setName(productItem0.ProductName);
                    folderNode.setTag(productItem0);
                    nodeList.add(folderNode);

                    for (ResponseObj.UseTypeGroup productItem1 : productItem0.getUseTypeGroups()) {
                        if(productItem1.getLotNumberList().isEmpty())
                            continue;
                        NLevelRecyclerTreeView.NLevelTreeNode folderNode1 = new NLevelRecyclerTreeView.NLevelTreeNode();
                        folderNode1.setID(productItem1.UseTypeKey);
                        folderNode1.setIsExpanded(true);
                        folderNode1.setLevel(1);
                        folderNode1.setName(productItem1.UseTypeKey);
                        folderNode1.setTag(productItem1);
                        folderNode.addChild(folderNode1);

                        for (ResponseObj.Lot productItem2 : productItem1.getLotNumberList()) {
                            if(productItem2.getUnitList().isEmpty())
                                continue;
                            NLevelRecyclerTreeView.NLevelTreeNode folderNode2 = new NLevelRecyclerTreeView.NLevelTreeNode();
                            folderNode2.setID(productItem2.LotNumber);
                            folderNode2.setIsExpanded(true);
                            folderNode2.setLevel(2);
                            folderNode2.setName(productItem2.LotNumber);
                            folderNode2.setTag(productItem2);
                            folderNode1.addChild(folderNode2);

                            for (ResponseObj.Unit productItem3 : productItem2.getUnitList()) {
                                NLevelRecyclerTreeView.NLevelTreeNode itemNode2 = new NLevelRecyclerTreeView.NLevelTreeNode();
                                itemNode2.setID(productItem3.UnitName);
                                itemNode2.setIsExpanded(true);
                                itemNode2.setLevel(3);
                                itemNode2.setName(productItem3.UnitName);
                                itemNode2.setTag(productItem3);
                                folderNode2.addChild(itemNode2);

                                // Missing or non-numeric values fall back to 0.0, so such a unit
                                // adds nothing. For example, Count "3" and Price "2.50" add 7.50,
                                // while Count null and Price "5" add 0.
                                totalMoeny=totalMoeny.add(Utils.obj2BigDecimal(productItem3.Count,0.0).multiply(Utils.obj2BigDecimal(productItem3.Price,0.0)));
                            }
                        }
                    }
                }

                // Replaces the adapter's items with the freshly built tree, and refresh redraws
                // it.
                mAdapter.setOriginalItems(nodeList);
                mAdapter.refresh();
                // The total is always computed, but the total row and its divider appear only when
                // the price flag is on.
                getView(R.id.bottomLine).setVisibility(CM01_LesseeCM.isEnableSalesReportPrice()?View.VISIBLE:View.GONE);
                getView(R.id.linearLayoutTongJi).setVisibility(CM01_LesseeCM.isEnableSalesReportPrice()?View.VISIBLE:View.GONE);
                getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalMoeny));
            }
        }, ResponseObj.class)
                .addRequestParams("Version", "200512")
                .addRequestParams("ID", getIntent().getStringExtra(EXTRA_KEY_STR_ID))
                .setIsShowDialog(true)
                .execute();
    }

        /**
         * Maps each tree node to a layout and a bind method by its level (0 status group, 1 use
         * type, 2 lot, 3 unit). Each tag is cast to the class stored at that level in
         * refreshOnline.
         */
        private static class InnerAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
        public InnerAdapter(Context context) {
            super(context);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode, int position) {
            // Levels outside 0–3 are left unbound. refreshOnline never creates them.
            switch (treeNode.getLevel()){
                case 0:
                    convertView_Group(holder, treeNode);
                    break;
                case 1:
                    convertView_Child(holder, treeNode);
                    break;
                case 2:
                    convertView_Lot(holder, treeNode);
                    break;
                case 3:
                    convertView_Unit(holder, treeNode);
                    break;
            }
        }

        private void convertView_Child(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            ResponseObj.UseTypeGroup tag = (ResponseObj.UseTypeGroup)treeNode.getTag();
            // Both the label text and its style come from the use-type key.
            holder.getTextView(R.id.tv_product_status).setText(C042.getUseTypeLongName(tag.UseTypeKey));
            C042.setTextViewStyleByUseTypeKey(mContext, holder.getTextView(R.id.tv_product_status),tag.UseTypeKey);
        }

        private void convertView_Group(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            ResponseObj.StatusGroup tag = (ResponseObj.StatusGroup)treeNode.getTag();
            // Compares by reference: only the node at index 0 of the adapter's expanded list hides
            // its top divider, so the first group has no line above it.
            holder.getView(R.id.topLine).setVisibility(getExpandedNodeList().get(0) == treeNode ? View.GONE : View.VISIBLE);
            holder.getTextView(R.id.tv_product_name).setText(tag.ProductName);
            StockStatusEnum.initTextView(holder.getTextView(R.id.tvProductStatus), tag.ProductStatusKey);
        }

        private void convertView_Lot(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            ResponseObj.Lot tag = (ResponseObj.Lot)treeNode.getTag();
            holder.getTextView(R.id.txvName).setText(TextUtils.valueOfNoNull(tag.LotNumber));
            // The lot row is always created, but its name is shown only in lot mode, so without
            // that flag lot rows appear empty.
            holder.getTextView(R.id.txvName).setVisibility(CM01_LesseeCM.isEnableSalesReportLotMode() ? View.VISIBLE : View.GONE);
        }

        private void convertView_Unit(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            ResponseObj.Unit tag = (ResponseObj.Unit)treeNode.getTag();
            // When Count converts to 0 (including null, the fallback), the whole price/number/unit
            // line is hidden by hiding the parent of tv_big_price. Otherwise all three values are
            // filled in.
            if(Utils.obj2int(tag.Count,0)==0) {
                ((View) holder.getTextView(R.id.tv_big_price).getParent()).setVisibility(View.GONE);
            }else {
                ((View) holder.getTextView(R.id.tv_big_price).getParent()).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.tv_big_price).setText(NumberUtils.getPrice(tag.Price));
                holder.getTextView(R.id.tv_big_number).setText(NumberUtils.getInt(tag.Count));
                holder.getTextView(R.id.tv_big_unit).setText(TextUtils.valueOfNoNull(tag.UnitName));
            }
            // Applied in both branches above, so price columns follow the price flag even on rows
            // whose line is visible.
            int visibility = (CM01_LesseeCM.isEnableSalesReportPrice() ? View.VISIBLE : View.GONE);
            holder.getView(R.id.tv_big_danjia).setVisibility(visibility);
            holder.getView(R.id.tv_big_price).setVisibility(visibility);
            holder.getView(R.id.tv_big_price_unit).setVisibility(visibility);

        }

        @LayoutRes
        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
            switch (treeNode.getLevel()){
                case 0:
                    return R.layout.report_product_list_detail_sku_status_item;
                case 1:
                    return R.layout.report_product_list_detail_usetype_item;
                case 2:
                    return R.layout.report_product_list_detail_lot_item;
                case 3:
                    return R.layout.report_product_list_detail_unit_item;
            }
            // Returned for levels the tree never holds.
            return -1;
        }
    }

    /**
     * Response model whose Data is a ResponseList. The error flag and Message used by the callback
     * come from the base entity.
     */
    public static class ResponseObj extends AsyncBaseEntity<ResponseObj.ResponseList> {

        public static class ResponseList {
            public SalesReportEntity ReportData;
        }

        /**
         * One report: header fields plus the status-group tree and the photo list.
         */
        public static class SalesReportEntity {
            public String ReportDate;
                                        /**门店名称**/
            public String CustomerName;
            public List<StatusGroup> StatusGroups;
            public List<OrderPic> OrderPics;
            public String SalesDate;

            public String getSalesDate() {
                return SalesDate;
            }

            /**
             * Replaces a missing list with an empty one and stores it, so later calls return the
             * same list and the build loop never iterates null.
             */
            @NonNull
            public List<StatusGroup> getStatusGroups() {
                // Same null-to-empty rule as StatusGroup.getUseTypeGroups.
                if(StatusGroups==null)
                    StatusGroups = new ArrayList<>();
                return StatusGroups;
            }
        }

        public static class StatusGroup {
                                        /**商品名称**/
            public String ProductName;
                                        /**库存状态**/
            public String ProductStatusKey;
            /**
             * Read through getUseTypeGroups, which never returns null.
             */
            public List<UseTypeGroup> UseTypeGroups;

            @NonNull
            public List<UseTypeGroup> getUseTypeGroups() {
                // Null becomes a stored empty list, so the emptiness check in refreshOnline skips
                // this group instead of failing.
                if(UseTypeGroups==null)
                    UseTypeGroups = new ArrayList<>();
                return UseTypeGroups;
            }
        }

        public static class UseTypeGroup  {
            /**包材类型key**/
            public String UseTypeKey;
            public List<Lot> LotNumberList;

            @NonNull
            public List<Lot> getLotNumberList() {
                // Same null-to-empty rule. An empty result causes refreshOnline to skip the
                // use-type node.
                if(LotNumberList==null)
                    LotNumberList = new ArrayList<>();
                return LotNumberList;
            }
        }

        public static class Lot  {
            /**批号**/
            public String LotNumber;
            public List<Unit> UnitList;

            @NonNull
            public List<Unit> getUnitList() {
                // Same null-to-empty rule. A lot with no units is skipped when the tree is built.
                if(UnitList==null)
                    UnitList = new ArrayList<>();
                return UnitList;
            }
        }

        /**
         * Leaf row. Price and Count arrive as strings and are converted only when summed or
         * displayed, with 0 as the fallback.
         */
        public static class Unit  {
            /**单位**/
            public String UnitName;
            /**售卖单价**/
            public String Price;
            /**单位对应的售卖数量**/
            public String Count;
        }

        /**
         * Only PhotoUrl is read, by the picture viewer's mapping function.
         */
        public static class OrderPic {
            public String PhotoUrl;
        }
    }
}
