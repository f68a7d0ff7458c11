/*
 * Exposes Java objects to page script in one of two ways, chosen by the Android version. On
 * Android 2.3 (SDK 9 or 10, or a release starting with "2.3"), addJavascriptInterface stores
 * objects as named ServiceBeans. WebViewClientEx pushes their definitions into each loaded page,
 * and script calls come back as alerts that WebChromeClientEx routes to _invokeBeanAction. On
 * other versions the platform bridge is used, with this view registered as "_mobileLiteProxy_"
 * beside a LiteWebChromeClient.
 */
package android.webkit;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mobilelite.android.LiteWebChromeClient;
import org.mobilelite.android.ServiceBean;
import org.mobilelite.android.ServiceBeanDefinition;

public class WebViewEx extends WebView {

	/**
	 * Keyed by bean name, so adding a second object under the same name replaces the first.
	 */
	protected Map<String,ServiceBean> beans = new HashMap<String,ServiceBean>();
	protected Gson gson = new Gson();
	protected boolean webViewInitialized;
    
    public WebViewEx(Context context) {
		super(context);
		initWebView();
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView();
	}

	private static boolean checkIfNeed2PatchJS2JavaBug() {
        int version = Build.VERSION.SDK_INT;
        // True when the SDK is 9 or 10 or the release starts with "2.3". For example, SDK 10 makes
        // the inner conjunction false, so the result is true.
        final boolean need2PatchJS2JavaBug = !
                ((version != 9) && (version != 10) && !Build.VERSION.RELEASE
                        .startsWith("2.3"));
        return need2PatchJS2JavaBug;

    }
	
	@Override
	public void addJavascriptInterface(Object object, String name){
		
		if (checkIfNeed2PatchJS2JavaBug()) {
			
			definePageBean(name, object);
			
		}
		else {
			super.addJavascriptInterface(object, name);
		}
	}
	
	private void definePageBean(String beanName, Object object){
		
		beans.put(beanName, new ServiceBean(beanName, object));
	}
	
	
	private List<ServiceBeanDefinition> getServiceBeanDefinitions() {
		
		List<ServiceBeanDefinition> list = new ArrayList<ServiceBeanDefinition>();
    	for (ServiceBean bean : beans.values()) {
			list.add(bean.getServiceBeanDefinition());
		}
    	
    	return list;
    }
    
    private void initWebView(){
    	
    	// All three constructors call this, and the flag keeps the setup to a single pass.
    	if(webViewInitialized){
    		return;
    	}
    	
        this.getSettings().setJavaScriptEnabled(true);

        this.setWebViewClient(new WebViewClientEx());
        
		// JS to Java proxy
        if (checkIfNeed2PatchJS2JavaBug()) {
            this.setWebChromeClient(new WebChromeClientEx());
        }
        else {
            // Calls super directly, so this registration bypasses the overridden version check.
            super.addJavascriptInterface(this, "_mobileLiteProxy_");
            this.setWebChromeClient(new LiteWebChromeClient());
        }
        
        this.webViewInitialized = true;
    }
    
    
    protected void _invokeBeanAction(String beanName, String methodName, JsonElement params, String callbackName){
    	ServiceBean bean = this.beans.get(beanName);
    	// An unknown bean name is logged and the call is dropped.
    	if (bean == null) {
			Log.e("invokeBeanAction", "service bean not exists");
			return;
		}
    	
    	try {
			bean.invoke(this, methodName, params, callbackName);
		} catch (Exception e) {
			Log.e("invokeBeanAction", "service bean invocation failed", e);
		}
    }
    
    protected String getServiceBeanDefinitionJson() {
		// The list follows HashMap iteration, so the order of the definitions is unspecified.
		return gson.toJson(getServiceBeanDefinitions());
	}

}
