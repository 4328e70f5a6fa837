/*
 * Handles one accepted TCP connection as the last inbound handler in its pipeline and exposes it
 * as a SocketSession. Netty lifecycle callbacks drive its state: channelActive stores the context
 * and registers with the shared session manager to obtain an id, channelRead stamps each decoded
 * NettyMessage with the sender's address, this session and its id before handing it to the gateway
 * from the config, and channelInactive clears the context and deregisters. Activation,
 * deactivation and each exception are reported to an optional EventListener and to the gateway.
 * The send and close methods work only through the stored context, so they depend on that
 * activation order.
 */
package com.k.netty.tcp.server;

import com.k.netty.NettyConfig;
import com.k.netty.NettySocketSessionManager;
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

public class NettyTCPSocketServerSession extends ChannelInboundHandlerAdapter  implements SocketSession<NettyMessage> {
    /**
     * Assigned by sessionManager.register in channelActive; null before that, which also makes
     * equals return false.
     */
    private String id;
    /**
     * Set in channelActive, cleared in channelInactive and close; null means no usable connection.
     */
    private ChannelHandlerContext channelHandlerContext;
    private NettyConfig nettyConfig;
    private EventListener eventListener;
    private Map<String, Object> attributes;
    private NettySocketSessionManager sessionManager;
    private Logger logger;

    public NettyTCPSocketServerSession(NettyConfig nettyConfig) {
        this.nettyConfig = nettyConfig;
        // The gateway's start puts the manager into the config before binding, so it is present
        // here for every connection.
        sessionManager = nettyConfig.getSessionManager();
        getLogger().info("init socket sesion ");
        attributes = new HashMap<>();
    }

    /**
     * Leaves nettyConfig, sessionManager and attributes null; of these only attributes can be set
     * afterwards, through setAttributes.
     */
    public NettyTCPSocketServerSession() {
        getLogger().info("init socket sesion ");
    }

    @Override
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The listener, when set, is told first; the gateway held by the config is always told.
     */
    public void sessionChangedListener(EventType eventType, SocketSession socketSession)
    {
        if(eventListener!=null)
            eventListener.onEvent(eventType,socketSession);
        nettyConfig.getNettySocket().onSessionChangedListener(eventType,socketSession);
    }

    public Logger getLogger()
    {

        if(logger==null)
            logger = LoggerFactory.getLogger(this.getClass());
        return logger;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The superclass call passes the event on to the next handler before this session
        // registers.
        super.channelActive(ctx);
        this.setChannelHandlerContext(ctx);
        // register returns the id under which the manager keeps this session.
        this.id= sessionManager.register(this);
        this.getLogger().debug("socket active:  client {} sessionId {}",ctx.channel().remoteAddress().toString(),id);
        this.sessionChangedListener(EventType.ACTIVE,this);

    }

