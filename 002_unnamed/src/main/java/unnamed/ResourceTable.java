/*
 * Loads a whole classpath resource into a byte array and reads count-prefixed arrays of 16-bit
 * values from it through ByteUtil.readShort.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// bytes of a resource file, read as tables of shorts
public final class ResourceTable {
    public byte[] data;

    private ResourceTable(byte[] data) {
        this.data = data;
    }

    public static ResourceTable load(String resourcePath) {
        // Returns null when the resource is absent or reading fails.
        InputStream inputStream = (new Object()).getClass().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            return null;
        } else {
            byte[] bytes = readAll(inputStream);
            return bytes == null ? null : new ResourceTable(bytes);
        }
    }

    /**
     * Copies the stream one byte at a time until end of stream; any exception yields null rather
     * than partial data.
     */
    private static byte[] readAll(InputStream inputStream) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            int byteValue;
            while ((byteValue = inputStream.read()) != -1) {
                byteStream.write((byte) byteValue);
            }

            return byteStream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // read an array of shorts starting with a 2-byte count.
    public final short[] readShortArray(int index) {
        int count;
        // The count is narrowed to a short, so stored counts above 32767 turn negative and give
        // null. Example: at index 4 a count of 3 needs data of at least 4 + 3*2 + 2 = 12 bytes,
        // with values read at 6, 8 and 10.
        if ((count = (short) ByteUtil.readShort(this.data, index)) < 0) {
            return null;
        } else if (index + count * 2 + 2 > this.data.length) {
            return null;
        } else {
            short[] values = new short[count];

            for (int i = 0; i < count; ++i) {
                index += 2;
                values[i] = (short) ByteUtil.readShort(this.data, index);
            }

            return values;
        }
    }
}
