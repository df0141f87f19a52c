/*
 * Capacitor plugin through which JavaScript opens a link outside the app: an http or https URL
 * goes to an ACTION_VIEW intent (the phone's browser or the app that owns the link). JavaScript
 * gets a resolve with done, or a reject with bad_url or no_app.
 */
package com.braridex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BraridexLinks")
public class ExternalLinksPlugin extends Plugin {

  @PluginMethod
  public void open(PluginCall call) {
    final String url = call.getString("url");
    final Uri uri = url == null ? null : Uri.parse(url);
    final String scheme = uri == null ? null : uri.getScheme();
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
      call.reject("bad_url");
      return;
    }
    try {
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException e) {
      call.reject("no_app");
      return;
    }
    final JSObject ret = new JSObject();
    ret.put("done", true);
    call.resolve(ret);
  }
}
