/*
 * Static helpers that sign requests and send them over HTTP through HttpClientMgt. Each send path
 * follows the same steps. It fills a param map with Config's extend params and builds the URL
 * query from that map. It then adds a millisecond request sequence and the app key, plus the body
 * under "data" except in the no-body-sign path. It signs that map with the app secret and sends
 * the app key, version, sequence and sign as headers. The JSON and form variants set a
 * content-type header and delegate to the header-taking POST methods, while the log-id variants
 * also put a generated id into the URL and onto the Response.
 */
package com.calmebex.openapi.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calmebex.openapi.sdk.http.HttpClientMgt;
import com.calmebex.openapi.sdk.http.Response;
import com.calmebex.openapi.sign.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.BASE64Encoder;

public class RTApiClient {

    /**
     * Used only by sendPostRequestWithLogId, to log the full request URL before sending.
     */
    private static final Log logger = LogFactory.getLog(RTApiClient.class);
    
    /**
     * Get方式发送接口请求
     * 
     * @param apiEndPoint
     * @param params
     * @param appKey
     * @param appSecurt
     * @param version
     * @return
     * @throws Exception
     */
    public static Response sendGetRequest(String domain, String apiEndPoint,
            Map<String, String> params, String appKey, String appSecurt, String version) throws Exception {
        // A null map is replaced so a GET can carry no query arguments; a caller's map is changed
        // in place and ends up also holding the extend params, request sequence and app key.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        addExtendParams(params);
        // The URL is built before the sequence and app key are put, so the query holds only the
        // caller's params plus the extend params. Those two values reach the server as headers and
        // still count in the sign. Example: endpoint "items" with {id: "7"} and no extend params
        // gives "/items?id=7".
        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        // The sequence is the current time in milliseconds as text, so two requests built in the
        // same millisecond carry the same sequence.
        String requestSeq = String.valueOf(System.currentTimeMillis());
        params.put(Config.HEADER_REQUEST_SEQ, requestSeq);
        params.put(Config.HEADER_APP_KEY, appKey);
        // The sign covers every entry now in params, so any entry changed after this point would
        // make the sent values differ from the signed ones.
        String sign = SignUtils.generateSign(params, appSecurt);
        Map<String, String> headers = buildHeaders(appKey, version, requestSeq, sign);
        Response response = HttpClientMgt.getInstance().doGet(domain, fullApiEndPoint, headers);
        return response;
    }

