package com.apple.transporter.commlink.impl;

import com.apple.transporter.commlink.api.TransporterConnectionClient;
import com.apple.transporter.commlink.api.TransporterConnectionService;
import com.apple.transporter.commlink.request.action.EchoActionHandler;
import com.apple.transporter.commlink.request.action.NotifyActionHandler;
import com.apple.transporter.commlink.request.action.QuitActionHandler;
import com.apple.transporter.core.log.JSONMessageLogger;
import com.apple.transporter.core.log.LogMessageType;
import com.apple.transporter.core.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TransporterConnectionServiceImpl
 * 
 * The implementation class for the {@link com.apple.transporter.commlink.api.TransporterConnectionService}
 * 
 * @see com.apple.transporter.commlink.api.TransporterConnectionService
 *
 */
public class TransporterConnectionServiceImpl implements TransporterConnectionService {

    private final ExecutorService pool;
	/**
	 * Concurrent queue because clients are added from accept completions and removed from client
	 * close callbacks on pool threads.
	 */
	private final ConcurrentLinkedQueue<TransporterAsyncClientConnection> clients;
	private final int port;
	private final String authToken;
	
	// objects for performing the work of listening for and establishing connections
	private AsynchronousChannelGroup channelGroup;
	private AsynchronousServerSocketChannel server;
	
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	private AtomicReference<Future<Void>> shutdownHook = new AtomicReference<Future<Void>>();

	static {
		// register all the default actions for core functions.
		EchoActionHandler.registerWithName("echo");
		// Action registration runs once per class load, shared by every service instance.
		NotifyActionHandler.registerWithName("notify");
	}
	
	
	/**
	 * Create a {@link com.apple.transporter.commlink.api.TransporterConnectionService}
	 * @param poolsize size of thread pool to service clients with
	 * @param port port to listen on
	 * @param authToken token used to authorize clients
	 */
	public TransporterConnectionServiceImpl(int poolsize, int port, String authToken) {
		this.pool = Executors.newFixedThreadPool(poolsize);
		this.clients = new ConcurrentLinkedQueue<TransporterAsyncClientConnection>();
		this.port = port;
		this.authToken = authToken;
		
		// the quit action needs this service so that it can stop it.
		QuitActionHandler.registerWithName("quit", this);
	}
	
	@Override
	public void start() {
		if (isRunning.get()) {
			throw new IllegalStateException("already running Transporter Connection Service");
		}
		
		// The pool is shut down during stop and cannot be reused, so a stopped service cannot
		// start again.
		if (pool.isShutdown()) {
			throw new IllegalStateException("Transporter Connection Service was shutdown, it is not restartable.");
		}
		
		// start a new thread to listen 
		this.pool.execute(this);
	}
	
	@Override
	public void run() {
		// Set before the server opens, so a second start call arriving in the meantime is
		// rejected.
		this.isRunning.set(true);
		
		try {
			// create and open a server
			this.channelGroup = AsynchronousChannelGroup.withThreadPool(pool);
			this.server = AsynchronousServerSocketChannel.open(channelGroup);
			if (!this.server.isOpen()) {
				Logger.error("could not open a server socket");
				stop();
				return;
			}
			
			this.server.setOption(StandardSocketOptions.SO_RCVBUF, 1024);
			this.server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			
			// Binds only to the IPv6 loopback address, so only local clients can connect; a port
			// of 0 lets the system choose one.
			InetSocketAddress address = new InetSocketAddress("::1", port);
			this.server.bind(address);
			// capture the address that was actually bound, so its port can be reported.
			if (server.getLocalAddress() instanceof InetSocketAddress) {
				address = (InetSocketAddress) server.getLocalAddress();
			}
			
			// report use of port
			Map<String,Object> payload = new HashMap<String,Object>();
			payload.put("port", address.getPort());
			JSONMessageLogger.extreme(LogMessageType.CONNECTION_SERVICE_PORT, payload);
			
			// start accepting clients
			startAcceptingConnections();
			
		} catch (IOException iox) {
			Logger.error("Could not open a server conection", iox);
			stop();
		}
	}
	
	private void startAcceptingConnections() {
		TransporterConnectionServiceImpl delegate = this;
		
		CompletionHandler<AsynchronousSocketChannel,AsynchronousServerSocketChannel> handler =
			new CompletionHandler<AsynchronousSocketChannel,AsynchronousServerSocketChannel>() {
				@Override
				public void completed(AsynchronousSocketChannel channel, AsynchronousServerSocketChannel incomingServer) {
					if (!isRunning.get()) {
						// time to stop
						try {
							if (channel.isOpen()) {
								channel.close();
							}
						} catch (IOException ignored) {}
						return;
					}
					
					// time to start the new connection
					TransporterAsyncClientConnection client = new TransporterAsyncClientConnection(channel, delegate, authToken);
					clients.add(client);
					client.start();
					
					// accept the next connection
					incomingServer.accept(incomingServer, this);
				}				
				
				@Override
				public void failed(Throwable exc, AsynchronousServerSocketChannel incomingServer) {
					// if the exception is not an expected due to the close of the server channel, then report it.
					if (!(exc instanceof AsynchronousCloseException)) {
						Logger.error(exc.getMessage());
						stop();
					}
					
				}
			};

		this.server.accept(this.server, handler);
	}
	

	@Override
	public void clientWllDisconnect(TransporterConnectionClient client) {
		this.clients.remove(client);
		// The last client to leave after stop is the one that shuts the pool down.
		if (!this.isRunning.get() && this.clients.isEmpty() && !this.pool.isShutdown()) {
			this.pool.shutdown();
		}
	}

	@Override
	public Future<Void> stop() {
		// if a shutdown is already in progress, return its hook.
		if (null != shutdownHook.get()) {
			// Repeated stop calls return the same future instead of starting a second watcher.
			return shutdownHook.get();
		}
		this.isRunning.set(false);
		
		// set up a thread to watch the shutdown process, and capture its completion.
		Callable<Void> onShutdown = new Callable<Void>() {
			@Override
			public Void call() {
				Logger.extreme("Transporter Connection Service is shutting down...");
				// Waits until a client disconnect or the empty-client branch below has shut the
				// pool down, then waits up to 3 seconds for running tasks to finish.
				while (!TransporterConnectionServiceImpl.this.pool.isShutdown()) {
					try {
						Thread.sleep(25);
					} catch (InterruptedException ignored) {}
				}
				try {
					TransporterConnectionServiceImpl.this.pool.awaitTermination(3,TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
				Logger.extreme("Transporter Connection Service shutdown complete.");
				return null;
			}
		};
		
		// The watcher runs on its own executor because the service pool is the one being shut
		// down.
		Future<Void> hook = Executors.newSingleThreadExecutor().submit(onShutdown);
		shutdownHook.set(hook);
		
		//stop allowing new connections
		try {
			if (server != null && server.isOpen()) {
				server.close();
			}
		} catch (IOException ignored) {
			
		}
		
		//shutdown pool. remember: shutdown here doesn't mean "stop processing"
		//  it just means no new tasks will be accepted; already submitted
		//  tasks still run.
		if (clients.isEmpty()) {
			if (!pool.isShutdown()) {
				pool.shutdown();
			}
		} else {
			for (TransporterConnectionClient client : clients) {
				// Each client close calls clientWllDisconnect, and the last one shuts the pool
				// down.
				client.stop();
			}
		}
		
		return hook;
	}

}
