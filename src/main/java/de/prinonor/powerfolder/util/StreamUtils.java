package de.prinonor.powerfolder.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads 4 bytes, big-endian, as written by Convert.convert2Bytes.
     *
     * @throws java.io.EOFException if the stream ends before
     */
    public static int readInt(InputStream in) throws IOException {
        return new DataInputStream(in).readInt();
    }
}
