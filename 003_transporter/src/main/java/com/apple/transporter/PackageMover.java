package com.apple.transporter;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.MiscUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class handles the moving of packages to the correct directories based on the
 * success or failure of a package.
 */
public class PackageMover {

    /**
     * Created lazily by sharedInstance() with no synchronization, so setup is expected to run on
     * one thread.
     */
    private static PackageMover sharedInstance;
    private File successDir;
    private File failureDir;
    private boolean shouldDeleteSuccessfulPackages;

    /**
     * Call this method if the packages that are uploaded successfully should be deleted.
     */
    public static void setupToDeletePackagesThatSucceeded() {
        // Deleting takes precedence over moving: once this flag is set, a configured success
        // directory is ignored.
        sharedInstance().setShouldDeleteSuccessfulPackages(true);
        sharedInstance().registerPackageUploadSucceededNotification();
    }

    /**
     * Call this method if the packages that are uploaded successfully should be moved to
     * a success directory.
     * @param aDirectoryPath - the directory path where the successfully uploaded packages should be placed.
     */
    public static void setupToMovePackagesThatSucceeded(String aDirectoryPath) {
            // Every failed check below only logs and returns, leaving successful packages where
            // they are; setup never throws.
            if ((aDirectoryPath == null) || (aDirectoryPath.isEmpty())) {
                Logger.error("The directory path for the success option is invalid.  The " +
                       "successfully uploaded packages will NOT be moved.");
                return;
            }
        Logger.info("Setting successful uploads folder to: " + aDirectoryPath);

        try {
            aDirectoryPath = FileUtil.absolutePathForPath(aDirectoryPath);
        }
        catch (IOException ioe) {
            Logger.error("Could not get the full path for the success option. The " +
                    "successfully uploaded packages will NOT be moved.", ioe);
            return;
        }

        // validate the directory
        File aDir = new File(aDirectoryPath);
        if (!aDir.exists()) {
            Logger.error(aDir.getAbsolutePath() + " does NOT exist. The successfully uploaded packages will NOT be moved.");
            return;
        }
        if (!aDir.isDirectory()) {
            Logger.error(aDir.getAbsolutePath() + " is NOT a directory. The successfully uploaded packages will NOT be moved.");
            return;
        }
        if (!aDir.canWrite()) {
            Logger.error(aDir.getAbsolutePath() + " does NOT have write access. The successfully uploaded packages will NOT be moved.");
            return;
        }

        // The first valid success directory wins; later calls are rejected rather than replacing
        // it.
        if (sharedInstance().successDir() !=  null) {
            Logger.error(System.getProperty("projectName") + " has already been setup with a success directory, " + sharedInstance().successDir().getPath());
            return;
        }

        // set the directory and register for the notification
        sharedInstance().setSuccessDir(aDir);
        // Registration is guarded by a flag, so calling both success setup methods adds only one
        // observer.
        sharedInstance().registerPackageUploadSucceededNotification();
    }

    private boolean _registeredUploadSucceededNotification = false;
    /**
     * The observer is registered by method name, so renaming packageUploadSucceeded would silently
     * stop delivery.
     */
    private void registerPackageUploadSucceededNotification() {
        if (_registeredUploadSucceededNotification) return;
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.addObserver(this, "packageUploadSucceeded", "PackageUploadSucceeded", null);
        _registeredUploadSucceededNotification = true;
    }

    private boolean _registeredUploadFailedNotification = false;
    private void registerPackageUploadFailedNotification() {
        if (_registeredUploadFailedNotification) return;
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.addObserver(this, "packageUploadFailed", "PackageUploadFailed", null);
        _registeredUploadFailedNotification = true;
    }

