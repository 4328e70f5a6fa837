/*
 * Turns inbound bytes into NettyMessage objects inside a Netty pipeline by handing the buffer to
 * the configured NettyMessageHelper. A null result adds nothing to the output list, so the base
 * decoder, which keeps unread bytes buffered, calls decode again when more data arrives.
 */
package com.k.netty;

import com.k.netty.message.NettyMessage;
import com.k.netty.message.NettyMessageHelper;
import com.k.netty.tcp.client.NettyTCPSocketClient;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息解码
 */
public class NettyMessageDecoder extends ByteToMessageDecoder {
    /**
     * Logs under the NettyTCPSocketClient category rather than this class's own.
     */
    private final Logger logger = LoggerFactory.getLogger(NettyTCPSocketClient.class);
    NettyMessageHelper nettyMessageHelper;

    /**
     * The no-argument form leaves nettyMessageHelper null; it has to be assigned through the
     * package-visible field before decode runs.
     */
    public NettyMessageDecoder() {
        getLogger().debug("init NettyMessageDecoder");
    }

    public NettyMessageDecoder(NettyMessageHelper nettyMessageHelper) {
        this.nettyMessageHelper = nettyMessageHelper;
    }

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> list) throws Exception {
        // The start time feeds the debug line that reports how long deserialization took.
        long s = System.currentTimeMillis();
        NettyMessage nettyMessage = nettyMessageHelper.deserialize(in);
        if (nettyMessage != null) {
            getLogger().debug("message decode {}", nettyMessage);
            getLogger().debug("message decode time {}", (System.currentTimeMillis() - s));
            list.add(nettyMessage);
        }
    }

    public Logger getLogger() {
        return logger;
    }
}
