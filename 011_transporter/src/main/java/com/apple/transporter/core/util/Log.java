package com.apple.transporter.core.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Optional;

/**
 * A class member annotation used to control how a field's value is rendered in a log summary.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
    // Constants

    /**
     * Controls how a field's value is rendered in a log summary
     */
    public enum Loggability {
        /**
         * Indicates that the value should be displayed as-is
         */
        SHOW,

        /**
         * Indicates that the value should not be displayed, but a place holder should be shown
         * in its place
         */
        HIDE,

        /**
         * Indicates that the value should not be included in the output
         */
        SUPPRESS,

        /**
         * indicates that the value of the field should be interpreted as being either a
         * Collection or an array, and that the resulting log summary should reflect
         * the count of elements in the collection/array.  The objectType attribute of the
         * annotation may be used to control the word used to represent the collection in
         * the log output (default is "object")
         */
        COUNT_OF,

        /**
         * indicates that even the place holder value should be hidden
         */
        INVISIBLE;

        /**
         * Get the {@link Optional} value for the field, as appropriate to the meaning of the
         * {@link Log.Loggability} value
         *
         * @param origValue the actual value of the field
         * @param objectType the string describing the type of object present in the list/array
         * @return an {@link Optional} containing the value, or "placeholder" value to be displayed,
         * else {@link Optional#empty()} if the field should not be shown
         */
        public Optional<Object> value(Object origValue, String objectType) {
            // Null is omitted for every mode, including SHOW and HIDE, so no placeholder appears
            // for an absent value.
            if(null == origValue) {
                return Optional.empty();
            }

            switch(this) {
                case COUNT_OF: {
                    return countOf(origValue, objectType);
                }

                case HIDE: {
                    return Optional.of("**hidden value**");
                }

                // INVISIBLE omits the field entirely, while SUPPRESS still prints a marker.
                case INVISIBLE: {
                    return Optional.empty();
                }

                case SHOW: {
                    return Optional.ofNullable(origValue);
                }

                case SUPPRESS: {
                    return Optional.of("(suppressed)");
                }

                default: {
                    throw new IllegalStateException("Should never have reached this point. value = " + name());
                }
            }
        }

        private Optional<Object> countOf(Object origValue, String objectType) {
            if(StringUtil.stringIsNullOrEmpty(objectType)) {
                objectType = "object";
            }

            if(origValue instanceof Collection) {
                Collection<?>    coll = (Collection<?>) origValue;

                int        size = coll.size();

                // An empty collection is omitted instead of printing a count of zero.
                if(0 == size) {
                    return Optional.empty();
                }

                if(1 == size) {
                    return Optional.of("( one " + objectType + " )");
                }

                // The plural just appends "s", so a type of "box" renders as "boxs".
                return Optional.of("( " + size + " " + objectType + "s )");
            }

            Class<?>    klass = origValue.getClass();

            // For example, an int[5] renders as "( int X 5 )"; objectType is not used for arrays.
            if(klass.isArray()) {
                String        componentType = klass.getComponentType().getSimpleName();

                try {
                    int count = Array.getLength(origValue);

                    return Optional.of("( " + componentType + " X " + count + " )");
                } catch(Exception gasp) {
                    //eat it
                }
            }

            // Values that are neither a collection nor an array are omitted under COUNT_OF.
            return Optional.empty();
        }
    }

    // Properties

    /**
     * The {@link Log.Loggability} value
     *
     * @return the {@link Log.Loggability} value
     */
    Loggability value() default Loggability.SHOW;

    /**
     * The type of object in the list, used in conjunction with {@link Loggability#COUNT_OF}
     *
     * @return the type of object in the list
     */
    String objectType() default "";
}
