/*
 * Configuration error holding a target rate and a minimum rate; the message embeds both, so target
 * 50 and minimum 100 read "Target rate cannot be less than minimum rate: 50 < 100".
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class TargetLessThenMinimumRateException extends ConfigurationException {
	private static final long serialVersionUID = 0L;

	private long target;
	private long minimum;

	public TargetLessThenMinimumRateException(long target, long minimum) {
		super("Target rate cannot be less than minimum rate: " + target + " < " + minimum);
		setMinimum(minimum);
		setTarget(target);
	}

	public long getMinimum() {
		return minimum;
	}

	public void setMinimum(long minimum) {
		this.minimum = minimum;
	}

	public long getTarget() {
		return target;
	}

	public void setTarget(long target) {
		this.target = target;
	}
}
