package timelog;

/**
 * Big-endian conversions between numbers and bytes, and the shift register behind the serial
 * and the key check.
 */
public final class Bytes {

    private Bytes() {
    }

    public static byte[] toBytesInt(int value) {
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            bytes[i] = (byte)value;
            value >>>= 8;
        }
        return bytes;
    }

    public static byte[] toBytesLong(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte)value;
            value >>>= 8;
        }
        return bytes;
    }

    /**
     * Reads the first four bytes, or all of a shorter array.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4 && i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static long bytesToLong(byte[] bytes) {
        return bytesToLongAt(bytes, 0);
    }

    public static int bytesToIntAt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public static long bytesToLongAt(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Clocks a 16-bit linear-feedback shift register (taps 16, 14, 13, 11) the given number of
     * steps from state and returns the new state.
     */
    public static int shiftRegister(int steps, int state) {
        state &= 0xFFFF;
        for (int i = 0; i < steps; i++) {
            int bit = (state ^ (state >>> 2) ^ (state >>> 3) ^ (state >>> 5)) & 1;
            state = (state >>> 1) | (bit << 15);
        }
        return state;
    }
}
