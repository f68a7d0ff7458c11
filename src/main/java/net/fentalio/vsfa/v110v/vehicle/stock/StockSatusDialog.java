/*
 * Shows the stock statuses from VSfaConfig as a list of radio buttons and reports the chosen key
 * and label to a listener. The constructor stores the initially selected key. onCreate turns the
 * config map into KeyValueEntity rows and finds that key's index, which the adapter uses to check
 * one radio. Tapping a different radio reports and dismisses at once, while Confirm reports the
 * current key and Cancel reports nothing.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class StockSatusDialog extends BaseDialog implements View.OnClickListener {

    private List<KeyValueEntity> mStockSatusList = new ArrayList<>();
    private ListView lv;
    /**
     * A value of -1 means no row is checked. It is set from the initial key in onCreate and from
     * radio taps.
     */
    private int mSelectedIndex = -1;
    private String mSelectedStatusKey;
    private String mSelectedStatusValue;
    /**
     * Read once when the dialog object is built. Confirm looks labels up here, while onCreate
     * reads the config map again.
     */
    private Map<String, String> mStockSatusMap = VSfaConfig.getStockSatusMap();

    private OnStatusChangeListener mOnStatusChangeListener;

    public interface OnStatusChangeListener {
        void onStatusChange(String key, String value);
    }

    public StockSatusDialog(Context context, String mSelectedStatusKey, OnStatusChangeListener onStatusChangeListener) {
        super(context);
        this.mSelectedStatusKey = mSelectedStatusKey;
        this.mOnStatusChangeListener = onStatusChangeListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                cancel();
                break;
            case R.id.btnConfirm:
                if (mOnStatusChangeListener != null) {
                    // Reports the key held since construction or since the last tap. The label
                    // comes from the map, so a key missing from the map yields a null label.
                    mOnStatusChangeListener.onStatusChange(mSelectedStatusKey, mStockSatusMap.get(mSelectedStatusKey));
                }
                dismiss();
                break;

            default:
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        for (Map.Entry<String, String> entry : VSfaConfig.getStockSatusMap().entrySet()) {
            KeyValueEntity brand = new KeyValueEntity();
            brand.setKey(entry.getKey());
            brand.setValue(entry.getValue());
            mStockSatusList.add(brand);
        }
        // Keys come from a map, so at most one row matches. No match leaves the index at -1 and no
        // radio checked.
        for (int i = 0; i < mStockSatusList.size(); i++) {
            if (mStockSatusList.get(i).getKey().equals(mSelectedStatusKey)) {
                mSelectedIndex = i;
            }
        }

        setContentView(R.layout.work_stock_satus_dialog);
        ((TextView) findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2011));
        findViewById(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener(this));
        lv = (ListView) findViewById(R.id.lv);
        lv.setAdapter(new StatusAdapter(getContext(), mStockSatusList));
    }

    class StatusAdapter extends BaseAdapterEx2<KeyValueEntity> {

        public StatusAdapter(Context context, List<KeyValueEntity> dataSource) {
            super(context, R.layout.stock_satus_item_radio, dataSource);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent, KeyValueEntity item) {
            // Relies on the stock_satus_item_radio layout's root being a RadioButton. A recycled
            // view keeps its old text and tag until they are reset here.
            RadioButton rb = (RadioButton) convertView;
            rb.setText(item.getValue());
            rb.setTag(item.getKey());
            // The listener is replaced before setChecked below, so unchecking a recycled view
            // cannot fire a stale listener bound to another position.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position check stops the setChecked(true) call below from reporting and
                    // dismissing while rows are drawn. Only a tap on a different row passes this
                    // check.
                    if (isChecked && mSelectedIndex != position) {
                        mSelectedIndex = position;
                        mSelectedStatusKey = mStockSatusList.get(mSelectedIndex).getKey();
                        mSelectedStatusValue = mStockSatusList.get(mSelectedIndex).getValue();
                        if (mOnStatusChangeListener != null) {
                            mOnStatusChangeListener.onStatusChange(mSelectedStatusKey, mSelectedStatusValue);
                        }
                        // The dialog closes on the first new pick, so Confirm is only reached when
                        // the user keeps the current status.
                        dismiss();
                    }
                }
            });

            if (mSelectedIndex == position) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }

            return convertView;
        }


    }
}
