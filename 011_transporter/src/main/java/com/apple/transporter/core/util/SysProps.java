package com.apple.transporter.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Model access to system properties and environment variables.
 * This class performs a minimal level of normalization/trimming on results; other normalization/transformation
 * must be performed elsewhere.
 * <p>
 * Because it is useful in test contexts to both capture the environment variables values and specify them for
 * testing purposes, this class allows the environment variable service to be configured to an optional custom
 * service to support mocking.
 * </p>
 */
public class SysProps {

    /** Default service providing direct access to environment variables. */
    private static final Function<String, String> DEFAULT_ENV_VAR_SERVICE = (key)-> {
        // System.getenv(null) throws NullPointerException. Returning null instead makes a null key
        // read as an unset variable.
        if( null == key ) {
            return null;
        }

        return System.getenv( key );
    };

    /** Optional alternative environment variable service overriding the default while set. */
    private static Function<String, String> TEMP_ENV_VAR_SERVICE = null;


    /**
     * Prevents instantiation for this static class.
     */
    private SysProps() {
        //NOP
    }


    /**
     * Configures the value to use when querying environmental variables.
     * The environment variable service is a function that accepts the variable name and returns a string.
     * 
     * @param envService Function that accepts an environment variable and returns a string. Use {@code null}
     * to reset the value to the operational default.
     */
    public static void setEnvVarService( final Function<String, String> envService ) {
        // This is a plain static field, so the override applies to every caller in every thread.
        // Tests that set it should reset it with null.
        TEMP_ENV_VAR_SERVICE = envService;
    }


    //==============================================================================================
    // getEnvString


    /**
     * Gets the value of an environment variable using the current environment variable service
     * delegate. The default delegate is the <tt>System.getenv</tt> method.
     *
     * @param key Name of envionment variable to access; may be {@code null}
     * @param trim When {@code true}, the result string is trimmed.
     *
     * @return trimmed String when non-{@code null} and non-empty; otherwise an empty {@code Optional}.
     * @see StringUtil#stringIsNullOrEmpty(String, boolean) for trimming behavior
     *
     */
    public static Optional<String> getEnvString( @Nullable final String key, final boolean trim ) {
        // The field is read once, so this call uses one service throughout. A custom service
        // receives null keys as is and must handle them itself.
        final Function<String, String> svc = null != TEMP_ENV_VAR_SERVICE ? TEMP_ENV_VAR_SERVICE : DEFAULT_ENV_VAR_SERVICE;
        final String value = svc.apply( key );
        return StringUtil.stringIsNullOrEmpty( value, trim );
    }


    //==============================================================================================
    // getString


    /**
     * Gets the value of a system property optionally trimming the result.
     *
     * @param key System property to access. May be {@code null} (resulting in an empty {@code Optional}.
     * @param trim When {@code true}, trims the result
     * @return Trimmed String when non-{@code null} and non-empty; otherwise an empty {@code Optional}.
     * @see StringUtil#stringIsNullOrEmpty(String, boolean)
     *
     */
    private static Optional<String> getString( @Nullable final String key, final boolean trim ) {
        // System.getProperty throws NullPointerException for a null key, hence this guard. An
        // empty key still throws IllegalArgumentException.
        if( null == key ) {
            return Optional.empty();
        }

        final String value = System.getProperty( key );
        return StringUtil.stringIsNullOrEmpty( value, trim );
    }


    /**
     * Gets the value of a system property without trimming.
     *
     * @param key System property to access. May be {@code null}.
     * @return Wrapped value; for {@code null} and empty values, an empty {@code Optional}.
     */
    public static Optional<String> getString( @Nullable final String key ) {
        // Untrimmed lookup; see getTrimmedString for the trimmed form.
        return getString( key, false );
    }


    /**
     * Gets the value of a system property or a default value if the system property is {@code null} or empty.
     *
     * @param key System property to access. May be {@code null}.
     * @param defaultValue Default value wrapped in Optional. May be {@code null}.
     * @return The value of the the system property or the default value when the system property is {@code null} or empty.
     */
    public static Optional<String> getString( @Nullable final String key, @Nullable final String defaultValue ) {
        final Optional<String> value = getString( key, false );

        if( value.isPresent() ) {
            return value;
        }

        // A null default yields an empty Optional. The result does not show whether the property
        // or the default supplied the value.
        return Optional.ofNullable( defaultValue );
    }


