package rk.netDevice.sdk.p2;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * p2 设备 通道map
 */
public class ChannelMap {
    /**
     *  通道 map实例
     */
    private static ChannelMap instance;
    /**
     * The instance is built in the static initializer, so this never returns null.
     */
    public static ChannelMap getInstance() {
        return instance;
    }
    private ChannelMap(){

    }
    static {
        instance = new ChannelMap();
    }

    /**
     * key  设备地址
     * value 上下文实体
     */
    private Map<Integer, ContextItem> map = new ConcurrentHashMap<>();

    /**
     * 根据设备地址获取 通道
     * @param deviceAddr   设备地址
     * @return channel
     */
    public ChannelHandlerContext get(Integer deviceAddr) {
        // Returns null when no context is registered for the address.
        ChannelHandlerContext channel = null;
        ContextItem item = map.get(deviceAddr);
        if (item != null) {
            channel = item.getContext();
        }
        return channel;
    }

    /**
     * 获取设备信息
     * @param regex 正则表达式
     * @return 集合
     */
    public List<String> getInfo(String regex) {
        List<String> list = new ArrayList<>();
        Integer addr;
        // An invalid regex throws inside the try for every key, so each key prints a stack trace
        // and the list comes back empty.
        for(Iterator<Integer> iterator = map.keySet().iterator(); iterator.hasNext();){
            addr = iterator.next();
            try{
                if(addr.toString().matches(regex)){
                    // The address and the remote address text are joined with no separator between
                    // them.
                    list.add(addr.toString()+""+map.get(addr).getContext().channel().remoteAddress().toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return  list;
    }

    /**
     * 获取设备数量
     * @return 数量
     */
    public int getCount(){
        return map.size();
    }
    /**
     * 将设备地址 通道移除
     * @param context 通道
     */
    public synchronized void remove(ChannelHandlerContext context) {
        int addr = 0;
        for (Iterator<Integer> iterator = map.keySet().iterator(); iterator.hasNext();) {
            Integer deviceAddr = iterator.next();
            // Contexts are compared by identity. If several addresses share the context, only the
            // last one iterated is removed, and an address of 0 or below is never removed.
            if (map.get(deviceAddr).getContext() == context) {
                addr = deviceAddr;
            }
        }
        if (addr > 0) {
            map.remove(addr);
        }
    }

    /**
     * 保存设备地址 通道，
     * @param deviceAddr 设备地址
     * @param context 通道
     * @param contextType 1 TCP ,2 UDP
     */
    public synchronized void put(Integer deviceAddr,ChannelHandlerContext context,int contextType) {
        ChannelHandlerContext oldCtx = get(deviceAddr);

        // A different context already holding this address is closed before it is replaced.
        // Registering the same context again only updates its type.
        if(null != oldCtx && oldCtx != context)
            oldCtx.close();

        map.put(deviceAddr, new ContextItem(context,contextType));
    }

    /**
     * 向 p2 发送 byte数组
     * @param deviceAddr 设备地址
     * @param data byte 数组
     * @param frameName 输出字符串，以备查询
     * @return true 发送成功，false 发送失败或设备不在线
     */
    public synchronized boolean sendData(Integer deviceAddr,byte[] data, String frameName) {
        boolean result = false;
        try{
            // 设备已经失去连接
            if (!map.containsKey(deviceAddr))
                return false;
            ContextItem item = map.get(deviceAddr);
            ByteBuf bufAck = item.getContext().alloc().directBuffer();
            bufAck.writeBytes(data);
            // Types other than 1 and 2 send nothing and return false.
            switch (item.getContextType()) {
                // tcp
                case 1:
                    // The TCP write goes through the whole channel pipeline and is not awaited, so
                    // true means the write was queued, not delivered.
                    item.getContext().channel().writeAndFlush(bufAck);
                    result =  true;
                    break;
                // udp
                case 2:
                    // The UDP write starts at this handler's context and blocks until it
                    // completes. A failed write makes sync throw, and false is returned.
                    item.getContext().writeAndFlush(
                            new DatagramPacket(bufAck, (InetSocketAddress) item.getContext().channel().remoteAddress())).sync();
                    result =  true;
                    break;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
