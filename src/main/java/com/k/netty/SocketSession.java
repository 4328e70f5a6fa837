package com.k.netty;

import com.k.netty.utilities.EventListener;

import java.io.IOException;

/**
 * 实例session接口类
 */
public interface SocketSession<T> {

    /**
     * 同步发送消息等待收到消息为止
     *
     * @param message 发送的消息
     * @throws InterruptedException 中断异常
     */
    boolean sendAwait(T message) throws InterruptedException;

    /**
     * session 存储值
     *
     * @param key 存储key
     * @param obj 值
     */
    void pushAttributes(String key, Object obj);

    /**
     * 根据key 获取值
     *
     * @param key 取值key
     * @return 返回值
     */
    Object getAttributes(String key);

    /**
     * 发送消息
     *
     * @param message 消息
     */
    void send(T message);


    /**
     * 获取session id
     *
     * @return session id
     */
    String getId();

    /**
     * 是否启动
     *
     * @return 状态
     */
    boolean isActive();

    /**
     * 是否打开连接
     *
     * @return 状态
     */
    boolean isOpen();

    /**
     * 断开连接
     *
     * @throws IOException
     * @throws InterruptedException
     */
    void close() throws IOException, InterruptedException;

    /**
     * Replaces the receiver of this session's lifecycle events.
     */
    void setEventListener(EventListener eventListener);

    /**
     * Blocking variant of close(); it returns only after the connection is shut down.
     */
    void closeSync() throws IOException, InterruptedException;

    /**
     * Remote address of the peer as a string.
     */
    String getIp();
}
