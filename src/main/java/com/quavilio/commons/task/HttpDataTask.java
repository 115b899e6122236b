/*
 * Loads a value of type T for a task, either from an app asset or through an HTTP request, and
 * hands the open stream to a pluggable parser. onPreExecute records network availability, then
 * getData tries the asset path first and downloads only when that gives null and the network was
 * up; otherwise it records error 1200. downloadData opens the response body through
 * getInputStream, turns network exceptions into error codes, and in its finally block shuts the
 * client down and closes the stream. setSource must be called before the task runs, since it sets
 * the source, encoding and parser that every step reads. The client is kept in a field so that
 * onPostExecute and onCancelled can also shut it down.
 */
package com.quavilio.commons.task;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;
import android.webkit.URLUtil;

import com.quavilio.commons.cache.DataCache;
import com.quavilio.commons.loader.DataLoader;
import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.util.HttpClientUtils;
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
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpDataTask<T> extends DataCacheTask<T> {
	private static final Logger LOG = LoggerFactory.getLogger(HttpDataTask.class);
	
	/**
	 * Used both to decode the data and as the charset of the request body; it is UTF-8 until
	 * setSource replaces it.
	 */
	protected Xml.Encoding encoding;
	
	/**
	 * getInputStream creates a new client for each request; it is null whenever no request is
	 * open, because each cleanup path sets it back to null after shutdown.
	 */
	protected HttpClient httpClient;
	protected HttpDataLoader.HttpDataParams httpDataParams;
	/**
	 * Taken once in onPreExecute; getData reads this snapshot and does not check the network
	 * again.
	 */
	protected boolean networkAvailable;
	protected DataTaskParser<T> parser;
	protected String source;

	public HttpDataTask(Context context) {
		// Uses default cache params under the name "dataCache".
		this(context, new DataTaskCacheParams(context, "dataCache"));
	}

	public HttpDataTask(Context context, DataCache.DataCacheParams cacheParams) {
		this(context, cacheParams, new HttpDataLoader.DefaultHttpDataParams());
	}

	public HttpDataTask(Context context, DataCache.DataCacheParams cacheParams, HttpDataLoader.HttpDataParams httpDataParams) {
		super(context, cacheParams);
		this.httpDataParams = httpDataParams;
		this.encoding = Xml.Encoding.UTF_8;
	}

	@Override
	protected void onPreExecute() {
		// Stored before the superclass step runs, so the value is ready by the time getData reads
		// it.
		this.networkAvailable = NetworkUtils.isNetworkAvailable(this.context);
		
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(T result) {
		if(this.httpClient != null) {
			// Shutting down the connection manager frees the sockets; setting the field to null
			// stops a later callback from shutting it down twice.
			this.httpClient.getConnectionManager().shutdown();
			this.httpClient = null;
		}
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled(T result) {
		super.onCancelled(result);
		
		// Same cleanup as onPostExecute, done after the superclass has handled the cancellation.
		if(this.httpClient != null) {
			this.httpClient.getConnectionManager().shutdown();
			this.httpClient = null;
		}
	}

	@Override
	protected T getData() {
		// An asset source wins over the network, and a null result from the asset parser also
		// falls through to the network path.
		T data = getDataFromAssets();
		if(data == null) {
			if(this.networkAvailable) {
				data = downloadData();
			} else {
				// Code 1200 marks a missing network; data stays null.
				this.errorMessage = new DataLoader.ErrorMessage(1200, "Network is not available");
				LOG.error(this.errorMessage.toString());
			}
		}
		return data;
	}

	private T getDataFromAssets() {
		T data = null;
		if (URLUtil.isAssetUrl(this.source)) {
			InputStream in = null;
			try {
				// The asset manager takes the path below the android_asset folder.
				in = this.context.getAssets().open(this.source.substring("file:///android_asset/".length()));
				if(in != null) {
					data = process(in);
				}
			} catch (IOException e) {
				// A failure to open or read the asset is only logged and errorMessage is left
				// unchanged, so the null result lets getData fall back to the network.
				LOG.error(e.getMessage(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch(IOException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
		}
		return data;
	}
	
	private T downloadData() {
		T data = getDataFromAssets();
		if(data == null) {
			BufferedInputStream inbuffer = null;
			try {
				if (this.source != null) {
					// The buffer size comes from the params; the wrapped stream is the HTTP
					// response body returned by getInputStream.
					inbuffer = new BufferedInputStream(getInputStream(this.source), this.httpDataParams.httpBufferSize);
					if(inbuffer != null) {
						data = process(inbuffer);
					}
				}
			} catch (ConnectTimeoutException e) {
				LOG.error(e.getMessage(), e);
				this.errorMessage = new DataLoader.ErrorMessage(1100, e.getMessage());
			} catch(SocketTimeoutException e) {
				LOG.error(e.getMessage(), e);
				this.errorMessage = new DataLoader.ErrorMessage(1100, e.getMessage());
			} catch (SocketException e) {
				LOG.error(e.getMessage(), e);
				this.errorMessage = new DataLoader.ErrorMessage(1000, e.getMessage());
			} catch (UnsupportedEncodingException e) {
				LOG.error(e.getMessage(), e);
				this.errorMessage = new DataLoader.ErrorMessage(1000, e.getMessage());
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				this.errorMessage = new DataLoader.ErrorMessage(1000, e.getMessage());
			} finally {
				// The client is shut down here even on success, so onPostExecute normally finds
				// the field already null.
				if(this.httpClient != null) {
					this.httpClient.getConnectionManager().shutdown();
					this.httpClient = null;
				}
				
				if(inbuffer != null) {
					try {
						inbuffer.close();
					} catch(IOException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Without a parser the result is null; subclasses may override this to handle the stream
	 * another way.
	 */
	protected T process(InputStream in) {
		T data = null;
		if(this.parser != null) {
			data = this.parser.onDataParser(this, in, this.encoding);
		}
		return data;
	}
	
	/**
	 * Builds and configures a new client, sends one request and returns the body stream; a non-200
	 * status records an error but still returns the body.
	 */
	private InputStream getInputStream(String source) throws SocketException, SocketTimeoutException, ConnectTimeoutException, UnsupportedEncodingException, IOException {
		LOG.info("================= HTTP REQUEST =================");
		LOG.info("method: "+this.httpDataParams.httpMethod+" "+source);
		
		this.httpClient = new DefaultHttpClient();
		// The casts to DefaultHttpClient below require the client returned here to be of that
		// type.
		this.httpClient = HttpClientUtils.setSSLClient(this.httpClient);
		
		HttpProtocolParams.setVersion(this.httpClient.getParams(), this.httpDataParams.httpVersion);
		LOG.info("protocolVersion: "+HttpProtocolParams.getVersion(httpClient.getParams()));
		
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), this.httpDataParams.httpConnectionTimeout);
		LOG.info("connectionTimeout: "+this.httpDataParams.httpConnectionTimeout);
		
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), this.httpDataParams.httpSocketTimeout);
		LOG.info("socketTimeout: "+this.httpDataParams.httpSocketTimeout);
		
		((DefaultHttpClient) httpClient).setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				boolean retry = false;
				LOG.info("Reintento de conexion por timeout: "+executionCount);
				// Retries only while executionCount is below httpRetriesTimeout and only for the
				// three timeout or no-response exceptions; with httpRetriesTimeout 3, failures at
				// counts 1 and 2 are retried and a failure at count 3 is not, so at most three
				// attempts are made.
				if(executionCount < HttpDataTask.this.httpDataParams.httpRetriesTimeout) {
					if(exception instanceof SocketTimeoutException) {
						LOG.info("... SocketTimeoutException: "+executionCount+" - "+HttpDataTask.this.httpDataParams.httpRetriesTimeout);
						retry = true;
					} else if(exception instanceof ConnectTimeoutException) {
						LOG.info("... ConnectTimeoutException: "+executionCount+" - "+HttpDataTask.this.httpDataParams.httpRetriesTimeout);
						retry = true;
					} else if(exception instanceof NoHttpResponseException) {
						LOG.info("... NoHttpResponseException: "+executionCount+" - "+HttpDataTask.this.httpDataParams.httpRetriesTimeout);
						retry = true;
					}
				}
				return retry;
			}
		});
		LOG.info("retriesTimeout: "+this.httpDataParams.httpRetriesTimeout);
		
		// A cookie store already in the params is given to the new client, so cookies carry over
		// to any task that shares these params; otherwise the new client's store is saved into the
		// params for later requests.
		if(this.httpDataParams.cookieStore != null) {
			((DefaultHttpClient) httpClient).setCookieStore(this.httpDataParams.cookieStore);
		} else {
			this.httpDataParams.cookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
		}
		
		if(LOG.isDebugEnabled()) {
			List<Cookie> cookies = ((DefaultHttpClient) httpClient).getCookieStore().getCookies();
			if(!cookies.isEmpty()) {
				LOG.info("COOKIES {");
				for (Cookie cookie : cookies) {
					// cookie values may hold session tokens, so they are not logged
					LOG.info(cookie.getName()+"=***; domain="+cookie.getDomain());
				}
				LOG.info("}");
			}
		}
		
		HttpUriRequest request = null;
		// The method is chosen by an exact, case-sensitive comparison with the standard names.
		if(this.httpDataParams.httpMethod.equals(HttpPost.METHOD_NAME)) {
			request = new HttpPost(source);
		} else if(this.httpDataParams.httpMethod.equals(HttpGet.METHOD_NAME)) {
			request = new HttpGet(source);
		} else if(this.httpDataParams.httpMethod.equals(HttpPut.METHOD_NAME)) {
			request = new HttpPut(source);
		} else if(this.httpDataParams.httpMethod.equals(HttpDelete.METHOD_NAME)) {
			request = new HttpDelete(source);
		}
		
		if(this.httpDataParams.httpAccept != null) {
			request.setHeader("Accept", this.httpDataParams.httpAccept.toString());
		}
		
		if(this.httpDataParams.httpContentType != null) {
			// The charset appended here comes from the task's encoding, so the header matches the
			// bytes of the body entity.
			request.setHeader("Content-type", this.httpDataParams.httpContentType.toString()+"; charset="+Utils.encodingToString(this.encoding));
		}

		// Basic auth is added when either the user or the password has a value; Base64.DEFAULT
		// inserts line breaks, and they are removed so the header stays on a single line.
		if(Utils.hasValue(this.httpDataParams.httpAuthUser) || Utils.hasValue(this.httpDataParams.httpAuthPass)) {
			byte[] credentials = (this.httpDataParams.httpAuthUser + ":" + this.httpDataParams.httpAuthPass).getBytes();
			String encodedCredentials = Base64.encodeToString(credentials, Base64.DEFAULT).replaceAll("\n", "");
			request.addHeader("Authorization", "Basic " + encodedCredentials);
		}
		
		if(LOG.isDebugEnabled()) {
			if(request.getAllHeaders().length > 0) {
				LOG.info("HEADERS {");
				for(Header header: request.getAllHeaders()) {
					// credentials are not written to the log
					if("Authorization".equalsIgnoreCase(header.getName())) {
						LOG.info(header.getName()+" : ***");
					} else {
						LOG.info(header.getName()+" : "+header.getValue());
					}
				}
				LOG.info("}");
			}
		}
		
		// Only the POST and PUT request classes extend this base, so GET and DELETE send no body.
		if(request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = null;
			
			LOG.info("ENTITY {");
			if(this.httpDataParams.httpParams != null && !this.httpDataParams.httpParams.isEmpty()) {
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(this.httpDataParams.httpParams.size());
					Iterator<BasicNameValuePair> iterator=this.httpDataParams.httpParams.iterator();
					while(iterator.hasNext()){
						BasicNameValuePair param = iterator.next();
						// Values may hold credentials, so only the names are logged.
						LOG.info(param.getName()+":***");
						nameValuePairs.add(param);
					}
					entity = new UrlEncodedFormEntity(nameValuePairs, Utils.encodingToString(this.encoding));
				} catch (UnsupportedEncodingException e) {
					LOG.error(e.getMessage(), e);
				}
			}
			
			// When both form params and JSON are set, the JSON entity replaces the form entity.
			if(this.httpDataParams.jsonParams != null) {
				entity = new StringEntity(this.httpDataParams.jsonParams.toString(), Utils.encodingToString(this.encoding));
				LOG.info(this.httpDataParams.jsonParams.toString());
			}
			LOG.info("}");
			
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
		
		HttpResponse response = this.httpClient.execute(request);
		
		StatusLine status = response.getStatusLine();
		if(LOG.isDebugEnabled()) {
			LOG.info("================= HTTP RESPONSE ================");
			LOG.info("protocolVersion: "+status.getProtocolVersion());
			LOG.info("reasonPhrase: "+status.getReasonPhrase());
			LOG.info("statusCode: "+status.getStatusCode());
		}
		
		// Every status other than 200, including other 2xx codes, is recorded as an error.
		if(status.getStatusCode() != HttpStatus.SC_OK) {
			this.errorMessage = new DataLoader.ErrorMessage(status.getStatusCode(), status.getStatusCode()+" - "+status.getReasonPhrase());
		}
		LOG.info("================================================");
		
		// The caller owns this stream and must close it. A reply with no body gives an empty one.
		return response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
	}
	
	@Override
	protected String getDataId() {
		return source;
	}

	public HttpDataLoader.HttpDataParams getHttpDataParams() {
		return httpDataParams;
	}

	public HttpDataTask<T> setHttpDataParams(HttpDataLoader.HttpDataParams httpDataParams) {
		this.httpDataParams = httpDataParams;
		return this;
	}

	public HttpDataTask<T> setSource(String source, DataTaskParser<T> parser) {
		// Uses UTF-8 for both the request and the parsing.
		return setSource(source, Xml.Encoding.UTF_8, parser);
	}
	
	/**
	 * Must be called before the task runs; it returns this so calls can be chained.
	 */
	public HttpDataTask<T> setSource(String source, Xml.Encoding encoding, DataTaskParser<T> parser) {
		this.source = source;
		this.encoding = encoding;
		this.parser = parser;
		return this;
	}

	public HttpClient getHttpClient() {
		// Outside an open request this returns null, because the client is cleared after every
		// download.
		return httpClient;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The parser receives the task, an open stream and the encoding; the task closes the stream
	 * after the parser returns, and a null return counts as no data.
	 */
	public static interface DataTaskParser<T> {
		public T onDataParser(DataTask<T> dataTask, InputStream in, Xml.Encoding encoding);
	}
}
