/*
 * Stand-in for Capacitor's Bridge: holds the WebView and one instance of each registered plugin,
 * and routes the page's androidBridge.postMessage calls to their @PluginMethod methods.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> c : classes) {
      try {
        final Plugin p = c.getDeclaredConstructor().newInstance();
        p.bridge = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
  }

  public void setWebViewClient(WebViewClient client) {
    webView.setWebViewClient(client);
  }

  public WebView getWebView() {
    return webView;
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /** A call from the page: { callbackId, pluginId, methodName, options }. */
  @JavascriptInterface
  public void postMessage(String json) {
    // This stub runs each plugin method on the UI thread, while Capacitor's Bridge runs plugin
    // methods on its own background handler thread.
    activity.runOnUiThread(() -> {
      final JSONObject m;
      try {
        m = new JSONObject(json);
      } catch (JSONException e) {
        return;
      }
      final JSONObject options = m.optJSONObject("options");
      final PluginCall call = new PluginCall(this, m.optString("callbackId"),
          options == null ? new JSONObject() : options);
      final Plugin plugin = plugins.get(m.optString("pluginId"));
      try {
        if (plugin == null) throw new NoSuchMethodException();
        final Method method = plugin.getClass().getMethod(m.optString("methodName"), PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
        method.invoke(plugin, call);
      } catch (InvocationTargetException e) {
        call.reject(String.valueOf(e.getCause()));
      } catch (ReflectiveOperationException e) {
        call.reject("not implemented");
      }
    });
  }

  /** Hands a call's result back to the page. */
  void reply(String callbackId, boolean success, String key, JSONObject value) {
    final JSObject r = new JSObject().put("callbackId", callbackId).put("success", success).put(key, value);
    webView.evaluateJavascript("window.Capacitor.fromNative(" + r + ")", null);
  }
}
