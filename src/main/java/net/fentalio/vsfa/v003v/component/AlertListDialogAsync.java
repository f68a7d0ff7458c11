/*
 * Shows a searchable, refreshable list dialog for choosing one item or several, and hands the
 * choice back through a listener. Items come from the cache callback first; the server callback is
 * used only when the cache gives null or an empty list, and the dialog is built once a list
 * arrives. The current selection is a mutable list kept in the ListView's tag, and a single choice
 * is stored as a one-element list. Item clicks, select-all, the adapter's checked states and the
 * confirm button all read or change that list. Swipe refresh and the refresh button reload items
 * from the server but keep the selection and the search text.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.widget.WidgetUtils;
import net.fentalio.vsfa.R;

/**
 * 弹出列表的对话框，支持多选或者单选
 * 异步版本
 */
public class AlertListDialogAsync{

    /**
     * Data source for the dialog: each method should call the success runnable with the loaded
     * list, or the fail runnable if loading fails.
     */
    public interface OnGetListItemListener<T>{
        void requestDataFromCache(Runnable1<List<T>> onSuccessRunnable, Runnable onFailRunnable);
        void requestDataFromServerAsync(Runnable1<List<T>> onSuccessRunnable, Runnable onFailRunnable);
    }

    /**
     * 显示一个可刷新多选列表的对话框
     * @param context context
     * @param title 标题
     * @param isSelectedItems 已选中项
     * @param getIsTwoItemEquals 判断两个项目是否相同
     */
    public static <T> void showMultiChoiceListDialog(@NonNull Context context, @Nullable CharSequence title,
                                                  final OnGetListItemListener<T> onGetItemsListener/*用于刷新*/,
                                                  @Nullable final List<T> isSelectedItems,
                                                  @Nullable MessageUtils.OnItemEqualsListener<T> getIsTwoItemEquals,
                                                  @NonNull final MessageUtils.OnMultiItemsSelectedListener<T> listener) {
        // Passes no display function, so each item is shown through TextUtils.valueOfNoNull. The
        // single-choice listener is null, so the dialog opens in multi-choice mode.
        showAsListDialog(context, title, onGetItemsListener, null, getIsTwoItemEquals, isSelectedItems, listener, null, null);
    }
    /**
     * 显示一个可刷新多选列表的对话框
     * @param context context
     * @param title 标题
     * @param isSelectedItems 已选中项
     * @param getDisplayText 列表项获取显示内容函数
     * @param getIsTwoItemEquals 判断两个项目是否相同
     */
    public static <T> void showMultiChoiceListDialog(@NonNull Context context, @Nullable CharSequence title,
                                                 final OnGetListItemListener<T> onGetItemsListener,/*用于刷新*/
                                                 @Nullable  List<T> isSelectedItems,
                                                 @Nullable  MessageUtils.OnItemDisplayListener<T> getDisplayText,
                                                 @Nullable  MessageUtils.OnItemEqualsListener<T> getIsTwoItemEquals,
                                                 @NonNull final  MessageUtils.OnMultiItemsSelectedListener<T> listener) {
        showAsListDialog(context, title, onGetItemsListener, getDisplayText, getIsTwoItemEquals, isSelectedItems, listener, null, null);
    }

    /**
     * 显示一个可刷新单选列表的对话框
     * @param context context
     * @param title 标题
     * @param isSelectedItem 已选中项
     * @param getIsTwoItemEquals 判断两个项目是否相同
     */
    public static <T> void showSingleChoiceListDialog(@NonNull Context context, @Nullable CharSequence title,
                                                      final OnGetListItemListener<T> onGetItemsListener,/*用于刷新*/
                                                      @Nullable T isSelectedItem,
                                                      @Nullable MessageUtils.OnItemEqualsListener<T> getIsTwoItemEquals,
                                                      @NonNull final MessageUtils.OnSingleItemsSelectedListener<T> listener) {
        // A non-null single-choice listener is the only thing that switches the dialog into
        // single-choice mode. The multi-choice arguments are passed as null.
        showAsListDialog(context, title, onGetItemsListener, null, getIsTwoItemEquals, null, null, isSelectedItem, listener);
    }