    /**
     * Post方式发送接口请求
     * 
     * @param apiEndPoint
     * @param data
     * @param appKey
     * @param appSecurt
     * @param version
     * @return
     * @throws Exception
     */
    public static Response sendPostRequest(String domain, String apiEndPoint, String data,
            String appKey, String appSecurt, String version) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        addExtendParams(params);
        // The map holds only the extend params here, so the URL query carries just those and never
        // the body.
        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq = String.valueOf(System.currentTimeMillis());
        params.put(Config.HEADER_REQUEST_SEQ, requestSeq);
        params.put(Config.HEADER_APP_KEY, appKey);
        // The raw body is signed under the key "data" but sent as the request body, since the URL
        // was already built without it.
        params.put(Config.DATA_KEY, data);
        String sign = SignUtils.generateSign(params, appSecurt);
        Map<String, String> headers = buildHeaders(appKey, version, requestSeq, sign);
        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data,
                headers);
        return response;
    }

    /**
     * Post方式发送接口请求--指定请求内容类型
     * 
     * @param apiEndPoint
     * @param data
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendPostRequest(String domain, String apiEndPoint, String data,
            String appKey, String appSecurt, String version, Map<String, String> headers) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        addExtendParams(params);
        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq = String.valueOf(System.currentTimeMillis());
        params.put(Config.HEADER_REQUEST_SEQ, requestSeq);
        params.put(Config.HEADER_APP_KEY, appKey);
        params.put(Config.DATA_KEY, data);
        String sign = SignUtils.generateSign(params, appSecurt);
        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);

        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // The caller's headers are kept and changed in place; because putAll runs last, the four
        // sign headers replace any caller entry under the same key, while content-type and other
        // entries pass through.
        headers.putAll(signHeaders);
        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data,
                headers);
        return response;
    }

    /**
     * Post方式发送接口请求--指定请求内容类型为JSON格式
     * 
     * @param apiEndPoint
     * @param data
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendJsonPostRequest(String domain, String apiEndPoint, String data,
            String appKey, String appSecurt, String version, Map<String, String> headers) throws Exception {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // The key is lowercase "content-type"; a caller entry under a differently cased key stays
        // in the HashMap as a separate entry.
        headers.put("content-type", "application/json");
        return sendPostRequest(domain, apiEndPoint, data, appKey, appSecurt, version, headers);
    }

    /**
     * Post方式发送接口请求--指定请求内容类型为FORM表单格式
     * 
     * @param apiEndPoint
     * @param parameters
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendFormPostRequest(String domain, String apiEndPoint,
            Map<String, String> parameters, String appKey, String appSecurt, String version, Map<String, String> headers)
            throws Exception {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // The charset named here matches the utf-8 used below to encode the form values.
        headers.put("content-type", "application/x-www-form-urlencoded;charset=utf-8");
        // The form map is turned into an url-encoded string first, so that string, not the map, is
        // signed under "data" and sent as the body. Example: {q: "a b"} is sent as "q=a+b".
        return sendPostRequest(domain, apiEndPoint, generatorParamString(parameters, "utf-8"),
                appKey, appSecurt, version, headers);
    }

    /**
     * Post方式发送接口请求--指定请求内容类型--添加日志id
     * 
     * @param apiEndPoint
     * @param data
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendPostRequestWithLogId(String domain, String apiEndPoint, String data,
            String appKey, String appSecurt, String version, Map<String, String> headers) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // The log id is put before the extend params, so it lands in the URL query and in the
        // sign; an extend param also named logId would replace it in params, while the Response
        // still gets the generated id.
        String logId = IdUtil.getId();
        params.put("logId", logId);
        addExtendParams(params);
        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq = String.valueOf(System.currentTimeMillis());
        params.put(Config.HEADER_REQUEST_SEQ, requestSeq);
        params.put(Config.HEADER_APP_KEY, appKey);
        params.put(Config.DATA_KEY, data);
        String sign = SignUtils.generateSign(params, appSecurt);
        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.putAll(signHeaders);
        // The logged URL holds the domain, path and query, including the log id and extend params,
        // but none of the signed headers.
        logger.info("RTApiClient Request Url：" + domain + fullApiEndPoint);
        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data,
                headers);
        // Setting the id on the Response lets the caller match its result to the logged request
        // URL.
        response.setLogId(logId);
        return response;
    }

    /**
     * Post方式发送接口请求--指定请求内容类型为JSON--添加日志id
     * 
     * @param apiEndPoint
     * @param data
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendJsonPostRequestWithLogId(String domain, String apiEndPoint,
            String data, String appKey, String appSecurt, String version,
            Map<String, String> headers) throws Exception {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("content-type", "application/json");
        return sendPostRequestWithLogId(domain, apiEndPoint, data, appKey, appSecurt, version,
                headers);
    }

    /**
     * Post方式发送接口请求--指定请求内容类型为FORM表单格式--添加日志id
     * 
     * @param apiEndPoint
     * @param parameters
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendFormPostRequestWithLogId(String domain, String apiEndPoint,
            Map<String, String> parameters, String appKey, String appSecurt, String version,
            Map<String, String> headers) throws Exception {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("content-type", "application/x-www-form-urlencoded;charset=utf-8");
        return sendPostRequestWithLogId(domain, apiEndPoint,
                generatorParamString(parameters, "utf-8"), appKey, appSecurt, version, headers);
    }

    /**
     * 上传图片
     * 
     * @param domain
     * @param apiEndPoint
     * @param fileName
     * @param category
     * @param imageFile
     * @param appKey
     * @param appSecurt
     * @param version
     * @return
     * @throws Exception
     */
    public static Response uploadImage(String domain, String apiEndPoint, String fileName,
            String category, File imageFile, String appKey, String appSecurt, String version)
            throws Exception {

        // 请求数据
        JSONObject json = new JSONObject();
        json.put("fileName", fileName);
        json.put("category", category);
        // 获取图片的base64编码
        String cont = getImageContentForString(imageFile);
        json.put("content", cont);
        // The JSON with fileName, category and base64 content is sent as one field named param,
        // appended as is without url-encoding.
        String param = "param=" + json.toJSONString();

        // 发送请求
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-type", "multipart/form-data;boundary=---------------------------7d318fd100112");
        // Sent through the path whose sign leaves the body out, so the base64 image content is
        // never put in the params map or signed.
        return sendPostRequestWithNoBodySign(domain, apiEndPoint, param, appKey, appSecurt, version,
                headers);
    }

    /**
     * Post方式发送接口请求--指定请求内容类型--内容不参与签名
     * 
     * @param apiEndPoint
     * @param data
     * @param appKey
     * @param appSecurt
     * @param version
     * @param headers
     * @return
     * @throws Exception
     */
    public static Response sendPostRequestWithNoBodySign(String domain, String apiEndPoint,
            String data, String appKey, String appSecurt, String version,
            Map<String, String> headers) throws Exception {

        // 构建公共参数--签名，并将签名加入HEADER里
        Map<String, String> params = new HashMap<String, String>();
        addExtendParams(params);
        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq = String.valueOf(System.currentTimeMillis());
        params.put(Config.HEADER_REQUEST_SEQ, requestSeq);
        params.put(Config.HEADER_APP_KEY, appKey);
        // Same steps as the other POSTs except that "data" is never put in params, so the sign
        // covers only the extend params, sequence and app key, and the body can change without
        // changing the sign.
        String sign = SignUtils.generateSign(params, appSecurt);
        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.putAll(signHeaders);

        // 发送请求
        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data,
                headers);
        return response;
    }

    /**
     * 获取文件的base64编码
     * 
     * @param imageFile
     * @return
     */
    static String getImageContentForString(File imageFile) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(imageFile)) {
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            bout.write(buffer);
        } catch (IOException e) {
            // An unreadable file fails the upload instead of sending an empty or partial image.
            throw new RuntimeException(e.getMessage(), e);
        }
        byte[] content = bout.toByteArray();
        BASE64Encoder encoder = new BASE64Encoder();
        String str = encoder.encode(content);
        return str;
    }

    /**
     * 将参数列表组成 key1=value1&key2=value2的字符串形式
     * 
     * @param parameters
     * @return
     */
    private static String generatorParamString(Map<String, String> parameters, String encoding) {
        StringBuffer params = new StringBuffer();
        if (parameters != null) {
            // Only values are url-encoded; keys are appended as given and pairs follow the map's
            // iteration order. A null map yields an empty string.
            for (Iterator<String> iter = parameters.keySet().iterator(); iter.hasNext();) {
                String name = iter.next();
                String value = parameters.get(name);

                params.append(name + "=");
                try {
                    params.append(URLEncoder.encode(value, encoding));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e.getMessage(), e);
                } catch (Exception e) {
                    // A null value makes URLEncoder throw, and this branch rethrows with a message
                    // naming the pair, for example 'q'='null'.
                    String message = String.format("'%s'='%s'", name, value);
                    throw new RuntimeException(message, e);
                }
                // The separator is added only when another key follows, so the string never ends
                // with "&".
                if (iter.hasNext()) {
                    params.append("&");
                }
            }
        }
        return params.toString();
    }

    /**
     * 构建访问URL
     * 
     * @param apiEndPoint
     * @param params
     * @return
     * @throws Exception
     */
    private static String buildApiEndPoint(String apiEndPoint, Map<String, String> params)
            throws Exception {
        StringBuilder fullApiEndPoint = new StringBuilder();
        // A leading slash is added when missing, so "v1/x" and "/v1/x" both give "/v1/x".
        fullApiEndPoint.append(apiEndPoint.startsWith("/")?apiEndPoint:"/"+apiEndPoint);
        if (params != null) {
            // flag marks the first entry, which gets "?", and every later one gets "&"; an empty
            // map adds no "?". Keys and values are both UTF-8 url-encoded, so {a: "1", b: "x y"}
            // gives "?a=1&b=x+y", or the reverse pair order, depending on the map's iteration.
            boolean flag = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (flag) {
                    fullApiEndPoint.append("?");
                } else {
                    fullApiEndPoint.append("&");
                }
                String key = URLEncoder.encode(entry.getKey(), "utf-8");
                String value = URLEncoder.encode(entry.getValue(), "utf-8");
                fullApiEndPoint.append(key).append("=").append(value);
                flag = false;
            }
        }
        return fullApiEndPoint.toString();
    }

    /**
     * 构建请求头部封装类
     * 
     * @param appKey
     * @param version
     * @param requestSeq
     * @param sign
     * @return
     */
    private static Map<String, String> buildHeaders(String appKey, String version, String requestSeq,
            String sign) {
        // A new map is built on each call under the Config header names; version is the one header
        // value that is not part of the signed params.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(Config.HEADER_APP_KEY, appKey);
        headers.put(Config.HEADER_VERSION, version);
        headers.put(Config.HEADER_REQUEST_SEQ, requestSeq);
        headers.put(Config.HEADER_SIGN, sign);
        return headers;
    }

    /**
     * 增加公共参数
     * 
     * @param params
     */
    private static void addExtendParams(Map<String, String> params) {
    	// EXTEND_PARAMS stays null when sign.properties has no extendParams value, and then
    	// nothing is added. Otherwise its entries replace same-named keys already in params, so a
    	// GET param a=1 with extend entry a:2 is sent as a=2.
    	if (Config.EXTEND_PARAMS != null) {
    		params.putAll(Config.EXTEND_PARAMS);
    	}
    }
}
