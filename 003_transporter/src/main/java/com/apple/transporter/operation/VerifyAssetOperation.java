/*
 * Verifies one local file with the web service in three stages run by execute. First it
 * authenticates to get a new filename and a WebDAV server and folder. Then it uploads the file
 * over a WebDAV transport. Finally it asks the service to validate the file and prints the
 * returned attributes. An AssetValidationUpload built from the "f" system property carries the
 * path, name, MD5 checksum and size between the stages; the authenticate step fills its WebDAV
 * fields, which the upload step reads. If the upload or the server check fails, a failure report
 * goes to the service before the error summary is shown. An authentication failure sends no such
 * report.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.TransportLog;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.model.AssetValidationUpload;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.PackageSourceFolderOption;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.Options;

@SuppressWarnings("unchecked")
public class VerifyAssetOperation extends Operation {


    public static final String MODE_VALUE = "verifyAsset";


    /**
     * Keys read from the authenticate reply. All three values must be non-null for the upload to
     * go ahead.
     */
    private static final String RETURN_DICT__NEW_FILENAME_KEY = "NewPackageName";
    private static final String RETURN_DICT__WEBDAVSERVERNAME_KEY = "WebDavServerName";
    private static final String RETURN_DICT__WEBDAVFOLDERPATH_KEY = "WebDavFolderPath";
    /**
     * Keys read from the validation reply. DisplayKeys lists the attribute names to print, in
     * order, and Attributes maps each name to its value.
     */
    private static final String RETURN_DICT__ATTRIBUTES_KEY = "Attributes";
    private static final String RETURN_DICT__DISPLAY_KEYS_KEY = "DisplayKeys";



    public VerifyAssetOperation(WebService service) {
        super(service);
    }



    public boolean requiresAuthentication() {
        return true;
    }
    
    
    
    public void preExecuteHook() {
    		// Sets up the shared collector used by the error summary that execute shows on every
    		// failure path.
    		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }



    public boolean execute() {
        try {
        		// Log caching starts here, and the finally block always stops and clears the
        		// cache, whichever path returns.
        		Logger.startCachingLogMessages();

            // Perform the asset verification request
            Logger.info("Performing asset verification request ...");

            // Set up upload model object
            AssetValidationUpload upload = createAssetValidationUpload();
            // The same transport type is passed to the authenticate, validate and failure-report
            // calls, while uploadSnowfallAsset creates its own DAV transport directly.
            TransportType transportType = TransportType.DAV;

            // Authenticate
            if (!authenticateAssetVerification(upload, transportType)) {
                Application.showNonPackageBasedErrorSummary();
                return false;
            }

            // Upload
            if (!uploadSnowfallAsset(upload)) {
            		reportUploadFailure(upload, transportType);
                Application.showNonPackageBasedErrorSummary();
                return false;
            }

            // Perform server side verification and display results
            if (!performServerSideVerification(upload, transportType)) {
                reportUploadFailure(upload, transportType);
                Application.showNonPackageBasedErrorSummary();
                return false;
            }

            return true;
        } catch (FileNotFoundException fnfe) {
            // The exception message is used as the file name in the error text.
            Logger.error("An error occurred while verifying an asset.  The file " + fnfe.getMessage() + " was not found.");
            Application.showNonPackageBasedErrorSummary();
            return false;


        } catch (NoSuchAlgorithmException nsae) {
            Logger.error("An error occurred while verifying an asset.  The MD5 algorithm was not found.", nsae);
            Application.showNonPackageBasedErrorSummary();
            return false;
        } catch (Throwable t) {
        	Logger.error("An error occurred while verifying an asset.", t);
            Application.showNonPackageBasedErrorSummary();
        	return false;
        } finally {
        		Logger.stopCachingLogMessages();
    			Logger.clearLogCache();
        }
    }



	/**
	 * Sends a best-effort failure report, attaching the transport log when one exists. Every
	 * throwable is caught, so reporting can neither throw nor change the result of execute.
	 */
	private void reportUploadFailure(final AssetValidationUpload upload, final TransportType transportType) {
		try {
			Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
				@Override
				public void setNetworkIsReachable(boolean isReachable) {
					// This request does not use the reachability flag.
				}
				public Map<String, Object> invoke() {
					Optional<TransportLog> transportLog = Logger.transportLog();
					return (Map<String, Object>) service.snowfallUploadFailed(upload, transportLog, transportType);
				};
			});
			if (returnValue == null) {
				Logger.logUnnecessaryError("Unable to report asset verification failure.");
				return;
			}
			
			// A clean reply returns quietly; only a SOAP error in the reply is logged and
			// displayed.
			if (!WebServiceUtil.doesContainSOAPError(returnValue)) return;
			Logger.logUnnecessaryError("An error occurred during reporting asset verification failure.");
			WebServiceUtil.displaySOAPErrorMessages(returnValue);
		}
		catch(Throwable t) {
			Logger.error("An error occurred while reporting upload failure.", t);
		}
		
	}



	private boolean authenticateAssetVerification(AssetValidationUpload upload, final TransportType transportType) {
        // Sends the upload model and transport type to the service. Unlike the other invocations
        // here, upload is not declared final, which works because it is effectively final.
        Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
        	@Override
        	public void setNetworkIsReachable(boolean isReachable) {
        		// This request does not use the reachability flag.
        	}
        	@Override
        	public Map<String, Object> invoke() {
        		return (Map<String, Object>) service.snowfallAuthenticate(upload, transportType);
        	};
        });

        if (returnValue == null) {
            Logger.logUnnecessaryError("Unable to verify asset.");
            return false;
        }

        if (WebServiceUtil.doesContainSOAPError(returnValue)) {
            Logger.logUnnecessaryError("An error occurred during asset verification.");
            WebServiceUtil.displaySOAPErrorMessages(returnValue);
            return false;
        }

        // Extract relevant attributes from the authentication operation results
        return extractAssetValidationUploadAttributesFromAuthenticateResults(returnValue, upload);
    }



    private boolean extractAssetValidationUploadAttributesFromAuthenticateResults(Map<String, ? extends Object> returnValue, AssetValidationUpload upload) {
        String newFilename = (String)returnValue.get(RETURN_DICT__NEW_FILENAME_KEY);
        String webDAVServerName = (String)returnValue.get(RETURN_DICT__WEBDAVSERVERNAME_KEY);
        String webDAVFolderPath = (String)returnValue.get(RETURN_DICT__WEBDAVFOLDERPATH_KEY);

        // Store new filename and webdav server attributes in the upload model object
        upload.setNewFilename(newFilename);
        upload.setWebDAVServerName(webDAVServerName);
        upload.setWebDAVFolderPath(webDAVFolderPath);

        if (newFilename == null || webDAVServerName == null || webDAVFolderPath == null) {
            Logger.error("Missing expected results from authentication operation.");
            return false;
        }

        return true;
    }



    private boolean uploadSnowfallAsset(AssetValidationUpload upload) {

        Optional<TransportInterface> optTransport = TransportType.DAV.createTransport();
        
        // This exception is caught by the Throwable handler in execute, so this path sends no
        // failure report.
        if ( ! optTransport.isPresent() ) 
            throw new IllegalStateException("Could not create a WebDAV transport.");
            
        TransportInterface transport = optTransport.get();
        
        // configure webdav transport
        transport.setNewPackageName(upload.getNewFilename());
        transport.setFolderPath(upload.getWebDAVFolderPath());
        transport.setUsername(UsernameOption.username());
        // The password comes from the "p" system property and the username from UsernameOption.
        // The server list holds only the single server returned by authentication.
        transport.setPassword(System.getProperty("p"));
        transport.setServerNames(Arrays.asList(upload.getWebDAVServerName()));

        // perform webdav upload
        String fullPath = upload.getPath();
        TransportReturnValue result = null;
        try {
            // The web service is passed along with the absolute path set by
            // createAssetValidationUpload.
            result = transport.uploadFile(fullPath, service);
        }
        catch (ServerConnectionException e) {
            Logger.error("Unable to connect to the WebDAV server.", e);
            return false;
        }
        catch (Exception e) {
            Logger.error("Unable to deliver the asset to Apple.", e);
            return false;
        }
        
        // Success here means only what the transport's result reports.
        if (result.wasTransferSuccessful()) return true;
        else  return false;
    }



    private boolean performServerSideVerification(final AssetValidationUpload upload, final TransportType transportType) {
        Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
        	@Override
        	public void setNetworkIsReachable(boolean isReachable) {
        		// This request does not use the reachability flag.
        	}
        	@Override
        	public Map<String, Object> invoke() {
        		return (Map<String, Object>) service.snowfallValidateAssets(upload, transportType);
        	};
        });

        if (returnValue == null) {
            Logger.logUnnecessaryError("Unable to verify asset.");
            return false;
        }

        // Unlike authentication, a SOAP error here displays the service messages without an extra
        // log line.
        if (WebServiceUtil.doesContainSOAPError(returnValue)) {
        	WebServiceUtil.displaySOAPErrorMessages(returnValue);
            return false;
        }

        // Display Results
        return displayReturnValue(returnValue, Application.XMLStream);
    }

    
    
    /**
     * Reads the "f" property fresh on each call and makes it absolute; getUploadFilename calls
     * this again instead of reusing a stored path.
     */
    private String getUploadPath() throws IOException  {
    		String filePath = System.getProperty("f");
    		filePath = FileUtil.absolutePathForPath(filePath);
    		return filePath;
    }
    
    
    
    private String getUploadFilename() throws IOException  {
    		String filePath = getUploadPath();
    		String filename = NSPathUtilities.lastPathComponent(filePath);
    		return filename;
    }
    

    
    /**
     * Fills the model in order: path, file name, MD5 checksum, then size. A checksum failure is
     * logged with the file name and rethrown for execute to handle.
     */
    private AssetValidationUpload createAssetValidationUpload() throws IOException, NoSuchAlgorithmException {
	    	AssetValidationUpload upload = new AssetValidationUpload();

	    	// define file path (a.k.a. file location)
	    	String filePath = this.getUploadPath();
	    	upload.setPath(filePath);

	    	// define complete file name (filename + extension)
	    	String filename = NSPathUtilities.lastPathComponent(filePath);
	    	upload.setFilename(filename);

	    	// define MD5 checksum
	    	File localFile = new File(filePath);
	    	String hash = null;
	    	try {
	    		Logger.debug("Performing MD5 checksum on " + filePath + " ...");
	    		hash = CoreFileUtil.md5Hex(localFile);
	    	}
	    	catch (FileNotFoundException fnfe) {
	    		Logger.error("An error occurred while computing the MD5 checksum.  The file " + filename + " was not found.");
	    		throw fnfe;
	    	}
	    	catch (IOException ioe) {
	    		Logger.error("An error occurred while computing the MD5 checksum for the file " + filename, ioe);
	    		throw ioe;
	    	}
	    	catch (NoSuchAlgorithmException nsae) {
	    		Logger.error("An error occurred while computing the MD5 checksum for the file " + filename + ".  The MD5 algorithm could not be found.", nsae);
	    		throw nsae;
	    	}
	    	catch (RuntimeException t) {
	    		Logger.error("An error occurred while computing the MD5 checksum for the file " + filename, t);
	    		throw t;
	    	}
	    	upload.setChecksum(hash);
	    	
	    	// define size
	    	upload.setSize(localFile.length());
	    	
	    	return upload;
    }



    /**
     * Casts each entry of the input array to a String.
     * Returns null if the input array is null.
     */
    private List<String> convertToStringCollection(Object[] rawKeys) {
        if (rawKeys == null) {
            return null;
        }
        List<String> results = new ArrayList<String>();
        for (Object key : rawKeys) {
            results.add((String)key);
        }
        return results;
    }

    
    
    /**
     * Prints a heading and then one tab-indented "key: value" line for each display key, in the
     * reply's order. For example, DisplayKeys ["Status"] with Attributes {Status=OK} prints
     * "\tStatus: OK". A key missing from the attributes prints the value null, and the method
     * always returns true once it is reached.
     */
    private boolean displayReturnValue(Map<String, ? extends Object> returnValue, PrintStream stream) {
    
        Object[] rawKeys = (Object[])returnValue.get(RETURN_DICT__DISPLAY_KEYS_KEY);
        Map<String, String> attributes = (Map<String, String>)returnValue.get(RETURN_DICT__ATTRIBUTES_KEY);
        List<String> keys = convertToStringCollection(rawKeys);

        // print a summary for each file that was verified
        String filename;
		try {
			filename = getUploadFilename();
		}
		catch(IOException e) {
			// If the upload path cannot be resolved, the heading falls back to the generic "the
			// upload".
			filename = "the upload";
		}
        stream.println("\n\nSummary for " + filename + ":\n");
        
        // With no DisplayKeys in the reply, only the heading is printed.
        if (keys == null) return true;

        for (String key : keys) {
            final String value = attributes.get(key);
            stream.println("\t" + key + ": " + value);
        }
        stream.println();

        return true;
    }

    
    
    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
	    Options options = new Options();
	    // Passes true as the second argument, where the other modes pass false, and adds the
	    // package source folder option.
	    OptionHelper.addAuthenticationOptions(options, true, includeHidden);
		options.addOption(new PackageSourceFolderOption());
		return options;
    }

    
}
