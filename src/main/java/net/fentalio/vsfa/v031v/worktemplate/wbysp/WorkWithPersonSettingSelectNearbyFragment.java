/*
 * Hosts a web page that lists nearby people. The page reads and writes the chosen person's ID and
 * name through four JavaScript-exposed accessors, which only hold them in this fragment's two
 * fields. Pressing save copies them, along with the "only plan" checkbox, into the shared
 * InterfaceDownCustomer4WorkType05 singleton and finishes the activity with RESULT_OK. Subclasses
 * change only which page is loaded, by overriding getLaunchUrl.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v003v.component.WebFragment;

public class WorkWithPersonSettingSelectNearbyFragment extends WebFragment
{

    /**
     * Filled by the page through setSelectedPersonID and null until the page picks someone; the
     * save handler checks it before anything is written.
     */
    private String mSelectOrganizationPersonId;
    private String mSelectOrganizationPersonName;

    @Override
    protected String getLaunchUrl() {
        return ServerConfig.getWebServiceUrl_V1("/H5/Module/Visit/SuiFang_v8745/Nearby.html");
    }

    @JavascriptInterface
    public String getSelectedPersonID() {
        return mSelectOrganizationPersonId;
    }

    @JavascriptInterface
    public void setSelectedPersonID(String personId) {
        mSelectOrganizationPersonId = personId;
    }

    @JavascriptInterface
    public String getSelectedPersonName() {
        return mSelectOrganizationPersonName;
    }

    @JavascriptInterface
    public void setSelectedPersonName(String personName) {
        mSelectOrganizationPersonName = personName;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_with_person_select_nearby,container,false);
        initWebView();

        // The checkbox starts from the singleton's current value, so reopening the screen shows
        // the previous choice.
        getCheckBox(R.id.chkSaveVisit).setChecked(InterfaceDownCustomer4WorkType05.getInstance().getIsOnlyPlan());
        // Tapping anywhere on the surrounding row toggles the checkbox, not just the box itself.
        getView(R.id.layoutShowCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCheckBox(R.id.chkSaveVisit).setChecked(!getCheckBox(R.id.chkSaveVisit).isChecked());
            }
        });
        getView(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null, empty or whitespace-only ID blocks saving with a toast asking the user
                // to select an employee; the name field is not checked.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectOrganizationPersonId)){
                    ToastEx.makeTextAndShowLong("必须选择一个员工");
                    return;
                }

                // Unlike the scan screen, this path stores no customer ID.
                InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonId(mSelectOrganizationPersonId);
                InterfaceDownCustomer4WorkType05.getInstance().setSelectPersonName(mSelectOrganizationPersonName);
                InterfaceDownCustomer4WorkType05.getInstance().setIsOnlyPlan(getCheckBox(R.id.chkSaveVisit).isChecked());

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        return view;
    }

}
