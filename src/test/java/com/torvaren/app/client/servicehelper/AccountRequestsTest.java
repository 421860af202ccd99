package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest extends ServerTestBase {

    @Test
    public void testPasswordAcceptsTheServersAccount() {
        int id = dispatcher.testPassword("https://city.service.example/", "79001234567", "1234");
        assertNotNull(run(id));
        Bundle result = app.getTestPasswordResult();
        assertTrue(result.getBoolean("is_ok"));
    }
}
