/*
 * Delivery-note version of the send-back dialog: the same reason list and remark field, but the
 * remark box follows the chosen reason's text. The initial reason comes from the note's
 * failed-type key and reason, or else the first list entry. Ticking a row makes it the selection
 * and copies its value into the remark box. Confirm sets status key "07", the chosen key (null if
 * none), the trimmed remark as the reason text and a failure time, logs a warning, passes the note
 * to the callback and dismisses. Close and cancel call cancel() and leave the note untouched.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.MS166_DeliveryNoteEntity;

public class DeliverySingleBackRemarkDialogV5 extends BaseDialog {
    private final IRemarkCallback mCallback;
    private EditText edtRemark;
    private final MS166_DeliveryNoteEntity mOrderEntity;
    private final List<KeyValueEntity> mReasonList;
    private final Context mContext;
    private KeyValueEntity mSelectItem;

    public interface IRemarkCallback{
        void changeDeliveryStatus(MS166_DeliveryNoteEntity deliveryNote);
    }

    public DeliverySingleBackRemarkDialogV5(@NonNull Context context, MS166_DeliveryNoteEntity deliveryNote, List<KeyValueEntity> reasonList, IRemarkCallback callback) {
        super(context);
        this.mOrderEntity = deliveryNote;
        this.mCallback = callback;
        this.mReasonList = reasonList;
        this.mContext = context;
        String key = mOrderEntity.getFailedTypeKey();
        String value = mOrderEntity.getFailedTypeReason();
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(key)){
            KeyValueEntity entity = new KeyValueEntity();
            entity.setKey(key);
            entity.setValue(value);
            mSelectItem = entity;
        }else{
            if(mReasonList != null && !mReasonList.isEmpty()){
                mSelectItem = mReasonList.get(0);
            }
        }
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delivery_order_single_back);
        initView();
    }

    private void initView(){
        edtRemark = findViewById(R.id.edtRemark);
        // Pre-fills the remark with the selection's value, which is either the stored reason or
        // the first list entry's text.
        edtRemark.setText(mSelectItem == null ? null : mSelectItem.getValue());
        findViewById(R.id.imgClose).setOnClickListener(v-> cancel());
        findViewById(R.id.btnCancel).setOnClickListener(v-> cancel());
        findViewById(R.id.btnConfirm).setOnClickListener(v-> {
            mOrderEntity.setStatusKey("07");
            // With no selection, null overwrites the stored failed-type key.
            mOrderEntity.setFailedTypeKey(mSelectItem == null ? null : mSelectItem.getKey());
            mOrderEntity.setFailedTypeReason(TextUtils.valueOfNoNull(edtRemark.getText().toString().trim()));
            // The failure time comes from VSfaInnerClock in its database format.
            mOrderEntity.setFailedOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            LogEx.w("退单待审",mOrderEntity.getDeliveryNumber(),mOrderEntity.getFailedTypeReason());
            mCallback.changeDeliveryStatus(mOrderEntity);
            dismiss();
        });
        ListView lvContent = findViewById(R.id.lvDelivery);
        lvContent.setAdapter(new DeliveryReasonAdapter(mContext,mReasonList));
    }

    private class DeliveryReasonAdapter extends BaseAdapterEx3<KeyValueEntity>{
        public DeliveryReasonAdapter(@NonNull Context context, @Nullable List<KeyValueEntity> datas) {
            super(context, R.layout.addcost_dialog_item, datas);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder convertViewHolder, @NonNull KeyValueEntity item) {
            CheckBox cb = convertViewHolder.getCheckBox(R.id.rd_cost);
            cb.setOnCheckedChangeListener(null);
            if(mSelectItem == null){
                cb.setChecked(false);
            }else{
                // Only the row whose key equals the selected key is checked; every item needs a
                // non-null key.
                cb.setChecked(item.getKey().equals(mSelectItem.getKey()));
            }
            cb.setOnCheckedChangeListener((buttonView,  isChecked) -> {
                if(isChecked){
                    mSelectItem = item;
                    // Picking a reason overwrites anything already typed in the remark box.
                    edtRemark.setText(item.getValue());
                }
                // Unchecking keeps the current selection, and the refresh rebinds every row from
                // mSelectItem.
                refresh();
            });
            cb.setText( TextUtils.valueOfNoNull( TextUtils.valueOfNoNull(item.getValue()) ));
        }
    }
}
