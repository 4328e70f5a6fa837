/*
 * Receives decoded messages as the last inbound handler of a client channel, stamps each with the
 * remote IP, this session and its id, and routes it by the configured handler type to the socket's
 * message callback, to the pending-future map, or to both. Channel lifecycle and error events go
 * to an optional EventListener and then to the socket's onSessionChangedListener. The channel
 * context is held while the channel is active and cleared on inactivity or close, and the send,
 * state and close methods all read it.
 */
package com.k.netty.tcp.client;

import com.k.netty.NettyConfig;
import com.k.netty.NettyFuture;
import com.k.netty.SocketSession;
import com.k.netty.message.NettyMessage;
import com.k.netty.utilities.EventListener;
import com.k.netty.utilities.EventType;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTCPSocketClientSession<T extends NettyMessage> extends ChannelInboundHandlerAdapter implements SocketSession<T>  {
    private String id;
    private ChannelHandlerContext channelHandlerContext;
    /**
     * Read from event loop threads; the constructor takes its futures map, so setFutures must
     * already have been called on this config.
     */
    private volatile NettyConfig nettyConfig;
    private Logger logger;
    /**
     * The same map object as the client's futures, obtained through nettyConfig, so the entries
     * completed here are the ones sendSync registered.
     */
    private  Map<String, NettyFuture> futures;
    EventListener eventListener;
    /**
     * Per-session key-value store; a repeated key replaces the previous value.
     */
    private Map<String, Object> attributes = new HashMap<>();


    public NettyTCPSocketClientSession(NettyConfig nettyConfig) {
        this.nettyConfig = nettyConfig;
        futures=nettyConfig.getFutures();
    }
    /**
     * Created lazily from the runtime class, so a subclass logs under its own name.
     */
    public Logger getLogger(){
        if(logger==null){
            logger  = LoggerFactory.getLogger(this.getClass());
        }
        return logger;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // The context is stored before the ACTIVE event fires, so listeners can already send
        // through this session.
        setChannelHandlerContext(ctx);
        getLogger().debug("socket active:  client {}",ctx.channel().remoteAddress().toString());
        sessionChangedListener(EventType.ACTIVE, this);
    }
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Cleared before the INACTIVE event so isActive and send already see the session as
        // closed; on INACTIVE the client fails all its pending futures.
        setChannelHandlerContext(null);
        getLogger().debug("socket inactive:  client {}",ctx.channel().remoteAddress().toString());
        sessionChangedListener(EventType.INACTIVE, this);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // super.channelRead passes the message on to any later handler before it is processed
        // here.
        super.channelRead(ctx, msg);
        // Any failure below, including a message that is not a NettyMessage or a null correlation
        // id from handleFuture, is caught and logged instead of reaching exceptionCaught, so the
        // channel stays open.
        try {
            NettyMessage message = (NettyMessage) msg;
            getLogger().debug("Message receiver socketcli: " + message);
            InetSocketAddress addr = (InetSocketAddress) ctx.channel().remoteAddress();
            message.setIp(addr.getAddress().getHostAddress());
            message.setSocketSession(this);
            message.setSessionConnectionId(getId());
            // Routing by handler type: 1 calls only the socket's onMessageReceived, 2 only
            // completes a pending future, and any other value, such as 0 or 3, does both in that
            // order.
            if(nettyConfig.getHandlerType()==1) {
                nettyConfig.getNettySocket().onMessageReceived(message, this);
            }else if(nettyConfig.getHandlerType()==2){
                handleFuture(message);
            }else{
                nettyConfig.getNettySocket().onMessageReceived(message, this);
                handleFuture(message);
            }
        }catch (Exception ex){
            getLogger().error("Error when hanlder message {}",ex);
        }
    }

    @Override
    public String getIp() {
        // Returns null when no context is held, that is before activation or after inactivity or
        // close.
        if(channelHandlerContext!=null){
            InetSocketAddress socketAddress = (InetSocketAddress) channelHandlerContext.channel().remoteAddress();
            return socketAddress.getAddress().getHostAddress();
        }
        return null;
    }

    /**
     * Looks up the future that sendSync registered under the message's correlation id, stores the
     * message as its data and only then marks it done, so waiters see the data; the entry is not
     * removed here.
     */
    void handleFuture(NettyMessage message){
        if(message.getCorrelationId()!=null) {
            NettyFuture<T> future = futures.get(message.getCorrelationId());
                if (future != null) {
                    ((NettyFuture) future).setData(message);
                    future.done();
                } else {
                    // A reply with no pending future, such as one whose future was already removed
                    // or failed, is only logged.
                    getLogger().debug("Future not found for corrId: " + message.getCorrelationId());
                }

        }else{
            // Thrown to channelRead, which catches and logs it.
            throw new RuntimeException(" netty CorrelationId null");
        }
    }
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super.exceptionCaught passes the exception on to the next handler.
        super.exceptionCaught(ctx, cause);
        getLogger().error("error on socket session " + ctx.channel().remoteAddress().toString(),cause);
        // Since && binds tighter than ||, the IOException test and its message tests form one
        // term: the channel closes on any read timeout, any decoder error, or an IOException whose
        // message contains "Connection reset by peer", and other errors leave it open. Closing
        // leads to channelInactive and its INACTIVE event.
        if (cause instanceof ReadTimeoutException || cause instanceof DecoderException ||
                (cause instanceof IOException) && cause.getMessage() != null
                        && cause.getMessage().contains("Connection reset by peer")) {
            try {
                ctx.close();
            } catch (final Exception ex) {
                getLogger().error("Cannot call channel inactive...", ex);
            }
        }
        // EXCEPTION is reported for every caught error, whether or not the channel was closed.
        sessionChangedListener(EventType.EXCEPTION,this);

    }

    @Override
    public void setEventListener(EventListener eventListener) {
        this.eventListener=eventListener;
    }
    /**
     * Calls the session's own listener first, if one is set, then the socket's; the socket is
     * reached through nettyConfig, so start must have set it.
     */
    public void sessionChangedListener(EventType type,SocketSession socketSession){
        if(eventListener!=null){
            eventListener.onEvent(type,socketSession);
        }
        nettyConfig.getNettySocket().onSessionChangedListener(type,socketSession);
    }
    @Override
    public void send(T message) {
        ChannelHandlerContext ctx = getChannelHandlerContext();
        // Throws when the context is gone or the channel is inactive or closed; the write itself
        // is not awaited.
        if (!isActive()) {
            throw new RuntimeException("Channel context hasn't been activated");
        }
        ctx.writeAndFlush(message);
    }
    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isActive() {
        // The context is read once, because channelInactive may clear it meanwhile.
        ChannelHandlerContext ctx = getChannelHandlerContext();
        return  ctx != null && ctx.channel().isActive() && isOpen();
    }
    @Override
    public boolean isOpen() {
        ChannelHandlerContext ctx = getChannelHandlerContext();
        return  ctx != null && ctx.channel().isOpen();
    }

    @Override
    public void close() throws IOException, InterruptedException {
        ChannelHandlerContext ctx = getChannelHandlerContext();
        // Closes the channel and then the context, each wait bounded by getTimeoutFutureWait
        // milliseconds, then clears the context so isActive reports false at once.
        if(ctx!=null) {
            if (ctx.channel() != null)
                ctx.channel().close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            ctx.close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            setChannelHandlerContext(null);
        }
    }

    @Override
    public boolean sendAwait(T obj) throws InterruptedException {
        ChannelHandlerContext ctx = getChannelHandlerContext();
        if (!isActive()) {
            throw new RuntimeException("Channel context hasn't been activated");
        }
        ChannelFuture channelFutureSend = ctx.channel().writeAndFlush(obj);
        if (channelFutureSend.awaitUninterruptibly(nettyConfig.getTimeoutOperation())) {
            if (channelFutureSend.isSuccess()) {
                return true;
            }
        } else {
            getLogger().error("write message was timeout {}", obj);
        }
        return false;
    }

    @Override
    public void pushAttributes(final String key, final Object obj) {
        attributes.put(key, obj);
    }

    @Override
    public Object getAttributes(String key) {
        return attributes.get(key);
    }

    @Override
    public void closeSync() throws IOException, InterruptedException {
        ChannelHandlerContext ctx = getChannelHandlerContext();
        if(ctx!=null) {
            if (ctx.channel() != null)
                ctx.channel().close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            ctx.close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            setChannelHandlerContext(null);
        }
    }

    private ChannelHandlerContext getChannelHandlerContext() {
        return this.channelHandlerContext;
    }

    private void setChannelHandlerContext(ChannelHandlerContext channelHandlerContext) {
        this.channelHandlerContext = channelHandlerContext;
    }
}
