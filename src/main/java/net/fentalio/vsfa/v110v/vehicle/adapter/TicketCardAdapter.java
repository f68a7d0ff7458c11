/*
 * Expandable list whose groups are award type keys and whose children are award cards; each child
 * view hosts a nested list of that card's AwardCardTypeEntity rows. The rows are looked up in a
 * card-to-rows map that must be set before child views are bound. Each bind creates a new
 * TickeCardInnerListAdapter with this adapter as its listener, so a count change in any row is
 * passed on through updateTicketMoney to the optional UpdateTotalMoenyListener.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.BaseExpandableListAdapterEx4Delivery;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v104v.work.entity.AwardCardTypeEntity;
import net.fentalio.vsfa.v104v.work.entity.MS125_AwardCardEntity;

public class TicketCardAdapter extends BaseExpandableListAdapterEx4Delivery<String, MS125_AwardCardEntity> implements TickeCardInnerListAdapter.UpdateTicketMoneyListener {
    /**
     * Lookups use the card entity as a map key, so they rely on that type's equals and hashCode.
     */
    private Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndTypeEntityListMap;


    public Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> getAwardCardEntityAndTypeEntityListMap() {
        return mAwardCardEntityAndTypeEntityListMap;
    }

    public void setAwardCardEntityAndTypeEntityListMap(Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndTypeEntityListMap) {
        this.mAwardCardEntityAndTypeEntityListMap = mAwardCardEntityAndTypeEntityListMap;
    }


    public TicketCardAdapter(Context mContext, Map<String, List<MS125_AwardCardEntity>> stringListMap) {
        super(mContext, R.layout.work_ticket_expand_list_group_item2, R.layout.work_ticket_expand_list_child_item2, stringListMap);
    }

    @Override
    public void getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup, MS125_AwardCardEntity MS125_AwardCardEntity) {
        // The first child of a group hides both separator lines, so separators appear only between
        // cards.
        if (i1 == 0) {
            view.findViewById(R.id.viewLine).setVisibility(View.GONE);
            view.findViewById(R.id.viewCuttingLine).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.viewLine).setVisibility(View.VISIBLE);
            view.findViewById(R.id.viewCuttingLine).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(MS125_AwardCardEntity.getAwardCardName()));
        // If the map has no entry for this card, the list handed to the inner adapter is null.
        List<AwardCardTypeEntity> entities = mAwardCardEntityAndTypeEntityListMap.get(MS125_AwardCardEntity);
        NestFullListView nestFullListView = (NestFullListView) view.findViewById(R.id.lvTicket);
        // A fresh inner adapter is built on every bind and wired to this adapter, which keeps the
        // chain from row edits to the total listener intact for recycled views.
        TickeCardInnerListAdapter adapter = new TickeCardInnerListAdapter(entities);
        adapter.setOnUpdateTicketMoneyListener(this);
        nestFullListView.setAdapter(adapter);
    }

    @Override
    public void getGroupView(int i, boolean b, View view, ViewGroup viewGroup, String s) {
        TextView txvTicketTypeName = (TextView) view.findViewById(R.id.txvTicketTypeName);
        // The group key matches the award type keys used by the inner rows; any unknown key shows
        // an empty title.
        switch (s) {
            case "01":
                txvTicketTypeName.setText(mContext.getString(R.string.label_Exchange_crash));
                break;
            case "02":
                txvTicketTypeName.setText(mContext.getString(R.string.label_Exchange_product));
                break;
            case "03":
                txvTicketTypeName.setText(mContext.getString(R.string.label_Add_money_for_product));
                break;
            default:
                txvTicketTypeName.setText("");
                break;
        }
        ImageView imgGroupIcon = (ImageView) view.findViewById(R.id.imgGroupIcon);
        // b is the group's expanded state, so an expanded group shows the up arrow.
        if (b) {
            imgGroupIcon.setImageResource(R.drawable.ic_expand_up);
        } else {
            imgGroupIcon.setImageResource(R.drawable.ic_expand_down);
        }
    }


    private UpdateTotalMoenyListener mOnUpdateTotalMoenyListener;

    public void setOnUpdateTotalMoenyListener(UpdateTotalMoenyListener listener) {
        this.mOnUpdateTotalMoenyListener = listener;
    }

    /**
     * 改变卡券明细后，通知更新卡券总金额
     *
     * @param awardCardTypeEntity
     */
    @Override
    public void updateTicketMoney(AwardCardTypeEntity awardCardTypeEntity) {
        // The entity is passed on unchanged; with no listener set, the change is dropped.
        if (null != mOnUpdateTotalMoenyListener) {
            mOnUpdateTotalMoenyListener.updateTotalMoney(awardCardTypeEntity);
        }
    }

    public interface UpdateTotalMoenyListener {
        public void updateTotalMoney(AwardCardTypeEntity awardCardTypeEntity);
    }
}
