/*
 * Screen logic for creating or editing one sale-put record, with the product lines held by a
 * JMLXLSB_CommonAdapter. onCreate builds the adapter, then either calls onCreate_OnOrgIdSelected
 * at once or first starts an organization picker whose result comes back through onActivityResult.
 * Only onCreate_OnOrgIdSelected sets the layout, wires the buttons and loads data, so it must run
 * after the adapter knows its organization. The back, save and saved-instance-state paths all push
 * typed input into the adapter's cache through save2cache. Subclasses supply save(), which runs
 * only after the selection, validation, network and confirmation checks in onSaveClick pass.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.ListViewEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_CommonAdapter;
import net.fentalio.vsfa.v114v.jmlxlsb.JMLXLSB_SelectOrgActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.TS87_SalePutProductEntity;

public abstract class JMLXLSB_AddOrEditActivity extends VSfaBaseActivity
{
    /**
     * Intent extra key holding the id of the record being edited. If the extra is present with a
     * non-blank value, the screen is in edit mode.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS214_ID = "\u4e3b\u8868ID";//主表的ID
    /**
     * The request codes are distinct so onActivityResult can tell which launched screen is
     * answering.
     */
    public static final int REQUEST_CODE_ADDPRODUCT = 10000;
    public static final int REQUEST_CODE_BAR_CODE_NUM = 20000;
    public static final int REQUEST_CODE_SELECT_ORG_ID = 30000;
    public static final String TAG = "JMLXLSB_AddOrEditActivity";
    /**
     * Assigned in onCreate before any other use. Most methods dereference it without a null check,
     * so they depend on onCreate having run first.
     */
    @Nullable
    protected JMLXLSB_CommonAdapter mAdapter;

    /**
     * Annotated non-null so callers can compare it with equals directly, even when the extra is
     * absent.
     */
    @NonNull
    private String getEditMs214Id() {
        return TextUtils.valueOfNoNull(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS214_ID));
    }

    protected String getEditOrgId() {
        return MS214_SalePutEntity.DAO.getOrgIdByMs214Id(getEditMs214Id());
    }

    protected void initData() {

        // The adapter cache remembers which record id it was filled for. Example: the cache last
        // held id "A" and the screen now opens "B", so the cache is cleared and retagged "B".
        // Reopening "B" later keeps its cached lines. A new record uses the empty id, so moving
        // between edit and new also clears the cache.
        if(!getEditMs214Id().equals(mAdapter.mCache.getLastEditId())){
            mAdapter.mCache.clear();
            mAdapter.mCache.setLastEditId(getEditMs214Id());
        }
        mAdapter.initData();
        if(isInEditMode()){
            // Maps each saved product id to its stored count string for this record.
            Map<String, String> map = TS87_SalePutProductEntity.DAO.getProductIdAndCountMap(getEditMs214Id());
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                String pid = entry.getKey();
                ProductEntity p = mAdapter.mProductIdAndEntityMap.get(pid);
                // Saved lines whose product id is not in the adapter's product map are skipped
                // silently.
                if (p == null) {
                    continue;
                }
                // The selection list is keyed by SKU, and the contains check below keeps each SKU
                // in it only once, even when several product ids share that SKU.
                String sku = p.getSKU().equals(pid) ? pid : p.getSKU();
                if(!mAdapter.mSelectedSKUList.contains(sku)){
                    mAdapter.mSelectedSKUList.add(sku);
                }
                // Counts stay keyed by product id, not SKU. The stored string is converted with
                // 0.0 as the second argument to obj2BigDecimal.
                mAdapter.mSelectedProductIdAndCountMap.put(pid, Utils.obj2BigDecimal(entry.getValue(), 0.0));
            }
        }
    }

    /**
     * Persists the record. It is called only from the confirmation dialog in onSaveClick.
     */
    protected abstract void save();

    protected boolean isInEditMode() {
        return getIntent().hasExtra(INTENT_EXTRA_KEY_STR_MS214_ID) && !TextUtils.isEmptyOrOnlyWhiteSpace(getEditMs214Id());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADDPRODUCT:
                if(mAdapter!=null)
                {
                    mAdapter.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case REQUEST_CODE_BAR_CODE_NUM:
                // The scanned text goes into the search field and the cursor moves to its end. The
                // search field's TextWatcher then filters the list.
                EditText editText = getEditText(R.id.edSearch);
                editText.setText(QrScanHelper.onResult(requestCode, resultCode, data));
                editText.setSelection(editText.getText().toString().length());
                break;
            case REQUEST_CODE_SELECT_ORG_ID:
                // Leaving the organization picker without a result finishes this screen as
                // cancelled. No layout has been set at this point.
                if(resultCode != Activity.RESULT_OK){
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                // Reads the chosen organization from the "SelectedOrgID" extra, then builds the UI
                // for it.
                mAdapter.setSelectedOrgId(data.getStringExtra("SelectedOrgID"));
                onCreate_OnOrgIdSelected();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        if(isInEditMode()) {
            onBackPressedWhenInEditMode();
            return;
        }
        // With nothing selected, there is nothing to keep, so the cache is cleared and the screen
        // closes without a prompt.
        if (mAdapter.mSelectedSKUList.isEmpty())
        {
            mAdapter.mCache.clear();
            super.onBackPressed();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(net.fentalio.framework.R.string.label_Back)
                    .setMessage(TextUtils.getString(R.string.f1022))
                    .setNegativeButton(TextUtils.getString(R.string.label_delete), new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            // The discard choice clears the cache and returns RESULT_CANCELED.
                            mAdapter.mCache.clear();
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1262));
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setPositiveButton(TextUtils.getString(R.string.info_TempSave), new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            // The keep choice flushes input into the cache and returns
                            // RESULT_FIRST_USER, along with the intent this screen was started
                            // with.
                            save2cache();
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1261));
                            setResult(RESULT_FIRST_USER, getIntent());
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Edit-mode back prompt. The negative button clears the cache and finishes as cancelled. The
     * positive button has no listener, so it only dismisses the dialog and the user stays.
     */
    private void onBackPressedWhenInEditMode() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(net.fentalio.framework.R.string.label_Back)
                .setMessage(TextUtils.getString(R.string.f1023))
                .setNegativeButton(TextUtils.getString(R.string.b1005), new OnNoRepeatDialogClickListener()
                {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which)
                    {
                        mAdapter.mCache.clear();
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1201));
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton(TextUtils.getString(R.string.c1027),
                        null)
                .show();
    }


    /**
     * 见 {@link #onCreate_OnOrgIdSelected()}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The amount callbacks write into text views that exist only after
        // onCreate_OnOrgIdSelected has set the layout.
        mAdapter = new JMLXLSB_CommonAdapter(this) {
            @Override
            protected void onFenChengAmountChanged(String fenChengAmountText) {
                JMLXLSB_AddOrEditActivity.this.getTextView(R.id.txvFenChengAmount).setText(fenChengAmountText);
            }

            @Override
            protected void onTotalAmountChanged(String totalAmountText) {
                JMLXLSB_AddOrEditActivity.this.getTextView(R.id.txvTotalAmount).setText(totalAmountText);
            }
        };

        // Edit mode takes the organization stored on the record and never shows the picker.
        if(isInEditMode()){
            mAdapter.setSelectedOrgId(getEditOrgId());
            onCreate_OnOrgIdSelected();
            return;
        }

        // An organization manager with no organization chosen must pick one first. The layout is
        // deferred until the picker answers.
        if(MS03_OrganizationEntity.isOrgManager() && TextUtils.isEmptyOrOnlyWhiteSpace(mAdapter.getSelectedOrgId())){
            startActivityForResult(new Intent(getApplicationContext(), JMLXLSB_SelectOrgActivity.class), REQUEST_CODE_SELECT_ORG_ID);
        }else{
            onCreate_OnOrgIdSelected();
        }
    }

    /**
     * Requires the adapter's selected organization to be set already. The organization label and
     * initData both read from it.
     */
    public void onCreate_OnOrgIdSelected()
    {
        setContentView(R.layout.jml_xlsb_add);

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        getTextView(R.id.txvTitle).setText(R.string.label_work_jml_xlsb);
        // Side padding keeps the title clear of the left and right buttons. The settings below set
        // up a single-line marquee. A repeat limit of -1 makes it scroll endlessly, and it is
        // focusable so the marquee can run.
        getTextView(R.id.txvTitle).setPadding(ScreenUtils.dip2px(48.0F), 0, ScreenUtils.dip2px(64.0F), 0);
        getTextView(R.id.txvTitle).setSingleLine(true);
        getTextView(R.id.txvTitle).setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        getTextView(R.id.txvTitle).setMarqueeRepeatLimit(-1);
        getTextView(R.id.txvTitle).setFocusable(true);
        getTextView(R.id.txvTitle).setFocusableInTouchMode(true);

        Button btnRight = ((Button) findViewById(R.id.btnRight));
        btnRight.setText(R.string.label_save);
        btnRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSaveClick();
            }
        });

        findViewById(R.id.btnScanCode)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        QrScanHelper.startForResult(mContext, REQUEST_CODE_BAR_CODE_NUM);
                    }
                });
        // Each edit of the search text re-filters the adapter's list.
        getEditText(R.id.edSearch).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (mAdapter != null)
                {
                    mAdapter.filter(s.toString());
                }
            }
        });

        findViewById(R.id.btnAddProduct).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The product picker gets an empty customer id and the current SKU selection.
                // Under the escaped key it also gets every product id in the adapter's map.
                Intent intent = new Intent(getApplicationContext(), OrderSelectProductActivity.class);
                intent.putExtra("CustomerID", "");
                intent.putStringArrayListExtra("ProductData", mAdapter.mSelectedSKUList);
                intent.putStringArrayListExtra("\u5ba2\u6237\u53ef\u4ee5\u552e\u5356\u7684\u4ea7\u54c1ID\u5217\u8868", new ArrayList<>(mAdapter.mProductIdAndEntityMap.keySet()));
                startActivityForResult(intent, REQUEST_CODE_ADDPRODUCT);
            }
        });

        getTextView(R.id.txvSelectOrg).setText(mAdapter.getSelectedOrgName());
        getTextView(R.id.txvSelectOrg).setCompoundDrawables(null, null, null, null);


        ListViewEx listView = ((ListViewEx) findViewById(R.id.new_lv_order_list));
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.ll_vehicle_empty));
        // Any change in scroll state hides the soft keyboard.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                hideSoftKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });
        // Order matters. initData fills the selection from the database first, then
        // restoreFromCache applies cached input. Totals are recomputed before refresh redraws the
        // list.
        initData();
        mAdapter.restoreFromCache();
        mAdapter.refreshTotalAmount();
        mAdapter.refresh();
    }

    private void onSaveClick()
    {
        // Saving with no products selected only shows a message.
        if (mAdapter == null || mAdapter.mSelectedSKUList.isEmpty())
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1397));
        }
        else
        {
            // Flushes focused input into the cache first, so validation checks the latest typed
            // values.
            save2cache();
            // All validation errors are shown together, one per line, in a single dialog, and the
            // save stops there.
            List<String> errorList = mAdapter.checkIsOk4Save();
            if (!errorList.isEmpty())
            {
                StringBuilder msg = new StringBuilder();
                for (String info : errorList)
                {
                    msg.append(info).append("\n");
                }
                new AlertDialog.Builder(this)
                        .setTitle(TextUtils.getString(R.string.j1011))
                        .setMessage(msg)
                        .setNegativeButton(R.string.label_got_it, null)
                        .show();
                return;
            }

            // A network connection is required before the confirmation dialog is offered.
            if (!NetUtils.checkNetworkIsAvailable(this))
            {
                MessageUtils.showOkMessageBox(this, R.string.title_warning, R.string.info_NoNetAvailable);
            }
            else
            {
                new AlertDialog.Builder(this).setMessage(R.string.info_ensure_save).setCancelable(true)
                        .setNegativeButton(net.fentalio.framework.R.string.label_No, null)
                        .setPositiveButton(net.fentalio.framework.R.string.label_Yes,
                                new OnNoRepeatDialogClickListener()
                                {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which)
                                    {
                                        JMLXLSB_AddOrEditActivity.this.save();
                                    }
                                })
                        .show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Also caches the current input whenever the system saves instance state.
        save2cache();
    }

    private void save2cache()
    {
        // Clears focus from the focused field before the adapter copies values into its cache.
        if (getWindow().getCurrentFocus() != null)
        {
            getWindow().getCurrentFocus().clearFocus();
        }
        if (mAdapter != null)
        {
            mAdapter.save2cache();
        }
    }
}