    /**
     * Loads items before the dialog exists. The overload it calls takes the item list as its
     * fourth argument, ahead of the display function.
     */
    private static <T> void showAsListDialog(final Context context,
                                             @Nullable final CharSequence title,
                                             final OnGetListItemListener<T> onGetItemsListener/*用于刷新*/,
                                             @Nullable  MessageUtils.OnItemDisplayListener<T> getDisplayText,
                                             @Nullable  MessageUtils.OnItemEqualsListener<T> getIsTwoItemEquals,
                                             @Nullable  List<T> isSelectedItems,
                                             final MessageUtils.OnMultiItemsSelectedListener<T> multiItemsSelectedListener,
                                             T isSelectedItem,
                                             final MessageUtils.OnSingleItemsSelectedListener<T> singleItemsSelectedListener)
    {
        // Example: the cache gives an empty list, so the server request runs and the dialog opens
        // only when that request calls back with items2.
        onGetItemsListener.requestDataFromCache((List<T> items)->{
            if(items == null || items.isEmpty()) {
                onGetItemsListener.requestDataFromServerAsync((List<T> items2)->showAsListDialog(context, title, onGetItemsListener, items2, getDisplayText, getIsTwoItemEquals, isSelectedItems, multiItemsSelectedListener, isSelectedItem, singleItemsSelectedListener),null);
            }else{
                showAsListDialog(context, title, onGetItemsListener, items, getDisplayText, getIsTwoItemEquals, isSelectedItems, multiItemsSelectedListener, isSelectedItem, singleItemsSelectedListener);
            }
        },null);
    }

