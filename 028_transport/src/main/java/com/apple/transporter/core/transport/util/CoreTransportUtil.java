package com.apple.transporter.core.transport.util;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.impl.TransportReturnValueDefaultImpl;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class CoreTransportUtil {

    private CoreTransportUtil() { }

    /**
     * Generates a path to a remote file
     * 
     * @param folderPath Base folder path
     * @param newPackageName The name of the package
     * @param transportType The transport type
     * @return The remote path
     */
    public static String remoteFilePath(String folderPath, String newPackageName, TransportType transportType) {

        // Returns null instead of a path when the folder is empty or the package name is blank.
        if (folderPath == null || folderPath.length() == 0) { return null; }
        if (newPackageName == null || newPackageName.trim().length() == 0) { return null; }

        StringBuilder result = new StringBuilder(folderPath);
        // Adds a separator only when the folder does not already end in one. For example, "up" and
        // "pkg" give "up/pkg", and "up/" and "/pkg" also give "up/pkg".
        if(!folderPath.endsWith("/") && !folderPath.endsWith("\\"))
        result.append('/');
        if(newPackageName.startsWith("/"))
          newPackageName = newPackageName.substring(1);
        result.append(newPackageName);

        // DAV paths must end in a slash. For example, "up/pkg" becomes "up/pkg/" for DAV and stays
        // unchanged otherwise.
        if (transportType.isDAV() && result.charAt(result.length()-1) != '/') {
            result.append('/');
            Logger.extreme("A trailing slash was added to the remote path: " + result);
        }

        return result.toString();

    }

    /**
     * Generate a path to a remote file of the form:
     * &lt;transport_area&gt;/&lt;account_name&gt;/folder path/package name
     * @param transportArea The name of the transport area
     * @param username The account username
     * @param folderPath The folder path
     * @param newPackageName The name of the package
     * @return The remote path
     */
    public static String remoteFilePath(String transportArea, String username, String folderPath,
                                        String newPackageName) {

        String path;

        if (folderPath == null || folderPath.trim().length() == 0) { return null; }
        if (newPackageName == null || newPackageName.trim().length() == 0) { return null; }
        if (username == null || username.trim().length() == 0) { return null; }

        // With no transport area, the username is dropped as well, and the path starts with the
        // folder alone.
        if(transportArea == null || transportArea.length() == 0)
           path = ""; //empty so we can use + below to avoid more branches

        else if( transportArea.endsWith("/") || transportArea.endsWith("\\"))
           path = transportArea.trim() + username.trim();

        else path = transportArea.trim() + "/" + username.trim();

        // Checks the untrimmed folder for a leading separator. For example, area "ta", user "u",
        // folder "f" and package "p" give "ta/u/f/p".
        if(!folderPath.startsWith("/") && !folderPath.startsWith("\\")) path += "/";

        if(!folderPath.endsWith("/")  && !folderPath.endsWith("\\"))
          path += folderPath.trim() + "/" + newPackageName.trim();

        else path += folderPath.trim() + newPackageName.trim();

        return path;
    }

    /**
     * Splits up a diagnostic path
     * 
     * @param diagnosticPath The diagnostic path
     * @param transport The transport to put the parts on
     */
    public static void splitDiagnosticPath(String diagnosticPath, TransportInterface transport) {

        // A null or blank path only logs a warning and leaves the transport unchanged.
        if (diagnosticPath == null || diagnosticPath.trim().isEmpty()) {
            Logger.warn("diagnostic path is empty");
            return;
        }

        String folderPath = diagnosticPath.trim();

        // Strips trailing slashes but keeps a lone "/". For example, "a/b//" becomes "a/b", which
        // splits into folder "a" and name "b".
        while (folderPath.endsWith("/") && folderPath.length() > 1)
          folderPath = folderPath.substring(0, folderPath.length()-1);

        final int slash = folderPath.lastIndexOf('/');

        if (slash == -1) {
            Logger.warn("diagnostic path is missing a path separator");
            return;
        }

        // A path like "/x" yields an empty folder path and the name "x".
        String subdirName = folderPath.substring(slash + 1);
        folderPath = folderPath.substring(0, slash);

        transport.setNewPackageName(subdirName);
        transport.setFolderPath(folderPath);
    }

    public static Long transferTimeInMilliseconds(Date startTimeDate, Date endTimeDate) {
        Long transferTime = null;
        if (startTimeDate != null && endTimeDate != null) {
            // Negative when the end time is before the start time; null if either date is missing.
            transferTime = endTimeDate.getTime() - startTimeDate.getTime();
        }
        return transferTime;
    }

	public static Long fileSizeSumForFiles(@Nullable TransportablePackage pkg,
            @Nullable List<File> fileList) {

        if (fileList == null || fileList.size() == 0 ){
            return 0l;
        }

        long pkgSize = 0;

        for (File oneFile: fileList) {
            // With a package, the size comes from the package; otherwise it is the on-disk length,
            // which is 0 for files that do not exist.
            pkgSize += (pkg == null) ?  oneFile.length() : pkg.getFileSize(oneFile);
        }

        return pkgSize;
    }

    /**
     * Convenience method to generate TransportReturnValue objects
     * @param transferSuccessful Was transfer successful
     * @param podAssigned Was a pod assigned
     * @param transport The completed transport
     * @return A TransportReturnValue object
     */
    public static TransportReturnValue transportReturnValue(boolean transferSuccessful, boolean podAssigned,
                                                            TransportInterface transport) {

        return new TransportReturnValueDefaultImpl(transferSuccessful, podAssigned, transport);
    }
}
