/*
 * Gives every cloud-library test a freshly started local backend server and resets the library's
 * static settings and current user before and after each test, since static fields outlive a test
 * instance. Background calls report through Done, whose callbacks set its fields, and await drives
 * Robolectric's main looper until a condition holds. setOnline and setNetwork switch the emulated
 * connectivity, and lastBody reads what the last request sent.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.backend.BackendServer;

/** Shared set-up of the cloud-library tests: a fresh stand-in backend and library state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudBaseTest {
    static final String APP_KEY = "testAppKey", CLIENT_KEY = "testClientKey";
    static final String DEFAULT_BASE_URL = "https://mb.api.cloud.calralix.com";

    BackendServer server;
    Application app;

    @Before
    public void startBackend() throws Exception {
        // The server is built with the same key pair later passed to NCMB.initialize.
        server = new BackendServer(APP_KEY, CLIENT_KEY);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The base URL is pointed at the local server before initialize runs, so no request goes
        // to the default host.
        NCMB.apiBaseUrl = server.url();
        NCMB.initialize(app, APP_KEY, CLIENT_KEY);
        NCMB.responseValidationFlag = false;
        // Automatic anonymous users are off and no user stays in memory, so a test starts with no
        // current user unless it enables one itself.
        NCMBUser.disableAutomaticUser();
        NCMBUser.clearCurrentUserFromMemory();
    }

    @After
    public void stopBackend() {
        server.stop();
        NCMB.apiBaseUrl = DEFAULT_BASE_URL;
        NCMB.responseValidationFlag = false;
        // 10 * 1024 * 1024 is 10485760 bytes; one test lowers this static limit to 4, so it must
        // be restored here.
        NCMB.maxNCMBFileSize = 10 * 1024 * 1024;
        NCMBUser.disableAutomaticUser();
        NCMBUser.clearCurrentUserFromMemory();
    }

    /** Runs the main looper until the condition holds (background callbacks arrive there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds with a 10 ms sleep each, so a condition that never holds fails after
        // roughly 20 seconds plus the looper work.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that turned true during the
        // last sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Result of a background call. */
    static final class Done {
        /**
         * The fields are volatile because callbacks may run on another thread; set writes done
         * last, so a reader that sees done also sees value and error.
         */
        volatile boolean done;
        volatile Object value;
        volatile NCMBException error;

        void set(Object v, NCMBException e) { value = v; error = e; done = true; }

        Done await() throws InterruptedException { CloudBaseTest.await(() -> done); return this; }

        SaveCallback save() { return new SaveCallback() { public void done(NCMBException e) { set(null, e); } }; }

        LogInCallback logIn() { return new LogInCallback() { public void done(NCMBUser u, NCMBException e) { set(u, e); } }; }
    }

    /** Switches the device's network and tells the library, as the system broadcast does. */
    void setOnline(boolean on) {
        setNetwork(on);
        // The extra "noConnectivity" is the inverse of on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", !on));
        // Idling the main looper delivers the broadcast before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The JSON body of the last request the backend received. */
    JSONObject lastBody() throws Exception {
        // Throws if the last request had no JSON body.
        return new JSONObject(server.lastRequest().bodyText());
    }
}
