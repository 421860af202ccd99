/*
 * Base for activities that talk to the application's shared request dispatcher: each instance
 * registers as a listener in onCreate and unregisters in onDestroy. Subclasses receive request
 * results by overriding onIntentResult, while the default implementation ignores them.
 * getServiceHelper returns null until onCreate has run.
 */
package com.torvaren.app.client.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.listener.OnIntentResultListener;
import com.torvaren.app.client.servicehelper.RequestDispatcher;

public abstract class BaseActivity extends FragmentActivity implements OnIntentResultListener
{
    /**
     * Assigned in onCreate from the application and used to unregister in onDestroy.
     */
    private RequestDispatcher serviceHelper;

    protected RutaxiOnlineApplication getApp()
    {
        return RutaxiOnlineApplication.getInstance();
    }

    protected RequestDispatcher getServiceHelper()
    {
        return serviceHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        serviceHelper = getApp().getRequestDispatcher();
        serviceHelper.addListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super.onDestroy so the dispatcher stops holding and notifying this
        // instance once it is destroyed.
        serviceHelper.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onIntentResult(int requestId, Intent result, int resultCode, Bundle state)
    {
    }
}
