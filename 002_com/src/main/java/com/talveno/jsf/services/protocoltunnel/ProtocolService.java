package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ProtocolConnectionCreated;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.nio.channels.ClosedSelectorException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description: This service is for managing all the ProtocolConnection objects
 * within the JVM.
 */
public class ProtocolService implements Service, PropertyChangeListener {
	/**
	 * List of all protocolconnection objects.
	 */
	private List<ProtocolConnection> connectionList;
	/**
	 * Flag to keep service alive.
	 */
	private boolean running;
	/**
	 * Reaper Thread.
	 */
	private Thread reaper;
	/**
	 * Max TCP Keepalive.
	 */
	public static int MAX_KEEPALIVE = 600; // seconds
	
	/**
	 * Read whatever configuration properties are needed
	 */
	public void readProperties() {
		try {
			// Read once when the reaper thread starts, so later changes to the property are not
			// seen.
			String peerProtocolHelloInterval = BootStrap.getInstance()
					.getProperty("com.talveno.jsf.protocolconnection.maxkeepalivesecs");
			// A missing property keeps the 600 second default; a non-numeric value is caught below
			// and also keeps it.
			if (null != peerProtocolHelloInterval)
				MAX_KEEPALIVE = Integer.parseInt(peerProtocolHelloInterval);
		} catch (Exception e) {
			System.err
					.println("Exception caught trying to load property:com.talveno.jsf.protocolconnection.maxkeepalivesecs. "
							+ "Exception: " + e.toString());
		}
	}
	
	/**
	 * Get the number of connections being managed.
	 * 
	 * @return - the number of connections in the list.
	 */
	public int getConnectionListCount() {
		// Throws NullPointerException if called before init() creates the list.
		return connectionList.size();
	}

	/**
	 * Retrieves the total current transfer rate, across all active connections.
	 * 
	 * @return The current transfer rate, in bytes per second
	 */
	public long getCurrentThroughputRate() {		
		long totalCurrentTransferRate = 0;
		ProtocolConnection p;
		// Iterates a copy-on-write snapshot, so connections closing concurrently do not break the
		// sum.
		Iterator<ProtocolConnection> iterator = connectionList.iterator();
		while(iterator.hasNext()) {
			p = iterator.next();
			totalCurrentTransferRate += p.getCurrentTransferRate();
		}

		return totalCurrentTransferRate;
	}

	@SuppressWarnings("unchecked")
	/**
	 * When we get a new connection from an accepted Socket
	 * we first create a ProtocolConnection object. This 
	 * ProtocolConnection object has a state machine that will
	 * be either initiating the conversation (if we are the client)
	 * or waiting for the peer to contact us (if we are the server)
	 * When we get a match we also get an AcceptedConnection object 
	 * @param protocol - the type of protocol connection object.
	 * @param host - peer host.
	 * @param port - peer port.
	 * @param server - am I the server.
	 * @param streamId - stream id to use.
	 * @return - protocolconnection object.
	 */
	public ProtocolConnection attachConnection(String protocol, boolean server,
			AcceptedConnection acceptedConnection, String host, int port,
			String streamId) {
		ProtocolConnection p = null;

		try {
			// Loaded reflectively by name, so a missing class fails at runtime and lands in the
			// catch below, returning null.
			Class<? extends ProtocolConnection> protocolConnectionClass = (Class<? extends ProtocolConnection>) Class
					.forName("com.talveno.jsf.services.protocoltunnel.versions.ProtocolConnectionBaseImpl");
					
			Constructor<? extends ProtocolConnection> protocolConnectionClassConstuctor = protocolConnectionClass
					.getConstructor(String.class);
			Object protocolConnectionObject = protocolConnectionClassConstuctor
					.newInstance(protocol);

			if (protocolConnectionObject instanceof ProtocolConnection) {
				p = (ProtocolConnection) protocolConnectionObject;
			} else {
				// Any object that is not a ProtocolConnection is reported and yields null without
				// being terminated.
				EventService.publishEvent(PrivateError.class,
						new Object[] {ProtocolConnection.class, protocolConnectionObject, streamId});
				return null;
			}

			// publish the fact we have an allocated unresloved Protocol
			// connection
			// object.
			EventService
					.publishEvent(
							ProtocolConnectionCreated.class,
							new Object[] {p, host, port,
									server, streamId});

			// make it official.
			p.setPeerHost(host);
			// Host and port are set before setupServer, which may block until the peer matches or
			// times out.
			p.setPeerPort(port);
			p.setClient(server ? false : true);
			// tell the protocol class to setup this connection, this call
			// will usually wait until a match or timeout
			if (p.setupServer(acceptedConnection, streamId)) {
				// success - add this to the list
				connectionList.add(p);
				// add an event listener for state changes etc.
				p.addPropertyChangeListener(this);
				// Only successfully set up connections are tracked and listened to; a false result
				// from setupServer returns null untracked.
				return p;
			}
		} catch (Exception e) {
			// A ClosedSelectorException is expected during shutdown, so it is not reported as an
			// error.
			if (!(e instanceof ClosedSelectorException)) {
				EventService.publishEvent(PrivateError.class,
						new Object[] {ProtocolConnection.class, e});
			}
			// Termination failures are swallowed so cleanup never masks the original error.
			try {
				// if we got an exception we need to clean up
				if (null != p)
					p.terminate();
			} catch (Throwable t) {
			}
		}
		return null;
	}

