/*
 * Dialog for adding or editing a single cost line of a collection. The user picks a cost type from
 * a supplied list, may pick a brand loaded from the local config tree, and enters an amount and a
 * remark. On save these values are written into a MoneyEntity, which is handed to the save
 * listener. The static show methods choose the mode: add mode supplies the type list, while edit
 * mode supplies an existing entity that onCreate uses to prefill the fields, lock the type and
 * reveal the delete button. Amounts are stored with the opposite sign of what the user types.
 */
package net.fentalio.vsfa.v104v.work;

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
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CostTypeEntity;
import net.fentalio.vsfa.v003v.component.ConfigTreeNodeEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class MakeCollectionsAddOrEditCostDialog extends BaseDialog {

    /**
     * Choices for the cost-type picker, set only in add mode; edit mode locks the type field, so
     * the picker is never opened there.
     */
    @Nullable
    private List<CostTypeEntity> mCostTypeEntityList;
    /**
     * Null in add mode until save creates a fresh entity. In edit mode it is the caller's own
     * object, so saving changes it in place before onSave runs.
     */
    @Nullable
    private MakeCollectionsFragment.MoneyEntity mEditEntity;
    @Nullable
    private OnSaveListener mOnSaveListener;
    @Nullable
    private OnDeleteListener mOnDeleteListener;
    /**
     * Optional brand; when it is null at save time, the entity's belong fields are left as they
     * were.
     */
    private ConfigTreeNodeEntity mSelectedFirstBrand;
    private List<ConfigTreeNodeEntity> mProductBrandFirstList;
    @Nullable
    private CostTypeEntity mSelectedCostTypeEntity;

    /**
     * Private, so dialogs are only built through the two show methods. Back presses and outside
     * touches do not close it, which leaves the Cancel, Save and Delete buttons as the user's way
     * out.
     */
    private MakeCollectionsAddOrEditCostDialog(@NonNull Context context){
        super(context);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    public static void showAsAddMode(Context context, List<CostTypeEntity> allCostTypeEntity, OnSaveListener onSaveListener) {
        MakeCollectionsAddOrEditCostDialog dialog = new MakeCollectionsAddOrEditCostDialog(context);
        dialog.setCostTypeEntityList(allCostTypeEntity);
        dialog.setOnSaveListener(onSaveListener);
        dialog.show();
    }

    public static void showAsEditMode(Context context, MakeCollectionsFragment.MoneyEntity moneyEntity, OnSaveListener onSaveListener,OnDeleteListener onDeleteListener) {
        MakeCollectionsAddOrEditCostDialog dialog = new MakeCollectionsAddOrEditCostDialog(context);
        dialog.setEditEntity(moneyEntity);
        dialog.setOnSaveListener(onSaveListener);
        dialog.setOnDeleteListener(onDeleteListener);
        dialog.show();
    }

    /**
     * Checks run in order and stop at the first failure with a toast. A cost type must be chosen,
     * the amount text must not be blank, and it must not be zero. The amount must also stay below
     * 10,000,000: for example, 12000000 is refused while 9999999 passes. Zero and out-of-range
     * amounts also clear the field so the user retypes.
     */
    private boolean CheckIsOk() {
        if(mSelectedCostTypeEntity == null) {
            ToastEx.makeTextAndShowShort(R.string.cost_type_input_tip);
            return false;
        }
        String moneyStr = getEditText(R.id.edtYinShouAmount).getText().toString();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(moneyStr)){
            ToastEx.show(R.string.info_make_collection_add_shishou_amount_empty);
            return false;
        }
        double money = Utils.obj2double(moneyStr, 0.0);
        if(money == 0){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.info_InputAmountNotTo0));
            getEditText(R.id.edtYinShouAmount).setText(null);
            return false;
        }
        if(money >= 10000000 || money == -1){
            ToastEx.makeTextAndShowLong(R.string.info_MoreThanMaximum);
            getEditText(R.id.edtYinShouAmount).setText(null);
            return false;
        }
        return true;
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard the amount or remark fields may have opened, before the window
        // goes away.
        this.hideSoftKeyboard();
        super.dismiss();
    }

    /**
     * Loaded in onCreate before any click listener can fire, so the brand picker has its list when
     * first opened.
     */
    private void initShowProductBrand() {
        mProductBrandFirstList = new ConfigTreeNodeEntity.Dao(getContext()).getAllBrandNodeList();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initShowProductBrand();

        this.setContentView(R.layout.work_make_collections_yingshou_add_or_edit);
        // Add-mode title; onCreate_OnEditMode runs afterwards and replaces it when editing.
        this.getTextView(R.id.txvTitle).setText(R.string.label_add);
        this.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeCollectionsAddOrEditCostDialog.this.cancel();
            }
        });

        this.getTextView(R.id.txvYingShouType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker matches the current choice to list items by key, so a preselected
                // type is found even if it is a different object.
                MessageUtils.showSingleChoiceListDialog(getContext(), "请选择", mCostTypeEntityList, mSelectedCostTypeEntity, new MessageUtils.OnItemDisplayListener<CostTypeEntity>() {
                    @Override
                    public CharSequence onItemDisplay(@NonNull CostTypeEntity item) {
                        return  item.getValue();
                    }
                }, new MessageUtils.OnItemEqualsListener<CostTypeEntity>() {
                    @Override
                    public boolean equals(@NonNull CostTypeEntity o1, @NonNull CostTypeEntity o2) {
                        return o1.getKey().equals(o2.getKey());
                    }
                }, new MessageUtils.OnSingleItemsSelectedListener<CostTypeEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable CostTypeEntity selectedItem) {
                        // A null selection clears both the field and the stored type, so the next
                        // save fails the type check.
                        mSelectedCostTypeEntity = selectedItem;
                        MakeCollectionsAddOrEditCostDialog.this.getTextView(R.id.txvYingShouType).setText(
                                mSelectedCostTypeEntity == null?"":mSelectedCostTypeEntity.getValue()
                                );
                    }
                });
            }
        });

        this.getTextView(R.id.txvYingShouBelong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //单选
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.text_label_choosePinpai), mProductBrandFirstList,
                        mSelectedFirstBrand, new MessageUtils.OnItemDisplayListener<ConfigTreeNodeEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull ConfigTreeNodeEntity item) {
                                return item.getNodeName();
                            }
                        }, new MessageUtils.OnItemEqualsListener<ConfigTreeNodeEntity>() {
                            @Override
                            public boolean equals(@NonNull ConfigTreeNodeEntity o1, @NonNull ConfigTreeNodeEntity o2) {
                                // Brands compare by node key, which lets the brand rebuilt in edit
                                // mode preselect its matching list entry.
                                return o1.getNodeKey().equals(o2.getNodeKey());
                            }
                        }, new MessageUtils.OnSingleItemsSelectedListener<ConfigTreeNodeEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable ConfigTreeNodeEntity brand) {
                                mSelectedFirstBrand = brand;
                                MakeCollectionsAddOrEditCostDialog.this.getTextView(R.id.txvYingShouBelong).setText(
                                        mSelectedFirstBrand == null ? "" : mSelectedFirstBrand.getNodeName()
                                );
                            }
                        });
            }
        });
        // Hidden by default; only edit mode shows it.
        this.getView(R.id.btnDelete).setVisibility(View.GONE);
        this.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CheckIsOk()) {
                    if(mEditEntity == null){
                        mEditEntity = new MakeCollectionsFragment.MoneyEntity();
                    }
                    mEditEntity.setCanEdit(true);
                    mEditEntity.setCategoryKey(mSelectedCostTypeEntity.getKey());
                    mEditEntity.setCategoryValue(mSelectedCostTypeEntity.getValue());
                    // The typed amount is negated before storing, so typing 50 saves -50.
                    mEditEntity.setMoney(NumberUtils.getPrice(Utils.obj2BigDecimal(getEditText(R.id.edtYinShouAmount), 0.0).multiply(BigDecimal.valueOf(-1))));
                    if (mSelectedFirstBrand != null) {
                        mEditEntity.setBelongKey(mSelectedFirstBrand.getNodeKey());
                        mEditEntity.setBelongName(mSelectedFirstBrand.getNodeName());
                    }
                    mEditEntity.setRemark(getEditText(R.id.edtYinShouRemark).getText().toString());
                    if(mOnSaveListener != null) {
                        mOnSaveListener.onSave(mEditEntity);
                    }
                    MakeCollectionsAddOrEditCostDialog.this.dismiss();
                }
            }
        });
        // Must run after the listeners, title and delete visibility are set, because it overrides
        // them for edit mode; in add mode it returns at once.
        onCreate_OnEditMode();
    }

    private void onCreate_OnEditMode() {
        if(mEditEntity == null){
            return;
        }
        this.getTextView(R.id.txvTitle).setText(R.string.label_edit);
        // Rebuilds a minimal type from the stored key and value, so the type check passes and save
        // writes back the same category.
        mSelectedCostTypeEntity = new CostTypeEntity();
        mSelectedCostTypeEntity.setKey(mEditEntity.getCategoryKey());
        mSelectedCostTypeEntity.setValue(mEditEntity.getCategoryValue());
        this.getTextView(R.id.txvYingShouType).setText(mSelectedCostTypeEntity.getValue());
        // A disabled view does not fire its click listener, so the type picker, which has no list
        // in edit mode, cannot open; its compound drawables are cleared as well.
        this.getTextView(R.id.txvYingShouType).setEnabled(false);
        this.getTextView(R.id.txvYingShouType).setCompoundDrawables(null,null,null,null);

        // Reverses the sign applied at save, so a stored -50 shows as 50; the cursor is then
        // placed at the end of the text.
        this.getEditText(R.id.edtYinShouAmount).setText(NumberUtils.getPrice(Utils.obj2double(mEditEntity.getMoney(), 0.0)*-1));
        this.getEditText(R.id.edtYinShouAmount).setSelection(this.getEditText(R.id.edtYinShouAmount).getText().toString().length());

        // Only a non-blank belong key restores a brand; otherwise the brand stays unset and save
        // leaves the belong fields untouched.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(mEditEntity.getBelongKey())){
            mSelectedFirstBrand = new ConfigTreeNodeEntity();
            mSelectedFirstBrand.setNodeKey(mEditEntity.getBelongKey());
            mSelectedFirstBrand.setNodeName(mEditEntity.getBelongName());
            this.getTextView(R.id.txvYingShouBelong).setText(mSelectedFirstBrand.getNodeName());
        }
        this.getEditText(R.id.edtYinShouRemark).setText(mEditEntity.getRemark());

        this.getView(R.id.btnDelete).setVisibility(View.VISIBLE);
        this.getView(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. The listener receives the entity being edited, and
                // the edit dialog closes only after the user confirms.
                new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setMessage("确认删除?")
                        .setNegativeButton(R.string.label_cancel, null)
                        .setPositiveButton(R.string.info_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mOnDeleteListener != null) {
                                    mOnDeleteListener.onDelete(mEditEntity);
                                }
                                MakeCollectionsAddOrEditCostDialog.this.dismiss();
                            }
                        })
                        .create().show();
            }
        });
    }

    public void setCostTypeEntityList(@NonNull List<CostTypeEntity> costTypeEntityList) {
        this.mCostTypeEntityList = costTypeEntityList;
    }

    public void setEditEntity(@Nullable MakeCollectionsFragment.MoneyEntity editEntity) {
        this.mEditEntity = editEntity;
    }

    public void setOnDeleteListener(@Nullable OnDeleteListener onDeleteListener) {
        this.mOnDeleteListener = onDeleteListener;
    }

    public void setOnSaveListener(@Nullable OnSaveListener onSaveListener) {
        mOnSaveListener = onSaveListener;
    }

    /**
     * Called on each successful save with the filled entity, just before the dialog dismisses.
     */
    public interface OnSaveListener{
        void onSave(MakeCollectionsFragment.MoneyEntity moneyEntity);
    }
    /**
     * Called after delete is confirmed, with the entity that was being edited.
     */
    public interface OnDeleteListener{
        void onDelete(MakeCollectionsFragment.MoneyEntity moneyEntity);
    }
}
