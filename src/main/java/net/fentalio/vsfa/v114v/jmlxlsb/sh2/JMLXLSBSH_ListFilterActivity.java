/*
 * Extends the shared list filter screen with a person selector, whose choice is stored in
 * JMLXLSBSH_ListFilterOptions as an account id and a display name. While the screen is open, the
 * txvPerson view holds the choice: its text is the name and its tag is the id. initView copies
 * both from the options into the view, and the selection dialog and resetAll change them.
 * onSaveData copies them back into the options. Date checking is skipped when both dates are
 * blank, and the status choice list it supplies is empty.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListFilterActivity;

public class JMLXLSBSH_ListFilterActivity extends JMLXLSB_ListFilterActivity {
    @NonNull
    protected JMLXLSBSH_ListFilterOptions getFilterOptions() {
        if (mFilterOptions == null)
        {
            mFilterOptions = new JMLXLSBSH_ListFilterOptions();
        }
        return mFilterOptions;
    }
    private JMLXLSBSH_ListFilterOptions mFilterOptions;

    protected boolean checkSelectedDateIsInValid(String startDate, String endDate) {
        //如果时间为空，不检测
        if(TextUtils.isEmptyOrOnlyWhiteSpace(startDate) && TextUtils.isEmptyOrOnlyWhiteSpace(endDate)){
            return false;
        }else{
            return super.checkSelectedDateIsInValid(startDate, endDate);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        getTextView(R.id.txvPerson).setText(TextUtils.valueOfNoNull(getFilterOptions().getPersonAccountName()));
        // The id is kept on the tag so the selection dialog and onSaveData can read it back.
        getTextView(R.id.txvPerson).setTag(getFilterOptions().getPersonAccountId());
        getTextView(R.id.txvPerson).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelectPersonDialog();
            }
        });
    }

    @Override
    protected void onSaveData() {
        super.onSaveData();
        getFilterOptions().setPersonAccountName(TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getText()));
        // Reads the id back from the tag that initView, the selection dialog or resetAll last set.
        getFilterOptions().setPersonAccountId(TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag()));
    }

    @Override
    protected void resetAll() {
        super.resetAll();
        getTextView(R.id.txvPerson).setText("");
        // The tag is cleared along with the text so that the name and the id stay in step.
        getTextView(R.id.txvPerson).setTag(null);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.jml_xlsbsh_list_filter);
    }

    protected ArrayList<KeyValueEntity> getCouldSelectedStatusList(){
        // Returns an empty list, so this hook supplies no status choices.
        return new ArrayList<>();
    }

    private void showSelectPersonDialog(){
        JMLXLSBSH_ListFilterOptions filterOptions = getFilterOptions();
        // Queried from the local table each time the dialog opens, so it follows the current MS214
        // rows.
        final List<KeyValueEntity> personList = filterOptions.getPersonList();
        // With no rows there is nothing to choose, so a long toast is shown and no dialog opens.
        if (personList.isEmpty())
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1138));
            return;
        }
        // The current tag is wrapped in a KeyValueEntity with an empty value to mark the
        // preselected row; the equals listener compares keys only, so the empty value does not
        // affect the match.
        MessageUtils.showSingleChoiceListDialog(mContext,
                TextUtils.getString(R.string.info_choose),
                personList,
                new KeyValueEntity(TextUtils.valueOfNoNull(getTextView(R.id.txvPerson).getTag()), ""),
                new MessageUtils.OnItemDisplayListener<KeyValueEntity>()
                {
                    @Override
                    public CharSequence onItemDisplay(@NonNull KeyValueEntity value)
                    {
                        return value.getValue();
                    }
                },
                new MessageUtils.OnItemEqualsListener<KeyValueEntity>()
                {
                    @Override
                    public boolean equals(@NonNull KeyValueEntity v1, @NonNull KeyValueEntity v2)
                    {
                        // Keys are compared as strings and display values are ignored.
                        return TextUtils.valueOfNoNull(v1.getKey()).equals(TextUtils.valueOfNoNull(v2.getKey()));
                    }
                },
                new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>()
                {
                    @Override
                    public void OnSingleItemsSelected(@Nullable KeyValueEntity item)
                    {
                        // A null item clears both the text and the tag, just as resetAll does.
                        if(item == null) {
                            getTextView(R.id.txvPerson).setText(null);
                            getTextView(R.id.txvPerson).setTag(null);
                        }else {
                            getTextView(R.id.txvPerson).setText(item.getValue());
                            getTextView(R.id.txvPerson).setTag(item.getKey());
                        }
                    }
                });
    }
}
