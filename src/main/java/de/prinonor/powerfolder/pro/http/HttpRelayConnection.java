/*
 * Tunnels a peer connection through an HTTP relay server by issuing one POST per exchange instead
 * of keeping a socket open. init asks the relay to open a link to the remote address, starts
 * ReadWriteLoop on the IO provider, queues our Identity, and blocks until the remote Identity
 * arrives before starting the encryption handshake. The loop alternates between taking at most one
 * queued outgoing message, posting it (or an empty poll), and decoding at most one incoming
 * message from the response, which handleReceived dispatches. The closed flag, sendQueue and the
 * identity and reply fields are shared between caller threads and the loop thread. Cookies
 * returned by the relay are replayed on every later request through CookieStore.
 */
package de.prinonor.powerfolder.pro.http;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionQuality;
import de.prinonor.powerfolder.pro.relay.EncryptionHandler;
import de.prinonor.powerfolder.pro.relay.RelayConnectionHandler;
import de.prinonor.powerfolder.pro.crypto.EncryptionException;
import de.prinonor.powerfolder.pro.crypto.KeyProvider;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * RelayConnectionHandler implementation where every transfer is a separate HTTP request. It
 * reports that it is never proxied, cannot measure time difference, and always has POOR quality.
 */
public class HttpRelayConnection extends PFComponent implements RelayConnectionHandler {
    public static final String SUCCESS_STATUS = "SUCCESS";
    /**
     * Upper bound on how long the loop waits for an outgoing message before sending an empty poll.
     * It is counted down once per 1 ms sleep, so the real wait can exceed 5 s.
     */
    private static final long POLL_TIMEOUT_MS = 5000;

    /**
     * Id assigned by the relay when the link is opened and sent with every later request. It stays
     * -1 until the open succeeds, which keeps isConnected false.
     */
    protected long connectionId;
    private String serverUrl;
    private Queue<Message> sendQueue;
    private InetSocketAddress remoteAddress;
    /**
     * Volatile because shutdown sets it from any thread while the loop thread reads it between
     * steps.
     */
    private volatile boolean closed;
    /**
     * Fixed in the constructor; setOnLAN deliberately does not change it.
     */
    private boolean onLan;

    private String magicId;
    private ByteSerializer serializer;
    private Member member;
    private Identity myIdentity;
    private Identity remoteIdentity;
    /**
     * Written by the loop thread under replyLock; acceptIdentity waits for it to become non-null.
     */
    private IdentityReply identityReply;

    /**
     * Monitors for the two handshake waits, so that the Identity and IdentityReply notifications
     * cannot wake the wrong waiter.
     */
    private final Object identityLock = new Object();
    private final Object replyLock = new Object();
    
    private EncryptionHandler encryption; 
    private CookieStore cookieStore;
    
    /**
     * Time the last message was decrypted; null until the first message arrives, and reported as
     * the keep-alive time.
     */
    private Date lastReceivedTime;

    /**
     * Nothing goes over the network here; the relay is contacted only in init. The serializer is
     * shared with the encryption handler, and a trailing slash is removed from the server URL.
     */
    public HttpRelayConnection(Controller controller, KeyProvider provider,
        InetSocketAddress remoteAddress, String serverUrl)
    {
        super(controller);
        Reject.ifNull(remoteAddress, "Remote address is null");
        Reject.ifBlank(serverUrl, "Server url is blank");
        
        if (Feature.CORRECT_LAN_DETECTION.isDisabled()) {
            logWarning("ON LAN because of correct connection analyse disabled");
            onLan = true;
        } else {
            onLan = false;
        }
        
        this.remoteAddress = remoteAddress;
        this.serverUrl = Util.removeLastSlashFromURI(serverUrl);
        this.sendQueue = new ConcurrentLinkedQueue<>();
        this.serializer = new ByteSerializer();
        this.encryption = new EncryptionHandler(provider, this, serializer);
        this.cookieStore = new CookieStore();
    }

    @Override
    public EncryptionHandler getEncryptionHandler() {
        return encryption;
    }

    @Override
    public boolean isEncrypted() {
        return encryption.isEncrypted();
    }

