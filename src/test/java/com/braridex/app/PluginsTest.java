/*
 * Robolectric tests that call plugins the way the page does. Each call posts a JSON message to the
 * bridge's androidBridge interface, then parses the reply out of the last JavaScript the WebView
 * evaluated. They cover storing a sign and refreshing placed widgets, sharing text or images
 * through a chooser or to a named app, and opening web links. A fresh MainActivity is launched
 * before each test, so the shadow's record of started activities begins empty.
 */
package com.braridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

  private MainActivity activity;
  private ShadowWebView web;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf(AppStartTest.webView(activity));
  }

  /** Calls a plugin as the page does and returns what comes back to the page. */
  private JSONObject call(String plugin, String method, String options) throws Exception {
    ((Bridge) web.getJavascriptInterface("androidBridge")).postMessage("{callbackId: 'c1', pluginId: '"
        + plugin + "', methodName: '" + method + "', options: " + options + "}");
    // Robolectric runs the test on the main thread, so the bridge's runOnUiThread runs the call at
    // once, and the reply has been evaluated by the time postMessage returns.
    final String js = web.getLastEvaluatedJavascript();
    // The reply looks like window.Capacitor.fromNative({...}); the text between the first '(' and
    // the last ')' is the JSON object.
    final JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // Every call uses callbackId c1, and the reply must carry it back.
    assertEquals("c1", r.getString("callbackId"));
    return r;
  }

  private static String error(JSONObject r) throws Exception {
    // A rejected call has success false, with its message inside the error object.
    assertFalse(r.getBoolean("success"));
    return r.getJSONObject("error").getString("message");
  }

  private Intent started() {
    // getNextStartedActivity removes the intent it returns, so each call consumes one recorded
    // start, in order.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void setSignStoresAndReportsChange() throws Exception {
    // The options use JavaScript-style single quotes and unquoted keys, which org.json's parser
    // accepts.
    final String leo = "{sign: 'leo', lang: 'en'}";
    assertTrue(call("BraridexWidget", "setSign", leo).getJSONObject("data").getBoolean("changed"));
    final SharedPreferences p = activity.getSharedPreferences("braridex_widget", 0);
    assertEquals("leo", p.getString("sign", null));
    assertEquals("en", p.getString("lang", null));
    // Sending the same sign and language again must report changed false.
    assertFalse(call("BraridexWidget", "setSign", leo).getJSONObject("data").getBoolean("changed"));
    // A capitalized sign is rejected, so the plugin does not lowercase its input.
    assertEquals("bad sign", error(call("BraridexWidget", "setSign", "{sign: 'Leo'}")));
  }

  @Test
  public void signChangeRefreshesPlacedWidget() throws Exception {
    // Binding id 7 gives the sign change a placed widget to refresh.
    shadowOf(AppWidgetManager.getInstance(activity))
        .bindAppWidgetId(7, new ComponentName(activity, DailyWidget.class));
    call("BraridexWidget", "setSign", "{sign: 'leo', lang: 'en'}");
    final List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
    // Only the last broadcast is checked, so any broadcasts sent before it do not matter.
    final Intent update = sent.get(sent.size() - 1);
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
    assertEquals(DailyWidget.class.getName(), update.getComponent().getClassName());
    assertTrue(Arrays.equals(new int[] {7},
        update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)));
  }

  @Test
  public void shareTextGoesThroughChooser() throws Exception {
    // Plain text goes out as an ACTION_SEND wrapped in a chooser, which this test unpacks.
    assertTrue(call("BraridexShare", "share", "{text: 'hello'}").getBoolean("success"));
    final Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareImageIsStagedAndServedByFileProvider() throws Exception {
    // The arrays begin with the PNG and JPEG signatures, from which the plugin is expected to
    // choose the file name and the MIME type.
    final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2};
    final byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 3};
    for (Object[] c : new Object[][] {{png, "braridex.png", "image/png"},
        {jpeg, "braridex.jpg", "image/jpeg"}}) {
      final byte[] bytes = (byte[]) c[0];
      // NO_WRAP keeps the base64 text on one line, so it fits inside the quoted option.
      call("BraridexShare", "share", "{image: '" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "'}");
      // The image is staged under the cache's share folder with a fixed name for each type.
      final File staged = new File(activity.getCacheDir(), "share/" + c[1]);
      assertTrue(Arrays.equals(bytes, Files.readAllBytes(staged.toPath())));
      final Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(c[2], send.getType());
      // The read grant lets the receiving app open the content URI.
      assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
      assertEquals("com.braridex.app.fileprovider", uri.getAuthority());
      // Reading through the content resolver shows that the FileProvider maps the URI back to the
      // staged bytes.
      try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
        assertTrue(Arrays.equals(bytes, in.readAllBytes()));
      }
    }
    // Text that is not base64 is rejected with bad_image.
    assertEquals("bad_image", error(call("BraridexShare", "share", "{image: '!!!'}")));
  }

  @Test
  public void shareToNamedAppNeedsItInstalled() throws Exception {
    final String whatsapp = "{text: 'hi', app: 'whatsapp'}";
    // Before any WhatsApp package is installed, a share naming the app is rejected with no_app.
    assertEquals("no_app", error(call("BraridexShare", "share", whatsapp)));
    final PackageInfo business = new PackageInfo();
    business.packageName = "com.whatsapp.w4b";
    shadowOf(activity.getPackageManager()).installPackage(business);
    final JSONObject r = call("BraridexShare", "share", whatsapp);
    // Installing only the business package is enough; the reply names the package that was used.
    assertEquals("com.whatsapp.w4b", r.getJSONObject("data").getString("app"));
    final Intent send = started();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The send intent targets the package directly: it is the started intent itself, with no
    // chooser around it.
    assertEquals("com.whatsapp.w4b", send.getPackage());
  }

  @Test
  public void openStartsViewForWebLinksOnly() throws Exception {
    final JSONObject r = call("BraridexLinks", "open", "{url: 'https://example.com/a'}");
    assertTrue(r.getJSONObject("data").getBoolean("done"));
    final Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/a", view.getDataString());
    // A javascript: URL is refused with bad_url.
    assertEquals("bad_url", error(call("BraridexLinks", "open", "{url: 'javascript:alert(1)'}")));
  }
}
