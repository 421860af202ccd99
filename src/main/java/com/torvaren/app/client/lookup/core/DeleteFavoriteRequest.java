package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Deletes a favourite address; the status reaches the sender only.
 */
public class DeleteFavoriteRequest extends ExchangeRequestHandler {
}
