/*
 * Downloads a template archive for content named by an Apple ID or vendor ID. execute first asks
 * the web service, with retries, to authorize the download, then turns the returned result code
 * into an error message or, on "OK", fetches the returned URL over HTTP using the user name and
 * password properties as credentials. extractFilename picks the saved file's name from the
 * response headers, and getOutputPath joins it with the destination property. Result codes and map
 * keys are looked up through system properties, so those must be set before execute runs; on
 * failure the error summary is shown and false is returned.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.WebServiceInvoker;
import com.apple.transporter.log.Logger;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.DestinationOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.VendorIdOption;
import com.apple.transporter.util.HttpUtil;
import com.apple.transporter.util.TransportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.cli.Options;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

/**
 * This class downloads the template for the content specified by Apple ID or vendor ID. 
 */
public class CocktailTemplate extends Operation {
	// General constants
	private static final String AUTH_REALM = "iTunes Connect"; 
	
	private static final String DEFAULT_HOST = "contentdelivery.itunes.apple.com"; 

	private static final String DEFAULT_FILENAME = "template.zip"; 
	
	/** Constructs a new instance of this operation.
	 * @param service the interface to call web service methods on
	 */
	public CocktailTemplate(WebService service) {
		super(service);
	}

	@Override
	public boolean execute() {
		// Error collection and log caching start before the service call, so messages raised
		// during it can appear in the summary shown on failure.
		ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
		Logger.startCachingLogMessages();
		
		Map results = WebServiceInvoker.invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
			public Map invoke() {
				return service.authenticateCocktailTemplateDownload();
			}
		});
		
		boolean success = true;
		
		// A null results map leaves both result and url null, which later lands in the generic
		// "error occurred" branch and skips the download.
		String result = results != null ? (String) results.get(System.getProperty("templateResultKey")) : null;
		String url = results != null ? (String) results.get(System.getProperty("templateUrlKey")) : null;
		String host = DEFAULT_HOST;
		String givenIdentifierDisplayString = null;
		String givenIdentifierValue = null;
		
		// When both are set, vendor_id wins; these two values are used only to word the error
		// messages below.
		if (System.getProperty("vendor_id") == null) {
			givenIdentifierValue = System.getProperty("apple_id");
			givenIdentifierDisplayString = "apple_id";
		}
		else {
			givenIdentifierValue = System.getProperty("vendor_id");
			givenIdentifierDisplayString = "vendor_id";
		}
		
		// A SOAP error marks failure but does not stop the method, so the result-code checks below
		// still run and may log a second message.
		if ((results != null) && Application.doesContainSOAPError(results)) {
			Application.displaySOAPErrorMessages(results);
			success = false;
		}
		
		// If a response-code property is unset, equals(null) is false and that branch is skipped;
		// a non-null code matching none of these and not "OK" logs nothing here and downloads
		// nothing.
		if ((result != null) && result.equals(System.getProperty("notFoundResponseCodeKey"))) {
			Logger.error("Apple's web service could not find the content using a " + givenIdentifierDisplayString + " with the value of '" + givenIdentifierValue + "'.");
			success = false;
		}
		else if ((result != null) && result.equals(System.getProperty("unsupportedContentTypeResponseCodeKey"))) {
			Logger.error("Templates are not supported for the content type of the content specified with the " + givenIdentifierDisplayString + " option and the value of '" + givenIdentifierValue + "'.");
			success = false;
		}
		else if ((result != null) && result.equals(System.getProperty("internalErrorResponseCodeKey"))) {
			Logger.error("Apple's web service experienced an internal error while processing the template request using a " + givenIdentifierDisplayString + " with the value of '" + givenIdentifierValue + "'.");
			success = false;
		}
		else if (result == null) {
			Logger.error("An error occurred while processing the template request using a " + givenIdentifierDisplayString + " with the value of '" + givenIdentifierValue + "'.");
			success = false;
		}
		
		// The host is computed even when no download follows; a URL that cannot be parsed leaves
		// host at DEFAULT_HOST.
		if ((url != null) && (url.indexOf("localhost") != -1)) {
			// A localhost URL needs the operation name adjusted, and the
			// credentials are registered for the localhost host.
			url = url.replace("MZLabelService", "MZContentDelivery");
			host = "localhost";
		}
		else {
			// Use the host of the URL as the host for the credentials.
			try {
				URL urlObj = new URL(url);
				host = urlObj.getHost();
			}
			catch (MalformedURLException e) {
				// Ignored
			}
		}
		
		if ((result != null) && result.equals("OK") && (url != null)) {
			HttpClient client = new HttpClient();
			GetMethod get = new GetMethod(url);
			
			HttpState state = client.getState();
			// Credentials are scoped to the realm and the host worked out above, so they are only
			// offered to a server that challenges under that realm on that host.
			state.setCredentials(AUTH_REALM, host, new UsernamePasswordCredentials(System.getProperty("u"), System.getProperty("p")));
			
			try {
				int code = client.executeMethod(get);
				
				if (code == HttpStatus.SC_OK) {
					// getOutputPath can throw a RuntimeException for a bad destination; the catch
					// below turns it into a logged download failure.
					String filename = extractFilename(get);
					File path = getOutputPath(filename);
					
					Logger.info("Saving template to path: " + path);
					
					IOUtils.copy(get.getResponseBodyAsStream(), new FileOutputStream(path));
				}
				else {
					Logger.error("Failed to retrieve the template, HTTP response (" + HttpUtil.httpErrorCodeAsString(code) + ") " + IOUtils.toString(get.getResponseBodyAsStream()));
					success = false;
				}
				
			}
			catch (Exception e) {
				Logger.error("Failed to download template", e);
				success = false;
			}
		}
		
		if (!success) {
			Application.showNonPackageBasedErrorSummary();
		}
		
		return success;
	}

	/** Extracts the filename from the template download request. If not available
	 * the default 'template.zip' is returned.
	 */
	private String extractFilename(GetMethod get) throws HttpException {
		Header contentDisposition = get.getResponseHeader("content-disposition");
		if (contentDisposition == null) {
			return DEFAULT_FILENAME;
		}
		// The first "filename" parameter found in any header element decides the name; later ones
		// are ignored.
		HeaderElement elements[] = contentDisposition.getValues();
		for (HeaderElement headerElement : elements) {
			for (NameValuePair pair : headerElement.getParameters()) {
				if (pair.getName().equalsIgnoreCase("filename")) {
					String value = pair.getValue();
					if (value == null) {
						return DEFAULT_FILENAME;
					}
					// getName keeps only the last path component, so a header value
					// "dir/sub/t.zip" saves as "t.zip"; an empty name, "." or ".." falls back to
					// the default.
					String name = new File(value).getName();
					if (name.length() == 0 || name.equals(".") || name.equals("..")) {
						return DEFAULT_FILENAME;
					}
					return name;
				}
			}
		}
		return DEFAULT_FILENAME;
	}
	
	/** Convert the destination into an output file.  If the destination does not exist, its parent directory must exist,
	 * otherwise we throw an error.  If it is an existing directory, the file is placed inside it.
	 * @return the full path for the template file
	 */
	private File getOutputPath(String filename) {
		String destPath;
		
		try {
			destPath = TransportUtil.destinationPathFromProperty();
			File dest = new File(destPath);
			File parent;
			
			// Three cases: an absent destination is used as the file itself if its parent exists;
			// an existing file is rejected; an existing directory gets the filename inside it. For
			// example, absent "out/t.zip" with "out" present writes "out/t.zip", while an existing
			// directory "out" writes "out/template.zip" when no header name was given.
			if (!dest.exists()) {
				// The absolute form is used so that a bare relative name resolves to the working
				// directory as its parent.
				parent = dest.getAbsoluteFile().getParentFile();
				if (!parent.exists()) {
					String msg = "Directory does not exist: " + parent.getPath();
					
					throw new RuntimeException(msg);
				}
			}
			else if (dest.isFile()) {
				String msg = "Destination path exists; please specify a new filename.";
				
				throw new RuntimeException(msg);
			}
			else {
				return new File(dest, filename);
			}
			
			return dest;
		}
		catch (Exception e) {
			// Checked exceptions are logged and rewrapped with only their message, while runtime
			// exceptions pass through unchanged, so callers only ever see unchecked exceptions.
			if (!(e instanceof RuntimeException)) {
				Logger.error("Failed to determine destination path.", e);
				throw new RuntimeException(e.getMessage());
			}
			else {
				throw (RuntimeException)e;
			}
		}
	}
	
	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
		Options options = new Options();

		OptionHelper.addAuthenticationOptions(options, false);
		// Exactly one identifier is chosen through this group; execute relies on vendor_id or
		// apple_id being set from it.
		options.addOptionGroup(OptionHelper.appleIdOrVendorIdOptionGroup(true, AppleIdOption.Variant.CocktailTemplate, VendorIdOption.Variant.CocktailTemplate));
		options.addOption(new DestinationOption(DestinationOption.Variant.CocktailTemplate));
		
		return options;
	}
}
