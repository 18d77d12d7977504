/*
 * A named set of downloads within a manifest. The service picks groups whose name equals the
 * requested group ignoring case and collects all of their downloads. Equality compares the name
 * and the full download list.
 */
package com.apple.transporter.download.software.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class SoftwareGroup {
	/**
	 * Compared ignoring case; a null name never matches.
	 */
	@JsonProperty
	private String							name;
	@JsonProperty
	private List<SoftwareDownload>			downloads;
	
	@JsonIgnore
	public String getName() {
		return name;
	}
	
	public SoftwareGroup setName(String name) {
		this.name = name;
		return this;
	}
	
	@JsonIgnore
	public List<SoftwareDownload> getDownloads() {
		return downloads;
	}
	
	public SoftwareGroup setDownloads(List<SoftwareDownload> downloads) {
		this.downloads = downloads;
		return this;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final var that = (SoftwareGroup) o;
		return Objects.equals(name, that.name) && Objects.equals(downloads, that.downloads);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(name, downloads);
	}
}
