// Stand-in for org.mobilelite.android.LiteWebChromeClient (MobileLite JS-to-Java bridge library): the
// chrome client WebViewEx sets when the page reaches Java through addJavascriptInterface directly.
package org.mobilelite.android;

import android.webkit.WebChromeClient;

public class LiteWebChromeClient extends WebChromeClient {
}
