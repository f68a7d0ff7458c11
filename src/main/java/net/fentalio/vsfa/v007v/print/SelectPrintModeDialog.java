/*
 * Lets the user choose which print mode (the keys "0" to "5" from SelectPrintModeDialogInterface)
 * a print template should use for collection documents, writes that choice back to the template,
 * and only then runs the caller's onNext callback. showDialog4MakeCollections builds the choices
 * from the lessee's configured key list. It then takes one of two paths: this dialog, which adds a
 * checkbox for printing production barcodes as 1D, or a list-only path that skips the UI when
 * there are zero or one choices. Cancelling or closing never runs onNext, and on confirm the
 * checkbox value is also saved per customer and as the last-checked default.
 */
package net.fentalio.vsfa.v007v.print;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Dialog holding the template to update, the continuation to run and the list of mode entries; the
 * current choice lives in mSelectedPrintModeKey, which the adapter and the item-click listener
 * share.
 */
public class SelectPrintModeDialog extends BaseDialog {

    private final SelectPrintModeDialogInterface mPrintTemplate;
    private final Runnable mOnNext;
    private final List<KeyValueEntity> mModeList;
    /**
     * Single-choice state: seeded in onCreate, replaced on each row tap, read by the adapter to
     * tick the matching row and by the confirm button to apply the choice.
     */
    private String mSelectedPrintModeKey;
    /**
     * Kept as a field so the item-click listener can refresh the rows after the selection changes.
     */
    private BaseAdapterEx3<KeyValueEntity> mAdapter;

    public SelectPrintModeDialog(@NonNull Context context, SelectPrintModeDialogInterface printTemplate, Runnable onNext, List<KeyValueEntity> modeList) {
        super(context);
        mPrintTemplate = printTemplate;
        mOnNext = onNext;
        mModeList = modeList;
    }

    /**
     * 将对应的printModeKey设置到printTemplate上
     */
    public static void showDialog4MakeCollections(Activity activity, SelectPrintModeDialogInterface printTemplate, Runnable onNext) {
        List<KeyValueEntity> printModeList = getPrintModeKeyNameList4MakeCollections();
        // Only the full dialog has the 1D barcode checkbox, so it is shown only when the lessee
        // enables that option; otherwise the plain choice path is used.
        if(CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
            showPrintModeListAndOptions(activity, printTemplate, onNext, printModeList);
        }else {
            showPrintModeListOnly(activity, printTemplate, onNext, printModeList);
        }
    }

    /**
     * Always shows the dialog, even for an empty or one-entry list, because the user may still
     * need to set the checkbox; onCreate then preselects a key.
     */
    public static void showPrintModeListAndOptions(Activity activity, SelectPrintModeDialogInterface printTemplate, Runnable onNext, List<KeyValueEntity> printModeList) {
        MessageUtils.showDialogSafely(new SelectPrintModeDialog(activity, printTemplate, onNext, printModeList));
    }

    public static void showPrintModeListOnly(Activity activity, SelectPrintModeDialogInterface printTemplate, Runnable onNext, List<KeyValueEntity> printModeList) {
        // With no configured modes the template falls back to "0" (all) and printing continues at
        // once, with no UI.
        if(printModeList.isEmpty()){
            printTemplate.setPrintModeKey(SelectPrintModeDialogInterface.PRINT_MODE_KEY_0_ALL);
            onNext.run();
        }else if(printModeList.size() == 1){
            ToastEx.makeTextAndShowShort(printModeList.get(0).getValue());
            printTemplate.setPrintModeKey(printModeList.get(0).getKey());
            onNext.run();
        }else {
            // Two or more modes open a single-choice list; onNext runs only after the picked key
            // has been set.
            MessageUtils.showSingleChoiceListDialog(activity, printModeList, (selectItem) -> {
                // A null selection leaves the template untouched and never calls onNext.
                if(selectItem != null) {
                    printTemplate.setPrintModeKey(selectItem.getKey());
                    onNext.run();
                }
            });
        }
    }

    /**
     * Looks up a localized title under "AppStrMakeCollectionsPrintModeTitle" plus the key, for
     * example "AppStrMakeCollectionsPrintModeTitle3" for key "3". Modes 2, 3 and 4 pass a fixed
     * string resource as the fallback text, and every other key passes the caller's subTitle
     * instead.
     */
    public static String getTitle(@NonNull String printModeKey, @NonNull String subTitle){
        switch (printModeKey) {
            case SelectPrintModeDialogInterface.PRINT_MODE_KEY_2_ONLY_SELL:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle" + printModeKey, TextUtils.getString(R.string.text_Sales_documents));
            case SelectPrintModeDialogInterface.PRINT_MODE_KEY_3_ONLY_RETURN:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle" + printModeKey, TextUtils.getString(R.string.h1293));
            case SelectPrintModeDialogInterface.PRINT_MODE_KEY_4_ONLY_DETAIL:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle" + printModeKey, TextUtils.getString(R.string.h1275));
            default:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle" + printModeKey, subTitle);
        }
    }

