/*
 * Robolectric test of the home-screen widget: it binds widget id 3 to DailyWidget, asks for a
 * refresh and reads the rendered views through the AppWidgetManager shadow. With no sign stored,
 * the widget shows the default strings and a tap opens the bare /app page. A local HttpServer on
 * port 8787 then answers /api/widget with a fixed reading, using a status the test picks. After a
 * 500, the last good reading must stay on screen.
 */
package com.braridex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyWidgetTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
  /**
   * Read by the server's handler thread when it answers; volatile so that it sees the value set on
   * the test thread.
   */
  private volatile int status;
  /**
   * Written by the handler thread and read by the test thread, hence volatile.
   */
  private volatile String query;

  /** Refreshes the placed widget as the app does and waits for it to show a title again. */
  private View refresh() throws InterruptedException {
    // The old title is cleared first because the wait below ends on a non-empty title, and the
    // stale text would otherwise end it before the new render.
    final View before = shadowOf(mgr).getViewFor(3);
    if (before != null) ((TextView) before.findViewById(R.id.widget_title)).setText("");
    DailyWidget.refreshAll(app);
    // Runs whatever the refresh posted to the main thread, such as the update broadcast, before
    // polling begins.
    shadowOf(Looper.getMainLooper()).idle();
    // Polls up to 200 times with 50 ms sleeps, about 10 seconds; the sleep sits in the update
    // clause, so it runs only after a failed check.
    for (int i = 0; i < 200; i++, Thread.sleep(50)) {
      final View v = shadowOf(mgr).getViewFor(3);
      if (v != null && text(v, R.id.widget_title).length() > 0) return v;
    }
    throw new AssertionError("widget not rendered");
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  /** Taps the widget and returns the intent that it starts. */
  private Intent tap(View v) {
    // Clicking the root view fires its pending intent, and the application shadow records the
    // activity it starts.
    v.findViewById(R.id.widget_root).performClick();
    final Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    return open;
  }

  @Test
  public void showsReadingAndKeepsItWhenServerFails() throws Exception {
    // Id 3 is the id that refresh reads back.
    shadowOf(mgr).bindAppWidgetId(3, new ComponentName(app, DailyWidget.class));
    View v = refresh();
    assertEquals(app.getString(R.string.widget_title), text(v, R.id.widget_title));
    assertEquals(app.getString(R.string.widget_empty), text(v, R.id.widget_line));
    // No sign is stored yet, so a tap opens the base app page without a query.
    assertEquals("http://localhost:8787/app", tap(v).getDataString());

    final String url = "http://localhost:8787/app?sign=leo";
    // Port 8787 matches the localhost server URL the app is expected to use; backlog 0 lets the
    // system pick its default.
    final HttpServer server = HttpServer.create(new InetSocketAddress(8787), 0);
    server.createContext("/api/widget", ex -> {
      query = ex.getRequestURI().getQuery();
      final byte[] body = ("{\"glyph\":\"♌\",\"name\":\"Leo\",\"line\":\"A bright day\",\"url\":\""
          + url + "\"}").getBytes(StandardCharsets.UTF_8);
      // The length is the UTF-8 byte count, not the character count: the glyph alone takes 3
      // bytes.
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      // commit writes synchronously, so the stored sign is in place before the refresh reads it.
      app.getSharedPreferences(DailyWidget.PREFS, 0).edit().putString("sign", "leo").commit();
      status = 200;
      v = refresh();
      // Only the sign was stored here, yet the request must carry lang=en after it, in this order.
      assertEquals("sign=leo&lang=en", query);
      // The title joins the glyph and the name with one space: "♌" and "Leo" give "♌ Leo".
      assertEquals("♌ Leo", text(v, R.id.widget_title));
      assertEquals("A bright day", text(v, R.id.widget_line));
      assertEquals(url, tap(v).getDataString());
      status = 500;
      // On a 500 the widget must keep the previous reading rather than fall back to the empty
      // text.
      v = refresh();
      assertEquals("♌ Leo", text(v, R.id.widget_title));
      assertEquals("A bright day", text(v, R.id.widget_line));
    } finally {
      // Stopping in finally frees port 8787 even when an assertion fails; 0 means no wait for open
      // exchanges.
      server.stop(0);
    }
  }
}
