// Stand-in for org.mobilelite.android.ServiceBean (MobileLite JS-to-Java bridge library): one Java
// object published to a page under a name. invoke() calls the named public method with the JSON
// params converted to its parameter types and hands the result to the page's callback function.
package org.mobilelite.android;

import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ServiceBean {
    private final String name;
    private final Object bean;
    private final Gson gson = new Gson();

    public ServiceBean(String name, Object bean) {
        this.name = name;
        this.bean = bean;
    }

    public ServiceBeanDefinition getServiceBeanDefinition() {
        Set<String> names = new LinkedHashSet<String>();
        for (Method m : bean.getClass().getMethods()) {
            if (m.getDeclaringClass() != Object.class) {
                names.add(m.getName());
            }
        }
        return new ServiceBeanDefinition(name, new ArrayList<String>(names));
    }

    public void invoke(WebView view, String methodName, JsonElement params, String callback) throws Exception {
        JsonArray args = new JsonArray();
        if (params != null && params.isJsonArray()) {
            args = params.getAsJsonArray();
        } else if (params != null && !params.isJsonNull()) {
            args.add(params);
        }
        Method target = null;
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == args.size()) {
                target = m;
                break;
            }
        }
        if (target == null) {
            throw new NoSuchMethodException(name + "." + methodName + "/" + args.size());
        }
        Class<?>[] types = target.getParameterTypes();
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < types.length; i++) {
            values.add(gson.fromJson(args.get(i), types[i]));
        }
        Object result = target.invoke(bean, values.toArray());
        if (callback != null && callback.length() > 0) {
            view.loadUrl("javascript:" + callback + "(" + gson.toJson(result) + ")");
        }
    }
}
