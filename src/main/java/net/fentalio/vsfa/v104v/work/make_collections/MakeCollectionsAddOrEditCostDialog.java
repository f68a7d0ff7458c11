/*
 * Modal dialog for adding or editing one collection fee line. A static entry point builds the
 * dialog, stores either a cost type list or an existing MoneyEntity, and shows it. onCreate loads
 * the brand list, inflates the layout and wires the pickers and buttons, then onCreate_OnEditMode
 * refills the fields from mEditEntity when one was given. Save validates with CheckIsOk, writes
 * the type, the negated amount, an optional brand and the remark into mEditEntity (created if
 * absent), hands it to the save listener and dismisses. Delete is shown only in edit mode and asks
 * for confirmation before calling the delete listener.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CostTypeEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * 收款费用 弹出窗
 */
public class MakeCollectionsAddOrEditCostDialog extends BaseDialog {
    /**
     * 收款费用-弹出窗
     *
     * @param costTypeList  费用类型的List
     * @param onSaveListener 保存回调
     */
    public static void showAsAddMode(Context context,List<CostTypeEntity> costTypeList,@Nullable OnSaveListener onSaveListener){
        // Setters must run before show(), since onCreate reads the list and the edit entity when
        // the dialog is first shown.
        MakeCollectionsAddOrEditCostDialog self= new MakeCollectionsAddOrEditCostDialog(context);
        self.setCostTypeEntityList(costTypeList);
        self.setOnSaveListener(onSaveListener);
        self.show();
    }

    /**
     * 收款费用-弹出窗
     *
     * @param onSaveListener 保存回调
     */
    public static void showAsEditMode(Context context, @NonNull final MakeCollectionsFragment.MoneyEntity editEntity, @Nullable OnSaveListener onSaveListener,@Nullable OnDeleteListener OnDeleteListener){
        // No cost type list is set here; in edit mode the type is rebuilt from the entity and its
        // label is disabled.
        MakeCollectionsAddOrEditCostDialog self= new MakeCollectionsAddOrEditCostDialog(context);
        self.setEditEntity(editEntity);
        self.setOnSaveListener(onSaveListener);
        self.setOnDeleteListener(OnDeleteListener);
        self.show();
    }

    /**
     * 保存回调
     */
    public interface OnSaveListener{
        void onSave(@NonNull MakeCollectionsFragment.MoneyEntity aEntity);
    }

    /**
     * Called with the filled entity after a valid save; when null, the dialog just closes.
     */
    private @Nullable
    OnSaveListener mOnSaveListener;
    /**
     * 保存回调
     */
    public void setOnSaveListener(@Nullable OnSaveListener onSaveListener) {
        mOnSaveListener = onSaveListener;
    }

    /**
     * 删除回调
     */
    public interface OnDeleteListener{
        void onDelete(MakeCollectionsFragment.MoneyEntity delEntity);
    }
    /**
     * Called only from the confirmed delete in edit mode, with the entity being edited.
     */
    private @Nullable
    OnDeleteListener mOnDeleteListener;
    /**
     * 删除回调
     */
    public void setOnDeleteListener(@Nullable OnDeleteListener OnDeleteListener) {
        mOnDeleteListener = OnDeleteListener;
    }

    /**
     * 保存的实体。需要编辑老数据的时候使用
     */
    private @Nullable MakeCollectionsFragment.MoneyEntity mEditEntity;

    /**
     * 需要编辑老数据的时候使用
     */
    public void setEditEntity(@Nullable MakeCollectionsFragment.MoneyEntity editEntity) {
        // Non-null switches onCreate into edit mode; the same object is then changed in place on
        // save and handed to the save listener.
        mEditEntity = editEntity;
    }

    /**
     * 费用类型列表
     */
    private @Nullable List<CostTypeEntity> mCostTypeEntityList;
    /**
     * 款项名称(费用名称、费用类型)
     */
    private @Nullable CostTypeEntity mSelectedCostTypeEntity;

    /**
     * 费用类型列表
     */
    public void setCostTypeEntityList(@NonNull List<CostTypeEntity> costTypeEntityList) {
        // The reference is kept as the type picker's choices.
        mCostTypeEntityList = costTypeEntityList;
    }

    /**
     * 所属的(厂商)
     */
    private SCM05_LesseeTreeEntity mSelectedFirstBrand;
    /**
     * 所属的品牌
     */
    private List<SCM05_LesseeTreeEntity> mPinPaiXiLieFenLeiList;


