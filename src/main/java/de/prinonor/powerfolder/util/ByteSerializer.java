/*
 * Converts Serializable objects to and from byte arrays with Java object serialization, and reads
 * fixed-length blocks from streams. deserialize reads one object from the slice of the array that
 * starts at offset.
 */
package de.prinonor.powerfolder.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns messages into bytes and back, and reads whole blocks from streams.
 */
public class ByteSerializer {

    /**
     * Reads exactly len bytes.
     *
     * @throws EOFException if the stream ends before
     */
    public byte[] read(InputStream in, int len) throws IOException {
        byte[] block = in.readNBytes(len);
        // readNBytes returns a short array only when the stream ends first: with 3 bytes left and
        // len 8, it returns 3 bytes and this exception is thrown.
        if (block.length < len) {
            throw new EOFException("Expected " + len + " bytes, got " + block.length);
        }
        return block;
    }

    public byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream before toByteArray flushes its buffered bytes into the array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    public Object deserialize(byte[] data, int offset, int len)
        throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream(data, offset, len)))
        {
            return in.readObject();
        }
    }
}
