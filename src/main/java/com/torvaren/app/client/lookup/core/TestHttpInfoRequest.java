package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Checks that the server answers; the status reaches the sender only.
 */
public class TestHttpInfoRequest extends ExchangeRequestHandler {
}
