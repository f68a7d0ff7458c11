/*
 * Lists award card products for search, showing each product's name with its unit and the name of
 * its card. Filtering matches a keyword against SKUs found in the product table or against the
 * product name through pinyin matching.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class TicketFragmentSearchResultAdapter_MPU extends BaseAdapterEx3<TicketFragmentSearchResultEntity> {
    public TicketFragmentSearchResultAdapter_MPU(@NonNull Context context, @NonNull List<TicketFragmentSearchResultEntity> entities) {
        super(context, R.layout.work_ticked_search_list, entities);
    }

    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull TicketFragmentSearchResultEntity entity) {
        // The unit is appended only when the name does not already contain it. For example, "Cola
        // 500ml" with unit "500ml" is shown as it is, and with unit "box" it becomes "Cola 500ml
        // box".
        if(TextUtils.valueOfNoNull(entity.getProductName()).contains(entity.getProductUnit())){
            holder.getTextView(R.id.tvProductName).setText(TextUtils.valueOfNoNull(entity.getProductName()));
        }else{
            holder.getTextView(R.id.tvProductName).setText(String.format("%s %s", TextUtils.valueOfNoNull(entity.getProductName()), TextUtils.valueOfNoNull(entity.getProductUnit())));
        }
        holder.getTextView(R.id.tvUseType).setText(entity.getCardName());

    }

    @Override
    @Nullable
    protected List<TicketFragmentSearchResultEntity> performFiltering(@NonNull List<TicketFragmentSearchResultEntity> rawData, CharSequence filterValue,Object... notUsed) {
        String keyWord = TextUtils.valueOfNoNull(filterValue);
        // A blank keyword returns the unfiltered list itself.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyWord)) {
            return rawData;
        }
        List<String> ids = ProductSKUEntity.Dao.getMatchedSKUList(keyWord);
        List<TicketFragmentSearchResultEntity> newData = new ArrayList<>();
        for (TicketFragmentSearchResultEntity entity : rawData) {
            // An entry is kept when its SKU is among those matched in the product table, or when
            // its name matches by pinyin.
            if (ids.contains(entity.getSKU())||HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.getProductName()), keyWord, 7)) {
                newData.add(entity);
            }
        }
        return newData;
    }
}
