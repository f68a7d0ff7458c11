/*
 * Binds award cards grouped by award type key into an expandable list; each child row nests an
 * inner product list for one card. When a card offers more products than the lessee's configured
 * show count, only a selected subset is listed, and a more button opens a multi-choice dialog to
 * change it. The per-card selection lives in a caller-owned map keyed by card TID, so it survives
 * rebinds. Deleting or reselecting products first resets the affected entries through
 * restoreEntity, then runs the money-updated callback.
 */
package net.fentalio.vsfa.v116v.ticket;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.BaseExpandableListAdapterEx4Delivery;
import net.fentalio.vsfa.v003v.component.NestFullListView;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class TicketCardAdapter_MPU extends BaseExpandableListAdapterEx4Delivery<String, MS125_AwardCardEntity> {
    /**
     * Handed to every inner adapter this adapter creates, so all child rows share one map.
     */
    private final Map<String, List<TextView>> mSkuAndStockInfoViewMap = new HashMap<>();

    private final Runnable mOnTicketMoneyUpdatedListener;
    /**
     * Owned by the caller and changed here: seeded on first bind of a card, shrunk when a product
     * is deleted, and replaced when the dialog is confirmed.
     */
    private final Map<String, List<String>> mAwardCardIdAndSelectedProductIdListMap;
    /**
     * Looked up with the card entity itself as key, so lookups depend on that entity's equals and
     * hashCode.
     */
    private final Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> mAwardCardEntityAndDetailListMap;

    public TicketCardAdapter_MPU(Context context, Map<String, List<MS125_AwardCardEntity>> typeKeyAndCardListMap,
                                 Map<MS125_AwardCardEntity, List<AwardCardTypeEntity>> awardCardTypeEntityListMap,
                                 Runnable onTicketMoneyUpdatedListener,
                                 Map<String, List<String>> awardCardIdAndSelectedProductIdListMap) {
        super(context, R.layout.work_ticket_expand_list_group_item2, R.layout.work_ticket_expand_list_child_item2, typeKeyAndCardListMap);
        mAwardCardEntityAndDetailListMap = awardCardTypeEntityListMap;
        mOnTicketMoneyUpdatedListener = onTicketMoneyUpdatedListener;
        mAwardCardIdAndSelectedProductIdListMap = awardCardIdAndSelectedProductIdListMap;
    }

    @Override
    public void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, MS125_AwardCardEntity entity) {
        // The first child of a group has no line above it, so both separators are hidden there.
        convertView.findViewById(R.id.viewLine).setVisibility(childPosition != 0 ? View.VISIBLE : View.GONE);//隐藏第一个Item的顶部分类线
        convertView.findViewById(R.id.viewCuttingLine).setVisibility(childPosition != 0 ? View.VISIBLE : View.GONE);//隐藏第一个Item的顶部分割线

        ((TextView) convertView.findViewById(R.id.txvTicketProductName)).setText(TextUtils.valueOfNoNull(entity.getAwardCardName()));
        NestFullListView lvTicket = convertView.findViewById(R.id.lvTicket);
        List<AwardCardTypeEntity> awardCardTypeEntityList = mAwardCardEntityAndDetailListMap.get(entity);
        // A new inner adapter is built on every bind; building its data may also seed the
        // selection map for this card.
        TicketCardInnerListAdapter_MPU adapter = new TicketCardInnerListAdapter_MPU(mContext,
                getChildView_getOnlySomeItems(entity, awardCardTypeEntityList), mSkuAndStockInfoViewMap, mOnTicketMoneyUpdatedListener);
        // Deleting is allowed only when the card has more products than the show count; otherwise
        // the full list is shown and nothing can be removed.
        adapter.setEnableDeleteItem(getChildView_isNeedShowAddMoreButton(awardCardTypeEntityList));
        adapter.setOnProductDeleteListener(item -> {
            if (item == null) return;
            // The item is reset before it is removed, so its counted stock is released and its
            // amounts are zeroed. Dropping its ID from the selection keeps it hidden on the next
            // bind.
            restoreEntity(item);
            List<String> selectedProductIdList = mAwardCardIdAndSelectedProductIdListMap.get(entity.getTID());
            if (selectedProductIdList != null) {
                selectedProductIdList.remove(item.getProductID());
            }
            adapter.getDatas().remove(item);
            lvTicket.updateUI();
            if (mOnTicketMoneyUpdatedListener != null) {
                mOnTicketMoneyUpdatedListener.run();
            }
        });
        lvTicket.setAdapter(adapter);
        convertView.findViewById(R.id.bottomLine).setVisibility(getChildView_isNeedShowAddMoreButton(awardCardTypeEntityList) ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.btnMore).setVisibility(getChildView_isNeedShowAddMoreButton(awardCardTypeEntityList) ? View.VISIBLE : View.GONE);
        // When the button is hidden, its listener is cleared too.
        convertView.findViewById(R.id.btnMore).setOnClickListener(!getChildView_isNeedShowAddMoreButton(awardCardTypeEntityList) ? null : v -> {
            // The dialog opens with the currently shown products preselected; entries are matched
            // by product ID, not by identity.
            MessageUtils.showMultiChoiceListDialog(mContext,
                    "",
                    awardCardTypeEntityList,
                    adapter.getDatas(),
                    this::getChildView_getDisplayProductInfo,
                    (a, b) -> a.getProductID().equals(b.getProductID()),
                    selectList -> {
                        // Every product shown before the dialog is reset, including ones that are
                        // picked again, and only then is the new selection stored.
                        restoreEntity(adapter.getDatas());
                        //更新数据
                        mAwardCardIdAndSelectedProductIdListMap.remove(entity.getTID());
                        // The stored ID list is rebuilt from the dialog result, so the next bind
                        // filters to exactly these products.
                        mAwardCardIdAndSelectedProductIdListMap.put(entity.getTID(), getSelectedProductIdList(selectList));
                        adapter.setDatas(selectList);
                        lvTicket.updateUI();
                        if (mOnTicketMoneyUpdatedListener != null) {
                            mOnTicketMoneyUpdatedListener.run();
                        }
                    });
        });
    }

    /**
     * Builds an HTML label with the product name in bold, then one line per unit of the SKU: the
     * barcode, the stock count from StockOperationPresentation_MPU (dark when above zero, grey
     * otherwise) and the unit name.
     */
    private CharSequence getChildView_getDisplayProductInfo(AwardCardTypeEntity item) {
        StringBuilder str = new StringBuilder();
        str.append("<font color='").append("#323232").append("'><b>").append(item.getProductName()).append("</b></font>");
        List<ProductUnitEntity> unitList = new ProductUnitEntity.Dao().getUnitList(item.getSKU());
        for (ProductUnitEntity unit : unitList) {
            int useStockCount = StockOperationPresentation_MPU.getInstance().getCount(item.getSKU(), "01", unit.getProductID());
            str.append("<br/>");
            str.append("<font color='").append("#787878").append("'><small>").append(unit.getBarCode()).append("</small></font>");
            str.append("　　");
            str.append(useStockCount > 0 ? "<font color='#323232'>" : "<font color='#787878'>").append(useStockCount).append("</font>");
            str.append("<font color='").append("#787878").append("'><small>").append(unit.getUnit()).append("</small></font>");
        }
        return Html.fromHtml(str.toString());
    }

    /**
     * Returns the full list unchanged, possibly null, when it is not over the show count. On a
     * card's first bind it picks in-stock products in list order up to the limit. For example,
     * with a limit of 3 and five products where the second has no stock, it picks the first, third
     * and fourth. After that it filters by the stored IDs and keeps the source order.
     */
    private List<AwardCardTypeEntity> getChildView_getOnlySomeItems(MS125_AwardCardEntity entity, List<AwardCardTypeEntity> awardCardTypeEntityList) {
        if (!getChildView_isNeedShowAddMoreButton(awardCardTypeEntityList)) {
            return awardCardTypeEntityList;
        }
        List<String> selectedProductIdList = mAwardCardIdAndSelectedProductIdListMap.get(entity.getTID());
        if (selectedProductIdList == null) {
            // The entry is stored even if no product has stock, so later binds take the filtering
            // branch and return an empty list instead of seeding again.
            mAwardCardIdAndSelectedProductIdListMap.put(entity.getTID(), selectedProductIdList = new ArrayList<>());
            List<AwardCardTypeEntity> newList = new ArrayList<AwardCardTypeEntity>();
            for (AwardCardTypeEntity item : awardCardTypeEntityList) {
                if (!StockOperationPresentation_MPU.getInstance().isHadStock(item.getSKU(), "01")) {
                    continue;
                }
                selectedProductIdList.add(item.getProductID());
                newList.add(item);
                if (newList.size() >= CM01_LesseeCM.getTicketCardOnlyShowProductCount()) {
                    break;
                }
            }
            return newList;
        } else {
            List<AwardCardTypeEntity> newList = new ArrayList<AwardCardTypeEntity>();
            for (AwardCardTypeEntity item : awardCardTypeEntityList) {
                if (selectedProductIdList.contains(item.getProductID())) {
                    newList.add(item);
                }
            }
            return newList;
        }
    }

    private boolean getChildView_isNeedShowAddMoreButton(List<AwardCardTypeEntity> awardCardTypeEntityList) {
        // A null list gives false. With a show count of 3, four products give true and three give
        // false.
        return awardCardTypeEntityList != null && awardCardTypeEntityList.size() > CM01_LesseeCM.getTicketCardOnlyShowProductCount();
    }

    @Override
    public void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, String awardTypeKey) {
        // A key other than "01", "02" or "03" leaves the group title empty.
        String awardTypeName = "";
        switch (awardTypeKey) {
            case "01":
                awardTypeName = mContext.getString(R.string.label_Exchange_crash);
                break;
            case "02":
                awardTypeName = mContext.getString(R.string.label_Exchange_product);
                break;
            case "03":
                awardTypeName = mContext.getString(R.string.label_Add_money_for_product);
                break;
        }
        ((TextView) convertView.findViewById(R.id.txvTicketTypeName)).setText(awardTypeName);
        ((ImageView) convertView.findViewById(R.id.imgGroupIcon)).setImageResource(isExpanded ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);
    }

    /**
     * A null selection gives an empty list; duplicate product IDs are kept.
     */
    private List<String> getSelectedProductIdList(List<AwardCardTypeEntity> selectedList) {
        List<String> res = new ArrayList<>();
        if (selectedList != null) {
            for (AwardCardTypeEntity entity : selectedList) {
                res.add(entity.getProductID());
            }
        }
        return res;
    }

    /**
     * For keys other than "02" and "03" the amounts are zeroed directly. For those two keys the
     * parsed award count (0 if it cannot be parsed) goes to changeUseCount; for example, "2" calls
     * it with 2 and 0. The fields are zeroed only if that call returns true, so a failed call
     * leaves the entry unchanged.
     */
    private void restoreEntity(AwardCardTypeEntity cardTypeEntity) {
        if (!cardTypeEntity.getAwardTypeKey().equals("02")
                && !cardTypeEntity.getAwardTypeKey().equals("03")) {
            cardTypeEntity.setAwardCount("0");
            cardTypeEntity.setAwardSum("0");
            cardTypeEntity.setPaySumTotal("0");
        } else {
            int awardCount = Utils.obj2int(cardTypeEntity.getAwardCount(), 0);
            boolean isSuccess = StockOperationPresentation_MPU.getInstance().changeUseCount(cardTypeEntity.getSKU(), "01", cardTypeEntity.getProductID(), awardCount, 0);
            if (isSuccess) {
                cardTypeEntity.setAwardCount("0");
                cardTypeEntity.setAwardSum("0");
                cardTypeEntity.setPaySumTotal("0");
            }
        }
    }

    private void restoreEntity(List<AwardCardTypeEntity> cardTypeEntities) {
        // A null or empty list is a no-op.
        if (cardTypeEntities == null || cardTypeEntities.isEmpty()) return;
        for (AwardCardTypeEntity cardTypeEntity : cardTypeEntities) {
            restoreEntity(cardTypeEntity);
        }
    }
}
