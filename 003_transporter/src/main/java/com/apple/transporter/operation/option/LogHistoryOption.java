/*
 * Declares the -loghistory option, whose value names the upload log file; it adds no validation or
 * processing of its own.
 */
package com.apple.transporter.operation.option;

public class LogHistoryOption extends BaseOption {
    private static final long serialVersionUID = 2312225110105416424L;

    public LogHistoryOption() {
        super("loghistory", true, "The -loghistory option specifies the directory and filename you want to use to log successfully uploaded package and file information, using the following file format: <packageAndFileName> TAB <date> TAB <filesize>");
    }

}
