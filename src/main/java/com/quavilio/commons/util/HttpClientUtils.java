/*
 * Builds a new HttpClient that copies another client's parameters but uses its own pooled
 * connection manager.
 */
package com.quavilio.commons.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientUtils {

	/**
	 * A client with the given client's params over a thread-safe connection manager for http (80)
	 * and https (443, with the verifying SSLSocketFactory.getSocketFactory()). Thread-safe because
	 * a loader's onStopLoading shuts the client down on the main thread while a request may run on
	 * the background thread.
	 */
	public static HttpClient setSSLClient(HttpClient client) {
		// Only the params are taken from the given client; its connection manager and scheme
		// registry are not reused.
		return new DefaultHttpClient(new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault()), client.getParams());
	}
}
