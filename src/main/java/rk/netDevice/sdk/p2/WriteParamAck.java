/*
 * Decodes a parameter write reply: byte 12 is the result flag, byte 13 is the count of parameter
 * ids, and each following pair of bytes is an id that is looked up in ParamManager.
 */
package rk.netDevice.sdk.p2;

import java.util.ArrayList;
import java.util.List;

/**
 *写参数ack
 */
public class WriteParamAck implements IData {
    private int deviceId;
    private boolean success;
    private int count;
    private List<ParamItem> pararms = new ArrayList<>();

    @Override
    public int getDeviceId() {
        return deviceId;
    }
    /**
     * @return 执行标识为1时返回true
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return 执行成功的参数个数
     */
    public int getCount() {
        return count;
    }

    public List<ParamItem> getPararms() {
        return pararms;
    }

    protected WriteParamAck(byte[] data) {
        byte[] address = new byte[4];
        System.arraycopy(data, (data.length - 6), address, 0, address.length);
        this.deviceId = Utils.getIntAddress(address);
        short resData = (short) (data[12] - 0x33 & 0xff);
        this.success = (resData == 0x01);
        short dataCount = (short) (data[13] - 0x33 & 0xff);
        this.count = dataCount;

        int idx = 0;
        // Ids are read in two-byte steps from index 14, so a count of 2 reads bytes 14..15 and
        // 16..17. Ids that ParamManager does not return are skipped, so the list can be shorter
        // than getCount.
        for(int i = 0; i < count; i++) {
            byte[] idBuff = new byte[2];
            idBuff[0] = (byte) (data[14 + idx] - 0x33);
            idBuff[1] = (byte) (data[15 + idx] - 0x33);
            short id = Utils.getShort(idBuff, 0);

            ParamItem item = ParamManager.getInstance().getPararmItem(id);
            if (item != null) pararms.add(item);

            idx += 2;
        }
    }
}
