/*
 * Declares the disableAssetVerification switch, which takes no argument; when it is present at
 * processing, it sets the system property of the same name to true, where other code can read it,
 * and absence leaves the property untouched.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class DisableAssetVerificationOption extends BaseOption {

    private static final long serialVersionUID = -8497268280899816212L;

    public DisableAssetVerificationOption() {
        super(
                "disableAssetVerification",
                false,
                "The -disableAssetVerification switch instructs Transporter to skip the validation of package assets."
        );
    }

    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);
        if (commandLine.hasOption(this.getOpt())) {
            System.setProperty("disableAssetVerification", "true");
        }
    }
}
