/*
 * Decodes a time-sync reply frame into the device id from its address bytes and a status taken
 * from payload byte 12 minus 0x33.
 */
package rk.netDevice.sdk.p2;

// 对时ACK
public class TimmingAck implements IData {
    private int deviceId;
    private int status;

    protected TimmingAck(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, (data.length - 6), address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);
        this.status = data[12] - 0x33;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * @return 对时结果:0成功
     */
    public int getStatus() {
        return status;
    }
}
