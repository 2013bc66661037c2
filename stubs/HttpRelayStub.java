/*
 * Stand-in for the HTTP relay server, which is not part of this client. Form POSTs:
 * action=open&host=&port= opens TCP to host:port and answers SUCCESS and an id, with a session
 * cookie that the later requests must bring; action=readwrite&id=&datalength=&data= writes the
 * #xx-escaped bytes to the socket and answers status byte 1 and the next packet from the socket
 * (4-byte length and bytes; length 0 when none came within a second), or status byte 0 when
 * the socket is gone; action=close closes it. Packets on TCP are a 4-byte length and bytes.
 * Start: java -cp target/classes:target/test-classes stubs.HttpRelayStub <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class HttpRelayStub {
    private static final String COOKIE = "RELAYSESSION";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Long, Tunnel> tunnels = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public HttpRelayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
            0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/relay";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        tunnels.values().forEach(Tunnel::close);
    }

    public static void main(String[] args) throws IOException {
        new HttpRelayStub(Integer.parseInt(args[0]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(),
            StandardCharsets.US_ASCII).split("&"))
        {
            int equals = pair.indexOf('=');
            params.put(pair.substring(0, Math.max(equals, 0)), pair.substring(equals + 1));
        }
        String action = params.get("action");
        if ("open".equals(action)) {
            Tunnel tunnel;
            try {
                tunnel = new Tunnel(new Socket(params.get("host"),
                    Integer.parseInt(params.get("port"))));
            } catch (IOException | RuntimeException e) {
                System.out.println("Relay: unable to open " + params + ": " + e);
                respond(exchange, 200, ("FAILED " + e + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            long id = ids.incrementAndGet();
            tunnels.put(id, tunnel);
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z",
                Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tunnel.session
                + "; Path=/; Expires=" + format.format(new Date(System.currentTimeMillis()
                    + 3600000L)));
            System.out.println("Relay: opened " + id + " to " + tunnel.socket);
            respond(exchange, 200, ("SUCCESS\n" + id + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Tunnel tunnel = tunnels.get(Long.parseLong(params.getOrDefault("id", "-1")));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (tunnel == null || cookie == null
            || !cookie.contains(COOKIE + "=" + tunnel.session))
        {
            System.out.println("Relay: refused " + action + " without its session");
            respond(exchange, 403, new byte[0]);
        } else if ("close".equals(action)) {
            tunnels.values().remove(tunnel);
            tunnel.close();
            System.out.println("Relay: closed " + tunnel.socket);
            respond(exchange, 200, new byte[0]);
        } else {
            respond(exchange, 200, tunnel.readWrite(params.get("data")));
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body)
        throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Tunnel {
        private final Socket socket;
        private final String session = UUID.randomUUID().toString();
        private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        private volatile boolean gone;

        private Tunnel(Socket socket) {
            this.socket = socket;
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        int len = in.readInt();
                        packets.add(ByteBuffer.allocate(4 + len).putInt(len)
                            .put(in.readNBytes(len)).array());
                    }
                } catch (IOException e) {
                    gone = true;
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        private byte[] readWrite(String data) {
            ByteBuffer bytes = ByteBuffer.allocate(data.length());
            for (int i = 0; i < data.length(); i++) {
                if (data.charAt(i) == '#') {
                    bytes.put((byte) Integer.parseInt(data.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.put((byte) data.charAt(i));
                }
            }
            try {
                if (bytes.position() > 0) {
                    socket.getOutputStream().write(bytes.array(), 0, bytes.position());
                }
                byte[] packet = packets.poll(1, TimeUnit.SECONDS);
                if (packet == null && gone) {
                    return new byte[]{0};
                }
                return ByteBuffer.allocate(1 + (packet != null ? packet.length : 4)).put((byte) 1)
                    .put(packet != null ? packet : new byte[4]).array();
            } catch (IOException | InterruptedException e) {
                return new byte[]{0};
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
