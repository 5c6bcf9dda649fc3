// Stand-in for Minecraft's RegistryByteBuf: VarInts, UTF-8 strings (VarInt byte length first) and booleans.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class class_9129 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int readIndex;

    public class_9129() {
    }

    /**
     * Unlike Minecraft's buffer, this one never reads back what it wrote: reads use only these
     * bytes, and reading from a no-argument instance throws NullPointerException.
     */
    public class_9129(byte[] bytes) {
        readable = bytes;
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }

    public class_9129 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
        return this;
    }

    public class_9129 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        written.writeBytes(bytes);
        return this;
    }

    public class_9129 method_52964(boolean value) {
        written.write(value ? 1 : 0);
        return this;
    }

    private int readByte() {
        if (readIndex >= readable.length) throw new IndexOutOfBoundsException("No bytes left to read");
        return readable[readIndex++] & 0xFF;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public String method_19772() {
        int length = method_10816();
        if (length < 0 || readIndex + length > readable.length) throw new IndexOutOfBoundsException("Bad string length " + length);
        String value = new String(readable, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        return value;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }
}
