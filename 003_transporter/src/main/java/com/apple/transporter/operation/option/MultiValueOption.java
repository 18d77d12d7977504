package com.apple.transporter.operation.option;

import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.params.api.ParamCheck;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Interface that allows multiple values to be specified,
 * which are tracked as a json array in the System property
 * for this command line option.
 */
public interface MultiValueOption {

    /**
     * @return the option name.
     */
    String getOpt();

    /**
     * This is used to specify an alternate command line option name
     * to be used as the property name in the system properties.
     * However some options do not have a property name override, so
     * this returns an Optional<String>. If the option is not
     * specified, this method returns Optional.empty().
     * Otherwise, if set, the name associated with the option
     * will be returned in the Optional.
     * @return an optional, name to be used in the System Properties,
     * overloading the option name being used in the commandLine.
     */
    Optional<String> propertyName();

    /**
     * This returns the list of values associated with a multivalue option
     * or an empty optional if the property for this option is missing.
     * @return A list of strings associated with the property value names,
     * or an empty optional if the property for this option is missing.
     */
    default Optional<List<String>> getMultiValues () {

        // Falls back to the option name when there is no property name override.
        String sysPropName = propertyName().orElse(getOpt());

        final Optional<String> propValue = SysProps.getString(sysPropName);
        if (propValue.isEmpty()) {
            return Optional.empty();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        JSONArray result = (JSONArray) JSONValue.parse(propValue.get());
        // Non-string elements are silently dropped.
        List<String> results = (List<String>) result.stream()
                .filter( obj -> obj instanceof String )
                .map( obj -> (String)obj )
                .collect(Collectors.toList());
        return Optional.of(results);
    }


    /**
     * @param values the values that should be associated with
     *               the json values in the properties.
     */
    default void writeMultiValues (@Nonnull final List<String> values) {
        // An empty list is rejected, so a written property always holds at least one value.
        ParamCheck.requireNonNullNonEmpty(values,"values");

        // Falls back to the option name when there is no property name override.
        final String sysPropName = propertyName().orElse(getOpt());

        // Replaces any previous value; values are not appended.
        final String result = JSONArray.toJSONString(values);
        System.setProperty( sysPropName, result);
    }
}
