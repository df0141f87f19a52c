/* Stand-in for Capacitor's CapConfig: reads assets/capacitor.config.json. */
package com.getcapacitor;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CapConfig {

  private final String serverUrl;

  private CapConfig(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public static CapConfig loadDefault(Context context) {
    try (InputStream in = context.getAssets().open("capacitor.config.json")) {
      final JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
          .optJSONObject("server");
      // Only server.url is kept; Capacitor's CapConfig also reads many other settings from this
      // file.
      return new CapConfig(server == null ? null : server.optString("url", null));
    } catch (Exception e) {
      return new CapConfig(null);
    }
  }

  public String getServerUrl() {
    return serverUrl;
  }
}
