/*
 * Capacitor plugin that builds one ACTION_SEND intent from the call's text and image. It sends
 * that intent straight to the first installed package of a named target, or otherwise through the
 * system chooser. The image is decoded, written to a fixed cache file and exposed through a
 * FileProvider content URI with a read grant. JavaScript gets a resolve with done, or a reject
 * with bad_image or no_app.
 */
package com.braridex.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * BraridexShare — opens Android's share sheet — or, when a known app is
 * named and installed, opens THAT app directly — with text and an
 * optional image.
 *
 * `{ text, image, app }`: `text` the message (≤4000), `image` a base64
 * PNG or JPEG (≤8MB decoded) staged in the cache dir and handed over via
 * FileProvider, `app` an optional target ("whatsapp" | "instagram" |
 * "facebook").
 */
@CapacitorPlugin(name = "BraridexShare")
public class SharePlugin extends Plugin {

  /**
   * 8 × 1024 × 1024 = 8,388,608 bytes of decoded image data.
   */
  private static final int MAX_IMAGE = 8 * 1024 * 1024;

  /**
   * Array order is preference order: when several packages are installed, the earlier one is used.
   */
  private static final String[] WHATSAPP  = { "com.whatsapp", "com.whatsapp.w4b" };
  private static final String[] INSTAGRAM = { "com.instagram.android" };
  private static final String[] FACEBOOK  = { "com.facebook.katana",
      "com.facebook.lite" };

  /** Package names for a share-target id, or null when it is not a known target. */
  private static String[] packagesFor(String app) {
    if ("whatsapp".equals(app))  return WHATSAPP;
    if ("instagram".equals(app)) return INSTAGRAM;
    if ("facebook".equals(app))  return FACEBOOK;
    // An unrecognised or absent app id returns null, which routes the share through the chooser
    // instead of rejecting.
    return null;
  }

  private boolean installed(String pkg) {
    try {
      // getPackageInfo throws NameNotFoundException when the package is not found, which is read
      // as not installed.
      getContext().getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  @PluginMethod
  public void share(PluginCall call) {
    String text = call.getString("text", "");
    String image = call.getString("image");
    String app = call.getString("app");

    // Text longer than 4000 chars is cut to its first 4000.
    if (text != null && text.length() > 4000) text = text.substring(0, 4000);

    Intent send = new Intent(Intent.ACTION_SEND);
    if (text != null && !text.isEmpty()) {
      send.putExtra(Intent.EXTRA_TEXT, text);
    }

    if (image != null && !image.isEmpty()) {
      try {
        // Malformed base64 throws IllegalArgumentException; the catch below turns it into
        // bad_image, as it does empty or oversized data and any file error.
        byte[] data = Base64.decode(image, Base64.DEFAULT);
        if (data.length == 0 || data.length > MAX_IMAGE) throw new IllegalArgumentException("size");
        // Only the JPEG start bytes FF D8 are checked; anything else is labelled PNG.
        boolean wantJpeg = data.length > 2
            && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;

        File dir = new File(getContext().getCacheDir(), "share");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("dir");
        // A fixed name per format means each share overwrites the previously staged file.
        File out = new File(dir, wantJpeg ? "braridex.jpg" : "braridex.png");
        try (FileOutputStream os = new FileOutputStream(out)) { os.write(data); }

        Uri uri = FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".fileprovider", out);
        send.setType(wantJpeg ? "image/jpeg" : "image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData carries the URI so the read grant reaches the receiving activity, including
        // when the intent is wrapped by the chooser.
        send.setClipData(ClipData.newRawUri("", uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception e) {
        call.reject("bad_image");
        return;
      }
    } else {
      send.setType("text/plain");
    }

    try {
      String[] candidates = packagesFor(app);
      String target = null;
      if (candidates != null) {
        // First installed package of the named target wins.
        for (String pkg : candidates) if (installed(pkg)) { target = pkg; break; }
        if (target == null) {
          call.reject("no_app");
          return;
        }
        send.setPackage(target);
        getActivity().startActivity(send);
      } else {
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(chooser);
      }
      JSObject ret = new JSObject();
      ret.put("done", true);
      if (candidates != null) {
        // app reports the chosen package only when a target was named.
        ret.put("app", target);
      }
      call.resolve(ret);
    } catch (ActivityNotFoundException e) {
      // Thrown when no activity handles the intent, e.g. the target package has no matching share
      // activity.
      call.reject("no_app");
    }
  }
}
