package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Sends the rating of a finished order; the status reaches the sender only.
 */
public class SetRatingRequest extends ExchangeRequestHandler {
}
