package timelog;

/**
 * Writes bytes as printable hexadecimal characters, two a byte, and reads them back.
 */
public final class Codec {
    private static final String DIGITS = "0123456789ABCDEF";

    private Codec() {
    }

    public static byte[] encode(byte[] data) {
        byte[] text = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            text[2 * i] = (byte)DIGITS.charAt((data[i] >> 4) & 0x0F);
            text[2 * i + 1] = (byte)DIGITS.charAt(data[i] & 0x0F);
        }
        return text;
    }

    /**
     * Reads up to the first zero byte; a character that is no hex digit counts as 0.
     */
    public static byte[] decode(byte[] text) {
        int length = 0;
        while (length < text.length && text[length] != 0) {
            length++;
        }
        byte[] data = new byte[length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)((digit(text[2 * i]) << 4) | digit(text[2 * i + 1]));
        }
        return data;
    }

    private static int digit(byte c) {
        int value = DIGITS.indexOf(Character.toUpperCase((char)c));
        return value < 0 ? 0 : value;
    }
}