    public boolean isProxied() {
        return false;
    }

    @Override
    public boolean canMeasureTimeDifference() {
        return false;
    }

    @Override
    public long getTimeDeltaMS() {
        return 0L;
    }

    @Override
    public Identity getIdentity() {
        return remoteIdentity;
    }

    @Override
    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    @Override
    public String getMyMagicId() {
        return magicId;
    }

    @Override
    public Identity getMyIdentity() {
        return myIdentity;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public int getRemoteListenerPort() {
        return remoteAddress.getPort();
    }

    @Override
    public String getRemoteMagicId() {
        return remoteIdentity.getMagicId();
    }

    @Override
    public boolean acceptHandshake() {
        return encryption.acceptHandshake();
    }

    @Override
    public boolean isConnected() {
        // connectionId is negative until openRelayConnection returns, so a half-initialised
        // connection never counts as connected.
        return !closed && connectionId >= 0L;
    }

    @Override
    public boolean isOnLAN() {
        return onLan;
    }

    @Override
    public void setOnLAN(boolean onLAN) {
        // Ignored
    }
    
    @Override
    public Date getLastKeepaliveMessageTime() {
        return lastReceivedTime;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        return ConnectionQuality.POOR;
    }

    /**
     * The order matters: the relay link must exist before the loop starts, and the remote identity
     * must be known before the encryption handshake begins.
     */
    @Override
    public void init() throws ConnectionException {
        closed = false;
        // Reset first so that a failed open leaves the connection reported as not connected.
        connectionId = -1;

        try {
            connectionId = openRelayConnection();
        } catch (Exception e) {
            throw new ConnectionException("Unable to open connection via HTTP relay " + serverUrl + ". " + e);
        }
        // The loop starts before our identity is queued. Its first round does not wait on the
        // queue, so the first POST may carry no message.
        getController().getIOProvider().startIO(new ReadWriteLoop());
        magicId = IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId();

        myIdentity = new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, true, this);
        if (isFiner()) {
            logFiner("Sending my identity, nick: '"
                + myIdentity.getMemberInfo().nick + "', ID: "
                + myIdentity.getMemberInfo().id);
        }
        // This only queues the identity; the loop thread posts it.
        sendMessagesAsynchron(myIdentity);

        // Wait for remote identity
        waitForIdentity();

        // waitForIdentity also returns on timeout or interrupt, so a disconnect during the wait is
        // checked first.
        if (!isConnected()) {
            shutdown();
            throw new ConnectionException(
                "Remote peer disconnected while waiting for his identity")
                .with(this);
        }

        // After a 60 s timeout remoteIdentity is still null, which is reported here as a failed
        // connection.
        if (remoteIdentity == null || remoteIdentity.getMemberInfo() == null) {
            throw new ConnectionException(
                    "Did not receive a valid identity from peer after 60s")
                .with(this);
        }

        if (isFiner()) {
            logFiner("Connect, remote ident: " + getIdentity());
        }

        encryption.startHandshake();

        getController().getIOProvider().startKeepAliveCheck(this);
    }

    @Override
    public synchronized void shutdown() {
        if (closed) {
            return;
        }
        closed = true;
        sendQueue.clear();
        encryption.shutdown();

        getController().getIOProvider().removeKeepAliveCheck(this);
        if (connectionId >= 0L) {
            sendCloseRequest();
        }

        if (member != null) {
            member.shutdown();
        }
        serializer = null;
    }

    @Override
    public void shutdownWithMember() {
        if (getMember() != null) {
            getMember().shutdown();
        }
        if (!closed) {
            shutdown();
        }
    }

    @Override
    public void sendMessage(Message message) {
        sendQueue.offer(message);
        if (sendQueue.size() > 1998 && isWarning()) {
            String msg = "Many messages in send queue: " + sendQueue.size()
                + ": " + sendQueue;
            if (msg.length() > 300) {
                msg = msg.substring(0, 300) + "...";
            }
            logFine(msg);
        }
        if (sendQueue.size() > 2000) {
            logWarning("Disconnecting " + getIdentity()
                + ": Too many messages in send queue: " + sendQueue.size());
            Runnable doShutdown = new Runnable() {
                @Override
                public void run() {
                    shutdownWithMember();
                }
            };
            getController().getIOProvider().startIO(doShutdown);
        }
    }

