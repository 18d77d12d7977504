/*
 * Produces a media description for one asset file and packs it into a checksummed, gzipped,
 * base-64 map for upload. getVerifier chooses the "mudhorn" verifier only when the feature is
 * enabled and the OSGi capabilities service accepts the UTI, and falls back to the default
 * verifier otherwise. describeAsset runs that verifier and turns success, or most failures, into a
 * MediaDescriptionResult. It then hands the result to mediaDescriptionToChecksummedBlob. begin and
 * end must be called in pairs on the same thread, without nesting, to swap the thread's context
 * class loader in and out.
 */
package com.apple.transporter.util;

import com.apple.amp.mudhorn.MudhornExecutionException;
import com.apple.amp.mudhorn.api.MudhornDescriberCapabilities;
import com.apple.jingle.leghorn.fileformat.ContainerDescription;
import com.apple.jingle.leghorn.fileformat.ContainerType;
import com.apple.jingle.leghorn.fileformat.Verifier;
import com.apple.jingle.leghorn.fileformat.exceptions.DescriberNotFoundException;
import com.apple.jingle.leghorn.fileformat.exceptions.DescriptionException;
import com.apple.jingle.leghorn.media.MediaDescriptionResult;
import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.streaming.StreamableDescriptionWrapper;
import com.apple.transporter.core.streaming.StreamingParameters;
import com.apple.transporter.core.streaming.StreamingUtil;
import com.apple.transporter.core.util.FeatureUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.mediatoolkit.MediaToolkitUtils;
import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamingWebServiceKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class LeghornUtil {

	/**
	 * Holds the caller's context class loader between begin and end on the same thread; a null
	 * value means no begin is open on that thread.
	 */
	private static final ThreadLocal<ClassLoader> threadLocal = new ThreadLocal<ClassLoader>();
	
	/**
	 * Throws if a previous begin on this thread has no matching end. Until end is called, the
	 * thread's context class loader is the one that loaded MediaToolkitUtils.
	 */
	public static void begin() {
		if (threadLocal.get() != null)
			throw new IllegalStateException("begin() called before end() for prior begin() invocation!");
		
		final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
		threadLocal.set(oldContextClassLoader);
		Thread.currentThread().setContextClassLoader(MediaToolkitUtils.class.getClassLoader());
	}
	
	/**
	 * Returns false only when the "mudhorn" feature is disabled for the operating system that was
	 * detected.
	 */
	public static boolean isMudhornEnabled() {
		final OperatingSystemDetector osDetector = TransporterGlobalValues.getTransporterServices().getOperatingSystemDetector();
		if (FeatureUtil.SHARED_INSTANCE.isFeatureDisabled("mudhorn", osDetector)) {
			Logger.debug("Mudhorn describers are disabled");
			return false;
		}
		return true;
	}

	/**
	 * Looks the service up through the main bundle's OSGi context and returns null, with a
	 * warning, when there is no service reference or getService yields nothing.
	 */
	@Nullable
	public static MudhornDescriberCapabilities getMudhornCapabilities() {
		final BundleContext mainBundleContext = TransporterGlobalValues.getMainBundle().getBundleContext();
		final ServiceReference<MudhornDescriberCapabilities> x = mainBundleContext.getServiceReference(MudhornDescriberCapabilities.class);
		final MudhornDescriberCapabilities service = null == x ? null : mainBundleContext.getService(x);
		if (null == service) {
			Logger.warn("Could not find a MudhornDescriberCapabilities service provider");
		}
		return service;
	}
	
	/**
	 * All three conditions must hold to try "mudhorn": the feature is enabled, the capabilities
	 * are non-null, and they accept the UTI. If the default verifier cannot be obtained, the error
	 * is logged and rethrown, which stops the analysis.
	 */
	public static Verifier getVerifier(@Nullable final MudhornDescriberCapabilities mudhornDescriberCapabilities, @Nonnull final String uti) throws Exception {
		if(isMudhornEnabled() && (null!=mudhornDescriberCapabilities) && mudhornDescriberCapabilities.canDescribeUti(uti)) {
			try {
				return Verifier.getVerifier("mudhorn");
			} catch(Exception e) {
		        try {
					return Verifier.getDefaultVerifier();
				} catch (Exception e2) {
					Logger.error("Cannot obtain Verifier instance; aborting media analysis");
					throw e2;
				}
			}
		} else {
	        try {
				return Verifier.getDefaultVerifier();
			} catch (Exception e2) {
				Logger.error("Cannot obtain Verifier instance; aborting media analysis");
				throw e2;
			}

		}
	}

	/**
	 * Restores the saved loader and clears the ThreadLocal so a later begin on this thread can
	 * succeed; throws when there is no matching begin.
	 */
	public static void end() {
		final ClassLoader oldContextClassLoader = threadLocal.get();
		if (oldContextClassLoader == null)
			throw new IllegalStateException("end() already called, or begin() never called!");
		
		Thread.currentThread().setContextClassLoader(oldContextClassLoader);
		threadLocal.remove();
	}

	/**
	 * Most failures are returned as a result carrying the exception rather than thrown. Two cases
	 * propagate: a MudhornExecutionException that is the cause of a DescriptionException, and an
	 * UnrecoverableOperationException that is the cause of any other Exception, which must be
	 * unchecked because it is not declared. The returned map is null if serialization fails.
	 */
	public static Map<String, Object> describeAsset(Verifier verifier, String filename, String path, String uti, String role, boolean logDescription) throws MudhornExecutionException {
		MediaDescriptionResult mdr = null;
		// Stays "<unknown>" when there is no describer or it throws UnsupportedOperationException;
		// error results reuse these values.
		String toolName = "<unknown>";
		String toolVersion = "<unknown>";
		StreamableContent streamableContent = null;
		try {
			// The container type may be null, and it is still passed to describe.
			ContainerType containerType = verifier.getContainerTypeFactory().getTypeForUTI(uti);
			if(containerType != null && containerType.getContainerDescriber() != null)  {
				try {
					toolName = containerType.getContainerDescriber().getToolName();
					toolVersion = containerType.getContainerDescriber().getToolVersion();
				} catch(UnsupportedOperationException ue) {
					// tool name and version stay unknown
				}
			}
			Logger.debug("Using container type tool name and version: " + toolName + ":" + toolVersion);
			Logger.debug("Using path: " + path);
			File toDescribe = new File(path);
			final ContainerDescription description = verifier.describe(toDescribe, containerType);

			String descriptionString = description.serializeToString();
			if(logDescription) {
				if(descriptionString == null) {
					Logger.extreme("Asset description is NULL");
				} else {
					Logger.extreme("description length:" + descriptionString.length());
					// The full text is logged when AlwaysLogAssetDescription is true or the length
					// is below MaximumAssetDescriptionSizeToLog, which defaults to 32*1024 = 32768
					// characters. For example, a 40,000-character description is logged only when
					// forced.
					if(Boolean.getBoolean("AlwaysLogAssetDescription") || descriptionString.length() < Integer.getInteger("MaximumAssetDescriptionSizeToLog", 32*1024)) {
						Logger.extreme("Asset description: " + descriptionString);
					}
				}
			}
			
			final Object descDoc = description.getDescriptionDocument();
			// Streamable content comes from the description document only when that document is a
			// StreamableDescriptionWrapper.
			streamableContent = descDoc instanceof StreamableDescriptionWrapper ? ((StreamableDescriptionWrapper)descDoc).getStreamableContent() : null;
			
			// Otherwise, when streaming is enabled, the description string is wrapped as UTF-8
			// XML. If that fails with an IOException, the content stays null and the string is
			// sent inline.
			if(null == streamableContent && null != descriptionString && StreamingParameters.getAssetDescriptionStreamingEnabled()) {
				try {
					streamableContent = StreamingUtil.createStreamableContentFromString(descriptionString, "utf-8", filename, "text/xml");
				} catch (IOException iox) {
					Logger.extreme("Could not create streamable content, falling back to description string", iox);
				}
			}

			// There are three outcomes. Without streamable content, the string goes inline. When
			// the uncompressed length is below the maximum file size, a server file reference is
			// used. Otherwise a placeholder is sent, the result is flagged not sent, and the local
			// file is removed.
			if(null==streamableContent) {
				mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role), descriptionString);
			} else if(streamableContent.getUncompressedContentLength() < streamableContent.getMaximumFileSize()) {
				mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role), StreamingUtil.getServerFile(streamableContent));
			} else {
				mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role), "$MEDIA_DESCRIPTION_NOT_SENT$");
				mdr.setMediaDescriptionNotSent(true);
				final File fileToDelete = new File(streamableContent.getFilePath());
				// If immediate deletion fails, the file is scheduled for deletion when the JVM
				// exits.
				if(fileToDelete.exists() && !fileToDelete.delete()) {
					fileToDelete.deleteOnExit();
				}
			}
			
			Logger.debug("Asset successfully described: "+ description);
		} catch(DescriptionException e) {
			// Unwrapped so the caller sees the describer's execution failure itself.
			if(e.getCause() instanceof MudhornExecutionException) {
				throw (MudhornExecutionException)e.getCause();
			}
			Logger.debug("Asset cannot be described: "+ e.getMessage());
			mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role));
			mdr.addException(e);

		} catch(DescriberNotFoundException e) {	
			Logger.debug("Asset cannot be described: "+ e.getMessage());
			mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role));
			mdr.addException(e);
		} catch(Exception e) {
			final Throwable cause = e.getCause();
			// Rethrown unwrapped; any other Exception is recorded in the result instead.
			if(cause instanceof UnrecoverableOperationException) {
				throw (UnrecoverableOperationException)cause;
			}
			Logger.extreme("Exception describing asset", e);
			mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role));
			mdr.addException(e);
		} catch(Throwable t) {
			Logger.extreme("Error describing asset", t);
			mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(filename, uti, role));
			// Errors and other throwables are wrapped in an Exception before being recorded.
			mdr.addException(new Exception(t));
		}
		
		return mediaDescriptionToChecksummedBlob(mdr, streamableContent);
	}
	
	/** turn the Asset Description into a map holding its checksum and its base-64 encoded, gzipped XML
	 */
	private static Map<String, Object> mediaDescriptionToChecksummedBlob(MediaDescriptionResult assetDescription, StreamableContent streamableContent) {
		// The XML is written into a stream that gzips it and keeps an MD5 digest of it; both are
		// read back before the try block closes the stream.
		try(ChecksummedGZIPOutputStream out = new ChecksummedGZIPOutputStream()) {
			// If debugAssetXML is set, dump the XML for this asset to ~/Documents and read it back from there
			if (System.getProperty("debugAssetXML", "false").equals("true")) {
				final String documentsPath = System.getProperty("user.home") + File.separator + "Documents";
				final File documentsDir = new File(documentsPath);
				final String assetName = assetDescription.getAsset().getFile().replaceAll("\\/", "_");
				final File xmlFile = new File(documentsDir, "media_descr-" + assetName + ".xml");
				// Write the description to disk ...
				try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
					Logger.extreme("writing media desc to: " + xmlFile.getAbsolutePath());
					MediaToolkitUtils.toXML(assetDescription, fos);
				} catch (IOException e) {
					// nothing; just skip the extra serialization
				}
				// read back the description off disk and write to the checksummed GZIP blob
				try (FileInputStream fis = new FileInputStream(xmlFile)) {
					int c;
					while ((c = fis.read()) != -1)
						out.write(c);
				} catch (IOException e) {
					// nothing; just skip the extra serialization
				}
			} else {
				MediaToolkitUtils.toXML(assetDescription, out);
			}

			final String zipped = new String((out.getBase64EncodedGZIPBytes()));
			// NOTE: the checksum returned is an MD5 checksum
			final byte[] hash = out.getMD5();
			// The MD5 digest is rendered as a hex string under the "Checksum" key.
			final String checksum = StringUtil.byteArrayToHexString(hash);
			
			// Holds three entries; the streamable item may be null, and it is present even when
			// the description was marked not sent.
			final Map<String, Object> entry = new HashMap<String,Object>(3);
			entry.put("Checksum", checksum);
			entry.put("GzipContent", zipped);
			entry.put(StreamingWebServiceKey.PRIVATE_STREAMABLE_ITEM.getKey(), streamableContent);
			return entry;
		} catch (IOException iox) {
			Logger.error("failed to compress asset description", iox);			
		} catch (NoSuchAlgorithmException e) {
			Logger.error("failed to create checksum on asset description", e);
		}
		// Reached only after a compression or digest failure has been logged.
		return null;
	}
	
}
