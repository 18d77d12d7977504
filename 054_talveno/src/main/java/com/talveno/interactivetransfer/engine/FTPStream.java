/*
 * Moves files between the local file system and an FTP server for the transfer engine, in the
 * direction set by the engine's mode. attemptConnection runs first on a probe connection that
 * records the credentials, passive-mode support, restart support and whether the server reports a
 * Windows system; the data stream threads later read those fields. transfer fills the shared
 * pendingFiles queue and starts several data stream threads, each with its own FTP connection,
 * which poll the queue until it is empty or running is cleared by shutdown or a fatal error. Each
 * file's bytes pass through a pipe between two helper threads, with progress, throttling and
 * completion reported to the engine.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The FTP stream implements the FTP protocol for the TransferEngine.
 */
public class FTPStream implements TransportProtocol {
	private TransferEngine engine;
	/**
	 * Supplies the URL whose user info, host, port and path configure the probe connection and
	 * every data stream connection.
	 */
	private TransferInstance instance;
	/** The {@link FileTransfer}s that this stream still needs to transfers */
	private LinkedBlockingQueue<FileTransfer> pendingFiles;
	/** Data transmission streams */
	private Thread[] dataStreams;
	/** Run status for the transfer, when false must stop immediately */
	private boolean running;
	/** Do we think remote system is MS Windows */
	private boolean mswin;
	/** FTP connection */
	private EDTFtpWrapper ftp;
	/** Use FTP passive mode */
	private boolean usePassive;
	/** Remote server supports restartable transfers */
	private boolean restartable;
	/** Remote user name */
	private String username;
	/** Remote password */
	private String password;
	/** Logging object */
	protected Logger logger;
	/** Current file number in the transfer */
	int seq = 0;

	public FTPStream(TransferEngine engine, TransferInstance instance) {
		this.engine = engine;
		this.instance = instance;
		// The logger name joins the package, the engine's log instance and the class name, so each
		// engine logs under its own category.
		this.logger = Logger.getLogger(getClass().getPackage().getName()
				+ engine.getLogInstance() + "."
				+ getClass().getSimpleName());
		// If the probe wrapper cannot be built, the error goes to the engine and ftp stays null,
		// which makes attemptConnection return without connecting.
		try {
			ftp = new EDTFtpWrapper(logger);
		} catch (Exception e) {
			engine.addError(e);
		}
		this.pendingFiles = new LinkedBlockingQueue<FileTransfer>();
		this.restartable = false;
		this.mswin = false;
	}

