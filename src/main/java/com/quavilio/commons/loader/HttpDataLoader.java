/*
 * Loads data of type T from an app asset URL or over HTTP and turns the byte stream into T through
 * a pluggable parser set with setSource. onStartLoading samples network state once; getData then
 * tries the asset path first and, when online, downloadData, which opens the response stream
 * through getInputStream. getInputStream builds a fresh client for each request from the settings
 * in HttpDataParams, including the cookie store that those params keep across requests. The
 * httpClient field is shared between downloadData and onStopLoading so that either of them can
 * shut the client down. Failures are logged and recorded in errorMessage with codes 1000, 1100,
 * 1200 or the HTTP status, and getData then returns null.
 */
package com.quavilio.commons.loader;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Xml;
import android.webkit.URLUtil;

import com.quavilio.commons.cache.DataCache;
import com.quavilio.commons.util.HttpClientUtils;
import com.quavilio.commons.util.MediaType;
import com.quavilio.commons.util.NetworkUtils;
import com.quavilio.commons.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * setSource must be called before loading starts, because getData, getInputStream and process read
 * the source, encoding and parser fields it sets.
 */
public class HttpDataLoader<T> extends DataCacheLoader<T> {
    private static final Logger LOG = LoggerFactory.getLogger(HttpDataLoader.class);

    /**
     * Settings for each request; getInputStream also writes the client's cookie store back into
     * it, so it carries state between requests.
     */
    protected HttpDataParams httpDataParams;
    protected Xml.Encoding encoding;
    /**
     * Holds the client of the request in progress, or null; whichever of downloadData or
     * onStopLoading runs first shuts it down and nulls the field.
     */
    protected HttpClient httpClient;
    protected DataLoaderParser<T> parser;
    protected String source;
    /**
     * Sampled only in onStartLoading; getData and isDataCacheExpired read this value, so network
     * changes after start go unnoticed until the next start.
     */
    protected boolean networkAvailable;

    /**
     * Uses a cache named "dataCache" and the default params: GET, HTTP/1.1, 4 s connect timeout,
     * 10 s socket timeout, 3 attempts and a 4 KB buffer.
     */
    public HttpDataLoader(final FragmentActivity context) {
        this(context, new DataCacheLoader.DataLoaderCacheParams(context, "dataCache"));
    }

    public HttpDataLoader(final FragmentActivity context, final DataCache.DataCacheParams dataCacheParams) {
        this(context, dataCacheParams, new DefaultHttpDataParams());
    }

    public HttpDataLoader(final FragmentActivity context, final DataCache.DataCacheParams dataCacheParams, final HttpDataParams httpDataParams) {
        super(context, dataCacheParams);

        this.httpDataParams = httpDataParams;
        // Stays UTF-8 until setSource supplies another encoding.
        this.encoding = Xml.Encoding.UTF_8;
    }

