package de.prinonor.powerfolder.pro.crypto;

import java.security.KeyPair;

/**
 * Provides the X25519 key pair of this node for the encryption handshake.
 */
public interface KeyProvider {
    KeyPair getKeyPair();
}
