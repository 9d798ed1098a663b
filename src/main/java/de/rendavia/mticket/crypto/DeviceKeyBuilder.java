package de.rendavia.mticket.crypto;

import android.content.Context;

import de.rendavia.mticket.helpers.DeviceIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The device key builder generates key bytes from the base url, the
 * device-id and a fixed set of key values. The result interleaves the mixed
 * bytes from the front and from the back.
 * 
 */
public final class DeviceKeyBuilder implements ByteProvider
{
    // placeholder for the fixed key bytes
    private static final byte[] mixKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private Context context;
    private List<Byte> bytes = new ArrayList<>();

    public DeviceKeyBuilder(final Context context, final String baseUrl)
    {
        this.context = context;
        // The order of the parts (base URL, device id, fixed bytes) decides the key. baseUrl must
        // not be null.
        appendMixed(baseUrl.getBytes());
        appendMixed(DeviceIdentifier.getDeviceId(this.context).getBytes());
        appendMixed(mixKey);
    }

    /**
     * @see de.rendavia.mticket.crypto.ByteProvider#toBytes()
     */
    @Override
    public byte[] toBytes()
    {
        // The output is twice the collected length. It alternates one byte from the front with one
        // from the back, so {a, b, c} gives a, c, b, b, c, a. An empty list gives an empty array.
        byte[] bytes = new byte[this.bytes.size() * 2];

        int i = 0;
        int j = this.bytes.size() - 1;
        int k = 0;
        // After n pairs, i has reached n and j has reached -1, so neither index goes past the
        // list.
        while (k < bytes.length)
        {
            bytes[k++] = this.bytes.get(i++).byteValue();
            bytes[k++] = this.bytes.get(j--).byteValue();
        }

        return bytes;
    }

    /**
     * Appends each byte xor-ed with its mirrored byte from the end of the data.
     */
    private void appendMixed(final byte[] data)
    {
        // Each byte is XOR-ed with its mirror at index length - 1 - i, for example {1, 2, 3}
        // becomes {2, 0, 2}.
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
