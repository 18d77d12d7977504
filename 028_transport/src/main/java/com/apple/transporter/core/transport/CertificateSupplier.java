package com.apple.transporter.core.transport;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Represents an instance of a supplier of certificates.  Certificates can be fetched for a specific host
 * (see {@link #getCertificateForHost(String)}) or iterated (see {@link #getNextCertificate()}).
 *
 */
public interface CertificateSupplier {
	
	/**
	 * An exception that will be thrown if Transporter needs a certificate but one cannot be found for the given
	 * server.
	 */
	public static class CertificateNotFoundException extends RuntimeException {

		/**
		 * Constructs a new <code>CertificateNotFoundException</code> with a resource key to the exception
		 * @param message Key
		 */
		public CertificateNotFoundException(String message) {
			// The message is passed through as given, so callers can treat it as a lookup key
			// rather than display text.
			super(message);
		}

		/**
		 * Fixed serial version so serialized instances stay compatible as long as the class shape
		 * is kept.
		 */
		private static final long serialVersionUID = -265215887592531270L;
		
	}
	
	/**
	 * An exception that will be thrown if for example {@link #getNextCertificate()} is utilized but no more 
	 * certificates remain.
	 */
	public static class CertificateSupplyExhaustedException extends RuntimeException {

		/**
		 * Only a no-argument form exists, so this exception always carries a null message.
		 */
		private static final long serialVersionUID = -2601841325996008185L;
		
	}
	
	/**
	 * Set a filter on the certificate supplier.
	 * 
	 * @param filter The new certificate filter.
	 */
	public void setCertificateFilter(Predicate<String> filter);
	
	/**
	 * Get the raw value of the certificate registered for the given host.
	 * @param host to perform the lookup for
	 * @return The raw certificate value.
	 * @throws CertificateSupplier.CertificateNotFoundException Thrown if the certificate is not found in any internal
	 * data store
	 */
	public String getCertificateForHost(@Nonnull String host) throws CertificateNotFoundException;
	
	/**
	 * Iterate through internal certificate list and return the next value.
	 * @return The raw certificate value.
	 * @throws CertificateNotFoundException Thrown if a certificate could not be located
	 */
	public String getNextCertificate() throws CertificateNotFoundException, CertificateSupplyExhaustedException;
	
	/**
	 * Reset the iterative next() cursor for this supplier.
	 */
	public void reset();

}
