/*
 * Decodes a real-time report frame into a device id, a list of 5-byte node records, a longitude
 * and latitude pair, a coordinate type flag and a 16-character relay status string. The
 * constructor locates every field from the length byte at index 9, so the same layout works for
 * any number of nodes; 0x33 is subtracted from each payload byte before use.
 */
package rk.netDevice.sdk.p2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// 设备实时数据
/**
 * 实时数据
 */
public class RealTimeData implements IData {
    private int deviceId;
    private List<NodeData> nodeList = new ArrayList<>();
    private float lng;
    private float lat;
    private short coordinateType;
    private String relayStatus;

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public List<NodeData> getNodeList() {
        return nodeList;
    }

    public float getLng() {
        return lng;
    }

    public float getLat() {
        return lat;
    }

    /**
     * 1:GPS 0:BD
     *
     * @return 获取坐标类型
     */
    public short getCoordinateType() {
        return coordinateType;
    }

    /**
     * A 相 B 相 C 相高压侧 A 相 B 相 C 相低压侧 零序（共 8 字节）
     *
     * @return 读取遥控器的状态
     */
    public String getRelayStatus() {
        return relayStatus;
    }

    protected RealTimeData(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);

        // With L = data[9], indexLat is L + 4. For L = 32, the nodes fill bytes 12..21, relayLow
        // is byte 24, relayHigh is byte 25, longitude is bytes 26..29, latitude is bytes 30..33
        // and the coordinate flag is byte 34.
        int indexLat = ((data[9] & 0xff) + 10) - 6;

        ByteBuffer lng = ByteBuffer.allocateDirect(4);
        lng = lng.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer lat = ByteBuffer.allocateDirect(4);
        lat = lat.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < 4; i++) {
            lng.put((byte) (data[(indexLat - 10) + i] - 0x33));
        }
        for (int i = 0; i < 4; i++) {
            lat.put((byte) (data[(indexLat - 6) + i] - 0x33));
        }

        byte posFlag = (byte) (data[indexLat - 2] - 0x33);
        this.coordinateType = posFlag;

        // Rewinding resets the position to 0 after the four puts, so the reads start at the first
        // byte.
        lat.rewind();
        lng.rewind();

        // Types 1 and 2 carry the coordinates as little-endian integers, which are widened to
        // float; any other type reads the same four bytes as a little-endian float.
        if (coordinateType == 1 || coordinateType == 2) {
            this.lat = lat.getInt();
            this.lng = lng.getInt();
        } else {
            this.lat = lat.getFloat();
            this.lng = lng.getFloat();
        }

        final byte relayHigh = (byte) (data[indexLat - 11] - 0x33);
        final byte relayLow = (byte) (data[indexLat - 12] - 0x33);

        /*
        开关量 14 位：bit13~14 备用。bit0~3 分别为：
        〃高压断路器分合位条件 1。
        〃高压断路器分合位条件 2。
        〃高压断路器储能条件。
        〃高压远方就地条件。
        bit4~7 分别为：
        〃低压断路器分合位条件 1。
        〃低压断路器分合位条件 2。
        〃低压断路器储能条件。
        〃低压远方就地条件。
        bit13~14 保留。
        第Ⅰ位高压电压或低压电压有压
        第Ⅱ位低弹 为 1
        bit0~1 建议不使用
        */
        this.relayStatus = getRelayStatus(relayLow, relayHigh);
        this.nodeList = SplitDataPacket(data);
    }

    private String getRelayStatus(byte btLow, byte btHigh) {
        // Adding 0x100 and dropping the leading 1 zero-pads the value to eight digits, most
        // significant bit first; for example, 0x05 gives "00000101".
        String low = Integer.toBinaryString((btLow & 0xFF) + 0x100).substring(1);
        String high = Integer.toBinaryString((btHigh & 0xFF) + 0x100).substring(1);
        char[] arrLow = low.toCharArray();
        char[] arrHigh = high.toCharArray();
        char[] arrStatus = new char[arrLow.length];
        // The low byte's bits are placed in the order 6, 7, 0, 1, 2, 3, 4, 5; for a low byte of
        // 0x01, the first eight characters are "00100000".
        arrStatus[0] = arrLow[1];
        arrStatus[1] = arrLow[0];
        arrStatus[2] = arrLow[7];
        arrStatus[3] = arrLow[6];
        arrStatus[4] = arrLow[5];
        arrStatus[5] = arrLow[4];
        arrStatus[6] = arrLow[3];
        arrStatus[7] = arrLow[2];

        Utils.reverseChars(arrHigh);
        return new String(arrStatus) + new String(arrHigh);
    }

    /**
     * @param data byte数组
     * @return 节点数据集合
     */
    private List<NodeData> SplitDataPacket(byte[] data) {
        List<NodeData> _list = new ArrayList<>();
        int nodeCount = 0;
        // A frame whose length byte is 22 or less carries no nodes; otherwise each 5 bytes beyond
        // 22 make one node, so a length byte of 32 gives two nodes.
        if (((data[9]) & 0xff) > 22) {
            nodeCount = (((data[9]) & 0xff) - 22) / 5;
        }
        for (int i = 0; i < nodeCount; i++) {
            byte[] nodeData = new byte[5];
            System.arraycopy(data, 12 + (i * nodeData.length), nodeData, 0, nodeData.length);
            for (int idx = 0; idx < nodeData.length; idx++) {
                nodeData[idx] -= 0x33;
            }
            _list.add(new NodeData(nodeData, false));
        }
        return _list;
    }
}
