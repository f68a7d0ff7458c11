/*
 * Dialog that records why a delivery order is sent back, using a list of reasons shown as check
 * boxes and a free-text remark. The constructor takes the initial reason from the order's stored
 * failed-type key and remark, or else the first list entry. Ticking a box replaces that choice and
 * refreshes the list, so rows are rebound against the new selection. Confirm writes the fixed
 * status key "05", the chosen reason key and the trimmed remark onto the order, hands the order to
 * the callback and closes. Cancel and close only close.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;

public class DeliverySingleBackRemarkDialog extends BaseDialog implements View.OnClickListener {
    private IRemarkCallback mCallback;
    private EditText edtRemark;
    private DeliveryReasonAdapter adapter;
    private List<KeyValueEntity> selectList = new ArrayList<>();
    private MS92_DeliveryOrderEntity mOrderEntity;
    private List<KeyValueEntity> mReasonList;
    private Context mContext;
    private KeyValueEntity mSelectItem;
    public interface IRemarkCallback{
        void changeDeliveryStatus(MS92_DeliveryOrderEntity orderEntity);
    }

    public DeliverySingleBackRemarkDialog(@NonNull Context context, MS92_DeliveryOrderEntity orderEntity, List<KeyValueEntity> reasonList, IRemarkCallback callback) {
        super(context);
        this.mOrderEntity = orderEntity;
        this.mCallback = callback;
        this.mReasonList = reasonList;
        this.mContext = context;
        // The saved selection is rebuilt from the order's key, with its remark as the value, so it
        // matches list rows by key, not by object identity.
        String key = mOrderEntity.getFailedTypeKey();
        String value = mOrderEntity.getSingleBackRemark();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(key)){
            KeyValueEntity entity = new KeyValueEntity();
            entity.setKey(key);
            entity.setValue(value);
            mSelectItem = entity;
        }else{
            // With no saved key and a null or empty reason list, mSelectItem stays null and no box
            // is checked.
            if(mReasonList != null && !mReasonList.isEmpty()){
                mSelectItem = mReasonList.get(0);
            }
        }
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delivery_order_single_back);
        initView();
    }

    private void initView(){
        edtRemark = (EditText) findViewById(R.id.edtRemark);
        findViewById(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener(this));
        findViewById(R.id.imgClose).setOnClickListener(new OnNoRepeatClickListener(this));
        ListView lvContent = (ListView)findViewById(R.id.lvDelivery);
        adapter = new DeliveryReasonAdapter(mContext,mReasonList);
        lvContent.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgClose:
            case R.id.btnCancel:
                break;
            case R.id.btnConfirm:
                mOrderEntity.setOrderStatusKey("05");
                if(mSelectItem != null){
                    mOrderEntity.setFailedTypeKey(mSelectItem.getKey());
                }
                // The edit box starts empty in this dialog, so confirming without typing replaces
                // the order's earlier remark with whatever trimmed text the field holds.
                mOrderEntity.setSingleBackRemark(TextUtils.valueOfNoNull(edtRemark.getText().toString().trim()));
                mCallback.changeDeliveryStatus(mOrderEntity);
                break;
        }
        dismiss();
    }

    private class DeliveryReasonAdapter extends BaseAdapterEx3<KeyValueEntity>{
        public DeliveryReasonAdapter(@NonNull Context context, @Nullable List<KeyValueEntity> datas) {
            super(context, R.layout.addcost_dialog_item, datas);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder convertViewHolder, KeyValueEntity item) {
            CheckBox cb = convertViewHolder.getCheckBox(R.id.rd_cost);
            // The old listener is removed before setChecked, so binding a recycled row does not
            // fire the previous row's handler and move the selection.
            cb.setOnCheckedChangeListener(null);
            if(mSelectItem == null){
                cb.setChecked(false);
            }else{
                // Rows are matched to the selection by key; item.getKey() must not be null here.
                if(item.getKey().equals(mSelectItem.getKey())){
                    cb.setChecked(true);
                }else{
                    cb.setChecked(false);
                }
            }
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking does not clear mSelectItem; the refresh rebinds rows from it, so
                    // the choice changes only by ticking another row.
                    if(isChecked){
                        mSelectItem = item;
                    }
                    adapter.refresh();
                }
            });
            cb.setText( TextUtils.valueOfNoNull( TextUtils.valueOfNoNull(item.getValue()) ));
        }
    }
}