    @Override
    public String getIp() {
        if(channelHandlerContext!=null) {
            InetSocketAddress socketAddress = (InetSocketAddress) channelHandlerContext.channel().remoteAddress();
            // InetAddress.toString puts a slash before the address text, which replace removes.
            return socketAddress.getAddress().toString().replace("/", "");
        }
        // Null before activation and after close or deactivation, since the context is gone then.
        return null;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Clearing the context first makes isOpen, isActive and send treat the session as closed
        // while the listeners run.
        this.setChannelHandlerContext(null);
        sessionManager.deregister(id);
        this.getLogger().debug("socket inactive:  client {} sessionId {}",ctx.channel().remoteAddress().toString(),id);
        this.sessionChangedListener(EventType.INACTIVE,this);
    }



    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Forwards the original message on to the next handler, then casts it, so anything other
        // than a NettyMessage from the decoder throws ClassCastException here.
        super.channelRead(ctx, msg);
        NettyMessage message = (NettyMessage) msg;
        this.getLogger().debug("Channel read{}",message);
        InetSocketAddress addr = (InetSocketAddress) ctx.channel().remoteAddress();
        // getHostAddress yields the bare textual address, with no slash to strip as in getIp.
        message.setIp(addr.getAddress().getHostAddress());
        message.setSocketSession(this);
        message.setSessionConnectionId(this.getId());
        nettyConfig.getNettySocket().onMessageReceived(message,this);

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Forwards the exception to the next handler before it is handled here.
        super.exceptionCaught(ctx, cause);
        this.getLogger().error("error on socket session "+ctx.channel().remoteAddress().toString(),cause);
        // Only a read timeout, a decode failure or an IOException whose message contains
        // "Connection reset by peer" closes the channel; that close fires channelInactive, which
        // deregisters the session, while other exceptions leave the connection open.
        if(cause instanceof ReadTimeoutException || cause instanceof DecoderException||((cause instanceof IOException && cause.getMessage() != null && cause.getMessage().contains("Connection reset by peer")))) {
            try {
                ctx.close();
            } catch (Exception e) {
                this.getLogger().error("Cannot call channel inactive...", e);

            }
        }
        // EXCEPTION is reported for every cause, whether or not the channel was closed.
        this.sessionChangedListener(EventType.EXCEPTION,this);


    }


    @Override
    public boolean isOpen() {
       ChannelHandlerContext ctx = this.getChannelHandlerContext();
       // An open channel may not yet be active, which is why isActive checks both.
       return ctx!=null&&ctx.channel().isOpen();

    }

    @Override
    public void send(NettyMessage message) {
        ChannelHandlerContext ctx = this.getChannelHandlerContext();
        // Fails fast instead of queuing the message when the session is not active.
        if(!this.isActive())
            throw new RuntimeException("Channel context hasn't been activated");
        // Writing through the context starts at this handler and moves toward the head, passing
        // the encoder added before it; the returned future is not awaited, so write failures do
        // not reach the caller.
        ctx.writeAndFlush(message);

    }

    @Override
    public boolean isActive() {
        // Active requires a stored context whose channel is both active and open. The context is
        // read once, because channelInactive may clear it meanwhile.
        ChannelHandlerContext ctx = this.getChannelHandlerContext();
        return ctx!=null&&ctx.channel().isActive()&&isOpen();
    }


    @Override
    public void close() throws IOException, InterruptedException {
       // The channel is closed first, then the context, each wait bounded by timeoutFutureWait
       // milliseconds. The context is then cleared so a later call does nothing. It is read once,
       // because channelInactive clears it as soon as the channel has closed.
       ChannelHandlerContext ctx = this.getChannelHandlerContext();
       if(ctx!=null) {
           if(ctx.channel()!=null)
               ctx.channel().close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
           ctx.close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
           this.setChannelHandlerContext(null);
       }
    }

    @Override
    public boolean equals(Object obj) {
        // Sessions are equal only when both ids are set and match; a session whose id is null
        // equals no session.
        if (!(obj instanceof NettyTCPSocketServerSession)) return false;
        NettyTCPSocketServerSession anotherSession = (NettyTCPSocketServerSession) obj;
        if (this.getId() != null && anotherSession.getId() != null) return this.getId().equals(anotherSession.getId());
        return false;
    }



    @Override
    public void closeSync() throws IOException, InterruptedException {
        ChannelHandlerContext ctx = this.getChannelHandlerContext();
        if(ctx!=null) {
            if(ctx.channel()!=null)
                ctx.channel().close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            ctx.close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            this.setChannelHandlerContext(null);
        }
    }

    @Override
    public boolean sendAwait(NettyMessage obj) throws InterruptedException {
        ChannelHandlerContext ctx = this.getChannelHandlerContext();
        if(!this.isActive())
            throw new RuntimeException("Channel context hasn't been activated");
        //check active before send .
        ChannelFuture channelFutureSend = ctx.channel().writeAndFlush(obj);
        // Waits up to timeoutOperation milliseconds; true only when the write finished in time and
        // succeeded, while a write that fails in time returns false without a log entry.
        if (channelFutureSend.awaitUninterruptibly(nettyConfig.getTimeoutOperation())) {
            if (channelFutureSend.isSuccess()) {
                this.getLogger().debug("send message success {}", obj);
                return true;
            }
        } else {
            this.getLogger().error("write message was timeout {}", obj);
        }
        return false;
    }


    @Override
    public void pushAttributes(String key, Object obj) {
        // Backed by a plain HashMap with no locking, so concurrent calls from several threads need
        // outside synchronization.
        attributes.put(key, obj);
    }

    @Override
    public Object getAttributes(String key) {
        return attributes.get(key);
    }

    @Override
    public String getId() {
        return this.id;
    }

    public NettyConfig getNettyConfig() {
        return nettyConfig;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    private ChannelHandlerContext getChannelHandlerContext() {
        return channelHandlerContext;
    }

    private void setChannelHandlerContext(ChannelHandlerContext channelHandlerContext) {
        this.channelHandlerContext = channelHandlerContext;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public NettySocketSessionManager getSessionManager() {
        return sessionManager;
    }
}
