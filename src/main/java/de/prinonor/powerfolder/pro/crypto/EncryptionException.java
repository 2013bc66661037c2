/*
 * A ConnectionException that carries a cause; the parent takes only a message, so the cause is
 * attached by initCause.
 */
package de.prinonor.powerfolder.pro.crypto;

import de.prinonor.powerfolder.net.ConnectionException;

public class EncryptionException extends ConnectionException {
    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
