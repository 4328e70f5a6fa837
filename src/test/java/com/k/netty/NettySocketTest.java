/*
 * Exercises a real gateway and client over loopback, both framing with TestMessage. The gateway
 * and client helpers wire each side's listener and provider into blocking queues, and every test
 * waits on those queues with timed polls because the callbacks arrive on other threads. Each
 * socket is recorded in a list so that closeAll shuts it after every test, whether the test passed
 * or not. The tests cover session events, message stamping, the connection cap, read timeouts,
 * future pairing, handler types, the session manager and codecs configured by class.
 */
package com.k.netty;

import com.k.netty.message.NettyMessage;
import com.k.netty.tcp.client.NettyTCPSocketClient;
import com.k.netty.tcp.server.NettyTCPSocketGateway;
import com.k.netty.tcp.server.NettyTCPSocketServerSession;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

public class NettySocketTest {
    /**
     * Every gateway and client built here is added, so a failed assertion still leaves nothing
     * running.
     */
    private final List<NettySocket> sockets = new ArrayList<>();
    /**
     * Server events read "TYPE sessionId" and client events read "TYPE ip". Several tests parse
     * these formats.
     */
    private final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<NettyMessage> serverReceived = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<NettyMessage> clientReceived = new LinkedBlockingQueue<>();

    @AfterEach
    void closeAll() throws Exception {
        for (NettySocket socket : sockets) {
            socket.close();
        }
    }

    /**
     * A gateway on a free loopback port that answers each message with its text upper-cased,
     * except the text "silent", which gets no answer.
     */
    private NettyTCPSocketGateway<NettyMessage> gateway(NettyConfig config) throws Exception {
        // No port is set, and the client helper reads the bound port back from the channel.
        config.setHost("127.0.0.1");
        config.setNettyMessageHelper(TestMessage::read);
        NettyTCPSocketGateway<NettyMessage> gateway = new NettyTCPSocketGateway<>(config);
        gateway.setEventListener((type, session) -> serverEvents.add(type + " " + session.getId()));
        gateway.setMessageProvider((message, session) -> {
            serverReceived.add(message);
            TestMessage request = (TestMessage) message;
            // "silent" leaves the sender's sendSync future pending, which the timeout and failure
            // tests rely on.
            if (!request.getText().equals("silent")) {
                session.send(new TestMessage(request.getCorrelationId(), request.getText().toUpperCase()));
            }
        });
        // Registered before start, so it is closed even if start throws.
        sockets.add(gateway);
        gateway.start();
        return gateway;
    }

    private NettyTCPSocketClient client(NettyTCPSocketGateway<?> gateway, NettyConfig config) throws Exception {
        config.setHost("localhost");
        // Uses the port the gateway actually bound, read from its channel's local address.
        config.setPort(((InetSocketAddress) gateway.getChannelFuture().channel().localAddress()).getPort());
        config.setNettyMessageHelper(TestMessage::read);
        NettyTCPSocketClient client = new NettyTCPSocketClient(config);
        client.setEventListener((type, session) -> clientEvents.add(type + " " + session.getIp()));
        client.setMessageProvider((message, session) -> clientReceived.add(message));
        sockets.add(client);
        client.start();
        return client;
    }

    private static String text(NettyMessage message) {
        return message == null ? null : ((TestMessage) message).getText();
    }

    @Test
    void gatewayListensUntilCloseEndsItsSessions() throws Exception {
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(new NettyConfig());
        assertTrue(gateway.isActive());
        NettyTCPSocketClient client = client(gateway, new NettyConfig());
        assertEquals("ACTIVE 127.0.0.1", clientEvents.poll(5, SECONDS));

        gateway.close();
        assertFalse(gateway.isActive());
        // When the gateway closes, the client's session ends, and it no longer reports an ip.
        assertEquals("INACTIVE null", clientEvents.poll(5, SECONDS));
        assertFalse(client.isActive());
    }

