package com.apple.transporter.transport;

import com.apple.transporter.ServerConnectionException;
import com.apple.transporter.log.Logger;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.util.FileChunkUtil;
import com.apple.transporter.util.HttpUtil;
import com.apple.transporter.util.NSPathUtilities;
import com.apple.transporter.util.ProgressMonitor;
import com.apple.transporter.util.TransportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;

/**
 * An implementation of TransportInterface that uses WebDAV to upload files
 */
public class WebDAVTransport implements TransportInterface , ProgressMonitor.Monitorable {
	
	/**
	 * Instance variables
	 */
    private boolean resumeFlag;
    private String newPackageName;
    private List<String> serverNames;
    private String folderPath;
    private String username;
    private String password;

    private int transportPort;
    private String transportArea;
    
    private ITMSPackage itmsPackage;
    private Long transferTimeInMilliseconds;
    private boolean isRetry;

    /**
     * If we detect that an upload is stalled, we'll set this
     * to true and this will tell us that it is stalled. 
     */
    private boolean isStalled = false;
	
	/**
	 * Public implementation of TransportInterface 
	 */
	public void setTransportArea(String value) { this.transportArea = value; }

	public String transportArea() { return transportArea; }

	public void setTransportPort(int value) { this.transportPort = value; }

	public int transportPort() { return transportPort; }

	public void setResumeFlag(boolean value) {		resumeFlag = value;	}

	public boolean resumeFlag() { return this.resumeFlag; }
	
	public void setNewPackageName(String value) { newPackageName = value; }

	public String newPackageName() { return newPackageName; }

	public void setServerNames(List<String> value) { serverNames = value; }

	public List<String> serverNames(){ return serverNames; }

	public String serverName() {	
		// Only the first server in the list is used; a null or empty list gives null, which makes
		// every upload return false.
		if ( serverNames() == null || serverNames().size() == 0 )
			return null;
		else
			return (String) serverNames.get(0);
	}
	
	public void setFolderPath(String value) { this.folderPath = value; }

	public String folderPath() { return this.folderPath; }
	
	public void setItmsPackage(ITMSPackage value) { this.itmsPackage = value; }

	public ITMSPackage itmsPackage() { return this.itmsPackage; }

	public void setUsername(String value) { this.username = value; }

	public String username() { return this.username; }

	public void setPassword(String value) { this.password = value; }

	public String password() { return this.password; }
	
	// not required for this implementation
	public void setCertificate(String value) {}

	public String certificate() { return null; }
	
	// not required for this implementation
	public void setToken(String value) {}

	public String token() { return null; }
		
	// not required for this implementation
	public String transportLogFileName() { return null; }

	public Long transferTimeInMilliseconds() { return this.transferTimeInMilliseconds; }

	public boolean isRetry() { return isRetry; }
	
	public void setIsRetry(boolean value) { this.isRetry = value; }
	
	/**
	 * Methods
	 */