	@Override
	public void attemptConnection() throws Exception {
		if (ftp == null) {
			return; // already got a connection error
		}
		// User info is split on ':' into name and password, each URL-decoded; with no user info,
		// anonymous login with an empty password is used. Example: user%20a:p%40ss gives the name
		// "user a" and the password p@ss.
		String auth = instance.getUrl().getUserInfo();
		username = "anonymous";
		password = "";
		if (auth != null && auth.length() > 0) {
			String[] tokens = auth.split(":");
			username = tokens[0];
			// The literal %user% (any case) is replaced by the engine's user only when the engine
			// has one; otherwise the token is URL-decoded like any other name.
			if (username.equalsIgnoreCase("%user%")
					&& engine.getUser() != null) {
				username = engine.getUser();
			} else {
				username = URLDecoder.decode(username, "UTF-8");
			}
			if (tokens.length > 1) {
				password = tokens[1];
				if (password.equalsIgnoreCase("%password%")
						&& engine.getPassword() != null) {
					password = new String(engine.getPassword());
				} else {
					password = URLDecoder.decode(password, "UTF-8");
				}
			}
		}
		ftp.setRemoteHost(instance.getUrl().getHost());
		// getPort returns -1 when the URL names no port, so the scheme's default port is used.
		if (instance.getUrl().getPort() == -1) {
			ftp.setRemotePort(instance.getUrl().getDefaultPort());
		} else {
			ftp.setRemotePort(instance.getUrl().getPort());
		}
		ftp.setTimeout(10000);

		if (logger.isLoggable(Level.FINER)) {
			logger.finer(toString() + ": Attemping connection");
		}
		ftp.connect();
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(toString() + ": Login as: " + username);
		}
		ftp.login(username, password);
		String systemType = ftp.system();
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(toString() + ": Remote system type is " + systemType);
		}
		// A system reply starting with Win sets mswin, which makes each data stream switch its
		// control encoding to Cp1252.
		if (systemType.startsWith("Win")) {
			mswin = true;
		}
		// Try passive mode
		usePassive = false;
		// PASV is sent as a probe: a 227 or 200 reply enables passive mode for the data streams,
		// while an FTPException leaves them in active mode and is reported as information.
		try {
			ftp.quote("PASV", new String[] { "227", "200" });
			usePassive = true;
		} catch (FTPException ftperr) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(toString() + ": PASV gave code " + ftperr.getCode()
						+ " " + ftperr.getLocalizedMessage());
			}
			engine.addInfo("Not using passive FTP mode: "
					+ ftperr.getLocalizedMessage());
		}
		if (usePassive) {
			engine.addInfo("Entering passive FTP mode");
		}
		// Check if server supports restartable file transfer
		for (String feature : ftp.features()) {
			if (feature.trim().equalsIgnoreCase("REST STREAM")) {
				restartable = true;
			}
		}
		if (!restartable) {
			engine.addInfo("FTP server does not support restarts");
		} else if (username.equalsIgnoreCase("anonymous")
				&& engine.getMode() == TransferMode.SEND) {
			restartable = false;
			engine.addInfo("Anonymous FTP user does not support restarts for send");
		}
		// The probe connection is dropped and ftp cleared; each data stream opens its own
		// connection later, so close finds nothing to quit after a completed probe.
		ftp.quitImmediately();
		ftp = null;
	}

	@Override
	public String toString() {
		return instance.getUrl().getProtocol() + "://"
				+ instance.getUrl().getHost();
	}

	@Override
	public void close() throws IOException, TransferException {
		// Any failure while quitting is ignored, so close never throws because of the probe
		// connection.
		if (ftp != null) {
			try {
				ftp.quitImmediately();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		// Clearing running makes each stream loop and each pipe-feeding loop stop at its next
		// check; the streams then quit their connections without finishing the current file.
		if (!running) return;
		running = false;
	}

	@Override
	public void transfer() throws IOException {
		// markTransferFinishedTime is reached only after the chosen method returns normally, which
		// it does after joining its data stream threads.
		if (engine.getMode() == TransferMode.SEND) {
			sendFiles();
		} else {
			receiveFiles();
		}
		engine.markTransferFinishedTime();
	}

	protected void sendFiles() throws IOException {
		// Order matters: running must be true before addFile, which queues nothing while it is
		// false, and preTransfer is called once the queue holds every root file.
		engine.preStreams();
		running = true;

		// Create a list of the entire set of root files for this FTP SEND
		for (String filename : engine.getFiles()) {
			File f = new File(filename);
			if (!f.exists()) {
				engine.addWarning(new TransferWarning(
						"Could not locate file: " + filename));
			} else {
				addFile(f, null);
			}
		}
		
		engine.preTransfer();

		// Start the data streams that send the queued files over FTP
		final URL base = instance.getUrl();
		// Uses at least the engine's stream count, raised to as many as four when more files are
		// queued. Example: 2 requested with 10 files gives max(2, min(4, 10)) = 4; 6 requested
		// with 3 files gives 6, and the extra threads find the queue empty and end.
		int numberOfStreams = Math.max(engine.getNumberOfStreams(),
				Math.min(4, pendingFiles.size()));
		dataStreams = new Thread[numberOfStreams];
		for (int i = 0; i < numberOfStreams; i++) {
			dataStreams[i] = new Thread("FTP Data Stream " + (i + 1)) {
				@Override
				public void run() {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(toString() + " started");
					}

					// Shadows the probe field; this connection and its last-exception slot belong
					// to this thread alone.
					EDTFtpWrapper ftp;

					// Initialize this stream's FTP connection
					try {
						ftp = new EDTFtpWrapper(logger);
						ftp.setRemoteHost(instance.getUrl().getHost());
						if (instance.getUrl().getPort() == -1) {
							ftp.setRemotePort(instance.getUrl()
									.getDefaultPort());
						} else {
							ftp.setRemotePort(instance.getUrl().getPort());
						}
						if (mswin) {
							ftp.setControlEncoding("Cp1252");
						}
						ftp.setTimeout(10000);
						ftp.connect();
						ftp.login(username, password);
						if (!usePassive) {
							ftp.setActive();
						}
						// Change to base subdir on remote server
						String basedir = base.getFile().replaceFirst("^/", "");
						if (basedir.length() > 0) {
							ftp.chdir(URLDecoder.decode(basedir, "UTF-8"));
						}
					} catch (Exception e) {
						// A connection or login failure ends only this thread; the files stay
						// queued for the other threads.
						engine.addError(e);
						return;
					}

					// Pull files into this stream until told to stop (when
					// running = false) or the pull queue is empty
					FileTransfer ft;
					// poll does not block, so a thread leaves as soon as it finds the queue empty,
					// even if another thread later requeues a file.
					while (running
							&& (ft = (FileTransfer) pendingFiles.poll()) != null) {
						String filename = ft.getFile().getName();
						String localfilename = ft.getFile()
								.getAbsolutePath();
						String remotefilename = filename;
						// With restarts the upload goes to a name prefixed with #work_file# and is
						// renamed on completion, so a partial upload never carries the final name;
						// without restarts the work name is the final name.
						String remoteworkfile = (restartable ? "#work_file#"
								: "")
								+ filename;

						try {
							// Do not send if file exists as directory on
							// remote
							try {
								// A listing whose first entry differs from the name is taken as a
								// remote directory, and the file is skipped; a plain file lists as
								// itself. A failed listing means nothing is there, and its stored
								// exception is cleared so it is not later read as an upload
								// failure.
								String[] filelist = ftp
										.dir(remotefilename);
								if (filelist.length > 0
										&& !filelist[0]
												.equals(remotefilename)) {
									engine.addWarning(new TransferWarning(
											"Cannot send file, it exists as a directory on the remote system: "
													+ remotefilename));
									continue;
								}
							} catch (FTPException discard) {
								// File does not exist, great
								ftp.setLastException(null);
							}

							// Check restart position
							long startPosition = 0;
							// The remote size of an existing work file becomes the resume offset
							// and is reported to the engine; a missing work file leaves the offset
							// at 0.
							if (restartable) {
								try {
									startPosition = ftp
											.size(remoteworkfile);
									engine.filePosition(ft, startPosition);
								} catch (FTPException discard) {
									// Remote workfile does not exist
									ftp.setLastException(null);
								}
							}

							BufferedInputStream in = new BufferedInputStream(
									new FileInputStream(localfilename));
							// Skips the local bytes the server already holds, so reading resumes
							// at the same offset as the upload.
							in.skip(startPosition);

							ftp.setTransferBufferSize(32768);
							
							// The getter thread copies the local file into pout while the putter
							// uploads from pin through the counting stream, so progress is
							// measured on bytes the upload has actually consumed.
							final PipedOutputStream pout = new PipedOutputStream();
							final PipedInputStream pin = new PipedInputStream(
									pout);
							final SizeCountingInputStream scin = new SizeCountingInputStream(
									pin);
							// Append mode is used only when resuming from a non-zero offset.
							final boolean append = startPosition > 0;
							Thread putter = new Thread(
									Thread.currentThread().getName()
											+ " Sender") {
								@Override
								public void run() {
									try {
										ftp.put(scin, remoteworkfile,
												append);
									} catch (Exception e) {
										// Upload errors are stored on the wrapper rather than
										// thrown, and are checked after the join.
										ftp.setLastException(e);
									}
									try {
										// Closing pin makes later pipe writes fail, which ends a
										// getter still writing after the upload has stopped.
										pin.close();
									} catch (Exception discard) {
									}
								}
							};
							putter.start();
							final FileTransfer ftrans = ft;
							Thread getter = new Thread(
									Thread.currentThread().getName()
											+ " Getter") {
								@Override
								public void run() {
									try {
										int bytesRead = 0;
										byte[] buffer = new byte[32768];
										// Stops on end of file, on shutdown, or when a pipe write
										// fails; progress reported is the counting stream's
										// interval count, not bytesRead.
										while (running
												&& (bytesRead = in.read(buffer)) > 0) {
											pout.write(buffer, 0,
													bytesRead);
											engine.fileProgress(ftrans,
													scin.getByteCountInterval());
											engine.throttle(bytesRead);
										}
									} catch (Exception discard) {
									}
									try {
										pout.close();
									} catch (Exception discard) {
									}
								}
							};
							getter.start();
							// Completion is decided by the upload: once it returns, a getter still
							// alive is interrupted, given half a second, then forcibly stopped.
							putter.join();
							try {
								pout.close();
							} catch (Exception e) {
							}
							if (getter.isAlive()) {
								getter.interrupt();
								try {
									Thread.sleep(500);
								} catch (InterruptedException discard) {
								}
								if (getter.isAlive()) {
									getter.stop();
								}
							}
							// Reports bytes counted since the last interval, so the engine's total
							// includes the tail of the upload.
							engine.fileProgress(ft, scin
									.getByteCountInterval());
							in.close();

							if (running) {
								// Did we actually succeed
								if (ftp.getLastException() != null) {
									throw ftp.getLastException();
								}
								// Rename work file back to real name on
								// completion
								if (restartable) {
									// The file size reported by the server
									// should match the local file size
									if (ft.getSize() != ftp
											.size(remoteworkfile)) {
										engine.addWarning(new TransferWarning(
												"FTP server failed to resume file properly, must restart: "
														+ filename
														+ " ("
														+ ft.getSize()
														+ " != "
														+ ftp.size(remoteworkfile)));
										// Need to delete this file, cannot
										// patch anyway
										ftp.delete(remoteworkfile);
										pendingFiles.put(ft);
										continue;
									}
									try {
										ftp.rename(remoteworkfile,
												remotefilename);
									} catch (Exception renameFailure) {
										engine.addWarning(new TransferWarning(
												"Failed to rename work file "
														+ remoteworkfile
														+ " to "
														+ remotefilename));
										ft
												.setError(renameFailure);
										continue;
									}
								}
								if (logger.isLoggable(Level.FINEST)) {
									logger
											.finest(toString()
													+ ": Completed "
													+ ft);
								}
								engine.postFile(ft);
								ft.setTransferred();
							} else {
								// After a shutdown the connection is quit and the thread ends,
								// leaving the file unfinished and any work file in place.
								ftp.quitImmediately();
								return;
							}
						} catch (FTPException ftpError) {
							// Queue for retransmit otherwise mark as
							// permanently failed
							try {
								// If failedAttempt accepts the error, the file is requeued for any
								// thread to retry; if it throws, the file is marked in error and
								// dropped.
								ft.failedAttempt(ftpError);
								engine.addWarning(new TransferException(
										"Processing file "
												+ ft.getFileString() + ": "
												+ ftpError
														.getLocalizedMessage()));
								pendingFiles.add(ft);
							} catch (Exception failed) {
								ft.setError(ftpError);
								engine.addWarning(failed);
							}
						} catch (Exception fatal) {
							// Any other exception ends the whole transfer: it is reported as an
							// error and running is cleared, stopping every stream.
							engine.addError(fatal);
							running = false;
						}
					}
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(toString() + " finished");
					}
				}
			};
			dataStreams[i].start();
		}
		// Wait for pull/push threads to complete
		for (int i = 0; i < dataStreams.length; i++) {
			// Interruptions while joining are ignored and the loop moves on to the next thread.
			if (dataStreams[i].isAlive()) {
				try {
					dataStreams[i].join();
				} catch (InterruptedException interrupted) {
				}
			}
		}
	}

	/**
	 * Check that a file path resolves to a location under the given directory
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		// Both paths are made absolute and normalized so that .. segments resolve first. Example:
		// directory /data with entry ../etc/x becomes /etc/x and is rejected; Path.startsWith
		// compares whole name elements, so /data2 does not count as under /data, and the directory
		// itself is rejected too.
		Path base = dir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Add file to end of pull queue
	 * 
	 * @param file
	 */
	private void addFile(File file, String parentDir) {
		// Nothing is queued while running is false, so callers set it first.
		if (!running)
			return;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Adding file name: " + file.getName());
		}
		String relativeName = "";
		if (parentDir != null && parentDir.length() > 0) {
			relativeName = parentDir + "/";
		}
		relativeName += file.getName();
		if (file.isDirectory()) {
			File[] dir = file.listFiles();
			// listFiles returns null for a directory that cannot be read, which is warned about
			// and skipped.
			if (dir == null) {
				engine.addWarning(new TransferWarning(
						"Could not read directory: " + file.getPath()));
				return;
			}
			for (File f : dir) {
				addFile(f, relativeName);
			}
		} else {
			// seq numbers files in queue order across the whole send, starting at 0.
			FileTransfer ft = new FileTransfer(engine, seq++, file, parentDir,
					relativeName);
			try {
				pendingFiles.put(ft);
			} catch (InterruptedException discard) {
			}
			// The header event fires after the file is queued.
			engine.fileHeader(ft);
		}
	}

	/**
	 * Each requested remote name is queued as a placeholder transfer with zero size and time; the
	 * data streams fill these in from the server.
	 */
	protected void receiveFiles() throws IOException {
		engine.preStreams();
		running = true;

		// Create a list of root files on remote server for this FTP RECEIVE
		int filenumber = 1;
		for (String filename : engine.getFiles()) {
			try {
				FileTransfer ft = new FileTransfer(engine, filenumber++,
						filename, 0, 0L, 0L, false, filename, false);
				pendingFiles.put(ft);
			} catch (InterruptedException discard) {
				return;
			}
		}

		// Create the destination directory. Test if it exists because mkdirs
		// sometimes returns false while creating
		// all the directories and the directory exists.
		String destinationDir = engine.getDestination();
		File destdir = new File(destinationDir);
		if (!destdir.exists()) {
			// The extra exists check covers mkdirs returning false even though the directory is
			// now present.
			if (!destdir.mkdirs() && !destdir.exists()) {
				throw new IOException("Cannot create directory: "
						+ destinationDir);
			}

		}
		
		engine.preTransfer();

		// Start the data streams that receive the queued files over FTP
		final URL base = instance.getUrl();
		// Stripped of its slash this is empty, so remote names are relative to the working
		// directory set from the URL path.
		final String urlBasePath = "/";
		int numberOfStreams = Math.max(engine.getNumberOfStreams(),
				Math.min(4, pendingFiles.size()));
		dataStreams = new Thread[numberOfStreams];
		for (int streamIndex = 0; streamIndex < numberOfStreams; streamIndex++) {
			dataStreams[streamIndex] = new Thread("FTP Data Stream " + (streamIndex + 1)) {
				@Override
				public void run() {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(toString() + " started");
					}

					EDTFtpWrapper ftp;

					// Initialize this stream's FTP connection
					try {
						ftp = new EDTFtpWrapper(logger);
						ftp.setRemoteHost(instance.getUrl().getHost());
						if (instance.getUrl().getPort() == -1) {
							ftp.setRemotePort(instance.getUrl()
									.getDefaultPort());
						} else {
							ftp.setRemotePort(instance.getUrl().getPort());
						}
						if (mswin) {
							ftp.setControlEncoding("Cp1252");
						}
						ftp.setTimeout(10000);
						ftp.connect();
						ftp.login(username, password);
						if (!usePassive) {
							ftp.setActive();
						}
						// Change to base subdir on remote server
						String basedir = base.getFile().replaceFirst("^/", "");
						if (basedir.length() > 0) {
							ftp.chdir(URLDecoder.decode(basedir, "UTF-8"));
						}
					} catch (Exception e) {
						engine.addError(e);
						return;
					}

					// Pull files into this stream until told to stop (when
					// running = false) or the pull queue is empty
					FileTransfer ft;
					while (running
							&& (ft = (FileTransfer) pendingFiles.poll()) != null) {
						// The entry's parent path without its leading slash is the relative
						// subpath used both remotely and under the destination. Example:
						// /logs/a.txt with destination /tmp/in/ gives remote logs/a.txt, local
						// /tmp/in/logs/a.txt, work file /tmp/in/logs/#work_file#a.txt and
						// checkpoint /tmp/in/logs/#chkpt_file#a.txt.
						String filepath = "";
						if (ft.getFile().getParent() != null) {
							filepath = ft.getFile().getParent()
									.replaceFirst("^/", "")
									+ "/";
						}
						String filename = ft.getFile().getName();
						String remotefilename = urlBasePath.replaceFirst(
								"^/", "")
								+ filepath + filename;
						String localpath = destinationDir.replaceFirst(
								"/$", "")
								+ "/" + filepath;
						String localfilename = localpath + filename;
						String workFilename = localpath + "#work_file#"
								+ filename;
						String checkpointFilename = localpath
								+ "#chkpt_file#" + filename;
						long checkpointPosition = 0;
						long filesize = 0;

						try {
							// Expand a remote directory into its entries
							String[] filelist = ftp.dir(remotefilename);

							// If the first entry in the list matches
							// the given filename, then it's file.
							if (filelist.length > 0
									&& !filelist[0]
											.equals(remotefilename)) {
								// Each listed entry becomes its own queued transfer, numbered from
								// 0 within this listing; the directory entry itself is dropped.
								int filenumber = 0;
								for (String file : filelist) {
									try {
										// Each entry is queued as its own
										// FileTransfer object and handled
										// by the pulling streams.
										if (logger.isLoggable(Level.FINER)) {
											logger
													.finer(toString()
															+ ": Adding filename from remote directory listing: "
															+ file);
										}

										FileTransfer newft = new FileTransfer(
												engine, filenumber++,
												file, 0, 0L, 0L, false,
												file, false);

										// Fire a file header event
										// because the root
										// directory isn't a normal
										// file TarnsferInterface would
										// expect.
										engine.fileHeader(newft);

										pendingFiles.put(newft);
									} catch (InterruptedException discard) {
										return;
									}
								}
								continue;
							}
							// Clears any exception the listing left on the wrapper before the
							// checks below.
							ftp.setLastException(null);

							// Skip over files that do not exist on remote
							if (!ftp.exists(remotefilename)) {
								engine
										.addWarning(new TransferWarning(
												"Could not locate file: "
														+ remotefilename));
								continue;
							}

							// Skip files that would land outside the
							// destination directory
							if (!isWithinDirectory(destdir, new File(
									localfilename))) {
								engine
										.addWarning(new TransferWarning(
												"Cannot receive file outside destination directory: "
														+ remotefilename));
								continue;
							}

							// Skip if local file cannot be created
							File makeLocalPath = new File(localpath);
							if (!makeLocalPath.exists()) {
								if (!makeLocalPath.mkdirs()
										&& !makeLocalPath.exists()) {
									throw new IOException(
											"Cannot create directory: "
													+ destinationDir);
								}
							}

							// Modification time is kept in seconds
							ft.setLastModifiedAt(ftp
									.modtime(remotefilename).getTime() / 1000L);

							ft.setSize(ftp.size(remotefilename));

							// Check for restart checkpoint (deletes
							// checkpoint and work
							// files if the checkpoint is corrupt)
							File checkpoint = new File(checkpointFilename);
							File workfile = new File(workFilename);
							// With restarts, when both files exist, the checkpoint's first line is
							// the byte position reached and its second the expected size; an
							// unreadable or non-numeric checkpoint removes both files. Without
							// restart support any leftovers are always removed.
							if (restartable) {
								if (checkpoint.exists()
										&& workfile.exists()) {
									if (logger.isLoggable(Level.FINEST)) {
										logger
												.finest(toString()
														+ ": Checkpoint and workfile exist: "
														+ checkpointFilename
														+ " "
														+ workFilename);
									}
									try (BufferedReader in = new BufferedReader(
											new FileReader(
													checkpointFilename))) {
										// Get last position and file size
										// from checkpoint file
										checkpointPosition = Long
												.parseLong(in.readLine());
										filesize = Long.parseLong(in
												.readLine());
									} catch (Exception badcheckpoint) {
										if (logger
												.isLoggable(Level.WARNING)) {
											logger
													.warning(toString()
															+ ": Checkpoint corrupt: "
															+ badcheckpoint);
										}
										checkpoint.delete();
										workfile.delete();
										checkpointPosition = 0;
										filesize = 0;
									}
								}
							} else {
								checkpoint.delete();
								workfile.delete();
								checkpointPosition = 0;
								filesize = 0;
							}
							// Process the file
							engine.fileHeader(ft);

							// Skipped if local file already exists. And
							// skip it if file size and last modified
							// time match.
							File newname = new File(localfilename);
							// An existing local directory at the target cannot be replaced; an
							// existing file with equal size and equal whole-second modification
							// time counts as already received and is skipped.
							if (newname.exists()) {
								if (newname.isDirectory()) {
									if (logger.isLoggable(Level.FINE)) {
										logger.fine("Skipped (directory): "
												+ ft);
									}
									ft.skippedFileExists();
									engine
											.addWarning(new TransferWarning(
													"Cannot receive file: "
															+ filename
															+ " is a directory"));
									engine.skipFile(ft);
									continue;
								}

								if (newname.length() == ft.getSize()
										&& newname.lastModified() / 1000 == ft
												.getLastModifiedAt()) {
									if (logger.isLoggable(Level.FINE)) {
										logger
												.fine("Skipped (file sizes and modified times match): "
														+ ft);
									}
									ft.skippedFileExists();
									engine.skipFile(ft);
									continue;
								}
							}

							if (restartable) {
								// The checkpoint is trusted only if its size matches the server's
								// and its position matches the work file's length. Example:
								// position 2097152 with a work file of 2097152 bytes resumes
								// there, while a recorded size of 2500000 against a server size of
								// 3000000 restarts from zero.
								if (filesize != ft.getSize()
										|| checkpointPosition != workfile
												.length()) {
									if (logger.isLoggable(Level.FINEST)) {
										logger.finest(toString()
												+ ": Checkpoint does not match workfile: "
												+ filesize
												+ " <> "
												+ ft.getSize()
												+ " or "
												+ checkpointPosition
												+ " <> "
												+ workfile.length());
									}
									checkpointPosition = 0;
									checkpoint.delete();
									workfile.delete();
								} else {
									try {
										// Position to start of work on work
										// file
										ftp.restart(checkpointPosition);
										engine.filePosition(ft,
												checkpointPosition);
									} catch (Exception e) {
										if (logger.isLoggable(Level.FINE)) {
											logger
													.fine(toString()
															+ ": Server does not support seek: "
															+ e
																	.getLocalizedMessage());
										}
										checkpointPosition = 0;
										checkpoint.delete();
										workfile.delete();
									}
								}
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest(toString()
											+ ": Seek to "
											+ checkpointPosition + " of "
											+ ft);
								}
							}
							// Room for about 1MB plus one more read block
							byte[] buffer = new byte[1024 * 1024 + 16384];
							PipedInputStream pin = new PipedInputStream();
							PipedOutputStream pout = new PipedOutputStream(
									pin);

							// The receiver downloads into pout and stores any failure on the
							// wrapper; closing pout ends the read loop below with end of stream.
							Thread getter = new Thread(Thread
									.currentThread().getName()
									+ " Receiver") {
								@Override
								public void run() {
									try {
										ftp.get(pout, remotefilename);
									} catch (Exception e) {
										ftp.setLastException(e);
									}
									try {
										pout.close();
									} catch (Exception discard) {
									}
								}
							};
							getter.start();
							// Appends only when resuming from a checkpoint, otherwise truncates.
							OutputStream workfileStream = new BufferedOutputStream(
									new FileOutputStream(workFilename,
											checkpointPosition > 0));
							long totalRead = 0;
							int bytesRead = 0;
							int index = 0;

							ftp.setTransferBufferSize(16384);

							// Write the received data to the work file,
							// appending when resuming from a checkpoint
							while (running
									&& (bytesRead = pin.read(buffer, index,
											16384)) > 0) {
								engine.fileProgress(ft, bytesRead);
								index += bytesRead;
								// Flush the output stream buffer once we
								// reach about 1MB
								if (index > 1024 * 1024) {
									workfileStream.write(buffer, 0, index);
									workfileStream.flush();
									totalRead += index;
									// Update after each successful block
									// receive
									if (restartable) {
										PrintWriter checkpointWriter = new PrintWriter(
												checkpointFilename);
										checkpointWriter
												.println(totalRead
														+ checkpointPosition);
										checkpointWriter
												.println(ft.getSize()); // Use
																		// our
																		// file
																		// size
																		// value
										checkpointWriter.close();
									}
									index = 0;
								}
								engine.throttle(bytesRead);
							}
							// On shutdown the connection is quit and the thread ends; the work
							// file and checkpoint stay, but bytes still in the buffer are not
							// written.
							if (!running) {
								ftp.quitImmediately();
								workfileStream.close();
								return;
							}
							try {
								pout.close();
							} catch (Exception discard) {
							}
							// The receiver's failure is rethrown before the final flush, so the
							// buffered tail of a failed file is not written and an FTPException
							// requeues it.
							getter.join();
							if (ftp.getLastException() != null) {
								throw ftp.getLastException();
							}
							if (index > 0) { // Flush any last portion of the
												// file
								workfileStream.write(buffer, 0, index);
								workfileStream.flush();
								totalRead += index;
							}
							workfileStream.close();
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest(toString() + ": Completed "
										+ ft);
							}
							// The checkpoint goes once the work file is complete, so a later run
							// cannot resume a finished file.
							checkpoint.delete();

							// rename workfile
							newname = new File(localfilename);
							if (newname.exists()) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest(toString()
											+ ": Deleting existing file "
											+ newname.getAbsolutePath());
								}
								// Any existing target is deleted first because renameTo may fail
								// when the target exists.
								newname.delete();
							}
							// When the rename fails, the work file is copied into the target and
							// then deleted.
							if (!workfile.renameTo(newname)) {
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest(toString()
											+ ": Could not rename "
											+ workfile.getAbsolutePath()
											+ " to "
											+ newname.getAbsolutePath());
								}
								FileInputStream fis;
								FileOutputStream fos;
								try {
									fis = new FileInputStream(workfile);
									fos = new FileOutputStream(newname);
								} catch (IOException ie) {
									if (logger.isLoggable(Level.WARNING)) {
										logger
												.warning(toString()
														+ ": Could not copy "
														+ workfile
																.getAbsolutePath()
														+ " to "
														+ newname
																.getAbsolutePath());
									}
									engine
											.addWarning(new TransferWarning(
													"Could not rename '"
															+ workfile
																	.getAbsolutePath()
															+ "' to '"
															+ newname
																	.getAbsolutePath()
															+ "': "
															+ ie
																	.getMessage()));
									// If the copy streams cannot be opened, the file still counts
									// as transferred, with a warning, and its modification time is
									// left unset.
									ft.setTransferred();
									engine.postFile(ft);
									continue;
								}
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest(toString()
											+ ": Copying "
											+ workfile.getAbsolutePath()
											+ " to "
											+ newname.getAbsolutePath());
								}
								// Copy contents of work file into rename
								// target
								byte[] inbuf = new byte[8192];
								int n;
								while ((n = fis.read(inbuf)) != -1) {
									fos.write(inbuf, 0, n);
								}
								fis.close();
								fos.close();
								// Remove workfile once copied
								if (!workfile.delete()) {
									if (logger.isLoggable(Level.WARNING)) {
										logger
												.warning(toString()
														+ ": Could not delete "
														+ workfile
																.getAbsolutePath());
									}
									engine
											.addWarning(new TransferWarning(
													"Could not remove workfile '"
															+ workfile
																	.getAbsolutePath()
															+ "'"));
								}
							}

							// Change last modified
							if (logger.isLoggable(Level.FINER)) {
								logger.finer(toString()
										+ ": Setting last modified time of "
										+ newname.getAbsolutePath()
										+ " to "
										+ new Date(
												ft.getLastModifiedAt() * 1000L));
							}
							// Restores the server's modification time, converting stored seconds
							// back to milliseconds.
							newname
									.setLastModified(ft.getLastModifiedAt() * 1000L);

							engine.postFile(ft);
							ft.setTransferred();
						} catch (FTPException ftpError) {
							// Queue for retransmit otherwise mark as
							// permanently failed
							try {
								// If failedAttempt accepts the error, the file is requeued; if it
								// throws, the file is marked in error and dropped.
								ft.failedAttempt(ftpError);
								engine.addWarning(new TransferWarning(
										"Processing file "
												+ ft.getFileString() + ": "
												+ ftpError
														.getLocalizedMessage()));
								pendingFiles.add(ft);
							} catch (Exception failed) {
								ft.setError(ftpError);
								engine.addWarning(new TransferWarning(
										failed.getLocalizedMessage()));
							}
						} catch (Exception fatal) {
							// Any other exception, such as a local IOException, ends every stream
							// by clearing running.
							engine.addError(fatal);
							running = false;
						}
					}
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(toString() + " finished");
					}
				}
			};
			dataStreams[streamIndex].start();
		}
		// Wait for pull/push threads to complete
		for (int streamIndex = 0; streamIndex < dataStreams.length; streamIndex++) {
			// Joins each stream in turn, ignoring interruptions, so the method returns only after
			// all threads have ended.
			if (dataStreams[streamIndex].isAlive()) {
				try {
					dataStreams[streamIndex].join();
				} catch (InterruptedException interrupted) {
				}
			}
		}
	}
}
