/*
 * Tests NciRequest and AuthTask under Robolectric against a local PlugAuthServer. setUp gives the
 * activity a storage permission, an app signature and an installed plug-in package. One test
 * expects the server's refusal to reach the listener's onError, with no success and no activity
 * started. The other parses the request payload built by AuthTask and checks its fields and its
 * CHECK_CODE.
 */
package com.sollanex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sollanex.auth.net.AuthTask;
import com.sollanex.auth.request.RequestParams;
import com.sollanex.auth.util.PlugUtils;
import com.sollanex.auth.util.StringEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.PlugAuthServer;

@RunWith(RobolectricTestRunner.class)
public class NciRequestTest {

    /**
     * Both tests share these request fields. CARD_NO is the value that is checked back in the
     * signed text.
     */
    private static final String PARAMS = "{\"REQ_CODE\":\"01\",\"USER_PHONE\":\"13000000000\","
            + "\"MERCHANTS_ID\":\"M01\",\"ORDER_NUM\":\"0001\",\"CARD_NO\":\"2200000012345678\"}";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // the app is signed and the plug-in is installed, so the check is asked of the server
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{new Signature("3082010a")};
        PackageInfo plug = new PackageInfo();
        plug.packageName = "com.sydatro.plug";
        shadowOf(activity.getPackageManager()).installPackage(plug);
    }

    @Test
    public void theServerRefusesAndTheListenerGetsTheError() throws Exception {
        final List<Exception> errors = new ArrayList<>();
        final boolean[] succeeded = {false};
        // The assertions run after the server is closed, so they rely on authenticate having
        // reached the listener before this block ends.
        try (PlugAuthServer server = new PlugAuthServer()) {
            // serverHost and serverPort are static, so pointing them at this server also affects
            // any later caller in the same JVM.
            PlugUtils.serverHost = "127.0.0.1";
            PlugUtils.serverPort = server.getPort();
            new NciRequest().authenticate(activity, new RequestParams(PARAMS), new RequestListener() {
                public void onStart() {
                }

                public void onSuccess() {
                    succeeded[0] = true;
                }

                public void onError(Exception e) {
                    errors.add(e);
                }
            }, activity);
        }
        // errors.get(0) throws IndexOutOfBoundsException if onError never ran, which also fails
        // the test.
        assertEquals(PlugAuthServer.REFUSAL, errors.get(0).getMessage());
        assertFalse(succeeded[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theRequestCarriesItsFieldsAndACheckCodeOverThem() throws Exception {
        RequestParams params = new RequestParams(PARAMS);
        params.setExtraData("extra");
        // The payload is parsed back as JSON so fields can be read by name. PACKAGENAME and APPMD5
        // are fields that are not in PARAMS, which shows AuthTask adds them.
        JSONObject request = new JSONObject(new AuthTask(activity, params).getPayload());
        assertEquals("13000000000", request.getString("USER_PHONE"));
        assertEquals("2200000012345678", request.getString("CARD_NO"));
        assertEquals(activity.getPackageName(), request.getString("PACKAGENAME"));
        // This is 32 upper-case hex characters, the length of an MD5 digest written in hex.
        assertTrue(request.getString("APPMD5").matches("[0-9A-F]{32}"));
        // CHECK_CODE is removed first because it cannot cover itself. The rest is rewritten by
        // RequestParams.toString, which the contains check shows writes key=value pairs.
        String checkCode = (String) request.remove("CHECK_CODE");
        String signed = new RequestParams(request.toString()).toString();
        assertTrue(signed.contains("CARD_NO=2200000012345678"));
        // The check code is StringEncoder.encode of that text with the extra data appended, so a
        // change to the fields, their rendering or the extra data changes it.
        assertEquals(StringEncoder.encode(signed + "extra"), checkCode);
    }
}