    /**
     * Gets the value of a system property or a default value if the system property is {@code null} or empty.
     *
     * @param key System property to access. May be {@code null}.
     * @param defaultValue Default value. Cannot be {@code null}.
     * @return The value of the the system property or the default value when the system property is {@code null} or empty.
     */
    @Nonnull
    public static String getStringOrElse( @Nullable final String key, @Nonnull final String defaultValue ) {
        // defaultValue is returned unchanged, without trimming.
        return getString( key, false ).orElse( defaultValue );
    }


    /**
     * Gets the value of a system property after trimming the result.
     *
     * @param key System property to access. May be {@code null}.
     * @return Trimmed value of the system property or empty Optional when the system property is {@code null} or empty.
     */
    public static Optional<String> getTrimmedString( @Nullable final String key ) {
        return getString( key, true );
    }


    /**
     * Given a list of keys, returns the first matching non-{@code null} and non-empty system property.
     *
     * @param keys Possibly {@code null} list of keys to query.
     * @return First non-{@code null} and non-empty system property; empty Optional if none is found.
     */
    public static Optional<String> getFirstString( final String... keys ) {
        if( null == keys ) {
            return Optional.empty();
        }

        // Keys are tried in order, so earlier keys win. Null entries are skipped because getString
        // returns empty for them.
        for( final String key : keys ) {
            final Optional<String> opt = SysProps.getString( key );
            if ( opt.isPresent() ) {
                return opt;
            }
        }

        return Optional.empty();
    }


    /**
     * Given a list of possibly {@code null} keys to search for non-null and optionally non-empty values, returning a
     * {@code Pair<String, String>} containing the matched non-{@code null} System property and value.
     *
     * @param keys Possibly {@code null} list of keys.
     * @return The first system property key value pair matching the search list.
     */
    public static Optional<Pair<String, String>> get( final String... keys ) {
        if( null == keys ) {
            return Optional.empty();
        }

        for( final String key : keys ) {
            final Optional<String> opt = SysProps.getString( key );
            if( opt.isPresent() ) {
                // The matched key is returned so callers can report which property supplied the
                // value.
                return Optional.of( Pair.of( key, opt.get() ) );
            }
        }

        return Optional.empty();
    }


    /**
     * Given a list of possibly {@code null} keys to search for non-null and optionally non-empty values, returning a
     * {@code Pair<String, String>} containing the matched non-{@code null} System property and value. The value is trimmed.
     *
     * @param keys Possibly {@code null} list of keys.
     * @return The first system property key value pair matching the search list.
     */
    public static Optional<Pair<String, String>> getTrimmed( final String... keys ) {
        // The match is chosen on untrimmed values; trimming applies only to the value returned.
        // right is non-null because get only builds a pair from a present value.
        return get( keys ).map( ( p ) -> Pair.of( p.left, p.right.trim() ) );
    }


    //==============================================================================================
    // decode


    /**
     * Gets the Base64-encoded value of {@code key} from System Properties and converts the decoded JSON value to an object.
     *
     * @param key The key to the System property.
     * @return Object result - a {@code List}, {@code Map}, or {@code String}.
     */
    public static Optional<Object> decodedBase64JsonValueForKey( @Nonnull final String key )
        throws IOException, ParseException {

        // Trimmed so that surrounding whitespace never reaches the basic decoder. Invalid Base64
        // still throws IllegalArgumentException, which is unchecked and not declared.
        final Optional<String> base64 = getTrimmedString( key );
        if( base64.isEmpty() ) {
            return Optional.empty();
        }

        final byte[] bytes = Base64.getDecoder().decode( base64.get().getBytes( StandardCharsets.UTF_8 ) );
        try( final Reader reader = new InputStreamReader( new ByteArrayInputStream( bytes ), StandardCharsets.UTF_8 ) ) {
            // The text "null" parses to null and becomes an empty Optional. Numbers and booleans
            // parse to their json-simple types as well.
            final Object object = JSONValue.parseWithException( reader );

            return Optional.ofNullable( object );
        }
    }


}
