/* Stand-in for Capacitor's PluginCall: one call from the page, its options and its answer. */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

  private final Bridge bridge;
  private final String callbackId;
  private final JSONObject options;

  PluginCall(Bridge bridge, String callbackId, JSONObject options) {
    this.bridge = bridge;
    this.callbackId = callbackId;
    this.options = options;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    final Object v = options.opt(key);
    return v instanceof String ? (String) v : defaultValue;
  }

  public void resolve(JSObject data) {
    bridge.reply(callbackId, true, "data", data);
  }

  /**
   * Message only here; Capacitor's PluginCall also offers reject with an error code or exception.
   */
  public void reject(String message) {
    bridge.reply(callbackId, false, "error", new JSObject().put("message", message));
  }
}
