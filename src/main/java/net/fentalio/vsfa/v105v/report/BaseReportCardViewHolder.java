/*
 * Base for report cards whose constructor builds the card in a fixed order: the onCreate hook,
 * inflation of the subclass layout into contentView without attaching it, initChildView, and then
 * loadData only when a last-login entity exists. Subclasses supply the layout, view setup, data
 * loading and the detail jump, while callers attach getContentView to the container themselves.
 */
package net.fentalio.vsfa.v105v.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public abstract class BaseReportCardViewHolder {
    protected Context mContext;
    private LayoutInflater mInflater;
    private ViewGroup contentView;
    private ViewGroup mParentContainer;

    public BaseReportCardViewHolder(Context context, ViewGroup parentContainer) {
        mContext=context;
        mInflater=LayoutInflater.from(context);
        mParentContainer=parentContainer;
        // init runs from this constructor, so every hook it calls runs before any subclass field
        // initializer or constructor body.
        init();
    }

    /**
     * The URL comes from ServerConfig using only the path; the context argument plays no part.
     */
    public static String getJointUrl(Context context, String jointPath) {
        return ServerConfig.getWebServiceUrl(jointPath,null);
    }

    /**
     * Checks a server reply in order: null, then the error flag (the toast shows the header plus
     * the server message), then empty or blank Data; only a reply that passes all three returns
     * true.
     */
    protected boolean checkGetInterfaceResultIsValid(String errorHeader,AsyncBaseEntity object) {
        if (object == null) {
            LogEx.w(errorHeader, "object == null");
            return false;
        } else if(object.isResultHadError()){
            LogEx.w(errorHeader,object);
            ToastEx.makeTextAndShowLong(errorHeader+object.Message);
            return false;
        } else if(object.Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(object.Data.toString())){
            LogEx.w(errorHeader, "object.Data isEmpty");
            ToastEx.makeTextAndShowShort(R.string.label_info_NotGetCustomerInfo);
            return false;
        } else {
            return true;
        }
    }

    public abstract void refreshViewData() ;


    /**
     * Looks up views inside the inflated card, so it works only after init has inflated
     * contentView, that is from initChildView on.
     */
    public <T extends View> T findViewById(@IdRes int viewId){
        return contentView.findViewById(viewId);
    }

    public ViewGroup getContentView() {
        return contentView;
    }
    public ViewGroup getParentContainer() {
        return mParentContainer;
    }

    private void init() {
        onCreate();
        int viewRes = getContentViewLayoutResId();
        contentView = (ViewGroup) mInflater.inflate(viewRes, mParentContainer, false);
        initChildView();
        if(VSfaConfig.getLastLoginEntity() == null){
            LogEx.w(getClass().getSimpleName(),"LastLoginEntity居然=Null!");
        }else {
            loadData();
        }
    }

    public abstract void loadData();
    public void onCreate(){

    }
    @LayoutRes
    public abstract int getContentViewLayoutResId();

    public abstract void initChildView();

    public void setVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }

    public abstract void toJumpDetails();
}
