/*
 * Keeps one ControlQueue per Netty channel context, creating it on first use, and routes send,
 * pause and resume calls to it. Every method is synchronized on the single instance. After remove
 * forgets a context's queue, a later call creates a fresh one.
 */
package rk.netDevice.sdk.p2.controlQueue;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ConcurrentHashMap;

public class ControlQueueManager {
	/*---------------------------------------
	 * 单例
	 ---------------------------------------*/
	private static ControlQueueManager instance = new ControlQueueManager();

	public static ControlQueueManager getInstance() {
		return instance;
	}

	private ControlQueueManager() {
	}

	
	private ConcurrentHashMap<ChannelHandlerContext, ControlQueue> queueDict = new ConcurrentHashMap<ChannelHandlerContext, ControlQueue>();
	
	/**
	 * The check and the put are not atomic on their own, and synchronized makes them so. The queue
	 * returned is never null, because a missing entry is created first.
	 */
	public synchronized ControlQueue getQueue(ChannelHandlerContext ctx){
		if(!queueDict.containsKey(ctx))
			queueDict.put(ctx, new ControlQueue());
		return queueDict.get(ctx);
	}
	
	public synchronized void exec(ChannelHandlerContext ctx, IControlAction action) {
		ControlQueue queue = getQueue(ctx);
		if(queue!=null)
			queue.enqueue(action);		
	}
	
	public synchronized void lock(ChannelHandlerContext ctx) {
		ControlQueue queue = getQueue(ctx);
		if(queue!=null)
			queue.lock();
	}

	public synchronized void unlock(ChannelHandlerContext ctx) {
		ControlQueue queue = getQueue(ctx);
		if(queue!=null)
			queue.unlock();
	}
	
	public synchronized void remove(ChannelHandlerContext ctx) {
		queueDict.remove(ctx);
	}
	
	
}
