/*
 * Builds the "my info" tab: a title bar that shows the current role and opens a role-switch popup,
 * above a body that is either a card list or a full web page, chosen by one lessee setting.
 * onCreateViewEx picks the body and registers an observer on the system role data, so that role
 * changes run refreshOnline on the UI thread; onDestroy unregisters it. onPageSelected sends
 * refreshOnline through a 60 000 ms throttle, but resets the throttle when a marker key is missing
 * from the sync cache. refreshOnline updates only those views the chosen body actually created,
 * which is why each field is null-checked.
 */
package net.fentalio.vsfa.v030v.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx2;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v003v.component.QRCode;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v003v.component.WebJavascriptBridge;
import net.fentalio.vsfa.v003v.component.WebLayout;
import net.fentalio.vsfa.v003v.component.WebLayoutConfig;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v105v.report.CardViewAdapter;
import net.fentalio.vsfa.v105v.report.personal.PersonalMyInfoCardViewHolder;

public class MyInfoFragment extends VSfaBaseFragment {//我的信息页

    /**
     * Set only in card-list mode; null in web mode.
     */
    private CardViewAdapter mCardViewAdapter;
    /**
     * Set only in web mode, and only when the lessee enables the info bar above the page.
     */
    private PersonalMyInfoCardViewHolder mPersonalMyInfoCardViewHolder;
    /**
     * Set only in web mode; onActivityResult and refreshOnline skip it when null.
     */
    private WebLayout mWebView;
    private TextView txvTitle;
    /**
     * Kept so that onDestroy can unregister the same observer instance that onCreateViewEx
     * registered.
     */
    private DataSetObserver mDataSetObserver;

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_info, container, false);
        initView_TitleBar(view);
        // The same lessee value is also the mode switch: the literal "CardList" selects the card
        // list, and any other value is treated as the page path that initView_FullWebView loads.
        if("CardList".equals(CM01_LesseeCM.MainTabOfMyInfo_getTheOnlyOneH5Url())) {
            initView_CardList(view);
        }else {
            initView_FullWebView(view);
        }
        // The observer is assigned to the field inside the call so it can be unregistered later;
        // onChanged posts refreshOnline to the UI thread, so the views are never touched from the
        // notifying thread.
        VSfaConfig.registerSystemRoleDataSetObserver(mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                requireActivity().runOnUiThread(MyInfoFragment.this::refreshOnline);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateViewEx, so role changes stop refreshing this
        // fragment once it is destroyed.
        VSfaConfig.unregisterSystemRoleDataSetObserver(mDataSetObserver);
        super.onDestroy();
    }

    private void initView_FullWebView(View view) {
        view.findViewById(R.id.layoutWeb).setVisibility(View.VISIBLE);
        mWebView = (WebLayout) view.findViewById(R.id.webLayout);
        ViewGroup parentView = (ViewGroup) mWebView.getParent();
        if(CM01_LesseeCM.MainTabOfMyInfo_isNeedShowMyInfoBar()) {
            mPersonalMyInfoCardViewHolder = new PersonalMyInfoCardViewHolder(requireContext(), parentView);
            // Index 0 places the info bar before the web layout in the shared parent, so it sits
            // above the page.
            parentView.addView(mPersonalMyInfoCardViewHolder.getContentView(), 0);
        }
        // The bridge exposes openMyInfo and openMyQr to page scripts; WebView calls
        // JavascriptInterface methods on a background thread, hence the WorkerThread marks, and
        // each method only starts an activity.
        new WebLayoutConfig(mFragment, mWebView)
                .setDefaultWebJavascriptBridge(new WebJavascriptBridge(mFragment, mWebView) {
                    @JavascriptInterface
                    @WorkerThread
                    public void openMyInfo() {
                        mContext.startActivity(new Intent(mContext, MyDetailInfoActivity.class));
                    }
                    @JavascriptInterface
                    @WorkerThread
                    public void openMyQr() {
                        Intent i = new Intent(mContext, WebActivity.class);
                        i.putExtra("url", QRCode.getURL4MyInfo());
                        mContext.startActivity(i);
                    }
                }).init();
        // The configured path is turned into a full address by ServerConfig, which is the same
        // value that was compared with "CardList" above.
        mWebView.loadUrl(ServerConfig.getWebServiceUrl(CM01_LesseeCM.MainTabOfMyInfo_getTheOnlyOneH5Url(), null));
    }

    private void initView_CardList(View view) {
        view.findViewById(R.id.layoutCardParentContainer).setVisibility(View.VISIBLE);
        mCardViewAdapter = new CardViewAdapter(this, (ViewGroup) view.findViewById(R.id.layoutCardParentContainer));
    }

    private void initView_TitleBar(View view){
        txvTitle = (TextView) view.findViewById(R.id.txvTitle);
        // The down arrow goes in the right-hand drawable slot only when there is more than one
        // role; with exactly one role no arrow is drawn, but a click still opens the popup.
        txvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, VSfaConfig.getSystemRole().size() == 1 ? 0 : R.drawable.ic_role_down, 0);
        txvTitle.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                initView_TitleBar_onClick();
            }
        });
        AutoCompleteTextView edtTitle = (AutoCompleteTextView) view.findViewById(R.id.edtTitle);
        // The field is made non-focusable so it never takes keyboard input and acts only as a
        // second click target for the same role popup.
        edtTitle.setThreshold(1);
        edtTitle.setFocusable(false);
        edtTitle.setFocusableInTouchMode(false);
        edtTitle.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                initView_TitleBar_onClick();
            }
        });
    }

    public void initView_TitleBar_onClick() {
        // Flips the arrow to "up" while the popup is open; the popup's dismiss listener flips it
        // back to "down" using the same one-role rule.
        txvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, VSfaConfig.getSystemRole().size() == 1 ? 0 : R.drawable.ic_role_up, 0);
        initView_TitleBar_showRoleListPopWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView_TitleBar_showRoleListPopWindow() {
        View rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.role_popup_view_list_item2, (ViewGroup) getRootView(), false);
        final PopupWindow window = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setTouchable(true);
        // A transparent background is set on the popup, and the interceptor below returns false so
        // that touches pass through to the popup's own views.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.setOnDismissListener(() -> {
            txvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, VSfaConfig.getSystemRole().size() == 1 ? 0 : R.drawable.ic_role_down, 0);
        });
        window.setTouchInterceptor((v, event) -> false);
        // Tapping the outer container closes the popup without changing the role.
        rootView.findViewById(R.id.ll_pop).setOnClickListener(view -> window.dismiss());
        ListView lv = (ListView) rootView.findViewById(R.id.lv_pop);

        // 加载数据
        RoleAdapter adapter = new RoleAdapter(getActivity(), VSfaConfig.getSystemRole());
        lv.setAdapter(adapter);

        // ListView的点击事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before the role is applied, then the selected entity is read
                // back from the adapter by position.
                window.dismiss();// 让窗口消失
                //切换为所点击的角色
                MS04_RoleEntity role = (MS04_RoleEntity) parent.getAdapter().getItem(position);
                VSfaConfig.setCurrentRole(role);
                LogEx.i(this.getClass().getSimpleName(), "切换角色", role.getRoleName());
            }

        });
        // 显示PopupWindow
        window.showAsDropDown(txvTitle, 0, 0);
    }

    /**
     * Lists the available roles in the popup, showing each role's name.
     */
    public static final class RoleAdapter extends BaseAdapterEx2<MS04_RoleEntity> {

        public RoleAdapter(Context context, List<MS04_RoleEntity> data) {
            super(context, R.layout.role_popup_view_list_item, data);
        }

        @Override
        public CharSequence convertResultToStringEx(MS04_RoleEntity resultValue) {
            return resultValue.getRoleName();
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, MS04_RoleEntity item) {
            ((TextView)convertView).setText(item.getRoleName());
            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only in web mode, where the web layout exists.
        if(null != mWebView)mWebView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // The key is the class name plus "refreshOnline"; while it is missing from the sync cache,
        // the next selection stores a timestamp under it and resets the throttle, so that refresh
        // is not skipped.
        String className = mFragment.getClass().getSimpleName();
        if(!WhenFullInitSyncThenAutoClearCache.containsKey(className + "refreshOnline")){
            WhenFullInitSyncThenAutoClearCache.put(className+"refreshOnline", VSfaInnerClock.getCurrentDateTime4DB());
            ThrottleHelper.reset(className, "refreshOnline");
            LogEx.i(className, "refreshOnline", "检测到触发了数据同步,所以强制刷新一次显示数据");
        }
        // Example: after the reset, the first selection runs refreshOnline at once, and later
        // calls go through ThrottleHelper with a 60 000 ms interval.
        ThrottleHelper.invoke(className, "refreshOnline", 60000, MyInfoFragment.this::refreshOnline);
    }

    private void refreshOnline() {
        // The role observer can fire after the fragment is detached, and this early return avoids
        // touching views then.
        if(!isAdded())//未附加到Activity时不刷新
            return;
        if (null != txvTitle) {
            // In these two development builds the title shows the duty name; every other build
            // shows the current role name.
            if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS) {
                txvTitle.setText(VSfaConfig.getCurrentDutyName());
            }else {
                txvTitle.setText(VSfaConfig.getCurrentRoleName());
            }
        }
        if (null != mWebView) {
            mWebView.reload();
        }
        if (null != mCardViewAdapter){
            mCardViewAdapter.refreshCardList();
        }
        if(null != mPersonalMyInfoCardViewHolder){
            mPersonalMyInfoCardViewHolder.refreshViewData();
        }
    }
}
