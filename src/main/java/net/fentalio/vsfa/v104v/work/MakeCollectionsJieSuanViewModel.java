/*
 * A LinearLayout row for choosing a 结算账户 key from code category C208 and entering a 收款 amount and
 * a 付款 amount, with a delete button. Tapping the account label opens a single-choice dialog of
 * C208 entries, minus the keys the host reports as already used, and stores the pick. Any amount
 * edit notifies the host through the amount listener. Losing focus normalizes the amount text. A
 * confirmed delete hands this row to the delete listener. The host reads the row's state back
 * through the getters, as JieSuanModel.newInstance does.
 */
package net.fentalio.vsfa.v104v.work;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class MakeCollectionsJieSuanViewModel extends LinearLayout {
    @Nullable
    private OnGetSelectedJieSuanAccountKeyListListener mOnGetSelectedJieSuanAccountKeyListListener;
    @Nullable
    private OnPriceChangedListener mOnAmountChangedListener;
    @Nullable
    private OnDeleteActionTriggeredListener mOnDeleteActionTriggeredListener;
    private View btnDelete;
    private TextView tv结算账户;
    /**
     * Set only through set结算账户Key, either by the host or by a dialog pick. Until then get结算账户Key
     * returns null and the label shows whatever the layout holds.
     */
    private String m结算账户Key;
    private EditTextEx2 edt收款金额;
    private EditTextEx2 edt付款金额;

    public MakeCollectionsJieSuanViewModel(Context context) {
        this(context, null);
    }

    public MakeCollectionsJieSuanViewModel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MakeCollectionsJieSuanViewModel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public MakeCollectionsJieSuanViewModel(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Runs a direct query for the C208 row that is not deleted, is enabled, has [ORDER] 0 and
     * ShowType 1, and returns its [KEY] column through DBHelper.getString.
     */
    public static String getDefaultJieSuanAccountKey() {
        return DBHelper.getString(DBHelper.getCursor(
                "SELECT [KEY] FROM SCM04_LesseeKey WHERE CodeCategory = 'C208' AND IsDelete = 0 AND IsEnabled = 1 AND [ORDER] = 0 AND ShowType = 1",
                new Object[]{}));
    }

    /**
     * Copies the C208 key/value list, dropping each entry whose key is in
     * skipJieSuanAccountKeyList. A null skip list keeps every entry. Items are matched by key
     * alone, not by object identity.
     */
    public static void showJieSuanAccountSelectView(@NonNull Context context, @Nullable List<String> skipJieSuanAccountKeyList, MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity> selectedListener) {
        List<KeyValueEntity> list = new ArrayList<>();
        for (KeyValueEntity entity : SCM04_LesseeKey.getKeyValueList("C208")) {
            if (skipJieSuanAccountKeyList == null || !skipJieSuanAccountKeyList.contains(entity.getKey())) {
                list.add(entity);
            }
        }
        MessageUtils.showSingleChoiceListDialog(context, "结算账户", list, null,
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity item1, @NonNull KeyValueEntity item2) {
                        return item1.getKey().equals(item2.getKey());
                    }
                }, selectedListener);
    }

    /**
     * The amount getters return trimmed text, so a field holding only spaces reads as an empty
     * string.
     */
    public String getFuKuan付款金额() {
        return edt付款金额.getText().toString().trim();
    }

    public void setFuKuan付款金额(String amount) {
        edt付款金额.setText(amount);
    }

    public String getShouKuan收款金额() {
        return edt收款金额.getText().toString().trim();
    }

    public void setShouKuan收款金额(String amount) {
        edt收款金额.setText(amount);
    }

    public EditTextEx getShouKuan收款金额EditText() {
        return edt收款金额;
    }

    public String get结算账户Key() {
        return m结算账户Key;
    }

    /**
     * The label shows the display value that the C208 key/value map holds for this key, so the
     * stored key and the visible name change together.
     */
    public void set结算账户Key(String key) {
        m结算账户Key = key;
        tv结算账户.setText(SCM04_LesseeKey.getKeyValues("C208").get(key));
    }

    public String get结算账户Name() {
        return tv结算账户.getText().toString().trim();
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's views become children of this row and the
        // findViewById calls below resolve against it.
        LayoutInflater.from(context).inflate(R.layout.work_make_collections_jiesuan_item, this, true);
        // In the layout editor preview, wiring stops here and every view field stays null.
        if (isInEditMode())
            return;
        tv结算账户 = findViewById(R.id.txvAccountName);
        tv结算账户.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host for the used keys each time the dialog opens, so accounts picked
                // in other rows since the last open are excluded too.
                showJieSuanAccountSelectView(getContext(), mOnGetSelectedJieSuanAccountKeyListListener == null ? null : mOnGetSelectedJieSuanAccountKeyListListener.onGetSelectedJieSuanAccountKeyList(), new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity selectedItem) {
                        // A null selection leaves the current key and label unchanged.
                        if (selectedItem == null)
                            return;
                        set结算账户Key(selectedItem.getKey());
                    }
                });
            }
        });
        edt收款金额 = findViewById(R.id.edtShouKuan);
        edt收款金额.setOnFocusChangeListener(new SetAsEmptyStringWhenIsZeroOnLostFocusListener());
        // Both amount fields report to the same listener, so the host recomputes totals on any
        // edit without knowing which field changed.
        edt收款金额.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (mOnAmountChangedListener != null)
                    mOnAmountChangedListener.onAmountChanged();
            }
        });
        findViewById(R.id.btnShouKuanCleanAll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the text watcher above, so the host is notified of
                // the cleared amount.
                edt收款金额.setText(null);
            }
        });
        edt付款金额 = findViewById(R.id.edtFuKuan);
        edt付款金额.setOnFocusChangeListener(new SetAsEmptyStringWhenIsZeroOnLostFocusListener());
        edt付款金额.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (mOnAmountChangedListener != null)
                    mOnAmountChangedListener.onAmountChanged();
            }
        });
        findViewById(R.id.btnFuKuanCleanAll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edt付款金额.setText(null);
            }
        });
        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive answer has a callback. Answering no just closes the box.
                MessageUtils.showQuestionMessageBox(MakeCollectionsJieSuanViewModel.this.getContext(), R.string.info_ensure_delete, R.string.answer_no, null, R.string.answer_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnDeleteActionTriggeredListener != null)
                            mOnDeleteActionTriggeredListener.OnDeleteActionTriggered(MakeCollectionsJieSuanViewModel.this);
                    }
                });
            }
        });
    }

    public void setOnAmountChangedListener(@Nullable OnPriceChangedListener listener) {
        mOnAmountChangedListener = listener;
    }

    public void setOnDeleteActionTriggeredListener(@Nullable OnDeleteActionTriggeredListener listener) {
        mOnDeleteActionTriggeredListener = listener;
    }

    public void setOnGetSelectedJieSuanAccountKeyListListener(@Nullable OnGetSelectedJieSuanAccountKeyListListener listener) {
        mOnGetSelectedJieSuanAccountKeyListListener = listener;
    }

    /**
     * Showing slides the button in from one own-width to the right (X from 1 to 0). Hiding slides
     * it out (0 to 1) and then sets it GONE. Both slides take 250 ms.
     */
    public void showDeleteActionView(boolean onOff) {
        if (onOff) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(250);
            btnDelete.setAnimation(animation);
            btnDelete.setVisibility(VISIBLE);
        } else {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(250);
            btnDelete.setAnimation(animation);
            btnDelete.setVisibility(GONE);
        }
    }

    public interface OnGetSelectedJieSuanAccountKeyListListener {
        List<String> onGetSelectedJieSuanAccountKeyList();
    }

    public interface OnPriceChangedListener {
        void onAmountChanged();
    }

    public interface OnDeleteActionTriggeredListener {
        void OnDeleteActionTriggered(@NonNull MakeCollectionsJieSuanViewModel model);
    }

    /**
     * Applied to both amount fields. It acts only when focus is lost, and blank text is left
     * untouched.
     */
    class SetAsEmptyStringWhenIsZeroOnLostFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                return;
            }
            TextView amountTextView = (TextView) v;
            String text = amountTextView.getText().toString().trim();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(text))
                return;

            // Text that obj2double reads as 0, such as "0.00", becomes "". Other text is
            // reformatted by NumberUtils.getPrice. Either setText fires the amount listener again.
            amountTextView.setText(Utils.obj2double(text, 0.0) == 0.0 ? "" : NumberUtils.getPrice(text));
        }
    }


}
