/*
 * Declares a lookup that maps a path name, given a SimpleLogger, to an optional log File.
 */
package com.apple.transporter.log4j2;

import java.io.File;
import java.util.Optional;

public interface LogFileUtil {
    Optional<File> validateAndCreateLogFile(String pathName, SimpleLogger logger);
}
