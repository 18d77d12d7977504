/*
 * Declares a true/false option named deleteFastTransportLog, whose help text says true deletes the
 * transfer log after a successful upload and false keeps it.
 */
package com.apple.transporter.operation.option;

public class DeleteFastTransportLogOption extends TrueFalseOption {

    private static final long serialVersionUID = 3926481637709134194L;

    public DeleteFastTransportLogOption() {
        super(
                "deleteFastTransportLog",
                "The -deleteFastTransportLog option is only valid for the Aspera transport and its value can be 'true' or 'false'. When the value is true, the transporter will delete the Aspera log file on a successful upload.  When the value is 'false', no Aspera log files will be deleted by the transporter.  The default value is 'true'."
        );
    }

}
