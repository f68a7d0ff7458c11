/*
 * Lists key-value entries in the search row layout, showing each value as HTML and hiding the
 * card-name view. It starts with no data of its own, and filtering keeps the values that contain
 * the keyword or match it by pinyin.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

public class TicketFragmentSearchResultAdapter_MPU_EmptyFirst extends BaseAdapterEx3<KeyValueEntity> {
    public TicketFragmentSearchResultAdapter_MPU_EmptyFirst(@NonNull Context context) {
        super(context, R.layout.work_ticked_search_list);
    }


    @Override
    public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity entity) {
        // The value is parsed as HTML, so any markup in it is rendered rather than shown as text.
        holder.getTextView(R.id.tvProductName).setText(Html.fromHtml(TextUtils.valueOfNoNull(entity.getValue())));
        holder.getTextView(R.id.tvUseType).setVisibility(View.GONE);
    }

    @Override
    @Nullable
    protected List<KeyValueEntity> performFiltering(@NonNull List<KeyValueEntity> rawData, CharSequence filterValue,Object... notUsed) {
        String keyWord = TextUtils.valueOfNoNull(filterValue);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(keyWord)) {
            return rawData;
        }
        List<KeyValueEntity> newData = new ArrayList<>();
        for (KeyValueEntity entity : rawData) {
            // The literal test runs on the raw value and so includes any HTML markup it holds,
            // while the pinyin test sees the same text with null treated by valueOfNoNull.
            if (entity.getValue().contains(keyWord)||HanziToPinyinUtils.matchKeyWord2PinYin(TextUtils.valueOfNoNull(entity.getValue()), keyWord, 7)) {
                newData.add(entity);
            }
        }
        return newData;
    }
}
