/*
 * Describes a media asset through a Leghorn Verifier and packages the description as Base64 gzip
 * text with a hex checksum. begin() saves the thread's context class loader in a per-thread slot
 * and switches to the media toolkit's loader; end() restores it, so the two calls must be paired
 * on the same thread. describeAsset finds the container type for the UTI and runs the describer.
 * It then decides whether the description is sent inline, as a streamed server file, or not at
 * all, and passes the resulting MediaDescriptionResult to mediaDescriptionToChecksummedBlob.
 * Describe failures are recorded on the result instead of thrown, except a wrapped
 * UnrecoverableOperationException.
 */
package com.apple.transporter.core.util;

import com.apple.jingle.leghorn.fileformat.ContainerDescription;
import com.apple.jingle.leghorn.fileformat.ContainerType;
import com.apple.jingle.leghorn.fileformat.Verifier;
import com.apple.jingle.leghorn.fileformat.exceptions.DescriberNotFoundException;
import com.apple.jingle.leghorn.media.MediaDescriptionResult;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.streaming.StreamableDescriptionWrapper;
import com.apple.transporter.core.streaming.StreamingParameters;
import com.apple.transporter.core.streaming.StreamingUtil;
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

/**
 * Utilities for describing assets with Leghorn.
 */
public class LeghornUtil {
    /**
     * Holds the loader saved by begin() for each thread. Null means no begin() is outstanding on
     * this thread, which is how begin() and end() detect calls made out of order.
     */
    private static ThreadLocal<ClassLoader> threadLocal = new ThreadLocal<ClassLoader>();

    /**
     * begin describing assets
     */
    public static void begin() {
        // A second begin() would overwrite the saved loader, and the original could then never be
        // restored, so nesting is rejected.
        if (threadLocal.get() != null) {
            throw new IllegalStateException("begin() called before end() for prior begin() invocation!");
        }

        //Original classloader
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        threadLocal.set(oldContextClassLoader);

        Thread.currentThread().setContextClassLoader(MediaToolkitUtils.class.getClassLoader()); //Set to the media toolkit's class loader
    }

    /**
     * no more describing
     */
    public static void end() {
        ClassLoader oldContextClassLoader = threadLocal.get();

        // Calling end() twice, or without a prior begin(), finds the slot empty and throws instead
        // of installing a null loader.
        if (oldContextClassLoader == null) {
            throw new IllegalStateException("end() already called, or begin() never called!");
        }

        //reset classloader
        Thread.currentThread().setContextClassLoader(oldContextClassLoader); //reset
        // Clearing the slot lets the next begin() on this thread pass its check and drops the
        // reference to the saved loader.
        threadLocal.remove();
    }

