/*
 * Plugin that makes an X25519 key pair when started and hands it out as a KeyProvider, for
 * connections to agree on their encryption.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.crypto.KeyProvider;
import de.prinonor.powerfolder.util.Translation;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Provides the key pair with which connections agree on their encryption.
 */
public class EncryptionPlugin extends AbstractPFPlugin implements KeyProvider {
    private KeyPair keyPair;

    public EncryptionPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("encryption.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("encryption.description");
    }

    @Override
    public void start() {
        try {
            // If the algorithm is unavailable the error is logged and keyPair stays null;
            // getKeyPair also returns null before start runs.
            keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            logSevere("Unable to make the key pair: " + e, e);
        }
    }

    @Override
    public KeyPair getKeyPair() {
        return keyPair;
    }
}
