/*
 * Shows an H5 page for choosing a nearby person and saves the choice together with the only-plan
 * flag. initWebView loads the page from getLaunchUrl and installs a JavaScript bridge whose four
 * methods let the page read and set the selected ID and name held in this fragment. btnSave
 * requires a non-blank ID, copies ID, name and checkbox state into the
 * InterfaceDownCustomer4WorkType05 singleton, and finishes the activity with RESULT_OK. Subclasses
 * change only the page, by overriding getLaunchUrl.
 */
package net.fentalio.vsfa.v031v.worktemplate.type05;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebFragment;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;

/**
 * 跟访人员设置页功能
 * 指定跟访人员(附近)
 */
public class WorkWithPersonSettingSelectNearbyFragment extends WebFragment {
    /**
     * Starts null in each new fragment; only the page sets these, through the bridge setters.
     */
    private String mSelectOrganizationPersonId;//选择的所属人ID
    private String mSelectOrganizationPersonName;//选择的所属人Name

    /**
     * Page path resolved against the web service base by ServerConfig. initWebView calls this, so
     * a subclass can swap the page without touching the bridge.
     */
    protected String getLaunchUrl(){
        return ServerConfig.getWebServiceUrl("/H5/Module/Visit/SuiFang_v8745/Nearby.html", null);
    }

    @Override
    protected void initWebView() {
        WebLayout webLayout = (WebLayout) getView(R.id.webLayout);
        mWebLayout = webLayout;
        new WebLayoutConfig(this, webLayout)
                .setLaunchUrl(getLaunchUrl())
                .setDefaultWebJavascriptBridge(new WebJavascriptBridge(this, webLayout) {

                    // Methods marked @JavascriptInterface can be called from the page's scripts;
                    // the getters return null until the page calls the matching setter.
                    @JavascriptInterface
                    public String getSelectedPersonID() {
                        return mSelectOrganizationPersonId;
                    }
                    @JavascriptInterface
                    public void setSelectedPersonID(String nodeID) {
                        mSelectOrganizationPersonId = nodeID;
                    }
                    @JavascriptInterface
                    public String getSelectedPersonName() {
                        return mSelectOrganizationPersonName;
                    }
                    @JavascriptInterface
                    public void setSelectedPersonName(String nodeName) {
                        mSelectOrganizationPersonName = nodeName;
                    }
                }).init();
    }
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.work_with_person_select_nearby, container, false);

        initWebView();
        getCheckBox(R.id.chkSaveVisit).setChecked(InterfaceDownCustomer4WorkType05.getInstance().getIsOnlyPlan());
        // A tap anywhere on the row flips the checkbox.
        getView(R.id.layoutShowCheck).setOnClickListener((btn) -> getCheckBox(R.id.chkSaveVisit).setChecked(!getCheckBox(R.id.chkSaveVisit).isChecked()));
        getView(R.id.btnSave).setOnClickListener((btn) -> {
                    // Only the ID is checked, so a non-blank ID with a null name is saved as is.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(mSelectOrganizationPersonId)) {
                        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1252));
                        return;
                    }
                    InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonId(mSelectOrganizationPersonId);
                    InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonName(mSelectOrganizationPersonName);
                    InterfaceDownCustomer4WorkType05.getInstance().setIsOnlyPlan(getCheckBox(R.id.chkSaveVisit).isChecked());
                    // The values above are stored even when no activity is attached; only
                    // finishing is skipped then.
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
        );

        return mRootView;
    }
}
