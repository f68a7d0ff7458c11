/*
 * After each page finishes loading, injects the host WebViewEx's bean definitions as JSON by
 * running mobileLite.initBeans through a javascript: URL.
 */
package android.webkit;

import android.util.Log;

public class WebViewClientEx extends WebViewClient {
	
	  @Override
      public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          
          Log.d("[YE]", "onPageFinished");
          
          String serviceBeanDefinitionString = ((WebViewEx)view).getServiceBeanDefinitionJson();
          
          view.loadUrl("javascript:mobileLite.initBeans("+serviceBeanDefinitionString+")");
      }

}
