/*
 * Declares a switch that takes no argument and has no help text; when it is present at processing,
 * it turns on the registry-check skip through TransportProperties.Aspera, and an absent switch
 * changes nothing.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.transport.TransportProperties;

import org.apache.commons.cli.CommandLine;

public class DisableAsperaRegistryCheckOption extends BaseOption {

    private static final long serialVersionUID = -6571173822201288181L;

    public DisableAsperaRegistryCheckOption() {
        super(
                "disableAsperaRegistryCheck",
                false);
    }

    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);
        if (commandLine.hasOption(this.getOpt())) {
            TransportProperties.Aspera.setDisableRegistryCheck(true);
        }
    }
}
