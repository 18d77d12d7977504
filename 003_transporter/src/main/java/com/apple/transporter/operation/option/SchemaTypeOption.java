/*
 * Declares the -schemaType option, limited to strict or transitional, and ties it to -schema. It
 * must be checked whenever -schema is given, and it is refused for static schemas that do not
 * support a type.
 */
package com.apple.transporter.operation.option;

import org.apache.commons.cli.CommandLine;

public class SchemaTypeOption extends EnumeratedValueOption implements Validatable
{
    private static final long serialVersionUID = -6454726351071468714L;

    public static final String NAME = "schemaType";

    private static final String STRICT = "strict";
    private static final String TRANSITIONAL = "transitional";

    public SchemaTypeOption()
    {
        super(NAME, new String[] { STRICT, TRANSITIONAL },
                "The -" + NAME + " option value specifies the type of schema to retrieve and must be either '" + STRICT
                        + "' or '" + TRANSITIONAL + "'.");
    }

    @Override
    public boolean shouldValidateMissingOption(CommandLine commandLine)
    {
        // If schema option was provided then the schemaType option is required
        return commandLine.hasOption(SchemaOption.NAME);
    }

    @Override
    public void validate(CommandLine commandLine) throws OptionValidationException
    {
        String schemaName = commandLine.getOptionValue(SchemaOption.NAME);

        // For a schema in the table without type support, supplying -schemaType is an error and
        // omitting it is fine. Any other schema falls back to the enumerated-value check.
        if (SchemaOption.isStaticSchema(schemaName) && !SchemaOption.supportsSchemaType(schemaName))
        {
            if (null != commandLine.getOptionValue(NAME))
            {
                throw new OptionValidationException("The " + NAME + " option is not valid for the schema: " + schemaName);
            }
        }
        else
        {
            super.validate(commandLine);
        }
    }
}
