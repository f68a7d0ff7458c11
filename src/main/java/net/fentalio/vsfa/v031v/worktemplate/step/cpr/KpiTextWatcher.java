package net.fentalio.vsfa.v031v.worktemplate.step.cpr;

import android.text.Editable;
import android.text.TextWatcher;

import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;

/**
 * 指标项输入框的监听:输入的内容写回当前绑定的指标项(列表复用输入框时通过setCurrentEntity改绑)
 */
public class KpiTextWatcher implements TextWatcher {
    private KpiItemEntity mCurrentEntity;

    public void setCurrentEntity(KpiItemEntity entity) {
        mCurrentEntity = entity;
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
            mCurrentEntity.setHadInputOrAddOrRemoveChoiceValue(s.toString());
        }
    }
}
