/*
 * Activity whose getListItems uses reflection to gather its public methods whose names begin with
 * "test", giving Method objects of the kind MethodListAdapter displays by name and
 * MethodClickListener invokes without arguments. Each public test method is one entry such a list
 * can offer.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseActivity;

public class WebViewTester extends BaseActivity {
    public static void open(Context context) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 获取所有以test开头的公共方法
     */
    private List<Method> getListItems() {
        List<Method> methods = new ArrayList<>();
        // getMethods returns only public methods, inherited ones included, in no guaranteed order;
        // so the private testJSBridge_getHtml is left out while testJSBridge is kept.
        for (Method method : getClass().getMethods()) {
            if (method.getName().startsWith("test")) {
                methods.add(method);
            }
        }
        return methods;
    }

    private String testJSBridge_getHtml(){
        return null;
    }
    public void testJSBridge(){
    }

    public void testLandscape(){
    }

    public void testLandscapeNoTitle(){
    }

    public void testFullScreen(){
    }

    public void testNoTitle(){
    }

    public void testLandscapeFullScreenNoTitle(){
    }

    public void testDefaultTitle(){

    }

    public void testZoomControls(){

    }

    public void testOpenHttpsUrl(){
    }

    public void testOpenHttpUrl(){
    }

    public void testCheckLoginSessionIsTimeOut(){
    }

}
