package com.apple.transporter.iris.olympus.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * Base of the oneOf wrapper models: holds the one schema instance that the JSON matched.
 */
public abstract class AbstractOpenApiSchema {

    // The schema instance that the wrapper stands for.
    private Object instance;

    /**
     * @param schemaType the composition kind of the subclass, for example "oneOf"
     * @param isNullable whether the subclass allows a null instance
     */
    public AbstractOpenApiSchema(String schemaType, Boolean isNullable) {
    }

    /**
     * @return the schema names of the subclass, mapped to their classes
     */
    public abstract Map<String, Class<?>> getSchemas();

    /**
     * @return the actual instance; Jackson writes the wrapper as this instance
     */
    @JsonValue
    public Object getActualInstance() {
        // Because of @JsonValue the wrapper itself never appears in JSON. A null instance is
        // written as JSON null.
        return instance;
    }

    /**
     * @param instance the actual instance (the subclasses check its type first)
     */
    public void setActualInstance(Object instance) {
        this.instance = instance;
    }

    @Override
    public String toString() {
        // Continuation lines of the instance text are indented four spaces to line up inside the
        // braces. A null instance prints as "null".
        return "class " + getClass().getSimpleName() + " {\n    instance: "
                + String.valueOf(instance).replace("\n", "\n    ") + "\n}";
    }
}
