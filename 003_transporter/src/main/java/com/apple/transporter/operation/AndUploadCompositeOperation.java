package com.apple.transporter.operation;

import com.apple.transporter.WebService;
import com.apple.transporter.operation.option.BaseOption;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/** This class is a composite operation that runs its Upload operations in upload mode.
 */

public class AndUploadCompositeOperation extends CompositeOperation {
    
    /** Variable used for internal bookkeeping during pre & post executes */
    private String originalModeValue = null;
    
    /** Construct a new instance of this operation.
     @param service The interface to call web service methods on.
     @param operations The collection of operations to be handled by this operation.
     */
    public AndUploadCompositeOperation(WebService service, Operation... operations) {
        super(service, operations);
    }
    
    
    /** Pre-Execute Hook called before the child operation is executed */
    @Override
    public void preExecuteHook(Operation operation) {
        if (operation instanceof Upload) {
            // force an upload to occur
            originalModeValue = System.getProperty("m");
            System.setProperty("m", "upload");
        }
    }
    
    /** Post-Execute Hook called after the child operation is executed */
    @Override
    public void postExecuteHook(Operation operation) {
        // If no mode was set before, m stays "upload" after the child finishes, because the
        // restore only happens for a non-null saved value.
        if (operation instanceof Upload && originalModeValue != null) {
            System.setProperty("m", originalModeValue);
            originalModeValue = null;
        }
    }
    
    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
        // process options like normal, filtering out the -f option
        Options options = super.getOptionsWithFilter(includeHidden, modeValue, Arrays.asList("f"));

        if (includeHidden) {
            options.addOption(new BaseOption("f", true) {
                @Override
                public void process(CommandLine commandLine) {
                    // The hidden f option copies the destination value into f, so the child sees
                    // the composite's destination as its f.
                    System.setProperty("f", commandLine.getOptionValue("destination"));
                }
            });
        }
        return options;
    }
    
}
