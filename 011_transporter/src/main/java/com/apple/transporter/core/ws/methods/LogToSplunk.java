/*
 * Binds the logToSplunk operation to three services, ITP, EH and SS. Each binding takes
 * caller-built LogToSplunkArguments and reads the reply as plain BaseResults, because the
 * operation defines no result fields of its own.
 */
package com.apple.transporter.core.ws.methods;

import com.apple.transporter.core.ws.dto.results.BaseResults;

/**
 * Provides the static classes to call the different services with the right arguments.
 */
public interface LogToSplunk {

	public final static String OPERATION_NAME = "logToSplunk";
		
	public static class ITP extends com.apple.transporter.core.webservice.ItunesProducerServiceMethod<com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments, BaseResults> {
		public ITP(com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments args) {
			// The caller's args object is passed through as given, so it must be filled in before
			// the binding is built.
			super(OPERATION_NAME, args, BaseResults.class);
		}
	}
	
	public static class EH extends com.apple.transporter.core.webservice.EncodingHouseServiceMethod<com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments, BaseResults> {
		public EH(com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments args) {
			super(OPERATION_NAME, args, BaseResults.class);
		}
	}
	
	public static class SS extends com.apple.transporter.core.webservice.SoftwareServiceMethod<com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments, BaseResults> {
		public SS(com.apple.transporter.core.ws.dto.requests.LogToSplunkArguments args) {
			super(OPERATION_NAME, args, BaseResults.class);
		}
	}


}
