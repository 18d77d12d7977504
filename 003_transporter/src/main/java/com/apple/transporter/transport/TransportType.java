/*
 * Enumerates four transport kinds. Each constant acts as a factory for its own TransportInterface
 * implementation and carries two flags: throttle capability and chainability. DirectSANMove is the
 * only kind that can perform no diagnostic and the only one that is neither throttle-capable nor
 * chainable. DAV is chainable but not throttle-capable.
 */
package com.apple.transporter.transport;

import com.apple.transporter.operation.option.UsernameOption;

public enum TransportType {

	Aspera(true, true) {
		@Override
		public TransportInterface createTransport() {
			return new AsperaTransport();
		}
	},
	
	Talveno(true, true) {
		@Override
		public TransportInterface createTransport() {
			final TalvenoTransport response = new TalvenoTransport(); 
			// Talveno gets a single-space password and DirectSANMove an empty one, so neither
			// relies on the -p option. Only DAV reads the -p option and the username option.
			response.setPassword(" ");
			return response;
		}
	},

	DirectSANMove(false, false) {
		@Override
		public TransportInterface createTransport() {
			final DirectSANMoveTransport response = new DirectSANMoveTransport();
			response.setPassword("");
			return response;
		}
	},

	DAV(false, true) {
		@Override
		public TransportInterface createTransport() {
			final WebDAVTransport response = new WebDAVTransport();
			response.setUsername(UsernameOption.username());
			// The password is read from system property "p" when the transport is created, so it
			// is null if unset and only later transports see a change.
			response.setPassword(System.getProperty("p"));
			return response;
		}
	};
	
	public boolean isThrottleCapable() {
		return this.throttleCapable;
	}
	
	public boolean isChainable() {
		return this.chainable;
	}
	
	public boolean isAspera() {
		return (Aspera == this);
	}
	
	public boolean isTalveno() {
		return (Talveno == this);
	}
	
	public boolean isDirectSANMove() {
		return (DirectSANMove == this);
	}

	public boolean isDAV() {
		return (DAV == this);
	}

	public boolean canPerformDiagnostic() {
		return !isDirectSANMove();
	}
	
	public abstract /*creational*/ TransportInterface createTransport();

	/**
	 * The arguments are throttle capability first and chainability second, matching the flag pair
	 * on each constant above.
	 */
	TransportType(boolean canThrottle, boolean chainable) {
		this.throttleCapable = canThrottle;
		this.chainable = chainable;
	}

	private final boolean throttleCapable;
	private final boolean chainable;

	public static final String autoArgValue = "Auto";
}
