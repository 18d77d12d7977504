package com.apple.transporter.core.transport;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.SysProps;

import java.util.Arrays;
import java.util.Optional;

/**
 * OVERVIEW: Transport types supported by Transporter client for content delivery
 * <p>
 * It also holds a list of capabilities for such a transport.
 */
public enum TransportType {
    /**
     * The flags are throttle, chainable and public. DAV uses the obsolete-only constructor, so it
     * has every capability off and no ports. Only HTTP names a TCP port, "443".
     */
    Aspera(true, true, true), Talveno(true, true, true), TalvenoTCP(true, true, false), @Deprecated DirectSANMove(
            false, false, false), @Deprecated DAV(true), HTTP(false, true, true, "443", null);
    /**
     * The Throttle Capability flag is a value indicating whether or not the underlying transport offers
     * client-side bandwidth throttling in some form.
     */
    private final boolean throttleCapable;

    /**
     * The Fault Tolerant Chain capability indicates that this transport is considered a component of the FTC chain of
     * transports which will be utilized in the event that there is an infrastructure issue with a platform hosting the
     * transport assets.
     */
    private final boolean chainable;

    /**
     * If the transport is publicly documented and/or available, this flag should be set.
     */
    private final boolean isPublic;

    /**
     * Set only by the single-argument constructor. An obsolete type never offers diagnostics.
     */
    private final boolean isObsolete;

    /**
     * TCP ports used by this transport type.
     */
    public final Optional<String> tcpPorts;

    /**
     * UDP ports used by this transport type.
     */
    public final Optional<String> udpPorts;

    /**
     * Literal for an automatic transport choice. Nothing in this enum reads it.
     */
    public static final String autoArgValue = "Auto";

    public boolean isThrottleCapable() {
        return this.throttleCapable;
    }

    public boolean isChainable() {
        return this.chainable;
    }

    public boolean isAspera() {
        return Aspera == this;
    }

    public boolean isTalvenoFamily() {
        return this.isTalveno() || this.isTalvenoTCP();
    }

    public boolean isTalveno() {
        return Talveno == this;
    }

    public boolean isTalvenoTCP() {
        return TalvenoTCP == this;
    }

    public boolean isDirectSANMove() {
        return DirectSANMove == this;
    }

    public boolean isDAV() {
        return DAV == this;
    }

    public boolean isHTTP() {
        return HTTP == this;
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    /**
     * Diagnostics are refused for obsolete types and for DirectSANMove. Every other type allows
     * them.
     */
    public boolean canPerformDiagnostic() {
        if (this.isObsolete) {
            return false;
        }
        return (!this.isDirectSANMove());
    }

    /**
     * Needs the registry to be set on TransportProperties first. The result is empty when no
     * supplier is registered for this type.
     */
    public Optional<TransportInterface> createTransport() {
        return TransportProperties.transportSupplierRegistry().getTransportByType(this);
    }

    public boolean isObsolete() {
        return this.isObsolete;
    }

    /**
     * Reads the system property "transport.<Name>.replacedBy", for example
     * "transport.DAV.replacedBy".
     */
    public Optional<TransportType> replacedBy() {
        TransportType ret = null;
        try {
            final String key = "transport." + this.name() + ".replacedBy";

            // The value is matched without regard to case. An unknown name throws inside the try,
            // so it is logged and an empty result comes back.
            ret = SysProps.getString(key).map((String v) -> TransportType.caseInsensitiveValueOf(v)).orElse(null);
        } catch (Exception ex) {
            // A missing or unresolvable replacement simply yields an empty result.
            Logger.error("Could not resolve transport type replacement.", ex);
        }
        return Optional.ofNullable(ret);
    }

    TransportType(final boolean canThrottle, final boolean chainable, final boolean isPublic, String tcpPorts,
                  String udpPorts) {
        this.throttleCapable = canThrottle;
        this.chainable = chainable;
        this.isPublic = isPublic;
        this.isObsolete = false;
        this.tcpPorts = Optional.ofNullable(tcpPorts);
        this.udpPorts = Optional.ofNullable(udpPorts);
    }

    TransportType(final boolean canThrottle, final boolean chainable, final boolean isPublic) {
        this(canThrottle, chainable, isPublic, null, null);
    }

    /**
     * Only DAV is built through this constructor.
     */
    TransportType(final boolean isObsolete) {
        this.throttleCapable = false;
        this.chainable = false;
        this.isPublic = false;
        this.isObsolete = isObsolete;
        this.tcpPorts = Optional.empty();
        this.udpPorts = Optional.empty();
    }

    /**
     * Throws IllegalArgumentException when no constant matches, including when value is null. It
     * never returns null.
     */
    public static TransportType caseInsensitiveValueOf(String value) {
        return Arrays.stream(TransportType.values()).filter((TransportType t) -> t.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("TransportType not found for: " + value));
    }
}
