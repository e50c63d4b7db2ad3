/*
 * Heartbeat packet holding only the device id that Utils.getIntAddress derives from its address
 * bytes.
 */
package rk.netDevice.sdk.p2;

public class HeartbeatData implements IData {

    private int deviceId;

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    protected HeartbeatData(byte[] address) {
        this.deviceId = Utils.getIntAddress(address);
    }
}
