package com.apple.transporter.core.util;

import com.apple.transporter.core.api.OperatingSystemDetector;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * An OSGi Service abstraction that encapsulates everything we would want to know about the operating system that transporter is running on.
 */
@Component(scope = ServiceScope.SINGLETON, immediate = true)
public class OperatingSystemUtil implements OperatingSystemDetector {
    /**
     * A system property that specifies the macOS Architecture Machine Code String
     */
    public static final String MACOS_ARCH_PROPERTY_KEY = "macos.arch";

    /** A system property indicating whether we are running in an Apple Silicon machine with Rosetta support */
    public static final String ROSETTA_AVAILABLE_PROPERTY_KEY = "macos.rosetta.available";

    /** FOR OSGi TEST SUPPORT ONLY: a singleton reference for use in static contexts. */
    private static Object lock = new Object();
    /**
     * Set by the first instance constructed and never cleared, so the static isOS* methods
     * delegate to that instance from then on.
     */
    private static OperatingSystemUtil SHARED_INSTANCE;


    /**
     * constructor called by OSGi service infrastructure. Static setting values are for test environments where this service is not instantiated.
     */
    public OperatingSystemUtil() {
        super();
        // per above, this class is intended to be used as a service.  However, in the TransportTestBase class tests for static methods are performed.
        // to mitigate this during testing I've added a Static Instance.
        // conserving resources requires that there be a single instance. But there is no OSGi mechanism other than to create a new class instance in the test environment which is NOT the single service instance.
        // so we are going to cheat and use the static constructor for a new instance IFF it has not already been set.
        synchronized (lock) {
            // Only the first instance wins; later instances, such as extra ones made in tests,
            // leave the shared reference unchanged.
            if(null == SHARED_INSTANCE) {
                SHARED_INSTANCE = this;
            }
        }
    }

    /**
     * This method is called by the OSGi activation sequence with our properties AFTER construction.
     * @param bundleContext normally injected into the constructor, this allows us to assign the server variables for external consumption.
     */
    @Activate
    protected void activate(BundleContext bundleContext){
        // Until activate runs these fields are null, and isOs then uses only the Java os.name.
        osName = bundleContext.getProperty("org.osgi.framework.os.name");
        osVersion = bundleContext.getProperty("org.osgi.framework.os.version");
        processor = bundleContext.getProperty("org.osgi.framework.processor");
    }


    //region OperatingSystemDetector interface implementation

    /** @return the name of the operating system, see {@link org.osgi.framework.Constants#FRAMEWORK_OS_NAME} */
    @SuppressWarnings("unused")
    @Override
    public String getOsName() {
        return this.osName;
    }

    /** @return the version string of the operating system, see {@link org.osgi.framework.Constants#FRAMEWORK_OS_VERSION} */
    @SuppressWarnings("unused")
    @Override
    public String getOsVersion() {
        return this.osVersion;
    }

    /** @return the processor tag, see {@link org.osgi.framework.Constants#FRAMEWORK_PROCESSOR} */
    @SuppressWarnings("unused")
    @Override
    public String getProcessor() {
        return this.processor;
    }

    /** @return true if the OSGi framework determined this is a Linux OS */
    @SuppressWarnings("unused")
    @Override
    public boolean isLinux() { return isOs(
            osName,
            linuxNames.stream(),
            nameOfOS -> (nameOfOS.indexOf("linux") > -1));}

    /** @return true if the OSGi framework determined this is an Apple Mac OS X OS */
    @SuppressWarnings("unused")
    @Override
    public boolean isMacOS() {
        // Matches if either the OSGi name or the Java os.name contains "os x" in lower case, or
        // either equals a listed name ignoring case.
        return isOs(osName, macOsNames.stream(),
                nameOfOS -> (nameOfOS.indexOf("os x") > -1));
    }

    /** @return true if the OSGi framework determined this is a Microsoft Windows OS */
    @SuppressWarnings("unused")
    @Override
    public boolean isWindows() {return isOs(
            osName,
            windowsNames.stream(),
            nameOfOS -> (nameOfOS.indexOf("windows") > -1));}

    @Override
    public String toString() {
        return String.format(
                "<%s> OSGi OS name: %s arch: %s version: %s | Java OS name: %s",
                this.getClass().getSimpleName(),
                this.osName, this.processor, this.osVersion,
                JAVA_OS_NAME);
    }

    //endregion

    //region static methods: for when you don't know if this is running in an OSGi environment

    /**
     * @return the OS Identifier String
     */
    public static String getOSIdentifier() {
        // Starts from the identifier built once at class load, then appends only the details that
        // differ from os.arch.
        StringBuilder sb = new StringBuilder(OS_IDENTIFIER);
        final String osArch = System.getProperty("os.arch");
        // The macos.arch property wins when set; appending happens only when it differs from
        // os.arch ignoring case, e.g. os.arch "x86_64" with macos.arch "arm64" appends ";
        // arch=arm64".
        final String macosArch = SysProps.getString(MACOS_ARCH_PROPERTY_KEY).orElse(osArch);
        if(!osArch.equalsIgnoreCase(macosArch)) {
            sb.append("; arch=").append(macosArch);
        }

        if(hasRosetta()) {
            sb.append("; rosetta=true");
        }

        return sb.toString();
    }

