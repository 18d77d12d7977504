/*
 * Declares three alternative ways to pass public identifiers: a single value, a comma-separated
 * list, or a file with one identifier per line. makeOptionGroup puts them in one group, so the
 * parser allows at most one of them. publicIdentifiers reads whichever one was stored as a system
 * property and turns it into a list.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.cli.OptionGroup;

public class PublicIdOption extends BaseOption {
  public enum Variant {
    Generic("public_id", "The -public_id option value specifies the public identifier to use."),
    Many("public_ids", "The -public_ids option value specifies a comma separated list of public identifiers to use."),
    File("public_id_file",
        "The -public_id_file option value specifies the path to a file with a list of public identifiers (one per line) to use.");

    final String opt;
    final String description;

    Variant(String opt, String description) {
      this.opt = opt;
      this.description = description;
    }
  }

  PublicIdOption(Variant variant) throws IllegalArgumentException {
    super(variant.opt, true, variant.description);
  }

  public static OptionGroup makeOptionGroup() {
    return new OptionGroup()
        .addOption(new PublicIdOption(Variant.Generic))
        .addOption(new PublicIdOption(Variant.Many))
        .addOption(new PublicIdOption(Variant.File));
  }

  public static List<String> publicIdentifiers() throws IOException {
    // The pair's left side names which of the three properties matched, and its right side holds
    // that property's value. An empty result means none was set and yields an empty list.
    Optional<Pair<String, String>> result = SysProps.get(Variant.Generic.opt, Variant.Many.opt, Variant.File.opt);
    if(result.isEmpty()) {
      return List.of();
    }
    Pair<String, String> pair = result.get();
    if(Variant.Generic.opt.equals(pair.left)) {
      return List.of(pair.right);
    } else if(Variant.Many.opt.equals(pair.left)) {
      // Items are trimmed and blanks are dropped, so " a, ,b," yields [a, b].
      return Arrays.stream(pair.right.split(",")).map(String::trim).filter(Predicate.not(String::isEmpty)).collect(Collectors.toList());
    }  else if(Variant.File.opt.equals(pair.left)) {
      String fileName = pair.right;
      // Reads the whole file as UTF-8, and an unreadable file throws IOException to the caller.
      // Lines are trimmed and blank lines are skipped, the same as for the list form.
      List<String> s = Files.readAllLines(Path.of(fileName), StandardCharsets.UTF_8);
      return s.stream().map(String::trim).filter(Predicate.not(String::isEmpty)).collect(Collectors.toList());
    } else {
      // Reached only if the matched name is none of the three variant names.
      throw new IllegalStateException("Reached unreachable code");
    }
  }
}