	/* (non-Javadoc)
	 * @see com.apple.transporter.transport.TransportInterface#uploadPackage()
	 */
	public TransportReturnValue uploadPackage() throws ServerConnectionException {
    	// A missing or empty setting returns a failed result without making any connection.
    	if ( serverName() == null || serverName().length() == 0 || 
       		 username() == null || username().length() == 0 || 
       		 password() == null || password().length() == 0 ||
       		 itmsPackage() == null || 
       		 newPackageName() == null || newPackageName().length() == 0 || 
       		 folderPath() == null || folderPath().length() == 0 )
    	{
    		return new TransportReturnValue(false, this);
    	}
                    
    	boolean packageUploadedWithoutProblems = false;
    	WebdavResource wdr = null;        
                        
    	try {
    		Logger.info("Starting to upload the package's files (" + itmsPackage.packageName() + ") ...");
    		wdr = createConnectionToWebDAV();

    		Map<String, Map<String, Object>> alreadyUploadedFilesInfo = null;
    		
    		if ( wdr != null ) {
                
    			// The package folder is the connection's own path plus the new package name.
    			String remoteFolderPath = TransportUtil.remoteFilePath(wdr.getPath(), this.newPackageName());
                boolean shouldAttemptUpload = prepareWedDAVFolders(wdr, remoteFolderPath);
                
                // On resume the remote listing is taken and stale files are deleted before the
                // list to upload is computed, so filesToBeUploaded sees only the files that
                // remain.
                if ( shouldAttemptUpload && resumeFlag() ) {
                	alreadyUploadedFilesInfo = gatherAlreadyUploadedFilesInfo(wdr, remoteFolderPath);
                    boolean success = this.deleteOldFilesOnWebDAV(wdr, remoteFolderPath, alreadyUploadedFilesInfo);
                    shouldAttemptUpload = success;
                }
                
                if ( shouldAttemptUpload ) {
                	
                	List<File> filesToUpload = itmsPackage().filesToBeUploaded(alreadyUploadedFilesInfo);
                    
                	// The outer test is false only when resuming with nothing left to send,
                	// meaning the package is already on the server.
                	if ( filesToUpload != null && filesToUpload.size() != 0 || resumeFlag() == false ) {
                    	// Inside the outer branch this test is false only when not resuming and
                    	// the list is empty; in that case no files are sent and the upload still
                    	// counts as a success.
                    	if ( filesToUpload != null && filesToUpload.size() != 0 || resumeFlag() ) {
                    		// we upload the files to Apple's webDAV in here
                    		Logger.debug("Uploading files to Apple's webDAV");
                    		packageUploadedWithoutProblems = putFilesOnWebDAV(wdr, filesToUpload, remoteFolderPath, alreadyUploadedFilesInfo);
        					// let's get the file list to confirm status of upload on the server
        					alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(wdr, remoteFolderPath);
                    	} else {
                    		packageUploadedWithoutProblems = true;
                    		Logger.info("No files need to be uploaded in the package: " + itmsPackage().packageName());
                    	} 
	
                    } else {
                    	packageUploadedWithoutProblems = true;
                    	Logger.info("The package: " + itmsPackage().packageName() + " has already been uploaded to Apple's webDAV.");
                    } 
                	TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, itmsPackage);

                	if ( packageUploadedWithoutProblems && filesToUpload != null && filesToUpload.size() > 0 ) {
                		Logger.info("The package's files (" + itmsPackage.packageName() + ") uploaded successfully.");
                	}
                } else
                    Logger.error("An error occurred while uploading the package: " + itmsPackage.packageName());
            }        
        } catch( ConnectException ce ) {
        	Logger.error("The connection to Apple's webDAV has timed out.", ce);
        } 
        catch (SocketException se) {
        	Logger.error("An error occurred while uploading the package: " + itmsPackage.packageName() + ".", se);
        	// Only a socket reset is raised to the caller as a ServerConnectionException so it can
        	// retry; every other failure is logged and returns false.
        	throw new ServerConnectionException("Connection was reset prematurely by host. Will attempt to retry", this);
        } catch( MalformedURLException mue ) {
        	Logger.error("The URL to Apple's webDAV is malformed.", mue);
        } catch( HttpException he ) {
        	// flush out the contents of the exception
        	Exception m = HttpUtil.flushOutHttpException(he);
        	
        	Logger.error("An error occurred while processing the http request for the webDAV upload.", m);
        }  catch( IOException ioe ) {
        	Logger.error("An error occurred while uploading the package: " + itmsPackage.packageName() + ".", ioe);
        } catch( Throwable t ) {
        	Logger.error("An error occurred while uploading the package: " + itmsPackage.packageName() + ".", t);
        } finally {
        	// Runs on every path, including the early rethrow above, so the connection is always
        	// closed.
        	closeWebDAVConnection(wdr);
        }
        
