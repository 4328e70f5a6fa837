/*
 * Frames a test message as a 4-byte big-endian length followed by the UTF-8 bytes of the id, a
 * newline and the text. read checks that a whole frame is buffered without moving the reader
 * index, and only then calls decode to consume it. The library stamps ip, session and session id
 * onto received messages.
 */
package com.k.netty;

import com.k.netty.message.NettyMessage;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * The caller's part in the tests: a frame of a 4-byte length, then the correlation id, a newline
 * and the text.
 */
public class TestMessage implements NettyMessage {
    private String correlationId;
    private String text;
    private String ip;
    private SocketSession socketSession;
    private String sessionConnectionId;

    public TestMessage(String correlationId, String text) {
        this.correlationId = correlationId;
        this.text = text;
    }

    /**
     * The NettyMessageHelper: null until a whole frame is in the buffer.
     */
    public static NettyMessage read(ByteBuf in) {
        // Example: with a length of 10 and only 6 body bytes buffered, 10 is less than 14, so the
        // bytes stay in place.
        if (in.readableBytes() < 4 || in.readableBytes() < 4 + in.getInt(in.readerIndex())) {
            return null;
        }
        TestMessage message = new TestMessage(null, null);
        message.decode(in);
        return message;
    }

    @Override
    public int decode(ByteBuf in) {
        int length = in.readInt();
        // Limit 2: "1\nx\ny" gives id "1" and text "x\ny".
        String[] parts = in.readCharSequence(length, StandardCharsets.UTF_8).toString().split("\n", 2);
        correlationId = parts[0];
        text = parts[1];
        return 4 + length;
    }

    @Override
    public void encode(ByteBuf out) {
        // The length counts encoded bytes, so non-ASCII characters add more than one each.
        byte[] bytes = (correlationId + "\n" + text).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length).writeBytes(bytes);
    }

    public String getText() {
        return text;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public SocketSession getSocketSession() {
        return socketSession;
    }

    @Override
    public void setSocketSession(SocketSession socketSession) {
        this.socketSession = socketSession;
    }

    @Override
    public String getSessionConnectionId() {
        return sessionConnectionId;
    }

    @Override
    public void setSessionConnectionId(String sessionConnectionId) {
        this.sessionConnectionId = sessionConnectionId;
    }

    @Override
    public String toString() {
        return correlationId + ":" + text;
    }
}
