package rk.netDevice.sdk.p2.controlQueue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ControlQueue {
	private ConcurrentLinkedQueue<IControlAction> queue = new ConcurrentLinkedQueue<IControlAction>();
	private AtomicBoolean isDequeue = new AtomicBoolean(false);
	private AtomicBoolean isPause = new AtomicBoolean(false);

	public synchronized void enqueue(IControlAction worker) {
		if (worker == null)
			return;
		queue.offer(worker);
		dequeue();
	}

	public void lock() {
		isPause.set(true);
	}

	public void unlock() {
		isPause.set(false);
	}

	/**
	 * Every call starts a thread, but compareAndSet on isDequeue lets only one thread drain the
	 * queue; the others exit at once.
	 */
	private void dequeue() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isDequeue.compareAndSet(false, true)) {
					while (isPause.get()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						while (!queue.isEmpty()) {
							while (isPause.get())
								Thread.sleep(10);
							IControlAction item = queue.poll();
							// skip items that have expired
							if (item == null || item.getTimeout() > 0
									&& (System.currentTimeMillis() - item.getBeginTime()) > item.getTimeout())
								continue;
							if (item.getWaitTime() > 0)
								Thread.sleep(item.getWaitTime());
							item.exec(isPause);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Reset even after an exception, so a later enqueue can start a new drain. An action
						// enqueued after the last isEmpty check found this drain still running, so a new
						// drain starts for it.
						isDequeue.set(false);
						if (!queue.isEmpty())
							dequeue();
					}
				}
			}
		}).start();
	}
}
