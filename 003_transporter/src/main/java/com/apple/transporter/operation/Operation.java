/*
 * Base for mode operations: it holds the WebService used by subclass calls and supplies no-op pre
 * and post hooks plus default answers about unsupported options and leftover arguments.
 */
package com.apple.transporter.operation;

import com.apple.transporter.WebService;
import com.apple.transporter.core.webservice.WebServiceOperation;

import java.util.Optional;

import org.apache.commons.cli.Options;

public abstract class Operation
  implements WebServiceOperation
{
  protected final WebService service;

  protected Operation(WebService service)
  {
    this.service = service;
  }

  public void preExecuteHook() {}

  public void postExecuteHook(boolean wasSuccessful, Optional<Exception> exception, boolean exceptionAlreadyLogged) {}

  /**
   * Returns true only for option s, after removing one or two leading dashes (so "--s" becomes
   * "s"), and only when this mode's full option set, hidden ones included, has u and p but no s.
   */
  public boolean unsupportedOptionIsDisallowed(String option, String modeValue)
  {
    // Strip the leading dashes so the bare option name can be compared
    if (option.startsWith("--")) {
		option = option.substring(2);
	}
	else if (option.startsWith("-")) {
		option = option.substring(1);
	}
    if ("s".equals(option))
    {
      Options options = getOptions(true, modeValue);
      return (options.hasOption("u")) && (options.hasOption("p")) && (!options.hasOption("s"));
    }
    return false;
  }

  public boolean shouldExitIfUnsupportedOptionFound()
  {
    return false;
  }

  public boolean shouldExitIfLeftoverArgumentsExist()
  {
    return false;
  }
}
