package com.k.netty;

import com.k.netty.message.NettyMessage;
import com.k.netty.utilities.EventListener;
import com.k.netty.utilities.EventType;
import com.k.netty.utilities.MessageProvider;

/**
 * socket框架
 */
public abstract class NettySocket {
    /**
     * Listeners are volatile so a setter on one thread is seen by I/O threads without locking.
     * Either may be null, and events are then dropped silently.
     */
    private volatile MessageProvider messageProvider;
    private volatile EventListener eventListener;

    /**
     * 启动主入口
     *
     * @throws InterruptedException 中断异常
     */
    public abstract void start() throws InterruptedException;


    /**
     * 关闭socket
     *
     * @throws Exception 错误异常
     */
    public abstract void close() throws Exception;

    /**
     * 是否启动
     *
     * @return 状态
     */
    public abstract boolean isActive();

    /**
     * 消除future
     *
     * @param id 消息id
     */
    public abstract void removeFuture(String id);

    /**
     * Forwards session lifecycle events; when no listener is set, the event is ignored.
     */
    public void onSessionChangedListener(EventType eventType, SocketSession socketSession) {
        if (eventListener != null) {
            eventListener.onEvent(eventType, socketSession);
        }
    }

    /**
     * Forwards inbound messages to the provider; when no provider is set, the message is discarded
     * rather than queued.
     */
    public void onMessageReceived(NettyMessage nettyMessage, SocketSession socketClientSession) {
        if (messageProvider != null) {
            messageProvider.onMessageReceived(nettyMessage, socketClientSession);
        }
    }

    /**
     * 发送等待
     *
     * @param message 消息
     * @return 返回状态
     * @throws Exception 异常
     */
    public abstract boolean sendWait(NettyMessage message) throws Exception;

    /**
     * 发送消息
     *
     * @param message 消息
     * @throws Exception 异常
     */
    public abstract void send(NettyMessage message) throws Exception;

    /**
     * 设置消息监听器
     *
     * @param messageProvider 监听器
     */
    public void setMessageProvider(MessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    /**
     * 设置事件监听器
     *
     * @param eventListener 监听器
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

}
