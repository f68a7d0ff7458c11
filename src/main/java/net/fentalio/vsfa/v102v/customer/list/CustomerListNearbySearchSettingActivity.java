/*
 * Collects search criteria for the nearby customer list. The user gives a name and/or a radius,
 * typed in or picked from a dropdown. On Search the input is checked, the radius is saved through
 * VSfaConfig, and both values go back as RESULT_OK extras on the launching intent. Initial values
 * come from the caller's arguments, with CM01_LesseeCM.getDefaultSearchRadius() as the radius
 * fallback. mSelectedDistance is written by both the dropdown and the Search check, and the Search
 * check recomputes it from the field text.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

/**
 * 自定义的门店拜访筛选
 */
public class CustomerListNearbySearchSettingActivity extends VSfaBaseActivity {
    /**
     * Both keys are used for the incoming arguments and the outgoing result, so a caller can pass
     * the last result straight back in.
     */
    public static final String EXTRA_KEY_STR_SELECTED_CUSTOMERNAME = "搜索的名称";
    public static final String EXTRA_KEY_INT_SELECTED_DISTANCE = "选择的半径";

    /**
     * The value returned is always the one checkIsOk sets; a dropdown pick only counts through the
     * text it writes into the field.
     */
    private int mSelectedDistance;
    /**
     * Assigned later in onCreate than the Search listener that reads it, which is fine because no
     * click can run before onCreate returns.
     */
    private EditText spnLocationRadio;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_download_setting);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView txvTitle = findViewById(R.id.txvTitle);
        txvTitle.setText(TextUtils.getString(R.string.label_Setting));
        final EditTextEx edtCustomerName=findViewById(R.id.edtCustomerName);
        edtCustomerName.setSpecialSymbolFilter(true);
        edtCustomerName.setText(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_SELECTED_CUSTOMERNAME));

        Button btnRight = findViewById(R.id.btnRight);
        btnRight.setText(TextUtils.getString(R.string.label_text_Search));
        btnRight.setOnClickListener(new View.OnClickListener() {
            private boolean checkIsOk() {
                // At least one criterion is required; a name and a radius that are both blank or
                // whitespace are rejected with a toast.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(spnLocationRadio.getText())
                        &&TextUtils.isEmptyOrOnlyWhiteSpace(edtCustomerName.getText())){
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1182));
                    return false;
                }
                // This is the baseline when the radius field is blank: 0 if the lessee turns on
                // name-only search, otherwise the default radius. For example, name "abc" with a
                // blank radius and name-only off returns the default radius.
                mSelectedDistance=CM01_LesseeCM.isEnableSearchCustomerNameOnlyAndDisableDistanceLimit()
                        ?0:CM01_LesseeCM.getDefaultSearchRadius();

                if(!TextUtils.isEmptyOrOnlyWhiteSpace(spnLocationRadio.getText())){
                    // Text that is not a number parses to -1 and is rejected, and numbers under 10
                    // are rejected too. For example, "5" fails and "500" gives 500.
                    int selectedDistance = Utils.obj2int(spnLocationRadio.getText(), -1);
                    if(selectedDistance < 0){
                        ToastEx.show(TextUtils.getString(R.string.p1319));
                        return false;
                    } else if(selectedDistance < 10) {
                        ToastEx.show(TextUtils.getString(R.string.p1344));
                        return false;
                    } else {
                        mSelectedDistance = selectedDistance;
                    }
                }
                return true;
            }
            @Override
            public void onClick(View v) {
                if(!checkIsOk()) return;
                // The radius is saved before the screen returns, so the choice persists beyond
                // this screen.
                VSfaConfig.setUserSelectedSearchRadius(mSelectedDistance);

                // The incoming intent is reused, so the caller's extras come back with the two
                // search values.
                final Intent intent = getIntent();
                intent.putExtra(EXTRA_KEY_INT_SELECTED_DISTANCE, mSelectedDistance);
                intent.putExtra(EXTRA_KEY_STR_SELECTED_CUSTOMERNAME, edtCustomerName.getText().toString());
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });

        spnLocationRadio = findViewById(R.id.spnLocationRadio);

        // This only warns while the user types, and only for 0 to 9. Non-numeric text parses to -1
        // and shows nothing, and the check on Search is what actually blocks bad input.
        spnLocationRadio.addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                int selectedDistance = Utils.obj2int(s, -1);
                if(selectedDistance >= 0 && selectedDistance < 10) {
                    ToastEx.show(TextUtils.getString(R.string.p1344));
                }
            }
        });
        // Set after the watcher is attached, so a prefilled value under 10 can also raise the
        // warning. When the argument is missing, the lessee default radius is shown.
        spnLocationRadio.setText(TextUtils.valueOfNoNull(BundleHelper.getArgs(this).getInt(EXTRA_KEY_INT_SELECTED_DISTANCE
                , CM01_LesseeCM.getDefaultSearchRadius())));
        findViewById(R.id.txvLocationRadio).setOnClickListener(new View.OnClickListener()
        {
            // Built on the first dropdown open and cached for later opens, so the template is
            // parsed at most once while that list is kept.
            private List<KeyValueEntity> mSearchRadiusList;

            private List<KeyValueEntity> getSearchRadiusList(){
                if(mSearchRadiusList == null){
                    mSearchRadiusList = new ArrayList<>();
                    // In the default list each radius serves as both the key and the value.
                    for (int x : CM01_LesseeCM.getDefaultSearchRadiusList()){
                        mSearchRadiusList.add(new KeyValueEntity(TextUtils.valueOfNoNull(x), TextUtils.valueOfNoNull(x)));
                    }
                    Bundle bundle = getIntent().getExtras();
                    MS137_WorkTemplateEntity ms137Entity = null;
                    if(bundle != null){
                        // The template JSON comes from the extras. A missing bundle or key leaves
                        // ms137Entity null, and the defaults stay.
                        ms137Entity = JsonUtils.fromJson(bundle.getString("当前工作模版Entity对应的JSON")
                                ,MS137_WorkTemplateEntity.class);
                    }
                    if(ms137Entity != null) {
                        try {
                            MS137_WorkTemplateEntity.ConfigObject configObject = ms137Entity.getConfigObjectAsObject();
                            // A non-empty SearchRadius list in the template replaces the defaults
                            // completely. Keys are the indexes and values are the entries, so a
                            // two-entry list yields keys "0" and "1".
                            if(configObject != null && configObject.SearchRadius != null && configObject.SearchRadius.size() > 0) {
                                mSearchRadiusList.clear();
                                for (int i = 0; i < configObject.SearchRadius.size(); i++) {
                                    mSearchRadiusList.add(new KeyValueEntity("" + i, configObject.SearchRadius.get(i)));
                                }
                            }
                        } catch (Exception ex) {
                            // On a parse error the user gets a toast and the error is logged, and
                            // the cached list keeps whatever it held at that point.
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1330));
                            LogEx.w("无法解析工作模版的搜索半径配置" , ex);
                        }
                    }
                }
                return mSearchRadiusList;
            }

            @Override
            public void onClick(View v) {

                DropDownListPopupWindow.show(spnLocationRadio, getSearchRadiusList(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                    @Override
                    public void onDropDownItemSelected(View parent,KeyValueEntity keyValueEntity) {
                        TextView editText=(EditTextEx)parent;
                        // The picked value is parsed into mSelectedDistance and written into the
                        // field, and Search then reads it back from that text.
                        mSelectedDistance=Integer.parseInt(keyValueEntity.getValue());
                        editText.setText(keyValueEntity.getValue());
                    }
                });
            }
        });

    }
}
