package de.prinonor.powerfolder.util;

import java.nio.ByteBuffer;

public final class Convert {

    private Convert() {
    }

    /**
     * @return the 4 bytes of the int, big-endian. StreamUtils.readInt reads them back.
     */
    public static byte[] convert2Bytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
