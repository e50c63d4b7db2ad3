/*
 * Packs four raw sensor bytes into one 32-bit value, read as a signed int, an unsigned long or
 * IEEE 754 float bits. Each of the three converters first decodes the temperature bytes as
 * sign-magnitude through toTem. It then narrows the result to a short and splits it big-endian
 * with shortToByteArray. The humidity bytes fill the high 16 bits and those two temperature bytes
 * the low 16. All methods are static and keep no state.
 */
package rk.netDevice.sdk.p2;

/**
 * 数据转化类
 *
 */
class DataConverter {

    /**
     * 转二进制字符串
     */
    private static String toBinaryString(byte b) {
        // Adding 0x100 forces a ninth bit, so substring(1) leaves exactly eight zero-padded
        // digits; for example 5 becomes 0x105, then "100000101", then "00000101".
        return Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
    }

    private static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];
        for (int i = 0; i < targets.length; i++) {
            int offset = (targets.length - 1 - i) * 8;
            targets[i] = (byte) ((s >>> offset) & 0xff);
        }

        return targets;
    }

    private static int toTem(byte temL, byte temH) {
        // Bit 7 of the high byte is the sign and the remaining 15 bits the magnitude, and the
        // padding keeps the low byte at two hex digits. The result is therefore (temH & 0x7F) *
        // 256 + (temL & 0xFF): high 0x81 with low 0x2C gives -300.
        byte sign = (byte) (temH & 0x80);
        int result = 0;
        if (sign == 0) {
            String temp = Integer.toHexString(temH & 0x7F)
                    + ((("" + Integer.toHexString(temL)).length() <= 1) ? "0"
                    : "") + Integer.toHexString(temL & 0xFF);
            result = Integer.parseInt(temp, 16);
        } else if (sign == -128) {
            String temp = Integer.toHexString(temH & 0x7F)
                    + ((("" + Integer.toHexString(temL)).length() <= 1) ? "0"
                    : "") + Integer.toHexString(temL & 0xFF);
            result = -Integer.parseInt(temp, 16);
        }
        return result;
    }

    private static int toHum(byte humL, byte humH) {
        int res = (humH & 0xFF) << 8 | (humL & 0xFF);
        return res;
    }

    protected static int to32S(byte temL, byte temH, byte humL, byte humH) {
        int tem = toTem(temL, temH);
        byte[] sb = shortToByteArray((short) tem);

        // Because toTem returns two's complement, a negative reading changes the low half: low
        // 0x01 with high 0x80 gives -1, stored as 0xFFFF rather than 0x8001.
        int res = (humH & 0xFF) << 24;
        res += (humL & 0xFF) << 16;
        res += (sb[0] & 0xFF) << 8;
        res += (sb[1] & 0xFF);

        return res;
    }

    protected static long to32U(byte temL, byte temH, byte humL, byte humH) {
        int tem = toTem(temL, temH);
        byte[] sb = shortToByteArray((short) tem);
        String strTem = toBinaryString(sb[0]) + toBinaryString(sb[1]);

        String str = toBinaryString(humH) + toBinaryString(humL) + strTem;
        return Long.parseLong(str, 2);
    }

    protected static float toFloat(byte temL, byte temH, byte humL, byte humH) {

        int tem = toTem(temL, temH);
        byte[] sb = shortToByteArray((short) tem);
        int res = (humH & 0xFF) << 24;
        res += (humL & 0xFF) << 16;
        res += (sb[0] & 0xFF) << 8;
        res += (sb[1] & 0xFF);

        return Float.intBitsToFloat(res);
    }
}
