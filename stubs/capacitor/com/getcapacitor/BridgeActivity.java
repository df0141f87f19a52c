/* Stand-in for Capacitor's BridgeActivity: shows the WebView, starts the Bridge and loads the page. */
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  protected Bridge bridge;
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, plugins);
    // A launching http(s) link (a tap on the widget) opens that page, else the configured server.
    final Uri data = getIntent().getData();
    final String scheme = data == null ? null : data.getScheme();
    webView.loadUrl("http".equals(scheme) || "https".equals(scheme)
        ? data.toString() : CapConfig.loadDefault(this).getServerUrl());
  }
}
