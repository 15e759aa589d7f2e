package com.jaldalia.vipconvoy;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device's and the web page's part under Robolectric: opens the app with a WebView
 * installed and calls plugins through the bridge as Capacitor's JavaScript does.
 */
public final class WebPage {
  private static int callbacks = 0;
  private final MainActivity activity;

  public WebPage() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  public MainActivity activity() {
    return activity;
  }

  /** Posts {@code ConvoyTracker.method(options)} and returns Capacitor's answer to it. */
  public JSONObject call(String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
        .put("pluginId", "ConvoyTracker").put("methodName", method).put("options", options);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    // Plugin calls run on Capacitor's own thread; the answer reaches the WebView on the main looper.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
        JSONObject answer = new JSONObject(js.substring(28, js.length() - 1));
        if (callbackId.equals(answer.optString("callbackId"))) return answer;
      }
    }
    throw new AssertionError("no answer to " + method);
  }
}
