/*
 * Response type with no fields or methods of its own.
 */
package com.apple.transporter.core.webservice;

public class WebServiceResponse {
}
