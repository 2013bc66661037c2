/*
 * Stand-in for the licence service, which is not part of this client: an HTTP server on
 * 127.0.0.1 that refuses every request with 403 and logs what was asked.
 * Start: java -cp target/classes:target/test-classes stubs.LicenseServiceStub <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServiceStub {
    /** The bodies of the requests, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LicenseServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
            0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8);
            requests.add(body);
            System.out.println("Licence service refused: "
                + body.replaceAll("password=[^&]*", "password=***"));
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LicenseServiceStub(Integer.parseInt(args[0]));
    }
}
