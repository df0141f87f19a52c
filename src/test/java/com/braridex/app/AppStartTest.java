/*
 * Robolectric tests that start MainActivity the ways Android can and check the WebView it shows. A
 * launcher start must load the configured server page and use a client class declared inside
 * MainActivity. A VIEW intent must load its own URL. A pause must flush cookies once, counted
 * through a CookieManager shadow. The webView helper is also used by PluginsTest.
 */
package com.braridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /**
   * Takes the first child of the content frame, where setContentView places the activity's view;
   * any other first child would make the cast throw.
   */
  static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void launcherOpensServerPageWithOwnClient() {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // The package's launch intent must resolve to MainActivity, so the test starts the activity
    // exactly as the home screen would.
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    final WebView web = webView(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
    // The intent carries no http(s) data, so the page must be the server URL from the config
    // rather than a link.
    assertEquals("http://localhost:8787", shadowOf(web).getLastLoadedUrl());
    final WebViewClient client = shadowOf(web).getWebViewClient();
    assertTrue(client instanceof BridgeWebViewClient);
    // A plain BridgeWebViewClient has no enclosing class, so this passes only for a subclass
    // declared inside MainActivity.
    assertEquals(MainActivity.class, client.getClass().getEnclosingClass());
  }

  @Test
  public void viewIntentOpensItsUrl() {
    final String url = "http://localhost:8787/app?sign=leo";
    final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // A VIEW intent with an http URL must load that URL unchanged, query string included.
    final WebView web = webView(Robolectric.buildActivity(MainActivity.class, view).setup().get());
    assertEquals(url, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  @Config(shadows = CountingCookies.class)
  public void pauseFlushesCookies() {
    // setup runs create, start and resume; pause then runs MainActivity's onPause, which is
    // expected to flush the cookie store.
    Robolectric.buildActivity(MainActivity.class).setup().pause();
    // flushes is static and is not reset here, so the expected 1 counts every flush made through
    // this shadow since the class was loaded.
    assertEquals(1, CountingCookies.flushes);
  }

  /** A cookie store that counts its flushes. */
  @Implements(CookieManager.class)
  public static class CountingCookies {
    static int flushes;

    @Implementation
    protected static CookieManager getInstance() {
      // Each getInstance call builds a new RoboCookieManager, so cookies set on one instance are
      // not seen by the next; only the static counter is shared.
      return new RoboCookieManager() {
        @Override
        public void flush() {
          flushes++;
        }
      };
    }
  }
}