    /**
     * Call this method if the uploaded packages that fail to upload should be moved to a
     * failure directory.
     * @param aDirectoryPath - the directory path where the packages that failed to upload should be placed.
     */
    public static void setupToMovePackagesThatFailed(String aDirectoryPath) {
        if ((aDirectoryPath == null) || (aDirectoryPath.isEmpty())) {
             Logger.error("The directory path for the failure option is invalid.  The " +
                    "uploaded packages that fail to upload will NOT be moved.");
             return;
        }

        try {
            aDirectoryPath = FileUtil.absolutePathForPath(aDirectoryPath);
        } catch (IOException ioe) {
            Logger.error("Could not get the full path for the failure option. The " +
                    "uploaded packages that fail to upload will NOT be moved.", ioe);
           return;
       }
        // validate the directory
        File aDir = new File(aDirectoryPath);
        if (!aDir.exists()) {
            Logger.error(aDir.getAbsolutePath() + " does NOT exist. The uploaded " +
                   "packages that fail to upload will NOT be moved.");
            return;
        }
        if (!aDir.isDirectory()) {
            Logger.error(aDir.getAbsolutePath() + " is NOT a directory. The uploaded " +
                   "packages that fail to upload will NOT be moved.");
            return;
        }
        if (!aDir.canWrite()) {
            Logger.error(aDir.getAbsolutePath() + " does NOT have write access. The " +
                   "uploaded packages that fail to upload will NOT be moved.");
            return;
        }

        // The first valid failure directory wins; later calls are rejected rather than replacing
        // it.
        if (sharedInstance().failureDir() !=  null) {
            Logger.error(System.getProperty("projectName") + " has alredy been setup with a failure directory, " +
                    sharedInstance().failureDir().getPath() + '.');
            return;
        }

        // set the directory and register for the notification
        sharedInstance().setFailureDir(aDir);
        sharedInstance().registerPackageUploadFailedNotification();
    }

