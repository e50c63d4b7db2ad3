/*
 * Device data whose constructor sets only the device id, taken from four bytes near the end of a
 * frame.
 */
package rk.netDevice.sdk.p2;

public class QW implements IData {
    private int deviceId;
    private byte flag;
    private String city;
    private double lng;
    private double lat;

    public byte getFlag() {
        return flag;
    }

    public String getCity() {
        return city;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * For a 20-byte frame the id comes from indexes 14 to 17.
     */
    public QW(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        deviceId = Utils.getIntAddress(address);
    }
}
