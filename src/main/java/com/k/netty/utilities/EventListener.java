package com.k.netty.utilities;

import com.k.netty.SocketSession;

/**
 * 事件监听器
 */
public interface EventListener {
    /**
     * 会话事件回调
     *
     * @param eventType     事件类型
     * @param socketSession 事件所属session
     */
    void onEvent(EventType eventType, SocketSession socketSession);
}
