/*
 * Builds and runs a Netty NIO TCP server from a NettyConfig. start creates the session manager and
 * stores it and this gateway back into the config, where each default NettyTCPSocketServerSession
 * reads them, and only then binds, blocking until the bind completes. isRunning reports whether
 * the bound server channel is still active. stop, also reached through close, shuts down in order:
 * every registered session, then the server channel, then the worker and boss groups, each wait
 * capped by timeoutFutureWait.
 */
package com.k.netty.tcp.server;

import com.k.netty.NettyConfig;
import com.k.netty.NettyMessageDecoder;
import com.k.netty.NettyMessageEncoder;
import com.k.netty.NettySocket;
import com.k.netty.NettySocketSessionManager;
import com.k.netty.SocketSession;
import com.k.netty.message.NettyMessage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP server gateway. start() binds the port and gives every accepted connection its own pipeline:
 * decoder, encoder, optionally a read-timeout handler, and the session handler. Outbound traffic
 * goes through the sessions, because send and sendWait on the gateway itself are not supported.
 */
public class NettyTCPSocketGateway<T> extends NettySocket {

	/**
	 * Created lazily by getLogger on first use.
	 */
	private Logger logger;
	private NettySocketSessionManager sessionManager;
	/**
	 * Result of the bind in start; null before start, and isRunning and stop both check it.
	 */
	private ChannelFuture channelFuture;
	/**
	 * Standard Netty split: the boss group accepts connections and the worker group does the I/O
	 * of accepted channels.
	 */
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;
	private NettyConfig nettyConfig;

	public NettyTCPSocketGateway(NettyConfig nettyConfig) {
		super();
		this.nettyConfig = nettyConfig;
	}

	/**
	 * Does nothing for this server gateway.
	 */
	@Override
	public void removeFuture(String id) {
	}

	private Logger getLogger()
	{
		if(logger==null)
			logger = LoggerFactory.getLogger(getClass());
		return logger;
	}

	@Override
	public void start() throws InterruptedException {
		//create session manager
		sessionManager = new NettySocketSessionManager();
		sessionManager.setMaxSession(nettyConfig.getMaxConnection());
		// Stored in the config so that each default session built in initChannel registers with
		// this same manager; it has to be set before bind accepts a connection.
		nettyConfig.setSessionManager(sessionManager);
		if (nettyConfig == null) throw new RuntimeException("not found to config ");
		bossGroup = new NioEventLoopGroup(nettyConfig.getBootEventLoopGroupThreads());
		workerGroup = new NioEventLoopGroup(nettyConfig.getWorkerEventLoopGroupThreads());
		bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup);
		bootstrap.channel(NioServerSocketChannel.class);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, nettyConfig.getRevSize());
		bootstrap.option(ChannelOption.SO_RCVBUF, nettyConfig.getRevSize());
		// Sessions call onMessageReceived and onSessionChangedListener on the socket stored here,
		// so incoming traffic and lifecycle events reach this gateway.
		nettyConfig.setNettySocket(this);
		// initChannel runs once per accepted connection, so each channel gets fresh decoder,
		// encoder and session instances; inbound data passes the decoder before it reaches the
		// session as a NettyMessage.
		bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) throws Exception {
				//decoder 
				if (nettyConfig.getDecoder() != null) {
					ch.pipeline().addLast(nettyConfig.getDecoder().newInstance());
				} else {
					ch.pipeline().addLast(new NettyMessageDecoder(nettyConfig.getNettyMessageHelper()));
				}
				//encoder
				if (nettyConfig.getEncoder() != null) {
					ch.pipeline().addLast(nettyConfig.getEncoder().newInstance());
				} else {
					ch.pipeline().addLast(new NettyMessageEncoder());
				}
				// A value of -1 disables the read timeout. Any other value is passed to
				// ReadTimeoutHandler in milliseconds, ahead of the session so that it sees the timeout.
				if(nettyConfig.getReadTimeout()!=-1)
				ch.pipeline().addLast(new ReadTimeoutHandler(nettyConfig.getReadTimeout(), TimeUnit.MILLISECONDS));
				//session
				if (nettyConfig.getSesson() != null) {
					ch.pipeline().addLast(nettyConfig.getSesson().newInstance());
				} else {
					ch.pipeline().addLast(new NettyTCPSocketServerSession(nettyConfig));
				}
			}

		});
		// option() settings apply to the listening channel and childOption() settings to each
		// accepted connection.
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, nettyConfig.getConnectTimeout());
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, nettyConfig.isSocketKeepAlive());
		bootstrap.option(ChannelOption.SO_BACKLOG, nettyConfig.getMaxSobackLog());
		// With no host, bind(port) listens on every local address.
		if(nettyConfig.getHost()==null||nettyConfig.getHost().isEmpty())
		channelFuture = bootstrap.bind(nettyConfig.getPort());
		else channelFuture = bootstrap.bind(nettyConfig.getHost(),nettyConfig.getPort());
		try {
			// await blocks until the bind finishes; a failed bind and an interrupt while waiting
			// both leave start with a RuntimeException.
			if (!channelFuture.await().isSuccess()) {
				throw new RuntimeException(
						"Gateway netty socket tcp  error, unable to bind to " + nettyConfig.getHost() + ":" + nettyConfig.getPort());
			} else
				getLogger().debug(
						"Gateway netty socket tcp success binding to " + nettyConfig.getHost() + ":" + nettyConfig.getPort());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isActive() {
		return (this.isRunning());
	}

	public boolean isRunning() {
		try {
			// Running only when the bind succeeded and its channel is still active; any exception
			// during the check also counts as not running.
			if (channelFuture == null || !channelFuture.isSuccess() || channelFuture.channel() == null || !channelFuture.channel().isActive())
				return false;
			else
				return true;
		} catch (Exception e) {
			getLogger().error("Error when checked NettyGatewayState {}", e);
			return false;
		}
	}

	public void stop() throws Exception {
		if (this.getSessionManager() != null) {
			// Sessions are closed before the server channel; an IOException from one session is
			// only logged so the rest still close, but an InterruptedException from close leaves
			// stop early.
			for (SocketSession sess : this.getSessionManager().iterator()) {
				try {
					if (sess != null)
						sess.close();
				} catch (IOException e) {
					getLogger().warn("Unable to close session: {}", sess.getId());
				}
			}
		}

		// Each await returns after at most timeoutFutureWait milliseconds, and its result is not
		// checked, so a slow close or shutdown does not stop the following steps.
		if (channelFuture != null && channelFuture.channel() != null)
			channelFuture.channel().close().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
		if (workerGroup != null)
			workerGroup.shutdownGracefully().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
		if (bossGroup != null)
			bossGroup.shutdownGracefully().await(nettyConfig.getTimeoutFutureWait(), TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() throws Exception {
		this.stop();
	}

	@Override
	public void send(NettyMessage message) throws Exception {
		throw new NoSuchMethodException("method do not support");
	}

	@Override
	public boolean sendWait(NettyMessage message) throws Exception {
		throw new NoSuchMethodException("method do not support");
	}

	public NettySocketSessionManager getSessionManager() {
		return sessionManager;
	}

	public ChannelFuture getChannelFuture() {
		return channelFuture;
	}
}
