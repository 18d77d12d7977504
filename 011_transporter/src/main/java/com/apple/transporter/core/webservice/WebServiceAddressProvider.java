/*
 * Source of the address a web-service client sends requests to.
 */
package com.apple.transporter.core.webservice;

public interface WebServiceAddressProvider {
	String getServiceAddress();	
}