    /**
     * The back key and outside taps cannot close the dialog, so it closes only through the cancel,
     * save or delete paths.
     */
    private MakeCollectionsAddOrEditCostDialog(@NonNull Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: a cost type must be chosen,
     * the amount text must not be blank, and its parsed value must not be 0, at least 1E07 or
     * exactly -1.0. Example: "12.5" passes, while "0" and "10000000" are rejected.
     */
    private boolean CheckIsOk() {
        if (mSelectedCostTypeEntity == null) {
            ToastEx.makeTextAndShowShort(R.string.cost_type_input_tip);
            return false;
        }

        String obj = getEditText(R.id.edtYinShouAmount).getText().toString();

        if (TextUtils.isEmptyOrOnlyWhiteSpace(obj)) {
            ToastEx.show(R.string.info_make_collection_add_shishou_amount_empty);
            return false;
        }
        double mTotal = Utils.obj2double(obj,0.0);

        // The numeric failures also clear the amount field, so the user retypes it.
        if (mTotal == 0.0) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_InputAmountNotTo0));
            getEditText(R.id.edtYinShouAmount).setText(null);
            return false;
        }
        if (mTotal >= 1E07
                || mTotal == -1.0
        ) {
            ToastEx.makeTextAndShowLong(R.string.info_MoreThanMaximum);
            getEditText(R.id.edtYinShouAmount).setText(null);
            return false;
        }

        return true;
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before the window goes away; cancel() also ends here, since
        // Android's Dialog.cancel() calls dismiss().
        hideSoftKeyboard();
        super.dismiss();
    }
//==============================初始化视图数据================================== start

    /**
     * 初始化展示产品品牌、系列、分类
     */
    private void initShowProductPinPaiXiLieFenLei() {
        //品牌
        mPinPaiXiLieFenLeiList = new SCM05_LesseeTreeEntity.Dao(getContext()).getPinPaiXiLieFenLeiList();
    }

