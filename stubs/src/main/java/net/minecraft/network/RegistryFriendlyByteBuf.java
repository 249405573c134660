// Stand-in for Minecraft's packet buffer, which can't be had here: bytes with var-int prefixed
// UTF-8 strings, as on the wire.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private static final int MAX_STRING_BYTES = 32767 * 3;

    /**
     * Writes go to this stream and reads come from the array given at construction, so a buffer
     * never reads back what it wrote, unlike the game's single Netty buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final byte[] in;
    private int readIndex;

    public RegistryFriendlyByteBuf() {
        this.in = new byte[0];
    }

    public RegistryFriendlyByteBuf(byte[] data) {
        this.in = data;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public void writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("String too big (" + bytes.length + " bytes)");
        }
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
    }

    public String readUtf() {
        int length = readVarInt();
        if (length < 0 || length > MAX_STRING_BYTES || length > in.length - readIndex) {
            throw new IllegalArgumentException("Bad string length " + length);
        }
        String value = new String(in, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        return value;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (readIndex >= in.length) throw new IllegalArgumentException("Buffer ended in a var-int");
            byte b = in[readIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("Var-int too big");
    }
}
