/*
 * Parses a reply that lists parameter ids. The device address sits in four bytes ending two before
 * the array's end. Each payload byte is stored offset by 0x33, which is subtracted before
 * Utils.getShort combines the byte pairs.
 */
package rk.netDevice.sdk.p2;

import java.util.ArrayList;
import java.util.List;

public class ParamIdsData implements IData {

    private int deviceId;
    private int totalCount;
    private int count;
    private List<Integer> pararmIdList = new ArrayList<Integer>();

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCount() {
        return count;
    }

    public List<Integer> getPararmIdList() {
        return pararmIdList;
    }

    protected ParamIdsData(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, data.length - 6, address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);

        byte[] totalCountBuff = new byte[2];
        // Bytes 12 and 13 give the total number of ids.
        totalCountBuff[0] = (byte) (data[12] - 0x33);
        totalCountBuff[1] = (byte) (data[13] - 0x33);
        short totalCount = Utils.getShort(totalCountBuff, 0);
        this.totalCount = totalCount;

        byte[] dataCountBt = new byte[2];
        // Byte 14 is the count in this packet; it is one byte wide, so its partner byte is fixed
        // at 0.
        dataCountBt[0] = (byte) (data[14] - 0x33);
        dataCountBt[1] = 0;
        short dataCount = Utils.getShort(dataCountBt, 0);
        this.count = dataCount;

        int idx = 0;
        // Ids take two bytes each from byte 15. The loop stops at the stated count or when the
        // next pair would run past the array; a count of 3 reads bytes 15 to 20.
        for (int i = 0; i < dataCount && 16 + idx < data.length; i++) {
            byte[] idBuff = new byte[2];
            idBuff[0] = (byte) (data[15 + idx] - 0x33);
            idBuff[1] = (byte) (data[16 + idx] - 0x33);
            short id = Utils.getShort(idBuff, 0);
            this.pararmIdList.add((int) id);
            idx += 2;
        }
    }

}
