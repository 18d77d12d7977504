/*
 * Normalizes command-line arguments before parsing. Tokens split inside typographic double or
 * single quotes are rejoined with spaces and the outer quote pair is stripped. Then each
 * registered ArgumentEditor rewrites the array in sorted order. Editors arrive through an OSGi
 * multiple-cardinality reference and collect in a list that is sorted on each run.
 */
package com.apple.transporter.core.api.impl;

import com.apple.transporter.args.api.ArgumentEditor;
import com.apple.transporter.core.api.ArgumentPreProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, service = ArgumentPreProcessor.class)
public class ArgumentPreProcessorImpl implements ArgumentPreProcessor {
  private final List<ArgumentEditor> argumentEditors = new ArrayList<>();

  private static final String FANCY_DQ_START = "“";
  private static final String FANCY_DQ_END = "”";
  private static final String FANCY_SQ_START = "‘";
  private static final String FANCY_SQ_END = "’";

  @Reference(cardinality = ReferenceCardinality.MULTIPLE)
  void addArgumentEditor(ArgumentEditor argumentEditor) {
    if (null == argumentEditor) {
      return;
    }

    argumentEditors.add(argumentEditor);
  }

  protected List<ArgumentEditor> getArgumentEditors() {
    // Sorted in place on every call, so editors added after an earlier run still take their proper
    // position.
    ArgumentEditor.sort(argumentEditors);
    return argumentEditors;
  }

  @Override
  @Nonnull
  public String[] preProcessArguments(@Nonnull final String[] argv) {
    String[] results = Arrays.copyOf(argv, argv.length);
    String[] modified = coalesceQuotes(results, FANCY_DQ_START, FANCY_DQ_END);
    modified = coalesceQuotes(modified, FANCY_SQ_START, FANCY_SQ_END);
    stripFancyQuotesFromEnds(modified);

    for (ArgumentEditor editor : getArgumentEditors()) {
      modified = editor.editArgs(modified);
    }

    return modified;
  }

  @Nonnull
  private String[] coalesceQuotes(@Nonnull final String[] argv, @Nonnull final String start, @Nonnull String end) {
    ArrayList<String> argList = new ArrayList<>();
    ArrayList<String> combineList = new ArrayList<>();

    for (String arg : argv) {
      if (combineList.isEmpty()) {
        if (arg.startsWith(start) && !arg.endsWith(end)) {
          combineList.add(arg);
        } else {
          argList.add(arg);
        }
      } else {
        if (arg.endsWith(end)) {
          combineList.add(arg);
          String combined = String.join(" ", combineList);
          argList.add(combined);
          combineList.clear();
        } else {
          combineList.add(arg);
        }
      }
    }

    if (!combineList.isEmpty()) {
      argList.addAll(combineList);
      combineList.clear();
    }

    return argList.toArray(new String[0]);
  }

  private void stripFancyQuotesFromEnds(@Nonnull String[] argv) {
    int i = 0;
    for (String arg : argv) {
      int argLength = arg.length();
      if (arg.startsWith(FANCY_DQ_START) && arg.endsWith(FANCY_DQ_END)) {
        // Each quote mark is a single char, so substring(1, length - 1) removes exactly the outer
        // pair; for example, “a b” becomes a b.
        argv[i] = arg.substring(1, argLength - 1);
      } else {
        if (arg.startsWith(FANCY_SQ_START) && arg.endsWith(FANCY_SQ_END)) {
          argv[i] = arg.substring(1, argLength - 1);
        }
      }
      ++i;
    }
  }
}
