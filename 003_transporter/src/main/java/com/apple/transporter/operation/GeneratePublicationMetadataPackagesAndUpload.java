/*
 * Exposes, as one mode, publication metadata package generation followed by upload, by pairing
 * both operations on the same web service.
 */
package com.apple.transporter.operation;

import com.apple.transporter.WebService;

public class GeneratePublicationMetadataPackagesAndUpload extends
		AndUploadCompositeOperation {
	public static final String MODE_VALUE = "generatePublicationMetadataPackagesAndUpload";

	public GeneratePublicationMetadataPackagesAndUpload(
			WebService aWebService) {
		super(aWebService, new GeneratePublicationMetadataPackages(
				aWebService), new Upload(aWebService));
	}

}
