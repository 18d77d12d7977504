package com.apple.transporter.launcher;

import com.apple.transporter.launcher.api.Bootstrappable;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Loads the configured bootstrapper class and calls its bootstrap method.
 *
 */
public class Launcher {

	// property getter methods (check the given properties first, then System
	// properties, and default to literal names)

	private String osgiBootstrapperClassName( final Properties props  ) {
		// A value in the given properties always wins; the system property and then the Felix
		// class name are used only when the key is absent.
		final String s = props.getProperty( "bootstrapper.className" );
		if ( null != s )
			return s;

		return System.getProperty(
				"com.apple.transporter.FrameworkLoader.osgiBootstrapperClassName",
				"com.apple.transporter.osgi.FelixOSGiBootstrapper" );
	}

	/**
	 * Same lookup order as the class name, defaulting to a method named "bootstrap".
	 */
	private String osgiBootstrapperMethodName( final Properties props ) {
		final String s = props.getProperty( "bootstrapper.methodName" );
		if ( null != s )
			return s;

		return System.getProperty(
				"com.apple.transporter.FrameworkLoader.osgiBootstrapperMethodName",
				"bootstrap" );
	}

	/**
	 * call the bootstrap method on the object pointed to by the
	 * <tt>bootstrapper.className</tt> property
	 *
	 * @param argv
	 *          the arguments to pass to bootstrap method
	 * @param bootstrapperProperties
	 *          the bootstrapper properties
	 * @return the return code from the bootstrap
	 * @throws Exception
	 *           if the bootstrapper cannot be loaded, instantiated or invoked
	 */
	public int launchBootstrapper(
			final String[] argv,
			final Properties bootstrapperProperties )
					throws Exception {

		int exitStatus = 0;

		// The context class loader is used, so the bootstrapper must be visible to it rather than
		// to this class's loader.
		final ClassLoader cl = Thread.currentThread().getContextClassLoader();

		final Class<?> bootstrapperClass =
				cl.loadClass( osgiBootstrapperClassName( bootstrapperProperties ) );

		// instantiate outside the try for context
		final Object bootstrapper = bootstrapperClass.newInstance();

		// use the Bootstrappable interface if implemented, otherwise use reflection
		if ( bootstrapper instanceof Bootstrappable ) {
			// Implementers of Bootstrappable are called directly and the configured method name is
			// ignored.
			final Bootstrappable bootstrappable = (Bootstrappable) bootstrapper;
			exitStatus = bootstrappable.bootstrap( argv, bootstrapperProperties );
		}
		else {

			// see if we have a method that takes the bootstrapper properties
			try {
				// First choice is a method taking both the arguments and the properties.
				final Method method =
						bootstrapperClass.getMethod(
								osgiBootstrapperMethodName( bootstrapperProperties ),
								new Class[] { String[].class, Properties.class } );

				final Object returnValue =
						method.invoke( bootstrapper,
								new Object[] { argv, bootstrapperProperties } );
				if ( returnValue instanceof Integer ) {
					// A non-Integer return, including void, leaves the exit status at 0.
					exitStatus = (int) ( (Integer) returnValue );
				}
			}
			catch ( NoSuchMethodException nsmx ) {

				// see if we have a setter for properties, invoke it if found
				try {
					// Without the two-argument method, properties are handed over through an
					// optional setProperties before the one-argument call.
					final Method setProperties =
							bootstrapperClass.getMethod( "setProperties",
									new Class[] { Properties.class } );

					setProperties.invoke( bootstrapper, bootstrapperProperties );
				}
				catch ( NoSuchMethodException ignored ) {

				} // ignored

				// If this method is missing too, NoSuchMethodException propagates to the caller.
				final Method method =
						bootstrapperClass.getMethod(
								osgiBootstrapperMethodName( bootstrapperProperties ),
								new Class[] { String[].class } );

				final Object returnValue = method.invoke( bootstrapper,
						new Object[] { argv } );
				if ( returnValue instanceof Integer ) {
					exitStatus = (int) ( (Integer) returnValue );
				}
			}
		}

		return exitStatus;
	}
}
