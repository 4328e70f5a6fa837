package com.k.netty.utilities;

import com.k.netty.SocketSession;
import com.k.netty.message.NettyMessage;

/**
 * 消息监听器
 */
public interface MessageProvider {
    /**
     * 收到消息回调
     *
     * @param nettyMessage  收到的消息
     * @param socketSession 消息所属session
     */
    void onMessageReceived(NettyMessage nettyMessage, SocketSession socketSession);
}
