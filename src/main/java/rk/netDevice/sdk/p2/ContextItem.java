package rk.netDevice.sdk.p2;

import io.netty.channel.ChannelHandlerContext;

/**
 * 上下文实体: a device's channel context and its type, 1 TCP, 2 UDP.
 */
class ContextItem {
    private ChannelHandlerContext context;
    private int contextType;

    public ContextItem(ChannelHandlerContext context, int contextType) {
        this.context = context;
        this.contextType = contextType;
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    public int getContextType() {
        return contextType;
    }
}
