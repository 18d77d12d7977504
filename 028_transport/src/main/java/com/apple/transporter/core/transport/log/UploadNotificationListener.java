package com.apple.transporter.core.transport.log;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Notification plumbing that writes statistics for the uploaded files
 * to the history log once the package upload succeeds.
 */
public class UploadNotificationListener implements AutoCloseable {

    /** The timestamp format string */
    private static final String timestampFormatString = "EEE MMMMM dd HH:mm:ss zzz yyyy";

    /** True while the observers are registered */
    private boolean hasNotifications;
    /** Accumulates file info */
    private Map<String, Map<String, ?>> uploadedFilesInfo;
    /**
     * Is null when the last files-finished notification carried no package.
     */
    private String packageName;

    /** Designated constructor */
    public UploadNotificationListener() {
        // First, we add our notification registrations with the specified notification observer
        // and notification names.
        // Here we specify that our notification center should message us via the "gatherUploadFilesInfo"
        // method when a notification with the name "FinishedUploadOfFilesInPackage" is received.
        // The messages sent our way by Notification Center attempt to mirror Cocoa by passing a Notification parameter
        // to the method.  This Notification object acts as a container for further information for the object or
        // objects that understand what that Notification means.  In case of "FinishedUploadOfFilesInPackage" the
        // Notification will have a Map as its object and a Map in its
        // userInfo to hold package information.
        final NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        // Observers are found by method name, so renaming gatherUploadFilesInfo or
        // logSuccessfulUploadPackageFiles breaks delivery without a compile error.
        defaultCenter.addObserver(this, "gatherUploadFilesInfo", "FinishedUploadOfFilesInPackage", null);
        //
        // Here we specify that our notification center should message us via the "logSuccessfulUploadPackageFiles"
        // method when a notification with the name "PackageUploadSucceeded" is received.
        defaultCenter.addObserver(this, "logSuccessfulUploadPackageFiles", "PackageUploadSucceeded", null);

        hasNotifications = true;
    }

    /**
     * Message received from the notification center of notification type
     * "FinishedUploadOfFilesInPackage".
     *
     * @param aNotification The notification that describes the information about the uploaded files.
     *
     * The Notification passed to us is expected to have:
     * 		- A Map as its object that has key/value pairs composed of file names and their related information Map.
     * 		- A Map as its userInfo that holds a set of parameters that are package related.
     */
    public void gatherUploadFilesInfo(Notification aNotification) {

        if (aNotification == null) {
            //
            // incorrect usage, programmer fodder
            //
            return;
        }

        // The object of this Notification is a Map describing the uploaded files.
        // The keys are filenames with values as file information sub-maps
        this.uploadedFilesInfo = (Map<String, Map<String, ?>>) aNotification.getObject();

        // The userInfo of the Notification is a collection of parameters that relate to the package.
        final Map<String, ?> userInfo = aNotification.getUserInfo();
        TransportablePackage aPkg = null;
        if (userInfo != null) {
            aPkg = (TransportablePackage) userInfo.get("Package");
        }

        if (aPkg != null) {
            this.packageName = aPkg.packageName();
        }
        else {
            this.packageName = null;
        }
    }

    /**
     * Message received from Notification Center of notification type "PackageUploadSucceeded".
     *
     * @param aNotification The notification that reports the successful upload.
     */
    public void logSuccessfulUploadPackageFiles(final Notification aNotification) {

        if (aNotification == null) {
            return;
        }

        // Success is logged only after a files-finished notification has supplied file info.
        // Without it, nothing is written.
        if (this.uploadedFilesInfo == null || this.uploadedFilesInfo.size() == 0) {
            return;
        }

        // SimpleDateFormat is not thread-safe, so a new instance is created on each call instead
        // of sharing one.
        final SimpleDateFormat formatter = new SimpleDateFormat(UploadNotificationListener.timestampFormatString);
        for (final Map.Entry<String, Map<String, ?>> entry : this.uploadedFilesInfo.entrySet()) {

            final String fileName = entry.getKey();
            final Map<String, ?> fileInfoDict = entry.getValue();

            // Both values are unboxed or used without a null check. A missing last-modified entry
            // throws a NullPointerException when the Date is built.
            final Long fileDateAsLong = (Long) fileInfoDict.get("RemoteFileLastModified");
            final Long fileSize = (Long) fileInfoDict.get("RemoteFileSize");

            final Date date = new Date(fileDateAsLong);
            final String formattedDate = formatter.format(date);

            // If the package name is known, prepend it, preserving the case
            String packageAndFileName = fileName;
            if (packageName != null) {
                packageAndFileName = NSPathUtilities.stringByAppendingPathComponent(packageName, fileName);
            }


            // Writes one tab-separated history line per file, in the form path, date, size.
            final String delimitedFileInfo = packageAndFileName + "\t" + formattedDate + "\t" + fileSize;

            // always write this to the history log
            Logger.logHistoryStreamPrintln(delimitedFileInfo);
        }
    }

    @Override
    public void close() {
        // This flag makes close() safe to call more than once.
        if (this.hasNotifications) {
            this.hasNotifications = false;
            final NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
            defaultCenter.removeObserver(this);
        }
    }
}
