package de.prinonor.powerfolder.pro.relay;

import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.pro.crypto.EncryptionException;
import de.prinonor.powerfolder.pro.crypto.KeyProvider;
import de.prinonor.powerfolder.util.ByteSerializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the messages of a connection. Both sides send their X25519 public key
 * (startHandshake); on the other side's key each derives the same AES-GCM key. Every block
 * starts with a byte that says whether the rest is plain or encrypted; handshake messages are
 * always plain.
 */
public class EncryptionHandler {
    private static final byte PLAIN = 0;
    private static final byte ENCRYPTED = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final KeyProvider provider;
    private final RelayConnectionHandler connection;
    private final ByteSerializer serializer;
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch keyAgreed = new CountDownLatch(1);
    private volatile SecretKey key;

    /**
     * @param provider
     *            the key pair of this node; without one the connection stays plain
     */
    public EncryptionHandler(KeyProvider provider, RelayConnectionHandler connection,
        ByteSerializer serializer)
    {
        this.provider = provider;
        this.connection = connection;
        this.serializer = serializer;
    }

    /**
     * Sends this side's public key.
     */
    public void startHandshake() {
        if (provider != null) {
            connection.sendMessagesAsynchron(new PublicKeyMessage(provider.getKeyPair()
                .getPublic().getEncoded()));
        }
    }

    /**
     * @return true if the message was the other side's public key; the key is then agreed.
     */
    public boolean handleHandshakeMessage(Message message) throws EncryptionException {
        if (!(message instanceof PublicKeyMessage)) {
            return false;
        }
        if (provider == null) {
            throw new EncryptionException("Peer wants encryption, but no key pair here", null);
        }
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(provider.getKeyPair().getPrivate());
            agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(
                new X509EncodedKeySpec(((PublicKeyMessage) message).publicKey)), true);
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(
                agreement.generateSecret()), "AES");
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException("Unable to agree on a key: " + e, e);
        }
        keyAgreed.countDown();
        return true;
    }

    /**
     * Waits up to 20 seconds for the key.
     *
     * @return true when the key is agreed, or at once without a key pair.
     */
    public boolean acceptHandshake() {
        if (provider == null) {
            return true;
        }
        try {
            keyAgreed.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return isEncrypted();
    }

    public boolean isEncrypted() {
        return key != null;
    }

    public byte[] encrypt(Message message) throws IOException, EncryptionException {
        byte[] plain = serializer.serialize(message);
        SecretKey currentKey = key;
        if (currentKey == null || message instanceof PublicKeyMessage) {
            return ByteBuffer.allocate(1 + plain.length).put(PLAIN).put(plain).array();
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, currentKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain);
            return ByteBuffer.allocate(1 + IV_LENGTH + encrypted.length).put(ENCRYPTED).put(iv)
                .put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to encrypt " + message + ": " + e, e);
        }
    }

    /**
     * @return the message in the first len bytes of the block.
     */
    public Object decrypt(byte[] block, int len)
        throws IOException, ClassNotFoundException, EncryptionException
    {
        if (block[0] == PLAIN) {
            return serializer.deserialize(block, 1, len - 1);
        }
        SecretKey currentKey = key;
        if (currentKey == null) {
            throw new EncryptionException("Encrypted message before the key was agreed", null);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, currentKey,
                new GCMParameterSpec(TAG_BITS, block, 1, IV_LENGTH));
            byte[] plain = cipher.doFinal(block, 1 + IV_LENGTH, len - 1 - IV_LENGTH);
            return serializer.deserialize(plain, 0, plain.length);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to decrypt: " + e, e);
        }
    }

    /**
     * Drops the key and releases a waiting acceptHandshake.
     */
    public void shutdown() {
        key = null;
        keyAgreed.countDown();
    }

    private static final class PublicKeyMessage extends Message {
        private static final long serialVersionUID = 1L;

        private final byte[] publicKey;

        private PublicKeyMessage(byte[] publicKey) {
            this.publicKey = publicKey;
        }
    }
}
