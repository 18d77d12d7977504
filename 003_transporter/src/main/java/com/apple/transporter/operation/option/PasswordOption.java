package com.apple.transporter.operation.option;

import java.io.Console;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;

/**
 * The -p value is optional, so "-p" alone tells the tool to prompt on the console for the
 * password.
 */
public class PasswordOption extends AuthenticationOption implements Validatable {

  private static final long serialVersionUID = -6377379711472668081L;

  private static final String NAME = "p";

  /**
   * Constructor
   * 
   * @throws IllegalArgumentException
   *           IllegalArgumentException
   */
  public PasswordOption() throws IllegalArgumentException {
    super(NAME, true, "The -p option specifies your password. "
        + "Add the -p option without a password to have the system prompt for one.");
    // Allows -p with no value, which later triggers the console prompt.
    setOptionalArg(true);
  }

  @Override
  public void validate(CommandLine commandLine)
      throws OptionValidationException {
    // Check for the presence of the -p option.
    String password = System.getProperty(NAME);

    // A blank or absent password is an error only when the rules in isPasswordRequired apply.
    if (password == null || password.trim().isEmpty()) {
      if (isPasswordRequired(commandLine)) {
        throw new OptionValidationException("The password must have a non-empty value.");
      }
    }
  }

  /**
   * The password is required if a username is given or authentication is required, no other
   * authentication is provided, and the -p flag is present.
   * 
   * @param commandLine
   *          The command line option to process.
   * @return whether the password is required
   */
  private boolean isPasswordRequired(CommandLine commandLine) {
    
    // A username counts as given when -u has a non-blank value or UsernameOption reports one.
    String username = commandLine.getOptionValue("u");
    boolean hasUsernameValue = null != username && username.trim().length() > 0;
    
    if (hasUsernameValue || UsernameOption.usernameWasGiven() || authenticationIsRequired()) {
      // Any complete alternative credential, such as a token, header, key pair, JWT or session,
      // makes the password unnecessary.
      if (shouldProvidePassword()) {
        // The password is required only when the -p flag itself is on the command line.
        boolean optionFlagProvided = commandLine.hasOption(getOpt());
        if (optionFlagProvided) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Validation of the missing option runs only when -p is absent from the command line.
   */
  @Override
  public boolean shouldValidateMissingOption(CommandLine commandLine) {
    return (!commandLine.hasOption(getOpt()));
  }

  @Override
  public void process(CommandLine commandLine) {
    String password = commandLine.getOptionValue(getOpt());

    // A non-blank value goes through normal processing; a blank or absent value falls through to
    // the prompt.
    if (password != null && password.trim().length() > 0) {
      // The option has a password value so process it.
      super.process(commandLine);
    } else {
      // The password option was specified without a password so read the
      // password in from the console.
      if (isPasswordRequired(commandLine)) {
        // No prompt is shown unless a password is actually required.
        readPasswordFromConsole();
      }
    }
  }

  /**
   * Read the password in for the username from the console.
   */
  private void readPasswordFromConsole() {
    // System.console() is null when there is no interactive console, such as when input is
    // redirected, and then nothing is read.
    Console console = System.console();

    if (console != null) {
      char[] pass = console.readPassword("%s's password: ", UsernameOption.username());

      // An empty entry leaves the property unset, so validate then reports a missing password.
      if (pass != null && pass.length != 0) {
        String password = new String(pass);

        // Set the password system property so that the login command can read it.
        System.setProperty(NAME, password);

        // Clear out the password for extra security.
        Arrays.fill(pass, ' ');
      }
    }
  }

  /**
   * Determines if the password should be provided. If the username is specified, but another
   * authentication option is provided, then the password should not be provided.
   * 
   * @return boolean true if the password should be provided, false otherwise.
   */
  public static boolean shouldProvidePassword() {
    // The checks run in order; the first alternative credential found returns false.
    if (DSTokenOption.dsTokenWasGiven()) {
      return false;
    }
    
    if (Hsa2HeadersOption.hsa2headersWereGiven()) {
      return false;
    }

    // The API issuer counts only together with an API key; either one alone still needs a
    // password.
    if (APIIssuerOption.apiIssuerWasGiven() && APIKeyOption.apiKeyWasGiven()) {
      return false;
    }

    if (JSONWebTokenOption.jwtWasGiven()) {
      return false;
    }

    // The session id needs the shared secret as well before it replaces the password.
    if (AuthSessionIdOption.sessionIdWasGiven()
        && AuthSharedSecretOption.sharedSecretWasGiven()) {
      return false;
    }

    return true;
  }
  
  /**
   * Determines if password was given.
   * 
   * @return boolean true if password was given as system property, false otherwise
   */
  public static boolean wasProvided() {
    // Check for the presence of the -p option.
    final String password = System.getProperty(NAME);

    // A value made only of whitespace counts as not provided.
    if (password != null && !password.trim().isEmpty()) {
      return true;
    }
    
    return false;
  }
}
