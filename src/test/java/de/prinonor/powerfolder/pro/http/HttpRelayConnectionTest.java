package de.prinonor.powerfolder.pro.http;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ControllerStartTest;
import de.prinonor.powerfolder.HttpConnectionPlugin;
import de.prinonor.powerfolder.message.Ping;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpRelayStub;
import stubs.RemoteNodeStub;

/**
 * The server node reached through the relay, as the node's reconnection connects it.
 */
public class HttpRelayConnectionTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpRelayStub relay;
    private RemoteNodeStub node;
    private Controller controller;

    @Before
    public void startStandIns() throws Exception {
        relay = new HttpRelayStub(0);
        node = new RemoteNodeStub(0);
        controller = ControllerStartTest.start(dir, false, "server.host",
            "127.0.0.1:" + node.getPort(), "http.relay.url", relay.getUrl());
    }

    @After
    public void stopStandIns() throws Exception {
        controller.getNodeManager().shutdown();
        relay.stop();
        node.stop();
    }

    private void awaitLog(String prefix) throws InterruptedException {
        // Polls every 100 ms for up to 300 rounds, about 30 s, and matches log lines by prefix;
        // the assert then fails with the whole log in its message.
        for (int i = 0; i < 300 && node.log.stream().noneMatch(l -> l.startsWith(prefix)); i++) {
            Thread.sleep(100);
        }
        assertTrue(prefix + " not in " + node.log,
            node.log.stream().anyMatch(l -> l.startsWith(prefix)));
    }

    private void connectServer() throws InterruptedException {
        // Without a key, the licence check stops the node 2 s after the start; start it after.
        Thread.sleep(2500);
        controller.getNodeManager().start();
        controller.getReconnectManager().buildReconnectionQueue();
        awaitLog("plain Identity");
        awaitLog("handshake done");
        awaitLog("encrypted IdentityReply");
    }

    @Test(timeout = 60000)
    public void serverConnectsAndExchangesEncryptedMessagesUntilClosed() throws Exception {
        connectServer();
        node.peers.get(0).sendMessage(new Ping());
        awaitLog("encrypted Pong");
        controller.getNodeManager().shutdown();
        awaitLog("connection closed");
    }

    @Test(timeout = 60000)
    public void fatalProblemDisconnects() throws Exception {
        connectServer();
        node.peers.get(0).sendMessage(new Problem("going away", true));
        awaitLog("connection closed");
    }

    @Test(timeout = 30000)
    public void refusedOpenAndDeadRelayFail() throws Exception {
        HttpConnectionPlugin plugin = HttpPluginLocator.find(controller);
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port number with no listener,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        InetSocketAddress nobody = new InetSocketAddress("127.0.0.1", closedPort);
        assertThrows(ConnectionException.class, () -> plugin.connect(nobody));
        // Points the relay URL at the same closed port, so the relay itself is unreachable and
        // connect must fail again.
        controller.getConfig().setProperty("http.relay.url",
            "http://127.0.0.1:" + closedPort + "/relay");
        assertThrows(ConnectionException.class, () -> plugin.connect(nobody));
    }
}
