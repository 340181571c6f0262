/*
 * Runs the web card activity against a simulated Bluetooth reader and drives its JavaScript bridge
 * the way the page would. page calls a named handler on the WVJBInterface object by reflection,
 * idles the main looper, and reads WVJB._respond out of the last evaluated script. lastCall reads
 * WVJB._receive to see native calls into the page. The single test covers the start URL and its
 * data, user info storage, two rounds of discovery, pick, connect and APDU, QR scanning, a pay
 * link in a new window, and finishing the page.
 */
package com.sydatro.webcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.sollanex.tkb.btjar.service.BluetoothLeService;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;

import device.BluetoothReaderPeer;
import device.BluetoothReaders;
import device.TransitCard;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String READER = "00:11:22:33:44:55";
    private static final String AID = "A00000000386980701";

    @Test
    public void thePageOpensWithItsExtrasAndItsHandlersReachTheCardThroughTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets up an environment the reader library can use: scan and connect permissions, the LE
        // feature and an enabled adapter.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppInitContent.init(app);
        // the system starts the GATT service that the reader library binds
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
        TransitCard card = new TransitCard("01182420", "2200000012345678", 1000).addNames(AID);
        BluetoothReaders.put(READER, card);
        BluetoothReaderPeer reader = new BluetoothReaderPeer(READER, "TKB");

        // The merchant and phone extras must come back in the JSON of the loaded URL's data
        // parameter.
        Intent intent = new Intent(app, WebActivity.class).putExtra("type", "formal").putExtra("useTools", "2")
                .putExtra("merchId", "M01").putExtra("merchKey", "K01").putExtra("phoneNum", "13000000000");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        String url = web.getLastLoadedUrl();
        assertTrue(url.startsWith("https://www.card-portal.example/appVue/index.html?data="));
        JSONObject data = new JSONObject(Uri.parse(url).getQueryParameter("data"));
        assertEquals("M01", data.getString("merchId"));
        assertEquals("13000000000", data.getString("phoneNum"));

        // commSetAndGet answers with the data it was given, under userInfo.
        assertEquals("{\"name\":\"A\"}", new JSONObject(page(web, "commSetAndGet", "{\"name\":\"A\"}")).getString("userInfo"));

        // the page looks for its reader; the reader in range is offered to the page, which picks it;
        // it lets the reader go and takes it again
        for (int round = 0; round < 2; round++) {
            // Disconnects first; no result is asserted, so the same call also serves the first
            // round, when nothing is connected yet.
            page(web, "drivingDisConnectionBLE", "");
            // devMac is the reader address without colons; the page is told the scan started, with
            // code 0.
            assertEquals("{\"code\":\"0\",\"success\":true}", page(web, "startBluetoothDevicesDiscovery",
                    "{\"devMac\":\"001122334455\",\"scanTimeOut\":5}"));
            // The peer advertises only after the scan is running, so the offer reaches the page
            // through scanBlueToothReqBean.
            reader.advertise();
            shadowOf(Looper.getMainLooper()).idle();
            String[] offer = lastCall(web, "scanBlueToothReqBean");
            assertEquals(READER, new JSONObject(offer[0]).getString("address"));
            // The page answers the offer's callback id with the address it picked.
            pageAnswers(web, offer[1], "{\"devMac\":\"" + READER + "\"}");
            // Up to 500 waits of 10 ms, about 5 seconds, for the native side to call
            // writeDescriptorStatus on the page.
            for (int i = 0; i < 500 && lastCall(web, "writeDescriptorStatus") == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(lastCall(web, "writeDescriptorStatus"));

            String select = "00A40400" + "09" + AID;
            // The answer is 0B = 11 bytes (tag 84, length 09 and the AID) then 9000, behind the
            // same leading 6F as the command.
            String answer = page(web, "writeOneBLECharacteristicValue",
                    "{\"apdu\":\"6F" + select + "\",\"waitTime\":3000,\"isUnvarnishedSend\":false}");
            assertEquals("6F0B8409" + AID + "9000", answer.toUpperCase());
        }

        // scanQRCode starts the scanner for a result; the test builds the scanner from that intent
        // and hands its result code and intent straight back.
        page(web, "scanQRCode", "");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // With no code scanned, the page receives this failure answer.
        assertEquals("{\"succss\":false}", lastResponse(web));

        // a pay link, in the window the page opens, with no app on the phone that takes it: the page stays
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        web.getWebChromeClient().onCreateWindow(activity.webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // With activity checking on, starting an intent that no installed activity takes fails.
        shadowOf(app).checkActivities(true);
        // True means the new window does not load the link itself, so the page stays where it was.
        assertTrue(shadowOf(transport.getWebView()).getWebViewClient()
                .shouldOverrideUrlLoading(transport.getWebView(), "weixin://wap/pay?prepayid=1"));

        page(web, "finishPage", "");
        assertTrue(activity.isFinishing());
    }

    /** The page calls a native handler with data and gets its answer (null when none came). */
    private static String page(ShadowWebView web, String handler, String data) throws Exception {
        // The callback id js-<handler> goes with the call; only the last response is read back.
        bridge(web, "call", handler, data, "js-" + handler);
        shadowOf(Looper.getMainLooper()).idle();
        return lastResponse(web);
    }

    private static void pageAnswers(ShadowWebView web, String callbackId, String data) throws Exception {
        bridge(web, "respond", callbackId, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void bridge(ShadowWebView web, String method, String... args) throws Exception {
        // Methods of the interface object are found by name and by count of String parameters;
        // respond, for example, takes two.
        Object bridge = web.getJavascriptInterface("WVJBInterface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the call through even if the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private static String lastResponse(ShadowWebView web) throws Exception {
        String[] args = args(web.getLastEvaluatedJavascript(), "WVJB._respond(");
        // args[1] is the response data and args[0] its callback id.
        return args == null ? null : args[1];
    }

    /** The data and callback id of the native call of a page handler that ran last, or null. */
    private static String[] lastCall(ShadowWebView web, String handler) throws Exception {
        String[] args = args(web.getLastEvaluatedJavascript(), "WVJB._receive(");
        // _receive carries the handler name, data and callback id; only a call to the handler
        // asked for counts.
        return args == null || !handler.equals(args[0]) ? null : new String[]{args[1], args[2]};
    }

    private static String[] args(String js, String call) throws Exception {
        // Only the last call in the last evaluated script is read.
        int at = js == null ? -1 : js.lastIndexOf(call);
        if (at < 0) {
            return null;
        }
        // The text between the prefix and the last ')' is wrapped in brackets and parsed as a JSON
        // array; for example WVJB._respond("js-a","x") gives ["js-a","x"].
        JSONArray array = new JSONArray("[" + js.substring(at + call.length(), js.lastIndexOf(')')) + "]");
        String[] args = new String[array.length()];
        for (int i = 0; i < args.length; i++) {
            // A JSON null becomes a Java null rather than the text null.
            args[i] = array.isNull(i) ? null : array.getString(i);
        }
        return args;
    }
}