    /**
     * Maps each configured key to a key/display-name entry, keeping the configured order;
     * duplicate keys produce duplicate entries.
     */
    @NonNull
    private static List<KeyValueEntity> getPrintModeKeyNameList4MakeCollections(){
        List<KeyValueEntity> nameList = new ArrayList<>();
        List<String> printModeKeyList = CM01_LesseeCM.getPrintModeKeyList4MakeCollections();
        for (String printModeKey : printModeKeyList) {
            // valueOfNoNull guards the switch, since switching directly on a null String throws
            // NullPointerException.
            switch (TextUtils.valueOfNoNull(printModeKey)){
                case SelectPrintModeDialogInterface.PRINT_MODE_KEY_0_ALL:
                    nameList.add(new KeyValueEntity(SelectPrintModeDialogInterface.PRINT_MODE_KEY_0_ALL, TextUtils.getString(R.string.h1424)));
                    break;
                case SelectPrintModeDialogInterface.PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY:
                    nameList.add(new KeyValueEntity(SelectPrintModeDialogInterface.PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY, TextUtils.getString(R.string.h1419)));
                    break;
                case SelectPrintModeDialogInterface.PRINT_MODE_KEY_2_ONLY_SELL:
                    nameList.add(new KeyValueEntity(SelectPrintModeDialogInterface.PRINT_MODE_KEY_2_ONLY_SELL, TextUtils.getString(R.string.h1421)));
                    break;
                case SelectPrintModeDialogInterface.PRINT_MODE_KEY_3_ONLY_RETURN:
                    nameList.add(new KeyValueEntity(SelectPrintModeDialogInterface.PRINT_MODE_KEY_3_ONLY_RETURN, TextUtils.getString(R.string.h1420)));
                    break;
                case SelectPrintModeDialogInterface.PRINT_MODE_KEY_4_ONLY_DETAIL:
                    nameList.add(new KeyValueEntity(SelectPrintModeDialogInterface.PRINT_MODE_KEY_4_ONLY_DETAIL, TextUtils.getString(R.string.h1422)));
                    break;
                case SelectPrintModeDialogInterface.PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO:
                    nameList.add(new KeyValueEntity(SelectPrintModeDialogInterface.PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO, TextUtils.getString(R.string.h1423)));
                    break;
                // Keys outside "0"–"5" are logged and dropped, so the returned list can be shorter
                // than the configured one, or empty.
                default:
                    LogEx.w("getPrintModeKeyList4MakeCollections", "未知的PrintModeKey=", printModeKey);
                    break;
            }
        }
        return nameList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preselects the first entry so Confirm works without a tap; an empty list preselects "0"
        // to match the list-only path.
        mSelectedPrintModeKey = mModeList.isEmpty() ? SelectPrintModeDialogInterface.PRINT_MODE_KEY_0_ALL : mModeList.get(0).getKey();
        setContentView(R.layout.select_print_mode_and_options);

        getView(R.id.imgClose).setOnClickListener((view) -> dismiss());
        // Each row is ticked when its key equals mSelectedPrintModeKey, so changing that field and
        // refreshing moves the tick.
        getListView(R.id.listView).setAdapter(mAdapter = new BaseAdapterEx3<KeyValueEntity>(getContext(), R.layout.alert_list_dialog_listview_item_single_choice,mModeList) {
            @Override
            public void convertView(@NonNull ViewHolder viewHolder, @NonNull KeyValueEntity keyValueEntity) {
                viewHolder.getTextView(android.R.id.text1).setText(keyValueEntity.getValue());
                viewHolder.getCheckedTextView(android.R.id.text1).setChecked(keyValueEntity.getKey().equals(mSelectedPrintModeKey));
            }
        });
        getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity item) {
                // Only updates the selection and redraws; nothing is written to the template until
                // Confirm.
                mSelectedPrintModeKey = item.getKey();
                if(mAdapter != null) {
                    mAdapter.refresh();
                }
            }
        });


        // The box starts ticked if this customer's saved flag or the global last-checked flag is
        // true, so one earlier opt-in is enough to pre-tick it.
        getCheckBox(R.id.checkBox)
                .setChecked(VSfaConfig.getIsPrintProductionBarcodeAs1D(mPrintTemplate.getCustomerID()) || VSfaConfig.getIsPrintProductionBarcodeAs1DLastChecked());

        getView(R.id.btnCancel).setOnClickListener((view) -> dismiss());
        getView(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View view) {
                // An empty or blank key shows a toast and keeps the dialog open without touching
                // the template.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedPrintModeKey)) {
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1579));
                    return;
                }
                // The checkbox value is saved twice, per customer and as the global last-checked
                // value that seeds the box for other customers, and is then pushed to the template
                // for this print.
                boolean enablePrintProductionBarcodeAs1D = getCheckBox(R.id.checkBox).isChecked();
                VSfaConfig.setIsPrintProductionBarcodeAs1D(mPrintTemplate.getCustomerID(), enablePrintProductionBarcodeAs1D);
                VSfaConfig.setIsPrintProductionBarcodeAs1DLastChecked(enablePrintProductionBarcodeAs1D);
                mPrintTemplate.setIsUserEnablePrintProductionBarcodeAs1D(enablePrintProductionBarcodeAs1D);
                mPrintTemplate.setPrintModeKey(mSelectedPrintModeKey);
                // The dialog is dismissed before onNext runs, so the next step starts with the
                // dialog already closed.
                dismiss();
                mOnNext.run();
            }
        });
    }

}
