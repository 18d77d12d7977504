/*
 * Root of the software manifest JSON: a version, a generation timestamp and the list of named
 * software groups that the download service searches. Fields are bound directly through their
 * annotations. dateGenerated, an OffsetDateTime, needs the Java time module registered on the
 * mapper. Equality compares all three fields, descending into the groups and their downloads.
 */
package com.apple.transporter.download.software.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

public class SoftwareDownloadManifest {
	@JsonProperty
	private String							version;
	@JsonProperty
	private OffsetDateTime					dateGenerated;
	/**
	 * The service scans every group here, so several groups with the same name ignoring case all
	 * contribute their downloads.
	 */
	@JsonProperty
	private List<SoftwareGroup>				softwareGroups;
	
	@JsonIgnore
	public String getVersion() {
		return version;
	}
	
	public SoftwareDownloadManifest setVersion(String version) {
		this.version = version;
		return this;
	}
	
	@JsonIgnore
	public OffsetDateTime getDateGenerated() {
		return dateGenerated;
	}
	
	public SoftwareDownloadManifest setDateGenerated(OffsetDateTime dateGenerated) {
		this.dateGenerated = dateGenerated;
		return this;
	}
	
	@JsonIgnore
	public List<SoftwareGroup> getSoftwareGroups() {
		return softwareGroups;
	}
	
	public SoftwareDownloadManifest setSoftwareGroups(List<SoftwareGroup> softwareGroups) {
		this.softwareGroups = softwareGroups;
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
		final var that = (SoftwareDownloadManifest) o;
		return Objects.equals(version, that.version) && Objects.equals(dateGenerated,
			that.dateGenerated) && Objects.equals(softwareGroups, that.softwareGroups);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(version, dateGenerated, softwareGroups);
	}
}
