package de.prinonor.powerfolder.pro.relay;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionQuality;

import java.net.InetSocketAddress;
import java.util.Date;

/**
 * A connection to another node.
 */
public interface RelayConnectionHandler {

    EncryptionHandler getEncryptionHandler();

    boolean isEncrypted();

    boolean canMeasureTimeDifference();

    long getTimeDeltaMS();

    /** @return the identity of the other side */
    Identity getIdentity();

    Member getMember();

    String getMyMagicId();

    Identity getMyIdentity();

    InetSocketAddress getRemoteAddress();

    int getRemoteListenerPort();

    String getRemoteMagicId();

    boolean acceptHandshake();

    boolean isConnected();

    boolean isOnLAN();

    void setOnLAN(boolean onLAN);

    /** @return when the last message came in, null before */
    Date getLastKeepaliveMessageTime();

    ConnectionQuality getConnectionQuality();

    /**
     * Opens the connection and exchanges the identities.
     */
    void init() throws ConnectionException;

    void shutdown();

    void shutdownWithMember();

    void sendMessage(Message message);

    void sendMessagesAsynchron(Message... messages);

    boolean waitForEmptySendQueue();

    /**
     * Accepts the identity of the other side for the node and waits for its reply.
     *
     * @return true when the other side accepted ours
     */
    boolean acceptIdentity(Member node);
}
