/*
 * The helpers share one static stack of ActivityControllers, with the screen on top last. launch
 * clears it and pushes the launcher, follow pushes whatever the top activity started and drops the
 * caller if it finished, and back pops the top and resumes the one below. Tests must therefore
 * call them in the order the screens appear, each on the activity currently on top. cloud must
 * come before launch, because it repoints settings and the ApiClient that MainApplication already
 * built.
 */
package com.syrifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.syrifen.account.AccountAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import server.CloudServer;

/**
 * The app's start as a user meets it, with Robolectric as its host: the cloud replacement
 * (stubs/server) started on this machine and the app's settings pointed at it, MainApplication
 * created from the manifest, the launcher activity shown and its 3 s passed, then the activity it
 * opened. Run alone (mvn -q test -Dtest=AppStart) it prints that screen. Tests reach a screen from
 * the start with cloud(), launch(), follow(), back(), register() and waitFor().
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The activities started from the start, the one on screen last. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * Starts the cloud replacement (HTTP on a free port, TLS on 443, the image host's port 80) and
     * points the app at it; the system's TLS connections (Universal-Image-Loader's) trust its
     * certificate, as a device trusts an installed CA.
     */
    public static CloudServer cloud() throws IOException {
        // Port 0 asks for any free HTTP port. Only the fixed ports can collide. The loop retries a
        // BindException every 100 ms and rethrows on attempt 600, after about 60 s. Other failures
        // propagate at once.
        CloudServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = new CloudServer(0, 443, 80).start();
            } catch (java.net.BindException e) {
                // another run on this machine holds the fixed ports: wait for it
                if (i == 600) {
                    throw e;
                }
                java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
            }
        }
        // The port actually bound, which all three settings and the client's base URLs use.
        String port = String.valueOf(server.getHttpPort());
        AppConfig.put("Host", "127.0.0.1");
        AppConfig.put("http_port", port);
        AppConfig.put("HttpDnsServer", "127.0.0.1:" + port);
        // the session was made in MainApplication.onCreate, before these settings
        ((CloudHelper) ApiClient.getInstance()).setBaseUrlsFromConfig("127.0.0.1", port, AppConfig.getValue("https_port"));
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading null makes an empty keystore, so the single certificate added next is the
            // only one trusted.
            trusted.load(null, null);
            trusted.setCertificateEntry("cloud", CloudServer.getCertificate());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            // This changes the default factory for HttpsURLConnections made from now on, which
            // includes the image loader's banner fetches.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return server;
    }

    /**
     * Starts the launcher activity named in the manifest, lets 3 s pass and returns the activity it
     * opened, once the background work that its start began (the banner's ad list) has delivered,
     * so that none of it ends in a later test.
     */
    public static Activity launch() {
        // The manifest's launcher activity, resolved through the package manager as the system
        // would.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Controllers from an earlier launch are dropped without being destroyed.
        stack.clear();
        Activity welcome = start(intent);
        // Idling for 3 s runs the tasks the welcome screen posted with a delay within that time,
        // including the start of the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity opened = follow(welcome);
        // A task queued on the serial executor runs only after the ones queued before it. Its
        // countdown therefore means the earlier AsyncTask background work has run. A timeout is
        // ignored, and the idle after it delivers results posted back to the main looper.
        CountDownLatch begun = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(begun::countDown);
        try {
            begun.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    /**
     * Starts the activity that the given one opened last, as Android would: the given one is paused
     * and stopped, or destroyed if it finished. Returns the new one, or null if none was opened.
     */
    public static Activity follow(Activity from) {
        // getNextStartedActivity consumes the started intent, so a second call on the same
        // activity returns null unless it started another.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // This assumes from is on top of the stack. An empty stack throws here.
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        below.pause().stop();
        if (from.isFinishing()) {
            below.destroy();
            stack.remove(below);
        }
        return start(next);
    }

    /** Closes the activity on top (finished or left with back) and returns to the one below it, or null when it was the last. */
    public static Activity back() {
        // Throws on an empty stack. The activity below is restarted and resumed, as when returning
        // to it.
        stack.remove(stack.size() - 1).pause().stop().destroy();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).restart().resume().get();
    }

    private static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component. A class missing from the build is
            // reported with its name.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            return stack.get(stack.size() - 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("not in the build: " + intent.getComponent().getClassName(), e);
        }
    }

    /** Registers a user on the cloud replacement through the app's account provider, as the register screen does. */
    public static void register(CloudServer server, String phone, String password) {
        // The SMS is requested first so the server has a code for this phone and type "1". The
        // code is then read from the server, and the password is encrypted by the session as the
        // app sends it. A non-zero register result throws.
        AccountAdapter accounts = AppContext.getInstance().getAccountProvider();
        Map<String, String> sms = new HashMap<>();
        sms.put("mobile", phone);
        sms.put("username", phone);
        sms.put("type", "1");
        accounts.sendSms(sms);
        Map<String, String> user = new HashMap<>();
        user.put("username", phone);
        user.put("mobile", phone);
        user.put("password", AppContext.getInstance().getSession().encryptPassword(password));
        user.put("message", server.getSmsCode(phone, "1"));
        if (accounts.register(user) != 0) {
            throw new IllegalStateException("not registered: " + phone);
        }
    }

    /** Empties FileProvider's static cache of roots, which outlives an earlier test's app dirs. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // The field is reached by its name, so the clear applies to whatever map FileProvider
        // keeps there.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it); false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 waits of 50 ms, about 10 s, idling the looper after each. The condition is
        // checked once more for the result, so it can still turn true on the final idle.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The texts the view shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only TextViews that are shown and have text count, which includes buttons. Parents come
        // before their children, depth first, which gives layout order.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws IOException {
        CloudServer server = cloud();
        // The server is stopped even when launch fails, so its fixed ports are freed for the next
        // run.
        try {
            Activity shown = launch();
            System.out.println("On screen: " + shown.getClass().getName());
            for (String text : texts(shown.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