    /**
     * 显示一个可刷新多选列表的对话框
     * @param context context
     * @param title 标题
     * @param items 总列表
     * @param getDisplayText 列表项获取显示内容函数
     * @param isSelectedItems 已选中项
     * @param getIsTwoItemEquals 判断两个项目是否相同
     * @param multiItemsSelectedListener 当列表项被选择时监听器
     * @param singleItemsSelectedListener 当列表项被选择时监听器
     */
    private static <T> void showAsListDialog(final Context context,
                                             @Nullable CharSequence title,
                                             final OnGetListItemListener<T> onGetItemsListener/*用于刷新*/,
                                             final List<T> items/*待选择的列表*/,
                                             @Nullable final  MessageUtils.OnItemDisplayListener<T> getDisplayText,
                                             @Nullable final  MessageUtils.OnItemEqualsListener<T> getIsTwoItemEquals,
                                             @Nullable final  List<T> isSelectedItems,
                                             final MessageUtils.OnMultiItemsSelectedListener<T> multiItemsSelectedListener,
                                             final T isSelectedItem,
                                             final MessageUtils.OnSingleItemsSelectedListener<T> singleItemsSelectedListener)
    {
        // Decides the mode from the single listener alone. Every later branch on isSingleChoice
        // depends on this.
        final boolean isSingleChoice = singleItemsSelectedListener != null;
        try {
            final View viewRoot = LayoutInflater.from(context).inflate(R.layout.alert_list_dialog_async, null, false);
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setView(viewRoot)
                    .create();
            ((TextView)viewRoot.findViewById(android.R.id.title)).setText(title);

            final EditText searchView = (EditText) viewRoot.findViewById(net.fentalio.framework.R.id.search);
            final CheckedTextView chkSelectAll = (CheckedTextView) viewRoot.findViewById(android.R.id.selectAll);

            // The tag always holds a fresh ArrayList, so toggles change a private copy and never
            // the caller's isSelectedItems.
            final ListView listViewRef = (ListView) viewRoot.findViewById(android.R.id.list);
            //已选项保存在ListView的Tag里
            if(isSingleChoice){
                if (isSelectedItem == null) {
                    listViewRef.setTag(new ArrayList<T>());
                } else {
                    // Wraps the one selected item in a list so that single and multi mode share
                    // the same matching and toggling code.
                    List<T> selectedItems = new ArrayList<>();
                    selectedItems.add(isSelectedItem);
                    listViewRef.setTag(selectedItems);//将单选转化为多选
                }
            }else{
                if (isSelectedItems == null) {
                    listViewRef.setTag(new ArrayList<T>());
                } else {
                    listViewRef.setTag(new ArrayList<T>(isSelectedItems));
                }
            }

            // Each row's checked state is read from the tag every time the row is drawn. A
            // refresh() after the selection changes is therefore enough to update the checkmarks.
            final BaseAdapterEx3<T> adapter = new BaseAdapterEx3<T>(context, isSingleChoice ? net.fentalio.framework.R.layout.alert_list_dialog_listview_item_single_choice : net.fentalio.framework.R.layout.alert_list_dialog_listview_item_multiple_choice, items) {
                @Override
                public void convertView(@NonNull ViewHolder holder, @NonNull T item) {
                    holder.getCheckedTextView(android.R.id.text1).setText(getDisplayText(item));
                    List<T> tagT = (List<T>) listViewRef.getTag();
                    holder.getCheckedTextView(android.R.id.text1).setChecked(isContains(tagT, item));
                }

                @NonNull
                private CharSequence getDisplayText(@NonNull T item) {
                    // Without a display function, the item's string value is used. Search
                    // filtering uses the same text.
                    return getDisplayText == null ? TextUtils.valueOfNoNull(item) : getDisplayText.onItemDisplay(item);
                }

                private boolean isContains(List<T> items, T item) {
                    for (T itemT : items) {
                        // An item counts as selected if it is the same instance, or if the
                        // optional equality callback says the two are equal. With no callback, an
                        // equal but distinct object, such as one from a reloaded list, is not
                        // shown as checked.
                        if (itemT == item || (getIsTwoItemEquals != null && getIsTwoItemEquals.equals(itemT, item))) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                @NonNull
                protected List<T> performFiltering(@NonNull List<T> originalItems, CharSequence constraint, Object... extObjects) {
                    // Blank or whitespace-only search text returns the full list. Otherwise the
                    // match is a case-insensitive substring test on the display text, so "ab"
                    // matches "CAB".
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(constraint))
                        return originalItems;
                    List<T> filteredItems = new ArrayList<>();
                    for (T o : originalItems) {
                        if (TextUtils.containsIgnoreCase(TextUtils.valueOfNoNull(getDisplayText(o)), constraint.toString()))
                            filteredItems.add(o);
                    }
                    return filteredItems;
                }
            };
            listViewRef.setAdapter(adapter);
            // Holds the latest full, unfiltered list. The lambdas can only capture final
            // variables, so refreshes swap the list in here, and select-all and the all-selected
            // check read it.
            final AtomicReference<List<T>> currentItems = new AtomicReference<>(items);
            listViewRef.setOnItemClickListener(new OnItemClickListenerEx<T>() {
                // Collects every selected entry that matches the clicked item, so duplicates are
                // all removed together in multi mode.
                private List<T> getContainsItemList(List<T> items, T item) {
                    List<T> res = new ArrayList<>();
                    for (T itemT : items) {
                        if (itemT == item || (getIsTwoItemEquals != null && getIsTwoItemEquals.equals(itemT, item))) {
                            res.add(itemT);
                        }
                    }
                    return res;
                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, T item) {
                    List<T> tagT = (List<T>) listViewRef.getTag();
                    if(isSingleChoice){
                        // Single mode: clicking an unselected item makes it the only selection,
                        // and clicking the selected one clears the selection. The listener then
                        // receives null.
                        List<T> containsList = getContainsItemList(tagT, item);
                        if(containsList.isEmpty()){
                            tagT.clear();
                            tagT.add(item);
                        }else{
                            tagT.clear();
                        }
                    }else {
                        // Multi mode toggles the item, then recomputes the select-all box against
                        // the full current list rather than the filtered rows.
                        List<T> containsList = getContainsItemList(tagT, item);
                        if (containsList.isEmpty()) {
                            tagT.add(item);
                        } else {
                            tagT.removeAll(containsList);
                        }
                        chkSelectAll.setChecked(MessageUtils.isHadSelectAll(currentItems.get(), tagT, getIsTwoItemEquals));
                    }
                    if (isSingleChoice) {
                        // Closes the dialog first, then reports the first selected element, or
                        // null when the list is empty.
                        alertDialog.dismiss();
                        tagT = (List<T>) listViewRef.getTag();
                        singleItemsSelectedListener.OnSingleItemsSelected(tagT.size() == 0 ? null : tagT.get(0));
                    } else {
                        ((BaseAdapterEx) parent.getAdapter()).refresh();
                    }
                }
            });
            // Search text changes go through a debounced watcher that re-filters the adapter with
            // the entered text.
            searchView.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
                @Override
                public void afterTextChangedEx(Editable s) {
                    ((BaseAdapterEx) listViewRef.getAdapter()).filter(TextUtils.valueOfNoNull(s));
                }
            });

            chkSelectAll.setVisibility(isSingleChoice ? View.GONE : View.VISIBLE);
            // The initial select-all state is computed from the caller's original selection,
            // before any toggles.
            chkSelectAll.setChecked(!isSingleChoice && MessageUtils.isHadSelectAll(items, isSelectedItems, getIsTwoItemEquals));
            chkSelectAll.setOnClickListener((View v) -> {
                // Toggles the checkbox by hand, then acts on the new state. Checking fills the
                // tag, and unchecking empties it.
                chkSelectAll.setChecked(!chkSelectAll.isChecked());
                List<T> tagT = (List<T>) listViewRef.getTag();
                if (chkSelectAll.isChecked()) {
                    tagT.clear();
                    // Selects every item of the current full list, including the ones hidden by the
                    // current search text.
                    tagT.addAll(currentItems.get());
                } else {
                    tagT.clear();
                }
                ((BaseAdapterEx) listViewRef.getAdapter()).refresh();
            });
            // The first button closes the dialog without calling any selection listener.
            viewRoot.findViewById(android.R.id.button1).setOnClickListener((View v)->{
                alertDialog.cancel();
                alertDialog.dismiss();
            });
            if(isSingleChoice){
                viewRoot.findViewById(android.R.id.button2).setVisibility(View.GONE);
            }else{
                // Only multi mode has a confirm button. It passes the tag list itself to the
                // listener.
                viewRoot.findViewById(android.R.id.button2).setOnClickListener((View v)-> {
                            alertDialog.dismiss();
                            multiItemsSelectedListener.OnMultiItemsSelected((List<T>) listViewRef.getTag());
                        }
                );
            }

            // The layout may lack the refresh views, so both the swipe layout and the refresh
            // button are null-checked before use.
            final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)viewRoot.findViewById(R.id.swipeRefreshLayout);
            if(mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
                mSwipeRefreshLayout.setOnRefreshListener(()->{
                    // With no network, the spinner is stopped and no request is sent.
                    if (!NetUtils.checkNetworkIsAvailable(context)) {
                        mSwipeRefreshLayout.setRefreshing(false);//结束刷新
                        return;
                    }
                    mSwipeRefreshLayout.setRefreshing(true);//设置刷新动画
                    onGetItemsListener.requestDataFromServerAsync((List<T> newItems)->{
                        mSwipeRefreshLayout.setRefreshing(false);//结束刷新动画
                        // Replaces the full list, sets it as the adapter source, and re-applies
                        // the current search text. The selection tag is left untouched, so items
                        // selected before the refresh stay selected.
                        currentItems.set(newItems);
                        adapter.setOriginalItems(newItems);
                        adapter.refilter();
                    },()->{mSwipeRefreshLayout.setRefreshing(false);});//结束刷新动画
                });
                WidgetUtils.fixScrollIssueWhenListViewInSwipeRefreshLayout(listViewRef, mSwipeRefreshLayout);
            }

