/*
 * Decodes a stored-data frame into a device id and a list of fixed-size records, each built as a
 * NodeData with its flag set to true.
 */
package rk.netDevice.sdk.p2;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线数据 故障数据
 */
public class StoreData implements IData {
    private int deviceId;
    private List<NodeData> nodeList = new ArrayList<>();

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public List<NodeData> getNodeList() {
        return nodeList;
    }

    protected StoreData(byte[] data, String ctrlCode) {
        byte[] address = new byte[4];
        System.arraycopy(data, (data.length - 6), address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);
        int packageLen = 9;
        // EC09 frames use 18-byte records; EA09, EA0A and EC0A frames use 9-byte records.
        if (ctrlCode.equalsIgnoreCase("EC09")) packageLen = 18;

        this.nodeList = SplitDataPacket(data, packageLen);
    }

    /**
     * @param data byte数组
     * @return 故障录波集合
     */
    private List<NodeData> SplitDataPacket(byte[] data, int packageLen) {
        List<NodeData> _list = new ArrayList<>();
        // Byte 12 minus 0x33 is the record count, and the records start at byte 13; for example, a
        // count byte of 0x35 gives two 9-byte records at bytes 13..21 and 22..30. A count byte
        // below 0x33 gives a negative count and an empty list.
        final int dataCount = ((data[12]) & 0xff) - 0x33;
        for (int i = 0; i < dataCount; i++) {
            byte[] nodeData = new byte[packageLen];
            System.arraycopy(data, 13 + (i * nodeData.length), nodeData, 0, nodeData.length);
            for (int idx = 0; idx < nodeData.length; idx++) {
                nodeData[idx] -= 0x33;
            }
            _list.add(new NodeData(nodeData, true));
        }
        return _list;
    }
}
