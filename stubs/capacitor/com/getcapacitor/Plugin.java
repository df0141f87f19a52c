/* Stand-in for Capacitor's Plugin base class. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

  Bridge bridge;

  public Context getContext() {
    return bridge.getContext();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }
}