    private static PackageMover sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PackageMover();
        }
        return sharedInstance;
    }

    private PackageMover() {
        // private constructor.
        shouldDeleteSuccessfulPackages = false;
    }

    private boolean shouldDeleteSuccessfulPackages() {
        return shouldDeleteSuccessfulPackages;
    }

    private void setShouldDeleteSuccessfulPackages(boolean value) {
        shouldDeleteSuccessfulPackages = value;
    }

    private File successDir() {
        return successDir;
    }

    private void setSuccessDir(File value) {
        successDir = value;
    }

    private File failureDir() {
        return failureDir;
    }

    private void setFailureDir(File value) {
        failureDir = value;
    }

    public void packageUploadSucceeded(Notification aNotification) {
        if (aNotification == null) {
            return;                                // nothing to do here.
        }
        // The notification object is taken to be the package path string.
        String aPkgPath = (String)aNotification.getObject();

        if (shouldDeleteSuccessfulPackages()) {
            Logger.info("Deleting package: " + aPkgPath + " ...");

            boolean wasDeleted = deletePackageWithPath(aPkgPath);

            if (wasDeleted) {
                Logger.info("Finished deleting package");
            }
            else {
                Logger.error("Could not delete the package.");;
            }
            return;
        }

        boolean wasMoved = movePackageToDir(aPkgPath, successDir());
        if (!wasMoved) {
            Logger.error("An error occurred while moving the package " + aPkgPath + " to the success directory.");
        }
    }

    public void packageUploadFailed(Notification aNotification) {
        if (aNotification == null) {
            return;                                // nothing to do here.
        }
        // A failure marked as retryable is ignored so the package stays in place for the next
        // attempt; only the final failure moves it.
        if ((aNotification.getUserInfo().containsKey("UploadMayRetry")) && (Boolean.TRUE.equals(aNotification.getUserInfo().get("UploadMayRetry")))) {
            // the upload is going to retry the upload, wait on the final result
            return;
        }

        String aPkgPath = (String)aNotification.getObject();
        boolean wasMoved = movePackageToDir(aPkgPath, failureDir());
        if (!wasMoved) {
            Logger.error("An error occurred while moving the package " + aPkgPath + " to the failure directory.");
        }
    }


    @SuppressWarnings("PMD.AvoidCatchingThrowable")
    private boolean movePackageToDir(String aPkgPath, File destDir) {
        if ((aPkgPath == null) || (aPkgPath.isEmpty()) || (destDir == null)) {
            return false;
        }
        File packageFile = null;
        File newPackageFile = null;
        try {
            Logger.info("Moving package: " + aPkgPath + " ...");
            packageFile = new File(aPkgPath);

            String aPkgName = NSPathUtilities.lastPathComponent(aPkgPath);

            String newDirWithPackageName = NSPathUtilities.stringByAppendingPathComponent(destDir.getPath(), aPkgName);
            Logger.info("  to: " + newDirWithPackageName);


            newPackageFile = new File(newDirWithPackageName);
            // Handle packages that have the same name to avoid overwriting the destination directory
            if (newPackageFile.exists()) {
                Logger.info("  a package with the same name already exists");
                Date currentTime = new Date();
                // Hyphens replace colons in the time so the suffix is valid in Windows file names.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss.S");
                String dateString = formatter.format(currentTime);
                newDirWithPackageName = newDirWithPackageName + " " + dateString;
                Logger.info("  using new package name: " + newDirWithPackageName);
                newPackageFile = new File(newDirWithPackageName);
            }
        }
        catch (Throwable t) {
            Logger.error("", t);
            return false;
        }

        boolean wasMoved = deleteOrMovePackage(packageFile, newPackageFile);

        if (wasMoved) {
            Logger.info("Finished moving package.");
        }
        return wasMoved;
    }

    // Only pass in null for newPackageFile if shouldDeleteSuccessfulPackages is true
    private boolean deleteOrMovePackage(File packageFile, File newPackageFile) {
        if (packageFile == null) {
            return false;
        }
        // A null destination is accepted only in delete mode, where it is never used.
        if (!shouldDeleteSuccessfulPackages() && newPackageFile == null) {
            return false;
        }
        int moveAttempts = 0;
        boolean wasSuccessful = false;
        boolean isDelete = (newPackageFile == null);

        // Only Windows gets the retry loop; other systems delete or move once without waiting.
        boolean isWindows = OperatingSystemUtil.isOSWindows();
        // The move and delete paths share this method; the mode comes from the arguments: a null
        // destination means delete.
        if (isWindows && !isDelete) {
            Logger.extreme("Windows OS detected");
        }
        if (!isWindows) {
            if (isDelete) {
                return packageFile.delete();
            } else {
                return packageFile.renameTo(newPackageFile);
            }
        }

        // On Windows, try several times with a short wait between attempts.
        while (!wasSuccessful && moveAttempts < 10) {
            try {
                MiscUtil.needToSleep(100L, "Wait between move attempts on Windows");
                System.gc();

                if (isDelete) {
                    wasSuccessful = packageFile.delete();
                } else {
                    wasSuccessful = packageFile.renameTo(newPackageFile);
                }
            }
            catch (Throwable t) {         // a failed attempt is logged and the loop goes on
                if (isDelete) {
                    Logger.extreme("An error occurred while trying to delete: " + packageFile.getName(), t);
                } else {
                    Logger.extreme("An error occurred while trying to move: " + packageFile.getName() + " to: " + newPackageFile.getName(), t);
                }
                if (moveAttempts + 1 < 10) {
                    // log if there is another attempt
                    Logger.extreme("Another attempt will be made.");
                }
            }
            finally {
                // Counted in finally so an attempt that throws still uses up one of the 10 tries.
                moveAttempts++;
            }
        }
        return wasSuccessful;
    }

    // Deletes a package, removing the contents of a directory before the directory itself
    private boolean deletePackageWithPath(String aPkgPath) {
        if ((aPkgPath == null) || (aPkgPath.isEmpty())) {
            return false;
        }

        File packageFile = new File(aPkgPath);

        // A path that cannot be written fails at once, without trying the delete.
        if (!packageFile.canWrite()) {
            Logger.error(packageFile.getAbsolutePath() + " cannot be deleted because of its permissions.");
            return false;
        }

        boolean wasDeleted = false;

        // a package will be a directory; otherwise the package isn't complete.
        if (packageFile.isDirectory()) {
            // explicitly remove all contents before deleteOrMovePackage
            File[] tempFiles = packageFile.listFiles();
            // listFiles returns null on an I/O error; the loop is then skipped and the directory
            // delete is tried anyway.
            if (tempFiles != null) {
                for (File aFile : tempFiles) {
                    wasDeleted = deletePackageWithPath(aFile.getAbsolutePath());
                    if (!wasDeleted) {
                        Logger.debug("Cannot delete " + aFile.getAbsolutePath());
                        // Stops at the first child that cannot be deleted, so some files may
                        // already be gone.
                        return false;
                    }
                }
            }
            // Attempt to delete the package
            wasDeleted = deleteOrMovePackage(packageFile, null);
        } else {
            return deleteOrMovePackage(packageFile, null);
        }

        return wasDeleted;
    }

}
