/*
 * Chooses the IData type for a whole frame from its two-byte mark code and hands that type's
 * constructor either the frame or only its device address; an unknown code yields null, which
 * makes RSServer close the connection.
 */
package rk.netDevice.sdk.p2;

class Resolver {
    protected static IData Convert(byte[] data) {
        //1.转换帧的有效数据
        byte[] bytesMarkCode = new byte[2];
        // Bytes 11 and then 10, each minus 0x33, form the code; for example, 0x1D at index 11 and
        // 0x36 at index 10 give "EA03".
        bytesMarkCode[0] = (byte) (data[11] - 0x33);
        bytesMarkCode[1] = (byte) (data[10] - 0x33);
        //2.转换设备地址的原始数据
        byte[] bytesAddress = new byte[4];
        // The four address bytes end two bytes before the end of the frame; login and heartbeat
        // data are built from these bytes alone.
        System.arraycopy(data, (data.length - 6), bytesAddress, 0, bytesAddress.length);

        //4.根据有效数据的ControlCode返回相应类型变量
        String strMarkCode = Utils.getHexString(bytesMarkCode);

        switch (strMarkCode.toUpperCase()) {
            case "EA00":
                return new LoginData(bytesAddress);
            case "EA02":
                return new HeartbeatData(bytesAddress);
            case "EA03":
                return new RealTimeData(data);
            case "EA09":
            case "EA0A":
            case "EC09":
            case "EC0A":
                return new StoreData(data, strMarkCode.toUpperCase());
            case "EA0B":
                return new TimmingAck(data);
            case "EB01":
                return new TelecontrolAck(data);
            case "8000":
                return new ParamIdsData(data);
            case "8001":
                return new ParamData(data);
            case "8002":
                return new WriteParamAck(data);
            case "8003":
                return new TransDataAck(data);
            case "EA0C":
                return new QW(data);
            default:
                return null;
        }
    }
}
