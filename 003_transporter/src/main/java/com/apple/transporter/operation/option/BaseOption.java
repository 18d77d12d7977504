/*
 * Extends the Commons CLI Option with the step that copies parsed values into JVM system
 * properties, where the option classes read them back. process() checks the number of values
 * against the configured maximum and expands "@env:" and "@file:" references. It then hands all
 * values to a MultiValueOption, or writes only the first under propertyName, falling back to the
 * option name when that is empty. Flag options given without a value write their default instead.
 * The class also carries a hidden flag and a hook telling callers whether to validate an absent
 * option.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;

/**
 * BaseOption is the base option class to support the Apache Commons CLI
 * command line parser
 *
 */

public class BaseOption extends Option {

    private static final long serialVersionUID = -1332926915516028115L;

    /**
     * When non-empty, this replaces the option name as the system property key that process
     * writes.
     */
    protected String propertyName;

    /**
     * Help-visibility flag, set through the constructor or setHidden() and read through
     * isHidden().
     */
    protected boolean isHidden;

    public BaseOption(String opt, boolean hasArg) throws IllegalArgumentException {
        this(opt, hasArg, "", false);
    }

    public BaseOption(String opt, boolean hasArg, boolean hidden) throws IllegalArgumentException {
        this(opt, hasArg, "", hidden);
    }

    public BaseOption(String opt, boolean hasArg, String description) throws IllegalArgumentException {
        this(opt, hasArg, description, false);
    }

    public BaseOption(String opt, boolean hasArg, String description, boolean hidden) throws IllegalArgumentException {
        super(opt, hasArg, description);
        this.isHidden = hidden;
    }

    public void process(CommandLine commandLine) {
        // The key is chosen at write time, so a subclass constructor that sets propertyName
        // redirects every write made by process.
        Consumer<String> propertySetter = s -> {
            if (StringUtil.stringIsNotNullAndNotEmpty(this.propertyName)) {
                System.setProperty(this.propertyName, s);
            } else {
                System.setProperty(getOpt(), s);
            }
        };

        if (commandLine.hasOption(getOpt())) {
            if (hasArg() || hasOptionalArg()) {
                String[] values = commandLine.getOptionValues(getOpt());
                // The count check is skipped when the maximum is unset (-1) or unlimited (-2);
                // e.g. with a maximum of 1, "-x a -x b" gives two values and throws "may only be
                // specified once".
                int maxArgCount = getArgs();
                boolean isUnlimited = isUnlimited();

                if (maxArgCount != -1 && !isUnlimited) {
                    if (null != values && values.length > maxArgCount) {
                        if (maxArgCount == 1)
                            throw new IllegalArgumentException("The option: \"-" + getOpt() + "\" may only be specified once.");
                        else
                            throw new IllegalArgumentException("The option: \"-" + getOpt() + "\" may only be specified up to " + maxArgCount + " times.");
                    }
                }

                if (values != null) {
                    ArrayList<String> valueList = new ArrayList<String>();
                    for (String value : values) {
                        // The prefix is matched ignoring case, and substring(5) strips the five
                        // characters of "@env:" to get the variable name; an unset variable throws
                        // rather than storing null.
                        if (value.toLowerCase().startsWith("@env:")) {
                            String envName = value.substring(5);
                            value = System.getenv(envName);
                            if (value == null)
                                throw new IllegalArgumentException("@env: parameter is null: " + envName);
                        } else if (value.toLowerCase().startsWith("@file:")) {
                            try {
                                // substring(6) strips "@file:". The path is resolved through
                                // FileUtil, and the contents are read using the platform default
                                // charset and trimmed. A missing file, a directory or
                                // whitespace-only contents all throw.
                                String filePath = value.substring(6);
                                File file = new File(FileUtil.absolutePathForPath(filePath));
                                if (file.exists() && file.isFile()) {
                                    value = new String(FileUtils.readFileToByteArray(file)).trim();
                                    if (value.length() == 0) {
                                        throw new IllegalArgumentException("@file: parameter is null or empty: " + filePath);
                                    }
                                } else {
                                    throw new IllegalArgumentException("@file: parameter points to non-existent file: " + filePath);
                                }
                            } catch (IOException e) {
                                // Only IOException is wrapped here; the IllegalArgumentExceptions
                                // thrown inside the try are not caught and keep their own
                                // messages.
                                throw new IllegalArgumentException("@file: parameter generated an error", e);
                            }
                        }
                        valueList.add(value);
                    }

                    // Multi-value options receive every expanded value, while all other options
                    // keep only the first, e.g. values ["a", "b"] store "a".
                    if (this instanceof MultiValueOption) {
                        ((MultiValueOption) this).writeMultiValues(valueList);
                    } else {
                        // For an optional-argument option, an empty value list skips the write.
                        if (hasArg() || (hasOptionalArg() && valueList.size() > 0)) {
                            propertySetter.accept(valueList.get(0));
                        }
                    }
                } else {
                    // No values means the option was given without an argument; only a FlagOption
                    // then writes its default, and other options write nothing.
                    if (this instanceof FlagOption) {
                        propertySetter.accept(String.valueOf(((FlagOption) this).getDefaultValue()));
                    }
                }
            } else {
                if (this instanceof FlagOption) {
                    propertySetter.accept(String.valueOf(((FlagOption) this).getDefaultValue()));
                }
            }
        }
    }

    /**
     * Defaults to false; subclasses override this to ask for validation even when the option is
     * missing.
     */
    public boolean shouldValidateMissingOption(CommandLine commandLine) {
        return false;
    }

    public BaseOption setRequiredFluently(boolean required) {
        super.setRequired(required);
        return this;
    }

    /**
     * Stores the maximum value count in Commons CLI's args field, which process reads back through
     * getArgs() for its repeat check.
     */
    public BaseOption setMaxArgumentValues(int maxArgumentValues) {
        super.setArgs(maxArgumentValues);
        return this;
    }

    public BaseOption setHidden(boolean hidden) {
        isHidden = hidden;
        return this;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public Optional<String> propertyName() {
        return Optional.ofNullable(this.propertyName);
    }

    /**
     * -2 is the Commons CLI marker for unlimited values.
     */
    public boolean isUnlimited() {
        int maxArgCount = getArgs();
        return maxArgCount == -2;
    }
}
