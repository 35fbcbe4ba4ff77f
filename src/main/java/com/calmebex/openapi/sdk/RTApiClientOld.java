/*
 * An older signing client that takes the app key, secret and version from Config instead of
 * arguments and sends without a domain argument. Each request follows the same order as
 * RTApiClient: extend parameters, then the query string, then the key, sequence and body are
 * added, signed by SignUtils and passed to HttpClientMgt with the headers.
 */
package com.calmebex.openapi.sdk;

import com.calmebex.openapi.sdk.http.HttpClientMgt;
import com.calmebex.openapi.sdk.http.Response;
import com.calmebex.openapi.sign.SignUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RTApiClientOld {

    /**
     * A caller's params map is modified in place, as in RTApiClient.
     */
    public static Response sendGetRequest(String apiEndPoint, Map<String, String> params) throws IOException {

        if (params == null) {
            params = new HashMap<String, String>();
        }

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-APP-KEY", Config.APP_KEY);
        params.put("X-REQUEST-SEQ", requestSeq);

        String sign = SignUtils.generateSign(params, Config.APP_SECURT);

        Map<String, String> headers = buildHeaders(requestSeq, sign);

        Response response = HttpClientMgt.getInstance().doGet(fullApiEndPoint, headers);

        return response;
    }


    public static Response sendPostRequest(String apiEndPoint, String data) throws IOException {

        Map<String, String> params = new HashMap<String, String>();

        addExtendParams(params);

        String fullApiEndPoint = buildApiEndPoint(apiEndPoint, params);
        // One millisecond timestamp feeds both the signed map and the X-REQUEST-SEQ header.
        String requestSeq      = String.valueOf(System.currentTimeMillis());

        params.put("X-APP-KEY", Config.APP_KEY);
        params.put("X-REQUEST-SEQ", requestSeq);
        params.put("data", data);

        String sign = SignUtils.generateSign(params, Config.APP_SECURT);

        Map<String, String> headers = buildHeaders(requestSeq, sign);

        Response response = HttpClientMgt.getInstance().doPost(fullApiEndPoint, data, headers);

        return response;
    }

    /**
     * Keys and values are appended without URL encoding, unlike RTApiClient.buildApiEndPoint; for
     * example {shop: "a"} gives "/path?shop=a".
     */
    private static String buildApiEndPoint(String apiEndPoint, Map<String, String> params) {

        StringBuilder fullApiEndPoint = new StringBuilder();
        fullApiEndPoint.append(apiEndPoint.startsWith("/") ? apiEndPoint : "/"+ apiEndPoint);

        if (params != null) {
            boolean flag = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {

                if (flag) {
                    fullApiEndPoint.append("?");
                } else {
                    fullApiEndPoint.append("&");
                }

                fullApiEndPoint.append(entry.getKey()).append("=").append(entry.getValue());

                flag = false;
            }
        }

        return fullApiEndPoint.toString();
    }


    /**
     * The key and version come from Config, so every request uses the same credentials.
     */
    private static Map<String, String> buildHeaders(String requestSeq, String sign) {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-APP-KEY", Config.APP_KEY);
        headers.put("X-REQUEST-SEQ", requestSeq);
        headers.put("version", Config.VERSION);
        headers.put("sign", sign);

        return headers;
    }
    /**
     * A null Config.EXTEND_PARAMS is skipped, and configured entries overwrite caller entries with
     * the same key.
     */
    private static void addExtendParams(Map<String, String> params) {
        if (Config.EXTEND_PARAMS != null) {
            params.putAll(Config.EXTEND_PARAMS);
        }
    }
}
