package com.apple.transporter.launcher.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
* Splits the provided String[] argv into arguments to process and arguments to keep, based on the option flags they follow.
* Maintains a preserved ordering of arguments so that we support parsing the arguments in the correct order.
*
* Example:
*    ("-a", "-f", "A1", "-f", "A2", "-m", "M1", "-f", "A3", "-f", "A4")
* Process(-f)
* Discard(-m)
*
* results in
*    args to process:                     ("-f", "A1", "-f", "A2", "-m", "M1", "-f", "A3", "-f", "A4")
*    args to keep/pass into transporter:  ("-a", "-f", "A1", "-f", "A2", "-f", "A3", "-f", "A4")
*    args to discard:                     ("-m", "M1")
*
*/
public class ArgumentFilter {

  /**
   * A value argument inherits the process and discard flags of the nearest option before it.
   * Values before any option are kept and are never processed.
   */
  private static class Arg {
    int index;
    String value;
    boolean isOpt;
    boolean shouldProcess;
    boolean shouldDiscard;

    Arg option; //Pointer to the option this argument follows

    public boolean shouldProcess() {
      return shouldProcess;
    }

    public boolean shouldKeep() {
      return !shouldDiscard;
    }
  }

  private final String[] argv;
  private final Set<String> optionsToProcess;
  private final Set<String> optionsToDiscard;

  private final List<Arg> args;


  /**
  * Instantiates a new Argument filter.
  *
  * @param argv the command line arguments that will be processed
  * @param optionsToProcessIn optionsToProcess consists of "option flags" whose arguments will be processed (Must include the leading dash, ie: "-f")
  * @param optionsToDiscardIn optionsToDiscard consists of "option flags" whose arguments should be discarded
  */
  public ArgumentFilter(@Nonnull String[] argv, @Nonnull Set<String> optionsToProcessIn, @Nullable Set<String> optionsToDiscardIn) {
    this.argv = Objects.requireNonNull(argv);
    this.optionsToProcess = Objects.requireNonNull(optionsToProcessIn);
    this.optionsToDiscard = null != optionsToDiscardIn ? optionsToDiscardIn : Collections.emptySet();

    if (!optionsToProcess.stream().allMatch(opt -> opt.startsWith("-"))) {
      throw new IllegalArgumentException("all values in optionsToProcess must start with a dash");
    }
    if (!optionsToDiscard.stream().allMatch(opt -> opt.startsWith("-"))) {
      throw new IllegalArgumentException("all values in optionsToDiscard must start with a dash");
    }

    //Build a list of arguments that track whether or not they should be processed
    List<Arg> argList = new ArrayList<Arg>();

    int index = 0;
    Arg lastOpt = null;
    for (String v:argv) {
      Arg arg = new Arg();
      arg.value = v;
      arg.index = index;
      // Any argument starting with a dash counts as an option, including negative numbers such as
      // "-1".
      if (v.startsWith("-")) {
        arg.isOpt = true;
        arg.shouldDiscard = optionsToDiscard.contains(v);
        // Discarded options are also processed, so the caller still sees their values even though
        // they are left out of argsToKeep.
        arg.shouldProcess = arg.shouldDiscard || optionsToProcess.contains(v);
        lastOpt = arg;
      } else if (null != lastOpt) {
        arg.option = lastOpt;
        arg.shouldProcess = lastOpt.shouldProcess;
        arg.shouldDiscard = lastOpt.shouldDiscard;
      }
      argList.add(arg);
    }

    this.args = argList;
  }

  @Nonnull
  public String[] argv() {
    return this.argv;
  }

  @Nonnull
  public Set<String> getOptionsToProcess() {
    return optionsToProcess;
  }

  @Nonnull
  public Set<String> getOptionsToDiscard() {
    return optionsToDiscard;
  }

  @Nonnull
  public String[] argsToProcess() {
    return args.stream().filter(Arg::shouldProcess).map(arg -> arg.value).toArray(String[]::new);
  }

  @Nonnull
  public String[] argsToKeep() {
    return args.stream().filter(Arg::shouldKeep).map(arg -> arg.value).toArray(String[]::new);
  }

}
