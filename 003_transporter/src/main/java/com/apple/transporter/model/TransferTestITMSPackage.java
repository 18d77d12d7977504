/*
 * Builds a throwaway test package in a temp directory holding a metadata.xml filled in from a
 * template, a copied cover image, and an asset whose bytes are random filler of a configurable
 * size. The constructor derives the vendor id from the directory name and then creates the files,
 * so the metadata placeholders and assetSize are fixed before any transfer starts. Depending on
 * the configured transport types, the asset is either a named pipe fed by a background writer
 * thread or an empty file whose size is reported from assetSize. The overrides for file size, HTTP
 * entities and chunked sources serve random bytes for the asset and defer to the parent for other
 * files, and checksum validation is skipped.
 */
package com.apple.transporter.model;

import com.apple.transporter.WebService;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.ChunkedFileSource;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.ConfigurationUtil;
import com.apple.transporter.core.util.ProcUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;

/**
 * Generates and allows us to interact with ITMSPackages which 
 * are "randomly" generated (as will be its metadata.xml and asset files).
 */
public class TransferTestITMSPackage extends ITMSPackage {

	/**
	 * The asset is recognised by this name alone in getFileSize, getDavHttpEntityForFile and
	 * chunkedFileSource, and setupPackageFiles writes the same constant into the template's
	 * $ASSET_NAME$, so both stay in step.
	 */
	private static final String DEFAULT_TEST_ASSET_NAME = "song01.m4a";
	/**
	 * Size spec handed to StringUtil.sizeSpecToLong when the size system property gives no
	 * positive value.
	 */
	private static final String DEFAULT_TEST_ASSET_SIZE = "10m";

	/**
	 * The base name is the provider name followed by a dash-free random UUID, all upper-cased, so
	 * a provider abc gives ABC plus 32 hex characters plus .itmsp. The constructor later reads
	 * that base name back as the vendor id.
	 */
	public static String generatePackagePath() {
		String provider = getProviderName();
		String packagePath = FileUtil.tempDir().getAbsolutePath() + File.separator +
				"itms_test_packages" + File.separator + (provider + UUID.randomUUID()
						.toString().replaceAll("-", "")).toUpperCase() + ".itmsp";
		return packagePath;
	}

	/**
	 * Takes the first non-null of the s system property, the provider-name option and a fixed
	 * default, so the result is never null.
	 */
	private static String getProviderName() {
		String provider = System.getProperty("s"); // system property override
		if (provider == null) {
			Optional<String> providerOpt = OptionHelper.itcProviderName();

			if (providerOpt.isPresent()) {
				provider = providerOpt.get();
			}
		}
		
		if (provider == null) {
			provider = "iTunesProducer";
		}
		return provider;
	}

	private static final String TEMPLATE_METADATA_XML = "transferTest-template.metadata.xml";
	private static final String REMOTE_TEMPLATE_METADATA_XML = "transferTest-template-v2.metadata.xml";
	/**
	 * Stays 0 until setupPackageFiles runs; every synthetic asset stream and every reported asset
	 * size reads it.
	 */
	private long assetSize = 0;
	/**
	 * Shared by the entity's writeTo and the chunked source's readFully; the FIFO writer and the
	 * getContent streams each create their own Random.
	 */
	private Random rand = new Random();
	protected String vendorId;

	public TransferTestITMSPackage( File packagePath ) throws IOException {
		this.packageFile = packagePath;
		this.packageFile.deleteOnExit();
		String absolutePath = this.packageFile.getAbsolutePath();
		// Takes the text between the last separator and the .itmsp suffix, so /tmp/x/ABC123.itmsp
		// yields ABC123. A path without .itmsp makes lastIndexOf return -1 and substring throw.
		this.vendorId = absolutePath.substring(absolutePath.lastIndexOf(File.separator)+1, absolutePath.lastIndexOf(".itmsp"));
		// Must run after vendorId is set, because the template's $VENDOR_ID$ is replaced with it.
		setupPackageFiles();
	}