    @Override
    public void sendMessagesAsynchron(Message... msg) {
        for (Message m : msg) {
            sendMessage(m);
        }
    }

    @Override
    public boolean waitForEmptySendQueue() {
        long waitTime = 0;
        int size = sendQueue.size();

        while (!sendQueue.isEmpty() && isConnected()) {
            try {
                synchronized (sendQueue) {
                    sendQueue.wait(1);
                    waitTime++;
                }
            } catch (InterruptedException e) {
                break;
            }
        }

        if (waitTime > 0 && isFiner()) {
            logFiner(getMember() + ": Waited " + waitTime
                + "ms for empty send buffer. " + size + " messages were in queue.");
        }

        return sendQueue.isEmpty();
    }

    @Override
    public boolean acceptIdentity(Member node) {
        if (!encryption.acceptHandshake()) {
            return false;
        }
        Reject.ifNull(node, "Node is null");
        member = node;

        logFine("Sending accept of identity to " + this);
        sendMessagesAsynchron(IdentityReply.accept());

        // Wait for reply
        synchronized (replyLock) {
            if (identityReply == null) {
                try {
                    replyLock.wait(20000L);
                } catch (InterruptedException e) {
                    logFiner(e);
                }
            }
        }

        // Handle result
        if (!isConnected()) {
            logWarning("Remote member disconnected while waiting for handshake. "
                + remoteIdentity);
            return false;
        }
        if (identityReply == null) {
            logWarning("Remote peer timed out, while waiting for accept");
            return false;
        }

        if (identityReply.accepted) {
            logFine("Identity accepted by remote peer. " + this);
        } else {
            member = null;
            logWarning("Identity rejected by remote peer. " + this);
        }
        return identityReply.accepted;
    }

    /**
     * Testing remoteIdentity under identityLock ensures that an identity arriving before the wait
     * is not missed. There is a single wait with no loop, so callers must check the field
     * afterwards.
     */
    private void waitForIdentity() {
        // Wait for answer
        synchronized (identityLock) {
            if (remoteIdentity == null) {
                try {
                    identityLock.wait(60000L);
                } catch (InterruptedException e) {
                    logFiner(e);
                }
            }
        }
    }

    /**
     * Runs on the loop thread. Identity and IdentityReply are stored under their locks and wake
     * the waiting thread. Pongs are dropped. A Problem goes to the member, or without a member is
     * logged and closes the connection if fatal. Any other Message is first offered to the
     * encryption handshake, then to the member. Without a member the connection is closed, because
     * only identified peers may send ordinary messages.
     */
    private void handleReceived(Object received) {
        if (received instanceof Identity) {
            synchronized (identityLock) {
                remoteIdentity = (Identity) received;
                identityLock.notifyAll();
            }
            if (isFiner()) {
                logFiner("Received remote identity: " + received
                    + ". Magic ID:  " + remoteIdentity.getMagicId());
            }
        } else if (received instanceof IdentityReply) {
            if (isFiner()) {
                logFiner("Received identity reply: " + received);
            }
            synchronized (replyLock) {
                identityReply = (IdentityReply) received;
                replyLock.notifyAll();
            }
        } else if (received instanceof Pong) {
            // Ignore
        } else if (received instanceof Problem) {
            Problem problem = (Problem) received;
            if (member != null) {
                member.handleMessage(problem, this);
            } else {
                logFine("("
                    + (remoteIdentity != null ? remoteIdentity.getMemberInfo().nick : "-")
                    + ") Problem received: " + problem.message);
                if (problem.fatal) {
                    shutdown();
                }
            }
        } else if (received instanceof Message) {
            // true means the encryption handler consumed the message as part of its handshake, so
            // it must not also reach the member.
            boolean encryptionHandshake = false;
            try {
                encryptionHandshake = encryption.handleHandshakeMessage((Message) received);
            } catch (EncryptionException e) {
                logSevere("Problem initalizing encryption, connection closed",
                    e);
                shutdown();
            }
            if (!encryptionHandshake) {
                if (member != null) {
                    member.handleMessage((Message) received, this);
                } else {
                    if (!isConnected()) {
                        shutdown();
                    } else {
                        if (lastReceivedTime == null) {
                            logWarning("Connection closed, message received, before peer identified itself: "
                                + received);
                        }
                        shutdown();
                    }
                }
            }
        } else {
            logWarning("Received unknown message from peer: " + received);
        }
    }
    
