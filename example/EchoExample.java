/*
 * Runs either a loopback echo server or a client, chosen by the arguments, and both sides frame
 * traffic with EchoMessage. The server gateway prints each session event and each received text,
 * then answers the text upper-cased through the message's own session. The client connects and,
 * for each text argument, sends it with sendSync and waits up to five seconds for the matching
 * reply. Any failure ends the client loop, and the client is closed in every case.
 */
import com.k.netty.NettyConfig;
import com.k.netty.SocketSession;
import com.k.netty.message.NettyMessage;
import com.k.netty.tcp.client.NettyTCPSocketClient;
import com.k.netty.tcp.server.NettyTCPSocketGateway;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library: an echo server on a NettyTCPSocketGateway and a client that sends its
 * texts with sendSync. Run from the project root after building (see README.md):
 * <pre>
 * java -cp "target/classes:target/dependency/*" example/EchoExample.java server PORT
 * java -cp "target/classes:target/dependency/*" example/EchoExample.java client HOST PORT TEXT...
 * </pre>
 */
public class EchoExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        NettyConfig config = new NettyConfig();
        // The helper is given the inbound buffer and returns null until a whole frame has arrived.
        // It is set before either branch because both roles decode with it.
        config.setNettyMessageHelper(EchoMessage::read);
        if (args.length == 2 && args[0].equals("server")) {
            config.setHost("127.0.0.1");
            config.setPort(Integer.parseInt(args[1]));
            // -1 is the value the tests use wherever several clients must stay connected. With the
            // default config, a second connection was closed straight after ACTIVE.
            config.setMaxConnection(-1);
            NettyTCPSocketGateway<NettyMessage> gateway = new NettyTCPSocketGateway<>(config);
            gateway.setEventListener((type, session) ->
                    System.out.println(type + " session " + session.getId() + " ip " + session.getIp()));
            gateway.setMessageProvider((message, session) -> {
                // The cast holds because the configured helper only builds EchoMessage.
                String text = ((EchoMessage) message).text;
                System.out.println("message from session " + message.getSessionConnectionId()
                        + " ip " + message.getIp() + ": " + text);
                // Copying the request's correlation id lets the client match this reply to its
                // sendSync future. For example, id X with "hi" comes back as id X with "HI".
                message.getSocketSession().send(new EchoMessage(message.getCorrelationId(), text.toUpperCase()));
            });
            gateway.start();
            System.out.println("listening on 127.0.0.1:" + args[1]);
        } else if (args.length >= 4 && args[0].equals("client")) {
            config.setHost(args[1]);
            config.setPort(Integer.parseInt(args[2]));
            NettyTCPSocketClient client = new NettyTCPSocketClient(config);
            try {
                client.start();
                for (int i = 3; i < args.length; i++) {
                    // Each message gets a fresh random id because reusing the id of a reply still
                    // pending makes sendSync throw.
                    NettyMessage reply = client.sendSync(new EchoMessage(UUID.randomUUID().toString(), args[i]))
                            .get(5, TimeUnit.SECONDS);
                    System.out.println(args[i] + " -> " + ((EchoMessage) reply).text);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            } finally {
                // Runs even when start fails, so the client is always closed.
                client.close();
            }
        } else {
            System.out.println("usage: server PORT | client HOST PORT TEXT...");
        }
    }

    /**
     * A frame of a 4-byte length, then the correlation id, a newline and the text.
     */
    static class EchoMessage implements NettyMessage {
        private String correlationId;
        private String text;
        /**
         * The library fills these three on received messages; messages built locally leave them
         * null.
         */
        private String ip;
        private SocketSession socketSession;
        private String sessionConnectionId;

        EchoMessage(String correlationId, String text) {
            this.correlationId = correlationId;
            this.text = text;
        }

        /**
         * The NettyMessageHelper: null until a whole frame is in the buffer.
         */
        static NettyMessage read(ByteBuf in) {
            // getInt peeks without moving the reader index, so a partial frame stays in the buffer
            // for the next call. Example: a length of 7 with 5 body bytes gives 9 readable bytes,
            // which is less than 11, so the result is null.
            if (in.readableBytes() < 4 || in.readableBytes() < 4 + in.getInt(in.readerIndex())) {
                return null;
            }
            EchoMessage message = new EchoMessage(null, null);
            message.decode(in);
            return message;
        }

        @Override
        public int decode(ByteBuf in) {
            int length = in.readInt();
            // A split limit of 2 keeps any later newlines in the text: "a\nb\nc" gives id "a" and
            // text "b\nc".
            String[] parts = in.readCharSequence(length, StandardCharsets.UTF_8).toString().split("\n", 2);
            correlationId = parts[0];
            text = parts[1];
            // Reports the bytes consumed: the 4-byte prefix plus the body.
            return 4 + length;
        }

        @Override
        public void encode(ByteBuf out) {
            // The prefix counts UTF-8 bytes, not characters: id "1" with "hi" makes a 4-byte body
            // and an 8-byte frame.
            byte[] bytes = (correlationId + "\n" + text).getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length).writeBytes(bytes);
        }

        public String getCorrelationId() { return correlationId; }
        public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }
        public String getIp() { return ip; }
        public void setIp(String ip) { this.ip = ip; }
        public SocketSession getSocketSession() { return socketSession; }
        public void setSocketSession(SocketSession socketSession) { this.socketSession = socketSession; }
        public String getSessionConnectionId() { return sessionConnectionId; }
        public void setSessionConnectionId(String id) { this.sessionConnectionId = id; }

        @Override
        public String toString() {
            return correlationId + ":" + text;
        }
    }
}
