import com.calmebex.openapi.sdk.RTApiClient;
import com.calmebex.openapi.sdk.RTApiClientOld;
import com.calmebex.openapi.sdk.http.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * 调用示例: a GET, a JSON POST with a log id, and the same GET through RTApiClientOld, whose key,
 * secret and version come from sign.properties and whose domain comes from httpclient.properties.
 * Usage: Example <platform domain, such as http://127.0.0.1:8080>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String domain = args[0];

        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId", "1001");
        params.put("status", "paid");
        print(RTApiClient.sendGetRequest(domain, "/order/get", params, "example-key", "example-secret", "1.0"));

        print(RTApiClient.sendJsonPostRequestWithLogId(domain, "/order/create", "{\"orderId\":\"1002\",\"amount\":15}",
                "example-key", "example-secret", "1.0", null));

        print(RTApiClientOld.sendGetRequest("/order/get", null));
    }

    private static void print(Response response) {
        System.out.println("status: " + response.getStatusCode() + ", logId: " + response.getLogId());
        System.out.println(response.getMessage());
    }
}
