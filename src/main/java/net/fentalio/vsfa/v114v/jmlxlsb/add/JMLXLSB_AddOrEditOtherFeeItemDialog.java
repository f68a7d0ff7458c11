/*
 * Lets the user pick a sale-put fee type, enter an amount and choose between cash and monthly
 * settlement, then reports the result through a listener. The constructor loads the enabled fee
 * types and drops any whose key is already used by the caller's items. The type picker fills
 * mSelectedType, which the confirm button requires and uses to build a JMLXLSB_OtherFeeItem.
 * show() opens the dialog for a new item, while show(item) prefills the fields and reveals the
 * delete button, whose confirmation calls onOtherFeeItemDeleted.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.add;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;

public class JMLXLSB_AddOrEditOtherFeeItemDialog extends BaseDialog
{
    /**
     * Both callbacks fire after the dialog has already been dismissed: one carries the newly built
     * item on confirm, the other signals that the user confirmed deletion of the item being
     * edited.
     */
    public interface OnOtherFeeItemChangedListener
    {
        void onOtherFeeItemSelected(JMLXLSB_OtherFeeItem otherFeeItem);
        void onOtherFeeItemDeleted();
    }

    private final OnOtherFeeItemChangedListener mListener;
    public JMLXLSB_AddOrEditOtherFeeItemDialog(@NonNull Context context, List<JMLXLSB_OtherFeeItem> originalList, @NonNull OnOtherFeeItemChangedListener listener) {
        super(context);
        mListener = listener;
        // Keys of the items the caller already holds. A type whose key is here is left out of
        // mTypeList, so the same fee type cannot be chosen twice; a null or empty originalList
        // keeps every type.
        List<String> keyFilterList = new ArrayList<>();
        if(originalList!=null && originalList.size()>0)
        {
            for (JMLXLSB_OtherFeeItem otherFeeItem : originalList) {
                keyFilterList.add(otherFeeItem.Key);
            }
        }
        List<MS284_SalePutFeeTypeEntity> typeList = new MS284_SalePutFeeTypeEntity.DAO(getContext()).getList();
        for (MS284_SalePutFeeTypeEntity entity : typeList) {
            if(!keyFilterList.contains(entity.getKey()))
                mTypeList.add(entity);
        }
    }

    /**
     * Shared by the type picker, which sets it, the confirm button, which requires it, and
     * show(item), which presets it.
     */
    private MS284_SalePutFeeTypeEntity mSelectedType;
    private final List<MS284_SalePutFeeTypeEntity> mTypeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jml_xlsb_add_other_fee_dialog);

        getView(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Opens a single-choice list of the filtered types with the current selection marked.
        // Items match by key rather than by identity, so the fresh entity built in show(item)
        // still shows as selected. Choosing nothing clears both the selection and the label.
        getView(R.id.layoutType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showSingleChoiceListDialog(getContext(), TextUtils.getString(R.string.info_choose), mTypeList
                        , mSelectedType
                        , new MessageUtils.OnItemDisplayListener<MS284_SalePutFeeTypeEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull MS284_SalePutFeeTypeEntity item) {
                                return item.getName();
                            }
                        }, new MessageUtils.OnItemEqualsListener<MS284_SalePutFeeTypeEntity>() {
                            @Override
                            public boolean equals(@NonNull MS284_SalePutFeeTypeEntity itemLeft, @NonNull MS284_SalePutFeeTypeEntity itemRight) {
                                return itemLeft.getKey().equals(itemRight.getKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<MS284_SalePutFeeTypeEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable MS284_SalePutFeeTypeEntity selectedItem) {
                                mSelectedType = selectedItem;
                                getTextView(R.id.txvType).setText(mSelectedType==null?null:mSelectedType.getName());
                            }
                        });
            }
        });
        // The info text is visible only while the cash option is checked.
        getRadioButton(R.id.rdbCash).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getView(R.id.txvInfo).setVisibility(isChecked?View.VISIBLE:View.GONE);
            }
        });
        // Delete asks for confirmation. On yes the dialog closes first and then the listener is
        // told; any exception from the callback is caught and printed so it does not leave the
        // click handler.
        getView(android.R.id.button1).setOnClickListener(new View.OnClickListener() { //删除
            @Override
            public void onClick(View v) {
                MessageUtils.showQuestionMessageBox(mContext, R.string.info_ensure_delete
                        ,net.fentalio.framework.R.string.label_No,null
                        ,net.fentalio.framework.R.string.label_Yes, new OnNoRepeatDialogClickListener()
                        {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which)
                            {
                                dismiss();
                                try
                                {
                                    if(mListener != null)
                                    {
                                        mListener.onOtherFeeItemDeleted();
                                    }
                                }
                                catch (Throwable ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });

            }
        });
        getView(android.R.id.button2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in this order and stop at the first failure with a toast: a type must
                // be chosen, the amount must not be blank, and one of the month or cash options
                // must be checked.
                if(mSelectedType == null)
                {
                    ToastEx.show(TextUtils.getString(R.string.p1587));
                    return;
                }
                CharSequence amount = getTextView(R.id.edtAmount).getText();
                if(TextUtils.isEmptyOrOnlyWhiteSpace(amount))
                {
                    ToastEx.show(TextUtils.getString(R.string.info_make_collection_add_shishou_amount_empty));
                    return;
                }
                boolean isMonth = getRadioButton(R.id.rdbMonth).isChecked();
                boolean IsCash = getRadioButton(R.id.rdbCash).isChecked();
                if(!isMonth && !IsCash)
                {
                    ToastEx.show(TextUtils.getString(R.string.p1583));
                    return;
                }

                // On success the dialog closes before the listener runs. The item is built from
                // the selected type, the amount passed through NumberFormatUtils.getPrice, and a
                // cash flag that is true only when the cash option is checked.
                dismiss();
                try {
                    if (mListener != null) {
                        mListener.onOtherFeeItemSelected(new JMLXLSB_OtherFeeItem(mSelectedType, NumberFormatUtils.getPrice(amount), IsCash));
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Add mode: the delete button is hidden and the add title is shown.
     */
    @Override
    public void show() {
        super.show();
        getView(android.R.id.button1).setVisibility(View.GONE);
        getTextView(android.R.id.title).setText("新增");
    }

    /**
     * Edit mode. Fields are filled only after super.show(), which for an Android Dialog runs
     * onCreate on first show. The selected type is rebuilt from the item's key, name and
     * operation, and exactly one of the two radio buttons is checked to match IsCash.
     */
    public void show(JMLXLSB_OtherFeeItem itemToBeEdited) {
        super.show();
        mSelectedType = itemToBeEdited.newMS284_SalePutFeeTypeEntity();
        getView(android.R.id.button1).setVisibility(View.VISIBLE);
        getTextView(android.R.id.title).setText("编辑");
        getTextView(R.id.txvType).setText(itemToBeEdited.Name);
        getTextView(R.id.edtAmount).setText(itemToBeEdited.Amount);
        getRadioButton(R.id.rdbCash).setChecked(itemToBeEdited.IsCash);
        getRadioButton(R.id.rdbMonth).setChecked(!itemToBeEdited.IsCash);
    }
}