    @Override
    protected void onStartLoading() {
        networkAvailable = NetworkUtils.isNetworkAvailable(getContext());
        // A previous "network not available" error is dropped once the network is back
        if (errorMessage != null && errorMessage.getCode() == 1200 && networkAvailable) {
            errorMessage = null;
        }
        // The stale error is cleared before the super call, so the base class's start logic
        // already sees it gone.
        super.onStartLoading();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        // Shutting down the connection manager releases the client's connections; nulling the
        // field makes downloadData's finally block skip a second shutdown.
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    @Override
    protected boolean isDataCacheExpired(final T data) {
        // Offline, cached data never counts as expired, so the loader keeps what it has instead of
        // attempting a download that cannot succeed.
        if (networkAvailable) {
            return super.isDataCacheExpired(data);
        }
        return false;
    }

    @Override
    protected T getData() {
        // Assets come first so asset URLs work offline; only if that yields null is the network
        // consulted, and offline that sets code 1200, which onStartLoading clears once the network
        // returns.
        T data = getDataFromAssets();
        if (data == null) {
            if (networkAvailable) {
                data = downloadData();
            } else {
                errorMessage = new ErrorMessage(1200, "Network is not available");
                LOG.error(errorMessage.toString());
            }
        }
        return data;
    }

    private T getDataFromAssets() {
        T data = null;
        if (URLUtil.isAssetUrl(source)) {
            InputStream in = null;
            try {
                // The asset manager takes the path below the android_asset folder.
                in = getContext().getAssets().open(source.substring("file:///android_asset/".length()));
                if (in != null) {
                    data = process(in);
                }
            } catch (final IOException ex) {
                // An unreadable asset is only logged; errorMessage is left untouched and null is
                // returned.
                LOG.error(ex.getMessage(), ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException ex) {
                        LOG.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Error codes come from the exception type: connect and socket timeouts give 1100; other
     * socket, encoding and I/O failures give 1000.
     */
    private T downloadData() {
        T data = getDataFromAssets();
        if (data == null) {
            BufferedInputStream in = null;
            try {
                // A null source returns null without setting an error; the finally block still
                // runs.
                if (source == null) {
                    return data;
                }

                in = new BufferedInputStream(getInputStream(source), httpDataParams.httpBufferSize);
                if (in == null) {
                    return data;
                }

                // The parser must read all it needs before returning, because the finally block
                // then shuts down the client and closes the stream; a non-200 body is parsed too,
                // with errorMessage already set.
                data = process(in);

                return data;
            } catch (final ConnectTimeoutException ex) {
                LOG.error(ex.getMessage(), ex);
                errorMessage = new ErrorMessage(1100, ex.getMessage());
            } catch (final SocketTimeoutException ex) {
                LOG.error(ex.getMessage(), ex);
                errorMessage = new ErrorMessage(1100, ex.getMessage());
            } catch (final SocketException ex) {
                LOG.error(ex.getMessage(), ex);
                errorMessage = new ErrorMessage(1000, ex.getMessage());
            } catch (final UnsupportedEncodingException ex) {
                LOG.error(ex.getMessage(), ex);
                errorMessage = new ErrorMessage(1000, ex.getMessage());
            } catch (final IOException ex) {
                LOG.error(ex.getMessage(), ex);
                errorMessage = new ErrorMessage(1000, ex.getMessage());
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException ex) {
                        LOG.error(ex.getMessage(), ex);
                    }
                }
            }
        }
        return data;
    }

    /**
     * With no parser set, the result is always null; the parser receives this loader, the stream
     * and the encoding chosen in setSource.
     */
    protected T process(final InputStream is) {
        T data = null;
        if (parser != null) {
            data = parser.onDataLoaderParser(this, is, encoding);
        }
        return data;
    }

    private InputStream getInputStream(final String source) throws SocketException, SocketTimeoutException, ConnectTimeoutException, IOException {
        LOG.info("================= HTTP REQUEST =================");
        LOG.info("method: " + httpDataParams.httpMethod + " " + source);

        // Every request gets a new client. It is shut down either in downloadData's finally block
        // or in onStopLoading, and the field is nulled in both places so the other place skips it.
        // This request goes on with its own client even if onStopLoading nulls the field meanwhile.
        final HttpClient httpClient = HttpClientUtils.setSSLClient(new DefaultHttpClient());
        this.httpClient = httpClient;

        HttpProtocolParams.setVersion(httpClient.getParams(), httpDataParams.httpVersion);
        LOG.info("protocolVersion: " + HttpProtocolParams.getVersion(httpClient.getParams()));

        // Both timeouts are in milliseconds: 4000 to connect and 10000 per socket read by default.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), httpDataParams.httpConnectionTimeout);
        LOG.info("connectionTimeout: " + httpDataParams.httpConnectionTimeout);

        HttpConnectionParams.setSoTimeout(httpClient.getParams(), httpDataParams.httpSocketTimeout);
        LOG.info("socketTimeout: " + httpDataParams.httpSocketTimeout);

        // Retries only on timeouts and missing responses, up to httpRetriesTimeout attempts
        ((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
                boolean retry = false;

                LOG.info("Reintento de conexion por timeout: " + executionCount);
                // executionCount counts failed executions so far; with the default of 3, retries
                // happen after failures 1 and 2, so there are at most three attempts, and other
                // IOExceptions such as SocketException are never retried.
                if (executionCount < httpDataParams.httpRetriesTimeout) {
                    if (exception instanceof SocketTimeoutException) {
                        LOG.info("... SocketTimeoutException: " + executionCount + " - " + httpDataParams.httpRetriesTimeout);
                        retry = true;
                    } else if (exception instanceof ConnectTimeoutException) {
                        LOG.info("... ConnectTimeoutException: " + executionCount + " - " + httpDataParams.httpRetriesTimeout);
                        retry = true;
                    } else if (exception instanceof NoHttpResponseException) {
                        LOG.info("... NoHttpResponseException: " + executionCount + " - " + httpDataParams.httpRetriesTimeout);
                        retry = true;
                    }
                }

                return retry;
            }
        });
        LOG.info("retriesTimeout: " + httpDataParams.httpRetriesTimeout);

        // The first request stores its client's cookie store in the params, and later requests
        // built from the same params reuse it, so session cookies carry over between fresh
        // clients.
        if (httpDataParams.cookieStore != null) {
            ((DefaultHttpClient) httpClient).setCookieStore(httpDataParams.cookieStore);
        } else {
            httpDataParams.cookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
        }

        if (LOG.isDebugEnabled()) {
            // Only cookie names and domains are logged; values are masked.
            final List<Cookie> cookies = ((DefaultHttpClient) httpClient).getCookieStore().getCookies();
            if (!cookies.isEmpty()) {
                LOG.info("COOKIES {");
                for (final Cookie cookie : cookies) {
                    LOG.info(cookie.getName() + "=***; domain=" + cookie.getDomain());
                }
                LOG.info("}");
            }
        }

        HttpUriRequest request = null;
        // The method is matched by exact, case-sensitive name against the four HttpClient method
        // constants.
        if (httpDataParams.httpMethod.equals(HttpPost.METHOD_NAME)) {
            request = new HttpPost(source);
        } else if (httpDataParams.httpMethod.equals(HttpGet.METHOD_NAME)) {
            request = new HttpGet(source);
        } else if (httpDataParams.httpMethod.equals(HttpPut.METHOD_NAME)) {
            request = new HttpPut(source);
        } else if (httpDataParams.httpMethod.equals(HttpDelete.METHOD_NAME)) {
            request = new HttpDelete(source);
        }

        if (httpDataParams.httpAccept != null) {
            request.setHeader("Accept", httpDataParams.httpAccept.toString());
        }

        if (httpDataParams.httpContentType != null) {
            // The charset comes from the encoding given to setSource, so header and body encoding
            // stay in step.
            request.setHeader("Content-type", httpDataParams.httpContentType.toString() + "; charset=" + Utils.encodingToString(encoding));
        }

        // Basic credentials are sent when either part has a value; for example, user "a" with
        // password "" sends the Base64 form of "a:".
        if (Utils.hasValue(httpDataParams.httpAuthUser) || Utils.hasValue(httpDataParams.httpAuthPass)) {
            final String userpassword = httpDataParams.httpAuthUser + ":" + httpDataParams.httpAuthPass;
            final byte[] pass = userpassword.getBytes();
            // Android's Base64.DEFAULT inserts line breaks, which would break a single header
            // line, so they are removed.
            final String passBase64 = Base64.encodeToString(pass, Base64.DEFAULT).replaceAll("\n", "");

            request.addHeader("Authorization", "Basic " + passBase64);
        }

        if (LOG.isDebugEnabled() && request.getAllHeaders().length > 0) {
            LOG.info("HEADERS {");
            for (final Header header : request.getAllHeaders()) {
                // The Authorization value is masked in the log.
                final String value = "Authorization".equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
                LOG.info(header.getName() + " : " + value);
            }
            LOG.info("}");
        }

        // Only POST and PUT enclose a body; GET and DELETE skip this block.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity entity = null;

            LOG.info("ENTITY {");

            // If both form params and JSON are set, the JSON assignment below replaces this form
            // entity; with neither set, the entity stays null and no body is sent.
            if (httpDataParams.httpParams != null && !httpDataParams.httpParams.isEmpty()) {
                try {
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(httpDataParams.httpParams.size());
                    for (final BasicNameValuePair val : httpDataParams.httpParams) {
                        // Values may hold credentials, so only the names are logged.
                        LOG.info(val.getName() + ":***");
                        nameValuePairs.add(val);
                    }
                    // If the encoding name is rejected, the catch leaves the entity null and the
                    // request goes out without a form body.
                    entity = new UrlEncodedFormEntity(nameValuePairs, Utils.encodingToString(encoding));
                } catch (final UnsupportedEncodingException ex) {
                    LOG.error(ex.getMessage(), ex);
                }
            }

            if (httpDataParams.jsonParams != null) {
                // The JSON object or array is sent as its toString text.
                entity = new StringEntity(httpDataParams.jsonParams.toString(), Utils.encodingToString(encoding));
                LOG.info(httpDataParams.jsonParams.toString());
            }

            LOG.info("}");

            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }

        final HttpResponse response = httpClient.execute(request);

        final StatusLine line = response.getStatusLine();
        if (LOG.isDebugEnabled()) {
            LOG.info("================= HTTP RESPONSE ================");
            LOG.info("protocolVersion: " + line.getProtocolVersion());
            LOG.info("reasonPhrase: " + line.getReasonPhrase());
            LOG.info("statusCode: " + line.getStatusCode());
        }

        // A non-200 status is recorded, but the body is still returned and parsed; for example,
        // 404 sets code 404 with the message "404 - Not Found".
        if (line.getStatusCode() != HttpStatus.SC_OK) {
            errorMessage = new ErrorMessage(line.getStatusCode(), line.getStatusCode() + " - " + line.getReasonPhrase());
        }

        LOG.info("================================================");
        // The caller owns this stream and must close it. A reply with no body gives an empty one.
        return response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
    }

    @Override
    protected String getDataId() {
        // The source URL serves as the data id, so two loaders with the same source share an id.
        return source;
    }

    public HttpDataParams getHttpDataParams() {
        return httpDataParams;
    }

    /**
     * Returns this for chaining; new params replace the stored cookie store unless they carry one
     * of their own.
     */
    public HttpDataLoader<T> setHttpDataParams(final HttpDataParams httpDataParams) {
        this.httpDataParams = httpDataParams;
        return this;
    }

    /**
     * Defaults the encoding to UTF-8.
     */
    public HttpDataLoader<T> setSource(final String source, final DataLoaderParser<T> parser) {
        return setSource(source, Xml.Encoding.UTF_8, parser);
    }

    /**
     * Source, encoding and parser are set together, so a loader never pairs a new URL with a
     * parser set for an earlier one.
     */
    public HttpDataLoader<T> setSource(final String source, final Xml.Encoding encoding, final DataLoaderParser<T> parser) {
        this.source = source;
        this.encoding = encoding;
        this.parser = parser;
        return this;
    }

    public String getSource() {
        return source;
    }

    public static class DefaultHttpDataParams extends HttpDataParams {

        /**
         * 4096 bytes, used as the BufferedInputStream size.
         */
        public static final int IO_BUFFER_SIZE = 1024 * 4;
        public static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
        public static final int DEFAULT_CONNECTION_TIMEOUT = 4 * 1000;
        /**
         * A count of attempts, compared with executionCount in the retry handler.
         */
        public static final int DEFAULT_RETRIES_TIMEOUT = 3;

        public DefaultHttpDataParams() {
            httpMethod = HttpGet.METHOD_NAME;
            httpVersion = HttpVersion.HTTP_1_1;
            httpAccept = null;
            httpContentType = null;
            // A null store makes the first request adopt its client's own store.
            cookieStore = null;
            httpAuthUser = "";
            httpAuthPass = "";
            httpSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
            httpConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
            httpRetriesTimeout = DEFAULT_RETRIES_TIMEOUT;
            httpBufferSize = IO_BUFFER_SIZE;
        }
    }

    /**
     * Plain mutable settings read by each getInputStream call; changes apply from the next request
     * on.
     */
    public static class HttpDataParams {
        public CookieStore cookieStore;
        public String httpMethod;
        public String httpAuthUser;
        public String httpAuthPass;
        public HttpVersion httpVersion;
        public MediaType httpAccept;
        public MediaType httpContentType;
        public int httpSocketTimeout;
        public int httpConnectionTimeout;
        public int httpRetriesTimeout;
        public int httpBufferSize;
        public List<BasicNameValuePair> httpParams;
        /**
         * Holds a JSONObject or JSONArray from the setParams overloads; it takes precedence over
         * httpParams when both are set.
         */
        public Object jsonParams;

        /**
         * The form list and the JSON body are kept in separate fields, so setting one does not
         * clear the other.
         */
        public void setParams(final List<BasicNameValuePair> params) {
            httpParams = params;
        }

        public void setParams(final JSONObject params) {
            jsonParams = params;
        }

        public void setParams(final JSONArray params) {
            jsonParams = params;
        }
    }

    /**
     * Called on the loading path with an open stream that is closed as soon as the call returns,
     * so implementations must read it synchronously and not keep it.
     */
    public static interface DataLoaderParser<T> {
        public T onDataLoaderParser(final Loader<T> loader, final InputStream is, final Xml.Encoding encoding);
    }
}
