package de.rendavia.mticket.crypto;

import de.rendavia.mticket.model.credentials.Credentials;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The payload key builder generates key bytes from the credentials, followed
 * by a short list of fixed bytes. Each part is mixed before it is appended.
 * 
 */
public final class PayloadKeyBuilder implements ByteProvider
{
    // placeholder for the fixed key bytes
    private static final byte[] mixKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private List<Byte> bytes = new ArrayList<>();

    public PayloadKeyBuilder(final Credentials credentials)
    {
        if (credentials != null)
        {
            // The order matters: the key base, the key index, id, secret and then the fixed bytes.
            // Changing it changes the key. getBytes() uses the platform default charset.
            appendMixed(credentials.getKeyBase().getBytes());
            // The key index is added without mixing, and only its low 8 bits are kept.
            bytes.add((byte) credentials.getKeyIndex());

            appendMixed(credentials.getId().getBytes());
            appendMixed(credentials.getSecret().getBytes());
        }
        // This is always appended, so with null credentials the key is just the mixed fixed bytes.
        appendMixed(mixKey);
    }

    /**
     * @see de.rendavia.mticket.crypto.ByteProvider#toBytes()
     */
    @Override
    public byte[] toBytes()
    {
        byte[] bytes = new byte[this.bytes.size()];

        int i = 0;
        Iterator<Byte> iterator = this.bytes.iterator();
        while (iterator.hasNext())
        {
            bytes[i++] = iterator.next().byteValue();
        }

        return bytes;
    }

    /**
     * Appends each byte xor-ed with its mirrored byte from the end of the data.
     */
    private void appendMixed(final byte[] data)
    {
        // Each byte is XOR-ed with its mirror at index length - 1 - i, so the output is symmetric.
        // For example, {1, 2, 3} gives {2, 0, 2}, and the middle byte of an odd length is always
        // 0. Empty data appends nothing.
        int xIndex = data.length - 1;
        int yIndex = 0;

        while (yIndex < data.length)
        {
            byte xForY = (byte) ((data[yIndex] ^ data[xIndex]) & 0xFF);
            bytes.add(xForY);
            yIndex++;
            xIndex--;
        }
    }
}
