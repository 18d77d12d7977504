/*
 * Turns upload notifications into log lines, and optionally XML, that report progress per file and
 * for the whole package. A preparing notification resets or keeps the totals and sizes the file
 * list. Partial-upload notifications log each file's percentage in 1% steps and record its first
 * and current byte counts. Succeeded notifications add that file's size to a running total and log
 * the package percentage. All progress state is static and shared by the singleton and the static
 * methods, and events reach the instance only after setupToLogUploadProgress registers it.
 */
package com.apple.transporter.log;

import com.apple.transporter.Application;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.NSPathUtilities;
import com.apple.transporter.util.XMLUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadProgressReporter {

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UploadProgressReporter sharedInstance(){
		if(sharedInstance == null){
			sharedInstance = new UploadProgressReporter();
		}
		return sharedInstance;
	}
	
	/**
	 * Keeps setupToLogUploadProgress from adding the observers a second time.
	 */
	private boolean _registeredForNotifications = false;
	
	// Minimum progress step between two logged file progress lines
	private static final float MIN_FILE_UPLOAD_PROGRESS_PERCENT = 0.01f;
	
	/**
	 * Keys inside each per-file map of lastLoggedBytesTransferred.
	 */
	private static final String FIRST_BYTES_TRANSFERRED = "First";
	private static final String CURRENT_BYTES_TRANSFERRED = "Current";
	
	/**
	 * Sum of the sizes of the files to upload; while it is zero, the package percentage is not
	 * logged.
	 */
	static long totalPkgSize = 0;
	/**
	 * Grows with each succeeded file and returns to zero only in resetUploadProgressSizes, so
	 * retries keep adding to it.
	 */
	static long completedUploadsSize = 0;
	/**
	 * When non-null, totalLastLoggedBytesTransferedForAllFiles returns it instead of summing the
	 * per-file counts.
	 */
	static Long totalSessionWrittenBytes;
	/**
	 * Keyed by bare file name; holds the last logged fraction, rounded down to a 1% step.
	 */
	static Map<String,Float> lastLoggedPercentages;
	private static Map<String, Map<String,Long>> lastLoggedBytesTransferred;
	
	/**
	 * Both flags stay null until prepareForNewUpload sets them, and that method defaults them to
	 * FALSE when absent.
	 */
	private static Boolean isResumedUpload = null;
	private static Boolean isRetry = null;
	
	private UploadProgressReporter(){
		_registeredForNotifications = false;
	}
	
	private static UploadProgressReporter sharedInstance = null;
		
	/**
	 * Each observer names the method on this object that is called for the given notification
	 * name.
	 */
	public void setupToLogUploadProgress(){
		if(_registeredForNotifications == true)
			return;
		NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
		defaultCenter.addObserver(this, "logUploadProgressForPackage", "FileInPackageUploadSucceeded", null);
		defaultCenter.addObserver(this, "prepareForNewUpload", "PreparingToUploadFilesInPackage", null);
		defaultCenter.addObserver(this, "logUploadProgressForFile", "FileHasBeenPartiallyUploaded", null);
		defaultCenter.addObserver(this, "logTotalBytesTransferredForSession", "TotalBytesWrittenToServer", null);
		_registeredForNotifications = true;
	}
	
	/**
	 * Both maps are recreated before the early returns, so earlier per-file progress is dropped
	 * even when the list is empty; totalPkgSize keeps its old value if the list is empty or its
	 * size is null.
	 */
	public static void setTotalPackageSizeWithFiles(ITMSPackage pkg, List<File> filesToUpload){
		lastLoggedPercentages = new HashMap<String, Float>();
		lastLoggedBytesTransferred = new HashMap<String, Map<String, Long>>();
		if(filesToUpload == null || filesToUpload.size() == 0){
			return;
		}
		Logger.info("Computing total size of files to upload ...");
		Long pkgSize = FileUtil.fileSizeSumForFiles(pkg, filesToUpload);
		if(pkgSize == null){
			Logger.error("An error occurred while computing the total size of the files to upload.");
			
			return;
		}

		// Map filenames to sizes
		for(File oneFile : filesToUpload){
			Logger.extreme("  adding file for % complete logging: " + oneFile.getName() + " , size: " + (pkg == null ? oneFile.length() : pkg.getFileSize(oneFile)));
			// Keys use getName, which matches the lastPathComponent lookup in
			// logUploadProgressForFile.
			lastLoggedPercentages.put(oneFile.getName(), new Float(0.0f));
		}
		
		Logger.debug("Setting total size of files for upload to: " + pkgSize);
		totalPkgSize = pkgSize;
		Logger.info("Done computing total size of files to upload.");
	}
	
	/**
	 * Leaves both maps null, so per-file tracking is skipped until setTotalPackageSizeWithFiles
	 * creates them again.
	 */
	public static void resetUploadProgressSizes(){
		lastLoggedPercentages = null;
		lastLoggedBytesTransferred = null;
		isResumedUpload = null;
		isRetry = null;
		Logger.debug("Resetting sizes for progress logging");
		totalPkgSize = 0;
		completedUploadsSize = 0;
		totalSessionWrittenBytes = null;
	}	
	
	public void logUploadProgressForPackage(Notification aNotification){
		if(aNotification == null){
			return;
		}
		
		try{
			File oneFile = (File)aNotification.getObject();
			if(oneFile == null || !oneFile.exists()){
				Logger.debug("Log upload progress called with non-existent file");
				return;
			}
			ITMSPackage itmsPackage = (ITMSPackage)aNotification.getUserInfo().get("Package");
			// Added before the zero-total check, so the completed sum keeps growing even when no
			// percentage can be logged.
			completedUploadsSize += (itmsPackage == null ? oneFile.length() : itmsPackage.getFileSize(oneFile));
			if(totalPkgSize == 0){
				return;
			}
			
			float percentComplete = (float)completedUploadsSize / (float)totalPkgSize;
			
			// If the percent complete is greater than 99% but not 100% (completely done), round down to 99%.
			if(percentComplete > 0.99f && percentComplete < 1.0f){
				// Without this clamp, 0.99999 would format as 100% with two fraction digits;
				// clamped, it prints 99%, and 100% appears only when the sum equals the total.
				percentComplete = 0.99f;
			}
			NumberFormat df = NumberFormat.getPercentInstance();
			df.setMaximumFractionDigits(2);
			String percentCompleteRounded = df.format(percentComplete);
			Logger.info("Package upload progress: " + percentCompleteRounded + " completed");
		}catch(Throwable t){
			Logger.error("An error occurred while logging the upload progress of a package.",t);
		}
	}
	
	public void prepareForNewUpload(Notification aNotification){
		if(aNotification == null){
			return;
		}
		try{
			Map<String, ?> userInfo = aNotification.getUserInfo();
			Boolean tempIsRetry = (Boolean) userInfo.get("IsRetry");
			// Only an explicit FALSE resets everything; a missing or TRUE value keeps the
			// accumulated totals.
			if(tempIsRetry != null && tempIsRetry == false){ //fresh upload, not retry, so reset size
				resetUploadProgressSizes();
			}
			
			// Read after the reset, because resetUploadProgressSizes sets both flags back to null.
			isResumedUpload = (Boolean) userInfo.get("IsResumedUpload");
			isRetry = (Boolean) userInfo.get("IsRetry");
			if(isResumedUpload == null){
				isResumedUpload = Boolean.FALSE;
			}
			if(isRetry == null){
				isRetry = Boolean.FALSE;
			}
			
			@SuppressWarnings("unchecked")
			List<File> filesToUpload = (List<File>)aNotification.getObject();
			ITMSPackage pkg = (ITMSPackage) userInfo.get("Package");
			setTotalPackageSizeWithFiles(pkg, filesToUpload);
		}catch(Throwable t){
			Logger.error("An error occurred while preparing the progress indicator for new files to be uploaded.", t);
		}
	}
	
	public void logTotalBytesTransferredForSession(Notification aNotification){
		if(aNotification == null){
			return;
		}
		
		// Stored as is, so a notification with a null object clears the session total.
		totalSessionWrittenBytes = (Long)aNotification.getObject();
	}
	
	@SuppressWarnings({ "unchecked" })
	public void logUploadProgressForFile(Notification aNotification){
		if(aNotification == null){
			return;
		}
		
		try{
			String fileName = (String)aNotification.getObject();
			Map<String, ?> userInfo = aNotification.getUserInfo();
			Long bytesWritten = (Long)userInfo.get("BytesWritten");
			Long fileSize = (Long)userInfo.get("FileSize");
				
			if(fileName == null){
				fileName = "*Unknown*";
			}
			if(bytesWritten == null || fileSize == null){
				Logger.info("A chunk of the file, " + fileName + " has been uploaded.");
				return;
			}
			// The object is a path; only its last component is used as the map key.
			String justFilename = NSPathUtilities.lastPathComponent(fileName);
			
			
			float lastLoggedPercentage = 0f;
			if(lastLoggedPercentages != null){
				Float temp = lastLoggedPercentages.get(justFilename);
				if(temp == null){
					lastLoggedPercentage = 0f;
				}else{
					lastLoggedPercentage = temp.floatValue();
				}	
			}
			// On a file's first event, a fresh upload records first as 0 plus the current count,
			// while a resumed upload records only first, so bytes sent before the resume are not
			// counted.
			if(lastLoggedBytesTransferred != null && bytesWritten != null){
				Map<String,Long> infoForFile = lastLoggedBytesTransferred.get(justFilename);
				if(infoForFile == null){
					infoForFile = new HashMap<String,Long>();
					lastLoggedBytesTransferred.put(justFilename, infoForFile);
				}
				if(infoForFile.get(FIRST_BYTES_TRANSFERRED) == null){
					if(!isResumedUpload){
						infoForFile.put(FIRST_BYTES_TRANSFERRED, new Long(0));
						// A fresh upload starts at zero, so record the current count as well
						infoForFile.put(CURRENT_BYTES_TRANSFERRED, bytesWritten);
					}else{
						infoForFile.put(FIRST_BYTES_TRANSFERRED, bytesWritten);
					}
				}else{
					infoForFile.put(CURRENT_BYTES_TRANSFERRED, bytesWritten);
				}
			}

			// Unbox for the division
			long bytesWrittenLong = bytesWritten;
			long fileSizeLong = fileSize;
			float percentComplete = (float) bytesWrittenLong / (float) fileSizeLong;

			NumberFormat df = NumberFormat.getPercentInstance();
			df.setMaximumFractionDigits(2);
			String percentCompleteRounded = df.format(percentComplete);
										
			/* If the difference between current percentComplete and last reported %age 
			is more than 0.01 or we have completed, log it*/
			if(((percentComplete - lastLoggedPercentage) > MIN_FILE_UPLOAD_PROGRESS_PERCENT) || (percentComplete == 1) ){
				//eg if raw percentComplete is 0.012345 then we want to round it to 0.01.
				if(percentComplete != 1){
					// Example: last logged 0.05, now 0.0612, the gap 0.0112 passes the check and
					// floor(6.12)*0.01 stores 0.06; a later 0.069 gives a gap of 0.009 and is
					// skipped.
					lastLoggedPercentage = (float)Math.floor(percentComplete / MIN_FILE_UPLOAD_PROGRESS_PERCENT) * MIN_FILE_UPLOAD_PROGRESS_PERCENT;
				}
				else{
					// Set to zero after completion, so a later upload under the same name is
					// logged again from the start.
					lastLoggedPercentage = 0;
				}
				if(lastLoggedPercentages != null){
					Float temp = new Float(lastLoggedPercentage);
					lastLoggedPercentages.put(justFilename, temp);
				}
				Logger.info("     File: " + fileName + " " + bytesWritten + "/" + fileSize + ", " + percentCompleteRounded + " completed");
				
				// One file_progress element is written for each logged line, carrying the full
				// path name and both byte counts.
				if(Application.shouldGenerateXML()){
					XMLUtil.XMLTag tag = new XMLUtil.XMLTag("file_progress", 1);
					tag.addAttribute("filename", fileName);
					tag.addAttribute("size", String.valueOf(fileSize));
					tag.addAttribute("bytes_written", String.valueOf(bytesWritten));
					String xml = tag.marshall();
					Application.writeXML(xml);
				}
			}
		}catch(Throwable t){
			Logger.error("An error occurred while logging the upload progress of a file.", t);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public static Long totalLastLoggedBytesTransferedForAllFiles(){
		
		if (totalSessionWrittenBytes != null) {
			return totalSessionWrittenBytes;
		}
		if(lastLoggedBytesTransferred == null){
			return null;
		}
		if(lastLoggedBytesTransferred.size() == 0){
			return new Long(0);
		}

		Long totalBytes = null;
		

		long totalBytesTest = 0;
		for(String key : lastLoggedBytesTransferred.keySet()){
			HashMap <String, Long>infoForFile = (HashMap<String, Long>)lastLoggedBytesTransferred.get(key);
			// Bytes transferred for one file: the difference between the
			// current count and the count at which the upload started.
			
			long bytesDelta = 0;
			if (infoForFile != null) {
				Long current = infoForFile.get(CURRENT_BYTES_TRANSFERRED);
				Long first = infoForFile.get(FIRST_BYTES_TRANSFERRED);
				
				// A file with only its first count recorded, or whose current count is not above
				// first, adds 0.
				if(current != null && first != null){ // it is possible that we have not written anything.
					if(current > first) {
						bytesDelta = (current - first);	
					}
				}
			}
			totalBytesTest += bytesDelta;
			
		}
		
		totalBytes = new Long(totalBytesTest);
		
		return totalBytes;

	}
		
}
