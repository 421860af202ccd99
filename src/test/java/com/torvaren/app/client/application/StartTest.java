package com.torvaren.app.client.application;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        RutaxiOnlineApplication app = (RutaxiOnlineApplication) RuntimeEnvironment.getApplication();
        assertSame(app, RutaxiOnlineApplication.getInstance());
        assertNotNull(app.getRequestDispatcher());
    }
}
