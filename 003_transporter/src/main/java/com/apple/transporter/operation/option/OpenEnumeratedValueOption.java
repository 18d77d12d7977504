/*
 * Defines an enumerated-value option that keeps its list of known values in the inherited field
 * but accepts any value when validated. Both constructors pass the values to the parent, then
 * require a non-null array and store it.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class OpenEnumeratedValueOption extends EnumeratedValueOption
{
    private static final long serialVersionUID = -2290376803986167257L;

    /**
     * Constructor
     * 
     * @param opt                 opt
     * @param enumeratedValues    enumeratedValues
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public OpenEnumeratedValueOption(String opt, String[] enumeratedValues) throws IllegalArgumentException
    {
        super(opt, enumeratedValues);

        // A null array is rejected with NullPointerException, not the declared
        // IllegalArgumentException.
        if (enumeratedValues == null)
        {
            throw new NullPointerException("enumeratedValue cannot be null");
        }

        this.enumeratedValues = enumeratedValues;
    }

    /**
     * Constructor
     * 
     * @param opt                 opt
     * @param enumeratedValues    enumeratedValues
     * @param description         description
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public OpenEnumeratedValueOption(String opt, String[] enumeratedValues, String description)
            throws IllegalArgumentException
    {
        super(opt, enumeratedValues, description);

        if (enumeratedValues == null)
        {
            throw new NullPointerException("enumeratedValue cannot be null");
        }

        this.enumeratedValues = enumeratedValues;
    }

    /**
     * Overrides the parent check so every value passes, including values outside the list.
     */
    @Override
    public boolean isValueValid(CommandLine line)
    {
        return true;
    }

}
