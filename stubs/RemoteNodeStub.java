/*
 * Stand-in for the other node (the server or another client), which is not part of this
 * client: listens on TCP for packets (4-byte length and bytes) and speaks the program's own
 * messages through its own EncryptionHandler. It answers an Identity with its own and its
 * handshake, an IdentityReply with an accept and a Ping with a Pong, and logs what it gets.
 * Start: java -cp target/classes:target/test-classes stubs.RemoteNodeStub <port>
 */
package stubs;

import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Ping;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.pro.crypto.EncryptionException;
import de.prinonor.powerfolder.pro.relay.EncryptionHandler;
import de.prinonor.powerfolder.pro.relay.RelayConnectionHandler;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One thread accepts loopback connections and starts a read thread for each Peer; stop closes the
 * server socket, which ends that loop with "stopped", and closes each peer socket, which ends its
 * read loop. Replies from the read loop and messages from the EncryptionHandler go through the
 * synchronized sendMessage, so length-prefixed frames cannot interleave. The handler's connection
 * is a proxy that sends each message in the first argument of any call. The encrypted or plain
 * label shows the handler's state before each packet is decrypted.
 */
public class RemoteNodeStub {
    /** What the node logged, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private final KeyPair keyPair;
    private final MemberInfo info = new MemberInfo("remote node", IdGenerator.makeId(), null);

    public RemoteNodeStub(int port) throws IOException, GeneralSecurityException {
        keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Peer peer = new Peer(serverSocket.accept());
                    peers.add(peer);
                    new Thread(peer::readLoop).start();
                }
            } catch (IOException e) {
                log("stopped");
            }
        }).start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Peer peer : peers) {
            peer.socket.close();
        }
    }

    private void log(String line) {
        System.out.println("Remote node: " + line);
        log.add(line);
    }

    public static void main(String[] args) throws Exception {
        new RemoteNodeStub(Integer.parseInt(args[0]));
    }

    /**
     * The connection to one client.
     */
    public final class Peer {
        private final Socket socket;
        private final DataOutputStream out;
        /** The encryption handler only sends through its connection. */
        private final EncryptionHandler encryption = new EncryptionHandler(() -> keyPair,
            (RelayConnectionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RelayConnectionHandler.class}, (proxy, method, args) -> {
                    for (Object message : (Object[]) args[0]) {
                        sendMessage((Message) message);
                    }
                    return null;
                }), new ByteSerializer());

        private Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        private void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int len = in.readInt();
                    boolean encrypted = encryption.isEncrypted();
                    Object message = encryption.decrypt(in.readNBytes(len), len);
                    log((encrypted ? "encrypted " : "plain ") + message);
                    if (message instanceof Identity) {
                        sendMessage(new Identity(null, info, IdGenerator.makeId(), true, true,
                            null));
                        encryption.startHandshake();
                    } else if (message instanceof IdentityReply) {
                        sendMessage(IdentityReply.accept());
                    } else if (message instanceof Ping) {
                        sendMessage(new Pong());
                    } else if (encryption.handleHandshakeMessage((Message) message)) {
                        log("handshake done, key agreed");
                    }
                }
            } catch (Exception e) {
                log("connection closed: " + e);
            }
        }

        public synchronized void sendMessage(Message message) {
            try {
                byte[] block = encryption.encrypt(message);
                out.writeInt(block.length);
                out.write(block);
                out.flush();
            } catch (IOException | EncryptionException e) {
                log("unable to send " + message + ": " + e);
            }
        }
    }
}