    /** @return true if Transporter believes it is running on a Linux machine */
    public static boolean isOSLinux() {
        // Before any instance exists, detection falls back to the Java os.name captured at
        // startup.
        if(null == SHARED_INSTANCE) {
            return isOs(
                    JAVA_OS_NAME,
                    linuxNames.stream(),
                    nameOfOS -> (nameOfOS.indexOf("linux") > -1));
        }
        else {
            return SHARED_INSTANCE.isLinux();
        }
    }
    /** @return true if Transporter believes it is running on a Mac OS X machine */
    public static boolean isOSMac() {
        if(null == SHARED_INSTANCE) {
            return isOs(
                    JAVA_OS_NAME,
                    macOsNames.stream(),
                    nameOfOS -> (nameOfOS.indexOf("os x") > -1));
        } else {
            return SHARED_INSTANCE.isMacOS();
        }
    }

    /** @return true if Transporter believes this is a Microsoft Windows device */
    public static boolean isOSWindows() {
        if(null == SHARED_INSTANCE) {
            return isOs(
                    JAVA_OS_NAME,
                    windowsNames.stream(),
                    nameOfOS -> (nameOfOS.indexOf("windows") > -1));
        } else {
            return SHARED_INSTANCE.isWindows();
        }
    }

    /** @return true if this Mac host contains Rosetta support */
    public static boolean hasRosetta() {
        // True only when the system property is set to "true" ignoring case; unset or any other
        // value gives false.
        return Boolean.getBoolean(ROSETTA_AVAILABLE_PROPERTY_KEY);
    }
    //endregion

    //region private static

    /** the value of os.name property when we're starting up */
    private static final String JAVA_OS_NAME = System.getProperty("os.name");
    /**
     * Built once at class load, e.g. "Mac OS X 14.1 (aarch64); jvm=...; jre=...", so later changes
     * to these properties are not reflected.
     */
    private static final String OS_IDENTIFIER;
    static {
        StringBuilder builder = new StringBuilder();
        final String os = System.getProperty("os.name");
        final String osVersion = System.getProperty("os.version");
        final String osArch = System.getProperty("os.arch");
        final String jvmVersion = System.getProperty("java.vm.version");
        final String jreVersion = System.getProperty("java.runtime.version");
        builder.append(os).append(" ");
        builder.append(osVersion).append(" (");
        builder.append(osArch).append(")");
        builder.append("; jvm=").append(jvmVersion);
        builder.append("; jre=").append(jreVersion);

        OS_IDENTIFIER = builder.toString();
    }

    /** a simple and static implementation of the operating system detection algorithm! */
    private static boolean isOs(
            @Nullable String osgiOsName,
            @Nonnull final Stream<String> osNames,
            @Nullable final Predicate<String> predicate) {
        // Both names are lower-cased so the predicate and list comparisons ignore case; a null
        // osgiOsName falls back to the Java name.
        final String jos = JAVA_OS_NAME.toLowerCase();
        String os = (null == osgiOsName) ? jos : osgiOsName.toLowerCase();

        // The substring predicate is tried first, against both the OSGi and the Java name; the
        // exact-name list is only a fallback.
        if ((null != predicate) && (predicate.test(os) || predicate.test(jos) )) {
            return true;
        }

        // List entries are lower-cased too, so "Linux" and "linux" are the same match.
        final Optional<String> nameMatch = osNames
                .map(n -> n.toLowerCase())
                .filter(n -> (n.equals(os) || n.equals(jos)))
                .findFirst();

        return nameMatch.isPresent();
    }
    //endregion

    //region private

    /** the value of the OSGi org.osgi.framework.os.name property */
    private String osName;

    /** the value of the OSGi org.osgi.framework.os.version property */
    private String osVersion;

    /** the value of the OSGi org.osgi.framework.processor property */
    private String processor;

    /** an array of potential values indicating {@link #isLinux()} returns true */
    private static final List<String> linuxNames = Arrays.asList("Linux", "linux");

    /** an array of potential values indicating {@link #isMacOS()} returns true */
    private static final List<String> macOsNames = Arrays.asList("MacOS", "MacOSX", "Mac OS" ,"Mac OS X", "darwin", "os x");

    /** an array of potential values indicating {@link #isWindows()} returns true */
    private static final List<String> windowsNames = Arrays.asList("Win32", "Windows95", "Windows98", "WindowsNT", "WindowsCE", "Windows2000", "WindowsXP", "Windows2003", "WindowsVista","Windows7", "Windows8", "Windows10", "WindowsServer2008", "WindowsServer2008R2", "WindowsServer2012", "WindowsServer2012R2", "WindowsServer2015", "WindowsServer2015R2", "WindowsServer2016", "windows");

    /** the darwin identifier for MacOS */
    private static final String DARWIN_OS = "darwin";
    //endregion
}
