/*
 * Signs and sends HTTP requests through the shared HttpClientMgt instance. Every send method runs
 * the same sequence: copy Config.EXTEND_PARAMS into a parameter map, turn that map into the query
 * string, then add the request sequence (current milliseconds), the app key and, for most POSTs,
 * the body under "data". It signs the whole map with SignUtils and hands the resulting headers to
 * the client. Because the query string is built before those keys are added, they travel only in
 * the headers and the signature. The JSON, form and log-id variants set headers or encode the body
 * and then delegate to the general POST methods, while image upload sends a base64 JSON body that
 * is left out of the signature.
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
import java.io.OutputStream;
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
     * Used only by sendPostRequestWithLogId, to record the full request URL.
     */
    private static final Log logger = LogFactory.getLog(RTApiClient.class);

    public static Response sendGetRequest(String domain,
                                          String apiEndPoint,
                                          Map<String, String> params,
                                          String appKey,
                                          String appSecurt,
                                          String version) throws Exception {

        // A null map is replaced by a new one, but a caller's map is modified in place, so after
        // the call it also holds the extend parameters, X-REQUEST-SEQ and X-APP-KEY.
        if (params == null) {
            params = new HashMap<String, String>();
        }

        addExtendParams(params);

        // The URL is built here, before the sequence and key are added, so the query string holds
        // only the caller's and the extend parameters.
        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        // The same millisecond value goes into the signed map and into the X-REQUEST-SEQ header,
        // so both must come from this one variable.
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);

        // The signature covers every entry now in params: the query parameters, the sequence and
        // the app key.
        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> headers = buildHeaders(appKey, version, requestSeq, sign);

        Response response = HttpClientMgt.getInstance().doGet(domain, fullApiEndPoint, headers);

        return response;
    }


    /**
     * Signs exactly as sendGetRequest does, but passes outputStream to doDownloadGet instead of
     * calling doGet.
     */
    public static Response sendDownloadGetRequest(String domain,
                                          String apiEndPoint,
                                          Map<String, String> params,
                                          String appKey,
                                          String appSecurt,
                                          String version,
                                          OutputStream outputStream) throws Exception {

        if (params == null) {
            params = new HashMap<String, String>();
        }

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);

        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> headers = buildHeaders(appKey, version, requestSeq, sign);

        Response response = HttpClientMgt.getInstance().doDownloadGet(domain, fullApiEndPoint, headers, outputStream);

        return response;
    }


    public static Response sendPostRequest(String domain,
                                           String apiEndPoint,
                                           String data,
                                           String appKey,
                                           String appSecurt,
                                           String version) throws Exception {

        // A POST starts from an empty map, so only the extend parameters reach the query string.
        Map<String, String> params = new HashMap<String, String>();

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);
        // The body is signed under the key data but is sent as the request body, not in the URL.
        params.put("data", data);

        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> headers = buildHeaders(appKey, version, requestSeq, sign);

        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data, headers);

        return response;
    }

    /**
     * Same signing as the plain POST, plus caller-supplied headers that are sent along with the
     * signing headers.
     */
    public static Response sendPostRequest(String domain,
                                           String apiEndPoint,
                                           String data,
                                           String appKey,
                                           String appSecurt,
                                           String version,Map<String, String> headers) throws Exception {

        Map<String, String> params = new HashMap<String, String>();

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);
        params.put("data", data);

        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);

        // A caller's header map is modified in place, and the signing headers are merged last, so
        // they replace any caller entry with the same key, such as sign or version.
        if(headers ==null){
            headers = new HashMap<String, String>();
        }

        headers.putAll(signHeaders);

        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data, headers);

        return response;
    }

    /**
     * Adds a lowercase content-type key; HashMap keys are case-sensitive, so a caller entry
     * spelled Content-Type would stay beside it rather than be replaced.
     */
    public static Response sendJsonPostRequest(String domain,
                                           String apiEndPoint,
                                           String data,
                                           String appKey,
                                           String appSecurt,
                                           String version,Map<String, String> headers) throws Exception {

        if(headers == null){
            headers = new HashMap<String, String>();
        }
        headers.put("content-type","application/json");

        return sendPostRequest(domain, apiEndPoint, data, appKey, appSecurt, version, headers);
    }

