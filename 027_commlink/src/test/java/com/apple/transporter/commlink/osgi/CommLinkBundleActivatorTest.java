package com.apple.transporter.commlink.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.transporter.commlink.api.TransporterConnectionService;

import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class CommLinkBundleActivatorTest {
	private final Map<Object, Dictionary<?, ?>> registered = new HashMap<>();

	private final BundleContext context = proxy(BundleContext.class, (method, args) -> {
		if (method.equals("registerService")) {
			registered.put(args[0], (Dictionary<?, ?>) args[2]);
			return proxy(ServiceRegistration.class, (m, a) -> null);
		}
		return null;
	});

	/** A configuration with a port but no pool size starts the service with a pool of one thread. */
	@Test
	void aPortWithoutAPoolSizeStartsTheServiceWithOneThread() throws Exception {
		CommLinkBundleActivator activator = new CommLinkBundleActivator();
		activator.start(context);
		Hashtable<String, Object> configuration = new Hashtable<>();
		configuration.put("port", 0);

		activator.updated(configuration);

		assertEquals(1, registered.get(TransporterConnectionService.class).get("poolSize"));
	}

	interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(p, m, args) -> answer.answer(m.getName(), args));
	}
}
