/*
 * Runs a Netty TCP server that devices connect to, turns each length-framed message into an IData
 * through Resolver, and keeps a map from each device id to the connection that last reported it.
 * For every frame, the handler records the device's connection, sends any reply that Command
 * builds for the data, and then passes the data to registered listeners according to its concrete
 * type. The command methods look a device up in the same map and write a Command-built frame to
 * it, either directly or through ControlQueueManager. start blocks until stop closes the server
 * channel; after that the event loops are shut down and the map is emptied.
 */
package rk.netDevice.sdk.p2;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import rk.netDevice.sdk.p2.controlQueue.ControlAction;
import rk.netDevice.sdk.p2.controlQueue.ControlQueueManager;

//TCP通信服务器

public class RSServer {
    /**
     * 接受通信的监听器
     */
    private Collection<IDataListener> dataListeners;

    /**
     * The set is created on the first registration. As a CopyOnWriteArraySet it ignores a listener
     * that is already present, and it lets notifyListeners iterate while listeners are added or
     * removed.
     */
    public void addDataListener(IDataListener listener) {
        if (dataListeners == null) {
            dataListeners = new CopyOnWriteArraySet<IDataListener>();
        }
        dataListeners.add(listener);
    }

    /**
     * Removing a listener before any has been added does nothing.
     */
    public void removeDataListener(IDataListener listener) {
        if (dataListeners == null) {
            return;
        }
        dataListeners.remove(listener);
    }

    private static RSServer instance;
    private String bindIp;
    private int port;
    /**
     * Static and concurrent because the worker thread writes it in channelRead and
     * channelInactive, while callers of the command methods read it from their own threads; each
     * device id maps to one context.
     */
    private static Map<Integer, ChannelHandlerContext> deviceChannel = new ConcurrentHashMap<>();

    private RSServer(int port) {
        this.port = port;
    }

    /**
     * Only the first Initiate call, of any overload, creates the instance; later calls return it
     * unchanged and ignore their port, address and file path.
     */
    public static RSServer Initiate(int port) {
        if (instance == null) {
            instance = new RSServer(port);
        }
        return instance;
    }

    /**
     * The parameter file is loaded into ParamManager only when this call creates the instance;
     * WriteParamAck later resolves parameter ids through ParamManager.
     */
    public static RSServer Initiate(int port, String paramFilePath) {
        if (instance == null) {
            instance = new RSServer(port);
            ParamManager.getInstance(paramFilePath);
        }
        return instance;
    }

    public static RSServer Initiate(String bindIp, int port) {
        if (instance == null) {
            instance = new RSServer(port);
            instance.bindIp = bindIp;
        }
        return instance;
    }

    public static RSServer Initiate(String bindIp, int port, String paramFilePath) {
        if (instance == null) {
            instance = new RSServer(port);
            instance.bindIp = bindIp;
            ParamManager.getInstance(paramFilePath);
        }
        return instance;
    }

    ChannelFuture channelFuture = null;
    /**
     * Set at the beginning of start and cleared in its finally block, so a second start while the
     * server is up returns at once, and stop only acts while the server is up.
     */
    private boolean isRunning = false;

