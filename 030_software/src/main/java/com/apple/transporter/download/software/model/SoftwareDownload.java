/*
 * One downloadable file from a manifest group, bound from JSON through its annotated fields. The
 * service keeps an entry when matches accepts the requested platforms, merges headers into it with
 * setHeaders, and then converts it with intoVbtxFileDownload. equals and hashCode cover every
 * field, including the mutable headers map.
 */
package com.apple.transporter.download.software.model;

import com.apple.transporter.core.digest.Checksum;
import com.apple.transporter.vbtx.api.VbtxFileDownload;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class SoftwareDownload {
	@JsonProperty
	private String							id;
	@JsonProperty
	private String							fileName;
	@JsonProperty
	private Long							fileSize;
	@JsonProperty
	private Checksum						plaintextChecksum;
	@JsonProperty
	private String							url;
	@JsonProperty
	private Map<String, List<String>>		headers;
	/**
	 * The platforms this file serves; null or empty makes matches accept any requested pair.
	 */
	@JsonProperty
	private Set<OsArchPair>					osArchPairs;
	
	@JsonIgnore
	public String getId() {
		return id;
	}
	
	public SoftwareDownload setId(String id) {
		this.id = id;
		return this;
	}
	
	@JsonIgnore
	public String getFileName() {
		return fileName;
	}
	
	public SoftwareDownload setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}
	
	@JsonIgnore
	public Long getFileSize() {
		return fileSize;
	}
	
	public SoftwareDownload setFileSize(long fileSize) {
		this.fileSize = fileSize;
		return this;
	}
	
	@JsonIgnore
	public Checksum getPlaintextChecksum() {
		return plaintextChecksum;
	}
	
	public SoftwareDownload setPlaintextChecksum(Checksum plaintextChecksum) {
		this.plaintextChecksum = plaintextChecksum;
		return this;
	}
	
	@JsonIgnore
	public String getUrl() {
		return url;
	}
	
	public SoftwareDownload setUrl(String url) {
		this.url = url;
		return this;
	}
	
	@JsonIgnore
	public Map<String, List<String>> getHeaders() {
		return headers;
	}
	
	/**
	 * Merges rather than replaces. With no existing map, the given map is adopted as is; otherwise
	 * only absent keys are added, so a value already set for a header wins. For example, existing
	 * {Auth} plus {x-tx-correlation-key, Auth} keeps the old Auth and adds the key. When headers
	 * already exist, the argument must be non-null.
	 */
	public SoftwareDownload setHeaders(final Map<String, List<String>> headers) {
		if (null == this.headers) {
			this.headers = headers;
		} else {
			for (final var entry : headers.entrySet()) {
				this.headers.putIfAbsent(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}
	
	@JsonIgnore
	public Set<OsArchPair> getOsArchPairs() {
		return osArchPairs;
	}
	
	public SoftwareDownload setOsArchPairs(Set<OsArchPair> osArchPairs) {
		this.osArchPairs = osArchPairs;
		return this;
	}
	
	public boolean matches(@Nonnull final Set<OsArchPair> requested) {
		// Delegates to OsArchPair.matches, which returns false for an empty requested set and true
		// as soon as any requested pair matches any listed one.
		return OsArchPair.matches(requested, getOsArchPairs());
	}
	
	@Nonnull
	public VbtxFileDownload intoVbtxFileDownload() {
		final var						fileDownload = new VbtxFileDownload();
		
		fileDownload.id = getId();
		fileDownload.fileName = getFileName();
		fileDownload.fileSize = getFileSize();
		fileDownload.plaintextChecksum = getPlaintextChecksum();
		fileDownload.url = getUrl();
		fileDownload.headers = getHeaders();
		
		return fileDownload;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final var that = (SoftwareDownload) o;
		return Objects.equals(id, that.id) && Objects.equals(fileName, that.fileName) && Objects.equals(fileSize,
			that.fileSize) && Objects.equals(plaintextChecksum, that.plaintextChecksum) && Objects.equals(url,
			that.url) && Objects.equals(headers, that.headers) && Objects.equals(osArchPairs, that.osArchPairs);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(id, fileName, fileSize, plaintextChecksum, url, headers, osArchPairs);
	}
}
