/*
 * Checked description exception that the tool invoker throws when a command-line description tool
 * gives no response within its timeout.
 */
package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.fileformat.exceptions.DescriptionException;

public class DescriptionProcessTimedOutException extends DescriptionException {

    private static final long serialVersionUID = -7996959339784991509L;

    public DescriptionProcessTimedOutException(String msg) {
        super(msg);
    }

}