	/**
	 * Initializes the ProtocolService.
	 */
	public void init() throws Exception {
		// Copy-on-write lets the reaper, stop() and property listeners iterate and remove
		// concurrently without locking.
		connectionList = new CopyOnWriteArrayList<ProtocolConnection>();
		reaper = createReaper();
	}

	/**
	 * Thread to reap old connections.
	 */
	private Thread createReaper() {
		return new Thread("ProtocolService Reaper") {
			// The keepalive property is read here rather than in init(), so the reaper's timeout
			// is fixed per thread start.
			public void run() {
				readProperties();
				EventService.publishEvent(ThreadStarted.class,
						new Object[] {Thread.currentThread().getName()});
				try {
					reaper();
				} catch (Throwable t) {
					EventService.publishEvent(PrivateError.class, new Object[] {t});
				}
				EventService.publishEvent(ThreadFinished.class,
						new Object[] {Thread.currentThread().getName()});

			}
		};
	}

	/**
	 * Temporarily pauses the service.
	 */
	public void pause() {
		// Clearing the flag and interrupting wakes the reaper from its sleep so the loop exits
		// promptly.
		running = false;
		reaper.interrupt();
	}

	/**
	 * Starts the service.
	 */
	public void start() {
		running = true;
		// A Thread can only be started once, so a new reaper is made when start() follows pause().
		if (reaper.getState() != Thread.State.NEW) {
			if (reaper.isAlive()) {
				return;
			}
			reaper = createReaper();
		}
		reaper.setDaemon(true);
		reaper.start();
	}

	/**
	 * Completely stops the service.
	 */
	public void stop() {
		// The reaper is stopped first so it does not act on connections while they are being
		// terminated here.
		pause();
		ProtocolConnection p;
		Iterator<ProtocolConnection> iterator = connectionList.iterator();
		while(iterator.hasNext()) {
			p = iterator.next();
			p.terminate();
		}
		connectionList.clear();
	}

	@Override
	/**
	 * Remove connection from connection list
	 * if the state changes to closed.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Reference comparison is valid because State values are enum constants.
		if (evt.getNewValue() == ProtocolConnection.State.CLOSED) {
			ProtocolConnection p = (ProtocolConnection) evt.getSource();
			p.removePropertyChangeListener(this);
			connectionList.remove(p);
		}
	}

	public void healthCheck() {
	}

	/**
	 * Reaper thread.
	 */
	private void reaper() {
		// keepalive in milliseconds plus one reaper interval of grace
		int keepaliveTimeout = (MAX_KEEPALIVE * 1000) + 5000;
		// May be null; the reaper then treats every idle connection as having no current session.
		ServerConnectionService scs = (ServerConnectionService) BootStrap
				.getInstance().getService(ServerConnectionService.class);
		
		while (running) {
			try {
				// Interruption only shortens the wait; the running flag decides whether the loop
				// ends.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			long now = System.currentTimeMillis();
			ProtocolConnection p;
			Iterator<ProtocolConnection> iterator = connectionList.iterator();
			while (iterator.hasNext()) {
				p = iterator.next();
				if (p.getState() != ProtocolConnection.State.CLOSED) {
					// With the 600 second default the timeout is 605000 ms, so a connection idle
					// for more than 605 seconds is reaped.
					if (now - p.getLastAccessTime() > keepaliveTimeout) {
						// The timeout event is published only when the session is not current, but
						// the connection is terminated either way.
						if ((scs == null)
								|| !scs.isSessionCurrent(p.getSessionId())) {
							EventService
									.publishEvent(
											InactivityTimeoutExpired.class,
											new Object[] {now,
													p.getLastAccessTime(),
													p.getSessionId(), p});

						}
						try {
							p.terminate();
						} catch (Throwable t) {
							EventService.publishEvent(PrivateError.class,
									new Object[] {t, p});
						}
						// Removal during iteration is allowed because the iterator works on a
						// snapshot.
						connectionList.remove(p);
					}
				} else {
					// Connections already closed but still listed are terminated again and
					// removed, covering any that the listener missed.
					try {
						p.terminate();
					} catch (Throwable t) {
						EventService.publishEvent(PrivateError.class,
								new Object[] {t, p});
					}
					connectionList.remove(p);
				}
			}
		}
	}

	/**
	 * Returns the advertised capability of this service.
	 */
	public String getAdvertisedCapability() {
		// The advertised capability is just the simple class name, "ProtocolService".
		return this.getClass().getSimpleName();
	}
}
