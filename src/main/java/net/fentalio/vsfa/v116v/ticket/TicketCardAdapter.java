/*
 * Drives a two-level expandable list of award cards. Each group is an award type key, labelled
 * through MS125_AwardCardEntity.getAwardTypeName, and each child is one MS125 card that shows its
 * own inner list of AwardCardTypeEntity rows. setAwardCardEntityAndTypeEntityListMap must be
 * called before any child is drawn, because getChildView reads that map without a null check.
 * Money changes flow from each inner TicketCardInnerListAdapter to this adapter's
 * updateTicketMoney and on to the single outer listener.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.BaseExpandableListAdapterEx4Delivery;
import net.fentalio.vsfa.v003v.component.NestFullListView;

public class TicketCardAdapter extends BaseExpandableListAdapterEx4Delivery<String, MS125_AwardCardEntity> implements TicketCardInnerListAdapter.UpdateTicketMoneyListener {

    /**
     * 保存库存信息的
     * 格式：key:sku
     * value:view的集合
     */
    private final Map<String, List<TextView>> mSkuAndStockInfoViewMap = new HashMap<>();

    /**
     * Card-to-rows map supplied from outside; getChildView looks each child up in it with the
     * child entity itself as the key.
     */
    private Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndTypeEntityListMap;


    public TicketCardAdapter(Context context,Map<String, List<MS125_AwardCardEntity>> map) {
        super(context, R.layout.work_ticket_expand_list_group_item2, R.layout.work_ticket_expand_list_child_item2, map);
    }


    public Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> getAwardCardEntityAndTypeEntityListMap() {
        return mAwardCardEntityAndTypeEntityListMap;
    }

    public void setAwardCardEntityAndTypeEntityListMap(Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> awardCardEntityAndTypeEntityListMap) {
        mAwardCardEntityAndTypeEntityListMap = awardCardEntityAndTypeEntityListMap;
    }

    @Override
    public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, MS125_AwardCardEntity item) {
        // The first child of a group hides both separator lines and later children show them;
        // bottomLine is hidden for every child.
        if (childPosition == 0) {
            convertView.findViewById(R.id.viewLine).setVisibility(View.GONE);
            convertView.findViewById(R.id.viewCuttingLine).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.viewLine).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.viewCuttingLine).setVisibility(View.VISIBLE);
        }
        convertView.findViewById(R.id.bottomLine).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(item.getAwardCardName()));
        List<AwardCardTypeEntity> awardCardTypeEntityList = mAwardCardEntityAndTypeEntityListMap.get(item);
        NestFullListView lvProduct = (NestFullListView) convertView.findViewById(R.id.lvTicket);
        // A new inner adapter is built each time a child is bound, and every one of them receives
        // the same mSkuAndStockInfoViewMap instance, so all inner adapters share one SKU-to-views
        // map.
        TicketCardInnerListAdapter adapter = new TicketCardInnerListAdapter(awardCardTypeEntityList, mSkuAndStockInfoViewMap);
        adapter.setOnUpdateTicketMoneyListener(this);
        lvProduct.setAdapter(adapter);
    }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, String awardtypeKey) {
        ((TextView) convertView.findViewById(R.id.txvTicketTypeName)).setText(MS125_AwardCardEntity.getAwardTypeName(awardtypeKey));
        ImageView imvIcon = (ImageView) convertView.findViewById(R.id.imgGroupIcon);
        if (isExpanded) {
            imvIcon.setImageResource(R.drawable.ic_expand_up);
        } else {
            imvIcon.setImageResource(R.drawable.ic_expand_down);
        }
    }

    private UpdateTotalMoenyListener mOnUpdateTotalMoenyListener;

    public void setOnUpdateTotalMoenyListener(UpdateTotalMoenyListener onUpdateTotalMoenyListener) {
        mOnUpdateTotalMoenyListener = onUpdateTotalMoenyListener;
    }

    @Override
    public void updateTicketMoney(AwardCardTypeEntity entity) {
        // With no outer listener set, money updates from the inner lists are dropped.
        if (null != mOnUpdateTotalMoenyListener) {
            mOnUpdateTotalMoenyListener.updateTotalMoney(entity);
        }
    }

    public interface UpdateTotalMoenyListener {
        void updateTotalMoney(AwardCardTypeEntity entity);
    }

}
