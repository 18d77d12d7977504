/*
 * Declares a switch that takes no argument and has no help text; when it is present at processing,
 * it turns on the disable-transport-encryption setting in TransportProperties, and an absent
 * switch leaves that setting as it was.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.transport.TransportProperties;

import org.apache.commons.cli.CommandLine;

public class DisableTransportEncryptionOption extends BaseOption {

    private static final long serialVersionUID = -4666516215092857066L;

    public DisableTransportEncryptionOption() {
        super(
                "disableTransportEncryption",
                false);
    }
    
    @Override
    public void process(CommandLine commandLine) {
        super.process(commandLine);
        if (commandLine.hasOption(this.getOpt())) {
            TransportProperties.setDisableTransportEncryption(true);
        }
    }
}
