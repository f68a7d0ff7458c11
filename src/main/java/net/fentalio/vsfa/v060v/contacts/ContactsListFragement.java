/*
 * Builds the contacts screen: a title picker listing the contact groups plus an "all" entry, and a
 * list of contacts below it. Picking a group reloads the list from the database, and an empty
 * group key means every contact. Tapping a contact opens the details screen with its TID. The
 * group list built at creation is shared by the picker adapter and the item listener, which maps a
 * picked position back to it.
 */
package net.fentalio.vsfa.v060v.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.ResourceUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;

public class ContactsListFragement extends VSfaBaseFragment{
    @Nullable
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts_list, container, false);

        // A pseudo-group with no MailGroupKey. At position 0 it stands for all contacts, since an
        // empty key loads the full list below.
        Demo01_MailListEntity noRestrictions = new Demo01_MailListEntity();
        noRestrictions.setGroupName("全部");
        List<Demo01_MailListEntity> groupList = new Demo01_MailListEntity.Dao(getActivity()).getAllGroupName();
        groupList.add(0,noRestrictions);

        final TextView txvTitle = rootView.findViewById(R.id.txvTitle);
        txvTitle.setText(groupList.get(0).getGroupName());

        // A size of 1 means the query returned no groups, so there is nothing to pick and no arrow
        // is drawn.
        final Drawable ddd = (groupList.size() == 1) ? null : onCreateView_getTitleDropDownDrawable();
        txvTitle.setCompoundDrawables(null, null,
                ddd, null);
        final AutoCompleteTextView edtTitle = rootView.findViewById(R.id.edtTitle);
        edtTitle.setThreshold(0);
        // With focus turned off the field takes no typed input; the click listener below opens the
        // list instead.
        edtTitle.setFocusable(false);
        edtTitle.setFocusableInTouchMode(false);
        edtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtTitle.showDropDown();
            }
        });
        edtTitle.setAdapter(new GroupAdapter(getActivity(), groupList));

        final ListView lv_addressbook = rootView.findViewById(R.id.lv_addressbook);
        // Starts with every contact, matching the "all" title shown first.
        lv_addressbook.setAdapter(new AddressBookAdapter(getActivity(), new Demo01_MailListEntity.Dao(getActivity()).getAllGroupList()));
        lv_addressbook.setOnItemClickListener(new OnItemClickListenerEx<Demo01_MailListEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final Demo01_MailListEntity entity) {
                Intent intent = new Intent(getActivity(), ContactsDetailsActivity.class);
                // The details screen looks the contact up again by this TID.
                intent.putExtra(ContactsDetailsActivity.EXTRA_KEY_STR_TID, entity.getTID());
                startActivity(intent);
            }
        });

        edtTitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is taken as an index into groupList, the same list the picker
                // adapter was built from.
                Demo01_MailListEntity entity = groupList.get(position);
                final String selectedGroupKey = entity.getMailGroupKey();
                txvTitle.setText(entity.getGroupName());
                List<Demo01_MailListEntity> infolist;
                if (TextUtils.isEmptyOrOnlyWhiteSpace(selectedGroupKey)){
                    infolist = new Demo01_MailListEntity.Dao(getActivity()).getAllGroupList();
                }else {
                     infolist = new Demo01_MailListEntity.Dao(getActivity()).getGroupList(selectedGroupKey);
                }
                // A new adapter replaces the old one on each pick rather than updating it.
                lv_addressbook.setAdapter(new AddressBookAdapter(getActivity(),infolist));

            }
        });
        return rootView;
    }

    @NonNull
    private Drawable onCreateView_getTitleDropDownDrawable() {
        Drawable ddd = getResources().getDrawable(R.drawable.ic_role_down);
        // setCompoundDrawables draws nothing unless bounds are set, so the drawable's minimum size
        // is used.
        ddd.setBounds(0, 0, ddd.getMinimumWidth(), ddd.getMinimumHeight());
        return ddd;
    }

    private static final class GroupAdapter extends BaseAdapterEx2<Demo01_MailListEntity> {
        public GroupAdapter(Context context, List<Demo01_MailListEntity> list) {
            super(context, R.layout.role_popup_view_list_item, list);
        }

        @Override
        public CharSequence convertResultToStringEx(Demo01_MailListEntity entity) {
            // The group name is the text the adapter reports for an entry.
            return entity.getGroupName();
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, Demo01_MailListEntity entity) {
            // The item layout's root is used directly as a TextView, so that layout must be a bare
            // TextView.
            TextView tv = (TextView) convertView;
            tv.setText( entity.getGroupName());
            tv.setTextColor(ResourceUtils.getColor(R.color.primary_text));
            return convertView;
        }
    }

    /**
     * 通讯录条目适配器
     */
    private static class AddressBookAdapter extends BaseAdapterEx3<Demo01_MailListEntity> {
        public AddressBookAdapter(Context context, List<Demo01_MailListEntity> dataList) {
            super(context, R.layout.contacts_item, dataList);
        }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull Demo01_MailListEntity entity) {

            holder.getTextView(R.id.txvName).setText(entity.getName());
            // Contacts with no position show a fixed fallback string instead of a blank line.
            holder.getTextView(R.id.txvInfo).setText(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getPositionName()) ?
                    TextUtils.getString(R.string.z6074) :entity.getPositionName());
        }
    }

}