        return new TransportReturnValue(packageUploadedWithoutProblems, this);
	}
    
	/* (non-Javadoc)
	 * @see com.apple.transporter.transport.TransportInterface#uploadFile(String)
	 */
	public TransportReturnValue uploadFile(String fullPath)
			throws ServerConnectionException {
    	if ( serverName() == null || serverName().length() == 0 || 
       		 username() == null || username().length() == 0 || 
       		 password() == null || password().length() == 0 ||
       		 folderPath() == null || folderPath().length() == 0 )
    	{
    		return new TransportReturnValue(false, this);
    	}
                    
    	boolean packageUploadedWithoutProblems = false;
    	WebdavResource wdr = null;        
        String newFilename = this.newPackageName();
                        
    	try {
    		Logger.info("Starting to upload the file (" + newFilename + ") ...");
            // Unlike uploadPackage, this joins the server name and folder path directly and
            // connects to the parent of the result, then creates the last component.
            String remoteFolderPath = TransportUtil.remoteFilePath(this.serverName(), this.folderPath());

    		boolean success = false;
    		String initialDirectory = this.initialConnectPath();
    		wdr = createConnectionToWebDAVURL(initialDirectory);
    		// Creating the folder fails when it already exists, so failing to create it is
    		// tolerated and only a failed change of directory drops the connection.
    		success = createWebDAVFolderAndChangeDir(wdr, remoteFolderPath);
    		if ( !success ) {
    			closeWebDAVConnection(wdr);
                wdr = null;
    		}
    		
    		Map<String, Map<String, Object>> alreadyUploadedFilesInfo = null;
    		
    		if ( wdr != null ) {
                
            	// we upload the files to Apple's webDAV in here
            	Logger.debug("Uploading file to Apple's webDAV");
            	File file = new File(fullPath);
            	// The info map is still null here, so a chunked upload of this file always starts
            	// from byte 0.
            	packageUploadedWithoutProblems = putFileOnServer(wdr, file, remoteFolderPath, newFilename, alreadyUploadedFilesInfo);
				// let's get the file list to confirm status of upload on the server
				alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(wdr, remoteFolderPath);
            	TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, itmsPackage);

            	if ( packageUploadedWithoutProblems ) {
            		Logger.info("The package's files (" + newFilename + ") uploaded successfully.");
            	}
            }        
        } catch( ConnectException ce ) {
        	Logger.error("The connection to Apple's webDAV has timed out.", ce);
        } 
        catch (SocketException se) {
        	Logger.error("An error occurred while uploading the file: " + fullPath + ".", se);
        	throw new ServerConnectionException("Connection was reset prematurely by host. Will attempt to retry", this);
        } catch( MalformedURLException mue ) {
        	Logger.error("The URL to Apple's webDAV is malformed.", mue);
        } catch( HttpException he ) {
        	// flush out the contents of the exception
        	Exception m = HttpUtil.flushOutHttpException(he);
        	
        	Logger.error("An error occurred while processing the http request for the webDAV upload.", m);
        }  catch( IOException ioe ) {
        	Logger.error("An error occurred while uploading the file: " + fullPath + ".", ioe);
        } catch( Throwable t ) {
        	Logger.error("An error occurred while uploading the file: " + fullPath + ".", t);
        } finally {
        	closeWebDAVConnection(wdr);
        }
        
        return new TransportReturnValue(packageUploadedWithoutProblems, this);
	}
	 
	/**
	 * Private methods
	 */

    /**
     * Return the parent of the remote path built from serverName() and folderPath()
     * 
     * @return - the initial connection path
     */
    private String initialConnectPath()
    {
        String remoteFolderPath = TransportUtil.remoteFilePath(this.serverName(), this.folderPath());
        String connectPath = NSPathUtilities.stringByDeletingLastPathComponent(remoteFolderPath);

        return connectPath;
    }

	/**
	 * Prepares the package's folder on the webDAV server.
	 * 
	 * If the user has indicated that he wants to RESUME a previous
	 * upload, we will set the path to the existing folder on Apple's webDAV
	 * and will not create it.
	 * 
	 * Otherwise, we will attempt to create a new folder by the same name.
	 * 
	 * @param wdr - the webdav connection object
	 * @param remoteFolderPath - the path on the remote server where the files 
	 * 		   will be uploaded to (i.e. the package folder)
	 * @return - true if the package's folder was created/obtained, false otherwise
	 * @throws IOException - if an error occurs while attempting to create the folder
	 */
	private boolean prepareWedDAVFolders(WebdavResource wdr, String remoteFolderPath) throws IOException {
		if ( wdr == null || remoteFolderPath == null || remoteFolderPath.length() == 0 )
			return false;
		
		boolean success = true;

		// if the resume flag is set, we use the existing package directory
		if ( resumeFlag() ) {
			Logger.info("Attempting to resume upload of package ...");

			try {
				// With resume set the folder is not created, only entered; if it does not exist,
				// setPath throws and the upload is not attempted.
				wdr.setPath(remoteFolderPath);
				success = true;
			} catch( HttpException he ) {
				// flush out the contents of the exception
				Exception m = HttpUtil.flushOutHttpException(he);
				
				Logger.error("Could NOT set the remote path to the existing package.", m);
				success = false;
			} 
		} 
		// if no resume flag is set we create the package folder
		else {
			Logger.info("Attempting to create the package's folder on Apple's webDAV: " + remoteFolderPath);
			
			// MKCOL fails if the folder already exists, so a fresh upload needs a package name
			// that is not already on the server.
			success = wdr.mkcolMethod(remoteFolderPath);
		} 
		
		if ( success )
			Logger.info("Successfully created/set the package's folder on Apple's webDAV.");
		else
			Logger.error("Could not create/set the package's folder on Apple's webDAV.");
		
		return success;
    }
	
	/**
	 * Attempts to create the directory at the path part of remoteFolderPath
	 * and then changes the connection's path to it, whether or not the
	 * creation succeeded.
	 * 
	 * @param wdr - the webdav connection object
	 * @param remoteFolderPath - the remote location of the directory
	 * @return - true if the connection's path could be set to the directory, false otherwise
	 * @throws IOException - if an error occurs while attempting to create the directory
	 */
	private boolean createWebDAVFolderAndChangeDir(WebdavResource wdr, String remoteFolderPath) throws IOException {
		if ( wdr == null || remoteFolderPath == null || remoteFolderPath.length() == 0 )
			return false;
		
		boolean success = true;

		// Only the path part is passed to MKCOL and setPath; scheme and host are dropped from
		// remoteFolderPath.
		URI uri = new URI(remoteFolderPath);
		String path = uri.getPath();
		remoteFolderPath = path;
		// we always attempt to create the folder
		Logger.info("Attempting to create and change to directory on Apple's webDAV: " + remoteFolderPath);
		
		success = wdr.mkcolMethod(remoteFolderPath);
		if ( success == false ) {
			Logger.debug("Unable to create directory, trying to change directory: " + remoteFolderPath);
		} 

		try {
			wdr.setPath(remoteFolderPath);
			success = true;
		} catch( HttpException he ) {
			// flush out the contents of the exception
			Exception m = HttpUtil.flushOutHttpException(he);
			
			Logger.error("Could NOT set the remote path to the specified directory.", m);
			success = false;
		} 
		
		if ( success )
			Logger.info("Successfully created/set the directory on Apple's webDAV.");
		else
			Logger.error("Could not create/set the directory on Apple's webDAV.");
		
		return success;
    }
	
	/**
	 * Attempt to open a connection to Apple's WebDAV server and return the connected object.
	 * 
	 * The connection uses the credentials set in the username and password
	 * fields of the transport object.
	 * 
	 * @return a connected WebdavResource object or null
	 * @throws URIException if the specified URL is invalid
	 * @throws IOException if an error occurs while try to connect to the WebDAV 
	 */
	private WebdavResource createConnectionToWebDAV() throws URIException, IOException {
		WebdavResource wdr;
		
		if ( serverName() == null || serverName().length() == 0 || 
			 username() == null || username().length() == 0 || 
			 password() == null || password().length() == 0 )
		{
			return null;
		}
		
		String fullURL = serverName();
		if ( !fullURL.endsWith("/") ) {
			fullURL += "/";
		}
		if ( folderPath().startsWith("/") ) {
			fullURL += folderPath().substring(1, folderPath().length());
		} else {
			fullURL += folderPath();
		}
		
		wdr = createConnectionToWebDAVURL(fullURL);
		
		return wdr;
	}

	/**
	 * Attempt to open a connection to the given WebDAV URL and return the connected object.
	 * 
	 * The connection uses the credentials set in the username and password
	 * fields of the transport object.
	 * 
	 * @return a connected WebdavResource object
	 * @throws URIException if the specified URL is invalid
	 * @throws IOException if an error occurs while try to connect to the WebDAV 
	 */
	private WebdavResource createConnectionToWebDAVURL(String u) throws URIException, IOException {
		WebdavResource wdr;
		HttpURL hrl = null;	
		String fullURL = u;	
		if ( !fullURL.endsWith("/") ) {
			fullURL += "/";
			Logger.extreme("Added a trailing slash to the URL to make it ... " + fullURL);
		}		
		
		Logger.info("Attempting to connect to Apple's webDAV...");
		// The scheme is taken from serverName(), not from the URL passed in, so both must use the
		// same scheme.
		if ( serverName().startsWith("https") ) { 
			hrl = (HttpsURL) new HttpsURL(fullURL);
		} else {
			hrl = new HttpURL(fullURL);
		}
		
		hrl.setUserinfo(username(), password());
		
		String proxyHost = getProxyHost(hrl);
		int proxyPort = getProxyPort(hrl);
		if ( proxyHost != null ) {
			Logger.debug("Using DAV via proxy " + proxyHost + ":" + proxyPort);
		}
		
		// A proxy is used only when the host property is set; a port property on its own has no
		// effect.
		wdr = proxyHost == null ? new WebdavResource(hrl) : new WebdavResource(hrl, proxyHost, proxyPort);

		Logger.info("Successfully connected to Apple's webDAV.");
		
		return wdr;
	}
	
	/**
	 * Returns the proxy host from the system properties matching the URL's scheme.
	 * 
	 * @param hrl
	 * @return the proxy host, or null if none is set
	 */
	private String getProxyHost(HttpURL hrl) {
		String proxyHost;
		
		if (hrl instanceof HttpsURL) {
			proxyHost = System.getProperty("https.proxyHost");
		} else {
			proxyHost = System.getProperty("http.proxyHost");
		}
		
		return proxyHost;
	}

	/**
	 * Returns the proxy port from the system properties matching the URL's scheme.
	 * 
	 * @param hrl
	 * @return the proxy port, or 80 if none is set or it can't be parsed
	 */
	private int getProxyPort(HttpURL hrl) {
		try {
			String port;
			if (hrl instanceof HttpsURL) {
				port = System.getProperty("https.proxyPort");
			} else {
				port = System.getProperty("http.proxyPort");
			}
			// A missing port property gives 80, even for an https proxy; a port that does not
			// parse also falls back to 80.
			return port == null ? 80 : Integer.parseInt(port);
		} catch (NumberFormatException e) {
			Logger.error("Failed to parse proxy port");
		}
		
		return 80;
	}

	/**
	 * Put all the the files in the list on Apple's webDAV
	 * using wdr as the webDAV connection.
	 *  
	 * @param wdr - the webDAV connection object
	 * @param filesToUpload - the list of files to upload
	 * @param remoteFolderPath - the path to the remote location where to upload the files
	 * @return true if all files were uploaded successfully
	 * @throws IOException if an error occurred while accessing the local files
	 */
	private boolean putFilesOnWebDAV(WebdavResource wdr, List<File> filesToUpload, String remoteFolderPath, Map<String, Map<String, Object>> alreadyUploadedFilesInfo) 
		throws HttpException, IOException, TransportStalledException
	{
		boolean didPutFiles;
		long timeToWaitBetweenHeartbeats;
		Date start;
		Date end;
		
		if ( wdr == null || filesToUpload == null ||  filesToUpload.size() == 0 || 
			 remoteFolderPath == null || remoteFolderPath.length() == 0 )
		{
			return false;
		}
		
		TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, itmsPackage(), this.resumeFlag(), this.isRetry());
		
		List<File> orderedFiles = null;
		try {
			orderedFiles = TransportUtil.orderedFilesToBeUploaded(filesToUpload, itmsPackage()); 
		} catch( Throwable t ) {
			// A failure while ordering the files stops the upload before any file is sent.
			Logger.error("An error occurred while ordering the files to be uploaded.", t);
			// if there was an exception then we don't proceed with uploading
			return false;
		}
		
		// upload the contents of the package including all its files
		
		if ( !wdr.getPath().equals(remoteFolderPath) ) {
			if ( !remoteFolderPath.endsWith("/") ) {
				remoteFolderPath += "/";
			}
			wdr.setPath(remoteFolderPath);
		}

		// A stall left over from an earlier call would otherwise make the first file throw at
		// once.
		isStalled = false;
		didPutFiles = false;
		try {
			// The interlude grows with the chunk size at one minute per MiB: a 10 MiB chunk gives
			// 10*60*1000 = 600000 ms, unless the default is larger.
			timeToWaitBetweenHeartbeats = Math.max(ProgressMonitor.DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE, 
								FileChunkUtil.chunkSize().longValue()*60*1000/1024/1024);
			// Monitoring must start before the upload and is stopped in the finally block, so a
			// stalled or failed transfer never leaves this object registered with the monitor.
			ProgressMonitor.monitor(this, timeToWaitBetweenHeartbeats);
			
			start = new Date();
			didPutFiles = putSubsetOfFilesOnWebDAV(wdr, orderedFiles, remoteFolderPath, alreadyUploadedFilesInfo);
			end = new Date();
			transferTimeInMilliseconds = TransportUtil.transferTimeInMilliseconds(start, end);
		} finally {
			ProgressMonitor.stopMonitoring(this);
		}
		
		if (didPutFiles == false) {
			return false;
		}
		
		return true;
	}

	// nothing to release for this implementation
	public void releaseResourcesPriorToFinalization() {
	}

	/* (non-Javadoc)
	 * @see com.apple.transporter.util.ProgressMonitor.Monitorable#abort()
	 */
	public void abort() {
		isStalled = true;
		Logger.debug("Received stalled transfer notification; aborting");
	}

	/**
	 * Look at what's on the webDAV server already and remove
	 * whatever files are stale or no longer needed
	 * 
	 * @param wdr - the webDAV connection reference
	 * @param remoteFolderPath - the path on on the remote server where the files reside
	 * @return true if the delete operation was successful
	 * @throws IOException
	 */
	private boolean deleteOldFilesOnWebDAV(WebdavResource wdr, String remoteFolderPath, 
			Map<String, Map<String, Object>> alreadyUploadedFilesInfo) throws HttpException, IOException
	{
		Enumeration wdrChildResourcesEnum;
		List<String> fileNamesToDelete;
		WebdavResources wdrChildResources;
		WebdavResource oneResourceOnWD;
		String resourceDisplayName;
		boolean returnValue;
		
		if ( wdr == null || 
			 remoteFolderPath == null || remoteFolderPath.equals("") || 
			 !remoteFolderPath.equals( wdr.getPath() ) )
		{
			return false;
		}
		
		// An empty listing means there is nothing that could need deleting.
		if ( alreadyUploadedFilesInfo == null || alreadyUploadedFilesInfo.size() == 0 ) {
			return true;
		}
		
		returnValue = true;
		Logger.info("Comparing the local file list to the remote file list to determine if anything should be deleted on Apple's webDAV ...");

		fileNamesToDelete = this.itmsPackage().filesToBeRemovedFromDestination(alreadyUploadedFilesInfo);

		wdrChildResources = wdr.getChildResources();
		oneResourceOnWD = null;
		wdrChildResourcesEnum = wdrChildResources.getResources();
		// The loop stops early when no names need deleting; a failed delete does not stop the
		// scan, but it makes the result false.
		while ( fileNamesToDelete != null && fileNamesToDelete.size() > 0 && wdrChildResourcesEnum.hasMoreElements() ) {
			oneResourceOnWD = (WebdavResource) wdrChildResourcesEnum.nextElement();
			resourceDisplayName = oneResourceOnWD.getDisplayName();

			if ( fileNamesToDelete.contains(resourceDisplayName) ) {
				Logger.debug("The file: " + resourceDisplayName + " was found in the remote package, but either its size/date does not match the corresponding local file or it is no longer a part of your upload package.");
				Logger.debug("   Attempting to remove " + resourceDisplayName + " from Apple's webDAV...");

				boolean success = oneResourceOnWD.deleteMethod();

				if ( success ) {
					// Deleted files are removed from the caller's map, so they are later treated
					// as not yet uploaded and are sent again in full.
					alreadyUploadedFilesInfo.remove(resourceDisplayName);
					Logger.debug("   " + resourceDisplayName + " has been successfully removed.");
				} else {
					Logger.error("   There was an error while attempting to delete " + resourceDisplayName + " on Apple's webDAV.");
					returnValue = false;
				}
			}
		}
		Logger.info("Done comparing the local file list to the remote file list to determine if anything should be deleted on Apple's webDAV.");

		return returnValue;
	}
	
	/**
	 * Closes the active WebDAV connection. 
	 * @param wdr
	 */
	private void closeWebDAVConnection(WebdavResource wdr) {
		if ( wdr == null ) {
			return;
		}

		try {
			wdr.close();
		} catch( IOException ioe ) {
			Logger.error("Could NOT close the connection to Apple's remote server.");
		}
	}
	
	/**
	 * Compare the local file with the remote file object.
	 * Compares only the sizes of the files.
	 *  
	 * @param sourceFile
	 * @param remoteResource
	 * @return true if the two files have the same length, false otherwise
	 */
	private boolean doSourceAndDestinationFileLengthsMatch(File sourceFile, WebdavResource remoteResource) {
		if ( remoteResource == null || sourceFile == null ) {
			return false;
		}

		// The package's recorded size is preferred over the file length on disk whenever a package
		// is set.
		long lengthOfFileAtSource = this.itmsPackage == null ? sourceFile.length() :
			this.itmsPackage.getFileSize(sourceFile);
		long  lengthOfFileAtDestination = remoteResource.getGetContentLength();

		Logger.extreme("Comparing local and remote file sizes...");
		Logger.extreme("  local filename:"+sourceFile.getName() + ", local filesize: " + lengthOfFileAtSource);	
		Logger.extreme("  remote filename: " + remoteResource + ", remote filesize: " + lengthOfFileAtDestination);
		
		boolean comparison = (lengthOfFileAtSource == lengthOfFileAtDestination);
		
		if ( lengthOfFileAtSource != lengthOfFileAtDestination ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Lists the files in the connection's current folder, keyed by name,
	 * with their remote size and last modification date.
	 */
	private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(WebdavResource wdr, String remoteFolderPath) {
		Enumeration alreadyUploadedFilesEnum;
		WebdavResources wdrChildResources;
		WebdavResource oneResourceOnWD;
		Map<String, Map<String, Object>> alreadyUploadedFiles;
		String parentOfWDRPath;
		
		Logger.info("Gathering list of uploaded files from Apple's webDAV...");

		alreadyUploadedFiles = new HashMap<String, Map<String, Object>>();
		try {
			wdrChildResources = wdr.getChildResources();
			if ( wdrChildResources == null ) { return alreadyUploadedFiles; }
			
			parentOfWDRPath = NSPathUtilities.stringByNormalizingPath(
					NSPathUtilities.stringByDeletingLastPathComponent(wdr.getPath()));
			
			oneResourceOnWD = null;
			alreadyUploadedFilesEnum = wdrChildResources.getResources();
			while ( alreadyUploadedFilesEnum.hasMoreElements() ) {
				oneResourceOnWD = (WebdavResource) alreadyUploadedFilesEnum.nextElement();
				String normalizedResourcePath = NSPathUtilities.stringByNormalizingPath(oneResourceOnWD.getPath());
				// A WebDAV listing can include the collection itself or its parent; these entries
				// are skipped by path and by name so they are not mistaken for uploaded files.
				if ( normalizedResourcePath.equals(parentOfWDRPath) ) {
					Logger.extreme("Parent folder found in child list, not adding to already uploaded files: " + parentOfWDRPath);
					continue;
				}
				if ( oneResourceOnWD.getName().equals(newPackageName()) ) {
					Logger.extreme("Parent folder found in child list, not adding to already uploaded files: " + newPackageName());
					continue;
				}
				String lastComponent = NSPathUtilities.lastPathComponent(oneResourceOnWD.getPath());
				if ( lastComponent != null && lastComponent.equals(newPackageName()) ) {
					Logger.extreme("Parent folder found in child list, not adding to already uploaded files: " + lastComponent);
					continue;
				}
				long fileSize;
				String resourceName;
				Long resourceSize;
				long lastModified;
				Long resourceLastModified;
				
				Map<String, Object> sizeAndDateDict;
				
				fileSize = oneResourceOnWD.getGetContentLength();
				resourceName = oneResourceOnWD.getName();
				resourceSize = new Long(fileSize);
				lastModified = oneResourceOnWD.getGetLastModified();
				resourceLastModified = new Long(lastModified);
				
				sizeAndDateDict = new HashMap<String, Object>();
				// These two keys are what putFileOnServer and the package's file comparisons read
				// back.
				sizeAndDateDict.put("RemoteFileSize", resourceSize);
				sizeAndDateDict.put("RemoteFileLastModified", resourceLastModified);
				
				alreadyUploadedFiles.put(resourceName, sizeAndDateDict);
			}
		} catch( Throwable t ) {
			Logger.error("An error occured while attempting to gather list of uploaded files from Apple's webDAV.", t);
		}
		Logger.info("Done gathering list of uploaded files from Apple's webDAV...");
		
		return alreadyUploadedFiles;
	}
	
	/**
	 * Uploads the given files one by one, stopping at the first failure.
	 * 
	 * @param wdr
	 * @param filesToUpload
	 * @param remoteFolderPath
	 * @param alreadyUploadedFilesInfo
	 * @return true if all files were uploaded, false otherwise
	 * @throws HttpException
	 * @throws IOException
	 * @throws TransportStalledException 
	 */
	private boolean putSubsetOfFilesOnWebDAV(WebdavResource wdr, List<File> filesToUpload, String remoteFolderPath, 
			Map<String, Map<String, Object>> alreadyUploadedFilesInfo) 
		throws HttpException, IOException, TransportStalledException 
	{
		boolean success;
		Iterator<File> filesEnum;
		File oneFileInPkg;

		if ( wdr == null || remoteFolderPath == null || remoteFolderPath.length() == 0 )
			return false;
		
		if ( filesToUpload == null || filesToUpload.size() == 0 )
			return true;

		filesEnum = filesToUpload.iterator();
		while ( filesEnum.hasNext() ) {
			oneFileInPkg = (File) filesEnum.next();
			
			// Each file keeps its local name on the server.
			success = this.putFileOnServer(wdr, oneFileInPkg, remoteFolderPath, oneFileInPkg.getName(), alreadyUploadedFilesInfo);
			
			// Stops at the first failed file; later files are not attempted.
			if ( success == false ) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Uploads a single file, in chunks when chunking applies, resuming from the
	 * already uploaded size if the resume flag is set, and then checks the
	 * remote file size.
	 * 
	 * @param wdr
	 * @param file
	 * @param remoteFolderPath
	 * @param destinationFilename
	 * @param alreadyUploadedFilesInfo
	 * @return true if the file was uploaded and its size matches, false otherwise
	 * @throws HttpException
	 * @throws IOException
	 * @throws TransportStalledException if the transfer was aborted as stalled
	 */
	private boolean putFileOnServer(WebdavResource wdr, File file, String remoteFolderPath, String destinationFilename, 
			Map<String, Map<String, Object>> alreadyUploadedFilesInfo) 
		throws HttpException, IOException, TransportStalledException 
	{

		String filePath;
		File oneFileInPkg;
		long fileSize;
		boolean success;
		Long alreadyUploadedSize;
		Long fileSizeInPackage;
		Map<String, Object> fileInfo;

		oneFileInPkg = file;
		filePath = remoteFolderPath + "/" + destinationFilename;
		
		Logger.info("Starting upload of file: " + oneFileInPkg.getPath() + " ...");
		
		success = true;
		if ( FileChunkUtil.shouldFileBeChunked(oneFileInPkg) && FileChunkUtil.isChunkingEnabled() ) {
			long startPoint, endPoint;
			
			fileSize = this.itmsPackage == null ? oneFileInPkg.length() : this.itmsPackage.getFileSize(oneFileInPkg);
			
			alreadyUploadedSize = null;
			fileInfo = null;
			// Resume data is read only when the resume flag is set; otherwise chunking always
			// starts at byte 0.
			if ( alreadyUploadedFilesInfo != null && resumeFlag() ) {
				fileInfo = (Map<String, Object>) (alreadyUploadedFilesInfo.get(destinationFilename));
			} 
			if ( fileInfo != null ) {
				// On resume the remote size taken from the listing becomes the next start byte, so
				// the remote file is assumed to be a prefix of the local one;
				// deleteOldFilesOnWebDAV runs first so that mismatched remote files are removed.
				alreadyUploadedSize = (Long) fileInfo.get("RemoteFileSize");
				Logger.info("     Resuming upload of " + destinationFilename + ", " + (alreadyUploadedSize.longValue()-1) + " bytes have already been uploaded.");
			}

			// we chunk files here by using the putPartialMethod
			long size = FileChunkUtil.chunkSize();
			startPoint = 0;
			if ( alreadyUploadedSize != null ) {
				startPoint = alreadyUploadedSize.longValue();
			}
			// End byte is inclusive: with a chunk size of 1048576 and a start of 0, the first
			// range is 0..1048575; for a 500-byte file it is clamped to 0..499.
			endPoint = startPoint + size - 1;
			endPoint = endPoint >= fileSize ? fileSize-1 : endPoint;
			// Ends when the start point reaches the file size, a failed chunk clears success, or
			// abort() sets isStalled from the progress monitor; an empty file sends no chunk at
			// all.
			while ( isStalled == false && success && startPoint < fileSize ) {
				// Each chunk counts as a heartbeat, so the monitor only calls abort() when one
				// chunk takes longer than the interlude given to ProgressMonitor.monitor.
				ProgressMonitor.heartbeat(this);
				
				try {
					// Any failure of the partial put is caught and turned into success = false, so
					// the loop stops and the method reports the failure without throwing.
					success = wdr.putPartialMethod(filePath, oneFileInPkg, startPoint, endPoint);
				} catch( Throwable t ) {
					success = false;
					Logger.error("     An error occurred while uploading the file " + destinationFilename + ".", t);
				}
				
				// report the number of bytes uploaded so far
				TransportUtil.postFileHasBeenPartiallyUploadedNotification(destinationFilename, endPoint+1, fileSize);
				
				// update the origin of putting the file to where the previous transportation has stopped
				startPoint = endPoint+1;
				// increment the endPoint
				endPoint = endPoint + size;
				// if the endPoint is past the end of the file then use the last byte as the upper limit
				if ( endPoint >= fileSize)
					endPoint = fileSize - 1;
			}	
		} else {
			ProgressMonitor.heartbeat(this);
			
			if (this.itmsPackage != null &&
				this.itmsPackage.shouldDavUseStreamMethod())
			{
				// The stream is not closed when putMethod throws.
				FileInputStream inputStream = new FileInputStream(oneFileInPkg);
				success = wdr.putMethod(filePath, inputStream);
				inputStream.close();
			} else {
				success = wdr.putMethod(filePath, oneFileInPkg);
			}
			
			// Non-chunked uploads report the whole size only after the put, even when it failed.
			fileSizeInPackage = new Long(this.itmsPackage == null ? oneFileInPkg.length() :
				this.itmsPackage.getFileSize(oneFileInPkg));
			TransportUtil.postFileHasBeenPartiallyUploadedNotification(
					destinationFilename, fileSizeInPackage.longValue(), fileSizeInPackage.longValue());
		}

		// isStalled is checked before success, so an aborted transfer always ends in
		// TransportStalledException even when the last chunk was accepted.
		if ( this.isStalled ) {
			throw new TransportStalledException();
		} else if ( success ) {
			Logger.info("  Successfully uploaded file: " + oneFileInPkg.getPath());
			
			WebdavResources childResources;

			Logger.debug("Checking file size after upload of: " + oneFileInPkg.getPath());

			// fetch the file properties on the remote server
			childResources = wdr.getChildResources();
			if ( childResources  == null ) {
				Logger.error("Could not list the contents of the package on the remote server.");
				return false;
			}
			
			WebdavResource remoteResource = childResources.getResource(destinationFilename);
			if ( remoteResource  == null ) {
				Logger.error("Could not find the file " + destinationFilename + " on the remote server.");
				return false;
			}

			// check to ensure that the sizes of the local file and the one on the remote server match
			if ( !doSourceAndDestinationFileLengthsMatch(oneFileInPkg, remoteResource) ) {
				Logger.error("  Post-upload file size check failed for: " + oneFileInPkg.getPath());
				return false;
			}
			
			if ( itmsPackage != null ) {
				TransportUtil.postFileUploadSucceededNotification(this.itmsPackage, oneFileInPkg);
			}
		} else {
			Logger.error("  Failed to upload file: " + oneFileInPkg.getPath());
			return false;
		}

		Logger.info("Finished upload of file: " + oneFileInPkg.getPath() + ".");
		
		return true;
	}
}
