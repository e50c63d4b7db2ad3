/*
 * Parameter reply packet. The device id comes from the four address bytes that end two bytes
 * before the array's end, and the ParamManager singleton parses the parameter list from the whole
 * array.
 */
package rk.netDevice.sdk.p2;

import java.util.List;

public class ParamData implements IData {

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public List<ParamItem> getParameterList() {
		return parameterList;
	}

	public void setParameterList(List<ParamItem> parameterList) {
		this.parameterList = parameterList;
	}

	private int deviceId;
	private List<ParamItem> parameterList;

	protected ParamData(byte[] data) {
		byte[] address = new byte[4];
		System.arraycopy(data, data.length - 6, address, 0, address.length);
		this.deviceId = Utils.getIntAddress(address);
		this.parameterList = ParamManager.getInstance().GetParameters(data);
	}

}
