// Stand-in for the JsBridge library's BridgeWebView (not served), as the app's copy of it was: a WebView that gives
// its page window.WebViewJavascriptBridge and passes calls both ways as JSON messages. The page sends through the
// JsBridge interface's send(String); the app answers with loadUrl("javascript:...").
// While goState is 3, a followed link goes to handler as a Message (what 2, obj the URL) instead of loading here.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";
    private static final String BRIDGE_JS = "javascript:(function(){"
            + "if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m){JsBridge.send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,handler){handlers[name]=handler;},"
            + "callHandler:function(name,data,responseCallback){var m={handlerName:name,data:data};"
            + "if(responseCallback){m.callbackId='cb_'+(++uid);callbacks[m.callbackId]=responseCallback;}send(m);},"
            + "_handleMessageFromNative:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var c=callbacks[m.responseId];delete callbacks[m.responseId];if(c)c(m.responseData);return;}"
            + "var h=handlers[m.handlerName];if(h)h(m.data,function(r){if(m.callbackId)send({responseId:m.callbackId,responseData:r});});}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);"
            + "})();";

    public Handler handler;
    public int goState;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private int uniqueId;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // The page reaches Java through this added JsBridge interface, unlike the JsBridge
        // library, whose injected script signals by navigating to its own URL scheme that the
        // library's WebViewClient catches and then fetches the queued messages.
        addJavascriptInterface(new JsBridge(), "JsBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (goState != 3) {
                    return false;
                }
                handler.sendMessage(handler.obtainMessage(2, url));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadUrl(BRIDGE_JS);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
        // A callback id is made and stored even when responseCallback is null; the library adds an
        // id only when a callback is given.
        String callbackId = "java_cb_" + (++uniqueId);
        callbacks.put(callbackId, responseCallback);
        sendToPage("handlerName", handlerName, "data", data, "callbackId", callbackId);
    }

    private void sendToPage(String... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message.toString()) + ");");
    }

    private void receive(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "not a bridge message: " + json);
            return;
        }
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            CallBackFunction callback = callbacks.remove(responseId);
            if (callback != null) {
                callback.onCallBack(message.optString("responseData", null));
            }
            return;
        }
        String handlerName = message.optString("handlerName");
        BridgeHandler bridgeHandler = handlers.get(handlerName);
        // A message for an unregistered name is only logged and dropped, whereas the library
        // passes it to the default handler set with setDefaultHandler.
        if (bridgeHandler == null) {
            Log.e(TAG, "no handler registered for " + handlerName);
            return;
        }
        final String callbackId = message.optString("callbackId", null);
        bridgeHandler.handler(message.optString("data", null), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId != null) {
                    sendToPage("responseId", callbackId, "responseData", data);
                }
            }
        });
    }

    private class JsBridge {
        @JavascriptInterface
        public void send(final String json) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receive(json);
                }
            });
        }
    }
}
