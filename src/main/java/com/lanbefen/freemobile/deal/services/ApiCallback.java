/*
 * A single-method callback through which ApiClient hands back a reply body, or null.
 */
package com.lanbefen.freemobile.deal.services;

/**
 * Receives the body of a server reply on the main thread; null when the request failed
 * (no connection or an unsuccessful HTTP status).
 */
public interface ApiCallback {

	void onResponse(String response);
}
