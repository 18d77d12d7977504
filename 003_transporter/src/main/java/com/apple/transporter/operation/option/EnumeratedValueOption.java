/*
 * Defines an option taking an argument whose value must match one entry of a fixed list, ignoring
 * case. validate delegates to isValueValid and, on a mismatch, lists the allowed entries in its
 * error.
 */
package com.apple.transporter.operation.option;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;

public class EnumeratedValueOption extends BaseOption implements Validatable {

    private static final long serialVersionUID = 6197210010454839385L;

    protected String[] enumeratedValues;

    public EnumeratedValueOption(String opt, String[] enumeratedValues) throws IllegalArgumentException {
        super(opt, true);

        if (enumeratedValues == null) {
            throw new NullPointerException("enumeratedValue cannot be null");
        }

        this.enumeratedValues = enumeratedValues;
    }

    public EnumeratedValueOption(String opt, String[] enumeratedValues, String description) throws IllegalArgumentException {
        super(opt, true, description);

        if (enumeratedValues == null) {
            throw new NullPointerException("enumeratedValue cannot be null");
        }

        this.enumeratedValues = enumeratedValues;
    }

    /**
     * Returns the stored array itself, so a caller that changes it alters what later validation
     * accepts.
     */
    public String[] getEnumeratedValues() {
        return this.enumeratedValues;
    }

    /**
     * Joins the entries with a comma and space, so {xml, text} gives "xml, text" and an empty
     * array gives an empty string.
     */
    public String getEnumeratedValuesAsString() {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String s : enumeratedValues) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }

            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * An absent value passes when the option is not required or when the list holds a null entry.
     * A present value must equal an entry ignoring case, so XML matches xml. Both checks sit
     * inside the loop, so an empty list rejects every case, absent value included.
     */
    public boolean isValueValid(CommandLine line) {
        boolean isValid = false;
        String value = line.getOptionValue(this.getOpt());
        for (String enumeratedValue : enumeratedValues) {
            if (value == null && (isRequired() == false || enumeratedValue == null)) {
                isValid = true;
                break;
            }

            if ((value != null) && value.equalsIgnoreCase(enumeratedValue)) {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException {

        if (!this.isValueValid(commandLine)) {
            throw new OptionValidationException("Please specify a valid value for option " + this.getOpt() + ": " + Arrays.toString(this.getEnumeratedValues()));
        }
    }
}
