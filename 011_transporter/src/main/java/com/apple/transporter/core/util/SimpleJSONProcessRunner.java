package com.apple.transporter.core.util;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A generic extension of the {@link SimpleProcessRunner} for subclasses expecting JSON output.
 * @param <T> the process-generated JSON object (typically a JSONObject but could be also a JSONArray)
 */
public class SimpleJSONProcessRunner<T> extends SimpleProcessRunner {

    /**
     * constructor for a String Arguments provider that assumes a first argument exists.
     * @param arguments a non-null, non-empty list of arguments
     */
    public SimpleJSONProcessRunner(@Nonnull List<String> arguments) {
        super(arguments);
    }

    /**
     * executes the command line provided by the process
     * @return whatever JSON object is represented by the handled case
     * @throws IOException appropriate when a command line could not be executed, parsing failed or JSON conversion failed
     */
    public T execute() throws IOException {
        try {
            final ProcessRunner.Result result = super.run();

            // Lines are rejoined with newlines because ProcessRunner splits the output into lines.
            final String jsonString = String.join("\n", result.getStdOut());
            final JSONParser parser = new JSONParser();
            // The cast is unchecked; a different JSON type surfaces as ClassCastException at the
            // caller.
            return (T) parser.parse(jsonString);

        } catch(final ParseException ex) {
            throw new IOException(ex);
        }
    }
}
