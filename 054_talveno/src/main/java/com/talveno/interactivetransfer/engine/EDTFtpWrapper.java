/*
 * Drives a third-party FTP client entirely through reflection, so this class has no compile-time
 * dependency on that library and reports its absence when constructed. The constructor creates the
 * client and registers a message listener on it. Every other public method looks up the client
 * method with the same name and parameter types on each call, invokes it, and casts or unboxes the
 * result. Exceptions thrown inside the client arrive as InvocationTargetException and go through
 * unwrapException, which converts them and records them in lastException. No call order is
 * enforced here; each method delegates straight to the one client instance.
 */
package com.talveno.interactivetransfer.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.logging.Logger;

public class EDTFtpWrapper {

	/**
	 * The client instance, typed as Object because its class is only known by name at run time;
	 * every delegating method reflects on its runtime class.
	 */
	private Object edtftpclient;
	/**
	 * Listener built by MessageProxy from a message collector and the supplied logger; it is
	 * handed to the client as its message listener.
	 */
	private Object ftpmessagelogger;
	/**
	 * Most recent exception produced by unwrapException, or one stored by a caller; it starts null
	 * and no delegating method clears it.
	 */
	private Exception lastException;

	public EDTFtpWrapper(Logger log) throws Exception {
		try {
			// Loading the class by name means an absent library shows up here as
			// ClassNotFoundException, which is turned into the message below.
			this.edtftpclient = Class.forName("com.enterprisedt.net.ftp.FTPClient").newInstance();
			this.ftpmessagelogger = MessageProxy.newInstance(
				Class.forName("com.enterprisedt.net.ftp.FTPMessageCollector").newInstance(), log);
			// This has to come after both objects are created, because setMessageListener reflects
			// on edtftpclient and would fail while it is still null.
			setMessageListener(this.ftpmessagelogger);
		} catch (ClassNotFoundException oops) {
			// Callers get only this message; the ClassNotFoundException is not attached as a
			// cause.
			throw new Exception("Missing third party FTP library");
		} catch (InstantiationException ignore) {
		}
		this.lastException = null;
	}

	public Exception getLastException() {
		return lastException;
	}

	/**
	 * Lets callers overwrite or clear the recorded exception; unwrapException also stores through
	 * this setter.
	 */
	public void setLastException(Exception cause) {
		lastException = cause; 
	}

	public void setControlEncoding(String encoding) throws Exception {
		try {
			// String is final, so encoding.getClass() is always String.class; a null encoding
			// throws NullPointerException here, before the client is reached and without touching
			// lastException. The same holds for every String or array argument below.
			Method m = edtftpclient.getClass().getMethod("setControlEncoding", encoding.getClass());
			m.invoke(edtftpclient, encoding);
		} catch (InvocationTargetException oops) {
			// Only exceptions thrown inside the client are converted; NoSuchMethodException or
			// IllegalAccessException from the lookup pass through the throws Exception clause
			// unchanged and unrecorded.
			throw unwrapException(oops);
		}
	}

