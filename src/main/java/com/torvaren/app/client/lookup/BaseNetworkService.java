package com.torvaren.app.client.lookup;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Base of the requests that WorkJobIntentService runs: execute keeps the caller's receiver and
 * runs the request on the calling thread; the request reports through sendResult or finish.
 */
public abstract class BaseNetworkService {

    private ResultReceiver receiver;

    public void execute(String domain, String cityId, String request, Context context, ResultReceiver receiver, Bundle params) {
        this.receiver = receiver;
        handleRequest(domain, cityId, request, context, receiver, params);
    }

    protected abstract void handleRequest(String domain, String cityId, String request, Context context, ResultReceiver receiver, Bundle params);

    /**
     * Hands the code and data to the receiver; requests sent without one report nothing.
     */
    protected void sendResult(int resultCode, Bundle resultData) {
        if (receiver != null)
            receiver.send(resultCode, resultData);
    }

    protected void finish(int resultCode, Bundle resultData) {
        sendResult(resultCode, resultData);
    }
}
