/*
 * Gathers logged error, warning and info messages into per-level lists, either keyed by package
 * path or kept in flat lists for modes that do not work on packages. A single lazily created
 * instance registers itself with the default notification center for the three log notification
 * names. In package mode it also listens for the notification that a package is about to be
 * processed, which sets the package key used for later messages. Repeated message texts within a
 * list are dropped. Callers read the messages back through the query methods and can record a
 * mapping between two package names.
 */
package com.apple.transporter;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

// Collects logged error, warning and info messages, per package or outside of packages
public class ErrorMessageCollector {

	/**
	 * Holds the single instance, which sharedInstance() creates on its first call and never
	 * replaces afterwards.
	 */
	private static ErrorMessageCollector sharedInstance = null;
	public static ErrorMessageCollector sharedInstance() {
		if (ErrorMessageCollector.sharedInstance == null) {
			ErrorMessageCollector.sharedInstance = new ErrorMessageCollector();
		}
		return ErrorMessageCollector.sharedInstance;
	}
	
	/**
	 * Set once the observers are added, so later calls return early instead of registering them
	 * again.
	 */
	private boolean _registeredForNonPackageNotifications = false;
	public void setupToCollectErrorMessagesForNonPackageBasedModes() {
		if (_registeredForNonPackageNotifications) {
			// Already setup
			return;
		}
		
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		// Each of the three log notification names is routed to addErrorMessage on the shared
		// instance, which picks a list from the logLevel entry of the notification's user info.
		defaultCenter.addObserver(sharedInstance(), "addErrorMessage", "ErrorMessageLogged", (Object)null);
		defaultCenter.addObserver(sharedInstance(), "addErrorMessage", "WarnMessageLogged",  (Object)null);
		defaultCenter.addObserver(sharedInstance(), "addErrorMessage", "InfoMessageLogged",  (Object)null);
		_registeredForNonPackageNotifications = true;
	}
	
	private boolean _registeredForPackageNotifications = false;
	public void setupToCollectErrorMessagesForPackages() {
		if (_registeredForPackageNotifications) {
			// Already setup
			return;
		}
		
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.addObserver(sharedInstance(), "addErrorMessageToPackageSummary", "ErrorMessageLogged", (Object) null);
		defaultCenter.addObserver(sharedInstance(), "addErrorMessageToPackageSummary", "WarnMessageLogged", (Object) null);
		defaultCenter.addObserver(sharedInstance(), "addErrorMessageToPackageSummary", "InfoMessageLogged", (Object) null);
		// Without this observer currentPackageName stays null and addErrorMessageToPackageSummary
		// ignores every message, so package messages are only recorded after a package start
		// notification.
		defaultCenter.addObserver(sharedInstance(), "processingNewPackage", "PackageProcessingWillStart", (Object) null);
		_registeredForPackageNotifications = true;
	}
	
	/**
	 * Private, so instances come only from sharedInstance(). All maps and lists are created here
	 * and never reassigned, so the null checks on them in the queries and handlers do not trigger.
	 */
	private ErrorMessageCollector()
	{
		packageErrorInfo = new HashMap<String, List<String>>();
		packageWarnInfo = new HashMap<String, List<String>>();
		packageInfoMessages = new HashMap<String, List<String>>();
		packageRemappings = new HashMap<String, String>();
		
		nonPackageErrorInfo = new ArrayList<String>();
		nonPackageWarnInfo = new ArrayList<String>();
		nonPackageInfoMessages = new ArrayList<String>();
	}

	private Map<String,List<String>> packageErrorInfo;
	private Map<String,List<String>> packageWarnInfo;
	private Map<String,List<String>> packageInfoMessages;
	/**
	 * Maps a target package name back to the original name it was remapped from.
	 */
	private Map<String,String> packageRemappings;
	private List<String> nonPackageErrorInfo;
	private List<String> nonPackageWarnInfo;
	private List<String> nonPackageInfoMessages;

	/**
	 * Path of the package whose messages are being collected, as set by processingNewPackage; null
	 * before the first package or when the start notification carried no file.
	 */
	private String currentPackageName;
	
	public void remapPackage(String originalPackage, String tgtPackage)
	{
		// Keyed by the target: remapPackage("a", "b") then getRemappedPackageName("b") gives
		// Optional of "a", while getRemappedPackageName("a") is empty. A later call with the same
		// target overwrites the earlier original.
		packageRemappings.put(tgtPackage,originalPackage);
	}
	public Optional<String> getRemappedPackageName(String pkgName)
	{
		return Optional.ofNullable(packageRemappings.get(pkgName));
	}
	
	/**
	 * Returns the live list for that package path, or null for a null or empty name or for a
	 * package that logged no info messages, so callers must handle null.
	 */
	public List<String> infoMessagesForPackageNamed(String pkgName)
	{
		if (pkgName == null || pkgName.length() == 0)
		{
			return null;
		}
		if (packageInfoMessages == null)
		{
			return null;
		}
		return packageInfoMessages.get(pkgName);
	}
	
	public List<String> warningMessagesForPackageNamed(String pkgName)
	{
		if (pkgName == null || pkgName.length() == 0)
		{
			return null;
		}
		if (packageWarnInfo == null)
		{
			return null;
		}
		return packageWarnInfo.get(pkgName);
	}

