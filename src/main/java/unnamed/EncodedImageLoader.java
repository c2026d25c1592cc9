package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource into memory and rebuilds image bytes from it by prepending a fixed 16-byte
 * header and shifting every eighth byte.
 */
public final class EncodedImageLoader {
    public byte[] data;
    public int length, position;
    private static final byte[] pngHeader = new byte[] {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A,
            0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44,
            0x52 };

    public EncodedImageLoader() {
        position = 0;
        length = 0;
    }

    /**
     * File reader constructor.
     * Prepends '/' to resPath if absent, reads the resource into a byte array
     * with a ByteArrayOutputStream, then closes both streams.
     * On failure, logs the error via KeyInput.log.
     */
    public EncodedImageLoader(String resPath) {
        String path = null;
        try {
            if (!resPath.startsWith("/")) {
                path = new StringBuffer().append("/").append(resPath).toString();
            } else {
                path = resPath;
            }
            InputStream is = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            byte[] buf = new byte[256];
            // length serves as the read count while looping and is reset to the data size
            // afterwards.
            while ((length = is.read(buf)) != -1) {
                bos.write(buf, 0, length);
            }
            data = bos.toByteArray();
            is.close();
            bos.close();
            length = data.length;
            position = 0;
        } catch (Exception e) {
            // A missing resource or a read error only writes a log entry, and data stays null.
            KeyInput.getInstance().log(new StringBuffer().append("读取文件：").append(path).append("出错").toString());
        }
    }

    public final void clear() {
        data = null;
        length = 0;
        position = 0;
    }

    public final byte readByte() {
        return data[position++];
    }

    /**
     * Read the next 2 bytes as a short, big-endian (high byte first).
     * Equivalent to DataInputStream.readShort().
     */
    public final short readShort() {
        // For example, bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2.
        int hi = ((data[position++] & 0xFF) << 8);
        int lo = (data[position++] & 0xFF);
        return (short) (hi + lo);
    }

    /**
     * Reaching or passing the end wraps the position back to 0 rather than stopping there.
     */
    public final void skip(int n) {
        position += n;
        if (position >= length)
            position = 0;
    }

    /**
     * Works on data in place, so a second toImage on the same loader shifts the bytes again and
     * adds another header.
     */
    private byte[] unscramble() {
        length = data.length;
        position = 0;
        // Increment every 8th byte (index 7, 15, 23, ...) by 5 (mod 256).
        // This restores the scrambled image data.
        for (int i = 7; i < length; i += 8) {
            // Byte addition wraps: 0x7D + 5 becomes 0x82, which is -126.
            data[i] += 5;
        }

        length = 16 + data.length;
        byte[] buf = new byte[length];
        // Copy file payload after the 16-byte header.
        for (int i = 16; i < length; i++) {
            // position was reset to 0, so payload byte k lands at buf[16 + k].
            buf[i] = readByte();
        }
        // Fill first 16 bytes with the PNG signature and the IHDR chunk start.
        for (int i = 0; i < 16; i++) {
            buf[i] = pngHeader[i];
        }
        data = null;
        data = buf;
        return data;
    }

    public final Image toImage() {
        unscramble();
        return Image.createImage(data, 0, length);
    }

}
