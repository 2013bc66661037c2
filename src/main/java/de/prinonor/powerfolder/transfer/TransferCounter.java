/*
 * Keeps a running byte total that any thread can add to without locking.
 */
package de.prinonor.powerfolder.transfer;

import java.util.concurrent.atomic.AtomicLong;

public class TransferCounter {
    private final AtomicLong bytes = new AtomicLong();

    public void bytesTransferred(long count) {
        bytes.addAndGet(count);
    }
}
