/*
 * Decodes one node's record from a byte array into temperature, humidity, record time and an
 * optional position. The constructor reads fixed offsets and fills only the fields whose bytes are
 * present, leaving the rest at their defaults. It also keeps the four raw temperature and humidity
 * bytes, so the float and 32-bit getters can reinterpret them through DataConverter, returning 0
 * if conversion throws. resolverLngLat parses the nine trailing position bytes.
 */
package rk.netDevice.sdk.p2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class NodeData {

	private int nodeId;
	private float tem;
	private float hum;
	private Date recordTime;
	private short coordinateType;
	private double lng;
	private double lat;

	private byte temH;
	private byte temL;
	private byte humH;
	private byte humL;

	public int getNodeId() {
		return nodeId;
	}

	public float getTem() {
		return tem;
	}

	public float getHum() {
		return hum;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public short getCoordinateType() {
		return coordinateType;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	/**
	 * 获取浮点型数值
	 */
	public float getFloatValue(){
		try {
			return DataConverter.toFloat(temL, temH, humL, humH);	
		} catch (Exception e) {
			return 0;
		}		
	}
	
	/**
	 * 获取有符号32位数值
	 */
	public int getSignedInt32Value(){
		try {
			return DataConverter.to32S(temL, temH, humL, humH);	
		} catch (Exception e) {
			return 0;
		}		
	}
	
	/**
	 * 获取无符号32位数值
	 */
	public long getUnSignedInt32Value(){
		try {
			return DataConverter.to32U(temL, temH, humL, humH);	
		} catch (Exception e) {
			return 0;
		}		
	}
	
	protected NodeData(byte[] data, Boolean isStoreData) {
		// Byte 0 is the node id; a one-byte array leaves it 0.
		if (data.length > 1)
			this.nodeId = data[0];

		if (data.length >= 3) {
			temH = data[2];
			temL = data[1];

			byte temperatureH = data[2];
			byte temperatureL = data[1];

			// Same sign-magnitude decoding as DataConverter.toTem, then scaled down by ten: low
			// 0x2C at byte 1 and high 0x01 at byte 2 give 300, so tem is 30.0.
			byte sign = (byte) (temperatureH & 0x80);
			float result = 0;
			if (sign == 0) {
				String temp = Integer.toHexString(temperatureH & 0x7F)
						+ ((("" + Integer.toHexString(temperatureL)).length() <= 1) ? "0"
								: "") + Integer.toHexString(temperatureL & 0xFF);
				result = Integer.parseInt(temp, 16);
			} else if (sign == -128) {
				String temp = Integer.toHexString(temperatureH & 0x7F)
						+ ((("" + Integer.toHexString(temperatureL)).length() <= 1) ? "0"
								: "") + Integer.toHexString(temperatureL & 0xFF);
				result = -Integer.parseInt(temp, 16);
			}
			tem = result / 10.0f;
		}

		if (data.length >= 5) {
			humH = data[4];
			humL = data[3];

			// Humidity is unsigned, high byte 4 and low byte 3, in tenths: 0x58 and 0x02 give
			// 0x258 = 600, so hum is 60.0.
			String temp = Integer.toHexString(data[4] & 0xFF)
					+ ((("" + Integer.toHexString(data[3])).length() <= 1) ? "0"
							: "") + Integer.toHexString(data[3] & 0xFF);
			this.hum = Integer.parseInt(temp, 16) / 10.0f;
		}
		// Bytes 5 to 8 hold seconds; 28800 seconds (eight hours) are subtracted before scaling to
		// milliseconds for Date.
		if (data.length > 8) {
			byte[] time = new byte[4];
			System.arraycopy(data, 5, time, 0, 4);
			int ticks = Utils.getInt(time);
			long lticks = ticks - 28800;
			this.recordTime = new Date(lticks * 1000);
		}
		// Position spans bytes 9 to 17: a type flag, then four longitude bytes and four latitude
		// bytes.
		if (data.length >= 18) {
			byte[] lnglat = new byte[9];
			System.arraycopy(data, 9, lnglat, 0, 9);
			resolverLngLat(lnglat);
		}
	}

	private void resolverLngLat(byte[] data) {
		byte posFlag = data[0];
		this.coordinateType = posFlag;
		ByteBuffer lng = ByteBuffer.allocateDirect(4);
		lng = lng.order(ByteOrder.LITTLE_ENDIAN);

		ByteBuffer lat = ByteBuffer.allocateDirect(4);
		lat = lat.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < 4; i++) {
			lng.put(data[i + 1]);
		}

		for (int i = 0; i < 4; i++) {
			lat.put(data[i + 5]);
		}
		// Each put advanced the position to 4, so without rewind the following getInt or getFloat
		// would underflow.
		lat.rewind();
		lng.rewind();

		// Types 1 and 2 hold the little-endian coordinates as integers; any other flag reads them
		// as floats.
		if (this.coordinateType == 1 || this.coordinateType == 2) {
			this.lat = lat.getInt();
			this.lng = lng.getInt();
		} else {
			this.lat = lat.getFloat();
			this.lng = lng.getFloat();
		}
	}
}