    /**
     * Blocks the calling thread until the server channel closes. A boss group of 0 threads takes
     * Netty's default thread count, while a single worker thread runs every connection's handler,
     * so frames from all devices are processed one at a time.
     */
    public void start() throws InterruptedException {
        if (isRunning) return;
        isRunning = true;
        EventLoopGroup bossGroup = new NioEventLoopGroup(0);
        EventLoopGroup workerGroup = new NioEventLoopGroup(1);

        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup);
            serverBootstrap.channel(NioServerSocketChannel.class);
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
            serverBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    ChannelPipeline p = ch.pipeline();
                    // Frames are cut using the length byte at index 9. The total frame length is
                    // that byte plus 12 (10 header bytes and 2 trailing bytes), so a length byte
                    // of 32 gives a 44-byte frame. A frame over 255 bytes raises an error, which
                    // closes the connection.
                    p.addLast(new LengthFieldBasedFrameDecoder(255, 9, 1, 2, 0));
                    p.addLast(new InboundHandler());
                }
            });
            // A null or empty bindIp binds all interfaces; sync rethrows a bind failure, and the
            // finally block still shuts both groups down.
            channelFuture = StringUtil.isNullOrEmpty(bindIp) ? serverBootstrap.bind(port).sync() : serverBootstrap.bind(bindIp, port).sync();
            channelFuture.channel().closeFuture().sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            // After shutdown no device is reachable, so the command methods return false until
            // devices report again to a restarted server.
            deviceChannel.clear();
            isRunning = false;
        }
    }

    public void stop() {
        if (isRunning && channelFuture != null) channelFuture.channel().close();
    }

    /**
     * A new handler is created for each connection, and each message reaching it is one complete
     * frame from the decoder.
     */
    class InboundHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                // unlock runs in the finally block, so every lock is matched even when the frame
                // is rejected or an exception is thrown.
                ControlQueueManager.getInstance().lock(ctx);
                ByteBuf buf = (ByteBuf) msg;
                byte[] req = new byte[buf.readableBytes()];
                buf.readBytes(req);
                IData data = Resolver.Convert(req);
                // An unrecognised mark code closes the connection; nothing is mapped, acknowledged
                // or passed to listeners.
                if (data == null) {
                    ctx.close();
                    return;
                }
                ChannelMap.getInstance().put(data.getDeviceId(), ctx, 1);
                // When a device id arrives on a new connection, the old connection is closed and
                // replaced in the map; a frame on the same connection leaves the entry as it is.
                if (deviceChannel.containsKey(data.getDeviceId())) {
                    ChannelHandlerContext old = deviceChannel.get(data.getDeviceId());
                    if (old != ctx) {
                        old.close();
                        deviceChannel.put(data.getDeviceId(), ctx);
                    }
                } else {
                    deviceChannel.put(data.getDeviceId(), ctx);
                }
                // When Command.getAck gives null, nothing is sent; otherwise the reply goes out
                // before the listeners see the data.
                byte[] ack = Command.getAck(data);
                if (ack != null) {
                    ByteBuf bufAck = ctx.alloc().buffer();
                    bufAck.writeBytes(ack);
                    ctx.write(bufAck);
                    ctx.flush();
                }
                notifyListeners(data, ctx);
            } finally {
                ControlQueueManager.getInstance().unlock(ctx);
                // The frame is consumed here and not passed further down the pipeline, so it is
                // released in finally on every path.
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            ChannelMap.getInstance().remove(ctx);
            ControlQueueManager.getInstance().remove(ctx);
            // The context does not know its device id, so every entry whose value is this context
            // is removed; an entry already repointed to a newer connection survives.
            deviceChannel.values().removeAll(Collections.singleton(ctx));
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Any pipeline error closes the connection, which then triggers the cleanup in
            // channelInactive.
            ctx.close();
        }
    }

    /**
     * 远方遥控
     *
     * @param deviceId 设备Id
     * @param relayId  继电器Id
     * @param opt      操作 0:断电 闭合;1:断开 带电
     * @param optTime  操作时间
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean telecontrol(int deviceId, int relayId, int opt, int optTime) {
        try {
            // Returning true means only that the action was handed to ControlQueueManager with its
            // label and 800; the device's answer arrives later as a TelecontrolAck through the
            // listeners. Any exception, such as one raised while building the frame, yields false.
            if (!deviceChannel.containsKey(deviceId)) return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getTelecontrolData(deviceId, relayId, opt, optTime);
            ControlAction action = new ControlAction(deviceId, "TelecontrolData", data, 800);
            ControlQueueManager.getInstance().exec(ctx, action);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 系统对时
     *
     * @param deviceId 设备Id
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean timming(int deviceId) {
        try {
            // Unlike telecontrol and trans, this method writes its frame straight to the
            // connection and does not go through ControlQueueManager.
            if (!deviceChannel.containsKey(deviceId)) return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getTimmingData(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召唤存储
     *
     * @param deviceId 设备Id
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean callStoreData(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId)) return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getCallStoreData(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召唤参数列表
     *
     * @param deviceId 设备Id
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean callParamList(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId)) return false;
            // If the device's entry disappears between containsKey and get, the null context
            // throws and the catch returns false.
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.CallParamList(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召唤参数
     *
     * @param deviceId 设备Id
     * @param paramId  参数Id
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean callParam(int deviceId, int paramId) {
        try {
            if (!deviceChannel.containsKey(deviceId)) return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            // The id is narrowed to a short, so values above 32767 wrap; for example, 40000
            // becomes -25536.
            byte[] data = Command.CallParam(deviceId, new ArrayList<>(Collections.singletonList((short) paramId)));
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 召唤参数
     *
     * @param deviceId 设备Id
     * @param paramIds 参数Id列表
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean callParam(int deviceId, List<Integer> paramIds) {
        try {
            if (!deviceChannel.containsKey(deviceId)) return false;
            List<Short> ids = new ArrayList<Short>();
            // Each id is narrowed to a short; a null list or a null element throws, and the method
            // returns false.
            for (Integer id : paramIds) {
                ids.add(id.shortValue());
            }
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.CallParam(deviceId, ids);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 写参数
     *
     * @param deviceId   设备Id
     * @param parameters 参数列表
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean writeParam(int deviceId, List<ParamItem> parameters) {
        try {
            if (!deviceChannel.containsKey(deviceId)) return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            // Any failure while Command builds the frame from the items is caught and reported as
            // false.
            byte[] data = Command.WriteParam(deviceId, parameters);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 下发数据
     *
     * @param deviceId 设备Id
     * @param hexData  16进制下发报文
     * @return 如果此时设备的网关通道是开启状态，返回true；否则返回false
     */
    public boolean trans(int deviceId, String hexData) {
        try {
            if (!deviceChannel.containsKey(deviceId)) return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            // As in telecontrol, the frame goes through ControlQueueManager instead of being
            // written directly.
            byte[] data = Command.Trans(deviceId, hexData);
            ControlAction action = new ControlAction(deviceId, "TransData", data, 800);
            ControlQueueManager.getInstance().exec(ctx, action);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Dispatch compares fully qualified class-name strings, so a renamed or moved data class, or
     * any IData type without a case here, reaches no listener even though its reply was still
     * sent. Listeners run on the single worker thread, so a slow listener delays every connection.
     */
    private void notifyListeners(IData data, ChannelHandlerContext ctx) {
        if (dataListeners == null) {
            return;
        }
        Iterator<IDataListener> iter = dataListeners.iterator();
        while (iter.hasNext()) {
            IDataListener listener = iter.next();
            switch (data.getClass().getName()) {
                case "rk.netDevice.sdk.p2.RealTimeData":
                    listener.receiveRealtimeData((RealTimeData) data);
                    break;
                case "rk.netDevice.sdk.p2.LoginData":
                    listener.receiveLoginData((LoginData) data);
                    break;
                case "rk.netDevice.sdk.p2.StoreData":
                    listener.receiveStoreData((StoreData) data);
                    break;
                case "rk.netDevice.sdk.p2.TelecontrolAck":
                    listener.receiveTelecontrolAck((TelecontrolAck) data);
                    break;
                case "rk.netDevice.sdk.p2.TimmingAck":
                    listener.receiveTimmingAck((TimmingAck) data);
                    break;
                case "rk.netDevice.sdk.p2.ParamIdsData":
                    listener.receiveParamIds((ParamIdsData) data);
                    break;
                case "rk.netDevice.sdk.p2.ParamData":
                    listener.receiveParam((ParamData) data);
                    break;
                case "rk.netDevice.sdk.p2.WriteParamAck":
                    listener.receiveWriteParamAck((WriteParamAck) data);
                    break;
                case "rk.netDevice.sdk.p2.TransDataAck":
                    listener.receiveTransDataAck((TransDataAck) data);
                    break;
                case "rk.netDevice.sdk.p2.HeartbeatData":
                    listener.receiveHeartbeatData((HeartbeatData) data);
                    break;
            }
        }
    }
}
