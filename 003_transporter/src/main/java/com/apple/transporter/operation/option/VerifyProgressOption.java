package com.apple.transporter.operation.option;

import com.apple.transporter.log.VerifyProgressReporter;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;

/**
 * The -vp  option is used to specify the progress reporting for verify processing.
 * Valid values are: text | json.
 * 
 */
public class VerifyProgressOption extends EnumeratedValueOption {
	private static final long serialVersionUID = -8479030219513583572L;
	/**
	 * Order matters: the index of a value here is the state passed to VerifyProgressReporter, so
	 * "text" is 0 and "json" is 1.
	 */
	private static final String[] ENUMERATED_VALUES = {"text","json"};
	private VerifyProgressReporter vpr;
	public VerifyProgressOption(VerifyProgressReporter aReporter) throws IllegalArgumentException {
		super("vp",ENUMERATED_VALUES,"The -vp option displays the progress of the verify stage.  Valid parameters are 'text' and 'json'.");
		this.vpr = aReporter;
	}

	public VerifyProgressOption(VerifyProgressReporter aReporter, String description) throws IllegalArgumentException {
		super("vp",ENUMERATED_VALUES,description);
		this.vpr = aReporter;
	}
	
	@Override
	public void process(CommandLine commandLine){
		super.process(commandLine);
		// Matching is case-insensitive, so "JSON" selects state 1.
		if (commandLine.hasOption(getOpt())){
			// Unknown values fall back to the first state
			int index = Arrays.asList(ENUMERATED_VALUES).indexOf(commandLine.getOptionValue(getOpt()).toLowerCase());
			// indexOf gives -1 for an unknown value, which is mapped to state 0 (text).
			VerifyProgressReporter.setVerifyProgressState(index== -1 ? 0 : index);
		}
	}
}