    /**
     * The source path is the file actually read, while the display path labels the asset in the
     * result and in any streamed content. The method returns whatever
     * mediaDescriptionToChecksummedBlob returns, which is null if compression or checksumming
     * fails.
     */
    public static Map<String, Object> describeAsset(Verifier verifier, String assetDisplayFilePath,
                                                    String assetSourceFilePath, String assetUTI, String assetRole,
                                                    boolean logDescription) {
        MediaDescriptionResult mdr;
        String toolName = "<unknown>";
        String toolVersion = "<unknown>";
        StreamableContent streamableContent = null;
        try {
            // We need to know the toolName and toolVersion which are provided on the container so we need to get the type for this uti
            ContainerType containerType = verifier.getContainerTypeFactory().getTypeForUTI(assetUTI);
            // When the UTI has no registered type, or the type has no describer, tool name and
            // version stay "<unknown>".
            if (containerType != null && containerType.getContainerDescriber() != null) {
                // A describer may not support reporting its tool name and version; in that case keep the default <unknown> strings
                try{
                    toolName = containerType.getContainerDescriber().getToolName();
                    toolVersion = containerType.getContainerDescriber().getToolVersion();
                }catch(UnsupportedOperationException uoe){
                    // do nothing
                }
            }

            Logger.debug("Using container type tool name and version: " + toolName + ":" + toolVersion);
            Logger.debug("Using path: " + assetSourceFilePath);
            File toDescribe = new File(assetSourceFilePath);
            ContainerDescription desc = verifier.describe(toDescribe, containerType);
            String description = desc.serializeToString();
            if(logDescription) {
                if(description == null) {
                    Logger.extreme("Asset description is NULL");
                } else {
                    Logger.extreme("description length:" + description.length());
                    // With neither property set, a 40,000-character description exceeds the
                    // 32*1024 = 32,768 default and is not logged. Setting
                    // AlwaysLogAssetDescription to true logs it whatever its size.
                    if(Boolean.getBoolean("AlwaysLogAssetDescription") || (description.length() < Integer.getInteger("MaximumAssetDescriptionSizeToLog", 32*1024))) {
                        Logger.extreme("Asset description: " + description);
                    }
                }
            }

            Object descDoc = desc.getDescriptionDocument();
            // Streamable content comes from the description document when that document is a
            // wrapper. Otherwise, if description streaming is enabled, it is built from the
            // serialized string. An IOException there leaves it null, so the string is sent
            // inline.
            streamableContent = (descDoc instanceof StreamableDescriptionWrapper) ? ((StreamableDescriptionWrapper) descDoc).getStreamableContent() : null;
            if (null == streamableContent && null != description && StreamingParameters.getAssetDescriptionStreamingEnabled()) {
                try {
                    streamableContent = StreamingUtil.createStreamableContentFromString(description, "utf-8", assetDisplayFilePath, "text/xml");
                } catch (IOException iox) {
                    Logger.extreme("Could not create streamable content, falling back to description string", iox);
                }
            }
            // There are three outcomes. With no streamable content, the description string goes
            // inline. Content whose uncompressed length is below the maximum file size is
            // referenced by its server file. Larger content is replaced by a marker, flagged as
            // not sent, and its local file is deleted now or at JVM exit.
            if (null == streamableContent) {
                mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(assetDisplayFilePath, assetUTI, assetRole), description);
            } else if (streamableContent.getUncompressedContentLength() < streamableContent.getMaximumFileSize()) {
                mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(assetDisplayFilePath, assetUTI, assetRole), StreamingUtil.getServerFile(streamableContent));
            } else {
                mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(assetDisplayFilePath, assetUTI, assetRole), "$MEDIA_DESCRIPTION_NOT_SENT$");
                mdr.setMediaDescriptionNotSent(true);
                File fileToDelete = new File(streamableContent.getFilePath());
                if (fileToDelete.exists()) {
                    if (!fileToDelete.delete()) {
                        fileToDelete.deleteOnExit();
                    }
                }
            }

            //release references to the description
            description = null;
            Logger.debug("Asset successfully described: " + desc);
            desc = null;

        } catch (DescriberNotFoundException ex) {
            Logger.debug("Asset cannot be described: " + ex.getMessage());
            mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(assetDisplayFilePath, assetUTI, assetRole));
            mdr.addException(ex);

        } catch (Exception ex) {
            // An UnrecoverableOperationException wrapped as the cause is rethrown on its own, so
            // it reaches the caller instead of being recorded as a describe failure.
            Throwable cause = ex.getCause();
            if (cause instanceof UnrecoverableOperationException) {
                throw (UnrecoverableOperationException) cause;
            }

            Logger.extreme("Exception describing asset", ex);
            mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(assetDisplayFilePath, assetUTI, assetRole));
            mdr.addException(ex);

        } catch (Throwable t) {
            // Errors and other non-Exception throwables are wrapped in an Exception before being
            // recorded, so callers still get a result naming the asset.
            Logger.extreme("Error describing asset", t);
            mdr = new MediaDescriptionResult(toolName, toolVersion, new MediaDescriptionResult.Asset(assetDisplayFilePath, assetUTI, assetRole));
            mdr.addException(new Exception(t));
        }

        return mediaDescriptionToChecksummedBlob(mdr, streamableContent);
    }

    /**
     * Writes the result as XML into the checksumming gzip stream and returns a three-entry map:
     * the hex checksum, the Base64 gzip text, and the streamable content, which may be null.
     * IOException and NoSuchAlgorithmException are logged, and null is returned.
     */
    private static Map<String, Object> mediaDescriptionToChecksummedBlob(MediaDescriptionResult mr, StreamableContent streamableContent) {
        try (ChecksummedGZIPOutputStream out = new ChecksummedGZIPOutputStream()) {

            String shouldDebugAssetXML = System.getProperty("debugAssetXML", "false");

            // When debugAssetXML is "true", the XML is first saved under Documents in the user's
            // home and then read back byte by byte into the gzip stream, so the blob matches the
            // saved file. IO errors in either step are ignored.
            if (shouldDebugAssetXML.equals("true")) {
                //for debugging: write out the xml to a file so we can admire it later
                String userHome = System.getProperty("user.home");
                String path = userHome + File.separator + "Documents";

                File dir = new File(path);
                // Slashes become underscores so the asset path forms one file name; for example,
                // "a/b.mov" gives media_descr-a_b.mov.xml.
                String assetName = mr.getAsset().getFile().replaceAll("\\/", "_"); //change extra slashes

                File outfile = new File(dir, "media_descr-" + assetName + ".xml");

                try (FileOutputStream fos = new FileOutputStream(outfile)) {
                    Logger.extreme("writing media desc to: " + outfile.getAbsolutePath());
                    MediaToolkitUtils.toXML(mr, fos);
                } catch (IOException io) {
                    // ignore
                }

                //read the file written above back and write it out to the gzipstream
                try (FileInputStream fis = new FileInputStream(outfile);) {
                    int c = '0';

                    while ((c = fis.read()) != -1) {
                        out.write(c);
                    }
                } catch (IOException io) {
                    // ignore
                }

            } else { //production path: write this straight to the gzipstream
                MediaToolkitUtils.toXML(mr, out);
            }

            // The Base64 text and the checksum are read only after all the XML has been written to
            // the stream.
            String zip = new String(out.getBase64EncodedGZIPBytes());
            byte[] bytes = out.getMD5();
            String cs = StringUtil.byteArrayToHexString(bytes);

            Map<String, Object> entry = new HashMap<>(3);
            entry.put("Checksum", cs);
            entry.put("GzipContent", zip);
            entry.put(StreamingWebServiceKey.PRIVATE_STREAMABLE_ITEM.getKey(), streamableContent);
            return entry;

        } catch (IOException errio) {
            Logger.error("failed to compress asset description", errio);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("failed to create checksum on asset description", e);
        }
        return null;
    }
}
