/*
 * Home-screen widget that shows a daily reading for the sign saved in shared preferences, fetched
 * as JSON from the app's server. Both the system's update broadcast and refreshAll end up in
 * onUpdate, which moves rendering to a background thread because render does blocking network I/O.
 * render reads sign and lang, calls fetch, caches the result in the same preferences and pushes
 * one RemoteViews per widget id; tapping a widget opens MainActivity at the returned URL. The
 * preference file named by PREFS is shared with WidgetPlugin, which writes sign and lang.
 */
package com.braridex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.getcapacitor.CapConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DailyWidget extends AppWidgetProvider {

  static final String PREFS = "braridex_widget";

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    // goAsync keeps the broadcast alive after onUpdate returns, and finish sits in a finally so it
    // runs even when render throws.
    final BroadcastReceiver.PendingResult pr = goAsync();
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      try { render(app, mgr, ids); }
      finally { pr.finish(); }
    }).start();
  }

  /** Re-render every placed widget (called after the user changes their sign). */
  static void refreshAll(Context context) {
    final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    final int[] ids = mgr.getAppWidgetIds(new ComponentName(context, DailyWidget.class));
    // With no placed widgets there is nothing to render, so no broadcast is sent.
    if (ids.length == 0) return;
    // An explicit broadcast with the standard update action and id list makes the system deliver
    // it to onUpdate for exactly these widgets.
    final Intent intent = new Intent(context, DailyWidget.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    context.sendBroadcast(intent);
  }

  /** Server base from the Capacitor config's server URL, or the default host. */
  private static String serverBase(Context ctx) {
    try {
      final String u = CapConfig.loadDefault(ctx).getServerUrl();
      if (u != null && (u.startsWith("https://") || u.startsWith("http://"))) {
        return u.replaceAll("/+$", "");
      }
    } catch (Exception ignored) {}
    // A missing, non-HTTP or unreadable config URL falls back to this host.
    return "https://app-server.example";
  }

  private static void render(Context ctx, AppWidgetManager mgr, int[] ids) {
    final SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    final String sign = p.getString("sign", null);
    final String lang = p.getString("lang", "en");

    String title = ctx.getString(R.string.widget_title);
    String line = ctx.getString(R.string.widget_empty);
    final String base = serverBase(ctx);
    String url = base + "/app";

    // With no sign saved, no request is made and the widget keeps the empty text and the plain
    // /app link.
    if (sign != null) {
      try {
        final JSONObject j = fetch(base
            + "/api/widget?sign=" + Uri.encode(sign) + "&lang=" + Uri.encode(lang));
        // A missing glyph still leaves the separating space, e.g. name "Leo" alone gives " Leo"; a
        // missing name falls back to the raw sign.
        title = j.optString("glyph", "") + " " + j.optString("name", sign);
        line = j.optString("line", line);
        url = j.optString("url", url);
        // Cache the last good reading for when a later fetch fails.
        p.edit().putString("title", title).putString("line", line)
            .putString("url", url).apply();
      } catch (Exception e) {
        // Fetch failed: fall back to the last good reading (or the empty state).
        title = p.getString("title", title);
        line = p.getString("line", line);
        url = p.getString("url", url);
      }
    }

    // setClass makes the intent explicit to MainActivity, while the URL travels as its data.
    final Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    open.setClass(ctx, MainActivity.class);
    // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is built once and shared by
    // every widget id below.
    final PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    for (int id : ids) {
      final RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_daily);
      v.setTextViewText(R.id.widget_title, title);
      v.setTextViewText(R.id.widget_line, line);
      v.setOnClickPendingIntent(R.id.widget_root, pi);
      mgr.updateAppWidget(id, v);
    }
  }

  private static JSONObject fetch(String urlStr) throws Exception {
    final HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
    // Each timeout is 8000 ms, so a stalled server ends the attempt and render falls back to the
    // cached reading.
    c.setConnectTimeout(8000);
    c.setReadTimeout(8000);
    c.setRequestProperty("User-Agent", "MygrahWidget/1");
    // An HTTP error status makes getInputStream throw, which also reaches render's fallback.
    try (BufferedReader r = new BufferedReader(
        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
      final StringBuilder sb = new StringBuilder();
      // Lines are joined without separators, which does not change the parsed JSON.
      for (String ln; (ln = r.readLine()) != null; ) sb.append(ln);
      return new JSONObject(sb.toString());
    } finally {
      c.disconnect();
    }
  }
}