	@Override
	public void reset() {
		// A FIFO's data is consumed by its reader, so for the two pipe-based transport types reset
		// runs mkfifo on the asset path again and starts a new writer thread. Other transports
		// keep the empty file unchanged.
		List<TransportType> transports = TransportUtil.getTransportTypes( null );
		if ( transports.contains(TransportType.Aspera) || transports.contains(TransportType.Talveno)) {
			File assetFile = new File(packageFile.getAbsolutePath() + File.separator + DEFAULT_TEST_ASSET_NAME);
			createAssetFifo(assetFile);
		}
	}
	
	private void setupPackageFiles() throws IOException {
		// Creates the package directory and any missing parents before files are written into it.
		packageFile.mkdirs();
		
		packageFiles = new ArrayList<>();

		File metadataFile = new File( packageFile.getAbsolutePath() + File.separator + "metadata.xml" );
		metadataFile.deleteOnExit();
		packageFiles.add( metadataFile );

		File assetFile = new File( packageFile.getAbsolutePath() + File.separator + DEFAULT_TEST_ASSET_NAME );
		assetFile.deleteOnExit();
		packageFiles.add( assetFile );

		File coverImageFile = new File( packageFile.getAbsolutePath() + File.separator + "cover.png" );
		coverImageFile.deleteOnExit();
		packageFiles.add( coverImageFile );

		// A malformed size property is swallowed here. Any result that is not positive then falls
		// back to the default spec.
		try {
			assetSize = StringUtil.sizeSpecToLong( System.getProperty("size") );
		} catch ( NumberFormatException e ) {
		}
		if( assetSize <= 0 ) {
			assetSize = StringUtil.sizeSpecToLong( DEFAULT_TEST_ASSET_SIZE );
		}

		InputStream templateStream = null;
		String metadata;
		try {
			// Template text comes from ConfigurationUtil, given the remote template name under the
			// static URL prefix and the bundled template name. The stream is closed in finally
			// even when reading fails.
			templateStream = ConfigurationUtil.getConfigurationFileStream(
					ConfigurationUtil.defaultStaticUrlPrefix() + REMOTE_TEMPLATE_METADATA_XML, TEMPLATE_METADATA_XML );
			metadata = new String(IOUtils.toByteArray(templateStream));
		} finally {
			if( templateStream != null ) {
				templateStream.close();
			}
		}
		// Placeholders are replaced only after assetSize is final, so $SIZE$ matches the number of
		// bytes the asset will deliver. $DATE$ becomes today's date as a four-digit year,
		// two-digit month and two-digit day joined by dashes.
		metadata = metadata.replaceAll("\\$PROVIDER\\$", getProviderName());
		metadata = metadata.replaceAll("\\$DATE\\$", String.format("%1$tY-%1$tm-%1$td", new Date() ));
		metadata = metadata.replaceAll("\\$VENDOR_ID\\$", this.vendorId);
		metadata = metadata.replaceAll("\\$ASSET_NAME\\$", DEFAULT_TEST_ASSET_NAME);
		metadata = metadata.replaceAll("\\$UPC\\$", generateUPC12());
		metadata = metadata.replaceAll("\\$ISRC\\$", randomIsrc());
		metadata = metadata.replaceAll("\\$SIZE\\$", String.valueOf( assetSize ));

		FileOutputStream fos = new FileOutputStream( metadataFile );
		fos.write( metadata.getBytes("UTF-8") );
		fos.close();

		StreamUtil.copyResourceToFile( TransporterGlobalValues.getMainBundle(), "cover.png", coverImageFile );
		// For the pipe-based transports the asset becomes a named pipe fed with random data.
		// Otherwise an empty file is created, and getFileSize reports its size from assetSize.
		List<TransportType> transports = TransportUtil.getTransportTypes( null );
		if ( transports.contains(TransportType.Aspera) || transports.contains(TransportType.Talveno) ) {
			createAssetFifo(assetFile);
		} else {
			assetFile.createNewFile();
		}
	}

