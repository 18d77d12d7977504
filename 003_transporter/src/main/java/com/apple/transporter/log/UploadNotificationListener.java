/*
 * Writes one history-log line per uploaded file once a package upload succeeds. The constructor
 * registers two handlers by method name with the default notification center. The files-finished
 * notification stores the per-file info map and the package name, and the later success
 * notification reads that stored state to log each file. close unregisters, so instances suit
 * try-with-resources.
 */
package com.apple.transporter.log;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.util.NSPathUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A simple autocloseable class that listens to upload notifications, and makes a history log entry for every file uploaded.
 **/
public class UploadNotificationListener implements AutoCloseable
{
    private static String timestampFormatString = "EEE MMMMM dd HH:mm:ss zzz yyyy";

    /**
     * Set after registration and cleared by close, so only the first close unregisters.
     */
    private boolean hasNotifications = false;
    private Map<String, Map<String, ?>> uploadedFilesInfo;
    private String packageName;
    
    public UploadNotificationListener()
    {
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.addObserver(this, "gatherUploadFilesInfo", "FinishedUploadOfFilesInPackage", null);
        defaultCenter.addObserver(this, "logSuccessfulUploadPackageFiles", "PackageUploadSucceeded", null);
        
        hasNotifications = true;
    }

    public void gatherUploadFilesInfo(Notification aNotification)
    {
        if (aNotification == null)
        {
            return;
        }
        
        // The notification object is expected to map each file name to its info map; each new
        // notification replaces the earlier state instead of merging with it.
        uploadedFilesInfo = (Map<String, Map<String, ?>>)aNotification.getObject();
        Map<String, ?> userInfo = aNotification.getUserInfo();
        ITMSPackage aPkg = null;
        
        if (userInfo != null)
        {
            aPkg = (ITMSPackage)userInfo.get( "Package" );
        }
        if (aPkg != null)
        {
            packageName = aPkg.packageName();
        }
        else
        {
            packageName = null;
        }
    }
    
    public void logSuccessfulUploadPackageFiles(Notification aNotification)
    {
        if (aNotification == null)
        {
            return;
        }
        // Nothing is logged unless file info was gathered beforehand, so the two notifications
        // must arrive in this order.
        if (uploadedFilesInfo == null || uploadedFilesInfo.size() == 0)
        {
            return;
        }
        
        SimpleDateFormat formatter = new SimpleDateFormat(timestampFormatString);
        
        for (Map.Entry<String, Map<String, ?>> anEntry : uploadedFilesInfo.entrySet())
        {
            String fileName = anEntry.getKey();
            Map<String, ?> fileInfoDict = anEntry.getValue();
            // Each info map must hold Long values under both keys; the modification time is taken
            // as milliseconds since the epoch, as Date expects.
            Long fileDateAsLong = (Long)fileInfoDict.get( "RemoteFileLastModified" );
            Long fileSize = (Long)fileInfoDict.get( "RemoteFileSize" );

            //  transform date and size into strings

            Date date = new Date(fileDateAsLong);
            String formattedDate = formatter.format(date);

            String packageAndFileName = fileName;
            if (packageName != null)
            {
                packageAndFileName = NSPathUtilities.stringByAppendingPathComponent(packageName, fileName);
            }
            
            // For example, file a.mov of 1024 bytes gives its path, the formatted date and 1024,
            // separated by tabs.
            String delimitedFileInfo = packageAndFileName + "\t" + formattedDate + "\t" + fileSize;
            
            Logger.logHistoryStreamPrintln(delimitedFileInfo);
        }
    }

    @Override
    public void close() throws Exception
    {
        if (hasNotifications)
        {
            hasNotifications = false;
            NotificationCenter.defaultCenter().removeObserver(this);
        }
    }

}
