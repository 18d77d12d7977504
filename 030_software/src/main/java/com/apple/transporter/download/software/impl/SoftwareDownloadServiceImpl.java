/*
 * OSGi component that downloads software listed in a JSON manifest by acting as a delegate for the
 * referenced VBTX download service. download stores the request in a field and then hands this
 * object to that service's execute. The delegate methods read that stored field, so they depend on
 * download having been called first. request fetches and parses the manifest, keeps the named
 * group's downloads that fit the wanted platforms, and stamps each with the correlation-key
 * header. It then wraps them in one VbtxDownloadRequest.
 */
package com.apple.transporter.download.software.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.download.api.DownloadResults;
import com.apple.transporter.download.api.DownloadService;
import com.apple.transporter.download.api.DownloadServiceDelegate;
import com.apple.transporter.download.api.RequestValidationException;
import com.apple.transporter.download.software.api.NoDownloadsFoundException;
import com.apple.transporter.download.software.api.SoftwareDownloadRequest;
import com.apple.transporter.download.software.api.SoftwareDownloadService;
import com.apple.transporter.download.software.model.SoftwareDownload;
import com.apple.transporter.download.software.model.SoftwareDownloadManifest;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import static com.apple.transporter.params.api.ParamCheck.requireNonNull;
import static com.apple.transporter.params.api.ParamCheck.requirePreviouslySet;

@Component(name = "software.download.service")
public class SoftwareDownloadServiceImpl implements SoftwareDownloadService, DownloadServiceDelegate<VbtxDownloadRequest> {
	@Reference(target = "(component.name=vbtx.download.service)")
	DownloadService<VbtxDownloadRequest>		vbtxDownloadService;
	@Reference
	CorrelationKey								correlationKey;
	private SoftwareDownloadRequest				downloadRequest;
	
	@Override
	public DownloadResults download(@Nonnull final SoftwareDownloadRequest downloadRequest) {
		this.downloadRequest = (SoftwareDownloadRequest) requireNonNull(downloadRequest, "downloadRequest");
		return vbtxDownloadService.execute(this);
	}
	
	@Nonnull
	@Override
	public Path destinationPath() {
		return ((SoftwareDownloadRequest) requirePreviouslySet(downloadRequest, "downloadRequest")).getDestinationPath();
	}
	
	@Nonnull
	@Override
	public Map<String, List<String>> headers() {
		// A single header whose value comes from the injected correlation key. processManifest
		// merges it into each selected download and also copies the key onto the batch request.
		return Map.of("x-tx-correlation-key", List.of(correlationKey.value()));
	}
	
	@Nonnull
	@Override
	public VbtxDownloadRequest request() throws Exception {
		requirePreviouslySet(downloadRequest, "downloadRequest");
		
		// JavaTimeModule is registered so that the manifest's OffsetDateTime dateGenerated can be
		// parsed.
		final var						objectMapper = (JsonMapper) JsonMapper.builder().addModule(new JavaTimeModule()).build();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		// Reads the manifest straight from the request URL, so a fetch or parse failure leaves
		// request as an exception.
		final var						manifest = objectMapper.readValue(downloadRequest.getManifestUrl(), SoftwareDownloadManifest.class);
		
		return processManifest(manifest);
	}
	
	private VbtxDownloadRequest processManifest(@Nonnull final SoftwareDownloadManifest manifest) throws Exception {
		requireNonNull(manifest, "manifest");
		requirePreviouslySet(downloadRequest, "downloadRequest");
		
		final var						osArchPairs = downloadRequest.getOsArchPairs();
		final var						headers = headers();
		// Group names match ignoring case, so "Tools" finds "tools". Each kept download must match
		// at least one requested pair, and a download that lists no pairs matches any platform.
		// setHeaders adds the correlation key only where the entry lacks that header.
		final var						vbtxFileDownloads = manifest.getSoftwareGroups()
			.stream()
			.filter(sg -> downloadRequest.getSoftwareGroup().equalsIgnoreCase(sg.getName()))
			.flatMap(sg -> sg.getDownloads().stream()).filter(sd -> sd.matches(osArchPairs))
			.map(sd -> sd.setHeaders(headers))
			.map(SoftwareDownload::intoVbtxFileDownload)
			.collect(Collectors.toList());
		
		Logger.info("Searching for software: ");
		Logger.info("    group: " + downloadRequest.getSoftwareGroup());
		Logger.info("    osArchPairs: " + osArchPairs);
		
		// An empty result, from either an unknown group or no platform match, becomes
		// NoDownloadsFoundException, which request passes on to its caller.
		if (vbtxFileDownloads.isEmpty()) {
			throw new NoDownloadsFoundException("Could not find any downloadable items that matched the criteria");
		}
		
		final var						vbtxDownloadRequest = new VbtxDownloadRequest();
		vbtxDownloadRequest.id = downloadRequest.getSoftwareGroup();
		vbtxDownloadRequest.correlationKey = correlationKey.value();
		vbtxDownloadRequest.maxAttempts = 3;
		// A relative destination is resolved against the working directory, so "out" becomes an
		// absolute path ending in out.
		vbtxDownloadRequest.rootPath = downloadRequest.getDestinationPath().toAbsolutePath().toString();
		vbtxDownloadRequest.downloads = vbtxFileDownloads;
		
		return vbtxDownloadRequest;
	}
	
	@Nonnull
	@Override
	public String assetTypeName() {
		return "Software Download";
	}
	
	@Nonnull
	@Override
	public String threadFactoryName() {
		return "software-dl";
	}
	
	@Override
	public void validateRequest() throws RequestValidationException {
		((SoftwareDownloadRequest) requirePreviouslySet(downloadRequest, "downloadRequest")).validate();
	}
	
	@Nonnull
	@Override
	public String vendorId(@Nonnull final VbtxDownloadRequest vbtxDownloadRequest) {
		// Falls back to "N/A" when the batch has no id; processManifest sets the id to the group
		// name.
		return Optional.ofNullable(vbtxDownloadRequest.id).orElse("N/A");
	}
}
