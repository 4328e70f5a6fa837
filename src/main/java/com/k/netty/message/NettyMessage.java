/*
 * Defines the message contract: a message decodes itself from and encodes itself into a Netty
 * ByteBuf, and carries a correlation id, sender IP, session and connection id.
 */
package com.k.netty.message;

import com.k.netty.SocketSession;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface NettyMessage {
    @Override
    String toString();

    String  getCorrelationId();
    void  setCorrelationId(String obj);
    int decode(ByteBuf in) throws Exception;
    void encode(ByteBuf out) throws IOException;

    String getIp();
    void  setIp(String ip);

    SocketSession getSocketSession();
    void setSocketSession(SocketSession obj);

    String getSessionConnectionId();
    void setSessionConnectionId(String id);


}
