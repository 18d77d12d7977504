package com.apple.transporter.launcher;

import com.apple.transporter.launcher.api.Bootstrappable;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * The {@link Launcher} class loads the configured OSGi bootstrapper class through the context class loader,
 * instantiates it and runs it.
 */
public class Launcher {
	/**
	 * The per-launch properties win over the system property, which in turn wins over the built-in
	 * Felix bootstrapper default.
	 */
	private String osgiBootstrapperClassName(Properties props) {
		String s = props.getProperty(Bootstrappable.BOOTSTRAPPER_CLASS_NAME_KEY);
		if (null != s) {
			return s;
		}
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperClassName",
				"com.apple.transporter.osgi.FelixOSGiBootstrapper");
	}

	/**
	 * Same precedence as the class name: the properties first, then the system property, then
	 * "bootstrap".
	 */
	private String osgiBootstrapperMethodName(Properties props) {
		String s = props.getProperty(Bootstrappable.BOOTSTRAPPER_METHOD_NAME_KEY);
		if (null != s) {
			return s;
		}
		return System.getProperty("com.apple.transporter.FrameworkLoader.osgiBootstrapperMethodName", "bootstrap");
	}

	/**
	 * Synchronously launch the OSGi Bootstrapper defined by {@code bootstrapperProperties} and {@link #osgiBootstrapperClassName(Properties)}.
	 * 
	 * @param argv the command line arguments
	 * 
	 * @param bootstrapperProperties the bootstrapper properties
	 * 
	 * @return the exit status returned by the bootstrapper, or 0 if it returned none
	 * @throws Exception
	 */
	public int launchBootstrapper(String[] argv, Properties bootstrapperProperties)
			throws Exception {
		int exitStatus = 0;
		// The context class loader is used so a loader installed by the caller, such as a
		// LauncherClassLoader, can supply the bootstrapper class.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Class<?> osgiBootstrapperClass = cl.loadClass(osgiBootstrapperClassName(bootstrapperProperties));

		// The bootstrapper class needs a public no-argument constructor or this throws.
		Object instance = osgiBootstrapperClass.getDeclaredConstructor().newInstance();
		if (instance instanceof Bootstrappable) {
			Bootstrappable bootstrappable = (Bootstrappable) instance;
			exitStatus = bootstrappable.bootstrap(argv, bootstrapperProperties);
		} else {
			// Classes that don't implement Bootstrappable are matched by method name, first as a
			// (String[], Properties) method.
			try {
				Method method = osgiBootstrapperClass.getMethod(osgiBootstrapperMethodName(bootstrapperProperties),
						String[].class, Properties.class);
				Object returnValue = method.invoke(instance, argv, bootstrapperProperties);
				// A void or non-Integer result leaves the exit status at 0.
				if (returnValue instanceof Integer) {
					exitStatus = (Integer) returnValue;
				}
			} catch (@SuppressWarnings("unused") NoSuchMethodException nsmx) {
				// Fallback for a method taking only String[]; properties are passed through an
				// optional setProperties before that method runs.
				try {
					Method setProperties = osgiBootstrapperClass.getMethod("setProperties", Properties.class);
					setProperties.invoke(instance, bootstrapperProperties);
				} catch (@SuppressWarnings("unused") NoSuchMethodException e) {
					// this is okay, drop this on the floor because it just means there's nothing
					// interested in the bootstrapper properties
				}

				Method method = osgiBootstrapperClass.getMethod(osgiBootstrapperMethodName(bootstrapperProperties),
						String[].class);
				// argv is wrapped so varargs invoke passes it as one argument rather than
				// spreading its elements.
				Object returnValue = method.invoke(instance, new Object[] { argv });
				if (returnValue instanceof Integer) {
					exitStatus = (Integer) returnValue;
				}
			}
		}

		return exitStatus;
	}
}
