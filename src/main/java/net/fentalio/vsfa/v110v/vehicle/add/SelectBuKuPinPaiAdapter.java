/*
 * Renders one selectable row per key/value entry, with the value as the label and, once a count
 * map is set, a count under it. The row whose key equals mSelectedKey gets a white background and
 * green text, and every other row gets the group background and gray text. Both setters only store
 * state, so new counts or a new selection show up the next time convertView runs for a row.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class SelectBuKuPinPaiAdapter extends BaseAdapterEx3<Map.Entry<String, String>> {
  private Map<String,Integer> mProductBelongKeyAndCountMap;
  private String mSelectedKey;

  public SelectBuKuPinPaiAdapter(Context context, @Nullable Set<Map.Entry<String,String>> belongSet) {
    // A null set is passed on as a null item list; otherwise the entries are copied into a list in
    // the set's iteration order.
    super(context, R.layout.order_choose_brand_or_serise_item, belongSet== null? null : new ArrayList<>(belongSet));
  }

  @Override
  public void convertView(@NonNull ViewHolder holder, @NonNull Map.Entry<String, String> item) {
    if(mProductBelongKeyAndCountMap == null){
      holder.getTextView(R.id.txvName).setText(item.getValue());
    }else{
      int count;
      // Row 0 reads the fixed key 全部品类数量 instead of its own key, so the first entry acts as the
      // total row.
      if(holder.position == 0){
        count = Utils.obj2int(mProductBelongKeyAndCountMap.get("全部品类数量"));
      }else{
        count = Utils.obj2int(mProductBelongKeyAndCountMap.get(item.getKey()));
      }
      // A count of zero or below is printed as a plain (0); a positive count such as 5 is printed
      // as a red (5) on a second line through HTML.
      if(count<=0){
        holder.getTextView(R.id.txvName).setText(String.format("%s\n(0)", item.getValue()));
      }else{
        holder.getTextView(R.id.txvName).setText(Html.fromHtml(String.format("%s<br/><font color='red'>(%d)</font>", item.getValue(), count)));
      }
    }
    // While mSelectedKey is null no row matches, because equals(null) is false.
    if(item.getKey().equals(mSelectedKey)){
      holder.convertView.setBackgroundColor(ResourceUtils.getColor(R.color.text_color_white));
      holder.getTextView(R.id.txvName).setTextColor(ResourceUtils.getColor(R.color.status_color_light_green));
    }else{
      holder.convertView.setBackgroundColor(ResourceUtils.getColor(R.color.groups_bg_color));
      holder.getTextView(R.id.txvName).setTextColor(ResourceUtils.getColor(R.color.text_color_drak_more_gray));
    }
  }

  public void setProductBelongKeyAndCountMap(Map<String,Integer> productBelongKeyAndCountMap){
    mProductBelongKeyAndCountMap = productBelongKeyAndCountMap;
  }

  public void setSelectedKey(String selectedKey) {
    mSelectedKey = selectedKey;
  }

}
