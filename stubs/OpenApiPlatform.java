/*
 * Stand-in for the open-API platform that the SDK sends its signed requests to, which can't be had
 * here. It checks nothing: for any path and method it answers 200, text/plain, with an echo of what
 * it received (the method with the path and query, the signing headers and Content-Type, then the
 * body). Listens on 127.0.0.1 at the port it is given: java stubs/OpenApiPlatform.java 8080
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class OpenApiPlatform {

    private static final String[] ECHOED_HEADERS = {"X-APP-KEY", "X-REQUEST-SEQ", "version", "sign", "Content-Type"};

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod())
                    .append(' ').append(exchange.getRequestURI()).append('\n');
            for (String name : ECHOED_HEADERS) {
                echo.append(name).append(": ").append(exchange.getRequestHeaders().getFirst(name)).append('\n');
            }
            echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = echo.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Open-API platform stand-in listening on http://127.0.0.1:" + port);
    }
}
