/*
 * Contract the queue uses to schedule, expire and run one action.
 */
package rk.netDevice.sdk.p2.controlQueue;

import java.util.concurrent.atomic.AtomicBoolean;

public interface IControlAction {
	int getWaitTime();

	int getTimeout();

	long getBeginTime();

	void exec(AtomicBoolean isPause);
}