    /**
     * Body is action=close&id=N. Any failure is only logged, so shutdown always goes on to release
     * the member.
     */
    private void sendCloseRequest() {
        try {
            HttpURLConnection conn = openPostConnection();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            bw.write("action=close");
            bw.write("&");
            bw.write("id=" + connectionId);
            bw.flush();
            bw.close();
            conn.connect();        
            conn.getInputStream().close(); // Requesting the stream is required to actually perform the request.
            // The response may refresh cookies even on the final request.
            cookieStore.storeCookies(conn);
            conn.disconnect();
        } catch (Exception e) {
            logFiner("Problem shutting down propertly", e);
        }
    }
    
    private long openRelayConnection() throws Exception {
        // The address we are connecting to
        String remoteHost = remoteAddress.getHostString();
        // The unresolved host name is preferred. The literal IP is used only when there is no host
        // string and the address is a real one.
        if (StringUtils.isBlank(remoteHost)
            && remoteAddress.getAddress() != null
            && ! NetworkUtil.isNullIP(remoteAddress.getAddress())) {
            remoteHost = remoteAddress.getAddress().getHostAddress();
        }
  
        HttpURLConnection conn = openPostConnection();
        String postData = "action=open";
        postData += "&";
        postData += "host=" + remoteHost;
        postData += "&";
        postData += "port=" + remoteAddress.getPort();
        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        bw.write(postData);
        bw.flush();
        bw.close();
    
        conn.connect();
        
        try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));) {
            String status = br.readLine();
            if(!status.startsWith(SUCCESS_STATUS)) {
                throw new Exception("Unable to connect to remote host. Result: " + status);
            }
            String idS = br.readLine();
            long id = Long.parseLong(idS);
            logFine("Connection Successful. connectionID: " + id);
            // The relay may set its own cookies here, and every later request replays them.
            cookieStore.storeCookies(conn);
            return id;
        } finally {
            conn.disconnect();    
        }
    }
    
    /**
     * A new HttpURLConnection is built for every exchange. Redirects are not followed, so a
     * redirect response is read as a relay answer. Cookies must be applied here, because request
     * properties cannot be set once the connection is connected.
     */
    private HttpURLConnection openPostConnection() throws IOException {
        URL url = new URL(this.serverUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        cookieStore.applyCookies(conn);
        return conn;
    }
    /**
     * Bytes are signed, so every value from 0x80 up is negative and is caught by the range test
     * along with control characters and space. The listed punctuation would clash with the form
     * syntax, and '#' is also the escape marker itself.
     */
    private boolean isReservedByte(byte b) {
        // Only the printable chars!
        if(b < 33 || b > 126) {
            return true;
        }
        return b == '%'
            || b == '?'
            || b == '@'
            || b == '&' 
            || b == '=' 
            || b == '+'
            || b == ':'
            || b == '#';
    }
    
    /**
     * Unreserved bytes are printable ASCII 33 to 126, so casting them straight to char writes the
     * same character.
     */
    private void writeEncodedBytes(Writer out, byte[] buffer, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            if (isReservedByte(buffer[i])) {
                writeEscapedByte(out, buffer[i]);
            } else {
                out.append((char) buffer[i]);
            }
        }
    }

    
    /**
     * Writes '#' followed by two lowercase hex digits. The mask maps a negative byte into 0 to
     * 255: byte -1 gives "ff" and is written "#ff", while byte 10 gives "a", which is padded to
     * "#0a".
     */
    private void writeEscapedByte(Writer out, byte b) throws IOException {
        out.append('#');
        String hex = Integer.toHexString((b & 0xff));
        if(hex.length() == 1) {
            out.append('0');
        }
        out.append(hex);
    }
    
    /**
     * A null message produces an empty poll with datalength=0 and an empty data field. A queued
     * message that is polled after closed is set is dropped without writing anything.
     */
    private void writeMessage(OutputStream out, Message message) throws IOException, ConnectionException {
        byte[] encryptedData = null;
        int dataLength = 0;
        if (message != null) {
            if (closed) {
                // ABORT
                return;
            }
            encryptedData = encryption.encrypt(message);
            // The datalength form field counts the raw bytes before escaping: a 100-byte
            // ciphertext is announced as 104, and the data field then holds the escaped 4-byte
            // length prefix carrying 100 followed by the escaped 100 bytes.
            dataLength = encryptedData.length + 4; // +4 for the int
        }
        Writer bw = new BufferedWriter(new OutputStreamWriter(out), 1024);
        bw.write("action=readwrite");
        bw.write("&");
        bw.write("id=" + connectionId);
        bw.write("&");
        bw.write("datalength=" + dataLength); // Includes the int which encodes the length
        bw.write("&");
        bw.write("data=");
        if (encryptedData != null && dataLength > 0) {
            // Write len to stream
            writeEncodedBytes(bw, Convert.convert2Bytes(encryptedData.length), 4);
            // Write message to stream
            writeEncodedBytes(bw, encryptedData, encryptedData.length);
            // The upload counter gets the unescaped size, not the number of characters actually
            // sent.
            getController().getTransferManager().getTotalUploadTrafficCounter()
                .bytesTransferred(dataLength);
        }
        if (isFiner()) {
            logFiner("-> Send via HTTP" + (isEncrypted() ? "s" : "") + " (" + dataLength + "): " + (message != null ?  message.toString() : "nothing"));
        }
        bw.flush();
        // Closing the writer also closes the connection's output stream, which completes the
        // request body.
        bw.close();
    }
    
    // Returns true only if a message was received and handled
    private boolean readResponse(InputStream in) throws IOException, ClassNotFoundException, ConnectionException {
        int read = in.read();
        if (read == 0) {
            if (isFiner()) {
                logFiner("Status byte 0 received, breaking connection");
            }
            shutdown();
            return false;
        }
        String encryptedLabel = isEncrypted() ? "s" : "";
        int len = StreamUtils.readInt(in);
        // A zero or negative length means the relay had nothing from the peer for this poll.
        if (len <= 0) {
            logFiner("<- Received via HTTP" + encryptedLabel + " (0): " + "nothing");
            return false;
        } else if (isFiner()) {
            logFiner("<- Read expects " + len + " bytes");
        }
        // shutdown nulls the serializer, so reading must stop once the connection is closed.
        if (closed) {
            // ABORT
            return false;
        }
        byte[] block = serializer.read(in, len);
        Object received = encryption.decrypt(block, len);
        lastReceivedTime = new Date();
        
        getController().getTransferManager().getTotalDownloadTrafficCounter()
                .bytesTransferred(len);
        if (isFiner()) {
            logFiner("<- Received via HTTP" + encryptedLabel +" (" + len + "): " + received);
        }
        try {
            handleReceived(received);
        } catch (RuntimeException e) {
            // A failure while handling one message closes the whole connection, including the
            // member.
            logSevere("While receiving: " + e, e);
            shutdownWithMember();
            return false;
        }
        return true;

    }
    
    /**
     * Runs for the whole connection on an IO provider thread. Every way out, whether a normal
     * close or any exception, ends in shutdown through the finally block.
     */
    private class ReadWriteLoop implements Runnable {

        @Override
        public void run() {
            try {
                boolean first = true;
                while(!closed){                    
                    // first starts true and afterwards holds readResponse's result. After a
                    // delivered message the queue is polled once and the next POST goes out at
                    // once, which drains a busy peer quickly. After an empty response the loop
                    // waits up to 5000 one-millisecond sleeps for outgoing data.
                    long timeout = first ? 0: POLL_TIMEOUT_MS;
                    Message next = null;
                    while((next = sendQueue.poll()) == null && timeout > 0L) {
                        Thread.sleep(1);
                        timeout--;
                    }
                    // Wakes waitForEmptySendQueue callers after every poll, whether or not a
                    // message was taken.
                    synchronized (sendQueue) {
                        sendQueue.notifyAll();
                    }
                    if (closed) {
                        return;
                    }

                    HttpURLConnection conn = openPostConnection();
                    try {
                        // Cookies are stored after the body is written, because by then the
                        // response headers are available. Asking for the input stream then reads
                        // the reply.
                        writeMessage(conn.getOutputStream(), next);
                        cookieStore.storeCookies(conn);
                        if (closed) {
                            // ABORT
                            return;
                        }
                        try (InputStream in = conn.getInputStream()) {
                            first = readResponse(in);
                        }
                    } finally {
                        conn.disconnect();
                    }
                }
            } catch (InterruptedException e) {
                logFiner(e);
                shutdownWithMember();
            } catch (EOFException e) {
                logWarning("Connection EOF from " + remoteAddress);
                logFiner(e);
                shutdownWithMember();
            } catch (SocketTimeoutException e) {
                logWarning("Timeout to " + remoteAddress);
                logFiner(e);
                shutdownWithMember();
            } catch (ClassNotFoundException e) {
                logFiner("ClassNotFoundException", e);
                logWarning("Received unknown packet/class: " + e.getMessage()
                    + " from " + HttpRelayConnection.this);
            } catch (Exception e) {
                logWarning("Connection broken to " + remoteAddress + ". " + e);
                shutdownWithMember();
            } finally {
                shutdown();
            }
        }
    }

    @Override
    public String toString() {
        if (closed) {
            return "HTTP:-disconnected-";
        }
        return "HTTP:"
            + (remoteAddress.getAddress() != null
                ? remoteAddress.getAddress()
                : remoteAddress.getHostString()) + ":" + remoteAddress.getPort();
    }
        
    /**
     * Minimal cookie jar mapping domain to cookie name to a map. Each inner map holds the cookie's
     * own name-to-value pair plus its lowercase attribute names such as path and expires.
     */
    private class CookieStore {
        private final Map<String, Map<String, Map<String, String>>> cookies;
        private static final String SET_COOKIE_HEADER = "Set-Cookie";
        private static final String COOKIE_TOKEN_SEPARATOR = ";";
        private static final String PATH_ATTRIBUTE = "path";
        private static final String EXPIRES_ATTRIBUTE = "expires";
        private static final String  COOKIE_DATE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";
        private static final String COOKIE_PAIR_SEPARATOR = "; ";
        private static final String COOKIE_HEADER = "Cookie";
        private static final char EQUALS_CHAR = '=';
        private static final char DOT_CHAR = '.';
        /**
         * Parses expires values in the fixed pattern above, using the default locale.
         */
        private DateFormat dateFormat;

        public CookieStore() {
            cookies = new HashMap<String, Map<String, Map<String,String>>>();
            dateFormat = new SimpleDateFormat(COOKIE_DATE_PATTERN);
        }

        /**
         * Header index 0 is skipped because for HTTP it is the status line and has no key. Reading
         * stops at the first missing key. A cookie replaces any earlier one with the same name in
         * the same domain. For example, "SID=abc; Path=/r; Secure" stores SID=abc and path=/r;
         * Secure has no '=' and is skipped. Domain attributes are ignored; the request host
         * decides the key. Errors are only logged.
         */
        public void storeCookies(URLConnection conn) {
            try {
                String domain = getCookieDomain(conn.getURL().getHost());
                Map<String, Map<String, String>> domainStore;
                if (cookies.containsKey(domain)) {
                    domainStore = cookies.get(domain);
                } else {
                    domainStore = new HashMap<String, Map<String, String>>();
                    cookies.put(domain, domainStore);
                }
                String headerName;
                for (int i = 1; (headerName = conn.getHeaderFieldKey(i)) != null; i++) {
                    if (headerName.equalsIgnoreCase(SET_COOKIE_HEADER)) {
                        Map<String, String> cookie = new HashMap<String, String>();
                        StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), COOKIE_TOKEN_SEPARATOR);
                        // The first token is the cookie's name and value
                        if (st.hasMoreTokens()) {
                            // Only the attribute tokens are trimmed; the first token is split as
                            // it stands.
                            String token  = st.nextToken();
                            int equalSign = token.indexOf(EQUALS_CHAR);
                            if (equalSign < 0) {
                                continue;
                            }
                            String name = token.substring(0, equalSign);
                            String value = token.substring(equalSign + 1);
                            domainStore.put(name, cookie);
                            cookie.put(name, value);
                        }
                        // The subsequent tokens are cookie attributes
                        while (st.hasMoreTokens()) {
                            String token = st.nextToken().trim();
                            int equalSign = token.indexOf(EQUALS_CHAR);
                            if (equalSign < 0) {
                                continue;
                            }
                            String attributeKey = token.substring(0, equalSign).toLowerCase();
                            String attributeValue = token.substring(equalSign + 1);
                            cookie.put(attributeKey, attributeValue);
                        }
                    }
                }
            } catch (Exception e) {
                logWarning("Unable to get/retrieve cookies from request. " + e, e);
            }
        }
        /**
         * Only cookies whose path matches the request path and which have not expired are sent.
         * Expired cookies are skipped but kept in the store. Any failure, including the
         * IllegalStateException rethrown below, ends in the outer catch and is only logged, so the
         * request still goes out.
         */
        public void applyCookies(URLConnection conn) {
            try {
                URL url = conn.getURL();
                String domain = getCookieDomain(url.getHost());
                String path = url.getPath();
                Map<String, Map<String, String>> domainStore = cookies.get(domain);
                if (domainStore == null) {
                    return;
                }
                StringBuffer cookieStringBuffer = new StringBuffer();
                Iterator<String> cookieNames = domainStore.keySet().iterator();
                while (cookieNames.hasNext()) {
                    String cookieName = cookieNames.next();
                    Map<String, String> cookie = domainStore.get(cookieName);
                    // Check cookie to ensure path matches and cookie is not expired
                    // If all is well, add to cookie string
                    if (isPathMatching(cookie.get(PATH_ATTRIBUTE), path) && isNotExpired(cookie.get(EXPIRES_ATTRIBUTE))) {
                        cookieStringBuffer.append(cookieName);
                        cookieStringBuffer.append(EQUALS_CHAR);
                        cookieStringBuffer.append(cookie.get(cookieName));
                        if (cookieNames.hasNext()) {
                            cookieStringBuffer.append(COOKIE_PAIR_SEPARATOR);
                        }
                    }
                }
                try {
                    conn.setRequestProperty(COOKIE_HEADER, cookieStringBuffer.toString());
                } catch (IllegalStateException ise) {
                    throw new IOException(
                            "Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
                          + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");
                }
            } catch (Exception e) {
                logWarning("Unable to restore/set cookies. " + e);
            }
        }
        /**
         * For example, "relay.example.com" becomes "example.com", while "example.com", which has
         * only one dot, is left unchanged. This lets sibling hosts under the same parent share
         * cookies.
         */
        private String getCookieDomain(String host) {
            // Strips the first label if the host contains more than one dot.
            return host.indexOf(DOT_CHAR) != host.lastIndexOf(DOT_CHAR) ? host.substring(host.indexOf(DOT_CHAR) + 1) : host;
        }
        /**
         * A missing expires means a session cookie, which is always valid. An exact match with the
         * current time still counts as valid. An unparseable date is treated as expired.
         */
        private boolean isNotExpired(String cookieExpires) {
            if (cookieExpires == null) {
                return true;
            }
            Date now = new Date();
            try {
                return (now.compareTo(dateFormat.parse(cookieExpires)) <= 0);
            } catch (java.text.ParseException pe) {
                pe.printStackTrace();
            }
            return false;
        }
        /**
         * A missing path or "/" matches every request. Otherwise the request path must start with
         * the cookie path, so "/relay" matches both "/relay" and "/relay/open".
         */
        private boolean isPathMatching(String cookiePath, String path) {
            if (cookiePath == null) {
                return true;
            }
            if (cookiePath.equals("/")) {
                return true;
            }
            if (path.regionMatches(0, cookiePath, 0, cookiePath.length())) {
                return true;
            }
            return false;
        }
    }
}
