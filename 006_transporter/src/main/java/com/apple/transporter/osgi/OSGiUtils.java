/*
 * Detects which OSGi framework implementation is on the class path and builds a Framework from it.
 * A static initializer reads the manifest of the jar holding FrameworkFactory once and records the
 * product and OSGi release level in two static fields. makeFramework uses those fields to pick
 * implementation-specific default options, lays the caller's options over them, and instantiates
 * the factory class named in the service provider file.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.launcher.util.osgi.Version;
import com.apple.transporter.misc.JarTools;
import com.apple.transporter.misc.OSGiManifestTools;
import com.apple.transporter.osgi.r4.FelixOSGiR4Tools;
import com.apple.transporter.osgi.r6.EclipseOSGiR6Tools;
import com.apple.transporter.osgi.r6.FelixOSGiR6Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class OSGiUtils {
	public static enum OSGiFrameworkProduct {
		APACHE_FELIX, ECLIPSE_EQUINOX
	}
	
	public static enum OSGiFrameworkVersion {
		OSGi_R4, OSGi_R6
	}

	private static OSGiFrameworkProduct frameworkProduct;
	private static OSGiFrameworkVersion frameworkVersion;

	static {
		// Felix major 5 maps to R6 and major 3 to R4, and Equinox major 3 maps to R6; any other
		// name or major version throws. Every failure is wrapped in IllegalStateException, so the
		// class fails to initialize and later uses of it fail too.
		try {
			JarTools.JarPair<Manifest> jarManifestPair = null;
			try {
				// identify the framework from the manifest of the jar that holds FrameworkFactory
				jarManifestPair = JarTools.getManifest(FrameworkFactory.class);
				if (null == jarManifestPair) {
					throw new IllegalStateException("Could not find a jar file for the FrameworkFactory");
				}
				final Manifest manifest = jarManifestPair.getResult();
				final String symbolicName = OSGiManifestTools.getSymbolicName(manifest);
				final Version version = OSGiManifestTools.getVersion(manifest);
				
				if (symbolicName.startsWith("org.apache.felix.")) {
					frameworkProduct = OSGiFrameworkProduct.APACHE_FELIX;
					if (version.getMajor() == 5) {
						frameworkVersion = OSGiFrameworkVersion.OSGi_R6;
					} else if (version.getMajor() == 3) {
						frameworkVersion = OSGiFrameworkVersion.OSGi_R4;
					} else { 
						throw new IllegalStateException("could not determine OSGi Level for: " + symbolicName + " " + version);
					}
				} else if (symbolicName.startsWith("org.eclipse.osgi")) {
					frameworkProduct = OSGiFrameworkProduct.ECLIPSE_EQUINOX;
					if (version.getMajor() == 3) {
						frameworkVersion = OSGiFrameworkVersion.OSGi_R6;
					} else {
						throw new IllegalStateException("could not determine OSGi Level for: " + symbolicName + " " + version);
					}
				} else {
					throw new IllegalStateException("could not determine OSGi Level for: " + symbolicName + " " + version);
				}
			} finally {
				// The jar handle is closed whether or not detection succeeded.
				if (null != jarManifestPair) {
					jarManifestPair.close();
				}
			}
		} catch (final Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	// reads the implementation class name from the FrameworkFactory service provider file
	private static String getFrameworkFactoryClassName() throws IOException {
		String frameworkFactoryClassName;
		final InputStream in = FrameworkFactory.class.getResourceAsStream("/META-INF/services/org.osgi.framework.launch.FrameworkFactory");

		try {
			// The whole file, trimmed and decoded with the platform default charset, is taken as
			// the class name, so it works only when the file holds one name and no comment lines.
			frameworkFactoryClassName = new String(toByteArray(in)).trim();
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return frameworkFactoryClassName;
	}
	
	/**
	 * Reads to the end of the stream in 4096-byte chunks and returns every byte read.
	 */
	private static byte[] toByteArray(final InputStream is) throws IOException {
	    final ByteArrayOutputStream os = new ByteArrayOutputStream();
	    final byte [] buf = new byte [4096];
	    int c;
	    while ((c = is.read(buf)) >= 0) {
	      os.write (buf, 0, c);
	    }
	    return os.toByteArray();
	}

	/**
	 * Loads the named class with Class.forName, checks that it implements FrameworkFactory, and
	 * creates it through its no-argument constructor.
	 */
	private static FrameworkFactory getFrameworkFactory()
			throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException {
		final Class<? extends FrameworkFactory> frameworkFactoryClass = Class.forName(getFrameworkFactoryClassName())
				.asSubclass(FrameworkFactory.class);
		final FrameworkFactory fm = frameworkFactoryClass.newInstance();
		return fm;
	}

	/**
	 * Starts from the default options for the detected product and level, then copies each user
	 * option over them, so a user value replaces a default with the same key. Equinox at R4 throws
	 * IllegalStateException.
	 */
	public static Framework makeFramework(final Map<String, String> userFrameworkOptions) throws Exception {
		Map<String, String> frameworkOptions = null;

		if (frameworkProduct == OSGiFrameworkProduct.APACHE_FELIX) {
			switch (frameworkVersion) {
			case OSGi_R6:
				frameworkOptions = FelixOSGiR6Tools.getFrameworkImplementationSpecificConfigProperties();
				break;
			case OSGi_R4:
				frameworkOptions = FelixOSGiR4Tools.getFrameworkImplementationSpecificConfigProperties();
				break;
			}
		} else if (frameworkProduct == OSGiFrameworkProduct.ECLIPSE_EQUINOX) {
			switch (frameworkVersion) {
			case OSGi_R6:
				frameworkOptions = EclipseOSGiR6Tools.getFrameworkImplementationSpecificConfigProperties();
				break;
			case OSGi_R4:
				throw new IllegalStateException("OSGi R4 tools not available for eclipse equinox.");
			}
		}

		try {
			for (final Map.Entry<String, String> entry : userFrameworkOptions.entrySet()) {
				frameworkOptions.put(entry.getKey(), entry.getValue());
			}

			final FrameworkFactory ff = getFrameworkFactory();
			// As the OSGi launch API defines, the new framework is only created; the caller must
			// init or start it.
			final Framework framework = ff.newFramework(frameworkOptions);
			return framework;
		} catch (final Exception ex) {
			throw ex;
		}
	}
}
