package com.sydatro.webcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WVJB JavaScript bridge library (not served): a WebView whose page and native
 * code call each other's named handlers with a string (JSON) and get the answer back through a
 * callback. It works through a JavaScript interface, so the activities may set their own
 * WebViewClient and WebChromeClient.
 * <p>
 * Page side: the page runs {@code eval(WVJBInterface.script())} once, then registers its handlers
 * with {@code WVJB.registerHandler(name, function (data, respond) {...})} and calls native ones
 * with {@code WVJB.callHandler(name, data, function (answer) {...})}. Handlers run on the main
 * thread on both sides.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class WVJBWebView extends WebView {

    /** Receives the answer of a handler. */
    public interface ResponseCallback<T> {
        void onResult(T data);
    }

    /** A native handler that the page calls by name. */
    public interface Handler<T, R> {
        void handle(T data, ResponseCallback<R> callback);
    }

    private static final String SCRIPT = "window.WVJB||(window.WVJB={handlers:{},callbacks:{},n:0,"
            + "registerHandler:function(name,fn){this.handlers[name]=fn;},"
            + "callHandler:function(name,data,fn){var id='';if(fn){id='js'+(++this.n);this.callbacks[id]=fn;}"
            + "WVJBInterface.call(name,data==null?null:String(data),id);},"
            + "_receive:function(name,data,id){var h=this.handlers[name];if(h)h(data,function(r){"
            + "if(id)WVJBInterface.respond(id,r==null?null:String(r));});},"
            + "_respond:function(id,data){var fn=this.callbacks[id];delete this.callbacks[id];if(fn)fn(data);}});";

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, ResponseCallback> callbacks = new HashMap<String, ResponseCallback>();
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    private int lastId;

    public WVJBWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "WVJBInterface");
    }

    public void registerHandler(String name, Handler handler) {
        handlers.put(name, handler);
    }

    public void callHandler(String name, Object data) {
        callHandler(name, data, null);
    }

    /** Calls the page's handler name with data; callback (may be null) gets its answer. */
    public void callHandler(final String name, final Object data, final ResponseCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String id = "";
                if (callback != null) {
                    id = "native" + (++lastId);
                    callbacks.put(id, callback);
                }
                evaluate("WVJB._receive(" + quote(name) + "," + quote(data) + "," + quote(id) + ")");
            }
        });
    }

    private void evaluate(String call) {
        evaluateJavascript(SCRIPT + call + ";", null);
    }

    private static String quote(Object value) {
        return value == null ? "null" : JSONObject.quote(value.toString());
    }

    /** What the page calls; each call is handed to the main thread. */
    private class Bridge {

        @JavascriptInterface
        public String script() {
            return SCRIPT;
        }

        @JavascriptInterface
        public void call(final String name, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    Handler handler = handlers.get(name);
                    if (handler == null) {
                        return;
                    }
                    handler.handle(data, new ResponseCallback() {
                        @Override
                        public void onResult(Object answer) {
                            if (!TextUtils.isEmpty(callbackId)) {
                                evaluate("WVJB._respond(" + quote(callbackId) + "," + quote(answer) + ")");
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    ResponseCallback callback = callbacks.remove(callbackId);
                    if (callback != null) {
                        callback.onResult(data);
                    }
                }
            });
        }
    }
}