//==============================初始化视图数据================================== end
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The brand list is loaded from the Dao before the layout, so the brand picker already has
        // its choices on the first tap.
        initShowProductPinPaiXiLieFenLei();//初始化展示产品品牌、系列、分类
        setContentView(R.layout.work_make_collections_yingshou_add_or_edit);
        // Add-mode title; onCreate_OnEditMode replaces it when an entity is being edited.
        getTextView(R.id.txvTitle).setText(R.string.label_add);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        getTextView(R.id.txvYingShouType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker preselects the current type and matches items by key rather than by
                // object, so the type rebuilt in edit mode still matches a list item; choosing
                // nothing clears the label.
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.info_choose),
                        mCostTypeEntityList,
                        mSelectedCostTypeEntity,
                        new MessageUtils.OnItemDisplayListener<CostTypeEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull CostTypeEntity item) {
                                return item.getValue();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<CostTypeEntity>() {
                            @Override
                            public boolean equals(@NonNull CostTypeEntity item, @NonNull CostTypeEntity other) {
                                return item.getKey().equals(other.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<CostTypeEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable CostTypeEntity item) {
                                mSelectedCostTypeEntity = item;
                                getTextView(R.id.txvYingShouType).setText(mSelectedCostTypeEntity == null ? "" : mSelectedCostTypeEntity.getValue());
                            }
                        });
            }
        });

        getTextView(R.id.txvYingShouBelong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the brand: items match by node key and show their node name,
                // and the result feeds BelongKey and BelongName on save.
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.text_info_choosePinpai),
                        mPinPaiXiLieFenLeiList,
                        mSelectedFirstBrand,
                        new MessageUtils.OnItemDisplayListener<SCM05_LesseeTreeEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull SCM05_LesseeTreeEntity item) {
                                return item.getNodeName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<SCM05_LesseeTreeEntity>() {
                            @Override
                            public boolean equals(@NonNull SCM05_LesseeTreeEntity item, @NonNull SCM05_LesseeTreeEntity other) {
                                return item.getNodeKey().equals(other.getNodeKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<SCM05_LesseeTreeEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable SCM05_LesseeTreeEntity item) {
                                mSelectedFirstBrand = item;
                                getTextView(R.id.txvYingShouBelong).setText(mSelectedFirstBrand == null ? "" : mSelectedFirstBrand.getNodeName());
                            }
                        });
            }
        });

        // Delete is hidden by default and only shown by onCreate_OnEditMode.
        getView(R.id.btnDelete).setVisibility(View.GONE);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CheckIsOk()) return;

                // Add mode creates a new entity here; in edit mode the caller's entity is changed
                // in place, so it already holds the new values when onSave runs.
                if (mEditEntity == null) mEditEntity = new MakeCollectionsFragment.MoneyEntity();
                mEditEntity.setCanEdit(true);
                mEditEntity.setCategoryKey(mSelectedCostTypeEntity.getKey());
                mEditEntity.setCategoryValue(mSelectedCostTypeEntity.getValue());
                // The entered amount is stored negated and formatted by NumberUtils.getPrice, e.g.
                // input 50 is saved as the price form of -50; onCreate_OnEditMode reverses this
                // for display.
                mEditEntity.setMoney(NumberUtils.getPrice(Utils.obj2BigDecimal(MakeCollectionsAddOrEditCostDialog.this.getEditText(R.id.edtYinShouAmount),0.0).multiply(BigDecimal.valueOf(-1))));
                // With no brand chosen, the belong fields are left as they were: unset for a new
                // entry, unchanged for an edited one.
                if(mSelectedFirstBrand != null){
                    mEditEntity.setBelongKey(mSelectedFirstBrand.getNodeKey());
                    mEditEntity.setBelongName(String.valueOf(mSelectedFirstBrand.getNodeName()));
                }
                mEditEntity.setRemark(getEditText(R.id.edtYinShouRemark).getText().toString());

                if (mOnSaveListener != null) {
                    mOnSaveListener.onSave(mEditEntity);
                }
                MakeCollectionsAddOrEditCostDialog.this.dismiss();
            }
        });
        // Runs last so the edit-mode values and title override the add-mode setup above.
        onCreate_OnEditMode();
    }

    private void onCreate_OnEditMode() {
        if (mEditEntity == null) return;
        getTextView(R.id.txvTitle).setText(R.string.label_edit);
        // Only the key and value are copied into a fresh CostTypeEntity, which is all the label,
        // the key-based picker match and the save use.
        mSelectedCostTypeEntity = new CostTypeEntity();
        mSelectedCostTypeEntity.setKey(mEditEntity.getCategoryKey());
        mSelectedCostTypeEntity.setValue(mEditEntity.getCategoryValue());
        getTextView(R.id.txvYingShouType).setText(mSelectedCostTypeEntity.getValue());
        // The type cannot be changed while editing, and its compound drawables are removed.
        getTextView(R.id.txvYingShouType).setEnabled(false);
        getTextView(R.id.txvYingShouType).setCompoundDrawables(null, null, null, null);
        // Stored money is negated back for display, e.g. -50 shows as 50, and the cursor is then
        // placed at the end of the text.
        getEditText(R.id.edtYinShouAmount).setText(NumberUtils.getPrice(Utils.obj2double(mEditEntity.getMoney(), 0.0) * -1));
        getEditText(R.id.edtYinShouAmount).setSelection(getEditText(R.id.edtYinShouAmount).getText().toString().length());
        // A brand is rebuilt only when a non-blank key is stored, so entries saved without a brand
        // keep an empty label.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(mEditEntity.getBelongKey())) {
            mSelectedFirstBrand = new SCM05_LesseeTreeEntity();
            mSelectedFirstBrand.setNodeKey(mEditEntity.getBelongKey());
            mSelectedFirstBrand.setNodeName(mEditEntity.getBelongName());
            getTextView(R.id.txvYingShouBelong).setText(mSelectedFirstBrand.getNodeName());
        }
        getEditText(R.id.edtYinShouRemark).setText(mEditEntity.getRemark());

        getView(R.id.btnDelete).setVisibility(View.VISIBLE);
        getView(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation step: cancel only closes the prompt, while the positive button
                // calls the delete listener with the edited entity and then closes this dialog
                // too.
                new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setMessage(TextUtils.getString(R.string.f1041))
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                if (mOnDeleteListener != null) {
                                    mOnDeleteListener.onDelete(mEditEntity);
                                }
                                MakeCollectionsAddOrEditCostDialog.this.dismiss();
                            }
                        })
                        .create().show();
            }
        });
    }
}
