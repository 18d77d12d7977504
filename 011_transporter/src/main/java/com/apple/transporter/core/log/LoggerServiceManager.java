/*
 * An OSGi singleton component that applies its configuration map to the static Logger, together
 * with the injected operating-system detector, on activation and on every configuration change,
 * and closes Logger's print stream on deactivation.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.api.OperatingSystemDetector;

import java.util.Map;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
	    scope = ServiceScope.SINGLETON,
	    name = "com.apple.transporter.log.manager"
    )
public class LoggerServiceManager {
	
	private OperatingSystemDetector osDetector;

	@Reference
	protected void setOperatingSystemDetector(OperatingSystemDetector osDetector) {
		this.osDetector = osDetector;
	}

	@Activate
	protected void activate(final Map<String, ?> config) throws ConfigurationException {
		configure(config);
	}

	@Modified
	protected void modified(final Map<String, ?> config) throws ConfigurationException {
		configure(config);
	}

	@Deactivate
	protected void deactivate() {
		// Closes Logger's print stream when the component stops.
		Logger.closeLogPrintStream();
	}

	/**
	 * Returns false for a null map without calling Logger; both callers ignore the result.
	 */
	private boolean configure(final Map<String, ?> config) {
		if (null == config) {
			return false;
		}
		
		if(Logger.configureLogging(config, osDetector)) {
			// This is logged only after configureLogging reports success.
			Logger.info("Logging configured successfully.");
			return true;
		}
		else {
			return false;
		}
	}
	
}
