/*
 * Builds and shows AlertDialog-based message boxes and searchable list pickers for the UI thread.
 * Each message box path returns early when the owner is a finishing Activity, builds the dialog,
 * checks again, and then shows it through showDialogSafely, which turns show-time failures into a
 * false result instead of an exception. Every list overload funnels into showAsListDialog, where a
 * non-null single-choice listener selects single mode. The working selection is a copied list
 * stored as the ListView tag and shared by the adapter, the item click listener, the select-all
 * toggle and the confirm button. Items match by reference, widened by an optional
 * OnItemEqualsListener.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;

public class MessageUtils {
    private static final String TAG = "MessageUtils";

    /**
     * Supplies the text drawn for an item and searched by the filter. When no listener is given,
     * CharSequence items are shown as they are and other items go through TextUtils.valueOfNoNull.
     */
    public interface OnItemDisplayListener<T>{
        @Nullable CharSequence onItemDisplay(@NonNull T item);
    }

    /**
     * Extra equality rule used next to reference identity. Every match test checks == first and
     * consults this only when the references differ.
     */
    public interface OnItemEqualsListener<T>{
        boolean equals(@NonNull T itemA, @NonNull T itemB);
    }

    /**
     * Receives the dialog's own selection list when the multi-choice confirm button is pressed.
     * This is a copy made from the caller's selectedItems, not that list itself.
     */
    public interface OnMultiItemsSelectedListener<T>{
        void OnMultiItemsSelected(@Nullable List<T> items);
    }

    /**
     * Receives the tapped item in single-choice mode. It receives null when the user tapped the
     * already-selected item and so emptied the selection.
     */
    public interface OnSingleItemsSelectedListener<T>{
        void OnSingleItemsSelected(@Nullable T item);
    }

    /**
     * 旧版名称：以isTheSame判断两项相等
     */
    public static abstract class ItemsIsTheSameComparator<T> implements OnItemEqualsListener<T>{
        /**
         * Subclasses implement this instead of equals; the final bridge below forwards both
         * arguments unchanged.
         */
        public abstract boolean isTheSame(T item1, T item2);

        @Override
        public final boolean equals(@NonNull T itemA, @NonNull T itemB){
            return isTheSame(itemA, itemB);
        }
    }

    /**
     * 旧版名称：多选确定后以onMultiChoiceComplete回调
     */
    public static abstract class OnMultiChoiceDialogListener<T> implements OnMultiItemsSelectedListener<T>{
        /**
         * Subclasses implement this; the final OnMultiItemsSelected bridge forwards the list
         * unchanged, null included.
         */
        public abstract void onMultiChoiceComplete(List<T> choiceItems);

        @Override
        public final void OnMultiItemsSelected(@Nullable List<T> items){
            onMultiChoiceComplete(items);
        }
    }

    /**
     * 旧版名称：多选确定后以onOkButtonClick回调
     */
    public static abstract class OnMultiChoiceListDialogListener<T> implements OnMultiItemsSelectedListener<T>{
        /**
         * Same bridge as OnMultiChoiceDialogListener, differing only in the abstract method's
         * name.
         */
        public abstract void onOkButtonClick(List<T> items);

        @Override
        public final void OnMultiItemsSelected(@Nullable List<T> items){
            onOkButtonClick(items);
        }
    }

    /**
     * 判断列表中是否项目全被选中
     * @param allItems 全部的选项
     * @param selectedItems 当前选中的项目
     * @param equalsListener 判断项目是相等的规则(可为 null)
     */
    public static <T> boolean isHadSelectAll(List<T> allItems, List<T> selectedItems, @SuppressWarnings("SameParameterValue") @Nullable OnItemEqualsListener<T> equalsListener){
        // Null lists and differing sizes both give false. Because sizes must match, duplicates in
        // the selection can stand in for a missing item only if some item is also absent. Example:
        // all [a,b] with selected [b,a] gives true. All [a,b] with selected [a,a] passes the size
        // check, but b is never found, so the result is false.
        if(allItems == null || selectedItems == null || allItems.size() != selectedItems.size()){
            return false;
        }else {
            // Nested scan, O(n*m): for each item, search the selection by reference or by
            // equalsListener. The first item without a match ends the check with false.
            for (T item : allItems) {
                boolean isContains = false;
                for (T selectedItem : selectedItems) {
                    if (selectedItem == item || (equalsListener != null && equalsListener.equals(selectedItem, item))) {
                        isContains = true;
                        break;
                    }
                }
                if(!isContains){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 显示列表选择对话框
     * @param title 标题
     * @param items 选项
     * @param onItemDisplayListener 定位项目显示文本方法(可为 null)
     * @param equalsListener 判断项目是相等的规则(可为 null)
     *
     * @param multiSelectedItems 当前多选模式下选中的项目(可为 null)
     *                           单选时该参数应该为 null
     * @param multiListener 多选模式下选择项目后的确定回调
     *                      如果要使用多选模式,应该将 {@code singleListener} 传为 null
     *
     * @param singleSelectedItem 当前单选模式下选中的项目(可为null)
     * @param singleListener 单选模式下选择项目的确定回调
     *                       (为 null 代表多选模式,不为 null 则代表要使用单选模式)
     *                       如果要使用单选模式,必须传入该参数,且应该将 {@code multiSelectedItems} 传为 null
     */
    private static <T> AlertDialog showAsListDialog(Context ownerContext,
                                                    CharSequence title, List<T> items,
                                                    @Nullable OnItemDisplayListener<T> onItemDisplayListener,
                                                    @Nullable OnItemEqualsListener<T> equalsListener,
                                                    //----------- 多选模式 ----------
                                                    @Nullable List<T> multiSelectedItems,//多选下所有已选中的项目
                                                    @Nullable OnMultiItemsSelectedListener<T> multiListener,//只有多选情况下才回调
                                                    //----------- 单选模式 ----------
                                                    @Nullable T singleSelectedItem,//单选下当前选中的项目
                                                    @Nullable OnSingleItemsSelectedListener<T> singleListener//只有单选情况下才回调
    ) {
        // Mode depends only on singleListener. In single mode multiSelectedItems and multiListener
        // are ignored; in multi mode singleSelectedItem is ignored.
        boolean isSingleChoice = singleListener != null;
        // Any exception while building or showing ends in the catch below, which toasts, logs and
        // tries to show the error text in a plain alert. The method then returns null, so callers
        // must handle a null dialog.
        try {
            //----------- step 1/4 初始化布局 ----------
            View layout = LayoutInflater.from(ownerContext).inflate(R.layout.alert_list_dialog, null, false);
            // Title, search box, select-all, list and both buttons all come from the inflated
            // alert_list_dialog layout. None of them come from the builder.
            AlertDialog dialog = new AlertDialog.Builder(ownerContext).setCancelable(true).setView(layout).create();
            //----------------------------------------

            //----------- step 2/4 初始化View ----------
            ((TextView)layout.findViewById(android.R.id.title)).setText(title);
            EditText mEditText = layout.findViewById(R.id.search);
            CheckedTextView mSelectAll = layout.findViewById(android.R.id.selectAll);
            // The tag of this ListView holds the mutable selection list. The adapter reads it to
            // draw check marks and the listeners below read and change it, so it is set before the
            // adapter is attached.
            ListView contentList = layout.findViewById(android.R.id.list);

            //初始化选中的项目
            //这里的 SelectItems 采用 new ArrayList 的方式创建一个新的列表,避免修改传入的列表
            if(isSingleChoice){
                if(singleSelectedItem == null){
                    // Nothing is preselected, so the selection starts empty. In single mode the
                    // list never holds more than one element.
                    contentList.setTag(new ArrayList<>());
                }else{
                    ArrayList<T> selectItems = new ArrayList<>();
                    selectItems.add(singleSelectedItem);
                    contentList.setTag(selectItems);
                }
            }else {
                if(multiSelectedItems == null){
                    contentList.setTag(new ArrayList<>());
                }else{
                    // Copies the caller's selection, so toggling items never changes the caller's
                    // list.
                    ArrayList<T> selectItems = new ArrayList<>(multiSelectedItems);
                    contentList.setTag(selectItems);
                }
            }

            //初始化 adapter
            contentList.setAdapter(new BaseAdapterEx3<T>(ownerContext,isSingleChoice ? R.layout.alert_list_dialog_listview_item_single_choice : R.layout.alert_list_dialog_listview_item_multiple_choice, items) {
                // Runs for each drawn row: sets the row text and ticks the row when the tag
                // selection contains the item. Calling refresh() after a selection change is what
                // makes the check marks follow.
                @SuppressWarnings("unchecked")
                @Override
                public void convertView(@NonNull ViewHolder holder, @NonNull T item) {
                    //显示项目元素的"显示文本"
                    holder.getCheckedTextView(android.R.id.text1).setText(getDisplayText(item));

                    //显示项目元素的"选中"状态
                    List<T> mSelectedItems = (List<T>)contentList.getTag();
                    holder.getCheckedTextView(android.R.id.text1).setChecked(isContains(mSelectedItems, item));
                }
                // This display text is used both for the row label and for search matching in
                // performFiltering.
                @NonNull
                private CharSequence getDisplayText(@NonNull T item) {
                    //获取项目的显示文本
                    if(onItemDisplayListener == null) {
                        // Example: the String "Apple" is shown as itself, while an Integer 5 is
                        // passed through TextUtils.valueOfNoNull.
                        return (item instanceof CharSequence ? (CharSequence) item : TextUtils.valueOfNoNull(item));
                    }else{
                        return onItemDisplayListener.onItemDisplay(item);
                    }
                }
                // Same match rule as isHadSelectAll: reference identity first, then the optional
                // equalsListener.
                private boolean isContains(List<T> list,T item){
                    //判断一个项目在列表中是否存在
                    for(T listItem : list){
                        if(listItem == item || (equalsListener != null && equalsListener.equals(listItem,item))){
                            return true;
                        }
                    }
                    return false;
                }
                // Blank or whitespace-only input returns the full original list. Otherwise only
                // items whose display text contains the input, ignoring case, are kept. For
                // example, "ap" keeps "Apple" and "grape". Filtering changes only which rows are
                // listed; items hidden by the filter stay in the tag selection.
                @SuppressWarnings("ConstantConditions")
                @NonNull
                @Override
                protected List<T> performFiltering(@NonNull List<T> originalValues, CharSequence constraint, Object... args) {
                    //按项目的"显示文本"过滤(忽略大小写)
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(constraint)){
                        return originalValues;
                    }else{
                        List<T> filteredList = new ArrayList<>();
                        for(T item : originalValues){
                            if(TextUtils.containsIgnoreCase(TextUtils.valueOfNoNull(getDisplayText(item)),constraint.toString())){
                                filteredList.add(item);
                            }
                        }
                        return filteredList;
                    }
                }
            });

            // Handles row taps. It reads the tag selection, toggles the tapped item, then either
            // finishes the single choice or redraws the rows.
            contentList.setOnItemClickListener(new OnItemClickListenerEx<T>() {
                //找出列表中与该项目相等的所有项目
                private List<T> getContainsItemList(List<T> list, T item){
                    // Collects every selection entry that matches the item. In multi mode,
                    // deselecting then removes all of them at once.
                    List<T> resultList = new ArrayList<>();
                    for(T listItem : list){
                        if(listItem == item || (equalsListener != null && equalsListener.equals(listItem,item))){
                            resultList.add(listItem);
                        }
                    }
                    return resultList;
                }
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id, T item) {
                    // This is the same list object stored earlier, so changes made here are seen
                    // by the adapter and the confirm button.
                    List<T> mSelectedItems = (List<T>)contentList.getTag();

                    if(isSingleChoice){//单选逻辑
                        // Single mode toggles the choice. Tapping an unselected item replaces the
                        // selection with that item. Tapping the selected item empties the
                        // selection, which leads to a null callback below.
                        if(getContainsItemList(mSelectedItems, item).isEmpty()) {
                            mSelectedItems.clear();
                            mSelectedItems.add(item);
                        }else{
                            mSelectedItems.clear();
                        }
                    }else {//多选逻辑
                        // Multi mode adds an item that has no match and removes every match
                        // otherwise. After each tap the select-all box is recomputed against the
                        // full items list.
                        List<T> containList = getContainsItemList(mSelectedItems, item);
                        if (containList.isEmpty()) {
                            //添加到已选中列表中
                            mSelectedItems.add(item);
                        } else {//取消选择
                            // removeAll compares with Object.equals, so it removes the entries
                            // found above plus any other entry that equals one of them.
                            mSelectedItems.removeAll(containList);
                        }
                        //更新全选项目的选中状态
                        mSelectAll.setChecked(isHadSelectAll(items, mSelectedItems, equalsListener));
                    }
                    // Single mode dismisses first and then reports the choice. Multi mode stays
                    // open and only redraws, so row checks follow the tag selection.
                    if(isSingleChoice){//单选逻辑
                        dialog.dismiss();
                        List<T> selectedItems = (List<T>)contentList.getTag();
                        // Example: a selection [b] reports b, and an empty selection reports null.
                        singleListener.OnSingleItemsSelected(selectedItems.size() == 0 ? null : selectedItems.get(0));
                    }else {//多选逻辑
                        //更新子项节点显示
                        ((BaseAdapterEx)parent.getAdapter()).refresh();
                    }
                }
            });

            // Each debounced text change passes the current search text, turned into a non-null
            // string by valueOfNoNull, to the adapter's filter.
            mEditText.addTextChangedListener(new DebounceHelper.TextWatcherEx() {//按输入内容过滤列表
                @Override
                public void afterTextChangedEx(Editable s) {
                    ((BaseAdapterEx) contentList.getAdapter()).filter(TextUtils.valueOfNoNull(s));
                }
            });
            //----------------------------------------

            //----------- step 3/4 处理全选逻辑 ----------
            mSelectAll.setVisibility(isSingleChoice ? View.GONE : View.VISIBLE);
            // The initial select-all state reflects the preselection. In single mode the box stays
            // unchecked, and it is also hidden. A null multiSelectedItems yields false.
            mSelectAll.setChecked(!isSingleChoice && isHadSelectAll(items,multiSelectedItems,equalsListener));
            //全选按钮监听器
            mSelectAll.setOnClickListener(v -> {
                //根据全选按钮的状态,来做处理
                mSelectAll.setChecked(!mSelectAll.isChecked());
                // The check state is flipped by hand before it is read. Checked replaces the
                // selection with every element of the full items list, including rows hidden by
                // the current search. Unchecked empties the selection. No listener is called until
                // confirm.
                List<T> mSelectedItems = (List<T>)contentList.getTag();
                if(mSelectAll.isChecked()){//如果要全选
                    mSelectedItems.clear();
                    mSelectedItems.addAll(items);
                }else{//如果要全不选
                    mSelectedItems.clear();
                }
                //刷新列表显示
                ((BaseAdapterEx)contentList.getAdapter()).refresh();
            });
            //----------------------------------------

            //----------- step 4/4 处理确定和取消按钮 ----------
            //确定和取消按钮监听器
            //取消按钮
            layout.findViewById(android.R.id.button1).setOnClickListener(v -> {
                //关闭对话框
                dialog.cancel();
                // This button only closes the dialog; no listener is told about a cancel. The same
                // is true when the dialog is closed with back or an outside tap, since it is
                // cancelable.
                dialog.dismiss();
            });
            //确定按钮(单选时隐藏)
            if(isSingleChoice){
                // The confirm button is hidden in single mode because a row tap already completes
                // the choice.
                layout.findViewById(android.R.id.button2).setVisibility(View.GONE);
            }else{
                layout.findViewById(android.R.id.button2).setOnClickListener(v -> {
                    //完成按钮监听器
                    dialog.dismiss();
                    // A null multiListener just closes the dialog. Otherwise the listener gets the
                    // tag list itself, with the dialog already dismissed.
                    if(multiListener != null){
                        //返回当前选中的项目列表
                        multiListener.OnMultiItemsSelected((List<T>)contentList.getTag());
                    }
                });
            }
            //----------------------------------------

            dialog.show();
            // Clears the background of the custom panel and of its parent so that the layout's own
            // background shows. This runs after show() and has its own try, so a failure here is
            // only printed and the dialog is still returned.
            try {
                dialog.findViewById(android.R.id.custom).setBackgroundResource(android.R.color.transparent);
                ((View)dialog.findViewById(android.R.id.custom).getParent()).setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dialog;
        }catch (Exception ex){
            // Reached when building or showing the list dialog failed. The user sees a toast and,
            // if that alert can be created, the exception text.
            ToastEx.makeTextAndShowShort("显示多选列表对话框异常");
            LogEx.w("显示多选列表对话框异常", ex);
            try {
                new AlertDialog.Builder(ownerContext).setTitle(android.R.string.dialog_alert_title).setMessage(LogHelper.any2String(ex)).setNegativeButton(android.R.string.ok, null).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Only reached after the catch above, so null means the list dialog could not be built or
        // shown.
        return null;
    }

    /**
     * 安全地显示对话框
     * @return 是否成功显示
     */
    @UiThread
    public static boolean showDialogSafely(Dialog dialog){
        // BadTokenException, which the window manager raises when the owner's window token is no
        // longer valid, is logged at debug level. Any other Throwable is logged as a warning. In
        // both cases false is returned instead of rethrowing.
        try {
            dialog.show();
            return true;
        }catch (WindowManager.BadTokenException ex) {
            LogEx.d(TAG, "showDialogSafely", "又捕获到已知问题,暂做忽略处理", ex);
            return false;
        }catch (Throwable ex){
            LogEx.w(TAG, "showDialogSafely", ex);
            return false;
        }
    }

    @UiThread
    public static void showErrorMessageBox(Context ownerContext,String title,String message,boolean isFinishOwnerOnButtonClick){
        // The finishing check runs here and again after create(), so nothing is shown for an
        // activity that started finishing while the dialog was built.
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            return;
        }
        // The button handler holds the owner only weakly; if the owner has been collected, the
        // finish step is skipped. Passing true for isFinishOwnerOnButtonClick requires the owner
        // to be an Activity, since the handler casts it.
        WeakReference<Context> ownerRef = new WeakReference<>(ownerContext);
        // Not cancelable, so only the confirm button closes this dialog and, when requested,
        // finishes the owner.
        AlertDialog dialog = new AlertDialog.Builder(ownerContext)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(R.drawable.error)
                .setPositiveButton(ownerContext.getString(R.string.label_Confirm), (dialogI, which) -> {
                    dialogI.cancel();
                    if(isFinishOwnerOnButtonClick && ownerRef.get() != null) {
                        ((Activity)ownerRef.get()).finish();
                    }
                })
                .create();
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            return;
        }
        showDialogSafely(dialog);
    }

    /**
     * @param messageBoxIconResId 图标指定，如果图标不赋值,传-1
     * @param nTitle 标题,如果标题不赋值,传null
     * @param message 消息内容,如果消息内容不赋值,传null
     * @param nMBNegativeLabelKeyEnum 取消按钮的标签,如果取消按钮不赋值,传null
     * @param mMBNegativeMethod 取消按钮点击事件,如果取消按钮不赋值,传null
     * @param nMBPositiveLabelKeyEnum 确定按钮的标签,如果确定按钮不赋值,传null
     * @param mMBPositiveMethod 确定按钮点击事件,如果确定按钮不赋值,传null
     */
    @UiThread
    public static AlertDialog showMessageBox(Context ownerContext, int messageBoxIconResId,Object nTitle,Object message,Object nMBNegativeLabelKeyEnum,OnNoRepeatDialogClickListener mMBNegativeMethod,Object nMBPositiveLabelKeyEnum,OnNoRepeatDialogClickListener mMBPositiveMethod){
        // Title, message and both button labels each accept null, an Integer string resource id, a
        // CharSequence or any other object. An Integer -1 leaves that part unset, and other
        // objects are turned into text with valueOfNoNull.
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            LogEx.w(TAG, "showMessageBox 无法正常显示,因为owner.isFinishing", message, ownerContext);
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ownerContext);
        builder.setCancelable(false);
        // -1 means no icon; any other value is passed on as a drawable resource id.
        if(messageBoxIconResId != -1) {
            builder.setIcon(messageBoxIconResId);
        }
        if(nTitle == null){
            builder.setTitle(null);
        }else if(nTitle instanceof Integer){
            if(((Integer)nTitle) != -1) {
                builder.setTitle((Integer) nTitle);
            }
        }else if(nTitle instanceof CharSequence){
            builder.setTitle((CharSequence)nTitle);
        }else{//这种情况应该校验异常
            // Title and message objects of other types are turned into text and applied only when
            // not blank. Otherwise that part stays unset.
            String title = TextUtils.valueOfNoNull(nTitle);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(title)) {
                builder.setTitle(title);
            }
        }
        if(message == null){
            builder.setMessage(null);
        }else if(message instanceof Integer){
            if(((Integer)message) != -1) {
                builder.setMessage((Integer) message);
            }
        }else if(message instanceof CharSequence){
            builder.setMessage((CharSequence)message);
        }else{//这种情况应该校验异常
            String title = TextUtils.valueOfNoNull(message);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(title)) {
                builder.setMessage(title);
            }
        }

        // Both null and Integer -1 leave out the negative button. With -1 the listener
        // mMBNegativeMethod is dropped as well.
        if(nMBNegativeLabelKeyEnum == null){
            builder.setNegativeButton(null, null);
        }else if(nMBNegativeLabelKeyEnum instanceof Integer){
            if(((Integer)nMBNegativeLabelKeyEnum) != -1) {
                builder.setNegativeButton((Integer) nMBNegativeLabelKeyEnum, mMBNegativeMethod);
            }
        }else if(nMBNegativeLabelKeyEnum instanceof CharSequence){
            builder.setNegativeButton((CharSequence)nMBNegativeLabelKeyEnum, mMBNegativeMethod);
        }else{//这种情况应该校验异常
            // Unlike title and message, a stringified label is applied even when blank.
            String title = TextUtils.valueOfNoNull(nMBNegativeLabelKeyEnum);
            builder.setNegativeButton(title, mMBNegativeMethod);
        }
        if(nMBPositiveLabelKeyEnum == null){
            builder.setPositiveButton(null, null);
        }else if(nMBPositiveLabelKeyEnum instanceof Integer){
            if(((Integer)nMBPositiveLabelKeyEnum) != -1) {
                builder.setPositiveButton((Integer) nMBPositiveLabelKeyEnum, mMBPositiveMethod);
            }
        }else if(nMBPositiveLabelKeyEnum instanceof CharSequence){
            builder.setPositiveButton((CharSequence)nMBPositiveLabelKeyEnum, mMBPositiveMethod);
        }else{//这种情况应该校验异常
            // Same rule as the negative label: the stringified text is used even when blank.
            String title = TextUtils.valueOfNoNull(nMBPositiveLabelKeyEnum);
            builder.setPositiveButton(title, mMBPositiveMethod);
        }
        // Rechecks after the builder work so that a dialog is not shown for an owner that started
        // finishing in the meantime.
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            LogEx.w(TAG, "showMessageBox 无法正常显示,因为owner.isFinishing", message, ownerContext);
            return null;
        }
        AlertDialog dialog = builder.create();
        showDialogSafely(dialog);
        // Returns the dialog even if showDialogSafely could not show it. Null is returned only
        // when the owner was finishing.
        return dialog;
    }

    @UiThread
    public static <T> AlertDialog showMultiChoiceListDialog(@NonNull Context ownerContext,
                                                                @Nullable CharSequence title, @NonNull List<T> items,
                                                                @Nullable List<T> selectedItems,
                                                                @SuppressWarnings("SameParameterValue") @Nullable OnItemEqualsListener<T> onItemEqualsListener,
                                                                @NonNull OnMultiItemsSelectedListener<T> onMultiItemsSelectedListener) {
        // Multi-choice without a display listener, so rows show CharSequence items directly and
        // other items through valueOfNoNull.
        return showAsListDialog(ownerContext,title,items,
                null,//定位项目显示文本方法(可为 null)
                onItemEqualsListener,//判断项目是相等的规则(可为 null)

                selectedItems,//多选模式下选中的项目
                onMultiItemsSelectedListener,//多选模式下选择项目后的确定回调

                null,//单选模式下选中的项目
                null//单选模式下选择项目后的确定回调
        );
    }

    @UiThread
    public static <T> AlertDialog showMultiChoiceListDialog(@NonNull Context ownerContext,
                                                                @Nullable CharSequence title, @NonNull List<T> items,
                                                                @Nullable List<T> selectedItems,
                                                                @Nullable OnItemDisplayListener<T> onItemDisplayListener,
                                                                @Nullable OnItemEqualsListener<T> onItemEqualsListener,
                                                                @NonNull OnMultiItemsSelectedListener<T> onMultiItemsSelectedListener) {
        // Same as the overload above, but row text and search text come from
        // onItemDisplayListener.
        return showAsListDialog(ownerContext,title,items,
                onItemDisplayListener,//定位项目显示文本方法(可为 null)
                onItemEqualsListener,//判断项目是相等的规则(可为 null)

                selectedItems,//多选模式下选中的项目
                onMultiItemsSelectedListener,//多选模式下选择项目后的确定回调

                null,//单选模式下选中的项目
                null//单选模式下选择项目后的确定回调
        );
    }

    /**
     * 如果 message 为空,那么 title 为 message, 若不为空 title 为 titleOrMessage,message 为 messageOrNull
     */
    @UiThread
    public static void showOkMessageBox(Fragment mFragment,CharSequence title,CharSequence message){
        // Uses the fragment's host activity as the owner, then applies the title/message swap of
        // the Context overload.
        showOkMessageBox(mFragment.getActivity(),title,message);
    }

    /**
     * 如果 message 为空,那么 title 为 message, 若不为空 title 为 titleOrMessage,message 为 messageOrNull
     */
    @UiThread
    public static void showOkMessageBox(Context ownerContext,CharSequence titleOrMessage,CharSequence messageOrNull){
        // Delegates with no button listener, so the confirm button only closes the dialog.
        showOkMessageBox(ownerContext,titleOrMessage,messageOrNull, null);
    }


    /**
     * 如果 message 为空,那么 title 为 message, 若不为空 title 为 titleOrMessage,message 为 messageOrNull
     */
    @UiThread
    public static void showOkMessageBox(Context ownerContext,CharSequence titleOrMessage,CharSequence messageOrNull,OnNoRepeatDialogClickListener listener){
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            LogEx.w(TAG, "showOkMessageBox无法正常显示,因为owner.isFinishing", titleOrMessage, messageOrNull);
            return;
        }
        // When messageOrNull is blank, titleOrMessage becomes the message and no title is set. For
        // example, ("Saved", null) shows only the message "Saved", while ("Error", "Disk full")
        // shows both.
        AlertDialog dialog = new AlertDialog.Builder(ownerContext)
                .setTitle(TextUtils.isEmptyOrOnlyWhiteSpace(messageOrNull) ? null : titleOrMessage)
                .setMessage(TextUtils.isEmptyOrOnlyWhiteSpace(messageOrNull) ? titleOrMessage : messageOrNull)
                .setCancelable(false)
                .setPositiveButton(ownerContext.getString(R.string.label_Confirm), listener)
                .create();
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            LogEx.w(TAG, "showOkMessageBox无法正常显示,因为owner.isFinishing", titleOrMessage, messageOrNull);
            return;
        }
        // The dialog is not cancelable, so the single confirm button is the only way to close it.
        showDialogSafely(dialog);
    }

    @UiThread
    public static void showOkMessageBox(Context ownerContext,int titleResID,int messageResID){
        // Both resource ids are resolved to strings first. If the message string is blank, the
        // swap rule then shows the title text as the message.
        showOkMessageBox(ownerContext,ownerContext.getString(titleResID),ownerContext.getString(messageResID));
    }

    /**
     * 如果 message 为空,那么 title 为 message, 若不为空 title 为 titleOrMessage,message 为 messageOrNull
     */
    @UiThread
    public static void showOkMessageBox(Fragment mFragment,int titleResID,int messageResID){
        // Resolves the strings through the fragment and uses its context as the owner, then
        // applies the same swap rule.
        showOkMessageBox(mFragment.getContext(),mFragment.getString(titleResID),mFragment.getString(messageResID));
    }


    @UiThread
    public static void showQuestionMessageBox(Context ownerContext,int messageResID,int noButtonResID,DialogInterface.OnClickListener noButtonOnClickListener,int yesButtonResID,DialogInterface.OnClickListener yesButtonOnClickListener){
        // Shows the message from a resource id with no title. The dialog is not cancelable, so one
        // of the two buttons must be pressed.
        if (((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing())) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(ownerContext)
                .setCancelable(false).setMessage(messageResID)
                .setNegativeButton(noButtonResID, noButtonOnClickListener)
                .setPositiveButton(yesButtonResID, yesButtonOnClickListener)
                .create();
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            return;
        }
        showDialogSafely(dialog);
    }
    /**
     * Text variant with a title. The parameters named ResID carry CharSequence values, which are
     * passed straight to the builder.
     */
    @UiThread
    public static void showQuestionMessageBox(Context ownerContext, CharSequence titleResID, CharSequence messageResID, CharSequence noButtonResID, OnNoRepeatDialogClickListener noButtonOnClickListener, CharSequence yesButtonResID, OnNoRepeatDialogClickListener yesButtonOnClickListener){
        if (((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing())) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(ownerContext)
                .setTitle(titleResID)
                .setCancelable(false).setMessage(messageResID)
                .setNegativeButton(noButtonResID, noButtonOnClickListener)
                .setPositiveButton(yesButtonResID, yesButtonOnClickListener)
                .create();
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            return;
        }
        showDialogSafely(dialog);
    }
    /**
     * Same as the overload above but without a title.
     */
    @UiThread
    public static void showQuestionMessageBox(Context ownerContext, CharSequence messageResID, CharSequence noButtonResID, OnNoRepeatDialogClickListener noButtonOnClickListener, CharSequence yesButtonResID, OnNoRepeatDialogClickListener yesButtonOnClickListener){
        if (((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing())) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(ownerContext)
                .setCancelable(false).setMessage(messageResID)
                .setNegativeButton(noButtonResID, noButtonOnClickListener)
                .setPositiveButton(yesButtonResID, yesButtonOnClickListener)
                .create();
        if((ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing()){
            return;
        }
        showDialogSafely(dialog);
    }

    /**
     * Single pick without a display listener; rows show CharSequence items directly and other
     * items through valueOfNoNull.
     */
    @UiThread
    public static <T> AlertDialog showSelectDialog(@NonNull Context ownerContext,
                                                                @Nullable CharSequence title,
                                                                @NonNull List<T> items,
                                                                @NonNull OnSingleItemsSelectedListener<T> onSingleItemsSelectedListener) {
        return showSelectDialog(ownerContext, title, items, null, onSingleItemsSelectedListener);
    }

    /**
     * Single mode with no preselection and no equality rule, so items match by reference only.
     * After the shared dialog is shown, the search box and select-all are removed.
     */
    @UiThread
    public static <T> AlertDialog showSelectDialog(@NonNull Context ownerContext,
                                                                @Nullable CharSequence title,
                                                                @NonNull List<T> items,
                                                                @Nullable OnItemDisplayListener<T> onItemDisplayListener,
                                                                @NonNull OnSingleItemsSelectedListener<T> onSingleItemsSelectedListener) {
        //用户单纯选择的对话框(无筛选、无多选)
        AlertDialog alertDialog = showAsListDialog(ownerContext,title,items,
                onItemDisplayListener,//定位项目显示文本方法(可为 null)
                null,//判断项目是相等的规则(可为 null)

                null,//多选模式下选中的项目
                null,//多选模式下选择项目后的确定回调

                null,//单选模式下选中的项目
                onSingleItemsSelectedListener//单选模式下选择项目后的确定回调
        );
        //去掉不适用的布局
        if(alertDialog == null){
            // Null means showAsListDialog failed and has already reported the error.
            return null;
        }
        // These lookups find the views because showAsListDialog calls show() before returning.
        // Hiding the search box also means the list is never filtered.
        alertDialog.findViewById(android.R.id.title).setVisibility(View.VISIBLE);
        alertDialog.findViewById(R.id.search).setVisibility(View.GONE);
        alertDialog.findViewById(android.R.id.selectAll).setVisibility(View.GONE);
        return alertDialog;
    }

    @UiThread
    public static <T> AlertDialog showSingleChoiceListDialog(@NonNull Context ownerContext,
                                                                 @Nullable CharSequence title,
                                                                 @NonNull List<T> items,
                                                                 @Nullable T selectedItem,
                                                                 @Nullable OnItemEqualsListener<T> onItemEqualsListener,
                                                                 @NonNull OnSingleItemsSelectedListener<T> onSingleItemsSelectedListener) {
        // Single choice with an optional preselection. Matching uses the equality rule, so a
        // preselected copy equal to a list item still appears checked.
        return showAsListDialog(ownerContext, title, items,
                null,//定位项目显示文本方法(可为 null)
                onItemEqualsListener,//判断项目是相等的规则(可为 null)

                null,//多选模式下选中的项目
                null,//多选模式下选择项目后的确定回调

                selectedItem,//单选模式下选中的项目
                onSingleItemsSelectedListener//单选模式下选择项目后的确定回调
        );
    }

    /**
     * No title text is passed and nothing is preselected; items match by reference only.
     */
    @UiThread
    public static <T> AlertDialog showSingleChoiceListDialog(@NonNull Context ownerContext,
                                                                 @NonNull List<T> items,
                                                                 @NonNull OnSingleItemsSelectedListener<T> onSingleItemsSelectedListener) {
        //纯选择对话框(无选中、无标题)
        return showAsListDialog(ownerContext, null, items,
                null,//定位项目显示文本方法(可为 null)
                null,//判断项目是相等的规则(可为 null)

                null,//多选模式下选中的项目
                null,//多选模式下选择项目后的确定回调

                null,//单选模式下选中的项目
                onSingleItemsSelectedListener//单选模式下选择项目后的确定回调
        );
    }

    @UiThread
    public static <T> AlertDialog showSingleChoiceListDialog(@NonNull Context ownerContext,
                                                            @Nullable CharSequence title, @NonNull List<T> items,
                                                            @Nullable T selectedItem,
                                                            @Nullable OnItemDisplayListener<T> onItemDisplayListener,
                                                            @SuppressWarnings("SameParameterValue") @Nullable OnItemEqualsListener<T> onItemEqualsListener,
                                                            @NonNull OnSingleItemsSelectedListener<T> onSingleItemsSelectedListener) {
        // Full single-choice form with custom row text, equality rule and preselected item.
        return showAsListDialog(ownerContext, title, items,
                onItemDisplayListener,//定位项目显示文本方法(可为 null)
                onItemEqualsListener,//判断项目是相等的规则(可为 null)

                null,//多选模式下选中的项目
                null,//多选模式下选择项目后的确定回调

                selectedItem,//单选模式下选中的项目
                onSingleItemsSelectedListener//单选模式下选择项目后的确定回调
        );
    }

}