            View btnRefresh = viewRoot.findViewById(R.id.btnRefresh);
            final BaseAdapterEx3<T> mAdapter = adapter;
            if(btnRefresh != null) {
                btnRefresh.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    public void onClickEx(View view) {
                        if(mSwipeRefreshLayout != null){
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                        // Same reload path as swipe refresh, but without the network check. The
                        // spinner is driven only when the swipe layout exists.
                        onGetItemsListener.requestDataFromServerAsync((List<T> newItems)->{
                            if(mSwipeRefreshLayout != null){
                                mSwipeRefreshLayout.setRefreshing(false);//结束刷新动画
                            }
                            currentItems.set(newItems);
                            mAdapter.setOriginalItems(newItems);
                            mAdapter.refilter();
                        },()->{
                            if(mSwipeRefreshLayout != null){
                                mSwipeRefreshLayout.setRefreshing(false);//结束刷新动画
                            }
                        });
                    }
                });
            }

            // The dialog must be shown before its internal content views can be looked up and
            // given transparent backgrounds.
            alertDialog.show();
            try
            {   //去掉整个对话框的直角边
                // Clears the background of the custom content area and of its parent. Any failure
                // here is only printed, and the dialog stays open.
                alertDialog.findViewById(android.R.id.custom).setBackgroundResource(android.R.color.transparent);//去掉中间ListView的背景
                ((View)(alertDialog.findViewById(android.R.id.custom).getParent())).setBackgroundResource(android.R.color.transparent);//去掉 上面Title的背景
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {//如果发生了异常，则将 Message 和 Stack Trace显示出来
            // Any failure while building the dialog is logged and then shown to the user in a
            // plain alert containing the exception text. A failure of that alert is only printed.
            LogEx.w("显示多选列表对话框异常", ex);
            try {
                new AlertDialog.Builder(context)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(LogHelper.any2String(ex))
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
            }catch(Exception ex2){
                ex2.printStackTrace();
            }
        }
    }
}
