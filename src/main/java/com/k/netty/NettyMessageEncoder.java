/*
 * Serializes each outgoing NettyMessage by letting the message write itself into the buffer Netty
 * allocates, so the wire format lives in the message classes rather than here.
 */
package com.k.netty;

import com.k.netty.message.NettyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 消息编码
 */
public class NettyMessageEncoder extends MessageToByteEncoder<NettyMessage> implements ChannelHandler {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, NettyMessage message, ByteBuf buf) throws Exception {
        message.encode(buf);
    }
}
