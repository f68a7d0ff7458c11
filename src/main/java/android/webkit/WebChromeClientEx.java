/*
 * Intercepts JavaScript alerts whose message starts with "mobilelite:" and treats the rest of the
 * message as a JSON request to call a Java bean method. Other alerts get the default handling. The
 * request is either a four-element array [bean, method, params, callback] or an object with those
 * four keys. A valid request is passed to the host WebViewEx's _invokeBeanAction. Every
 * intercepted alert is confirmed, so the page's alert call returns.
 */
package android.webkit;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class WebChromeClientEx extends WebChromeClient {

      @Override
      public boolean onJsAlert(WebView view, String url, String message,
              JsResult result)
      {
    	  if(message != null && message.startsWith("mobilelite:")){
    		  Log.d("request", url);
    		  
    		  // The prefix "mobilelite:" is 11 characters long, so "mobilelite:{...}" leaves just
    		  // "{...}".
    		  String requestString = message.substring(11);
        	  Log.d("decoded request", requestString);

        	  String bean = null;
        	  String method = null;
        	  JsonElement params = null;
        	  String callback = null;
        	  
        	  boolean requestValid = false;
              
        	  JsonElement root;
        	  try {
        		  root = new JsonParser().parse(requestString);
        	  } catch (JsonParseException e) {
        		  Log.e("Invoke Bean Action", "request is not valid JSON", e);
        		  // The result is confirmed even on bad input, because an unconfirmed JsResult
        		  // leaves the page's alert call waiting.
        		  result.confirm();
        		  return true;
        	  }
        	  
        	  if (root.isJsonNull() || root.isJsonPrimitive()) {
				Log.e("Invoke Bean Action", "request should be in format " +
						"{bean:'beanName', method:'methodName', params:[], callback:'callback string' }");
				result.confirm();
				return true;
			} else if (root.isJsonArray()) {
				JsonArray rootArray = root.getAsJsonArray();
				// An array of any other length is only logged. The alert is still confirmed, and
				// nothing is invoked.
				if (rootArray.size() == 4) {
					requestValid = true;
					bean = rootArray.get(0).getAsString();
					method = rootArray.get(1).getAsString();
					// The params element is kept as raw JSON of any type, and the bean invocation
					// interprets it.
					params = rootArray.get(2);
					callback = rootArray.get(3).getAsString();
				}
				else {
					Log.e("Invoke Bean Action", "request should have 4 element");
				}
			} else if (root.isJsonObject()) {
				JsonObject requestObject = root.getAsJsonObject();
				boolean jsonObjectValid = true;
				
				if (requestObject.has("bean")) {
					bean = requestObject.get("bean").getAsString();
				}
				else {
					jsonObjectValid = false;
					Log.e("Invoke Bean Action", "request should have 'bean' element");
				}
				if (requestObject.has("method")) {
					method = requestObject.get("method").getAsString();
				}
				else {
					jsonObjectValid = false;
					Log.e("Invoke Bean Action", "request should have 'method' element");
				}
				if (requestObject.has("params")) {
					params = requestObject.get("params");
				}
				else {
					jsonObjectValid = false;
					Log.e("Invoke Bean Action", "request should have 'params' element");
				}
				if (requestObject.has("callback")) {
					JsonElement callbackElement = requestObject.get("callback");
					// A non-primitive callback leaves callback null, but the request can still be
					// valid.
					if (callbackElement.isJsonPrimitive()) {
						callback = callbackElement.getAsString();
					}
					
					// Validity is set only here, when "callback" exists. It then reflects whether
					// bean, method and params were all present.
					requestValid = jsonObjectValid;
				}
				else {
					Log.e("Invoke Bean Action", "request should have 'callback' element");
				}
				
			} else {
				requestValid = true;
			}
              
              // The cast requires the alerting view to be a WebViewEx; any other WebView throws
              // ClassCastException.
              if (requestValid) {
            	  ((WebViewEx)view)._invokeBeanAction(bean, method, params, callback);
			}
              
              result.confirm();
              
              return true;
    	  }
    	  // Messages without the prefix fall through to the standard alert behaviour.
    	  return super.onJsAlert(view, url, message, result);
      }
}
