/**
 * Exports the package and publishes LibreSSLProvider as a service implementation of
 * java.security.Provider.
 */
module com.apple.transporter.libressl {
  requires java.base;
  exports com.apple.transporter.libressl;
  provides java.security.Provider with com.apple.transporter.libressl.LibreSSLProvider;
}
