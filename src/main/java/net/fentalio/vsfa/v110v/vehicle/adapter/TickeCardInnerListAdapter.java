/*
 * Binds each award-card type row in a nested list: the product name, a count editor with plus and
 * minus buttons, and a total whose meaning depends on the award type key "01", "02" or "03". The
 * buttons only rewrite the count text, and for keys "02" and "03" they first ask
 * StockOperationPresentation.checkStockCount whether the new count fits the stock. The TextWatcher
 * then does the real work: it reserves stock through changeUseStockProductCount, writes the count
 * and derived sums back into the entity or restores the old count, and refreshes the stock line
 * through updateStockInfo. When it finishes normally, it passes the entity to an optional
 * UpdateTicketMoneyListener.
 */
package net.fentalio.vsfa.v110v.vehicle.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.NestFullListViewAdapter;
import net.fentalio.vsfa.v003v.component.NestFullViewHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductManager;
import net.fentalio.vsfa.v104v.work.entity.AwardCardTypeEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

public class TickeCardInnerListAdapter extends NestFullListViewAdapter<AwardCardTypeEntity> {
    /**
     * One DAO per adapter, built on the application instance; only updateStockInfo uses it, to
     * read the big unit name of a product that has a big product ID.
     */
    private ExchangeProductManager.SimpleProductInfo.DAO SimpleProductInfoDAO = new ExchangeProductManager.SimpleProductInfo.DAO(VSfaApplication.getInstance());

    public TickeCardInnerListAdapter(List<AwardCardTypeEntity> list) {
        super(R.layout.work_ticket_expand_list_item, list);
    }

