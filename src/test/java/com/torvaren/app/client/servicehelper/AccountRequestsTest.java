/*
 * Checks account requests and their failure paths, both through RequestDispatcher and straight
 * through WorkJobIntentService. Dispatcher results land on the application's getters. Direct
 * service calls report to the ResultReceiver put in the intent.
 */
package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import com.torvaren.app.client.service.WorkJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account requests, which go to the central host. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest extends ServerTestBase {

    @Test
    public void smsWithABadPhoneShowsTheServersError() {
        // The server rejects a two-digit phone, and its error text reaches the result unchanged.
        run(dispatcher.requestPasswordBySms(null, "12"));
        assertFalse(app.getSmsResult().getBoolean("is_ok"));
        assertEquals("Wrong phone number", app.getSmsResult().getString("error"));
    }

    @Test
    public void noServerIsAnExchangeErrorAndANetworkError() {
        // With the server stopped, the start request is marked as an exchange error. The password
        // test reports the app's own network error string, not a server message.
        server.stop();
        run(dispatcher.startGetData(null, null, "79001234567", "1234", true));
        assertTrue(app.getStartResult().getBoolean("is_exchange_error"));

        run(dispatcher.testPassword("https://city.service.example/", "79001234567", "1234"));
        assertFalse(app.getTestPasswordResult().getBoolean("is_ok"));
        assertEquals(app.getString(com.torvaren.rto.R.string.executors_network_error), app.getTestPasswordResult().getString("error"));
    }

    @Test
    public void actionsWithNoSenderStillReachTheServer() {
        // Both actions get the same request string and host, and each must end with is_ok.
        for (String action : new String[] { WorkJobIntentService.ACTION_SMS_PASSWORD, WorkJobIntentService.ACTION_TEST_HTTP_INFO }) {
            final Bundle[] reply = new Bundle[1];
            Intent intent = new Intent(app, WorkJobIntentService.class).setAction(action)
                    .putExtra(WorkJobIntentService.REQUEST, "t=test&l=79001234567&p=1234")
                    .putExtra(WorkJobIntentService.DOMAIN, server.getHost())
                    .putExtra(WorkJobIntentService.STATUS_RECEIVER, new android.os.ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            reply[0] = resultData;
                        }
                    });
            WorkJobIntentService.startWork(app, intent);
            // startWork only enqueues the work. JobHost.runAll runs it, so reply[0] is set only
            // after this line.
            com.torvaren.stub.JobHost.runAll();
            assertTrue(action, reply[0].getBoolean("is_ok"));
        }
    }
}
