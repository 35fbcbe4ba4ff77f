/*
 * Runs each RTApiClient and RTApiClientOld request method against a local HTTP server, launched in
 * its own JVM from stubs/OpenApiPlatform.java. That server answers every request with an echo of
 * its request line, the signing headers, Content-Type and body. The helpers below split that echo
 * into path, query, header values and body, and assertSigned recomputes the expected sign with
 * SignUtils from the entries each test names. The server is started once before all tests and
 * destroyed after them, so every test shares it and port 18089.
 */
package com.calmebex.openapi.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calmebex.openapi.sdk.http.Response;
import com.calmebex.openapi.sign.SignUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each job of RTApiClient and RTApiClientOld against the open-API platform stand-in of stubs/,
 * asserting on what it echoed. The test class path holds sign.properties (key "config-key", extend
 * param channel=sdk) and httpclient.properties (domain: the stand-in, started here).
 */
public class RTApiClientTest {

    /**
     * Must match the port passed to the server below and the domain in httpclient.properties,
     * which RTApiClientOld reads.
     */
    private static final String DOMAIN = "http://127.0.0.1:18089";
    private static final String KEY = "caller-key";
    private static final String SECRET = "caller-secret";
    private static final String VERSION = "1.0";

    private static Process platform;

    @BeforeClass
    public static void startPlatform() throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Launches the single-file source program with this JVM's own java binary; stderr is
        // merged so the one stream read below holds all output.
        platform = new ProcessBuilder(java, "stubs/OpenApiPlatform.java", "18089").redirectErrorStream(true).start();
        // The stand-in prints its first line once it listens.
        new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.destroy();
    }

    // ---- RTApiClient: one test a job ----

    @Test
    public void sendGetRequest() throws Exception {
        // Values go in unencoded; the echoed query shows them form-encoded ("a b" as "a+b") with
        // channel=sdk added, while the sign is checked over the unencoded values.
        Response response = RTApiClient.sendGetRequest(DOMAIN, "/order/get", params("q", "a b", "id", "7"), KEY, SECRET, VERSION);
        String echo = response.getMessage();
        assertEquals(200, response.getStatusCode());
        assertEquals("GET /order/get", path(echo));
        assertEquals(params("q", "a+b", "id", "7", "channel", "sdk"), query(echo));
        assertSigned(echo, params("q", "a b", "id", "7"));
    }

    @Test
    public void sendPostRequest() throws Exception {
        // Non-ASCII text: the server decodes the body as UTF-8, so equality shows the client sent
        // UTF-8 bytes.
        String data = "{\"name\":\"张三\"}";
        String echo = RTApiClient.sendPostRequest(DOMAIN, "/order/create", data, KEY, SECRET, VERSION).getMessage();
        assertEquals("POST /order/create", path(echo));
        // The extend param is added to the query of a POST too, and the body is signed as the
        // entry "data".
        assertEquals(params("channel", "sdk"), query(echo));
        assertEquals(data, body(echo));
        assertSigned(echo, params("data", data));
    }

    @Test
    public void sendPostRequestWithHeaders() throws Exception {
        // A caller header such as Content-Type reaches the server unchanged.
        String echo = RTApiClient.sendPostRequest(DOMAIN, "/order/create", "<a/>", KEY, SECRET, VERSION,
                params("Content-Type", "text/xml")).getMessage();
        assertEquals("text/xml", echoed(echo, "Content-Type"));
        assertEquals("<a/>", body(echo));
        assertSigned(echo, params("data", "<a/>"));
    }

    @Test
    public void sendJsonPostRequest() throws Exception {
        String echo = RTApiClient.sendJsonPostRequest(DOMAIN, "/order/create", "{\"a\":1}", KEY, SECRET, VERSION, null).getMessage();
        assertEquals("application/json", echoed(echo, "Content-Type"));
        assertEquals("{\"a\":1}", body(echo));
        assertSigned(echo, params("data", "{\"a\":1}"));
    }

    @Test
    public void sendFormPostRequest() throws Exception {
        // "a b&c" form-encodes to "a+b%26c", and the sign covers that encoded body, not the map.
        String echo = RTApiClient.sendFormPostRequest(DOMAIN, "/order/create", params("name", "a b&c"), KEY, SECRET, VERSION, null).getMessage();
        assertEquals("application/x-www-form-urlencoded;charset=utf-8", echoed(echo, "Content-Type"));
        assertEquals("name=a+b%26c", body(echo));
        assertSigned(echo, params("data", "name=a+b%26c"));
    }

    @Test
    public void sendPostRequestWithLogId() throws Exception {
        Response response = RTApiClient.sendPostRequestWithLogId(DOMAIN, "/order/create", "{}", KEY, SECRET, VERSION, null);
        String echo = response.getMessage();
        // The client's generated log id is returned on the Response, sent in the query and signed,
        // so all three must agree.
        assertTrue(response.getLogId().matches("\\d{14}_\\d+"));
        assertEquals(params("channel", "sdk", "logId", response.getLogId()), query(echo));
        assertEquals("{}", body(echo));
        assertSigned(echo, params("logId", response.getLogId(), "data", "{}"));
    }

    @Test
    public void sendJsonPostRequestWithLogId() throws Exception {
        // The JSON variant sets application/json itself; no header is passed.
        Response response = RTApiClient.sendJsonPostRequestWithLogId(DOMAIN, "/order/create", "{}", KEY, SECRET, VERSION, null);
        String echo = response.getMessage();
        assertEquals("application/json", echoed(echo, "Content-Type"));
        assertEquals(response.getLogId(), query(echo).get("logId"));
        assertSigned(echo, params("logId", response.getLogId(), "data", "{}"));
    }

    @Test
    public void sendFormPostRequestWithLogId() throws Exception {
        Response response = RTApiClient.sendFormPostRequestWithLogId(DOMAIN, "/order/create", params("n", "1"), KEY, SECRET, VERSION, null);
        String echo = response.getMessage();
        assertEquals("application/x-www-form-urlencoded;charset=utf-8", echoed(echo, "Content-Type"));
        assertEquals("n=1", body(echo));
        assertEquals(response.getLogId(), query(echo).get("logId"));
        assertSigned(echo, params("logId", response.getLogId(), "data", "n=1"));
    }

    @Test
    public void uploadImage() throws Exception {
        // 200 distinct byte values, including those above 127.
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        File file = File.createTempFile("image", ".png");
        // Removes the file at exit even when an assertion fails before the explicit delete below.
        file.deleteOnExit();
        Files.write(file.toPath(), image);

        String echo = RTApiClient.uploadImage(DOMAIN, "/image/upload", "a.png", "shoes", file, KEY, SECRET, VERSION).getMessage();
        assertTrue(echoed(echo, "Content-Type").startsWith("multipart/form-data;boundary="));
        assertTrue(body(echo).startsWith("param="));
        JSONObject param = JSONObject.parseObject(body(echo).substring("param=".length()));
        assertEquals("a.png", param.getString("fileName"));
        assertEquals("shoes", param.getString("category"));
        // The content may arrive as MIME-style lines (200 bytes make 268 characters, more than one
        // 76-character line); the MIME decoder skips line breaks that the basic decoder would
        // reject.
        assertArrayEquals(image, Base64.getMimeDecoder().decode(param.getString("content")));
        // Only the entries common to every request: the image itself is not signed.
        assertSigned(echo, params());

        // With the file gone, the upload must fail with an unchecked exception wrapping the
        // IOException.
        assertTrue(file.delete());
        try {
            RTApiClient.uploadImage(DOMAIN, "/image/upload", "a.png", "shoes", file, KEY, SECRET, VERSION);
            fail("a missing image file must fail the upload");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void sendPostRequestWithNoBodySign() throws Exception {
        String echo = RTApiClient.sendPostRequestWithNoBodySign(DOMAIN, "/order/create", "body", KEY, SECRET, VERSION, null).getMessage();
        assertEquals("body", body(echo));
        // Unlike sendPostRequest, the body is left out of the sign.
        assertSigned(echo, params());
    }

    @Test
    public void sendDownloadGetRequest() throws Exception {
        // Records close() so the test can check the download closes the stream it was given.
        ClosingStream out = new ClosingStream();
        Response response = RTApiClient.sendDownloadGetRequest(DOMAIN, "/file/get", params("id", "9"), KEY, SECRET, VERSION, out);
        // The echo is the downloaded body, written into the stream rather than into the Response
        // message.
        String echo = out.toString("UTF-8");
        assertEquals(200, response.getStatusCode());
        assertTrue(out.closed);
        assertEquals("GET /file/get", path(echo));
        assertEquals(params("id", "9", "channel", "sdk"), query(echo));
        assertSigned(echo, params("id", "9"));
    }

    @Test
    public void sendDownloadPostRequest() throws Exception {
        ClosingStream out = new ClosingStream();
        Response response = RTApiClient.sendDownloadPostRequest(DOMAIN, "/file/get", "{}", KEY, SECRET, VERSION, null, out);
        String echo = out.toString("UTF-8");
        assertEquals(200, response.getStatusCode());
        assertTrue(out.closed);
        assertEquals("POST /file/get", path(echo));
        assertEquals("{}", body(echo));
        assertSigned(echo, params("data", "{}"));
    }

    // ---- RTApiClientOld: key, secret and version from sign.properties, domain from httpclient.properties ----

    @Test
    public void oldSendGetRequest() throws Exception {
        String echo = RTApiClientOld.sendGetRequest("/order/get", params("id", "7")).getMessage();
        assertEquals("GET /order/get", path(echo));
        assertEquals(params("id", "7", "channel", "sdk"), query(echo));
        assertSigned(echo, params("id", "7"), "config-key", "config-secret", "2.0");
    }

    @Test
    public void oldSendPostRequest() throws Exception {
        String echo = RTApiClientOld.sendPostRequest("/order/create", "{}").getMessage();
        assertEquals("POST /order/create", path(echo));
        assertEquals("{}", body(echo));
        assertSigned(echo, params("data", "{}"), "config-key", "config-secret", "2.0");
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void extendParamsReplaceCallerParam() throws Exception {
        String echo = RTApiClient.sendGetRequest(DOMAIN, "/order/get", params("channel", "mine"), KEY, SECRET, VERSION).getMessage();
        // An extend param overwrites a caller param of the same name, here channel=mine.
        assertEquals(params("channel", "sdk"), query(echo));
    }

    @Test
    public void signingHeadersReplaceCallerHeaders() throws Exception {
        // Caller headers named like signing headers are overwritten: assertSigned sees the
        // client's key, version and sign, not these.
        String echo = RTApiClient.sendPostRequest(DOMAIN, "/order/create", "{}", KEY, SECRET, VERSION,
                params("sign", "forged", "version", "0", "X-APP-KEY", "other")).getMessage();
        assertSigned(echo, params("data", "{}"));
    }

    @Test
    public void nullParamsForGet() throws Exception {
        // Null params are allowed; the query then holds only the extend param.
        String echo = RTApiClient.sendGetRequest(DOMAIN, "/order/get", null, KEY, SECRET, VERSION).getMessage();
        assertEquals(params("channel", "sdk"), query(echo));
        assertSigned(echo, params());
    }

    @Test
    public void nullParametersForFormPost() throws Exception {
        String echo = RTApiClient.sendFormPostRequest(DOMAIN, "/order/create", null, KEY, SECRET, VERSION, null).getMessage();
        assertEquals("", body(echo));
        // An empty body still signs as "data", but SignUtils drops empty values, so this sign
        // equals one without "data".
        assertSigned(echo, params("data", ""));
    }

    @Test
    public void leadingSlashAddedToEndPoint() throws Exception {
        String echo = RTApiClient.sendPostRequest(DOMAIN, "order/create", "{}", KEY, SECRET, VERSION).getMessage();
        assertEquals("POST /order/create", path(echo));
    }

    // ---- Helpers ----

    private static void assertSigned(String echo, Map<String, String> signed) {
        assertSigned(echo, signed, KEY, SECRET, VERSION);
    }

    /**
     * The four signing headers, and a sign over the given entries, the extend param, the key and the
     * echoed X-REQUEST-SEQ.
     */
    private static void assertSigned(String echo, Map<String, String> signed, String key, String secret, String version) {
        // Version is checked only as a header; it is not among the signed entries.
        assertEquals(key, echoed(echo, "X-APP-KEY"));
        assertEquals(version, echoed(echo, "version"));
        Map<String, String> all = new HashMap<String, String>(signed);
        all.put("channel", "sdk");
        all.put("X-APP-KEY", key);
        // The sequence value comes from the client, so it is read back from the echo rather than
        // predicted.
        all.put("X-REQUEST-SEQ", echoed(echo, "X-REQUEST-SEQ"));
        assertEquals(SignUtils.generateSign(all, secret), echoed(echo, "sign"));
    }

    /**
     * Takes alternating keys and values; an odd count throws on the last key, and a repeated key
     * keeps its later value.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String echoed(String echo, String name) {
        // (?m) lets ^ and $ match at each line; the first match wins, and every named header is
        // echoed, as "null" when absent, before the body, so a body line of the same form cannot
        // be picked.
        Matcher matcher = Pattern.compile("(?m)^" + name + ": (.*)$").matcher(echo);
        assertTrue(name + " in " + echo, matcher.find());
        return matcher.group(1);
    }

    private static String path(String echo) {
        // The request line up to the query, so "GET /order/get?id=7" gives "GET /order/get".
        return echo.substring(0, echo.indexOf('\n')).replaceFirst("\\?.*", "");
    }

    /** The query of the echoed first line, still URL-encoded. */
    private static Map<String, String> query(String echo) {
        Map<String, String> query = new HashMap<String, String>();
        String firstLine = echo.substring(0, echo.indexOf('\n'));
        if (firstLine.contains("?")) {
            // Each pair splits at its first '=', so "a=b=c" maps a to "b=c"; a repeated name keeps
            // its last value.
            for (String pair : firstLine.substring(firstLine.indexOf('?') + 1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue[1]);
            }
        }
        return query;
    }

    private static String body(String echo) {
        // The first blank line ends the echoed headers, so a body that itself holds "\n\n" stays
        // whole.
        return echo.substring(echo.indexOf("\n\n") + 2);
    }

    /**
     * Keeps its bytes readable after close and only notes that close happened.
     */
    private static class ClosingStream extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }
}
