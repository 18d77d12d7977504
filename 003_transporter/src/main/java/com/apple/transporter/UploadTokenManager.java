/*
 * Keeps one upload token per host, content provider and vendor in a small file under the local
 * config home, and holds an exclusive file lock on it while the token is in use so that a second
 * process cannot run with the same token. The setToken overloads build the file path and release
 * any token this process already holds for that path. They then create and lock the file with
 * retries, and with the test flag they read an existing "token~pid" record and either adopt its
 * token or refuse if another live process owns it. Finally they rewrite the record and keep the
 * open handles in tokenMap. deleteToken undoes this by dropping the map entry, releasing the lock
 * and handles, and deleting the token file and its md5-named alias file. A token must have been
 * set by this process before deleteToken will find anything to release or delete.
 */
package com.apple.transporter;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.ProcUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.exception.ConcurrentTransportException;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class UploadTokenManager {
	/**
	 * Counts tryLock calls, not sleeps: with 3 attempts there are two waits, 5000 ms and then
	 * 10000 ms, so giving up takes about 15 seconds.
	 */
	private static final int LOCK_RETRY_MAX_ATTEMPTS = 3;

	/**
	 * Doubled after each failed attempt that is followed by another.
	 */
	private static final int LOCK_RETRY_INITIAL_WAIT_MS = 5000;

	private static final UploadTokenManager instance = new UploadTokenManager();

	/**
	 * Keyed by the full token file path; each value keeps the file, channel and lock open, which
	 * is what keeps the lock held until release.
	 */
	private final Map<String, Token> tokenMap = new HashMap<>();

	public static UploadTokenManager instance() {
		return instance;
	}

	private UploadTokenManager() {}

	/**
	 * Does nothing when the path cannot be built or this process holds no token for it. The lock
	 * and handles are released before deletion, and a delete that fails is deferred to JVM exit.
	 */
	public void deleteToken(String contentProvider, String vendorId) {
		String key = tokenFilePath(contentProvider, vendorId);

		if (key == null) {
			return;
		}

		Token token = tokenMap.remove(key);

		if (token != null) {
			token.release();

			if (token.file != null) {
				Logger.extreme("Removing token at path " + token.file.getPath());

				// The alias sits beside the token file, named by the hex md5 of the token string
				// plus ".json".
				File tokenAliasFile = token.tokenAliasFile();
				
				if (tokenAliasFile.exists()) {
					if (!tokenAliasFile.delete()) {
						tokenAliasFile.deleteOnExit();
					}
				}

				if (!token.file.delete()) {
					token.file.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Spaces become underscores and nothing else is changed, so host "build1", provider "My Co"
	 * and vendor "app 1" give UploadTokens/build1_My_Co_app_1.token under the config home. Returns
	 * null when there is no config home or the folder is not usable, and both names must be
	 * non-null.
	 */
	private static String tokenFilePath(String contentProvider, String vendorId) {
		File configHome = CoreFileUtil.localConfigHome();
		if (configHome != null) {
			File tokenFolderPath = new File(configHome + File.separator + "UploadTokens");
			// mkdirs returns false when the folder already exists, so the second test accepts an
			// existing directory and rejects a plain file of that name.
			if (tokenFolderPath.mkdirs() || tokenFolderPath.exists() && tokenFolderPath.isDirectory()) {
				String tokenPath = tokenFolderPath.getPath() + File.separator + getHostName() + "_" + contentProvider.replace(' ', '_') + "_" + vendorId.replace(' ', '_') + ".token";
				return tokenPath;
			}
		}

		return null;
	}

	/**
	 * Without the test, any existing record is overwritten. A ConcurrentTransportException, which
	 * tryLockWithRetry can still throw, becomes null here.
	 */
	public String setToken(String contentProvider, String vendorId, String token) {
		try {
			return setToken(contentProvider, vendorId, token, false);
		} catch (ConcurrentTransportException e) {
			return null;
		}
	}

	/**
	 * Reuses the token already in the file when its pid is this process or a process that no
	 * longer exists, and throws when another live process owns it.
	 */
	public String testAndSetToken(String contentProvider, String vendorId, String token) throws ConcurrentTransportException {
		return setToken(contentProvider, vendorId, token, true);
	}

	/**
	 * Returns the token actually stored, which can differ from tokenString when an existing token
	 * is reused, or null on any failure.
	 */
	private String setToken(String contentProvider, String vendorId, String tokenString, boolean performTest) throws ConcurrentTransportException {
		Token token = new Token(tokenString);
		String tokenFilePath = tokenFilePath(contentProvider, vendorId);
		if (tokenFilePath == null) {
			Logger.debug("Cannot create token file");
			return null;
		}

		// The old token's lock must go before the new tryLock, because a channel lock that
		// overlaps one already held in this JVM makes tryLock throw OverlappingFileLockException.
		Token oldToken = tokenMap.remove(tokenFilePath);
		if (oldToken != null) {
			Logger.extreme("Existing token found, cleaning up");
			oldToken.release();
		}

		File tokenFile = new File(tokenFilePath);
		Logger.debug("Using token file path " + tokenFile.getPath());
		RandomAccessFile raf = null;
		FileChannel channel = null;
		FileLock lock = null;
		boolean acquired = false;
		try {
			// The false result for an existing file is ignored, since either way the file now
			// exists.
			tokenFile.createNewFile();
			// "rws" mode makes each write reach the storage device, content and metadata, before
			// returning.
			raf = new RandomAccessFile(tokenFile, "rws");
			channel = raf.getChannel();
			lock = tryLockWithRetry(tokenFile, channel);
			if (lock == null) {
				return null;
			}

			// The record is just "token~pid", so its length fits in an int.
			int len = (int) raf.length();
			if (performTest && len > 0) {
				Logger.debug("Token exists, examining");
				byte[] buf = new byte[len];
				raf.read(buf);
				// "abc~123" gives token "abc" and pid 123, and a record with no tilde gives pid 0.
				Token existingToken = Token.demarshal(new String(buf, StandardCharsets.UTF_8));
				Logger.debug("Token pid: " + existingToken.pid + ", found process = " + ProcUtil.processExists(existingToken.pid) + "; my pid: " + ProcUtil.getPid());
				if (existingToken.pid != ProcUtil.getPid()) {
					if (ProcUtil.processExists(existingToken.pid)) {
						throw new ConcurrentTransportException();
					}
				}

				Logger.debug("Reusing existing token: " + existingToken.token);
				// The new Token takes the current pid, so the rewritten record names this process
				// as the owner.
				token = new Token(existingToken.token);
			}

			// Truncating after the seek stops a shorter record from leaving trailing bytes of the
			// previous one.
			raf.seek(0l);
			raf.setLength(0);
			raf.write(token.marshal());

			// These handles must stay open, because closing the channel would drop the lock.
			token.file = tokenFile;
			token.raf = raf;
			token.channel = channel;
			token.lock = lock;

			tokenMap.put(tokenFilePath, token);
			// Tells the finally block to leave the handles open. On every other exit, including a
			// thrown ConcurrentTransportException, the lock is released and the handles are
			// closed.
			acquired = true;

			Logger.debug("Set token: " + token.token);
			return token.token;
		} catch (IOException e) {
			Logger.debug("Error reading token at " + tokenFile.getPath());
			return null;
		} finally {
			if (!acquired) {
				if (lock != null) {
					try {
						Logger.extreme("Releasing token file lock");
						lock.release();
					} catch (IOException ioe) {
						// ignore
					}
				}

				if (channel != null) {
					try {
						channel.close();
					} catch (IOException ioe) {
						// ignore
					}
				}

				if (raf != null) {
					try {
						raf.close();
					} catch (IOException ioe) {
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Returns the lock, or null after an IOException, an interrupt, or exhausted attempts when
	 * FileUtil.canUseNIOLocking is false. It throws only when the attempts are exhausted and NIO
	 * locking is usable.
	 */
	private static FileLock tryLockWithRetry(File file, FileChannel channel) throws ConcurrentTransportException {
		FileLock lock;
		long waitTime = LOCK_RETRY_INITIAL_WAIT_MS;
		int attemptNumber = 0;
		try {
			do {
				Logger.debug("Attempting exclusive file lock on token file");
				// The lock is exclusive over the whole file, and tryLock returns null rather than
				// blocking when another process holds it.
				lock = channel.tryLock(0, Long.MAX_VALUE, false);
				if (lock != null) {
					return lock;
				}
				++attemptNumber;
				// No sleep follows the last attempt.
				if (attemptNumber < LOCK_RETRY_MAX_ATTEMPTS) {
					Thread.sleep(waitTime);
					waitTime *= 2;
				}
			} while (attemptNumber < LOCK_RETRY_MAX_ATTEMPTS);
			Logger.warn("Failed to obtain exclusive lock on token file. Please ensure the following file is not locked by another process: " + file.getCanonicalPath());
			if (FileUtil.canUseNIOLocking()) {
				throw new ConcurrentTransportException();
			}
		} catch (IOException ioe) {
			Logger.warn("Exception attempting to obtain file lock", ioe);
		} catch (InterruptedException ie) {
			Logger.warn("Exception attempting to obtain file lock", ie);
		}
		return null;
	}

	/**
	 * The token and pid are fixed at construction, while the four handle fields are filled only
	 * once setToken has stored the record.
	 */
	private static class Token {
		final String token;
		final int pid;

		File file;
		RandomAccessFile raf;
		FileChannel channel;
		FileLock lock;

		private Token(String token) {
			this.token = token;
			this.pid = ProcUtil.getPid();
		}

		private Token(String token, int pid) {
			this.token = token;
			this.pid = pid;
		}

		/**
		 * Needs file to be set, since the alias is placed in the token file's folder.
		 */
		private File tokenAliasFile() {
			String fileName = StringUtil.byteArrayToHexString(DigestUtils.md5(token)) + ".json";
			return new File(file.getParentFile(), fileName);
		}

		/**
		 * Splitting at the last tilde lets the token itself contain tildes. A non-numeric pid
		 * suffix throws NumberFormatException.
		 */
		static Token demarshal(String in) {
			String token = in;
			int pid = 0;

			int lastTilde = in.lastIndexOf("~");
			if (lastTilde != -1) {
				pid = Integer.parseInt(in.substring(lastTilde + 1).trim());
				token = in.substring(0, lastTilde);
			}

			return new Token(token, pid);
		}

		/**
		 * Token "abc" with pid 4242 becomes the UTF-8 bytes of "abc~4242", the form demarshal
		 * reads back.
		 */
		byte[] marshal() {
			String tokenWithPid = token + "~" + pid;
			return tokenWithPid.getBytes(StandardCharsets.UTF_8);
		}

		/**
		 * A no-op for a token that was never stored (file is null). It closes in the order lock,
		 * channel, file, ignores errors, and leaves the file on disk.
		 */
		void release() {
			if (file != null) {
				Logger.extreme("Unlocking token at path " + file.getPath());

				if (lock != null) {
					try {
						Logger.extreme("Releasing token file lock");
						lock.release();
					} catch (IOException ioe) {
						// ignore
					}
				}

				if (channel != null) {
					try {
						channel.close();
					} catch (IOException ioe) {
						// ignore
					}
				}

				if (raf != null) {
					try {
						raf.close();
					} catch (IOException ioe) {
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Falls back to "localhost" when the local host name cannot be resolved, and the result is
	 * part of every token file name.
	 */
	static String getHostName() {
		String result = "localhost";
		try {
			result = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			// ignore
		}
		return result;
	}
}
