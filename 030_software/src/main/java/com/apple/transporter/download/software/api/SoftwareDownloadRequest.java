/*
 * Holds what a software download needs: the manifest location, the group name to pick, the wanted
 * OS/architecture pairs and where files go. Setters return the same instance, so a request can be
 * built in one chained expression. validate checks every value and reports all of the problems
 * together.
 */
package com.apple.transporter.download.software.api;

import com.apple.transporter.download.api.RequestValidationException;
import com.apple.transporter.download.software.model.OsArchPair;

import java.net.URL;
import java.nio.file.Path;
import java.util.Set;

public class SoftwareDownloadRequest {
	private URL				 manifestUrl;
	private String            softwareGroup;
	private Set<OsArchPair>   osArchPairs;
	private Path              destinationPath;
	
	public URL getManifestUrl() {
		return manifestUrl;
	}
	
	public SoftwareDownloadRequest setManifestUrl(URL manifestUrl) {
		this.manifestUrl = manifestUrl;
		return this;
	}
	
	public String getSoftwareGroup() {
		return softwareGroup;
	}
	
	public SoftwareDownloadRequest setSoftwareGroup(String softwareGroup) {
		this.softwareGroup = softwareGroup;
		return this;
	}
	
	public Set<OsArchPair> getOsArchPairs() {
		return osArchPairs;
	}
	
	public SoftwareDownloadRequest setOsArchPairs(Set<OsArchPair> osArchPairs) {
		this.osArchPairs = osArchPairs;
		return this;
	}
	
	public Path getDestinationPath() {
		return destinationPath;
	}
	
	public SoftwareDownloadRequest setDestinationPath(Path destinationPath) {
		this.destinationPath = destinationPath;
		return this;
	}
	
	/**
	 * Collects each failure into one exception instead of stopping at the first, and throws only
	 * if at least one error was added. For example, a null URL plus an empty group yields one
	 * exception carrying two messages. A group of only spaces passes, since only isEmpty is
	 * checked.
	 */
	public void validate() throws RequestValidationException {
		final var		ex = new RequestValidationException("SoftwareDownloadRequest has errors.");
		
		if (null == manifestUrl) {
			ex.addError("The manifest URL was not provided.");
		}
		if ((null == softwareGroup) || softwareGroup.isEmpty()) {
			ex.addError("The software group was not provided.");
		}
		if ((null == osArchPairs) || osArchPairs.isEmpty()) {
			ex.addError("Operating System name and Architecture pairs were not provided.");
		}
		if (null == destinationPath) {
			ex.addError("The destination path was not provided.");
		}
		
		if (ex.hasErrors()) {
			throw ex;
		}
	}
}
