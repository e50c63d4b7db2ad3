/*
 * Decodes a relay control reply frame: the device id comes from the address bytes, and the status
 * and relay id come from payload bytes 12 and 13 after subtracting 0x33.
 */
package rk.netDevice.sdk.p2;

//强制继电器开合ACK
public class TelecontrolAck implements IData {
    private int deviceId;
    private int relayId;
    private int status;

    public TelecontrolAck(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, (data.length - 6), address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);
        this.status = data[12] - 0x33;
        this.relayId = data[13] - 0x33;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * @return 远方遥控结果 0:合闸；1:分闸。
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return 发生遥控的继电器Id
     */
    public int getRelayId() {
        return relayId;
    }
}