	public void setMessageListener(Object ftpmsglogger) throws Exception {
		try {
			// The parameter type is the listener interface loaded by name, because getMethod
			// matches declared parameter types exactly and the argument's own runtime class would
			// not match.
			Method m = edtftpclient.getClass().getMethod("setMessageListener", 
				Class.forName("com.enterprisedt.net.ftp.FTPMessageListener"));
			m.invoke(edtftpclient, ftpmsglogger);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void cancelResume() throws Exception {
		try {
			// getMethod treats a null Class array as an empty parameter list, and invoke treats a
			// null Object array as no arguments, so this selects and calls the no-argument method.
			Method m = edtftpclient.getClass().getMethod("cancelResume", (Class[])null);
			m.invoke(edtftpclient, (Object[])null);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void cancelTransfer() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("cancelTransfer", (Class[])null);
			m.invoke(edtftpclient, (Object[])null);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void cdup() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("cdup", (Class[])null);
			m.invoke(edtftpclient, (Object[])null);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void chdir(String dir) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("chdir", dir.getClass());
			m.invoke(edtftpclient, dir);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void connect() throws Exception {
		try {
			// A connection failure from the client goes through unwrapException, so one that
			// carries a reply code reaches the caller as FTPException.
			Method m = edtftpclient.getClass().getMethod("connect", (Class[])null);
			m.invoke(edtftpclient, (Object[])null);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public boolean connected() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("connected", (Class[])null);
			// Reflection boxes the primitive result, so it is cast to Boolean and unboxed; every
			// primitive-returning method below follows the same pattern.
			return ((Boolean)m.invoke(edtftpclient, (Object[])null)).booleanValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void delete(String file) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("delete", file.getClass());
			m.invoke(edtftpclient, file);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String[] dir() throws Exception {
		try {
			// The three dir overloads differ only in the parameter types given to getMethod: none,
			// one String, or a String and a boolean.
			Method m = edtftpclient.getClass().getMethod("dir", (Class[])null);
			return (String[])m.invoke(edtftpclient, (Object[])null);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String[] dir(String file, boolean recurse) throws Exception {
		try {
			// boolean.class, not Boolean.class, is needed to match the primitive parameter;
			// recurse is autoboxed for invoke and unboxed again by reflection.
			Method m = edtftpclient.getClass().getMethod("dir", file.getClass(), boolean.class);
			return (String[])m.invoke(edtftpclient, file, recurse);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String[] dir(String file) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("dir", file.getClass());
			return (String[])m.invoke(edtftpclient, file);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public boolean exists(String file) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("exists", file.getClass());
			return ((Boolean)m.invoke(edtftpclient, file)).booleanValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String[] features() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("features", (Class[])null);
			return (String[])m.invoke(edtftpclient, (Object[])null);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void get(OutputStream os, String file) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("get", 
				OutputStream.class, file.getClass());
			m.invoke(edtftpclient, os, file);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void get(String localFile, String remoteFile) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("get", 
				localFile.getClass(), remoteFile.getClass());
			m.invoke(edtftpclient, localFile, remoteFile);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public byte[] get(String remoteFile) throws Exception {
		try {
			// This one-argument form returns the remote content as a byte array instead of writing
			// it anywhere.
			Method m = edtftpclient.getClass().getMethod("get", remoteFile.getClass());
			return (byte[])m.invoke(edtftpclient, remoteFile);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public int getDeleteCount() throws Exception {
		try {
			// An empty Class array works the same as the null array used elsewhere; both select
			// the no-argument method.
			Method m = edtftpclient.getClass().getMethod("getDeleteCount", new Class[] { });
			return ((Integer)m.invoke(edtftpclient, new Object[] { })).intValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public boolean getDetectTransferMode() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getDetectTransferMode", (Class[])null);
			return ((Boolean)m.invoke(edtftpclient, (Object[])null)).booleanValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public int getDownloadCount() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getDownloadCount", new Class[] { });
			return ((Integer)m.invoke(edtftpclient, new Object[] { })).intValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String getId() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getId", new Class[] { });
			return (String)m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public long getMonitorInterval() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getMonitorInterval", new Class[] { });
			// The boxed Long is unboxed to the long return type.
			return ((Long)m.invoke(edtftpclient, new Object[] { })).longValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String getRemoteHost() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getRemoteHost", new Class[] { });
			return (String)m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public int getRemotePort() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getRemotePort", new Class[] { });
			return ((Integer)m.invoke(edtftpclient, new Object[] { })).intValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}


	public int getTimeout() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getTimeout", new Class[] { });
			return ((Integer)m.invoke(edtftpclient, new Object[] { })).intValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public int getUploadCount() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getUploadCount", new Class[] { });
			return ((Integer)m.invoke(edtftpclient, new Object[] { })).intValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void keepAlive() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("keepAlive", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void login(String login, String password) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("login", 
				java.lang.String.class, java.lang.String.class);
			// The two strings are passed in an explicit Object array, matching the two String
			// parameters named in the lookup.
			m.invoke(edtftpclient, new Object[] { login, password });
			// "Tuning" the client
			Class type = Class.forName("com.enterprisedt.net.ftp.FTPTransferType");
			// The transfer type is set only after login returns normally; BINARY is a static
			// field, so Field.get takes null as its instance. A ClassNotFoundException or
			// NoSuchFieldException here propagates unconverted.
			Field f = type.getField("BINARY");
			m = edtftpclient.getClass().getMethod("setType", type);
			m.invoke(edtftpclient, new Object[] { f.get(null) });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setActive() throws Exception {
		try {
			// "Tuning" the client
			Class type = Class.forName("com.enterprisedt.net.ftp.FTPConnectMode");
			// Same static-constant lookup as in login, here passing ACTIVE to setConnectMode.
			Field f = type.getField("ACTIVE");
			Method m = edtftpclient.getClass().getMethod("setConnectMode", type);
			m.invoke(edtftpclient, new Object[] { f.get(null) });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void mkdir(String directory) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("mkdir", directory.getClass());
			m.invoke(edtftpclient, directory);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public Date modtime(String file) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("modtime", file.getClass());
			return (Date)m.invoke(edtftpclient, file);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String put(byte[] bytes, String remoteFile, boolean append) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("put",
				bytes.getClass(), remoteFile.getClass(), boolean.class);
			// append is autoboxed to Boolean and unboxed by reflection to match boolean.class.
			return (String)m.invoke(edtftpclient, bytes, remoteFile, append);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String put(byte[] bytes, String remoteFile) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("put",
				bytes.getClass(), remoteFile.getClass());
			return (String)m.invoke(edtftpclient, new Object[] { bytes, remoteFile });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String put(InputStream is, String remoteFile, boolean append) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("put",
				InputStream.class, remoteFile.getClass(), boolean.class);
			return (String)m.invoke(edtftpclient, is, remoteFile, append);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String put(InputStream is, String remoteFile) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("put",
				InputStream.class, remoteFile.getClass());
			return (String)m.invoke(edtftpclient, is, remoteFile);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String put(String localFile, String remoteFile, boolean append) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("put",
				localFile.getClass(), remoteFile.getClass(), boolean.class);
			return (String)m.invoke(edtftpclient, localFile, remoteFile, append);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String put(String localFile, String remoteFile) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("put",
				localFile.getClass(), remoteFile.getClass());
			return (String)m.invoke(edtftpclient, localFile, remoteFile);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String pwd() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("pwd", new Class[] { });
			return (String)m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void quit() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("quit", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void quitImmediately() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("quitImmediately", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String quote(String code, String[] parameters) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("quote",
				java.lang.String.class, java.lang.String[].class);
			// The String[] goes in as a single element of the argument array, matching the
			// String[].class parameter named in the lookup.
			return (String)m.invoke(edtftpclient, new Object[] { code, parameters });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void rename(String oldName, String newName) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("rename",
				oldName.getClass(), newName.getClass());
			m.invoke(edtftpclient, new Object[] { oldName, newName });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void resetDeleteCount() throws Exception {
		try {
			// The counters are kept by the client, since this class has no fields of its own; each
			// reset only forwards the call.
			Method m = edtftpclient.getClass().getMethod("resetDeleteCount", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void resetDownloadCount() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("resetDownloadCount", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void resetUploadCount() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("resetUploadCount", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void restart(long offset) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("restart", long.class);
			// offset is autoboxed to Long in the array and unboxed by reflection to match
			// long.class.
			m.invoke(edtftpclient, new Object[] { offset });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void resume() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("resume", new Class[] { });
			m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void rmdir(String directory) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("rmdir", directory.getClass());
			m.invoke(edtftpclient, directory);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setDetectTransferMode(boolean detectTransferMode) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("setDetectTransferMode",
				boolean.class);
			m.invoke(edtftpclient, new Object[] { detectTransferMode });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public int getTransferBufferSize() throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("getTransferBufferSize", new Class[] { });
			// The Integer cast is auto-unboxed to int for the return; a result of another type
			// would throw ClassCastException, which is not recorded in lastException.
			return (Integer)m.invoke(edtftpclient, new Object[] { });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setTransferBufferSize(int tbs) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("setTransferBufferSize", int.class);
			m.invoke(edtftpclient, new Object[] { tbs });
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setId(String id) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("setId", id.getClass());
			m.invoke(edtftpclient, id);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setRemoteHost(String remoteHost) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("setRemoteHost", remoteHost.getClass());
			m.invoke(edtftpclient, remoteHost);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setRemotePort(int remotePort) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("setRemotePort", int.class);
			// The int argument is autoboxed for invoke and unboxed to match int.class.
			m.invoke(edtftpclient, remotePort);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public void setTimeout(int timeoutMsecs) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("setTimeout", int.class);
			m.invoke(edtftpclient, timeoutMsecs);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public long size(String file) throws Exception {
		try {
			Method m = edtftpclient.getClass().getMethod("size", file.getClass());
			// The Long result is unboxed; the argument array holds the single String.
			return ((Long)m.invoke(edtftpclient, new Object[] { file })).longValue();
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	public String system() throws Exception {
		try {
			// Giving getMethod and invoke no trailing arguments has the same effect as the empty
			// arrays used elsewhere.
			Method m = edtftpclient.getClass().getMethod("system");
			return (String)m.invoke(edtftpclient);
		} catch (InvocationTargetException oops) {
			throw unwrapException(oops);
		}
	}

	private Exception unwrapException(InvocationTargetException oops) {
		Exception result = null;
		// The client's own exception is the cause of the reflective wrapper, and it decides which
		// branch runs below.
		Throwable cause = oops.getCause();
		try {
			// Reply codes are read by reflection too: any cause class with a public no-argument
			// getReplyCode counts as a reply-coded failure. For example, a cause whose
			// getReplyCode returns 530 becomes an FTPException whose getCode() returns 530 and
			// whose message is the cause's message.
			Method m = cause.getClass().getMethod("getReplyCode", (Class[])null);
			int errno = ((Integer)m.invoke(cause, (Object[])null)).intValue();
			result = new FTPException(cause, errno);
		} catch (NoSuchMethodException noMethod) {
			// A cause without getReplyCode, such as a plain IOException, is wrapped in a generic
			// Exception with the cause chained.
			result = new Exception(oops.getCause());
		} catch (IllegalAccessException noAccess) {
			result = new Exception(oops.getCause());
		} catch (InvocationTargetException noCause) {
			// If getReplyCode itself throws, no code can be read, so the same generic wrapping is
			// used.
			result = new Exception(oops.getCause());
		}
		// Each catch branch and the success path assign result, so lastException receives the same
		// object the caller then throws.
		setLastException((result != null) ? result : oops);
		return result;
	}

}