    @Override
    public void onBind(int position, final AwardCardTypeEntity awardCardTypeEntity, NestFullViewHolder holder) {
        LinearLayout layoutCash2Type = (LinearLayout) holder.getView(R.id.layoutCash2Type);
        TextView txvTicketProductName = (TextView) holder.getView(R.id.txvTicketProductName);
        TextView txvProductCount = (TextView) holder.getView(R.id.txvProductCount);
        TextView txvPaySum = (TextView) holder.getView(R.id.txvPaySum);
        TextView txvTicketCount = (TextView) holder.getView(R.id.txvTicketCount);
        TextView txvTicketResult = (TextView) holder.getView(R.id.txvTicketResult);
        Button btnCountMinus = (Button) holder.getView(R.id.btn_count_minus);
        final EditTextEx2 edtCount = (EditTextEx2) holder.getView(R.id.edt_count);
        Button btnBigCountPlus = (Button) holder.getView(R.id.btn_big_count_plus);

        txvTicketProductName.setText(TextUtils.valueOfNoNull(awardCardTypeEntity.getProductName()));
        // Only keys "01", "02" and "03" set these views; any other key leaves their text and
        // visibility as they were.
        switch (TextUtils.valueOfNoNull(awardCardTypeEntity.getAwardTypeKey())) {
            case "01":
                // Key "01" hides the stock row and shows the award sum as a price next to the
                // money unit label.
                layoutCash2Type.setVisibility(View.GONE);
                txvPaySum.setText(R.string.text_exchange);
                txvTicketResult.setText(R.string.label_Money_unit);
                edtCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getPrice(awardCardTypeEntity.getAwardSum()));
                break;
            case "02":
                // Keys "02" and "03" show the current stock for the product before the rest of the
                // row is filled in.
                updateStockInfo(awardCardTypeEntity, txvProductCount);
                layoutCash2Type.setVisibility(View.VISIBLE);
                txvPaySum.setText(R.string.text_exchange);
                txvTicketResult.setText(TextUtils.valueOfNoNull(awardCardTypeEntity.getProductUnit()));
                edtCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardSum()));
                break;
            case "03":
                updateStockInfo(awardCardTypeEntity, txvProductCount);
                layoutCash2Type.setVisibility(View.VISIBLE);
                txvPaySum.setText(R.string.text_add_money);
                // The result text is the text_yuan_exchange string, then the award sum as an
                // integer, then the unit, so a sum of 2 with unit "bottle" ends in "2bottle".
                txvTicketResult.setText(VSfaApplication.getInstance().getString(R.string.text_yuan_exchange) + NumberUtils.getInt(awardCardTypeEntity.getAwardSum()) + TextUtils.valueOfNoNull(awardCardTypeEntity.getProductUnit()));
                edtCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                txvTicketCount.setText(NumberUtils.getPrice(awardCardTypeEntity.getPaySumTotal()));
                break;
        }


        btnBigCountPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtCount.requestFocus();
                // MathUtils works on strings, so the current text is normalised by getInt and one
                // is added; text "4" gives "5".
                String count = MathUtils.add(NumberUtils.getInt(edtCount.getText().toString()), "1");

                switch (TextUtils.valueOfNoNull(awardCardTypeEntity.getAwardTypeKey())) {
                    case "01":
                        edtCount.setText(count);
                        break;
                    case "02":
                    case "03":
                        // The stock check receives the requested count times the coefficient as
                        // its last argument, so count 5 with coefficient 6 asks for 30; if the
                        // check fails the text stays unchanged and the watcher never runs.
                        if (StockOperationPresentation.getInstance().checkStockCount(true, awardCardTypeEntity.getProductID(), "01", 0, Utils.obj2int(awardCardTypeEntity.getAwardSum(), 0), 0, Utils.obj2int(count.toString(), 0) * Utils.obj2int(awardCardTypeEntity.getCoefficient(), 0))) {
                            edtCount.setText(count);
                        }
                        break;
                    default:
                        break;
                }
                // Keeps the cursor at the end of the text whether or not the count changed.
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        btnCountMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtCount.requestFocus();
                // Unparseable or empty text reads as 0, so the button does nothing at zero and the
                // count never goes below zero through it.
                if (Utils.obj2int(edtCount.getText().toString().trim(), 0) > 0) {
                    String count = MathUtils.subtract(NumberUtils.getInt(edtCount.getText().toString()), "1");
                    switch (TextUtils.valueOfNoNull(awardCardTypeEntity.getAwardTypeKey())) {
                        case "01":
                            edtCount.setText(count);
                            break;
                        case "02":
                        case "03":
                            // Unlike the plus button, the last argument here is the new count
                            // itself, not multiplied by the coefficient.
                            if (StockOperationPresentation.getInstance().checkStockCount(true, awardCardTypeEntity.getProductID(), "01", 0, Utils.obj2int(awardCardTypeEntity.getAwardSum(), 0), 0, Utils.obj2int(count.toString(), 0))) {
                                edtCount.setText(count);
                            }
                            break;
                        default:
                            break;
                    }
                }
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });

        // Each call to setText from the buttons, or from the restore branches below, ends up here;
        // this is the only place the entity's count and sums change.
        edtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                switch (TextUtils.valueOfNoNull(awardCardTypeEntity.getAwardTypeKey())) {
                    case "01":
                        awardCardTypeEntity.setAwardCount(NumberUtils.getInt(s.toString()));
                        // The award sum is count times coefficient as a double, turned into a
                        // string; "3" with coefficient "2.5" stores "7.5", shown as a price.
                        awardCardTypeEntity.setAwardSum(Utils.obj2int(s.toString(), 0) * Utils.obj2double(awardCardTypeEntity.getCoefficient(), 0) + "");
                        txvTicketResult.setText(R.string.label_Money_unit);
                        txvTicketCount.setText(NumberUtils.getPrice(awardCardTypeEntity.getAwardSum()));
                        break;
                    case "02":
                        // When the reservation succeeds, count and sum are stored; "4" with
                        // coefficient "6" stores an award sum of "24".
                        if (StockOperationPresentation.getInstance().changeUseStockProductCount(true, awardCardTypeEntity.getProductID(), "01", 0, Utils.obj2int(awardCardTypeEntity.getAwardSum(), 0), 0, Utils.obj2int(s.toString(), 0) * Utils.obj2int(awardCardTypeEntity.getCoefficient(), 0))) {
                            awardCardTypeEntity.setAwardCount(NumberUtils.getInt(s.toString()));
                            awardCardTypeEntity.setAwardSum(Utils.obj2int(s.toString(), 0) * Utils.obj2int(awardCardTypeEntity.getCoefficient(), 0) + "");
                        } else {
                            // When both the stored and the new count are zero, the method returns
                            // early, so the views are not refreshed and the listener is not
                            // called.
                            if ("0".equals(awardCardTypeEntity.getAwardCount() + "") && "0".equals(NumberUtils.getInt(s.toString()))) {
                                return;
                            }
                            // Not enough stock: restore the previous count
                            awardCardTypeEntity.setAwardCount(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                            // setText fires this watcher again with the restored value, which then
                            // goes through the same stock call.
                            edtCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                            edtCount.setSelection(edtCount.getText().toString().length());
                        }
                        // Both branches reach this point, so the unit, the sum and the stock line
                        // always show the entity's current values.
                        txvTicketResult.setText(TextUtils.valueOfNoNull(awardCardTypeEntity.getProductUnit()));
                        txvTicketCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardSum()));
                        updateStockInfo(awardCardTypeEntity, txvProductCount);
                        break;
                    case "03":
                        // Key "03" also stores the amount to pay, which is count times pay sum
                        // formatted as a price; 2 with pay sum "3.5" gives getPrice(7.0).
                        if (StockOperationPresentation.getInstance().changeUseStockProductCount(true, awardCardTypeEntity.getProductID(), "01", 0, Utils.obj2int(awardCardTypeEntity.getAwardSum(), 0), 0, Utils.obj2int(s.toString(), 0) * Utils.obj2int(awardCardTypeEntity.getCoefficient(), 0))) {
                            awardCardTypeEntity.setAwardCount(NumberUtils.getInt(s.toString()));
                            awardCardTypeEntity.setAwardSum(Utils.obj2int(s.toString(), 0) * Utils.obj2int(awardCardTypeEntity.getCoefficient(), 0) + "");
                            awardCardTypeEntity.setPaySumTotal(NumberUtils.getPrice(Utils.obj2int(s.toString(), 0) * Utils.obj2double(awardCardTypeEntity.getPaySum(), 0)));
                        } else if (!edtCount.getText().toString().equals(TextUtils.valueOfNoNull(awardCardTypeEntity.getAwardCount()))) {
                            if (!("0".equals(awardCardTypeEntity.getAwardCount() + "") && "0".equals(NumberUtils.getInt(s.toString())))) {
                                // Not enough stock: restore the previous count
                                awardCardTypeEntity.setAwardCount(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                                edtCount.setText(NumberUtils.getInt(awardCardTypeEntity.getAwardCount()));
                                edtCount.setSelection(edtCount.getText().toString().length());
                            }
                            // Reached after a revert, or when both counts are zero; the listener
                            // is skipped in both cases.
                            return;
                        }
                        txvTicketResult.setText(VSfaApplication.getInstance().getString(R.string.text_yuan_exchange) + NumberUtils.getInt(awardCardTypeEntity.getAwardSum()) + TextUtils.valueOfNoNull(awardCardTypeEntity.getProductUnit()));
                        txvTicketCount.setText(NumberUtils.getPrice(awardCardTypeEntity.getPaySumTotal()));
                        updateStockInfo(awardCardTypeEntity, txvProductCount);
                        break;
                    default:
                        break;
                }
                // The listener is optional and gets the same entity instance that was just
                // changed.
                if (null != mOnUpdateTicketMoneyListener) {
                    mOnUpdateTicketMoneyListener.updateTicketMoney(awardCardTypeEntity);
                }
            }
        });
    }

    /**
     * Set by the outer card adapter so that changes to a row can update the total.
     */
    private UpdateTicketMoneyListener mOnUpdateTicketMoneyListener;

    public void setOnUpdateTicketMoneyListener(UpdateTicketMoneyListener listener) {
        this.mOnUpdateTicketMoneyListener = listener;
    }

    public interface UpdateTicketMoneyListener {
        public void updateTicketMoney(AwardCardTypeEntity awardCardTypeEntity);
    }

    /**
     * Reads the stock entry for the product under type "01" and writes "<big count><big unit>
     * <count><unit>" when the entry has a big product ID, otherwise "<count><unit>". For example,
     * 2, "box", 3 and "bottle" give "2box 3bottle", and a missing entry shows "0" plus the unit.
     */
    private void updateStockInfo(AwardCardTypeEntity awardCardTypeEntity, TextView txvProductCount) {
        StockProductEntity temp = StockOperationPresentation.getInstance().getStockProduct(awardCardTypeEntity.getProductID(), "01");
        if (temp != null) {
            String num = "";
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(temp.getBigProductID())) {
                ExchangeProductManager.SimpleProductInfo productInfo = SimpleProductInfoDAO.get(awardCardTypeEntity.getProductID());
                num = NumberUtils.getInt(temp.getBigProductCount()) + TextUtils.valueOfNoNull(productInfo.getBigUnit()) + " ";
            }
            txvProductCount.setText(num + NumberUtils.getInt(temp.getProductCount()) + TextUtils.valueOfNoNull(awardCardTypeEntity.getProductUnit()));
        } else {
            txvProductCount.setText("0" + TextUtils.valueOfNoNull(awardCardTypeEntity.getProductUnit()));
        }
    }
}
