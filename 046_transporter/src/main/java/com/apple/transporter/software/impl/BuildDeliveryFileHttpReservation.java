/*
 * Exposes a BuildDeliveryFile's upload operations as HTTP operations for the transfer layer.
 * getOperations builds them lazily on the first call. It pairs each operation's URL, method and
 * headers with a file-part view of the wrapped file. The results are cached in a list guarded by
 * its own monitor.
 */
package com.apple.transporter.software.impl;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileAttributes;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.iris.AbstractHttpReservation;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class BuildDeliveryFileHttpReservation extends AbstractHttpReservation<BuildDeliveryFile> {


	private final List<HttpOperation> operations = new ArrayList<>();

	public BuildDeliveryFileHttpReservation(@Nonnull FileWrapper fileWrapper, @Nonnull BuildDeliveryFile buildDeliveryFile) {
		super(fileWrapper, buildDeliveryFile);
	}

	@Nonnull
	public String getReservationId() {
		return getDeliveryFile().getId();
	}

	@Nonnull
	public String getReservationType() {
		return getDeliveryFile().getType().toString();
	}

	@Nonnull
	public List<HttpOperation> getOperations() {
		// Locking on the list means concurrent first calls build it once; every caller gets back
		// the same mutable list.
		synchronized (operations) {

			// Return if we've already cached the operations
			if (!operations.isEmpty())
				return operations;

			// Otherwise, build the operations
			Optional.ofNullable(getDeliveryFile().getAttributes())
				.map(BuildDeliveryFileAttributes::getUploadOperations)
				.ifPresent(ops -> ops.forEach(op -> {
					String url = op.getUrl();
					String method = op.getMethod();
					// Operations without a URL or method are skipped silently. If all are skipped,
					// the list stays empty and is rebuilt on the next call.
					if ((null == url) || (null == method))
						return;

					FilePartInfoForWrapperAndOp fpi = new FilePartInfoForWrapperAndOp(getFileWrapper(), op);
					URI uri = URI.create(url);
					HashMap<String, String> headers = new HashMap<>();
					// Null headers mean none are sent; a repeated header name keeps the last
					// value.
					Optional.ofNullable(op.getRequestHeaders())
						.ifPresent(h -> h.forEach(httpHeader -> headers.put(httpHeader.getName(), httpHeader.getValue())));

					HttpOperation httpOp = new HttpOperation(fpi, method, uri, headers);
					// The entity tag is set only when the service supplied one.
					Optional.ofNullable(op.getEntityTag()).ifPresent(httpOp::setEntityTag);
					operations.add(httpOp);
				}));

			return operations;
		}
	}
}
