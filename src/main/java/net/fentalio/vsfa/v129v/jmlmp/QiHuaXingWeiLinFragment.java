/*
 * Edits a list of selected persons, each holding a percentage, with all state kept in the
 * QiHuaXingWeiLinManager from getStateManager. The add button opens a single-choice dialog that
 * offers the manager's cached list and can fetch a fresh one with Account.Person.Query. The chosen
 * person comes back through OnSingleItemsSelected, is added, and the list is rebuilt. Each row has
 * a delete icon and a counter for the person's percent, which rejects changes that push the total
 * past 100. The header shows the login person's name and 100 minus the manager's others total.
 * onSave commits the manager after the base save.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.AlertListDialogAsync;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;

public class QiHuaXingWeiLinFragment extends WorkBaseFragment<QiHuaXingWeiLinManager>
        implements MessageUtils.OnSingleItemsSelectedListener<QiHuaXingWeiLinFragment.ApiResponseData>{
    private static final String TAG = "QiHuaXingWeiLin";
    private BaseAdapterEx3<String> mAdapter;
    private TextView txvCurrentPersonPercent;

    /**
     * A null selection is ignored and leaves the list unchanged.
     */
    @Override
    public void OnSingleItemsSelected(@Nullable ApiResponseData selectedItem) {
        if(selectedItem==null) return;
        getStateManager().add2SelectedPersonList(selectedItem);
        refreshList();
    }

    private void onAddClick() {
        AlertListDialogAsync.showSingleChoiceListDialog(requireContext(),
                "获取人员列表",
                new AlertListDialogAsync.OnGetListItemListener<ApiResponseData>() {
                    @Override
                    public void requestDataFromCache(@NonNull Runnable1<List<ApiResponseData>> onGetDataOK, Runnable onNoData) {
                        // Serves the list stored by the last successful server fetch, and never
                        // calls onNoData.
                        onGetDataOK.run(getStateManager().getCouldSelectPersonList());
                    }

                    @Override
                    public void requestDataFromServerAsync(@NonNull final Runnable1<List<ApiResponseData>> onGetDataOK, final Runnable onNoData) {
                        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                                .setActionName("Account.Person.Query")
                                .addRequestParams("BillType", "QIHUA")
                                .setOnError((errMsg)->{
                                    // On failure the error is shown in a message box, and onNoData
                                    // is run when one is given.
                                    MessageUtils.showOkMessageBox(requireActivity(), "", errMsg.getMessage());
                                    if(onNoData != null) onNoData.run();
                                })
                                .setOnSuccessBeforePostExecute((response)->{
                                    // Stores the fetched list as the cache that
                                    // requestDataFromCache serves. This happens before the success
                                    // callback below passes the same list to the dialog and toasts
                                    // its size.
                                    if(response.Data != null) getStateManager().setCouldSelectPersonList(response.Data.Data);
                                })
                                .setOnSuccess((response)->{
                                    if(response.Data == null) return;
                                    LogEx.i(TAG, "Account.Person.Query","数据刷新到=",response.Data.Data.size());
                                    ToastEx.show(String.format(TextUtils.getString(R.string.p1302),response.Data.Data.size()));
                                    if(onGetDataOK!=null) onGetDataOK.run(response.Data.Data);
                                })
                                .requestAsyncWithDialog(requireActivity(),ApiResponse.class);
                    }
                },
                null,
                (selectedItem,inputtedText) -> false,
                this)
        ;
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.work_qi_hua_xing_wei_lin, container, false);
        ((TextView)rootView.findViewById(R.id.txvPerson)).setText(VSfaConfig.getLastLoginEntity().getPersonName());
        txvCurrentPersonPercent = rootView.findViewById(R.id.txvSelectedCount);
        ((RecyclerListView)rootView.findViewById(R.id.listView)).setAdapter(mAdapter = new BaseAdapterEx3<String>(getContext(), R.layout.work_qi_hua_xing_wei_lin_item, null) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull String personId) {
                // Binds the name and current percent. The counter is filled through
                // setCountNoNotify before its listener is attached.
                holder.getTextView(R.id.txvName).setText(getStateManager().getPersonName(personId));
                ((CounterView)holder.getView(R.id.txvCount)).setCountNoNotify(getStateManager().getPersonPercent(personId));
                ((CounterView)holder.getView(R.id.txvCount)).setOnCountChangeListener((oldCount, newCount) -> {
                    // The new value may not exceed 100 minus the others total plus this person's
                    // current percent. With an others total of 70, a current 20 and a new 60,
                    // 100-70+20-60 = -10, so the counter goes back to 20 and a toast is shown. A
                    // new 50 gives 0 and is accepted.
                    if(100-getStateManager().getOthersTotalPercent()+getStateManager().getPersonPercent(personId)-newCount<0){
                        ((CounterView)holder.getView(R.id.txvCount)).setCountNoNotify(getStateManager().getPersonPercent(personId));
                        ToastEx.show("合计不能超过100");
                        return;
                    }
                    // Only the header is refreshed here, not the whole list, since just this row's
                    // value changed.
                    getStateManager().setPersonPercent(personId,newCount);
                    refreshTotalPersonPercent();
                });
                holder.getView(R.id.ivDelete).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        // The percent is set to zero before the person leaves the selected list,
                        // then the list and header are rebuilt.
                        getStateManager().setPersonPercent(personId,0);
                        getStateManager().deleteFromSelectedList(personId);
                        refreshList();
                    }
                });
            }
        });
        rootView.findViewById(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                onAddClick();
            }
        });
        // Fills the list from existing manager state so earlier selections appear when the view is
        // created again.
        refreshList();
        return rootView;
    }

    @Override
    public void onSave() {
        super.onSave();
        getStateManager().commit();
    }

    private void refreshList() {
        // Before onCreateViewEx has run there is no adapter, so selection updates are skipped
        // here. They are picked up by the refreshList call at the end of onCreateViewEx.
        if(mAdapter == null) return;
        mAdapter.setOriginalItems(getStateManager().getSelectedPersonList());
        mAdapter.refresh();
        refreshTotalPersonPercent();
    }

    private void refreshTotalPersonPercent() {
        if(txvCurrentPersonPercent == null) return;
        // An others total of 70 shows as 30%.
        txvCurrentPersonPercent.setText(100-getStateManager().getOthersTotalPercent() + "%");
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseDataR> {}
    public static class ApiResponseDataR{
        public List<QiHuaXingWeiLinFragment.ApiResponseData> Data;
    }

    public static class ApiResponseData{
        public String PersonID;
        public String PersonName;

        @NonNull
        @Override
        public String toString() {
            // Gives the text used when the item is turned into a string. That is PersonName, or
            // PersonID when the name is null, empty or only whitespace, so a name of " " with ID
            // P1 shows P1.
            return TextUtils.valueOfNoNull(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(PersonName, PersonID));
        }

    }

}
