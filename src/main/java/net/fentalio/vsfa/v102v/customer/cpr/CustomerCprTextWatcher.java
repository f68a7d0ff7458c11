package net.fentalio.vsfa.v102v.customer.cpr;

import android.text.Editable;
import android.text.TextWatcher;

import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;

/**
 * 客户动态属性输入框的监听:输入的内容写回当前绑定的属性项(列表复用输入框时通过setCurrentEntity改绑)
 */
public class CustomerCprTextWatcher implements TextWatcher {
    private CM11_BasiceDataConfigEntity mCurrentEntity;
    private CustomerAddOrEditMode mAddOrEditMode;

    public void setCurrentEntity(CM11_BasiceDataConfigEntity entity, CustomerAddOrEditMode addOrEditMode) {
        mCurrentEntity = entity;
        mAddOrEditMode = addOrEditMode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mCurrentEntity != null) {
            mCurrentEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString(), mAddOrEditMode);
        }
    }
}
