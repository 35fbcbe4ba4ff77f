/*
 * Wraps one pooled Apache HttpClient in a lazily created singleton and sends GET and POST requests
 * to a base domain joined with an endpoint path. The constructor first reads optional settings
 * from httpclient.properties on the classpath. It then uses them to size the shared connection
 * pool, set the connect, pool-wait and read timeouts, and start a daemon thread that evicts stale
 * pooled connections. Plain requests return a Response holding the status code and the body text,
 * decoded with the charset from Content-Type. Download variants stream the body into a caller
 * stream and return only the status, and every request releases its response in a finally block.
 */
package com.calmebex.openapi.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientMgt {
	private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 500;
	private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 200;
	private static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS = 10000;
	private static final int DEFAULT_WAIT_TIMEOUT_MILLISECONDS = 5000;
	private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = 5000;
	private static final int DEFAULT_KEEP_ALIVE_MILLISECONDS = 60000;
	
	/**
	 * Fallback keep-alive in milliseconds, used when the server sends no Keep-Alive timeout; this
	 * and the fields below start at the defaults and may be replaced by loadProperties.
	 */
	private int keepAlive = DEFAULT_KEEP_ALIVE_MILLISECONDS;
	private int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
	private int maxConnectionsPerRoute = DEFAULT_MAX_CONNECTIONS_PER_ROUTE;
	private int connectTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS;
	private int waitTimeout = DEFAULT_WAIT_TIMEOUT_MILLISECONDS;
	private int readTimeout = DEFAULT_READ_TIMEOUT_MILLISECONDS;
	
	//接口的默认域，可在httpclient.properties中指定
	private String domain = "http://open-api.example";
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * The pool is created with the object, but its limits are applied only later in
	 * initConnManager, so they reflect any loaded properties.
	 */
	private PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
	private CloseableHttpClient httpClient = null;

	private static final Object LOCK = new Object();
	/**
	 * volatile makes the double-checked lock in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile HttpClientMgt instance;

	//优先使用服务端Keep-Alive头中的timeout，否则使用配置的keepAlive
	private ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
		// The server's timeout is in seconds and the first matching element wins, so "Keep-Alive:
		// timeout=5, max=100" yields 5000 ms; elements with another name or no value are skipped.
		public long getKeepAliveDuration(HttpResponse response,
				HttpContext context) {
			HeaderElementIterator it = new BasicHeaderElementIterator(
					response.headerIterator("Keep-Alive"));
			while (it.hasNext()) {
				HeaderElement he = it.nextElement();
				String param = he.getName();
				String value = he.getValue();
				if (value != null && param.equalsIgnoreCase("timeout")) {
					return Long.parseLong(value) * 1000;
				}
			}
			return keepAlive;
		}
	};

	public static HttpClientMgt getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new HttpClientMgt();
				}
			}
		}
		return instance;
	}

	private HttpClientMgt() {
		// Properties must load first, because initConnManager reads the fields to size the pool
		// and build the request config.
		loadProperties();
		initConnManager();
	}

	private void loadProperties() {
		InputStream in = HttpClientMgt.class.getClassLoader().getResourceAsStream("httpclient.properties");
		// Without a properties file every field keeps its default.
		if (in == null) {
			return;
		}
		Properties config = new Properties();
		// The resource form closes the stream however the block exits.
		try (in) {
			config.load(in);
			// Each key is parsed with Integer.valueOf, so a missing key or a non-numeric value
			// throws NumberFormatException out of the constructor, and fields assigned before it
			// keep their new values; an IOException while reading is only printed.
			this.keepAlive = Integer.valueOf(config.getProperty("keepAlive"));
			this.maxTotalConnections = Integer.valueOf(config.getProperty("maxTotalConnections"));
			this.maxConnectionsPerRoute = Integer.valueOf(config.getProperty("maxConnectionsPerRoute"));
			this.connectTimeout = Integer.valueOf(config.getProperty("connectTimeout"));
			this.readTimeout = Integer.valueOf(config.getProperty("readTimeout"));
			this.waitTimeout = Integer.valueOf(config.getProperty("waitTimeout"));
			this.domain = config.getProperty("domain");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void initConnManager () {
		// The total cap is shared by all hosts and the per-route cap applies to each host: with
		// 500 and 200, two hosts can hold 200 each, and a third then gets only the remaining 100.
		connManager.setMaxTotal(maxTotalConnections);
		connManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);

		// Connect timeout bounds opening the socket, the request timeout bounds waiting for a free
		// pooled connection, and the socket timeout bounds silence while reading, all in
		// milliseconds.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(waitTimeout)
				.setSocketTimeout(readTimeout).build();

		httpClient = HttpClients.custom()
				.setKeepAliveStrategy(keepAliveStrategy)
				.setConnectionManager(connManager)
				.setDefaultRequestConfig(config).build();

		IdleConnectionMonitorThread staleMonitor = new IdleConnectionMonitorThread(
				connManager);
		// As a daemon, the monitor does not keep the JVM alive after other threads end.
		staleMonitor.setDaemon(true);
		staleMonitor.start();
	}

	public Response doPost(String domain, String apiEndPoint, String data) throws IOException {
		return doPost(domain, apiEndPoint, data, null);
	}

	/**
	 * post方式请求接口
	 * @param apiEndPoint 待请求的接口入口
	 * @param data 请求接口的json格式字符串
	 * @return response 请求结果
	 * @throws IOException
	 */
	public Response doPost(String apiEndPoint, String data) throws IOException {	
		// The URL is plain concatenation of domain and apiEndPoint, so the endpoint must supply
		// its own leading slash.
		return doPost(domain, apiEndPoint, data, null);
	}
	
	public Response doPost(String apiEndPoint, String data, Map<String, String> headers) throws IOException {	
		return doPost(domain, apiEndPoint, data, headers);
	}

	/**
	 * get方式请求接口
	 * @param apiEndPoint 待请求的接口入口
	 * @return response 请求结果
	 * @throws IOException
	 */
	public Response doGet(String apiEndPoint) throws IOException {
		return doGet(domain, apiEndPoint, null);
	}
	
	public Response doGet(String apiEndPoint, Map<String, String> headers) throws IOException {
		return doGet(domain, apiEndPoint, headers);
	}

	public Response doPost(String domain, String apiEndPoint, String data,
			Map<String, String> headers) throws IOException {
		Response simpleResponse = null;
		CloseableHttpResponse response = null;
		HttpPost postMethod = null;

		// The body is sent as UTF-8 text; the entity is built before the try, so it exists for
		// close even if building the request fails.
		StringEntity requestEntity = new StringEntity(data,
				DEFAULT_CHARSET);
		requestEntity.setContentEncoding(DEFAULT_CHARSET);
		try {
			postMethod = new HttpPost(domain + apiEndPoint);

			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					postMethod.setHeader(entry.getKey(), entry.getValue());
				}
			}

			postMethod.setEntity(requestEntity);

			response = httpClient.execute(postMethod);

			simpleResponse = buildResponse(response);
		} catch (IOException e) {
			// The IOException is rethrown unchanged, and the finally block still runs; an
			// exception thrown inside close would replace it.
			throw e;
		} finally {
			close(requestEntity, response, postMethod);
		}
		return simpleResponse;
	}

	/**
	 * The body is not kept in the Response but copied into outputStream, which this method closes
	 * in finally even on failure, so callers cannot write to it afterwards; the returned Response
	 * carries only the status code.
	 */
	public Response doDownloadPost(String domain, String apiEndPoint,
			String data, Map<String, String> headers,
			OutputStream outputStream) throws IOException {
		Response simpleResponse = null;
		CloseableHttpResponse response = null;
		HttpPost postMethod = null;

		StringEntity requestEntity = new StringEntity(data,
				DEFAULT_CHARSET);
		requestEntity.setContentEncoding(DEFAULT_CHARSET);
		try {
			postMethod = new HttpPost(domain + apiEndPoint);

			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					postMethod.setHeader(entry.getKey(), entry.getValue());
				}
			}

			postMethod.setEntity(requestEntity);

			response = httpClient.execute(postMethod);

			int statusCode = response.getStatusLine().getStatusCode();

			simpleResponse = new Response(statusCode);

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (outputStream != null)
					entity.writeTo(outputStream);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			// The caller's stream is closed before the connection is released.
			if (outputStream != null) {
				outputStream.close();
			}
			close(requestEntity, response, postMethod);
		}
		return simpleResponse;
	}

	public Response doGet(String domain, String apiEndPoint) throws IOException {
		return doGet(domain, apiEndPoint, null);
	}
	
	public Response doGet(String domain,
			String apiEndPoint, Map<String, String> headers) throws IOException {
		Response simpleResponse = null;
		CloseableHttpResponse response = null;
		HttpGet getMethod = null;
		try {
			getMethod = new HttpGet(domain + apiEndPoint);
			
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					getMethod.setHeader(entry.getKey(), entry.getValue());
				}
			}
			// Header values replace any earlier header of the same name on this request.
			response = httpClient.execute(getMethod);

			simpleResponse = buildResponse(response);
		} catch (IOException e) {
			throw e;
		} finally {
			close(response, getMethod);
		}
		return simpleResponse;
	}

	public Response doDownloadGet(String domain, String apiEndPoint, Map<String, String> headers,
			OutputStream outputStream) throws IOException {
		Response simpleResponse = null;
		CloseableHttpResponse response = null;
		HttpGet getMethod = null;
		try {
			getMethod = new HttpGet(domain + apiEndPoint);
			
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					getMethod.setHeader(entry.getKey(), entry.getValue());
				}
			}

			response = httpClient.execute(getMethod);

			int statusCode = response.getStatusLine().getStatusCode();

			simpleResponse = new Response(statusCode);

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (outputStream != null)
					entity.writeTo(outputStream);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			close(response, getMethod);
		}
		return simpleResponse;
	}
	
	/**
	 * Each step is guarded for null because a failure before execute leaves response unset;
	 * closing the response releases the connection back to the pool.
	 */
	private void close(StringEntity requestEntity,
			CloseableHttpResponse response, HttpPost postMethod)
			throws IOException {
		if (requestEntity != null) {
			EntityUtils.consume(requestEntity);
		}

		if (response != null) {
			response.close();
		}

		if (postMethod != null) {
			postMethod.abort();
		}
	}

	private void close(CloseableHttpResponse response, HttpGet getMethod)
			throws IOException {
		if (response != null) {
			response.close();
		}

		if (getMethod != null) {
			getMethod.abort();
		}
	}

	/**
	 * The whole body is read into memory as a string; with no entity the message stays unset.
	 */
	private Response buildResponse(HttpResponse response) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();

		Response simpleResponse = new Response(statusCode);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			String charset = getResponseCharset(entity.getContentType());
			String message = EntityUtils.toString(entity, charset);
			simpleResponse.setMessage(message);
		}
		return simpleResponse;
	}

	/**
	 * For "text/html; charset=GBK" the parameter "charset=GBK" yields "GBK". "application/json", a
	 * missing header, or "charset=" with a blank value all give UTF-8. The prefix match on
	 * "charset" is case-sensitive, and only the first such parameter is used.
	 */
	private String getResponseCharset(Header contentType) {
		String charset = DEFAULT_CHARSET;
		String ctype = null;
		if (contentType != null)
			ctype = contentType.getValue();
		if (isNotEmpty(ctype)) {
			String[] params = ctype.split(";");
			for (String param : params) {
				param = param.trim();
				if (param.startsWith("charset")) {
					String[] pair = param.split("=", 2);
					if (pair.length == 2 && isNotEmpty(pair[1])) {
						charset = pair[1].trim();
					}
					return charset;
				}
			}
		}
		return charset;
	}

	/**
	 * True only if the string holds at least one non-whitespace character, so "  " and "" both
	 * give false.
	 */
	private static boolean isNotEmpty(String value) {
		if (value == null || value.length() == 0)
			return false;
		int strLen = value.length();
		for (int i = 0; i < strLen; i++) {
			if (Character.isWhitespace(value.charAt(i))) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Closes the shared client; since getInstance keeps returning this same instance, this ends
	 * HTTP use for every caller.
	 */
	public void shutdown() throws IOException {
		httpClient.close();
	}

	private class IdleConnectionMonitorThread extends Thread {
		private final HttpClientConnectionManager connMgr;
		private volatile boolean shutdown;

		public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr) {
			this.connMgr = connMgr;
		}

		public void run() {
			try {
				// Every 5 seconds, or sooner when shutdown notifies, this closes connections past
				// their keep-alive expiry and any idle for more than 60 seconds.
				while (!shutdown) {
					synchronized (this) {
						wait(5000L);

						this.connMgr.closeExpiredConnections();

						this.connMgr.closeIdleConnections(60L,
								TimeUnit.SECONDS);
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt sets the flag, so the loop exits.
				shutdown();
			}
		}

		public void shutdown() {
			// The flag is set before notifyAll, so the woken thread sees it and leaves the loop
			// instead of waiting again.
			this.shutdown = true;
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
