/*
 * Capacitor bridge through which JavaScript saves the widget's sign and language into
 * DailyWidget's preference file, and calls DailyWidget.refreshAll when the values differ from
 * those stored.
 */
package com.braridex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BraridexWidget")
public class WidgetPlugin extends Plugin {

  /** Stores the widget's sign and language, refreshing the widgets when either changes. */
  @PluginMethod
  public void setSign(PluginCall call) {
    final String sign = call.getString("sign");
    final String lang = call.getString("lang", "en");
    // Sign must be 3–12 lowercase ASCII letters and lang exactly two, e.g. "leo" with "en" passes
    // while "Leo" or "eng" is rejected.
    if (sign == null || !sign.matches("[a-z]{3,12}") || lang == null || !lang.matches("[a-z]{2}")) {
      call.reject("bad sign");
      return;
    }
    final Context ctx = getContext();
    final SharedPreferences p = ctx.getSharedPreferences(DailyWidget.PREFS, Context.MODE_PRIVATE);
    final String prev = p.getString("sign", null);
    final String prevLang = p.getString("lang", null);
    // A first call, with nothing stored, always counts as changed.
    final boolean changed = !sign.equals(prev) || !lang.equals(prevLang);
    p.edit()
        .putString("sign", sign)
        .putString("lang", lang)
        .apply();
    // Refreshing only on change skips a widget redraw and network fetch for repeated identical
    // calls.
    if (changed) DailyWidget.refreshAll(ctx);
    final JSObject r = new JSObject();
    r.put("changed", changed);
    call.resolve(r);
  }
}
