/*
 * Wraps one frame bound for a device so a queue can send it later and a caller can wait for the
 * outcome. The constructor stamps the begin time, exec sends the frame through ChannelMap and then
 * raises the completion flag, and getResult blocks until that flag is up.
 */
package rk.netDevice.sdk.p2.controlQueue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import rk.netDevice.sdk.p2.ChannelMap;

public class ControlAction implements IControlAction {
	private long beginTime;
	private int waitTime;
	/**
	 * Never assigned here, so it stays 0, which ControlQueue treats as no expiry.
	 */
	private int timeout;
	private byte[] dataBuffer;
	private volatile boolean complateState = false;
	private boolean result = false;
	private Integer deviceAddr;
	private String frameName;

	@Override
	public int getWaitTime() {
		return waitTime;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public long getBeginTime() {
		return beginTime;
	}

	@Override
	public void exec(AtomicBoolean isPause) {
		boolean paused = false;
		while (isPause.get()) {
			try {
				paused = true;
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// after a pause, wait again before sending
		if (paused) {
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The result is stored before the volatile flag is set, so a reader that sees the flag
		// also sees the result.
		result = ChannelMap.getInstance().sendData(deviceAddr, dataBuffer, frameName);
		complateState = true;
	}

	public boolean getResult() {
		Callable<Boolean> call = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				while (!complateState)
					Thread.sleep(10);
				return result;
			}
		};
		FutureTask<Boolean> ft = new FutureTask<Boolean>(call);
		new Thread(ft).start();
		try {
			return ft.get();
		} catch (Exception e) {
		}
		return false;
	}

	public ControlAction(Integer deviceAddr, String frameName, byte[] dataBuffer, int waitTime) {
		this.waitTime = waitTime;
		this.dataBuffer = dataBuffer;
		this.deviceAddr = deviceAddr;
		this.frameName = frameName;
		this.beginTime = System.currentTimeMillis();
	}
}
