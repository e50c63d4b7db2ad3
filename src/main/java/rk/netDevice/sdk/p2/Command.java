/*
 * Builds the byte frames sent to p2 devices: acknowledgements chosen by the received data's
 * runtime class, relay control, clock setting, stored-data and parameter calls, parameter writes,
 * pass-through commands and the reply built by qw_ack. Every frame starts with the same eight
 * fixed bytes and ends with four address bytes from Utils.getBytesAddress, a checksum from
 * Utils.CheckSum and the end byte 0x16. The address and checksum are written last into slots
 * reserved in the array, so the checksum is computed with the address already in place. Relay,
 * time, parameter-id, pass-through and count bytes are each raised by 0x33 before being stored.
 * The nested DataUtils class converts between numbers, byte arrays and hex strings in both byte
 * orders.
 */
package rk.netDevice.sdk.p2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * p2指令
 */
class Command {
    /**
     * 获取ACK
     * @param data p2数据实体
     * @return ACK 字节数组，未知类型返回 null
     */
    protected static byte[] getAck(IData data){
        int deviceId = data.getDeviceId();
        // The case is picked by the exact fully qualified class name, so a subclass of one of
        // these types, or a class moved to another package, falls through to default and gets
        // null.
        switch (data.getClass().getName()) {
            case "rk.netDevice.sdk.p2.RealTimeData":
                // The four plain acks share one 18-byte layout and differ only in byte 10; indices
                // 12 to 15 receive the device address and index 16 the checksum, leaving 0x16 at
                // index 17.
                byte[] res = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68,
                        0x20, 0x06, 0x36, 0x1d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
                byte[] address = Utils.getBytesAddress(deviceId);
                System.arraycopy(address, 0, res, 12, 4);
                res[16] = Utils.CheckSum(res, 16);
                return res;
            case "rk.netDevice.sdk.p2.LoginData":
                byte[] res2 = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20,
                        0x06, 0x33, 0x1d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
                byte[] address2 = Utils.getBytesAddress(deviceId);
                System.arraycopy(address2, 0, res2, 12, 4);
                res2[16] = Utils.CheckSum(res2, 16);
                return res2;
            case "rk.netDevice.sdk.p2.StoreData":
                byte[] res3 = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20,0x06, 0x3c, 0x1d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
                byte[] address3 = Utils.getBytesAddress(deviceId);
                System.arraycopy(address3, 0, res3, 12, 4);
                res3[16] = Utils.CheckSum(res3, 16);
                return res3;
            case "rk.netDevice.sdk.p2.HeartbeatData":
                byte[] res4 = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68,0x20, 0x06, 0x35, 0x1d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
                byte[] address4 = Utils.getBytesAddress(deviceId);
                System.arraycopy(address4, 0, res4, 12, 4);
                res4[16] = Utils.CheckSum(res4, 16);
                return res4;
            // 流水响应
            case "rk.netDevice.sdk.p2.QW":
                // This reply has its own variable-length builder, so it is delegated rather than
                // built inline.
                return qw_ack(deviceId);
            default:
                // Callers must handle null here, which means no acknowledgement is built for that
                // data class.
                return null;
        }
    }

    /**
     * 组织遥控命令数据
     * @param deviceId 设备地址
     * @param relayId 继电器编号
     * @param opt 操作方式
     * @param optTime 操作时间
     * @return 长度为21的遥控命令byte数组
     * @throws Exception 继电器编号错误
     */
    protected static byte[] getTelecontrolData(int deviceId, int relayId, int opt, int optTime) throws Exception {
        // Only relay numbers 0 to 15 pass; opt and optTime are not range-checked, and because each
        // is raised by 0x33 and cast to byte, an optTime of 205 becomes 256 and wraps to 0x00.
        if (relayId > 15 || relayId < 0)
            throw new Exception("继电器编号错误");
        byte[] data = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20, 0x09, 0x34, 0x1E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
        byte[] address = Utils.getBytesAddress(deviceId);
        // In this 21-byte frame the address goes after the three control bytes, at indices 15 to
        // 18, with the checksum at 19 and 0x16 at 20.
        System.arraycopy(address, 0, data, 15, 4);
        // Each control byte is the value plus 0x33, e.g. relayId 3 gives 0x36 and relayId 15 gives
        // 0x42.
        data[12] = (byte) (relayId + 0x33);
        data[13] = (byte) (opt + 0x33);
        data[14] = (byte) (optTime + 0x33);
        data[19] = Utils.CheckSum(data, 19);
        return data;
    }