    @Test
    void messageIsStampedAndReplyGoesBackThroughItsSession() throws Exception {
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(new NettyConfig());
        NettyTCPSocketClient client = client(gateway, new NettyConfig());
        client.send(new TestMessage("1", "hello"));

        // poll returns null after five seconds rather than blocking forever, so a missing message
        // fails the test instead of hanging it.
        NettyMessage message = serverReceived.poll(5, SECONDS);
        assertEquals("127.0.0.1", message.getIp());
        assertNotNull(message.getSessionConnectionId());
        // The stamped session is the same object the manager stores under the stamped id.
        assertSame(gateway.getSessionManager().getSessionFromId(message.getSessionConnectionId()), message.getSocketSession());
        NettyMessage reply = clientReceived.poll(5, SECONDS);
        assertEquals("1", reply.getCorrelationId());
        assertEquals("HELLO", text(reply));

        // the client's session gives the bare address and keeps its attributes
        assertEquals("ACTIVE 127.0.0.1", clientEvents.poll(5, SECONDS));
        SocketSession clientSession = reply.getSocketSession();
        clientSession.pushAttributes("user", "k");
        assertEquals("k", clientSession.getAttributes("user"));
        clientSession.close();
        assertFalse(client.isActive());
    }

    @Test
    void sessionsAreNamedByTheManagerAndCappedByMaxConnection() throws Exception {
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(new NettyConfig());
        NettyTCPSocketClient first = client(gateway, new NettyConfig());
        // Strips the event prefix to get the id, for example "ACTIVE abc" gives "abc".
        String id = serverEvents.poll(5, SECONDS).substring("ACTIVE ".length());
        assertTrue(gateway.getSessionManager().hasSession(id));

        NettyTCPSocketClient second = client(gateway, new NettyConfig());
        // The default cap admits one session. The second connection is activated and closed with
        // no id, and the manager still holds only the first session.
        assertEquals("ACTIVE null", serverEvents.poll(5, SECONDS));
        assertEquals("INACTIVE null", serverEvents.poll(5, SECONDS));
        assertEquals(1, gateway.getSessionManager().getAllSocketSession().size());
        assertTrue(first.isActive());

        first.close();
        assertEquals("INACTIVE " + id, serverEvents.poll(5, SECONDS));
        assertFalse(gateway.getSessionManager().hasSession(id));

        // closeSync from this thread races channelInactive, which clears the context on the event loop
        int port = ((InetSocketAddress) gateway.getChannelFuture().channel().localAddress()).getPort();
        // Twenty raw sockets give the race described above many chances to appear.
        // Try-with-resources closes each socket after its check.
        for (int i = 0; i < 20; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                id = serverEvents.poll(5, SECONDS).substring("ACTIVE ".length());
                gateway.getSessionManager().getSessionFromId(id).closeSync();
                assertEquals("INACTIVE " + id, serverEvents.poll(5, SECONDS));
            }
        }
    }

    @Test
    void readTimeoutInMillisecondsReachesTheSession() throws Exception {
        NettyConfig config = new NettyConfig();
        // 300 is taken as milliseconds. The client sends nothing, so the server session reports
        // EXCEPTION and then INACTIVE well within the five-second polls.
        config.setReadTimeout(300);
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(config);
        client(gateway, new NettyConfig());
        String id = serverEvents.poll(5, SECONDS).substring("ACTIVE ".length());
        assertEquals("EXCEPTION " + id, serverEvents.poll(5, SECONDS));
        assertEquals("INACTIVE " + id, serverEvents.poll(5, SECONDS));
    }

    @Test
    void sendSyncPairsRepliesWithTheirFutures() throws Exception {
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(new NettyConfig());
        NettyTCPSocketClient client = client(gateway, new NettyConfig());
        NettyFuture<NettyMessage> one = client.sendSync(new TestMessage("a", "one"));
        NettyFuture<NettyMessage> two = client.sendSync(new TestMessage("b", "two"));
        BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
        // The callback is added after sending, yet it still receives the reply.
        two.setCallback((data, e) -> callbacks.add(text(data)));
        // Waiting on the second future first shows that replies are paired by correlation id, not
        // by order.
        assertEquals("TWO", text(two.get(5, SECONDS)));
        assertEquals("ONE", text(one.get(5, SECONDS)));
        assertEquals("TWO", callbacks.poll(5, SECONDS));

        NettyFuture<NettyMessage> pending = client.sendSync(new TestMessage("c", "silent"));
        // Reusing id "c" while its first future is pending makes sendSync throw
        // InterruptedException.
        assertThrows(InterruptedException.class, () -> client.sendSync(new TestMessage("c", "again")));
        pending.setCallback((data, e) -> callbacks.add(e));
        // Closing the gateway fails the pending future, and its callback receives
        // InterruptedException as the error.
        gateway.close();
        assertInstanceOf(InterruptedException.class, callbacks.poll(5, SECONDS));
    }

    @Test
    void timedOutGetAlwaysThrows() throws Exception {
        NettyTCPSocketClient client = client(gateway(new NettyConfig()), new NettyConfig());
        // Fifty unanswered sends, with ids t0 to t49, check that a 5 ms get throws
        // TimeoutException every time instead of returning null.
        for (int i = 0; i < 50; i++) {
            NettyFuture<NettyMessage> future = client.sendSync(new TestMessage("t" + i, "silent"));
            assertThrows(TimeoutException.class, () -> future.get(5, MILLISECONDS));
        }
    }

    @Test
    void handlerTypeOneFeedsTheProviderAndTwoTheFutures() throws Exception {
        NettyConfig config = new NettyConfig();
        // Lifts the one-session cap so both clients below can connect.
        config.setMaxConnection(-1);
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(config);
        NettyConfig providerOnly = new NettyConfig();
        providerOnly.setHandlerType(1);
        NettyFuture<NettyMessage> unanswered = client(gateway, providerOnly).sendSync(new TestMessage("1", "x"));
        assertEquals("X", text(clientReceived.poll(5, SECONDS)));
        // With handler type 1, replies reach only the provider, so this future never completes.
        assertThrows(TimeoutException.class, () -> unanswered.get(300, MILLISECONDS));

        NettyConfig futuresOnly = new NettyConfig();
        futuresOnly.setHandlerType(2);
        assertEquals("Y", text(client(gateway, futuresOnly).sendSync(new TestMessage("2", "y")).get(5, SECONDS)));
        // With handler type 2, replies complete futures only, so the provider's queue stays empty.
        assertNull(clientReceived.poll(300, MILLISECONDS));
    }

    @Test
    void sessionManagerGivesDistinctIdsOnceAndIgnoresUnknownIds() {
        NettySocketSessionManager manager = new NettySocketSessionManager();
        // -1 keeps the cap from refusing the second registration, so the checks below test only
        // ids and duplicates.
        manager.setMaxSession(-1);
        SocketSession first = new NettyTCPSocketServerSession(new NettyConfig());
        String id = manager.register(first);
        assertNotEquals(id, manager.register(new NettyTCPSocketServerSession(new NettyConfig())));
        assertThrows(RuntimeException.class, () -> manager.register(first));
        assertNull(manager.deregister("unknown"));
        assertNull(manager.deregister(null));
        // Deregistering a known id returns the registered session itself.
        assertSame(first, manager.deregister(id));
    }

    @Test
    void configuredCodecClassesServeEachConnection() throws Exception {
        NettyConfig config = new NettyConfig();
        config.setMaxConnection(-1);
        // Classes are given instead of instances. Each of the two connections gets its own decoder
        // and encoder, so each set collects two distinct objects.
        config.setDecoder(RecordingDecoder.class);
        config.setEncoder(RecordingEncoder.class);
        NettyTCPSocketGateway<NettyMessage> gateway = gateway(config);
        for (String id : new String[]{"1", "2"}) {
            assertEquals("HI", text(client(gateway, new NettyConfig()).sendSync(new TestMessage(id, "hi")).get(5, SECONDS)));
        }
        assertEquals(2, RecordingDecoder.used.size());
        assertEquals(2, RecordingEncoder.used.size());
    }

    public static class RecordingDecoder extends NettyMessageDecoder {
        /**
         * The set relies on Object's identity equals, so each instance that handles traffic counts
         * once.
         */
        static final Set<RecordingDecoder> used = ConcurrentHashMap.newKeySet();

        public RecordingDecoder() {
            // The class is configured by its no-arg constructor, so the decoder sets its own
            // helper here.
            nettyMessageHelper = TestMessage::read;
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            used.add(this);
            super.decode(ctx, in, out);
        }
    }

    public static class RecordingEncoder extends NettyMessageEncoder {
        static final Set<RecordingEncoder> used = ConcurrentHashMap.newKeySet();

        @Override
        protected void encode(ChannelHandlerContext ctx, NettyMessage message, ByteBuf buf) throws Exception {
            used.add(this);
            super.encode(ctx, message, buf);
        }
    }
}
