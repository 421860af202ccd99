package com.torvaren.app.client.servicehelper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.listener.OnIntentResultListener;
import com.torvaren.stub.JobHost;
import com.torvaren.stub.TaxiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in taxi server on a free port, points the app's central host at it and records
 * what the dispatcher delivers to its listeners.
 */
public abstract class ServerTestBase implements OnIntentResultListener {
    protected TaxiServer server;
    protected RutaxiOnlineApplication app;
    protected RequestDispatcher dispatcher;
    protected final SparseArray<Bundle> delivered = new SparseArray<>();

    @Before
    public void startServer() throws Exception {
        server = new TaxiServer(0);
        System.setProperty("rto.central.host", server.getHost());
        app = (RutaxiOnlineApplication) RuntimeEnvironment.getApplication();
        dispatcher = app.getRequestDispatcher();
        dispatcher.addListener(this);
    }

    @After
    public void stopServer() {
        System.clearProperty("rto.central.host");
        server.stop();
    }

    @Override
    public void onIntentResult(int requestId, Intent intent, int resultCode, Bundle state) {
        delivered.put(requestId, state == null ? new Bundle() : state);
    }

    /** Runs the enqueued work and the main looper, as the host would. */
    protected static void settle() {
        JobHost.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the enqueued work and returns what was delivered for the request. */
    protected Bundle run(int requestId) {
        JobHost.runAll();
        return delivered.get(requestId);
    }

    /** The stored account of the server's data, in the city "msk" loaded from the server. */
    protected AuthInfo logIn() {
        app.saveAuthInfo(null, "79001234567", "1234");
        run(dispatcher.requestCities(true));
        app.selectCity("msk");
        return app.getAuthInfo();
    }

    protected Route city() {
        return app.getCity();
    }
}
