/*
 * Extends the commons-cli Options set with a header and footer for help text, both fixed at
 * construction and read back through getters.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.Options;

public class ExtendedOptions extends Options {

    private static final long serialVersionUID = -984607142652432030L;

    private String helpTextHeader = "";
    private String helpTextFooter = "";

    public ExtendedOptions(String helpTextHeader, String helpTextFooter) {
        this.helpTextHeader = helpTextHeader;
        this.helpTextFooter = helpTextFooter;
    }

    public String getHelpTextHeader() {
        return helpTextHeader;
    }

    public String getHelpTextFooter() {
        return helpTextFooter;
    }
}
