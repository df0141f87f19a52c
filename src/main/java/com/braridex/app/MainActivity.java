/*
 * Main Capacitor activity: it registers the link, widget and share plugins, swaps in a WebView
 * client that ignores HTTP error responses, and flushes cookies each time it pauses.
 */
package com.braridex.app;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register plugins before super.onCreate().
    registerPlugin(ExternalLinksPlugin.class);
    registerPlugin(WidgetPlugin.class);
    registerPlugin(SharePlugin.class);
    super.onCreate(savedInstanceState);

    // bridge is used only after super.onCreate has run, and the subclass extends
    // BridgeWebViewClient so the bridge's other page handling stays in place.
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse errorResponse) {
        // Intentional no-op: HTTP error responses are ignored.
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Persist the webview cookie store whenever the app goes to the background.
    CookieManager.getInstance().flush();
  }
}
