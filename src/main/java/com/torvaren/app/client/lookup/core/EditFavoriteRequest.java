package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Edits a favourite address; the status reaches the sender only.
 */
public class EditFavoriteRequest extends ExchangeRequestHandler {
}
