package com.apple.transporter.launcher;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The {@code LauncherClassLoader} class provides a URLClassLoader whose {@code addURL(URL)} method is public,
 * so that URLs can be added to it after creation.
 */
public class LauncherClassLoader extends URLClassLoader {
	/**
	 * Create an instance of {@code LauncherClassLoader} using the provided {@code url},
	 * {@code parent} pairing.
	 * 
	 * @param url the URLs making up the class path
	 * @param parent the ClassLoader that is the {@code LauncherClassLoader}'s parent
	 */
	public LauncherClassLoader(URL[] url, ClassLoader parent) {
		super(url, parent);
	}
	
	/**
	 * Override the superclass {@code URLClassLoader#addURL(URL)} so that we can call it through reflection 
	 */
	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
	
	/**
	 * Returns true only when the loader is a LauncherClassLoader and the URL was added; failures
	 * are printed and reported as false.
	 */
	public static boolean tryAddingURLToClassLoader(URL url, ClassLoader classLoader) {
		// Compares class names rather than using instanceof, so a LauncherClassLoader loaded by a
		// different class loader still matches.
		if (classLoader.getClass().getName().equals(LauncherClassLoader.class.getName())) {
			try {
				Method method = classLoader.getClass().getMethod("addURL", URL.class);
				method.invoke(classLoader, url);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}
}
