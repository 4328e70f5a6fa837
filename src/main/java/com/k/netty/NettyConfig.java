/*
 * Holds the connection and pipeline settings as plain mutable fields, each read through a getter
 * and replaced through a setter. Numeric fields start with fixed defaults, while host, the socket,
 * the future map, the codec classes, the session class, the message helper and the session manager
 * start as null until set, and port starts at zero. No setter checks its argument, so a zero,
 * negative or null value is kept exactly as given. Object-valued settings are held by reference,
 * so a map or manager passed to a setter is the same instance that every later getter returns.
 */
package com.k.netty;

import com.k.netty.message.NettyMessageHelper;
import com.k.netty.tcp.client.NettyTCPSocketClientSession;

import io.netty.channel.ChannelHandler;

import java.util.Map;

/**
 * Implements the empty Config marker type, so an instance can be passed wherever a Config is
 * expected.
 */
public class NettyConfig implements Config {
    /**
     * Host starts as null and port as 0; nothing in this class supplies other values, so both stay
     * unset until their setters run.
     */
    private String host;
    private int port;
    /**
     * Boot and worker thread counts both default to 1.
     */
    private int bootEventLoopGroupThreads = 1;
    private int workerEventLoopGroupThreads = 1;
    /**
     * Connect and read timeouts both default to 30000, and keep-alive defaults to true.
     */
    private int connectTimeout = 30000;
    private boolean socketKeepAlive = true;
    private int readTimeout = 30000;
    /**
     * Connection count and backlog both default to 1.
     */
    private int maxConnection = 1;
    private int maxSobackLog = 1;
    /**
     * Defaults to 20000, separate from timeoutOperation below, which defaults to 500.
     */
    private long timeoutFutureWait = 20000;
    private NettySocket nettySocket;
    /**
     * Not created here: getFutures returns null until setFutures stores a map, and the stored map
     * is shared with whoever passed it in.
     */
    private Map<String, NettyFuture> futures;
    private int handlerType = 0;
    /**
     * Codec handlers are kept as Class objects rather than instances, and both default to null.
     */
    private Class<? extends ChannelHandler> decoder;
    private Class<? extends ChannelHandler> encoder;
    /**
     * Its bound restricts sesson to NettyTCPSocketClientSession or a subclass of it.
     */
    private Class<? extends NettyTCPSocketClientSession> sesson;
    private NettyMessageHelper nettyMessageHelper;
    private NettySocketSessionManager sessionManager;
    private long timeoutOperation = 500;
    /**
     * Defaults to 64000.
     */
    private int revSize = 64000;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getBootEventLoopGroupThreads() {
        return bootEventLoopGroupThreads;
    }

    public int getWorkerEventLoopGroupThreads() {
        return workerEventLoopGroupThreads;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public boolean isSocketKeepAlive() {
        return socketKeepAlive;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public int getMaxSobackLog() {
        return maxSobackLog;
    }

    public long getTimeoutFutureWait() {
        return timeoutFutureWait;
    }

    public NettySocket getNettySocket() {
        return nettySocket;
    }

    public Map<String, NettyFuture> getFutures() {
        return futures;
    }

    public int getHandlerType() {
        return handlerType;
    }

    public Class<? extends ChannelHandler> getDecoder() {
        return decoder;
    }

    public Class<? extends ChannelHandler> getEncoder() {
        return encoder;
    }

    public Class<? extends NettyTCPSocketClientSession> getSesson() {
        return sesson;
    }

    public NettyMessageHelper getNettyMessageHelper() {
        return nettyMessageHelper;
    }

    public NettySocketSessionManager getSessionManager() {
        return sessionManager;
    }

    public long getTimeoutOperation() {
        return timeoutOperation;
    }

    public int getRevSize() {
        return revSize;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBootEventLoopGroupThreads(int bootEventLoopGroupThreads) {
        this.bootEventLoopGroupThreads = bootEventLoopGroupThreads;
    }

    public void setWorkerEventLoopGroupThreads(int workerEventLoopGroupThreads) {
        this.workerEventLoopGroupThreads = workerEventLoopGroupThreads;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketKeepAlive(boolean socketKeepAlive) {
        this.socketKeepAlive = socketKeepAlive;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public void setMaxSobackLog(int maxSobackLog) {
        this.maxSobackLog = maxSobackLog;
    }

    public void setTimeoutFutureWait(long timeoutFutureWait) {
        this.timeoutFutureWait = timeoutFutureWait;
    }

    public void setNettySocket(NettySocket nettySocket) {
        this.nettySocket = nettySocket;
    }

    public void setFutures(Map<String, NettyFuture> futures) {
        this.futures = futures;
    }

    public void setHandlerType(int handlerType) {
        this.handlerType = handlerType;
    }

    public void setDecoder(Class<? extends ChannelHandler> decoder) {
        this.decoder = decoder;
    }

    public void setEncoder(Class<? extends ChannelHandler> encoder) {
        this.encoder = encoder;
    }

    public void setSesson(Class<? extends NettyTCPSocketClientSession> sesson) {
        this.sesson = sesson;
    }

    public void setNettyMessageHelper(NettyMessageHelper nettyMessageHelper) {
        this.nettyMessageHelper = nettyMessageHelper;
    }

    public void setSessionManager(NettySocketSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setTimeoutOperation(long timeoutOperation) {
        this.timeoutOperation = timeoutOperation;
    }

    public void setRevSize(int revSize) {
        this.revSize = revSize;
    }
}
