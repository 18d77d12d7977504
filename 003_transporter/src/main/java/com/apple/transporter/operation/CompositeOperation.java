package com.apple.transporter.operation;

import com.apple.transporter.WebService;

import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * An {@link Operation} which takes one or more Operations and sequentially composes them into a single Operation.
 * 
 * The <code>execute()</code> method must return True before the next sub-operation can be run.
 * 
 * Sub-classes may override preExecuteHook() and/or postExecuteHook() to inject some setup/cleanup functionality before and/or after each
 * sub-operation is run.
 */
public abstract class CompositeOperation extends Operation {

	/**
	 * Sub-operations run in array order; the array is used as given, not copied.
	 */
	protected Operation[] operations;

	/**
	 * Constructs a {@code CompositeOperation}.
	 * 
	 * @param service
	 *            The service to use for invocations.
	 * @param operations
	 *            An array of Operations which this CompositeOperation should execute
	 */
	public CompositeOperation(WebService service, Operation... operations) {
		super(service);
		if (operations == null || operations.length == 0)
			throw new IllegalArgumentException("operations list cannot be null or empty");
		this.operations = operations;
	}

	@Override
	public boolean requiresAuthentication() {
		// Authentication is needed if any single sub-operation needs it.
		for (Operation operation : operations) {
			if (operation.requiresAuthentication())
				return true;
		}
		return false;
	}

	/**
	 * Executes each operation in this {@code CompositeOperation} in turn.
	 * 
	 * After each operation is executed, its return status is checked. If the operation returned False,
	 * the remaining operations are NOT executed, and this method stops and returns False.
	 */
	@Override
	public boolean execute() {
		boolean result = true;
		for (Operation operation : operations) {
			preExecuteHook(operation);
			// The post hook runs even when the operation fails, so cleanup always pairs with setup
			// for each operation that was started.
			result = operation.execute();
			postExecuteHook(operation);
			// Stops at the first failure; later operations are not started and their hooks not
			// called.
			if (!result)
				break;
		}
		return result;
	}

	/**
	 * Sub-classes may override this method to inject some setup before the execute() method of the operation is called.
	 * 
	 * @param operation
	 *            The operation to be executed.
	 */
	public void preExecuteHook(Operation operation) {
	}

	/**
	 * Sub-classes may override this method to inject some clean-up after the execute() method of the operation is called.
	 * 
	 * The result of that execution is still returned by <code>execute()</code>.
	 * 
	 * @param operation
	 *            The operation that was executed.
	 */
	public void postExecuteHook(Operation operation) {
	}

	@Override
	public Options getOptions(boolean includeHidden, String modeValue) {
		return getOptionsWithFilter(includeHidden, modeValue, null);
	}

	/**
	 * Collects the options of all sub-operations, leaving out the options whose short names are listed in
	 * {@code filterOut}.
	 * 
	 * @param includeHidden
	 *            refer to superclass documentation
	 * @param modeValue
	 *            refer to superclass documentation
	 * @param filterOut
	 *            A list of Short Option Names which should NOT be added to the returned Options.
	 *            Or, null if all options are to be returned(as in the superclass).
	 *            Required Options are filtered out as well.
	 * @return an Options object
	 */
	Options getOptionsWithFilter(boolean includeHidden, String modeValue, List<String> filterOut) {
		Options options = new Options();
		for (Operation operation : operations) {
			Options subOptions = operation.getOptions(includeHidden, modeValue);
			for (Object o : subOptions.getOptions()) {
				if (o instanceof Option) {
					// Filtering applies only to individual options by short name; options inside
					// groups are added unfiltered.
					if (filterOut != null && filterOut.contains(((Option) o).getOpt()))
						continue;
					options.addOption((Option) o);
				} else if (o instanceof OptionGroup) {
					options.addOptionGroup((OptionGroup) o);
				} else {
					// Any other entry type means the option model changed, so it fails loudly
					// instead of silently dropping options.
					throw new IllegalArgumentException("Unknown option class: " + o.getClass());
				}
			}
		}
		return options;
	}
}