public static Response sendFormPostRequest(String domain,
                                       String apiEndPoint,
                                       Map<String,String> parameters,
                                       String appKey,
                                       String appSecurt,
                                       String version,Map<String, String> headers) throws Exception {

    if(headers == null){
        headers = new HashMap<String, String>();
    }
    headers.put("content-type","application/x-www-form-urlencoded;charset=utf-8");

    // The encoded form string serves both as the signed data value and as the request body, so the
    // signature matches the bytes sent.
    return sendPostRequest(domain, apiEndPoint, generatorParamString(parameters, "utf-8"), appKey, appSecurt, version, headers);
}


    /**
     * Signs like the header-taking POST, but passes outputStream to doDownloadPost instead of
     * calling doPost.
     */
    public static Response sendDownloadPostRequest(String domain,
                                           String apiEndPoint,
                                           String data,
                                           String appKey,
                                           String appSecurt,
                                           String version,Map<String, String> headers,
                                           OutputStream outputStream) throws Exception {

        Map<String, String> params = new HashMap<String, String>();

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);
        params.put("data", data);

        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);

        if(headers ==null){
            headers = new HashMap<String, String>();
        }

        headers.putAll(signHeaders);

        Response response = HttpClientMgt.getInstance().doDownloadPost(domain, fullApiEndPoint, data, headers, outputStream);

        return response;
    }
    public static Response sendPostRequestWithLogId(String domain,
                                           String apiEndPoint,
                                           String data,
                                           String appKey,
                                           String appSecurt,
                                           String version,Map<String, String> headers) throws Exception {

        Map<String, String> params = new HashMap<String, String>();

        // The log id goes into params before the URL is built, so unlike the sequence and key it
        // appears in the query string as well as in the signature.
        String logId = IdUtil.getId();
        params.put("logId", logId);
        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);
        params.put("data", data);

        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);

        if(headers ==null){
            headers = new HashMap<String, String>();
        }

        headers.putAll(signHeaders);

        // Logs the domain and path with the query string, which includes the log id and the extend
        // parameters.
        logger.info("RTApiClient Request Url："+ domain+fullApiEndPoint);

        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data, headers);
        // The same id that was sent and signed is set on the returned response.
        response.setLogId(logId);

        return response;
    }

    public static Response sendJsonPostRequestWithLogId(String domain,
                                               String apiEndPoint,
                                               String data,
                                               String appKey,
                                               String appSecurt,
                                               String version,Map<String, String> headers) throws Exception {
        if(headers == null){
            headers = new HashMap<String, String>();
        }
        headers.put("content-type","application/json");
        // Same content-type handling as sendJsonPostRequest, but routed through the log-id POST.
        return sendPostRequestWithLogId(domain, apiEndPoint, data, appKey, appSecurt, version, headers);
    }

    public static Response sendFormPostRequestWithLogId(String domain,
                                           String apiEndPoint,
                                           Map<String,String> parameters,
                                           String appKey,
                                           String appSecurt,
                                           String version,
                                           Map<String, String> headers) throws Exception {

        if(headers == null){
            headers = new HashMap<String, String>();
        }
        headers.put("content-type","application/x-www-form-urlencoded;charset=utf-8");

        // Same form encoding as sendFormPostRequest, routed through the log-id POST so the request
        // also carries a log id.
        return sendPostRequestWithLogId(domain, apiEndPoint, generatorParamString(parameters, "utf-8"), appKey, appSecurt, version, headers);
    }

    /**
     * 上传图片
     * @param domain  域名
     * @param apiEndPoint  地址
     * @param fileName     文件名称
     * @param category     产品分类
     * @param imageFile    图片文件
     * @param appKey
     * @param appSecurt
     * @param version
     * @return
     */
    public static Response uploadImage(String domain,String apiEndPoint,String fileName,String category,File imageFile,
                               String appKey, String appSecurt, String version) throws Exception {


        JSONObject json = new JSONObject();
        json.put("fileName", fileName);
        json.put("category", category);

        // The whole image becomes a base64 string stored in the JSON content field.
        String cont = getImageContentForString(imageFile);
        json.put("content", cont);

        // The body is the literal prefix param= followed by unencoded JSON text.
        String param = "param="+json.toJSONString();

        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Connection", "Keep-Alive");
        // This header key is capitalised, unlike the lowercase content-type set by the JSON and
        // form helpers.
        headers.put("Content-type", "multipart/form-data;boundary=---------------------------7d318fd100112");

        // Goes through the variant that leaves the body out of the signature, so the large base64
        // payload is never passed to SignUtils.
        return sendPostRequestWithNoBodySign(domain, apiEndPoint, param, appKey, appSecurt, version, headers);
    }

    /**
     * 上传图片专用，请求体不参与签名
     */
    public static Response sendPostRequestWithNoBodySign(String domain,
                                           String apiEndPoint,
                                           String data,
                                           String appKey,
                                           String appSecurt,
                                           String version,Map<String, String> headers) throws Exception {

        Map<String, String> params = new HashMap<String, String>();

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("X-APP-KEY", appKey);

        // Only the extend parameters, sequence and key are signed, because data is never put into
        // params in this method.
        String sign = SignUtils.generateSign(params, appSecurt);

        Map<String, String> signHeaders = buildHeaders(appKey, version, requestSeq, sign);

        if(headers ==null){
            headers = new HashMap<String, String>();
        }

        headers.putAll(signHeaders);

        Response response = HttpClientMgt.getInstance().doPost(domain, fullApiEndPoint, data, headers);

        return response;
    }
    /**
     * 读取图片数据返回base64字符串内容
     *
     * @param imageFile
     * @return
     */
    static String getImageContentForString(File imageFile) {
        // The whole file is held in memory and base64-encoded. An IOException fails the upload
        // instead of sending an empty or partial image.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(imageFile)) {
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            bout.write(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        byte[] content = bout.toByteArray();
        BASE64Encoder encoder = new BASE64Encoder();
        String str = encoder.encode(content);
        return str;

    }
    /**
     * Builds a form-urlencoded string: names are appended as given, values are URL-encoded, and
     * pairs are joined with &; for example {q: "a b"} gives "q=a+b", and a null map gives an empty
     * string.
     */
    private static String generatorParamString(Map<String, String> parameters, String encoding) {
        StringBuffer params = new StringBuffer();
        if(parameters !=null) {
            Iterator<String> iter = parameters.keySet().iterator();
            while (iter.hasNext()) {
                String name = iter.next();
                String value = parameters.get(name);
                params.append(name + "=");
                try {
                    params.append(URLEncoder.encode(value, encoding));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e.getMessage(), e);
                } catch (Exception e) {
                    String message = String.format("'%s'='%s'", name, value);
                    throw new RuntimeException(message, e);
                }
                // The separator goes only between pairs, so there is no trailing &; pair order
                // follows the map's iteration order.
                if (iter.hasNext()) {
                    params.append("&");
                }
            }
        }
        return params.toString();
    }

    /**
     * Prefixes a missing leading slash and appends each entry as an encoded query pair; for
     * example "orders" with {shop: "a b"} becomes "/orders?shop=a+b", and an empty map leaves just
     * "/orders".
     */
    private static String buildApiEndPoint(String apiEndPoint, Map<String, String> params) throws Exception {

        StringBuilder fullApiEndPoint = new StringBuilder();
        fullApiEndPoint.append(apiEndPoint.startsWith("/") ? apiEndPoint : "/"+ apiEndPoint);

        if (params != null) {
            boolean flag = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {

                // The first entry opens the query with ?, and every later one is preceded by &.
                if (flag) {
                    fullApiEndPoint.append("?");
                } else {
                    fullApiEndPoint.append("&");
                }

                // Keys and values are both encoded as UTF-8, so reserved characters cannot split
                // or alter the query.
                String key   = URLEncoder.encode(entry.getKey(), "utf-8");
                String value = URLEncoder.encode(entry.getValue(), "utf-8");

                fullApiEndPoint.append(key).append("=").append(value);

                flag = false;
            }
        }

        return fullApiEndPoint.toString();
    }


    /**
     * The four signing headers repeat the key and sequence that went into the signature, together
     * with the version and the sign itself.
     */
    private static Map<String, String> buildHeaders(String appKey, String version, String requestSeq, String sign) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-APP-KEY", appKey);
        headers.put("version", version);
        headers.put("X-REQUEST-SEQ", requestSeq);
        headers.put("sign", sign);

        return headers;
    }
    /**
     * putAll overwrites caller entries with the same key, so a configured extend parameter wins; a
     * null configuration adds nothing.
     */
    private static void addExtendParams(Map<String, String> params) {
        if (Config.EXTEND_PARAMS != null) {
            params.putAll(Config.EXTEND_PARAMS);
        }
    }
}
