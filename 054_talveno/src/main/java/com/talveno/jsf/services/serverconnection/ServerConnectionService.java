/*
 * Hands out server connections under random unique session ids and keeps them in one map guarded
 * by this object's lock. A reaper thread terminates connections that have been idle too long. init
 * must run before start; start sets the running flag that getConnection and the reaper loop check,
 * and pause clears it. Terminating connections call back into removeConnection, which shrinks the
 * map.
 */
package com.talveno.jsf.services.serverconnection;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DebugInfoEvent;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class ServerConnectionService implements Service, PropertyChangeListener {

	private HashMap<String,ServerConnection> connectionList;
	public static int SESSION_ID_LENGTH=20;
	private Thread reaper;
	private boolean running;
	/**
	 * Idle limit in milliseconds, 480000 by default; readProperties replaces it with the
	 * configured seconds times 1000.
	 */
	private int ACTIVITY_TIMEOUT = 8*60*1000; // 8 minutes

	private void readProperties(){
		try{
			// If the property is missing or not an integer, the exception is caught and the
			// previous timeout stays in effect.
			ACTIVITY_TIMEOUT = Integer.parseInt(BootStrap.getInstance().getProperty("com.talveno.jsf.serverconnection.maxkeepalivesecs"))*1000;
		}catch(Exception e){
			System.out.println("Exception caught tryingt o load proeprty:" + "com.talveno.jsf.serverconnection.maxkeepalivesecs" + ". Exception: " + e.toString());
		}
		System.out.println("com.talveno.jsf.protocolconnection.maxkeepalivesecs="+ACTIVITY_TIMEOUT);
	}

	@Override
	public void healthCheck() {
	}

	@Override
	public void init() throws Exception {
		connectionList = new HashMap<>();
		reaper=createReaper();
	}

	private Thread createReaper() {
		return new Thread("ServerConnectionService Reaper"){
			public void run(){
				// The properties are read on the reaper thread, so the timeout is reloaded each
				// time a reaper starts.
				readProperties();
				EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
				try {
					reaper();
				}
				catch (Throwable t) {
					EventService.publishEvent(PrivateError.class, t);
				}
				EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
			}
		};
	}

	@Override
	public void pause() {
		running=false;
		reaper.interrupt();
	}

	@Override
	public void start() {
		running=true;
		// A Thread can be started only once, so a reaper that has already finished is replaced,
		// while a live one is left running.
		if (reaper.getState() != Thread.State.NEW) {
			if (reaper.isAlive()) {
				return;
			}
			reaper = createReaper();
		}
		reaper.start();
	}

	@Override
	public void stop() {
		pause();
		HashMap<String,ServerConnection> oldList = connectionList;
		// Clearing the field first makes removeConnection, called from each terminate, skip the
		// map, so iterating oldList is not disturbed.
		connectionList = null;
		if (oldList != null) {
			for (ServerConnection connection : oldList.values()) {
				connection.terminate();
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	public synchronized ServerConnection getConnection() {
		if(running){
			String sessionId = generateSessionId();
			ServerConnection connection = new ServerConnection(this, sessionId);
			connectionList.put(sessionId, connection);
			return connection;
		}
		return null;
	}

	public synchronized ServerConnection getConnection(String sessionId){
		return connectionList == null ? null : connectionList.get(sessionId);
	}


	synchronized void removeConnection(ServerConnection connection){
		EventService.publishEvent(DebugInfoEvent.class,"Removing session", connection, connection.getSessionId());
		if(connectionList!=null){
			connectionList.remove(connection.getSessionId());
		}
	}

	private synchronized String generateSessionId(){
		for(boolean unique=false;!unique;){
			Random r=new SecureRandom();
			byte[] raw=new byte[SESSION_ID_LENGTH];
			r.nextBytes(raw);
			for(int i=0;i<raw.length;i++){
				// Puts each random byte in the range 32 to 95; for example, -128 gives (0 % 64) +
				// 32 = 32, and 127 gives (255 % 64) + 32 = 95.
				raw[i]=(byte)(((raw[i]+128)%64)+32);
			}
			String sessionId=new String(raw);
			// On a collision with a live session id, a fresh id is drawn.
			unique=(connectionList.get(sessionId)==null);
			if(unique)return sessionId;
		}
		return "";		
	}

	/**
	 * Return true if a connection with this session id exists and has been
	 * active within the activity timeout
	 * @return whether the session is current
	 */
	public synchronized boolean isSessionCurrent(String sessionId){
		long now = System.currentTimeMillis();
		if (connectionList.values() != null) {
			for (ServerConnection connection : connectionList.values()) {
				if (connection.getSessionId().equals(sessionId)) {
					if (now - connection.getLastAccessTime() < ACTIVITY_TIMEOUT) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void reaper(){

		while (running) {
			try {
				long now = System.currentTimeMillis();
				synchronized (this) {
					if (connectionList.values() != null) {
						for (ServerConnection connection : connectionList.values()) {
							if ((now - connection.getLastAccessTime() > ACTIVITY_TIMEOUT)) {
								EventService.publishEvent(InactivityTimeoutExpired.class, now, connection.getLastAccessTime(), connection.getSessionId());
								connection.terminate();
								// terminate removes this entry through removeConnection, so the
								// loop must stop here to avoid a ConcurrentModificationException;
								// at most one connection is reaped per pass.
								break;
							}
						}
					}
				}
				// An interrupt from pause ends this sleep early; the catch publishes it, and the
				// loop then exits because running is false.
				Thread.sleep(5000);
			}
			catch (Throwable oops) {
				EventService.publishEvent(PrivateError.class, oops);
			}
		}
	}

	@Override
	public String getAdvertisedCapability() {
		return this.getClass().getSimpleName();
	}
}
