package rk.netDevice.sdk.p2;

/**
 * 工具类: the byte helpers of Command.DataUtils, plus the checksum and the little-endian
 * conversions that the frames and the param file use.
 */
class Utils extends Command.DataUtils {
    /**
     * The byte sum of data[0] to data[len - 1], kept to its low 8 bits.
     */
    protected static byte CheckSum(byte[] data, int len) {
        byte sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i];
        }
        return sum;
    }

    protected static short getShort(byte[] b, int offset) {
        return getShortLittle(b, offset);
    }

    protected static int getInt(byte[] bytes) {
        return getIntLittle(bytes, 0);
    }

    protected static float getFloat(byte[] bytes, int offset) {
        return Float.intBitsToFloat(getIntLittle(bytes, offset));
    }

    protected static double getDouble(byte[] bytes, int offset) {
        return getDoubleLittle(bytes, offset);
    }

    protected static byte[] getBytes(short n) {
        return getBytesLittle(n);
    }

    protected static byte[] getBytes(int n) {
        return getBytesLittle(n);
    }

    protected static byte[] getBytes(float f) {
        return getBytesLittle(f);
    }

    protected static byte[] getBytes(double d) {
        return getBytesLittle(Double.doubleToLongBits(d));
    }

    /**
     * Reverses the array in place.
     */
    protected static void reverseChars(char[] chars) {
        for (int i = 0, j = chars.length - 1; i < j; i++, j--) {
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
    }
}
