/*
 * Finds out, when the class loads, which OSGi framework implementation is on the class path and at
 * what specification level, by reading the manifest of the jar that holds FrameworkFactory.
 * makeFramework then takes that product's default configuration for that level, lays the caller's
 * options over it, finds the factory class named in the standard service file and asks it for a
 * new Framework. The detected product and level live in two static fields written only by the
 * static initialiser. Any detection failure is thrown from class initialisation, so the class
 * cannot then be used at all.
 */
package com.apple.transporter.osgi;

import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.misc.JarTools;
import com.apple.transporter.misc.OSGiManifestTools;
import com.apple.transporter.osgi.r4.FelixOSGiR4Tools;
import com.apple.transporter.osgi.r6.EclipseOSGiR6Tools;
import com.apple.transporter.osgi.r6.FelixOSGiR6Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

@SuppressWarnings( value = {"WeakerAccess"})
public class OSGiUtils {


    public enum OSGiFrameworkProduct {
        APACHE_FELIX,
        ECLIPSE_EQUINOX,
    }

    public enum OSGiFrameworkVersion {
        OSGi_R4,
        OSGi_R6,
    }

    // Both are set once by the static block, and makeFramework reads them to choose the default
    // options.
    private static OSGiFrameworkProduct frameworkProduct;
    private static OSGiFrameworkVersion frameworkVersion;

    static {
        try {
            JarTools.JarPair<Manifest> jarManifestPair = null;
            try {
                jarManifestPair = JarTools.getManifest(FrameworkFactory.class);
                if (null == jarManifestPair) {
                   throw new IllegalStateException("Could not find a jar file for the FrameworkFactory");
                }

                Manifest manifest = jarManifestPair.getResult();

                String symbolicName = OSGiManifestTools.getSymbolicName(manifest);
                Version version = OSGiManifestTools.getVersion(manifest);

                // For example, a name starting org.apache.felix. with major version 5 gives
                // APACHE_FELIX and OSGi_R6, major 3 gives OSGi_R4, and any other major fails.
                if( symbolicName.startsWith("org.apache.felix.") ) {
                    frameworkProduct = OSGiFrameworkProduct.APACHE_FELIX;

                    if( version.getMajor() == 5 ) {
                        frameworkVersion = OSGiFrameworkVersion.OSGi_R6;
                    }
                    else if( version.getMajor() == 3 ) {
                        frameworkVersion = OSGiFrameworkVersion.OSGi_R4;

                    }
                    else {
                        throw new IllegalStateException("could not determine OSGi Level for: " + symbolicName + " "  +version);
                    }
                }
                else if( symbolicName.startsWith("org.eclipse.osgi") ) {
                    frameworkProduct = OSGiFrameworkProduct.ECLIPSE_EQUINOX;
                    if (version.getMajor() == 3) {
                        frameworkVersion = OSGiFrameworkVersion.OSGi_R6;

                    } else {
                        throw new IllegalStateException("could not determine OSGi Level for: " + symbolicName + " "  + version);
                    }


                }
                else {
                    throw new IllegalStateException("could not determine OSGi Level for: " + symbolicName + " "  + version);
                }
            }
            finally {
                // The jar pair is closed whether detection succeeds or throws.
                if (null != jarManifestPair) {
                    jarManifestPair.close();
                }
            }
        }
        catch (Exception ex) {
            // Every failure is wrapped, including the IllegalStateExceptions above, so the
            // original stays in the cause chain.
            throw new IllegalStateException( ex );
        }


    }



    private static String getFrameworkFactoryClassName() throws IOException {
        String frameworkFactoryClassName;
        // Reads the service file that names the FrameworkFactory implementation. Its "#" comments
        // are dropped and its contents trimmed to drop newlines and whitespace.
        InputStream in = FrameworkFactory.class.getResourceAsStream("/META-INF/services/org.osgi.framework.launch.FrameworkFactory");
        try {
            // For example, "# note\norg.example.Factory\n" becomes "org.example.Factory", because
            // "." does not match a newline, so each "#" comment is cut only to its line end. Bytes
            // are decoded with the platform default charset.
            frameworkFactoryClassName = new String(toByteArray(in)).replaceAll("#.*", "").trim();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return frameworkFactoryClassName;
    }

    private static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int c;

        // read returns -1 at end of stream, and a read of zero bytes simply loops again.
        while((c = is.read(buf)) >= 0) {
            os.write(buf, 0, c);
        }

        return os.toByteArray();
    }

    private static FrameworkFactory getFrameworkFactory() throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Class.forName resolves the name through this class's loader, and asSubclass throws
        // ClassCastException if the named class is not a FrameworkFactory.
        Class<? extends FrameworkFactory> frameworkFactoryClass = Class.forName(getFrameworkFactoryClassName()).asSubclass(FrameworkFactory.class);
        return frameworkFactoryClass.getDeclaredConstructor().newInstance();
    }


    // User options are written over the product defaults, so a key present in both takes the
    // user's value. The merged map goes to newFramework, which creates the framework without
    // initialising or starting it.
    public static Framework makeFramework(Map<String, String> userFrameworkOptions) throws Exception {

        Map<String,String> frameworkOptions = null;

        if( frameworkProduct == OSGiFrameworkProduct.APACHE_FELIX) {
            switch (frameworkVersion) {
                case OSGi_R6: {
                    frameworkOptions = FelixOSGiR6Tools.getFrameworkImplementationSpecificConfigProperties();
                    break;
                }
                case OSGi_R4: {
                    frameworkOptions = FelixOSGiR4Tools.getFrameworkImplementationSpecificConfigProperties();
                    break;
                }
                default:
                    break;
            }
        }
        else if( frameworkProduct == OSGiFrameworkProduct.ECLIPSE_EQUINOX) {
            switch (frameworkVersion) {
                case OSGi_R6: {
                    frameworkOptions = EclipseOSGiR6Tools.getFrameworkImplementationSpecificConfigProperties();
                    break;
                }
                case OSGi_R4: {
                    // The static block never pairs Equinox with R4, yet this combination is still
                    // rejected explicitly here.
                    throw new IllegalStateException("OSGi R4 tools not available for eclipse equinox.");
                }
                default:
                    break;
            }

        }

        try {
            for( Map.Entry<String,String> entry : userFrameworkOptions.entrySet() ) {
                frameworkOptions.put( entry.getKey(), entry.getValue() );
            }

            FrameworkFactory factory = getFrameworkFactory();
            return factory.newFramework(frameworkOptions);
        }
        catch( Exception ex ) {
            throw ex;
        }
    }
}
