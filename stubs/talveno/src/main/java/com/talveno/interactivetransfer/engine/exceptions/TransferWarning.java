// Stand-in for TransferWarning of the Talveno transfer library, which is not in the tree:
// the base of the library's warnings (conditions a transfer goes on after), as its subclasses and callers use it.
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Base class for warnings raised during a transfer. It extends Exception directly, so catching
 * TransferException does not catch it.
 */
public class TransferWarning extends Exception {

	private static final long serialVersionUID = 0L;

	/**
	 * @param reason text describing the warning
	 */
	public TransferWarning(String reason) {
		super(reason);
	}

	/**
	 * @return the text given when the warning was made
	 */
	public String getReason() {
		return getMessage();
	}
}
