package com.apple.transporter.starter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.apache.felix.bundlerepository.Resource;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

class MiscUtilsTest {

	private static Resource resource(String symbolicName, String version) {
		return (Resource) Proxy.newProxyInstance(Resource.class.getClassLoader(), new Class<?>[] { Resource.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getSymbolicName" -> symbolicName;
					case "getVersion" -> Version.parseVersion(version);
					case "toString" -> symbolicName + " " + version;
					default -> throw new UnsupportedOperationException(method.getName());
				});
	}

	/** The starter deploys the first resource of each symbolic name: the newest version. */
	@Test
	void resourcesSortByNameThenNewestVersionFirst() {
		Resource[] resources = { resource("b", "1.0.0"), resource("a", "1.9.0"), resource("a", "1.10.0") };

		Arrays.sort(resources, MiscUtils.resourceComparator(true));

		assertEquals("[a 1.10.0, a 1.9.0, b 1.0.0]", Arrays.toString(resources));
	}
}
