/*
 * Binds each product row in a sales-report list: a status badge, the product name, a delete button
 * and two counters for the large and small unit counts. Each badge is chosen from the status key.
 * When a counter changes, the new count is written back into that row's ReportStockProduct as a
 * string. The adapter then schedules a deferred notifyItemChanged for the row, so convert runs
 * again and re-reads the model.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.CounterView;

/**
 * 销售上报--检查是否正常装车--货品分类适配器
 */
public class ReportProductAdapter extends BaseQuickAdapter<ReportStockProduct, BaseViewHolder> {
    public ReportProductAdapter(ArrayList<ReportStockProduct> data) {
        super(R.layout.report_product_item, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final ReportStockProduct item) {
        TextView tvProductStatus = helper.getView(R.id.tvProductStatus);
        tvProductStatus.setText(item.getProductStatusName());
        tvProductStatus.setVisibility(View.VISIBLE);
        // Keys 01 to 04 each pick a background drawable level and a fixed label. Any other key,
        // including null (passed through valueOfNoNull), hides the badge but leaves the
        // server-supplied name in the TextView.
        switch (TextUtils.valueOfNoNull(item.getProductStatusKey())) {
            case "01":
                tvProductStatus.getBackground().setLevel(1);
                tvProductStatus.setText("正常");
                break;
            case "02":
                tvProductStatus.getBackground().setLevel(2);
                tvProductStatus.setText("破损");
                break;
            case "03":
                tvProductStatus.getBackground().setLevel(3);
                tvProductStatus.setText("临期");
                break;
            case "04":
                tvProductStatus.getBackground().setLevel(4);
                tvProductStatus.setText("过期");
                break;
            default:
                tvProductStatus.setVisibility(View.GONE);
                break;
        }
        item.setProductStatusName(tvProductStatus.getText().toString());
        helper.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getProductNameSmall()));
        helper.addOnClickListener(R.id.ivDelete);

        //商品大单位----------------------------------------------------------------------------
        helper.setVisible(R.id.layoutBigCount, !TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductIDBig()));
        helper.setText(R.id.tvBigUnit, item.getProductUnitNameBig());
        final CounterView cvBigCount = helper.getView(R.id.cvBigCount);
        // The listener captures this bind's item and holder, so a count change updates the model
        // the row currently shows. getAdapterPosition is read when the change happens, not at bind
        // time.
        cvBigCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                item.setProductCountBig(String.valueOf(newCount));
                specialUpdate(helper.getAdapterPosition());
            }
        });
        // The stored count string is converted to an int, with 0 as the fallback value.
        cvBigCount.setCount(Utils.obj2int(item.getProductCountBig(), 0));

        //商品小单位----------------------------------------------------------------------------
        helper.setText(R.id.tvSmallUnit, item.getProductUnitNameSmall());
        final CounterView cvSmallCount = helper.getView(R.id.cvSmallCount);
        cvSmallCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                item.setProductCountSmall(String.valueOf(newCount));
                specialUpdate(helper.getAdapterPosition());
            }
        });
        cvSmallCount.setCount(Utils.obj2int(item.getProductCountSmall(), 0));
    }

    //数量变化后刷新对应的条目
    private void specialUpdate(final int index) {
        // -1 is RecyclerView's NO_POSITION, returned when the holder is no longer bound to an
        // item, for example after removal. It is skipped because there is no row to refresh.
        if (index == -1)
            return;
        //放到下一次消息循环中再刷新
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The index was captured before posting. If items shift before this runs, the row
                // now at that index is refreshed instead.
                notifyItemChanged(index);
            }
        });
    }
}
