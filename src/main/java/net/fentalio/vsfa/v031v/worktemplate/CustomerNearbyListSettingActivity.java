/*
 * A settings screen collects a search radius and a customer name, then hands both back to the
 * screen that opened it. Starting values come from the launch arguments, with the radius
 * defaulting to 200. A text watcher on the radius field keeps mSelectedDistance in step with the
 * typed text. Tapping the radius label opens a dropdown of preset radii. The search button checks
 * that at least one criterion is set, writes both values into the launching Intent and finishes
 * with RESULT_OK.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v003v.component.DropDownListPopupWindow;

@SuppressWarnings("Convert2Diamond")
public class CustomerNearbyListSettingActivity extends VSfaBaseActivity {
    /**
     * The same two keys are used to read the starting values from the arguments and to write the
     * chosen values back into the result.
     */
    public static final String EXTRA_KEY_INT_SELECTED_DISTANCE = "选择的半径";
    public static final String EXTRA_KEY_STR_SELECTED_CUSTOMERNAME = "搜索的名称";

    /**
     * Shared by the text watcher, the dropdown callback and the search button. 0 means no radius
     * was given, which only happens when the field is empty.
     */
    private int mSelectedDistance;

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

        ((TextView) findViewById(R.id.txvTitle)).setText("设置");

        final EditTextEx txvCustomerName = (EditTextEx)findViewById(R.id.txvCustomerName);
        txvCustomerName.setSpecialSymbolFilter(true);
        txvCustomerName.setText(BundleHelper.getArgs(this).getString(EXTRA_KEY_STR_SELECTED_CUSTOMERNAME));
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText("搜索");
        btnRight.setOnClickListener(new View.OnClickListener() {

            // Rejects the search only when both criteria are missing. A radius alone or a name
            // alone is enough.
            private boolean checkIsOk() {
                if(mSelectedDistance == 0 && TextUtils.isEmpty(txvCustomerName.getText().toString())) {
                    ToastEx.makeTextAndShowShort("客户名称或者搜索半径必须使用一个");
                    return false;
                }
                return true;
            }

            @Override
            public void onClick(View v) {
                if(!checkIsOk()){
                    return ;
                }
                // The launching Intent itself is reused as the result data, so every extra it
                // arrived with goes back to the caller together with the two values set here.
                Intent data = getIntent();
                data.putExtra(EXTRA_KEY_INT_SELECTED_DISTANCE, mSelectedDistance);
                data.putExtra(EXTRA_KEY_STR_SELECTED_CUSTOMERNAME, txvCustomerName.getText().toString());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        final EditText spnLocationRadio = (EditText) findViewById(R.id.spnLocationRadio);
        spnLocationRadio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void afterTextChanged(Editable s) {
                // The empty check comes first, so -1 only reaches the branches below for non-empty
                // text. A negative result is treated as input beyond the int range.
                int value = Utils.obj2int(s, -1);
                if(s.length() == 0){
                    // An empty field means no radius; checkIsOk then requires a name.
                    mSelectedDistance = 0;
                } else if(value < 0){
                    ToastEx.show("范围不能超过最大2147483647");
                    // Calling setText here fires this watcher again. On that second pass the value
                    // equals Integer.MAX_VALUE and takes the last branch, so the recursion stops.
                    spnLocationRadio.setText(String.valueOf(Integer.MAX_VALUE));
                    spnLocationRadio.setSelection(spnLocationRadio.getText().length());
                    mSelectedDistance = Integer.MAX_VALUE;
                } else if(value < 10) {
                    ToastEx.show("最小有效范围为10米");
                    // The text is left alone while the user is typing in the field.
                    if(!spnLocationRadio.hasFocus()) {
                        spnLocationRadio.setText(String.valueOf(10));
                        spnLocationRadio.setSelection(spnLocationRadio.getText().length());
                    }
                    mSelectedDistance = 10;
                } else {
                    mSelectedDistance = value;
                }
            }
        });
        // Setting the text runs the watcher above, so mSelectedDistance gets its first value
        // through it. That is why the watcher is attached before this line.
        spnLocationRadio.setText(TextUtils.valueOfNoNull(BundleHelper.getArgs(this).getInt(EXTRA_KEY_INT_SELECTED_DISTANCE, 200)));
        findViewById(R.id.txvLocationRadio).setOnClickListener(new View.OnClickListener() {

            // Built on the first click and reused for every later click of this label.
            private List<KeyValueEntity> mSearchRadiusList;
            private List<KeyValueEntity> getSearchRadiusList(){
                if (mSearchRadiusList == null) {
                    mSearchRadiusList = new ArrayList<>();
                    // Default presets, used unless the work template supplies its own list.
                    mSearchRadiusList.add(new KeyValueEntity("1", "200"));
                    mSearchRadiusList.add(new KeyValueEntity("2", "500"));
                    mSearchRadiusList.add(new KeyValueEntity("3", "1000"));

                    MS137_WorkTemplateEntity entity = null;
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        // The current work template is read from a JSON extra in the launching
                        // Intent. If the extra or the template is missing, the defaults stay.
                        entity = JsonUtils.fromJson(bundle.getString("当前工作模版Entity对应的JSON"), MS137_WorkTemplateEntity.class);
                    }
                    if (entity != null) {
                        try {
                            MS137_WorkTemplateEntity.ConfigObject configObject = entity.getConfigObjectAsObject();
                            // A configured list replaces the defaults only when it is non-empty.
                            // Its keys become the index strings "0", "1", and so on.
                            if (configObject != null && configObject.SearchRadius != null && configObject.SearchRadius.size() > 0) {
                                mSearchRadiusList.clear();
                                for (int i = 0; i < configObject.SearchRadius.size(); i++) {
                                    mSearchRadiusList.add(new KeyValueEntity("" + i, configObject.SearchRadius.get(i)));
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure keeps the defaults, shows a toast and logs the
                            // exception.
                            ToastEx.makeTextAndShowLong("无法解析工作模版的搜索半径配置!");
                            LogEx.w("无法解析工作模版的搜索半径配置", e);
                        }
                    }
                }
                return mSearchRadiusList;
            }
            @Override
            public void onClick(View v) {
                // The selection callback casts the view it receives to EditTextEx, so the view it
                // gets must be of that type.
                DropDownListPopupWindow.show(spnLocationRadio, getSearchRadiusList(), new DropDownListPopupWindow.DropDownListPopupWindowListener() {
                    @Override
                    public void onDropDownItemSelected(View view, KeyValueEntity kv) {
                        EditTextEx editText = (EditTextEx)view;;
                        // parseInt throws on a non-numeric preset. The setText below then runs the
                        // watcher, which derives the distance again. For example, a preset of "5"
                        // ends up as 10.
                        mSelectedDistance = Integer.parseInt(kv.getValue());
                        editText.setText(kv.getValue());
                    }
                });
            }
        });
    }
}
