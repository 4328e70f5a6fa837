/*
 * Connects over TCP with Netty to a configured host and port, and sends NettyMessage objects
 * through a pipeline of decoder, encoder and session handler. start must run first, because it
 * registers this client and the shared futures map in the NettyConfig, and each
 * NettyTCPSocketClientSession reads them when the pipeline is built. sendSync parks a NettyFuture
 * in that map under the message's correlation id, and the session completes it when a reply with
 * the same id arrives. An inactive event fails all pending futures, and close tears down the
 * scheduler, the channel and the event loop in that order.
 */
package com.k.netty.tcp.client;

import com.k.netty.NettyConfig;
import com.k.netty.NettyFuture;
import com.k.netty.NettyMessageDecoder;
import com.k.netty.NettyMessageEncoder;
import com.k.netty.NettySocket;
import com.k.netty.SocketSession;
import com.k.netty.message.NettyMessage;
import com.k.netty.utilities.EventType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTCPSocketClient  extends NettySocket {

    private final Logger logger = LoggerFactory.getLogger(NettyTCPSocketClient.class);
    private NettyConfig nettyConfig;
    private ChannelFuture channelFuture;
    private long timeAwait;
    /**
     * Pending request futures keyed by correlation id. start hands this same map object to
     * nettyConfig, so sessions complete entries from event loop threads while callers add them,
     * hence a concurrent map.
     */
    Map<String, NettyFuture> futures = new ConcurrentHashMap<>();
    private EventLoopGroup workerGroup;
    private int futureSchedulePoolSize;
    /**
     * Scheduler passed to every NettyFuture that sendSync creates; the single-argument constructor
     * gives it one thread.
     */
    private ScheduledExecutorService monitoringExecutorService;

    public NettyTCPSocketClient(NettyConfig nettyConfig) {
        this.nettyConfig = nettyConfig;
        monitoringExecutorService = Executors.newScheduledThreadPool(1);
    }

    /**
     * Like the other constructor, but the scheduler gets futureSchedulePoolSize threads; a
     * negative size makes Executors throw IllegalArgumentException.
     */
    public NettyTCPSocketClient(NettyConfig nettyConfig,int futureSchedulePoolSize) {
        this.nettyConfig = nettyConfig;
        monitoringExecutorService = Executors.newScheduledThreadPool(futureSchedulePoolSize);
    }
    @Override
    public void removeFuture(String id){
        // An id with no pending future is ignored.
        if(futures.containsKey(id)){
            futures.remove(id);
        }
    }

    /**
     *
     * Connects the client to the configured host and port.
     *
     */
    @Override
    public void start() throws InterruptedException {
        try {
            // Both must be set before connecting, because the session handler built in initChannel
            // reads the futures map and calls back this socket through nettyConfig.
            nettyConfig.setNettySocket(this);
            nettyConfig.setFutures(futures);
            workerGroup = new NioEventLoopGroup(nettyConfig.getWorkerEventLoopGroupThreads());
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(NioSocketChannel.class);
            b.option(ChannelOption.SO_KEEPALIVE, nettyConfig.isSocketKeepAlive());
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS,nettyConfig.getConnectTimeout());
            // initChannel runs once for each new channel, so each connection gets fresh handler
            // instances; a configured decoder, encoder or session type replaces the matching
            // default.
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // Order matters: inbound bytes pass the decoder before the session receives
                    // them as NettyMessage objects, while writes from the session or the channel
                    // go through the encoder.
                    if(nettyConfig.getDecoder()!=null){
                        ch.pipeline().addLast(nettyConfig.getDecoder().newInstance());
                    }else{
                        ch.pipeline().addLast(new NettyMessageDecoder(nettyConfig.getNettyMessageHelper()));
                    }
                    if(nettyConfig.getEncoder()!=null){
                        ch.pipeline().addLast(nettyConfig.getEncoder().newInstance());
                    }else{
                        ch.pipeline().addLast(new NettyMessageEncoder());
                    }
                    if(nettyConfig.getSesson()!=null){
                        ch.pipeline().addLast(nettyConfig.getSesson().newInstance());
                    }else{
                        ch.pipeline().addLast(new NettyTCPSocketClientSession(nettyConfig));
                    }

                }
            });

            // Start the client.
            channelFuture = b.connect(nettyConfig.getHost(), nettyConfig.getPort()).sync();

            if(channelFuture.await().isSuccess()) {
                getLogger().info("Connect to server {}:{}", nettyConfig.getHost(), nettyConfig.getPort());

            }else{
                throw new RuntimeException(" netty  socket tcp client  error, unable to connect to " + nettyConfig.getHost()+":"+nettyConfig.getPort());
            }
        } catch ( InterruptedException e) {
            // On interruption the event loop threads are shut down, waiting at most
            // getTimeoutFutureWait milliseconds, before the exception is passed on.
            if (workerGroup != null)
                workerGroup.shutdownGracefully().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
            throw e;
        }
    }
    /**
     * Shutdown the eventloop threads that are executing
     */
    @Override
    public void close() throws Exception {
        if (monitoringExecutorService != null) {
            try {
                monitoringExecutorService.shutdown();
                // Waits up to getTimeoutFutureWait milliseconds for scheduled tasks to finish,
                // then cancels whatever is left.
                if (!monitoringExecutorService.awaitTermination(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS)) {
                    monitoringExecutorService.shutdownNow();
                }
            } catch (Exception ex) {
                getLogger().error("Shutdown  monitoringExecutorService had exception {}",ex);
            }

        }
        // The channel is closed before the event loop shuts down so the close can still run on its
        // loop; each wait uses the same timeout.
        if(channelFuture!=null && channelFuture.channel()!=null)
            channelFuture.channel().close().await(nettyConfig.getTimeoutFutureWait(),TimeUnit.MILLISECONDS);

        if (workerGroup != null)
            workerGroup.shutdownGracefully().await(nettyConfig.getTimeoutFutureWait(),TimeUnit.MILLISECONDS);
    }
    /**
     * Runs the same teardown steps as close but only starts each one and waits for none, so it
     * returns at once.
     */
    public void closeUnsafe() throws Exception {
        if (monitoringExecutorService != null) {
            try {
                monitoringExecutorService.shutdown();
            } catch (Exception ex) {
                getLogger().error("Shutdown  monitoringExecutorService had exception {}",ex);
            }

        }
        if(channelFuture!=null && channelFuture.channel()!=null)
            channelFuture.channel().close();
        if (workerGroup != null)
            workerGroup.shutdownGracefully();
    }

    @Override
    public boolean sendWait(NettyMessage  message) throws Exception {
        // Returns true only when the write completes successfully within getTimeoutOperation
        // milliseconds; an inactive connection, a failed write or a timeout all give false, and
        // only the timeout is logged.
        if (isActive()) {
            ChannelFuture channelFutureSend = channelFuture.channel().writeAndFlush(message);
            if(channelFutureSend.awaitUninterruptibly(nettyConfig.getTimeoutOperation())){
                if(channelFutureSend.isSuccess()){
                    return true;
                }
            }else{
                getLogger().error("write message was timeout {}",message);
            }
        }
        return false;
    }
    public NettyFuture<NettyMessage> sendSync(final NettyMessage message) throws InterruptedException {
        if (isActive()) {
                // The future is registered before the write so a reply that arrives at once can
                // still be matched by the session.
                NettyFuture<NettyMessage> future = new NettyFuture<>(this, monitoringExecutorService);
                future.setId(message.getCorrelationId());
                // A correlation id that is already pending is rejected and the existing future is
                // kept; a null id makes the ConcurrentHashMap throw NullPointerException.
                if(futures.containsKey(message.getCorrelationId())){
                    throw new InterruptedException(" more message sended on time");
                }
                futures.put(message.getCorrelationId(), future);
                // The write result is not awaited here; the caller waits on the returned future
                // for the reply.
                channelFuture.channel().writeAndFlush(message);
                return future;
        } else {
            throw new InterruptedException("connection inactive");
        }
    }
    @Override
    public void onSessionChangedListener(EventType type, SocketSession socketSession){
        // Once the connection drops no reply can arrive, so each waiting future is failed with an
        // InterruptedException and the map is emptied, which frees those correlation ids for
        // reuse.
        if(type==EventType.INACTIVE){
            for (NettyFuture future:futures.values()) {
                if(future!=null){
                    future.interrupt(new InterruptedException("connection inactive"));
                }
            }
            futures.clear();
        }
        // Every event type, INACTIVE included, then goes on to the parent socket's handling.
        super.onSessionChangedListener(type,socketSession);
    }

    @Override
    public boolean isActive() {
        try{
            // Active means the connect succeeded and its channel is still open and connected;
            // before start, channelFuture is null and the result is false.
            return  (channelFuture != null) && (channelFuture.isSuccess()) && (channelFuture.channel()!= null) && channelFuture.channel().isActive();
        }catch (Exception ex){
            getLogger().error("Error when checked NettyGatewayState {}",ex);
        }
        return  false;
    }
    @Override
    public void send(NettyMessage message) throws Exception {
        if (isActive()) {
            // The write is not awaited, so a failed write is not reported to the caller.
            channelFuture.channel().writeAndFlush(message);
        } else {
            throw new IOException("connect inactive");
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public ChannelFuture getChannelFuture() {
        return channelFuture;
    }
}
