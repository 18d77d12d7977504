package com.apple.transporter.misc;

import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.osgi.Version;

import java.util.jar.Manifest;

public class OSGiManifestTools {

	public static class NotAnOsgiBundleException extends Exception {
		private static final long serialVersionUID = 6348270078965203750L;
	}
	
	private OSGiManifestTools() {
		
	}
	
	/**
	 * From the supplied {@link Manifest} extracts, returns the associated
	 * {@code Bundle-SymbolicName} value with any included components 
	 * (delimited by a semicolon) stripped off.
	 * 
	 * @return The symbolic name.
	 * 
	 * @param manifest The {@link Manifest} from which to extract the value.
	 */
	public static String getSymbolicName(final Manifest manifest) throws NotAnOsgiBundleException {
		// A manifest without Bundle-SymbolicName is treated as a non-OSGi jar and signalled with
		// the checked exception.
		final String symbolicName = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		if (null == symbolicName) {
			throw new NotAnOsgiBundleException();
		}
		return removeComponents(symbolicName);
	}
	
	/**
	 * From the supplied {@link Manifest} extracts, returns the associated
	 * {@code Bundle-Version} value with any included components 
	 * (delimited by a semicolon) stripped off.  If the value associated 
	 * with the {@code Bundle-Version} key is null, a default Version of "0.0.0"
	 * is returned.
	 * 
	 * @return The Version
	 * 
	 * @param manifest The {@link Manifest} from which to extract the value.
	 */
	public static Version getVersion(final Manifest manifest) {
		final String versionString = manifest.getMainAttributes().getValue("Bundle-Version");
		if (null == versionString) {
			// A missing Bundle-Version gives 0.0.0, so only the symbolic name decides whether a
			// manifest is a bundle.
			return new Version(0, 0, 0);
		}
		return new Version(removeComponents(versionString));
	}
	
	/**
	 * Convenience method to extract both the symbolic name AND associated version information.
	 * 
	 * @param manifest The {@link Manifest} from which to extract the values.
	 * 
	 * @return A {@link Pair} containing the symbolic name and the version.  If this value
	 * cannot be extracted, returns a null.
	 * 
	 * @see #getSymbolicName(Manifest)
	 * @see #getVersion(Manifest)
	 */
	public static Pair<String, Version> getSymbolicNameAndVersion(final Manifest manifest) {
		// Returns null instead of throwing for a non-bundle manifest; callers must check for null.
		try {
			String symName = getSymbolicName(manifest);
			Version v = getVersion(manifest);
			return Pair.of(symName, v);
		} catch (NotAnOsgiBundleException e) {
			return null;
		}
	}
	
	/**
	 * Keeps the text before the first ';', trimmed, e.g. "com.x.y; singleton:=true" becomes
	 * "com.x.y". An empty string yields an empty string.
	 */
	private static String removeComponents(final String s) {
		String[] components = s.split(";");
		return components[0].trim();
	}
}