	public List<String> errorMessagesForPackageNamed(String pkgName)
	{
		if (pkgName == null || pkgName.length() == 0)
		{
			return null;
		}
		if (packageErrorInfo == null)
		{
			return null;
		}
		return packageErrorInfo.get(pkgName);
	}

	/**
	 * Unlike the per-package queries, the non-package queries never return null and hand out
	 * read-only views that still reflect later additions.
	 */
	public List<String> infoMessagesForNonPackages()
	{
		if (null == nonPackageInfoMessages)
		{
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(nonPackageInfoMessages);
	}

	public List<String> warningMessagesForNonPackages()
	{
		if (null == nonPackageWarnInfo)
		{
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(nonPackageWarnInfo);
	}

	public List<String> errorMessagesForNonPackages()
	{
		if (null == nonPackageErrorInfo)
		{
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(nonPackageErrorInfo);
	}

	// Notification Handlers
	
	public void addErrorMessageToPackageSummary(Notification aNotification)
	{
		// Messages that arrive while no package is current are dropped rather than filed under a
		// default key.
		if (aNotification == null || currentPackageName == null || currentPackageName.length() == 0)
		{
			return;
		}
		if (packageErrorInfo == null)
		{
			return;
		}
		
		Map<String,?> userInfo = aNotification.getUserInfo();
		
		// A notification without a logLevel entry is filed as an error.
		Logger.LogLevel logLevel = Logger.LogLevel.Error;
		
		if (userInfo != null)
		{
			Object obj = userInfo.get("logLevel");
			if (obj != null)
			{
				logLevel = (Logger.LogLevel) obj;
			}
		}
			
		// The message text travels as the notification object; a null object records nothing.
		String errorMessage = (String) aNotification.getObject();
		if (errorMessage == null)
		{
			return;
		}

		// Lists are created per package and level on first use, so a package with no warnings has
		// no entry in packageWarnInfo.
		List<String> errorArray = null;
		if (logLevel == Logger.LogLevel.Error)
		{
			errorArray = packageErrorInfo.get(currentPackageName);
			if (errorArray == null)
			{
				errorArray = new ArrayList<String>();
				packageErrorInfo.put(currentPackageName,errorArray);
			}
		}
		else if (logLevel == Logger.LogLevel.Warn)
		{
			errorArray = packageWarnInfo.get(currentPackageName);
			if (errorArray == null)
			{
				errorArray = new ArrayList<String>();
				packageWarnInfo.put(currentPackageName,errorArray);
			}			
		}
		else if (logLevel == Logger.LogLevel.Info)
		{
			errorArray = packageInfoMessages.get(currentPackageName);
			if (errorArray == null)
			{
				errorArray = new ArrayList<String>();
				packageInfoMessages.put(currentPackageName,errorArray);
			}
		}
		// Each message text is stored at most once per package and level; repeats are skipped.
		if (!errorArray.contains(errorMessage))
		{
			errorArray.add(errorMessage);
		}
	}

	public void processingNewPackage(Notification aNotification)
	{
		if (aNotification == null)
		{
			return;
		}
		// The key is the file's path string as given, so the same package reached by a relative
		// and by an absolute path gets two separate entries.
		java.io.File aPkgFile = (java.io.File) aNotification.getObject();
		if (aPkgFile == null)
		{
			this.currentPackageName = null;
		}
		else
		{
			this.currentPackageName = aPkgFile.getPath();
		}
	}
	
	/**
	 * Same level rules and de-duplication as the package handler, but messages go into the flat
	 * lists whatever package is current.
	 */
	public void addErrorMessage(Notification aNotification)
	{
		if (aNotification == null || this.nonPackageErrorInfo == null)
		{
			return;
		}
		
		Map<String,?> userInfo = aNotification.getUserInfo();
		Logger.LogLevel logLevel = Logger.LogLevel.Error;
		
		if (userInfo != null)
		{
			Object obj = userInfo.get("logLevel");
			if (obj != null)
			{
				logLevel = (Logger.LogLevel) obj;
			}
		}
			
		String errorMessage = (String) aNotification.getObject();
		if (errorMessage == null)
		{
			return;
		}
			
		if (logLevel == Logger.LogLevel.Error)
		{
			if (!this.nonPackageErrorInfo.contains(errorMessage))
			{
				this.nonPackageErrorInfo.add(errorMessage);
			}
		}
		else if (logLevel == Logger.LogLevel.Warn)
		{
			if (!this.nonPackageWarnInfo.contains(errorMessage))
			{
				this.nonPackageWarnInfo.add(errorMessage);
			}
		}
		else if (logLevel == Logger.LogLevel.Info)
		{
			if (!this.nonPackageInfoMessages.contains(errorMessage))
			{
				this.nonPackageInfoMessages.add(errorMessage);
			}
		}
	}
	/**
	 * Returns the live mutable list itself rather than the read-only view from
	 * errorMessagesForNonPackages, so a caller's changes alter the collected errors.
	 */
	public List<String> nonPackageErrorInfo() {
		return this.nonPackageErrorInfo;
	}
}
