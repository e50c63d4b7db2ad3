/*
 * Decodes a forwarded-data reply into the device id, the forwarded byte count, and those bytes as
 * an upper-case, space-separated hex string.
 */
package rk.netDevice.sdk.p2;

/**
 * 通用转发ACK
 */
public class TransDataAck implements IData {
    private int deviceId;
    private int transDataLen;
    private String data;

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public int getTransDataLen() {
        return transDataLen;
    }

    public String getData() {
        return data;
    }

    protected TransDataAck(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, (data.length - 6), address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);
        // The subtraction binds before the mask, so the length is in the range 0..255; a length
        // byte of 0x36 copies three bytes, from index 13 to 15.
        short dataLen = (short) (data[12] - 0x33 & 0xff);
        this.transDataLen = dataLen;
        byte[] transData = new byte[transDataLen];
        System.arraycopy(data, 13, transData, 0, transData.length);
        for (int i = 0; i < transData.length; i++) {
            transData[i] -= 0x33;
        }

        this.data = Utils.getHexString(transData, " ").toUpperCase();
    }
}
