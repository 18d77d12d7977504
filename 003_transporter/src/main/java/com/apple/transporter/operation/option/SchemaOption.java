/*
 * Declares the required -schema option and answers questions about the chosen schema. The value is
 * read back from the "schema" system property. A small built-in table lists statically known
 * schemas, with each one's file extension and whether a schema type may be given with it. The
 * no-argument helpers delegate to the name-taking ones, using that property.
 */
package com.apple.transporter.operation.option;

public class SchemaOption extends BaseOption
{
    private static final long serialVersionUID = 2938347755780052333L;

    public static final String NAME = "schema";

    /**
     * Statically known schemas, with their file extension and whether they support a schema type.
     */
    private enum StaticSchema
    {
        JP_ITT_V2("jp-itt-v2", ".rnc", false);

        private final String name;
        private final String extension;
        private final boolean supportsSchemaType;

        StaticSchema(String name, String extension, boolean supportsSchemaType)
        {
            this.name = name;
            this.extension = extension;
            this.supportsSchemaType = supportsSchemaType;
        }

        /**
         * Searches the table by exact, case-sensitive name. It returns null for an unknown or null
         * name, since equals(null) is false.
         */
        private static StaticSchema byName(String schemaName)
        {
            for (StaticSchema schema : StaticSchema.values())
            {
                if (schema.name.equals(schemaName))
                {
                    return schema;
                }
            }

            return null;
        }
    }

    public SchemaOption()
    {
        super(NAME, true,
                "The -" + NAME
                        + " option value specifies the schema to retrieve from Apple and print to console output, e.g. 'film5.1'");
        setRequired(true);
    }

    /**
     * Returns the extension, for example ".rnc" for jp-itt-v2, or null when the current schema is
     * not in the table.
     */
    public static String getStaticSchemaExtension()
    {
        String schemaName = getSchemaValue();
        StaticSchema schema = StaticSchema.byName(schemaName);

        if (null != schema)
        {
            return schema.extension;
        }

        return null;
    }

    public static boolean isStaticSchema()
    {
        return isStaticSchema(getSchemaValue());
    }

    public static boolean isStaticSchema(String schemaName)
    {
        StaticSchema schema = StaticSchema.byName(schemaName);

        return (null != schema);
    }

    public static boolean supportsSchemaType()
    {
        return supportsSchemaType(getSchemaValue());
    }

    /**
     * Schemas outside the table default to true, so only table entries marked false can refuse a
     * type; jp-itt-v2 returns false.
     */
    public static boolean supportsSchemaType(String schemaName)
    {
        StaticSchema schema = StaticSchema.byName(schemaName);

        if (null != schema)
        {
            return schema.supportsSchemaType;
        }

        // If it isn't a static schema assume it supports schema type
        return true;
    }

    public static String getSchemaValue()
    {
        return System.getProperty(NAME);
    }
}
