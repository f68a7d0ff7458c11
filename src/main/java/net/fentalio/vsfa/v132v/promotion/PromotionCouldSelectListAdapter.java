/*
 * List adapter showing the promotions a customer can pick, fetched once from
 * PromotionManager.getCouldSelectList at construction. Each row shows a type badge, the name, the
 * date span, the rule description and a product summary. A corner marker appears when the
 * promotion has an entry in the adapter's map. Only type 03 rows open an entry dialog, which works
 * on a temporary clone of the stock presentation. The dialog's callback updates the map and the
 * row marker, and copies returned use counts back into the shared stock presentation. Callers
 * collect the results through getMs531IdAndSaveDataModelMap.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.HashMap;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class PromotionCouldSelectListAdapter extends BaseAdapterEx3<MS531_SalesPromotionEntity>
{
    @NonNull
    private final String mCustomerId;
    //MapKey 为 MS531ID
    private final HashMap<String,PromotionNeedSaveDataModel> mMs531IdAndSaveDataModelMap = new HashMap<>();
    /**
     * Shared stock state. The dialog only ever gets a clone, and changes reach this instance only
     * when the dialog returns a result.
     */
    private final StockOperationPresentation_MPU mStockOperationPresentationInstance;

    public PromotionCouldSelectListAdapter(Context context, @NonNull String customerId, StockOperationPresentation_MPU stockOperationPresentationInstance)
    {
        super(context, R.layout.promotion_could_select_list, PromotionManager.getCouldSelectList(customerId));
        this.mCustomerId = customerId;
        this.mStockOperationPresentationInstance = stockOperationPresentationInstance;
    }

    @Override
    public void convertView(@NonNull ViewHolder viewHolder, @NonNull final MS531_SalesPromotionEntity item)
    {
        viewHolder.getTextView(R.id.txvType).setText(item.getPromotionTypeName());
        // Sets the badge drawable level by type: 01 gives 1, 02 gives 3, 03 gives 4, and anything
        // else gives 2. Every type except 03 only shows a message box when tapped.
        switch (item.getPromotionType())
        {
            case "01":
                viewHolder.getTextView(R.id.txvType).getBackground().setLevel(1);
                viewHolder.convertView.setOnClickListener(v -> MessageUtils.showOkMessageBox(getContext(), item.getPromotionTypeName(), TextUtils.getString(R.string.h1094)));
                break;
            case "02":
                viewHolder.getTextView(R.id.txvType).getBackground().setLevel(3);
                viewHolder.convertView.setOnClickListener(v -> MessageUtils.showOkMessageBox(getContext(), item.getPromotionTypeName(), TextUtils.getString(R.string.h1094)));
                break;
            case "03":
                viewHolder.getTextView(R.id.txvType).getBackground().setLevel(4);
                viewHolder.convertView.setOnClickListener(v -> onItemClick_03_TeJia(item, viewHolder));
                break;
            default:
                viewHolder.getTextView(R.id.txvType).getBackground().setLevel(2);
                viewHolder.convertView.setOnClickListener(v -> MessageUtils.showOkMessageBox(getContext(), item.getPromotionTypeName(), TextUtils.getString(R.string.h1094)));
                break;
        }
        viewHolder.getTextView(R.id.txvName).setText(item.getActivityName());
        // Recomputed from the map on every bind.
        viewHolder.getView(R.id.ivCorner).setVisibility(mMs531IdAndSaveDataModelMap.containsKey(item.getTID())? View.VISIBLE:View.GONE);

        // Shows only the first 10 characters of the start and end dates, taken through
        // substringSafely.
        viewHolder.getTextView(R.id.txvTime).setText(String.format(TextUtils.getString(R.string.z1076),TextUtils.substringSafely(item.getStartDate(),10),TextUtils.substringSafely(item.getEndDate(),10)));
        // A blank rule description clears the text instead of formatting an empty value into the
        // template.
        viewHolder.getTextView(R.id.txvInfo1).setText(TextUtils.isEmptyOrOnlyWhiteSpace(item.getRuleDesc())?null:String.format(TextUtils.getString(R.string.z1147), item.getRuleDesc()));
        CharSequence productListDisplayText = item.getProductListDisplayText();
        // An empty product list produces an empty builder, which hides this line.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productListDisplayText))
        {
            viewHolder.getTextView(R.id.txvInfo2).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvInfo2).setText(productListDisplayText);
        }
        else
        {
            viewHolder.getTextView(R.id.txvInfo2).setVisibility(View.GONE);
        }
    }

    @NonNull
    public String getCustomerId()
    {
        return mCustomerId;
    }

    @NonNull
    public HashMap<String, PromotionNeedSaveDataModel> getMs531IdAndSaveDataModelMap()
    {
        return mMs531IdAndSaveDataModelMap;
    }

    private void onItemClick_03_TeJia(MS531_SalesPromotionEntity ms531Entity, final ViewHolder viewHolder) {
        //已达到下单限制时不再弹出特价录入对话框
        if (PromotionManager.isOrderLimitReached(getCustomerId(), ms531Entity, true)) {
            return;
        }
        // The dialog receives the entry already saved for this promotion, or null when there is
        // none, plus a clone tagged with this adapter's class name.
        MessageUtils.showDialogSafely(new PromotionTypeDialog_0301_TeJia(getContext(),
                ms531Entity,
                mMs531IdAndSaveDataModelMap.get(ms531Entity.getTID()),
                (needSaveEntity, needReturnMpu) -> {
                    // A null result drops the promotion's entry; otherwise the new entry replaces
                    // the old one.
                    if (needSaveEntity == null) {
                        mMs531IdAndSaveDataModelMap.remove(ms531Entity.getTID());
                    } else {
                        mMs531IdAndSaveDataModelMap.put(ms531Entity.getTID(), needSaveEntity);
                    }
                    // Updates only the tapped row's marker directly, without rebinding the list.
                    viewHolder.getView(R.id.ivCorner).setVisibility(mMs531IdAndSaveDataModelMap.containsKey(ms531Entity.getTID()) ? View.VISIBLE : View.GONE);
                    // With no returned stock state, the shared instance keeps its counts from
                    // before the dialog.
                    if (needReturnMpu != null) {
                        mStockOperationPresentationInstance.setAllUseCountFrom(needReturnMpu);
                    }
                }, mStockOperationPresentationInstance.cloneForTemporaryUse(PromotionCouldSelectListAdapter.class.getSimpleName())
        ));
    }
}