    /**
     * 对时
     * @param deviceId 设备地址
     * @return 共计24byte数据
     */
    protected  static byte[] getTimmingData(int deviceId) {
        // The clock is read once from Calendar.getInstance, so all six fields come from the same
        // instant in the JVM's default time zone.
        byte[] data = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20, 0x0C, 0x3E, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };

        // The year is sent as years since 2000 plus 0x33. Calendar.MONTH is zero-based, so 1 is
        // added and January is sent as 0x34.
        Calendar now = Calendar.getInstance();
        // 年
        data[12] = (byte) (now.get(Calendar.YEAR) - 2000 + 0x33);
        // 月
        data[13] = (byte) (now.get(Calendar.MONTH) + 0x01 + 0x33);
        // 日
        data[14] = (byte) (now.get(Calendar.DATE) + 0x33);
        // 时
        data[15] = (byte) (now.get(Calendar.HOUR_OF_DAY) + 0x33);
        // 分
        data[16] = (byte) (now.get(Calendar.MINUTE) + 0x33);
        // 秒
        data[17] = (byte) (now.get(Calendar.SECOND) + 0x33);
        // address 4
        byte[] address = Utils.getBytesAddress(deviceId);
        // The six time bytes fill indices 12 to 17, so the address moves to 18 to 21 and the
        // checksum to 22; a minute of 59, for example, is sent as 59 + 0x33 = 0x6E.
        System.arraycopy(address, 0, data, 18, 4);
        data[22] = Utils.CheckSum(data, 22);
        return data;
    }

    /**
     * 获取单片机存储器储存数据信息命令
     * @param deviceId 设备地址
     * @return 长度为18的byte数组
     */
    protected static byte[] getCallStoreData(int deviceId) {
        // Same 18-byte shape as the acknowledgements, differing only in bytes 10 and 11; address
        // at 12 to 15, checksum at 16.
        byte[] data = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20,
                0x06, 0x3D, 0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
        byte[] address = Utils.getBytesAddress(deviceId);
        System.arraycopy(address, 0, data, 12, 4);
        data[16] = Utils.CheckSum(data, 16);
        return data;
    }

    /**
     * 召唤参数列表
     * @param deviceId 设备地址
     * @return 0x68 88 88 88 88 88 88 68 20 06 33 b3 00 00 00 00 00 16
     */
    protected static byte[] CallParamList(int deviceId) {
        // Differs from getCallStoreData only in bytes 10 and 11; the zeros at 12 to 16 are
        // replaced by the address and checksum below.
        byte[] data = { 0x68, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x68, 0x20,
                0x06, 0x33, (byte) 0xb3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16 };
        byte[] address = Utils.getBytesAddress(deviceId);
        System.arraycopy(address, 0, data, 12, 4);
        data[16] = Utils.CheckSum(data, 16);
        return data;
    }

    /**
     * 获取参数命令
     * @param deviceId 设备地址
     * @param dictIds 参数字典集合
     * @return byte数组
     */
    protected static byte[] CallParam(int deviceId, List<Short> dictIds) {
        // The count is raised by 0x33 and truncated to a byte, so more than 204 ids wraps around;
        // it replaces the 0x00 placeholder at index 12 once the array is built.
        byte dictCount = (byte) (dictIds.size() + 0x33);
        List<Byte> byteList = new ArrayList<Byte>();
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x20);
        byteList.add((byte) 0x06);
        byteList.add((byte) 0x34);
        byteList.add((byte) 0xB3);
        byteList.add((byte) 0x00);
        // Each id adds two bytes, both raised by 0x33, in the order Utils.getBytes returns them.
        for (short dictId : dictIds) {
            byte[] byteDictId = Utils.getBytes(dictId);
            byteList.add((byte) (byteDictId[0] + 0x33));
            byteList.add((byte) (byteDictId[1] + 0x33));
        }
        // 地址占位
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        // 校验占位
        byteList.add((byte) 0x00);
        // 结束符
        byteList.add((byte) 0x16);
        // The list becomes an array only after all parts are added, because the address, length
        // and checksum positions depend on how many ids were appended.
        byte[] data = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            data[i] = byteList.get(i);
        }

        byte[] address = Utils.getBytesAddress(deviceId);
        // The address always starts six bytes before the end, leaving the checksum slot and 0x16
        // after it.
        System.arraycopy(address, 0, data, data.length - 6, 4);

        // Byte 9 holds the total length minus 12; with two ids the frame is 13 + 4 + 6 = 23 bytes,
        // so byte 9 is 11, the address sits at 17 to 20, the checksum at 21, and byte 12 is 2 +
        // 0x33 = 0x35.
        data[9] = (byte) (data.length - 12);
        data[12] = dictCount;
        data[data.length - 2] = Utils.CheckSum(data, data.length - 2);

        return data;
    }

    /**
     * 参数写入
     * @param deviceId 设备地址
     * @param paramList 要写入参数的集合   ParamItem 参数字典和参数值
     * @return byte数组
     */
    protected static byte[] WriteParam(int deviceId, List<ParamItem> paramList) {
        // The count starts at 0x33 and is incremented only for items whose encoded bytes are
        // non-null, so items ParamManager returns null for are left out of both payload and count.
        byte dictCount = 0x33;
        List<Byte> byteList = new ArrayList<Byte>();
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x20);
        byteList.add((byte) 0x06);
        byteList.add((byte) 0x35);
        byteList.add((byte) 0xB3);
        byteList.add((byte) 0x33);
        for (ParamItem item : paramList) {
            byte[] btsDict = ParamManager.getInstance().GetBytes(item);

            if (btsDict != null) {
                // The encoded bytes are appended exactly as returned, with no 0x33 added here,
                // unlike the ids in CallParam.
                for (byte b : btsDict) {
                    byteList.add(b);
                }
                dictCount++;
            }
        }
        // 地址占位
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        // 校验占位
        byteList.add((byte) 0x00);
        // 结束符
        byteList.add((byte) 0x16);
        byte[] data = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            data[i] = byteList.get(i);
        }

        byte[] address = Utils.getBytesAddress(deviceId);
        System.arraycopy(address, 0, data, data.length - 6, 4);

        // Length and count follow the same rule as CallParam; two items of 5 encoded bytes each
        // give 13 + 10 + 6 = 29 bytes, byte 9 = 17 and byte 12 = 0x35.
        data[9] = (byte) (data.length - 12);
        data[12] = dictCount;
        data[data.length - 2] = Utils.CheckSum(data, data.length - 2);

        return data;
    }

    /**
     * 命令透传
     * @param deviceId 设备地址
     * @param hexStr 命令数据
     * @return 透传字节数组
     */
    protected static byte[] Trans(int deviceId, String hexStr) {
        List<Byte> byteList = new ArrayList<Byte>();
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x20);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x36);
        byteList.add((byte) 0xB3);
        byteList.add((byte) 0x00);

        // Spaces are stripped first so spaced hex such as "01 02" is accepted; each decoded byte
        // is then raised by 0x33.
        byte[] transData = Utils.getBytes(hexStr.replace(" ", ""));

        for (int i = 0; i < transData.length; i++) {
            byteList.add((byte) (transData[i] + 0x33));
        }

        // 地址占位
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        // 校验占位
        byteList.add((byte) 0x00);
        // 结束符
        byteList.add((byte) 0x16);
        byte[] data = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            data[i] = byteList.get(i);
        }

        byte[] address = Utils.getBytesAddress(deviceId);
        System.arraycopy(address, 0, data, data.length - 6, 4);

        data[9] = (byte) (data.length - 12);
        // Byte 12 holds the payload length plus 0x33; for "01 02" the payload is 0x34 0x35, the
        // frame is 21 bytes long, byte 9 is 9 and byte 12 is 0x35.
        data[12] = (byte) (transData.length + 0x33);
        data[data.length - 2] = Utils.CheckSum(data, data.length - 2);

        return data;
    }

    /**
     * 获取 p2流水响应
     * @param deviceId 设备地址
     * @return byte 数组
     */
    protected static byte[] qw_ack(int deviceId) {
        List<Byte> byteList = new ArrayList<Byte>();
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x88);
        byteList.add((byte) 0x68);
        byteList.add((byte) 0x20);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x3F);
        byteList.add((byte) 0x1D);
        byteList.add((byte) 0x33);
        // Index 12 and the 44 bytes after it are all 0x33, giving 13 + 44 + 6 = 63 bytes; unlike
        // the other builders, byte 12 is not overwritten later.
        for (int i = 0; i < 44; i++) {
            byteList.add((byte) 0x33);
        }

        // 地址占位
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        byteList.add((byte) 0x00);
        // 校验占位
        byteList.add((byte) 0x00);
        // 结束符
        byteList.add((byte) 0x16);

        byte[] data = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            data[i] = byteList.get(i);
        }

        byte[] address = Utils.getBytesAddress(deviceId);
        System.arraycopy(address, 0, data, data.length - 6, 4);

        // Byte 9 becomes 63 - 12 = 51, which is 0x33; the address lands at 57 to 60 and the
        // checksum at 61.
        data[9] = (byte) (data.length - 12);
        data[data.length - 2] = Utils.CheckSum(data, data.length - 2);

        return data;
    }

    /**
     * 工具类
     */
    static class DataUtils{
        /**
         * Writes the most significant byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
         */
        protected static  byte[] getBytesBig( int n) {
            byte[] b = new byte[4];
            b[3] = (byte) (n & 0xff);
            b[2] = (byte) (n >> 8 & 0xff);
            b[1] = (byte) (n >> 16 & 0xff);
            b[0] = (byte) (n >> 24 & 0xff);
            return b;
        }

        /**
         * Writes the least significant byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
         */
        protected static  byte[] getBytesLittle(int n) {
            byte[] b = new byte[4];
            b[0] = (byte) (n & 0xff);
            b[1] = (byte) (n >> 8 & 0xff);
            b[2] = (byte) (n >> 16 & 0xff);
            b[3] = (byte) (n >> 24 & 0xff);
            return b;
        }

        /**
         * Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
         * into higher bits; reads offset to offset + 3, so the array needs those four bytes.
         */
        protected static  int getIntLittle( byte[] bytes, int offset) {
            int int1 = bytes[offset + 0] & 0xff;
            int int2 = (bytes[offset + 1] & 0xff) << 8;
            int int3 = (bytes[offset + 2] & 0xff) << 16;
            int int4 = (bytes[offset + 3] & 0xff) << 24;
            return int1 | int2 | int3 | int4;
        }

        protected static  int getIntBig( byte[] bytes, int offset) {
            int int1 = bytes[offset + 3] & 0xff;
            int int2 = (bytes[offset + 2] & 0xff) << 8;
            int int3 = (bytes[offset + 1] & 0xff) << 16;
            int int4 = (bytes[offset + 0] & 0xff) << 24;
            return int1 | int2 | int3 | int4;
        }

        /**
         * Reinterprets the four big-endian bytes as IEEE 754 float bits rather than converting an
         * integer value.
         */
        protected static float getFloatBig( byte[] bytes, int offset) {
            int i = getIntBig(bytes, offset);
            return Float.intBitsToFloat(i);
        }

        protected static byte[] getBytesLittle( float f) {
            int fbit = Float.floatToIntBits(f);
            return getBytesLittle(fbit);
        }

        protected static byte[] getBytesBig( float f) {
            int fbit = Float.floatToIntBits(f);
            return getBytesBig(fbit);
        }

        protected static byte[] getBytesBig( short n) {
            byte[] b = new byte[2];
            b[1] = (byte) (n & 0xff);
            b[0] = (byte) (n >> 8 & 0xff);
            return b;
        }

        protected static byte[] getBytesLittle( short n) {
            byte[] b = new byte[2];
            b[0] = (byte) (n & 0xff);
            b[1] = (byte) (n >> 8 & 0xff);
            return b;
        }

        /**
         * The low byte is masked so its sign bits don't overwrite the high byte, and the cast to
         * short drops the high byte's sign extension, so {0x34, 0x12} gives 0x1234.
         */
        protected static short getShortLittle( byte[] b, int offset) {
            return (short) (b[offset + 1] << 8 | b[offset + 0] & 0xff);
        }

        protected static short getShortBig( byte[] b, int offset) {
            return (short) (b[offset] << 8 | b[offset + 1] & 0xff);
        }

        protected static  byte[] getBytesBig( long n) {
            byte[] b = new byte[8];
            b[7] = (byte) (n & 0xff);
            b[6] = (byte) (n >> 8 & 0xff);
            b[5] = (byte) (n >> 16 & 0xff);
            b[4] = (byte) (n >> 24 & 0xff);
            b[3] = (byte) (n >> 32 & 0xff);
            b[2] = (byte) (n >> 40 & 0xff);
            b[1] = (byte) (n >> 48 & 0xff);
            b[0] = (byte) (n >> 56 & 0xff);
            return b;
        }

        protected static  byte[] getBytesLittle( long n) {
            byte[] b = new byte[8];
            b[0] = (byte) (n & 0xff);
            b[1] = (byte) (n >> 8 & 0xff);
            b[2] = (byte) (n >> 16 & 0xff);
            b[3] = (byte) (n >> 24 & 0xff);
            b[4] = (byte) (n >> 32 & 0xff);
            b[5] = (byte) (n >> 40 & 0xff);
            b[6] = (byte) (n >> 48 & 0xff);
            b[7] = (byte) (n >> 56 & 0xff);
            return b;
        }

        protected static  long getLongLittle( byte[] array, int offset) {
            // The masks are long literals, so shifts of 32 and more act on a long; on an int those
            // shift counts would wrap modulo 32.
            return (array[offset + 0] & 0xffl) << 0 | (array[offset + 1] & 0xffl) << 8 | (array[offset + 2] & 0xffl) << 16 | (array[offset + 3] & 0xffl) << 24 | (array[offset + 4] & 0xffl) << 32 | (array[offset + 5] & 0xffl) << 40 | (array[offset + 6] & 0xffl) << 48 | (array[offset + 7] & 0xffl) << 56;
        }

        protected static double getDoubleLittle( byte[] b, int offset) {
            long l = getLongLittle(b, offset);
            return Double.longBitsToDouble(l);
        }

        protected static  long getLongBig( byte[] array, int offset) {
            return (array[offset + 0] & 0xffl) << 56 | (array[offset + 1] & 0xffl) << 48 | (array[offset + 2] & 0xffl) << 40 | (array[offset + 3] & 0xffl) << 32 | (array[offset + 4] & 0xffl) << 24 | (array[offset + 5] & 0xffl) << 16 | (array[offset + 6] & 0xffl) << 8 | (array[offset + 7] & 0xffl) << 0;
        }

        protected static double getDoubleBig( byte[] b, int offset) {
            long l = getLongBig(b, offset);
            return Double.longBitsToDouble(l);
        }

        /**
         * The hex text of the bytes is parsed as decimal, so {0x12, 0x34, 0x56, 0x78} gives
         * 12345678; a nibble from A to F, or null or empty input, makes parseInt throw
         * NumberFormatException.
         */
        protected static  int getIntAddress( byte[] address) {
            String strAddr = getHexString(address);
            return Integer.parseInt(strAddr);
        }

        /**
         * The inverse of getIntAddress: decimal digits are read as hex pairs, so 12345678 gives
         * {0x12, 0x34, 0x56, 0x78}; with an odd digit count the last digit is dropped, so 1234567
         * gives three bytes.
         */
        protected static  byte[] getBytesAddress( int address) {
            return getBytes(address + "");
        }

        protected static  byte[] getBytes( String hexString) {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            // Upper-casing lets lowercase hex decode; the byte count is the character count
            // halved, so an odd trailing character is ignored.
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (getByte(hexChars[pos]) << 4 | getByte(hexChars[pos + 1]));
            }
            return d;
        }

        protected static  byte getByte(char c) {
            // Returns the digit value 0 to 15 by its position in the uppercase digit string; any
            // other character yields -1.
            return (byte) "0123456789ABCDEF".indexOf(c);
        }

        protected static  String getHexString(byte[] bytes) {
            StringBuilder stringBuilder = new StringBuilder("");
            // Digits come out lowercase, each byte padded to two characters; null or empty input
            // returns null, not an empty string.
            if (bytes == null || bytes.length <= 0) {
                return null;
            }
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }

        protected static  String getHexString(byte[] bytes, String separator) {
            StringBuilder stringBuilder = new StringBuilder("");
            if (bytes == null || bytes.length <= 0) {
                return null;
            }
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                // The separator follows every byte, including the last, so {0x01, 0x02} with " "
                // gives "01 02 ".
                stringBuilder.append(hv + separator);
            }
            return stringBuilder.toString();
        }

        protected static boolean getBit( int b, int pos) {
            // Positions count from the most significant bit of a byte: pos 1 reads bit 7 and pos 8
            // reads bit 0, so getBit(0x80, 1) is true; pos 0 reads bit 8, which is 0 for any b
            // from 0 to 255.
            if (pos < 0 || pos > 8)
                return false;
            return (b >> (8 - pos) & 0x01) > 0;
        }

        protected static int getUShort( byte[] data) {
            // Reads the first two bytes big-endian and masks away the sign, giving 0 to 65535;
            // {0xFF, 0xFE} gives 65534.
            short s = DataUtils.getShortBig(data, 0);
            return s & 0xFFFF;
        }

        protected static byte[] getUShortBytes(int i) {
            // Keeps only the low two bytes of the big-endian int, so 65534 gives {0xFF, 0xFE} and
            // values above 65535 lose their upper bits.
            byte[] res = DataUtils.getBytesBig(i);
            return new byte[] { res[2], res[3] };
        }
    }
}
