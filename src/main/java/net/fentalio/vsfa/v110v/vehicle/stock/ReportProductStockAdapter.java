/*
 * Binds each ReportStockProduct to a list row showing its product name, a colored status tag and
 * counters for the big and small unit. Counter changes are written straight back into the item and
 * trigger a deferred refresh of that row, and a tap on the delete icon is forwarded to the
 * adapter's child-click listener. The status tag also normalizes the item's status name to the
 * label it displays.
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

public class ReportProductStockAdapter extends BaseQuickAdapter<ReportStockProduct, BaseViewHolder> {

    public ReportProductStockAdapter(ArrayList<ReportStockProduct> dataList) {
        super(R.layout.report_product_stock_item, dataList);
    }


    @Override
    protected void convert(BaseViewHolder holder, final ReportStockProduct item) {
        final TextView tvProductStatus = (TextView) holder.getView(R.id.tvProductStatus);
        tvProductStatus.setText(item.getProductStatusName());
        tvProductStatus.setVisibility(View.VISIBLE);
        // Status keys 01 to 04 map to indexes 0 to 3 and any other key leaves -1; for example "03"
        // gives index 2, background level 3 and the 临期 label.
        int stockStatus = -1;
        switch (TextUtils.valueOfNoNull(item.getProductStatusKey())) {
            case "01":
                stockStatus = 0;
                break;
            case "02":
                stockStatus = 1;
                break;
            case "03":
                stockStatus = 2;
                break;
            case "04":
                stockStatus = 3;
                break;
        }

        switch (stockStatus){
            case 0:
                tvProductStatus.getBackground().setLevel(1);
                tvProductStatus.setText("正常");
                break;
            case 1:
                tvProductStatus.getBackground().setLevel(2);
                tvProductStatus.setText("破损");
                break;
            case 2:
                tvProductStatus.getBackground().setLevel(3);
                tvProductStatus.setText("临期");
                break;
            case 3:
                tvProductStatus.getBackground().setLevel(4);
                tvProductStatus.setText("过期");
                break;
            // Unknown keys hide the tag but leave the text that was set from the item's own status
            // name.
            default:
                tvProductStatus.setVisibility(View.GONE);
                break;
        }
        // Writes the shown text back, so a known key overwrites the item's status name with the
        // fixed label while an unknown key keeps its original name.
        item.setProductStatusName(tvProductStatus.getText().toString());


        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(item.getProductNameSmall()));

        holder.addOnClickListener(R.id.ivDelete);
        // The big-unit counter is shown only when the item has a big-unit product ID.
        holder.setVisible(R.id.layoutBigCount, !TextUtils.isEmptyOrOnlyWhiteSpace(item.getProductIDBig()));
        holder.setText(R.id.tvBigUnit, item.getProductUnitNameBig());
        CounterView cvBigCount = (CounterView) holder.getView(R.id.cvBigCount);
        // A new listener is set on every bind, so a recycled row view writes into the item it
        // currently shows rather than into a previously bound one.
        cvBigCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                item.setProductCountBig(String.valueOf(newCount));
                // Both counters find their row through the holder position. specialUpdate skips -1.
                specialUpdate(holder.getAdapterPosition());
            }
        });
        // The stored count is converted with 0 as the fallback.
        cvBigCount.setCount(Utils.obj2int(item.getProductCountBig(),0));

        holder.setText(R.id.tvSmallUnit, item.getProductUnitNameSmall());
        CounterView cvSmallCount = (CounterView) holder.getView(R.id.cvSmallCount);
        cvSmallCount.setOnCountChangeListener(new CounterView.onCountChangeListener() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                item.setProductCountSmall(String.valueOf(newCount));
                specialUpdate(holder.getAdapterPosition());
            }
        });
        cvSmallCount.setCount(Utils.obj2int(item.getProductCountSmall(),0));
    }

    // 通过 Handler 延后刷新指定项
    private void specialUpdate(final int index) {
        if (index == -1) {
            return;
        }
        // Posting runs notifyItemChanged on a later message of the calling thread's Looper, after
        // the current callback and any layout pass in progress have returned; RecyclerView rejects
        // change notifications made while it computes a layout.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(index);
            }
        });
    }
}
