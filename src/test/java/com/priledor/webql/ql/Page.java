package com.priledor.webql.ql;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Plays the web page: sends bridge messages as the page's script does and reads what the app sent back. */
final class Page {

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /** Calls a handler the way WebViewJavascriptBridge.callHandler does, then lets the main thread run it. */
    static void call(Activity activity, String handlerName, String data, String callbackId) throws Exception {
        send(activity, new JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", callbackId));
    }

    static void send(Activity activity, JSONObject message) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("JsBridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last javascript:WebViewJavascriptBridge._handleMessageFromNative(...) the app loaded. */
    static JSONObject lastMessage(Activity activity) throws Exception {
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        String prefix = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        String literal = url.substring(prefix.length(), url.length() - 2);
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }

    /** Whether a condition that another thread or a timer makes true comes true within 5 s. */
    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** The next activity the app asked to start, waiting up to 5 s for one started from another thread or a timer. */
    static Intent nextStartedActivity() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) {
                return next;
            }
        }
    }
}