	/**
	 * Returns 12 characters: the first five hex digits of a random UUID followed by seven decimal
	 * digits. %07d pads short values, so 42 becomes 0000042, and substring keeps only the first
	 * seven digits of longer ones.
	 */
	private String randomIsrc() {
		String isrcChars = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 5);
		String isrcDigits = String.format("%07d", Math.abs(new Random().nextInt())).substring(0,7);
		return isrcChars + isrcDigits;
	}

    /**
     * Runs the external mkfifo command on the asset path, then starts a background thread that
     * writes finalSize random bytes into the pipe. Opening a FIFO for writing waits until a reader
     * opens the other end, so that wait happens on the writer thread rather than the caller's.
     */
    private void createAssetFifo(File assetFile) {
        // create the FIFO
        List<String> arguments = new ArrayList<>();
        arguments.add("mkfifo");
        arguments.add(assetFile.getAbsolutePath());
        ProcUtil.executeProcess(arguments.toArray(new String[arguments.size()]));

        // The size is captured when the pipe is made, so a later change to assetSize does not
        // affect this writer.
        final long finalSize = assetSize;
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                Random rand = new Random();
                FileOutputStream fos = null;
                try {
                    byte[] buf = new byte[ 4096 ];
                    fos = new FileOutputStream(assetFile);
                    for (long bytesWritten = 0; bytesWritten < finalSize; ) {
                        rand.nextBytes(buf);
                        int bytesToWrite = (int) Math.min(finalSize - bytesWritten, buf.length);
                        try {
                            fos.write(buf, 0, bytesToWrite);
                        } catch (IOException e) {
                            // A broken pipe means no reader is attached. The writer sleeps for a
                            // second and still counts the chunk as written, so lost chunks are
                            // never resent.
                            if ("Broken pipe".equalsIgnoreCase(e.getMessage())) {
                                // readers aren't reading from the file
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ee) {
                                    // empty intentionally
                                }
                            } else {
                                // Any other write error leaves the loop through the outer catch
                                // and is only logged.
                                throw e;
                            }
                        }
                        bytesWritten += bytesToWrite;
                    }
                } catch (IOException e) {
                	Logger.debug( "Exception writing to named pipe", e );
                } finally {
                    if( fos != null ) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        	Logger.debug( "Exception closing named pipe", e );
                        }
                    }
                }
            }
        }
        );
        thread.setName( "transporter.TransferTestITMSPackageRandomByteWriter" );
        thread.start();
	}

	/**
	 * Pads a random non-negative int below Integer.MAX_VALUE to 12 digits, so the first two digits
	 * are always zero. It then replaces the twelfth digit with the check digit computed over the
	 * first eleven.
	 */
	private static String generateUPC12() {
	    // The Universal Product Code (UPC) is intended to uniquely identify a product,
	    // interpreted by computer merchandising systems around the world.

	    String upc12 = String.format("%1$012d", new Random().nextInt(Integer.MAX_VALUE));
	    int checkDigit = checkDigitForUPC12(upc12);
	    return upc12.substring(0,11) + checkDigit;
	}

	private static int checkDigitForUPC12(String upc) {
	        /*
	                Obtain the check digit by the following method:
	                    1. Add the digits in all odd-numbered positions (i.e. 1st, 3rd, 5th, etc.), giving the result x
	                    2. Multiply x by 3
	                    3. Add the digits in even-numbered positions (2nd, 4th, 6th, etc.) to the result of step 2, giving y
	                    4. The check digit is the amount needed to increment y to the nearest multiple of 10
	        */
	        int i1 = intAtIndexOfUPC(  0, upc );
	        int i2 = intAtIndexOfUPC(  1, upc );
	        int i3 = intAtIndexOfUPC(  2, upc );
	        int i4 = intAtIndexOfUPC(  3, upc );
	        int i5 = intAtIndexOfUPC(  4, upc );
	        int i6 = intAtIndexOfUPC(  5, upc );
	        int i7 = intAtIndexOfUPC(  6, upc );
	        int i8 = intAtIndexOfUPC(  7, upc );
	        int i9 = intAtIndexOfUPC(  8, upc );
	        int i10 = intAtIndexOfUPC( 9, upc );
	        int i11 = intAtIndexOfUPC( 10, upc );

	        // For example, with 000123456789 the odd positions give 0+0+2+4+6+8=20, and times 3
	        // that is 60. The even positions add 0+1+3+5+7=16, so y is 76. Since 76 % 10 is 6, the
	        // check digit is 10-6=4. A remainder of 0 yields 0 rather than 10.
	        int step1 = i1 + i3 + i5 + i7 + i9 + i11;
	        int step2 = step1 * 3;
	        int step3 = i2 + i4 + i6 + i8 + i10;
	        int step4 = step2 + step3;
	        int modulo10 = step4 % 10;
	        int expectedResult = 10 - modulo10;
	        if( expectedResult == 10 ) {
	            expectedResult = 0;
	        }
	        return expectedResult;
	}

	/**
	 * Reads one decimal digit at the given index. An index past the end yields -1, and a non-digit
	 * character makes Integer.parseInt throw NumberFormatException.
	 */
	private static int intAtIndexOfUPC( int index, String upc ) {
	        if( index >= upc.length() ) {
	            return -1;
	        }
	        char digit = upc.charAt( index );
	        int digitInt = Integer.parseInt( String.valueOf( digit ) );
	        return digitInt;
	}

	@Override
	public List<File> allPackageFiles() {
		return this.packageFiles;
	}

	@Override
	public boolean validateFileChecksums( Map remoteChecksums, Number minimumChecksumSize, boolean checksumCompletedBefore, Map fileLastModified, WebService service ) {
		// Checksums are never compared for this package; every call returns true.
		return true;
	}

	@Override
	public long getFileSize( File file ) {
		// The asset on disk is an empty file or a pipe, so its size comes from assetSize; other
		// files use the parent's measurement.
		if( file.getName().equals( DEFAULT_TEST_ASSET_NAME ) ) {
			return assetSize;
		}
		return super.getFileSize( file );
	}

	/**
	 * Asset descriptions and file size checks are both switched off for this package.
	 */
	@Override
	public boolean supportsAssetDescription() {
		return false;
	}

	@Override
	public boolean supportsFileSizeCheck() {
		return false;
	}

	@Override
	@Deprecated
	public HttpEntity getDavHttpEntityForFile( File oneFileInPkg ) {
		// Files other than the asset are sent from disk unchanged.
		if( !oneFileInPkg.getName().equals( DEFAULT_TEST_ASSET_NAME ) ) {
			return new FileEntity( oneFileInPkg );
		}
		// The asset entity generates assetSize random bytes on demand. Each getContent call
		// returns a fresh stream with its own counter, which is why the entity can report itself
		// as repeatable.
		return new AbstractHttpEntity() {			
			@Override
			public boolean isStreaming() {
				return false;
			}
			@Override
			public boolean isRepeatable() {
				return true;
			}
			@Override
			public long getContentLength() {
				return assetSize;
			}
			@Override
			public InputStream getContent() {
				return new InputStream() {
					Random rand = new Random();
					long bytesWritten = 0;
					@Override
					public int read() throws IOException {
						if( bytesWritten < assetSize ) {
							byte[] resp = new byte[1];
							rand.nextBytes( resp );
							bytesWritten++;
							// Masking maps the signed byte to 0..255 so it cannot be confused with
							// the -1 end-of-stream value.
							return resp[0] & 0xFF;
						}
						return -1;
					}					
				};
			}
			@Override
			public void writeTo( OutputStream out ) throws IOException {
				// Writes in 4096-byte chunks with the last one trimmed, so an assetSize of 10000
				// gives chunks of 4096, 4096 and 1808 bytes.
				byte[] buf = new byte[ 4096 ];
				for( long bytesWritten = 0; bytesWritten < assetSize; ) {
					rand.nextBytes( buf );
					int bytesToWrite = (int) Math.min( assetSize-bytesWritten, buf.length );
					out.write( buf, 0, bytesToWrite );
					bytesWritten += bytesToWrite;
				}
			}
		};
	}

	@Override
	public ChunkedFileSource chunkedFileSource( File oneFileInPkg ) throws FileNotFoundException {
		if( !oneFileInPkg.getName().equals( DEFAULT_TEST_ASSET_NAME ) ) {
			// Files other than the asset get the parent's file-backed source.
			return super.chunkedFileSource( oneFileInPkg );
		}
		// For the asset, every chunk is random filler of the requested size; seek and close do
		// nothing because no file backs this source.
		return new ChunkedFileSource() {			
			@Override
			public void seek( long location ) throws IOException { }				
			@Override
			public void close() throws IOException { }
			@Override
			public long length() throws IOException {
				return assetSize;
			}
			@Override
			public void readFully( byte[] data ) throws IOException {
				// Fills the entire array on every call, so the chunk length is set only by the
				// array the caller passes in.
				rand.nextBytes( data );
			}
		};
	}

}
