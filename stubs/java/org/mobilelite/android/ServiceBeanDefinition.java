// Stand-in for org.mobilelite.android.ServiceBeanDefinition (MobileLite JS-to-Java bridge library):
// what a page learns of one Java object published to it (its name and the method names it may call),
// sent to the page as JSON by WebViewEx.
package org.mobilelite.android;

import java.util.ArrayList;
import java.util.List;

public class ServiceBeanDefinition {
    private final String name;
    private final List<String> methods = new ArrayList<String>();

    public ServiceBeanDefinition(String name, List<String> methods) {
        this.name = name;
        this.methods.addAll(methods);
    }

    public String getName() {
        return name;
    }

    public List<String> getMethods() {
        return methods;
    }
}
